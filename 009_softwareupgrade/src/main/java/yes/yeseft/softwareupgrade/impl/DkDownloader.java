/*
 * Fetches a terminal software update and saves its files to a local directory. download() uses
 * reflection to build a client object from clientClass, asks it whether an update is due, then
 * requests the file set, parses its XML description, and passes each file to downloadFile() and
 * then to URLDownloader for size and signature checks. The merchant and terminal IDs come from a
 * static getValue method on propertyReaderClass. clientClass, propertyReaderClass and downloadDir
 * must be set before download() runs, and progressTracker may be left null.
 */
package yes.yeseft.softwareupgrade.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import yes.api.eftdataset.objects.Fileset;
import yes.api.parameters.request.EFTDatasetStatusRequest;
import yes.api.parameters.request.TerminalSoftwareRequest;
import yes.api.parameters.response.EFTDatasetStatusResponse;
import yes.api.parameters.response.TerminalSoftwareResponse;
import yes.yeseft.Version;
import yes.yeseft.softwareupgrade.Downloader;
import yes.yeseft.softwareupgrade.ProgressTracker;

public class DkDownloader implements Downloader {

	/**
	 * Every downloaded file is written here, and file names from the server are resolved against
	 * it.
	 */
	private String downloadDir;
	ProgressTracker progressTracker;
	/**
	 * Must name a class with a public no-arg constructor and public getEFTDatasetStatus and
	 * getTerminalSoftware methods.
	 */
	private String clientClass;
	private String propertyReaderClass;

	Log logger = LogFactory.getLog(getClass());

	private void cleanup(){
	}

	public File[] download(){
		Vector v = new Vector();

		File retFiles[] = null;

		try{
			// If the property lookup fails, these IDs become empty strings and the request still
			// goes ahead.
			String merchantId = getProperty("mid");
			String terminalId=getProperty("tid");

			Class clientCls = Class.forName(clientClass);
			Object clientObj=clientCls.newInstance();

			EFTDatasetStatusRequest statusReq=new EFTDatasetStatusRequest();
			statusReq.setMerchantId(merchantId);
			statusReq.setTerminalId(terminalId);
			statusReq.setSoftwareVersion(Version.getVersion());			
			Method getEFTDatasetStatusMethod=clientCls.getMethod("getEFTDatasetStatus", new Class[] {EFTDatasetStatusRequest.class});

			EFTDatasetStatusResponse statusResp=(EFTDatasetStatusResponse) getEFTDatasetStatusMethod.invoke(clientObj,new Object[] {statusReq});

			// When no update is due, this returns an empty array rather than null, after reporting
			// progress 25.
			if(!statusResp.getDoTerminalSoftwareUpdate()){
				setProgress(25);
				return new File[0];
			}
			setProgress(5);
			// A version string that is not a plain integer throws NumberFormatException, which the
			// outer catch turns into a null result.
			TerminalSoftwareRequest request = new TerminalSoftwareRequest(merchantId, terminalId,
					Integer.parseInt(Version.getVersion()));

			Method getTerminalSoftwareMethod=clientCls.getMethod("getTerminalSoftware", new Class[] {TerminalSoftwareRequest.class});
			TerminalSoftwareResponse response =(TerminalSoftwareResponse) getTerminalSoftwareMethod.invoke(clientObj, new Object[] {request});
			
			// The file set arrives as an XML string and is unmarshalled into Fileset objects.
			StringReader fileSetInfoReader = new StringReader(response.getFilesetInfo());
			Fileset fileset = Fileset.unmarshal(fileSetInfoReader);
			yes.api.eftdataset.objects.File[] files = fileset.getFile();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					logger.debug("Name: " + files[i].getName() + " URL: " + files[i].getUrl() + " Size: "
							+ files[i].getSize() + " Signature: " + files[i].getSign());
					String downloadedFile = downloadFile(files[i]);
					// The first file that fails to download or verify stops the loop and makes the
					// method return null, and files already saved stay on disk.
					if (downloadedFile == null
							|| !new URLDownloader().verifyFile(downloadedFile, files[i].getSize(), files[i].getSign())) {
						setProgress(10);
						return null;
					} else {
						v.add(new File(downloadedFile));
					}
				}
			}

