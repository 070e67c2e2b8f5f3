package sts.drivers.common;

import java.io.InterruptedIOException;

/**
 * Thrown when a serial port read times out.
 */
public class STSSerialPortTimedOutException extends InterruptedIOException {
	/**
	 * Extends InterruptedIOException so callers that catch read interruptions also catch timeouts.
	 */
	public STSSerialPortTimedOutException() {
		super();
	}
	public STSSerialPortTimedOutException(String message) {
		super(message);
	}
}
