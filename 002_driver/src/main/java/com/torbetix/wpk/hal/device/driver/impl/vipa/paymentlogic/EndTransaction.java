/*
 * Finishes a card session on the PED. handleRemoveCard checks for an inserted chip card, shows a
 * three-line remove-card prompt and notifies the caller. It then loops, re-checking card status
 * and waiting for an unsolicited status message, until a message reports removal or the card is no
 * longer seen. clearPed issues a soft reset. Prompt texts come from the message bundle taken from
 * TerminalInfo at construction.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.callback.MessageCallback;
import com.torbetix.wpk.common.objects.MessageBundle;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.common.wpkenum.WpkNotification;
import com.torbetix.wpk.hal.device.driver.configenum.CardStatusValues;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMessageDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.ResetDevice;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

public class EndTransaction {
    private static final Logger LOGGER = LoggerFactory.getLogger(EndTransaction.class);
    private final PedConnection pedConnection;
    private final MessageBundle messageBundle;
    private final VipaCommands vipaCommands;
    private final VipaResponseParser commandResponseParser;

    public EndTransaction(PedConnection pedConnection, TerminalInfo terminalInfo) {
        this.pedConnection = pedConnection;
        this.messageBundle = terminalInfo.getMessageBundle();
        this.vipaCommands = new VipaCommands(pedConnection);
        this.commandResponseParser = new VipaResponseParser();
    }

    /**
     * Enables the default reader and reads its status, passing 0L. Only CHIP_INSERTED counts as
     * present, and a disconnected PED counts as absent, so the removal loop ends.
     */
    private boolean isCardPresent() {
        CardStatusValues cardStatusValues = vipaCommands.enableReaderAndGetCardStatus(DeviceReaderModes.DEFAULT, 0L);
        if (cardStatusValues.equals(CardStatusValues.PIN_PED_DISCONNECTED)) {
            return false;
        }
        return CardStatusValues.CHIP_INSERTED.equals(cardStatusValues);
    }

    /**
     * Waits up to 30000 ms for one message and checks tag 48. It returns true only when the tag
     * equals "0000"; no data, a missing or empty tag, or any other value gives false.
     */
    private boolean waitAndCheckCardStatus() {
        String cardStatus;
        byte[] response = pedConnection.receive(30000L);
        if (response == null || response.length == 0) {
            return false;
        }
        LOGGER.info("CMD_RES", () -> "Wait and Check Card Status", () -> Hex.toString(response));
        Map<String, String> parseResponseMap = commandResponseParser.parseResponse(response);
        cardStatus = parseResponseMap.get("48");
        if (cardStatus == null || cardStatus.equals("")) {
            return false;
        }
        return cardStatus.equals("0000");

    }

    public boolean handleRemoveCard(String displayMessage, MessageCallback messageCallback) {

        boolean isCardRemoved = false;
        if (isCardPresent()) {
            // The middle line shows displayMessage, or an empty line when it is null. The prompt
            // and the REMOVE_CARD notification are sent only if a card was present at the first
            // check.
            vipaCommands.displayMessages(
                    new DisplayMessageDriverParam(messageBundle.getMessage("Torbetix", "Acme Terminal"), 1, true),
                    new DisplayMessageDriverParam((displayMessage != null) ? displayMessage : "", 1, true),
                    new DisplayMessageDriverParam(messageBundle.getMessage("removeCard", "REMOVE CARD"), 2, true));
            messageCallback.sendNotification(WpkNotification.REMOVE_CARD);
        }
        // Each pass re-queries the reader and then waits up to 30 s, with no limit on passes. The
        // method returns true only after a "0000" status, which also blanks the display. It
        // returns false if the card stops being reported first, for example when it was never
        // inserted.
        while (isCardPresent()) {
            if (waitAndCheckCardStatus()) {
                vipaCommands.displayMessages(new DisplayMessageDriverParam("", 1, true));
                isCardRemoved = true;
                break;
            }
        }
        return isCardRemoved;
    }

    /**
     * Soft reset with the values 0 and 0L; the device result is returned unchanged.
     */
    public ResetDevice clearPed() {
        ResetDevice resetDevice = vipaCommands.resetDevice(ResetDeviceParam.SOFT_RESET, 0, 0L);
        return resetDevice;
    }

}
