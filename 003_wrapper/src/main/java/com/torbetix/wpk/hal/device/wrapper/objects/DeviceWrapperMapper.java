/*
 * Converts between the wrapper-layer objects seen by HalWrapper callers and the driver-layer
 * objects, one method per direction and pair. Every method creates a fresh target and calls
 * WpkMapper.map with the target first and the source second, so which fields carry over is decided
 * entirely by WpkMapper. The two array methods do this per element, keeping length and order. Only
 * the keyed input mapping adds logic of its own. The class holds no state, so one instance can
 * serve any number of calls.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.DeviceKeyedInputMessageIndexMapping;
import com.torbetix.wpk.common.mapper.WpkMapper;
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
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.TransactionEndDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionEndDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;

public class DeviceWrapperMapper {
	
	/**
	 * Application settings, including the String timeouts and CountryCode, reach the driver object
	 * only as far as WpkMapper copies them.
	 */
	public ApplicationSettingsDriver deviceConfigMapper(ApplicationSettingsWrapper applicationSettingsWrapper) {

		ApplicationSettingsDriver applicationSettingDriver = null;
		applicationSettingDriver = new ApplicationSettingsDriver();

		WpkMapper.map( applicationSettingDriver , applicationSettingsWrapper );

		return applicationSettingDriver;
	}
	
	public EmvConfigurationDriverParam mapEmvConfig( EmvConfigurationWrapperParam wrapperObj ) {
		
		EmvConfigurationDriverParam emvConfigurarion = null;
		emvConfigurarion = new EmvConfigurationDriverParam();
		
		WpkMapper.map( emvConfigurarion, wrapperObj );
		
		return emvConfigurarion;
	}
	
	/**
	 * The wrapper's kernel TLV and AID maps reach the new driver param only as far as WpkMapper
	 * copies them.
	 */
	public CtlsConfigurationDriverParam mapCtlsConfig( CtlsConfigurationWrapperParam wrapperObj )
	{
		CtlsConfigurationDriverParam ctlsConfiguration = null;
		ctlsConfiguration  = new CtlsConfigurationDriverParam();
		
		WpkMapper.map( ctlsConfiguration, wrapperObj );
		
		return ctlsConfiguration;
	}

	public TransactionStartDriverParam mapTransactionStartParamWrapperToDriver( TransactionStartWrapperParam emvTransactionStartParam ) {

		TransactionStartDriverParam txnDriverParam = new TransactionStartDriverParam();
		
		WpkMapper.map( txnDriverParam, emvTransactionStartParam );

		return txnDriverParam;
	}

	/**
	 * Driver result to wrapper result, the form HalWrapper returns from readCardData,
	 * performKeyedTransaction and performFirstGenAc.
	 */
	public TransactionStartWrapperResult mapTransactionStartResultDriverToWrapper(TransactionStartDriverResult txnResult) {

		TransactionStartWrapperResult startTxnResult = new TransactionStartWrapperResult();
		
		WpkMapper.map( startTxnResult, txnResult );

		return startTxnResult;
	}
	
	/**
	 * Runs the opposite way to mapTransactionStartResultDriverToWrapper. It turns a wrapper
	 * result, the type performFirstGenAc accepts, back into a new driver result.
	 */
	public TransactionStartDriverResult mapTransactionStartResultWrapperToDriver(TransactionStartWrapperResult txnResult) {

		TransactionStartDriverResult startTxnResult = new TransactionStartDriverResult();
		
		WpkMapper.map( startTxnResult, txnResult);

		return startTxnResult;
	}

	/**
	 * Second generation AC parameters go from wrapper to driver form.
	 */
	public SecondGenAcDriverParam mapSecondGenWrapperParam(final SecondGenAcWrapperParam secondGenAcWrapperParam) {
		
		SecondGenAcDriverParam secondGenDriverParam = new SecondGenAcDriverParam();

		WpkMapper.map( secondGenDriverParam, secondGenAcWrapperParam);
		
		return secondGenDriverParam;
	}

	/**
	 * The driver's second generation AC outcome is copied into a new wrapper result.
	 */
	public SecondGenAcWrapperResult mapDriverResultToWrapper(final SecondGenAcDriverResult driverResult) {

		SecondGenAcWrapperResult secondGenWrapperResult = new SecondGenAcWrapperResult();

		WpkMapper.map( secondGenWrapperResult , driverResult );
		
		return secondGenWrapperResult;
	}

	public TransactionEndDriverParam mapTransactionEndWrapperParam( TransactionEndWrapperParam transactionEndParam ) {

		TransactionEndDriverParam transactionEndWrapperParam = new TransactionEndDriverParam();
		
		WpkMapper.map( transactionEndWrapperParam, transactionEndParam );

		return transactionEndWrapperParam;
	}

	/**
	 * Despite its name, wrapperResult holds the driver result and is the copy source; the wrapper
	 * result is the new target.
	 */
	public TransactionEndWrapperResult mapTransactionEnd( TransactionEndDriverResult wrapperResult ) {

		TransactionEndWrapperResult transactionEndResult = new TransactionEndWrapperResult();
		
		WpkMapper.map( transactionEndResult, wrapperResult );

		return transactionEndResult;
	}
	
	/**
	 * Builds one new driver param per option at the same index. For example, three wrapper params
	 * give a three-element array whose element 0 comes from wrapper 0. No arguments give an empty
	 * array, while an explicitly null array throws NullPointerException at length.
	 */
	public DisplayMenuDriverParam[] mapToDisplayMenuDriverParam( DisplayMenuWrapperParam... displayMenuWrapperParam ) {

		DisplayMenuDriverParam[] menuDriverParam = new DisplayMenuDriverParam[ displayMenuWrapperParam.length ];
		
		for ( int i = 0; i < displayMenuWrapperParam.length; i++ ) {
			
			DisplayMenuDriverParam menuParam = new DisplayMenuDriverParam();
			WpkMapper.map( menuParam, displayMenuWrapperParam[ i ] );
			menuDriverParam[ i ] = menuParam;
		}

		return menuDriverParam;
	}

	/**
	 * Same per-element mapping as the menu method, with the same empty-array and null-array
	 * behaviour.
	 */
	public DisplayMessageDriverParam[] mapToDisplayCommandDriverParam( DisplayMessageWrapperParam... displayMessageWrapperParam ) {

		DisplayMessageDriverParam[] commandDriverParam = new DisplayMessageDriverParam[ displayMessageWrapperParam.length ];
		
		for ( int i = 0; i < displayMessageWrapperParam.length; i++ ) {
			
			DisplayMessageDriverParam commandParam = new DisplayMessageDriverParam();

			WpkMapper.map( commandParam, displayMessageWrapperParam[ i ] );
			
			commandDriverParam[ i ] = commandParam;
		}

		return commandDriverParam;
	}
	
	public DisplayMenuWrapperResult mapToDisplayMenuWrapperResult( DisplayMenuDriverResult driverResult ) {
		
		DisplayMenuWrapperResult displayMenuWrapperResult = new DisplayMenuWrapperResult();
		
		WpkMapper.map( displayMenuWrapperResult, driverResult );
		
		return displayMenuWrapperResult;
	}
	
	/**
	 * Copies the general fields first, then corrects the message index from the key.
	 */
	public KeyedInputDriverParam mapKeyedInputWrapperParamToDriver( KeyedInputWrapperParam inputWrapperParam ) {
		
		KeyedInputDriverParam keyedInputDriverParam = new KeyedInputDriverParam();
		
		WpkMapper.map( keyedInputDriverParam, inputWrapperParam );
		
		// A non-null language file message key is looked up in
		// DeviceKeyedInputMessageIndexMapping's table and stored as the driver's message index,
		// overriding whatever WpkMapper set. With a null key, the mapped index is left as it is.
		if( inputWrapperParam.getLanguageFileMessageKey() != null )
		keyedInputDriverParam.setLanguageFileMessageIndex( 
				DeviceKeyedInputMessageIndexMapping.getMessageIndexMapping().get( 
						inputWrapperParam.getLanguageFileMessageKey() ) ); 
		
		return keyedInputDriverParam;
	}

	/**
	 * Keyed input outcome from the driver, copied into a new wrapper result.
	 */
	public KeyedInputWrapperResult mapKeyedInputDriverResultToWrapper( KeyedInputDriverResult keyedInputDriverResult ) {

		KeyedInputWrapperResult keyedInputWrapperResult = new KeyedInputWrapperResult();
		
		WpkMapper.map( keyedInputWrapperResult, keyedInputDriverResult );
		
		return keyedInputWrapperResult;
	}
	
	public PrintReceiptDriverParam mapToPrintCommandDriverParam( PrintReceiptWrapperParam printReceiptWrapperParams ) {

		PrintReceiptDriverParam commandPrintReceiptParam = new PrintReceiptDriverParam();

		WpkMapper.map( commandPrintReceiptParam, printReceiptWrapperParams );
		
		return commandPrintReceiptParam;
	}
	
	/**
	 * HTML display outcome from the driver, copied into a new wrapper result.
	 */
	public DisplayHtmlWrapperResult mapDisplayHtmlDriverResultToWrapper( DisplayHtmlDriverResult displayHtmlDriverResult ) {

		DisplayHtmlWrapperResult displayHtmlWrapperResult = new DisplayHtmlWrapperResult();
		
		WpkMapper.map( displayHtmlWrapperResult, displayHtmlDriverResult );
		
		return displayHtmlWrapperResult;
	}
}
