package yes.yeseft.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server's texts (report headings and the like) from its resource bundle, in the default
 * language.
 */
public class MessageResource {

	/**
	 * The text under the key, or the default when the bundle has none.
	 */
	public static String getMessage(String key, String defaultMessage) {
		try {
			// The bundle is looked up in the default locale on each call. ResourceBundle caches
			// loaded bundles.
			return ResourceBundle.getBundle(HospitalityServer.RESOURCE_BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return defaultMessage;
		}
	}
}
