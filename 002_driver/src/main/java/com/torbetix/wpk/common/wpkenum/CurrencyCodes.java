package com.torbetix.wpk.common.wpkenum;

/**
 * Transaction currencies by their numeric code as tag 5F2A holds it, with the sign shown to the
 * cardholder (blank where the code itself is shown).
 */
public enum CurrencyCodes {
    GBP("0826", "\u00a3"),
    EUR("0978", "\u20ac"),
    USD("0840", "$"),
    JPY("0392", "\u00a5"),
    CHF("0756", ""),
    DKK("0208", ""),
    NOK("0578", ""),
    SEK("0752", "");

    private final String numericCode;
    private final String currencySign;

    CurrencyCodes(String numericCode, String currencySign) {
        this.numericCode = numericCode;
        this.currencySign = currencySign;
    }

    public String getCurrencySign() {
        return currencySign;
    }

    /** The currency of a four-digit numeric code; null when unknown. */
    public static CurrencyCodes of(String numericCode) {
        // Exact match including the leading zero: "0826" gives GBP, while "826" or null gives
        // null.
        for (CurrencyCodes currency : values()) {
            if (currency.numericCode.equals(numericCode)) {
                return currency;
            }
        }
        return null;
    }
}
