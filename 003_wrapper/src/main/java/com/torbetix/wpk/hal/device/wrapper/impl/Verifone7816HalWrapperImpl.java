/*
 * Routes every HalWrapper call onto a single DeviceDriver, which the factory builds once in the
 * constructor for the VIPA driver name and which every call after that shares. Most operations
 * follow the same path: DeviceWrapperMapper turns the wrapper parameter objects into driver
 * parameter objects, the driver talks to the device, and the mapper turns the driver result back
 * into a wrapper result. Some calls go straight to the driver with no mapping. File uploads (HTML
 * pages, the logo, language files and arbitrary files) read local files with Files.readAllBytes,
 * push the bytes to fixed device paths through deviceDriver.loadFile, and turn local or
 * device-side failures into WpkDeviceWrapperException. Each transaction step is forwarded on its
 * own, so the caller decides the order of readCardData, performFirstGenAc, performSecondGenAc and
 * endTransaction.
 */
package com.torbetix.wpk.hal.device.wrapper.impl;

import com.torbetix.wpk.common.ConfirmationSelection;
import com.torbetix.wpk.common.DeviceMode;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.objects.CashBackResponseParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.objects.DccResponseParameter;
import com.torbetix.wpk.common.objects.MultiLanguageFileParam;
import com.torbetix.wpk.common.objects.ScreensaverSetting;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.HtmlFileType;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.DeviceDreiverName;
import com.torbetix.wpk.hal.device.driver.DeviceDriver;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.factories.DeviceDriverFactory;
import com.torbetix.wpk.hal.device.driver.objects.ApplicationSettingsDriver;
import com.torbetix.wpk.hal.device.driver.objects.CtlsConfigurationDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.DisplayHtmlDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMenuDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMenuDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMessageDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.KeyedInputDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.KeyedInputDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.PrintReceiptDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.ResetDevice;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.TransactionEndDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionEndDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpk.hal.device.wrapper.HalWrapper;
import com.torbetix.wpk.hal.device.wrapper.exception.WpkDeviceWrapperException;
import com.torbetix.wpk.hal.device.wrapper.objects.ApplicationSettingsWrapper;
import com.torbetix.wpk.hal.device.wrapper.objects.CardInsertStatus;
import com.torbetix.wpk.hal.device.wrapper.objects.CtlsConfigurationWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.DeviceInfo;
import com.torbetix.wpk.hal.device.wrapper.objects.DeviceWrapperMapper;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayHtmlWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMenuWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMenuWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMessageWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.EmvConfigurationWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.ImageFilesWrapper;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.PedInformationWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.PrintReceiptWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.SecondGenAcWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.SecondGenAcWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionEndWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionEndWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperResult;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The Class Verifone7816HalWrapperImpl : This class have implementation for
 * HalWrapper interface.
 */

public class Verifone7816HalWrapperImpl implements HalWrapper {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LoggerFactory.getLogger(Verifone7816HalWrapperImpl.class);

	/** The log message key for errors. */
	private static final String ERROR_MSG = "ERROR_MSG";

	/** The Constant MAPP_LOCATION. */
	private static final String MAPP_LOCATION = "WWW/MAPP/";
	/** The Constant WPK_PREFIX. */
	private static final String WPK_PREFIX = "wpk_";

	/** The Constant LOGO_MIME_TYPE. */
	private static final String LOGO_MIME_TYPE = "image/png";

	/** The mapp language location */
	private static final String MAPP_LANG_LOCATION = "WWW/MAPP/LANGS/";

	/** The card app language location */
	private static final String CARD_APP_LANG_LOCATION = "WWW/CARDAPP/LANGS/";

	/** The contl hints language location */
	private static final String CONTL_HINTS_LANG_LOCATION = "CONTL_HINTS.CFG";

	/**
	 * Directory names where html file is allowed to be stored in device
	 */
	private static final String[] HTML_FOLDERS = { "WWW/CARDAPP/", "WWW/CICAPP/", "WWW/KEYNJECT/", MAPP_LOCATION,
			"WWW/STARTUP/" };

	/** device wrapper mapper. */
	private final DeviceWrapperMapper mapper;

	/**
	 * The Device driver instance for communication between Wrapper and Driver
	 */
	private final DeviceDriver deviceDriver;

	/** The ped connection. */
	private final PedConnection pedConnection;

	/** The terminal info. */
	private final TerminalInfo terminalInfo;

