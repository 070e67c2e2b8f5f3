package com.torbetix.wpk.common;

/**
 * Answer the cardholder gives to a confirmation screen.
 */
public enum ConfirmationSelection {
    /**
     * TIMEOUT: no answer was given in time.
     */
    YES, NO, TIMEOUT
}
