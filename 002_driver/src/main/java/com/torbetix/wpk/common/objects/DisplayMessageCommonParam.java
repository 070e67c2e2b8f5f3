package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * A message for the device display, its line count and whether it is centred.
 */
@Getter
@Setter
public class DisplayMessageCommonParam {

    private String message;
    /**
     * Line count as given; nothing here checks it against the message text or the display.
     */
    private int numberOfLines;
    private boolean centerLine;

    public DisplayMessageCommonParam() {
    }

    public DisplayMessageCommonParam(String message, int numberOfLines, boolean centerLine) {
        this.message = message;
        this.numberOfLines = numberOfLines;
        this.centerLine = centerLine;
    }
}
