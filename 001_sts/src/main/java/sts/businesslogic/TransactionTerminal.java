package sts.businesslogic;

import java.util.Hashtable;

import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.cardholder.STSCardHolderKeyPad;
import sts.drivers.cardholder.STSMagStripeReader;
import sts.drivers.cardholder.STSSmartCardReader;

/**
 * Provides the ability to interact with a transaction capable terminal.
 */
public interface TransactionTerminal  
{  

	//----------------------------------------------------------------------------------------------
	// attributes

	/**
	 * Get the ICC data values.
	 */
	Hashtable getIccData();

    
	/**
	 * Get the issuer data values.
	 */
	Hashtable getIssuerData();
    
    
	/**
	* Get the terminal data values.
	*/
	Hashtable getTerminalData();

    
	//----------------------------------------------------------------------------------------------
	// properties

	/**
	 * Get the card holder display
	 */
	STSCardHolderDisplay getCardHolderDisplay();

	/**
	 * Get the smart card reader
	 */
	STSSmartCardReader getSmartCardReader();

	/**
	 * Get the mag stripe reader
	 */
	STSMagStripeReader getMagStripeReader();

	/**
	 * Get the card holder keypad
	 */
	STSCardHolderKeyPad getCardHolderKeyPad();
}
