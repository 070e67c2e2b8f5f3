/*
 * Checked exception for serial port driver failures; its toString gives a short fixed name,
 * followed by ": " and the message when one is set.
 */
package sts.drivers.common;

/**
 * Exception raised by the STS serial port drivers.
 */
public class STSSerialPortException extends Exception implements STSSerialPortConstants {
	
	public STSSerialPortException(String message) {
		super(message);
	}
	public STSSerialPortException() {
		super();
	}
	
	public String toString() {
		String name = "STSSerialPortException";
		String message = getMessage();
		return (message != null)? name + ": " + message : name;
	}

}
