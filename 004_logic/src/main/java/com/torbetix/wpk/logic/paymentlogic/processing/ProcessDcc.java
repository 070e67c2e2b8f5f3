package com.torbetix.wpk.logic.paymentlogic.processing;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.DccRequestParameter;
import com.torbetix.wpk.common.objects.DccResponse;
import com.torbetix.wpk.common.objects.DccResponseParameter;
import com.torbetix.wpk.common.objects.EmvConfiguration;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperResult;
import com.torbetix.wpk.logic.helpercmd.impl.HelperCommandsImpl;
import com.torbetix.wpk.logic.paymentlogic.objects.InitTransactionResult;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartParam;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Objects;

/**
 * Requests a DCC offer from the calling application and, if it is accepted, switches the
 * transaction to the offered currency and amount.
 */
public class ProcessDcc {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessDcc.class);
    private final EmvConfiguration emvConfiguration;

    public ProcessDcc(EmvConfiguration emvConfiguration) {
        this.emvConfiguration = emvConfiguration;
    }

    /**
     * This method will process DCC transaction and internally call DCC related Helper command methods
     *
     * @param transactionStartParam param need for transaction start
     * @param wrapperResult         Result after check card
     * @param messageCallback       Interface used to communicate with calling application.
     * @param helperCommandsImpl    Class to provide additional helper methods.
     * @param emvConfiguration      Emv parameter os terminal configuration.
     * @param initTransactionResult result of transaction init
     * @return wrapper result updated with DCC
     */
    public  TransactionStartWrapperResult processDccTransaction(final TransactionStartParam transactionStartParam, final TransactionStartWrapperResult wrapperResult, final MessageCallback messageCallback, final HelperCommandsImpl helperCommandsImpl, final EmvConfiguration emvConfiguration, final InitTransactionResult initTransactionResult) {

        //DCC
        final DccRequestParameter dccRequestParameter = setRequiredParametersForDcc(transactionStartParam, wrapperResult, helperCommandsImpl, emvConfiguration, initTransactionResult);
        //DCC
        DccResponse dccResponse = messageCallback.getDccOffer(dccRequestParameter);
        // The notification is sent even when the offer turns out to be null or unusable.
        messageCallback.sendNotification(WpkNotification.DCC_OFFER);
        // Without a response and both merchant and terminal IDs from configuration, the original
        // currency and amount are kept.
        if (null != dccResponse && null != dccRequestParameter.getMid() && null != dccRequestParameter.getTid()) {
            LOGGER.info("AMOUNT", () -> "Before DCC Conversion", wrapperResult::getTotalTransactionAmount);
            LOGGER.info("AMOUNT", () -> "After DCC Conversion", dccRequestParameter::getTotalTransactionAmount);
            LOGGER.info("PRINT_FIELD", () -> "DCC Currency after conversion", dccResponse::getDccCurrencyName);

            boolean issDccOfferAccepted = false;
            String totalAmount = "";
            //input on device

            if (transactionStartParam.isDccConfirmationOnDevice()) {
                DccResponseParameter dccResponseParameter = helperCommandsImpl.performDccOnDevice(dccResponse);
                if (Boolean.TRUE.equals(dccResponseParameter.isDccOfferAccepted())) {
                    issDccOfferAccepted = true;
                    totalAmount = dccResponseParameter.getTotalTransactionAmount();
                }
            } else {
                if (dccResponse.isIssDccOfferAccepted()) {
                    issDccOfferAccepted = true;
                    totalAmount = String.valueOf(dccResponse.getDccAmount());
                    if (totalAmount.contains(".")) {
                        // Fits the decimal part to the exponent length so removing the point gives
                        // minor units, e.g. 12.5 with exponent 2 becomes "12.50", then "1250".
                        int dataLengthAfterDecimal = totalAmount.substring(totalAmount.indexOf(".") + 1).length();
                        if (Objects.nonNull(dccResponse.getExponent())) {
                            // Parses the exponent's string form, so it must be a plain integer or
                            // this throws.
                            int exp = Integer.parseInt(dccResponse.getExponent().toString());
                            if (exp > dataLengthAfterDecimal) {
                                exp = exp - dataLengthAfterDecimal;
                                for (int i = 0; i < exp; i++) {
                                    totalAmount = totalAmount + "0";
                                }
                            } else if (exp < dataLengthAfterDecimal) {
                                totalAmount = totalAmount.substring(0, totalAmount.indexOf(".") + 1 + exp);
                            }
                        }
                    }
                }
            }
            if (issDccOfferAccepted) {
                // For currency code "0392" the amount is truncated to a whole number instead of
                // having its decimal point removed. Otherwise the padded string loses its point,
                // e.g. "12.50" gives "1250".
                String dccConvertedAmount = "0392".equals(dccResponse.getDccCurrencyCode()) ? String.valueOf((int) (dccResponse.getDccAmount())) : (totalAmount.indexOf('.') > -1 ? totalAmount.replace(".", "") : totalAmount);
                LOGGER.info("AMOUNT", () -> "Final DCC Converted", () -> dccConvertedAmount);
                wrapperResult.setTransactionCurrencyCode(dccResponse.getDccCurrencyCode());
                wrapperResult.setTotalTransactionAmount(dccConvertedAmount);
                wrapperResult.setDccOfferAccepted(true);
                // The exponent is copied only when present; otherwise the wrapper keeps its
                // previous exponent.
                if (Objects.nonNull(dccResponse.getExponent())) {
                    wrapperResult.setExponent(dccResponse.getExponent().toString());
                }
            }
        }

        return  wrapperResult;
    }

    /**
     * This method will add required parameter need for Dcc.
     *
     * @param transactionStartParam param need for transaction start
     * @param wrapperResult         Result after check card
     * @param helperCommandsImpl    Class to provide additional helper methods.
     * @param emvConfiguration      Emv parameter os terminal configuration.
     * @param initTransactionResult result of transaction init
     * @return dccRequest parameter
     */
    private DccRequestParameter setRequiredParametersForDcc(final TransactionStartParam transactionStartParam, final TransactionStartWrapperResult wrapperResult, final HelperCommandsImpl helperCommandsImpl, final EmvConfiguration emvConfiguration, final InitTransactionResult initTransactionResult) {

        // Terminal and merchant IDs, country and currency all come from kernel TLV configuration;
        // they are null if there is no configuration.
        DccRequestParameter dccRequestParameter = new DccRequestParameter();
        dccRequestParameter.setTid(getKernelTlvValue("9F1C"));
        dccRequestParameter.setMid(getKernelTlvValue("9F16"));
        dccRequestParameter.setTerminalSerial(initTransactionResult.getSerialNumber());
        dccRequestParameter.setCountryCode(getKernelTlvValue("9F1A"));
        dccRequestParameter.setCurrencyCode(getKernelTlvValue("5F2A"));
        dccRequestParameter.setTotalTransactionAmount(wrapperResult.getTotalTransactionAmount());
        dccRequestParameter.setApplicationVersion(transactionStartParam.getApplicationVersion());
        dccRequestParameter.setChdEncryptionType(wrapperResult.getChdEncryptionType());
        dccRequestParameter.setChdEncryptionData(wrapperResult.getChdEncryptionData());
        dccRequestParameter.setChdksn(wrapperResult.getChdksn());
        dccRequestParameter.setInitializationVector(wrapperResult.getInitializationVector());
        // Uses the card's application PAN when there is one, otherwise falls back to the keyed
        // PAN.
        if (Objects.nonNull(wrapperResult.getApplicationPrimaryAccountNumber())) {
            dccRequestParameter.setApplicationPrimaryAccountNumber(wrapperResult.getApplicationPrimaryAccountNumber());
        } else {
            dccRequestParameter.setApplicationPrimaryAccountNumber(wrapperResult.getKeyedPrimaryAccountNumber());
        }
        dccRequestParameter.setTransactionType(transactionStartParam.getTransactionType());

        return dccRequestParameter;
    }

    /**
     * This method will return value of kernel TLV tag which is passed as parameter.
     *
     * @param tag input parameter specifying kernel TLV tag.
     * @return return value of kernel TLV tag which is passed as parameter.
     */
    public String getKernelTlvValue(final String tag) {
        // Returns null when there is no configuration or for any tag other than the four handled
        // below.
        String value = null;
        KernelTlv checkEmvTag = null;
        if (emvConfiguration != null) {
            // If the configuration lacks one of the handled tags, checkEmvTag is null and null is
            // returned.
            checkEmvTag = emvConfiguration.getKernelTlv().get(tag);
            if (checkEmvTag == null) {
                return null;
            }
            switch (tag) {
                // The two ID tags are hex-decoded into text, while country and currency codes stay
                // as hex digit strings, e.g. bytes 08 26 give "0826".
                case "9F1C":
                    value = Hex.hexToString(Hex.toString(checkEmvTag.getValue()));
                    break;
                case "9F16":
                    value = Hex.hexToString(Hex.toString(checkEmvTag.getValue()));
                    break;
                case "9F1A":
                    value = Hex.toString(checkEmvTag.getValue());
                    break;
                case "5F2A":
                    value = Hex.toString(checkEmvTag.getValue());
                    break;
                default:
                    value = null;
            }
        }
        return value;
    }

}
