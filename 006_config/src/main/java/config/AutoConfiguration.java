/*
 * Builds per-instance payment terminal settings from a loaded YESEFTConfiguration.
 * setAutomaticConfiguration walks the instance list in order, copies each entry into the one
 * shared Configuration object and passes it to an XMLConfigurationWriter along with the loop
 * index. The entry at index 0 with instance ID 0 gets several fixed values and no files of its
 * own. Every other entry also gets an INSTANCE_xx folder, a rewritten terminal.properties and
 * appended EMV tag lines holding its merchant and terminal IDs as hex. Locals that a branch does
 * not reassign keep the previous entry's value, so the order of the list matters.
 */
package config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AutoConfiguration {
	/**
	 * Root directory that every path built here is placed under: the XML file, the jar, the
	 * instance folders and the properties files.
	 */
	private String yesPayHome = "";
	/**
	 * Source of the per-instance settings. Entry 0 is also changed in place: its class path,
	 * properties dir, EVT host and EVT port are set.
	 */
	private YESEFTConfiguration autoConfig = null;
	/**
	 * One Configuration reused for every instance. Each iteration overwrites its fields before
	 * writing, so a field that is skipped in an iteration keeps the previous instance's value.
	 */
	private Configuration myConfig = null;
	Logger logger = ConfigLogger.getLogger();

	/**
	 * Only stores the inputs and creates the shared Configuration. All reading and writing happens
	 * later, in setAutomaticConfiguration.
	 */
	public AutoConfiguration(String yesPayHome, YESEFTConfiguration autoConfig) {
		this.yesPayHome = yesPayHome;
		this.autoConfig = autoConfig;
		this.myConfig = new Configuration();
	}

	/**
	 * Loops once per instance entry, fills the locals from that entry (or from fixed values for
	 * instance 0), copies them into myConfig and writes it out. If the list is empty, nothing is
	 * written, but the final log line still runs.
	 */
	protected void setAutomaticConfiguration() {
		XMLConfigurationWriter writer = new XMLConfigurationWriter(yesPayHome+"/conf/YESEFTConfiguration.xml");
		String classpath = yesPayHome+"\\yespay-cps.jar"; 
		String baseDir = yesPayHome;
		Boolean printReciept = false;
		String printer = "";
		Boolean allowSplit = false;
		Boolean allowEqualSplit = false;
		int intraMessagePort = 0;
		Boolean intraMsgFlag = false;
		Boolean showConfirmTxnScreen = false;
		Boolean remoteTableClosure = false;
		Boolean cashAtTable = false;
		Boolean optWaiterId = false;
		Boolean waiterId = false;
		// This default of 30 is only replaced in the instance-0 branch. If the first entry is not
		// instance 0, every entry is written with 30.
		int deleteTrans = 30;
		boolean autoUpgrade = false;
		int timeout = 0;
		boolean extenDebug = false;
		Boolean debugMode = false;
		Boolean askGratuity = false;
		Boolean preConfigGratuity = false;
		String gratuityOption1;
		int interfaceMethod = 0;
		int port = 0;
		int pinpdPort = 0;
		int recieptPort = 0;
		Boolean sendReciept = false;
		Boolean details = true;
		Boolean useAvs = false;
		int ruleIndex = 0;
		String inputDir;
		String outputDir;
		String recieptdir;
		Boolean amtConfReq = false;
		Boolean askCashBack = false;
		Boolean creditOnly = false;
		Boolean merchantReceiptFlag = true;
		Boolean presetNoFlag = false;
		Boolean printDuplicateReceipt = false;
		Boolean custReceiptPrompt = true;
		int eposReceiptTimeout;
		String readReceiptFile;
		int readReceiptPort;
		Boolean checkReadReceipt = false;
		Boolean readReceipt = true;
		int numberOfLogFiles;
		String merchantID = "";
		String terminalID = "";
		String pinpadName = "";
		Boolean vx670Printer = false;
		String comport = "";
		String presetValue = "";
		String ipAddress;
		
		int totalInstance = autoConfig.getInstanceConfigurationList().getInstanceConfigurationCount();
		
		for (int i = 0; i < totalInstance ; i++) {
			// Both conditions must hold: the first entry must also carry instance ID 0. Any other
			// entry, including a first entry whose ID is not 0, takes the else branch and gets its
			// own folder and files.
			if (i == 0 && autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getInstanceId() == 0) {
				// These setters change the source entry itself, not myConfig.
				autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).setClassPath(classpath);
				autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).setPropertiesDir(baseDir);
				autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).setEVTHost("127.0.0.1");
				// allowSplit, allowEqualSplit, showConfirmTxnScreen, remoteTableClosure,
				// cashAtTable, deleteTrans, optWaiterId and autoUpgrade are read only here. Later
				// instances therefore inherit instance 0's values for all of them.
				allowSplit = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAllowSplit();
				pinpadName = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPinpadName();
				allowEqualSplit = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getAllowEqualSplit();
				showConfirmTxnScreen = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getShowConfirmTxnScreen();
				remoteTableClosure = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getRemoteTableClosure();
				cashAtTable = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getCashAtTable();
				autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).setEVTPort(9000);
				deleteTrans = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getDeleteTransAfterMin();
				optWaiterId = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getOptWaiterId();
				// For instance 0, waiterId simply mirrors optWaiterId. Other instances read
				// waiterId separately, while optWaiterId keeps instance 0's value.
				if (optWaiterId == true) {
					waiterId = true;
				} else {
					waiterId = false;
				}
				autoUpgrade = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAutoUpgrade();
				printReciept = true;
				printer = "V240m Printer";
				vx670Printer = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getVx670printerFlag();
				Boolean sendtrans = false;
				// Sets a static flag on YESEFTConfig to false. The else branch does the same, so
				// the flag ends up false either way.
				YESEFTConfig.tranreultmandatory = sendtrans;
				timeout = 10;
				extenDebug = false;
				debugMode = false;
				askGratuity = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAskGratuity();
				preConfigGratuity = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getPreConfigGratuity();
				// Three zero parts, so the gratuity split below passes "0", "0", "0" for instance
				// 0.
				gratuityOption1 = "0,0,0";
				interfaceMethod = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getInterfaceMethod();
				port = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPort();
				pinpdPort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPinPadPort();
				recieptPort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getReceiptPort();
				sendReciept = false;
				intraMessagePort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getIntraMessagePort();
				details = false;
				useAvs = false;
				ruleIndex = 0;
				amtConfReq = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getAmountConfirmRequired();
				askCashBack = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAskCashBack();
				creditOnly = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getCreditOnly();
				inputDir = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getInputDir();
				outputDir = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getOutputDir();
				recieptdir = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getReceiptDir();
				merchantReceiptFlag = false;
				presetNoFlag = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPresetNoFlag();
				printDuplicateReceipt = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getPrintDuplicateReceipt();
				custReceiptPrompt = false;
				eposReceiptTimeout = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getEposReceiptTimeOut();
				readReceiptFile = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getReadReceiptFile();
				readReceiptPort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getReadReceiptPort();
				checkReadReceipt = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getCheckReadReceipt();
				readReceipt = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getReadReceipt();
				intraMsgFlag = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getIntraMessageFlag();
				numberOfLogFiles = 20;
				comport = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getComport();
				presetValue = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPresetValue();
				ipAddress = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getIPAddress();
				merchantID = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getMerchantID();
				terminalID = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getTerminalID();
			} else {
				pinpadName = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPinpadName();
				// A pinpad name beginning with "V240m" forces receipt printing on the fixed
				// printer and takes the customer-receipt prompt from the entry. Any other pinpad
				// takes its print flag and printer from the entry, with no prompt.
				if (pinpadName.startsWith("V240m")) {
					printReciept = true;
					printer = "V240m Printer";
					custReceiptPrompt = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
							.getCustRecepitPrompt();
				} else {
					custReceiptPrompt = false;
					printReciept = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
							.getPrintReceiptFlag();
					printer = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPrinter();
					
				}
				vx670Printer = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getVx670printerFlag();
				Boolean sendtrans = false;
				YESEFTConfig.tranreultmandatory = sendtrans;
				timeout = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getTimeout();
				extenDebug = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getExtendedDebug();
				debugMode = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getDebug();
				askGratuity = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAskGratuity();
				preConfigGratuity = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getPreConfigGratuity();
				gratuityOption1 = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getGratuityOption1();
				interfaceMethod = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getInterfaceMethod();
				port = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPort();
				pinpdPort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPinPadPort();
				recieptPort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getReceiptPort();
				sendReciept = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getSendReceipt();
				intraMessagePort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getIntraMessagePort();
				details = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAvsDetailsMandatory();
				useAvs = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getUseAvsRules();
				// The rule index is read only when AVS rules are on; otherwise it is reset to 0,
				// so a stale index from an earlier entry is never written.
				if (useAvs == true) {
					ruleIndex = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAvsRuleIndex();
				} else {
					ruleIndex = 0;
				}
				waiterId = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getWaiterId();
				amtConfReq = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getAmountConfirmRequired();
				askCashBack = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getAskCashBack();
				creditOnly = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getCreditOnly();
				inputDir = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getInputDir();
				outputDir = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getOutputDir();
				recieptdir = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getReceiptDir();
				merchantReceiptFlag = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getPrintMerchantReceipt();
				presetNoFlag = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPresetNoFlag();
				printDuplicateReceipt = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getPrintDuplicateReceipt();
				eposReceiptTimeout = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getEposReceiptTimeOut();
				readReceiptFile = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getReadReceiptFile();
				readReceiptPort = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getReadReceiptPort();
				checkReadReceipt = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getCheckReadReceipt();
				readReceipt = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getReadReceipt();
				intraMsgFlag = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getIntraMessageFlag();
				numberOfLogFiles = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i)
						.getNumberOfLogFiles();
				comport = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getComport();
				presetValue = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getPresetValue();
				ipAddress = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getIPAddress();
				merchantID = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getMerchantID();
				terminalID = autoConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getTerminalID();
				// The folder is created first because updateTerminalFileForAutoConfig reads
				// terminal.properties from that INSTANCE_xx folder. The EMV update gets the loop
				// index i, not the entry's instance ID.
				createAutoConfigFolder(i);
				updateTerminalFileForAutoConfig(i, pinpadName, presetValue, ipAddress, comport);
				updateTerminalEMVForAutoConfig(merchantID, terminalID,i);
			}
			// Every field of the shared myConfig is set again here for the current entry, using
			// whichever branch filled the locals.
			myConfig.setVx670printerFlag(vx670Printer);
			myConfig.setClassPath(classpath);
			myConfig.setBaseDirectory(baseDir);
			myConfig.setTimeout(timeout);
			myConfig.setSendReceipt(sendReciept);
			myConfig.setReceiptPort(recieptPort);
			myConfig.setDebug(debugMode);
			myConfig.setExtendedDebug(extenDebug);
			myConfig.setAmountConfirmRequired(amtConfReq);
			myConfig.setAskGratuity(askGratuity);
			myConfig.setPreConfigGratuity(preConfigGratuity);
			// Splits the gratuity text on commas and pads missing parts with "0". For example,
			// "5,10" gives ("5","10","0"). With four or more parts none of the cases match, and
			// myConfig keeps the previous instance's gratuity options.
			List<String> gratuityListOption = Arrays.asList(gratuityOption1.split(","));
			if (gratuityListOption.size() == 1) {
				myConfig.setGratuityOption1(gratuityListOption.get(0), "0", "0");
			} else if (gratuityListOption.size() == 2) {
				myConfig.setGratuityOption1(gratuityListOption.get(0), gratuityListOption.get(1), "0");
			} else if (gratuityListOption.size() == 3) {
				myConfig.setGratuityOption1(gratuityListOption.get(0), gratuityListOption.get(1), gratuityListOption.get(2));
			}
			myConfig.setInterfaceMethod(interfaceMethod);
			myConfig.setPort(port);
			myConfig.setReceiptDir(recieptdir);
			myConfig.setReceiptWidth(32);
			myConfig.setUseAvsRules(useAvs);
			myConfig.setAvsDetailsMandatory(details);
			myConfig.setAvsRuleIndex(ruleIndex);
			// The next receipt number starts at 1 for every instance written.
			myConfig.setNextrecieptno(1);
			myConfig.setPrintReceiptFlag(printReciept);
			myConfig.setPrinter(printer);
			myConfig.setPinPadPort(pinpdPort);
			myConfig.setInputDir(inputDir);
			myConfig.setOutputDir(outputDir);
			myConfig.setEVTHost("127.0.0.1");
			myConfig.setEVTPort(9000);
			myConfig.setDeleteTransAfterMin(deleteTrans);
			myConfig.setAllowSplit(allowSplit);
			myConfig.setAllowEqualSplit(allowEqualSplit);
			myConfig.setIntraMessageFlag(intraMsgFlag);
			myConfig.setIntraMessagePort(intraMessagePort);
			myConfig.setShowConfirmTxnScreen(showConfirmTxnScreen);
			myConfig.setRemoteTableClosure(remoteTableClosure);
			myConfig.setAutoUpgrade(autoUpgrade);
			myConfig.setAmountConfirmRequired(amtConfReq);
			myConfig.setAskCashBack(askCashBack);
			myConfig.setCreditOnly(creditOnly);
			myConfig.setLanguage("en");
			myConfig.setCountry("GB");
			myConfig.setPrintMerchantReceipt(merchantReceiptFlag);
			myConfig.setPresetNoFlag(presetNoFlag);
			myConfig.setPrintDuplicateReceipt(printDuplicateReceipt);
			myConfig.setCustRecepitPrompt(custReceiptPrompt);
			myConfig.setEposReceiptTimeOut(eposReceiptTimeout);
			myConfig.setCheckReadReceipt(checkReadReceipt);
			myConfig.setReadReceiptFile(readReceiptFile);
			myConfig.setReadReceiptPort(readReceiptPort);
			myConfig.setReadReceipt(readReceipt);
			myConfig.setEposReceiptTimeOut(eposReceiptTimeout);
			myConfig.setOptWaiterId(optWaiterId);
			myConfig.setWaiterId(waiterId);
			myConfig.setComport(comport);
			myConfig.setPresetValue(presetValue);
			// The IP address is trimmed only here. The untrimmed value goes to terminal.properties
			// via updateTerminalFileForAutoConfig.
			myConfig.setIPAddress(ipAddress.trim());
			myConfig.setMerchantID(merchantID);
			myConfig.setTerminalID(terminalID);
			myConfig.setPinpadName(pinpadName);
			myConfig.setNumberOfLogFiles(numberOfLogFiles);
			myConfig.setCashAtTable(cashAtTable);
			// Writes the current state of myConfig under index i. It has to run inside the loop,
			// because the next iteration overwrites myConfig.
			writer.writeConfig(myConfig,i,optWaiterId);
		}
		// Logged at error level, once, after all instances are written.
		logger.error("File write successfully");
	}

	/**
	 * Appends the zero-padded merchant and terminal IDs to the instance's terminal.emv.properties.
	 * Index 0 uses the file under the home's own properties folder; any other index uses
	 * INSTANCE_xx/properties.
	 */
	private void updateTerminalEMVForAutoConfig(String merchantID, String terminalID, int instanceId) {
		// EMV tags hold the zero-padded IDs as hex-encoded ASCII
		String hexMerchantId = toString(padZeros(merchantID, 15).getBytes());
		String hexTerminalId = toString(padZeros(terminalID, 8).getBytes());
		String propertyFileName = "terminal.emv.properties";
		String terminalEmvPropertiesFileName;
		if (instanceId == 0) {
			terminalEmvPropertiesFileName = yesPayHome + "/properties/" + propertyFileName;
		} else {
			// Single-digit indexes get a leading zero. For example, 3 gives INSTANCE_03 and 12
			// gives INSTANCE_12. The same rule is repeated in createAutoConfigFolder and
			// updateTerminalFileForAutoConfig.
			String propertyDir =((instanceId < 10) ? "INSTANCE_0"+instanceId : "INSTANCE_"+instanceId);
					propertyDir = propertyDir + "/properties";
			terminalEmvPropertiesFileName = yesPayHome + "/" + propertyDir + "/" + propertyFileName;
		}
		// Opened in append mode, so each run adds another pair of tag lines instead of replacing
		// earlier ones.
		try (OutputStreamWriter propFile = new OutputStreamWriter(
				new FileOutputStream(terminalEmvPropertiesFileName, true));) {
			// A leading line break keeps the new keys off the end of an existing last line that
			// has no trailing newline.
			propFile.write("\r\n");
			propFile.write("terminal.tag.9F16.value=" + hexMerchantId + "\r\n");
			propFile.write("terminal.tag.9F1C.value=" + hexTerminalId + "\r\n");
		} catch (Exception e) {
			logger.error("Error in updating terminalEMVProp");
		}
	}
	/**
	 * Builds the INSTANCE_xx name from the index and hands it to CopyingFiles. The constructed
	 * object is not kept.
	 */
	protected void createAutoConfigFolder(int instance){
		String newFolder = (instance < 10) ? "INSTANCE_0"+instance : "INSTANCE_"+instance;
		new CopyingFiles(newFolder);
	
	}
	
	
	
	/**
	 * Loads the instance's terminal.properties, sets five keys and stores the whole file back. If
	 * the load fails, nothing is written and the error is only logged.
	 */
	private void updateTerminalFileForAutoConfig(int i, String pinpadName, String presetValue, String ipAddress,
			String comport) {
		Properties props = new Properties();
		String instance = (i < 10) ? "INSTANCE_0"+i : "INSTANCE_"+i;
		String terminalPropFile = yesPayHome + "/"+instance+"/properties/terminal.properties";
		try {
			props.load(new FileInputStream(terminalPropFile));
			props.setProperty("pinpad.name", pinpadName);
			props.setProperty("preceedenumber", presetValue);
			props.setProperty("smartCardReader.ip.address", ipAddress);
			props.setProperty("smartCardReader.port", comport);
			// The application selection timeout is always set to 30000, whatever the entry holds.
			props.setProperty("applicationSelection.timeout", "30000");
			// Properties.store rewrites the entire file, adding a timestamp comment line. Comments
			// and key order from the loaded file are not kept.
			props.store(new FileOutputStream(terminalPropFile), null);
		} catch (FileNotFoundException e) {
			logger.error("Error in updating terminalProp" + e);
		} catch (IOException e) {
			logger.error("Error in updating terminalProp" + e);
		}
	}

	/**
	 * Left-pads with '0' characters up to the given length. Longer input is returned unchanged,
	 * for example "123456789" with length 8.
	 */
	private static String padZeros(String in, int length) 
	{
		return padCharacter(in,length, '0');
	}
	/**
	 * Hex-encodes the whole array, two uppercase digits per byte.
	 */
	private static String toString(byte[] rawBytes) 
	{
		return toString(rawBytes, 0, rawBytes.length);
	}
	
	/**
	 * The third argument is used as a count, not an end position. Bytes from startIndex to
	 * startIndex+endIndex-1 are encoded into an array of endIndex*2 characters.
	 */
	private static String toString(byte[] rawBytes, int startIndex,int endIndex) 
	{
		char[] byteCharacters = new char[endIndex * 2];
		int count = 0;
		for (int k = startIndex; k < startIndex + endIndex; ++k) {
			byte tmpByte = rawBytes[k];
			// The byte is sign-extended to int before the shift, and the mask keeps only the high
			// nibble. For example, byte 0xC3 gives index 0xC, so 'C', then the low nibble gives
			// '3'.
			byteCharacters[count++] = hexDigits[tmpByte >>> 4 & 0xf];
			byteCharacters[count++] = hexDigits[tmpByte & 0xf];
		}
		return new String(byteCharacters);
	}
	
	/**
	 * Lookup table mapping a nibble value from 0 to 15 to its uppercase hex digit.
	 */
	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	/**
	 * Prepends padChar until the result reaches length characters. For example, "ABC" with length
	 * 8 and '0' gives "00000ABC".
	 */
	private static String padCharacter(String in, int length, char padChar) 
	{
		StringBuilder sb = new StringBuilder();
		// Input already at or over the target length is returned as is, never truncated.
		if (in.length() >= length) {
			return in;
		}
		for (int i = 0; i < length - in.length(); i++) 
		{
			sb.append(padChar);
		}
		sb.append(in);
		return sb.toString();
	}
	
}
