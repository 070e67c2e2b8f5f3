package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Prompt and limits of a keyed entry.
 */
@Getter
@Setter
public class KeyedInputCommonParam {

    private String inputMessage;
    private String defaultInputData;
    /**
     * Nothing here checks that the minimum does not exceed the maximum.
     */
    private int minimumInputLength;
    private int maximumInputLength;
    private int digitsAfterDecimal;
}
