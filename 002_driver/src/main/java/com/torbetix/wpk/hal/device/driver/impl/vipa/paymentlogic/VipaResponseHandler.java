/*
 * Copies the fields of a parsed device response, held as a map from tag name to value string, onto
 * driver result objects. Two paths exist: one fills a transaction-start result and the other fills
 * a second-generate-AC result. Each path walks every map entry, drops values that fail
 * Hex.isValueCorrect, and hands the rest to a switch that calls one setter per known tag. Tags the
 * switch does not list are ignored. The caller's result object is changed in place and also
 * returned. Where several tags write the same field, the entry the map yields last decides the
 * outcome.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.LuhnCheckResult;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps no per-call state, only a static logger, so one instance can serve many responses as long
 * as each call gets its own result object.
 */
public class VipaResponseHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VipaResponseHandler.class);

    /**
     * Loops over the map once and returns the same result object it was given, so fields that no
     * entry sets keep whatever the caller put there. The raw byte array is not read here; only the
     * already parsed map drives the mapping.
     */
    public TransactionStartDriverResult mapTransactionDataToObject(Map<String, String> responseParser, byte[] response, TransactionStartDriverResult cardDataReaderResult) {
        for (Map.Entry<String, String> entry : responseParser.entrySet()) {
            // An entry whose value fails this check is skipped completely: it is neither logged
            // nor mapped, and the matching field keeps its earlier value.
            if (Hex.isValueCorrect(entry.getValue())) {
                // values may carry card data (PAN, CVV, PIN block), so they are masked in the log
                LOGGER.debug("TLV_MSG", new Supplier[]{() -> entry.getKey(), () -> "****"});
                // The map's iteration order becomes the order of setter calls, which matters for
                // the tags below that share a field or clear one another.
                setResponeParameters(cardDataReaderResult, entry.getKey(), entry.getValue());
            }
        }
        return cardDataReaderResult;
    }

    /**
     * Matches the tag as an exact, case-sensitive string. A tag spelled in lower case or with
     * extra characters lands in default and changes nothing. The returned object is always the one
     * passed in.
     */
    private TransactionStartDriverResult setResponeParameters(TransactionStartDriverResult cardDataReaderResult, String tag, String tagValue) {
        switch (tag) {
            case "50":
                // StringUtils.isNotBlank is false for null, empty and whitespace-only values, so
                // those reach the label setter unchanged, without a hex conversion.
                if (StringUtils.isNotBlank(tagValue) && !tagValue.contains(";")) { // does not convert if the data contains semicolon (;)
                    tagValue = Hex.hexToString(tagValue);
                }
                cardDataReaderResult.setApplicationLabel(tagValue);
                break;
            case "5F22":
                // Null or empty values skip both checks and are stored as they are. Otherwise the
                // value is wrapped so that it starts with "3B" and ends with "3F", adding each
                // only if it is absent. For example, "1234" becomes "3B12343F", "3B1234" becomes
                // "3B12343F", and "3B12343F" is left as it is.
                if (tagValue != null && !tagValue.equals("")) {
                    if (!tagValue.startsWith("3B")) {
                        tagValue = "3B" + tagValue;
                    }
                    if (!tagValue.endsWith("3F")) {
                        tagValue = tagValue + "3F";
                    }
                }
                // Tags 5F22, 57 and DFDB06 all write track 2 data, so when a response carries more
                // than one of them, the one iterated last overwrites the others. Only 5F22 gets
                // the prefix and suffix treatment.
                cardDataReaderResult.setTrack2Data(tagValue);
                break;
            case "57":
                cardDataReaderResult.setTrack2Data(tagValue);
                break;
            case "DFDB06":
                cardDataReaderResult.setTrack2Data(tagValue);
                break;
            case "5A":
                cardDataReaderResult.setApplicationPrimaryAccountNumber(tagValue);
                break;
            // The value of this entry is ignored; its presence alone marks the result as
            // successful.
            case "RESPONSETAG":
                cardDataReaderResult.setSuccessfulResponse(ResponseCodes.SUCCESS);
                break;
            case "RESPONSETEMPLATE":
                cardDataReaderResult.setResponseTemplate(tagValue);
                break;
            case "5F24":
                cardDataReaderResult.setApplicationExpiryDate(tagValue);
                break;
            case "5F25":
                cardDataReaderResult.setApplicationEffectiveDate(tagValue);
                break;
            // Stores the error text and clears the success flag. If a RESPONSETAG entry is
            // iterated after this one, success is set again, so the final flag depends on the
            // map's order.
            case "ERRORCODE":
                cardDataReaderResult.setErrorResponse(tagValue);
                cardDataReaderResult.setSuccessfulResponse(null);
                break;
            case "48":
                cardDataReaderResult.setCardStatusInformation(tagValue);
                break;
            case "95":
                cardDataReaderResult.setTerminalVerificationResult(tagValue);
                break;
            case "9B":
                cardDataReaderResult.setTransactionStatusinformation(tagValue);
                break;
            case "9C":
                cardDataReaderResult.setTransactionType(tagValue);
                break;
            case "5F28":
                cardDataReaderResult.setIssuerCountryCode(tagValue);
                break;
            // Tags 9F08 and 9F09 both go to the same setter, so the one processed later is the
            // value that remains.
            case "9F08":
                cardDataReaderResult.setApplicationVersionNumberIcc(tagValue);
                break;
            case "9F09":
                cardDataReaderResult.setApplicationVersionNumberIcc(tagValue);
                break;
            case "9F10":
                cardDataReaderResult.setIssuerApplicationData(tagValue);
                break;
            case "DF30":
                cardDataReaderResult.setTimeOutStatusCtls(tagValue);
                break;
            case "DFDF30":
                cardDataReaderResult.setTimeOutStatus(tagValue);
                break;
            case "9F39":
                cardDataReaderResult.setPosEntryMode(tagValue);
                break;
            case "C3":
                cardDataReaderResult.setTransactionStatus(tagValue);
                break;
            case "C4":
                cardDataReaderResult.setTransactionStatusMessage(tagValue);
                break;
            case "C5":
                cardDataReaderResult.setPinRetryCount(tagValue);
                break;
            case "C1":
                cardDataReaderResult.setCashBackIndicator(tagValue);
                break;
            case "9F1B":
                cardDataReaderResult.setTerminalFloorLimit(tagValue);
                break;
            case "9F37":
                cardDataReaderResult.setUnpredictableNumber(tagValue);
                break;
            case "5F34":
                cardDataReaderResult.setPanSequenceNumber(tagValue);
                break;
            case "9F34":
                cardDataReaderResult.setCardHolderVerificationMethodResult(tagValue);
                break;
            case "8E":
                cardDataReaderResult.setCardHolderVerificationMethodList(tagValue);
                break;
            case "DFDF28":
                cardDataReaderResult.setCardHolderVerificationComplete(tagValue);
                break;
            // Tags 9F06 and 4F share the application identifier field; the later entry wins.
            case "9F06":
                cardDataReaderResult.setApplicationIdentifier(tagValue);
                break;
            case "4F":
                cardDataReaderResult.setApplicationIdentifier(tagValue);
                break;
            case "82":
                cardDataReaderResult.setApplicationInterchangeProfile(tagValue);
                break;
            case "84":
                cardDataReaderResult.setDedicatedFileName(tagValue);
                break;
            case "9F6E":
                cardDataReaderResult.setFormFactorIndicator(tagValue);
                break;
            // Tags DFDF10 to DFDF16 are stored exactly as received; this class does no decryption
            // or parsing of them.
            case "DFDF10":
                cardDataReaderResult.setChdEncryptionData(tagValue);
                break;
            case "DFDF11":
                cardDataReaderResult.setChdksn(tagValue);
                break;
            case "DFDF12":
                cardDataReaderResult.setInitializationVector(tagValue);
                break;
            case "DFDF13":
                cardDataReaderResult.setEncryptedPan(tagValue);
                break;
            case "DFDF14":
                cardDataReaderResult.setEncryptedPanKsn(tagValue);
                break;
            case "DFDF15":
                cardDataReaderResult.setEncryptedPanIv(tagValue);
                break;
            case "DFDF16":
                cardDataReaderResult.setEncryptedPanEncryptionStatus(tagValue);
                break;
            case "DFDB03":
                cardDataReaderResult.setKeyedExpiryDate(tagValue);
                break;
            // The keyed PAN, expiry and CVV from the DFDB tags are stored without the Luhn or
            // format checks that tags DFDF05 and DFDF20 report.
            case "DFDB01":
                cardDataReaderResult.setKeyedPrimaryAccountNumber(tagValue);
                break;
            case "DFDB02":
                cardDataReaderResult.setKeyedCvv(tagValue);
                break;
            case "9F5D":
                cardDataReaderResult.setVisaCtlsOfflineAvailableSpendingAmount(tagValue);
                break;
            case "9F6C":
                cardDataReaderResult.setCardTransactionQualifier(tagValue);
                break;
            case "DFDB0F":
                cardDataReaderResult.setEncryptionStatus(tagValue);
                break;
            case "9F33":
                cardDataReaderResult.setTerminalCapability(tagValue);
                break;
            case "9F7C":
                cardDataReaderResult.setCustomerExclusiveData(tagValue);
                break;
            case "9F35":
                cardDataReaderResult.setTerminalType(tagValue);
                break;
            case "5F30":
                cardDataReaderResult.setServiceCode(tagValue);
                break;
            case "DFED03":
                cardDataReaderResult.setOnlinePinKsn(tagValue);
                break;
            case "9F66":
                cardDataReaderResult.setTerminalTransactionQualifier(tagValue);
                break;
            // The PIN block is stored as received. The map-level log in mapTransactionDataToObject
            // masks it together with every other value.
            case "DFED6C":
                cardDataReaderResult.setPinBlock(tagValue);
                break;
            case "FF7E":
                cardDataReaderResult.setPanTemplateTags(tagValue);
                break;
            case "DF8129":
                cardDataReaderResult.setOutcomeParameterSet(tagValue);
                break;
            case "9F36":
                cardDataReaderResult.setApplicationTransactionCounter(tagValue);
                break;
            case "9F12":
                // Unlike tag 50, this conversion is always attempted, with no check for blank
                // values or semicolons.
                cardDataReaderResult.setApplicationPreferredName(Hex.hexToString(tagValue));
                break;
            case "DFA205":
                cardDataReaderResult.setKeyboardStatus(tagValue);
                break;
            case "DFA20A":
                cardDataReaderResult.setPinResult(tagValue);
                break;
            case "9F26":
                cardDataReaderResult.setApplicationCrptogram(tagValue);
                break;
            case "9F27":
                cardDataReaderResult.setCryptogramInformationData(tagValue);
                break;
            case "9F11":
                cardDataReaderResult.setIssuerCodeTableIndex(tagValue);
                break;
            case "9F07":
                cardDataReaderResult.setApplicationUsageControl(tagValue);
                break;
            case "9F0D":
                cardDataReaderResult.setIssuerActionCodeDefault(tagValue);
                break;
            case "9F0E":
                cardDataReaderResult.setIssuerActionCodeDenial(tagValue);
                break;
            case "9F0F":
                cardDataReaderResult.setIssuerActionCodeOnline(tagValue);
                break;
            case "DFD003":
                cardDataReaderResult.setKernelId(tagValue);
                break;
            case "9F1F":
                cardDataReaderResult.setTrack1DiscretionaryData(tagValue);
                break;
            case "9F70":
                cardDataReaderResult.setAmexDrlCardIndex(tagValue);
                break;

            // The result is success only when the value's last two characters are "00". For
            // example, "0100" gives success, while "0001", null or "0" gives failure. Nothing else
            // in the value is examined.
            case "DFDF05":
                if(tagValue!=null && tagValue.endsWith("00")) {
                    cardDataReaderResult.setLuhnCheckResult(LuhnCheckResult.LUHN_CHECK_SUCCESS);

                }else {
                    cardDataReaderResult.setLuhnCheckResult(LuhnCheckResult.LUHN_CHECK_FAILURE);
                }
                break;
            // Uses the same rule and writes the same Luhn field as DFDF05, so when both tags are
            // present, the one iterated last decides the result.
            case "DFDF20":
                if(tagValue!=null && tagValue.endsWith("00")) {
                    cardDataReaderResult.setLuhnCheckResult(LuhnCheckResult.LUHN_CHECK_SUCCESS);
                }else {
                    cardDataReaderResult.setLuhnCheckResult(LuhnCheckResult.LUHN_CHECK_FAILURE);
                }
                break;
			// Unlisted tags, including RESPONSETAG-like names in a different case, fall through
			// here with no effect and no log entry.
			default:
		}
        return cardDataReaderResult;
    }

    /**
     * Follows the same loop and filter as mapTransactionDataToObject, but writes to a
     * second-generate-AC result object. The object passed in is updated and returned.
     */
    public SecondGenAcDriverResult mapSecondGenDataToObject(Map<String, String> responseParser, SecondGenAcDriverResult secondGenDriverResult) {
        for (Map.Entry<String, String> entry : responseParser.entrySet()) {
            // Values that fail the hex check are skipped, which leaves the matching field on the
            // result object unchanged.
            if (Hex.isValueCorrect(entry.getValue())) {
                LOGGER.debug("TLV_MSG", new Supplier[]{() -> entry.getKey(), () -> entry.getValue()});
                setSecondGenResponeParameters(secondGenDriverResult, entry.getKey(), entry.getValue());
            }
        }
        return secondGenDriverResult;

    }

    /**
     * Handles a smaller tag set than the transaction-start switch and converts no values; each one
     * is stored as received. There is no ERRORCODE case, so the success flag is only ever set
     * here, never cleared.
     */
    private SecondGenAcDriverResult setSecondGenResponeParameters(SecondGenAcDriverResult secondGenDriverResult, String tag, String tagValue) {
        switch (tag) {
            case "RESPONSETEMPLATE":
                secondGenDriverResult.setResponseTemplate(tagValue);
                break;
            // As on the transaction-start path, the entry's value is ignored; the tag's presence
            // alone sets SUCCESS.
            case "RESPONSETAG":
                secondGenDriverResult.setSuccessfulResponse(ResponseCodes.SUCCESS);
                break;
            case "9F26":
                secondGenDriverResult.setApplicationCryptogram(tagValue);
                break;
            case "9F27":
                secondGenDriverResult.setCryptoInfoData(tagValue);
                break;
            case "9F10":
                secondGenDriverResult.setIssuerApplicationData(tagValue);
                break;
            case "9F37":
                secondGenDriverResult.setUnpredictableNumber(tagValue);
                break;
            case "9F36":
                secondGenDriverResult.setApplicationTransactionCounter(tagValue);
                break;
            case "9F0D":
                secondGenDriverResult.setIssuerActionCodeDefault(tagValue);
                break;
            case "9F0E":
                secondGenDriverResult.setIssuerActionCodeDenial(tagValue);
                break;
            case "9F0F":
                secondGenDriverResult.setIssuerActionCodeOnline(tagValue);
                break;
            case "9F6C":
                secondGenDriverResult.setCardTransactionQualifier(tagValue);
                break;
            case "9B":
                secondGenDriverResult.setTransactionStatusInformation(tagValue);
                break;
            case "9F5D":
                secondGenDriverResult.setVisaCtlsOfflineAvailableSpendingAmount(tagValue);
                break;
            case "9F33":
                secondGenDriverResult.setTerminalCapability(tagValue);
                break;
            case "9F35":
                secondGenDriverResult.setTerminalType(tagValue);
                break;
            case "95":
                secondGenDriverResult.setTerminalVerificationResult(tagValue);
                break;
            case "9F34":
                secondGenDriverResult.setCardHolderVerificationMethodResult(tagValue);
                break;
            case "9F39":
                secondGenDriverResult.setPosEntryMode(tagValue);
                break;
            case "9C":
                secondGenDriverResult.setTransactionType(tagValue);
                break;
            // Tag 8A appears only on this path; the transaction-start switch ignores it.
            case "8A":
                secondGenDriverResult.setAuthResponseCode(tagValue);
                break;
            case "9F1B":
                secondGenDriverResult.setTerminalFloorLimit(tagValue);
                break;
            case "9F6E":
                secondGenDriverResult.setFormFactorIndicator(tagValue);
                break;
            case "9F7C":
                secondGenDriverResult.setCustomerExclusiveData(tagValue);
                break;
			// Any tag not listed above is dropped silently, so a new tag needs its own case here
			// before its value reaches the result.
			default:
		}
        return secondGenDriverResult;
    }
}
