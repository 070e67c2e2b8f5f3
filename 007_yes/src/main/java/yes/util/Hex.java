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

	/**
	 * The bytes of hex text, two digits a byte.
	 */
	public static byte[] fromString(String text) {
		// The text needs an even number of hex digits: "0A1B" gives 2 bytes.
		return com.torbetix.wpk.common.Hex.fromString(text);
	}

	/**
	 * length bytes of data from offset.
	 */
	public static byte[] copy(byte[] data, int offset, int length) {
		// Throws when offset plus length passes the end of data. copy(data, 2, 3) gives bytes 2 to
		// 4.
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return part;
	}
}
