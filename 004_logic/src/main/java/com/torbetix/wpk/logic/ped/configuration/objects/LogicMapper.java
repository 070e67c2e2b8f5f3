package com.torbetix.wpk.logic.ped.configuration.objects;

import com.torbetix.wpk.common.mapper.WpkMapper;
import com.torbetix.wpk.common.objects.CtlsConfiguration;
import com.torbetix.wpk.common.objects.EmvConfiguration;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.ext.lib.wrapper.KernelEmvConfigParser;
import com.torbetix.wpk.ext.lib.wrapper.KernelEmvCtlsConfigParser;
import com.torbetix.wpk.hal.device.wrapper.objects.ApplicationSettingsWrapper;
import com.torbetix.wpk.hal.device.wrapper.objects.CtlsConfigurationWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayHtmlWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMenuWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMenuWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.DisplayMessageWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.EmvConfigurationWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.KeyedInputWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.PrintReceiptWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.SecondGenAcWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.SecondGenAcWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionEndWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionEndWrapperResult;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayHtmlResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuLogicResult;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMenuParam;
import com.torbetix.wpk.logic.helpercmd.objects.DisplayMessageParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputParam;
import com.torbetix.wpk.logic.helpercmd.objects.KeyedInputResult;
import com.torbetix.wpk.logic.helpercmd.objects.PrintReceiptParam;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionParam;
import com.torbetix.wpk.logic.paymentlogic.objects.ContinueTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionEndResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartParam;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartResult;

/**
 * @brief This class is used to map the Wrapper and Logic layer parameters to
 *        each other.
 */
public class LogicMapper {
	
	/**
	 * Copies PIN timeout, application timeout, pinpad sound and country into a new wrapper.
	 * pinByPass and the bundle are not copied. The timeout Strings pass through unconverted. A
	 * null deviceConfiguration or appsetting throws NullPointerException.
	 */
	public ApplicationSettingsWrapper deviceConfigMapper(DeviceConfiguration deviceConfiguration)
	{

		ApplicationSettingsWrapper applicationSettingWrapper = new ApplicationSettingsWrapper(); 
		applicationSettingWrapper.setPinTimeOut(deviceConfiguration.getAppsetting().getPinTimeOut());
		applicationSettingWrapper.setApplicationTimeOut(deviceConfiguration.getAppsetting().getApplicationTimeOut());
		applicationSettingWrapper.setPinpadSound(deviceConfiguration.getAppsetting().isPinpadSound());
		applicationSettingWrapper.setCountry(deviceConfiguration.getAppsetting()
										 .getCountry());

		return applicationSettingWrapper;
	}

	/**
	 * @brief Method used to extract all of the emv configuration information from the
	 *        DeviceConfiguration and save it to the EmvConfiguration.
	 * @param deviceConfiguration		The device configuration with the configuration files to 
	 *        										      parse.
	 * @param terminalInfo  
	 * 
	 */
	public EmvConfigurationWrapperParam mapEmvConfig(DeviceConfiguration  deviceConfiguration, TerminalInfo terminalInfo) {
		// The three paths go to the parser in this order: terminal properties, language file, then
		// EMV properties. Reordering them hands each file to the wrong parameter.
		EmvConfigurationWrapperParam emvWrapper = null;

		KernelEmvConfigParser emvConfigParser = new KernelEmvConfigParser();
		// A null emvConfig, or any of the three files being null, throws NullPointerException
		// before parsing starts. Only path strings are passed, so the parser opens the files
		// itself.
		EmvConfiguration emvConfig = emvConfigParser
				.parseEmvConfiguration(deviceConfiguration.getEmvConfig().getTerminalProperties().getPath(), 
		                               deviceConfiguration.getEmvConfig().getLanguageFile().getPath(),
									   deviceConfiguration.getEmvConfig().getTerminalEmvProerpties().getPath());

		// Save the parsed EMV configuration to the terminal info.
		terminalInfo.setEmvConfiguration(emvConfig);

		// Map the Logic EMV configuration to the wrapper object.
		emvWrapper = new EmvConfigurationWrapperParam();
		// terminalInfo is updated before this mapping runs, so it already holds the parsed
		// configuration even if mapping throws.
		WpkMapper.map(emvWrapper, emvConfig);

		return emvWrapper;
	}

