/*
 * Declares, without implementing, the operations callers use to drive a connected payment device.
 * These cover loading configuration and files, showing messages, menus, HTML pages and prompts,
 * reading cards and running the transaction steps, and managing the device itself. Parameters and
 * results are wrapper-layer objects, which DeviceWrapperMapper turns into and out of driver-layer
 * objects, while resetDevice and enableReaderAndGetCardStatus use driver-layer types directly.
 * HardwareAbstractionFactory returns implementations chosen by the connection's device identifier.
 * readCardData and performKeyedTransaction return the same TransactionStartWrapperResult type that
 * performFirstGenAc takes as input, so their results can be passed into it.
 */
package com.torbetix.wpk.hal.device.wrapper;

import com.torbetix.wpk.common.ConfirmationSelection;
import com.torbetix.wpk.common.DeviceMode;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.CashBackResponseParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.objects.DccResponseParameter;
import com.torbetix.wpk.common.objects.MultiLanguageFileParam;
import com.torbetix.wpk.common.objects.ScreensaverSetting;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.HtmlFileType;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.objects.ResetDevice;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.hal.device.wrapper.objects.ApplicationSettingsWrapper;
import com.torbetix.wpk.hal.device.wrapper.objects.CardInsertStatus;
import com.torbetix.wpk.hal.device.wrapper.objects.CtlsConfigurationWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.DeviceInfo;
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

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Configuration, loading and display calls mostly return a boolean. printReceipt, updateFile and
 * getPrinterStatus return ResponseCodes instead, and abortCommand and loadMultiLanguageFile return
 * nothing, so callers get no result from those two.
 */
public interface HalWrapper {
	
	public DeviceInfo getDeviceInfo();
	
	public boolean configureImages(ImageFilesWrapper imageFiles );
	
	public boolean configureApplicationSetting( final ApplicationSettingsWrapper applicationSettings );
	
	public boolean loadEmvConfiguration( EmvConfigurationWrapperParam emvWrapperParam );

	/**
	 * Takes the EMV configuration as well as the contactless one, so both are supplied together in
	 * one call.
	 */
	public boolean loadCtlsConfiguration( CtlsConfigurationWrapperParam ctlsConfigurationWrapperParam,
			EmvConfigurationWrapperParam emvWrapperParam );
	
	/**
	 * Varargs: a call with no files passes an empty array, not null.
	 */
	public boolean updatDeviceLanguage( File... languageFiles );
	
	public boolean isConnected();
	
	public PedInformationWrapperResult getPedInformation();
	
	public boolean displayMessages( final DisplayMessageWrapperParam... displayCommandParam );
	
	public boolean setDeviceMode( final DeviceMode mode  );
	
	/**
	 * Options arrive as varargs of the same type that
	 * DeviceWrapperMapper.mapToDisplayMenuDriverParam converts element by element.
	 */
	public DisplayMenuWrapperResult showAndGetMenuSelection( String message , MenuStyle menuStyle , long timeout , DisplayMenuWrapperParam... displayCommandParam );
	
	public KeyedInputWrapperResult getKeyedInput( KeyedInputWrapperParam keyedInputParam , KeyedInputMode keyedInputMode , long timeout );
	
	public TransactionStartWrapperResult performKeyedTransaction( TransactionStartWrapperParam transactionStartParam , MessageCallback messageCallback );
	
	public String getDeviceSerial();
	
	public ConfirmationSelection getDisplayConfirmation( int timeout );
	
	public void abortCommand();
	
	public CardInsertStatus getCardInsertStatus();
	
	/**
	 * The parameter is named magReader but takes any DeviceReaderModes value, the same type
	 * enableDeviceReader and enableReaderAndGetCardStatus accept.
	 */
	public boolean disableDeviceReader( final DeviceReaderModes magReader );
	
	public boolean enableDeviceReader( final DeviceReaderModes magReader );
	
	public SecondGenAcWrapperResult performSecondGenAc( SecondGenAcWrapperParam secondGenAcParam);
	
	public TransactionEndWrapperResult endTransaction ( TransactionEndWrapperParam transactionEndParam , MessageCallback messageCallback);
	
	public ResetDevice resetDevice( ResetDeviceParam deviceReset);
	
	/**
	 * Returns the driver-layer CardStatusValues rather than a wrapper object, and the timeout is
	 * named in milliseconds here.
	 */
	public CardStatusValues enableReaderAndGetCardStatus( DeviceReaderModes cardReaders , long timeoutMillis );
	
	public TransactionStartWrapperResult readCardData( TransactionStartWrapperParam transactionStartParam , MessageCallback messageCallback );
	
	/**
	 * Takes both the start parameters and an earlier TransactionStartWrapperResult, and returns a
	 * result of that same type.
	 */
	public TransactionStartWrapperResult performFirstGenAc(TransactionStartWrapperParam transactionStartParam,
			TransactionStartWrapperResult transactionStartResult , MessageCallback messageCallback);

	public boolean isSredEnable();
	
	public ResponseCodes printReceipt(PrintReceiptWrapperParam printParam);
	
	public DccResponseParameter performDccOnDevice( DccResponse dccResponse );
	
	public CashBackResponseParameter performCashBackOnDevice( final int cashBackLimit, MessageCallback callback );
	
	public boolean isCashBackEnableCard( String cashBackIndicator );
	
	/**
	 * Returns DisplayHtmlWrapperResult, which DeviceWrapperMapper builds from a
	 * DisplayHtmlDriverResult.
	 */
	public DisplayHtmlWrapperResult displayHtml(String htmlPage, Map<String, String> parameter, long timeOut , boolean inputExpected );
	
	public boolean loadHtmlFiles( File htmlFile, List<File> fileNames , HtmlFileType htmlFileType); 
	
	public boolean loadImageLogo(File logo);
	
	public void loadMultiLanguageFile(MultiLanguageFileParam multiLanguageParam );
	
	public boolean selectDisplayLanguage(String language);
	
	public ResponseCodes updateFile(String fileLocation, String fileName, byte[] fileData);
	
	public boolean upgradeFirmware( int retryCount , File metaFile );
	
	public BatteryStatus getBatteryStatus();
	
	public boolean displayIdleScreen();
	
	public boolean loadScreenSaver(ScreensaverSetting screensaverParameter);
	
	public boolean setDateTime(Date date);
	
	/**
	 * The only method taking a PedConnection argument, so the caller chooses the connection whose
	 * printer is queried.
	 */
	public ResponseCodes getPrinterStatus(PedConnection devicePort);

}
