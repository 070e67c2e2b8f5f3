package com.torbetix.wpk.common.wpkenum;

/**
 * Outcome of the card number's Luhn check.
 */
public enum LuhnCheckResult {
    /**
     * There is no "not checked" constant; an unset field is simply null.
     */
    LUHN_CHECK_SUCCESS, LUHN_CHECK_FAILURE
}
