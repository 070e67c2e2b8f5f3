/*
 * Deletes a named file on the terminal and reports the outcome as a boolean. The name is
 * hex-encoded and framed like the binary status request, but with INS AB and P2 00, and is sent
 * with a 5000 timeout.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.hal.device.driver.constants.CommandConstant;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

public class DeleteBinaryCommand {
	private static final Logger LOGGER = LoggerFactory.getLogger(DeleteBinaryCommand.class);
	private final PedConnection pedConnection;

	public DeleteBinaryCommand(PedConnection pedConnection) {
		this.pedConnection = pedConnection;
	}

	public boolean deleteBinary(String fileName) {
		byte[] cmd = prepareCommand(fileName);

		return executeCommand(cmd);

	}

	private byte[] prepareCommand(String fileName) {

		StringBuilder binaryStatusCommandBuilder = new StringBuilder();
		binaryStatusCommandBuilder.append(Hex.stringToHex(fileName));
		CommandPreparationUtility.computeDataLength(binaryStatusCommandBuilder);
		CommandPreparationUtility.addAdditionalFields(binaryStatusCommandBuilder, CommandConstant.CLASS_00,
				CommandConstant.INS_AB, CommandConstant.P100_M, CommandConstant.P200_M);
		CommandPreparationUtility.computeDataLength(binaryStatusCommandBuilder);
		CommandPreparationUtility.appendPrologue(binaryStatusCommandBuilder);
		return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(binaryStatusCommandBuilder.toString()));
	}

	private boolean executeCommand(byte[] cmd) {
		boolean isDeleted = false;

		LOGGER.info("CMD_REQ", () -> "Delete Binary", () -> Hex.toString(cmd));
		final byte[] response = pedConnection.sendRecieve(5000, cmd, "", true);
		LOGGER.info("CMD_RES", () -> "Delete Binary", () -> Hex.toString(response));

		// Only a non-empty reply whose hex text contains 9000 counts as deleted; null, empty or
		// any other reply gives false.
		if (response != null && response.length != 0 && Hex.toString(response).contains("9000")) {
			isDeleted = true;
		}
		return isDeleted;
	}

}
