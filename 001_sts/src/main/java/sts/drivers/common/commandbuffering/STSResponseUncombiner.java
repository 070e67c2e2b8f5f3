/*
 * Splits a combined reply from STSResponseCombiner back into individual responses. The outer
 * status must be OK; the data is then read as a repeated sequence of one length byte, that many
 * data bytes and two status bytes.
 */
package sts.drivers.common.commandbuffering;

import java.util.Vector;

import sts.drivers.cardholder.STSResponseAPDU;
import sts.drivers.common.STSSerialPortConstants;

public class STSResponseUncombiner {
	
	private final static STSResponseAPDU[] NO_APDUS = new STSResponseAPDU[0];

	public STSResponseAPDU[] uncombine (STSResponseAPDU response) {
		if (!response.isA(STSSerialPortConstants.RESP_OK)) {
			return NO_APDUS;
		}
		
		int pos = 0;
		Vector responses = new Vector();

		byte[] data = response.getData();
		
		while (pos < data.length) {
			// Example: data 01 AA 90 00 gives length 3, one response AA 90 00, and pos 4.
			int length = (0xff & data[pos]) + 2; // The data length also includes the SW length
			
			if (pos + 1 + length <= data.length) {
				responses.addElement(new STSResponseAPDU(data, pos+1, length));
			}

			pos += 1 + length;
		}
		
		// A last entry whose length runs past the end is skipped in the loop and leaves pos beyond
		// the data, which makes the whole result empty.
		if (pos != data.length) {
			return NO_APDUS;
		}
		
		STSResponseAPDU[] result = new STSResponseAPDU[responses.size()];
		
		for (int i = 0; i < result.length; i++) {
			result[i] = (STSResponseAPDU)responses.elementAt(i);
		}
		
		return result;
	}
	
}
