/*
 * Keeps an in-memory model of an XML configuration file and writes it back after each update. The
 * constructor loads the model by unmarshalling the file. On any exception it starts instead with
 * an empty model holding an empty instance list. writeConfig finds or creates the entry for the
 * requested instance and the entry with id 0, which holds shared settings. It copies values into
 * both entries, may push a waiter flag to every entry, then marshals the whole model over the same
 * file. The file is read only at construction, so a write replaces the file's current contents
 * with the in-memory model.
 */
package config;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;

import yes.yeseft.util.CommonUtil;

/**
 * Configuration writer for XML files
 */
public class XMLConfigurationWriter implements ConfigurationWriter {

	/**
	 * XML config file location
	 */
	private String configFile;

	/**
	 * Model of the configuration file
	 */
	private YESEFTConfiguration yesEftConfiguration;

	/**
	 * Constructor to open the existing configuration file or create a new one
	 * 
	 * @param configFile
	 *            - location of the configuration file
	 */
	public XMLConfigurationWriter(String configFile) {
		// Kept so that persistConfig writes back to the same path it was loaded from.
		this.configFile = configFile;
		FileReader reader;
		try {
			reader = CommonUtil.getFileReader(configFile);
			yesEftConfiguration = YESEFTConfiguration.unmarshal(reader);
			reader.close();
		} catch (Exception ex) {
			// Any failure lands here: a missing file, a read error or an unmarshal error. A file
			// that fails to load is therefore replaced by an empty model on the next write.
			ex.printStackTrace();
			System.err
					.println("Configuration XML file does not exist; creating new configuration...");
			yesEftConfiguration = new YESEFTConfiguration();
			// The list must exist, because writeConfig and writeConfigForWaiterId call methods on
			// getInstanceConfigurationList() without a null check.
			InstanceConfigurationList list = new InstanceConfigurationList();
			yesEftConfiguration.setInstanceConfigurationList(list);
		}
	}

	/**
	 * Instance 0 is the default entry. For example, instance 3 with stored ids 0 and 5 finds the
	 * default, finds no match, and appends a new entry with id 3.
	 */
	@Override
	public void writeConfig(Configuration configuration, int instance,
			Boolean newWaiterIdStatus) {
		// Search or create instance configuration
		InstanceConfiguration instanceConfig = null;
		// Default instance configuration
		InstanceConfiguration defaultConfig = null;
		// Find existing instance configuration and also default configuration
		for (int i = 0; i < yesEftConfiguration.getInstanceConfigurationList()
				.getInstanceConfigurationCount(); i++) {
			// The loop goes on after a match so that a later id-0 entry is still found. If several
			// entries share the requested id, the last one wins.
			if (yesEftConfiguration.getInstanceConfigurationList()
					.getInstanceConfiguration(i).getInstanceId() == instance) {
				instanceConfig = yesEftConfiguration
						.getInstanceConfigurationList().getInstanceConfiguration(
								i);
			}
			if (yesEftConfiguration.getInstanceConfigurationList()
					.getInstanceConfiguration(i).getInstanceId() == 0) {
				defaultConfig = yesEftConfiguration.getInstanceConfigurationList()
						.getInstanceConfiguration(i);
				// For instance 0 both references point at the same entry, and the loop stops at
				// the first id-0 entry.
				if (instance == 0) {
					instanceConfig = defaultConfig;
					break;
				}
			}
		}

		// create default configuration if not exists
		if (defaultConfig == null) {
			// A new default gets id 0. For instance 0 it also becomes the target, so the null
			// check below adds no second entry.
			defaultConfig = new InstanceConfiguration();
			yesEftConfiguration.getInstanceConfigurationList().addInstanceConfiguration(
					defaultConfig);
			defaultConfig.setInstanceId(0);
			if (instance == 0) {
				instanceConfig = defaultConfig;
			}
		}

		// create instance configuration if not exists
		if (instanceConfig == null) {
			// Appended after any existing entries. With stored ids 5 only and instance 3, the list
			// becomes 5, 0, 3.
			instanceConfig = new InstanceConfiguration();
			yesEftConfiguration.getInstanceConfigurationList().addInstanceConfiguration(
					instanceConfig);
			instanceConfig.setInstanceId(instance);
		}
		// Set the configuration properties
		setProperties(configuration, defaultConfig, instanceConfig);

		// update waiter ID for all instances if the master instance is updated
		if (defaultConfig.getOptWaiterId() && instance == 0
				&& newWaiterIdStatus != null) {
			// Runs only for instance 0, with the option just set on and a non-null status.
			// writeConfig(Configuration) passes null, so that path never propagates a status here.
			writeConfigForWaiterId(newWaiterIdStatus);
		}
		// With the option off, every entry's waiter flag is forced to false. This includes the
		// value setProperties just copied from configuration.
		if (!defaultConfig.getOptWaiterId() && instance == 0) {
			writeConfigForWaiterId(false);
		}
		// The default holds shared settings, so its per-terminal fields are
		// blanked after setProperties copied them in.
		if (instance == 0) {
			// Done before persistConfig, so entry 0 is written to the file with these fields
			// empty.
			defaultConfig.setComport("");
			defaultConfig.setPresetValue("");
			defaultConfig.setIPAddress("");
			defaultConfig.setMerchantID("");
			defaultConfig.setTerminalID("");
			defaultConfig.setPinpadName("");
		}

		// Rewrites the whole file, so all entries are saved, not just the one updated.
		persistConfig();
	}