	/**
	 * Method used to extract all of the ctls configuration information from the
	 * DeviceConfiguration and save it to the CtlsConfiguration.
	 * 
	 * @param deviceConfiguration
	 *            - The device configuration with the configuration files
	 *            to parse.
	 * @param terminalInfo
	 *            - The terminal Info.
	 * 
	 */
	public CtlsConfigurationWrapperParam mapCtlsConfig(DeviceConfiguration deviceConfiguration,
			TerminalInfo terminalInfo) {
		CtlsConfigurationWrapperParam ctlsWrapper = null;

		// Uses the same terminal properties and language file as the EMV parse. Only the third
		// file differs.
		KernelEmvCtlsConfigParser ctlsConfigParser = new KernelEmvCtlsConfigParser();
		CtlsConfiguration ctlsConfig = ctlsConfigParser
				.parseCtlsConfiguration(deviceConfiguration.getEmvConfig().getTerminalProperties().getPath(),
										deviceConfiguration.getEmvConfig().getLanguageFile().getPath(),
										deviceConfiguration.getEmvConfig().getTerminalCtlsProperties().getPath());
		// This overwrites any contactless configuration already held by terminalInfo, and it
		// happens before the wrapper is built.
		terminalInfo.setCtlsConfiguration(ctlsConfig);

		// Map the Logic CTLS configuration to the wrapper object.
		ctlsWrapper = new CtlsConfigurationWrapperParam();

		WpkMapper.map(ctlsWrapper, ctlsConfig);

		return ctlsWrapper;
	}
	/** 
	 * @brief This Method is called by the payment flow, it will accept the
	 *        transactionStartParam from the payment flow and map the
	 *        transactionStartParam to the TransactionStartWrapperParam. It
	 *        should never return null.
	 * @param transactionStartParam 
	 * @return txnWrapperParam
	 *  
	 */
	public TransactionStartWrapperParam mapStartEmvParam(
			TransactionStartParam transactionStartParam) {
		TransactionStartWrapperParam txnWrapperParam = new TransactionStartWrapperParam();
		// WpkMapper.map takes the target first and the source second. Swapping them copies in the
		// wrong direction. The target here is always a new instance.
		WpkMapper.map(txnWrapperParam, transactionStartParam);
		return txnWrapperParam;
	}

	/**
	 * @brief This Method is called by the payment flow, it will accept the
	 *        TransactionStartWrapperResult from the logic layer and map the
	 *        TransactionStartResult back to the calling function. It should
	 *        never return null.
	 *  
	 * @param txnResult		The TransactionStartWrapperRsult
	 * @return startTxnResult  The TransactionStartResult
	 *  
	 */
	public TransactionStartResult mapStartEmvResult(TransactionStartWrapperResult txnResult) {
		TransactionStartResult startTxnResult = new TransactionStartResult();
		// This is the reverse of mapStartEmvParam: the logic result is filled from the wrapper
		// result.
		WpkMapper.map(startTxnResult, txnResult);

		return startTxnResult;
	}

	/**
	 * @brief This Method is called to translate a TransactionStartResult
	 *        to a TransactionStartWrapperResult
	 *  
	 * @param checkCardResult The TransactionStartResult
	 * @return startTxnResult  The TransactionStartWrapperRsult
	 *  
	 */
	public TransactionStartWrapperResult mapCheckCardResult(TransactionStartResult checkCardResult) {
		TransactionStartWrapperResult startTxnResult = new TransactionStartWrapperResult();
		// This is the reverse of mapStartEmvResult. The argument is the source and a new wrapper
		// result is the target.
		WpkMapper.map(startTxnResult, checkCardResult);

		return startTxnResult;
	}

