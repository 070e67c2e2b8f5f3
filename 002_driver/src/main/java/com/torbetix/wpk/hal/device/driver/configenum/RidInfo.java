/*
 * Lists each registered application provider identifier with a display name, its hexadecimal RID
 * and a short extension code, stored in that order and cast back by the three accessors.
 */
package com.torbetix.wpk.hal.device.driver.configenum;

public enum RidInfo {
    RID_AMEX("AMEX", "A000000025", "A"),
    RID_VISA("VISA","A000000003","V"),
    RID_MASTERCARD("MASTERCARD","A000000004","M"),
    RID_INTERAC("INTERAC","A000000277","I"),
    RID_UK_MAESTRO("UK_MAESTRO","A000000005","MA"),
    RID_LASER("LASER", "A000000225","L"),
    RID_DINNERS("DINNERS", "A000000152","D"),
    RID_JCB("JCB", "A000000065","J"),
    /**
     * RID_CB, RID_CBM and RID_CBV share one RID value and differ only in name and extension.
     */
    RID_CB("CB","A000000042","CB"),
    RID_CBM("CBM", "A000000042","CBM"),
    RID_CBV("CBV", "A000000042","CBV");
    private final Object[] values;


    RidInfo(Object... vals) {
        values=vals;
    }

    public String fullName() {
        return (String) values[0];
    }

    public String ridValue() {
        return (String) values[1];
    }

    public String ridExtension() {
        return (String) values[2];
    }

}
