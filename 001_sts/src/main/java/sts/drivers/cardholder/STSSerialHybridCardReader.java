package sts.drivers.cardholder;

/**
 * Serial card reader with a magnetic stripe head, such as the motorised hybrid readers. The
 * stripe reader is the same device: opening or closing it opens or closes the whole reader, and
 * tracks are read with the STS read magnetic stripe APDU.
 */
public class STSSerialHybridCardReader extends STSSerialSmartCardReader implements STSMagStripeReader {

	private static final String version = "STS Serial Port Hybrid Card Reader 3.00 12/12/2026";

	public String getVersion() {
		return version;
	}

	public int getReadMode() {
		return 0;
	}

	public void openMsr() throws STSCardReaderException {
		// Throws if the smart card side is already open, since openSettings refuses a second open.
		open();
	}

	public void closeMsr() {
		// Closes the smart card side too, which stops insertion polling.
		close();
	}

	public boolean getMsrState() {
		return getState();
	}

	/** @return the track's data followed by the status word */
	public byte[] getTrack(int track) {
		if (!state) {
			return SERIAL_PORT_GENERAL_ERROR;
		}
		// The track number goes in the eighth byte; only its low eight bits are sent.
		return exchangeAPDU(new byte[] {(byte) 0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, (byte) track, 0x00}, globalTimeout);
	}

	/** Background track reading is left to the drivers that support it. */
	public byte[] getBackgroundTracks(boolean clearExistingData) {
		return state ? INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER : SERIAL_PORT_GENERAL_ERROR;
	}

	public boolean isMSRSupported() {
		return true;
	}
}
