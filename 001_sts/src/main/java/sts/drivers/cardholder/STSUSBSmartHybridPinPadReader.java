/*
 * Adapts the serial hybrid PIN pad reader to USB. open and close manage the reader's settings and
 * open flag here and hand the link itself to the subclass's openUSB and closeUSB. open builds the
 * standard message handler directly, refuses a second open, and reads the timeout and
 * insertion-reporting settings from the registry. It then opens USB and only afterwards marks the
 * reader open, so a failing openUSB leaves state false. USB result codes are turned into text for
 * error messages.
 */
package sts.drivers.cardholder;

import sts.common.STSRegistryException;
import sts.drivers.common.STSDisplayMessageLanguage;

public abstract class STSUSBSmartHybridPinPadReader extends STSSerialSmartHybridPinPadReader {

	private static final String version = "STS USB Smart Hybrid PIN Pad Card Reader 1.50 07/08/2006";
	public String getVersion() {
		return version;
	}

	/**
	 * Does not call super.open; every opening step is done here.
	 */
	public void open() throws STSCardReaderException {
		if (terminal == null) {
			throw new STSCardReaderException("parent has not been set");
		} else {
			messageHandler = new STSDisplayMessageLanguage(terminal);
		}
		if (state) {
			throw new STSCardReaderException("already open");
		}

		if (terminal == null) {
			throw new STSCardReaderException("parent has not been set");
		}
		// A registry error keeps the previous globalTimeout value.
		int ix = globalTimeout;
		try {
			globalTimeout = Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
		} catch (STSRegistryException sqe) {
			globalTimeout = ix;
		}
		try {
			// Insertion reporting defaults to off when the registry cannot supply it.
			enhancedReporting = terminal.registry.getSmartCardInsertionReporting();
		} catch (STSRegistryException sqe) {
			enhancedReporting = false;
		}
		openUSB();
		state = true;
	}
	/**
	 * The USB link is closed and the flag cleared before the inherited close runs.
	 */
	public void close() {
		closeUSB();
		messageHandler = null;
		state = false;
		super.close();
	}
	
	abstract void openUSB() throws STSCardReaderException;
	
	abstract void closeUSB();

	/**
	 * Any code outside the five known results maps to a generic unknown-error text.
	 */
	protected String getUSBResultCodeString(int resultCode){
		String resultCodeString = null;
		switch(resultCode){	
			case STSUSBCardReader.RESULT_OK:
				resultCodeString = new String("USB Result OK ");
				break;
		    case STSUSBCardReader.RESULT_FAILED:
		    	resultCodeString = new String("USB error - general operation failure");
		    	break;
			case STSUSBCardReader.RESULT_PIPE_BIND_ERROR:
				resultCodeString = new String("USB error - failed to bind RX/TX pipes of driver with card reader");
				break;						
		    case STSUSBCardReader.RESULT_DEVICE_CONFIG_ERROR:
		    	resultCodeString = new String("USB error - failed to select card reader device configuration");
		    	break;
		    case STSUSBCardReader.RESULT_DEVICE_LOCATE_ERROR:
		     	resultCodeString = new String("USB error - failed to locate card reader on USB bus");
		     	break;
		    default:
		    	resultCodeString = new String("USB error - Unknown error code ");
		    	break;
		}
		return resultCodeString;
	}	
}
