/*
 * Returns a reader that, on each call, parses the XML file afresh and fills a new Configuration
 * from its instance-0 entry, falling back to an empty one.
 */
package yes.yeseft.server.plugins.impl;

import java.io.FileReader;

import org.apache.log4j.Logger;

import config.Configuration;
import config.InstanceConfiguration;
import config.InstanceConfigurationList;
import config.YESEFTConfiguration;
import yes.yeseft.server.plugins.interfaces.ConfigurationReader;
import yes.yeseft.util.CommonUtil;

/**
 * Hands out the reader of the XML configuration file in the home folder.
 */
public class ConfigReaderFactory {

	private static Logger logger = Logger.getLogger(CommonUtil.getYesPayhome());

	public static ConfigurationReader getInstance() {
		// The method reference serves as the interface's single method, so every readConfig call
		// rereads the file.
		return ConfigReaderFactory::readXmlConfig;
	}

	/**
	 * A missing or unreadable file gives an empty configuration, whose getters return their
	 * defaults.
	 */
	private static Configuration readXmlConfig() {
		Configuration configuration = new Configuration();
		String configFile = CommonUtil.getYesPayhome() + "/conf/YESEFTConfiguration.xml";
		try (FileReader reader = CommonUtil.getFileReader(configFile)) {
			InstanceConfigurationList list = YESEFTConfiguration.unmarshal(reader).getInstanceConfigurationList();
			// A missing list counts as empty. The first entry with instance ID 0 is used and later
			// ones are ignored; with no such entry the configuration stays empty.
			for (int i = 0; list != null && i < list.getInstanceConfigurationCount(); i++) {
				InstanceConfiguration instanceConfig = list.getInstanceConfiguration(i);
				if (instanceConfig.getInstanceId() == 0) {
					configuration.setDefaultInstanceConfig(instanceConfig);
					configuration.setInstanceConfig(instanceConfig);
					break;
				}
			}
		} catch (Exception ex) {
			logger.error("Unable to read " + configFile + "; using defaults", ex);
		}
		return configuration;
	}
}
