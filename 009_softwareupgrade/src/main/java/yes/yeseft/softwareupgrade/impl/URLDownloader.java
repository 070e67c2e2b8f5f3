/*
 * Downloads upgrade files for a payment terminal from a remote dataset service and returns the
 * ones that pass a SHA-512 and size check. download() first reads the firmware version and pinpad
 * name from terminal.properties under the instance directory. It then asks the service for the
 * terminal software fileset and, depending on the pinpad and versions, fetches either pinpad
 * firmware files into the instance directory or terminal software files into the download
 * directory. Merchant ID, terminal ID, version, both directories and the progress tracker must be
 * set before download() runs, and progress and upgrade status are reported through the tracker as
 * it goes.
 */
package yes.yeseft.softwareupgrade.impl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

import yes.api.client.eftdataset.EFTDatasetClient;
import yes.api.eftdataset.objects.DeviceSWFile;
import yes.api.eftdataset.objects.DeviceSWFileset;
import yes.api.eftdataset.objects.Fileset;
import yes.api.parameters.request.EFTDatasetStatusRequest;
import yes.api.parameters.request.PEDSoftwareRequest;
import yes.api.parameters.request.TerminalSoftwareRequest;
import yes.api.parameters.response.EFTDatasetStatusResponse;
import yes.api.parameters.response.PEDSoftwareResponse;
import yes.api.parameters.response.TerminalSoftwareResponse;
import yes.util.Hex;
import yes.yeseft.softwareupgrade.CommonUtil;
import yes.yeseft.softwareupgrade.Downloader;
import yes.yeseft.softwareupgrade.ProgressTracker;
import yes.yeseft.softwareupgrade.UpgradeUtilStartupGUI;

public class URLDownloader implements Downloader {
	/**
	 * Static, so it is shared by every instance; it is set true once a pinpad firmware download
	 * starts and is never cleared in this class.
	 */
	static boolean firmwareupgradeflag = false;
	private String downloadDir;
	ProgressTracker progressTracker;
	/**
	 * Starts true and is only ever set false by verifyFile, so after one failed check every later
	 * failure on the same instance is also reported with progress 50.
	 */
	boolean isVerified = true;
	// yeslogger
	Logger logger = UpgradeLogger.getLogger();

	Hex hex = new Hex();

	String merchantID;
	String terminalID;
	String hosVersion;

	String instanceDir;

	//set the PED name here in for constent programming
	 public static final  String iPP350 ="iPP350"; 
	 public static final String VerifoneVX820="Verifone VX820"; 
	 public static final String iWL250IP ="iWL250-IP"; 
	 public static final String iWL250IPCTLS ="iWL250-IP-CTLS"; 
	 /**
	  * This is the system property key, not the separator itself; each path is built with
	  * System.getProperty on it.
	  */
	 private static final String fileseparator="file.separator";
	 public static final String v240mip="V240m-IP";
	 public static final String p400ip ="P400-IP" ;
	 public static final String v240musb="V240m-USB";
	 public static final String p400usb="P400-USB";
	 public static final String p400chm="P400-CHM";

