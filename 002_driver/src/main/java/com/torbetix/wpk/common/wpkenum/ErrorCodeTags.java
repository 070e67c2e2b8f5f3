/*
 * Pairs each device status word with readable text; both are fixed at construction and read
 * through getCode and getValue, with no lookup from a code back to its constant.
 */
package com.torbetix.wpk.common.wpkenum;

/**
 * Status words a VIPA device answers instead of 9000, with their meaning.
 */
public enum ErrorCodeTags {
    /**
     * Codes are four hex digits held as Strings, so a match with equals is case sensitive.
     */
    CANCEL_KEY_PRESSED("9F43", "Cancel key pressed"),
    CANCEL_PRESSED_OR_TIME_OUT("9F41", "Cancel pressed or timeout"),
    CARD_REMOVED("9F23", "Card removed"),
    INVALID_DATA("9F21", "Invalid data"),
    INTERNAL_ERROR("9F0D", "Internal error"),
    COMMAND_NOT_SUPPORTED("9F11", "Command not supported"),
    INVALID_COMMAND_SEQUENCE("9F24", "Invalid command sequence"),
    BAD_CARD("9F25", "Bad card"),
    UNSUPPORTED_CARD("9F28", "Unsupported card");

    private final String code;
    private final String value;

    ErrorCodeTags(String code, String value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public String getValue() {
        return value;
    }
}
