/*
 * Runs an EMV-capable terminal on top of the base STSTerminal. open() builds an STSEMVRegistry
 * from the base registry's settings and loads the application (AID) list, CA public keys and
 * terminal tag data from it. enable() creates and opens the STSEMVTransaction bound to this
 * terminal, and disable() and close() take these down again. getAID and updateAID work on the list
 * that open fills. getBuild reports module versions and masked configuration tags, plus a checksum
 * computed over both. In open, each reset of the registry's property directory is paired with its
 * file operation under the registry's directory lock.
 */
package sts.businesslogic;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import sts.applicationlogic.STSEMVApplicationLogic;
import sts.applicationlogic.STSEMVApplicationSelection;
import sts.applicationlogic.STSEMVTransaction;
import sts.applicationlogic.STSTransactionException;
import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSDate;
import sts.common.STSDol;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.common.STSTagList;

public class STSEMVTerminal extends STSTerminal
                            implements STSEMVConstants {
	private static final String version = "STS EMV Terminal 2.40 28/07/2009";
 
 
    /**
     * Created by open and released by close, so it is null before open and after close.
     */
    public  STSEMVRegistry emvRegistry;
	/**
	 * Holds STSAid elements, which callers cast. It is filled by open from the registry or
	 * replaced wholesale through setApplicationList.
	 */
	public  Vector applicationList;
 
	/**
	 * CA public keys loaded by open, and exposed through getCAPublicKeys and setCAPublicKeys.
	 */
	public  Hashtable terminalKeys;
	public  STSAid selectedAid;
	/**
	 * Created and opened by enable, then closed and set to null by disable.
	 */
	public STSEMVTransaction transaction;	
	/**
	 * Whatever is set here before open is handed to the new registry. After open these fields hold
	 * the registry's own properties, and close sets them to null, so set them again before
	 * reopening.
	 */
	private	Properties emvDataProperties        = null;
    private Properties emvFormatProperties      = null;
    /**
     * Only stored and returned by this class.
     */
    private boolean    suppressReversal         = false;

    public STSEMVTerminal(STSPos pos) {
        super(pos);	 
    }
  
    public void setEmvDataProperties(Properties emvDataProperties) {
    	this.emvDataProperties = emvDataProperties;
    }
  
    public Properties getEmvDataProperties() {
    	return emvDataProperties;
    }
  
    public void setEmvFormatProperties(Properties emvFormatProperties) {
    	this.emvFormatProperties = emvFormatProperties;
    }
  
    public Properties getEmvFormatProperties() {
    	return emvFormatProperties;
    }
  
	public static String getVersion() {
    	return(version);
    }

    public void open(String parameterFile)
                 throws STSTerminalException {

			// The base open sets the inherited state flag, and the EMV part runs only if that flag
			// reports the terminal open.
			super.open(parameterFile);
			if (state != true) {
				throw new STSTerminalException("STSTerminal is not open");
			}
    
			// Set open state to false in case of failure
			//
			state = false;
    
			try {
				// The EMV registry takes its directory, common and language properties from the
				// base registry rather than defining its own.
				emvRegistry = new STSEMVRegistry();
				emvRegistry.setPropertyFileDirectory(registry.getPropertyFileDirectory());
				emvRegistry.setCommonProperties(registry.getCommonProperties());
				emvRegistry.setLanguageProperties(registry.getLanguageProperties());
				emvRegistry.setEmvDataProperties(emvDataProperties);
				emvRegistry.setEmvFormatProperties(emvFormatProperties);
				
				// The directory is set and the file operation runs under one lock, so another
				// holder of that lock cannot switch the directory between the two calls. The same
				// pairing repeats for each dump and for reading persistent data.
				synchronized(emvRegistry.getPropertyFileDirectoryLock()) {
					emvRegistry.setPropertyFileDirectory();
					emvRegistry.open();
				}
				// Read back after the registry opens, so these fields hold the properties the
				// registry ended up with.
				emvDataProperties = emvRegistry.getEmvDataProperties();
				emvFormatProperties = emvRegistry.getEmvFormatProperties();
				
				applicationList = emvRegistry.getEmvApplicationList();
				// Dumps run only when the registry's dump flag is set.
				if (emvRegistry.getDumpEmvData()) {
					synchronized (emvRegistry.getPropertyFileDirectoryLock()) {
						emvRegistry.setPropertyFileDirectory();
						emvRegistry.dumpEmvApplicationList(applicationList);
						}
				}
    	     
				terminalKeys = emvRegistry.getEmvTerminalKeys();
				if (emvRegistry.getDumpEmvData()) {
					synchronized (emvRegistry.getPropertyFileDirectoryLock()) {
						emvRegistry.setPropertyFileDirectory();
						emvRegistry.dumpEmvKeyData(terminalKeys);
					}
				}
    	     
				// terminalData is inherited; getBuild relies on it mapping tag strings such as
				// "9F35" to STSBerTlv values. Persistent values are then read into the same table.
				terminalData = emvRegistry.getEmvTerminal();
				synchronized (emvRegistry.getPropertyFileDirectoryLock()) {
					emvRegistry.setPropertyFileDirectory();
					emvRegistry.readPersistentEmvTerminalData(terminalData);
				}
				if (emvRegistry.getDumpEmvData()) {
					synchronized (emvRegistry.getPropertyFileDirectoryLock()) {
						emvRegistry.setPropertyFileDirectory();
						emvRegistry.dumpEmvTagData(terminalData);
					}
				}
			} // try extracting data
			catch (STSRegistryException e) {
				// state stays false here, so a registry failure leaves the terminal reported as
				// not open.
				throw new STSTerminalException("unable to open" + e.toString());
			}

			if (cardHolderDisplay != null) {
				cardHolderDisplay.displayText(1, 1, "", true);
			}
    
			state = true;
  } // open

	/**
	 * Scans the list in order and matches the AID string without regard to case. It returns the
	 * first match, or null if none matches. If the list is null because open has not run and
	 * setApplicationList was never called, this throws NullPointerException.
	 */
	public STSAid getAID(String aidString) {
		for (int i = 0; i < applicationList.size(); i++) {
			STSAid aid = (STSAid) applicationList.elementAt(i);
			if (aid.getAidString().equalsIgnoreCase(aidString)) {
				return aid; // found match
			}
		}
		return null; // no match in list
	} // getAid

    /**
     * Replaces the first entry whose AID string matches without regard to case. The old element is
     * removed and the new one appended at the end, so the list order changes. When nothing matches
     * it returns false and adds nothing.
     */
    public boolean updateAID(STSAid newAid) {
        for (int i = 0; i < applicationList.size(); i++) {
            STSAid aid = (STSAid) applicationList.elementAt(i);
            if (aid.getAidString().equalsIgnoreCase(newAid.getAidString())) {
                applicationList.removeElementAt(i);
                applicationList.addElement(newAid);
                return true;
            }
        }
        return false;
    } // updateAID

    public void setApplicationList(Vector appList) {
    	applicationList = appList;
    }
  
    public Vector getApplicationList() {
    	return applicationList;
    }

    public Hashtable getCAPublicKeys() {
    	return terminalKeys;
    }

    public void setCAPublicKeys(Hashtable keys) {
    	terminalKeys = keys;
    }
  
    /**
     * Rejects a second enable. enabled becomes true only after the transaction has opened, so a
     * failing open leaves the terminal disabled.
     */
    public synchronized void enable() throws STSTerminalException {

    	if (enabled) {
           throw new STSTerminalException("already enabled");
    	}

        try {
           transaction = new STSEMVTransaction();
           transaction.open(this);
        }
        catch (STSTransactionException e) {
           throw new STSTerminalException("unable to enable: " + e.toString());
        }
    
        enabled = true;
    }
  
    /**
     * Never throws: a close failure is only logged, and the transaction reference is dropped
     * either way, so enable can run again afterwards.
     */
    public synchronized void disable() {
    	enabled = false;
    
    	if (transaction != null) {
    		try {
    			transaction.close();
    		}
            catch (STSTransactionException e) {
               logging.log(this, 
            			   0, 
            			   0, 
            			   "STSEMVTerminal.disable(): " + e.toString());
            }
    	}
    
    	transaction = null;
    } // disable

	/**
	 * Disables first so the transaction is closed before the registry, then closes the registry,
	 * then the base terminal.
	 */
	public synchronized void close() {
		disable();
		if (emvRegistry != null) {
    		emvRegistry.close();
    	}
		emvRegistry = null;
		emvDataProperties = null;
    	emvFormatProperties = null;
		super.close();
	} // close
  
	/**
	 * Builds a report with three parts: a module list of version strings, a configuration list
	 * taken from terminal tags and registry flags, and a checksum. Each version number and each
	 * masked configuration value is also appended to an accumulator. The checksum is the first 8
	 * bytes of STSDa.getHash over that accumulator, printed as spaced hex; if hashing fails, a
	 * fixed placeholder is printed instead.
	 */
	public String getBuild() {
    	StringBuffer build = new StringBuffer("");
    	StringBuffer configuration = new StringBuffer("");
    	StringBuffer accumulator = new StringBuffer();

		addVersionInfo(STSAid.getVersion(), build, accumulator);
		addVersionInfo(STSBerTlv.getVersion(), build, accumulator);
    	addVersionInfo(STSDa.getVersion(), build, accumulator);
    	addVersionInfo(STSDate.getVersion(), build, accumulator);
    	addVersionInfo(STSDol.getVersion(), build, accumulator);
    	addVersionInfo(STSEMVApplicationLogic.getVersion(), build, accumulator);
    	addVersionInfo(STSEMVApplicationSelection.getVersion(), build, accumulator);
    	addVersionInfo("STS EMV Constants 1.50 10/11/2008", build, accumulator);
    	addVersionInfo(STSEMVRegistry.getVersion(), build, accumulator);

    	// A transaction instance is created here only to read its version.
    	addVersionInfo(new STSEMVTransaction().getVersion(), build, accumulator);
    	addVersionInfo(STSKey.getVersion(), build, accumulator);
    	addVersionInfo(STSPacking.getVersion(), build, accumulator);
    	addVersionInfo(STSTagList.getVersion(), build, accumulator);

    	// The masks pick which bits of each tag reach the checksum: the whole first byte of the
    	// terminal type, and only the 0xB8 bits of the capabilities' second byte. For example,
    	// capabilities 60 F8 C8 give 00 B8 00.
    	byte [] trmTypMsk = new byte[] {(byte)0xFF};
		byte [] trmCapMsk = new byte[] {(byte)0x00, (byte)0xB8, (byte)0x00};
		
		// Configuration data exists only after open. Without it, a warning replaces the
		// configuration list and only version numbers feed the checksum.
		if (terminalData != null && emvRegistry != null) {
			addConfigInfo("Terminal Type (9F35)", (STSBerTlv)terminalData.get("9F35"), trmTypMsk, configuration, accumulator);
			addConfigInfo("Terminal Capabilities (9F33)", (STSBerTlv)terminalData.get("9F33"), trmCapMsk, configuration, accumulator);
			addReferralInfo(configuration, accumulator);
			addConfigInfo("isASbyPsdSupported ", emvRegistry.isASbyPsdSupported(), configuration, accumulator);
			addConfigInfo("isAppselConfirm ", emvRegistry.isAppselConfirm(), configuration, accumulator);
		}
		else {
			configuration.append("\n\nWarning - No configuration data available at this time - call open()");
		}

    	String checksum = null;
    	try {
			byte[] bArray = new byte[8];
			// The accumulator is turned into bytes with the platform default charset, and the
			// second argument passes 8 times its character count.
			System.arraycopy(STSDa.getHash(accumulator.toString().getBytes(), 8*accumulator.length()),0, bArray, 0, bArray.length);
			checksum = STSPacking.fromPackedByteSpaced(bArray, 0, bArray.length);
    	}
		catch(STSDaException dae) {
			checksum = "01 23 45 67 89 AB CD EF";
    	}

		StringBuffer result = new StringBuffer("STS Emvelink EMV Build Version: ");
		result.append(extractVersionNo(STSEMVApplicationLogic.getVersion()));
		result.append("\nChecksum: ");
		result.append(checksum);
		result.append("\nModule List:");
		result.append(build.toString());
		result.append("\nConfiguration List:");
		result.append(configuration.toString());
    
		return result.toString();

  }
  
	/**
	 * Appends "yes" or "no" for a flag to both the report and the accumulator.
	 */
	private static void addConfigInfo(String option, boolean value, StringBuffer buildString, StringBuffer versionAccumulator) {
		String valueStr = "no";
		if (value) {
			valueStr = "yes";
		}
		buildString.append("\n  ");
		buildString.append("STS Build Configuration - " + option + "= " + valueStr);
	    versionAccumulator.append(valueStr);
	}
    
	/**
	 * A missing or empty tag adds only a note to the report and nothing to the accumulator.
	 * Otherwise each value byte is ANDed with the mask byte at the same index, and the result has
	 * the mask's length, so extra value bytes are dropped and missing ones stay zero. The report
	 * shows the full unmasked value, while only the masked bytes, turned into a String with the
	 * default charset, reach the accumulator.
	 */
	private static void addConfigInfo(String tagStr, STSBerTlv tag, byte[] mask, StringBuffer buildString, StringBuffer versionAccumulator) {
		buildString.append("\n  ");
		if(tag == null) {
			buildString.append("STS Build Configuration - Not including missing tag:" + tagStr);
			return;
			}
		if(tag != null && tag.getValue().length != 0) {
			byte[] tagValue = tag.getValue();
			byte[] result = new byte[mask.length];
			for(int i=0;i<tagValue.length && i<mask.length;i++) {
				result[i] = (byte) (tagValue[i] & mask[i]);
			}
			buildString.append("STS Build Configuration - " + tagStr + " (Value:" + STSPacking.fromPackedByte(tagValue,0,tagValue.length)
										 +" Mask:" + STSPacking.fromPackedByte(mask,0,mask.length) +")");
 		    versionAccumulator.append(new String(result));
		}
		else buildString.append("STS Build Configuration - Not including empty tag:" + tagStr);
	}
  
   
	/**
	 * Reads the second byte of tag DF0A: its high nibble sets card referral and its low nibble
	 * sets issuer referral, with zero meaning OFF. For example, a second byte of 0x10 gives card
	 * ON and issuer OFF, and appends "ONOFF" to the accumulator. A non-empty value needs at least
	 * two bytes, or indexing [1] throws ArrayIndexOutOfBoundsException.
	 */
	private void addReferralInfo(StringBuffer buildString, StringBuffer versionAccumulator) {
		String tagStr = "DF0A";
		STSBerTlv tag = (STSBerTlv)terminalData.get(tagStr);
		buildString.append("\n  ");
		if(tag == null) {
			buildString.append("STS Build Configuration - Referral Handling - Not including missing tag:" + tagStr);
			return;
			}
		if(tag != null && tag.getValue().length != 0) {
			byte[] tagValue = tag.getValue();
			String cardReferral = "ON", issuerReferral = "ON";
			// The shift sign-extends the byte but leaves it non-zero exactly when the high nibble
			// is non-zero, so 0x80 through 0xFF still read ON.
			if((byte)(tagValue[1]>>4) == 0 ) cardReferral = "OFF";
			if((byte)(tagValue[1]&0xf) == 0) issuerReferral = "OFF";
			buildString.append("STS Build Configuration - Referral Handling (" + tagStr + ") (Value:" + STSPacking.fromPackedByte(tagValue,0,tagValue.length)
					+") (Card:" + cardReferral + " Issuer:" + issuerReferral + ")");
			versionAccumulator.append(new String(cardReferral + issuerReferral));
		}
		else buildString.append("STS Build Configuration - Referral Handling -Not including empty tag:" + tagStr);
	}

  //========================================
  // add information for version checking
  //========================================
  
	private static void addVersionInfo(String classVersion, StringBuffer buildString, StringBuffer versionAccumulator) {
	          // Each module's full version string goes into the report, while only its extracted
	          // number goes into the accumulator, so a change to the date part does not alter the
	          // checksum.
	          buildString.append("\n  ");
	          buildString.append(classVersion);
	          versionAccumulator.append(extractVersionNo(classVersion));
	}
  
  //========================================
  // extract version number from string
  //========================================
  
	private static String extractVersionNo(String version) {
     // Finds the last '.', requires a digit on each side of it, walks back over the digit run
     // before it, and returns that run plus exactly one digit after the dot. For example, "STS EMV
     // Terminal 2.40 28/07/2009" yields "2.4". Without such a dot it returns "X.x".
     int versionDelimiter = version.lastIndexOf('.');
     if((versionDelimiter >= 0) && ((versionDelimiter + 2) <= version.length()) 
    		 && Character.isDigit(version.charAt(versionDelimiter - 1)) 
    		 && Character.isDigit(version.charAt(versionDelimiter + 1))) {
   	 int versionStart = versionDelimiter - 1;
   	 // The loop stops one past the first non-digit it meets. If the digits run back to index 0,
   	 // the loop instead exits at -1, which the check below corrects.
   	 while( versionStart >= 0 ) {
     		if(Character.isDigit(version.charAt(versionStart))) versionStart = versionStart - 1;
     		else {
         			versionStart = versionStart + 1;
         			break;
     				}
     		}
   	 // digits reach the start of the string
   	 if (versionStart < 0) versionStart = 0;
   	 return version.substring(versionStart, versionDelimiter + 2);
     }
     return "X.x";
  }
  
  
	public void startSmartCardReader()
	    throws STSTerminalException {

	  byte[] command           = new byte[]{(byte)0xFF,0x00,0x00,0x00,0x00};
	  byte[] response;
	  try {
		  // The registry's reader timeout is parsed as an int, so a non-numeric value throws
		  // NumberFormatException, which is not caught here.
		  response = smartCardReader.exchangeAPDU(command, Integer.parseInt(registry.getSmartCardReaderTimeout()));
	  }
	  catch (STSRegistryException e) {
          throw new STSTerminalException("testSmartCardReader(): " + e.toString());
	  }

	  // Success means status words 90 00 in the last two response bytes. Any other ending closes
	  // the reader and throws, reporting the response both as text and as spaced hex.
	  if ((response[response.length-2] == (byte)0x90) // SW1
		  &&
		  (response[response.length-1] == (byte)0x00)) { // SW2
		 return;
	  }

	  smartCardReader.close();
	  throw new STSTerminalException("unable to reset reader, response: '"+new String(response)+"' " +
			  STSPacking.fromPackedByteSpaced(response,0,response.length));
	} // startSmartCardReader
  
	public void startCardHolderDisplay() throws STSTerminalException {
		// Shows message number 1 on the cardholder display; a null display throws
		// NullPointerException.
		cardHolderDisplay.displayMessage(1); 
	  } // startCardHolderDisplay
  
  public void setSuppressReversal(boolean flag) {
	  suppressReversal = flag;
  }
  
  public boolean isSuppressReversal() {
	  return suppressReversal;
  }

  public static String getPreferredNameString(STSAid aid, int codeTable){
    return aid.getPreferredName();
  }

  /**
   * The name is converted to bytes with the platform default charset.
   */
  public static byte[]   getPreferredNameBytes(STSAid aid){
    return aid.getPreferredName().getBytes();
  }
}
