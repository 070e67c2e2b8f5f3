package sts.drivers.cardholder;

/**
 * Minimal logging interface used by the driver package to optionally log
 * diagnostic information.
 */
public interface DriverLogger {
	boolean isDebugOn();

	void debugTime(String message);

	void debugBytes(String message, byte[] buffer);

	void debugBytes(String message, byte[] buffer, boolean timeStampPrefix);

	void debugBytes(String message, byte[] buffer, int startPos, int maxLen);

	void debugBytes(String message, byte[] buffer, int startPos, int maxLen, boolean timeStampPrefix);

	void debugError(String message, Throwable throwable);
}
