/*
 * Opens and closes the reader's USB link through a USBCardReaderDLL object kept in the inherited
 * connectionUSB field. openUSB sets the simulator flag, debug flag and parent terminal before
 * calling openLink, and treats any nonzero result as a failure.
 */
package sts.drivers.cardholder;

/**
 *
 * Ingenico USB driver using a native DLL.
 */
public class IFPinPadUSBDLLDriver extends IFUSBSmartHybridPinPadReader {
	private static final String version = "Ingenico USB DLL Driver 1.20 30/09/2004";

	// !!!!!! If true the driver establishes a connection with a simulated reader !!!!!!
	private static final boolean isSimulator = false;

	protected void openUSB() throws STSCardReaderException {
		try {
			// Open the connection to the card
			connectionUSB = new USBCardReaderDLL();
			connectionUSB.setSimulator(isSimulator);
			connectionUSB.setDebug(isDebugOn());
			connectionUSB.setParent(terminal);
			int openResult = connectionUSB.openLink();

			debugTime("[IFPinPadUSBDLLDriver openUSB()] Result of openLink()=" + openResult + " " + getUSBResultCodeString(openResult)
					+ "\n");
			
			// A nonzero openLink code is a failure; closeUSB runs first so the half-open link is
			// released and the field cleared before the exception carries the code's text.
			if (openResult != 0) {
				debugTime("[IFPinPadUSBDLLDriver openUSB()] Failure of openLink=" + openResult + " " + getUSBResultCodeString(openResult) + "\n");
				closeUSB();
				throw new STSCardReaderException(getUSBResultCodeString(openResult));
			}
		}
		catch (Exception e) {
			throw new STSCardReaderException("Unable to open USB Connection " + e.toString());
		} catch (UnsatisfiedLinkError er){
			throw new STSCardReaderException("Could not find DLL - check path!" + er.toString());
		}
	}

	protected void closeUSB() {
		try {
			if (connectionUSB != null) {
				int closeResult = connectionUSB.closeLink();
				debugTime("[IFPinPadUSBDLLDriver openUSB()] Result of closeLink()=" + closeResult +
						" " + getUSBResultCodeString(closeResult) + "\n");
			}
		} catch (UnsatisfiedLinkError er) {
		} catch (Exception ex) {// Just continue if get a problem
		}
		connectionUSB = null;
	}
}
