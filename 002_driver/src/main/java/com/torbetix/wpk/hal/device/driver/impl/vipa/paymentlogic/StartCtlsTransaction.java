/*
 * Runs a contactless card read on the PIN pad and turns the reader's replies into a
 * TransactionStartDriverResult. processCtlsTransaction sends the start command built by
 * VipaPaymentLogicCommands and checks the reply. It then re-enables the reader and calls itself
 * again, rejects the reply, or waits for card data while skipping two fixed key-press replies. The
 * card data is parsed and mapped, a tap notification is sent by POS entry mode, and
 * StartTransaction handles online PIN and crypto data. Each card-data reply is logged only after
 * maskCardData and getMaskedTrack2 have overwritten PAN characters with 'A'.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.common.wpkenum.TerminalDecision;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;
import java.util.Objects;

/**
 * One connection is held, and the command, parser and handler helpers are built from it once, so
 * recursive restarts reuse them.
 */
public class StartCtlsTransaction {
    private static final Logger LOGGER = LoggerFactory.getLogger(StartCtlsTransaction.class);

    private final PedConnection pedConnection;

    private final VipaResponseParser vipaResponseParser;
    private final VipaResponseHandler vipaResponseHandler;
    private final VipaCommands vipaCommands;

    /**
     * VipaCommands gets the same connection, so re-enabling the reader goes over the link used by
     * the transaction.
     */
    public StartCtlsTransaction(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
        this.vipaCommands = new VipaCommands(pedConnection);
        this.vipaResponseParser = new VipaResponseParser();
        this.vipaResponseHandler = new VipaResponseHandler();
    }

    /**
     * The tap/insert/swipe notification is sent before the command goes out; a null or empty start
     * reply skips all processing and returns the blank result.
     */
    public TransactionStartDriverResult processCtlsTransaction(final TransactionStartDriverParam emvTransactionStartParam,
                                                               final MessageCallback messageCallback) {
        byte[] resByte;
        Map<String, String> responseParser = null;
        VipaPaymentLogicCommands vipaPaymentLogicCommands = new VipaPaymentLogicCommands();
        byte[] command = vipaPaymentLogicCommands.prepareContactLessStartTransaction(emvTransactionStartParam);
        messageCallback.sendNotification(WpkNotification.PLEASE_TAP_INSERT_SWIPE_CARD);
        LOGGER.info("CMD_REQ", () -> "Start Contactless Transaction", () -> Hex.toString(command));
        byte[] response = pedConnection.sendRecieve(30000l, command, "", true);
        TransactionStartDriverResult cardDataReaderResult = new TransactionStartDriverResult();
        if (response != null && response.length != 0) {
            LOGGER.info("CMD_RES", () -> "Start Contactless Transaction", () -> Hex.toString(response));
            // The tag checks below use contains on the whole hex string, so a match can come from
            // anywhere in the reply, not only from a tag boundary.
            String responseStr = Hex.toString(response);
            // Reader needs re-enabling: restart the contactless transaction
            if (responseStr.contains("9F11") ||
                    responseStr.contains("9F24")) {
                LOGGER.info("REINITIALIZE_CTLS_READER");
                vipaCommands.enableDeviceReader(DeviceReaderModes.CONTACTLESS);
                // Each restart sends the start command and the notification again, and its result
                // is returned unchanged.
                cardDataReaderResult = processCtlsTransaction(emvTransactionStartParam, messageCallback);
                return cardDataReaderResult;
            }else if (responseStr.contains("9F21")) {
                // A 9F21 match ends the read without waiting for card data.
                cardDataReaderResult.setErrorCode(ResponseCodes.ERROR_INVALID_DATA);
                return cardDataReaderResult;
            }
                String commandResponse = null;
                // Keep reading while the response is only an enter/clear key press
                do {
                    // The wait is the card inactivity timeout times 1000 plus 5000. With no
                    // timeout set this is 5000 + 30 * 1000 = 35000. A non-numeric timeout makes
                    // parseInt throw NumberFormatException.
                    resByte = pedConnection.receive(5000L + Integer.parseInt(emvTransactionStartParam.getCardInactivityTimeOut() != null ?
                            emvTransactionStartParam.getCardInactivityTimeOut() : "30") * 1000);
                    // An empty read clears commandResponse, so the loop ends instead of reading
                    // again on a previous key press.
                    if(resByte != null && resByte.length>0) {
                        commandResponse = Hex.toString(resByte);
                        // Only the masked copy is logged; resByte keeps the raw bytes for parsing.
                        final String loggedResponse = maskCardData(commandResponse);
                        LOGGER.info("READ_PORT", () -> loggedResponse);
                    } else {
                        commandResponse = null;
                    }
                }while(isEnterButtonPressed(commandResponse));


            // resByte is the last read, which is null or empty if that wait returned nothing.
            responseParser = vipaResponseParser.parseResponse(resByte);
            // The handler gets the parsed card-data map together with the original start reply.
            cardDataReaderResult = vipaResponseHandler.mapTransactionDataToObject(responseParser, response, cardDataReaderResult);
            // Entry modes 91 and 07 both mark the result as contactless and differ only in the
            // notification sent.
            if(cardDataReaderResult.getPosEntryMode() != null && cardDataReaderResult.getPosEntryMode().equals("91")){
                messageCallback.sendNotification(WpkNotification.MSD_CARD_TAPPED);
                cardDataReaderResult.setContactlessMode(true);
            }
            if(cardDataReaderResult.getPosEntryMode() != null && cardDataReaderResult.getPosEntryMode().equals("07")){
                messageCallback.sendNotification(WpkNotification.EMV_CARD_TAPPED);
                cardDataReaderResult.setContactlessMode(true);
            }

            // When the card supports online processing and the online command response fails
            // verification, the result returns at once and crypto data is skipped.
            StartTransaction startTransaction = new StartTransaction(pedConnection);
            if(startTransaction.checkCardOnlineSupported(cardDataReaderResult, emvTransactionStartParam)){
                cardDataReaderResult = startTransaction.processOnlinePinTransaction(cardDataReaderResult, emvTransactionStartParam, messageCallback);

                if(!startTransaction.verifyOnlineCommandResponse(cardDataReaderResult)){
                    return  cardDataReaderResult;
                }

            }

            // Entry mode is read again because processOnlinePinTransaction may have returned a
            // different result object.
            final String posEntryMode = cardDataReaderResult.getPosEntryMode();
            if (Objects.nonNull(posEntryMode)) {
                if (posEntryMode.equals("07")) {
                    cardDataReaderResult = startTransaction.processCryptoData(cardDataReaderResult, emvTransactionStartParam);
                }
                else if (posEntryMode.equals("91")) {
                    cardDataReaderResult.setTerminalDecision(TerminalDecision.NOT_APPLICABLE);
                }
            }
        }
        return cardDataReaderResult;
    }

