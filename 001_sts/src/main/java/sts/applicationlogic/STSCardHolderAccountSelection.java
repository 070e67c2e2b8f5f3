/*
 * Declares a cardholder account selection component that is attached to an STSTerminal through
 * setParent. It is opened and closed, reports a boolean state, can be disabled, and runs
 * doAccountSelection.
 */
package sts.applicationlogic;

import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSTerminal;

public interface STSCardHolderAccountSelection
{
    public static final String VERSION = "STS Card Holder Account Selection Interface 1.10 17/01/2008";
    
    String getVersion();
    
    void setParent(final STSTerminal p0);
    
    void open() throws STSBusinessLogicException;
    
    void close() throws STSBusinessLogicException;
    
    boolean getState();
    
    void doAccountSelection() throws STSAccountSelectionException;
    
    void setDisable(final boolean p0);
}
