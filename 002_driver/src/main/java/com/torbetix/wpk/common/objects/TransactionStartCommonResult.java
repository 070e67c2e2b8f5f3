/*
 * Plain Lombok bean gathering card and transaction data read at a transaction start: EMV values as
 * Strings, PIN and encryption results, keyed and address entries, and enums for outcome, payment
 * mode, fallback and Luhn check.
 */
package com.torbetix.wpk.common.objects;

import com.torbetix.wpk.common.wpkenum.LuhnCheckResult;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TerminalDecision;
import com.torbetix.wpk.common.wpkenum.TransactionPaymentMode;
import com.torbetix.wpk.common.wpkenum.TransactionProcessedStatus;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Card and transaction data read at the start of a transaction, shared by the logic, wrapper and driver layers.
 */
@Getter
@Setter
public class TransactionStartCommonResult {

    /**
     * Status fields come first; all are Strings, so a value may be null or empty, and nothing here
     * parses them.
     */
    private String posEntryMode;
    private String responseTemplate;
    private String responseStatus;
    private String transactionStatus;
    private String transactionStatusinformation;
    private String transactionStatusMessage;
    private String transactionType;
    private String totalTransactionAmount;
    private String amountOtherNumeric;
    private String transactionCurrencyCode;
    /**
     * Card identity and track data; the encrypted form of the card number sits further down in its
     * own fields.
     */
    private String applicationPrimaryAccountNumber;
    private String panSequenceNumber;
    private String track2Data;
    private String track1DiscretionaryData;
    private String serviceCode;
    private String applicationExpiryDate;
    private String applicationEffectiveDate;
    private String applicationLabel;
    private String applicationPreferredName;
    private String applicationIdentifier;
    private String dedicatedFileName;
    private String applicationInterchangeProfile;
    private String applicationVersionNumberIcc;
    private String applicationTransactionCounter;
    /**
     * Cryptogram, issuer and terminal EMV values, each held as the String the producing layer
     * gives.
     */
    private String applicationCrptogram;
    private String cryptogramInformationData;
    private String applicationUsageControl;
    private String issuerApplicationData;
    private String issuerCountryCode;
    private String issuerCodeTableIndex;
    private String issuerActionCodeDefault;
    private String issuerActionCodeDenial;
    private String issuerActionCodeOnline;
    private String cardIssuerCode;
    private String terminalVerificationResult;
    private String terminalCapability;
    private String terminalType;
    private String terminalFloorLimit;
    private String terminalTransactionQualifier;
    private String unpredictableNumber;
    private String cardHolderVerificationMethodResult;
    private String cardHolderVerificationMethodList;
    private String cardHolderVerificationComplete;
    private String cardTransactionQualifier;
    private String formFactorIndicator;
    private String customerExclusiveData;
    private String visaCtlsOfflineAvailableSpendingAmount;
    private String outcomeParameterSet;
    private String kernelId;
    private String amexDrlCardIndex;
    private String panTemplateTags;
    private String cardStatusInformation;
    /**
     * Device status and timeout values, with a separate timeout field for contactless reading.
     */
    private String keyboardStatus;
    private String timeOutStatus;
    private String timeOutStatusCtls;
    /**
     * PIN results as Strings; onlinePin further down is a separate boolean flag.
     */
    private String pinRetryCount;
    private String pinResult;
    private String pinBlock;
    private String onlinePinKsn;
    private String cashBackIndicator;
    /**
     * Card data encryption values, then the encrypted card number with its own ksn, IV and status
     * fields.
     */
    private String chdEncryptionType;
    private String chdEncryptionData;
    private String chdksn;
    private String initializationVector;
    private String encryptionStatus;
    private String encryptedPan;
    private String encryptedPanKsn;
    private String encryptedPanIv;
    private String encryptedPanEncryptionStatus;
    /**
     * Values keyed in by hand, plus address and zip code for address checks.
     */
    private String keyedPrimaryAccountNumber;
    private String keyedExpiryDate;
    private String keyedCvv;
    private String address;
    private String zipCode;
    /**
     * These booleans default to false when the producer leaves them unset.
     */
    private boolean contactlessMode;
    private boolean onlinePin;
    private boolean cashBackOfferAccepted;
    private boolean dccOfferAccepted;
    private boolean domesticAidSelected;
    /**
     * The outcome is held in two ResponseCodes fields, one for success and one for the error; both
     * stay null until set.
     */
    private ResponseCodes successfulResponse;
    private ResponseCodes errorCode;
    private TerminalDecision terminalDecision;
    private TransactionPaymentMode transactionPaymentMode;
    private TransactionProcessedStatus transactionProcessedStatus;
    private LuhnCheckResult luhnCheckResult;
    /**
     * Applications offered to the cardholder as String pairs; the map is null until a setter
     * supplies one.
     */
    private Map<String, String> availableApplications;
}
