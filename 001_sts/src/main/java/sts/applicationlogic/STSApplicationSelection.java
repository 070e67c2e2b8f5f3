/*
 * Abstract base for the EMV application selection step, holding the STSTransaction it works on.
 * Subclasses implement doApplicationSelection, which can end in cancellation or an
 * STSApplicationSelectionException.
 */
package sts.applicationlogic;

import sts.common.STSConstants;

public abstract class STSApplicationSelection implements STSConstants
{
    private static final String version = "STS Application Selection 1.60 27/06/08";
    STSTransaction transaction;
    static final int CLA = 0;
    static final int INS = 1;
    static final int P1 = 2;
    static final int P2 = 3;
    static final int Lc = 4;
    static final int Data = 5;
    
    public static String getVersion() {
        return "STS Application Selection 1.60 27/06/08";
    }
    
    /**
     * This constructor is package-private and always throws, so subclasses must supply a
     * transaction through the public constructor.
     */
    STSApplicationSelection() throws STSApplicationSelectionException {
        super();
        throw new STSApplicationSelectionException("Cannot use this default constructor");
    }

    public STSApplicationSelection(final STSTransaction transaction) throws STSApplicationSelectionException {
        super();
        this.transaction = transaction;
    }

    public abstract void doApplicationSelection() throws TransactionCancelledException, STSApplicationSelectionException;
}
