package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * The menu option chosen, or the device status that ended the menu.
 */
@Getter
@Setter
public class DisplayMenuCommonResult {

    /**
     * When false, read the response code fields rather than the value.
     */
    private boolean successful;
    private String value;
    private String responseCode;
    private String responseCodeDescription;
}
