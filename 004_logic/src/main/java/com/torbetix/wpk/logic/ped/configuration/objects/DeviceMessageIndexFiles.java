package com.torbetix.wpk.logic.ped.configuration.objects;

import java.io.File;

/**
 * @brief This class is used to get and set Message transformation File 
 *         
 */
public class DeviceMessageIndexFiles {

	/**
	 * Both files start null and are stored as given, with no existence check. Callers must allow
	 * for null when either one was never set.
	 */
	private File messageDefinitionFile = null;// Setter and getter method to access MessageTransformation from any class 
	private File messageMappingFile = null;// Setter and getter method to access MessageTransformation from any class 

	/**
	 * @brief This method is used to get the messageDefinitionFile 
	 * @return messageDefinitionFile
	 */
	public File getMessageDefinitionFile() {
		return messageDefinitionFile;
	}

	/**
	 * @brief This method is used to set the messageDefinitionFile
	 * @param messageDefinitionFile 
	 */
	public void setMessageDefinitionFile(File messageDefinitionFile) {
		this.messageDefinitionFile = messageDefinitionFile;
	}

	/**
	 * @brief This method is used to get the messageMappingFile
	 * @return messageMappingFile
	 */
	public File getMessageMappingFile() {
		return messageMappingFile;
	}

	/**
	 * @brief This method is used to set messageMappingFile
	 * @param messageMappingFile 
	 */
	public void setMessageMappingFile(File messageMappingFile) {
		this.messageMappingFile = messageMappingFile;
	}

}
