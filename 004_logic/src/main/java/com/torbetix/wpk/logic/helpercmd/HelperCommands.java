/*
 * Declares the device operations that HelperCommandsFactory exposes, returning a
 * HelperCommandsImpl built over a PedConnection and TerminalInfo. These operations cover reading
 * device info, serial, battery and printer state, and showing messages, menus, HTML and
 * keyed-input prompts. They also cover printing receipts, running DCC and cash-back on the device,
 * updating files, and setting mode, date, time and language. connect, disconnect and isConnected
 * deal with the link, and getCommPorts returns port names as strings. Results come back as
 * booleans for simple success and as ResponseCodes for printing, file updates, language and
 * printer status. Menus, keyed input, HTML, DCC and cash-back return dedicated result objects.
 */
package com.torbetix.wpk.logic.helpercmd;

import com.torbetix.wpk.common.ConfirmationSelection;
import com.torbetix.wpk.common.DeviceMode;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.CashBackResponseParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.objects.DccResponseParameter;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.ConfigurationMode;
import com.torbetix.wpk.common.wpkenum.ConfigurationTags;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.logic.helpercmd.objects.DeviceInfo;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayHtmlResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuLogicResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuParam;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMessageParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputResult;
import com.torbetix.wpk.logic.helpercmd.objects.PrintReceiptParam;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface HelperCommands {

    boolean isConnected();

    DeviceInfo getDeviceInfo();

    boolean displayMessages(DisplayMessageParam... params);

    boolean setDeviceMode(DeviceMode deviceMode);

    DisplayMenuLogicResult showAndGetMenuSelection(String message, MenuStyle menuStyle, long timeout, DisplayMenuParam ...items);

    KeyedInputResult getKeyedInput(KeyedInputParam KeyedInputParam, KeyedInputMode inputMode, long timeout);

    String getDeviceSerial();

	ConfirmationSelection getDisplayConfirmation(int pressedButton);

	void abortCommand();

	public boolean connect();

	public boolean disconnect();

	public List<String> getCommPorts();

	ResponseCodes printReceipt(PrintReceiptParam receiptParam);

	DccResponseParameter performDccOnDevice(DccResponse dccOnDeviceParam);

	CashBackResponseParameter performCashBackOnDevice(int cashAmount, MessageCallback callback);

	/**
	 * Paired with removeRequestId. Because that method takes no argument, it cannot pick out one
	 * id among several.
	 */
	void setRequestId(String requestId);

	void removeRequestId();

	DisplayHtmlResult displayHtml(String htmlContent, Map<String, String> paramMap, long timeout, boolean overrideString);

	/**
	 * The file arrives as raw bytes, together with a checksum string and a target folder. The
	 * outcome is a ResponseCodes value rather than a boolean.
	 */
	ResponseCodes updateFile(String checksum, String targetFolder, byte[] data);

	BatteryStatus getBatteryStatus();

	String getEmvConfigurationValue(String standard, ConfigurationMode mode, ConfigurationTags tag);

	boolean restartDevice();

	boolean displayIdleScreen();

	boolean setDateTime(Date date);

	ResponseCodes setDisplayLanguage(String country);

	ResponseCodes printerStatus();
}
