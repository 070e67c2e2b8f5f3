/*
 * Extends KeyedInputCommonParam with a single int languageFileMessageIndex, which is read and
 * written through plain accessors.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.KeyedInputCommonParam;

public class KeyedInputDriverParam extends KeyedInputCommonParam {

    /**
     * @return the languageFileMessageIndex
     */
    public int getLanguageFileMessageIndex() {
        return languageFileMessageIndex;
    }

    /**
     * @param languageFileMessageIndex
     *            the languageFileMessageIndex to set
     */
    public void setLanguageFileMessageIndex(int languageFileMessageIndex) {
        this.languageFileMessageIndex = languageFileMessageIndex;
    }

    /**
     * Defaults to 0 when never set, so an unset index and index 0 look the same.
     */
    private int languageFileMessageIndex;
}
