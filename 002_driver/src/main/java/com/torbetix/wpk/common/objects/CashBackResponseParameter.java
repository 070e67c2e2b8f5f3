package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * The cashback the cardholder accepted on the device.
 */
@Getter
@Setter
public class CashBackResponseParameter {

    private boolean cashBackOfferAccepted;
    /**
     * Held as text; nothing here checks it against the host's offer.
     */
    private String cashBackAmount;
}
