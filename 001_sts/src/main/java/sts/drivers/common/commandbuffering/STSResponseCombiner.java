package sts.drivers.common.commandbuffering;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import sts.drivers.cardholder.STSResponseAPDU;
import sts.drivers.common.STSSerialPortConstants;

public class STSResponseCombiner {
	/**
	 * Each response is written as a length byte, its data and its status word, and the whole
	 * output ends with RESP_OK. That is the layout STSResponseUncombiner reads back.
	 */
	public STSResponseAPDU combine (Vector responses) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		Enumeration e = responses.elements();
		
		while (e.hasMoreElements()) {
			STSResponseAPDU individualResponse =  (STSResponseAPDU)e.nextElement();
			byte[] data = individualResponse.getData();
			byte[] sw = individualResponse.getStatusWord();
			
			// Only the low eight bits of the length are written, so data longer than 255 bytes
			// would corrupt the framing.
			output.write(data.length);
			output.write(data, 0, data.length);
			output.write(sw, 0, sw.length);
		}
		
		output.write(STSSerialPortConstants.RESP_OK, 0, STSSerialPortConstants.RESP_OK.length); 
		
		return new STSResponseAPDU(output.toByteArray());
	}
}
