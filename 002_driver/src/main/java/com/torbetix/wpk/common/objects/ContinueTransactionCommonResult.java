/*
 * Plain Lombok bean of card data after the second generate AC; every EMV value is a String, and
 * the outcome is split over two ResponseCodes fields, one for success and one for the error.
 */
package com.torbetix.wpk.common.objects;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;

import lombok.Getter;
import lombok.Setter;

/**
 * Card data after the second generate AC, shared by the logic, wrapper and driver layers.
 */
@Getter
@Setter
public class ContinueTransactionCommonResult {

    /**
     * No format or length check happens here, so any parsing of these Strings falls to the layers
     * that fill or read them.
     */
    private String applicationCryptogram;
    private String cryptoInfoData;
    private String issuerApplicationData;
    private String unpredictableNumber;
    private String applicationTransactionCounter;
    private String issuerActionCodeDefault;
    private String issuerActionCodeDenial;
    private String issuerActionCodeOnline;
    private String cardTransactionQualifier;
    private String transactionStatusInformation;
    private String visaCtlsOfflineAvailableSpendingAmount;
    private String terminalCapability;
    private String terminalType;
    private String terminalVerificationResult;
    private String cardHolderVerificationMethodResult;
    private String posEntryMode;
    private String transactionType;
    private String authResponseCode;
    private String terminalFloorLimit;
    private String formFactorIndicator;
    private String customerExclusiveData;
    private ResponseCodes successfulResponse;
    private ResponseCodes errorCode;
}
