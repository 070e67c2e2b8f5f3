package com.torbetix.wpk.physical.comm.exception;

import com.torbetix.wpk.common.exception.WpkKernelException;

/**
 * The Class WpkPhysicalCommException.
 */
public class WpkPhysicalCommException extends WpkKernelException {

    /**
     * Instantiates a new wpk physical comm exception.
     *
     * @param errorCode the error code
     * @param errorMessage the error message
     * @param reason the reason
     * @param context the context
     * @param recoveryAction the recovery action
     * @param cause the cause
     */
    public WpkPhysicalCommException(final String errorCode, final String errorMessage, final String reason,
            final String context, final String recoveryAction, final Throwable cause) {
        // All six values are passed through unchanged, so the error code, message, context and
        // recovery action are kept as supplied.
        super(errorCode, errorMessage, reason, context, recoveryAction, cause);
    }

    /**
     * Instantiates a new wpk physical comm exception.
     *
     * @param errorCode the error code
     * @param errorMessage the error message
     * @param reason the reason
     * @param context the context
     * @param recoveryAction the recovery action
     */
    public WpkPhysicalCommException(final String errorCode, final String errorMessage, final String reason,
            final String context, final String recoveryAction) {
        // This form carries no cause, so stack traces end at the point where the error was raised.
        super(errorCode, errorMessage, reason, context, recoveryAction);
    }

}