	/**
	 * Instantiates a new verifone 7816 hal wrapper impl.
	 *
	 * @param pedConnection the ped connection
	 * @param terminalInfo  the terminal info
	 */
	public Verifone7816HalWrapperImpl(PedConnection pedConnection, TerminalInfo terminalInfo) {
		// The connection and terminal info are kept so that isConnected can ask the factory for a
		// driver with the same arguments later.
		this.pedConnection = pedConnection;
		this.terminalInfo = terminalInfo;

		// One mapper instance is shared by every mapping method below and holds no per-call state
		// here.
		this.mapper = new DeviceWrapperMapper();
		DeviceDriverFactory deviceDriverFactory = new DeviceDriverFactory();
		// The driver is always requested with the VIPA name, so this wrapper only ever drives that
		// driver type, and the driver stays fixed for the life of the object.
		this.deviceDriver = deviceDriverFactory.getDeviceDriver(pedConnection, DeviceDreiverName.VIPA, terminalInfo);
	}

	/**
	 * Checks if is connected.
	 *
	 * @return true, if is connected
	 */
	@Override
	public boolean isConnected() {

		// Rather than using the deviceDriver field, this asks the factory again with the stored
		// connection, VIPA name and terminal info, and returns that driver's answer.
		DeviceDriverFactory deviceDriverFactory = new DeviceDriverFactory();
		DeviceDriver deviceDriver = deviceDriverFactory.getDeviceDriver(this.pedConnection, DeviceDreiverName.VIPA,
				this.terminalInfo);
		return deviceDriver.isConnected();

	}

	/**
	 * Gets the device info.
	 *
	 * @return the device info
	 */
	@Override
	public DeviceInfo getDeviceInfo() {

		return null;
	}

	/**
	 * Configure images.
	 *
	 * @param imageFilesWrapper the image files wrapper
	 * @return true, if successful
	 */
	@Override
	public boolean configureImages(ImageFilesWrapper imageFilesWrapper) {

		return false;
	}

	/**
	 * Configure application setting.
	 *
	 * @param applicationSettingsWrapper the application settings wrapper
	 * @return true, if successful
	 */
	@Override
	public boolean configureApplicationSetting(ApplicationSettingsWrapper applicationSettingsWrapper) {

		boolean result = false;

		// The mapper's result is checked for null before it is used.
		ApplicationSettingsDriver request = mapper.deviceConfigMapper(applicationSettingsWrapper);

		// When the mapping yields null, the driver is never called and false is returned. A false
		// result can therefore mean either an empty mapping or a refusal by the device.
		if (request != null) {
			result = this.deviceDriver.configureApplicationSetting(request);
		}

		return result;
	}

	/**
	 * Load emv configuration.
	 *
	 * @param wrapperObj the wrapper obj
	 * @return true, if successful
	 */
	@Override
	public boolean loadEmvConfiguration(EmvConfigurationWrapperParam wrapperObj) {
		boolean result = false;

		// As with application settings, a null mapping returns false without touching the device.
		EmvConfigurationDriverParam request = mapper.mapEmvConfig(wrapperObj);

		if (request != null) {
			result = this.deviceDriver.loadEmvConfiguration(request);
		}

		return result;
	}

	/**
	 * Load ctls configuration.
	 *
	 * @param ctlsConfigwrapperObj the ctls configwrapper obj
	 * @param emvConfigwrapperObj  the emv configwrapper obj
	 * @return true, if successful
	 */
	@Override
	public boolean loadCtlsConfiguration(CtlsConfigurationWrapperParam ctlsConfigwrapperObj,
			EmvConfigurationWrapperParam emvConfigwrapperObj) {
		boolean result = false;
		// Both configurations are mapped first. The EMV parameters are passed to the driver
		// together with the contactless parameters, as its second argument.
		EmvConfigurationDriverParam capkConfigParam = mapper.mapEmvConfig(emvConfigwrapperObj);
		CtlsConfigurationDriverParam ctlsConfigParam = mapper.mapCtlsConfig(ctlsConfigwrapperObj);

		// If either mapping is null, nothing is sent to the device and false is returned.
		if (capkConfigParam != null && ctlsConfigParam != null) {
			// The result of the configuration load alone is what this method returns.
			result = this.deviceDriver.loadCtlsConfiguration(ctlsConfigParam, capkConfigParam);
			// After the load, the device clock is set to the host's current time whether or not
			// the load succeeded. The result of setDateTime is discarded, so a clock failure does
			// not change the returned value.
			setDateTime(new Date());
		}
		return result;
	}

	/**
	 * Updat device language.
	 *
	 * @param files the files
	 * @return true, if successful
	 */
	@Override
	public boolean updatDeviceLanguage(File... files) {

		return false;
	}

	/**
	 * Sets the device mode.
	 *
	 * @param deviceMode the device mode
	 * @return true, if successful
	 */
	@Override
	public boolean setDeviceMode(DeviceMode deviceMode) {

		return false;
	}

