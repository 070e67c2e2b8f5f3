/*
 * Drives a chip-card payment on a PIN pad reached through a PedConnection. processChipRead sends
 * the start-transaction command and collects application data. performFirstGenAc sends the request
 * built by prepareFirstGenAcRequest, runs offline or online PIN entry as the card response
 * requires, and then derives a TerminalDecision from the returned template and cryptogram
 * information. Most reads follow one pattern: read frames until one is not a bare keypress frame,
 * parse it with VipaResponseParser, and merge it into the same TransactionStartDriverResult
 * through VipaResponseHandler. Results reach the caller two ways, as notifications through
 * MessageCallback and as error codes set on the result object, which each method both mutates and
 * returns.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KernelUtility;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TerminalDecision;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaStaticCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Holds one connection, one parser and one handler for its whole life; each method works on the
 * result object it is given rather than on copies.
 */
public class StartTransaction {
    private static final Logger LOGGER = LoggerFactory.getLogger(StartTransaction.class);
    private final VipaCommands vipaCommands;
    private final PedConnection pedConnection;
    private final VipaResponseParser vipaResponseParser;
    private final VipaResponseHandler vipaResponseHandler;
    /**
     * Tag map from the most recently parsed frame. Every method that reads a frame overwrites it
     * and uses it on the very next line, so it carries nothing from one call to the next.
     */
    private Map<String, String> responseParser;
    /**
     * Error codes that send a start-transaction response into errorHandling. It is filled by
     * isUnsupportedCard in the constructor, so it is non-null once construction finishes.
     */
    private Set<String> unsupportedCard = null;

    public StartTransaction(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
        vipaResponseParser = new VipaResponseParser();
        vipaResponseHandler = new VipaResponseHandler();
        // VipaCommands is built over the same connection, so its reset and disable-reader commands
        // share the link with the raw send and receive calls made here.
        vipaCommands = new VipaCommands(pedConnection);
        // Must run during construction, because processChipRead calls contains on this set without
        // a null check.
        isUnsupportedCard();
    }

    /**
     * The order matters: application selection comes first, then either offline PIN (status 02
     * with retries left) or online PIN (when checkCardOnlineSupported is true), then
     * processCryptoData. Only an online-PIN response rejected by verifyOnlineCommandResponse
     * returns early. A failed offline PIN is only logged, and processing still goes on to the
     * cryptogram decision.
     */
    public TransactionStartDriverResult performFirstGenAc(TransactionStartDriverParam emvTransactionStartParam, TransactionStartDriverResult emvTransactionResponse, MessageCallback messageCallback) {
        VipaPaymentLogicCommands vipaPaymentLogicCommands = new VipaPaymentLogicCommands();
        byte[] firstGenAcRequest = vipaPaymentLogicCommands.prepareFirstGenAcRequest(emvTransactionStartParam, emvTransactionResponse);
        LOGGER.info("CMD_REQ", () -> "First Gen Ac", () -> Hex.toString(firstGenAcRequest));

        pedConnection.send(firstGenAcRequest, 5000L);
        String commandResponse;
        // Each frame is mapped into the result before it is tested. A keypress frame is therefore
        // merged and then skipped. The loop ends on the first other frame, or on a null or empty
        // read, which leaves the result as last mapped.
        do {
            byte[] firstGenAcresponse = pedConnection.receive(5000L);
            if (firstGenAcresponse != null && firstGenAcresponse.length != 0) {
                LOGGER.info("CMD_RES", () -> "First Gen Ac", () -> Hex.toString(firstGenAcresponse));
                commandResponse = Hex.toString(firstGenAcresponse);
                responseParser = vipaResponseParser.parseResponse(firstGenAcresponse);
                emvTransactionResponse = vipaResponseHandler.mapTransactionDataToObject(responseParser, firstGenAcresponse, emvTransactionResponse);
            } else {
                commandResponse = null;
            }
        } while (isEnterButtonPressed(commandResponse));

        // Selection runs again only when auto selection is on and more than one application was
        // collected, for example by checkForMultiApplicationCard. A null map skips it.
        if (emvTransactionStartParam.isPerformAutoAppSelection() && Objects.nonNull(emvTransactionResponse.getAvailableApplications())
                && emvTransactionResponse.getAvailableApplications().size() > 1) {
            checkApplicationsSelection(emvTransactionResponse, messageCallback);
        }
        // isPinEntryRequired may read one more frame itself when no retries remain. Both arguments
        // are the same object here, so that frame is merged into emvTransactionResponse.
        if (isPinEntryRequired(emvTransactionResponse, emvTransactionResponse)) {
            boolean pinEntryResult = performPinVerification(emvTransactionResponse, emvTransactionStartParam, messageCallback);
            if (!pinEntryResult) {
                LOGGER.info("PIN_ENTRY_FAILED");
            } else {
                messageCallback.sendNotification(WpkNotification.PIN_ENTRY_PERFORMED);
            }
        } else if (checkCardOnlineSupported(emvTransactionResponse, emvTransactionStartParam)) {
            emvTransactionResponse = processOnlinePinTransaction(emvTransactionResponse, emvTransactionStartParam, messageCallback);
            // A false result means the device has already been soft-reset, so the cryptogram step
            // is skipped and the result is returned as it stands.
            if (!verifyOnlineCommandResponse(emvTransactionResponse)) {
                return emvTransactionResponse;
            }
        }
        emvTransactionResponse = processCryptoData(emvTransactionResponse, emvTransactionStartParam);
        // This check runs after the decision, so a 9F23 error response left by any earlier
        // exchange overrides it: the readers are disabled and the successful response is cleared.
        if (isCardRemovedError(emvTransactionResponse)) {
            LOGGER.info("CARD_REMOVED");
            vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
            emvTransactionResponse.setErrorCode(ResponseCodes.ERROR_NO_CARD_IN_SLOT);
            messageCallback.sendNotification(WpkNotification.CARD_OUT);
            emvTransactionResponse.setSuccessfulResponse(null);
        }
        return emvTransactionResponse;
    }

