/*
 * Adapts the generic device-driver contract to a PIN pad reached over a single PedConnection. Most
 * calls either forward to a VipaCommands instance built in the constructor or create a short-lived
 * command, loader or transaction helper around that same connection. Configuration loads run a
 * fixed sequence of file loaders and turn the first false step into a WpkDeviceDriverException, so
 * later files are not sent. The card transaction steps are split across readCardData,
 * performFirstGenAc, performSecondGenAc and endTransaction, and each creates its own helper rather
 * than keeping state here. Cashback and DCC prompts are built inside this class from
 * displayMessages, getDisplayConfirmation and getKeyedInput, with text from the terminal's
 * MessageBundle.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.ConfirmationSelection;
import com.torbetix.wpk.common.DeviceKeyedInputMessageIndexMapping;
import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KernelUtility;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.MenuStyle;
import com.torbetix.wpk.common.PropertyLoader;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.objects.CashBackResponseParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.objects.DccResponseParameter;
import com.torbetix.wpk.common.objects.MessageBundle;
import com.torbetix.wpk.common.objects.ScreensaverSetting;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.common.wpkenum.BatteryStatus;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.HtmlFileType;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.CardDataReader;
import com.torbetix.wpk.hal.device.driver.DeviceDriver;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.configenum.DynamicConfigurationFiles;
import com.torbetix.wpk.hal.device.driver.configenum.StaticConfigurationFiles;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.driver.impl.vipa.config.ConfigurationFileLoader;
import com.torbetix.wpk.hal.device.driver.impl.vipa.config.CtlsConfigurationFileLoader;
import com.torbetix.wpk.hal.device.driver.impl.vipa.config.TerminalConfigurationDataLoader;
import com.torbetix.wpk.hal.device.driver.impl.vipa.config.TerminalEmvFileLoader;
import com.torbetix.wpk.hal.device.driver.impl.vipa.firmwareupgrade.VipaFirmwareUpgrade;
import com.torbetix.wpk.hal.device.driver.impl.vipa.helpercommand.DisplayConfirmation;
import com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic.CardDataReaderVipaImpl;
import com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic.CompleteContinueTransaction;
import com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic.EndTransaction;
import com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic.StartTransaction;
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
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * The <code>DeviceDriver</code> Interface implementation for VIPA device
 * protocol.
 */
public class DeviceDriverVipaImpl implements DeviceDriver {
	
	/**
	 * File logger.
	 */

	private static final Logger LOGGER = LoggerFactory.getLogger(DeviceDriverVipaImpl.class);

	
	/**
	 * Passed as the first argument to LOGGER.info, followed by a name supplier and a value
	 * supplier, in the cashback methods.
	 */
	private static final String PRINT_FIELD = "PRINT_FIELD";

	/**
	 * Every helper this class creates receives this same connection, so all device commands share
	 * one link.
	 */
	private final PedConnection pedConnection;
	private final TerminalInfo terminalInfo;
	private final MessageBundle messageBundle;
	/**
	 * Created once per driver over the same connection and reused for reader, display, reset,
	 * language, date-time and battery calls.
	 */
	private final VipaCommands vipaCommands;
	
