package com.torbetix.wpk.common.wpkenum;

/**
 * Kind of entry read from an EMV configuration.
 */
public enum ConfigurationTags {
    TAG_EMV, TAG_AID, PROPERTY_KEY_VALUE
}
