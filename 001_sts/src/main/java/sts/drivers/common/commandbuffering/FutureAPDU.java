/*
 * Pairs a command APDU with the response bytes expected for it; predictors create these pairs, and
 * the command combiner and uncombiner carry them.
 */
package sts.drivers.common.commandbuffering;

import sts.common.STSPacking;
import sts.drivers.cardholder.STSAPDU;

/**
 * Class which represents a command and response pair APDU.
 */
public class FutureAPDU {
	
	private STSAPDU apdu;
	private byte [] response;
	
	public FutureAPDU (STSAPDU apdu, byte [] response) {
		this.apdu = apdu;
		this.response = response;
	}
	
	public STSAPDU getCommand() {
		return this.apdu;
	}
	
	public byte[] getResponse() {
		return this.response;
	}

	public String toString() {
		// Expects a non-null response, since its full length is rendered through the packing
		// helper.
		return "FutureAPDU[" + apdu + " expect " + STSPacking.fromPackedByte(response, 0, response.length) + "]";
	}	
}