    /**
     * Only the two exact reply strings count as a key press; any other reply, including null, ends
     * the read loop.
     */
    private boolean isEnterButtonPressed(String enterButtonResponse) {
        boolean isEnterButtonPressed = false;
        if(enterButtonResponse != null && !enterButtonResponse.equals("") &&
                (enterButtonResponse.equals("014009E005DFA205010D900049")||enterButtonResponse.equals("014009E005DFA205010890004C"))) {
            isEnterButtonPressed = true;
            LOGGER.info("ENTER_CLR_PRESSED");
        }
        return isEnterButtonPressed;
    }

    /**
     * Masks in two passes: first the characters after the 9F6B tag, then the track 2 PAN through
     * getMaskedTrack2.
     */
    private String maskCardData(String commandResponse) {
        String masked = commandResponse;
        if (masked.contains("9F6B")) {
            int index = masked.indexOf("9F6B");
            // Skips the 4-character tag and one length byte, then takes up to 20 hex characters and
            // cuts them at the first 'D'; if no 'D' occurs, the whole slice is masked.
            int startIndex = index + 6;
            // Example: for a reply starting "9F6B0A1234567890D1…", startIndex is 6, the slice is
            // "1234567890D1…", and cutting at 'D' leaves "1234567890".
            int endIndex = Math.min(startIndex + 20, masked.length());
            String getRequiredPan = startIndex < endIndex ? masked.substring(startIndex, endIndex) : "";
            int finalIndex = getRequiredPan.indexOf('D');
            if (finalIndex >= 0) {
                getRequiredPan = getRequiredPan.substring(0, finalIndex);
            }
            // replace changes every occurrence of the slice in the reply, not only the one after
            // the tag.
            if (!getRequiredPan.isEmpty() && masked.contains(getRequiredPan)) {
                masked = masked.replace(getRequiredPan, allStar(getRequiredPan));
            }
        }
        // A null from getMaskedTrack2 keeps the string from the first pass.
        if (!masked.equals("")) {
            byte[] maskedTrack2 = getMaskedTrack2(masked);
            if (maskedTrack2 != null) {
                masked = Hex.toString(maskedTrack2);
            }
        }
        return masked;
    }

