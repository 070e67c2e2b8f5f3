package com.torbetix.wpk.hal.device.driver.configenum;

/**
 * Used to turn the keyboard on or off for string input.
 */
public enum KeyBoardStatus {

    //Values to enable or disable keyboard for InputString
    ENABLE, DISABLE;

}
