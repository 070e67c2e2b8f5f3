package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * The cardholder's answer to a currency conversion offer on the device.
 */
@Getter
@Setter
public class DccResponseParameter {

    private boolean dccOfferAccepted;
    /**
     * Double, like the host's offer; the total amount stays text.
     */
    private double dccAmount;
    private double exchangeRate;
    private String dccCurrencyName;
    private String merchantCurrencyCodes;
    private String totalTransactionAmount;
}
