package yes.util;

/**
 * Hex text of bytes, as com.torbetix.wpk.common.Hex writes it; this one can also be created.
 */
public class Hex {

	/**
	 * Two upper-case hex digits a byte.
	 */
	public static String toString(byte[] data) {
		return com.torbetix.wpk.common.Hex.toString(data);
	}
}
