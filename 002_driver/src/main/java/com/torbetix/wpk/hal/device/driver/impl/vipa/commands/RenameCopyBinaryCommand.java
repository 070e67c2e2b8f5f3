/*
 * Sends one command asking the device to rename or copy a stored file and reports whether it
 * answered with 9000. The two names are joined with a bar, hex-encoded, framed with a 00/AA/00/00
 * header, prologue and LRC, and sent with a 5000 timeout.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

public class RenameCopyBinaryCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(RenameCopyBinaryCommand.class);

    private final PedConnection pedConnection;

    public RenameCopyBinaryCommand(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
    }

    public boolean renameCopyBinary(String oldFileName, String newFileName) {
        var command = prepareCommand(oldFileName, newFileName);
        return executeCommand(command);
    }

    private byte[] prepareCommand(String oldFileName, String newFileName) {
        var stringBuilder = new StringBuilder();
        // Both names travel as one string, so "a.txt" and "b.txt" become the hex of "a.txt|b.txt".
        stringBuilder.append(Hex.stringToHex(oldFileName + "|" + newFileName));

        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.addAdditionalFields(stringBuilder, "00", "AA", "00", "00");
        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.appendPrologue(stringBuilder);

        return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(stringBuilder.toString()));
    }

    private boolean executeCommand(byte[] command) {
        LOGGER.info("CMD_REQ", () -> "Rename/Copy Binary", () -> Hex.toString(command));
        byte[] response = pedConnection.sendRecieve(5000, command, "", true);
        LOGGER.info("CMD_RES", () -> "Rename/Copy Binary", () -> Hex.toString(response));

        // A missing reply, an empty one, or one without 9000 anywhere in its hex all give false.
        if (response == null || response.length == 0 || !Hex.toString(response).contains("9000")) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
