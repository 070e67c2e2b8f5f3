/*
 * Extends DisplayMessageCommonParam with one extra hexMessage string. The string starts null and
 * is set only through its setter, so both constructors leave it unset.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.DisplayMessageCommonParam;

public class DisplayMessageDriverParam extends DisplayMessageCommonParam {

    public DisplayMessageDriverParam() {

    }

    public DisplayMessageDriverParam(String message, int numberOfLines, boolean centerLine) {
        super(message, numberOfLines, centerLine);
    }

    public String getHexMessage() {
        return hexMessage;
    }

    public void setHexMessage(String hexMessage) {
        this.hexMessage = hexMessage;
    }

    private String hexMessage;
}
