package sts.common;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/* ============================================================================

	STSEMVRegistry Class
	====================

	Supports the EMV Registry methods required to run EMV application
	processing.

	The registry loads two properties files, by default named:

		terminal.emv.properties
		terminal.emv.iccdataformat.properties

	The first holds the Application selection data (properties beginning with
	'terminal.aid.'), the Terminal Data (properties beginning with
	'terminal.tag.') and the RID Key Indices (properties beginning with
	'terminal.key.').  The second holds the ICC data format (properties
	beginning with 'icc.tag.') and its checksum ('icc.checksum').
 */

public class STSEMVRegistry extends STSRegistry implements STSEMVConstants
{

// ============================================================================
// Constants
// =========

	//
	// Version string.
	//
	private final static String version = "STS EMV Registry 2.42 18/02/2008";

	//
	// The Properties held by this EMV Registry object.
	//
	private Properties emvDataProperties = null;
	// Terminal information...
	private Properties emvFormatProperties = null; 	// Icc information...


	// ..... and the properties therein:
	//
	// -------------------------------- Terminal --------------------------------
	private boolean aSbyPsdSupport = false;
	/**
	 * These flags are set only by getEmvApplicationList(). Until it is called, they keep these
	 * defaults.
	 */
	private boolean easyEntrySupport = false;
	private boolean declineReferrals = false;
	private boolean appselbyCardHolder = false;
	private boolean appselCardNames = false;
	private boolean appselAutoOne = false;
	private boolean appselConfirm = false;
	/**
	 * This flag starts on because it is disabled by an explicit 'n' value, not enabled by 'y'.
	 */
	private boolean pinBypassSupport = true;
	//
	private final static String TERMINALPINBYPASSSUPPORT = "terminal.pinbypass.support";
	//
	// ------------------------------ Property file filenames...
	//
	private static String sEmvDataPropertyFile = "terminal.emv.properties";
	private static String sEmvFormatPropertyFile = "terminal.emv.iccdataformat.properties";
	//
	// Local debug filenames.
	//
	private final static String sEmvTerminalDataDebug = "termData.dbg";
	private final static String sEmvTerminalKeyDebug = "keyData.dbg";
	private final static String sEMVApplicationListDebug = "appList.dbg";
	private final static String sEmvIccDataFormatDebug = "iccData.dbg";
	//
	// File headers.
	//
	private final static String sEMVApplicationListFileHeader = "# EMV SUPPORTED APPLICATIONS";
	private final static String sEmvTerminalDataFileHeader = "# EMV TERMINAL DATA";
	private final static String sSpecificTerminalPropertyFileHeader = "# PERSISTENT EMV TERMINAL DATA FOR TID='";
	private final static String sEmvKeyDataFileHeader = "# EMV TERMINAL KEYS";
	private final static String sEmvIccDataFormatFileHeader = "# EMV ICC DATA FORMAT INFORMATION";

	//
	// ------------------- Icc information...
	//
	private final static String ICCCHECKSUM = "icc.checksum";
	private final static String ICCTAG = "icc.tag.";
	private Hashtable iccDataFormat;



	// ------------------------------ Terminal Data...
	//
	// Global terminal...
	//
	private final static String TERMPSDSUPPORT = "terminal.psd.support";
	private final static String TERMVEESUPPORT = "terminal.easyentry.support";
	private final static String TERMDECLINEREFERRALS = "terminal.decline.referrals";
	//
	private final static String TERMAPPSELBYCHOLDER = "terminal.appsel.cardholder";
	private final static String TERMAPPSELCARDNAMES = "terminal.appsel.cardnames";
	private final static String TERMAPPSELAUTOONE = "terminal.appsel.autoone";
	private final static String TERMAPPSELCONFIRM = "terminal.appsel.confirm";
	//
	// Terminal-specific terminal Application support...
	//
	private final static String TERMAID = "terminal.aid.";
	//
	private final static String TERMKEY = "terminal.key.";
	//
	private final static String PRIORITY = ".priority";
	private final static String ORDER = ".order";
	private final static String MATCH = ".match";
	private final static String STANDIN = ".standin";
	private final static String CVMREQUIRED = ".cvmrequired";
	private final static String REMOVEIFAIDPRESENT = ".removeIfAidPresent";
	private final static String REFUNDOFFLINE = ".refundoffline";
	private final static String DATASET = ".dataset";
	//
	private final static String MODULUS = ".modulus";
	private final static String MODULUSLENGTH = ".length";
	private final static String EXPONENT = ".exponent";
	private final static String ALGORITHM = ".algorithm";
	private final static String CHECKSUM = ".checksum";
	private final static String REVOKED = ".revoked";
	//
	// Terminal-specific terminal tags...
	//
	private final static String TERMTAG = "terminal.tag.";
	//
	private final static String LENGTHMIN = ".length.min";
	private final static String LENGTHMAX = ".length.max";
	private final static String VALUE = ".value";
	private final static String NAME = ".name";
	private final static String FORMAT = ".format";
	private final static String TEMPLATE = ".template";
	private final static String APPLICATIONSELECTION = ".apsel";
	private final static String NONCRITICAL = ".noncritical";
	private final static String DOL = ".dol";
	//
	private final static String TERMTAGVALUE = "terminal.tag.value.";
	//
	// Iteration-specific terminal tags' formats.
	//
	private final static String ALPHA = "alpha";
	private final static String ALPHANUMERIC = "alphanumeric";
	private final static String AN = "an";
	private final static String ALPHANUMERICSPECIAL = "alphanumericspecial";
	private final static String ANS = "ans";
	private final static String NUMERIC = "numeric";
	private final static String NUM = "n";
	private final static String COMPRESSEDNUMERIC = "compressednumeric";
	private final static String CN = "cn";
	private final static String BINARY = "binary";
	private final static String BIN = "b";
	private final static String VARIABLE = "variable";
	private final static String VAR = "var.";
	private final static String UNKNOWN = "unknown";
	//
	// Terminal-specific terminal dataset usage.
	//
	private final static String EXCLUDE = "exclude";
	private final static String INCLUDE = "include";
	private final static String NO = "no";
	private final static String YES = "yes";
	// ----------------------------------------------- The end!


// ----------------------------------------------------------------------------
// Various and sundry utils...
// ============================
	// Exponent bytes appended to the key checksum input.
	//
	private final static byte[] EXP2 = {0x02};
	private final static byte[] EXP3 = {0x03};
	private final static byte[] EXP65537 = {0x01, 0x00, 0x01};


// ============================================================================
// Constructors
// ============

	/**
	*	Constructor
	*/
	public STSEMVRegistry()
	{
		// The registry starts closed.
		state = false;
	}



// ============================================================================
// Instance Methods
// ================

	/**
	*	This function sets the EMV Data (i.e. terminal and keys) Properties.
	*/
	public void setEmvDataProperties(Properties emvDataProperties) {
		this.emvDataProperties = emvDataProperties;
	}



	/**
	*	This function returns the EMV Data Properties.
	*/
	public Properties getEmvDataProperties()
	{
		return emvDataProperties;
	}



	/**
	*	This function sets the EMV Format (i.e. ICC) Properties.
	*/
	public void setEmvFormatProperties(Properties emvFormatProperties) {
		this.emvFormatProperties = emvFormatProperties;
	}



	/**
	*	This function returns the EMV Format Properties.
	*/
	public Properties getEmvFormatProperties()
	{
		return emvFormatProperties;
	}



// ============================================================================
// STSRegistry interface...
// ============================================================================

	/**
	*	Returns the version.
	*	@return the EMV Registry version string
	*/
	public static String getVersion()
	{
		return version;
	}



	/**
	*	Open the registry for use.  This function will fail if the
	*	registry is not in the CLOSED state.
	*
	*	Loads the EMV Data and EMV Format Properties from their files if they
	*	have not been set, and builds the ICC data format table.
	*
	*	@throws STSRegistryException if the registry cannot be opened
	*/
	public void open()
	throws STSRegistryException
	{
		// open() fails if the registry is already open. Properties set beforehand are used as they
		// are, and otherwise they are loaded from files.
		if (state)
		{
			throw new STSRegistryException("EMV Registry already open");
		}

		// If they have not been set yet the perform loading upon open.
		//
		if (emvDataProperties == null)
		{
			loadEmvDataProperties();
		}
		// This step does nothing; the data properties are only parsed by the getter methods.
		doEmvDataProperties(emvDataProperties);

		if (emvFormatProperties == null)
		{
			loadEmvFormatProperties();
		}
		// This builds and checksums the ICC format table. A bad checksum fails open() before the
		// state is set.
		doEmvFormatProperties(emvFormatProperties);


		//
		// Set the new state.
		//
		state = true;

		// Debug information at this point, which can be saved at this point in
		// time during development and then incorporated back into properties
		// files...
		//
		if (getDumpEmvData())
		{
			dumpIccDataFormat(iccDataFormat, true);
		}

	}



	/**
	*	Close the registry and make it unaccessible to the toolkit.
	*/
	public void close()
	{
		// Closing keeps the loaded properties and the format table, so a reopen without new
		// properties reuses them.
		state = false;
	}



