package sts.businesslogic;

/**
 * <code>STSCardHolderAccountSelectionProgress </code> outlines the interface
 * calls for a Card Holder Account Selection Progress
 * 
 */
public interface STSCardHolderAccountSelectionProgress {

    public static final String VERSION =
	"STS Card-Holder Account Selection Progress Interface 1.00 15/05/2006";

    /**
     * Same value as NO_SELECTION in the account-selection classes, which compare against it
     * directly.
     */
    public static final int CANCEL = -1;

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
     *             if the terminal parent is null, or an error occurs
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
     * Method which is called when account type selection
     * has started.
     * <p>
     * This method will be called so that interested parties can start some sort of UI
     * to draw the initial options, in parallel with the actual cardholder selection UI.
     * The method should normally not try to interface with the current cardholder
     * selection operation (e.g. doing a getChar() on the CHS keypad, manipulating the selection itself, 
     * etc) as they might interfere with the selection UI.
     * <p>
     * 
     * @param originalTypes
     *            byte[] containing the selectable account types
     * @param timeout
     *            in seconds after which selection should cancel automatically
     * @return an array of byte values containing the types to choose from;
     *         null or an empty array leaves nothing to choose from, a single
     *         type is taken without asking the cardholder.
     * 
     */
    public byte[] accountTypeSelectionStarted(byte[] originalTypes, int timeout);

    /**
     * Method which is called after account type selection
     * has completed.
     * The result of the selection is passed to this method,
     * which can influence or relay the selection.
     * <p>
     * This method WILL be called for every account type
     * selection, because the results can be needed for progress purposes.
     * <p>
     * Example: progress updating or result relaying on other systems.
     * <p>
     * It is acceptable to return a new value for the account type from this method.
     * 
     * @param acctType
     *            The chosen account type, or CANCEL (-1) if none was chosen
     * @param originalTypes
     *            the original list of selectable account types
     * @return the account type to use, or CANCEL (-1) for none
     * 
     */  
    public int accountTypeSelectionComplete(int acctType, byte[] originalTypes);
}
