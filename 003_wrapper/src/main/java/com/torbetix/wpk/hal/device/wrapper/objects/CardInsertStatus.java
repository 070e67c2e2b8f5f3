/*
 * Carries no fields or methods; HalWrapper.getCardInsertStatus returns this type.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

public class CardInsertStatus {
}
