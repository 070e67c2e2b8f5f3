package com.torbetix.wpk.common.wpkenum;

/**
 * Which EMV configuration is meant: contact or contactless.
 */
public enum ConfigurationMode {
    /**
     * Contact maps to EmvConfiguration, contactless to CtlsConfiguration, which holds no CA keys.
     */
    EMV_CONFIGURATION, CTLS_CONFIGURATION
}
