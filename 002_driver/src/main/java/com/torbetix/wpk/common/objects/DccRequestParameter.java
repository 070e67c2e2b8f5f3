/*
 * Plain Lombok bean of terminal identity, amount, currency and card data the host needs for a
 * currency conversion offer.
 */
package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * What the host needs to make a dynamic currency conversion offer.
 */
@Getter
@Setter
public class DccRequestParameter {

    private String tid;
    private String mid;
    private String terminalSerial;
    private String countryCode;
    private String currencyCode;
    private String totalTransactionAmount;
    private String applicationVersion;
    private String applicationPrimaryAccountNumber;
    private String transactionType;
    /**
     * Card data fields are carried as given; this class neither encrypts nor checks them.
     */
    private String chdEncryptionType;
    private String chdEncryptionData;
    private String chdksn;
    private String initializationVector;
}
