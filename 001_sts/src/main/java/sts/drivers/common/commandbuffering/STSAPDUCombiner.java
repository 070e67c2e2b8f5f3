/*
 * Packs predicted command/response pairs into one proprietary APDU with CLA FF, INS 7F and P2 F0.
 * Its payload holds, for each pair in order, the command bytes and then the expected response
 * bytes, each preceded by its length.
 */
package sts.drivers.common.commandbuffering;

import sts.drivers.cardholder.STSAPDU;

/**
 * Class which combines multiple ADPUs into one.
 */

public class STSAPDUCombiner {
	
	public STSAPDU combine (FutureAPDU[] commands) {
		STSAPDU combined = new STSAPDU(0xFF, 0x7F, 0x00, 0xF0, null, true);
		
		for (int i = 0; i < commands.length; i++) {
			byte[] command = commands[i].getCommand().getAPDU();
			byte[] response = commands[i].getResponse();

			combined.writePayload(command.length);
			combined.writePayload(command);
			
			combined.writePayload(response.length);
			combined.writePayload(response);
		}
							
		return combined;
	}
}
