package com.torbetix.wpk.common.wpkenum;

/**
 * Final result of a transaction.
 */
public enum TransactionResult {
    APPROVED, DECLINED
}
