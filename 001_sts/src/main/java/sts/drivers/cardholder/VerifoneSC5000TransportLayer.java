/*
 * Declares the send and timed receive of whole byte messages that the PIN pad drivers use.
 */
package sts.drivers.cardholder;

import java.io.IOException;

import sts.drivers.common.STSSerialPortTimedOutException;

interface VerifoneSC5000TransportLayer {

	void sendMessage(byte[] message) throws STSSerialPortTimedOutException, IOException;

	byte[] receiveMessage(int timeoutDelay) throws STSSerialPortTimedOutException,
			IOException;

}
