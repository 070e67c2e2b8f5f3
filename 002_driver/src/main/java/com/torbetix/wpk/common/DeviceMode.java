package com.torbetix.wpk.common;

/**
 * Mode a device can be set to (no modes are used yet).
 */
public enum DeviceMode {
    
}
