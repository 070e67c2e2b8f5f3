package config;

import java.util.Base64;

/**
 * Base64 decoding of the values kept in the properties files (evtkm.properties).
 */
public class Base64Config {

	public static byte[] decodeData(String data) {
		// The MIME decoder ignores line breaks and other characters outside the Base64 alphabet.
		return Base64.getMimeDecoder().decode(data);
	}
}
