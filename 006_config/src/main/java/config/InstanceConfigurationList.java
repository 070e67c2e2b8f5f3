package config;

import java.util.ArrayList;
import java.util.List;

/**
 * The InstanceConfigurationList element of YESEFTConfiguration.xml: one InstanceConfiguration per
 * instance, instance 0 holding the shared settings.
 */
public class InstanceConfigurationList {

	private List<InstanceConfiguration> instanceConfigurations = new ArrayList<InstanceConfiguration>();

	public int getInstanceConfigurationCount() {
		return instanceConfigurations.size();
	}

	public InstanceConfiguration getInstanceConfiguration(int index) {
		// index is a list position, not an InstanceId; outside 0 to count-1 the list throws
		// IndexOutOfBoundsException.
		return instanceConfigurations.get(index);
	}

	public void addInstanceConfiguration(InstanceConfiguration instanceConfig) {
		// Duplicates are kept. Castor calls this once for each InstanceConfiguration element it
		// reads.
		instanceConfigurations.add(instanceConfig);
	}

	/**
	 * The live list, for the Castor mapping of YESEFTConfiguration.
	 */
	public List<InstanceConfiguration> getInstanceConfigurationAsReference() {
		return instanceConfigurations;
	}
}
