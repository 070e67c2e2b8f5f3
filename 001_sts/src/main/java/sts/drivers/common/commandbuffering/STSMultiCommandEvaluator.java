/*
 * Runs a combined APDU on the card side. It splits the APDU into command/expected-response pairs,
 * sends each command to the reader in order, and stops after the first reply that fails the isA
 * check against its expected bytes. The replies collected so far, including any mismatching one,
 * are packed by STSResponseCombiner into one response with a trailing OK status.
 */
package sts.drivers.common.commandbuffering;

import java.util.Vector;

import sts.drivers.cardholder.STSAPDU;
import sts.drivers.cardholder.STSResponseAPDU;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.drivers.common.STSSerialPortConstants;
import sts.logging.application.STSAppLog;

/**
 * Class which evaluates the combined command to get a combined response
 */

public class STSMultiCommandEvaluator {
	
	private final STSAppLog log = STSAppLog.getLogger(loggerClass == null ? (loggerClass = classForName("sts.drivers.common.commandbuffering.STSMultiCommandEvaluator")) : loggerClass);
	
	private final STSAPDUUncombiner apduUncombiner = new STSAPDUUncombiner();
	private final STSResponseCombiner responseCombiner = new STSResponseCombiner();

	private final STSSmartCardReader reader;
	
	public STSMultiCommandEvaluator (STSSmartCardReader reader) {
		this.reader = reader;
	}
	
	public STSResponseAPDU evaluateCombinedCommand(STSAPDU combinedCommand, int timeout) {
		Vector responses = new Vector();
		
		FutureAPDU[] pairs = apduUncombiner.uncombine(combinedCommand);
		
		// An empty pair list means the uncombiner rejected the header or the lengths; the caller
		// then gets an invalid-data status instead of a combined response.
		if (pairs.length == 0) {
			log.warn("evaluateCombinedCommand", "Could not extract any commands from", combinedCommand);
			
			return new STSResponseAPDU(STSSerialPortConstants.INVALID_TRANSMITTED_DATA);
		}
		
		for (int i = 0; i < pairs.length; i++) {
			STSAPDU individualCommand = pairs[i].getCommand();
			byte[] expectedSuffix = pairs[i].getResponse();
			
			log.debug("evaluateCombinedCommand", "Command: ", individualCommand);
			log.debug("evaluateCombinedCommand", "Expected response: ", expectedSuffix);
			
			STSResponseAPDU actualResponse = new STSResponseAPDU(reader.exchangeAPDU(individualCommand.getAPDU(), timeout));

			// The reply is stored before the check below, so the first mismatching response is
			// still returned to the caller.
			responses.addElement(actualResponse);

			log.trace("evaluateCombinedCommand", "Command: ", individualCommand);
			log.trace("evaluateCombinedCommand", "Expected response: ", expectedSuffix);
			log.debug("evaluateCombinedCommand", "Actual response: ", actualResponse);
			
			// Once a reply differs from its prediction, the remaining pairs are not sent.
			if (!actualResponse.isA(expectedSuffix)) {
				log.debug("evaluateCombinedCommand", "Response does not match expected suffix - stopping");
				break;
			}
		}

		STSResponseAPDU combinedResponse = responseCombiner.combine(responses);
		log.debug("evaluateCombinedCommand", "returning combined response ", combinedResponse);
		return combinedResponse;
	}

	static Class loggerClass;
	static Class classForName(String name) {
	    try {
	      return Class.forName(name);
	    } catch (ClassNotFoundException e) {
	      throw new NoClassDefFoundError(e.getMessage());
	    }
	  }
	  
}
