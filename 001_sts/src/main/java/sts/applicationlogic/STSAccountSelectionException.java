package sts.applicationlogic;

import sts.common.STSException;

/**
 * Thrown when the cardholder's account type cannot be selected; the transaction treats it as a
 * cancellation.
 */
public class STSAccountSelectionException extends STSException {

    public STSAccountSelectionException(String message) {
        super(message);
    }

    /**
     * Keeps the failure that stopped the selection as the cause.
     */
    public STSAccountSelectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
