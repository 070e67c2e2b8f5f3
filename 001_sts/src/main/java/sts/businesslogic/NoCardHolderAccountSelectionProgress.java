package sts.businesslogic;

/**
 * Concrete implementation of STSCardHolderAccountSelectionProgress that does nothing
 */

public class NoCardHolderAccountSelectionProgress implements STSCardHolderAccountSelectionProgress
{

    public void setParent(STSTerminal terminal)
    {
        // Do Nothing
    }


    public void open() throws STSBusinessLogicException
    {
        // Do Nothing
    }


    public void close() throws STSBusinessLogicException
    {
        // Do Nothing
    }


    /**
     * Always reports true, even before open is called.
     */
    public boolean getState()
    {
        return true;
    }


    /* (non-Javadoc)
     * @see sts.businesslogic.STSCardHolderAccountSelectionProgress#accountTypeSelectionStarted(byte[], int)
     */
    public byte[] accountTypeSelectionStarted(byte[] accountTypesAvailable, int accountSelTimeout)
    {
        // Offers every available account type unchanged, without prompting; the timeout is
        // ignored.
        return accountTypesAvailable;
    }


    /* (non-Javadoc)
     * @see sts.businesslogic.STSCardHolderAccountSelectionProgress#accountTypeSelectionComplete(int, byte[])
     */
    public int accountTypeSelectionComplete(int accountTypeChoice, byte[] accountTypesAvailable)
    {
        // Keeps the choice as given; the available types are not checked.
        return accountTypeChoice;
    }

}
