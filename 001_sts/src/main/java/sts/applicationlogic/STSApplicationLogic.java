/*
 * Abstract base for the EMV application logic step, holding the STSTransaction it runs against.
 * Subclasses implement doApplicationLogic, which can end in cancellation or an
 * STSApplicationLogicException.
 */
package sts.applicationlogic;

import sts.common.STSConstants;

public abstract class STSApplicationLogic implements STSConstants
{
    private static final String version = "STS Application Logic 1.60 27/06/08";
    STSTransaction transaction;
    static final int CLA = 0;
    static final int INS = 1;
    static final int P1 = 2;
    static final int P2 = 3;
    static final int Lc = 4;
    static final int Data = 5;
    protected static final boolean ABORT = true;
    
    public static String getVersion() {
        return "STS Application Logic 1.60 27/06/08";
    }
    
    /**
     * This constructor is package-private and always throws, so every subclass must pass a
     * transaction through the public constructor.
     */
    STSApplicationLogic() throws STSApplicationLogicException {
        super();
        throw new STSApplicationLogicException("Cannot use this default constructor");
    }
    
    public STSApplicationLogic(final STSTransaction transaction) throws STSApplicationLogicException {
        super();
        this.transaction = transaction;
    }
    
    public abstract void doApplicationLogic() throws TransactionCancelledException, STSApplicationLogicException;
}
