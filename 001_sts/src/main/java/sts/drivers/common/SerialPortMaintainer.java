package sts.drivers.common;

/**
 * Implementers contain methods to housekeep a serial port for serial driver instances.
 */
public interface SerialPortMaintainer {
	/**
	 * Start serial port maintenance.
	 */
	void start();
	
	/**
	 * Called to indicate that the serial port is okay.
	 */
	void portOK();
	
	/**
	 * Call to stop serial port maintenance.
	 */
	void close();

}
