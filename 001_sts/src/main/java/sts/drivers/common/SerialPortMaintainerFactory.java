package sts.drivers.common;

/**
 * An instance creates a {@link SerialPortMaintainer}
 */
public interface SerialPortMaintainerFactory {
	
	/**
	 * Returns an instance of {@link SerialPortMaintainer}.
	 * @param port the port to maintain
	 * @param interval the interval between maintenance operations
	 */
	SerialPortMaintainer getMaintainer(Object port, long interval);

}
