package com.torbetix.wpk.common.wpkenum;

/**
 * Battery state reported by the device.
 */
public enum BatteryStatus {
    FULL, CHARGING, WARNING_LEVEL, COMM_ERROR, UNSUCCESSFUL_RESPONSE
}
