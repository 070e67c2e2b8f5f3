/*
 * Declares a starting and a complete callback for each EMVApplicationLogicState, both taking three
 * hashtables and able to throw TransactionCancelledException. It also declares a finished callback
 * that cannot throw it.
 */
package sts.applicationlogic;

import java.util.Hashtable;

public interface EMVApplicationLogicStateListener
{
    void functionStarting(final EMVApplicationLogicState p0, final Hashtable p1, final Hashtable p2, final Hashtable p3) throws TransactionCancelledException;
    
    void functionComplete(final EMVApplicationLogicState p0, final Hashtable p1, final Hashtable p2, final Hashtable p3) throws TransactionCancelledException;
    
    void finished(final Hashtable p0, final Hashtable p1, final Hashtable p2);
}