	/**
	 * Show and get menu selection.
	 *
	 * @param title       the title
	 * @param style       the style
	 * @param timeout     the timeout
	 * @param menuOptions the menu options
	 * @return the display menu wrapper result
	 */
	@Override
	public DisplayMenuWrapperResult showAndGetMenuSelection(String title, MenuStyle style, long timeout,
			DisplayMenuWrapperParam... menuOptions) {
		// The varargs menu options are mapped to driver parameters. Title, style and timeout pass
		// through unchanged.
		DisplayMenuDriverParam[] menuDriverParam = mapper.mapToDisplayMenuDriverParam(menuOptions);
		DisplayMenuDriverResult driverResult = this.deviceDriver.showAndGetMenuSelection(title, style, timeout,
				menuDriverParam);

		// The driver's selection result is mapped back to the wrapper type before it is returned.
		return mapper.mapToDisplayMenuWrapperResult(driverResult);
	}

	/**
	 * Get Keyed input
	 *
	 * @param keyedInputWrapperParam the keyed input
	 * @param inputMode              the input mode
	 * @param timeout                the keyed input timeout
	 *
	 * @return the keyed input wrapper result
	 */
	@Override
	public KeyedInputWrapperResult getKeyedInput(KeyedInputWrapperParam keyedInputWrapperParam, KeyedInputMode inputMode,
			long timeout) {

		// Only the parameter object is mapped. The input mode and timeout reach the driver as
		// given.
		KeyedInputDriverParam keyedInputDriverParam = mapper.mapKeyedInputWrapperParamToDriver(keyedInputWrapperParam);
		KeyedInputDriverResult keyedInputDriverResult = this.deviceDriver.getKeyedInput(keyedInputDriverParam,
				inputMode, timeout);
		return mapper.mapKeyedInputDriverResultToWrapper(keyedInputDriverResult);
	}

	/**
	 * PerformKeyed Transacation Method.
	 *
	 * @param emvTransactionStartParam the transaction start param
	 * @param messageCallback          the message callback
	 * @return the transaction start wrapper result
	 */
	@Override
	public TransactionStartWrapperResult performKeyedTransaction(TransactionStartWrapperParam emvTransactionStartParam,
			MessageCallback messageCallback) {
		TransactionStartWrapperResult cardDataReaderWrapperResult = null;
		// This uses the same start-parameter mapping as readCardData and performFirstGenAc, so all
		// three share one conversion of TransactionStartWrapperParam.
		TransactionStartDriverParam startDriverParam = mapper.mapTransactionStartParamWrapperToDriver(emvTransactionStartParam);
		// The message callback is handed to the driver unchanged, so the driver invokes it
		// directly during the transaction.
		TransactionStartDriverResult wrapperResult = this.deviceDriver.performKeyedTransaction(startDriverParam,
				messageCallback);
		// The driver result goes through the same result mapping that readCardData and
		// performFirstGenAc use.
		cardDataReaderWrapperResult = mapper.mapTransactionStartResultDriverToWrapper(wrapperResult);
		return cardDataReaderWrapperResult;

	}

	/**
	 * Gets the device serial.
	 *
	 * @return the device serial
	 */
	@Override
	public String getDeviceSerial() {

		return null;
	}

	/**
	 * Abort command.
	 */
	@Override
	public void abortCommand() {
		// The abort is forwarded as is, and the wrapper has no state of its own to reset.
		this.deviceDriver.abortCommand();

	}

	/**
	 * Gets the ped information.
	 *
	 * @return the ped information
	 */
	@Override
	public PedInformationWrapperResult getPedInformation() {

		return null;
	}

	/**
	 * Gets the display confirmation.
	 *
	 * @param timeout the timeout
	 * @return the display confirmation
	 */
	@Override
	public ConfirmationSelection getDisplayConfirmation(int timeout) {
		// The int timeout passes straight through, and the driver's ConfirmationSelection is
		// returned without mapping.
		return this.deviceDriver.getDisplayConfirmation(timeout);
	}

	/**
	 * Gets the card insert status.
	 *
	 * @return the card insert status
	 */
	@Override
	public CardInsertStatus getCardInsertStatus() {

		return null;
	}

	/**
	 * Disable device reader.
	 *
	 * @param mode the device reader mode
	 * @return true, if successful
	 */
	@Override
	public boolean disableDeviceReader(DeviceReaderModes mode) {
		// The reader mode enum is passed to the driver unchanged, and its boolean is returned as
		// is.
		return this.deviceDriver.disableDeviceReader(mode);
	}

	/**
	 * Enable device reader.
	 *
	 * @param mode the mode
	 * @return true, if successful
	 */
	@Override
	public boolean enableDeviceReader(DeviceReaderModes mode) {
		// Mirrors disableDeviceReader: the mode is forwarded directly and the driver's result is
		// returned.
		return this.deviceDriver.enableDeviceReader(mode);
	}

