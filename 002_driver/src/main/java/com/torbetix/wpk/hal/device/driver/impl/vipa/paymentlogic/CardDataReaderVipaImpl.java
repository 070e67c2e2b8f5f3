/*
 * Reads card data from the PIN pad behind a PedConnection and decides whether the payment goes by
 * contactless, chip, swipe or keyed entry. startCtlsRead tries contactless first, giving way to
 * contact when a card is already inserted or the amount reaches the contactless limit.
 * startContactRead waits for an insert or swipe only when the contact-only flag is set.
 * handleFallback and handleCtlsFallForward then route on the card status or error response the
 * reader returns. Raw frames read here become the shared TransactionStartDriverResult through
 * parseResponse, and retries run by mutual recursion between handleFallback and the wait helpers,
 * bounded by counters kept on the instance. Chip, online PIN and crypto steps go to
 * StartTransaction, contactless reads to StartCtlsTransaction and keyed entry to
 * KeyedTransactionCommand, while the MessageCallback receives notifications and supplies issuer
 * data.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KernelUtility;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.Dataset;
import com.torbetix.wpk.common.objects.MessageBundle;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.common.objects.TransactionStartCommonResult;
import com.torbetix.wpk.common.wpkenum.CurrencyCodes;
import com.torbetix.wpk.common.wpkenum.DatasetType;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.PosEntryModes;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TerminalDecision;
import com.torbetix.wpk.common.wpkenum.TransactionPaymentMode;
import com.torbetix.wpk.common.wpkenum.TransactionProcessedStatus;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.hal.device.driver.CardDataReader;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.KeyedTransactionCommand;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaStaticCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.helpercommand.DisplayPresentCard;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.CommandResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMessageDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Overrides five base-class hooks: startCtlsRead, startContactRead, handleFallback,
 * performChipRead and handleCtlsFallForward. The rest are helpers for them.
 */
