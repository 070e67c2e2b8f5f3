/*
 * Reverses STSAPDUCombiner. It checks the combined header, then walks the payload as repeated
 * length-prefixed command and expected-response fields and rebuilds a FutureAPDU for each pair. A
 * header mismatch or an out-of-bounds read returns the shared empty array instead of throwing.
 */
package sts.drivers.common.commandbuffering;

import java.util.Vector;

import sts.common.ImmutableByteArray;
import sts.drivers.cardholder.STSAPDU;
import sts.logging.application.STSAppLog;

/**
 * Class which uncombines multiple ADPUs from one.
 */

public class STSAPDUUncombiner {
	
	/**
	 * The shared empty result is returned on every failure, so callers test its length rather than
	 * null.
	 */
	private final static FutureAPDU NO_APDUS[] = new FutureAPDU[0];
	
	private STSAppLog log = 
	  STSAppLog.getLogger(loggerClass == null ? (loggerClass = classForName("sts.drivers.common.commandbuffering.STSAPDUUncombiner")) : loggerClass);
	
	public FutureAPDU[] uncombine (STSAPDU combined) {
		// P1 is not checked; only CLA, INS and P2 identify a combined APDU.
		if (combined.getCla() != 0xFF || combined.getIns() != 0x7F || combined.getP2() != 0xF0) {
			log.warn("uncombine", "Not a combined APDU", combined);
			return NO_APDUS;
		}
		
		try {
			Vector futureAPDUList = new Vector();
			
			ImmutableByteArray data = ImmutableByteArray.getInstance(combined.getPayload());
			
			int pos = 0;
			
			// Example: payload 02 AA BB 02 90 00 gives command AA BB with expected response 90 00,
			// and leaves pos at 6, equal to the length, which ends the loop.
			while (pos < data.length()) {
				int commandLength = data.get(pos);
				pos++;
				
				ImmutableByteArray command = data.region(pos, commandLength);
				pos += commandLength;
				
				int responseLength = data.get(pos);
				pos++;
				
				ImmutableByteArray response = data.region(pos, responseLength);
				pos += responseLength;
				
				futureAPDUList.addElement(new FutureAPDU(new STSAPDU(command.getArray()), response.getArray()));
			}
			
			FutureAPDU [] futureAPDUArray = new FutureAPDU[futureAPDUList.size()];
			for (int i = 0; i < futureAPDUArray.length; i++) {
				futureAPDUArray[i] = (FutureAPDU) futureAPDUList.elementAt(i);
			}
			
			return futureAPDUArray;
		} catch (ArrayIndexOutOfBoundsException e) {
			log.error("uncombine", "Not a well-formed command - out of bounds while uncombining", e);
			return NO_APDUS;
		}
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
