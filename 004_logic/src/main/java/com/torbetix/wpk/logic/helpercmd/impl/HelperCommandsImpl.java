/*
 * Exposes payment-device helper operations to the logic layer by forwarding each call either to
 * the physical connection or to a hardware-abstraction wrapper built from that same connection.
 * The constructor fixes both collaborators, plus a mapper that turns logic-layer parameter objects
 * into wrapper parameters and wrapper results back into logic results. Connect, disconnect and
 * port listing act on the connection directly, while display, keyed input, printing, reset, DCC,
 * cash back, file, battery, clock and language calls go through the wrapper. Most methods apply
 * the same three-tier error translation, so failures reach callers as WpkKernelException. EMV and
 * contactless configuration values are read from the TerminalInfo held since construction, and
 * static helpers at the end delegate back to the matching instance methods.
 */
package com.torbetix.wpk.logic.helpercmd.impl;

import static com.torbetix.wpk.common.exception.WpkExceptionMessages.*;

import com.torbetix.wpk.common.ConfirmationSelection;
import com.torbetix.wpk.common.DeviceKeyedInputMessageIndexMapping;
import com.torbetix.wpk.common.DeviceMode;
import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.objects.CashBackResponseParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.objects.DccResponseParameter;
import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.ConfigurationMode;
import com.torbetix.wpk.common.wpkenum.ConfigurationTags;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaStaticCommands;
import com.torbetix.wpk.hal.device.driver.objects.ResetDevice;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.hal.device.wrapper.HalWrapper;
import com.torbetix.wpk.hal.device.wrapper.exception.WpkDeviceWrapperException;
import com.torbetix.wpk.hal.device.wrapper.factories.HardwareAbstractionFactory;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayHtmlWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMenuWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMenuWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMessageWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.PrintReceiptWrapperParam;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.helpercmd.objects.DeviceInfo;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayHtmlResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuLogicResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuParam;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMessageParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputResult;
import com.torbetix.wpk.logic.helpercmd.objects.PrintReceiptParam;
import com.torbetix.wpk.logic.ped.configuration.objects.LogicMapper;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.exception.WpkPhysicalCommException;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;
import com.torbetix.wpt.commons.logging.WpLoggerContext;
import com.torbetix.wpt.commons.logging.aspect.annotation.Loggable;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.JoinPoint;

/**
 * Implementation of HelperCommands
 * 
 */
@SuppressWarnings({
	"rawtypes", "checkstyle:MethodLength", "checkstyle:ClassFanOutComplexity", "PMD.ExcessivePublicCount"
})
public class HelperCommandsImpl implements HelperCommands {
	// Shared logger. Every catch block logs through it before rethrowing, so each failure is
	// recorded at this layer even when the caller also logs it.
	private static final Logger LOGGER = LoggerFactory.getLogger(HelperCommandsImpl.class);
	// Used as the log text for all error logging in this class; the logged exception carries the
	// actual detail.
	private static final String ERROR_MSG = "ERROR_MSG";
	// Passed as the error reason when a generic exception is wrapped, because in that case there
	// is no device-supplied reason to copy.
	private static final String EMPTY_STRING = "";
	// Key under which setRequestId stores the request id in the logging context and
	// removeRequestId clears it. Both methods must use the same key, or the stored value would
	// never be removed.
	private static final String REQUEST_ID = "requestId";
	// Physical link to the device. It is used directly for connect, disconnect, port listing, the
	// connected check and the printer status query. It is also handed to the wrapper factory, so
	// both paths share one connection object.
	private final PedConnection pedConnection;
	// Wrapper obtained from the factory using the same connection and terminal info. Every device
	// command other than the connection-level ones routes through it.
	private final HalWrapper pedCommands;
	// Converts display, menu, keyed-input and print parameters into wrapper form, and converts
	// menu, keyed-input and HTML wrapper results back into logic results.
	private final LogicMapper mapper;
	// Terminal configuration supplied at construction. getEmvConfigurationValue reads EMV and
	// contactless kernel TLVs, AIDs and terminal properties from it. No method here reassigns it.
	private TerminalInfo terminalInfo;