	/**
	 * Second gen Ac Transacation Method.
	 *
	 * @param secondGenAcWrapperParam the second gen ac wrapper param
	 * @return the second gen ac wrapper result
	 */
	@Override
	public SecondGenAcWrapperResult performSecondGenAc(SecondGenAcWrapperParam secondGenAcWrapperParam) {
		SecondGenAcWrapperResult secondGenAcWrapperResult = null;
		// The second generation AC parameters are mapped to the driver form before the call.
		SecondGenAcDriverParam secondGenAcParam = mapper.mapSecondGenWrapperParam(secondGenAcWrapperParam);
		SecondGenAcDriverResult wrapperResult = this.deviceDriver.performSecondGenAc(secondGenAcParam);
		// The driver's result is converted back with mapDriverResultToWrapper.
		secondGenAcWrapperResult = mapper.mapDriverResultToWrapper(wrapperResult);

		return secondGenAcWrapperResult;
	}

	/**
	 * End transaction.
	 *
	 * @param transactionEndWrapperParam the transaction end wrapper param
	 * @param messageCallback            the message callback
	 * @return the transaction end wrapper result
	 */
	@Override
	public TransactionEndWrapperResult endTransaction(TransactionEndWrapperParam transactionEndWrapperParam,
			MessageCallback messageCallback) {

		// The end-of-transaction parameters are mapped, while the callback is forwarded unchanged
		// for the driver to use.
		TransactionEndDriverParam transactionEndDriverParam = mapper.mapTransactionEndWrapperParam(transactionEndWrapperParam);
		TransactionEndDriverResult wrapperResult = this.deviceDriver.endTransaction(transactionEndDriverParam,
				messageCallback);

		// The driver's end result is mapped back with mapTransactionEnd.
		return mapper.mapTransactionEnd(wrapperResult);
	}

	/**
	 * Display messages.
	 *
	 * @param command the display commands
	 * @return true, if successful
	 */
	@Override
	public boolean displayMessages(DisplayMessageWrapperParam... command) {
		// Each display command in the varargs array goes through the mapper. The driver's boolean
		// is the result.
		DisplayMessageDriverParam[] commandDriverParam = this.mapper.mapToDisplayCommandDriverParam(command);

		return this.deviceDriver.displayMessages(commandDriverParam);
	}

	@Override
	public ResetDevice resetDevice(ResetDeviceParam resetType) {
		// The reset is requested with a fixed 0L as the driver's second argument. Both
		// ResetDeviceParam and the ResetDevice result are driver types, so neither is mapped.
		return this.deviceDriver.resetDevice(resetType,0L);
	}

	@Override
	public CardStatusValues enableReaderAndGetCardStatus(DeviceReaderModes mode,long cardInsertTimout) {
		// The driver's CardStatusValues is returned directly, so callers receive a driver-layer
		// type here.
		return this.deviceDriver.enableReaderAndGetCardStatus(mode,cardInsertTimout);
	}

	/**
	 * Read card data.
	 *
	 * @param cardDataReaderWrapperParam the card data reader param
	 * @param messageCallback            the message callback
	 * @return the transaction start wrapper result
	 */
	@Override
	public TransactionStartWrapperResult readCardData(TransactionStartWrapperParam cardDataReaderWrapperParam, MessageCallback messageCallback) {
		TransactionStartWrapperResult cardDataReaderWrapperResult = null;
		// Reading card data uses the same start-parameter mapping as the keyed and first
		// generation AC transactions.
		TransactionStartDriverParam cardDataReaderParam = mapper.mapTransactionStartParamWrapperToDriver(cardDataReaderWrapperParam);
		TransactionStartDriverResult wrapperResult = this.deviceDriver.readCardData(cardDataReaderParam,messageCallback);
		// The read result is mapped back to a wrapper result, which the caller can later pass into
		// performFirstGenAc.
		cardDataReaderWrapperResult = mapper.mapTransactionStartResultDriverToWrapper(wrapperResult);
		return cardDataReaderWrapperResult;
	}

	/**
	 * FirstGenAc Transacation Method.
	 *
	 * @param emvTransactionStartParam     the transaction start param
	 * @param cardDataReaderWrapperResult  the card data reader result
	 * @param messageCallback              the message callback
	 * @return the transaction start wrapper result
	 */
	@Override
	public TransactionStartWrapperResult performFirstGenAc(TransactionStartWrapperParam emvTransactionStartParam, TransactionStartWrapperResult cardDataReaderWrapperResult, MessageCallback messageCallback){
		TransactionStartWrapperResult firstGenAcWrapperResult = null;
		// The start parameters are mapped the same way as in readCardData.
		TransactionStartDriverParam startDriverParam = mapper.mapTransactionStartParamWrapperToDriver(emvTransactionStartParam);
		// The card read result passed in, for example one returned by readCardData, is converted
		// back to the driver form with mapTransactionStartResultWrapperToDriver. The driver
		// receives it together with the start parameters.
		TransactionStartDriverResult cardDataReaderResult=mapper.mapTransactionStartResultWrapperToDriver(cardDataReaderWrapperResult);
		TransactionStartDriverResult wrapperResult = this.deviceDriver.performFirstGenAc(startDriverParam,cardDataReaderResult,messageCallback);
		// The outcome is mapped back with the same result mapping that readCardData uses.
		firstGenAcWrapperResult = mapper.mapTransactionStartResultDriverToWrapper(wrapperResult);
		return firstGenAcWrapperResult;
	}