	/**
	 * update waiter ID for all instances if the master instance is updated
	 * 
	 * @param waiterIdStatus
	 *            - waiter ID on master instance
	 */
	private void writeConfigForWaiterId(boolean waiterIdStatus) {
		// Covers every entry, the default entry included.
		for (int i = 0; i < yesEftConfiguration.getInstanceConfigurationList()
				.getInstanceConfigurationCount(); i++) {
			yesEftConfiguration.getInstanceConfigurationList()
					.getInstanceConfiguration(i).setWaiterId(waiterIdStatus);
		}
	}

	/**
	 * Persist the configuration from memory to file
	 */
	private void persistConfig() {
		try {
			// FileOutputStream truncates the file before marshalling. A marshal failure is only
			// logged, and the file may be left partly written.
			OutputStreamWriter writer = new OutputStreamWriter(
					new FileOutputStream(configFile));
			yesEftConfiguration.marshal(writer);
			writer.close();
		} catch (Exception ex) {
			System.err.println("Error in writing XML cofiguration file...");
			ex.printStackTrace();
		}
	}
	/**
	 * Updates the properties if the set value is valid else retains the existing
	 * value
	 * 
	 * @param configuration
	 * @param defaultConfig
	 * @param instanceConfig
	 */
	private void setProperties(Configuration configuration,
			InstanceConfiguration defaultConfig,
			InstanceConfiguration instanceConfig) {
		// Each of these four settings is written only when a read with an empty or zero fallback
		// yields something else. Otherwise the stored value is kept. The value written comes from
		// a second read with a non-empty fallback.
		if (!configuration.getClassPath("").equals("")) {
			defaultConfig.setClassPath(configuration.getClassPath(""));
		}
		if (configuration.getDeleteTransAfterMin(0) != 0) {
			defaultConfig.setDeleteTransAfterMin(configuration
					.getDeleteTransAfterMin(30));
		}
		if (configuration.getEVTPort(0) != 0) {
			defaultConfig.setEVTPort(configuration.getEVTPort(9000));
		}
		if (!configuration.getEVTHost("").equals("")) {
			defaultConfig.setEVTHost(configuration.getEVTHost("localhost"));
		}
		// The environment value, or the fixed path when it is absent, is the base directory
		// fallback. It is also reused below as the fallback for the input, output and receipt
		// directories.
		String yesPayhome = CommonUtil.getYESEFTHomeFromEnv();
		if (yesPayhome == null)
			yesPayhome = "c:/YESEFT";
		defaultConfig.setPropertiesDir(configuration
				.getBaseDirectory(yesPayhome));
		// From here on, every shared and per-instance setting is overwritten unconditionally, with
		// the literal argument passed as the fallback.
		defaultConfig.setAllowSplit(configuration.getAllowSplit(false));
		defaultConfig.setAllowEqualSplit(configuration.getAllowEqualSplit(false));
		defaultConfig.setShowConfirmTxnScreen(configuration.getShowConfirmTxnScreen(
				false));
		defaultConfig
				.setRemoteTableClosure(configuration.getRemoteTableClosure(false));
		defaultConfig.setCashAtTable(configuration.getCashAtTable(false));
		defaultConfig.setOptWaiterId(configuration.getOptWaiterId(false));
		defaultConfig.setAutoUpgrade(configuration.getAutoUpgrade(true));

		instanceConfig.setPrinter(configuration.getPrinter("HP LaserJet 6L"));
		instanceConfig.setPrintReceiptFlag(configuration.getPrintReceiptFlag(false));
		instanceConfig.setLanguage(configuration.getLanguage("en"));
		// The fallback country form depends on the static YESEFTConfig.USAflag.
		if (YESEFTConfig.USAflag)
			instanceConfig.setCountry(configuration.getCountry("United Kingdom"));
		else
			instanceConfig.setCountry(configuration.getCountry("GB"));
		instanceConfig.setTimeout(configuration.getCardInactivityTimeout(30));
		instanceConfig.setAskGratuity(configuration.askGratuity(false));
		instanceConfig.setPreConfigGratuity(configuration.preConfigGratuity(false));
		instanceConfig.setGratuityOption1(configuration.gratuityOption1("0,0,0"));
		instanceConfig.setDebug(configuration.getDebug(false));

		String reciptDir = yesPayhome;

		instanceConfig.setInputDir(configuration.getInputDir(reciptDir));
		instanceConfig.setOutputDir(configuration.getOutputDir(reciptDir));
		instanceConfig
				.setInterfaceMethod(configuration.getInterfacingMethod(0));
		instanceConfig.setPort(configuration.getRequestPort(10000));
		instanceConfig.setReceiptDir(configuration.getReceiptDir(reciptDir));
		instanceConfig.setReceiptPort(configuration.getReceiptPort(0));
		instanceConfig.setReceiptWidth(configuration.getReceiptWidth(32));
		instanceConfig.setSendReceipt(configuration.getSendReceipt(false));
		instanceConfig.setAvsDetailsMandatory(configuration.getAvsDetailsMandatory(
				true));
		instanceConfig.setUseAvsRules(configuration.getUseAvsRules(false));
		instanceConfig.setAvsRuleIndex(configuration.getAvsRuleIndex(0));
		instanceConfig.setNextReceiptNumber(configuration.getNextrecieptno(1));
		instanceConfig.setPinPadPort(configuration.getPinPadPort(5000));
		instanceConfig.setExtendedDebug(configuration.getExtendedDebug(false));
		instanceConfig
				.setAmountConfirmRequired(configuration.getAmountConfirmRequired(
						false));
		instanceConfig.setAskCashBack(configuration.getAskCashBack(false));
		instanceConfig.setCreditOnly(configuration.getCreditOnly(false));
		instanceConfig.setPrintMerchantReceipt(configuration
				.getPrintMerchantReceipt(false));
		instanceConfig.setCustRecepitPrompt(configuration.getCustRecepitPrompt(
				false));
		instanceConfig.setPrintDuplicateReceipt(configuration
				.getPrintDuplicateReceipt(false));
		instanceConfig.setPresetNoFlag(configuration.getPresetNoFlag(false));
		instanceConfig.setCheckReadReceipt(configuration.getCheckReadReceipt(
				false));
		instanceConfig.setReadReceipt(configuration.getReadReceipt(true));
		instanceConfig.setReadReceiptFile(configuration.getReadReceiptFile(
				"E:/YESEFT/ReceiptBackup/"));
		instanceConfig.setReadReceiptPort(configuration.getReadReceiptPort(6000));
		instanceConfig.setNumberOfLogFiles(configuration.getNumberOfLogFiles(20));
		instanceConfig.setWaiterId(configuration.getWaiterId(false));
		// When instance is 0, these fields land on the default entry too, because both references
		// point at the same entry. writeConfig then blanks them.
		instanceConfig.setComport(configuration.getComport("COM1"));
		instanceConfig.setPresetValue(configuration.getPresetValue(""));
		instanceConfig.setIPAddress(configuration.getIPAddress(""));
		instanceConfig.setMerchantID(configuration.getMerchantID(""));
		instanceConfig.setTerminalID(configuration.getTerminalID(""));
		instanceConfig.setPinpadName(configuration.getPinpadName(""));
		instanceConfig.setIntraMessagePort(configuration.getIntraMessagePort(0));
		instanceConfig.setIntraMessageFlag(configuration.getIntraMessageFlag(false));
	}

	/**
	 * Write config without instance ID (for default)
	 * 
	 * @param configuration
	 */
	@Override
	public void writeConfig(Configuration configuration) {
		// Passes instance 0 and a null status. Waiter propagation on this path can therefore only
		// force every entry to false, when the option is off.
		writeConfig(configuration, 0, null);
	}

	public static void main(String[] args) {
		String yesPayHome = null;
		yesPayHome = CommonUtil.getYESEFTHomeFromEnv();
		if (yesPayHome == null)
			yesPayHome = "c:/YESEFT";
	}

}
