package sts.businesslogic;

import java.util.Vector;

/**
 * <code>STSCardHolderLanguageSelection</code> outlines the service of the
 * classes which can accept cardholder input to chose the language for card action
 * 
 */
public interface STSCardHolderLanguageSelection {

	/**
	 * Constant of the interface itself. Implementations report their own version through
	 * getVersion.
	 */
	public static final String VERSION = "STS Card Holder Language Selection Interface 1.00 17/05/2006";

	/**
	 * Supplier of own version.
	 * 
	 * @return String containing version number and date
	 */
	public abstract String getVersion();

	/**
	 * Parent object setter
	 * 
	 * @param terminal
	 *            STSTerminal object, the parent terminal of this business logic
	 *            class
	 */
	public void setParent(STSTerminal terminal);

	/**
	 * Opens the component by checking that it is configured correctly
	 * 
	 * @throws STSBusinessLogicException
	 *             if an error occurs during <code>open</code>
	 */
	public void open() throws STSBusinessLogicException;

	/**
	 * Close the component.
	 * 
	 * @throws STSBusinessLogicException
	 *             if an error occurs during <code>close</code>
	 */
	public void close() throws STSBusinessLogicException;

	/**
	 * State getter: returns true if currently open, false if closed
	 * 
	 * @return boolean
	 */
	public boolean getState();

	/**
	 * Interface method to request cardholder selection of language for card
	 * action
	 * 
	 * @param languageChoiceList
	 *            Vector containing the supported languages
	 * @param languagePreference
	 *            Byte array with language preference (if any)
	 * @param issuerCodeTableIndex
	 *            Cardholder code table index
	 * @param timeout
	 *            The timeout (in seconds) for this selection
	 * @return String, containing the two-character language code (ISO 3166)
	 */
	public String getCardholderLanguageChoice(Vector languageChoiceList,
			byte[] languagePreference, int issuerCodeTableIndex, int timeout);

}