	@Override
	public boolean isSredEnable() {
		// SRED status comes straight from the driver with no wrapper logic.
		return deviceDriver.isSredEnable();
	}
	
	@Override
	public ResponseCodes printReceipt(PrintReceiptWrapperParam command) {
		 // The receipt command is mapped to a driver parameter, and the driver's ResponseCodes is
		 // returned without mapping.
		 PrintReceiptDriverParam receiptDriverParams=this.mapper.mapToPrintCommandDriverParam(command);
		 return this.deviceDriver.printReceipt(receiptDriverParams);
	}

	/**
	 * Perform dcc on device.
	 *
	 * @param dccResponse the dcc response
	 * @return the dcc response parameter
	 */
	@Override
	public DccResponseParameter performDccOnDevice(DccResponse dccResponse) {

		// The DCC response object and the driver's DccResponseParameter both cross this layer
		// unmapped.
		return this.deviceDriver.performDccOnDevice(dccResponse);
	}

	@Override
	public CashBackResponseParameter performCashBackOnDevice(int cashBackLimit ,MessageCallback messageCallback) {
		
		
		// The cash back limit and the callback are forwarded as given.
		return deviceDriver.performCashBackOnDevice(cashBackLimit,messageCallback);
	}
	
	@Override
	public boolean isCashBackEnableCard(String cashBackIndicator) {
		// The indicator string is passed to the driver unchanged, and the driver decides
		// eligibility.
		return deviceDriver.isCashBackEnableCard(cashBackIndicator);
	}

	@Override
	public DisplayHtmlWrapperResult displayHtml(String fileName, Map<String, String> htmlVariables, long timeout,
			boolean isActionRequired) {
		// Every file shown through this method is tagged CUSTOM_HTML, whatever name is given, so
		// callers cannot select the inbuilt type here.
		final DisplayHtmlDriverResult displayHtmlDriverResult = this.deviceDriver.displayHtml(fileName, htmlVariables,
				timeout, isActionRequired, HtmlFileType.CUSTOM_HTML);

		// The driver's HTML result is mapped back to the wrapper type.
		return mapper.mapDisplayHtmlDriverResultToWrapper(displayHtmlDriverResult);
	}

	@Override
	public boolean loadHtmlFiles(File htmlFile, List<File> supportedFiles, HtmlFileType fileType) {
		// filePath is reassigned for each candidate folder and for the custom upload path.
		String filePath = "";
		boolean isInbuiltFileExists = false;
		// A null, missing or non-regular htmlFile skips all device calls and ends in the
		// FILE_NOT_FOUND exception of the outer else branch.
		if (htmlFile != null && htmlFile.exists() && htmlFile.isFile()) {
			try {
				// Only INBUILT_HTML takes the replace path. A null fileType or any other type
				// falls to the upload under MAPP_LOCATION with WPK_PREFIX.
				if (fileType != null && fileType.equals(HtmlFileType.INBUILT_HTML)) {
					// An inbuilt html file is replaced in the first folder where it already exists
					for (String htmlFolder : HTML_FOLDERS) {
						// Folders are tried in HTML_FOLDERS order. For "home.html" the first
						// candidate is "WWW/CARDAPP/home.html", then "WWW/CICAPP/home.html", and
						// so on.
						filePath = htmlFolder + htmlFile.getName();
						if (this.deviceDriver.isFileExist(filePath)) {
							isInbuiltFileExists = true;
							// The whole local file is read into memory and written over the
							// existing device file, with false as the driver's third argument.
							boolean htmlFileResult = this.deviceDriver.loadFile(filePath,
									Files.readAllBytes(htmlFile.toPath()), false);
							if (!htmlFileResult) {
								throw new WpkDeviceWrapperException(
										WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
										WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
										"Unable to load " + htmlFile.getName() + " Html File",
										"wpk-hal-device-wrapper : loadHtmlFiles()",
										WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction());
							}
							// Stopping at the first match leaves any copy of the same name in a
							// later folder untouched.
							break;
						}
					}
					// When no folder already holds the name, the file is rejected: inbuilt files
					// are only replaced, never created.
					if (!isInbuiltFileExists) {
						throw new WpkDeviceWrapperException(
								WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
								WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
								"Unable to load INBUILT " + htmlFile.getName() + "Html File",
								"wpk-hal-device-wrapper : loadHtmlFiles()",
								WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction());
					}
				} else {
					// Custom files get the prefix, so "page.html" is stored as
					// "WWW/MAPP/wpk_page.html".
					filePath = MAPP_LOCATION + WPK_PREFIX + htmlFile.getName();
					boolean htmlFileResult = this.deviceDriver.loadFile(filePath,
							Files.readAllBytes(htmlFile.toPath()), false);
					if (!htmlFileResult) {
						throw new WpkDeviceWrapperException(
								WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
								WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
								"Unable to load " + htmlFile.getName() + " Html File",
								"wpk-hal-device-wrapper : loadHtmlFiles()",
								WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction());
					}
				}
				// Supporting files are uploaded after the main page, into MAPP_LOCATION without
				// the prefix, so "style.css" becomes "WWW/MAPP/style.css". A null list is skipped.
				// A failure partway throws, and earlier uploads are not undone by this method.
				if (supportedFiles != null) {
					for (File supportedFile : supportedFiles) {
						boolean supportedFileResult = this.deviceDriver.loadFile(MAPP_LOCATION + supportedFile.getName(),
								Files.readAllBytes(supportedFile.toPath()), false);
						if (!supportedFileResult) {
							throw new WpkDeviceWrapperException(
									WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
									WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
									"Unable to load " + supportedFile.getName() + " File",
									"wpk-hal-device-wrapper : loadHtmlFiles()",
									WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction());
						}
					}
				}
				// Returning true means the main file and every supporting file were accepted. Each
				// failure path in this method throws rather than returning false.
				return true;
			} catch (IOException ex) {
				// An IOException from reading any local file is logged and rethrown as
				// FILE_NOT_LOADED, with the original exception attached as the cause.
				LOGGER.error(ERROR_MSG, ex, () -> "loadHtmlFiles");
				throw new WpkDeviceWrapperException(
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
						ex.toString(), "wpk-hal-device-wrapper : loadHtmlFiles()",
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction(), ex);

			}

		} else {
			// Reached for a null, missing or non-regular HTML file, before any device call is
			// made.
			LOGGER.error(ERROR_MSG, () -> "loadHtmlFiles");
			throw new WpkDeviceWrapperException(
					WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_FOUND.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_FOUND.getErrorMessage(), "Html File Not Found",
					"wpk-hal-device-wrapper : loadHtmlFiles()",
					WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_FOUND.getErrorRecoveryAction());
		}
	}

