/*
 * Replays the responses obtained for a batch of predicted commands. For a given command, it skips
 * forward through the predictions to the first equal one and returns that entry's response. A
 * match does not move the cursor, so the same command can be answered again. Once no match
 * remains, the resolver empties itself and returns null from then on.
 */
package sts.drivers.common.commandbuffering;

import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;

public class STSPredictedAPDUResolver {
	
	private FutureAPDU[] futureAPDUs;
	
	private STSResponseAPDU [] responses;

	private int nextResponse = 0;
	
	public STSPredictedAPDUResolver(FutureAPDU[] futureAPDUs, STSResponseAPDU [] responses) {
		this.responses = responses;
		this.futureAPDUs = futureAPDUs;
	}
	
	public STSResponseAPDU getResponseFor(STSAPDU command) {
		
		// Nothing left to resolve, or no responses were available
		if (nextResponse < 0 || responses == null || futureAPDUs == null) {
			return null;
		}		

		while (nextResponse < futureAPDUs.length && nextResponse < responses.length) {
			if (futureAPDUs[nextResponse].getCommand().equals(command)) {
				return responses[nextResponse];
			} else {
				nextResponse++;
			}
		}

		nextResponse = -1;
		responses = null;
		futureAPDUs = null;
		
		return null;
	}
}
