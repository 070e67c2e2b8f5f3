package com.torbetix.wpk.common.objects;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of an HTML page on the device and the values it returned.
 */
@Getter
@Setter
public class DisplayHtmlCommonResult {

    private ResponseCodes response;
    private String returnedResult;
    /**
     * Values the page returned, by name; null until set.
     */
    private Map<String, String> responseMap;
}
