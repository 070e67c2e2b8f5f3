package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One menu option: its text and the result returned when it is chosen.
 */
@Getter
@Setter
public class DisplayMenuCommonParam {

    private String option;
    private String optionResult;

    public DisplayMenuCommonParam() {
    }

    /**
     * Either value may be null; nothing here checks it.
     */
    public DisplayMenuCommonParam(String option, String optionResult) {
        this.option = option;
        this.optionResult = optionResult;
    }
}
