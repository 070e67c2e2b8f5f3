/*
 * Prepares receipt text for the device printer and sends it. chunkReceipt splits long text into
 * pieces of at most 245 characters, breaking at line ends. printCommand encodes one piece with
 * formatPrintData, frames it with a D2/A1/01/00 header, prologue and LRC, and maps the reply to
 * ResponseCodes.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * It will print the receipt
 */

public class PrintReceiptCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrintReceiptCommand.class);
    private final PedConnection pedConnection;
    private Map<String, String> parseResponseMap;


    public PrintReceiptCommand(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
    }

    /**
     * Text of 245 characters or fewer is returned as a single piece.
     */
    public List<String> chunkReceipt(String receipt) {
        List<String> stringList = new ArrayList<>();
        int length = receipt.length();
        int size = 245;
        if (length > size) {
            for (int begin = 0; begin < length; begin += size) {
                var piece = receipt.substring(begin, Math.min(length, begin + size));
                int lastIndexOfNewLineChar = piece.lastIndexOf((char) 0x0A);
                int lastIndexOfPiece = piece.length() - 1;
                // A piece with no line break, or one that reaches the end of the text, is kept
                // whole.
                if (lastIndexOfNewLineChar < 0 || begin + size >= length) {
                    stringList.add(piece);
                } else {
                    // Cut the chunk at its last line break and continue right after it
                    piece = piece.substring(0, lastIndexOfNewLineChar);
                    stringList.add(piece);
                    // Moves begin back so the loop's step lands just past the break. With a
                    // 245-character piece whose newline is at 200, lastIndexOfPiece is 244 and
                    // begin becomes -44. The step then makes it 201, so the newline itself is
                    // dropped from both pieces.
                    begin = begin - (lastIndexOfPiece - lastIndexOfNewLineChar);
                }
            }
        } else {
            stringList.add(receipt);
        }
        return stringList;
    }

    /**
     * Each line is hex-encoded and followed by 0D in place of its newline. String.split drops
     * trailing empty strings, so trailing newlines add no extra 0D.
     */
    public byte[] formatPrintData(String printData) {
        var hexData = new StringBuilder();
        for (String data : printData.split("\n")) {
            hexData.append(Hex.stringToHex(data)).append("0D");
        }
        return Hex.fromString(hexData.toString());
    }

    public ResponseCodes printCommand(String data) {
        // The fixed 1B7731 prefix goes in front of the encoded text inside the data field.
        String textToPrint = "1B7731" + Hex.toString(formatPrintData(data));

        var stringBuilder = new StringBuilder(textToPrint);
        CommandPreparationUtility.computeDataLength(stringBuilder);

        CommandPreparationUtility.addAdditionalFields(stringBuilder, "D2", "A1", "01", "00");
        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.appendPrologue(stringBuilder);
        byte[] command = CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(stringBuilder.toString()));

        LOGGER.info("CMD_REQ", () -> "Print Data", () -> Hex.toString(command));
        // The print request waits at most 3000 for a reply.
        byte[] response = pedConnection.sendRecieve(3000, command, "", true);
        if (response != null && response.length > 0) {
            LOGGER.info("CMD_RES", () -> "Print Data", () -> Hex.toString(response));
            // The status is read only when the reply contains 9F0D. It is taken from the hex after
            // its first six characters: 8C means a printing error and 02 means unsupported. Any
            // other status, or no 9F0D at all, falls through to NO_PRINTING_ERROR.
            if (Hex.toString(response).contains("9F0D")) {
                String responseData = Hex.toString(response);
                responseData = responseData.substring(6);
                if (responseData.startsWith("8C")) {
                    return ResponseCodes.PRINTING_ERROR;
                }
                if (responseData.startsWith("02")) {
                    return ResponseCodes.UNSUPPORTED;
                }
            }
        } else {
            // No reply at all is treated as a printing error.
            return ResponseCodes.PRINTING_ERROR;
        }
        return ResponseCodes.NO_PRINTING_ERROR;
    }
}
