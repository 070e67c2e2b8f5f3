package com.torbetix.wpk.common.wpkenum;

/**
 * Timeout keys of the device's configuration files, with the fixed value where the kernel sets one.
 */
public enum TimeOut {
    /**
     * A null value means the kernel fixes no timeout; getValue then returns null.
     */
    PIN_TIMEOUT(null),
    APPLICATION_SELECTION_TIMEOUT(null),
    TIMEOUT_NUMERIC_ENTRY("180"),
    TIMEOUT_ALPHANUMERIC_ENTRY("120");

    private final String value;

    TimeOut(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
