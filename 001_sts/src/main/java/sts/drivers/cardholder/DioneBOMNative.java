/*
 * Declares native methods implemented in the DevicePulses library, which loads once when the class
 * initialises.
 */
package sts.drivers.cardholder;

public class DioneBOMNative {

	static {
		System.loadLibrary("DevicePulses");
	}

	public native void PinpadOn();

	public native void AllOff();

	public native void HandsetScannerOn();

	public native void PrinterOn();

	public native void BaseScannerOn();
}
