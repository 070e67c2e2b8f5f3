package yes.yeseft.server.plugins.interfaces;

import config.Configuration;

/**
 * Source of the settings in the home folder's conf/YESEFTConfiguration.xml.
 */
public interface ConfigurationReader {

	/**
	 * The shared settings (instance 0) as both the default and the instance record, so the
	 * getters of the returned object fall back to their arguments for anything the file leaves
	 * out.
	 */
	Configuration readConfig();
}
