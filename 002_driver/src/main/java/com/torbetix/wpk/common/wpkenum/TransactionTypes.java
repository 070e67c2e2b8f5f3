package com.torbetix.wpk.common.wpkenum;

/**
 * Transaction types with their number as the transaction type parameter carries it.
 */
public enum TransactionTypes {
    SALE(0),
    PREAUTH(1),
    /**
     * Numbers are not consecutive: refund is 20, not 2.
     */
    REFUND(20);

    private final int value;

    TransactionTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
