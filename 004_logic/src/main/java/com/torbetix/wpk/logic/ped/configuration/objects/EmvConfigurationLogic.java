package com.torbetix.wpk.logic.ped.configuration.objects;

import java.io.File;

/**
 * @brief This Class is used to hold all the EMV Properties File 
 * 
 */

public class EmvConfigurationLogic {

	/**
	 * mapEmvConfig reads terminalProperties, languageFile and terminalEmvProerpties. mapCtlsConfig
	 * reads terminalProperties, languageFile and terminalCtlsProperties. Calling getPath() on any
	 * of these that is still null throws NullPointerException. The field name and its accessors
	 * share this spelling, so renaming one means renaming the others too.
	 */
	private File terminalEmvProerpties = null;	// Setter and getter method to access the terminal emv properties  
	private File terminalProperties = null;		// Setter and getter method to access the terminalProperties 
	private File terminalCtlsProperties = null;	// Setter and getter method to access the terminalCtlsProperties 
	/**
	 * This file is shared by both the EMV and the contactless parse.
	 */
	private File languageFile = null;  // Setter and getter method to access the languageFile

	/**
	 * @brief This method is used to get the languageFile 
	 * @return languageFile 
	 */
	public File getLanguageFile() {
		return languageFile;
	}
	/**
	 * @brief This method is used to set the languageFile
	 * @param languageFile
	 */
	public void setLanguageFile(File languageFile) {
		this.languageFile = languageFile;
	}
	
	/**
	 * @brief This method is used to get the terminalEmvProerpties
	 * @return terminalEmvProerpties 
	 */
	public File getTerminalEmvProerpties() {
		return terminalEmvProerpties;
	}

	/**
	 * @brief This method is used to set  terminalEmvProerpties
	 * @param terminalEmvProerpties 
	 */
	public void setTerminalEmvProerpties(File terminalEmvProerpties) {
		this.terminalEmvProerpties = terminalEmvProerpties;
	}

	/**
	 * @brief This method is used to get the terminalProperties
	 * @return terminalProperties 
	 */
	public File getTerminalProperties() {
		return terminalProperties;
	}

	/**
	 * @brief This method is used to set terminalProperties 
	 * @param terminalProperties 
	 */
	public void setTerminalProperties(File terminalProperties) {
		this.terminalProperties = terminalProperties;
	}
	/**
	 * @brief This method is used to get the terminalCtlsProperties
	 * @return terminalCtlsProperties
	 */

	public File getTerminalCtlsProperties() {
		return terminalCtlsProperties;
	}

	/**
	 * @brief This method is used to set  terminalCtlsProperties 
	 * @param terminalCtlsProperties 
	 */
	public void setTerminalCtlsProperties(File terminalCtlsProperties) {
		this.terminalCtlsProperties = terminalCtlsProperties;
	}

}
