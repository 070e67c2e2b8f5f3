/*
 * Maps each constant to a fixed string that getValue returns. Some strings are setting key names
 * and others are literal values, and all of them are held as text.
 */
package com.torbetix.wpk.hal.device.driver.objects;

public enum ApplicationSettingConstants {
    
    TIME_OUT_NUMERIC ("TIMEOUT_NUMERIC_ENTRY"), TIME_OUT_ALPHA_NUMERIC("TIMEOUT_ALPHANUMERIC_ENTRY"), 
    NUMERIC_TIME_OUT("180"), ALPHA_NUMERIC_TIME_OUT("120"),REFUND_COMPLETED("51"), 
    PIN_TIMEOUT("PIN_TIMEOUT"), APPLICATION_SELECTION_TIMEOUT("APPLICATION_SELECTION_TIMEOUT"), 
    AUTO_INITIALISE_CONTACTLESS ("1"), CARD_INSERTION_CANCELS_CONTACTLESS("1"), 
    REPORT_LUHN("0F");
    
    private final String enumValue;

    public String getValue() {
        return this.enumValue;
    }

    /**
     * Enum constructors are implicitly private, and each constant passes its string here once, at
     * class load.
     */
    private ApplicationSettingConstants(String enumValue) {
        this.enumValue = enumValue;
    }

}