public class CardDataReaderVipaImpl extends CardDataReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CardDataReaderVipaImpl.class);
    private final PedConnection pedConnection;
    private final MessageBundle messageBundle;
    private final VipaCommands vipaCommands;
    private final VipaResponseHandler vipaResponseHandler;
    /**
     * Keys are the card status codes that count as a contact-side outcome. Only the keys are read,
     * by containsKey in handleCtlsFallForward; the labels stored as values are not used in this
     * class.
     */
    private final Map<String, String> fallBackTagsMap;
    /**
     * Keys are the contactless error responses that mean the read must continue another way.
     * checkForCtlsFallForward tests membership, and handleCtlsFallForward switches on the same
     * codes.
     */
    private final Map<String, String> fallForwardTagsMap;
    /**
     * Used by reInitilizeCtlsTransaction; startCtlsRead builds its own instance instead.
     */
    private final StartCtlsTransaction startCtlsTransaction;
    /**
     * Counts wrong inserts (status 0100) and bad swipes (status 0001) across the recursive retries
     * in handleFallback; a third failure of either kind leaves the retry loop.
     * invalidInsertCounter is only ever incremented, so its value carries into later reads on the
     * same instance.
     */
    private int invalidInsertCounter = 0;
    private int invalidSwipeCounter = 0;
    /**
     * Set once chip has fallen back to swipe, either after a third wrong insert or for an
     * unsupported chip card. After that, an ICC service code no longer sends the user back to
     * insert, and a third bad swipe is refused as a multilevel fallback. Nothing in this class
     * sets it back to false.
     */
    private boolean isOneLevelFallBack = false;
    /**
     * Shared by chip reads and swipe online PIN; handleCtlsFallForward creates a separate one.
     */
    private StartTransaction startTransaction = null;

    /**
     * Both tag maps are filled here before any read method consults them. vipaCommands, the
     * contactless helper and startTransaction all share the one pedConnection, so their commands
     * and this class's receive calls go over the same link.
     */
    public CardDataReaderVipaImpl(final PedConnection pedConnection, final TerminalInfo terminalInfo) {
        this.pedConnection = pedConnection;
        messageBundle = terminalInfo.getMessageBundle();
        vipaCommands = new VipaCommands(pedConnection);
        vipaResponseHandler = new VipaResponseHandler();
        startCtlsTransaction = new StartCtlsTransaction(pedConnection);
        fallBackTagsMap = new HashMap<>();
        fallForwardTagsMap = new HashMap<>();
        loadFallBackTagMap();
        laodFallForwardTagMap();
        startTransaction = new StartTransaction(pedConnection);
    }

    /**
     * Ends in one of several outcomes: a chip read, a fallback flag, the contact-only flag on the
     * param, an error code, the fall-forward flag, or a finished contactless or swipe result. If
     * processCtlsTransaction returns null, that null is what this method returns.
     */
    @Override
    protected TransactionStartDriverResult startCtlsRead(final TransactionStartDriverParam cardDataReaderParam,
                                                         TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        String cardStatus = null;
        boolean isFallback = false;
        boolean isCtlsFallForward = false;
        // The reader is polled once in DEFAULT mode before contactless is enabled, so a card
        // already sitting in the chip slot is handled before any tap.
        CardStatusValues cardStatusValue =
                vipaCommands.enableReaderAndGetCardStatus(DeviceReaderModes.DEFAULT, 0);

        if (CardStatusValues.CHIP_INSERTED.equals(cardStatusValue)) {
            // Param and result are both switched off contactless, so the chip read and later steps
            // treat this as contact.
            cardDataReaderParam.setContactlessMode(false);
            cardDataReaderResult.setContactlessMode(false);

            messageCallback.sendNotification(WpkNotification.PROCESSING_CHIP_TRANSACTION);
            cardDataReaderResult = performChipRead(cardDataReaderParam, cardDataReaderResult, messageCallback);
            cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.CHIP);
            // Stamps the same status code that handleFallback and checkForFallBack map to a chip
            // read.
            cardDataReaderResult.setCardStatusInformation("0300");
        } else {
            // A wrongly inserted card returns at once with status 0100 and fallback set, leaving
            // handleFallback to count it and prompt again.
            if (CardStatusValues.WRONG_INSERTED.equals(cardStatusValue)) {
                messageCallback.sendNotification(WpkNotification.WRONG_CARDINSERTED_STATUS);
                cardDataReaderResult.setCardStatusInformation("0100");
                cardDataReaderResult.setFallback(true);
                return cardDataReaderResult;
            }

            // When the amount reaches the overall contactless limit, contactless is skipped. The
            // result comes back untouched and only the param's contact-only flag is set, which is
            // what makes startContactRead do any work.
            if (checkOverallCtlsLimit(cardDataReaderParam)) {
                cardDataReaderParam.setPemContactOnly(true);
                return cardDataReaderResult;
            }

            vipaCommands.enableDeviceReader(DeviceReaderModes.CONTACTLESS);

            // A fresh contactless helper is built for this read, while reInitilizeCtlsTransaction
            // reuses the field.
            final StartCtlsTransaction startCtlsTransaction = new StartCtlsTransaction(pedConnection);
            cardDataReaderResult = startCtlsTransaction.processCtlsTransaction(cardDataReaderParam, messageCallback);
            if (cardDataReaderResult != null) {
                final String template = cardDataReaderResult.getResponseTemplate();
                final String applicationPan = cardDataReaderResult.getApplicationPrimaryAccountNumber();
                LOGGER.debug("PRINT_FIELD", () -> "template", () -> template);
                // An E5 template that came back with no PAN ends the read with ERROR_TEMPLATE_E5,
                // a notification and the TRANSACTION CANCELLED message on the pad.
                if (template != null && template.equals("E5") && (applicationPan == null || applicationPan.equals(""))) {
                    cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_TEMPLATE_E5);
                    messageCallback.sendNotification(WpkNotification.GETTING_E5_TEMPLATE_CANCELLING_TRANSACTION);
                    LOGGER.error("PAN_NOT_RECEIVED", () -> template);
                    vipaCommands.displayMessages(new DisplayMessageDriverParam(
                            messageBundle.getMessage("R_txn_Cancelled", "TRANSACTION CANCELLED"), 3, true));
                    return cardDataReaderResult;
                } else if (isCancelButtonPressed(cardDataReaderResult)) {
                    return cardDataReaderResult;
                } else if (isTimeoutOccured(cardDataReaderResult, messageCallback)) {
                    return cardDataReaderResult;
                } else {
                    // A recognised error response such as 9F34 sets ctlsFallforward and returns,
                    // leaving handleCtlsFallForward to pick the next interface.
                    isCtlsFallForward = checkForCtlsFallForward(cardDataReaderResult);
                    if (isCtlsFallForward) {
                        cardDataReaderResult.setCtlsFallforward(true);
                        return cardDataReaderResult;
                    }
                    cardStatus = cardDataReaderResult.getCardStatusInformation();
                    final String finalCardStatus = cardStatus;

                    LOGGER.info("CARD_STATUS", () -> finalCardStatus);

                    // A null status after a contactless read means the card was tapped. A non-null
                    // one means the reader reported a contact event during the contactless wait.
                    if (cardStatus != null) {
                        isFallback = checkIfFallBack(cardStatus);
                    }
                    // Short-circuit: isServiceCodeForIcc runs only when the status is not already
                    // a fallback one. Besides answering, it stores the PAN and service code from
                    // track 2 on the result, which processSwipeTransaction relies on later. A
                    // swipe whose service code starts with 2 or 6 is sent back to insert.
                    if (isFallback || isServiceCodeForIcc(cardDataReaderResult)) {
                        stopCtlsAndEnableCardReader();
                        cardDataReaderResult.setFallback(true);
                    } else {
                        if (cardStatus != null) {
                            // Status 0300 only flags that a chip read is still needed; the chip
                            // read itself is not run in this method.
                            if (cardStatus.equals("0300")) {
                                cardDataReaderParam.setContactlessMode(false);
                                cardDataReaderResult.setContactlessMode(false);
                                cardDataReaderResult.setChipReadRequired(true);
                                cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.CHIP);
                            } else if (cardStatus.equals("0005") || cardStatus.equals("0007") || cardStatus.equals("000D") || cardStatus.equals("000F")) {
                                cardDataReaderResult = processSwipeTransaction(cardDataReaderResult, cardDataReaderParam, messageCallback);
                            }
                        } else {
                            // No status and no earlier exit means a completed contactless read.
                            cardDataReaderResult.setContactlessMode(true);
                            cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.CONTACTLESS);
                        }
                    }
                }
            }
        }
        return cardDataReaderResult;
    }

    /**
     * Completes a magnetic stripe read. It turns contactless off, normalises track 2, marks swipe
     * entry and mode, shows SWIPED OK, and for transaction types 0 and 1 may take an online PIN.
     * When that PIN step runs, the result returned is the one from processOnlinePinTransaction.
     */
    private TransactionStartDriverResult processSwipeTransaction(TransactionStartDriverResult cardDataReaderResult,
                                                                 final TransactionStartDriverParam cardDataReaderParam, final MessageCallback messageCallback) {
        vipaCommands.disableDeviceReader(DeviceReaderModes.CONTACTLESS);
        checkTrack2DataforSwipe(cardDataReaderResult);
        cardDataReaderResult.setPosEntryMode(PosEntryModes.CONTACT_SWIPE.getPosEntryMode());
        cardDataReaderResult.setTerminalDecision(TerminalDecision.NOT_APPLICABLE);
        vipaCommands.displayMessages(new DisplayMessageDriverParam(messageBundle.getMessage("swipedOk", "SWIPED OK"), 3, true));
        cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.SWIPE);
        messageCallback.sendNotification(WpkNotification.SWIPED_PLEASE_WAIT);
        // A null or empty type skips the PIN branch. A non-numeric type makes Integer.parseInt
        // throw NumberFormatException out of the method.
        if (cardDataReaderParam.getTransactionType() != null && !cardDataReaderParam.getTransactionType().equals("")) {
            final int transactionType = Integer.parseInt(cardDataReaderParam.getTransactionType());
            // Needs three things: a service code already stored on the result (isServiceCodeForIcc
            // sets it from track 2), a transaction type of 0 or 1, and online PIN support on the
            // param.
            if (cardDataReaderResult.getServiceCode() != null && (transactionType == 0 || transactionType == 1) && cardDataReaderParam.isOnlinePinSupported()) {
                getCardDetailsForOnlinePin(cardDataReaderResult, messageCallback);
                // Issuer code 012 never gets online PIN here. The stored hex service code is
                // turned into bytes for the third-digit test, so a code that decodes to 220 passes
                // and 201 does not.
                if (cardDataReaderResult.getCardIssuerCode() != null && (!cardDataReaderResult.getCardIssuerCode().equals("012")) && checkServiceCodeIfOnlinePin(Hex.fromString(cardDataReaderResult.getServiceCode())))  {
                    cardDataReaderResult = startTransaction.processOnlinePinTransaction(cardDataReaderResult, cardDataReaderParam, messageCallback);
                    boolean isCommandResponseSuccess = startTransaction.verifyOnlineCommandResponse(cardDataReaderResult);
                    // A failed PIN command response returns at once, skipping the final track 2
                    // log.
                    if (!isCommandResponseSuccess) {
                        return cardDataReaderResult;
                    }
                }
            }
        }
        final TransactionStartDriverResult finalCardDataReaderResult = cardDataReaderResult;
        LOGGER.debug("PRINT_FIELD", () -> "track2 equivalent data present", () -> finalCardDataReaderResult.getTrack2Data() != null);
        return cardDataReaderResult;
    }

    /**
     * Looks up the issuer dataset by PAN through the callback and copies its name and code onto
     * the result when at least one of them is set. If no dataset comes back, the issuer code stays
     * as it was; if that is null, processSwipeTransaction skips online PIN.
     */
    private void getCardDetailsForOnlinePin(final TransactionStartDriverResult cardDataReaderResult,
                                            final MessageCallback messageCallback) {
        final Dataset dataset = messageCallback.getDataset(cardDataReaderResult.getApplicationPrimaryAccountNumber(), DatasetType.ISSUER);
        if ((dataset != null) && (dataset.getIssuerDataset().getName() != null || dataset.getIssuerDataset().getCode() != null)) {
            cardDataReaderResult.setApplicationLabel(dataset.getIssuerDataset().getName());
            cardDataReaderResult.setCardIssuerCode(dataset.getIssuerDataset().getCode());
        }
    }

    /**
     * The amount is parsed as an integer and divided by 100 with integer division, so fractions
     * are dropped before the compare. Amount 2599 gives 25, which meets a limit of 25 and returns
     * true; 2499 gives 24 and returns false. A missing amount or limit returns false, and
     * non-numeric text throws NumberFormatException.
     */
    private boolean checkOverallCtlsLimit(final TransactionStartDriverParam cardDataReaderParam) {
        boolean result = false;
        if (cardDataReaderParam.getTotalTransactionAmount() != null && cardDataReaderParam.getOverAllContactLessTxnLimit() != null) {
            final int amount = Integer.parseInt(cardDataReaderParam.getTotalTransactionAmount()) / 100;
            final double overallCtlsLimit = Double.parseDouble(cardDataReaderParam.getOverAllContactLessTxnLimit());
            if (amount >= overallCtlsLimit) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Treats keyboard status 1B as cancel. On a match it clears the successful response, aborts
     * the pending command with argument 3, disables the contactless and chip-and-mag readers, and
     * sets ERROR_CANCEL_PRESSED. Every matching call repeats all of these steps, so the order of
     * checks in each caller decides when the abort is sent.
     */
    private boolean isCancelButtonPressed(TransactionStartDriverResult cardDataReaderResult) {
        final String cancelButtonResponse = cardDataReaderResult.getKeyboardStatus();
        if (cancelButtonResponse != null && cancelButtonResponse.equals("1B")) {
            LOGGER.info("CANCEL_PRESSED");
            cardDataReaderResult.setSuccessfulResponse(null);
            VipaStaticCommands.abortCommand(pedConnection, 3);
            vipaCommands.disableDeviceReader(DeviceReaderModes.CONTACTLESS);
            vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
            cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_CANCEL_PRESSED);
            return true;
        }
        return false;
    }

    /**
     * A null error response is not a key in the map, so this returns false.
     */
    private boolean checkForCtlsFallForward(TransactionStartDriverResult cardDataReaderResult) {
        boolean isFallFallward = false;
        final String fallForwardResponse = cardDataReaderResult.getErrorResponse();
        if (fallForwardTagsMap.containsKey(fallForwardResponse)) {
            LOGGER.info("FALL_FORWARD");
            isFallFallward = true;
        }
        return isFallFallward;
    }

    /**
     * Does work only when the contact-only flag set by checkOverallCtlsLimit is on; otherwise the
     * result is returned unchanged. A chip already in the slot is flagged for a chip read without
     * waiting. Otherwise the user is prompted to insert or swipe, and the first card event is
     * routed by its status.
     */
    @Override
    protected TransactionStartDriverResult startContactRead(final TransactionStartDriverParam cardDataReaderParam,
                                                            TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        String cardStatus = null;
        byte[] response = null;

        if (cardDataReaderParam.isPemContactOnly()) {
            CardStatusValues cardStatusValue = vipaCommands.enableReaderAndGetCardStatus(DeviceReaderModes.DEFAULT, 0);
            if (CardStatusValues.CHIP_INSERTED.equals(cardStatusValue)) {
                cardDataReaderResult.setChipReadRequired(true);
                cardDataReaderResult.setCardStatusInformation("0300");
                cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.CHIP);
            } else {
                DisplayPresentCard.displayScreen(pedConnection,
                        cardDataReaderParam.getTotalTransactionAmount(),
                        CurrencyCodes.of(cardDataReaderParam.getTransactionCurrencyCode()),
                        Arrays.asList(TransactionPaymentMode.CHIP, TransactionPaymentMode.SWIPE),
                        cardDataReaderParam.isDoNotDisplayAmount(), messageBundle.getMessage("insertSwipeCard", "INSERT/SWIPE CARD"));
                messageCallback.sendNotification(WpkNotification.INSERT_SWIPE_CARD);
                // Waits for the next message, discarding the enter and clear key frames that
                // isEnterClearButtonPressed recognises; any other message ends the loop.
                do {
                    response = pedConnection.receive(30000);
                } while (isEnterClearButtonPressed(Hex.toString(response)));
                // A null or empty response is treated as a timeout.
                if (response != null && response.length > 0) {
                    final byte[] responseData = response;
                    LOGGER.info("READ_PORT", () -> responseData.length);
                    cardDataReaderResult = parseResponse(response, cardDataReaderResult);
                    if (isCancelButtonPressed(cardDataReaderResult)) {
                        return cardDataReaderResult;
                    }
                    cardStatus = cardDataReaderResult.getCardStatusInformation();
                    if (cardStatus != null) {
                        // Unlike handleFallback, these cases count no retries: a wrong insert or
                        // swipe only sets fallback, leaving the counting to handleFallback. A
                        // status not listed here leaves the result as parsed.
                        switch (cardStatus) {
                            case "0001":
                            case "0100":
                                cardDataReaderResult.setFallback(true);
                                break;
                            case "0005":
                            case "0007":
                            case "000D":
                            case "000F":
                                // A swipe from a card whose service code starts with 2 or 6
                                // becomes a fallback, so handleFallback can ask for the chip
                                // instead.
                                if (isServiceCodeForIcc(cardDataReaderResult)) {
                                    cardDataReaderResult.setFallback(true);
                                } else {
                                    cardDataReaderResult = processSwipeTransaction(cardDataReaderResult, cardDataReaderParam, messageCallback);
                                }
                                break;
                            case "0300":
                                cardDataReaderResult.setChipReadRequired(true);
                                cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.CHIP);
                                break;
                        }
                    }
                } else {
                    handleTimeout(cardDataReaderResult);
                }
            }
        }
        return cardDataReaderResult;
    }

    /**
     * Aborts the command and disables chip and mag, but not contactless, then sets
     * ERROR_TIMEOUT_OCCURED and clears the successful response. The contactless timeout paths in
     * isTimeoutOccured and handleCtlsFallForward also switch off the contactless reader.
     */
    private void handleTimeout(TransactionStartDriverResult cardDataReaderResult) {
        LOGGER.info("TIMEOUT_OCCURRED");
        VipaStaticCommands.abortCommand(pedConnection, 3);
        vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
        cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
        cardDataReaderResult.setSuccessfulResponse(null);
    }

    /**
     * Routes on the card status of the last response. It is re-entered through
     * getDataFromPortAndWait and handleIccTransaction, so one call can cover several prompts and
     * reads. The recursion ends on a chip status, a processed swipe, a cancel, a timeout or a
     * counter reaching 3. A null status only runs the cancel check.
     */
    @Override
    protected TransactionStartDriverResult handleFallback(final TransactionStartDriverParam cardDataReaderParam,
                                                          TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        final TransactionStartDriverResult finalCardDataReaderResult = cardDataReaderResult;
        LOGGER.info("CARD_STATUS", () -> finalCardDataReaderResult.getCardStatusInformation());
        if (cardDataReaderResult.getCardStatusInformation() != null) {
            switch (cardDataReaderResult.getCardStatusInformation()) {
                case "0300":
                    cardDataReaderResult.setChipReadRequired(true);
                    cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.CHIP);
                    break;
                case "0100":
                    LOGGER.info("WRONG_CARD_INSERTED");
                    // The first wrong insert makes the counter 1 and retries with the TRY01
                    // notice, and the second makes it 2 with TRY02. The third reaches 3 and
                    // switches to swipe fallback.
                    invalidInsertCounter++;
                    LOGGER.info("PRINT_FIELD", () -> "invalidInsertCounter", () -> invalidInsertCounter);
                    LOGGER.info("PRINT_FIELD", () -> "invalidSwipeCounter", () -> invalidSwipeCounter);
                    if (invalidInsertCounter < 3) {
                        cardDataReaderResult = handleInvalidCardInserted(cardDataReaderParam, cardDataReaderResult, messageCallback);
                    } else {
                        // For chip-to-swipe fallback, the one-level flag is set so later ICC
                        // service codes are not sent back to insert. The swipe counter restarts,
                        // giving the user three fresh swipe attempts.
                        isOneLevelFallBack = true;
                        cardDataReaderResult.setTransactionProcessedStatus(TransactionProcessedStatus.CHIP_TO_SWIPE_FALLBACK);
                        messageCallback.sendNotification(WpkNotification.CHIP_FALLBACK);
                        invalidSwipeCounter = 0;
                        cardDataReaderResult = processSwipeFallback(cardDataReaderParam, cardDataReaderResult, messageCallback);
                    }
                    break;
                case "0005":
                case "0007":
                case "000D":
                case "000F":
                    // Once the one-level flag is set, a swipe is accepted even from a card whose
                    // service code asks for chip.
                    if (isServiceCodeForIcc(cardDataReaderResult) && !isOneLevelFallBack) {
                        cardDataReaderResult = handleIccTransaction(cardDataReaderParam, cardDataReaderResult, messageCallback);
                    } else {
                        cardDataReaderResult = processSwipeTransaction(cardDataReaderResult, cardDataReaderParam, messageCallback);
                    }
                    break;
                case "0001":
                    LOGGER.info("WRONG_SWIPE");
                    invalidSwipeCounter++;
                    LOGGER.info("PRINT_FIELD", () -> "invalidInsertCounter", () -> invalidInsertCounter);
                    LOGGER.info("PRINT_FIELD", () -> "invalidSwipeCounter", () -> invalidSwipeCounter);
                    // Swipe counts 1 and 2 retry; at 3 the outcome depends on the fallback history
                    // and the param's settings.
                    if (invalidSwipeCounter < 3) {
                        LOGGER.info("PRINT_FIELD", () -> "invalidSwipeCounter", () -> invalidSwipeCounter);
                        cardDataReaderResult = handleInvalidSwipe(cardDataReaderParam, cardDataReaderResult, messageCallback);
                    } else {
                        LOGGER.info("PRINT_FIELD", () -> "invalidInsertCounter", () -> invalidInsertCounter);
                        // A card that has already fallen back from chip is refused a further
                        // fallback.
                        if (isOneLevelFallBack) {
                            handleMultiLevelFallback(cardDataReaderParam, cardDataReaderResult, messageCallback);
                        } else if (cardDataReaderParam.isSwipeFallBackNotAllowed()) {
                            cardDataReaderResult.setErrorCode(ResponseCodes.SWIPE_FALLBACK_NOT_ALLOWED);
                            messageCallback.sendNotification(WpkNotification.SWIPE_FALLBACK_NOT_ALLOWED_CANCELLING_TRANSACTION);
                            LOGGER.info("SWIPE_FALLBACK_NOT_ALLOWED");
                            vipaCommands.displayMessages(new DisplayMessageDriverParam(
                                    messageBundle.getMessage("R_txn_Cancelled", "TRANSACTION CANCELLED"), 3, true));
                            KernelUtility.delay(2000);
                        } else {
                            // Chip and mag are turned off before keyed entry starts. The processed
                            // status is set on the result the keyed command returns, not on the
                            // earlier one.
                            vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
                            cardDataReaderResult = processKeyedTransaction(cardDataReaderParam, cardDataReaderResult, messageCallback);
                            cardDataReaderResult.setTransactionProcessedStatus(TransactionProcessedStatus.SWIPE_TO_KEYED_FALLBACK);
                            messageCallback.sendNotification(WpkNotification.SWIPE_FALLBACK);
                            final TransactionStartDriverResult cardDataReaderResult2 = cardDataReaderResult;
                            LOGGER.info("PRINT_FIELD", () -> "POS Entry MOde", () -> cardDataReaderResult2.getPosEntryMode());
                        }
                    }
                    break;
                // Any other status goes to partialRead, which does nothing, so the result is
                // returned as parsed.
                default:
                    partialRead();
                    break;
            }
        } else {
            cardDataReaderResult = handleErrorResponse(cardDataReaderResult);
        }

        final TransactionStartDriverResult finalCardDataReaderResult1 = cardDataReaderResult;
        LOGGER.info("PRINT_OBJECT", () -> finalCardDataReaderResult1);
        final TransactionStartDriverResult cardDataReaderResult3 = cardDataReaderResult;
        LOGGER.info("PRINT_FIELD", () -> "POS Entry MOde", () -> cardDataReaderResult3.getPosEntryMode());
        return cardDataReaderResult;
    }

    /**
     * Reached when the status is null. The only action is the cancel check and its side effects,
     * and the same result is returned either way.
     */
    private TransactionStartDriverResult handleErrorResponse(TransactionStartDriverResult cardDataReaderResult) {
        if (isCancelButtonPressed(cardDataReaderResult)) {
            return cardDataReaderResult;
        }
        return cardDataReaderResult;
    }

    private void partialRead() {
    }

    /**
     * The keyed indicator is set on the param before the command runs. The command's returned
     * result then replaces the incoming reference, and the keyed POS entry mode is stamped on it.
     */
    private TransactionStartDriverResult processKeyedTransaction(final TransactionStartDriverParam cardDataReaderParam,
                                                                 TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        messageCallback.sendNotification(WpkNotification.PROCESSING_KEYED_TRANSACTION);
        final KeyedTransactionCommand keyedTransaction = new KeyedTransactionCommand(pedConnection);
        cardDataReaderParam.setKeyedIndicator(true);
        cardDataReaderResult = keyedTransaction.getKeyedTransactionDetails(cardDataReaderParam, messageCallback);
        cardDataReaderResult.setPosEntryMode(PosEntryModes.POS_ENTRY_MODE_KEYED.getPosEntryMode());
        return cardDataReaderResult;
    }

    /**
     * Ends the transaction with MULTILEVEL_FALLBACK_NOT_ALLOWED after two message lines, a delay
     * and a message with empty text. It changes the result in place and returns nothing, so
     * handleFallback keeps using the same reference.
     */
    private void handleMultiLevelFallback(final TransactionStartDriverParam cardDataReaderParam,
                                          TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        vipaCommands.displayMessages(
                new DisplayMessageDriverParam(messageBundle.getMessage("multilevel_fallback", "Multilevel fallback"), 2, true),
                new DisplayMessageDriverParam(messageBundle.getMessage("not_allowed", "Not Allowed"), 2, true));
        KernelUtility.delay(1000);
        cardDataReaderResult.setSuccessfulResponse(null);
        cardDataReaderResult.setErrorCode(ResponseCodes.MULTILEVEL_FALLBACK_NOT_ALLOWED);
        vipaCommands.displayMessages(new DisplayMessageDriverParam("", 2, true));
        messageCallback.sendNotification(WpkNotification.MULTILEVEL_FALLBACK_NOT_ALLOWED_CANCELLING_TRANSACTION);
    }

    /**
     * The prompt depends on the fallback level. After chip fallback only swipe is offered and the
     * attempt number is appended, so the second bad swipe shows Swipe Card Again 2; before
     * fallback, both chip and swipe are offered. It then waits and re-enters handleFallback.
     */
    private TransactionStartDriverResult handleInvalidSwipe(final TransactionStartDriverParam cardDataReaderParam,
                                                            TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        if (isOneLevelFallBack) {
            DisplayPresentCard.displayScreen(pedConnection,
                    cardDataReaderParam.getTotalTransactionAmount(),
                    CurrencyCodes.of(cardDataReaderParam.getTransactionCurrencyCode()),
                    Collections.singletonList(TransactionPaymentMode.SWIPE), cardDataReaderParam.isDoNotDisplayAmount(),
                    messageBundle.getMessage("misread1", "Card Error"),
                    messageBundle.getMessage("misread2", "Swipe Card Again ") + invalidSwipeCounter);
        } else {
            DisplayPresentCard.displayScreen(pedConnection,
                    cardDataReaderParam.getTotalTransactionAmount(),
                    CurrencyCodes.of(cardDataReaderParam.getTransactionCurrencyCode()),
                    Arrays.asList(TransactionPaymentMode.CHIP, TransactionPaymentMode.SWIPE),
                    cardDataReaderParam.isDoNotDisplayAmount(),
                    messageBundle.getMessage("insertSwipeCard", "INSERT/SWIPE CARD"));
        }
        // Only counts 1 and 2 get a notice, and handleFallback calls this only while the count is
        // below 3.
        if (invalidSwipeCounter == 1) {
            messageCallback.sendNotification(WpkNotification.REINSERT_OR_SWIPECARD_TRY01);
        } else if (invalidSwipeCounter == 2) {
            messageCallback.sendNotification(WpkNotification.REINSERT_OR_SWIPECARD_TRY02);
        }

        KernelUtility.delay(500);
        return getDataFromPortAndWait(cardDataReaderParam, cardDataReaderResult, messageCallback);
    }

    /**
     * Parses the raw frame into a tag map and lets VipaResponseHandler fill the result, so callers
     * must use the returned reference. Tag 48 is read only for the log.
     */
    private TransactionStartDriverResult parseResponse(final byte[] response,
                                                       TransactionStartDriverResult cardDataReaderResult) {
        final CommandResponseParser commandResponseParser = new CommandResponseParser();
        String cardStatus = null;

        final Map<String, String> parseResponseMap = commandResponseParser.parseResponse(response);
        cardDataReaderResult = vipaResponseHandler.mapTransactionDataToObject(parseResponseMap, response, cardDataReaderResult);

        cardStatus = parseResponseMap.get("48");
        final String finalCardStatus = cardStatus;
        LOGGER.info("CARD_STATUS", () -> finalCardStatus);
        return cardDataReaderResult;
    }

    /**
     * Prompts to remove the card and reads one message, then checks for cancel. It then prompts to
     * insert or swipe again and waits, handing the next read back to handleFallback.
     */
    private TransactionStartDriverResult handleInvalidCardInserted(final TransactionStartDriverParam cardDataReaderParam,
                                                                   TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        cardDataReaderResult = displayRemoveCardMessage(cardDataReaderResult, messageCallback);
        if (isCancelButtonPressed(cardDataReaderResult)) {
            return cardDataReaderResult;
        }
        DisplayPresentCard.displayScreen(pedConnection,
                cardDataReaderParam.getTotalTransactionAmount(),
                CurrencyCodes.of(cardDataReaderParam.getTransactionCurrencyCode()),
                Arrays.asList(TransactionPaymentMode.CHIP, TransactionPaymentMode.SWIPE),
                cardDataReaderParam.isDoNotDisplayAmount(),
                messageBundle.getMessage("insertSwipeCard", "INSERT/SWIPE CARD"));
        // Counts 1 and 2 each get their own notice; at 3, handleFallback takes the swipe fallback
        // instead of calling here.
        if (invalidInsertCounter == 1) {
            messageCallback.sendNotification(WpkNotification.REINSERT_OR_SWIPECARD_TRY01);
        }
        if (invalidInsertCounter == 2) {
            messageCallback.sendNotification(WpkNotification.REINSERT_OR_SWIPECARD_TRY02);
        }
        return getDataFromPortAndWait(cardDataReaderParam, cardDataReaderResult, messageCallback);
    }

    /**
     * Shows USE MAG STRIPE and reads one message, where a cancel key stops the fallback. It then
     * disables chip and contactless so only the stripe stays on, prompts SWIPE CARD and waits,
     * routing the swipe through handleFallback.
     */
    private TransactionStartDriverResult processSwipeFallback(final TransactionStartDriverParam cardDataReaderParam,
                                                              TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        vipaCommands.displayMessages(
                new DisplayMessageDriverParam(messageBundle.getMessage("Torbetix", "Torbetix IPC"),
                        0,
                        true),
                new DisplayMessageDriverParam(messageBundle.getMessage("use_mag_stripe", "USE MAG STRIPE"),
                        3,
                        true));
        vipaCommands.disableDeviceReader(DeviceReaderModes.CONTACTLESS);
        // Cleared so that a status left from the previous response is not taken for the new one if
        // the next frame does not set it.
        cardDataReaderResult.setCardStatusInformation(null);
        cardDataReaderResult = getDataFromPort(cardDataReaderResult);
        if (isCancelButtonPressed(cardDataReaderResult)) {
            return cardDataReaderResult;
        }
        vipaCommands.disableDeviceReader(DeviceReaderModes.CHIP);
        DisplayPresentCard.displayScreen(pedConnection,
                cardDataReaderParam.getTotalTransactionAmount(),
                CurrencyCodes.of(cardDataReaderParam.getTransactionCurrencyCode()),
                Collections.singletonList(TransactionPaymentMode.SWIPE), cardDataReaderParam.isDoNotDisplayAmount(), messageBundle.getMessage("SWIPE_CARD", "SWIPE CARD"));
        messageCallback.sendNotification(WpkNotification.SWIPE_CARD);
        return getDataFromPortAndWait(cardDataReaderParam, cardDataReaderResult, messageCallback);
    }

    /**
     * The recursive step of the fallback retries. It clears the status, waits past enter and clear
     * key frames, and routes a real message back into handleFallback; null or empty means a
     * timeout.
     */
    private TransactionStartDriverResult getDataFromPortAndWait(final TransactionStartDriverParam cardDataReaderParam,
                                                                TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        cardDataReaderResult.setCardStatusInformation(null);
        byte[] response;
        do {
            response = pedConnection.receive(30000);
        } while (isEnterClearButtonPressed(Hex.toString(response)));
        if (response != null && response.length != 0) {
            final byte[] responseData = response;
            LOGGER.info("READ_PORT", () -> responseData.length);
            cardDataReaderResult = parseResponse(response, cardDataReaderResult);
            return handleFallback(cardDataReaderParam, cardDataReaderResult, messageCallback);
        } else {
            handleTimeout(cardDataReaderResult);
            return cardDataReaderResult;
        }
    }

    /**
     * Does the same wait as getDataFromPortAndWait but returns without routing.
     * handleIccTransaction calls handleFallback itself, even after a timeout left the status null.
     */
    private TransactionStartDriverResult getResponseFromPortAndWait(final TransactionStartDriverParam cardDataReaderParam,
                                                                    TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        byte[] response = null;
        cardDataReaderResult.setCardStatusInformation(null);
        do {
            response = pedConnection.receive(30000);
        } while (isEnterClearButtonPressed(Hex.toString(response)));
        if (response != null && response.length != 0) {
            final byte[] responseData = response;
            LOGGER.info("READ_PORT", () -> responseData.length);
            cardDataReaderResult = parseResponse(response, cardDataReaderResult);
        } else {
            handleTimeout(cardDataReaderResult);
        }
        return cardDataReaderResult;
    }

    private TransactionStartDriverResult displayRemoveCardMessage(TransactionStartDriverResult transactionStartDriverResult,
                                                                  final MessageCallback messageCallback) {
        vipaCommands.displayMessages(
                new DisplayMessageDriverParam(messageBundle.getMessage("Torbetix", "Torbetix IPC"),
                        1,
                        true),
                new DisplayMessageDriverParam(messageBundle.getMessage("removeCard", "REMOVE CARD"),
                        3,
                        true));
        messageCallback.sendNotification(WpkNotification.REMOVE_CARD);

        transactionStartDriverResult = getDataFromPort(transactionStartDriverResult);
        return transactionStartDriverResult;
    }

    /**
     * Reads one message with no timeout handling. A null response leaves the result unchanged, and
     * unlike the waiting helpers, an empty array is still parsed.
     */
    private TransactionStartDriverResult getDataFromPort(TransactionStartDriverResult transactionStartDriverResult) {
        byte[] response = null;
        do {
            response = pedConnection.receive(30000);
        } while (isEnterClearButtonPressed(Hex.toString(response)));
        if (response != null) {
            final byte[] responseData = response;
            LOGGER.info("READ_PORT", () -> responseData.length);
            transactionStartDriverResult = parseResponse(response, transactionStartDriverResult);
        }
        return transactionStartDriverResult;
    }

    /**
     * True only for the wrong-insert status 0100 and the wrong-swipe status 0001; null gives
     * false.
     */
    private boolean checkIfFallBack(String cardStatus) {
        boolean isFallback = false;
        if (cardStatus != null && (cardStatus.equals("0100") || cardStatus.equals("0001"))) {
            isFallback = true;
        }
        return isFallback;
    }

    /**
     * Turns contactless off and re-enables the DEFAULT readers; the card status the second call
     * returns is ignored.
     */
    private void stopCtlsAndEnableCardReader() {
        vipaCommands.disableDeviceReader(DeviceReaderModes.CONTACTLESS);
        vipaCommands.enableReaderAndGetCardStatus(DeviceReaderModes.DEFAULT, 0);
    }


    /**
     * Delegates the chip read to startTransaction and returns at once on cancel. An error code
     * whose text is ERROR_UNSUPPORTED_CARD shows CARD NOT SUPPORTED and waits. It then sets the
     * chip-to-swipe status and the one-level flag and runs processSwipeFallback.
     */
    @Override
    protected TransactionStartDriverResult performChipRead(final TransactionStartDriverParam cardDataReaderParam,
                                                           TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        cardDataReaderResult = startTransaction.processChipRead(cardDataReaderParam, cardDataReaderResult, messageCallback);
        if (isCancelButtonPressed(cardDataReaderResult)) {
            return cardDataReaderResult;
        } else {
            // The error code is matched by its toString text, so a rename of that constant would
            // change this test.
            if (cardDataReaderResult.getErrorCode() != null
                    && cardDataReaderResult.getErrorCode().toString() != null
                    && cardDataReaderResult.getErrorCode().toString().equals("ERROR_UNSUPPORTED_CARD")) {
                LOGGER.info("CARD_NOT_SUPPORTED");
                vipaCommands.displayMessages(new DisplayMessageDriverParam(messageBundle.getMessage("cardNotSupported", "CARD NOT SUPPORTED"), 3, true));
                messageCallback.sendNotification(WpkNotification.CARD_NOT_SUPPORTED);

                KernelUtility.delay(1000);

                isOneLevelFallBack = true;
                cardDataReaderResult.setTransactionProcessedStatus(TransactionProcessedStatus.CHIP_TO_SWIPE_FALLBACK);

                processSwipeFallback(cardDataReaderParam, cardDataReaderResult, messageCallback);
            }
        }
        return cardDataReaderResult;
    }

    /**
     * Switches on the contactless error response to continue another way. 9F33 and 9F34 wait for
     * an insert or swipe; 9F31, 9F35, 9F36 and 9F37 wait for a new card event and finish it; 9F25
     * and 9F28 restart contactless. Anything else checks for a contact status. The method can
     * recurse through ctlsParseResponse and reInitilizeCtlsTransaction.
     */
    @Override
    protected TransactionStartDriverResult handleCtlsFallForward(final TransactionStartDriverParam cardDataReaderParam,
                                                                 TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {

        String cardStatus;
        byte[] response = null;
        String fallForwardResponse = cardDataReaderResult.getErrorResponse();
        final TransactionStartDriverResult finalCardDataReaderResult = cardDataReaderResult;
        LOGGER.info("CARD_STATUS", () -> finalCardDataReaderResult.getCardStatusInformation());
        final TransactionStartDriverResult cardDataReaderResult2 = cardDataReaderResult;
        LOGGER.info("FALL_FORWARD", () -> cardDataReaderResult2.getErrorResponse());
        // Null becomes empty text because a switch on a null String throws NullPointerException;
        // empty text goes to the default branch.
        if (fallForwardResponse == null) {
            fallForwardResponse = "";
        }
        switch (fallForwardResponse) {
            case "9F33":
            case "9F34":
                // 9F34 disables the mag stripe reader so only an insert is read; 9F33 leaves both.
                if (fallForwardResponse.equals("9F34")) {
                    messageCallback.sendNotification(WpkNotification.PLEASE_INSERT_CARD);
                    vipaCommands.disableDeviceReader(DeviceReaderModes.MAGS_STRIPE);
                } else {
                    messageCallback.sendNotification(WpkNotification.PLEASE_INSERT_SWIPE_CARD);
                }

                do {
                    response = pedConnection.receive(30000);
                } while (isEnterClearButtonPressed(Hex.toString(response)));

                if (response != null && response.length > 0) {
                    cardDataReaderResult = parseResponse(response, cardDataReaderResult);
                    // The parsed result is flagged as fallback so that its contact status is
                    // routed next.
                    cardDataReaderResult.setFallback(true);
                } else {
                    handleTimeout(cardDataReaderResult);
                }
                break;

            case "9F31":
            case "9F35":
            case "9F36":
            case "9F37":
                // 9F36 shares this branch but sends no notice.
                if (fallForwardResponse.equals("9F31")) {
                    messageCallback.sendNotification(WpkNotification.PRESENT_ONE_CARD_ONLY);
                } else if (fallForwardResponse.equals("9F37")) {
                    messageCallback.sendNotification(WpkNotification.PRESENT_CARD_AGAIN);
                } else if (fallForwardResponse.equals("9F35")) {
                    messageCallback.sendNotification(WpkNotification.SEE_PHONE_INSTRUCTION);
                }

                do {
                    response = pedConnection.receive(30000);
                } while (isEnterClearButtonPressed(Hex.toString(response)));

                // A local StartTransaction is used here, separate from the field.
                final StartTransaction startTransaction = new StartTransaction(pedConnection);
                if (response != null && response.length > 0) {
                    // ctlsParseResponse may itself re-enter this method when the new response is
                    // not a contact status.
                    cardDataReaderResult = ctlsParseResponse(response, cardDataReaderResult, cardDataReaderParam, messageCallback);
                    // Stops when the new status is any code in fallBackTagsMap, the user
                    // cancelled, or the contactless timeout status 02 is set. That last check also
                    // aborts and disables readers.
                    if (fallBackTagsMap.containsKey(cardDataReaderResult.getCardStatusInformation())
                            || ResponseCodes.ERROR_CANCEL_PRESSED.equals(cardDataReaderResult.getErrorCode())
                            || isTimeoutOccured(cardDataReaderResult, messageCallback)) {
                        return cardDataReaderResult;
                    }
                    // Otherwise an online PIN may be taken, and a failed command response returns
                    // early; processCryptoData then finishes the contactless result.
                    if (startTransaction.checkCardOnlineSupported(cardDataReaderResult, cardDataReaderParam)) {
                        cardDataReaderResult = startTransaction.processOnlinePinTransaction(cardDataReaderResult, cardDataReaderParam, messageCallback);
                        if (!startTransaction.verifyOnlineCommandResponse(cardDataReaderResult)) {
                            return cardDataReaderResult;
                        }
                    }
                    cardDataReaderResult = startTransaction.processCryptoData(cardDataReaderResult, cardDataReaderParam);
                } else {
                    // A timeout here disables contactless as well as chip and mag, unlike
                    // handleTimeout.
                    LOGGER.info("TIMEOUT_OCCURRED");
                    VipaStaticCommands.abortCommand(pedConnection, 3);
                    vipaCommands.disableDeviceReader(DeviceReaderModes.CONTACTLESS);
                    vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
                    cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
                    cardDataReaderResult.setSuccessfulResponse(null);
                }
                break;

            case "9F25":
            case "9F28":
                messageCallback.sendNotification(WpkNotification.PLEASE_TRY_AGAIN_INSERT_SWIPE_CARD);
                KernelUtility.delay(2000);
                // Restarts the contactless read. If the reader keeps answering 9F25 or 9F28, this
                // repeats through reInitilizeCtlsTransaction, with a notice and a delay each time.
                cardDataReaderResult = reInitilizeCtlsTransaction(cardDataReaderResult, cardDataReaderParam, messageCallback);
                break;

            default:
                cardStatus = cardDataReaderResult.getCardStatusInformation();
                final TransactionStartDriverResult cardDataReaderResult3 = cardDataReaderResult;

                LOGGER.info("CARD_STATUS", () -> cardDataReaderResult3.getCardStatusInformation());

                // Any known contact status, successful or not, sets fallback and switches the
                // readers back from contactless.
                if (cardStatus != null && (fallBackTagsMap.containsKey(cardStatus))) {
                    LOGGER.info("FALL_FORWARD");
                    cardDataReaderResult.setFallback(true);
                    stopCtlsAndEnableCardReader();
                }
                break;
        }
        final TransactionStartDriverResult finalCardDataReaderResult1 = cardDataReaderResult;
        LOGGER.info("CARD_STATUS", () -> finalCardDataReaderResult1.getCardStatusInformation());
        return cardDataReaderResult;
    }

    /**
     * The contactless timeout status 02 aborts the command, disables all readers, sets
     * ERROR_TIMEOUT_OCCURED and clears the successful response. The messageCallback argument is
     * not used.
     */
    private boolean isTimeoutOccured(TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        boolean isTimeoutOccured = false;
        if (cardDataReaderResult.getTimeOutStatusCtls() != null
                && cardDataReaderResult.getTimeOutStatusCtls().equals("02")) {
            LOGGER.info("TIMEOUT_OCCURRED");
            VipaStaticCommands.abortCommand(pedConnection, 3);
            vipaCommands.disableDeviceReader(DeviceReaderModes.CONTACTLESS);
            vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
            cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_TIMEOUT_OCCURED);
            cardDataReaderResult.setSuccessfulResponse(null);
            isTimeoutOccured = true;
        }
        return isTimeoutOccured;
    }

    /**
     * The error response is cleared first so that the recursive handleCtlsFallForward call goes to
     * its default branch, instead of repeating the code it came from, unless the new frame carries
     * an error response. A contact status found by checkForFallBack, or a cancel, returns without
     * recursing.
     */
    private TransactionStartDriverResult ctlsParseResponse(byte[] response, TransactionStartDriverResult cardDataReaderResult,
                                                           final TransactionStartDriverParam cardDataReaderParam, final MessageCallback messageCallback) {
        cardDataReaderResult.setErrorResponse(null);
        cardDataReaderResult = parseResponse(response, cardDataReaderResult);
        if (checkForFallBack(cardDataReaderResult, messageCallback) || isCancelButtonPressed(cardDataReaderResult)) {
            return cardDataReaderResult;
        }
        cardDataReaderResult = handleCtlsFallForward(cardDataReaderParam, cardDataReaderResult, messageCallback);
        return cardDataReaderResult;
    }

    /**
     * Runs a new contactless read on the shared helper. Unless it timed out or was cancelled, the
     * fresh result goes back into handleCtlsFallForward; the incoming result is replaced, not
     * merged.
     */
    private TransactionStartDriverResult reInitilizeCtlsTransaction(TransactionStartDriverResult cardDataReaderResult,
                                                                   final TransactionStartDriverParam cardDataReaderParam, final MessageCallback messageCallback) {
        cardDataReaderResult = startCtlsTransaction.processCtlsTransaction(cardDataReaderParam, messageCallback);

        if (isTimeoutOccured(cardDataReaderResult, messageCallback) || isCancelButtonPressed(cardDataReaderResult)) {
            return cardDataReaderResult;
        }
        cardDataReaderResult = handleCtlsFallForward(cardDataReaderParam, cardDataReaderResult, messageCallback);
        return cardDataReaderResult;
    }

    /**
     * Seven status codes. Besides being keys here, each is also matched literally in the switches
     * of this class.
     */
    private void loadFallBackTagMap() {
        fallBackTagsMap.put("0100", "WRONG_CARDINSERTED_STATUS");
        fallBackTagsMap.put("0001", "WRONG_SWIPE_STATUS");
        fallBackTagsMap.put("0300", "SUCCESSFULL_CHIP_CARD_STATUS");
        fallBackTagsMap.put("0005", "SUCCESSFULL_SWIPE_CARD_STATUS_05");
        fallBackTagsMap.put("0007", "SUCCESSFULL_SWIPE_CARD_STATUS_07");
        fallBackTagsMap.put("000D", "SUCCESSFULL_SWIPED_GIFTCARD_STATUS_0D");
        fallBackTagsMap.put("000F", "SUCCESSFULL_SWIPED_GIFTCARD_STATUS_0F");
    }

    /**
     * Eight error responses, each also a case in handleCtlsFallForward. A code added only here
     * would make checkForCtlsFallForward true but reach only the default branch there.
     */
    private void laodFallForwardTagMap() {
        fallForwardTagsMap.put("9F28", "UNSUPPORTED_CARD");
        fallForwardTagsMap.put("9F25", "BAD_CARD");
        fallForwardTagsMap.put("9F35", "ERROR_CONSUMER_CVM");
        fallForwardTagsMap.put("9F31", "CTLS_COLLISION");
        fallForwardTagsMap.put("9F33", "CTLS_USE_CHIPANDPIN");
        fallForwardTagsMap.put("9F34", "CTLS_USE_CHIP");
        fallForwardTagsMap.put("9F37", "RETAP_CARD");
        fallForwardTagsMap.put("9F36", "UNSOLICITED_RESPONSE_9F36");
    }

    /**
     * Returns true for every status in the contact set, telling ctlsParseResponse to stop. Chip
     * 0300 is flagged for a chip read, and a wrong insert or swipe sets fallback. A swipe with a 2
     * or 6 service code is sent to fallback; any other swipe is completed here, without the online
     * PIN step and with contactless left enabled.
     */
    private boolean checkForFallBack(TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {
        boolean isFallback = false;
        if ((cardDataReaderResult.getCardStatusInformation() != null)) {
            switch (cardDataReaderResult.getCardStatusInformation()) {
                case "0300":
                    isFallback = true;
                    cardDataReaderResult.setChipReadRequired(true);
                    cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.CHIP);
                    break;

                case "0100":
                case "0001":
                    isFallback = true;
                    cardDataReaderResult.setFallback(true);
                    break;
                case "0005":
                case "0007":
                case "000D":
                case "000F":
                    isFallback = true;
                    if (isServiceCodeForIcc(cardDataReaderResult)) {
                        cardDataReaderResult.setFallback(true);
                    } else {
                        checkTrack2DataforSwipe(cardDataReaderResult);
                        cardDataReaderResult.setPosEntryMode(PosEntryModes.CONTACT_SWIPE.getPosEntryMode());
                        cardDataReaderResult.setTerminalDecision(TerminalDecision.NOT_APPLICABLE);
                        cardDataReaderResult.setTransactionPaymentMode(TransactionPaymentMode.SWIPE);
                        vipaCommands.displayMessages(new DisplayMessageDriverParam(messageBundle.getMessage("swipedOk", "SWIPED OK"), 3, true));
                        messageCallback.sendNotification(WpkNotification.SWIPED_PLEASE_WAIT);
                        final TransactionStartDriverResult finalCardDataReaderResult = cardDataReaderResult;
                        LOGGER.debug("PRINT_OBJECT", () -> finalCardDataReaderResult);
                    }
                    break;
                default:
                    break;
            }
        }
        return isFallback;
    }

    /**
     * Rewrites track 2 text once: each D separator becomes =, the text goes through
     * Hex.stringToHex, and 3B is put in front. The 3B check skips data already rewritten, so
     * repeat calls leave it alone; null data, or data with no D, is left unchanged.
     */
    private void checkTrack2DataforSwipe(TransactionStartDriverResult cardDataReaderResult) {
        String track2Data = null;
        String checkTrack2Data = cardDataReaderResult.getTrack2Data();
        if (checkTrack2Data != null && !checkTrack2Data.startsWith("3B") && checkTrack2Data.contains("D")) {
            track2Data = "3B" + Hex.stringToHex(cardDataReaderResult.getTrack2Data().replace('D', '='));
            cardDataReaderResult.setTrack2Data(track2Data);
        }
    }

    /**
     * Splits track 2 at the first D. Everything before the D is stored as the PAN, and the six hex
     * characters starting nine past the D are stored as the service code and decoded to three
     * characters. For example, if those six are 323031 and Hex.fromString reads hex pairs, the
     * bytes 0x32 0x30 0x31 give 201, which starts with 2 and returns true. Null track 2 returns
     * false and stores nothing.
     */
    private boolean isServiceCodeForIcc(TransactionStartDriverResult cardDataReaderResult) {
        final String track2Data = cardDataReaderResult.getTrack2Data();
        String pan = null;
        String serviceCode = null;
        boolean serviceCodeForIcc = false;
        if (track2Data != null) {
            final int panIndex = track2Data.indexOf('D');
            pan = track2Data.substring(0, panIndex);

            cardDataReaderResult.setApplicationPrimaryAccountNumber(pan);
            // hex-encoded service code follows the separator and the expiry date
            serviceCode = track2Data.substring(panIndex + 9, panIndex + 15);
            cardDataReaderResult.setServiceCode(serviceCode);
            byte[] serviceCodeData = Hex.fromString(serviceCode);
            serviceCode = new String(serviceCodeData);
            if (serviceCode != null && (serviceCode.startsWith("2") || serviceCode.startsWith("6"))) {
                serviceCodeForIcc = true;
            }
        }
        return serviceCodeForIcc;
    }

    /**
     * Enables chip and mag, prompts INSERT ICC CARD, waits once, and routes the response or the
     * timeout through handleFallback. It is reached from handleFallback when a swipe has a 2 or 6
     * service code before any chip fallback.
     */
    protected TransactionStartDriverResult handleIccTransaction(final TransactionStartDriverParam cardDataReadParams,
                                                                TransactionStartDriverResult cardDataReaderResult, final MessageCallback messageCallback) {

        vipaCommands.enableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
        DisplayPresentCard.displayScreen(pedConnection,
                cardDataReadParams.getTotalTransactionAmount(),
                CurrencyCodes.of(cardDataReadParams.getTransactionCurrencyCode()),
                Collections.singletonList(TransactionPaymentMode.CHIP),
                cardDataReadParams.isDoNotDisplayAmount(),
                messageBundle.getMessage("plsInsertIccCard", "INSERT ICC CARD"));

        cardDataReaderResult = getResponseFromPortAndWait(cardDataReadParams, cardDataReaderResult, messageCallback);
        return handleFallback(cardDataReadParams, cardDataReaderResult, messageCallback);
    }

    // Key press responses for the enter and clear buttons, which are ignored while waiting for a card
    private boolean isEnterClearButtonPressed(String enterButtonResponse) {
        boolean isEnterButtonPressed = false;
        // Null or empty text returns false, which ends the wait loops.
        if (enterButtonResponse != null && !enterButtonResponse.equals("")) {
            if (enterButtonResponse.equals("014009E005DFA205010D900049") || enterButtonResponse.equals("014009E005DFA205010890004C")) {
                isEnterButtonPressed = true;
            }
        }
        return isEnterButtonPressed;

    }

    // Third digit of the service code decides whether a PIN is required
    private boolean checkServiceCodeIfOnlinePin(final byte[] serviceCode) {
        // Subtracting 48 turns an ASCII digit byte into its value: byte 48 gives 0 and byte 53
        // gives 5. Digits 0, 5, 6 and 7 return true. The array needs at least three bytes, or the
        // index throws ArrayIndexOutOfBoundsException.
        final int service = serviceCode[2] - 48;
        if (service == 0 || service == 5 || service == 6 || service == 7) {
            return true;
        }
        return false;

    }

}
