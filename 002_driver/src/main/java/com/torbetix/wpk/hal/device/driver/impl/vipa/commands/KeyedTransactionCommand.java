/*
 * Starts manual (keyed) card entry on the PED with command 14 and converts the reply into a
 * TransactionStartDriverResult. getKeyedTransactionDetails first notifies the callback whether
 * this is a CNP or a keyed entry, then builds a single frame. executeCommand sends that frame,
 * waits for the terminal, and maps the parsed reply through VipaResponseHandler. Afterwards a
 * cancel or timeout outcome can replace the mapped result with an error code.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TerminalDecision;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic.VipaResponseHandler;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

/**
 * Represents the Keyed Transaction Command
 * Command Name: Start Keyed Transaction
 * Command Code: 14
 *
 */
public class KeyedTransactionCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyedTransactionCommand.class);
    private final VipaResponseParser commandResponseParser;
    private final PedConnection pedConnection;

    public KeyedTransactionCommand(final PedConnection pedConnection) {
        this.pedConnection = pedConnection;
        this.commandResponseParser = new VipaResponseParser();
    }

    /**
     * Requests the terminal to go to manual entry Pan screen to wait for Manual entry transaction to complete
     * @param transactionStartDriverParam
     * @param messageCallback
     * @return TransactionStartDriverResult
     */
    public TransactionStartDriverResult getKeyedTransactionDetails(final TransactionStartDriverParam transactionStartDriverParam, final MessageCallback messageCallback) {

        if (transactionStartDriverParam.isCnpIndicator()) {
            messageCallback.sendNotification(WpkNotification.CNP_TRANSACTION);
        } else {
            messageCallback.sendNotification(WpkNotification.KEYED_TRANSACTION);
        }
        final byte[] commandBytes = prepareKeyedTransactionDetails(transactionStartDriverParam);

        return executeCommand(commandBytes);
    }

    /**
     * Create command for Keyed Transaction
     *
     * @param transactionStartDriverParam
     * @return byte[]
     */
    private byte[] prepareKeyedTransactionDetails(final TransactionStartDriverParam transactionStartDriverParam) {
        // P1 is 0B only when the transaction is CNP and CVV input is required, and 03 in every
        // other case. P2 is always 01.
        String cvvRequiredP1 = "0B";
        String cvvNotRequiredP1 = "03";
        String backLightOnP2 = "01";
        String commandP1 = cvvNotRequiredP1;

        if (transactionStartDriverParam.isCnpIndicator() && transactionStartDriverParam.isCvvInputRequired()) {
            commandP1 = cvvRequiredP1;
        }

        final StringBuilder stringBuilder = new StringBuilder();
        // The command has no data field, so the frame is only the header fields, the computed
        // length and the plain prologue, sent as one unchained frame with LRC.
        CommandPreparationUtility.addAdditionalFields(stringBuilder, "D2", "14", commandP1, backLightOnP2);
        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.appendPrologue(stringBuilder);

        return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(stringBuilder.toString()));
    }

    /**
     * Sends command and parses the response
     *
     * @param command
     * @return TransactionStartDriverResult
     */
    private TransactionStartDriverResult executeCommand(final byte[] command) {
        TransactionStartDriverResult startTransactionDriverResult = new TransactionStartDriverResult();
        final byte[] response;
        Map<String, String> parseResponseMap;
        String responseStatus;
        LOGGER.info("CMD_REQ", () -> "Manual PAN Entry", () -> Hex.toString(command));
        // The wait is 3 * 60 * 1000 = 180000 ms, which gives the cardholder three minutes to key
        // the card details.
        response = pedConnection.sendRecieve(3 * 60 * 1000L, command, "",
                true);

        if (response != null && response.length != 0) {
            LOGGER.info("CMD_RES", () -> "Manual PAN Entry", () -> Hex.toString(response));
            parseResponseMap = commandResponseParser.parseResponse(response);
            responseStatus = parseResponseMap.get("RESPONSETAG");
            final VipaResponseHandler responseHandler = new VipaResponseHandler();
            startTransactionDriverResult = responseHandler.mapTransactionDataToObject(parseResponseMap, response, startTransactionDriverResult);

            // Only a 9000 status sets the terminal decision to NOT_APPLICABLE. The equals check
            // already rejects null, so the empty-string test does not change the outcome.
            if (responseStatus != null && !responseStatus.equals("") && responseStatus.equals("9000")) {
                startTransactionDriverResult.setTerminalDecision(TerminalDecision.NOT_APPLICABLE);
            }

            // Cancel is checked before timeout, so a reply with status 9F43 always reports cancel.
            // The check reads only the parsed status word (a status other than 9000 is parsed as
            // ERRORCODE), not the whole hex dump.
            if (isCancelKeyPressed(response)) {
                startTransactionDriverResult.setSuccessfulResponse(null);
                startTransactionDriverResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED);
            } else if (isTimeOutOccurred(startTransactionDriverResult)) {
                startTransactionDriverResult.setSuccessfulResponse(null);
                startTransactionDriverResult.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
            }
        } else {
            // A missing or empty reply aborts the command on the terminal and is reported as a
            // timeout with no successful response.
            VipaStaticCommands.abortCommand(pedConnection, 3);
            startTransactionDriverResult.setSuccessfulResponse(null);
            startTransactionDriverResult.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
        }
        return startTransactionDriverResult;
    }

    /**
     * A mapped SUCCESS with a null or empty keyed PAN is treated as a timeout. Any other result,
     * including a null successful response, is not.
     */
    private boolean isTimeOutOccurred(final TransactionStartDriverResult startTransactionDriverResult) {

        if (startTransactionDriverResult.getSuccessfulResponse() != null && startTransactionDriverResult.getSuccessfulResponse().equals(ResponseCodes.SUCCESS)) {
            if (startTransactionDriverResult.getKeyedPrimaryAccountNumber() == null || startTransactionDriverResult.getKeyedPrimaryAccountNumber().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the reply again instead of reusing the map from executeCommand. An empty or null
     * reply is never taken as a cancel.
     */
    private boolean isCancelKeyPressed(final byte[] response) {
        if (response == null || response.length == 0)
            return false;
        else
            return "9F43".equals(commandResponseParser.parseResponse(response).get("ERRORCODE"));
    }
}
