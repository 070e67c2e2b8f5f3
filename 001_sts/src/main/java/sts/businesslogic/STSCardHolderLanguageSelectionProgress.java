package sts.businesslogic;

import java.util.Vector;

/**
 * <code>STSCardHolderLanguageSelectionProgress </code> outlines the interface
 * calls for a Cardholder Language Selection Progress
 * 
 */
public interface STSCardHolderLanguageSelectionProgress {

    /**
     * Implementations receive the card's list and preference and return the languages actually
     * offered. "" from languageSelectionComplete means no language.
     */
    public static final String VERSION =
	"STS Card-Holder Language Selection Progress Interface 1.00 15/05/2006";

    /**
     * Parent object setter
     * 
     * @param terminal
     *            STSTerminal object, the parent terminal of this business
     *            logic class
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
     * Timeout getter
     * 
     * @return int containing the requested timeout in seconds
     */
    public int getLangSelTimeout();

    /**
     * Method is called when language selection starts. It is expected that the implementing 
     * class will use the supplied list and the card holder
     * preference to populate the object property languageChoiceList
     * 
     * @param languageChoiceList
     *            Vector with the list of languages supported by the card
     * @param languagePreference
     *            Byte array with currently supported language pref (if any)
     * @param issuerCodeTableIndex
     *            Code table index to be used when displaying the list
     * @param timeout
     *            The timeout (in seconds) for this selection
     * @return A Vector with the languages from which the selection should take place.
     */
    public Vector languageSelectionStarted(Vector languageChoiceList,
				byte[] languagePreference, int issuerCodeTableIndex, int timeout);

    /**
     * Method is called when the language selection was completed. It accepts 
     * the actual result of the GUI call, so that the interface result can be updated.
     * The language preference and languages also accepted, so that they can be reused
     * 
     * @param choice
     *            Language selected via supplied GUI, "" if none chosen
     * @param languageChoiceList
     *            Vector with languages supported by the card
     * @param languagePreference
     *            Byte array with currently supported language pref (if any)
     * @param issuerCodeTableIndex
     *            Code table index to be used when displaying the list
     * @return String containing the language_code of the chosen language,
     *         or "" if no language could be chosen
     */
    public String languageSelectionComplete(String choice, Vector languageChoiceList,
					byte[] languagePreference, int issuerCodeTableIndex);

    /**
     * Getter for language preference byte array
     * 
     * @return Byte array with language preference returned from card
     */ 
    public byte[] getLanguagePreference();

    /**
     * Getter for card holder code table index
     * 
     * @return code table index
     */
    public int getIssuerCodeTableIndex();

    /**
     * Getter for language choice list
     * 
     * @return language choice list
     */
    public Vector getLanguageChoiceList();

    /**
     * Setter for language choice list
     * 
     * @param languageChoiceList
     *            candidate list
     */
    public void setLanguageChoiceList(Vector languageChoiceList);

    /**
     * Getter for chosen language choice (if any)
     * 
     * @return the choice of language
     */
    public String getLanguageChoice();

    /**
     * Setter for chosen language choice (if any)
     * 
     * @param choice
     *            the chosen language string
     */
    public void setLanguageChoice(String choice);

}
