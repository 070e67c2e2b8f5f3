/*
 * Account selection that does nothing: doAccountSelection, setParent and setDisable ignore their
 * input. Only an open flag is tracked; open sets it, close clears it, and getState reports it.
 */
package sts.businesslogic;

import sts.applicationlogic.STSAccountSelectionException;
import sts.applicationlogic.STSCardHolderAccountSelection;

public class NoCardHolderAccountSelection implements STSCardHolderAccountSelection
{

    private static final String VERSION = "No Card Holder Account Selection 1.10 17/01/2008";

    public String getVersion()
    {
        return VERSION;
    }

    /**
     * Starts false, so getState returns false until open is called.
     */
    private boolean open = false;

    public void close() throws STSBusinessLogicException
    {
        open = false;
    }

    public void doAccountSelection() throws STSAccountSelectionException
    {
    }

    public boolean getState()
    {
        return open;
    }

    public void open() throws STSBusinessLogicException
    {
        open = true;
    }

    public void setParent(STSTerminal parent)
    {
    }

    public void setDisable(boolean disable)
    {
    }

}
