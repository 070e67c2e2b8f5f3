package com.torbetix.wpk.common.wpkenum;

/**
 * How the card was read; the payment mode is the key the device's pages use for it.
 */
public enum TransactionPaymentMode {
    /**
     * Lowercase keys must match the names the device pages use exactly.
     */
    CHIP("chip"),
    SWIPE("swipe"),
    CONTACTLESS("contactless");

    private final String paymentMode;

    TransactionPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getPaymentMode() {
        return paymentMode;
    }
}
