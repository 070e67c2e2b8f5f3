package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * What the host needs to offer cashback.
 */
@Getter
@Setter
public class CashBackRequestParameter {

    /**
     * Card number sent to the host with the cashback request.
     */
    private String primaryAccountNumber;
}
