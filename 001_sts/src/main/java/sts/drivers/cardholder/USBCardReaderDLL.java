/*
 * Implements the USB card reader interface by handing link, status, debug and APDU exchange calls
 * to a native library; the terminal and debug stream setters ignore their arguments.
 */
package sts.drivers.cardholder;

import java.io.FileOutputStream;

import sts.businesslogic.STSTerminal;

public class USBCardReaderDLL implements STSUSBCardReader {
	static
	{
		// Runs once when the class is initialized; if the library cannot be found, the class fails
		// to load with an UnsatisfiedLinkError.
		System.loadLibrary("USBCardReader");
	}
	public native int closeLink();
	public native byte[] exchangeAPDU(byte[] reqData,int timeout);
	public native int openLink();
	public native void setDebug(boolean newState);
	public native void setSimulator(boolean newState);
	public native int getStatus();
	public native boolean abortExchangeAPDU();

	public void setParent(STSTerminal terminal){}
	public void setDebugFileOutputStream(FileOutputStream fout){}
}
