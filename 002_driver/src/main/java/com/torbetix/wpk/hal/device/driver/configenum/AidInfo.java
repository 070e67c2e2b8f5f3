/*
 * Maps each named application identifier to its fixed hexadecimal string, read through getAid.
 */
package com.torbetix.wpk.hal.device.driver.configenum;

public enum AidInfo {
    AID_AMEX("A00000002501"),
    AID_MASTERCARD("A0000000041010"),
    AID_MAESTRO("A0000000043060"),
    AID_CB("A0000000421010"),
    /**
     * AID_CBM and AID_CBV repeat AID_CB's digits behind a two-character prefix.
     */
    AID_CBM("02A0000000421010"),
    AID_CBV("03A0000000421010"),
    AID_CB1("A0000000422010"),
    AID_CB2("A0000000422010D00010");
    private final String aid;

    AidInfo(String aid) {
        this.aid = aid;
    }

    public String getAid() {
        return aid;
    }
}