	/**
	 * @brief This Method is called by the payment flow, it will accept the
	 *        ContinueTransactionParam object that contains the data for the
	 *        second Generate AC request, and it will be mapped to a
	 *        SecondGenAcWrapperParam. It should never return null.
	 * @param continueTransactionParam	The ContinueTransactionParam
	 * @return secondGenParam	The SecondGenAcWrapperParam
	 *  
	 */
	public SecondGenAcWrapperParam mapSecondGenLogicParam(ContinueTransactionParam continueTransactionParam) {
		SecondGenAcWrapperParam secondGenParam = new SecondGenAcWrapperParam();
		// Each call builds a new parameter object, so one ContinueTransactionParam can be mapped
		// repeatedly without side effects on earlier results.
		WpkMapper.map(secondGenParam, continueTransactionParam);

		return secondGenParam;
	}

	/**
	 * @brief The method is called by the payment flow, it will map the
	 *        returned SecondGenAcWrapperResult back to a
	 *        ContinueTransactionResult.
	 *  
	 * @param secondGenWrapperResult	The SecondGenAcWrapperResult
	 * @return The ContinueTransactionResult
	 * 
	 *  
	 */
	public ContinueTransactionResult mapSecondGenResult(SecondGenAcWrapperResult secondGenWrapperResult) {
		ContinueTransactionResult secondGenResult = new ContinueTransactionResult();
		WpkMapper.map(secondGenResult, secondGenWrapperResult);

		return secondGenResult;
	}


	/**
	 * @brief Create TransactionEndWrapperParameter from the transaction end
	 *        logic layer parameters.
	 *  
	 * @param transactionEndParam	The TransactionEndParam
	 * @return   The TransactionEndWrapperParam
	 *            
	 */
	public TransactionEndWrapperParam mapTransactionEndWrapperParam(TransactionEndParam transactionEndParam) {
		TransactionEndWrapperParam transactionEndWrapperParam = new TransactionEndWrapperParam();
		WpkMapper.map(transactionEndWrapperParam, transactionEndParam);

		return transactionEndWrapperParam;
	}

	/**
	 * @brief Create TransactionEndLogicResult from the transaction end wrapper
	 *        parameters
	 *  
	 * @param transactionEndWrapperResult  The TransactionEndWrapper
	 * @return The TransactionEndResult
	 *
	 */
	public TransactionEndResult mapTransactionEnd(TransactionEndWrapperResult transactionEndWrapperResult) {
		TransactionEndResult transactionEndResult = new TransactionEndResult();
		WpkMapper.map(transactionEndResult, transactionEndWrapperResult);
		return transactionEndResult;
	}

	/**
	 * @brief Create a DisplayMenuWrapperParam from logic display menu command
	 *        parameters
	 *  
	 * @param menuLogicParam The DisplayMenuParam
	 * @return wrapperParam  The DisplayMenuWrapperParam
	 */
	public DisplayMenuWrapperParam[] mapDisplayMenuParam(DisplayMenuParam... menuLogicParam) {
		// The output array has the same length and order as the input, and each element is mapped
		// on its own. Passing no arguments gives an empty array. A null array throws
		// NullPointerException at length.
		DisplayMenuWrapperParam[] wrapperParam = new DisplayMenuWrapperParam[menuLogicParam.length];
		for (int i = 0; i < menuLogicParam.length; i++) {
			DisplayMenuWrapperParam menuOption = new DisplayMenuWrapperParam();
			WpkMapper.map(menuOption, menuLogicParam[i]);
			wrapperParam[i] = menuOption;
		}
		return wrapperParam;
	}

	/**
	 * @brief Create a DisplayMenuLogicResult from the DisplayMenuWrapperResult
	 *  
	 * @param menuWrapperResult The DisplayMenuWrapperResult
	 * @return dipslayMenuLogicResult The DisplayMenuLogicResult
	 */
	public DisplayMenuLogicResult mapToDisplayMenuLogicResult(DisplayMenuWrapperResult menuWrapperResult) {
		DisplayMenuLogicResult dipslayMenuLogicResult = new DisplayMenuLogicResult();
		WpkMapper.map(dipslayMenuLogicResult, menuWrapperResult);

		return dipslayMenuLogicResult;
	}

