package sts.businesslogic;

import java.util.Vector;

/**
 * <code>STSCardHolderSelection</code> outlines the service of the classes
 * which can accept cardholder input for application or application 
 * confirmation selection
 * 
 */
public interface STSCardHolderSelection {

    /**
     * The confirmation method may return something other than the choice passed in, when the
     * cardholder cancels.
     */
    public static final String VERSION = "STS Card Holder Selection Interface 1.10 22/06/2004 ";

    /**
     * Supplier of own version.
     * 
     * @return String containing version number and date
     */
    public abstract String getVersion();

    /**
     * Interface Method for requesting cardholder confirmation of the chosen application
     * 
     * @param choice
     *            Object containing the application selected
     * @param languagePreference
     *            Byte array with language preference (if any)
     * @param issuerCodeTableIndex
     *            Cardholder code table index
     * @param timeout
     *            The timeout (in seconds) for this selection
     * @return Object, the application confirmed (may be application selected but user 
     *  can choose to cancel selection)
     */
    public Object getCardholderConfirmation(Object choice,
					    byte[] languagePreference, int issuerCodeTableIndex, int timeout);
              
    /**
     * Interface Method for requesting cardholder selection
     * 
     * @param candidateList
     *            Vector containing the list of candidate applications presented by the card
     * @param languagePreference
     *            Byte array with language preference (if any)
     * @param issuerCodeTableIndex
     *            Cardholder code table index
     * @param timeout
     *            The timeout (in seconds) for this selection
     * @return Object containing the application selected
     */
    public Object getCardholderChoice(Vector candidateList,
	    byte[] languagePreference, int issuerCodeTableIndex, int timeout);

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
     * Displays the choice part of cardholder selection, for use without the
     * complete selection interface, e.g. a select screen in the startup dialog
     * @param candidateList
     *            Vector containing the list of candidate applications presented by the card
     * @param languagePreference
     *            Byte array with language preference (if any)
     * @param issuerCodeTableIndex
     *            Cardholder code table index
     */
    public void displayChoice(Vector candidateList,
			      byte[] languagePreference, int issuerCodeTableIndex);

}