	/**
	*	Load the EMV Terminal Application Selection data, and the global
	*	terminal flags.
	*
	*	@return a Vector of STSAids, empty if none found
	*	@throws STSRegistryException if the data cannot be received
	*/
	public Vector<STSAid> getEmvApplicationList()
	throws STSRegistryException
	{
		String sKey = "<unknown>";
		String sPriority;
		String sOrder;
		String sMatch;
		String sStandIn;
		String sCVMRequired;
		String sRemoveIfAidPresent;
		String sRefundOffline;
		String sName;
		String sDataset;
		String sPsdSupport;
		String sEasyEntrySupport;
		String sPinBypassSupport;
		String sAppselByCholder;
		String sAppselCardNames;
		String sAppselAutoOne;
		String sAppselConfirm;
		String sDeclineReferrals;
		int priority;
		int order;
		int aidEnd;
		Vector<STSAid> applicationList;

		byte[] bAid;


		// If the EMV Data Properties are null, then throw an exception.
		//
		if (emvDataProperties == null)
		{
			throw new STSRegistryException("there are no EMV properties set");
		}


		// Retrieve the PSD Support Properties, anyway...
		//
		sPsdSupport = getProperty(TERMPSDSUPPORT, emvDataProperties);
		// Only a value starting with 'y' enables this flag. Absence or any other first letter
		// disables it. Every call re-reads the flag, so the getters reflect the last call to this
		// method.
		if (sPsdSupport != null && sPsdSupport.charAt(0) == 'y')
		{
			aSbyPsdSupport = true;
		}
		else
		{
			aSbyPsdSupport = false;
		}

		// Retrieve the Easy Entry Support Properties, anyway...
		//
		sEasyEntrySupport = getProperty(TERMVEESUPPORT, emvDataProperties);
		if (sEasyEntrySupport != null && sEasyEntrySupport.charAt(0) == 'y')
		{
			easyEntrySupport = true;
		}
		else
		{
			easyEntrySupport = false;
		}

		// Retrieve the Decline Referrals Properties, anyway...
		//
		sDeclineReferrals = getProperty(TERMDECLINEREFERRALS, emvDataProperties);
		if (sDeclineReferrals != null && sDeclineReferrals.charAt(0) == 'y')
		{
			declineReferrals = true;
		}
		else
		{
			declineReferrals = false;
		}

		// Retrieve the Pin Bypass Support Properties, anyway...
		//
		sPinBypassSupport = getProperty(TERMINALPINBYPASSSUPPORT, emvDataProperties);
		// PIN bypass defaults to on. Only a value starting with 'n' turns it off, unlike the other
		// flags, which need a leading 'y' to turn on.
		if (sPinBypassSupport != null && sPinBypassSupport.charAt(0) == 'n') {
			pinBypassSupport = false;
		} else {
			pinBypassSupport = true;
		}


		// Retrieve the AppselByCholder Properties, anyway...
		//
		sAppselByCholder = getProperty(TERMAPPSELBYCHOLDER, emvDataProperties);
		if (sAppselByCholder != null && sAppselByCholder.charAt(0) == 'y')
		{
			appselbyCardHolder = true;
		}
		else
		{
			appselbyCardHolder = false;
		}

		// Retrieve the AppselCardNames Properties, anyway...
		//
		sAppselCardNames = getProperty(TERMAPPSELCARDNAMES, emvDataProperties);
		if (sAppselCardNames != null && sAppselCardNames.charAt(0) == 'y')
		{
			appselCardNames = true;
		}
		else
		{
			appselCardNames = false;
		}

		// Retrieve the AppselAutoOne Properties, anyway...
		//
		sAppselAutoOne = getProperty(TERMAPPSELAUTOONE, emvDataProperties);
		if (sAppselAutoOne != null && sAppselAutoOne.charAt(0) == 'y')
		{
			appselAutoOne = true;
		}
		else
		{
			appselAutoOne = false;
		}

		// Retrieve the AppselConfirm Properties, anyway...
		//
		sAppselConfirm = getProperty(TERMAPPSELCONFIRM, emvDataProperties);
		if (sAppselConfirm != null && sAppselConfirm.charAt(0) == 'y')
		{
			appselConfirm = true;
		}
		else
		{
			appselConfirm = false;
		}





		// The IEnumeration is used to pull all of the properties, cycling
		// through and checking for those that belong to this section.
		//
		// Same as in getEmvTerminal(), except that in this case we now
		// allocate and assign an STSAid(s) instead.
		//
		// Each AID is inserted in increasing order by priority and order
		// within priority to a Vector by position - priority and then
		// order provides the precedence on the final array for selection
		// using this order.  There are a maximum of 16 priorities and
		// unlimited orders per priority starting from 1.
		//
		applicationList = new Vector<>();

		try
		{
			Enumeration enumProperties = emvDataProperties.propertyNames();
			while (enumProperties.hasMoreElements())
			{
				sKey = "<unknown>";
				String key = (String)enumProperties.nextElement();
				// Only keys ending in '.name' create an AID. The other '.priority', '.order' and
				// so on keys are looked up from that AID's name key.
				if (key.indexOf(TERMAID) == 0)
				{
					if ((aidEnd = key.indexOf(NAME, TERMAID.length())) >= 0)
					{
						sKey = key.substring(TERMAID.length(), aidEnd);

						// Hex AID text is packed two characters per byte. For example, 14
						// characters give 7 bytes and 15 characters give 8.
						bAid = new byte[(sKey.length() + 1) / 2];

						STSPacking.toPackedByte(bAid, 0, sKey, 0, sKey.length());

						sName = getProperty(key, emvDataProperties);
						if (sName == null)
						{
							throw new STSRegistryException("building EMV Application List AID '" + sKey.toUpperCase() + "': missing name");
						}
						STSAid aid = new STSAid(sName, sKey.toUpperCase(), bAid);

						sPriority = getProperty(TERMAID + sKey + PRIORITY, emvDataProperties);
						if (sPriority != null)
						{
							aid.setTerminalPriority(Integer.valueOf(sPriority));
						}
						// The priority defaults to whatever STSAid starts with when none is given,
						// and it must end up between 0 and 15.
						if (!(aid.getTerminalPriority() >= 0 && aid.getTerminalPriority() <= 15))
						{
							throw new STSRegistryException("building EMV Application List AID '" + sKey.toUpperCase() + "': priority: " + aid.getTerminalPriority() + "not in range 0-15");
						}

						sOrder = getProperty(TERMAID + sKey + ORDER, emvDataProperties);
						if (sOrder != null)
						{
							aid.setTerminalOrder(Integer.valueOf(sOrder));
						}
						// The order must be 1 or more. A missing order is rejected when the
						// default STSAid order is not positive.
						if (aid.getTerminalOrder() <= 0)
						{
							throw new STSRegistryException("building EMV Application List AID '" + sKey.toUpperCase() + "': missing or invalid order");
						}

						sMatch = getProperty(TERMAID + sKey + MATCH, emvDataProperties);
						if (sMatch != null && sMatch.charAt(0) == 'y')
						{
							aid.setFullAidMatch(true);
						}

						sStandIn = getProperty(TERMAID + sKey + STANDIN, emvDataProperties);
						if (sStandIn != null && sStandIn.charAt(0) == 'y')
						{
							aid.setStandIn(true);
						}

						sCVMRequired = getProperty(TERMAID + sKey + CVMREQUIRED, emvDataProperties);
						if (sCVMRequired != null && sCVMRequired.charAt(0) == 'y')
						{
							aid.setCVMRequired(true);
						}

						sRemoveIfAidPresent = getProperty(TERMAID + sKey + REMOVEIFAIDPRESENT, emvDataProperties);
						// A present but empty value leaves the remove list unset.
						if (sRemoveIfAidPresent != null && sRemoveIfAidPresent.length() > 0)
						{
							aid.setRemoveIfAidPresent(sRemoveIfAidPresent);
						}

						sRefundOffline = getProperty(TERMAID + sKey + REFUNDOFFLINE, emvDataProperties);
						if (sRefundOffline != null && sRefundOffline.charAt(0) == 'y')
						{
							aid.setRefundOffline(true);
						}

						sDataset = getProperty(TERMAID + sKey + DATASET, emvDataProperties);
						if (sDataset != null)
						{
							aid.setDataset(sDataset);
						}


						// -------------------------------------------------------------------------
						// Add to the ApplicationList, placing into by priority, order.
						//
						priority = aid.getTerminalPriority();
						order = aid.getTerminalOrder();

						// Traverse the ApplicationList, looking for an appropriate insertion point.
						// Things to watch for:
						// - Multiple entries with the same priority and order.
						// - Handling inserts at end or in the middle (of priority and order)
						//
						int ix;
						for (ix = 0; ix < applicationList.size(); ix++)
						{
							int elementPriority = applicationList.elementAt(ix).getTerminalPriority();
							int elementOrder = applicationList.elementAt(ix).getTerminalOrder();

							// If the priority is the same as the priority at this
							// position in the ApplicationList then we either have
							// reached the appropriate place in the order or two
							// AIDs share the same order, which is an error.
							//
							if (priority == elementPriority)
							{
								// Two AIDs with the same priority and order are rejected. This
								// keeps the selection order unambiguous.
								if (order == elementOrder)
								{
									throw new STSRegistryException("building EMV Application List AID '" + sKey.toUpperCase() + "' has the same order '" + order + "' as AID '" + applicationList.elementAt(ix).getAidString().toUpperCase() + "'");
								}
								else if (order < elementOrder)
								{
									break;
								}
							}
							// Else insert before an element of priority 0, or of
							// a higher priority value than this one (0 sorts last).
							//
							else if (elementPriority == 0 || (priority != 0 && priority < elementPriority))
							{
								break;
							}
						} // for, traversing the ApplicationList looking for an insertion point

						// At (including at end of) this priority; got here
						// "falling out" of the loop!
						//
						applicationList.insertElementAt(aid, ix);
					} // if, key name contains ".name"
				} // if, key name begins with 'terminal.aid.'
			} // while, iterating properties
		} // try
		catch (STSPackingException e)
		{
			throw new STSRegistryException("building EMV Application List AID '" + sKey.toUpperCase() + "' " + e.toString());
		}
		catch (STSAidException e)
		{
			throw new STSRegistryException("building EMV Application List AID '" + sKey.toUpperCase() + "' " + e.toString());
		}

		return applicationList;
	}



	/**
	*	Return TRUE if the Terminal is allowed ASBY PSD.
	*	@return true if ASBY PSD is supported for this terminal, or not
	*/
	public boolean isASbyPsdSupported()
	{
		return aSbyPsdSupport;
	}



	/**
	*	Return TRUE if the Terminal is allowed Easy Entry.
	*	@return true if Easy Entry is supported for this terminal, or not
	*/
	public boolean isEasyEntrySupported()
	{
		return easyEntrySupport;
	}



	/**
	*	Return TRUE if the Terminal must decline Referrals.  The default is
	*	FALSE.
	*	@return true if Referrals must be declined, or not
	*/
	public boolean isDeclineReferrals()
	{
		return declineReferrals;
	}



	/**
	*	Return TRUE if the Terminal has Pin Bypass Support (default).
	*	@return true if Pin Bypass is supported for this terminal, or not
	*/
	public boolean isPinBypassSupported() {
		return pinBypassSupport;
	}



	/**
	*	Return TRUE if the Terminal is allowed to perform Application Selection by
	*	Card Holder.
	*	@return true if Application Selection by Card Holder, or not
	*/
	public boolean isAppselByCardHolder()
	{
		return appselbyCardHolder;
	}



	/**
	*	Return TRUE if the Terminal is allowed to show Card Names during
	*	Application Selection by Card Holder.
	*	@return true if Card Names is supported, or not
	*/
	public boolean isAppselCardNames()
	{
		return appselCardNames;
	}



	/**
	*	Return TRUE if the Terminal is allowed to skip Application Selection by
	*	Card Holder when only one choice.
	*	@return true if Auto One is supported, or not
	*/
	public boolean isAppselAutoOne()
	{
		return appselAutoOne;
	}



	/**
	*	Return TRUE if the Terminal is allowed to perform Confirm Application
	*	Selection by Card Holder.
	*	@return true if Confirm is supported, or not
	*/
	public boolean isAppselConfirm()
	{
		return appselConfirm;
	}



