package com.torbetix.wpk.common.wpkenum;

/**
 * Whether an HTML page is one of the kernel's own or one built into the device.
 */
public enum HtmlFileType {
    CUSTOM_HTML, INBUILT_HTML
}