	@Override
	public boolean loadImageLogo(File logo) {

		// This stays false unless the device upload runs and reports success.
		boolean isLogoLoaded = false;
		try {
			// A null logo or a device-side upload failure returns false. Any other problem throws.
			if (logo != null) {
				// Existence, regular-file and MIME checks must all pass. Any failure throws
				// LOGO_FILE_LOADING_FAILED instead of returning false.
				if (logo.exists() && logo.isFile() && isValidLogo(logo)) {
					try {
						// The logo is always stored on the device as vflogo.png, whatever the
						// source file is called. The boolean result of loadFile is returned to
						// the caller, so a device-side failure reports false.
						isLogoLoaded = this.deviceDriver.loadFile("vflogo.png", Files.readAllBytes(logo.toPath()), false);
					} catch (FileNotFoundException ex) {
						// Both inner handlers throw the same error code, with the exception text
						// included in the detail but no cause attached.
						LOGGER.error(ERROR_MSG, ex, () -> "loadImageLogo");
						throw new WpkDeviceWrapperException(
								WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorCode(),
								WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorMessage(),
								ex.toString(), "wpk-hal-device-wrapper : loadImageLogo()",
								WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorRecoveryAction());
					} catch (IOException ex) {
						// Any other read error from Files.readAllBytes is handled the same way as
						// the missing-file case.
						LOGGER.error(ERROR_MSG, ex, () -> "loadImageLogo");
						throw new WpkDeviceWrapperException(
								WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorCode(),
								WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorMessage(),
								ex.toString(), "wpk-hal-device-wrapper : loadImageLogo()",
								WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorRecoveryAction());

					}
				} else {
					// An existing but rejected logo, for example a file whose probed type is not
					// image/png, ends here with an exception.
					LOGGER.info("LOGO_FILE_NOT_UPDATED");
					throw new WpkDeviceWrapperException(
							WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorCode(),
							WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorMessage(),
							"Logo file not present or not a valid logo file",
							"wpk-hal-device-wrapper : loadImageLogo()",
							WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorRecoveryAction());
				}
			} else {
				// Only a null logo returns false without contacting the device.
				LOGGER.info("LOGO_FILE_NOT_UPDATED");
				return false;
			}
		} catch (IOException ex) {
			// The outer handler catches IOException from isValidLogo's Files.probeContentType,
			// because read errors are already handled by the inner catches.
			LOGGER.error(ERROR_MSG, ex, () -> "loadImageLogo");
			throw new WpkDeviceWrapperException(
					WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorMessage(), ex.toString(),
					"wpk-hal-device-wrapper : loadImageLogo()",
					WpkExceptionMessages.WPK_EXCEPTION_LOGO_FILE_LOADING_FAILED.getErrorRecoveryAction(), ex);

		}
		// Reached after a load attempt, reporting whether the device accepted the upload.
		return isLogoLoaded;

	}

