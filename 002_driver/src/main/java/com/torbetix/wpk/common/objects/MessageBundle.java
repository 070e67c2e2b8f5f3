package com.torbetix.wpk.common.objects;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts shown on the device, looked up by key in the configured resource bundle.
 */
public class MessageBundle {

    private ResourceBundle bundle;

    public void setBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The bundle's text for the key, or the default text when there is no bundle or no such key. */
    public String getMessage(String key, String defaultMessage) {
        // Until setBundle is called, every key yields its default.
        if (bundle == null) {
            return defaultMessage;
        }
        try {
            // getString throws MissingResourceException for an unknown key; only that exception is
            // turned into the default.
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultMessage;
        }
    }
}