    /**
     * The rules apply in order, and later rules can overwrite earlier ones. Pos entry mode 91 ends
     * with NOT_APPLICABLE. Online PIN sets GO_ONLINE. Transaction type 20 ends with GO_OFFLINE. A
     * missing template or missing cryptogram data declines. After that, templates E3, E4 and E5,
     * combined with the cryptogram value, choose the decision, and any other template keeps what
     * was already set. Example: E3 with 80 gives GO_ONLINE, and E3 with 40 gives GO_OFFLINE, but
     * E4 with 40 gives GO_ONLINE.
     */
    public TransactionStartDriverResult processCryptoData(TransactionStartDriverResult cardDataReaderResult, TransactionStartDriverParam cardDataReaderParam) {
        LOGGER.info("PRINT_FIELD", () -> "Inside processCryptoData, CryptogramInformationData", () -> cardDataReaderResult.getCryptogramInformationData());
        LOGGER.info("PRINT_FIELD", () -> "Inside processCryptoData, ResponseTemplate", () -> cardDataReaderResult.getResponseTemplate());
        LOGGER.info("PRINT_FIELD", () -> "Inside processCryptoData, PosEntryMode", () -> cardDataReaderResult.getPosEntryMode());
        LOGGER.info("PRINT_FIELD", () -> "Inside processCryptoData, TransactionType", () -> cardDataReaderParam.getTransactionType());

        String posEntryMode = cardDataReaderResult.getPosEntryMode();
        String transactionType = cardDataReaderParam.getTransactionType();


        if ((posEntryMode != null) && (posEntryMode.equals("91"))) {
            cardDataReaderResult.setTerminalDecision(TerminalDecision.NOT_APPLICABLE);
            return cardDataReaderResult;
        }

        // This GO_ONLINE is provisional. The type check or the template checks below can replace
        // it; for example, template E3 with data 00 turns it into GO_DECLINE.
        if ((cardDataReaderResult.isOnlinePin()) == true) {
            cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_ONLINE);
        }

