package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Terminal values the payment logic reads from the EMV configuration.
 */
@Getter
@Setter
public class EmvConfigurationTags {

    private String currencyCode;
    /**
     * Limit kept as text, not as a number.
     */
    private String overallCtlsLimit;
}