    /**
     * Fills with 'A', which is a hex digit, so the masked string can still go through
     * Hex.fromString.
     */
    private String allStar(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++)
            sb.append('A');
        return sb.toString();
    }

    // Masks the middle of the track 2 PAN when the card range is whitelisted
    public byte[] getMaskedTrack2(String commandResponse) {
        byte[] resByte1 = null;
        int index;
        String getRequiredPanFinal = null;
        boolean rangeWhitelisted = false;
        int finalIndex = 0;
        if (commandResponse != null && !commandResponse.equals("") && commandResponse.contains("DFDB0F")) {
            index = commandResponse.indexOf("DFDB0F");
            String getRequiredTag = commandResponse.substring(index, index + 6);
            String lengthString = commandResponse.substring(index + 6, index + 8);
            // The length byte is hex and counts bytes. For example, "DFDB0F0312AB02" gives length
            // 3, value "12AB02", which ends in 02.
            int lenth = Integer.parseInt(lengthString, 16);
            int startIndex = index + 8;
            int endIndex = startIndex + (lenth * 2);
            String whitelistValue = commandResponse.substring(startIndex, endIndex);
            // Only the last byte decides, and masking is enabled only for 02.
            if (whitelistValue != null && whitelistValue.endsWith("02")) {
                rangeWhitelisted = true;
            }
        }
        String track2Data = null;
        if(commandResponse != null && !commandResponse.equals("") && rangeWhitelisted) {
            int length = 0;
            if (commandResponse.contains("DFDB06")) {
                index = commandResponse.indexOf("DFDB06");
                String lengthValue = commandResponse.substring(index + 6, index + 8);
                // In both branches one byte after the length byte is skipped before the data
                // starts, and length * 2 characters of data are kept.
                length = Hex.hexToDecimal(lengthValue);
                length = length * 2;
                track2Data = commandResponse.substring(index + 10);

            } else if (commandResponse.contains("5F22")){
                index = commandResponse.indexOf("5F22");
                String getRequiredTag = commandResponse.substring(index, index + 4);
                String lengthString = commandResponse.substring(index + 4, index + 6);
                length = Integer.parseInt(lengthString, 16);
                length = length*2;
                track2Data = commandResponse.substring(index + 8);

            }
            if(track2Data != null && !track2Data.equals("") ){
                // The PAN ends at the first 3D, or at 3F if no 3D occurs. If neither is present,
                // indexOf gives -1 and substring throws.
                track2Data = track2Data.substring(0,length);
                if (track2Data.contains("3D")) {
                    finalIndex = track2Data.indexOf("3D");
                } else {
                    finalIndex = track2Data.indexOf("3F");
                }
                String getRequiredtrac2 = track2Data.substring(0,finalIndex);

                if(getRequiredtrac2 != null && !getRequiredtrac2.equals("") && commandResponse.contains(getRequiredtrac2)) {
                    // Keeps the first 12 and last 8 characters and fills the middle with 'A'. A
                    // 32-character PAN string keeps 12 + 8 and masks 12.
                    String firstPart = getRequiredtrac2.substring(0, 12);
                    String lastPart = getRequiredtrac2.substring(getRequiredtrac2.length()-8);
                    String midPart = "";
                    for (int j = 12; j < getRequiredtrac2.length() - 8; j++) {
                        midPart += "A";
                    }
                    getRequiredPanFinal = firstPart + midPart + lastPart;
                    if(getRequiredPanFinal != null && !getRequiredPanFinal.equals("")) {
                        // replace swaps every occurrence of the PAN string in the reply.
                        String finalloggerResponse = commandResponse.replace(getRequiredtrac2, getRequiredPanFinal);
                        resByte1 = Hex.fromString(finalloggerResponse);
                        commandResponse = null;
                        rangeWhitelisted = false;
                    }
                }
            }
        }else{
            return Hex.fromString(commandResponse);
        }
        return resByte1;
    }
}
