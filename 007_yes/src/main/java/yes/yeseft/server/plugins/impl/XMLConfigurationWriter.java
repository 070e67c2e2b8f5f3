/*
 * Loads an XML configuration document once at construction, then on each write merges a
 * Configuration's values into it and saves the whole document back to the same path. The document
 * holds a list of per-instance entries. The entry with id 0 acts as the default and receives the
 * shared settings, and the entry for the requested instance receives the per-instance settings.
 * writeConfig finds or creates both entries, setProperties copies the values, and persistConfig
 * rewrites the file. The in-memory document is kept between calls, so later writes build on
 * earlier ones.
 */
package yes.yeseft.server.plugins.impl;

import java.io.FileReader;
import java.io.FileWriter;

import config.Configuration;
import config.InstanceConfiguration;
import config.InstanceConfigurationList;
import config.YESEFTConfiguration;
import yes.yeseft.server.plugins.interfaces.ConfigurationWriter;
import yes.yeseft.util.CommonUtil;

public class XMLConfigurationWriter implements ConfigurationWriter {
	
	/**
	 * Path used both to read the document here and to overwrite it in persistConfig.
	 */
	private String configFile;
	private YESEFTConfiguration config;
	
	public XMLConfigurationWriter(String configFile) {
		this.configFile = configFile;
		// Any exception from opening or parsing, not only a missing file, falls back to an empty
		// configuration with an empty instance list, so writeConfig can add entries to it.
		try {
			FileReader reader = new FileReader(configFile);
			config = YESEFTConfiguration.unmarshal(reader);
			reader.close();
		} catch (Exception ex) {
			System.err.println("Configuration XML file does not exist; creating new configuration...");
			config = new YESEFTConfiguration();
			InstanceConfigurationList list = new InstanceConfigurationList();
			config.setInstanceConfigurationList(list);
		}
	}
	

	public void writeConfig(Configuration configuration, int instance) {
		InstanceConfiguration instanceConfig = null;
		InstanceConfiguration defaultConfig = null;
		// The scan keeps the last entry whose id equals instance and the last with id 0; when
		// instance is 0 it stops at the first id-0 entry and uses it for both. For example, with
		// ids [0, 3] and instance 3, defaultConfig is the first entry and instanceConfig the
		// second.
		for (int i=0; i<config.getInstanceConfigurationList().getInstanceConfigurationCount(); i++) {
			if (config.getInstanceConfigurationList().getInstanceConfiguration(i).getInstanceId() == instance)
				instanceConfig = config.getInstanceConfigurationList().getInstanceConfiguration(i);
			if (config.getInstanceConfigurationList().getInstanceConfiguration(i).getInstanceId() == 0) {
				defaultConfig = config.getInstanceConfigurationList().getInstanceConfiguration(i);
				if (instance == 0) {
					instanceConfig = defaultConfig;
					break;
				}
			}
		}
		// When no id-0 entry exists, one is appended; for instance 0 it also becomes the instance
		// entry, so the next check does not append a second id-0 entry.
		if (defaultConfig == null) {
			System.out.println("Creating new default configuration");
			defaultConfig = new InstanceConfiguration();
			config.getInstanceConfigurationList().addInstanceConfiguration(defaultConfig);
			defaultConfig.setInstanceId(0);
			if (instance == 0) instanceConfig = defaultConfig;
		}
		if (instanceConfig == null) {
			System.out.println("Creating new instance configuration");
			instanceConfig = new InstanceConfiguration();
			config.getInstanceConfigurationList().addInstanceConfiguration(instanceConfig);
			instanceConfig.setInstanceId(instance);
		}
		// For instance 0 both arguments are the same object, so shared and per-instance settings
		// land in one entry.
		setProperties(configuration, defaultConfig, instanceConfig);
		persistConfig();
	}
	