	/**
	*	Dump the EMV Application List for debugging.
	*	@param applicationList the application list
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public void dumpEmvApplicationList(Vector applicationList)
	throws STSRegistryException
	{
		STSAid aid;
		String sAid;

		int priority;
		int order;

		PrintWriter pw = null;

		try
		{
			// Dump files go to the property file directory, and each dump overwrites the previous
			// file.
			File fEMVApplicationListFile = new File(propertyFileDirectory, sEMVApplicationListDebug);
			if (fEMVApplicationListFile == null)
			{
				throw new STSRegistryException("creating: " + sEMVApplicationListDebug);
			}
			pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fEMVApplicationListFile)));

			pw.println(sEMVApplicationListFileHeader);
			pw.println("# " + new java.util.Date());
			pw.println();
			if (applicationList != null)
			{
				for (int ix = 0; ix < applicationList.size(); ix++)
				{
					aid = (STSAid)applicationList.elementAt(ix);

					// The AID is written back as hex, the same form as its property key.
					sAid = STSPacking.fromPackedByte(aid.getAid(), 0, aid.getLength());
					pw.println("# Application ID '" + sAid + "'...");
					pw.println(TERMAID + sAid + NAME + "=" + aid.getName());
					priority = aid.getTerminalPriority();
					pw.println(TERMAID + sAid + PRIORITY + "=" + priority);
					order = aid.getTerminalOrder();
					pw.println(TERMAID + sAid + ORDER + "=" + order);
					if (aid.isFullAidMatch())
					{
						pw.println(TERMAID + sAid + MATCH + "=" + YES);
					}
					else
					{
						pw.println(TERMAID + sAid + MATCH + "=" + NO);
					}
					if (aid.isStandIn())
					{
						pw.println(TERMAID + sAid + STANDIN + "=" + YES);
					}
					else
					{
						pw.println(TERMAID + sAid + STANDIN + "=" + NO);
					}
					if (aid.isCVMRequired())
					{
						pw.println(TERMAID + sAid + CVMREQUIRED + "=" + YES);
					}
					else
					{
						pw.println(TERMAID + sAid + CVMREQUIRED + "=" + NO);
					}
					if (aid.getRemoveIfAidPresent() != null && aid.getRemoveIfAidPresent().length() > 0)
					{
						pw.println(TERMAID + sAid + REMOVEIFAIDPRESENT + "=" + aid.getRemoveIfAidPresent());
					}
					else
					{
						pw.println(TERMAID + sAid + REMOVEIFAIDPRESENT + "=" + "<NO AIDS LISTED>");
					}
					if (aid.isRefundOffline())
					{
						pw.println(TERMAID + sAid + REFUNDOFFLINE + "=" + YES);
					}
					else
					{
						pw.println(TERMAID + sAid + REFUNDOFFLINE + "=" + NO);
					}
					pw.println(TERMAID + sAid + DATASET + "=" + aid.getDataset());
					pw.println();
				}
			}
			pw.println();

		}
		catch (IOException e)
		{
			throw new STSRegistryException("saving debug information: EMV Application List: " + e.toString());
		}
		finally
		{
			if (pw != null)
			{
				pw.flush();
				pw.close();
			}
		}
	}



// ----------------------------------------------------------------------------
// Generic loading and saving calls...
// ====================================

	/**
	*	Retrieve the Terminal data from the EMV Data Properties.
	*
	*	@return the Terminal data as a Hashtable
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public Hashtable<String, STSBerTlv> getEmvTerminal()
	throws STSRegistryException
	{
		String sKey = "<unknown>";
		String sValue;
		String sFormat;
		String sDolExclusion;
		String sName;
		int end;

		Hashtable<String, STSBerTlv> terminalData;
		STSBerTlv tlv;

		int ilmin;
		int ilmax;

		byte[]	bValue;

		// The EMV Data Properties must already be set.
		//
		if (emvDataProperties == null)
		{
			throw new STSRegistryException("there are no EMV properties set");
		}


		//
		// The IEnumeration is used to pull all of the properties, cycling
		// through and checking for those that belong to this section.
		//
		terminalData = new Hashtable<>();
		sKey = "<unknown>";
		try
		{
			Enumeration enumProperties = emvDataProperties.propertyNames();
			while (enumProperties.hasMoreElements())
			{
				sKey = "<unknown>";
				String key = (String)enumProperties.nextElement();
				if (key.indexOf(TERMTAG) == 0)
				{
					//
					// We are interested in all the bits and pieces now to build a TLV; first
					// have to we have a VALUE?
					//
					if ((end = key.indexOf(VALUE, TERMTAG.length())) >= 0)
					{
						sKey = key.substring(TERMTAG.length(), end);
						sValue = getProperty(key, emvDataProperties);		// Will contain the hex pairs.
						if (sValue == null)
						{
							throw new STSRegistryException("building EMV Terminal Data Tag '" + sKey.toUpperCase() + "': missing value");
						}

						// Must be even number of HEX-pairs.
						//
						if (sValue.length()%2 == 1)
						{
							throw new STSRegistryException("building EMV Terminal Data Tag '" + sKey.toUpperCase() + "': invalid value: must be even number of characters");
						}

						bValue = new byte[(sValue.length() + 1) / 2];
						STSPacking.toPackedByte(bValue, 0, sValue, 0, sValue.length());

						// The tag is the key up to the first '.', if any.
						//
						String sTag;
						// A key such as "9F1A.x" has the BER-TLV tag "9F1A" but is stored under
						// the full key "9F1A.X". This lets getBerTlv() find the Data Set variant
						// first.
						if ((end = sKey.indexOf('.')) > 0)
						{
							sTag = sKey.substring(0, end).toUpperCase();
						}
						else
						{
							sTag = sKey.toUpperCase();
						}
						tlv = new STSBerTlv(sTag, bValue.length, bValue);


						//
						// Update the TLV with the other properties.
						//
						sName = getProperty(TERMTAG + sKey + NAME, emvDataProperties);
						if (sName != null)
						{
							tlv.setName(sName);
						}

						sFormat = getProperty(TERMTAG + sKey + FORMAT, emvDataProperties);
						if (sFormat != null)
						{
							// Format names map to the same codes that checkEmv311BerTlv() switches
							// on. An unknown name fails the load.
							if (sFormat.equals(ALPHANUMERIC) || sFormat.equals(AN))
							{
								tlv.setFormat(2);
							}
							else
							if (sFormat.equals(ALPHANUMERICSPECIAL) || sFormat.equals(ANS))
							{
								tlv.setFormat(3);
							}
							else
							if (sFormat.equals(NUMERIC) || sFormat.equals(NUM))
							{
								tlv.setFormat(6);
							}
							else
							if (sFormat.equals(COMPRESSEDNUMERIC) || sFormat.equals(CN))
							{
								tlv.setFormat(5);
							}
							else
							if (sFormat.equals(BINARY) || sFormat.equals(BIN))
							{
								tlv.setFormat(4);
							}
							else
							if (sFormat.equals(VARIABLE) || sFormat.equals(VAR))
							{
								tlv.setFormat(7);
							}
							else
							{
								throw new STSRegistryException("building EMV Terminal data Tag '" + sKey.toUpperCase() + "': unknown format '" + sFormat + "'");
							}
						}

						sDolExclusion = getProperty(TERMTAG + sKey + DOL, emvDataProperties);
						// Only a leading 'e' marks the tag for exclusion from DOLs.
						if (sDolExclusion != null && sDolExclusion.charAt(0) == 'e')
						{
							tlv.setExcludefromDol(true);
						}

						String sTagLengthMin = getProperty(TERMTAG + sKey + LENGTHMIN, emvDataProperties);
						String sTagLengthMax = getProperty(TERMTAG + sKey + LENGTHMAX, emvDataProperties);
						// Length limits must be given as a pair. Giving only one of them is an
						// error.
						if (sTagLengthMin != null && sTagLengthMax != null)
						{
							tlv.setLengthMin(Integer.valueOf(sTagLengthMin));
							tlv.setLengthMax(Integer.valueOf(sTagLengthMax));
						}
						else if (sTagLengthMin != null || sTagLengthMax != null)
						{
							throw new STSRegistryException("building EMV Terminal data Tag '" + sKey.toUpperCase() + "': missing length min/max value");
						}

						// Ensure that the data won't go pear-shaped HERE
						// (in other words, fail with a registry excption):
						//
						ilmin = tlv.getLengthMin();
						ilmax = tlv.getLengthMax();
						// The configured value must itself fit the length limits, so bad
						// configuration fails at load time rather than during a transaction.
						if (ilmin >= 0 && ilmax >= 0)
						{
							if (tlv.getLength() > ilmax)
							{
								throw new STSRegistryException("building EMV Terminal data tag: '" + sKey.toUpperCase() + "' exceeds permitted length: " + tlv.getLength() + ">" + ilmax);
							}
							if (tlv.getLength() < ilmin)
							{
								throw new STSRegistryException("building EMV Terminal data tag: '" + sKey.toUpperCase() + "' less than permitted minimum: " + tlv.getLength() + "<" + ilmin);
							}
						}

						//
						// Put the BER-TLV in the list now...
						//
						terminalData.put(sKey.toUpperCase(), tlv);
					} // if, key name begins with 'terminal.tag.' and contains '.value'
				} // if, key name begins with 'terminal.tag'
			} // while, enumerator has more elements
		} // try
		catch (STSPackingException e)
		{
			throw new STSRegistryException("building EMV Terminal Data Tag '" + sKey.toUpperCase() + "' " + e.toString());
		}
		catch (STSBerTlvException e)
		{
			throw new STSRegistryException("building EMV Terminal Data Tag '" + sKey.toUpperCase() + "' " + e.toString());
		}

		return terminalData;
	}



	/**
	*	Dump the EMV Terminal Data for debugging.
	*	@param terminalData the terminal data
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public void dumpEmvTagData(Hashtable terminalData)
	throws STSRegistryException
	{
		PrintWriter pw = null;

		String sKey;
		STSBerTlv tlv;

		String sLeader;

		int ilmin;
		int ilmax;


		//
		// Open initially rather than open and close with every property
		// write...
		//
		try
		{
			File fEmvTerminalDataFile = new File(propertyFileDirectory, sEmvTerminalDataDebug);
			if (fEmvTerminalDataFile == null)
			{
				throw new STSRegistryException("cannot create file: " + sEmvTerminalDataDebug);
			}
			pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fEmvTerminalDataFile)));

			pw.println(sEmvTerminalDataFileHeader);
			pw.println("# " + new java.util.Date());
			pw.println();

			//
			// Global terminal parametrics...
			//
			pw.println("# Global terminal parameters...");
			if (isASbyPsdSupported())
			{
				pw.println(TERMPSDSUPPORT + "=" + YES);
			}
			else
			{
				pw.println(TERMPSDSUPPORT + "=" + NO);
			}

			if (isEasyEntrySupported())
			{
				pw.println(TERMVEESUPPORT + "=" + YES);
			}
			else
			{
				pw.println(TERMVEESUPPORT + "=" + NO);
			}

			if (isAppselByCardHolder())
			{
				pw.println(TERMAPPSELBYCHOLDER + "=" + YES);
			}
			else
			{
				pw.println(TERMAPPSELBYCHOLDER + "=" + NO);
			}

			if (isAppselCardNames())
			{
				pw.println(TERMAPPSELCARDNAMES + "=" + YES);
			}
			else
			{
				pw.println(TERMAPPSELCARDNAMES + "=" + NO);
			}

			if (isAppselAutoOne())
			{
				pw.println(TERMAPPSELAUTOONE + "=" + YES);
			}
			else
			{
				pw.println(TERMAPPSELAUTOONE + "=" + NO);
			}

			if (isAppselConfirm())
			{
				pw.println(TERMAPPSELCONFIRM + "=" + YES);
			}
			else
			{
				pw.println(TERMAPPSELCONFIRM + "=" + NO);
			}

			//
			// Terminal data on the way out...
			//
			pw.println();
			if (terminalData != null)
			{
				Enumeration enumTerminalData = terminalData.keys();
				while (enumTerminalData.hasMoreElements())
				{
					sKey = (String)enumTerminalData.nextElement();
					tlv = (STSBerTlv)terminalData.get(sKey);

					sLeader = TERMTAG + sKey;

					pw.println("# Tag '" + sKey + "'...");
					pw.println(sLeader + NAME + "=" + tlv.getName());
					// Values are written as hex of getLength() bytes, the same form the '.value'
					// properties are read in.
					pw.println(sLeader + VALUE + "=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
					switch(tlv.getFormat())
					{
					case 0:
						pw.println(sLeader + FORMAT + "=" + UNKNOWN);
						break;
					case 1:
						pw.println(sLeader + FORMAT + "=" + ALPHA);
						break;
					case 2:
						pw.println(sLeader + FORMAT + "=" + ALPHANUMERIC);
						break;
					case 3:
						pw.println(sLeader + FORMAT + "=" + ALPHANUMERICSPECIAL);
						break;
					case 4:
						pw.println(sLeader + FORMAT + "=" + BINARY);
						break;
					case 5:
						pw.println(sLeader + FORMAT + "=" + COMPRESSEDNUMERIC);
						break;
					case 6:
						pw.println(sLeader + FORMAT + "=" + NUMERIC);
						break;
					case 7:
						pw.println(sLeader + FORMAT + "=" + VARIABLE);
						break;
					default:
						break;
					}
					pw.println(sLeader + DOL + "=" + (tlv.isExcludefromDol() ? EXCLUDE : INCLUDE));

					ilmin = tlv.getLengthMin();
					ilmax = tlv.getLengthMax();
					if (ilmin >= 0 && ilmax >= 0)
					{
						pw.println(sLeader + LENGTHMIN + "=" + ilmin);
						pw.println(sLeader + LENGTHMAX + "=" + ilmax);
					}

					pw.println();
				} // while, enumerator has more elements
			} // if, have terminal data at all
		} // try
		catch (IOException e)
		{
			throw new STSRegistryException("saving debug information: EMV Terminal Data: " + e.toString());
		}
		finally
		{
			if (pw != null)
			{
				pw.flush();
				pw.close();
			}
		}
	}



// ----------------------------------------------------------------------------
// Persistent storage calls...
// ============================

	/**
	*	If persistence is enabled, reads the terminal tag values from the
	*	properties file named after the Terminal ID (or IFD serial number) and
	*	copies them into the matching terminal data BER-TLVs.  Otherwise fills
	*	the Unpredictable Number ('9F37') with random bytes, creating it if
	*	missing.
	*
	*	@param terminalData the terminal data
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public void readPersistentEmvTerminalData(Hashtable terminalData)
	throws STSRegistryException
	{
		String sTerminalPropertyFile = "<unknown>";
		String sTag = "<unknown>";									// Log this in the Exception so we can track ourselves.

		File fTerminalPropertyFile = null;

		Properties terminalProperties;

		FileInputStream fisTerminalPropertyFile = null;

		STSBerTlv tlv = null;
		String tid;
		String sValue;
		int end;
		long lx;


		//
		// Check the flag to see if we are allowed to load.
		//
		if (getPersistentTransactionCount())
		{
			//
			// Get the Terminal ID - the tag is '9F1C', else the IFD serial
			// number '9F1E'.
			//
			if (terminalData == null)
			{
				throw new STSRegistryException("setting EMV Terminal data: missing all Terminal data");
			}
			if (terminalData.containsKey("9F1C"))
			{
				tlv = (STSBerTlv)terminalData.get("9F1C");
			}
			else
			if (terminalData.containsKey("9F1E"))
			{
				tlv = (STSBerTlv)terminalData.get("9F1E");
			}
			else
			{
				throw new STSRegistryException("setting EMV Terminal data: missing both Terminal ID and IFD serial number");
			}

			//
			// Convert to a string, to find/confirm filename to use.
			//
			tid = new String(tlv.getValue());


			//
			// Try and load a properties file with this name.
			//
			try
			{
				sTerminalPropertyFile = sEmvDataPropertyFile + "." + tid;
				terminalProperties = new Properties();
				fTerminalPropertyFile = new File(propertyFileDirectory, sTerminalPropertyFile);
				if (!fTerminalPropertyFile.exists())
				{
					// No per-terminal file is not an error. The values from the main properties
					// stay in place.
					return;
				}
				fisTerminalPropertyFile = new FileInputStream(fTerminalPropertyFile);
				lx = 0;
				terminalProperties.load(fisTerminalPropertyFile);						// Have loaded the Properties
			} // try
			catch (FileNotFoundException fnfe)
			{
				throw new STSRegistryException(fnfe.toString());
			}
			catch (IOException ioe)
			{
				throw new STSRegistryException(ioe.toString());
			}
			finally
			{
				try
				{
					if (fisTerminalPropertyFile != null)
					{
						fisTerminalPropertyFile.close();
					}
				}
				catch (IOException ioe)
				{
					throw new STSRegistryException("Could not close: " + sTerminalPropertyFile + ": " + ioe.toString());
				}
			} // try .. catch .. finally

			//
			// Extract just the tag value hex-pairs only and put it in the
			// terminal data BER-TLV.
			//
			try
			{
				//
				// The IEnumeration is used to pull all of the properties, cycling
				// through and checking for those that belong to this section.
				//
				Enumeration enumProperties = terminalProperties.propertyNames();
				while (enumProperties.hasMoreElements())
				{
					sTag = "<unknown>";
					String key = (String)enumProperties.nextElement();
					if (key.indexOf(TERMTAG) == 0)
					{
						//
						// Only the entries with a VALUE are of interest.
						//
						if ((end = key.indexOf(VALUE, TERMTAG.length())) >= 0)
						{
							sTag = key.substring(TERMTAG.length(), end);
							// Surrounding whitespace is trimmed before the length checks.
							sValue = terminalProperties.getProperty(key).trim();						// Should come out as hex-pairs.

							if (sValue.length() == 0)
							{
								throw new STSRegistryException("setting EMV Terminal '" + tid + "' Tag '" + sTag.toUpperCase() + "': missing value");
							}

							// Only tags already present in the Terminal data are updated,
							// and the new value must have the same length.
							//
							if (terminalData.containsKey(sTag))
							{
								tlv = (STSBerTlv)terminalData.get(sTag);
								// The new value must be exactly twice the byte length in hex
								// characters. For example, a 4-byte tag needs 8 characters. The
								// bytes are then overwritten in place inside the existing value
								// array.
								if (sValue.length() != 2 * tlv.getLength())
								{
									throw new STSRegistryException("setting EMV Terminal '" + tid + "' Tag '" + sTag.toUpperCase() + "': new value length<>BER-TLV length: " + sValue.length() + "<>" + (2 * tlv.getLength()) + "");
								}
								tlv.setReadWrite();
								STSPacking.toPackedByte(tlv.getValue(), 0, sValue, 0, sValue.length());
							} // if, tag found in Terminal data...
						} // if, key name begins with 'terminal.tag.' and contains '.value'
					} // if, key name begins with 'terminal.tag'
				} // while, enumerator has more elements
			} // try
			catch (STSPackingException e)
			{
				throw new STSRegistryException("setting EMV Terminal '" + tid + "' Tag '" + sTag.toUpperCase() + "' " + e.toString());
			}
		} // if, getPersistentTransactionCount()

		//
		// Else we are not persisting the Terminal data: fill the Unpredictable
		// Number '9F37' with random bytes, creating it if missing.
		//
		else
		{
			if (terminalData == null)
			{
				throw new STSRegistryException("setting EMV Terminal data: missing all Terminal data");
			}
			// Without persistence, the Unpredictable Number gets fresh random bytes on every call.
			// If it is missing, it is created as 4 binary bytes with fixed length 4.
			if (terminalData.containsKey("9F37"))
			{
				tlv = (STSBerTlv)terminalData.get("9F37");
			}
			else
			{
				try
				{
					tlv = new STSBerTlv("9F37", 4, new byte[]{0, 0, 0, 0});
					tlv.setFormat(4);
					tlv.setLengthMin(4);
					tlv.setLengthMax(4);
					terminalData.put("9F37", tlv);				// Add this to the Terminal data...
				}
				catch (STSBerTlvException e)
				{
					throw new STSRegistryException("setting EMV Terminal data: could not create missing Unpredictable Number: " + e.toString());
				}
			}
			// The value is unlocked only while the random bytes are written, then it is locked
			// again.
			tlv.setReadWrite();
			byte[] unpredictableNumber = tlv.getValue();
			SecureRandom random = new SecureRandom();
			random.nextBytes(unpredictableNumber);
			tlv.setReadOnly();
		}
	}



	/**
	*	Writes the Unpredictable Number ('9F37') and Transaction Sequence
	*	Counter ('9F41') values, when present, to the properties file named
	*	after the Terminal ID (or IFD serial number).
	*
	*	@param terminalData the terminal data
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public void writePersistentEmvTerminalData(Hashtable terminalData)
	throws STSRegistryException
	{
		String sTerminalPropertyFile = "<unknown>";

		File fTerminalPropertyFile = null;

		PrintWriter pw = null;

		String tid;
		STSBerTlv tlv;


		// Get the Terminal ID - the tag is '9F1C', else the IFD serial
		// number '9F1E'.
		//
		tlv = null;
		if (terminalData == null)
		{
			throw new STSRegistryException("saving EMV Terminal data: missing all Terminal data");
		}
		if (terminalData.containsKey("9F1C"))
		{
			tlv = (STSBerTlv)terminalData.get("9F1C");
		}
		else
		if (terminalData.containsKey("9F1E"))
		{
			tlv = (STSBerTlv)terminalData.get("9F1E");
		}
		else
		{
			throw new STSRegistryException("saving EMV Terminal data: missing both Terminal ID and IFD serial number");
		}

		//
		// Convert to a string, to find/confirm filename to use.
		//
		tid = new String(tlv.getValue());


		//
		// Write a properties file with this name.
		//
		try
		{
			//
			// Generate File.
			//
			sTerminalPropertyFile = sEmvDataPropertyFile + "." + tid;
			// Each write replaces the whole per-terminal file, so only the tags written below
			// survive.
			pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(new File(propertyFileDirectory, sTerminalPropertyFile))));

			pw.println(sSpecificTerminalPropertyFileHeader + tid + "'");
			pw.println("# " + new java.util.Date());
			pw.println();

			//
			// Individual Terminal parametrics...
			//
			if (terminalData.containsKey("9F37"))
			{
				tlv = (STSBerTlv)terminalData.get("9F37");
				pw.println(TERMTAG + tlv.getTag() + VALUE + "=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
			}

			if (terminalData.containsKey("9F41"))
			{
				tlv = (STSBerTlv)terminalData.get("9F41");
				pw.println(TERMTAG + tlv.getTag() + VALUE + "=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
			}
		} // try
		catch (IOException e)
		{
			throw new STSRegistryException("saving persistent EMV Terminal Data: " + e.toString());
		}
		catch (NullPointerException e)
		{
			throw new STSRegistryException("saving persistent EMV Terminal Data: " + e.toString());
		}
		finally
		{
			if (pw != null)
			{
				pw.flush();
				pw.close();
			}
		}
	}


// ----------------------------------------------------------------------------
// Terminal keys...
// =================

	/**
	*	Get the Terminal keys.
	*	@return a Hashtable of STSKeys, empty if none found
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public Hashtable<String, STSKey> getEmvTerminalKeys()
	throws STSRegistryException
	{
		//
		// Variables...
		// ============
		String sRidKeyIndex = "<unknown>";

		String sKeyValue;
		String sChecksum;
		String sAlgorithm;
		String sExponent;
		String sKeyLength;
		String sName;

		int modulusEnd;

		Hashtable<String, STSKey> terminalKeys;


		// If the EMV Data Properties are null, then throw an exception.
		//
		if (emvDataProperties == null)
		{
			throw new STSRegistryException("there are no EMV properties set");
		}


		//
		// Now iterate and find the key indices.  Unlike the Terminal data,
		// we use the actual RID Key Indices for these, from the Terminal
		// Properties Section...
		//
		terminalKeys = new Hashtable<>();
		try
		{
			Enumeration enumProperties = emvDataProperties.propertyNames();
			while (enumProperties.hasMoreElements())
			{
				sRidKeyIndex = "<unknown>";
				String key = (String)enumProperties.nextElement();
				// A '.modulus' key builds a full key. A '.revoked' key for the same index takes
				// precedence over it, whatever the enumeration order, although both use the same
				// table key.
				if (key.indexOf(TERMKEY) == 0)
				{
					//
					// We are interested in all the bits and pieces now to build an STSKey; first
					// have to we have a MODULUS?
					//
					if ((modulusEnd = key.indexOf(MODULUS, TERMKEY.length())) >= 0)
					{
						sRidKeyIndex = key.substring(TERMKEY.length(), modulusEnd);
						sKeyValue = getProperty(key, emvDataProperties);
						if (sKeyValue == null)
						{
							throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "': missing modulus value");
						}

						byte[] bKeyValue = new byte[(sKeyValue.length() + 1) / 2];
						STSPacking.toPackedByte(bKeyValue, 0, sKeyValue, 0, sKeyValue.length());


						//
						// Got a modulus, now the name (optional) and the length...
						//
						sName = getProperty(TERMKEY + sRidKeyIndex + NAME, emvDataProperties);
						if (sName == null)
						{
							sName = "<unknown>";
						}

						sKeyLength = getProperty(TERMKEY + sRidKeyIndex + MODULUSLENGTH, emvDataProperties);
						if (sKeyLength == null)
						{
							throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "': missing modulus length");
						}
						// A non-numeric length, exponent or algorithm throws
						// NumberFormatException, which is caught below and reported with the key
						// index.
						int iKeyLength = (Integer.valueOf(sKeyLength)).intValue();


						//
						// Got a length, now get the exponent...
						//
						sExponent = getProperty(TERMKEY + sRidKeyIndex + EXPONENT, emvDataProperties);
						if (sExponent == null)
						{
							throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "': missing exponent value");
						}
						int iExponent = (Integer.valueOf(sExponent)).intValue();


						//
						// Got an exponent, now get the Algorithm...
						//
						sAlgorithm = getProperty(TERMKEY + sRidKeyIndex + ALGORITHM, emvDataProperties);
						if (sAlgorithm == null)
						{
							throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "': missing algorithm indicator");
						}
						int iAlgorithm = (Integer.valueOf(sAlgorithm)).intValue();


						//
						// Got an algorithm, now the checksum...
						//
						sChecksum = getProperty(TERMKEY + sRidKeyIndex + CHECKSUM, emvDataProperties);
						if (sChecksum == null)
						{
							throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "': missing checksum");
						}

						byte[] bChecksum = new byte[(sChecksum.length() + 1)/2];
						STSPacking.toPackedByte(bChecksum, 0, sChecksum, 0, sChecksum.length());


						//
						// Got a checksum, now to build!
						//
						sRidKeyIndex = sRidKeyIndex.toUpperCase();
						STSKey key1 = new STSKey(sRidKeyIndex, sName, iKeyLength, bKeyValue, iExponent, iAlgorithm, bChecksum);


						//
						// Verify the modulus against its checksum.
						//
						checkModulusIntegrity(key1);


						//
						// Save the key.
						//
						STSKey existing = terminalKeys.get(sRidKeyIndex);
						if (existing == null || existing.getModulus() != null)
						{
							terminalKeys.put(sRidKeyIndex, key1);
						}
					} // if, key name contains ".modulus"
					else
					{
						//
						// Allow RID Key Indices to be revoked...
						//
						if ((modulusEnd = key.indexOf(REVOKED, TERMKEY.length())) >= 0)
						{
							sRidKeyIndex = key.substring(TERMKEY.length(), modulusEnd);

							//
							// Get the "revoked" status.
							//
							String sRevokedStatus = getProperty(key, emvDataProperties);
							if (sRevokedStatus == null)
							{
								throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "': missing revoked status");
							}

							//
							// If revoked is set to "yes" then add the revocation to the registry.
							//
							if (sRevokedStatus.charAt(0) == 'y')
							{
								sRidKeyIndex = sRidKeyIndex.toUpperCase();
								// A revoked index is stored as a key without a modulus. The dump
								// code relies on this to tell the two kinds apart.
								STSKey key2 = new STSKey(sRidKeyIndex);
								terminalKeys.put(sRidKeyIndex, key2);
							}
						}
					}
				}
			} // while, enumerator has more elements
		} // try
		catch (STSPackingException e)
		{
			throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "' " + e.toString());
		}
		catch (STSKeyException e)
		{
			throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "' " + e.toString());
		}
		catch (NumberFormatException e)
		{
			throw new STSRegistryException("building EMV key data for index '" + sRidKeyIndex.toUpperCase() + "' " + e.toString());
		}

		return terminalKeys;
	}



	/**
	*	Dump the EMV Key data for debugging.
	*	@param terminalKeys the keys
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public void dumpEmvKeyData(Hashtable terminalKeys)
	throws STSRegistryException {
		String sLeader;

		STSKey key;

		PrintWriter pw = null;

		try
		{
			File fEmvKeyDataFile = new File(propertyFileDirectory, sEmvTerminalKeyDebug);
			if (fEmvKeyDataFile == null)
			{
				throw new STSRegistryException("cannot create file: " + sEmvTerminalKeyDebug);
			}
			pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fEmvKeyDataFile)));

			pw.println(sEmvKeyDataFileHeader);
			pw.println("# " + new java.util.Date());
			pw.println();

			if (terminalKeys != null)
			{
				//
				// Start with all the valid RID Key Indices found...
				//
				Enumeration enumTerminalKeys = terminalKeys.elements();
				while (enumTerminalKeys.hasMoreElements())
				{
					key = (STSKey)enumTerminalKeys.nextElement();
					// Keys with a modulus are listed first and the revoked keys afterwards, so the
					// table is walked twice.
					if (key.getModulus() != null)
					{
						sLeader = TERMKEY + key.getRIDKeyIndex();

						pw.println("# RID Key Index '" + key.getRIDKeyIndex() + "'...");
						pw.println(sLeader + NAME + "=" + key.getName());
						pw.println(sLeader + MODULUS + "=" + STSPacking.fromPackedByte(key.getModulus(), 0, key.getModulusLength()));
						pw.println(sLeader + MODULUSLENGTH + "=" + key.getModulusLength());
						pw.println(sLeader + EXPONENT + "=" + key.getExponent());
						pw.println(sLeader + ALGORITHM + "=" + key.getAlgorithm());
						pw.println(sLeader + CHECKSUM + "=" + STSPacking.fromPackedByte(key.getChecksum(), 0, key.getChecksum().length));
						pw.println();
					} // if, RID Key Index has a modulus, i.e. not revoked
				} // while, enumerator has more elements

				//
				// Same as previous, except now for the revoked RID Key Indices...
				//
				pw.println("# Revoked RID Key Index Certificates...");
				enumTerminalKeys = terminalKeys.elements();
				while (enumTerminalKeys.hasMoreElements())
				{
					key = (STSKey)enumTerminalKeys.nextElement();
					if (key.getModulus() == null)
					{
						pw.println(TERMKEY + key.getRIDKeyIndex() + REVOKED + "=" + YES);
					}
				} // while, enumerator has more elements
				pw.println();
			} // if, have terminal keys at all
		} // try
		catch (IOException e)
		{
			throw new STSRegistryException("saving debug information: EMV Key Data: " + e.toString());
		}
		finally
		{
			if (pw != null)
			{
				pw.flush();
				pw.close();
			}
		}
	} // dumpEmvKeyData()



	/**
	*	Dump the ICC data format for debugging.
	*	@param iccDataFormat the ICC data format
	*	@param initalCall true to dump the format definitions, or false to dump the values
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	public void dumpIccDataFormat(Hashtable iccDataFormat, boolean initalCall)
	throws STSRegistryException {
		STSBerTlv tlv;

		byte[] bTemplate;
		String sLeader;

		int ilmin;
		int ilmax;

		PrintWriter pw = null;

		try
		{
			File fEmvIccDataFormatFile = new File(propertyFileDirectory, sEmvIccDataFormatDebug);
			if (fEmvIccDataFormatFile == null)
			{
				throw new STSRegistryException("cannot create file: " + sEmvIccDataFormatDebug);
			}
			pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(fEmvIccDataFormatFile)));

			pw.println(sEmvIccDataFormatFileHeader);
			pw.println("# " + new java.util.Date());
			pw.println();

			if (iccDataFormat != null)
			{
				Enumeration enumIccDataFormat = iccDataFormat.elements();
				while (enumIccDataFormat.hasMoreElements())
				{
					tlv = (STSBerTlv)enumIccDataFormat.nextElement();

					sLeader = ICCTAG + tlv.getTag();

					pw.println("# Tag '" + tlv.getTag() + "'...");
					pw.println(sLeader + NAME + "=" + tlv.getName());
					ilmin = tlv.getLengthMin();
					ilmax = tlv.getLengthMax();
					if (ilmin >= 0 && ilmax >= 0)
					{
						pw.println(sLeader + LENGTHMIN + "=" + ilmin);
						pw.println(sLeader + LENGTHMAX + "=" + ilmax);
					}
					switch (tlv.getFormat())
					{
					case 1:
						pw.println(sLeader + FORMAT + "=" + ALPHA);
						break;
					case 2:
						pw.println(sLeader + FORMAT + "=" + ALPHANUMERIC);
						break;
					case 3:
						pw.println(sLeader + FORMAT + "=" + ALPHANUMERICSPECIAL);
						break;
					case 4:
						pw.println(sLeader + FORMAT + "=" + BINARY);
						break;
					case 5:
						pw.println(sLeader + FORMAT + "=" + COMPRESSEDNUMERIC);
						break;
					case 6:
						pw.println(sLeader + FORMAT + "=" + NUMERIC);
						break;
					case 7:
						pw.println(sLeader + FORMAT + "=" + VARIABLE);
						break;
					default:
						break;
					}

					bTemplate = tlv.getValue();
					// On the first call the format definitions are written; on later calls the
					// current values are written.
					if (initalCall)
					{
						// Only dump the TEMPLATE if not zero-length.
						//
						if (bTemplate.length != 0)
						{
							pw.println(sLeader + TEMPLATE + "=" + STSPacking.fromPackedByte(bTemplate, 0, bTemplate.length));
						}
						// The exclude-from-DOL flag on a format entry comes from an 'include'
						// application-selection value, so it is written back as 'include'.
						if (tlv.isExcludefromDol())
						{
							pw.println(sLeader + APPLICATIONSELECTION + "=" + INCLUDE);
						}
						// On format entries the format-OK flag holds the non-critical setting.
						if (tlv.isFormatOK())
						{
							pw.println(sLeader + NONCRITICAL + "=" + YES);
						}
					}
					else
					{
						pw.println(sLeader + VALUE + "=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
					}
					pw.println();
				} // while, enumerator has more elements
				pw.println();
			} // if, have ICC Data Format data at all
		} // try
		catch (IOException e)
		{
			throw new STSRegistryException("saving debug information: EMV Icc Data Format: " + e.toString());
		}
		finally
		{
			if (pw != null)
			{
				pw.flush();
				pw.close();
			}
		}
	} // dumpIccDataFormat()



// ============================================================================
// ICC Data Format checksum...
// ============================================================================

	//
	// ------------------------------- validate the ICC Data Format checksum
	//
	protected boolean isICCDataFormatChecksumValid(Hashtable iccDataFormat, String checksum)
	{

		if (iccDataFormat == null)
			return false;
		StringBuffer sb = new StringBuffer();
		Enumeration enumIccDataFormat = iccDataFormat.elements();
		IccDataChecksum[] iccDataChecksumTag = new IccDataChecksum[iccDataFormat.size()];

		int counter = 0;
		try
			{
				while (enumIccDataFormat.hasMoreElements())
				{
					iccDataChecksumTag[counter] = new IccDataChecksum();
					iccDataChecksumTag[counter].tag = (STSBerTlv)enumIccDataFormat.nextElement();
					// The hex tag text is parsed as a number only to give a stable sort key. For
					// example, "9F37" becomes 0x9F37 = 40759. A tag that is not valid hex makes
					// the check fail, which also fails open().
					iccDataChecksumTag[counter].tagOrder = Integer.parseInt(iccDataChecksumTag[counter].tag.getTag(),16);
					counter++;
				}
			}
			catch(Exception e){
				System.out.println("EMV ICC Data properties parsing error :" + e.getMessage());
				return false;
			}
		// Sort by the tagOrder field to ensure that the same order
		// will be followed to generate the checksum field value.
		bubbleSort(iccDataChecksumTag,iccDataChecksumTag.length);

		// Every tag contributes its tag, min and max length, format code, hex template and
		// non-critical flag, in this order. Changing any field or the order changes the expected
		// checksum in the format file.
		for (int i = 0; i < iccDataChecksumTag.length; i++)
		{
			STSBerTlv tlv = iccDataChecksumTag[i].tag;
			sb.append(tlv.getTag());
			sb.append(tlv.getLengthMin());
			sb.append(tlv.getLengthMax());
			sb.append(tlv.getFormat());
			sb.append(STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
			sb.append(tlv.isFormatOK());
		}
		byte[] calculated ;
		byte[] fromFile ;
		try {
			// The bytes come from the platform default charset, and the bit length is 8 times the
			// character count. The concatenated text is expected to stay single-byte so that these
			// two agree.
			calculated = STSDa.getHash(sb.toString().getBytes(), 8 * sb.length());
			// The stored checksum is hex text. An odd-length string packs into (length + 1) / 2
			// bytes.
			fromFile = new byte[(checksum.length() + 1) / 2];
			STSPacking.toPackedByte(fromFile, 0, checksum, 0, checksum.length());
		}
		catch (STSPackingException e)
		{
			System.out.println("EMV ICC Data checksum problem: " + e.toString());
			return false;
		}
		catch (STSDaException e)
		{
			System.out.println("EMV ICC Data checksum problem: " + e.toString());
			return false;
		}
		// A checksum of the wrong length fails before the byte comparison. Every failure path
		// returns false instead of throwing, and the caller turns false into an exception.
		if (calculated.length != fromFile.length)
		{
			System.out.println("EMV ICC Data checksum problem: checksum length from file <> calculated checksum length: " + fromFile.length + "<>" + calculated.length);
			return false;
		}

		// -------------------------------------------------------------------------
		// Compare byte by byte.
		//
		for (int ix = 0; ix < calculated.length; ix++)
		{
			if (calculated[ix] != fromFile[ix])
			{
				System.out.println("EMV ICC Data checksum (from  file)=" + STSPacking.fromPackedByte(fromFile, 0, fromFile.length));
				System.out.println("EMV ICC Data checksum (calculated)=" + STSPacking.fromPackedByte(calculated, 0, calculated.length));
				return false;
			}
		}

		return true;
	}


	/**
	 * Pairs a format BER-TLV with its numeric tag value, used only for sorting before the checksum
	 * is built.
	 */
	class IccDataChecksum
	{
		private int tagOrder;
		private STSBerTlv tag;
	}


