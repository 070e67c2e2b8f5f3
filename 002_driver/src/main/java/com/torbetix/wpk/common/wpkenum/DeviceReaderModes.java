package com.torbetix.wpk.common.wpkenum;

/**
 * Card readers enabled on the device.
 */
public enum DeviceReaderModes {
    DEFAULT, MAGS_STRIPE, CHIP, CONTACTLESS, MAGS_STRIPE_WITH_KEYBOARD, BOTH_CHIP_MAG
}
