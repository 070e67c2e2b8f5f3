/*
 * Collects a yes/no answer from the PED keypad. It disables the chip and magnetic readers, enables
 * the keypad, then reads and parses key responses until one is not the clear key, and finally
 * disables the keypad again. populateFinalRepsonse maps the parsed key code to YES, NO or TIMEOUT.
 * The VipaCommands instance is built from the connection in the constructor, and parseResponseMap
 * is a field that each read overwrites.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.helpercommand;

import com.torbetix.wpk.common.ConfirmationSelection;
import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.DeviceReaderModes;
import com.torbetix.wpk.hal.device.driver.configenum.KeyBoardStatus;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic.TransactionTags;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

public class DisplayConfirmation {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisplayConfirmation.class);
    private final VipaResponseParser commandResponseParser;

    PedConnection pedConnection = null;
    VipaCommands vipaCommands = null;
    /**
     * Overwritten by every parsed read and still held by the object after the call returns.
     */
    Map parseResponseMap = null;

    public DisplayConfirmation(PedConnection pedconnection) {
        this.pedConnection = pedconnection;
        vipaCommands = new VipaCommands(pedConnection);
        this.commandResponseParser = new VipaResponseParser();
    }

    public ConfirmationSelection prepareDisplayConfirmation(int timeout) {
        ConfirmationSelection confSelection = null;
        byte[] confirmationResponse = null;
        ConfirmationSelection finalSelection = null;
        String response = null;
        vipaCommands.disableDeviceReader(DeviceReaderModes.BOTH_CHIP_MAG);
        vipaCommands.keyBoardStatus(KeyBoardStatus.ENABLE);
        // Repeats only while the last key code equals CLEAR_KEY_PRESSED, so each clear press
        // starts a new read with the same timeout and the total wait can exceed timeout.
        do {
            // A null read means the timeout expired with no key press. The loop then stops,
            // because response is cleared and only "08" repeats it.
            confirmationResponse = vipaCommands.readPortData(timeout);
            // Effectively final copy, needed because confirmationResponse is reassigned in the
            // loop and the logging lambda cannot capture it.
            byte[] finalConfirmationResponse = confirmationResponse;
            if (confirmationResponse != null) {
                LOGGER.info("CMD_RES", () -> "Confirmation", () -> Hex.toString(finalConfirmationResponse));
                parseResponseMap = commandResponseParser.parseResponse(confirmationResponse);
                // Tag DFA205 carries the key code. If it is absent, response is null and
                // the selection is TIMEOUT.
                response = (String) parseResponseMap.get(TransactionTags.CONFIRMATION_TAG);
                // Any code other than the two confirmation results also maps to TIMEOUT, through
                // the default branch of populateFinalRepsonse.
                confSelection = response == null ? ConfirmationSelection.TIMEOUT : populateFinalRepsonse(response);
                finalSelection = confSelection;
            } else {
                LOGGER.info("CMD_RES", () -> "Confirmation", () -> ConfirmationSelection.TIMEOUT);
                response = null;

                confSelection = ConfirmationSelection.TIMEOUT;
                finalSelection = confSelection;
            }

        } while ((response != null) && !response.equals("") && response.equals(TransactionTags.CLEAR_KEY_PRESSED));

        // Reached on every normal exit, so the keypad is disabled after a timeout as well as after
        // a key press.
        vipaCommands.keyBoardStatus(KeyBoardStatus.DISABLE);
        return finalSelection;
    }

    private ConfirmationSelection populateFinalRepsonse(String response) {
        switch (response) {
            case TransactionTags.SUCCESSFULL_CONFIRMATION_RESULT:

                return (ConfirmationSelection.YES);

            case TransactionTags.CANCEL_CONFIRMATION_RESULT:

                return (ConfirmationSelection.NO);

            default:

                return (ConfirmationSelection.TIMEOUT);
        }
    }
}
