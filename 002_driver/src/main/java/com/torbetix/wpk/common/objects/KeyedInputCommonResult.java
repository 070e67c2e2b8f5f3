package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Data keyed in by the cardholder, or the device status that ended the entry.
 */
@Getter
@Setter
public class KeyedInputCommonResult {

    private boolean successful;
    /**
     * Meaningful only when successful; otherwise the response code fields apply.
     */
    private String data;
    private String responseCode;
    private String responseCodeDescription;
}