	@Override
	public ResponseCodes updateFile(String fileLocation, String fileName, byte[] fileData) {
		// The path is built by plain concatenation, so fileLocation must end with a separator:
		// "WWW/MAPP/" + "a.html" gives "WWW/MAPP/a.html".
		String filePath = fileLocation + fileName;

		// The driver's third argument is true only when fileName equals "vipa.css" ignoring case,
		// such as "VIPA.CSS"; every other name passes false. A null fileName throws
		// NullPointerException from equalsIgnoreCase.
		boolean isFileUploaded = this.deviceDriver.loadFile(filePath, fileData, fileName.equalsIgnoreCase("vipa.css") ? true : false);

		// The driver's boolean is translated into UPDATE_FILE_SUCCESS or UPDATE_FILE_FAILURE.
		if(isFileUploaded){
			return ResponseCodes.UPDATE_FILE_SUCCESS;
		}else{
			return ResponseCodes.UPDATE_FILE_FAILURE;
		}
	}
	
	/*
	 * Method to load multi language file into device.
	 */
	@Override
	public void loadMultiLanguageFile(MultiLanguageFileParam multiLanguageFile) {

		// A null parameter returns silently, with no exception and no flag set.
		if (multiLanguageFile != null) {
			String languageCode = multiLanguageFile.getLanguageCode();
			String languageName = multiLanguageFile.getLanguageName();
			File cardAppLangFile = multiLanguageFile.getCardAppLanguageFile();
			File contlHintsFile = multiLanguageFile.getContlHintsFile();
			File mappLangFile = multiLanguageFile.getMappLanguageFile();

			// If any of the five values is null, the method also returns silently. Only an invalid
			// code or a missing file throws.
			if (languageCode != null && languageName != null && cardAppLangFile != null && contlHintsFile != null
					&& mappLangFile != null) {
				// The code is upper-cased before validation and upload, so "eng" is stored on the
				// device as "ENG".
				languageCode = languageCode.toUpperCase();
				// The code must be exactly three letters A to Z. "EN" fails the length check and
				// "EN1" fails the regex, and both throw CODE_NOT_VALID.
				if (languageCode.length() == 3 && languageCode.matches("^[a-zA-Z]*$")) {
					// All three files must exist as regular files before any upload starts, so a
					// missing file never causes a partial upload.
					if (cardAppLangFile.exists() && cardAppLangFile.isFile() && mappLangFile.exists()
							&& mappLangFile.isFile() && contlHintsFile.exists() && contlHintsFile.isFile()) {
						// loadLanguageFile either returns true or throws, so the injected flag is
						// only ever set to true here.
						multiLanguageFile.setLanguageFileInjected(loadLanguageFile(cardAppLangFile, mappLangFile,
								contlHintsFile, languageCode));
					} else {
						throw new WpkDeviceWrapperException(
								WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_NOT_FOUND.getErrorCode(),
								WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_NOT_FOUND.getErrorMessage(),
								"Multi language file not found", "wpk-hal-device-wrapper : loadMultiLanguageFile()",
								WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_NOT_FOUND
										.getErrorRecoveryAction());
					}
				} else {
					throw new WpkDeviceWrapperException(
							WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_CODE_NOT_VALID.getErrorCode(),
							WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_CODE_NOT_VALID.getErrorMessage(),
							"Multi language code invalid", "wpk-hal-device-wrapper : loadMultiLanguageFile()",
							WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_CODE_NOT_VALID.getErrorRecoveryAction());
				}
			}
		}
	}

	/*
	 * Method to select the display language on the device.
	 * 
	 * @see
	 * com.torbetix.wpk.hal.device.driver.DeviceDriver#selectLanguage(String)
	 */
	@Override
	public boolean selectDisplayLanguage(String languageCode) {
		// Unlike loadMultiLanguageFile, the code passes to the driver unchanged, without
		// upper-casing or validation.
		return this.deviceDriver.selectLanguage(languageCode);
	}

	/**
	 * Method to upgrade device Firmware on Device.
	 *
	 * @param retryCount int retryCount
	 * @param metaFile   File metaFile
	 * @return boolean
	 */
	@Override
	public boolean upgradeFirmware(int retryCount, File metaFile) {
		// The retry count and metadata file are forwarded unchanged, and the driver's boolean is
		// returned.
		return this.deviceDriver.upgradeFirmware(retryCount, metaFile);
	}