	/**
	 * Constructor
	 * 
	 * @param pedConnection
	 *            pedConnection
	 * @param terminalInfo
	 *            terminalInfo
	 */
	public HelperCommandsImpl(PedConnection pedConnection, TerminalInfo terminalInfo) {
		// Stored before the wrapper is built, because the same instance is passed to the factory
		// below.
		this.pedConnection = pedConnection;
		// One mapper per instance. It holds no arguments from the caller and is shared by all
		// mapping calls.
		this.mapper = new LogicMapper();
		this.terminalInfo = terminalInfo;
		// A new factory is made for each instance. The wrapper it returns depends only on the
		// connection and terminal info passed here, so both must be ready before this class is
		// constructed.
		HardwareAbstractionFactory factory = new HardwareAbstractionFactory();
		pedCommands = factory.getHalWrapper(pedConnection, terminalInfo);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#isConnected()
	 */
	@Override
	@Loggable
	public boolean isConnected() {
		// The connected check goes through the static command helper with the raw connection
		// rather than through the wrapper.
		try {
			return VipaStaticCommands.isConnected(this.pedConnection);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			// Device, wrapper and physical-layer exceptions are logged, then rebuilt below as a
			// WpkKernelException.
			LOGGER.error(ERROR_MSG, e);
			// The rebuilt exception copies the error code, message, reason, source, recovery
			// action and cause, so callers get a single exception type that still holds the lower
			// layer's details.
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(),
					e.getAppErrorSource(), e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			// A WpkKernelException is logged and rethrown unchanged. Its own clause keeps it out
			// of the generic handler below, which would replace its code with this method's fixed
			// one.
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			// Any other failure, such as a runtime exception, becomes a WpkKernelException with
			// this method's fixed code, an empty reason and a source string naming the method,
			// with the original kept as the cause. The later methods repeat this pattern with
			// their own codes.
			throw new WpkKernelException(WPK_EXCEPTION_IS_CONNECTED.getErrorCode(), WPK_EXCEPTION_IS_CONNECTED.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : isConnected()", WPK_EXCEPTION_IS_CONNECTED.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd.HelperCommands#getDeviceInfo()
	 */
	@Override
	@Loggable
	public DeviceInfo getDeviceInfo() {
		try {
			// Filled from two separate device calls below, so its fields are not all taken from
			// one response.
			DeviceInfo deviceInfo = new DeviceInfo();
			// A soft reset is the call that returns identification data: platform id, serial
			// number, firmware version and device type all come from this one response. As a
			// result, every getDeviceInfo call soft-resets the device. A null response would throw
			// at the next line and surface with the device-info error code.
			ResetDevice resetDevice = pedCommands.resetDevice(ResetDeviceParam.SOFT_RESET);
			deviceInfo.setVerifonePtid(resetDevice.getVerifonePtid());
			deviceInfo.setSerialNumber(resetDevice.getSerialNumber());
			deviceInfo.setFirmwareVersion(resetDevice.getFirmwareVersion());
			// The SRED state is not part of the reset response, so it needs a second wrapper call,
			// made after the reset.
			deviceInfo.setSredEnable(pedCommands.isSredEnable());
			deviceInfo.setDeviceType(resetDevice.getDeviceType());
			return deviceInfo;
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(),
					e.getAppErrorSource(), e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_DEVICE_INFO.getErrorCode(), WPK_EXCEPTION_DEVICE_INFO.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : getDeviceInfo()", WPK_EXCEPTION_DEVICE_INFO.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#displayMessages(com.
	 * torbetix.wpk.logic.helpercmd.objects.
	 * DisplayMessageParam[])
	 */
	@Override
	@Loggable
	public boolean displayMessages(DisplayMessageParam... command) {
		try {
			// Parameters are mapped before any device call, so a runtime failure in mapping ends
			// in the display-message error code without reaching the device.
			DisplayMessageWrapperParam[] menuWrapperParam = mapper.mapDisplayCommandParam(command);
			// The boolean from the wrapper is returned unchanged.
			return pedCommands.displayMessages(menuWrapperParam);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(),
					e.getAppErrorSource(), e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_DISPLAY_MESSAGE.getErrorCode(),
					WPK_EXCEPTION_DISPLAY_MESSAGE.getErrorMessage(), EMPTY_STRING, "wpk-logic : displayMessages()",
					WPK_EXCEPTION_DISPLAY_MESSAGE.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#setDeviceMode
	 * (com.torbetix.wpk.common.DeviceMode)
	 */
	@Override
	@Loggable
	// NOPMD
	public boolean setDeviceMode(DeviceMode deviceMode) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#showAndGetMenuSelection
	 * (java.lang.String, com.torbetix.wpk.common.MenuStyle, long,
	 * com.torbetix.wpk.logic.helpercmd.objects.
	 * DisplayMenuParam[])
	 */
	@Override
	@Loggable
	public DisplayMenuLogicResult showAndGetMenuSelection(String title, MenuStyle style, long timeout,
			DisplayMenuParam... menuOptions) {
		try {
			// Only the menu options are mapped. The title, style and timeout pass through as
			// given.
			DisplayMenuWrapperParam[] menuWrapperParam = mapper.mapDisplayMenuParam(menuOptions);
			DisplayMenuWrapperResult wrapperResult = pedCommands.showAndGetMenuSelection(title, style, timeout, menuWrapperParam);
			// The wrapper result is mapped back inside the same try, so a mapping failure here is
			// also reported with the display-menu error code.
			return mapper.mapToDisplayMenuLogicResult(wrapperResult);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(),
					e.getAppErrorSource(), e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_DISPLAY_MENU.getErrorCode(), WPK_EXCEPTION_DISPLAY_MENU.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : showAndGetMenuSelection()", WPK_EXCEPTION_DISPLAY_MENU.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#getKeyedInput
	 * (com.torbetix.wpk.logic.helpercmd.objects.KeyedInputParam,
	 * com.torbetix.wpk.common.KeyedInputMode, long)
	 */
	@Override
	@Loggable
	public KeyedInputResult getKeyedInput(KeyedInputParam keyedInputParam, KeyedInputMode inputMode, long timeout) {
		try {
			// Checked before mapping. A null language-file key is allowed, but a non-null key must
			// exist in the device keyed-input message index mapping. For example, a key that is
			// absent from that map makes get return null, and the call fails here without touching
			// the device. A null keyedInputParam throws at this point and ends in the generic
			// keyed-input code.
			if (null != keyedInputParam.getLanguageFileMessageKey() && DeviceKeyedInputMessageIndexMapping.getMessageIndexMapping()
					.get(keyedInputParam.getLanguageFileMessageKey()) == null) {
				// Thrown inside the try, so the WpkKernelException clause below rethrows it
				// unchanged. The caller therefore sees the invalid-message-key code rather than
				// the generic keyed-input code.
				throw new WpkKernelException(WPK_EXCEPTION_INVALID_MESSAGE_KEY.getErrorCode(),
						WPK_EXCEPTION_INVALID_MESSAGE_KEY.getErrorMessage(), EMPTY_STRING, "wpk-logic : getKeyedInput()",
						WPK_EXCEPTION_INVALID_MESSAGE_KEY.getErrorRecoveryAction());
			}
			KeyedInputWrapperParam keyedInputWrapperParam = mapper.mapKeyedInputParamToWrapper(keyedInputParam);
			// The input mode and timeout bypass the mapper and go to the wrapper unchanged.
			KeyedInputWrapperResult keyedInputWrapperResult = pedCommands.getKeyedInput(keyedInputWrapperParam, inputMode, timeout);
			return mapper.mapKeyedInputWrapperResultToLogic(keyedInputWrapperResult);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(),
					e.getAppErrorSource(), e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_GET_KEYED_INPUT.getErrorCode(), WPK_EXCEPTION_GET_KEYED_INPUT.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : getKeyedInput()", WPK_EXCEPTION_GET_KEYED_INPUT.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#getDeviceSerial()
	 */
	@Override
	@Loggable
	public String getDeviceSerial() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#getDisplayConfirmation
	 * (int)
	 */
	@Override
	@Loggable
	public ConfirmationSelection getDisplayConfirmation(int timeout) {
		try {
			// The timeout is passed through, and the wrapper's ConfirmationSelection is returned
			// without any mapping.
			return pedCommands.getDisplayConfirmation(timeout);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_GET_CONFIRMATION.getErrorCode(), WPK_EXCEPTION_GET_CONFIRMATION.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : getDisplayConfirmation()", WPK_EXCEPTION_GET_CONFIRMATION.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#abortCommand()
	 */
	@Override
	@Loggable
	public void abortCommand() {
		try {
			// Nothing is returned, so success is signalled only by the absence of an exception.
			pedCommands.abortCommand();
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_ABORT_COMMAND.getErrorCode(), WPK_EXCEPTION_ABORT_COMMAND.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : abortCommand()", WPK_EXCEPTION_ABORT_COMMAND.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#connect()
	 */
	@Override
	@Loggable
	public boolean connect() {
		try {
			// Opening acts on the connection object that the wrapper also holds, so later wrapper
			// commands use whatever link this call establishes.
			return pedConnection.openConnection();
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_CONNECT.getErrorCode(), WPK_EXCEPTION_CONNECT.getErrorMessage(), EMPTY_STRING,
					"wpk-logic : connect()", WPK_EXCEPTION_CONNECT.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#disconnect()
	 */
	@Override
	@Loggable
	public boolean disconnect() {
		try {
			// Closes the same shared connection, which affects later wrapper commands as well as
			// direct connection calls.
			return pedConnection.closeConnection();
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_DISCONNECT.getErrorCode(), WPK_EXCEPTION_DISCONNECT.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : disconnect()", WPK_EXCEPTION_DISCONNECT.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#getCommPorts()
	 */
	@Override
	@Loggable
	public List<String> getCommPorts() {
		try {
			// The port list comes straight from the connection layer and is returned as-is.
			return pedConnection.getCommPorts();
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_COMM_PORTS.getErrorCode(), WPK_EXCEPTION_COMM_PORTS.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : getCommPorts()", WPK_EXCEPTION_COMM_PORTS.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#printReceipt
	 * (com.torbetix.wpk.logic.helpercmd.objects.PrintReceiptParam)
	 */
	@Override
	@Loggable
	public ResponseCodes printReceipt(PrintReceiptParam command) {
		try {
			// The receipt parameter is mapped to wrapper form. The ResponseCodes value returned by
			// the wrapper is not inspected here.
			PrintReceiptWrapperParam menuWrapperParam = mapper.mapPrintCommandParam(command);
			// A failure status from the device comes back as a return value, not as an exception;
			// only thrown errors go through the handlers below.
			return pedCommands.printReceipt(menuWrapperParam);

		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;

		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_PRINT_RECEIPT.getErrorCode(), WPK_EXCEPTION_PRINT_RECEIPT.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : printReceipt()", WPK_EXCEPTION_PRINT_RECEIPT.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#performDccOnDevice
	 * (com.torbetix.wpk.common.objects.DccResponse)
	 */
	@Override
	@Loggable
	public DccResponseParameter performDccOnDevice(DccResponse dccResponse) {
		try {
			// The DCC response is handed to the wrapper unmapped, and its parameter object is
			// returned directly.
			return pedCommands.performDccOnDevice(dccResponse);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;

		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_PERFORM_DCC.getErrorCode(), WPK_EXCEPTION_PERFORM_DCC.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : performDccOnDevice()", WPK_EXCEPTION_PERFORM_DCC.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#
	 * performCashBackOnDevice(int,
	 * com.torbetix.wpk.common.callback.MessageCallback)
	 */
	@Override
	@Loggable
	public CashBackResponseParameter performCashBackOnDevice(int cashBackLimit, MessageCallback messageCallback) {
		try {
			// The cash-back limit and callback are passed through unchanged. Any messages during
			// the operation reach the caller through the callback, which the wrapper receives.
			return pedCommands.performCashBackOnDevice(cashBackLimit, messageCallback);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;

		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_PERFORM_CASHBACK.getErrorCode(), WPK_EXCEPTION_PERFORM_CASHBACK.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : performCashBackOnDevice()", WPK_EXCEPTION_PERFORM_CASHBACK.getErrorRecoveryAction(), ex);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#setRequestId(java.lang
	 * .String)
	 */
	@Override
	@Loggable
	public void setRequestId(String requestId) {
		// Stored in the logging context, where it stays until removeRequestId clears it, so
		// callers pair the two calls around a request. This method has no try block.
		WpLoggerContext.setParam(REQUEST_ID, requestId);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.torbetix.wpk.logic.helpercmd. HelperCommands#removeRequestId()
	 */
	@Override
	@Loggable
	public void removeRequestId() {
		// Removes only the request id entry; other logging-context parameters are left in place.
		WpLoggerContext.removeParam(REQUEST_ID);
	}

	@Loggable
	private CardStatusValues enableCardMonitoringAndCardStatus(long timeout) {
		try {
			// Enables the reader in DEFAULT mode and waits up to timeout for the card status
			// returned by the wrapper.
			return this.pedCommands.enableReaderAndGetCardStatus(DeviceReaderModes.DEFAULT, timeout);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception e) {
			LOGGER.error(ERROR_MSG, e);
			// Failures other than lower-layer and kernel exceptions are reported as unable to get
			// card status.
			throw new WpkKernelException(WPK_EXCEPTION_UNABLE_GET_CARD_STATUS.getErrorCode(),
					WPK_EXCEPTION_UNABLE_GET_CARD_STATUS.getErrorMessage(), EMPTY_STRING,
					"wpk-logic : enableCardMonitoringAndCardStatus()",
					WPK_EXCEPTION_UNABLE_GET_CARD_STATUS.getErrorRecoveryAction(), e);
		}
	}

	@Loggable
	private boolean disableCardMonitoring() {
		try {
			// Disables reading in the BOTH_CHIP_MAG mode. The boolean result from the wrapper is
			// returned unchanged.
			return this.pedCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(WPK_EXCEPTION_UNABLE_TO_STOP_CARD_MONITORING.getErrorCode(),
					WPK_EXCEPTION_UNABLE_TO_STOP_CARD_MONITORING.getErrorMessage(), EMPTY_STRING,
					"wpk-logic : disableCardMonitoring()",
					WPK_EXCEPTION_UNABLE_TO_STOP_CARD_MONITORING.getErrorRecoveryAction(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Loggable
	public DisplayHtmlResult displayHtml(String fileName, Map<String, String> htmlVariables, long timeout, boolean isActionRequired) {
		try {
			// File name, variables, timeout and the action flag all pass to the wrapper unchanged.
			DisplayHtmlWrapperResult displayHtmlWrapperResult = pedCommands.displayHtml(fileName, htmlVariables, timeout,
					isActionRequired);
			// The wrapper result is mapped inside the try, so mapping errors share the
			// invalid-parameters error code.
			return mapper.mapDisplayHtmlWrapperResult(displayHtmlWrapperResult);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception e) {
			// The lambda supplies extra log text that is added only when the error is actually
			// logged.
			LOGGER.error(ERROR_MSG, e, () -> "Failed to display html");
			throw new WpkKernelException(WPK_EXCEPTION_DISPLAY_HTML_INVALID_PARAMETERS.getErrorCode(),
					WPK_EXCEPTION_DISPLAY_HTML_INVALID_PARAMETERS.getErrorMessage(), EMPTY_STRING, "wpk-logic : displayHtml()",
					WPK_EXCEPTION_DISPLAY_HTML_INVALID_PARAMETERS.getErrorRecoveryAction(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Loggable
	public ResponseCodes updateFile(String fileLocation, String fileName, byte[] fileData) {
		try {
			// Each of the three arguments is checked for null, and a null returns
			// UPDATE_FILE_INFO_INVALID with no device call and no exception. Empty strings and an
			// empty byte array are not rejected here and go to the wrapper.
			if (Objects.isNull(fileLocation) || Objects.isNull(fileName) || Objects.isNull(fileData)) {
				return ResponseCodes.UPDATE_FILE_INFO_INVALID;
			}
			return pedCommands.updateFile(fileLocation, fileName, fileData);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception e) {
			// The file name is appended to the extra log text, so the failing file appears in the
			// log.
			LOGGER.error(ERROR_MSG, e, () -> ("Failed to load file" + fileName));
			// Generic failures here carry the same error code as displayHtml.
			throw new WpkKernelException(WPK_EXCEPTION_DISPLAY_HTML_INVALID_PARAMETERS.getErrorCode(),
					WPK_EXCEPTION_DISPLAY_HTML_INVALID_PARAMETERS.getErrorMessage(), EMPTY_STRING, "wpk-logic : updateFile()",
					WPK_EXCEPTION_DISPLAY_HTML_INVALID_PARAMETERS.getErrorRecoveryAction(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Loggable
	public BatteryStatus getBatteryStatus() {
		try {
			// The BatteryStatus from the wrapper is returned unchanged.
			return pedCommands.getBatteryStatus();
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_BATTERY_STATUS.getErrorCode(), WPK_EXCEPTION_BATTERY_STATUS.getErrorMessage(),
					EMPTY_STRING, "wpk-logic : getBatteryStatus()", WPK_EXCEPTION_BATTERY_STATUS.getErrorRecoveryAction(), ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Loggable
	@Override
	public String getEmvConfigurationValue(String tag, ConfigurationMode configurationMode,
			ConfigurationTags configurationTags) { // NOPMD
		// Starts as null, so every early exit, every unhandled case and every caught exception
		// returns null; this method never throws.
		String tlvValue = null;
		try {
			// A null tag returns null before any configuration is read.
			if (Objects.isNull(tag)) {
				return tlvValue;
			}
			// The mode is null-checked before equals. A null mode, or a mode other than the two
			// handled, skips both branches and returns null.
			if (Objects.nonNull(configurationMode) && configurationMode.equals(ConfigurationMode.EMV_CONFIGURATION)) {
				// Switching on a null configurationTags throws NullPointerException, which the
				// catch below turns into a null result.
				switch (configurationTags) {
				case TAG_EMV:
					// Looks the tag up among the EMV kernel TLVs. If the tag is missing, kernelTlv
					// is null, the next line throws, and the result is null.
					KernelTlv kernelTlv = terminalInfo.getEmvConfiguration().getKernelTlv().get(tag);
					// Renders the TLV value bytes as a hex string. The assignment happens only
					// after conversion succeeds, so a failure leaves tlvValue null.
					tlvValue = Hex.toString(kernelTlv.getValue());
					break;
				case TAG_AID:
					// For AID lookups the tag is the key into the EMV AID entries, and the result
					// is the issuer name field, not a TLV value.
					EmvAid emvAid = terminalInfo.getEmvConfiguration().getEmvAid().get(tag);
					tlvValue = emvAid.getAidIsserName();
					break;
				case PROPERTY_KEY_VALUE:
					// Property lookup in the terminal EMV file. This case exists only in the EMV
					// branch.
					tlvValue = terminalInfo.getEmvConfiguration().getTerminalEmvFile().getProperty(tag);
					break;
				default:
					break;

				}
			} else if (Objects.nonNull(configurationMode) && configurationMode.equals(ConfigurationMode.CTLS_CONFIGURATION)) {
				switch (configurationTags) {
				case TAG_EMV:
					// Same kernel TLV lookup and hex rendering as in the EMV branch, but against
					// the contactless configuration.
					KernelTlv kernelTlv = terminalInfo.getCtlsConfiguration().getKernelTlv().get(tag);
					tlvValue = Hex.toString(kernelTlv.getValue());
					break;
				case TAG_AID:
					// Same AID issuer-name lookup as in the EMV branch, against the contactless
					// configuration.
					EmvAid emvAid = terminalInfo.getCtlsConfiguration().getEmvAid().get(tag);
					tlvValue = emvAid.getAidIsserName();
					break;
				case PROPERTY_KEY_VALUE:
					// The contactless branch has no property file lookup, so this case returns
					// null.
					break;
				default:
					break;
				}
			}
		} catch (Exception e) { // NOPMD
			// Every exception is swallowed without logging. Because each case assigns tlvValue
			// only as its final step, every path that throws returns null.
			return tlvValue;
		}
		return tlvValue;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@Loggable
	public boolean restartDevice() {
		try {
			// A hard reset. Success is judged only by the wrapper returning a non-null response;
			// the response contents are not read.
			ResetDevice resetDevice = this.pedCommands.resetDevice(ResetDeviceParam.HARD_RESET);
			if (Objects.isNull(resetDevice)) {
				return false;
			} else {
				return true;
			}
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(WPK_EXCEPTION_UNABLE_HARD_RESET_DEVICE.getErrorCode(),
					WPK_EXCEPTION_UNABLE_HARD_RESET_DEVICE.getErrorMessage(), EMPTY_STRING, "wpk-logic : restartDevice()",
					WPK_EXCEPTION_UNABLE_HARD_RESET_DEVICE.getErrorRecoveryAction(), e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Loggable
	@Override
	public boolean displayIdleScreen() {
		try {
			// The wrapper's boolean is returned unchanged. Generic failures reuse the
			// display-message error code, the same one displayMessages uses.
			return pedCommands.displayIdleScreen();
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_DISPLAY_MESSAGE.getErrorCode(),
					WPK_EXCEPTION_DISPLAY_MESSAGE.getErrorMessage(), EMPTY_STRING, "wpk-logic : displayIdleScreen()",
					WPK_EXCEPTION_DISPLAY_MESSAGE.getErrorRecoveryAction(), ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Loggable
	@Override
	public boolean setDateTime(Date datetime) {
		try {
			// The Date passes to the wrapper unchanged, with no conversion or null check here.
			return pedCommands.setDateTime(datetime);
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_SET_DATE_TIME_FAILED.getErrorCode(),
					WPK_EXCEPTION_SET_DATE_TIME_FAILED.getErrorMessage(), EMPTY_STRING, "wpk-logic : setDateTime()",
					WPK_EXCEPTION_SET_DATE_TIME_FAILED.getErrorRecoveryAction(), ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Loggable
	@Override
	public ResponseCodes setDisplayLanguage(String languageCode) {
		// Checked before the try. Null, an empty string or whitespace only returns
		// ERROR_INVALID_DATA with no device call and no exception.
		if (StringUtils.isBlank(languageCode)) {
			return ResponseCodes.ERROR_INVALID_DATA;
		}
		try {
			// The code is upper-cased first, so "en" is sent as "EN" and callers may pass either
			// case. The wrapper's boolean is then turned into SUCCESS or FAILURE.
			boolean success = pedCommands.selectDisplayLanguage(languageCode.toUpperCase());
			if (success) {
				return ResponseCodes.SUCCESS;
			} else {
				return ResponseCodes.FAILURE;
			}
		} catch (WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
			LOGGER.error(ERROR_MSG, e);
			throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(), e.getAppErrorSource(),
					e.getAppErrorRecoveryAction(), e.getThrowable());
		} catch (WpkKernelException wpk) {
			LOGGER.error(ERROR_MSG, wpk);
			throw wpk;
		} catch (Exception ex) {
			LOGGER.error(ERROR_MSG, ex);
			throw new WpkKernelException(WPK_EXCEPTION_SET_DISPLAY_LANGUAGE_FAILED.getErrorCode(),
					WPK_EXCEPTION_SET_DISPLAY_LANGUAGE_FAILED.getErrorMessage(), EMPTY_STRING, "wpk-logic : setDisplayLanguage()",
					WPK_EXCEPTION_SET_DISPLAY_LANGUAGE_FAILED.getErrorRecoveryAction(), ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Loggable
	@Override
	public ResponseCodes printerStatus() {
		// The wrapper is queried with the connection passed explicitly. There is no try block, so
		// any exception from this call reaches the caller without the translation the other
		// methods apply.
		return pedCommands.getPrinterStatus(pedConnection);
	}

	// Bodies that the woven HelperCommandsImpl$AjcClosureN classes call (N = 2k + 1 for the k-th
	// method below): each runs the plain method of the same name.

	static boolean isConnected_aroundBody0(HelperCommandsImpl self, JoinPoint joinPoint) {
		// Each helper takes the instance as an explicit argument plus a JoinPoint it never reads.
		// It calls the instance method with the remaining arguments in the same order and returns
		// the result unchanged.
		return self.isConnected();
	}

	static DeviceInfo getDeviceInfo_aroundBody2(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.getDeviceInfo();
	}

	static boolean displayMessages_aroundBody4(HelperCommandsImpl self, DisplayMessageParam[] command, JoinPoint joinPoint) {
		// The varargs parameter appears here as a plain array and is forwarded as that same array.
		return self.displayMessages(command);
	}

	static boolean setDeviceMode_aroundBody6(HelperCommandsImpl self, DeviceMode deviceMode, JoinPoint joinPoint) {
		return self.setDeviceMode(deviceMode);
	}

	static DisplayMenuLogicResult showAndGetMenuSelection_aroundBody8(HelperCommandsImpl self, String title, MenuStyle style, long timeout,
			DisplayMenuParam[] menuOptions, JoinPoint joinPoint) {
		// The menu options array is forwarded as the varargs argument without copying.
		return self.showAndGetMenuSelection(title, style, timeout, menuOptions);
	}

	static KeyedInputResult getKeyedInput_aroundBody10(HelperCommandsImpl self, KeyedInputParam keyedInputParam,
			KeyedInputMode inputMode, long timeout, JoinPoint joinPoint) {
		return self.getKeyedInput(keyedInputParam, inputMode, timeout);
	}

	static String getDeviceSerial_aroundBody12(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.getDeviceSerial();
	}

	static ConfirmationSelection getDisplayConfirmation_aroundBody14(HelperCommandsImpl self, int timeout, JoinPoint joinPoint) {
		return self.getDisplayConfirmation(timeout);
	}

	static void abortCommand_aroundBody16(HelperCommandsImpl self, JoinPoint joinPoint) {
		// For void methods the helper returns nothing. Any exception from the instance method
		// propagates as-is.
		self.abortCommand();
	}

	static boolean connect_aroundBody18(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.connect();
	}

	static boolean disconnect_aroundBody20(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.disconnect();
	}

	static List<String> getCommPorts_aroundBody22(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.getCommPorts();
	}

	static ResponseCodes printReceipt_aroundBody24(HelperCommandsImpl self, PrintReceiptParam command, JoinPoint joinPoint) {
		return self.printReceipt(command);
	}

	static DccResponseParameter performDccOnDevice_aroundBody26(HelperCommandsImpl self, DccResponse dccResponse, JoinPoint joinPoint) {
		return self.performDccOnDevice(dccResponse);
	}

	static CashBackResponseParameter performCashBackOnDevice_aroundBody28(HelperCommandsImpl self, int cashBackLimit,
			MessageCallback messageCallback, JoinPoint joinPoint) {
		return self.performCashBackOnDevice(cashBackLimit, messageCallback);
	}

	static void setRequestId_aroundBody30(HelperCommandsImpl self, String requestId, JoinPoint joinPoint) {
		self.setRequestId(requestId);
	}

	static void removeRequestId_aroundBody32(HelperCommandsImpl self, JoinPoint joinPoint) {
		self.removeRequestId();
	}

	static CardStatusValues enableCardMonitoringAndCardStatus_aroundBody34(HelperCommandsImpl self, long timeout, JoinPoint joinPoint) {
		// Static methods of the same class may call private instance methods, so these helpers can
		// reach the private card-monitoring methods.
		return self.enableCardMonitoringAndCardStatus(timeout);
	}

	static boolean disableCardMonitoring_aroundBody36(HelperCommandsImpl self, JoinPoint joinPoint) {
		// Forwards to the private disable method, with the same error handling that method
		// applies.
		return self.disableCardMonitoring();
	}

	static DisplayHtmlResult displayHtml_aroundBody38(HelperCommandsImpl self, String fileName,
			Map<String, String> htmlVariables, long timeout, boolean isActionRequired, JoinPoint joinPoint) {
		return self.displayHtml(fileName, htmlVariables, timeout, isActionRequired);
	}

	static ResponseCodes updateFile_aroundBody40(HelperCommandsImpl self, String fileLocation, String fileName,
			byte[] fileData, JoinPoint joinPoint) {
		return self.updateFile(fileLocation, fileName, fileData);
	}

	static BatteryStatus getBatteryStatus_aroundBody42(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.getBatteryStatus();
	}

	static String getEmvConfigurationValue_aroundBody44(HelperCommandsImpl self, String tag,
			ConfigurationMode configurationMode, ConfigurationTags configurationTags, JoinPoint joinPoint) {
		// The helper adds no handling of its own, so the null-on-failure behaviour of the
		// configuration lookup is kept.
		return self.getEmvConfigurationValue(tag, configurationMode, configurationTags);
	}

	static boolean restartDevice_aroundBody46(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.restartDevice();
	}

	static boolean displayIdleScreen_aroundBody48(HelperCommandsImpl self, JoinPoint joinPoint) {
		return self.displayIdleScreen();
	}

	static boolean setDateTime_aroundBody50(HelperCommandsImpl self, Date datetime, JoinPoint joinPoint) {
		return self.setDateTime(datetime);
	}

	static ResponseCodes setDisplayLanguage_aroundBody52(HelperCommandsImpl self, String languageCode, JoinPoint joinPoint) {
		return self.setDisplayLanguage(languageCode);
	}

	static ResponseCodes printerStatus_aroundBody54(HelperCommandsImpl self, JoinPoint joinPoint) {
		// Forwards to printerStatus, which has no error translation, so exceptions pass through
		// here unchanged too.
		return self.printerStatus();
	}
}