	/**
	 * @brief Create DisplayMessageWrapperParam from logic display message
	 *        command parameters
	 *  
	 * 
	 * @param commandLogicParam The DisplayMessageParam
	 * @return wrapperParam  The DisplayMessageWrapperParam
	 */
	public DisplayMessageWrapperParam[] mapDisplayCommandParam(DisplayMessageParam... commandLogicParam) {
		// This follows the same rules as mapDisplayMenuParam: same length and order, an empty
		// input gives an empty array, and a null array throws.
		DisplayMessageWrapperParam[] wrapperParam = new DisplayMessageWrapperParam[commandLogicParam.length];
		for (int i = 0; i < commandLogicParam.length; i++) {
			DisplayMessageWrapperParam message = new DisplayMessageWrapperParam();
			WpkMapper.map(message, commandLogicParam[i]);
			wrapperParam[i] = message;
		}
		return wrapperParam;
	}

	/***
	 * This method used to map the keyed input parameters from the
	 * KeyedInputParam to the KeyedInputWrapperParam objects
	 * @param keyedInputParam keyedInputParam 
	 * @return keyedInputWrapperParam the KeyedInputWrapperParam
	 */
	public KeyedInputWrapperParam mapKeyedInputParamToWrapper(KeyedInputParam keyedInputParam) {
		KeyedInputWrapperParam keyedInputWrapperParam = new KeyedInputWrapperParam();
		// The target comes first and the source second, as in every other method in this class.
		WpkMapper.map(keyedInputWrapperParam, keyedInputParam);

		return keyedInputWrapperParam;
	}

	/**
	 * This method used to map the KeyedInputWrapperResult to
	 * the KeyedInputResult objects
	 * @param keyedInputWrapperResult the KeyedInputWrapperResult
	 * @return keyedInputResult  the KeyedInputResult
	 */
	public KeyedInputResult mapKeyedInputWrapperResultToLogic(KeyedInputWrapperResult keyedInputWrapperResult) {
		KeyedInputResult keyedInputResult = new KeyedInputResult();
		WpkMapper.map(keyedInputResult, keyedInputWrapperResult);

		return keyedInputResult;
	}

	/***
	 * This method used to map the print parameters from the Logic Layer to the
	 * wrapper layer objects.
	 * @param commandLogicParam the PrintReceiptParam
	 * @return receiptWrapperParams The PrintReceiptWrapperParam
	 */
	public PrintReceiptWrapperParam mapPrintCommandParam(PrintReceiptParam commandLogicParam) {
		PrintReceiptWrapperParam receiptWrapperParams = new PrintReceiptWrapperParam();

		WpkMapper.map(receiptWrapperParams, commandLogicParam);

		return receiptWrapperParams;
	}

	/**
	 * The body matches mapTransactionEndWrapperParam, so both methods give the same result for the
	 * same input.
	 */
	public TransactionEndWrapperParam mapEndTransactionLogicParam(TransactionEndParam transactionEndParam) {


		TransactionEndWrapperParam transactionEndWrapperParam = new TransactionEndWrapperParam();

		WpkMapper.map(transactionEndWrapperParam, transactionEndParam);

		return transactionEndWrapperParam;
	}

	/**
	 * The body matches mapTransactionEnd, so both methods give the same result for the same input.
	 */
	public TransactionEndResult mapTransactionEndResult(TransactionEndWrapperResult transactionEndWrapperResult) {

		TransactionEndResult transactionEndResult = new TransactionEndResult();
		WpkMapper.map(transactionEndResult, transactionEndWrapperResult);

		return transactionEndResult;

	}
	
	/**
	 * 
	 * @brief  Method to map the DisplayHtmlWrapperResult to the DisplayHtmlResult object
	 * @param displayHtmlWrapperResult
	 * @return DisplayHtmlResult
	 */
	public DisplayHtmlResult mapDisplayHtmlWrapperResult(DisplayHtmlWrapperResult displayHtmlWrapperResult) {
		
		DisplayHtmlResult displayHtmlResult = new DisplayHtmlResult();
		
		// The wrapper result is the source and a new DisplayHtmlResult is the target, which is
		// returned.
		WpkMapper.map(displayHtmlResult, displayHtmlWrapperResult);
		
		return displayHtmlResult;
	}
}
