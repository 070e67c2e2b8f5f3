/*
 * Asks the terminal for the status of a named file and returns a BinaryStatus. The file name is
 * hex-encoded and framed with class 00, INS C0, P1 00 and P2 80, then given a prologue and an LRC,
 * and sent with a 5000 timeout; getBinaryStatus then logs the result fields.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.hal.device.driver.constants.CommandConstant;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.BinaryStatus;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

public class BinaryStatusCommand {
	private static final Logger LOGGER = LoggerFactory.getLogger(BinaryStatusCommand.class);
	private final PedConnection pedConnection;
	private final VipaResponseParser commandResponseParser;

	public BinaryStatusCommand(PedConnection pedConnection) {
		this.pedConnection = pedConnection;
		this.commandResponseParser = new VipaResponseParser();
	}

	public BinaryStatus getBinaryStatus(String fileName) {
		byte[] cmd = prepareCommand(fileName);
		BinaryStatus binaryStatus = executeCommand(cmd);
		LOGGER.info("BINARY_STATUS", () -> fileName, () -> binaryStatus.getFilesize(),
				() -> binaryStatus.isFilepresent(), () -> binaryStatus.getChecksum(),
				() -> binaryStatus.getSecurityStatus());
		return binaryStatus;
	}

	private byte[] prepareCommand(String fileName) {

		StringBuilder binaryStatusCommandBuilder = new StringBuilder();
		binaryStatusCommandBuilder.append(Hex.stringToHex(fileName));
		CommandPreparationUtility.computeDataLength(binaryStatusCommandBuilder);
		CommandPreparationUtility.addAdditionalFields(binaryStatusCommandBuilder, CommandConstant.CLASS_00,
				CommandConstant.INS_C0, CommandConstant.P100_M, CommandConstant.P2_80);
		CommandPreparationUtility.computeDataLength(binaryStatusCommandBuilder);
		CommandPreparationUtility.appendPrologue(binaryStatusCommandBuilder);
		return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(binaryStatusCommandBuilder.toString()));
	}

	private BinaryStatus executeCommand(byte[] cmd) {
		BinaryStatus binaryStatus = new BinaryStatus();
		LOGGER.info("CMD_REQ", () -> "Get Binary Status", () -> Hex.toString(cmd));
		final byte[] response = pedConnection.sendRecieve(5000, cmd, "", true);
		LOGGER.info("CMD_RES", () -> "Get Binary Status", () -> Hex.toString(response));
		
		// Fields are filled only for a non-empty reply containing 9000; otherwise the new
		// BinaryStatus is returned as constructed, without setFilepresent being called.
		if (response != null && response.length != 0 && Hex.toString(response).contains("9000")) {
			final Map<String, String> parsedValues = commandResponseParser.parseResponse(response);

			// Size, checksum and security status come from tags 80, 88 and 89, and an absent tag
			// leaves its field unset.
			String sSize = parsedValues.get("80");
			String sCheckSum = parsedValues.get("88");
			String sSecurity = parsedValues.get("89");
			// Only the size is converted, from hex to a number; checksum and security stay as hex
			// strings.
			if (sSize != null)
				binaryStatus.setFilesize(Hex.hexToDecimal(sSize));
			if (sCheckSum != null)
				binaryStatus.setChecksum(sCheckSum);
			if (sSecurity != null)
				binaryStatus.setSecurityStatus(sSecurity);
			// Presence is set on any 9000 reply, even when none of the three tags came back.
			binaryStatus.setFilepresent(Boolean.TRUE);
		}
		return binaryStatus;
	}

}