	/**
	 * Returns verified files on success, an empty array when the server reports nothing to
	 * install, and null on any failure or when no file was collected.
	 */
	public File[] download() {
		Vector v = new Vector();

		String Fversion = "";
		String PEDName = "";
		String versionandPED = "";
		File retFiles[] = null;
		try {
			EFTDatasetClient client = new EFTDatasetClient();

			//find the PED name 
			// to get the configured data from terminal.properties
			versionandPED = getUpgradeData(getInstanceDir());
			// getUpgradeData yields "firmware/pinpad"; when the properties file cannot be read it
			// yields "", and this block is skipped so both values stay empty.
			if(!versionandPED.equals("") && versionandPED != null){
				 // keep the trailing empty PED name when no pinpad is configured
				 String[] parts = versionandPED.split("/", -1); 
				 // For "905/P400-IP" this gives Fversion "905" and PEDName "P400-IP"; for "/" both
				 // are empty, and an empty Fversion later fails Integer.parseInt and is handled by
				 // the outer catch.
				 Fversion = parts[0]; 
				  PEDName= parts[1];
			}
			// In config-upgrade mode the status call decides first; if it reports no terminal
			// software update, the method stops with progress 25 and an empty array.
			if(UpgradeUtilStartupGUI.configUpgrade)
			{
				logger.error("inside configUpgrade");
				EFTDatasetStatusRequest statusReq = new EFTDatasetStatusRequest();
				statusReq.setMerchantId(getMerchantID());
				statusReq.setTerminalId(getTerminalID());
				statusReq.setSoftwareVersion(getVersionNo());
				EFTDatasetStatusResponse statusResp = client
						.getEFTDatasetStatus(statusReq);
				if (!statusResp.getDoTerminalSoftwareUpdate())
				{
					setProgress(25);
					return new File[0];
				}				
			}

			logger.error("Send to Software Upgrade request");
			TerminalSoftwareRequest request = new TerminalSoftwareRequest(
					getMerchantID(), getTerminalID(),
					Integer.parseInt(getVersionNo()));
			TerminalSoftwareResponse response = client
					.getTerminalSoftware(request);
			// get the file set information
			StringReader fileSetInfoReader = new StringReader(
					response.getFilesetInfo());

			Fileset fileset = Fileset.unmarshal(fileSetInfoReader);

			yes.api.eftdataset.objects.File files[] = fileset.getFile();
			// Pinpad firmware is fetched only when a listed pinpad is configured (matched as a
			// substring of its name), the fileset version already equals the current software
			// version, and this is not a config upgrade.
			if (!PEDName.equals("")
					&& (PEDName.contains(this.iPP350)||PEDName.contains(this.VerifoneVX820)||PEDName.contains("V240m-USB")||PEDName.contains("V240m-IP")||PEDName.contains("P400-USB")||PEDName.contains("P400-CHM")||PEDName.contains("P400-IP"))
					&& fileset.getVersion()==Integer
							.parseInt(getVersionNo())
					&& !(UpgradeUtilStartupGUI.configUpgrade)) {
				String PEDData  = null;

				logger.error("Inside Firmware Upgrade :::");
				PEDData = createPEDReqest(getMerchantID(),getTerminalID(),Integer
						.parseInt(getVersionNo()),Integer
						.parseInt(Fversion));
				PEDSoftwareRequest PEDrequest = new PEDSoftwareRequest(
						PEDData );
				PEDSoftwareResponse PEDresponse	= client
						.getPEDSoftware(PEDrequest); 
				// A missing or empty PED response ends the run with progress 10, upgrade status 4
				// and null.
				if ( PEDresponse == null || PEDresponse.getResponseData() == null || PEDresponse.getResponseData().equals("")) {
					logger.error(" Null response from server ::: ");
					setProgress(10);
					getProgressTracker().setUpgradeStatus(4);
					return null;
				} else {

					StringReader SWfileSetInfoReader = new StringReader(
							PEDresponse.getResponseData());

					DeviceSWFileset DeviceSWFiles = DeviceSWFileset.unmarshal(SWfileSetInfoReader);
					DeviceSWFile SWfiles[] = DeviceSWFiles.getDeviceSWFile();
					// If the server's firmware version equals the configured one, there is nothing
					// to install and an empty array is returned with progress 25.
					if (DeviceSWFiles.getVersion() == Integer.parseInt(Fversion)) {
						 setProgress(25);
					 return new File[0]; 
					 }else {
						 setProgress(35);
						 firmwareupgradeflag = true;
						 if (SWfiles != null) {
							 
								for (int i = 0; i < SWfiles.length; i++) {
									logger.debug("Name: " + SWfiles[i].getName()
											+ " URL: " + SWfiles[i].getUrl() + " Size: "
											+ SWfiles[i].getSize() + " Checksum: "
											+ SWfiles[i].getChecksum());
									String downloadedFile = downloadSWFile(SWfiles[i]);

									boolean verification = false;
									if (downloadedFile != null && !"".equals(downloadedFile)) {
										verification = verifyFile(downloadedFile,
												SWfiles[i].getSize(), SWfiles[i]
														.getChecksum());
									}

									// Any file that fails to download or verify aborts the whole
									// run; the files already collected in v are not returned.
									if (downloadedFile != null && verification) {
										v.add(CommonUtil.getFile(downloadedFile));
										setProgress(40);
									} else {
										if (!isVerified) {
											setProgress(50);

											getProgressTracker()
													.setUpgradeStatus(4);

											return null;
										}

										setProgress(10);

										getProgressTracker().setUpgradeStatus(4);

										return null;
									}
								}
							}	 
					 }
				}
			}else if(!(PEDName.equals("")) && !PEDName
					.contains(this.iPP350) && !PEDName.contains(this.VerifoneVX820)&&(fileset.getVersion()==Integer
					.parseInt(getVersionNo()))
					&& !(UpgradeUtilStartupGUI.configUpgrade))
			{
				logger.error(" Firmware Upgrade not supported");
				// The request is sent with the device version fixed at 902 and its response is
				// ignored; nothing is added to v, so the method returns null.
				Fversion = "902";
				String PEDData = createPEDReqest(getMerchantID(),getTerminalID(),Integer
						.parseInt(getVersionNo()),Integer
						.parseInt(Fversion));
				PEDSoftwareRequest PEDrequest = new PEDSoftwareRequest(
						PEDData );
				client.getPEDSoftware(PEDrequest); 
				setProgress(45);
			}else if(files != null) {
				setProgress(30);

			for (int i = 0; i < files.length; i++) {
				logger.debug("Name: " + files[i].getName() + " URL: "
						+ files[i].getUrl() + " Size: " + files[i].getSize()
						+ " Signature: " + files[i].getSign());

				String downloadedFile = downloadFile(files[i]);

				boolean verification = false;
				if (downloadedFile != null && !"".equals(downloadedFile)) {
					verification = verifyFile(downloadedFile,
							files[i].getSize(), files[i].getSign());
				}

				if (downloadedFile != null && verification) {
					v.add(CommonUtil.getFile(downloadedFile));
					setProgress(40);
				} else {
					// Progress 50 marks a failed verification and 10 a failed download; both set
					// upgrade status 0 here, where the firmware path used 4.
					if (!isVerified) {
						setProgress(50);

						getProgressTracker().setUpgradeStatus(0);

						return null;
					}

					setProgress(10);

					getProgressTracker().setUpgradeStatus(0);

					return null;
				}
			}
		}
			// retFiles stays null when v is empty, so an empty fileset also yields null rather
			// than an empty array.
			if (v.size() > 0) {
				retFiles = new File[v.size()];

				for (int i = 0; i < v.size(); i++) {
					retFiles[i] = (File) v.get(i);
				}
			}
			return retFiles;
		} catch (Exception e) {
			setProgress(10);

			logger.error("Unable to download. " + e.getMessage(), e);

			getProgressTracker().setUpgradeStatus(0);

			return null;
		}
	}

