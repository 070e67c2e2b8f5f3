/*
 * Extends the common keyed-input parameter with one extra string, a message key, kept in a private
 * field with a getter and setter.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

import com.torbetix.wpk.common.objects.KeyedInputCommonParam;

public class KeyedInputParam extends KeyedInputCommonParam {

    private String languageFileMessageKey;

    public String getLanguageFileMessageKey() {
        return languageFileMessageKey;
    }

    public void setLanguageFileMessageKey(String languageFileMessageKey) {
        this.languageFileMessageKey = languageFileMessageKey;
    }

}
