/*
 * Describes the EMVELINK bean to JavaBeans introspection: the class is loaded by name into a
 * static cache when an instance is first built, and the superclass's introspected info is supplied
 * as additional info. An explicit list of property descriptors names each getter and, where
 * present, setter. Every descriptor binds its method names reflectively when
 * getPropertyDescriptors runs, so one name that matches no method on EMVELINK makes the whole call
 * fail rather than dropping one property. Introspection failures in both methods are rethrown as
 * Error, so callers see no checked exceptions.
 */
package jpos;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/** EMVELINK BeanInfo.
 */
public class EMVELINKBeanInfo extends SimpleBeanInfo {
  // The bean class described by this BeanInfo, loaded lazily by name.
  private final Class beanClass = (emvelinkClass == null) ? (emvelinkClass = classForName("jpos.EMVELINK")) : emvelinkClass;
  /**
   * Class cache shared by all instances; the beanClass initializer fills it on the first
   * construction through classForName and reuses it afterwards, so a missing class surfaces as
   * NoClassDefFoundError when this BeanInfo is instantiated.
   */
  static Class emvelinkClass;
  
  /**
   * Introspector merges the returned BeanInfo with this one, so inherited properties and methods
   * appear while descriptors defined here take precedence over those of the superclass.
   */
  public BeanInfo[] getAdditionalBeanInfo() {
    // Uses the cached beanClass, so this works only after the field initializer has loaded
    // EMVELINK.
    try {
      // Get BeanInfo for the bean class's superclass.
      BeanInfo[] bi = new BeanInfo[1];
      // Introspects the direct superclass only; that call itself walks further up the hierarchy.
      bi[0] = Introspector.getBeanInfo(beanClass.getSuperclass());
      return bi;
    } catch (IntrospectionException e) {
      // The IntrospectionException is reduced to its text, so only the message survives, not the
      // exception as cause.
      throw new Error(e.toString());
    }
  }
  
  /**
   * Built from the class alone, so getCustomizerClass returns null and the display name defaults
   * to the class's unqualified name.
   */
  public BeanDescriptor getBeanDescriptor() {
    BeanDescriptor bd = new BeanDescriptor(beanClass);
    
    return bd;
    
  }
  