	/**
	 * Streams the file at the entry's URL into downloadDir under the entry's name and returns that
	 * path, or null on a rejected name or any error.
	 */
	public String downloadFile(yes.api.eftdataset.objects.File file) {
		File inFile = CommonUtil.getFile(downloadDir
				+ System.getProperty(fileseparator)
				+ file.getName());

		// Rejects names that resolve outside downloadDir; for example "../x" canonicalises to the
		// parent directory and is refused before anything is written.
		if (!isInsideDir(downloadDir, inFile)) {
			logger.error("Invalid file name in fileset: " + file.getName());
			return null;
		}

		try(FileOutputStream fos = new FileOutputStream(inFile);) {
			URLConnection urlConnection = new URL(file.getUrl())
					.openConnection();

			InputStream is = new BufferedInputStream(
					urlConnection.getInputStream());

			String downloadedFile = downloadDir
					+ System.getProperty(fileseparator)
					+ file.getName();

			byte[] buff = new byte[8192];

			int readBytes = 0;

			// read returns -1 at end of stream, which ends the loop; with an 8192-byte buffer it
			// does not return 0.
			while ((readBytes = is.read(buff)) > 0) {
				fos.write(buff, 0, readBytes);
			}
			is.close();
			return downloadedFile;
		} catch (Exception e) {
			logger.error("Unable to download file from URL" + e.getMessage());

			// The partly written file is removed so a failed download leaves nothing behind for
			// verification to pick up.
			if (inFile != null) {
				inFile.delete();
			}

			return null;
		}
	}

