/*
 * Carries no fields or methods, so instances hold no data.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

public class CtlsTransactionWrapperResult {
}
