package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSEventListener;

/**
 * Magnetic stripe reader driver service, opened by the terminal from the class named in the
 * registry; noMagStripeReader is the null device.
 */
public interface STSMagStripeReader
{
	String getVersion();

	/** @return the read mode, 1 for background reading */
	int getReadMode();

	void setParent(STSTerminal parent);

	/**
	 * On the hybrid drivers this opens the whole reader, and closeMsr closes the smart card side
	 * as well.
	 */
	void openMsr() throws STSCardReaderException;

	void closeMsr();

	boolean getMsrState();

	byte[] exchangeAPDU(byte[] apdu, int timeout);

	byte[] transportLayer(byte[] data, int timeout);

	void interruptTransportLayer();

	/** @return the track's data followed by the status word, or an error status word */
	byte[] getTrack(int trackNo);

	/**
	 * The hybrid drivers answer INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER here.
	 */
	byte[] getBackgroundTracks(boolean clearExistingData);

	void addEventListener(STSEventListener eventListener);

	void removeEventListener(STSEventListener eventListener);

	boolean isMSRSupported();
}
