/*
 * Lists two reset kinds, hard and soft, and neither carries extra data.
 */
package com.torbetix.wpk.hal.device.driver.objects;

public enum ResetDeviceParam {
    HARD_RESET,
    SOFT_RESET;
}
