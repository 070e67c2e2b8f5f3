/*
 * Plain Lombok bean carrying the host's accept flag and cashback amount.
 */
package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * The host's cashback answer.
 */
@Getter
@Setter
public class CashBackResponse {

    private boolean cashBackOfferAccepted;
    private String cashBackAmount;
}
