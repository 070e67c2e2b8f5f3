/*
 * Carries five application fields alongside the usual cause, and builds its message text from four
 * of them so logs show them without calling the getters.
 */
package com.torbetix.wpk.common.exception;

/**
 * Error of the payment kernel: an application error code and message, the reason, the place it
 * came from and what may be done about it.
 */
public class WpkKernelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String appErrorCode;
    private final String appErrorMessage;
    private final String appErrorReason;
    private final String appErrorSource;
    private final String appErrorRecoveryAction;

    public WpkKernelException(String appErrorCode, String appErrorMessage, String appErrorReason,
            String appErrorSource, String appErrorRecoveryAction) {
        // Leaves the cause null, so getThrowable returns null for these.
        this(appErrorCode, appErrorMessage, appErrorReason, appErrorSource, appErrorRecoveryAction, null);
    }

    public WpkKernelException(String appErrorCode, String appErrorMessage, String appErrorReason,
            String appErrorSource, String appErrorRecoveryAction, Throwable cause) {
        // E.g. code "E1", message "Bad", reason "r", source "s" gives "E1: Bad (r, s)"; the
        // recovery action is not part of the text.
        super(appErrorCode + ": " + appErrorMessage + " (" + appErrorReason + ", " + appErrorSource + ")", cause);
        this.appErrorCode = appErrorCode;
        this.appErrorMessage = appErrorMessage;
        this.appErrorReason = appErrorReason;
        this.appErrorSource = appErrorSource;
        this.appErrorRecoveryAction = appErrorRecoveryAction;
    }

    public String getAppErrorCode() {
        return appErrorCode;
    }

    public String getAppErrorMessage() {
        return appErrorMessage;
    }

    public String getAppErrorReason() {
        return appErrorReason;
    }

    public String getAppErrorSource() {
        return appErrorSource;
    }

    public String getAppErrorRecoveryAction() {
        return appErrorRecoveryAction;
    }

    /**
     * The same value as getCause.
     */
    public Throwable getThrowable() {
        return getCause();
    }
}
