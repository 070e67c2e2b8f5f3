package com.torbetix.wpk.common.wpkenum;

/**
 * Countries with their own terminal settings: the two-letter code of the configuration and the
 * numeric code as the terminal country code tag 9F1A holds it.
 */
public enum CountryCode {
    /**
     * The numeric code is the ISO 3166 number padded to four digits, e.g. 826 becomes 0826.
     */
    UNITED_KINGDOM("GB", "0826"),
    GERMANY("DE", "0276"),
    NETHERLANDS("NL", "0528");

    private final String value;
    private final String numericCode;

    CountryCode(String value, String numericCode) {
        this.value = value;
        this.numericCode = numericCode;
    }

    public String getValue() {
        return value;
    }

    public String getNumericCode() {
        return numericCode;
    }
}
