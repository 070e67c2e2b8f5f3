package com.torbetix.wpk.logic.ped.configuration.objects;

import com.torbetix.wpk.common.wpkenum.HtmlFileType;

import java.io.File;
import java.util.List;

/**
 * @brief This Class is used to hold all the Html Properties File 
 *        Store and retrieve data using encapsulation like set and get 	  
 */
public class HtmlFiles {

	private File htmlFile = null; // Setter and getter method to access the html file from any class

	/**
	 * The list is stored by reference, not copied, so later changes by the caller show through
	 * getSupportedFiles. A null list stays null.
	 */
	private List<File> supportedFiles = null; // Setter and getter method to access the Supported files from any class
	/**
	 * fileType stays null until setFileType is called.
	 */
	private HtmlFileType fileType = null; // Setter and getter method to access the file type from any class

	 

	/**
	 * @brief This method is used to get the htmlFile
	 * @return htmlFile 	
	 */
	public File getHtmlFile() {
		return htmlFile;
	}

	/**
	 * @brief This method is used to set the htmlFile
	 * @param htmlFile 
	 */
	public void setHtmlFile(File htmlFile) {
		this.htmlFile = htmlFile;
	}

	/**
	 * @brief This method is used to get the supportedFiles
	 * @return supportedFiles
	 */
	public List<File> getSupportedFiles() {
		return supportedFiles;
	}
	/**
	 * @brief This method is used to set the supportedFiles 
	 * @param supportedFiles 
	 */

	public void setSupportedFiles(List<File> supportedFiles) {
		this.supportedFiles = supportedFiles;
	}

	/**
	 * @brief This method is get the fileType
	 * @return fileType
	 */

	public HtmlFileType getFileType() {
		return fileType;
	}
	/**
	 * @brief This method is used to set the fileType
	 * @param fileType 
	 */
	public void setFileType(HtmlFileType fileType) {
		this.fileType = fileType;
	}



}
