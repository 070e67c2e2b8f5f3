/*
 * Opens and closes the reader's USB link through a USBCardReaderJavax object kept in the inherited
 * connectionUSB field. The connection gets the driver's debug file stream, simulator flag, debug
 * flag and parent terminal before openLink, and closeUSB ignores close failures.
 */
package sts.drivers.cardholder;

/**
 *
 * Ingenico USB driver using javax.usb.
 */
public class IFPinPadUSBJavaxDriver extends IFUSBSmartHybridPinPadReader {
	private static final String version = "Ingenico USB Javax Driver 1.0 17/09/2004";

	// !!!!!! If true the driver establishes a connection with a simulated reader !!!!!!
	private static final boolean isSimulator = false;

	protected void openUSB() throws STSCardReaderException {
		try {
			// Open the connection to the card
			connectionUSB = new USBCardReaderJavax();
			connectionUSB.setDebugFileOutputStream(getDebugFileOutputStream());
			connectionUSB.setSimulator(isSimulator);
			connectionUSB.setDebug(isDebugOn());
			connectionUSB.setParent(terminal);
			int openResult = connectionUSB.openLink();
			debugTime("[IFPinPadUSBJavaxDriver openUSB()] Result of openLink()=" + openResult + " " + getUSBResultCodeString(openResult)
					+ "\n");
			// A nonzero openLink result is a failure: the link is closed and the field cleared
			// before the exception reports the code's text.
			if (openResult != 0) {
				debugTime("[IFPinPadUSBJavaxDriver openUSB() Failure of openLink=" + openResult + " " + getUSBResultCodeString(openResult) + "\n");
				closeUSB();
				throw new STSCardReaderException(getUSBResultCodeString(openResult));
			}
		}
		catch (Exception e) {
			throw new STSCardReaderException("Unable to open USB Connection " + e.toString());
		} catch (Error er){
			throw new STSCardReaderException("Error opening USB connection " + er.toString());
		}
	}

	protected void closeUSB() {
		try {
			if (connectionUSB != null) {
				int closeResult = connectionUSB.closeLink();
				debugTime("[IFPinPadUSBJavaxDriver closeUSB() Result of closeLink()=" + closeResult +
						" " + getUSBResultCodeString(closeResult) + "\n");
			}
		} catch (UnsatisfiedLinkError er) {
		} catch (Exception ex) {// Just continue if get a problem
		}
		// Cleared even if closeLink throws, so a later openUSB starts from a new object.
		connectionUSB = null;
	}
}
