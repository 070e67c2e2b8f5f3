package com.torbetix.wpk.common;

/**
 * How a menu is shown on the device.
 */
public enum MenuStyle {
    SCROLL_LIST_STYLE, NUMERIC_LIST_STYLE
}
