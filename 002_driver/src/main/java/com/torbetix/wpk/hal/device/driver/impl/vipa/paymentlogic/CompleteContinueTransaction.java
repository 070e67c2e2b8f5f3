/*
 * Sends a continue-transaction request to the PED and sets the final approve or decline result.
 * performSecondGenAc picks the contactless or the contact path. Each path builds a request with
 * VipaPaymentLogicCommands, sends it with a 5000 ms timeout and parses the reply, and
 * VipaResponseHandler maps the reply into the shared result object; a separate step then sets
 * txnResult. The contact decision comes from the mapped terminal verification result and response
 * template, while the contactless decision comes only from the caller's authorisation decision.
 * The result object and the last parsed tag map are instance fields reused across calls.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TransactionResult;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverResult;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

public class CompleteContinueTransaction {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompleteContinueTransaction.class);

    private final VipaCommands vipaCommands;
    private final PedConnection pedConnection;
    /**
     * Created once in the constructor, passed to the mapper on each exchange and returned by
     * performSecondGenAc, so every call on this object works on the same instance.
     */
    private SecondGenAcDriverResult secondGenAcDriverResult;
    private final VipaPaymentLogicCommands vipaPaymentLogicCommands;
    private final VipaResponseParser vipaResponseParser;
    private Map<String, String> responseParser;
    private final VipaResponseHandler vipaResponseHandler;

    public CompleteContinueTransaction(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
        secondGenAcDriverResult = new SecondGenAcDriverResult();
        vipaPaymentLogicCommands = new VipaPaymentLogicCommands();
        vipaResponseParser = new VipaResponseParser();
        vipaResponseHandler = new VipaResponseHandler();
        vipaCommands = new VipaCommands(pedConnection);
    }

    /**
     * The decision step always runs, even when no reply arrived and the mapper was skipped, so
     * txnResult is set on every return.
     */
    public SecondGenAcDriverResult performSecondGenAc(SecondGenAcDriverParam secondGenDriverParam) {
        if (secondGenDriverParam.isContactlessMode()) {
            secondGenAcDriverResult = performCtlsSecondGenAc(secondGenDriverParam);
            secondGenAcDriverResult = processContactlessSecondGenAcResult(secondGenDriverParam,
                    secondGenAcDriverResult);
        } else {
            secondGenAcDriverResult = performContactSecondGenAc(secondGenDriverParam);
            secondGenAcDriverResult = processSecondGenAcResult(secondGenAcDriverResult);
        }
        return secondGenAcDriverResult;
    }

    /**
     * A null terminal verification result gives DECLINED. Otherwise a template equal to "E5" gives
     * DECLINED and any other template, null and empty included, gives APPROVED; for example, a
     * present result with template "77" is approved.
     */
    private SecondGenAcDriverResult processSecondGenAcResult(SecondGenAcDriverResult secondGenAcDriverResult) {
        String terminalVerificationResult = secondGenAcDriverResult.getTerminalVerificationResult();
        LOGGER.info("PRINT_FIELD", () -> "terminalVerificationResult", () -> terminalVerificationResult);

        String template = secondGenAcDriverResult.getResponseTemplate();
        LOGGER.info("PRINT_FIELD", () -> "template", () -> template);

        if (terminalVerificationResult == null) {
            secondGenAcDriverResult.setTxnResult(TransactionResult.DECLINED);
        } else {
            if (template == null || "".equals(template) || !template.equals("E5")) {
                secondGenAcDriverResult.setTxnResult(TransactionResult.APPROVED);
            } else {
                secondGenAcDriverResult.setTxnResult(TransactionResult.DECLINED);

            }

        }
        return secondGenAcDriverResult;
    }

    /**
     * Ignores the PED reply: authorisation decision 1 gives APPROVED, and any other value, such as
     * 0 or 2, gives DECLINED.
     */
    private SecondGenAcDriverResult processContactlessSecondGenAcResult(SecondGenAcDriverParam secondGenDriverParam,
                                                                        SecondGenAcDriverResult secondGenAcDriverResult) {
        final int authDecision = secondGenDriverParam.getAuthorisationDecision();
        LOGGER.info("PRINT_FIELD", () -> "AuthorisationDecision()", () -> authDecision);

        if (secondGenDriverParam.getAuthorisationDecision() == 1) {
            secondGenAcDriverResult.setTxnResult(TransactionResult.APPROVED);
        } else {
            secondGenAcDriverResult.setTxnResult(TransactionResult.DECLINED);
        }

        final TransactionResult result = secondGenAcDriverResult.getTxnResult();
        LOGGER.info("PRINT_FIELD", () -> "Txn Result :: ", () -> result);
        return secondGenAcDriverResult;

    }

    private SecondGenAcDriverResult performContactSecondGenAc(SecondGenAcDriverParam secondGenDriverParam) {
        byte[] secondGenAcRequest = vipaPaymentLogicCommands.prepareSecondGenAcRequest(secondGenDriverParam);
        LOGGER.info("CMD_REQ", () -> "Continue Transaction", () -> Hex.toString(secondGenAcRequest));

        // A null or empty reply skips parsing and mapping, so the result object is returned as it
        // stood before the call.
        byte[] secondGenAcresponse = pedConnection.sendRecieve(5000L, secondGenAcRequest, "", true);
        if (secondGenAcresponse != null && secondGenAcresponse.length != 0) {
            LOGGER.info("CMD_RES", () -> "Continue Transaction", () -> Hex.toString(secondGenAcresponse));
            responseParser = vipaResponseParser.parseResponse(secondGenAcresponse);
            secondGenAcDriverResult = vipaResponseHandler.mapSecondGenDataToObject(responseParser,
                    secondGenAcDriverResult);
            // On this card-removed error the readers are turned off, the error code is replaced
            // with ERROR_NO_CARD_IN_SLOT and the successful-response code is cleared to null.
            if (isCardRemovedError(secondGenAcDriverResult)) {
                LOGGER.info("CARD_REMOVED");
                vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
                secondGenAcDriverResult.setErrorCode(ResponseCodes.ERROR_NO_CARD_IN_SLOT);
                secondGenAcDriverResult.setSuccessfulResponse(null);
            }
        }

        return secondGenAcDriverResult;
    }

    private SecondGenAcDriverResult performCtlsSecondGenAc(SecondGenAcDriverParam secondGenDriverParam) {
        byte[] hostContinueTransactionReq = vipaPaymentLogicCommands
                .prepareCtlsHostContinueTransaction(secondGenDriverParam);
        LOGGER.info("CMD_REQ", () -> "Continue ctls Transaction", () -> Hex.toString(hostContinueTransactionReq));
        byte[] response = pedConnection.sendRecieve(5000L, hostContinueTransactionReq, "", true);
        if ((response != null) && (response.length != 0)) {
            responseParser = vipaResponseParser.parseResponse(response);
            LOGGER.info("CMD_RES", () -> "Continue ctls Transaction", () -> Hex.toString(response));
            secondGenAcDriverResult = vipaResponseHandler.mapSecondGenDataToObject(responseParser,
                    secondGenAcDriverResult);
            // Only after a SUCCESS code is one more message read, for up to 500 ms. It is logged
            // but not parsed, so it does not change the result.
            if (secondGenAcDriverResult.getSuccessfulResponse() == ResponseCodes.SUCCESS) {
                byte[] res2 = pedConnection.receive(500L);
                LOGGER.info("CMD_RES", () -> "Continue ctls Unsolicited", () -> Hex.toString(res2));
            }

        }
        return secondGenAcDriverResult;
    }

    /**
     * True only when the mapped error response is exactly "9F23"; null or any other value gives
     * false.
     */
    private boolean isCardRemovedError(SecondGenAcDriverResult secondGenAcDriverResult) {
        String cardRemoveError = secondGenAcDriverResult.getErrorResponse();
        if (cardRemoveError != null && cardRemoveError.equals("9F23")) {
            return true;
        }
        return false;
    }

}
