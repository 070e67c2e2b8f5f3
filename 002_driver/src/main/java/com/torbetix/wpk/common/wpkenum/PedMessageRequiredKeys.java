package com.torbetix.wpk.common.wpkenum;

/**
 * Keys of the device messages that prompt for the cardholder's address details.
 */
public enum PedMessageRequiredKeys {
    /**
     * Keys for MessageBundle.getMessage; when a key is absent from the bundle, the caller's
     * default text is used.
     */
    MESSAGEKEY_ZIPCODE("enter_zipcode"),
    MESSAGEKEY_ADDRESS("enter_address");

    private final String messageKey;

    PedMessageRequiredKeys(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getMessageKey() {
        return messageKey;
    }
}
