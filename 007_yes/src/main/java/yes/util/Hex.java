package yes.util;

import java.util.Arrays;

/**
 * Bytes as hexadecimal text (two upper-case digits a byte) and back.
 */
public class Hex {

	public static String toString(byte[] bytes) {
		return com.torbetix.wpk.common.Hex.toString(bytes);
	}

	public static byte[] fromString(String hex) {
		return com.torbetix.wpk.common.Hex.fromString(hex);
	}

	/**
	 * The length bytes from offset.
	 */
	public static byte[] copy(byte[] bytes, int offset, int length) {
		return Arrays.copyOfRange(bytes, offset, offset + length);
	}
}