	/**
	 * Method bubbleSort
	 *
	 * Bubble sort, which forces the sorted tags to follow the same ordering as in the generation checksum phase
	 *
	 * @param tags the tags to sort by tagOrder
	 * @param array_size the number of tags
     */
	private void bubbleSort(IccDataChecksum[] tags, int array_size)
	{
		int i, j;
		IccDataChecksum temp = new IccDataChecksum();

		// This is an ascending bubble sort on tagOrder. Each outer pass moves the largest
		// remaining order to position i. A size of 0 or 1 does no swaps.
		for (i = (array_size - 1); i >= 0; i--)
		{
			for (j = 1; j <= i; j++) {
				if (tags[j-1].tagOrder > tags[j].tagOrder)
				{
					//swap the elements!
					temp = tags[j-1];
					tags[j-1] = tags[j];
					tags[j] = temp;
				}
			}
		}

	}


	// Checks an ICC BER-TLV against the ICC data format (template, length and
	// character format) and copies the format data into it.  Returns false for
	// unknown or empty tags and for failed checks on non-critical tags; failed
	// checks on other tags throw.
	//
	public boolean checkEmv311BerTlv(STSBerTlv tlv, String templateTag, boolean isApSel)
	throws STSRegistryException
	{
		STSBerTlv format;
		String sTag;
		int ilmin;
		int ilmax;
		byte[] template;
		byte[] templateFormat;
		byte[] value;


		// Must be non-constructed tag, even if DOL additions...
		//
		if (tlv.getLength() == 0 && !tlv.isConstructed())
		{
			return false;
		}


		//
		// Have we been checked already?
		//
		if (tlv.isFormatOK())
		{
			return true;
		}


		//
		// Get the tag and look up its format.
		//
		sTag = tlv.getTag();
		format = (STSBerTlv)iccDataFormat.get(sTag);


		//
		// Any data NOT found in the ICC data format is rejected.
		//
		if (format == null)
		{
			// Tags missing from the ICC data format return false, whether they are critical or
			// not.
			return false;
		}


		//
		// Update the copy with data from the file...
		//
		tlv.setFormat(format.getFormat());
		tlv.setName(format.getName());
		tlv.setLengthMin(format.getLengthMin());
		tlv.setLengthMax(format.getLengthMax());


		//
		// Check that the template tag is one of the permitted templates.
		//
		if (templateTag != null && templateTag.length() > 0)
		{
			// The template tag is hex text packed into bytes. For example, "70" gives one byte and
			// "BF0C" gives two.
			template = new byte[(templateTag.length() + 1) / 2];
			try
			{
				STSPacking.toPackedByte(template, 0, templateTag, 0, templateTag.length());
			}
			catch (STSPackingException e)
			{
				throw new STSRegistryException("ICC data tag: '" + sTag + "' template error: " + e.toString(), true);
			}
			// The format entry's value holds the permitted template tags, packed back to back. An
			// empty list lets any template pass.
			templateFormat = format.getValue();					// The templates (tag vector) in the format file...

			if (templateFormat.length != 0)
			{
				int ix;

				for (ix = 0; ix < templateFormat.length; ix++)
				{
					//
					// Multi-tag or single-tag check.
					//
					if ((templateFormat[ix] & 0x1f) == 0x1f)
					{
						if (template[0] == templateFormat[ix] && template.length > 1 && template[1] == templateFormat[ix+1])
						{
							break;
						}
						ix++;
					}
					else
					{
						if (template[0] == templateFormat[ix])
						{
							break;
						}
					}
				} // for, looking in the matching tag vector

				// The loop ran to the end without a break, so no permitted template matched.
				if (ix >= templateFormat.length)
				{
					//
					// Not found - invalid template.
					//
					if (format.isFormatOK())
					{
						return false;
					}
					throw new STSRegistryException("ICC data tag: '" + sTag + "' found in template: " + STSPacking.fromPackedByteSpaced(template, 0, template.length) + " permitted templates: " + STSPacking.fromPackedByteSpaced(templateFormat, 0, templateFormat.length), false);
				}
			} // if, have constructed template data
		} // if, coming from a constructed tag


		//
		// If there is a length value to compare then compare it.
		//
		ilmin = format.getLengthMin();
		ilmax = format.getLengthMax();
		// A negative min or max means there is no length limit for this tag.
		if (ilmin >= 0 && ilmax >= 0)
		{
			// Tag '5F54' must be exactly the minimum or the maximum length.
			//
			if (sTag.compareTo("5F54") == 0 && (tlv.getLength() != ilmin && tlv.getLength() != ilmax))
			{
				// Not found - invalid length.
				//
				if (format.isFormatOK())
				{
					return false;
				}

				throw new STSRegistryException("ICC data tag: '" + sTag + "' not equal to permitted length: " + tlv.getLength() + "<>" + ilmin + "|" + ilmax, false);
			}
			// else CHECK THE LENGTH NORMALLY...
			else
			{
				//
				// Check for upper length.
				//
				if (tlv.getLength() > ilmax)
				{
					// Not found - invalid length.
					//
					if (format.isFormatOK())
					{
						return false;
					}

					throw new STSRegistryException("ICC data tag: '" + tlv.getTag() + "' exceeds permitted length: " + tlv.getLength() + ">" + ilmax, false);
				}

				//
				// Check for under length.
				//
				if (tlv.getLength() < ilmin)
				{
					// Not found - invalid length.
					//
					if (format.isFormatOK())
					{
						return false;
					}

					throw new STSRegistryException("ICC data tag: '" + tlv.getTag() + "' less than permitted minimum: " + tlv.getLength() + "<" + ilmin, false);
				}
			} // if, not '5F54'
		} // if, have a length value to compare


		// Matched length range - now look deeper into the format...
		//
		value = tlv.getValue();
		// The numbers in this switch are the format codes set when the properties are read: 2 an,
		// 3 ans, 4 b, 5 cn, 6 n, 7 var. Binary and variable have no content check.
		switch(format.getFormat())
		{

		case 2:		// alphanumeric
			// '5F2D' must be alphabetic only.
			//
			if (sTag.compareTo("5F2D") == 0)
			{
				int ix;
				for (ix = 0; ix < value.length; ix++)
				{
					if (!((value[ix] >= (byte)'a' && value[ix] <= (byte)'z') || (value[ix] >= (byte)'A' && value[ix] <= (byte)'Z')))
					{
						// Not found - invalid alphabetic.
						//
						if (format.isFormatOK())
						{
							return false;
						}

						throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-alphabetic character '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, false);
					}
				} // for, checking all bytes for alpha
			} // if, '5F2D'

			// Alphanumeric, optionally padded with hexadecimal zeros.
			else
			{
				int ix;
				for (ix = 0; ix < value.length; ix++)
				{
					// The first zero byte ends the text. Everything after it must be zero padding.
					if (value[ix] == 0x00)
					{
						break;
					}

					if (!((value[ix] >= (byte)'a' && value[ix] <= (byte)'z') || (value[ix] >= (byte)'A' && value[ix] <= (byte)'Z') || (value[ix] >= (byte)'0' && value[ix] <= (byte)'9')))
					{
						// Not found - invalid alphanumeric.
						//
						if (format.isFormatOK())
						{
							return false;
						}

						throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-alphanumeric character '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, true);
					}
				} // for, checking all bytes for alphanumeric

				// ix++ skips the zero that ended the loop above. If no zero was found, ix is
				// already past the end and this loop does nothing.
				for (ix++; ix < value.length; ix++)
				{
					if (value[ix] != 0x00)
					{
						// Not found - invalid padding...
						//
						if (format.isFormatOK())
						{
							return false;
						}

						throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-hexadecimal zero in the (an) padding '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, false);
					}
				}
			} // if, everything other than '5F2D', i.e. "Normal" an
			break;

		case 3:		// alphanumeric special
			// '50' and '9F12': replace non-printable characters with spaces.
			//
			if (sTag.compareTo("50") == 0 || sTag.compareTo("9F12") == 0)
			{
				for (int ix = 0; ix < value.length; ix++)
				{
					// Bytes are signed, so values of 0x80 and above are negative and also fail the
					// 0x20 test, which means they are replaced too.
					if (value[ix] < 0x20 || value[ix] > 0x7e)
					{
						// Fix character.
						//
						tlv.setReadWrite();
						tlv.getValue()[ix] = 0x20;
						tlv.setReadOnly();
					}
				}
			}

			//
			// Printable characters, optionally padded with hexadecimal zeros.
			//
			else
			{
				int ix;
				for (ix = 0; ix < value.length; ix++)
				{
					if (value[ix] == 0x00)
					{
						break;
					}
					if (!(value[ix] >= 0x20 && value[ix] <= 0x7e))
					{
						// Not found - invalid alphanumeric special.
						//
						if (format.isFormatOK())
						{
							return false;
						}

						throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-alphanumeric special character '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, true);
					}
				}
				for (ix++; ix < value.length; ix++)
				{
					if (value[ix] != 0x00)
					{
						// Not found - invalid padding...
						//
						if (format.isFormatOK())
						{
							return false;
						}
						throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-hexadecimal zero in the (ans) padding '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, false);
					}
				}
			} // if, everything other than '50' and '9F12', i.e. "Normal" ans
			break;

		case 6:		// numeric
			// '9F11' must be numeric and in the range 1-10.
			//
			if (sTag.compareTo("9F11") == 0)
			{
				for (int ix = 0; ix < value.length; ix++)
				{
					// Each nibble must be a decimal digit. For example, 0x09 passes, while 0x0A
					// and 0xA0 fail.
					if (!((value[ix] & 0x0f) < 0x0a && (value[ix] & 0xf0) < 0xa0))
					{
						// Not found - invalid numeric.
						//
						if (format.isFormatOK())
						{
							return false;
						}
						throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-numeric digit '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, true);
					}
				}
				// '9F11' must also have a value from 1 to 10. A value that cannot be converted
				// follows the same critical or non-critical rule as the other checks.
				long icti = 0;
				try {
					icti = tlv.getValueAsLong();
				}
				catch (Exception e) {
					if (format.isFormatOK())
					{
						return false;
					} else {
						throw new STSRegistryException("ICC data tag: '" + sTag + "' conversion to integer: " + e.toString(), false);
					}
				}

				if (icti < (long) 1 || icti > (long) 10) {
					if (format.isFormatOK())
					{
						return false;
					} else {
						throw new STSRegistryException("ICC data tag: '" + sTag + "' value out of range 1-10", false);
					}
				}
			}

			//
			// Normal.
			//
			else
			{
				for (int ix = 0; ix < value.length; ix++)
				{
					if (!((value[ix] & 0x0f) < 0x0a && (value[ix] & 0xf0) < 0xa0))
					{
						// Not found - invalid numeric.
						//
						if (format.isFormatOK())
						{
							return false;
						}
						throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-numeric digit '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, true);
					}
				}
			} // if, everything other than '9F11', i.e. "Normal" numeric
			break;

		case 5:		// compressed numeric
		{
			//	Compressed Numeric - digits, then padded with hexadecimal 'F'.
			//
			int ix;
			for (ix = 0; ix < value.length; ix++)
			{
				// In compressed numeric, a high nibble of F means the padding starts at this byte.
				// A low nibble of F means this byte holds the last digit and the padding starts at
				// the next byte. For example, 12 3F FF passes, while 12 3F 12 fails in the padding
				// check.
				if ((value[ix] & 0xf0) == 0xf0)
				{
					break;
				}
				if ((value[ix] & 0x0f) == 0x0f)
				{
					ix++;
					break;
				}
				if ((value[ix] & 0x0f) >= 0x0a)
				{
					if (format.isFormatOK())
					{
						return false;
					}

					throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-compressed numeric digit '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, true);
				}
				if ((value[ix] & 0xf0) >= 0xa0)
				{
					if (format.isFormatOK())
					{
						return false;
					}

					throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-compressed numeric digit '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, true);
				}
			}
			// Every byte from the padding start to the end must be FF.
			for (; ix < value.length; ix++)
			{
				if (value[ix] != (byte)0xff)
				{
					if (format.isFormatOK())
					{
						return false;
					}
					throw new STSRegistryException("ICC data tag: '" + sTag + "' contains non-hexadecimal 'F' in the padding '" + STSPacking.fromPackedByte(value, ix, 1) + "' at position " + ix, false);
				}
			}
			break;
		}

		default:
			break;
		} // switch, tag format


		//
		// If still no errors at this point then the character contents of
		// the tags was successfully checked for its ICC spec and validity,
		// so we can say that we have validated the format:
		//
		tlv.setFormatOK(true);

		//
		// All is OK to this point
		//
		return true;
	} // checkEmv311BerTlv()