	/**
	 * Uploads the MAPP file, then the card app file, then the hints file. Code "ENG" gives
	 * "WWW/MAPP/LANGS/ENG" and "WWW/CARDAPP/LANGS/ENG", while the hints file uses the same
	 * "CONTL_HINTS.CFG" path for every language. All three uploads are attempted before any result
	 * is checked.
	 */
	private boolean loadLanguageFile(File cardAppLangFile, File mappLangFile, File contlHintsFile, String languageCode) {

		try {
			boolean isMappFileLoaded = this.deviceDriver.loadFile(MAPP_LANG_LOCATION + languageCode,
					Files.readAllBytes(mappLangFile.toPath()), false);

			boolean isCardAppFileLoaded = this.deviceDriver.loadFile(CARD_APP_LANG_LOCATION + languageCode,
					Files.readAllBytes(cardAppLangFile.toPath()), false);

			boolean isContlHintsFileLoaded = this.deviceDriver.loadFile(CONTL_HINTS_LANG_LOCATION,
					Files.readAllBytes(contlHintsFile.toPath()), false);

			// If any one of the three uploads failed, the method throws. Uploads that did succeed
			// are not rolled back here.
			if (!isMappFileLoaded || !isCardAppFileLoaded || !isContlHintsFileLoaded) {
				throw new WpkDeviceWrapperException(
						WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_LOADING_FAILED.getErrorCode(),
						WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_LOADING_FAILED.getErrorMessage(),
						"Multi language file loading failed", "wpk-hal-device-wrapper : loadMultiLanguageFile()",
						WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_LOADING_FAILED
								.getErrorRecoveryAction());
			}
		} catch (IOException ex) {
			// A local read error aborts the remaining uploads and is rethrown with the original
			// exception as its cause.
			throw new WpkDeviceWrapperException(
					WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_LOADING_FAILED.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_LOADING_FAILED.getErrorMessage(),
					ex.toString(), "wpk-hal-device-wrapper : loadMultiLanguageFile()",
					WpkExceptionMessages.WPK_EXCEPTION_MULTI_LANGUAGE_FILE_LOADING_FAILED.getErrorRecoveryAction(), ex);

		}
		return true;

	}
	/**
	 * Files.probeContentType uses the installed file type detectors and may return null. Putting
	 * the constant first makes a null type compare unequal, so the logo is rejected instead of
	 * throwing.
	 */
	private boolean isValidLogo(File logo) throws IOException {
		String mimetype = null;
		mimetype = Files.probeContentType(logo.toPath());
		return LOGO_MIME_TYPE.equals(mimetype);

	}


	@Override
	public BatteryStatus getBatteryStatus() {
		// The battery status comes straight from the driver.
		return deviceDriver.getBatteryStatus();
	}

	@Override
	public boolean displayIdleScreen() {
		// Idle screen display is forwarded with no wrapper checks.
		return deviceDriver.displayIdleScreen();
	}

	@Override
	public boolean loadScreenSaver(ScreensaverSetting screensaverSetting) {
		// A null setting, or a start or interval time of zero or below, returns false without any
		// device call.
		if (screensaverSetting != null && screensaverSetting.getStartTime() > 0
				&& screensaverSetting.getIntervalTime() > 0) {
			if (screensaverSetting.getImages() == null) {
				// A null image list is replaced with an empty list on the caller's own object. The
				// loop then runs zero times and the driver receives an empty list.
				screensaverSetting.setImages(Collections.emptyList());
			}
			
			// Every screensaver image must be an existing png file
			for (File file : screensaverSetting.getImages()) {
				// Each image must be a non-null, existing regular file whose text after the last
				// dot is "png" ignoring case. "a.PNG" passes; "a.png.bak" and a name with no dot
				// fail. Unlike the logo, only the extension is checked, not the MIME type.
				if (file != null && file.exists() && file.isFile() && file.getName().lastIndexOf('.') != -1 && file
						.getName().substring(file.getName().lastIndexOf('.') + 1).equalsIgnoreCase("png")) {
					continue;
				}
				// The first failing image throws FILE_NOT_FOUND, and the driver is never called.
				LOGGER.error(ERROR_MSG, () -> "loadScreenSaver");
				throw new WpkDeviceWrapperException(WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_FOUND.getErrorCode(),
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_FOUND.getErrorMessage(),
						"Screen Saver File Not Found or incorrect",
						"wpk-hal-device-wrapper : loadScreenSaver()",
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_FOUND.getErrorRecoveryAction());
			}
			// Reached only after every image has passed, so the driver sees a validated, non-null
			// image list.
			return deviceDriver.loadScreenSaver(screensaverSetting);
		}
		return false;
	}

	@Override
	public boolean setDateTime(Date date) {
		// Forwards the host date to the driver. loadCtlsConfiguration also calls this after each
		// contactless load.
		return deviceDriver.setDateTime(date);
	}

	@Override
	public ResponseCodes getPrinterStatus(PedConnection pedConnection) {
		// The printer query uses the connection passed in, not the one stored at construction.
		return deviceDriver.getPrinterStatus(pedConnection);

	}
}
