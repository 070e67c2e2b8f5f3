/*
 * Outcomes that DeviceDriver.enableReaderAndGetCardStatus can report after a reader wait.
 */
package com.torbetix.wpk.hal.device.driver.configenum;

public enum CardStatusValues {

    CHIP_INSERTED, WRONG_INSERTED, NO_CARD_INSERTED_SWIPED, CARD_SWIPED, WRONG_SWIPED, TIMEOUT, UNKNOWN, PIN_PED_DISCONNECTED;

}