	/**
	 * Rewrites the entire file from the in-memory document; failures are only printed, so
	 * writeConfig returns normally even if nothing was saved.
	 */
	private void persistConfig() {
		try {
			FileWriter writer = new FileWriter(configFile);
			config.marshal(writer);
			writer.close();
		} catch (Exception ex) {
			System.err.println("Error in writing XML cofiguration file...");
			ex.printStackTrace();
		}
	}
	
	
	private void setProperties(Configuration configuration, 
			InstanceConfiguration defaultConfig, 
			InstanceConfiguration instanceConfig) {
		
			// These four shared settings are probed with an empty or zero fallback and overwritten
			// only when the result differs from it, so otherwise the value already in the document
			// is kept; the second call passes a different fallback, such as 30 or 11000.
			if (!configuration.getClassPath("").equals("")) defaultConfig.setClassPath(configuration.getClassPath(""));
			
			if (configuration.getDeleteTransAfterMin(0) != 0) 
				defaultConfig.setDeleteTransAfterMin(configuration.getDeleteTransAfterMin(30));
			if (configuration.getEVTPort(0) != 0) defaultConfig.setEVTPort(configuration.getEVTPort(11000));
			
			if (!configuration.getEVTHost("").equals("")) 
				defaultConfig.setEVTHost(configuration.getEVTHost("localhost"));
			
			// Home directory from the environment, or "." when it is absent, serves as the
			// fallback for the properties, input, output and receipt directories and as the prefix
			// of the logo path.
			String yesPayhome=CommonUtil.getYESEFTHomeFromEnv();
			if (yesPayhome==null) 
				yesPayhome=".";
			defaultConfig.setPropertiesDir(configuration.getBaseDirectory(yesPayhome));
			
			// From here on every setting is written unconditionally, with the literal passed as
			// the Configuration's fallback.
			defaultConfig.setAllowSplit(configuration.getAllowSplit(false));
			
			defaultConfig.setAllowEqualSplit(configuration.getAllowEqualSplit(false));
			
			defaultConfig.setShowConfirmTxnScreen(configuration.getShowConfirmTxnScreen(false));
			
			defaultConfig.setRemoteTableClosure(configuration.getRemoteTableClosure(false));
			
			defaultConfig.setOptWaiterId(configuration.getOptWaiterId(false));

			defaultConfig.setCashAtTable(configuration.getCashAtTable(false));
			
			defaultConfig.setAutoUpgrade(configuration.getAutoUpgrade(true));
			
			defaultConfig.setCheckUpgrade(configuration.getCheckUpgrade(false));
			
			// Settings from here on go to the instance entry; those above go to the id-0 entry.
			instanceConfig.setPrinter(configuration.getPrinter("HP LaserJet 6L"));
			
			instanceConfig.setPrintReceiptFlag(configuration.getPrintReceiptFlag(true));
			
			instanceConfig.setLanguage(configuration.getLanguage("en"));
			
			instanceConfig.setCountry(configuration.getCountry("GB"));
			
			instanceConfig.setTimeout(configuration.getCardInactivityTimeout(30));
			
			instanceConfig.setAskGratuity(configuration.askGratuity(false));
			
			instanceConfig.setAlwaysOnTop(configuration.getAlwaysOnTop(false));
			
			instanceConfig.setBackGroundColor(configuration.getBackGroundColor(""));
			
			instanceConfig.setDebug(configuration.getDebug(false));
			
			instanceConfig.setFontName(configuration.getFontName("Arial"));
			
			instanceConfig.setFullScreen(configuration.getFullScreen(false));
			
			String reciptDir=yesPayhome;
		 	instanceConfig.setInputDir(configuration.getInputDir(reciptDir));
		 	System.out.println("Input Dir :"+configuration.getInputDir(reciptDir));
			instanceConfig.setOutputDir(configuration.getOutputDir(reciptDir));
			System.out.println("OutPut Dir :"+configuration.getOutputDir(reciptDir));
			 instanceConfig.
			 setInterfaceMethod(configuration.getInterfacingMethod(0)); 
			
			instanceConfig.setLeft(configuration.getLeft("270"));
			
			// With home ".", the fallback logo path is "./yespay_logo.jpg".
			String logoFile=yesPayhome+"/yespay_logo.jpg";
			instanceConfig.setLogoFile(configuration.getLogoFile(logoFile));
			
			instanceConfig.setPort(configuration.getRequestPort(10000));
			
			instanceConfig.setReceiptDir(configuration.getReceiptDir(reciptDir));
			
			instanceConfig.setReceiptPort(configuration.getReceiptPort(0));
			
			instanceConfig.setReceiptWidth(configuration.getReceiptWidth(40));
			
			instanceConfig.setSendReceipt(configuration.getSendReceipt(false));
			
			instanceConfig.setTop(configuration.getTop("200"));
			
			instanceConfig.setWatermark(configuration.getWatermark(""));
			
			instanceConfig.setAvsDetailsMandatory(configuration.getAvsDetailsMandatory(true));
			
			instanceConfig.setUseAvsRules(configuration.getUseAvsRules(false));
			
			instanceConfig.setAvsRuleIndex(configuration.getAvsRuleIndex(0));
			
			instanceConfig.setNextReceiptNumber(configuration.getNextrecieptno(1));
			
			instanceConfig.setExtendedPinMessage(configuration.getExtendPinMessage(false));
			
			instanceConfig.setPinPadPort(configuration.getPinPadPort(5000));
			
			instanceConfig.setWindowsSize(configuration.getWindowsSize(100));
			
			instanceConfig.setExtendedDebug(configuration.getExtendedDebug(false));
			
			instanceConfig.setAmountConfirmRequired(configuration.getAmountConfirmRequired(false));
			
			instanceConfig.setAskCashBack(configuration.getAskCashBack(false));
			
			instanceConfig.setCreditOnly(configuration.getCreditOnly(true));
			
			instanceConfig.setWaiterId(configuration.getWaiterId(false));
	}


	/**
	 * Writes to the default entry, id 0.
	 */
	public void writeConfig(Configuration configuration) {
		writeConfig(configuration, 0);
	}

}
