/*
 * Plain Lombok bean of the host's offer; dccAmount and exchangeRate are doubles, while
 * transactionAmount and exponent stay Strings.
 */
package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * The host's dynamic currency conversion offer.
 */
@Getter
@Setter
public class DccResponse {

    private boolean issDccOfferAccepted;
    private double dccAmount;
    private double exchangeRate;
    private String dccCurrencyName;
    private String dccCurrencyCode;
    private String merchantCurrencyCodes;
    private String transactionAmount;
    private String exponent;
}
