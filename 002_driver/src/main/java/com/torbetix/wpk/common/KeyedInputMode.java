package com.torbetix.wpk.common;

/**
 * Kind of data entry asked of the cardholder.
 */
public enum KeyedInputMode {
    NUMERIC, ALPHANUMERIC
}
