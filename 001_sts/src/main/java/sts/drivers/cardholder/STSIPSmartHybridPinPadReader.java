package sts.drivers.cardholder;

/**
 * IP PIN pad reader that also reads magnetic stripes, and the base of the IP hybrid drivers. The
 * stripe reader is the same device: opening or closing it opens or closes the whole reader.
 */
public class STSIPSmartHybridPinPadReader extends STSIPSmartPinPadReader implements STSMagStripeReader {

	private static final String version = "STS IP Smart Hybrid PIN Pad Card Reader 3.00 12/12/2026";

	public String getVersion() {
		return version;
	}

	public void openMsr() throws STSCardReaderException {
		// The stripe reader is this same device, so opening it opens the smart card side too, and
		// closeMsr closes both.
		open();
	}

	public void closeMsr() {
		close();
	}

	public boolean getMsrState() {
		return getState();
	}

	/** Background track reading is left to the drivers that support it. */
	public byte[] getBackgroundTracks(boolean clearExistingData) {
		// A closed reader answers the general error instead.
		return state ? INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER : SERIAL_PORT_GENERAL_ERROR;
	}

	public boolean isMSRSupported() {
		return true;
	}
}
