package yes.yeseft.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the printed reports, from the server's message bundle; a text that the bundle lacks is
 * given its default.
 */
public class MessageResource {

	public static String getMessage(String key, String defaultText) {
		try {
			return ResourceBundle.getBundle(HospitalityServer.RESOURCE_BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return defaultText;
		}
	}
}
