/*
 * Plain Lombok bean of what a transaction start needs: type, amount, currency, limits and timeouts
 * as Strings, plus boolean switches for entry modes, DCC, VAT and address checks.
 */
package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Parameters of a transaction start shared by the logic, wrapper and driver layers.
 */
@Getter
@Setter
public class TransactionStartCommonParam {

    private String transactionType;
    private String totalTransactionAmount;
    private String transactionCurrencyCode;
    private String overAllContactLessTxnLimit;
    private String defaultCountry;
    /**
     * Timeouts are Strings with no range check here.
     */
    private String cardInactivityTimeOut;
    private String pinVerificationTimeOut;
    private String applicationVersion;
    /**
     * Each boolean defaults to false when no setter is called.
     */
    private boolean pemContactOnly;
    private boolean cnpIndicator;
    private boolean keyedIndicator;
    private boolean contactlessMode;
    private boolean onlinePinSupported;
    private boolean doNotDisplayAmount;
    private boolean swipeFallBackNotAllowed;
    private boolean scaCtlsIndicator;
    private boolean dccTransaction;
    private boolean vatTransaction;
    private boolean dccConfirmationOnDevice;
    private boolean applyAvsRules;
    private boolean avsDetailsMandatory;
    private boolean addressInputRequired;
    private boolean zipCodeInputRequired;
    private boolean eitherAddressOrZipCodeRequired;
}
