package sts.drivers.cardholder;

/**
 * Motorola driver used when the native MSR3000 library is not available: initialisation succeeds
 * and every reader call answers MSR_ERR_API_NOTSUPPORTED.
 */
public class STSMotorolaDummyDriver extends MotorolaNativeDriver {

	private static final int NOT_SUPPORTED = 0x2000001A;

	public int nativeInitialise(int bridgeLogLevel, String bridgeLogFile) {
		// Reports success so initialisation goes on; the reader calls below return the
		// not-supported code instead.
		return 0;
	}

	/**
	 * The handle is never filled in, because the open never succeeds.
	 */
	public int nativeMSR_Open(String portName, String setting, MotorolaNativeDriver.LPHANDLE handle) {
		return NOT_SUPPORTED;
	}

	public int nativeMSR_Close(long handle) {
		return NOT_SUPPORTED;
	}

	public int nativeMSR_ExchangeAPDU(long handle, int inum, byte[] apdu, int apduLength, ByteArrayHolder response) {
		return NOT_SUPPORTED;
	}

	public int nativeMSR_SendATRRequest(long handle, int inum, int unknown, ByteArrayHolder apdu) {
		return NOT_SUPPORTED;
	}
}
