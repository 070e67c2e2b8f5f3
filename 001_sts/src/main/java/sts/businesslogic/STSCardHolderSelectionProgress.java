package sts.businesslogic;

import java.util.Vector;

/**
 * <code>STSCardHolderSelectionProgress </code> outlines the interface calls
 * for an AIDS which controls the combined cardholder selection and processing of
 * applications
 * 
 */
public interface STSCardHolderSelectionProgress {

    /**
     * Started and complete bracket one selection. The value returned by complete is the
     * application used, so it may override the GUI result.
     */
    public static final String VERSION =
	"STS Card Holder Selection Progress Interface 1.10 10/08/2004";

    /**
     * Method is called when Candidate List has been built by the card, at the 
     * intervention interface (normally the GUI). It allows the intervention interface to 
     * call back with the chosen application
     * 
     * @param candidateList
     *            Vector containing the list of candidate applications presented by the card
     * @param languagePreference
     *            Byte array with language preference (if any)
     * @param issuerCodeTableIndex
     *            Cardholder Code table index
     * @param timeout
     *            The timeout (in seconds) for this selection
     * @return Object, extracted from chosen application (normally aid string)
     */
    public Object cardHolderSelectionStarted(Vector candidateList,
    					     byte[] languagePreference, int issuerCodeTableIndex,
    					     int timeout);

    /**
     * Method is called when the selection was completed. It accepts 
     * the actual result of the GUI call, so that the interface result can be updated.
     * 
     * @param applicationChoice
     *            Object, containing the application selected
     * @param candidateList
     *            Vector containing the list of candidate applications presented by the card
     * @return Object, containing the application selected
     */
    public Object cardHolderSelectionComplete(Object applicationChoice, Vector candidateList);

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
     * Getter for candidate list
     * 
     * @return Vector containing the list of candidate applications presented by the card
     */
    public Vector getCandidateList();

    /**
     * Getter to retrieve the language preference
     * 
     * @return Byte array with language preference (if any)
     */
    public byte[] getLanguagePreference();

    /**
     * Getter to retrieve the issuer code table index
     * 
     * @return Cardholder Code table index
     */
    public int getIssuerCodeTableIndex();

    /**
     * Timeout getter
     * 
     * @return The timeout (in seconds) for this selection
     */
    public int getAppSelTimeout();

    /**
     * Getter for the chosen application
     * 
     * @return Object containing the application chosen
     */
    public Object getApplicationChoice();

    /**
     * Setter for the chosen application
     * 
     * @param applicationChoice
     *            Object containing the application selected
     */
    public void setApplicationChoice(Object applicationChoice);
}
