/*
 * STSException subtype that adds no state and only passes message and cause through. The step
 * listener callbacks and the logic and selection entry points declare it.
 */
package sts.applicationlogic;

import sts.common.STSException;

public class TransactionCancelledException extends STSException
{
    public TransactionCancelledException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    public TransactionCancelledException(final String message) {
        super(message);
    }
    
    public TransactionCancelledException(final Throwable cause) {
        super(cause);
    }
    
    public TransactionCancelledException() {
    }
}