	/**
	 * The message bundle is read from terminalInfo once, here, and that captured reference
	 * supplies every prompt text in the cashback and DCC methods.
	 */
	public DeviceDriverVipaImpl(PedConnection pedConnection, TerminalInfo terminalInfo) {
		this.pedConnection = pedConnection;
		this.terminalInfo = terminalInfo;
		this.messageBundle = terminalInfo.getMessageBundle();
		this.vipaCommands = new VipaCommands(pedConnection);
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public DeviceDriverInfo getDeviceInfo() {
		return null;
	}

	@Override
	public boolean configureImages(ImageFilesDriver imageFileutil) {
		return false;
	}

	/**
	 * Sends the terminal configuration data files first, then each StaticConfigurationFiles
	 * constant in declaration order. The first update that returns false throws, so no later file
	 * is sent. The loop only completes when every update succeeded, so a normal return is true;
	 * false is returned only if the enum has no constants.
	 */
	@Override
	public boolean configureApplicationSetting(ApplicationSettingsDriver appConfigurationParams) {
		boolean result=false;
		TerminalConfigurationDataLoader terminalConfigDataLoader = new TerminalConfigurationDataLoader();
		terminalConfigDataLoader.loadConfigurationDataFiles(pedConnection);
		
		ConfigurationFileLoader fileLoader = new ConfigurationFileLoader(pedConnection, appConfigurationParams);
		
		for(StaticConfigurationFiles files : StaticConfigurationFiles.values())
		{
			result = fileLoader.updatePedFileConfiguration(files);
			if(!result){
				throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorCode(),
						WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorMessage(),
						"Unable to Load Application Settings",
						"wpk-hal-device-driver : configureApplicationSetting()",
						WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorRecoveryAction());
			}
		}
		
		return result;
	}

	/**
	 * Sends each DynamicConfigurationFiles constant in declaration order and throws on the first
	 * failure. Because result starts as true, an enum with no constants returns true without
	 * contacting the device.
	 */
	@Override
	public boolean loadEmvConfiguration(EmvConfigurationDriverParam emvConfigDriverParams) {
		/** Flag for the result of the operation . */
		boolean result=true;
	
		TerminalEmvFileLoader fileLoader = new TerminalEmvFileLoader(emvConfigDriverParams, pedConnection);
		
		for(DynamicConfigurationFiles files : DynamicConfigurationFiles.values()){
			
			result = fileLoader.loadTerminalEmvFile(files);
			if(!result){
				throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorCode(),
						WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorMessage(),
						"Unable to Load EMV Configuration",
						"wpk-hal-device-driver : loadEmvConfiguration()",
						WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorRecoveryAction());
			}
		}
		
