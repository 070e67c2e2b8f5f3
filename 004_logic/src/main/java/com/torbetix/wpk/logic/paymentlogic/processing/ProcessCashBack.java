package com.torbetix.wpk.logic.paymentlogic.processing;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.CashBackRequestParameter;
import com.torbetix.wpk.common.objects.CashBackResponse;
import com.torbetix.wpk.common.objects.EmvConfiguration;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpk.hal.device.wrapper.HalWrapper;
import com.torbetix.wpk.hal.device.wrapper.objects.TransactionStartWrapperResult;
import com.torbetix.wpk.logic.helpercmd.impl.HelperCommandsImpl;
import com.torbetix.wpk.logic.paymentlogic.objects.TransactionStartParam;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

/**
 * Adds a cardholder-chosen cash-back amount to the transaction total when both the terminal
 * configuration and the card allow it.
 */
public class ProcessCashBack {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCashBack.class);
    private final EmvConfiguration emvConfiguration;

    public ProcessCashBack(EmvConfiguration emvConfiguration) {
        this.emvConfiguration = emvConfiguration;
    }

    /**
     * This method will add cash back amount into transaction amount and stores the entered cash back amount into wrapper result
     *
     * @param transactionStartParam param need for transaction start
     * @param wrapperResult         Result after check card
     * @param messageCallback       Interface used to communicate with calling application.
     * @param helperCommandsImpl    Class to provide additional helper methods.
     * @param halWrapper            Class to provide an interface using Hal native library
     * @return wrapper result after zero check and update amount with cash back
     */
    public TransactionStartWrapperResult processCashBackTransaction(final TransactionStartParam transactionStartParam,
                                                                     final TransactionStartWrapperResult wrapperResult, final MessageCallback messageCallback, final HelperCommandsImpl helperCommandsImpl,
                                                                     final HalWrapper halWrapper) {
        // Both stay null when there is no configuration or no DF0A entry, and then no cash back is
        // offered.
        KernelTlv cashBackEmvTag = null;        //CashBack
        String cashBackAllowedByTerminal = null;        //CashBack
        //cash back feature support case
        if (emvConfiguration != null) {
            cashBackEmvTag = emvConfiguration.getKernelTlv().get("DF0A");
            if (cashBackEmvTag != null) {
                cashBackAllowedByTerminal = Hex.toString(cashBackEmvTag.getValue());
            }
            // Only the exact hex string "0302" enables cash back; any other value, or a missing
            // tag, skips the offer entirely.
            if (cashBackAllowedByTerminal != null && cashBackAllowedByTerminal.equals("0302")) {
                String applicationIdentifier = wrapperResult.getApplicationIdentifier();
                boolean isCashBackEnableCard = false;
                //Check card property is available on the card or not
                if(null != wrapperResult.getCashBackIndicator() && null != applicationIdentifier
                        && !applicationIdentifier.equals("")
                        && !applicationIdentifier.startsWith("A000000065")){
                    isCashBackEnableCard = halWrapper.isCashBackEnableCard(wrapperResult.getCashBackIndicator());
                }
                if (isCashBackEnableCard) {
                    //CashBack
                    final CashBackRequestParameter cashBackRequestParameter = new CashBackRequestParameter();
                    cashBackRequestParameter.setPrimaryAccountNumber(wrapperResult.getApplicationPrimaryAccountNumber());
                    //CashBack
                    final CashBackResponse cashBackResponse = messageCallback.getCashBackResponse(MessageCallback.MsgType.CASH_BACK_MSG,cashBackRequestParameter);

                    // A declined offer, a null response or a null amount leaves the wrapper result
                    // unchanged.
                    if (cashBackResponse != null && cashBackResponse.isCashBackOfferAccepted() && cashBackResponse.getCashBackAmount() != null) {
                        // Throws NumberFormatException if the amount isn't a plain integer string;
                        // zero or negative amounts are ignored below.
                        final int cashBackAmount = Integer.parseInt(cashBackResponse.getCashBackAmount());
                        if (cashBackAmount > 0) {
                            // Amounts are whole minor units, e.g. a total of "1000" plus cash back
                            // "500" gives "1500". The int sum can overflow on very large values.
                            final int amount = Integer.parseInt(wrapperResult.getTotalTransactionAmount());
                            final int totalAmount = amount + cashBackAmount;
                            final String totalTransactionAmount = String.valueOf(totalAmount);
                            wrapperResult.setTotalTransactionAmount(totalTransactionAmount);
                            // The cash-back part is kept separately here, while the total above
                            // already includes it.
                            wrapperResult.setAmountOtherNumeric(cashBackResponse.getCashBackAmount());
                            wrapperResult.setCashBackOfferAccepted(true);
                        }
                    }
                }
            }
        }
        return  wrapperResult;
    }

}
