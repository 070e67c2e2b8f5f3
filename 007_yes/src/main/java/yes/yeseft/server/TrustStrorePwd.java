package yes.yeseft.server;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import yes.util.Hex;

/**
 * The trust-store password of an instance folder, as config.TrustStrorePwdConfig makes it for
 * the home folder: from CurrentRandomNumber (Base64) in properties/evtkm.properties, the hex of
 * the first 4 bytes of its SHA-1 and "***"; null without a random number.
 */
public class TrustStrorePwd {

	private final String dir;

	public TrustStrorePwd(String dir) {
		this.dir = dir;
	}

	public String generateTrustStorePassword() {
		Properties evtkmProp = new Properties();
		try (InputStream is = new FileInputStream(dir + "/properties/evtkm.properties")) {
			evtkmProp.load(is);
			// A value that is not Base64 throws and is caught below, giving null.
			String currentRandomNumber = new String(
					Base64.getDecoder().decode(evtkmProp.getProperty("CurrentRandomNumber", "0").trim()));
			if (currentRandomNumber.trim().equals("") || currentRandomNumber.equals("0")) {
				return null;
			}
			// new String and getBytes use the platform default charset. The password matches the
			// home folder's only under the same charset.
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(currentRandomNumber.getBytes());
			// Only the first 4 of SHA-1's 20 bytes are used.
			return Hex.toString(Arrays.copyOf(hash, 4)) + "***";
		} catch (Exception e) {
			return null;
		}
	}
}
