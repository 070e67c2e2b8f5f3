package yes.yeseft.server.plugins.interfaces;

import config.Configuration;

/**
 * Saves settings into the home folder's conf/YESEFTConfiguration.xml.
 */
public interface ConfigurationWriter {

	/**
	 * Saves the shared settings into instance 0 and the instance's own into the given instance.
	 */
	void writeConfig(Configuration configuration, int instance);

	void writeConfig(Configuration configuration);
}