  /**
   * Builds a fresh set of descriptors on every call, their methods looked up by name on beanClass;
   * a null write-method name makes that property read-only, so tools can show it but not set it.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    try {

    	// Common device properties: deviceEnabled, freezeEvents and powerNotify are settable, the
    	// rest read-only. Read names must match public no-argument getters and write names
    	// one-argument setters of the same type, or the constructor throws IntrospectionException.
    	PropertyDescriptor capPowerReporting = new PropertyDescriptor("capPowerReporting", beanClass, "getCapPowerReporting", null);
    	PropertyDescriptor checkHealthText = new PropertyDescriptor("checkHealthText", beanClass, "getCheckHealthText", null );
    	PropertyDescriptor claimed = new PropertyDescriptor("claimed", beanClass, "getClaimed", null );
    	PropertyDescriptor deviceEnabled = new PropertyDescriptor("deviceEnabled", beanClass, "getDeviceEnabled", "setDeviceEnabled" );
    	PropertyDescriptor freezeEvents = new PropertyDescriptor("freezeEvents", beanClass, "getFreezeEvents", "setFreezeEvents" );
    	PropertyDescriptor outputID = new PropertyDescriptor("outputID", beanClass, "getOutputID", null );
    	PropertyDescriptor powerNotify = new PropertyDescriptor("powerNotify", beanClass, "getPowerNotify", "setPowerNotify" );
    	PropertyDescriptor powerState = new PropertyDescriptor("powerState", beanClass, "getPowerState", null );
    	// state is read-only here; the transaction threads write the field directly, setting it
    	// back to idle when they finish.
    	PropertyDescriptor state = new PropertyDescriptor("state", beanClass, "getState", null );

    	// Descriptive strings of control, service and physical device, all read-only.
    	PropertyDescriptor deviceControlDescription = new PropertyDescriptor("deviceControlDescription", beanClass, "getDeviceControlDescription", null );
    	PropertyDescriptor deviceControlVersion = new PropertyDescriptor("deviceControlVersion", beanClass, "getDeviceControlVersion", null );
    	PropertyDescriptor deviceServiceDescription = new PropertyDescriptor("deviceServiceDescription", beanClass, "getDeviceServiceDescription", null );
    	PropertyDescriptor deviceServiceVersion = new PropertyDescriptor("deviceServiceVersion", beanClass, "getDeviceServiceVersion", null );
    	PropertyDescriptor physicalDeviceDescription = new PropertyDescriptor("physicalDeviceDescription", beanClass, "getPhysicalDeviceDescription", null );
    	PropertyDescriptor physicalDeviceName = new PropertyDescriptor("physicalDeviceName", beanClass, "getPhysicalDeviceName", null );
		// From here through transactionType the properties are writable, except
		// transactionReference, which has only a getter.
		PropertyDescriptor amount = new PropertyDescriptor("amount", beanClass, "getAmount", "setAmount" );
		PropertyDescriptor amountOther = new PropertyDescriptor("amountOther", beanClass, "getAmountOther", "setAmountOther" );
		PropertyDescriptor chipStripeOrKeyed = new PropertyDescriptor("chipStripeOrKeyed", beanClass, "getChipStripeOrKeyed", "setChipStripeOrKeyed" );
		PropertyDescriptor keyedCardDetails = new PropertyDescriptor("keyedCardDetails", beanClass, "getKeyedCardDetails", "setKeyedCardDetails" );
		PropertyDescriptor merchantSuspicious = new PropertyDescriptor("merchantSuspicious", beanClass, "getMerchantSuspicious", "setMerchantSuspicious" );
		PropertyDescriptor transactionCurrencyCode = new PropertyDescriptor("transactionCurrencyCode", beanClass, "getTransactionCurrencyCode", "setTransactionCurrencyCode" );
		// Setter names follow the usual set prefix, but they are bound by the exact strings given
		// here, not inferred from the property name.
		PropertyDescriptor transactionCurrencyExp = new PropertyDescriptor("transactionCurrencyExp", beanClass, "getTransactionCurrencyExp", "setTransactionCurrencyExp" );

		// The same name serves as array accessor and indexed accessor, so EMVELINK needs
		// getTransactionPINData() returning an array and getTransactionPINData(int), plus setters
		// taking the whole array and taking an index with one element; element types must agree or
		// construction throws.
		IndexedPropertyDescriptor transactionPINData = new IndexedPropertyDescriptor("transactionPINData", beanClass, "getTransactionPINData", "setTransactionPINData", "getTransactionPINData", "setTransactionPINData" );
		// Read-only inside the writable run: a setTransactionReference method, if any, is not
		// exposed through this descriptor.
		PropertyDescriptor transactionReference = new PropertyDescriptor("transactionReference", beanClass, "getTransactionReference", null );
		PropertyDescriptor transactionType = new PropertyDescriptor("transactionType", beanClass, "getTransactionType", "setTransactionType" );
		// From here through transactionTime every property is read-only; the indexed ones pass
		// null for both write names, so neither the whole array nor single elements can be set.
		PropertyDescriptor iccData = new PropertyDescriptor("iccData", beanClass, "getIccData", null );
		PropertyDescriptor issuerData = new PropertyDescriptor("issuerData", beanClass, "getIssuerData", null );
		PropertyDescriptor terminalData = new PropertyDescriptor("terminalData", beanClass, "getTerminalData", null );
		PropertyDescriptor acquirerID = new PropertyDescriptor("acquirerID", beanClass, "getAcquirerID", null );

		// Indexed read-only descriptor: getAdditionalTerminalCap must exist both without
		// arguments, returning an array, and with an int index, returning one element of that
		// array's component type.
		IndexedPropertyDescriptor additionalTerminalCap = new IndexedPropertyDescriptor("additionalTerminalCap", beanClass, "getAdditionalTerminalCap", null, "getAdditionalTerminalCap", null );
		PropertyDescriptor appCurrencyCode = new PropertyDescriptor("appCurrencyCode", beanClass, "getAppCurrencyCode", null );
		PropertyDescriptor appCurrencyExponent = new PropertyDescriptor("appCurrencyExponent", beanClass, "getAppCurrencyExponent", null );
		IndexedPropertyDescriptor appDiscretionaryData = new IndexedPropertyDescriptor("appDiscretionaryData", beanClass, "getAppDiscretionaryData", null, "getAppDiscretionaryData", null );
		PropertyDescriptor appEffectiveDate = new PropertyDescriptor("appEffectiveDate", beanClass, "getAppEffectiveDate", null );
		PropertyDescriptor appExpirationDate = new PropertyDescriptor("appExpirationDate", beanClass, "getAppExpirationDate", null );
		// appID, applPriorityIndicator and the other indexed descriptors in this run follow the
		// same pattern: one method name, two overloads, no setters.
		IndexedPropertyDescriptor appID = new IndexedPropertyDescriptor("appID", beanClass, "getAppID", null, "getAppID", null );
		PropertyDescriptor appLabel = new PropertyDescriptor("appLabel", beanClass, "getAppLabel", null );
		PropertyDescriptor applPreferredName = new PropertyDescriptor("applPreferredName", beanClass, "getApplPreferredName", null );
		PropertyDescriptor applPAN = new PropertyDescriptor("applPAN", beanClass, "getApplPAN", null );
		PropertyDescriptor applPANSeqNo = new PropertyDescriptor("applPANSeqNo", beanClass, "getApplPANSeqNo", null );
		IndexedPropertyDescriptor applPriorityIndicator = new IndexedPropertyDescriptor("applPriorityIndicator", beanClass, "getApplPriorityIndicator", null, "getApplPriorityIndicator", null );
		PropertyDescriptor applRefCurrency = new PropertyDescriptor("applRefCurrency", beanClass, "getApplRefCurrency", null );
		PropertyDescriptor applRefCurrencyExponent = new PropertyDescriptor("applRefCurrencyExponent", beanClass, "getApplRefCurrencyExponent", null );
		IndexedPropertyDescriptor applTransactionCounter = new IndexedPropertyDescriptor("applTransactionCounter", beanClass, "getApplTransactionCounter", null, "getApplTransactionCounter", null );
		IndexedPropertyDescriptor applVersionNoCard = new IndexedPropertyDescriptor("applVersionNoCard", beanClass, "getApplVersionNoCard", null, "getApplVersionNoCard", null );
		IndexedPropertyDescriptor applVersionNoTerminal = new IndexedPropertyDescriptor("applVersionNoTerminal", beanClass, "getApplVersionNoTerminal", null, "getApplVersionNoTerminal", null );
		PropertyDescriptor authCode = new PropertyDescriptor("authCode", beanClass, "getAuthCode", null );
		PropertyDescriptor authRespCode = new PropertyDescriptor("authRespCode", beanClass, "getAuthRespCode", null );
		PropertyDescriptor cardholderName = new PropertyDescriptor("cardholderName", beanClass, "getCardholderName", null );
		PropertyDescriptor cardholderNameExtended = new PropertyDescriptor("cardholderNameExtended", beanClass, "getCardholderNameExtended", null );
		PropertyDescriptor issuerCountryCode = new PropertyDescriptor("issuerCountryCode", beanClass, "getIssuerCountryCode", null );
		PropertyDescriptor languagePreference = new PropertyDescriptor("languagePreference", beanClass, "getLanguagePreference", null );
		PropertyDescriptor merchantID = new PropertyDescriptor("merchantID", beanClass, "getMerchantID", null );
		// Property names are passed verbatim; these capitalised forms match what
		// Introspector.decapitalize would produce from getPINTryCounter and getPOSEntryMode, since
		// their first two letters are upper case.
		PropertyDescriptor PINTryCounter = new PropertyDescriptor("PINTryCounter", beanClass, "getPINTryCounter", null );
		PropertyDescriptor POSEntryMode = new PropertyDescriptor("POSEntryMode", beanClass, "getPOSEntryMode", null );
		PropertyDescriptor serviceCode = new PropertyDescriptor("serviceCode", beanClass, "getServiceCode", null );
		IndexedPropertyDescriptor terminalCap = new IndexedPropertyDescriptor("terminalCap", beanClass, "getTerminalCap", null, "getTerminalCap", null );
		PropertyDescriptor terminalCountryCode = new PropertyDescriptor("terminalCountryCode", beanClass, "getTerminalCountryCode", null );
		PropertyDescriptor terminalFloorLimit = new PropertyDescriptor("terminalFloorLimit", beanClass, "getTerminalFloorLimit", null );
		PropertyDescriptor terminalID = new PropertyDescriptor("terminalID", beanClass, "getTerminalID", null );
		PropertyDescriptor terminalType = new PropertyDescriptor("terminalType", beanClass, "getTerminalType", null );
		IndexedPropertyDescriptor terminalVerificationResults = new IndexedPropertyDescriptor("terminalVerificationResults", beanClass, "getTerminalVerificationResults", null, "getTerminalVerificationResults", null );
		PropertyDescriptor track1DiscretionaryData = new PropertyDescriptor("track1DiscretionaryData", beanClass, "getTrack1DiscretionaryData", null );
		PropertyDescriptor track2DiscretionaryData = new PropertyDescriptor("track2DiscretionaryData", beanClass, "getTrack2DiscretionaryData", null );
		PropertyDescriptor track2EquivalentData = new PropertyDescriptor("track2EquivalentData", beanClass, "getTrack2EquivalentData", null );
		PropertyDescriptor transactionDate = new PropertyDescriptor("transactionDate", beanClass, "getTransactionDate", null );
		PropertyDescriptor transactRefCurrencyCode = new PropertyDescriptor("transactRefCurrencyCode", beanClass, "getTransactRefCurrencyCode", null );
		PropertyDescriptor transactRefCurrencyExp = new PropertyDescriptor("transactRefCurrencyExp", beanClass, "getTransactRefCurrencyExp", null );
		PropertyDescriptor transactSeqCounter = new PropertyDescriptor("transactSeqCounter", beanClass, "getTransactSeqCounter", null );
		IndexedPropertyDescriptor transactStatusInformation = new IndexedPropertyDescriptor("transactStatusInformation", beanClass, "getTransactStatusInformation", null, "getTransactStatusInformation", null );
		PropertyDescriptor transactionTime = new PropertyDescriptor("transactionTime", beanClass, "getTransactionTime", null );
    	// Only asyncMode is writable in this run; the cap properties through capCardHolderPIN are
    	// read-only.
    	PropertyDescriptor asyncMode = new PropertyDescriptor("asyncMode", beanClass, "getAsyncMode", "setAsyncMode" );
    	PropertyDescriptor capAuthorizeCompletion = new PropertyDescriptor("capAuthorizeCompletion", beanClass, "getCapAuthorizeCompletion", null );
    	PropertyDescriptor capAuthorizePreSales = new PropertyDescriptor("capAuthorizePreSales", beanClass, "getCapAuthorizePreSales", null );
    	PropertyDescriptor capAuthorizeRefund = new PropertyDescriptor("capAuthorizeRefund", beanClass, "getCapAuthorizeRefund", null );
    	PropertyDescriptor capAuthorizeVoid = new PropertyDescriptor("capAuthorizeVoid", beanClass, "getCapAuthorizeVoid", null );
    	PropertyDescriptor capAuthorizeVoidPreSales = new PropertyDescriptor("capAuthorizeVoidPreSales", beanClass, "getCapAuthorizeVoidPreSales", null );
    	PropertyDescriptor capCheckCard = new PropertyDescriptor("capCheckCard", beanClass, "getCapCheckCard", null );
    	PropertyDescriptor capCardHolderKeyPad = new PropertyDescriptor("capCardHolderKeyPad", beanClass, "getCapCardHolderKeyPad", null );
    	PropertyDescriptor capCardHolderDisplay = new PropertyDescriptor("capCardHolderDisplay", beanClass, "getCapCardHolderDisplay", null );
    	PropertyDescriptor capMagStripeReader = new PropertyDescriptor("capMagStripeReader", beanClass, "getCapMagStripeReader", null );
    	PropertyDescriptor capCardHolderPIN = new PropertyDescriptor("capCardHolderPIN", beanClass, "getCapCardHolderPIN", null );
    	// The class properties are writable, each needing a getter and a setter of matching type
    	// on EMVELINK.
    	PropertyDescriptor classCardHolderKeyPad = new PropertyDescriptor("classCardHolderKeyPad", beanClass, "getClassCardHolderKeyPad", "setClassCardHolderKeyPad" );
    	PropertyDescriptor classCardHolderDisplay = new PropertyDescriptor("classCardHolderDisplay", beanClass, "getClassCardHolderDisplay", "setClassCardHolderDisplay" );
    	PropertyDescriptor classSmartCardReader = new PropertyDescriptor("classSmartCardReader", beanClass, "getClassSmartCardReader", "setClassSmartCardReader" );
    	PropertyDescriptor classMagStripeReader = new PropertyDescriptor("classMagStripeReader", beanClass, "getClassMagStripeReader", "setClassMagStripeReader" );
    	PropertyDescriptor classCardPaymentSystem = new PropertyDescriptor("classCardPaymentSystem", beanClass, "getClassCardPaymentSystem", "setClassCardPaymentSystem" );
		// The last three read-only properties; transactionResult, cryptoInfoData and authDecision
		// each need only a public no-argument getter on EMVELINK.
		PropertyDescriptor transactionResult = new PropertyDescriptor("transactionResult", beanClass, "getTransactionResult", null );
		PropertyDescriptor cryptoInfoData = new PropertyDescriptor("cryptoInfoData", beanClass, "getCryptoInfoData", null);
		PropertyDescriptor authDecision = new PropertyDescriptor("authDecision", beanClass, "getAuthDecision", null);


		// Array order sets the order in which tools list the properties; a descriptor created
		// above but left out of this array is never reported, so a new property needs both steps.
		PropertyDescriptor[] rv = {
    		capPowerReporting,
    		checkHealthText,
    		claimed,
    		deviceEnabled,
    		freezeEvents,
    		outputID,
    		powerNotify,
    		powerState,
    		state,
    		
                deviceControlDescription,
                deviceControlVersion,
                deviceServiceDescription,
                deviceServiceVersion,
                physicalDeviceDescription,
                physicalDeviceName,
                
		amount,
		amountOther,
		chipStripeOrKeyed,
		keyedCardDetails,
		merchantSuspicious,
		transactionCurrencyCode,
		transactionCurrencyExp,
		transactionPINData,
		transactionReference,
		transactionType,
		iccData,
		issuerData,
		terminalData,
		acquirerID,
		additionalTerminalCap,
		appCurrencyCode,
		appCurrencyExponent,
		appDiscretionaryData,
		appEffectiveDate,
		appExpirationDate,
		appID,
		appLabel,
		applPreferredName,
		applPAN,
		applPANSeqNo,
		applPriorityIndicator,
		applRefCurrency,
		applRefCurrencyExponent,
		applTransactionCounter,
		applVersionNoCard,
		applVersionNoTerminal,
		authCode,
		authRespCode,
		cardholderName,
		cardholderNameExtended,
		issuerCountryCode,
		languagePreference,
		merchantID,
		PINTryCounter,
		POSEntryMode,
		serviceCode,
		terminalCap,
		terminalCountryCode,
		terminalFloorLimit,
		terminalID,
		terminalType,
		terminalVerificationResults,
		track1DiscretionaryData,
		track2DiscretionaryData,
		track2EquivalentData,
		transactionDate,
		transactRefCurrencyCode,
		transactRefCurrencyExp,
		transactSeqCounter,
		transactStatusInformation,
		transactionTime,
    		
    		asyncMode,
    		capAuthorizeCompletion,
    		capAuthorizePreSales,
    		capAuthorizeRefund,
    		capAuthorizeVoid,
    		capAuthorizeVoidPreSales,
    		capCheckCard,
    		capCardHolderKeyPad,
    		capCardHolderDisplay,
    		capMagStripeReader,
    		capCardHolderPIN,
    		classCardHolderKeyPad,
    		classCardHolderDisplay,
    		classSmartCardReader,
    		classMagStripeReader,
    		classCardPaymentSystem,
			transactionResult,
			cryptoInfoData,
			authDecision
    	};

      // The array is local to this call, so a caller changing it does not affect the next call.
      return rv;
    }
    catch (IntrospectionException e) {
      // Any one bad method name aborts the whole list: the failure becomes an Error with the
      // exception text and no property is returned.
      throw new Error(e.toString());
    }
  }

  /**
   * Wraps Class.forName so it can run in the beanClass field initializer: that initializer may not
   * throw the checked ClassNotFoundException through the implicit constructor, so it is turned
   * into the unchecked NoClassDefFoundError with the same message.
   */
  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException notFound) {
      throw new NoClassDefFoundError(notFound.getMessage());
    }
  }
}
