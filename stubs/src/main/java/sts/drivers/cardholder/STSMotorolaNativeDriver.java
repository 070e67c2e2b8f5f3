package sts.drivers.cardholder;

/**
 * Stand-in for the JNI bridge to the Motorola MSR3000 reader library, which this program does not
 * have: initialise() tells that the native library cannot be used, so MotorolaNativeDriver falls
 * back to STSMotorolaDummyDriver. Its native calls answer MSR_ERR_API_NOTSUPPORTED.
 */
public class STSMotorolaNativeDriver extends STSMotorolaDummyDriver {

	/** @return false: there is no native MSR3000 library to load */
	static boolean initialise() {
		return false;
	}
}