			// If the file set lists no files, retFiles stays null, so the caller gets null here
			// and not an empty array.
			if (v.size() > 0) {
				retFiles = new File[v.size()];
				for (int i = 0; i < v.size(); i++) {
					retFiles[i] = (File) v.get(i);
				}
			}
			
			cleanup();
			
			return retFiles;
		}catch(Exception e){
			setProgress(10);
			logger.error("Unable to download. " + e.getMessage(),e);
			return null;
		}
	}

	public String downloadFile(yes.api.eftdataset.objects.File file){
		// The target path is built from the server-supplied name, so the containment check below
		// must run before anything is written.
		File inFile = new File(downloadDir + "/" + file.getName());
		String downloadedFile = null;
		if (!isInsideDownloadDir(inFile)) {
			logger.error("Unable to download file, name outside download directory: " + file.getName());
			return null;
		}
		// The output file is opened before the URL is contacted, so it is created or truncated
		// even when the connection later fails.
		try(FileOutputStream fos = new FileOutputStream(inFile)){
				URL url = new URL(file.getUrl());
				URLConnection urlConnection = url.openConnection();
				InputStream is = new BufferedInputStream(urlConnection.getInputStream());
				downloadedFile = downloadDir + "/" + file.getName();
				byte[] buff = new byte[8192];
				int readBytes;
				// Copies 8 KB at a time until read returns -1 at end of stream.
				while ((readBytes = is.read(buff)) > 0) {
					fos.write(buff, 0, readBytes);
				}						
				is.close();				
		}catch (Exception e) {			
			logger.error("Unable to download file from URL" + e);			
			return null;
		}
		return downloadedFile;
	}

	public void finalize(){
		cleanup();
	}

	private boolean isInsideDownloadDir(File target) {
		try {
			// The canonical form resolves ".." and symbolic links, so a name like "../x" resolves
			// to the parent of the directory and fails the prefix test.
			String base = new File(downloadDir + "/").getCanonicalPath();
			// The trailing separator stops "/data/dl" from matching a sibling such as
			// "/data/dl2/x".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			logger.error("Unable to resolve download path" + e);
			return false;
		}
	}

	/**
	 * Progress is only reported when a tracker has been set.
	 */
	private void setProgress(int status)
	{
		if (progressTracker != null){
			progressTracker.setStatus(status);
		}
	}

	/**
	 * Reads a property value through the configured property reader class.
	 */
	private String getProperty(String key){
		try{
			String value;
			Class propCls = Class.forName(propertyReaderClass);
			Method getValueMethod = propCls.getMethod("getValue", new Class[] {String.class });
			// The null target means getValue must be static.
			value = (String) getValueMethod.invoke(null,new Object[] {key});
			return value;
		}catch(Exception e){
			logger.error("Error in getProperty." + e);
			// Any lookup error yields an empty string, never null.
			return "";
		}
	}

	
	/**
	 * getDownloadDir
	 * @return String
	 */
	public String getDownloadDir()
	{
		return downloadDir;
	}

	public void setDownloadDir(String downloadDir)
	{
		this.downloadDir=downloadDir;
	}

	public ProgressTracker getProgressTracker() {
		return progressTracker;
	}

	public void setProgressTracker(ProgressTracker progressTracker){
		this.progressTracker = progressTracker;
	}

	
	/**
	 * Method to set clientClass
	 * @param clientClass the new clientClass
	 */
	public void setClientClass(String clientClass) {
		this.clientClass=clientClass;
	}

	/**
	 * Method to retrieve clientClass
	 * @return Returns the clientClass
	 */
	public String getClientClass() {
		return clientClass;
	}

	/**
	 * Method to set propertyReaderClass
	 * @param propertyReaderClass the new propertyReaderClass
	 */
	public void setPropertyReaderClass(String propertyReaderClass) {
		this.propertyReaderClass=propertyReaderClass;
	}

	/**
	 * Method to retrieve propertyReaderClass
	 * @return Returns the propertyReaderClass
	 */
	public String getPropertyReaderClass() {
		return propertyReaderClass;
	}

	public void setMerchantID(String mid) {
		
	}

	public void setTerminalID(String tid) {
	
	}

	public void setVersionNo(String versionNo) {
		
	}

	public void setInstanceDir(String instanceDir) {
		
	}
}
