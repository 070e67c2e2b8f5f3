package com.torbetix.wpk.logic.ped.configuration.objects;

import com.torbetix.wpk.common.objects.MultiLanguageFileParam;
import com.torbetix.wpk.common.objects.ScreensaverSetting;

import java.io.File;
import java.util.List;

/**
 * @brief This class is used contain the configuration details for the terminal
 *        that will be initialized in the underlying peripheral device.
 * @remark DeviceConfiguration is used to provide the input data for setting up the
 *         underlying peripheral device. It includes the application settings,
 *         file locations for the emv/ctls settings, message index files,
 *         html files, logos, language and screensaver settings and the
 *         merchant whitelist.<br>
 * 		   The objects contains of setters and getters	to store the values 	  
 */
public class DeviceConfiguration {

	/**
	 * Every field starts null, and no setter checks its argument, so a getter returns null for
	 * anything never set. LogicMapper uses appsetting and emvConfig without null checks, so both
	 * must be set before deviceConfigMapper, mapEmvConfig or mapCtlsConfig runs.
	 */
	private ApplicationSetting appsetting = null; // Setter and getter method to access the application related settings from any class											   
	private EmvConfigurationLogic emvConfig = null; // Setter and getter method to access the EMV configuration related settings from any class						
	private DeviceMessageIndexFiles deviceMessageIndexFiles = null; // Setter and getter method to access the Message Transformation from any class 	
	/**
	 * The list reference is stored and returned as given. Changes the caller makes to the list
	 * after setHtmlFiles show through getHtmlFiles.
	 */
	private List<HtmlFiles> htmlFiles = null; // Setter and getter method to access the Html  from any class 
	
	/**
	 * File objects are only held here. Nothing in this class checks that the file exists or can be
	 * read.
	 */
	private File logoPath = null; // Setter and getter method to access the Logo Path from any class 
	private MultiLanguageFileParam multiLanguageFileParam = null; // Setter and getter method to access the Language setttings from any class 
	private ScreensaverSetting screensaverSetting = null; // Setter and getter method to access the screen saver setttings from any class 
	private File merchantWhitelistFile = null; // Setter and getter method to access the merchant userwhite list from any class 

	/**
	 * Returns the same instance that was set, so edits to it change what later mapping calls read.
	 */
	public ApplicationSetting getAppsetting() {

		return appsetting;
	}

	/**
	 * @brief This method is used to set the appsetting
	 * @param appsetting 
	 */
	public void setAppsetting(ApplicationSetting appsetting) {
		// Replacing appsetting after a mapping call does not update a wrapper that was already
		// built from the old one.
		this.appsetting = appsetting;
	}

	/**
	 * @brief This method is used to get the emvConfig
	 * @return emvConfig
	 */
	public EmvConfigurationLogic getEmvConfig() {
		return emvConfig;
	}

	/**
	 * @brief This method is used to set the emvConfig
	 * @param emvConfig 
	 */
	public void setEmvConfig(EmvConfigurationLogic emvConfig) {
		// The mapping methods read the files from this object each time they are called, so
		// setting a new one changes later parses only.
		this.emvConfig = emvConfig;
	}

	/**
	 * @brief This method is used to get the device msg index files 
	 * @return deviceMessageIndexFiles 
	 */
	public DeviceMessageIndexFiles getDeviceMessageIndexFiles() {
		return deviceMessageIndexFiles;
	}

	/**
	 * @brief This method is used to set deviceMessageIndexFiles 
	 * @param deviceMessageIndexFiles 
	 * 
	 * 
	 */
	public void setDeviceMessageIndexFiles(DeviceMessageIndexFiles deviceMessageIndexFiles) {
		this.deviceMessageIndexFiles = deviceMessageIndexFiles;
	}

	/**
	 * @brief This method is used to get html file
	 * @return htmlFiles
	 */
	public List<HtmlFiles> getHtmlFiles() {
		return htmlFiles;
	}

	/**
	 * @brief This method is used to set the htmlFiles
	 * @param htmlFiles 
	 */
	public void setHtmlFiles(List<HtmlFiles> htmlFiles) {
		this.htmlFiles = htmlFiles;
	}

	/**
	 * @brief This method is used to get the logo path
	 * @return logoPath
	 */
	public File getLogoPath() {
		return logoPath;
	}

	/**
	 * @brief This method is used to set the logoPath
	 * @param logoPath 
	 */
	public void setLogoPath(File logoPath) {
		this.logoPath = logoPath;
	}
	/**
	 * @brief This method is used to get the multilanguage param 
	 * @return multiLanguageFileParam
	 */
	public MultiLanguageFileParam getMultiLanguageFileParam() {
		return multiLanguageFileParam;
	}

	/**
	 * @brief This method is used to set the multiLanguageFileParam
	 * @param multiLanguageFileParam 
	 */
	public void setMultiLanguageFileParam(MultiLanguageFileParam multiLanguageFileParam) {
		this.multiLanguageFileParam = multiLanguageFileParam;
	}

	/**
	 * @brief This method is used to get the screen saver 
	 * @return screensaverSetting
	 */
	public ScreensaverSetting getScreensaverSetting() {
		return screensaverSetting;
	}

	/**
	 * @brief Thi  method is used to set screensaverSetting
	 * @param screensaverSetting
	 */
	public void setScreensaverSetting(ScreensaverSetting screensaverSetting) {
		this.screensaverSetting = screensaverSetting;
	}

	/**
	 * @brief This method is used to get the merchant white list file
	 * @return merchantWhitelistFile 
	 */
	public File getMerchantWhitelistFile() {
		return merchantWhitelistFile;
	}

	/**
	 * @brief This method is set the merchantWhitelistFile
	 * @param merchantWhitelistFile 
	 */
	public void setMerchantWhitelistFile(File merchantWhitelistFile) {
		this.merchantWhitelistFile = merchantWhitelistFile;
	}
}
