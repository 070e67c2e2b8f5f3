/*
 * Keys that choose which of three factories getPaymentKernelInterface returns.
 */
package com.torbetix.wpk.logic.integration;

public enum KernelInterface {
    PEDCONFIGURATION,
    PAYMENTLOGIC,
    HELPERCOMMANDS
}
