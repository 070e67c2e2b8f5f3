package sts.drivers.common;

/**
 * Implementers check the data in the serial port data buffer and return true if any note should be sent.
 */
public interface SerialPortIsNotify {
	
	/**
	 * Implementers check the data in the serial port data buffer and return true if any note should be sent.
	 * @param message the data buffer
	 * @param dataSize The number of bytes to process
	 * @return true if the current data indicates a notification event
	 */
	boolean isNotify(byte[] message, int dataSize);

}
