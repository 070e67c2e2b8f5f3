package com.torbetix.wpk.common.wpkenum;

/**
 * Fallback a transaction went through.
 */
public enum TransactionProcessedStatus {
    /**
     * No fallback has no constant; an unset field stays null.
     */
    CHIP_TO_SWIPE_FALLBACK, SWIPE_TO_KEYED_FALLBACK
}
