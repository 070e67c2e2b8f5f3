/*
 * Subclasses DisplayMenuCommonParam and adds only two constructors: one passes the option and
 * result strings up, and the other is empty.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.DisplayMenuCommonParam;

public class DisplayMenuDriverParam extends DisplayMenuCommonParam {

    public DisplayMenuDriverParam(String option, String optionResult) {
        super(option, optionResult);
    }

    public DisplayMenuDriverParam() {

    }

}
