package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.KeyedInputCommonParam;

/**
 * KeyedInput specific extensions of the common keyed input parameter
 */
public class KeyedInputWrapperParam extends KeyedInputCommonParam {

    /**
     * Left null until set, since nothing assigns it a default.
     */
    private String languageFileMessageKey;

    /**
     * @return languageFileMessageKey LanguageFileMessageKey.
     */
    public String getLanguageFileMessageKey() {
        return this.languageFileMessageKey;
    }

    /**
     * @param languageFileMessageKey languageFileMessageKey.
     */
    public void setLanguageFileMessageKey(String languageFileMessageKey) {
        this.languageFileMessageKey = languageFileMessageKey;
    }
}
