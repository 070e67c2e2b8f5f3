/*
 * Declares what a payment device driver offers to higher layers: loading configuration,
 * controlling readers, reading cards and running the first and second GenAC steps, prompts and
 * menus, receipts, files, firmware, clock and device state. No method declares a checked
 * exception, so outcomes come back as booleans, enum codes or result objects that callers must
 * inspect. performFirstGenAc takes a TransactionStartDriverResult, the type that readCardData and
 * performKeyedTransaction return.
 */
package com.torbetix.wpk.hal.device.driver;

import com.torbetix.wpk.common.ConfirmationSelection;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.CashBackResponseParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.objects.DccResponseParameter;
import com.torbetix.wpk.common.objects.ScreensaverSetting;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.HtmlFileType;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.objects.ApplicationSettingsDriver;
import com.torbetix.wpk.hal.device.driver.objects.CtlsConfigurationDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.DeviceDriverInfo;
import com.torbetix.wpk.hal.device.driver.objects.DisplayHtmlDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMenuDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMenuDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMessageDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.ImageFilesDriver;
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
import com.torbetix.wpk.physical.comm.PedConnection;

import java.io.File;
import java.util.Date;
import java.util.Map;

public interface DeviceDriver {
    DeviceDriverInfo getDeviceInfo();

    boolean isConnected();

    boolean configureImages(ImageFilesDriver imageFiles);

    boolean configureApplicationSetting(ApplicationSettingsDriver applicationSettings);

    boolean loadEmvConfiguration(EmvConfigurationDriverParam emvConfiguration);

    /**
     * Takes the EMV configuration alongside the contactless one, so a caller needs both when
     * loading contactless settings.
     */
    boolean loadCtlsConfiguration(CtlsConfigurationDriverParam ctlsConfiguration, EmvConfigurationDriverParam emvConfiguration);

    /**
     * Varargs, so a call may pass zero, one or several language files.
     */
    boolean updatDeviceLanguage(File... languageFile);

    ResetDevice resetDevice(ResetDeviceParam resetDeviceParam, long timeoutInMilliseconds);

    /**
     * Enables the given reader and waits for a card in one call, bounded by a millisecond timeout;
     * the outcome is a CardStatusValues constant rather than a boolean.
     */
    CardStatusValues enableReaderAndGetCardStatus(DeviceReaderModes deviceReader, long timeoutInMilliseconds);

    boolean disableDeviceReader(DeviceReaderModes deviceReader);

    /**
     * Plain enable and disable report only success, without waiting for or reporting any card.
     */
    boolean enableDeviceReader(DeviceReaderModes deviceReader);

    SecondGenAcDriverResult performSecondGenAc(SecondGenAcDriverParam secondGenAcParams);

    /**
     * Takes any number of message parameters, including none.
     */
    boolean displayMessages(DisplayMessageDriverParam... displayMessageDriverParams);

    /**
     * Menu entries arrive as varargs; this timeout is a long, while getDisplayConfirmation takes
     * an int whose unit the signature leaves open.
     */
    DisplayMenuDriverResult showAndGetMenuSelection(String title, MenuStyle menuStyle, long timeout, DisplayMenuDriverParam... displayMenuDriverParams);

    /**
     * As in readCardData, the MessageCallback lets the driver send notifications, such as
     * card-tapped events, while the call runs.
     */
    TransactionEndDriverResult endTransaction(TransactionEndDriverParam transactionEndDriverParam, MessageCallback messageCallback);

    /**
     * Same signature as CardDataReader.readCardData, so an implementation can hand the call to
     * that sequence of read steps.
     */
    TransactionStartDriverResult readCardData(TransactionStartDriverParam cardDataReadParams, MessageCallback messageCallback);

    TransactionStartDriverResult performFirstGenAc(TransactionStartDriverParam transactionParam, TransactionStartDriverResult transactionStartDriverResult, MessageCallback messageCallback);

    boolean isSredEnable();

    ConfirmationSelection getDisplayConfirmation(int timeout);

    KeyedInputDriverResult getKeyedInput(KeyedInputDriverParam keyedInputParam, KeyedInputMode keyedInputMode, long showMessageTimeout);

    /**
     * Returns nothing, so this call cannot tell a caller whether any command was actually stopped.
     */
    void abortCommand();

    TransactionStartDriverResult performKeyedTransaction(TransactionStartDriverParam transactionParam, MessageCallback messageCallback);

    /**
     * Print outcome comes back as ResponseCodes; getPrinterStatus does the same and is the only
     * method here that takes a PedConnection.
     */
    ResponseCodes printReceipt(PrintReceiptDriverParam printReceiptDriverParam);

    DccResponseParameter performDccOnDevice(DccResponse dccData);

    CashBackResponseParameter performCashBackOnDevice(int cashBackLimit, MessageCallback messageCallback);

    boolean isCashBackEnableCard(String cashBackIndicator);

    /**
     * The append flag tells the driver whether fileData is added to the named file; success is a
     * plain boolean.
     */
    boolean loadFile(String fileName, byte[] fileData, boolean append);

    boolean selectLanguage(String languageCode);

    boolean upgradeFirmware(int retryCount, File metaFile);

    boolean setDateTime(Date dateTime);

    boolean isFileExist(String fileName);

    /**
     * Values in paramMaps go with the page at filePath, and htmlFileType and the popup flag are
     * passed on with a maximum timeout.
     */
    DisplayHtmlDriverResult displayHtml(String filePath, Map<String, String> paramMaps, long maxTimeout, boolean showCommPopupDisplay, HtmlFileType htmlFileType);

    BatteryStatus getBatteryStatus();

    boolean displayIdleScreen();

    boolean loadScreenSaver(ScreensaverSetting screensaverSetting);

    ResponseCodes getPrinterStatus(PedConnection pedConnection);
}