	/**
	*	Retrieve the BER-TLV of a tag for a Data Set Identifier.  The tag
	*	qualified by the Data Set Identifier is tried first, then the plain tag.
	*
	*	@param data the BER-TLV data
	*	@param tag the tag
	*	@param dSId the dSId
	*
	*	@return the BERTLV
	*/
	public static STSBerTlv getBerTlv(Hashtable data, String tag, String dSId)
	{
		STSBerTlv tlv;

		// The Data Set entry, keyed as tag plus "." plus the Data Set Identifier, takes
		// precedence. If it is absent, the plain tag is returned, and null if neither exists.
		tlv = (STSBerTlv)data.get(tag + "." + dSId);
		if (tlv == null)
			tlv = (STSBerTlv)data.get(tag);

		return tlv;
	}



	/**
	*	Retrieve the BER-TLV of a tag.
	*/
	public static STSBerTlv getBerTlv(Hashtable data, String tag)
	{
		STSBerTlv tlv;

		tlv = (STSBerTlv)data.get(tag);

		return tlv;
	}



// ----------------------------------------------------------------------------
// Local Methods...
// =================


	/**
	*	Checks the integrity of a key: the hash over the RID key index, the
	*	modulus and the exponent must match the checksum from the file.
	*	@param key the key
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	private void checkModulusIntegrity(STSKey key)
	throws STSRegistryException
	{
		byte[] input;
		byte[] calculated;
		byte[] fromFile;				// Checksum as we get it off the disk in a file.


		try
		{
			//
			// Build the checksum input.
			//
			switch (key.getExponent())
			{
			// The checksum input is 6 index bytes, then the modulus, then the exponent bytes. For
			// a 128-byte modulus with exponent 3, the buffer is 6 + 128 + 1 = 135 bytes and its
			// last byte is 0x03.
			case 2:
				input = new byte [key.getModulus().length + 7];
				input[input.length - 1] = EXP2[0];
				break;
			case 3:
				input = new byte [key.getModulus().length + 7];
				input[input.length - 1] = EXP3[0];
				break;
			// Exponent 65537 takes three bytes (01 00 01), so the buffer is the modulus length
			// plus 9. For a 128-byte modulus that is 6 + 128 + 3 = 137 bytes.
			case 65537:
				input = new byte [key.getModulus().length + 9];
				input[input.length - 3] = EXP65537[0];
				input[input.length - 2] = EXP65537[1];
				input[input.length - 1] = EXP65537[2];
				break;
			// Any other exponent adds no exponent bytes, so only the index and the modulus are
			// hashed.
			default:
				input = new byte [key.getModulus().length + 6];
				break;
			}
			try
			{
				// The first 12 hex characters of the RID key index are packed into the first 6
				// bytes of the input, and the modulus follows from offset 6. An index string
				// shorter than 12 characters makes the packing fail, which is reported here as a
				// registry error.
				STSPacking.toPackedByte(input, 0, key.getRIDKeyIndex(), 0, 12);
			}
			catch (STSPackingException e)
			{
				throw new STSRegistryException(key.getName() + ": building checksum input: " + e.toString());
			}
			// The modulus is copied after packing the index, so it always sits in bytes 6 onwards
			// and never overlaps the 6 index bytes.
			System.arraycopy(key.getModulus(), 0, input, 6, key.getModulus().length);

			key.getKey();

			// The hash length is given in bits. For 135 bytes that is 8 * 135 = 1080 bits.
			calculated = STSDa.getHash(input, 8 * input.length);
			fromFile = key.getChecksum();
			// A length difference is reported separately, so the byte loop below never indexes
			// past the end of the shorter array.
			if (calculated.length != fromFile.length)
			{
				throw new STSRegistryException(key.getName() + ": checksum length from file <> calculated checksum length: " + fromFile.length + "<>" + calculated.length);
			}

			// -------------------------------------------------------------------------
			// Compare byte by byte.
			//
			for (int ix = 0; ix < calculated.length; ix++)
			{
				// The first differing byte prints both values to the console and fails the whole
				// key load. No partial key table is returned.
				if (calculated[ix] != fromFile[ix])
				{
					System.out.println(key.getName() + " has a checksum problem...");
					System.out.println("Checksum (from  file)=" + STSPacking.fromPackedByte(fromFile, 0, fromFile.length));
					System.out.println("Checksum (calculated)=" + STSPacking.fromPackedByte(calculated, 0, calculated.length));
					throw new STSRegistryException(key.getName() + ": bad checksum: refer to console for details");
				}
			}
		}
		// -------------------------------------------------------------------------
		// Catch this so that we can distinguish between a DA problem and something
		// going pear-shaped in the registry loading.
		//
		catch (STSDaException e)
		{
			throw new STSRegistryException("checkModulusIntegrity(): " + e.toString());
		}
	} // checkModulusIntegrity()



// ============================================================================
//
// PROPERTIES LOADING
//
// ============================================================================


	/*
	*	This opens a FileInputStream for the EMV Data Property file and loads it
	*	into a Properties structure.
	*
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	private void loadEmvDataProperties()
	throws STSRegistryException
	{
		File fEmvDataPropertyFile = null;

		FileInputStream fisEmvDataPropertyFile = null;


		//
		// Try and load a Properties file - we should not programmatically modify
		// this Properties object afterwards.
		//
		Properties loaded = new Properties();
		try
		{
			//
			// Open the file, in the property file directory if one is set.
			//
			String newName = getEmvFile1();
			// A configured name replaces the static default, so it also applies to later instances
			// and to the per-terminal file names.
			if (newName != null) {
				sEmvDataPropertyFile = newName;
			}
			// An empty directory means the file is resolved relative to the working directory.
			if (propertyFileDirectory.length() == 0)
			{
				fEmvDataPropertyFile = new File(sEmvDataPropertyFile);
			}
			else
			{
				fEmvDataPropertyFile = new File(propertyFileDirectory, sEmvDataPropertyFile);
			}
			fisEmvDataPropertyFile = new FileInputStream(fEmvDataPropertyFile);

			long lx = 0;
			loaded.load(fisEmvDataPropertyFile);
		}
		catch (FileNotFoundException fnfe)
		{
			throw new STSRegistryException(fnfe.toString());
		}
		catch (IOException ioe)
		{
			throw new STSRegistryException(ioe.toString());
		}
		finally
		{
			try
			{
				if (fisEmvDataPropertyFile != null)
				{
					fisEmvDataPropertyFile.close();
				}
			}
			catch (IOException ioe)
			{
				throw new STSRegistryException("Could not close: " + sEmvDataPropertyFile + ": " + ioe.toString());
			}
		}
		// Kept only once loaded whole, so a failed load is tried again at the next open().
		emvDataProperties = loaded;
	}



	/*
	*	This function does nothing.
	*/
	private void doEmvDataProperties(Properties emvDataProperties)
	{
	}