		return result;
	}

	@Override
	public boolean loadCtlsConfiguration(CtlsConfigurationDriverParam ctlsConfigParams, EmvConfigurationDriverParam emvConfigDriverParams) {
		/** Flag for the result of the operation . */
		boolean result=false;
		
		// Runs before any loader is created, so a key list that is over the limit throws before
		// anything reaches the device.
		checkCapkKeysSize(emvConfigDriverParams);//check for the CAPK Keys Size
		
		//Load CONTLEMV and CAPK files 
		CtlsConfigurationFileLoader ctlsConfigurationFileLoader = new CtlsConfigurationFileLoader(emvConfigDriverParams, ctlsConfigParams,  pedConnection);
		
		// The CONTLEMV file is sent before the CAPK files; if it fails, the exception means the
		// CAPK files are never sent.
		result = ctlsConfigurationFileLoader.loadContlEmvFile();
		if(!result){
			throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorMessage(),
					"Unable to Load CONTLEMV File",
					"wpk-hal-device-driver : loadCtlsConfiguration()",
					WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorRecoveryAction());
		}
		
		result = ctlsConfigurationFileLoader.loadCapkFiles();
		if(!result){
			throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorMessage(),
					"Unable to Load CAPK Files",
					"wpk-hal-device-driver : loadCtlsConfiguration()",
					WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorRecoveryAction());
		}

		return result;
	}

	@Override
	public boolean updatDeviceLanguage(File... languageFile) {
		return false;
	}

	@Override
	public ResetDevice resetDevice(ResetDeviceParam resetType, long timeout) {
		/* invoke with timeoutSeconds param as zero */
		
		return vipaCommands.resetDevice(resetType, 0, timeout);
	}

	@Override
	public CardStatusValues enableReaderAndGetCardStatus(DeviceReaderModes deviceReaderMode, long timeout) {
		return vipaCommands.enableReaderAndGetCardStatus(deviceReaderMode, timeout);
	}

	@Override
	public boolean disableDeviceReader(DeviceReaderModes deviceReaderMode) {
		return vipaCommands.disableDeviceReader(deviceReaderMode);
	}

	@Override
	public boolean enableDeviceReader(DeviceReaderModes deviceReaderMode) {
		return vipaCommands.enableDeviceReader(deviceReaderMode);
	}

	/**
	 * A new CompleteContinueTransaction is built on every call, so nothing from performFirstGenAc
	 * is carried here; everything it needs must be in the parameter.
	 */
	@Override
	public SecondGenAcDriverResult performSecondGenAc(
			SecondGenAcDriverParam secondGenAcDriverParam) {
		CompleteContinueTransaction continueTxn = new CompleteContinueTransaction(pedConnection);
		return continueTxn.performSecondGenAc(secondGenAcDriverParam);
	}

	@Override
	public ConfirmationSelection getDisplayConfirmation(int timeout) {
		DisplayConfirmation confirmation = new DisplayConfirmation(pedConnection);
		return confirmation.prepareDisplayConfirmation(timeout);
	}

	@Override
	public boolean displayMessages(DisplayMessageDriverParam... messages) {
		return vipaCommands.displayMessages(messages);
	}

	@Override
	public DisplayMenuDriverResult showAndGetMenuSelection(
			String displayPromptId, MenuStyle menuStyle,
			long timeoutMillis, DisplayMenuDriverParam... collectionOfMenuItems) {
		
		DisplayMenuCommand menuImplementation = new DisplayMenuCommand(pedConnection);
		return menuImplementation.displayMenuCommand(displayPromptId, menuStyle, timeoutMillis, collectionOfMenuItems);
	}

	/**
	 * Clears the PED first and only handles card removal and the link check when clearPed returns
	 * a reset result. If it returns null, the result keeps its defaults and neither card-removed
	 * nor error codes are set.
	 */
	@Override
	public TransactionEndDriverResult endTransaction(TransactionEndDriverParam txnEndDriverParam,
			MessageCallback messageCallback) {
		TransactionEndDriverResult transactionEndDriverResult = new TransactionEndDriverResult();
		EndTransaction endTransaction = new EndTransaction(pedConnection,terminalInfo);
		ResetDevice resetDevice = endTransaction.clearPed();
		if(resetDevice!=null){
		transactionEndDriverResult.setCardRemoved(endTransaction.handleRemoveCard(txnEndDriverParam.getDisplayMessage(),messageCallback));
		// The link is checked after the removal prompt, so a disconnect during that wait is still
		// reported as ERROR_PIN_PED_DISCONNECTED.
		if(!VipaStaticCommands.isConnected(pedConnection)){
			transactionEndDriverResult.setErrorCodes(ResponseCodes.ERROR_PIN_PED_DISCONNECTED);
		}
		}
		// Runs whether or not clearPed succeeded, so both chip and mag readers are turned off at
		// the end of every transaction.
		disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
		return transactionEndDriverResult;
	}

	@Override
	public TransactionStartDriverResult readCardData(TransactionStartDriverParam cardDataReaderParams,
			MessageCallback messageCallback) {
		
		// A new reader is built per call with terminalInfo, so no card data is held in this driver
		// between calls.
		CardDataReader cardDataReader = new CardDataReaderVipaImpl(pedConnection, terminalInfo);
		
		return cardDataReader.readCardData(cardDataReaderParams, messageCallback);
	}

	@Override
	public TransactionStartDriverResult performFirstGenAc(TransactionStartDriverParam cardDataReaderParams, 
			TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback) {
		StartTransaction startTxn=new StartTransaction(pedConnection);
		return startTxn.performFirstGenAc( cardDataReaderParams,  cardDataReaderResult, messageCallback);
	}

	@Override
	public boolean isSredEnable() {
		return vipaCommands.isSredEnable();
	}

	@Override
	public KeyedInputDriverResult getKeyedInput(
			KeyedInputDriverParam keyedInputDriverParams,
			KeyedInputMode keyedInputMode, long timeoutMillis) {
		KeyedInputDriverResult keyedInputDriverResult = null;

		// Only NUMERIC goes to the numeric command, and the mode is not forwarded to it. Every
		// other mode, including null (NUMERIC.equals(null) is false), goes to the alphanumeric
		// command with the mode passed through.
		if(KeyedInputMode.NUMERIC.equals(keyedInputMode)) {
			NumericDataCommand numericDataCommand = new NumericDataCommand(pedConnection);
			keyedInputDriverResult = numericDataCommand.getNumericData(keyedInputDriverParams, timeoutMillis);
		} else {
			AlphaNumericDataCommand alphaNumericDataCommand = new AlphaNumericDataCommand(pedConnection);
			keyedInputDriverResult = alphaNumericDataCommand.getAlphaNumericData(keyedInputDriverParams, keyedInputMode, timeoutMillis);
		}
		
		return keyedInputDriverResult;
	}
	
	
	@Override
	public void abortCommand(){
		VipaStaticCommands.abortCommand(pedConnection, 3);
	}
	
	@Override
	public TransactionStartDriverResult performKeyedTransaction(
			TransactionStartDriverParam transactionStartDriverParam, MessageCallback messageCallback) {
		KeyedTransactionCommand keyedTransactionCommand = new KeyedTransactionCommand(pedConnection);
		
		TransactionStartDriverResult keyedTransactionDriverResult = keyedTransactionCommand.getKeyedTransactionDetails(transactionStartDriverParam, messageCallback);
				
		// The encryption type label is set only on a non-null result; a null from the keyed
		// command is returned as is.
		if(keyedTransactionDriverResult != null){
			
			//Encryption type for Ingenico
			keyedTransactionDriverResult.setChdEncryptionType("INGENICO_DUKPT_PIN");
		}
		return keyedTransactionDriverResult;
	}

	@Override
	public ResponseCodes printReceipt(PrintReceiptDriverParam receiptDriverParams) {
		PrintReceiptCommand receiptCommand = new PrintReceiptCommand(pedConnection);
		// The printer status is read once before printing; any status other than NO_PRINTING_ERROR
		// is returned without sending a chunk.
		ResponseCodes responseCode = VipaStaticCommands.getPrinterStatus(pedConnection);
		if(responseCode.equals(ResponseCodes.NO_PRINTING_ERROR)){
		// The regex removes every NUL character from the receipt before it is split into printable
		// chunks.
		List<String> result = receiptCommand.chunkReceipt(receiptDriverParams.getReceipt().replaceAll("\0", ""));
		ResponseCodes printStatus=null;
		// Chunks print in order. The first status other than NO_PRINTING_ERROR is returned at
		// once, so remaining chunks and the paper feed are skipped.
		for(String toPrint:result){
			printStatus = receiptCommand.printCommand(toPrint);
			if(!printStatus.equals(ResponseCodes.NO_PRINTING_ERROR))
				return printStatus;
		}
		// Paper is fed only after every chunk printed, and the status of the last chunk is
		// returned.
		VipaStaticCommands.paperFeed(pedConnection);
		return printStatus;
		}
		return responseCode;
	}
	
	/**
	 * This method will take the cash back amount from user.
	 */
	public String getCashBackAmount(MessageCallback messageCallback) {
		KeyedInputDriverParam keyedInputDriverParam = new KeyedInputDriverParam();
		keyedInputDriverParam.setDefaultInputData("00");
		keyedInputDriverParam.setLanguageFileMessageIndex(DeviceKeyedInputMessageIndexMapping.getMessageIndexMapping()
				.get("enter_cashback_amount"));
		keyedInputDriverParam.setDigitsAfterDecimal(2);
		keyedInputDriverParam.setMaximumInputLength(5);
		
		KeyedInputDriverResult keyedInputDriverResult = getKeyedInput(keyedInputDriverParam, KeyedInputMode.NUMERIC, 60000);
		return keyedInputDriverResult.isSuccessful() ? keyedInputDriverResult.getData().replace(".", "") : "0000";
	}

	
	/**
	 * Shows four lines: the DCC amount with its currency, the merchant amount, the rate and a
	 * yes/no prompt. It then waits up to 60000 ms for a choice. Only YES copies the offer into the
	 * result; NO, null or any other selection sets only accepted=false.
	 */
	@Override
	public DccResponseParameter performDccOnDevice(DccResponse dccResponse)
	{
		DccResponseParameter dccResponseParameter=new DccResponseParameter();
		double dccAmount=dccResponse.getDccAmount();
		double exchangeRate=dccResponse.getExchangeRate();
		String dccCurrency=dccResponse.getDccCurrencyName();
		String merchantCurrencyCode=dccResponse.getMerchantCurrencyCodes();
		String transactionAmount=dccResponse.getTransactionAmount();
		// transactionAmount is in minor units and divided by 100 for display, so "1250" shows as
		// 12.5. A non-numeric value makes Double.parseDouble throw NumberFormatException.
		LOGGER.info("AMOUNT",()->(Double.parseDouble(transactionAmount)/100));
		vipaCommands.displayMessages(new DisplayMessageDriverParam("PAY:  "+dccCurrency+" "+ dccAmount,1,true),
			new DisplayMessageDriverParam(merchantCurrencyCode+(Double.parseDouble(transactionAmount)/100),1,true),
			new DisplayMessageDriverParam("1"+merchantCurrencyCode+":"+dccCurrency+exchangeRate, 1,true),
			new DisplayMessageDriverParam(messageBundle.getMessage("askYesOrNoUK", "Yes=Green           No=RED"),2,true));
		ConfirmationSelection confirmationSelection=getDisplayConfirmation(60000);
		if((confirmationSelection!=null) && confirmationSelection.equals(ConfirmationSelection.YES))
		{
			dccResponseParameter.setDccOfferAccepted(true);
			dccResponseParameter.setDccAmount(dccAmount);
			dccResponseParameter.setDccCurrencyName(dccCurrency);
			dccResponseParameter.setExchangeRate(exchangeRate);
			dccResponseParameter.setMerchantCurrencyCodes(merchantCurrencyCode);
			// String.valueOf on a double gives its Java text form, so 12.5 becomes "12.5", not a
			// minor-unit string.
			String finalAmount=String.valueOf(dccAmount);
			dccResponseParameter.setTotalTransactionAmount(finalAmount);
		}
		else
		{
			dccResponseParameter.setDccOfferAccepted(false);
		}
		return dccResponseParameter;
	}

	@Override
	public CashBackResponseParameter performCashBackOnDevice(int maximumCashBackLimit, MessageCallback messageCallback) {
		// The counter starts at 0. processCashBack fills the fresh parameter object and may
		// recurse, and its result is returned.
		int cashBackCounter=0;
		CashBackResponseParameter cashBackResponseParameter=new CashBackResponseParameter();
		//Calling the method for asking cash back from user.
		cashBackResponseParameter=processCashBack(maximumCashBackLimit, cashBackCounter,cashBackResponseParameter,messageCallback);		
		return cashBackResponseParameter;
	}
	
	
	/**
	 * This method displays Yes or no to cardHolder for taking  cash back input. If user Press 'YES' it will take the amount as input from user
	 * and will check whether it is not more than maximumLimit. If user presses No, cash back is not taken.
	 */
	private CashBackResponseParameter processCashBack(int maximumLimit, int cashBackCounter,
			CashBackResponseParameter cashBackResponseParameter, MessageCallback messageCallBack) {
		String enteredCashBackAmount = null;
		int enteredCashbackAmount = 0;
		int finalCashBackCounter = cashBackCounter;
		LOGGER.info(PRINT_FIELD, () -> "cashBackCounter", () -> finalCashBackCounter);

		// If the cardholder does not choose YES, the parameter is returned untouched, so
		// cashBackOfferAccepted stays at its default.
		if (askForCashBack(maximumLimit, messageCallBack)) { // ask user to enter CashBack Amount.
			enteredCashBackAmount = getCashBackAmount(messageCallBack);
			if(enteredCashBackAmount!=null){
				// The amount comes back as a minor-unit digit string such as "4500"; a non-digit
				// value makes Integer.parseInt throw NumberFormatException.
				enteredCashbackAmount = Integer.parseInt(enteredCashBackAmount);
				// Rounding up to whole units keeps any minor units in the comparison with the
				// limit, e.g. "5099" gives 51, which exceeds a limit of 50. The stored amount
				// stays the raw minor-unit string.
				enteredCashbackAmount=(enteredCashbackAmount+99)/100;
				int finalEnteredCashbackAmount = enteredCashbackAmount;
				LOGGER.info(PRINT_FIELD, () -> "enteredCashBackAmount", () -> finalEnteredCashbackAmount);
				// The counter reaches 2 only after two over-limit entries. In that third call the
				// yes/no question and amount prompt are shown again, but the amount is neither
				// compared nor stored.
				if(cashBackCounter > 1){ //if user enters cashBackAmount wrongly twice then not to ask cashBack
					displayMessages(new DisplayMessageDriverParam(messageBundle.getMessage("Torbetix", "Example Pay Terminal"),1,true),
							new DisplayMessageDriverParam(messageBundle.getMessage("withoutCashBack", "PROCESSING WITHOUT CASH BACK"),2,true));
					KernelUtility.delay(1000);
				}
				else if(enteredCashbackAmount > maximumLimit){ //if cashBack is grt. than max. cashBack Limit.
					cashBackCounter=cashBackCounter+1;
					displayMessages(new DisplayMessageDriverParam(messageBundle.getMessage("Torbetix", "Example Pay Terminal"),1,true),
							new DisplayMessageDriverParam(messageBundle.getMessage("EntAmtOverLmt", "Entered amount is over limit"),2,true));
					KernelUtility.delay(2000);
					cashBackResponseParameter = processCashBack(maximumLimit,cashBackCounter,cashBackResponseParameter,messageCallBack);
			}else{
				// The stored amount is the raw minor-unit string, e.g. "4500", while the limit
				// check above used 45.
				cashBackResponseParameter.setCashBackOfferAccepted(true);
				cashBackResponseParameter.setCashBackAmount(enteredCashBackAmount);
			}
			}
		}
		return cashBackResponseParameter;
	}
	
	/**
	 * This method displays Yes or no to cardHolder for taking  cash back input.This method returns the status that
	 * whether there is need of cash back or not.
	 *
	 */
	public boolean askForCashBack(int maximumCashBackLimit, MessageCallback messageCallback) {
		ConfirmationSelection confirmationSelection;
		boolean isCashBackRequired = false;
		displayMessages(new DisplayMessageDriverParam(messageBundle.getMessage("doYouNeedCashback", "DO YOU NEED CASHBACK?"),1,true),
				new DisplayMessageDriverParam(messageBundle.getMessage("maxcashbacklimit", "MAXIMUM CASHBACK LIMIT IS :"),1,true),
				new DisplayMessageDriverParam(messageBundle.getMessage("askYesOrNoUK", "Yes=Green           No=RED"),2,true));
		confirmationSelection=getDisplayConfirmation(60000);
		if (ConfirmationSelection.YES.equals(confirmationSelection)) {
			isCashBackRequired = true;
		}
		boolean finalIsCashBackRequired = isCashBackRequired;
		LOGGER.info(PRINT_FIELD, () -> "IS CashBack Required", () -> finalIsCashBackRequired);
		
		return isCashBackRequired;
	}
	
	
	/**
	 * equals is called on the indicator itself, so a null indicator throws NullPointerException
	 * instead of returning false.
	 */
	@Override
	public boolean isCashBackEnableCard(String cashBackIndicator){
		// "01" marks a cashback card
		return cashBackIndicator.equals("01");
	}
	
	
	/**
	 * More than 32 keys throws a CAPK-limit exception; exactly 32 passes.
	 */
	private void checkCapkKeysSize(
			EmvConfigurationDriverParam emvConfigurationDriverParam) {
		if(emvConfigurationDriverParam.getCapKey().size()>32)
		{
			throw new WpkDeviceDriverException(
					WpkExceptionMessages.WPK_EXCEPTION_CAPK_LIMIT_EXCEEDED.getErrorCode(), 
					WpkExceptionMessages.WPK_EXCEPTION_CAPK_LIMIT_EXCEEDED.getErrorMessage(),
					"Unable to Load CONTLEMV File",
					"wpk-hal-device-driver : checkCapkKeysSize()",
					WpkExceptionMessages.WPK_EXCEPTION_CAPK_LIMIT_EXCEEDED.getErrorRecoveryAction()
					);
		}
	}

	@Override
	public boolean loadFile(String fileName, byte[] fileData, boolean useEncryption) {
		// Uses the static VipaCommands.loadFile with the explicit connection, not the shared
		// vipaCommands instance.
		return VipaCommands.loadFile(fileName, fileData, useEncryption,pedConnection);
	}

	@Override
	public boolean selectLanguage(String languageCode) {
		// Returns true only for a non-null, non-empty response whose hex text contains "9000"
		// anywhere, not only at the end.
		byte[] response = vipaCommands.selectLanguage(languageCode);
		if(response != null && response.length > 0) {
			if (Hex.toString(response).contains("9000")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the meta properties, checks the package in the meta file's directory, then soft-resets
	 * to read the device's versions and serial. Each component is upgraded only if required. The
	 * first component upgrade that fails returns false, and later components are skipped.
	 */
	@Override
	public boolean upgradeFirmware(int upgradeRetrycount, File metaFile) {

		Properties properties = PropertyLoader.loadPropertyFile(metaFile);
		VipaFirmwareUpgrade vipaFirmwareUpgrade = new VipaFirmwareUpgrade(pedConnection, properties);
		if (!vipaFirmwareUpgrade.isFirmwarePackageValid(metaFile.getParent())) {
			throw new WpkDeviceDriverException(
					WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_PACKAGE_INVALID.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_PACKAGE_INVALID.getErrorMessage(),
					"Firmware Upgrade package or Meta File or firmware files is invalid or not found",
					"wpk-hal-device-driver  : upgradeFirmware()",
					WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_PACKAGE_INVALID.getErrorRecoveryAction());
		}
		// The reset result is read once and reused for the serial check, each per-component check
		// and each upgrade call.
		ResetDevice resetToGetSoftVersion = resetDevice(ResetDeviceParam.SOFT_RESET, 0);
		if (!vipaFirmwareUpgrade.checkDeviceSerialFromPropertyFile(resetToGetSoftVersion)) {
			throw new WpkDeviceDriverException(
					WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorMessage(),
					"Device is Changed", "wpk-hal-device-driver : upgradeFirmware()",
					WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorRecoveryAction());
		}

		for (String component : vipaFirmwareUpgrade.getComponents()) {
			if (vipaFirmwareUpgrade.isFirmwareUpgradeRequired(component, resetToGetSoftVersion)) {
				// The success count is read from "<component>_firmware_upgrade_files_success" and
				// defaults to "0". A non-numeric value throws NumberFormatException.
				if (!vipaFirmwareUpgrade.upgradeFirmware(component, upgradeRetrycount, resetToGetSoftVersion, metaFile, 
						Integer.parseInt(properties.getProperty(component + "_firmware_upgrade_files_success", "0")),
						vipaFirmwareUpgrade.getFirmwareUpgradeFiles(component, metaFile.getParent()))) {
					return false;
				}
			}

		}

		return true;

	}

	@Override
	public boolean setDateTime(Date currentDateTime) {
		return vipaCommands.setDateTimeOnPinPed(currentDateTime);
	}

	@Override
	public boolean isFileExist(String fileName) {
		// A new status command is built per call, and only its file-present flag is returned.
		return new BinaryStatusCommand(pedConnection).getBinaryStatus(fileName).isFilepresent();
	}

	@Override
	public DisplayHtmlDriverResult displayHtml(String htmlFileName, Map<String, String> htmlVariables, long timeoutMillis,
			boolean isHtmlButtonLayoutVisibleRequired, HtmlFileType htmlFileType) {
		DisplayHtmlCommand displayHtmlCommand = new DisplayHtmlCommand(pedConnection);
		return displayHtmlCommand.displayHtml(htmlFileName, htmlVariables, timeoutMillis, isHtmlButtonLayoutVisibleRequired,
				htmlFileType);
	}

	@Override
	public BatteryStatus getBatteryStatus() {
		return vipaCommands.getBatteryStatus(pedConnection);
	}

	@Override
	public boolean displayIdleScreen() {
		// Calls displayMessages with an empty varargs array; what the device shows for no messages
		// is decided inside VipaCommands.
		return vipaCommands.displayMessages();
	}


	/**
	 * Writes idle.msg first, then uploads each image unencrypted under its bare file name. Any
	 * load that returns false throws, and images after it are not sent. An IOException from
	 * reading an image is rethrown as WpkDeviceDriverException; the WpkDeviceDriverExceptions
	 * thrown inside the try are not IOExceptions and pass through unchanged.
	 */
	@Override
	public boolean loadScreenSaver(ScreensaverSetting parameter) {
		try {
			UpdateScreenSaver updateScreenSaver = new UpdateScreenSaver(pedConnection);
			//Prepare filename list
			String fileNames = parameter.getImages().stream()
					.map(File::getName)
					.collect(Collectors.joining(";"));
			// idle.msg receives the start time, the interval and the image names joined by ";", so
			// images a.png and b.png give "a.png;b.png".
			if (!updateScreenSaver.updateFileData("idle.msg", parameter.getStartTime(), parameter.getIntervalTime(), fileNames)) {
				throw new WpkDeviceDriverException(
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
						"Unable to Load File " + "idle.msg",
						"wpk-hal-device-driver : loadScreenSaver()",
						WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction()
				);
			}

			for (File file : parameter.getImages()) {
				// Files.readAllBytes reads the whole image into memory before it is sent.
				boolean result = VipaCommands.loadFile(file.getName(), Files.readAllBytes(file.toPath()), false, pedConnection);
				if (!result) {
					throw new WpkDeviceDriverException(
							WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
							WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
							"Unable to Load File " + file.getName(),
							"wpk-hal-device-driver : loadScreenSaver()",
							WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction()
					);
				}
			}
		} catch (IOException e) {
			throw new WpkDeviceDriverException(
					WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorMessage(),
					"Unable to Load Screen Saver",
					"wpk-hal-device-driver : loadScreenSaver()",
					WpkExceptionMessages.WPK_EXCEPTION_FILE_NOT_LOADED.getErrorRecoveryAction()
			);

		}

		return true;
	}

	@Override
	public ResponseCodes getPrinterStatus(PedConnection pedConnection) {
		// Uses the connection passed in, not this driver's own field, so it can check a different
		// PED.
		return VipaStaticCommands.getPrinterStatus(pedConnection);
	}

}
