package com.torbetix.wpk.common.wpkenum;

/**
 * Kind of dataset asked of the host.
 */
public enum DatasetType {
    ISSUER
}