	/*
	*	This opens a FileInputStream for the EMV Format Properties file and loads
	*	it into a Properties structure.
	*
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	private void loadEmvFormatProperties()
	throws STSRegistryException
	{
		File fEmvFormatPropertyFile = null;

		FileInputStream fisEmvFormatPropertyFile = null;


		//
		// Try and load a Properties file - we should not programmatically modify
		// this Properties object afterwards.
		//
		Properties loaded = new Properties();
		try
		{
			//
			// Open the file, in the property file directory if one is set.
			//
			String newName = getEmvFile2();
			// A configured name replaces the static default for the format file.
			if (newName != null) {
				sEmvFormatPropertyFile = newName;
			}
			if (propertyFileDirectory.length() == 0)
			{
				fEmvFormatPropertyFile = new File(sEmvFormatPropertyFile);
			}
			else
			{
				fEmvFormatPropertyFile = new File(propertyFileDirectory, sEmvFormatPropertyFile);
			}
			fisEmvFormatPropertyFile = new FileInputStream(fEmvFormatPropertyFile);

			long lx = 0;
			loaded.load(fisEmvFormatPropertyFile);
		}
		catch (FileNotFoundException fnfe)
		{
			throw new STSRegistryException(fnfe.toString());
		}
		catch (IOException ioe)
		{
			throw new STSRegistryException(ioe.toString());
		}
		finally
		{
			try
			{
				if (fisEmvFormatPropertyFile != null)
				{
					fisEmvFormatPropertyFile.close();
				}
			}
			catch (IOException ioe)
			{
				throw new STSRegistryException("Could not close: " + sEmvFormatPropertyFile + ": " + ioe.toString());
			}
		}
		// Kept only once loaded whole, so a failed load is tried again at the next open().
		emvFormatProperties = loaded;
	}



	/*
	*	This function performs the conversion of ICC Properties information into
	*	STSBerTlv format.
	*	@param sourceProperties the properties
	*	@throws STSRegistryException if the data cannot be retrieved
	*/
	private void doEmvFormatProperties(Properties sourceProperties)
	throws STSRegistryException {
		//
		// Variables...
		// ============
		String sFormat;
		String sTag;

		String sChecksum;

		//
		// Initialise the ICC Format Table...
		//
		iccDataFormat = new Hashtable();

		sTag = "<unknown>";
		try
		{
			Enumeration enumProperties = sourceProperties.propertyNames();
			while (enumProperties.hasMoreElements())
			{
				sTag = "<unknown>";
				String key = (String)enumProperties.nextElement();
				if (key.indexOf(ICCTAG) == 0)
				{
					//
					// We are interested in all the bits and pieces now to build a TLV; first
					// have to we have a NAME?
					// The TEMPLATE, if it exists, is the template tags pushed into the "value".
					//
					int tagEnd;
					if ((tagEnd = key.indexOf(NAME, ICCTAG.length())) >= 0)
					{
						sTag = key.substring(ICCTAG.length(), tagEnd);

						// If there are template data then this will return
						// the template data, otherwise zero-length array.
						//
						String sTemplate = getProperty(ICCTAG + sTag + TEMPLATE, sourceProperties);
						// With no template, the value is an empty array, which lets the entry sit
						// in any template.
						byte[] bTemplate = new byte[0];
						if (sTemplate != null)
						{
							bTemplate = new byte[(sTemplate.length() + 1) / 2];
							STSPacking.toPackedByte(bTemplate, 0, sTemplate, 0, sTemplate.length());
						}

						// The BER-TLV value here holds the packed list of permitted templates, not
						// data.
						STSBerTlv tlv1 = new STSBerTlv(sTag.toUpperCase(), bTemplate.length, bTemplate);


						//
						// Update the TLV with the other properties.
						//
						String sTagName = getProperty(key, sourceProperties);
						if (sTagName == null)
						{
							sTagName = "<unknown>";
						}
						tlv1.setName(sTagName);

						String sTagLengthMin = getProperty(ICCTAG + sTag + LENGTHMIN, sourceProperties);
						String sTagLengthMax = getProperty(ICCTAG + sTag + LENGTHMAX, sourceProperties);
						if (sTagLengthMin != null && sTagLengthMax != null)
						{
							tlv1.setLengthMin(Integer.valueOf(sTagLengthMin));
							tlv1.setLengthMax(Integer.valueOf(sTagLengthMax));
						}
						else if (sTagLengthMin != null || sTagLengthMax != null)
						{
							throw new STSRegistryException("building EMV ICC Data Format Tag '" + sTag.toUpperCase() + "': missing length min/max value");
						}

						sFormat = getProperty(ICCTAG + sTag + FORMAT, sourceProperties);
						if (sFormat != null)
						{
							if (sFormat.equals(ALPHANUMERIC) || sFormat.equals(AN))
							{
								tlv1.setFormat(2);
							}
							else
							if (sFormat.equals(ALPHANUMERICSPECIAL) || sFormat.equals(ANS))
							{
								tlv1.setFormat(3);
							}
							else
							if (sFormat.equals(NUMERIC) || sFormat.equals(NUM))
							{
								tlv1.setFormat(6);
							}
							else
							if (sFormat.equals(COMPRESSEDNUMERIC) || sFormat.equals(CN))
							{
								tlv1.setFormat(5);
							}
							else
							if (sFormat.equals(BINARY) || sFormat.equals(BIN))
							{
								tlv1.setFormat(4);
							}
							else
							if (sFormat.equals(VARIABLE) || sFormat.equals(VAR))
							{
								tlv1.setFormat(7);
							}
							else
							{
								throw new STSRegistryException("building EMV ICC Data Format Tag '" + sTag.toUpperCase() + "': unknown format '" + sFormat + "'");
							}
						}

						String sApplicationSelection = getProperty(ICCTAG + sTag + APPLICATIONSELECTION, sourceProperties);
						// A leading 'i' sets the exclude-from-DOL flag on the format entry.
						if (sApplicationSelection != null && sApplicationSelection.charAt(0) == 'i')
						{
							tlv1.setExcludefromDol(true);
						}

						// Non-critical tags: a failed check in checkEmv311BerTlv()
						// returns false instead of throwing.
						//
						String sNonCritical = getProperty(ICCTAG + sTag + NONCRITICAL, sourceProperties);
						if (sNonCritical != null && sNonCritical.charAt(0) == 'y')
						{
							tlv1.setFormatOK(true);
						}

						//
						// Save the tag in the ICC Data Format properties global.  The key is the
						// BER-TLV tag.
						//
						iccDataFormat.put(tlv1.getTag(), tlv1);
					} // if, key name begins with "ICCTAG" and contains ".name"
				} // if, key name begins with "ICCTAG"
			} // while, enumerator has more elements
		} // try
		catch (STSPackingException e)
		{
			throw new STSRegistryException("building EMV ICC Data Format Tag '" + sTag.toUpperCase() + "' " + e.toString());
		}
		catch (STSBerTlvException e)
		{
			throw new STSRegistryException("building EMV ICC Data Format Tag '" + sTag.toUpperCase() + "' " + e.toString());
		}


		//
		// Checksum checking on the data...
		//
		sChecksum = getProperty(ICCCHECKSUM, sourceProperties);
		if (sChecksum == null)
		{
			throw new STSRegistryException("building EMV ICC Data Format checksum: missing checksum information");
		}
		if (!isICCDataFormatChecksumValid(iccDataFormat, sChecksum))
		{
			throw new STSRegistryException("building EMV ICC Data Format checksum: bad checksum");
		}
	}





}
