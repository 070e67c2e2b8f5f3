package config;

/**
 * Writes a Configuration into the configuration file, for one instance or for the default
 * instance 0.
 */
public interface ConfigurationWriter {

	/**
	 * instance is the InstanceId that is written, not a list position; YESEFTConfig.save passes
	 * the id.
	 */
	void writeConfig(Configuration configuration, int instance, Boolean newWaiterIdStatus);

	void writeConfig(Configuration configuration);
}