	/**
	 * Same flow as downloadFile, but the target directory is the instance directory and the entry
	 * comes from the pinpad firmware set.
	 */
	public String downloadSWFile(DeviceSWFile file) {
		File inFile = CommonUtil.getFile(getInstanceDir()
				+ System.getProperty(fileseparator)
				+ file.getName());

		if (!isInsideDir(getInstanceDir(), inFile)) {
			logger.error("Invalid file name in fileset: " + file.getName());
			return null;
		}
	
		try(FileOutputStream fos = new FileOutputStream(inFile);) {
			URLConnection urlConnection = new URL(file.getUrl())
					.openConnection();

			InputStream is = new BufferedInputStream(
					urlConnection.getInputStream());

			String downloadedFile = getInstanceDir()
					+ System.getProperty(fileseparator)
					+ file.getName();

			byte[] buff = new byte[8192];

			int readBytes = 0;

			while ((readBytes = is.read(buff)) > 0) {
				fos.write(buff, 0, readBytes);
			}
			is.close();
			return downloadedFile;
		} catch (Exception e) {
			logger.error("Unable to download file from URL" + e.getMessage());

			if (inFile != null) {
				inFile.delete();
			}

			return null;
		}
	}

	/**
	 * The signature is compared first, case-insensitively, against the lowercase-insensitive hex
	 * SHA-512 of the file contents, and only then is the byte length compared with fileSize.
	 */
	protected boolean verifyFile(String fileName, long fileSize,
			String signature) {
		File inFile = CommonUtil.getFile(fileName);
		
		try(InputStream is = new BufferedInputStream(new FileInputStream(
				inFile)); ) {
			MessageDigest md = MessageDigest.getInstance("SHA-512");

			if (md == null) {
				logger.error("Unable to get file signature.");

				isVerified = false;

				return false;
			}

			byte[] buff = new byte[8192];

			int readBytes = 0;

			while ((readBytes = is.read(buff)) > 0) {
				md.update(buff, 0, readBytes);
			}

			byte digest[] = md.digest();

			String fileSignature = hex.toString(digest);

			// A null signature throws here and is handled by the catch, which also sets isVerified
			// false and returns false.
			if (!signature.toLowerCase().equals(fileSignature.toLowerCase())) {
				logger.error("File signature incorrect.");

				isVerified = false;

				return false;
			} else {
				if (inFile.length() != fileSize) {
					logger.error("File size is incorrect,Hence verification failed ");

					isVerified = false;

					return false;
				} else {
					logger.error("File verification successful.");

					return true;
				}
			}
		} catch (Exception e) {
			logger.error("Error in file verification." + e.getMessage());

			isVerified = false;

			return false;
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the check; Path.startsWith compares
	 * whole name elements, so "/dl2/a" is not inside "/dl", and the base directory itself is
	 * refused.
	 */
	private boolean isInsideDir(String baseDir, File target) {
		try {
			Path base = new File(baseDir + System.getProperty(fileseparator))
					.getCanonicalFile().toPath();
			Path path = target.getCanonicalFile().toPath();
			return path.startsWith(base) && !path.equals(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void finalize() {
	}

	/**
	 * Ignores progress updates when no tracker has been set.
	 */
	private void setProgress(int status) {
		if (progressTracker != null) {
			progressTracker.setStatus(status);
		}
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}

	public ProgressTracker getProgressTracker() {
		return progressTracker;
	}

	public void setProgressTracker(ProgressTracker progressTracker) {
		this.progressTracker = progressTracker;
	}
	
	/**
	 * The third argument goes into PaymentClientSWVersion and the fourth into DeviceSWVersion; for
	 * (mid, tid, 12, 905) the XML holds DeviceSWVersion 905 and PaymentClientSWVersion 12.
	 */
	public String createPEDReqest( String Mid ,String Tid, int SwVersion , int PEDVersion)
	{
		StringBuffer xmlString = new StringBuffer();
		xmlString.append("<?xml version=\"1.0\" standalone=\"no\"?>");
		xmlString.append("<PEDSoftwareRequest>");
		xmlString.append("<MerchantId>").append(Mid).append("</MerchantId>");
		xmlString.append("<TerminalId>").append(Tid).append("</TerminalId>");
		xmlString.append("<DeviceSWVersion>").append(PEDVersion).append("</DeviceSWVersion>");
		xmlString.append("<PaymentClientSWVersion>").append(SwVersion).append("</PaymentClientSWVersion>");
		xmlString.append("</PEDSoftwareRequest>");
		
	return xmlString.toString();
	}

	 /**
	  * Reads basedir + "/properties/terminal.properties" and joins FirmwareVersion and pinpad.name
	  * with "/"; a missing key contributes an empty part, so only pinpad.name=P400-IP gives
	  * "/P400-IP".
	  */
	 public String getUpgradeData(String basedir) 
	    {
	 String firmwareVersion = "";
		 String pinpad ="";
		 String VersionandPED ="";
		
			String commonPropFile = basedir;
			
		      final String COMMON_PROPERTIES_DIR = "/properties";
		      final String COMMON_PROPERTIES_FILE = "/terminal.properties";
		      
		      commonPropFile = commonPropFile + COMMON_PROPERTIES_DIR + COMMON_PROPERTIES_FILE;
		      
		      Properties propInst = new Properties();
		      FileInputStream fInst = null;
		      
		      try 
		      {
		        fInst = new FileInputStream(commonPropFile);
		        propInst.load(fInst);
		        if(propInst.containsKey("pinpad.name"))
		         pinpad = propInst.getProperty("pinpad.name");
		        if(propInst.containsKey("FirmwareVersion"))
		         firmwareVersion = propInst.getProperty("FirmwareVersion");
		        VersionandPED = firmwareVersion +"/" +pinpad; 
		        fInst.close();
		        
		        return VersionandPED;
		      } 
		      catch(Exception io) 
		      {
		        // On failure only the firmware version read so far is returned, without the "/"
		        // separator; if the file could not be opened this is "".
		        io.printStackTrace();
		        return firmwareVersion ;
		      } 
	    }

	public void setMerchantID(String merchantID) {
		this.merchantID = merchantID;
	}

	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}

	/**
	 * The stored value is passed to Integer.parseInt in download(), so it must be a decimal
	 * number.
	 */
	public void setVersionNo(String hosVersion) {
		this.hosVersion = hosVersion;
	}

	public String getMerchantID() {
		return merchantID;
	}

	public String getTerminalID() {
		return terminalID;
	}

	public String getVersionNo() {
		return hosVersion;
	}
	
	/**
	 * Used by download() to locate terminal.properties and by downloadSWFile as the firmware
	 * target directory, so it must be set before download().
	 */
	public void setInstanceDir(String instanceDir) {
		this.instanceDir = instanceDir;
	}
	public String getInstanceDir() {
		return instanceDir;
	}

}
