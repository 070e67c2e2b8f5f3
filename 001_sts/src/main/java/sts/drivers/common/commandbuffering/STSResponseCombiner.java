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
			
			// The length is one byte, so the combined response ends before a response with more
			// than 255 data bytes; its command then goes to the reader on its own.
			if (data.length > 0xFF) {
				break;
			}
			output.write(data.length);
			output.write(data, 0, data.length);
			output.write(sw, 0, sw.length);
		}
		
		output.write(STSSerialPortConstants.RESP_OK, 0, STSSerialPortConstants.RESP_OK.length); 
		
		return new STSResponseAPDU(output.toByteArray());
	}
}