        // Integer.parseInt throws NumberFormatException for a non-numeric type. The string "020"
        // also parses to 20 and takes this branch.
        if (transactionType != null) {
            if (Integer.parseInt(transactionType) == 20) {
                cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_OFFLINE);
                return cardDataReaderResult;
            }
        }

        String template = cardDataReaderResult.getResponseTemplate();
        String cryptoInfoData = cardDataReaderResult.getCryptogramInformationData();
        // Every template branch below calls equals on both fields, so missing data is declined
        // here before any of those calls.
        if ((cryptoInfoData == null) || (template == null)) {
            cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_DECLINE);
            return cardDataReaderResult;

        }

        if ((!template.equals("")) && (template.equals("E5"))) {
            cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_DECLINE);
            TerminalDecision decisionE5 = cardDataReaderResult.getTerminalDecision();
            LOGGER.info("PRINT_FIELD", () -> "TerminalDecision E5()", () -> decisionE5);
        } else if ((!template.equals("")) && (template.equals("E3"))) {
            if ((!cryptoInfoData.equals("")) && (cryptoInfoData.equals("40"))) {
                cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_OFFLINE);
            } else if ((!cryptoInfoData.equals("")) && ((cryptoInfoData.equals("80")) || (cryptoInfoData.equals("82")) || (cryptoInfoData.equals("90")))) {
                cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_ONLINE);
            } else if ((!cryptoInfoData.equals("")) && (cryptoInfoData.equals("00"))) {
                cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_DECLINE);
            } else if ((cardDataReaderResult.isOnlinePin()) == true) {
                cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_DECLINE);
            }

            TerminalDecision decisionE3 = cardDataReaderResult.getTerminalDecision();
            LOGGER.info("PRINT_FIELD", () -> "TerminalDecision E3()", () -> decisionE3);
        } else if ((!template.equals("")) && (template.equals("E4"))) {
            // Values other than the listed ones leave the decision unchanged in this branch,
            // including whatever an online PIN set above.
            if ((!cryptoInfoData.equals("")) && ((cryptoInfoData.equals("80")) || (cryptoInfoData.equals("82")) || (cryptoInfoData.equals("90")) || (cryptoInfoData.equals("40")))) {
                cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_ONLINE);
            } else if ((!cryptoInfoData.equals("")) && (cryptoInfoData.equals("00"))) {
                cardDataReaderResult.setTerminalDecision(TerminalDecision.GO_DECLINE);
            }

            TerminalDecision decisionE4 = cardDataReaderResult.getTerminalDecision();
            LOGGER.info("PRINT_FIELD", () -> "TerminalDecision E4()", () -> decisionE4);
        }
        return cardDataReaderResult;
    }


    /**
     * Starts the chip transaction and gathers what the card offered. It notifies, sends the start
     * command, waits past keypress frames and maps the final frame. It then sends listed error
     * codes to errorHandling, runs application selection, and fills availableApplications from
     * multi-valued AID and label strings. A null or empty final read returns the result untouched,
     * apart from the override flag.
     */
    public TransactionStartDriverResult processChipRead(TransactionStartDriverParam emvTransactionStartParam, TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback) {
        messageCallback.sendNotification(WpkNotification.PROCESSING_CHIP_TRANSACTION);
        VipaPaymentLogicCommands vipaPaymentLogicCommands = new VipaPaymentLogicCommands();
        byte[] response = null;
        byte[] startTransactionReq = vipaPaymentLogicCommands.prepareStartTransactionCommand(emvTransactionStartParam);
        LOGGER.info("CMD_REQ", () -> "Start Transaction", () -> Hex.toString(startTransactionReq));

        pedConnection.send(startTransactionReq, 5000L);
        String commandResponse;
        do {
            // The wait is 5 s plus the card inactivity timeout in seconds, with 30 s as the
            // default. For example, "60" gives 5000 + 60000 = 65000 ms, and null gives 35000 ms. A
            // non-numeric value throws NumberFormatException.
            response = pedConnection.receive(5000L + (emvTransactionStartParam.getCardInactivityTimeOut() != null ? Integer.parseInt(emvTransactionStartParam.getCardInactivityTimeOut()) : 30) * 1000);
            if (response != null && response.length > 0) {
                byte[] finalResByte = response;
                LOGGER.info("READ_PORT", () -> finalResByte.length);
                commandResponse = Hex.toString(response);
                // When auto selection is on, the second keypress frame flags a manual
                // application-selection override before the loop skips that frame. The flag stays
                // set even though the frame itself is never mapped.
                if ((commandResponse.contains("014009E005DFA205010890004C")) && (emvTransactionStartParam.isPerformAutoAppSelection())) {
                    cardDataReaderResult.setManualAppSelectionOverride(true);
                }
            } else {
                commandResponse = null;
            }
        } while (isEnterButtonPressed(commandResponse));

        // Only the last frame read, the first one that is not a keypress frame, is parsed and
        // mapped.
        if (response != null && response.length != 0) {
            byte[] finalResponse = response;
            LOGGER.info("CMD_RES", () -> "Start Transaction", () -> finalResponse.length);

            responseParser = vipaResponseParser.parseResponse(response);
            cardDataReaderResult = vipaResponseHandler.mapTransactionDataToObject(responseParser, response, cardDataReaderResult);

            if (cardDataReaderResult.getErrorResponse() != null) {
                // Only codes in unsupportedCard produce a notification and an error code. Any
                // other error response stays on the result without an error code, and processing
                // still continues.
                if (unsupportedCard.contains(cardDataReaderResult.getErrorResponse())) {
                    errorHandling(cardDataReaderResult, messageCallback);
                }
            }
            // Runs even after an error has been mapped, but it loops only while the transaction
            // status is 03.
            checkApplicationsSelection(cardDataReaderResult, messageCallback);
            checkForMultiApplicationCard(cardDataReaderResult);
            }
        return cardDataReaderResult;
    }

    /**
     * Returns true only when the whole hex frame exactly matches one of the two constants. Null,
     * empty or any other frame returns false, which is what ends every read loop that calls this.
     */
    private boolean isEnterButtonPressed(String enterButtonResponse) {

        boolean isEnterButtonPressed = false;

        if (((enterButtonResponse != null) && (!enterButtonResponse.equals("")))) {

            if ((enterButtonResponse.equals("014009E005DFA205010D900049")) || (enterButtonResponse.equals("014009E005DFA205010890004C"))) {
                LOGGER.info("ENTER_CLR_PRESSED");
                isEnterButtonPressed = true;
            }
        }

        return (isEnterButtonPressed);
    }

    /**
     * Splits parallel ;-separated AID and label strings into availableApplications, keyed by AID,
     * with each label converted by Hex.hexToString. Both strings must contain a ; for anything to
     * be added. The map is created only when absent, so earlier entries are kept. Example: AIDs
     * "A1;A2" with two labels add two entries, while a repeated AID keeps the label that comes
     * later. Labels are indexed by the AID position, so there must be at least as many labels as
     * AIDs.
     */
    private void checkForMultiApplicationCard(TransactionStartDriverResult cardDataReaderResult) {
        final String aidString = cardDataReaderResult.getApplicationIdentifier();
        final String appLabelsString = cardDataReaderResult.getApplicationLabel();
        final String[] aids, appLables;
        if (StringUtils.isNotBlank(aidString) && aidString.contains(";") && StringUtils.isNotBlank(appLabelsString) && appLabelsString.contains(";")) {
            aids = aidString.trim().split(";");
            appLables = appLabelsString.trim().split(";");

            for (int i = 0; i < aids.length; i++) {
                if (Objects.isNull(cardDataReaderResult.getAvailableApplications())) {
                    cardDataReaderResult.setAvailableApplications(new HashMap<>());
                }
                cardDataReaderResult.getAvailableApplications().put(aids[i], Hex.hexToString(appLables[i]));
            }
        } else {
            cardDataReaderResult.setApplicationLabel(cardDataReaderResult.getApplicationLabel());
        }
    }


    /**
     * 9F23 is the only code treated as card removal here; the same code is also handled in
     * errorHandling and in the PIN loop.
     */
    private boolean isCardRemovedError(TransactionStartDriverResult cardDataReaderResult) {
        String cardRemoveError = cardDataReaderResult.getErrorResponse();

        if ((cardRemoveError != null) && (cardRemoveError.equals("9F23"))) {
            return true;
        }

        return false;
    }

    /**
     * Status 03 is what keeps checkApplicationsSelection looping; null or any other value returns
     * false.
     */
    private boolean isApplicationSelectionRequired(TransactionStartDriverResult cardDataReaderResult) {
        boolean isApplicationSelection = false;

        String decisionStatus = cardDataReaderResult.getTransactionStatus();
        if ((decisionStatus != null) && (decisionStatus.equals("03"))) {
            isApplicationSelection = true;
        }

        return isApplicationSelection;
    }

    /**
     * Maps each of the six codes in unsupportedCard to a matching notification and error code.
     * There is no default branch, so an unlisted code changes nothing. A null error response would
     * make the switch throw NullPointerException, which is why processChipRead checks for null
     * first.
     */
    private void errorHandling(TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback) {
        switch (cardDataReaderResult.getErrorResponse()) {
            case "9F40":
                messageCallback.sendNotification(WpkNotification.ERROR_KEYHASH_FAILURE);
                cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_KEYHASH_FAILURE);
                break;
            case "9F23":
                messageCallback.sendNotification(WpkNotification.ERROR_NO_CARD_IN_SLOT);
                cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_NO_CARD_IN_SLOT);
                break;
            case "9F25":
                messageCallback.sendNotification(WpkNotification.ERROR_BAD_CARD);
                cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_BAD_CARD);
                break;
            case "9F28":
                messageCallback.sendNotification(WpkNotification.ERROR_UNSUPPORTED_CARD);
                cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_UNSUPPORTED_CARD);
                break;
            case "9F2D":
                messageCallback.sendNotification(WpkNotification.ERROR_INVALID_CARD);
                cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_INVALID_CARD);
                break;
            case "9F29":
                messageCallback.sendNotification(WpkNotification.ERROR_CANDIDATE_FILE_ERROR);
                cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_CANDIDATE_FILE_ERROR);
                break;
        }
    }

    /**
     * Replaces unsupportedCard with a new set holding the six codes errorHandling switches on.
     * Callers use only membership, not the insertion order.
     */
    private void isUnsupportedCard() {
        unsupportedCard = new LinkedHashSet<>();
        unsupportedCard.add("9F28");
        unsupportedCard.add("9F23");
        unsupportedCard.add("9F25");
        unsupportedCard.add("9F2D");
        unsupportedCard.add("9F29");
        unsupportedCard.add("9F40");
    }

    /**
     * Returns true only for transaction status 02 with a retry count other than 00; a null count
     * also returns true. At 00 it logs, reads one more frame with a 5000 ms wait, merges it into
     * the second argument and returns false, so the caller moves on to the online-PIN check.
     */
    private boolean isPinEntryRequired(TransactionStartDriverResult txnResponse, TransactionStartDriverResult emvTransactionResponse) {
        boolean pinEntryStatus = false;
        String decisionStatus = txnResponse.getTransactionStatus();
        String pinRetryCount = txnResponse.getPinRetryCount();

        if ((decisionStatus != null) && (decisionStatus.equals("02"))) {
            if (pinRetryCount != null && pinRetryCount.equals("00")) {
                LOGGER.warn("PIN_ENTRY_LIMIT_EXCEED");
                byte[] finalResponse = pedConnection.receive(5000L);
                if (finalResponse != null && finalResponse.length > 0) {
                    LOGGER.info("CMD_RES", () -> "Second Time Got Continue Transaction", () -> Hex.toString(finalResponse));
                    responseParser = vipaResponseParser.parseResponse(finalResponse);
                    vipaResponseHandler.mapTransactionDataToObject(responseParser, finalResponse, emvTransactionResponse);
                }
            } else {
                pinEntryStatus = true;

            }
        }
        return pinEntryStatus;
    }

    /**
     * Waits for PIN-entry outcome frames and turns the first conclusive one into a notification
     * and an error code; it returns true only when the PIN result is 01. The retry count is read
     * as hex, so "03" gives 3. A count of zero returns false straight after ENTER_PIN, without
     * reading anything.
     */
    private boolean performPinVerification(TransactionStartDriverResult txnResponse, TransactionStartDriverParam emvTransactionStartParam, MessageCallback messageCallback) {
        boolean pinVerificationStatus = false;
        // Cleared before any PIN frame is mapped, so afterwards the response status comes only
        // from frames read here, or stays null.
        txnResponse.setResponseStatus(null);

        int pinRetryCount = Hex.hexToDecimal(txnResponse.getPinRetryCount());
        int finalPinRetryCount = pinRetryCount;
        LOGGER.info("PIN_ENTRY_COUNT", () -> finalPinRetryCount);

        messageCallback.sendNotification(WpkNotification.ENTER_PIN);

        String pinResult = "";
        String responseErrorCode = "";
        String timeout = "";
        boolean pinEntryCanceled = false;
        boolean pinByPassAttempt = false;

        if (pinRetryCount == 0) {
            return pinVerificationStatus;
        }
        do {
            // Each wait is the PIN timeout plus 3500; for example, "30000" gives 33500.
            // Integer.parseInt throws on a null or non-numeric timeout.
            byte[] getDeviceDataResponse = pedConnection.receive(Integer.parseInt(emvTransactionStartParam.getPinVerificationTimeOut()) + 3500L);
            // An empty but non-null frame is not mapped. It falls through to the checks below with
            // the previous values and loops again unless one of those checks matches.
            if (getDeviceDataResponse != null && getDeviceDataResponse.length != 0) {
                LOGGER.info("READ_PORT", () -> Hex.toString(getDeviceDataResponse));
                responseParser = vipaResponseParser.parseResponse(getDeviceDataResponse);
                txnResponse = vipaResponseHandler.mapTransactionDataToObject(responseParser, getDeviceDataResponse, txnResponse);
            }
            // Only a null read counts as a timeout here: the device command is aborted and the
            // loop ends with false.
            if (getDeviceDataResponse == null) {
                LOGGER.info("READ_PORT_NULL");
                txnResponse.setResponseStatus(null);
                txnResponse.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED_PIN_ENTRY);
                messageCallback.sendNotification(WpkNotification.ERROR_TIMEOUT_OCCURED_PIN_ENTRY);
                VipaStaticCommands.abortCommand(pedConnection, 3);
                break;
            }
            pinResult = txnResponse.getPinResult();
            responseErrorCode = txnResponse.getErrorResponse();
            pinRetryCount = Hex.hexToDecimal(txnResponse.getPinRetryCount());
            timeout = txnResponse.getTimeOutStatus();
            String finalPinResult = pinResult;
            LOGGER.info("PRINT_FIELD", () -> "PIN Result", () -> finalPinResult);
            String finalResponseErrorCode = responseErrorCode;
            LOGGER.info("PRINT_FIELD", () -> "Error Code", () -> finalResponseErrorCode);
            ResponseCodes responseCodes = txnResponse.getSuccessfulResponse();
            LOGGER.info("PRINT_FIELD", () -> "Response Status", () -> responseCodes);
            int finalPinRetryCount1 = pinRetryCount;
            LOGGER.info("PRINT_FIELD", () -> "Remaining PIN Retry", () -> finalPinRetryCount1);
            LOGGER.info("PRINT_FIELD", () -> "PIN Entry Cancelled", () -> pinEntryCanceled);

            // The checks run in this order, so result 01 wins over any timeout or error in the
            // same frame. Each later match sets an error code and ends the loop with false.
            if ((pinResult != null) && (pinResult.equals("01"))) {
                messageCallback.sendNotification(WpkNotification.PIN_ENTRY_PERFORMED);
                pinVerificationStatus = true;
                break;
            }
            if ((timeout != null) && (timeout.equals("02"))) {
                messageCallback.sendNotification(WpkNotification.ERROR_TIMEOUT_OCCURED_PIN_ENTRY);
                txnResponse.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
                break;
            }
            if ((pinEntryCanceled) || ((responseErrorCode != null) && (responseErrorCode.equals("9F41")))) {
                messageCallback.sendNotification(WpkNotification.ERROR_CANCEL_PRESSED_PIN_ENTRY);

                txnResponse.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_PIN_ENTRY);
                break;
            }
            if ((responseErrorCode != null) && (responseErrorCode.equals("9F23"))) {
                messageCallback.sendNotification(WpkNotification.CARD_OUT);
                txnResponse.setErrorCode(ResponseCodes.ERROR_NO_CARD_IN_SLOT);
                break;
            }
            if ((pinResult != null) && (pinResult.equals("00"))) {
                messageCallback.sendNotification(WpkNotification.PIN_VERIFICATION_FAILED);
                txnResponse.setErrorCode(ResponseCodes.ERROR_PIN_ENTRY_FAILED);
                break;
            }
            if ((pinResult != null) && (pinResult.equals("03"))) {
                messageCallback.sendNotification(WpkNotification.ERROR_PIN_VERIFICATION_SKIPPED);
                txnResponse.setErrorCode(ResponseCodes.ERROR_PIN_VERIFICATION_SKIPPED);
                break;
            }
            if ((pinResult != null) && (pinResult.equals("02"))) {
                messageCallback.sendNotification(WpkNotification.ERROR_PIN_VERIFICATION_CANCELLED);
                txnResponse.setErrorCode(ResponseCodes.ERROR_PIN_VERIFICATION_CANCELLED);
                break;
            }
            if (pinByPassAttempt) {
                txnResponse.setErrorCode(ResponseCodes.ERROR_PIN_BY_PASS_ATTEMPT);
                break;
            }

            // When no check above was conclusive, a successful response reports the remaining
            // tries. More than 1 sends PIN_RETRY (for example, "02" gives 2), exactly 1 sends
            // LAST_PIN_RETRY, and 0 sends PIN_BLOCKED and ends the loop. In any other case the
            // loop waits for the next frame.
            if (responseCodes != null) {
                if (responseCodes.equals(ResponseCodes.SUCCESS)) {
                    if (pinRetryCount > 1) {
                        messageCallback.sendNotification(WpkNotification.PIN_RETRY);
                    } else if (pinRetryCount == 1) {
                        messageCallback.sendNotification(WpkNotification.LAST_PIN_RETRY);
                    } else if (pinRetryCount == 0) {
                        messageCallback.sendNotification(WpkNotification.PIN_BLOCKED);
                        pinVerificationStatus = false;
                        break;
                    }
                }
            }
        } while (!pinVerificationStatus);

        return pinVerificationStatus;
    }

    /**
     * Soft-resets the device and returns false when the response status is 9F41, 9F0D or 9F21, or
     * when pos entry mode is exactly "5" with card status 0000. Because String.valueOf(5) is "5",
     * a mode of "05" does not match. Every other combination, including all-null fields, returns
     * true.
     */
    public boolean verifyOnlineCommandResponse(TransactionStartDriverResult emvTransactionResponse) {
        boolean isOnlinePin = true;
        String responseStatus = emvTransactionResponse.getResponseStatus();
        String cardStatus = emvTransactionResponse.getCardStatusInformation();
        String pem = emvTransactionResponse.getPosEntryMode();

        if (((responseStatus != null) && (!responseStatus.equals(""))
                && ((responseStatus.equals("9F41")) || (responseStatus.equals("9F0D")) || (responseStatus.equals("9F21"))))
                || (((pem != null) && (!pem.equals(""))) && ((cardStatus != null) && (!cardStatus.equals("")))
                && (pem.equals(String.valueOf(5))) && (cardStatus.equals("0000")))) {
            vipaCommands.resetDevice(ResetDeviceParam.SOFT_RESET, 0, 0L);
            isOnlinePin = false;
        }
        return isOnlinePin;
    }

    /**
     * Builds a timeout string of the PIN timeout plus 3500 (for example, "30000" gives "33500"),
     * prompts for PIN, pauses 300 ms and runs the online-PIN exchange. PLEASE_WAIT is sent
     * whatever the outcome, so any failure notification from prepareOnlinePinCommand arrives
     * before it.
     */
    public TransactionStartDriverResult processOnlinePinTransaction(TransactionStartDriverResult emvTransactionResponse, TransactionStartDriverParam emvTransactionStartParam, MessageCallback messageCallback) {
        String timeout = String.valueOf(Integer.parseInt(emvTransactionStartParam.getPinVerificationTimeOut()) + 3500);
        messageCallback.sendNotification(WpkNotification.ENTER_PIN);
        KernelUtility.delay(300L);

        emvTransactionResponse = prepareOnlinePinCommand(emvTransactionResponse, emvTransactionStartParam, timeout, messageCallback);
        messageCallback.sendNotification(WpkNotification.PLEASE_WAIT);
        return emvTransactionResponse;
    }

    /**
     * Only transaction types 0 and 1 qualify; a null or empty type returns false, and a
     * non-numeric type throws. After that, any one of three tests is enough. The first is
     * contactless mode with byte 3 of the outcome parameter set equal to 0x20. The second is
     * contactless mode with an AID starting A000000003 and the top bit of the first qualifier byte
     * set. The third is bit 0x04 of the third verification-result byte. Example: 0000040000 has
     * third byte 04, so it returns true. Each string must be long enough for the byte index that
     * is read.
     */
    public boolean checkCardOnlineSupported(TransactionStartDriverResult emvTransactionResponse, TransactionStartDriverParam emvTransactionStartParam) {
        boolean onlinePinFlag = false;

        if (((emvTransactionStartParam.getTransactionType() != null) && (!emvTransactionStartParam.getTransactionType().equals("")))) {
            int transactionType = Integer.parseInt(emvTransactionStartParam.getTransactionType());
            if (transactionType == 0 || transactionType == 1) {
                String terminalVerificationResult = emvTransactionResponse.getTerminalVerificationResult();
                String outcomeParameterSet = emvTransactionResponse.getOutcomeParameterSet();
                String cardTransactionQualifier = emvTransactionResponse.getCardTransactionQualifier();
                String applicationIdentifier = emvTransactionResponse.getApplicationIdentifier();

                // && binds tighter than ||, so the verification-result test applies whether or not
                // contactless mode is set.
                if ((emvTransactionStartParam.isContactlessMode()) && ((outcomeParameterSet != null) && (!outcomeParameterSet.equals("")) && (Hex.fromString(outcomeParameterSet)[3] == (byte) 0x20)) ||
                        ((emvTransactionStartParam.isContactlessMode()) && ((applicationIdentifier != null) && (!applicationIdentifier.equals("")) && (applicationIdentifier.startsWith("A000000003")))
                                && ((cardTransactionQualifier != null) && (!cardTransactionQualifier.equals("")) && ((byte) (Hex.fromString(cardTransactionQualifier)[0] & (byte) 0x80) == (byte) 0x80)))
                        || ((terminalVerificationResult != null) && (!terminalVerificationResult.equals("")) && ((byte) (Hex.fromString(terminalVerificationResult)[2] & (byte) 0x04) == (byte) 0x04))) {
                    onlinePinFlag = true;
                }
            }
        }
        return onlinePinFlag;
    }

    /**
     * Builds and sends the online-PIN request, then maps the reply into the result. The total
     * amount must parse as an int. It is zero-padded to 12 digits, so 1234 becomes 000000001234,
     * and written after DFDF17 with a length of 12 / 2 = 6.
     */
    public TransactionStartDriverResult prepareOnlinePinCommand(TransactionStartDriverResult emvTransactionResponse, TransactionStartDriverParam emvTransactionStartParam, String timeout, MessageCallback messageCallback) {
        String numzeroForAmount = "";
        long mainAmount = 0;

        String startTxnTemplate = emvTransactionResponse.getResponseTemplate();
        mainAmount = Integer.parseInt(emvTransactionStartParam.getTotalTransactionAmount());
        int diffForAmount = 12 - String.valueOf(mainAmount).length();

        // An amount longer than 12 digits gives a negative difference, so no padding is added.
        for (int i = 0; i < diffForAmount; i++) {
            numzeroForAmount = numzeroForAmount + "0";
        }
        String amountNumeric = numzeroForAmount + mainAmount;
        String amountLength = Hex.byteToString(amountNumeric.length() / 2);
        String currencyCode = emvTransactionStartParam.getTransactionCurrencyCode();

        // Only a three-character code gets a leading 0, so 123 becomes 0123; codes of any other
        // length are sent unchanged.
        if ((currencyCode != null) && (!currencyCode.equals("")) && (currencyCode.length() == 3)) {
            currencyCode = "0" + currencyCode;
        }
        StringBuilder message = new StringBuilder();
        message.append("DFDF17").append(amountLength).append(amountNumeric);
        message.append(CommandPreparationUtility.addTagLength("DFDF24", currencyCode));
        message.append(CommandPreparationUtility.addTagLength("DFA219", "01"));
        message.append(CommandPreparationUtility.addTagLength("DFEC05", "00"));
        // The millisecond timeout string is cut to whole seconds: "33500" gives 33.
        message.append(CommandPreparationUtility.addTagLength("DFA20E", String.valueOf(Integer.parseInt(timeout) / 1000)));
        message.append(CommandPreparationUtility.addTagLength("DFA217", "2C"));

        String applicationLabel = Hex.stringToHex(emvTransactionResponse.getApplicationLabel());
        message.append(CommandPreparationUtility.addTagLength("DFED02", applicationLabel));
        // The message is wrapped in stages: first the E0 template, then the DE D6 02 00 fields,
        // then the prologue, with computeDataLength run after each stage. Hex.prepareCmdWithLrc
        // then works on the finished bytes.
        CommandPreparationUtility.computeDataLength(message);

        CommandPreparationUtility.addTemplate(message, "E0");
        CommandPreparationUtility.computeDataLength(message);

        CommandPreparationUtility.addAdditionalFields(message, "DE", "D6", "02", "00");
        CommandPreparationUtility.computeDataLength(message);
        CommandPreparationUtility.appendPrologue(message);
        byte[] finalCommand = Hex.prepareCmdWithLrc(Hex.fromString(message.toString()));
        LOGGER.info("CMD_REQ", () -> "Online Pin ", () -> Hex.toString(finalCommand));

        // Unlike the other exchanges, sendRecieve both sends and receives using the PIN timeout,
        // with no keypress-skip loop. A null or empty reply leaves the result unchanged for
        // verifyOnlineCommandResponse to judge.
        byte[] response = pedConnection.sendRecieve(Integer.parseInt(timeout), finalCommand, "", true);
        if (!((response == null) || (response.length == 0))) {
            LOGGER.info("CMD_RES", () -> "Online Pin ", () -> Hex.toString(response));
            final Map<String, String> parseResponseMap = vipaResponseParser.parseResponse(response);
            emvTransactionResponse = vipaResponseHandler.mapTransactionDataToObject(parseResponseMap, response, emvTransactionResponse);
            // On success, the template held before this exchange is put back and online PIN is
            // flagged. processCryptoData therefore sees that template, with isOnlinePin true.
            if ((emvTransactionResponse.getSuccessfulResponse() != null) && (emvTransactionResponse.getSuccessfulResponse().equals(ResponseCodes.SUCCESS))) {
                emvTransactionResponse.setOnlinePin(true);
                if (startTxnTemplate != null)
                    emvTransactionResponse.setResponseTemplate(startTxnTemplate);
            } else {
                // A timeout status takes priority over error 9F41, and either one clears the
                // successful response. Status 14 maps to cancel and 15 to bypass. Status 02 maps
                // to timeout, after disabling both readers and aborting the command. Any other
                // non-empty value maps to FAILURE.
                if ((emvTransactionResponse.getTimeOutStatus() != null) && (!emvTransactionResponse.getTimeOutStatus().equals(""))) {
                    emvTransactionResponse.setSuccessfulResponse(null);
                    switch (emvTransactionResponse.getTimeOutStatus()) {
                        case "14":
                            messageCallback.sendNotification(WpkNotification.ERROR_ONLINE_PIN_CANCEL);
                            emvTransactionResponse.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED);
                            break;

                        case "15":
                            messageCallback.sendNotification(WpkNotification.ERROR_ONLINE_PIN_BYPASS);
                            emvTransactionResponse.setErrorCode(ResponseCodes.ERROR_BYPASS);
                            break;

                        case "02":
                            vipaCommands.disableDeviceReader(DeviceReaderModes.CONTACTLESS);
                            vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
                            VipaStaticCommands.abortCommand(pedConnection, 3);
                            messageCallback.sendNotification(WpkNotification.ERROR_ONLINE_PIN_TIMEOUT);
                            emvTransactionResponse.setErrorCode(ResponseCodes.ERROR_TIMEOUT);
                            break;

                        default:
                            emvTransactionResponse.setErrorCode(ResponseCodes.FAILURE);
                            break;
                    }
                } else if ((emvTransactionResponse.getErrorResponse() != null) && (emvTransactionResponse.getErrorResponse().equals("9F41"))) {
                    messageCallback.sendNotification(WpkNotification.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                    VipaStaticCommands.abortCommand(pedConnection, 3);
                    vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
                    emvTransactionResponse.setSuccessfulResponse(null);
                    emvTransactionResponse.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED_OR_TIMEOUT);
                }
            }
        }
        return emvTransactionResponse;
    }

    /**
     * Repeats while the transaction status is 03: it notifies, reads with a 30000 ms wait while
     * skipping keypress frames, and lets processAppSelectionResponse decide whether to stop. That
     * method clears the status before mapping, so the loop continues only if the new frame reports
     * 03 again.
     */
    private void checkApplicationsSelection(TransactionStartDriverResult cardDataReaderResult, MessageCallback messageCallback) {
        while (isApplicationSelectionRequired(cardDataReaderResult)) {
            messageCallback.sendNotification(WpkNotification.APPLICATION_SELECTION_REQUIRED);

            String commandResponse;
            byte[] getApplicationResponse;
            do {
                getApplicationResponse = pedConnection.receive(30000L);
                if (getApplicationResponse != null && getApplicationResponse.length != 0) {
                    byte[] finalGetApplicationResponse = getApplicationResponse;
                    LOGGER.info("READ_PORT", () -> Hex.toString(finalGetApplicationResponse));
                    commandResponse = Hex.toString(getApplicationResponse);
                } else {
                    commandResponse = null;
                }
            } while (isEnterButtonPressed(commandResponse));

            if (processAppSelectionResponse(getApplicationResponse, cardDataReaderResult, messageCallback)) {
                break;
            }
        }
    }

    /**
     * Returns true to stop selection. A null or empty read is treated as a timeout: the command is
     * aborted, the readers are disabled, a notification is sent and the successful response is
     * cleared. Otherwise the frame is mapped and checked in order for timeout status 02, error
     * 9F41 and card removal 9F23, and any of these ends selection with an error code. Failing
     * those, selection stops once the status is no longer 03.
     */
    private boolean processAppSelectionResponse(byte[] response, TransactionStartDriverResult result, MessageCallback messageCallback) {
        if (response == null || response.length == 0) {
            VipaStaticCommands.abortCommand(pedConnection, 0);
            vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
            messageCallback.sendNotification(WpkNotification.ERROR_TIMEOUT_OCCURED);
            result.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
            result.setSuccessfulResponse(null);
            return true;
        } else {
            // Cleared so that a 03 left by the previous frame cannot keep the loop running when
            // the new frame carries no status.
            result.setTransactionStatus(null);
            responseParser = vipaResponseParser.parseResponse(response);
            result = vipaResponseHandler.mapTransactionDataToObject(responseParser, response, result);

            // This timeout path sends no notification and does not disable the readers, unlike the
            // empty-read path above.
            if (result.getTimeOutStatus() != null && result.getTimeOutStatus().equals("02")) {
                result.setSuccessfulResponse(null);
                result.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
                return true;
            }

            if (result.getErrorResponse() != null && result.getErrorResponse().equals("9F41")) {
                messageCallback.sendNotification(WpkNotification.CANCEL_PRESSED_OR_TIME_OUT);
                LOGGER.info("CANCEL_PRESSED_OR_TIMEOUT");
                vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
                result.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED);
                result.setSuccessfulResponse(null);
                return true;
            }

            if (isCardRemovedError(result)) {
                LOGGER.info("CARD_REMOVED");
                messageCallback.sendNotification(WpkNotification.CARD_REMOVED);
                vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
                messageCallback.sendNotification(WpkNotification.CARD_OUT);
                result.setErrorCode(ResponseCodes.ERROR_NO_CARD_IN_SLOT);
                result.setSuccessfulResponse(null);
                return true;
            }
        }
        return !isApplicationSelectionRequired(result);
    }
}
