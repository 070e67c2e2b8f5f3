/*
 * Drives EMV card transactions through an STSEMVTerminal and exposes the transaction's tag data as
 * typed JavaPOS-style properties. Callers open the control, which opens the terminal and
 * initialises the add-in transaction types registered while it was closed. They then claim and
 * enable it before most setters and transaction methods will work. Getters and setters read and
 * write STSBerTlv entries in three hashtables of the current terminal: terminal, ICC and issuer
 * data. Terminal tags can be resolved through a dataset suffix such as '9F33.2'. Transaction calls
 * run either inline or on a new thread, guarding the idle/busy state on the terminal object, and
 * smart card reader events reach registered listeners through the inner callbacks object.
 */
package jpos;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.services.EventCallbacks;

import sts.applicationlogic.STSTransactionException;
import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSCardHolderAccountSelectionProgress;
import sts.businesslogic.STSCardHolderLanguageSelectionProgress;
import sts.businesslogic.STSCardHolderSelectionProgress;
import sts.businesslogic.STSEMVAPACSDataAccess1;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinProgress;
import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSPos;
import sts.businesslogic.STSReadApplicationDataProgress;
import sts.businesslogic.STSTerminal;
import sts.businesslogic.STSTerminalException;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.common.STSRegistryException;
import sts.common.Versioned;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.cardholder.STSCardHolderKeyPad;
import sts.drivers.cardholder.STSCardReaderException;
import sts.drivers.cardholder.STSMagStripeReader;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageElement_prompt;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.logging.STSLogging;

/**
 * This class is the root of our control system.
 */
public class EMVELINK implements STSTransactionType, EMVELINKControl14, jpos.JposConst, STSConstants, STSEMVConstants, STSPos, STSSerialPortConstants {
	/**
	 * Returned by getVersion, and also used by getVersionPartFromString as its fallback when a
	 * version string holds no digit at all.
	 */
	private static final String version = "STS EMVELINK 6.60 06/08/2009";
	protected static final String deviceControlDescription = "EMVELINK Device Control";
	/**
	 * In the JavaPOS version encoding of major*1000000 + minor*1000 + build, both 1004000 values
	 * read as 1.4.0.
	 */
	protected static final int deviceControlVersion = 1004000;
	protected static final int deviceVersion14 = 1004000;

	/**
	 * Name of the interface every add-in class must implement; addTransactionType loads this name
	 * and checks assignability against it.
	 */
	private static final String ITRANSACTIONTYPE = "jpos.STSTransactionType";

	// our parent pos
	public Object pos;

	// event listeners
	protected Vector directIOListeners = new Vector();
	/**
	 * Each listener vector is locked on itself whenever it is changed or walked, so a registration
	 * made during event delivery waits until the delivery loop ends.
	 */
	protected Vector errorListeners = new Vector();
	protected Vector outputCompleteListeners = new Vector();
	protected Vector statusUpdateListeners = new Vector();
	/**
	 * Registered with the terminal as a display message source during open, and also told of every
	 * message that displayLangString shows.
	 */
	private final DisplayMessageListenersManager displayMessageListenersManager = new DisplayMessageListenersManager();

	// transaction types stuff
	private Vector allTransactionTypes = new Vector();
	/**
	 * Kept index-aligned with allTransactionTypes: entry i is the property string passed to init
	 * of add-in i during open, so the two vectors are always grown and shrunk together.
	 */
	private Vector transactionTypesProperties = new Vector();
	/**
	 * Null means the built-in EMV flow is selected; checkOpenClaimEnableEMV and
	 * checkOpenClaimEnableADDIN test this to decide which transaction methods may run.
	 */
	private STSTransactionType selectedTransactionType;
	
	// our capabilities
	protected boolean capAuthorizeCompletion = true;
	protected boolean capAuthorizePreSales = false;
	protected boolean capAuthorizeRefund = false;
	protected boolean capAuthorizeVoid = true;
	/**
	 * capAuthorizeVoidPin is the only capability recomputed, from the registry's PIN bypass
	 * support during open; the other capabilities keep these initial values for the life of the
	 * object.
	 */
	protected boolean capAuthorizeVoidPin = true;
	protected boolean capAuthorizeVoidPreSales = false;
	protected boolean capCardHolderDisplay = false;
	protected boolean capCardHolderKeyPad = false;
	protected boolean capCardHolderPIN = false;
	protected boolean capCheckCard = false;
	protected boolean capMagStripeReader = false;
	protected int capPowerReporting = 0;

	// helpers
	protected int state = JPOS_S_CLOSED;
	/**
	 * Set only by claim and cleared by release and close; checkOpenClaimEnable requires it
	 * together with deviceEnabled.
	 */
	protected boolean claimed = false;
	/**
	 * Read at the start and again in the finally block of each authorize method to decide whether
	 * the state returns to idle there or inside the worker thread.
	 */
	protected boolean asyncMode;
	protected boolean freezeEvents;
	protected String keyedCardDetails = "";
	protected int powerState;
	protected int deviceServiceVersion;
	/**
	 * setTransactionPINData stores the caller's array reference as it is, with no copy, so later
	 * changes to that array are visible here.
	 */
	protected byte[] transactionPINData = new byte[0];
	protected int powerNotify = JPOS_PN_DISABLED;
	protected String physicalDeviceName = "";
	protected String checkHealthText = "";
	protected String deviceServiceDescription = "";
	protected int chipStripeOrKeyed;
	protected String physicalDeviceDescription = "";
	protected boolean deviceEnabled = false;
	protected int outputID;

	/**
	 * Created in open and set back to null in close; both reader event handlers deliver through
	 * it.
	 */
	public EMVELINKCallbacks callbacks;
	/**
	 * The X listener receives reader status events and the Y listener reader IO events; open,
	 * setDeviceEnabled and setCardEvents add and remove them on terminal.smartCardReader.
	 */
	protected cardActionListener smartCardActionListenerX = new cardActionListener();;
	protected directIOListener smartCardActionListenerY = new directIOListener();

	/**
	 * Created in the constructor and owned by this control; it is the built-in EMV terminal whose
	 * reader, display and keypad the hardware pass-through methods use.
	 */
	public STSEMVTerminal terminal;
	
	/**
	 * The terminal whose data tables the property methods read. It is set to terminal at the end
	 * of a successful open, or to an add-in's terminal by selectTransactionType. Before the first
	 * open it is null, so the tag getters fail with JPOS_E_CLOSED.
	 */
	private STSTerminal currentTerminal;

	/**
	 * Dataset switch: suffix used to look up dataset specific terminal data tags.
	 */
	private String terminalDataset;

	/**
	 * Standard constructor.
	 * 
	 * @param pos
	 *            the parent POS
	 */
	public EMVELINK(Object pos) {
		// this() runs first so the terminal exists before the parent is recorded.
		this();
		this.pos = pos;
	}

	/**
	 * Constructor without a parent.
	 */
	public EMVELINK() {
		// The terminal receives this control as its owner; the dataset starts empty so terminal
		// tags resolve to their plain names.
		terminal = new STSEMVTerminal(this);
		terminalDataset = "";
	}

	// accessor methods

	/**
	 * @return How power is reported
	 * @jpos.access read-only
	 */
	public int getCapPowerReporting() {
		return capPowerReporting;
	}

	public boolean getCapAuthorizeCompletion() {
		return capAuthorizeCompletion;
	}

	public boolean getCapAuthorizePreSales() {
		return capAuthorizePreSales;
	}

	public boolean getCapAuthorizeRefund() {
		return capAuthorizeRefund;
	}

	public boolean getCapAuthorizeVoid() {
		return capAuthorizeVoid;
	}

	/**
	 * Reports the same flag as getCapAuthorizeVoidPin.
	 */
	public boolean getCapAuthorizePin() {
		return capAuthorizeVoidPin;
	}

	public boolean getCapAuthorizeVoidPin() {
		return capAuthorizeVoidPin;
	}

	public boolean getCapAuthorizeVoidPreSales() {
		return capAuthorizeVoidPreSales;
	}

	public boolean getCapCheckCard() {
		return capCheckCard;
	}

	public boolean getCapCardHolderKeyPad() {
		return capCardHolderKeyPad;
	}

	public boolean getCapCardHolderDisplay() {
		return capCardHolderDisplay;
	}

	public boolean getCapMagStripeReader() {
		return capMagStripeReader;
	}

	public boolean getCapCardHolderPIN() {
		return capCardHolderPIN;
	}

	/**
	 * Access to the STS EMV Kernel Build Report.
	 * Note only available after open().
	 * 
	 * @return the build report of the terminal
	 * @throws JposException if the control is not opened
	 * @jpos.access read-only
	 */
	public String getEMVBuildReport() throws JposException {
		// The build report comes from the terminal, which only provides it after open; hence the
		// closed-state check.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened (Need property files for getEMVBuildReport()).4");
			throw je;
		}
		else
			return terminal.getBuild();
	}

	/**
	 * Access to the checksum of the STS EMV Kernel.
	 * 
	 * @return checksum taken from the build report
	 * @throws JposException if the control is not opened or the report cannot be parsed
	 * @jpos.access read-only
	 */
	public String getEMVBuildChecksum() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened (Need property files for getEMVBuildReport()).4");
			throw je;
		} else
			try {
				String buildReport = terminal.getBuild();
				// Keeps the text before the second newline, joins the two lines with a space and
				// returns what follows 'Checksum: ', trimmed. Example: 'Kernel X\nChecksum: AB12
				// \nmore' gives 'AB12'. A report with fewer than two newlines makes substring
				// throw, and the catch turns that into JPOS_E_FAILURE.
				int ix = buildReport.indexOf('\n');
				ix = buildReport.indexOf('\n', ix + 1);
				buildReport = buildReport.substring(0, ix);	// first two lines only
				buildReport = buildReport.replace('\n', ' ');
				String startDelimiter = "Checksum: ";
				ix = buildReport.indexOf(startDelimiter);
				buildReport = buildReport.substring(ix + startDelimiter.length(), buildReport.length());
				String result = buildReport.trim();
				return result;
			}
			catch (Exception e) {
				JposException je = new JposException(JPOS_E_FAILURE, "Error getting build checksum (" + e.getMessage() + ").4");
				throw je;
			}
	}

	/**
	 * @return captured text from the last CheckHealth
	 * @jpos.access read-only
	 */
	public String getCheckHealthText() {
		return checkHealthText;
	}

	/**
	 * @return true if claimed
	 * @jpos.access read-only
	 */
	public boolean getClaimed() {
		return claimed;
	}

	/**
	 * Attaches (ok true) or detaches (ok false) the status listeners of this control and of the
	 * running transaction on the smart card reader. Each listener is removed before it is added
	 * again, so repeated enabling does not register it twice. Nothing happens when the terminal
	 * has no reader.
	 */
	public void setCardEvents(boolean ok) {
		if (!ok) {
			if (terminal.smartCardReader != null) {
				if (smartCardActionListenerX != null) {
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
				}
				if (terminal.transaction != null) {
					if (terminal.transaction.smartCardActionListenerX != null) {
						terminal.smartCardReader.removeEventListener(terminal.transaction.smartCardActionListenerX);
					}
				}
			}
		}
		else {
			if (terminal.smartCardReader != null) {
				if (smartCardActionListenerX != null) {
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
					terminal.smartCardReader.addEventListener(smartCardActionListenerX);
				}
				if (terminal.transaction != null) {
					if (terminal.transaction.smartCardActionListenerX != null) {
						terminal.smartCardReader.removeEventListener(terminal.transaction.smartCardActionListenerX);
						terminal.smartCardReader.addEventListener(terminal.transaction.smartCardActionListenerX);
					}
				}
			}
		}
	}

	/**
	 * @param on true if device is to be enabled
	 * 
	 * @throws JposException if the control is not opened, busy, in error,
	 *                not claimed or the terminal could not be enabled/disabled
	 */
	public void setDeviceEnabled(boolean on) throws JposException {
		// Requires an open, idle, claimed control. Enabling re-registers both reader listeners and
		// enables the terminal; disabling drops them, disables the terminal and blanks the
		// display. deviceEnabled changes only when the terminal call succeeds; an
		// STSTerminalException leaves it as it was and surfaces as JPOS_E_FAILURE.
		try {
			if (state == JPOS_S_CLOSED) {
				JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.3");
				throw je;
			}
			if (state == JPOS_S_BUSY) {
				JposException je = new JposException(JPOS_E_BUSY, "Control is busy.3");
				throw je;
			}
			if (state == JPOS_S_ERROR) {
				JposException je = new JposException(JPOS_E_FAILURE, "Control has error.3");
				throw je;
			}
			if (!claimed) {
				JposException je = new JposException(JPOS_E_NOTCLAIMED, "Control not claimed.3");
				throw je;
			}

			if (on) {
				if (terminal.smartCardReader != null)
				{
					// Removing first avoids a second registration when the control is enabled
					// twice in a row.
					terminal.smartCardReader.removeIOEventListener(smartCardActionListenerY);
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
					terminal.smartCardReader.addEventListener(smartCardActionListenerX);
					terminal.smartCardReader.addIOEventListener(smartCardActionListenerY);
				}
				terminal.enable();
			}
			else {
				if (terminal.smartCardReader != null)
				{
					terminal.smartCardReader.removeEventListener(smartCardActionListenerX);
				}
				if (terminal.smartCardReader != null)
					terminal.smartCardReader.removeIOEventListener(smartCardActionListenerY);
				terminal.disable();
				// clear the cardHolderDisplay
				if (terminal.cardHolderDisplay != null)
				{
					terminal.cardHolderDisplay.displayText(1, 1, "", true);
				}
			}
			deviceEnabled = on;
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_FAILURE, "could not " + (on ? "enable" : "disable") + " terminal.3");
			throw je;
		}
	}

	/**
	 * @return true if device is enabled
	 * @jpos.access read-only
	 */
	public boolean getDeviceEnabled() {
		return deviceEnabled;
	}

	/**
	 * Set freezeEvents. No events are queued in this implementation.
	 * 
	 * @param asyncEnabled
	 *            true to freeze events
	 */
	public void setFreezeEvents(boolean asyncEnabled) {
		freezeEvents = asyncEnabled;
	}

	/**
	 * @return true if events are frozen
	 * @jpos.access read-write
	 */
	public boolean getFreezeEvents() {
		return freezeEvents;
	}

	/**
	 * @return the last output ID
	 * @jpos.access read-only
	 */
	public int getOutputID() {
		return outputID;
	}

	/**
	 * Sets powerNotify.
	 * 
	 * @param value
	 */
	public void setPowerNotify(int value) {
		powerNotify = value;
	}

	/**
	 * @return powerNotify value
	 */
	public int getPowerNotify() {
		return powerNotify;
	}

	/**
	 * @return powerState value
	 */
	public int getPowerState() {
		return powerState;
	}

	/**
	 * @return the control state
	 * @jpos.access read-only
	 */
	public int getState() {
		return (state);
	}

	/**
	 * @return the version string of this control
	 * @jpos.access read-only
	 */
	public String getVersion() {
		return (version);
	}

	/**
	 * Gets the versions of the STS EMV Release components.
	 */
	public static String getSmartNSReleaseVersion() {
		// Each component is appended as '[text] ', where text is that class's version or 'Name:
		// Missing' when the class cannot be loaded. A build lacking optional modules therefore
		// still yields a complete line. The XML parser entry alone keeps its full version; every
		// other entry is cut by formatVersionNumber to the major version plus one digit.
		StringBuffer version = new StringBuffer();
		appendVersion(version, "SmartNS", "sts.common.STSSmartNSVersion",	true);
		appendVersion(version, "Emvelink", "sts.businesslogic.STSEmvelinkVersion", true);
		appendEMVKernelVersion(version, "STS EMV Kernel",	"sts.applicationlogic.STSEMVKernelVersion", true);

		appendVersion(version, "Hostlink", "sts.applicationlogic.STSHostlinkVersion", true);
		appendVersion(version, "Wiclink",	"sts.applicationlogic.STSWICLinkVersion", true);			
		appendVersion(version, "Drivers", "sts.drivers.cardholder.STSDriversVersion", true);
		appendVersion(version, "B-PAD Security Module", "sts.drivers.cardholder.BpadLLevelDriverSecurityModuleVersion",	true);
		appendVersion(version, "On-Line PIN Module", "sts.businesslogic.STSOnlinePINVersion", true);
		appendVersion(version, "OCF Driver", "opencard.STSOpenCardFrameworkVersion", true);
		appendVersion(version, "Sagem Driver", "dk.sagem.stsapi.STSSagemVersion", true);
		appendVersion(version, "SmartNS Msg Interface","sts.msginterface.STSMsgInterfaceVersion", true);
		appendVersion(version, "SmartNS XML Interface","sts.msginterface.xml.STSXMLInterfaceVersion", true);
		appendVersion(version, "Virtual Pin Pad", "sts.drivers.cardholder.STSVirtualPinPadVersion", true);
		appendVersion(version, "Xerces (minimal) XML Parser", "sts.STSXercesVersion", false);
		appendVersion(version, "Java Test Harness", "ApproveEMVELINK", true);
		return version.toString();
	}

	/**
	 * The brackets are written even when the class is missing, so entries stay delimited in the
	 * joined line.
	 */
	private static void appendVersion(StringBuffer buf, String name, String classname,	boolean majorVersionOnly)
	{
		buf.append('[');
		try {
			buf.append(getVersionForClass(classname, majorVersionOnly));
		}
		catch (STSRegistryException ex) {
			appendMissing(buf, name);
		}
		buf.append(']');
		buf.append(' ');
	}

	/**
	 * Unlike appendVersion, this falls back to a static getVersion on the application logic class
	 * when the version class is absent, and prefixes that result with the name argument. Example:
	 * a static version 'Kernel v4.12' is first cut to 'Kernel v4.1', then stripped to '4.1',
	 * giving '[' + name + ' 4.1] '.
	 */
	private static void appendEMVKernelVersion(StringBuffer buf, String name, String classname,	boolean majorVersionOnly)
	{
		buf.append('[');
		try {
			buf.append(getVersionForClass(classname, majorVersionOnly));
		}
		catch (STSRegistryException ex) {
			// No kernel version class, fall back to the static getVersion
			// method of the application logic.
			try {
				// Formatting runs before the leading text is stripped, so the cut position is
				// counted on the whole string including its prefix.
				String version =	getVersionPartFromString(getVersionFromStaticMethod("sts.applicationlogic.STSEMVApplicationLogic",	majorVersionOnly));
				buf.append(name);
				buf.append(' ');
				buf.append(version);
			}
			catch (STSRegistryException ex2) {
			appendMissing(buf, name);
			}
		}
		buf.append(']');
		buf.append(' ');
	}

	private static void appendMissing(StringBuffer buf, String name) {
		buf.append(name);
		buf.append(": Missing");
	}

	/**
	 * Loads the class by name and creates it with its no-argument constructor, so a version class
	 * must be loadable, instantiable and implement Versioned. The three reflection failures all
	 * become STSRegistryException, which the append helpers render as Missing.
	 */
	private static String getVersionForClass(String classname, boolean majorVersionOnly) throws STSRegistryException {
		try {
			final Versioned versioned = (Versioned)Class.forName(classname).newInstance();
			return formatVersionNumber(versioned.getVersion(), majorVersionOnly);
		}
		catch (ClassNotFoundException ex) {
			throw new STSRegistryException("No such class: " + ex);
		}
		catch (IllegalAccessException ex) {
			throw new STSRegistryException("Cannot access class: " + ex);
		}
		catch (InstantiationException ex) {
			throw new STSRegistryException("Failed to create class: " + ex);
		}
	}

	/**
	 * Calls a public static no-argument getVersion through reflection, invoking it with a null
	 * target. Every reflection failure is mapped to STSRegistryException so the caller can fall
	 * back to Missing.
	 */
	private static String getVersionFromStaticMethod(String classname, boolean majorVersionOnly) throws STSRegistryException {
		try {
			java.lang.reflect.Method m =Class.forName(classname).getMethod("getVersion", new Class[] {});
			String emvVersion =(String)
			m.invoke(null, new Object[]{});
			return formatVersionNumber(emvVersion, majorVersionOnly);
		}
		catch (ClassNotFoundException ex) {
			throw new STSRegistryException("No such class: " + ex);
		}
		catch (SecurityException ex) {
			throw new STSRegistryException("Cannot execute method: " + ex);
		}
		catch (java.lang.NoSuchMethodException ex) {
			throw new STSRegistryException("Class is not an STSEMVApplicationLogic instance, it is missing a method: " + ex);
		}
		catch (InvocationTargetException ex) {
			throw new STSRegistryException("Method invocation failed: " + ex);
		}
		catch (IllegalArgumentException ex) {
			throw new STSRegistryException("Illegal argument to getVersion: " + ex);
		}
		catch (IllegalAccessException ex) {
			throw new STSRegistryException("No access to class: " + ex);
		}
	}

	/**
	 * Returns the string from its first digit onward, e.g. 'Kernel v4.1' gives '4.1'; a string
	 * with no digit returns this control's own version constant instead.
	 */
	private static String getVersionPartFromString(String s) {
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) >= '0' && s.charAt(i) <= '9')
				return s.substring(i);

		return version;
	}

	/**
	 * Keeps the text up to one character past the first dot: '4.12' has its dot at 1 and 1+2 < 4,
	 * so it becomes '4.1'. '4.1' (1+2 >= 3) and strings without a dot come back unchanged. A null
	 * version also comes back as null, through the catch when trimming is asked for.
	 */
	private static String formatVersionNumber(String version, boolean upToMajorVerOnly) {
		try {
			if (!upToMajorVerOnly)
				return version;

			int dotIdx = version.indexOf('.');
			if ((dotIdx == -1) || (dotIdx + 2 >= version.length()))
				return version;

			String versionMajor = version.substring(0, dotIdx + 2);
			return versionMajor;
		}
		catch (Exception e) {
			return version;
		}
	}

	/**
	 * Prints the component version line; it needs no device and only exercises the reflection
	 * lookups.
	 */
	public static void main(String[] args) {
		System.out.println(getSmartNSReleaseVersion());
	}

	// Methods

	/**
	 * @return deviceControlDescription
	 * @jpos.access read-only
	 */
	public String getDeviceControlDescription() {
		return (deviceControlDescription);
	}

	/**
	 * @return deviceControlVersion
	 * @jpos.access read-only
	 */
	public int getDeviceControlVersion() {
		return (deviceControlVersion);
	}

	/**
	 * @return deviceServiceDescription
	 * @jpos.access read-only
	 */
	public String getDeviceServiceDescription() {
		return (deviceServiceDescription);
	}

	/**
	 * @return deviceServiceVersion
	 * @jpos.access read-only
	 */
	public int getDeviceServiceVersion() {
		return (deviceServiceVersion);
	}

	/**
	 * @return physicalDeviceDescription
	 * @jpos.access read-only
	 */
	public String getPhysicalDeviceDescription() {
		return (physicalDeviceDescription);
	}

	/**
	 * @return physicalDeviceName
	 * @jpos.access read-only
	 */
	public String getPhysicalDeviceName() {
		return (physicalDeviceName);
	}

	/**
	 * Sets the Amount Authorised in tags 81 and 9F02 (and 9F3A if present).
	 * 
	 * @param amount
	 *            the machine numeric value Amount authorised.
	 * @throws JposException if the control is not ready or a tag is missing
	 *             or cannot be set
	 * @jpos.access read-write
	 */
	public void setAmount(long amount) throws JposException {
		// Tags are updated in the order 81, 9F02, then 9F3A only if present, so a missing 9F02 is
		// reported after 81 has already been changed. Each tag is opened for writing and locked
		// again, keeping it read-only for other writers. A null currentTerminal ends in the
		// generic catch as JPOS_E_CLOSED.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "81")) == null) {
				JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Binary) missing.2");
				throw je;
			}
			tlv.setReadWrite();
			tlv.setValue(amount);
			tlv.setReadOnly();
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F02")) == null) {
				JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Numeric) missing.2");
				throw je;
			}
			tlv.setReadWrite();
			tlv.setValue(amount);
			tlv.setReadOnly();
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F3A")) != null) {
				tlv.setReadWrite();
				tlv.setValue(amount);
				tlv.setReadOnly();
			}
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (STSBerTlvException b_e) {
			JposException je = new JposException(JPOS_E_FAILURE, "setting amount(s): " + b_e.toString() + ".4");
			throw je;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Gets the Amount Authorised. Requires tag 9F02, the value is read from tag 81.
	 * 
	 * @throws JposException if a tag is missing or the control is not opened
	 * @jpos.access read-only
	 */
	public long getAmount() throws JposException {
		// 9F02 must exist but is not read; the value comes from the binary tag 81.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F02")) == null) {
				JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Numeric) missing.2");
				throw je;
			}
			else {
				if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "81")) == null) {
					JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Authorised (Binary) missing.2");
					throw je;
				}
				// The first int of the value is masked with 0xFFFFFFFFL so it reads as unsigned:
				// an int of -1 becomes 4294967295 rather than a negative amount.
				return (0xFFFFFFFFL & STSPacking.byteArrayToIntArray(tlv.getValue(), 0, tlv.getLength())[0]);
			}
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Sets the Amount Other in tags 9F04 and 9F03.
	 * 
	 * @param amount
	 *            the machine numeric value Amount other.
	 * @throws JposException if the control is not ready or a tag is missing
	 *             or cannot be set
	 * @jpos.access read-write
	 */
	public void setAmountOther(long amount) throws JposException {
		// Same pattern as setAmount, for 9F04 then 9F03, with no optional third tag; a missing
		// 9F03 is found after 9F04 has been written.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F04")) == null) {
				JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Other (Binary) missing.2");
				throw je;
			}
			tlv.setReadWrite();
			tlv.setValue(amount);
			tlv.setReadOnly();
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F03")) == null) {
				JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Other (Numeric) missing.2");
				throw je;
			}
			tlv.setReadWrite();
			tlv.setValue(amount);
			tlv.setReadOnly();
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (STSBerTlvException b_e) {
			JposException je = new JposException(JPOS_E_FAILURE, "setting amount(s) other: " + b_e.toString() + ".4");
			throw je;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Gets the Amount Other. Requires tag 9F03, the value is read from tag 9F04.
	 * 
	 * @throws JposException if a tag is missing or the control is not opened
	 * @return the machine numeric value Amount other.
	 * @jpos.access read-only
	 */
	public long getAmountOther() throws JposException {
		// Mirrors getAmount: 9F03 must exist, the value is the unsigned first int of 9F04.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F03")) == null) {
				JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Other (Numeric) missing.2");
				throw je;
			}
			else {
				if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9F04")) == null) {
					JposException je = new JposException(JPOS_E_ILLEGAL, "Amount Other (Binary) missing.2");
					throw je;
				}
				return (0xFFFFFFFFL & STSPacking.byteArrayToIntArray(tlv	.getValue(), 0, tlv.getLength())[0]);
			}
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Indication of whether the card captured is chip, stripe or keyed.
	 * 
	 * @param type chip, stripe or keyed indication
	 * @throws JposException if the control is not ready
	 * @jpos.access read-write
	 */
	public void setChipStripeOrKeyed(int type) throws JposException {
		// The value is only stored; nothing in this class checks its range.
		checkOpenClaimEnable();
		chipStripeOrKeyed = type;
	}

	/**
	 * @return chip, stripe or keyed indication
	 * @jpos.access read-only
	 */
	public int getChipStripeOrKeyed() {
		return (chipStripeOrKeyed);
	}

	/**
	 * Holds keyed card entry details.
	 * 
	 * @param keyed
	 *            keyedCardDetails
	 * @throws JposException if the control is not ready
	 */
	public void setKeyedCardDetails(String keyed) throws JposException {
		checkOpenClaimEnable();
		keyedCardDetails = keyed;
	}

	/**
	 * @return keyedCardDetails
	 */
	public String getKeyedCardDetails() {
		return (keyedCardDetails);
	}

	/**
	 * Sets or clears the "merchant forced transaction online" bit in the TVR.
	 * 
	 * @param suspicious true if the merchant is suspicious
	 * @throws JposException if the control is not ready or the TVR is missing
	 */
	public void setMerchantSuspicious(boolean suspicious) throws JposException {
		// Changes only bit 0x08 of the fourth TVR byte (index 3): a byte of 0x20 becomes 0x28 when
		// set and goes back to 0x20 when cleared, and the other bits keep their values.
		checkOpenClaimEnable();
		STSBerTlv tlv;
		try {
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "95")) == null)
				throw new JposException(JPOS_E_ILLEGAL, "Terminal Verification Results missing.2");
			tlv.setReadWrite();
			if (suspicious)
				tlv.getValue()[3] |= 0x08;
			else
				tlv.getValue()[3] &= (~0x08);
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Sets the Force Approval flag (tag DF40).
	 * 
	 * @param forceApproval Force Approval flag to set. 
	 * @throws JposException if the control is not ready or there is no terminal data
	 */
	public void setForceApproval(boolean forceApproval) throws JposException {
		// A fresh one-byte DF40 tag (01 for true, 00 for false) replaces any existing entry, so no
		// earlier read-only flag or other property of DF40 is carried over. The TLV is built
		// before the null check, which only decides whether it can be stored.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			tlv = new STSBerTlv("DF40",1,	new byte[] { forceApproval ? (byte) 0x01 : (byte) 0x00 });
			if (currentTerminal == null || currentTerminal.getTerminalData() == null)
				throw new JposException(JPOS_E_CLOSED,	"Control not opened: terminal or terminalData is null.4");
			currentTerminal.getTerminalData().put("DF40", tlv);
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Indicates if approval was forced (tag DF41).
	 * 
	 * @return true if approval was forced
	 * @throws JposException if the control is not ready or there is no terminal data
	 */
	public boolean wasApprovalForced() throws JposException {
		// True only when DF41 exists and its first byte is non-zero, so an absent DF41 reads as
		// false rather than as an error.
		checkOpenClaimEnable();
		try {
			if (currentTerminal == null || currentTerminal.getTerminalData() == null)
				throw new JposException(JPOS_E_CLOSED,	"Control not opened: terminal or terminalData is null.4");
			STSBerTlv tlv = (STSBerTlv) currentTerminal.getTerminalData().get("DF41");
			return (tlv != null && tlv.getValue()[0] != 0x00);
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Reads back the bit that setMerchantSuspicious changes; unlike the setter it needs no claim
	 * or enable.
	 */
	public boolean getMerchantSuspicious() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "95")) == null)
				throw new JposException(JPOS_E_ILLEGAL, "Terminal Verification Results missing.2");
			return ((tlv.getValue()[3] & 0x08) == 0x08);
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Sets the Transaction Currency Code (tag 5F2A).
	 * 
	 * @param transactionCurrencyCode number to set
	 * @throws JposException if the control is not ready or the tag is missing
	 *             or cannot be set
	 */
	public void setTransactionCurrencyCode(int transactionCurrencyCode) throws JposException {
		// Only RuntimeException is mapped to JPOS_E_CLOSED here, so the JposException for a
		// missing tag passes straight through without its own catch clause.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "5F2A")) == null) {
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Currency Code missing.2");
			}
			tlv.setReadWrite();
			tlv.setValue(transactionCurrencyCode);
			tlv.setReadOnly();
		}
		catch (STSBerTlvException b_e) {
			JposException j_e = new JposException(JPOS_E_FAILURE, "setting Transaction Currency Code: " + b_e.toString() + ".4", b_e);
			throw j_e;
		}
		catch (RuntimeException r_e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + r_e.toString() + ".4", r_e);
			throw j_e;
		}
	}

	/**
	 * Gets the Transaction Currency Code (tag 5F2A).
	 * 
	 * @throws JposException if the tag is missing or has an incorrect format
	 * @return Transaction currency Code
	 */
	public int getTransactionCurrencyCode() throws JposException {
		// getValueAsLong is narrowed to int; a value the TLV cannot convert is reported as
		// JPOS_E_CLOSED with an incorrect-format message.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "5F2A")) == null) {
				JposException j_e = new JposException(JPOS_E_ILLEGAL, "Transaction Currency Code missing.2");
				throw j_e;
			}
			return ((int) tlv.getValueAsLong());
		}
		catch (RuntimeException r_e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + r_e.toString() + ".4", r_e);
			throw j_e;
		}
		catch (STSBerTlvException b_e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Transaction Currency Code incorrect format: " + b_e	.toString() + ".4", b_e);
			throw j_e;
		}
	}

	/**
	 * Sets the Transaction Currency Exponent (tag 5F36).
	 * 
	 * @param transactionCurrencyExp to set
	 * @throws JposException if the control is not ready or the tag is missing
	 *             or cannot be set
	 */
	public void setTransactionCurrencyExp(int transactionCurrencyExp) throws JposException {
		// Same structure as setTransactionCurrencyCode, writing the exponent into the existing
		// 5F36 tag; the tag is never created here.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "5F36")) == null) {
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Currency Exponent missing.2");
			}
			tlv.setReadWrite();
			tlv.setValue(transactionCurrencyExp);
			tlv.setReadOnly();
		}
		catch (STSBerTlvException b_e) {
			JposException j_e = new JposException(JPOS_E_FAILURE, "setting Transaction Currency Code: " + b_e.toString() + ".4", b_e);
			throw j_e;
		}
		catch (RuntimeException r_e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + r_e.toString() + ".4", r_e);
			throw j_e;
		}
	}

	/**
	 * Gets the Transaction Currency Exponent (tag 5F36).
	 * 
	 * @throws JposException if the tag is missing or has an incorrect format
	 * @return transactionCurrencyExp
	 */
	public int getTransactionCurrencyExp() throws JposException {
		// Same structure as getTransactionCurrencyCode for tag 5F36.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "5F36")) == null) {
				JposException j_e = new JposException(JPOS_E_ILLEGAL, "Transaction Currency Exponent missing.2");
				throw j_e;
			}
			return ((int) tlv.getValueAsLong());
		}
		catch (RuntimeException r_e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + r_e.toString() + ".4", r_e);
			throw j_e;
		}
		catch (STSBerTlvException b_e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Transaction Currency Exponent incorrect format: " + b_e	.toString() + ".2", b_e);
			throw j_e;
		}
	}

	/**
	 * Sets the Transaction PIN data.
	 * 
	 * @param transactionPINData
	 *            to set
	 * @throws JposException if the control is not ready
	 */
	public void setTransactionPINData(byte[] transactionPINData) throws JposException {
		// Needs the control idle, claimed and enabled, so the PIN data cannot be replaced while a
		// transaction runs.
		checkOpenClaimEnable();
		this.transactionPINData = transactionPINData;
	}

	/**
	 * @return transactionPINData
	 */
	public byte[] getTransactionPINData() {
		return (transactionPINData);
	}

	/**
	 * Gets the Transaction Reference (tag DF08).
	 * 
	 * @return transactionReference if available else an empty string
	 * @throws JposException if the control is not opened
	 */
	public String getTransactionReference() throws JposException {
		// The DF08 bytes are decoded with the platform default charset. A missing tag gives an
		// empty string, which authorizeVoidPin then compares with the caller's reference.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF08")) == null) {
				return (new String(""));
			}
			else
				return (new String(tlv.getValue()));
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Sets the Manual Referral Action Code (tag DF0B).
	 * 
	 * @param actionCode
	 *            to set
	 * @throws JposException if the control is not ready or the tag is missing
	 *             or cannot be set
	 */
	public void setAttendantAction(int actionCode) throws JposException {
		// Writes the code into the existing DF0B tag and locks it again; the tag is never created
		// here, so a terminal data set without DF0B gives JPOS_E_ILLEGAL.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF0B")) == null) {
				throw new JposException(JPOS_E_ILLEGAL, "Manual Referral Action Code missing.2");
			}
			tlv.setReadWrite();
			tlv.setValue(actionCode);
			tlv.setReadOnly();
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (STSBerTlvException b_e) {
			JposException j_e = new JposException(JPOS_E_FAILURE, "setting Manual Referral Action Code: " + b_e.toString() + ".4");
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Gets the Manual Referral Action Code (tag DF0B).
	 * 
	 * @throws JposException if the tag is missing or the control is not opened
	 * @return Transaction AttendantAction
	 */
	public int getAttendantAction() throws JposException {
		// Returns the first byte sign-extended, so values of 0x80 and above come back negative
		// (0xFF gives -1).
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "DF0B")) == null) {
				JposException j_e = new JposException(JPOS_E_ILLEGAL, "Manual Referral Action Code missing.2");
				throw j_e;
			}
			return (tlv.getValue()[0]);
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Sets the Transaction Type (tag 9C).
	 * 
	 * @param iTransactionType
	 *            to set
	 * @throws JposException if the control is not ready or the tag is missing
	 *             or cannot be set
	 */
	public void setTransactionType(int iTransactionType) throws JposException {
		// Writes the type into the existing 9C tag through the same read-write, set, read-only
		// sequence as the amount setters.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9C")) == null) {
				JposException je = new JposException(JPOS_E_ILLEGAL, "Transaction Type missing.2");
				throw je;
			}
			tlv.setReadWrite();
			tlv.setValue(iTransactionType);
			tlv.setReadOnly();
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (STSBerTlvException b_e) {
			JposException je = new JposException(JPOS_E_FAILURE, "setting Transaction type: " + b_e.toString() + ".4");
			throw je;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Gets the Transaction Type (tag 9C).
	 * 
	 * @throws JposException if the tag is missing or invalid
	 * @return Transaction Type
	 */
	public int getTransactionType() throws JposException {
		// A conversion failure of the 9C value is JPOS_E_ILLEGAL, distinct from the JPOS_E_CLOSED
		// used when the terminal or its table is unavailable.
		STSBerTlv tlv;
		try {
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(), "9C")) == null) {
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Type missing.2");
			}
			return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength()));
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (STSPackingException b_e) {
			throw new JposException(JPOS_E_ILLEGAL, "Transaction Type invalid.4");
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	// Hashtable getters
	/**
	 * @return the ICC data Hashtable, or null if there is no terminal
	 */
	public Object getIccData() {
		// These three table getters return null before the first open instead of throwing, unlike
		// the typed getters.
		if (currentTerminal == null) 
		{
			return null;
		}
		return (currentTerminal.getIccData());
	}

	/**
	 * @return the issuer data Hashtable, or null if there is no terminal
	 */
	public Object getIssuerData() {
		if (currentTerminal == null) 
		{
			return null;
		}
		return (currentTerminal.getIssuerData());
	}

	/**
	 * @return the terminal data Hashtable, or null if there is no terminal
	 */
	public Object getTerminalData() {
		if (currentTerminal == null) 
		{
			return null;
		}
		return (currentTerminal.getTerminalData());
	}

	/**
	 * Get the Acquirer Identification.
	 * 
	 * @return long numeric acquirerID (or 0)
	 */
	public long getAcquirerID() throws JposException {
		// Looked up as '9F01.<dataset>' first and then as plain '9F01'; an absent or unconvertible
		// value gives 0 rather than an error.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F01", terminalDataset)) == null)
				return (0);
			else
				return (STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength()));
		}
		catch (STSPackingException p_ex) {
			return (0);
		}

		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Additional Terminal Capabilities.
	 * 
	 * @throws JposException if the control is not opened
	 * @return byte[] (or an array of length zero)
	 */
	public byte[] getAdditionalTerminalCap() throws JposException {
		STSBerTlv tlv;
		try {

			// Dataset-specific 9F40 is preferred over the plain tag; an absent tag gives an empty
			// array.
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F40", terminalDataset)) == null)
				return new byte[0];
			else
				return (tlv.getValue());
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Application Currency Code.
	 * 
	 * @return numeric (or 0)
	 * @throws JposException if the control is not opened
	 */
	public int getApplCurrencyCode() throws JposException {
		// ICC getters check the state first, so a closed control reports 'Control not opened'
		// before the terminal is touched. Absent tables or tags, and values STSPacking rejects,
		// give 0; any other exception becomes JPOS_E_CLOSED.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}

		try {
			// A null ICC table means no card data is held, reported the same way as an absent tag.
			if (currentTerminal.getIccData() == null) {
				return (0);
			}
			if (!currentTerminal.getIccData().containsKey("9F42"))
				return (0);
			else {
				byte[] acurr = ((STSBerTlv) currentTerminal
						.getIccData().get("9F42")).getValue();

				return ((int) STSPacking.numericByteArraytoLong(acurr, 0, acurr.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Application Currency Exponent
	 */
	public int getApplCurrencyExponent() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}

		try {
			if (currentTerminal.getIccData() == null) {
				return (0);
			}
			if (!currentTerminal.getIccData().containsKey("9F44"))
				return (0);
			else {
				byte[] acurre = ((STSBerTlv) currentTerminal.getIccData().get("9F44"))
						.getValue();

				return ((int) STSPacking.numericByteArraytoLong(acurre, 0, acurre.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Returns the stored value array of 9F05 directly; an empty array means the tag is absent.
	 */
	public byte[] getApplDiscretionaryData() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F05"))
				return (new byte[0]);
			else
				return (((STSBerTlv) currentTerminal.getIccData().get("9F05")).getValue());
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationEffectiveDate
	 */
	public int getApplEffectiveDate() throws JposException {
		// Converts the whole 5F25 value with numericByteArraytoLong and narrows it to int; 0
		// stands for absent or unconvertible, as for the expiration date below.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (0);
			}
			if (!currentTerminal.getIccData().containsKey("5F25"))
				return (0);
			else {
				byte[] aeffd = ((STSBerTlv) currentTerminal.getIccData().get("5F25"))
						.getValue();

				return ((int) STSPacking.numericByteArraytoLong(aeffd, 0, aeffd.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationExpirationDate
	 */
	public int getApplExpirationDate() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (0);
			}
			if (!currentTerminal.getIccData().containsKey("5F24"))
				return (0);
			else {
				byte[] aexpd = ((STSBerTlv) currentTerminal.getIccData().get("5F24"))
						.getValue();

				return ((int) STSPacking.numericByteArraytoLong(aexpd, 0, aexpd.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationID ( AID )
	 */
	public byte[] getApplID() throws JposException {
		// Returns the AID bytes of tag 4F, or an empty array when the card data or the tag is
		// missing.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("4F"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("4F")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationLabel
	 */
	public String getApplLabel() throws JposException {
		// Label and preferred name are decoded with the platform default charset; an empty string
		// means absent.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new String(""));
			}
			if (!currentTerminal.getIccData().containsKey("50"))
				return (new String(""));
			else {
				return (new String(((STSBerTlv) currentTerminal.getIccData().get("50")).getValue()));
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationPreferredName
	 */
	public String getApplPreferredName() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new String(""));
			}
			if (!currentTerminal.getIccData().containsKey("9F12"))
				return (new String(""));
			else {
				return (new String(((STSBerTlv) currentTerminal.getIccData().get("9F12")).getValue()));
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationPAN, without the trailing 'F' padding.
	 */
	public String getApplPAN() throws JposException {
		// Converts the packed PAN to its digit text and cuts at the first 'F' found from index 10
		// onward, so padding is removed while the first ten characters are always kept.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new String(""));
			}
			if (!currentTerminal.getIccData().containsKey("5A"))
				return (new String(""));
			else {
				byte[] bPAN = ((STSBerTlv) currentTerminal.getIccData().get("5A")).getValue();
				String sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);

				// Example: value 12 34 56 78 90 12 34 5F gives '123456789012345F'; the 'F' sits at
				// index 15, so the result is '123456789012345'.
				int endPAN = sPAN.indexOf('F', 10);
				if (endPAN == -1) {
					return sPAN;
				}
				else {
					return (sPAN.substring(0, endPAN));
				}
			}
		}
		catch (StringIndexOutOfBoundsException s_e) {
			return (new String(""));
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationPANSequenceNumber
	 */
	public int getApplPANSeqNo() throws JposException {
		// Returns -1 rather than 0 for an absent or unconvertible tag, so callers can tell a
		// missing 5F34 from a sequence number of 0.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (-1);
			}
			if (!currentTerminal.getIccData().containsKey("5F34"))
				return (-1);
			else {
				byte[] pansqno = ((STSBerTlv) currentTerminal.getIccData().get("5F34"))
						.getValue();

				return ((int) STSPacking.numericByteArraytoLong(pansqno, 0, pansqno.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (-1);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationPriorityIndicator
	 */
	public byte[] getApplPriorityIndicator() throws JposException {
		// This and the following byte-array ICC getters return the tag value unconverted, with an
		// empty array for a missing table or tag.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("87"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("87")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Application Reference Currency
	 */
	public byte[] getApplRefCurrency() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F3B"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("9F3B")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Application Reference Currency Exponent
	 */
	public byte[] getApplRefCurrencyExponent() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F43"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("9F43"))
						.getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationTransactionCounterICC
	 */
	public byte[] getApplTransactionCounter() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F36"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("9F36")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationVersionNoCard
	 */
	public byte[] getApplVersionNoCard() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F08"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("9F08")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * ApplicationVersionNoTerminal
	 */
	public byte[] getApplVersionNoTerminal() throws JposException {
		// Prefers the dataset-specific 9F09 and falls back to the plain tag; no state check is
		// made, so before open the null terminal is reported as JPOS_E_CLOSED.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F09", terminalDataset)) == null)
				return (new byte[0]);
			else
				return (tlv.getValue());
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/* Methods which give us access to Authorisation Code                    */

	/**
	 * Gets the Authorisation Code (tag 89) from the issuer data.
	 * 
	 * @throws JposException if the control is not opened
	 * @return Auth Code (or empty if missing)
	 */
	public String getAuthCode() throws JposException {
		// Reads tag 89 from the issuer data, not the terminal data, and makes no state check.
		try {
			if (currentTerminal.getIssuerData() == null) {
				return (new String(""));
			}
			if (!currentTerminal.getIssuerData().containsKey("89"))
				return (new String(""));
			else {
				return (new String(((STSBerTlv) currentTerminal.getIssuerData().get("89")).getValue()));
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Sets the Authorisation Code (tag 89) in the issuer data, creating the
	 * tag if it is missing.
	 * 
	 * @param authCode
	 *            to set into the Authorisation Code padded with spaces if too
	 *            short.
	 * @throws JposException if the control is not ready, the tag is read only
	 *             or the code is too long
	 */
	public void setAuthCode(String authCode) throws JposException {
		// When 89 is missing it is created as six zero bytes with format 2, marked writable and
		// stored in the issuer data. The whole value is then filled with spaces and the code
		// copied over its start, so 'AB12' becomes 'AB12' plus two spaces. A read-only tag or a
		// code longer than the tag is refused.
		checkOpenClaimEnable();
		try {
			STSBerTlv tlv;
			if (((tlv = getBerTlv(currentTerminal.getIssuerData(),
					"89")) == null))
			{
				try {
					tlv = new STSBerTlv("89", 6,
							new byte[6]);
				}
				catch 
				(STSBerTlvException be) {
					JposException je = new JposException(JPOS_E_ILLEGAL,
							"Authorisation Code missing and could not be created.4");
					throw je;
				}
				if (tlv == null) {
					JposException je = new JposException(JPOS_E_ILLEGAL,
							"Authorisation Code missing and could not be created.4");
					throw je;
				}
				tlv.setFormat(2);
				tlv.setReadWrite();
				currentTerminal.getIssuerData().put("89", tlv);
			}
			if (tlv.isReadOnly()) {
				throw new JposException(JPOS_E_ILLEGAL,
						"Authorisation Code override not permitted.4");
			}
			if (authCode.length() > tlv.getLength()) {
				throw new JposException(JPOS_E_ILLEGAL,
						"new Authorisation Code longer than permitted: "
								+ authCode.length() + ">" + tlv.getLength()
								+ ".4");
			}

			// The space filling writes into the array returned by getValue, so the tag keeps its
			// original length whatever the code's length.
			byte[] newAuthCode = tlv.getValue();
			// always pad with spaces
			for (int ix = 0; ix < tlv.getLength(); ix++) {
				newAuthCode[ix] = (byte) ' ';
			}
			System.arraycopy(authCode.getBytes(), 0, newAuthCode, 0, authCode.length());
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Reads 8A from the terminal data without a dataset suffix.
	 */
	public String getAuthRespCode() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"8A")) == null)
				return (new String(""));
			else {
				byte[] arc = tlv.getValue();
				// Two leading zero bytes count as no response code, so an unset 8A reads as an
				// empty string. A value shorter than two bytes throws here and is reported as
				// JPOS_E_CLOSED.
				if (arc[0] == (byte) 0 && arc[1] == (byte) 0)
					return (new String(""));
				else
					return (new String(arc));
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	public String getCardholderName() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new String(""));
			}
			if (!currentTerminal.getIccData().containsKey("5F20"))
				return (new String(""));
			else {
				return (new String(((STSBerTlv) currentTerminal.getIccData().get("5F20")).getValue()));
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Cardholder Name Extended
	 * 
	 * @return String (or empty if missing)
	 */
	public String getCardholderNameExtended() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new String(""));
			}
			if (!currentTerminal.getIccData().containsKey("9F0B"))
				return (new String(""));
			else {
				return (new String(((STSBerTlv) currentTerminal.getIccData().get("9F0B")).getValue()));
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Issuer Country Code
	 * 
	 * @return numeric (or 0)
	 */
	public int getIssuerCountryCode() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (0);
			}
			if (!currentTerminal.getIccData().containsKey("5F28"))
				return (0);
			else {
				byte[] icntry = ((STSBerTlv) currentTerminal.getIccData().get("5F28"))
						.getValue();

				return ((int) STSPacking.numericByteArraytoLong(icntry, 0, icntry.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * get the Language Preference
	 * 
	 * @return String in lower case (or empty if missing)
	 */
	public String getLanguagePreference() throws JposException {
		// Lower-cases the decoded 5F2D text, e.g. 'ENFR' becomes 'enfr', so callers can compare it
		// with lower-case language codes.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new String(""));
			}
			if (!currentTerminal.getIccData().containsKey("5F2D"))
				return (new String(""));
			else {
				return (new String(((STSBerTlv) currentTerminal.getIccData().get("5F2D")).getValue())
						.toLowerCase());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Merchant Identification, up to the first 'F'.
	 * 
	 * @return String (or empty if missing)
	 */
	public String getMerchantID() throws JposException {
		// Cuts at the first 'F' anywhere in the decoded text, e.g. '1234FFFF' gives '1234'; the
		// dataset-specific 9F16 is preferred over the plain tag.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F16", terminalDataset)) == null)
				return (new String(""));
			else {
				String sMERCHID = new String(tlv.getValue());

				int endMERCHID = sMERCHID.indexOf('F');
				if (endMERCHID == -1) {
					return sMERCHID;
				}
				else {
					return (sMERCHID.substring(0, endMERCHID));
				}
			}
		}
		catch (StringIndexOutOfBoundsException s_e) {
			return (new String(""));
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the PIN Try Counter
	 * 
	 * @return numeric (or 0)
	 */
	public int getPINTryCounter() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (0);
			}
			if (!currentTerminal.getIccData().containsKey("9F17"))
				return (0);
			else {
				byte[] pin_cnt = ((STSBerTlv) currentTerminal.getIccData().get("9F17"))
						.getValue();

				return ((int) STSPacking.numericByteArraytoLong(pin_cnt, 0, pin_cnt.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the POS Entry Mode
	 * 
	 * @return numeric (or 0)
	 */
	public int getPOSEntryMode() throws JposException {
		// Unlike the capability getters, 9F39 is looked up by its plain name only, with no dataset
		// suffix.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F39")) == null)
				return (0);
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(),
						0, tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Service Code
	 * 
	 * @return numeric (or 0)
	 */
	public int getServiceCode() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (0);
			}
			if (!currentTerminal.getIccData().containsKey("5F30"))
				return (0);
			else {
				byte[] svc = ((STSBerTlv) currentTerminal.getIccData().get("5F30")).getValue();

				return ((int) STSPacking.numericByteArraytoLong(svc, 0, svc.length));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Terminal Capabilities
	 * 
	 * @return byte[] (or an array of length zero)
	 */
	public byte[] getTerminalCap() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F33", terminalDataset)) == null)
				return (new byte[0]);
			else
				return (tlv.getValue());
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Terminal Country Code
	 * 
	 * @return numeric (or 0)
	 */
	public int getTerminalCountryCode() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F1A", terminalDataset)) == null)
				return (0);
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(),
						0, tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Terminal Floor Limit.
	 * 
	 * @return long (or 0)
	 */
	public long getTerminalFloorLimit() throws JposException {
		// Masks the first int of the value as unsigned, as getAmount does; an absent tag gives 0.
		STSBerTlv tlv;
		try {
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F1B", terminalDataset)) == null)
				return (0L);
			else
				return (0xFFFFFFFFL & STSPacking.byteArrayToIntArray(tlv	.getValue(), 0, tlv.getLength())[0]);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}

	}

	/**
	 * Get the Terminal Identification.
	 * 
	 * @return String (or empty if missing)
	 */
	public String getTerminalID() throws JposException {
		// Looked up by the plain name 9F1C only; the raw bytes are decoded with the platform
		// default charset.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F1C")) == null)
				return (new String(""));
			else {
				return (new String(tlv.getValue()));
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Terminal Type
	 * 
	 * @return numeric (or 0)
	 */
	public int getTerminalType() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F35", terminalDataset)) == null)
				return (0);
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(),
						0, tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Terminal Verification Results
	 * 
	 * @return byte[]
	 * @throws JposException if the tag is missing or the control is not opened
	 */
	public byte[] getTerminalVerificationResults() throws JposException {
		// Unlike most getters here, a missing TVR throws JPOS_E_ILLEGAL instead of returning an
		// empty array, since it is expected in every transaction's terminal data.
		STSBerTlv tlv;
		try {
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"95")) == null)
				throw new JposException(JPOS_E_ILLEGAL, "Terminal Verification Results missing.2");
			return(tlv.getValue());
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Track 1 Discretionary Data
	 * 
	 * @return byte[] (or an array of length zero)
	 */
	public byte[] getTrack1DiscretionaryData() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F1F"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("9F1F")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Track 2 Discretionary Data
	 * 
	 * @return byte[] (or an array of length zero)
	 */
	public byte[] getTrack2DiscretionaryData() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F20"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("9F20")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Track 2 Equivalent Data
	 * 
	 * @return byte[] (or an array of length zero)
	 */
	public byte[] getTrack2EquivalentData() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("57"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("57")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * The reader reply ends with two status bytes, so it must be at least two bytes long. 90 00
	 * means success and both bytes are stripped: a 40-byte reply yields 38 bytes of track. 8E xx
	 * maps to a specific failure, except 8E 0D, which returns a fixed three-byte empty-track
	 * value.
	 */
	public byte[] getTrackData(int i_trackNumber) throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		byte[] response = terminal.magStripeReader.getTrack(i_trackNumber);
		// Bytes are compared as signed Java bytes, hence the casts on 0x90 and 0x8E.
		if((response[response.length-2] == (byte) 0x90) && (response[response.length-1] == (byte) 0x00)) // status word 9000 is success
		{
			byte [] track = new byte[response.length-2];
			System.arraycopy(response,0,track,0,track.length);
			return(track);
		}
		// Only the 8E family is decoded; every other non-success status word falls through to the
		// generic failure below.
		if(response[response.length-2] == (byte) 0x8e)
		{
			// Return an error
			switch(response[response.length-1])
			{
			case (byte) 0x80 :	throw new JposException(JPOS_E_FAILURE,"8E80 Native ASCII error message given by reader.1");
			case (byte) 0x81 :	throw new JposException(JPOS_E_FAILURE,"8E81 Card reader general error.1");
			case (byte) 0x82 :	throw new JposException(JPOS_E_FAILURE,"8E82 Card reader communications error.1");
			case (byte) 0x83 :	throw new JposException(JPOS_E_FAILURE,"8E83 Card reader rejected command.1");
			case (byte) 0x84 :	throw new JposException(JPOS_E_FAILURE,"8E84 Card not present or not fully inserted.3"); 
			case (byte) 0x86 :	throw new JposException(JPOS_E_FAILURE,"8E86 Card interface general error.3"); 		
			case 0x00 :			throw new JposException(JPOS_E_FAILURE,"8E00 Card reader not responding.1");
			case 0x04 :			throw new JposException(JPOS_E_FAILURE,"8E04 Instruction not supported by this reader.1");
			case 0x09 :			throw new JposException(JPOS_E_FAILURE,"8E09 Command not valid at this point.1");	
			case 0x0A :			throw new JposException(JPOS_E_FAILURE,"8E0A Timeout has expired.1");
			case 0x0B :			throw new JposException(JPOS_E_FAILURE,"8E0B Command was cancelled.1");
			case 0x0C :			throw new JposException(JPOS_E_FAILURE,"8E0C Background reading disabled.1");
			case 0x0D :
			{
				// no magnetic stripe data: return an empty track
				byte [] NOMSRDATA = {';','?',(byte)'4'};
				return NOMSRDATA;
			}
			default:
				break;
			}
		}
		// Reached for 8E codes not listed above as well as for any other status word; the message
		// carries the two status bytes as hex.
		throw new JposException(JPOS_E_FAILURE, String.valueOf(STSPacking.fromPackedByte(response,response.length-2,2))+" unknown card reader failure.1");			
	}

	public byte[] getTrack2Data() throws JposException {
		return (getTrackData(2));

	}

	/**
	 * Get the Transaction Date
	 * 
	 * @return numeric
	 */
	public int getTransactionDate() throws JposException {
		// A missing 9A and an unconvertible one both give JPOS_E_ILLEGAL, with different messages.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9A")) == null)
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Date missing.2");
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			throw new JposException(JPOS_E_ILLEGAL, "Transaction Date invalid.4");
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Transaction Reference Currency Code
	 * 
	 * @return numeric (or 0)
	 */
	public int getTransactRefCurrencyCode() throws JposException {
		// Reference currency code and exponent both prefer the dataset-specific tag and give 0
		// when absent or unconvertible.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F3C", terminalDataset)) == null)
				return (0);
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(),
						0, tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Transaction Reference Currency Exponent
	 * 
	 * @return numeric (or 0)
	 */
	public int getTransactRefCurrencyExp() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F3D",
					terminalDataset)) == null)
				return (0);
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(),
						0, tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			return (0);
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Transaction Sequence Counter
	 * 
	 * @return numeric
	 */
	public int getTransactSeqCounter() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F41")) == null)
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Sequence Number missing.2");
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(), 0, tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			throw new JposException(JPOS_E_ILLEGAL, "Transaction Sequence Number invalid: " + p_ex	.toString() + ".4");
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Transaction Status Information
	 * 
	 * @return byte[]
	 */
	public byte[] getTransactStatusInformation() throws JposException {
		STSBerTlv tlv;
		try {
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9B")) == null)
				throw new JposException(JPOS_E_ILLEGAL, "Transaction Status Information missing.2");
			return(tlv.getValue());
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get the Transaction Time
	 * 
	 * @return numeric
	 */
	public int getTransactionTime() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"9F21")) == null)
				throw new JposException(JPOS_E_ILLEGAL,	"Transaction Date missing.2");
			else {
				return ((int) STSPacking.numericByteArraytoLong(tlv.getValue(), 0,	tlv.getLength()));
			}
		}
		catch (STSPackingException p_ex) {
			throw new JposException(JPOS_E_ILLEGAL,	"Transaction Time invalid: " + p_ex	.toString() + ".4");
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	// AsyncMode property
	/**
	 * Set asynchronous mode.
	 * 
	 * @param asyncEnabled
	 *            is on
	 */
	public void setAsyncMode(boolean asyncEnabled) throws JposException {
		// Only changeable while the control is idle, claimed and enabled, so it cannot change
		// while a transaction runs.
		checkOpenClaimEnable();
		asyncMode = asyncEnabled;
	}

	/**
	 * @return true if transactions run asynchronously
	 * @jpos.access read-write
	 */
	public boolean getAsyncMode() {
		return (asyncMode);
	}

	/**
	 * @return the ATR of the smart card reader
	 */
	public byte[] getATR() {
		// Requires terminal.smartCardReader to be set; unlike the pass-throughs further down it
		// has no fallback status value.
		return terminal.smartCardReader.getAtr();
	}

	/**
	 * @return the card status of the smart card reader
	 */
	public int getCardStatus() {
		return terminal.smartCardReader.getCardStatus();
	}

	/**
	 * Set logging class.
	 * 
	 * @param classLogging
	 *            the class name
	 */
	public void setClassLogging(String classLogging) {
		// These class-name accessors forward to the terminal unchanged and do not check the
		// control state.
		terminal.setClassLogging(classLogging);
	}

	/**
	 * Get logging class.
	 * 
	 * @return the class name
	 */
	public String getClassLogging() {
		return terminal.getClassLogging();
	}

	/**
	 * Set card holder key pad class.
	 * 
	 * @param classCardHolderKeyPad
	 *            the class name
	 */
	public void setClassCardHolderKeyPad(String classCardHolderKeyPad) {
		terminal.setClassCardHolderKeyPad(classCardHolderKeyPad);
	}

	/**
	 * Get card holder key pad class.
	 * 
	 * @return the class name
	 */
	public String getClassCardHolderKeyPad() {
		return terminal.getClassCardHolderKeyPad();
	}

	/**
	 * Set card holder display class.
	 * 
	 * @param classCardHolderDisplay
	 *            the class name
	 */
	public void setClassCardHolderDisplay(String classCardHolderDisplay) {
		terminal.setClassCardHolderDisplay(classCardHolderDisplay);
	}

	/**
	 * Get card holder display class.
	 * 
	 * @return the class name
	 */
	public String getClassCardHolderDisplay() {
		return terminal.getClassCardHolderDisplay();
	}

	/**
	 * Set smart card reader class.
	 * 
	 * @param classSmartCardReader
	 *            the class name
	 */
	public void setClassSmartCardReader(String classSmartCardReader) {
		terminal.setClassSmartCardReader(classSmartCardReader);
	}

	/**
	 * Get smart card reader class.
	 * 
	 * @return the class name
	 */
	public String getClassSmartCardReader() {
		return terminal.getClassSmartCardReader();
	}

	/**
	 * Set mag stripe reader class.
	 * 
	 * @param classMagStripeReader
	 *            the class name
	 */
	public void setClassMagStripeReader(String classMagStripeReader) {
		terminal.setClassMagStripeReader(classMagStripeReader);
	}

	/**
	 * Get mag stripe reader class.
	 * 
	 * @return the class name
	 */
	public String getClassMagStripeReader() {
		return terminal.getClassMagStripeReader();
	}

	/**
	 * Set our card payment system class.
	 * 
	 * @param classCardPaymentSystem
	 *            the class name
	 */
	public void setClassCardPaymentSystem(String classCardPaymentSystem) {
		terminal.setClassCardPaymentSystem(classCardPaymentSystem);
	}

	/**
	 * Get our card payment system class.
	 * 
	 * @return the class name
	 */
	public String getClassCardPaymentSystem() {
		return terminal.getClassCardPaymentSystem();
	}

	/**
	 * Set pin verification class.
	 * 
	 * @param classPinVerification
	 *            the class name
	 */
	public void setClassPinVerification(String classPinVerification) {
		terminal.setClassPinVerification(classPinVerification);
	}

	/**
	 * Get pin verification class.
	 * 
	 * @return the class name
	 */
	public String getClassPinVerification() {
		return terminal.getClassPinVerification();
	}

	/**
	 * Set pin progress class.
	 * 
	 * @param classPinProgress
	 *            the class name
	 */
	public void setClassPinProgress(String classPinProgress) {
		terminal.setClassPinProgress(classPinProgress);
	}

	/**
	 * Get pin progress class
	 * 
	 * @return the class name
	 */
	public String getClassPinProgress() {
		return terminal.getClassPinProgress();
	}

	/**
	 * Sets the STSLogging component via the STSTerminal component.
	 */
	public void setLogging(STSLogging l) throws JposException {
		// Component setters forward to the terminal and turn its STSTerminalException into
		// JPOS_E_EXISTS, appending the severity suffix .3 to the message.
		try {
			terminal.setLogging(l);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setLogging()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSLogging getLogging() {
		return terminal.getLogging();
	}

	/**
	 * Sets the STSCardHolderKeyPad component.
	 */
	public void setCardHolderKeyPad(STSCardHolderKeyPad k) throws JposException {
		try {
			terminal.setCardHolderKeyPad(k);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS,	"setCardHolderKeyPad()"	+ s_te.toString() + ".3");
			throw je;
		}
	}

	public STSCardHolderKeyPad getCardHolderKeyPad() {
		return terminal.getCardHolderKeyPad();
	}

	/**
	 * Sets the STSCardHolderDisplay component.
	 */
	public void setCardHolderDisplay(STSCardHolderDisplay r) throws JposException {
		try {
			terminal.setCardHolderDisplay(r);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS,	"setCardHolderDisplay()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSCardHolderDisplay getCardHolderDisplay() {
		return terminal.getCardHolderDisplay();
	}

	/**
	 * Sets the STSSmartCardReader component.
	 */
	public void setSmartCardReader(STSSmartCardReader r) throws JposException {
		try {
			terminal.setSmartCardReader(r);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS,	"setSmartCardReader()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSSmartCardReader getSmartCardReader() {
		return terminal.getSmartCardReader();
	}

	/**
	 * Sets the STSMagStripeReader component.
	 */
	public void setMagStripeReader(STSMagStripeReader r) throws JposException {
		try {
			terminal.setMagStripeReader(r);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setMagStripeReader()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSMagStripeReader getMagStripeReader() {
		return terminal.getMagStripeReader();
	}

	/**
	 * Sets the STSCardPaymentSystem component.
	 */
	public void setCardPaymentSystem(STSBusinessLogic s) throws JposException {
		try {
			terminal.setCardPaymentSystem(s);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setCardPaymentSystem()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSBusinessLogic getCardPaymentSystem() {
		return terminal.getCardPaymentSystem();
	}

	/**
	 * Sets the STSPinVerification component.
	 */
	public void setPinVerification(STSPinVerification p) throws JposException {
		try {
			terminal.setPinVerification(p);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setPinVerification()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSPinVerification getPinVerification() {
		return terminal.getPinVerification();
	}

	/**
	 * Sets the STSPinProgress component.
	 */
	public void setPinProgress(STSPinProgress p) throws JposException {
		try {
			terminal.setPinProgress(p);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setPinProgress()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSPinProgress getPinProgress() {
		return terminal.getPinProgress();
	}

	/**
	 * Set a progress object.
	 * 
	 * @param p
	 *            to progress
	 */
	public void setCardHolderSelectionProgress(STSCardHolderSelectionProgress p) throws JposException {
		// The progress-object setters follow the same forwarding and error mapping as the
		// component setters above.
		try {
			terminal.setCardHolderSelectionProgress(p);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS,	"setCardHolderSelectionProgress()" + s_te.toString() + ".3");
			throw je;
		}
	}

	public STSCardHolderSelectionProgress getCardHolderSelectionProgress() {
		return terminal.getCardHolderSelectionProgress();
	}

	/**
	 * Set a progress object.
	 * 
	 * @param p
	 *            to progress
	 */
	public void setLanguageSelectionProgress(STSCardHolderLanguageSelectionProgress p) throws JposException {
		try {
			terminal.setCardHolderLanguageSelectionProgress(p);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setCardHolderSelectionProgress()"	+ s_te.toString() + ".3");
			throw je;
		}
	}

	public STSCardHolderLanguageSelectionProgress getLanguageSelectionProgress() {
		return terminal.getCardHolderLanguageSelectionProgress();
	}

	/**
	 * Set a progress object.
	 * 
	 * @param p
	 *            to progress
	 */
	public void setReadApplicationDataProgress(STSReadApplicationDataProgress p)	throws JposException {
		try {
			terminal.setReadApplicationDataProgress(p);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setReadApplicationDataProgress()"	+ s_te.toString() + ".3");
			throw je;
		}
	}

	public STSReadApplicationDataProgress getReadApplicationDataProgress() {
		return terminal.getReadApplicationDataProgress();
	}

	/**
	 * Set a progress object.
	 * 
	 * @param p
	 *            to progress
	 */
	public void setAccountSelectionProgress(STSCardHolderAccountSelectionProgress p) throws JposException {
		try {
			terminal.setCardHolderAccountSelectionProgress(p);
		}
		catch (STSTerminalException s_te) {
			JposException je = new JposException(JPOS_E_EXISTS, "setCardHolderSelectionProgress()"	+ s_te.toString() + ".3");
			throw je;
		}
	}

	public STSCardHolderAccountSelectionProgress getAccountSelectionProgress() {
		return terminal.getCardHolderAccountSelectionProgress();
	}

	// Transaction result

	public int getTransactionResult() throws JposException {
		// Returns the first DF07 byte sign-extended. authorizeSales calls this, so a sale cannot
		// start while DF07 is missing from the terminal data.
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"DF07")) == null)
				throw new JposException(JPOS_E_ILLEGAL,	"Transaction Result missing.2");
			else {
				return (tlv.getValue()[0]);
			}
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Reads DF09 from the terminal data; getAuthDecision reads a DF09 entry from the issuer data
	 * instead.
	 */
	public int getTransactionState() throws JposException {
		try {
			STSBerTlv tlv;
			if ((tlv = getBerTlv(currentTerminal.getTerminalData(),
					"DF09")) == null)
				throw new JposException(JPOS_E_ILLEGAL,	"Transaction State missing.2");
			else {
				return (tlv.getValue()[0]);
			}
		}
		catch (JposException j_e) {
			throw j_e;
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Get Cryptogram Information Data.
	 * 
	 * @return byte [] (or an array of length zero)
	 * @throws JposException if the control is not opened
	 */
	public byte[] getCryptoInfoData() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if (currentTerminal.getIccData() == null) {
				return (new byte[0]);
			}
			if (!currentTerminal.getIccData().containsKey("9F27"))
				return (new byte[0]);
			else {
				return (((STSBerTlv) currentTerminal.getIccData().get("9F27")).getValue());
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Gives 0 when the issuer data or its DF09 is absent; with no state check, a null terminal
	 * before open is reported as JPOS_E_CLOSED.
	 */
	public int getAuthDecision() throws JposException {
		try {
			if (currentTerminal.getIssuerData() == null) {
				return (0);
			}
			if (!currentTerminal.getIssuerData().containsKey("DF09"))
				return (0);
			else {
				return (((STSBerTlv) currentTerminal.getIssuerData().get("DF09")).getValue()[0]);
			}
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	/**
	 * Open of an EMVELINK device.
	 * 
	 */
	public synchronized void open(String logicalDeviceName) throws JposException {
		// Opens the terminal for the logical name, registers the display message source and the
		// reader IO listener, sets the PIN-bypass capability from the registry and creates the
		// callbacks. Each add-in is then initialised in the order it was added, with its matching
		// property string, showing message 1 before and clearing the display after. Only when all
		// of that succeeds does the state become idle and currentTerminal point at the terminal.
		if (state != JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "Device control already open.3");
			throw je;
		}
		try {
			terminal.open(logicalDeviceName);
			terminal.addDisplayMessageSource(displayMessageListenersManager);
			if (terminal.smartCardReader != null)
				terminal.smartCardReader.addIOEventListener(smartCardActionListenerY);

			capAuthorizeVoidPin = terminal.emvRegistry.isPinBypassSupported();

			callbacks = new EMVELINKCallbacks();

			// go through all added transaction types and run the init method
			Enumeration propertyParam = transactionTypesProperties.elements();
			Enumeration txnTypes = allTransactionTypes.elements();

			// check that the number of properties equals the number of classes
			if (transactionTypesProperties.size() != allTransactionTypes.size()) {
				throw new JposException(JPOS_E_FAILURE, "Some classes missing property parameter arguments .3");
			}

			while (txnTypes.hasMoreElements() && propertyParam.hasMoreElements()) {
				terminal.cardHolderDisplay.displayMessage(1);
				STSTransactionType tempTxnType = (STSTransactionType) txnTypes.nextElement();
				String tempParam = (String) propertyParam.nextElement();
				try {
					tempTxnType.init(tempParam);
				}
				catch (JposException je) {
					// can't respond if display failed
					try 
					{ 
						terminal.cardHolderDisplay.displayText(1, 2, "  CONFIG ERROR", true); 
					}
					catch (Exception ignore) 
					{
					}
					// The init failure is rethrown after the display attempt; any display error is
					// swallowed so it cannot replace the original cause.
					throw je;
				}
				terminal.cardHolderDisplay.displayText(1, 1, "", true);
			}

			state = JPOS_S_IDLE;
			currentTerminal = terminal;
		}
		catch (STSTerminalException s_te) {
			try 
			{ 
				terminal.cardHolderDisplay.displayText(1, 2, "  CONFIG ERROR", true); 
			}
			catch (Exception ignore) 
			{
			}
			// The terminal is closed again so a later open starts from scratch; the state has not
			// yet left closed at this point.
			terminal.close();
			// addSystemSeverity picks the suffix from the message text, e.g. a message mentioning
			// a file gets .2.
			JposException je = new JposException(JPOS_E_NOSERVICE, addSystemSeverity(s_te.toString()));
			throw je;
		}
	}

	/**
	 * Close the EMVELINK device Control. This frees all additional
	 * transaction types added to this control system.
	 */
	public synchronized void close() {
		// Frees every add-in with parameter 0, disables the device, closes the terminal and
		// empties all listener and add-in vectors. JposExceptions from freeing or disabling are
		// ignored so the control ends closed and unclaimed. Add-ins have to be added again before
		// the next open, since their vectors are cleared here.
		Enumeration propertyParam = transactionTypesProperties.elements();
		Enumeration txnTypes = allTransactionTypes.elements();
		try {
			while (txnTypes.hasMoreElements() && propertyParam.hasMoreElements()) {
				STSTransactionType tempTxnType = (STSTransactionType) txnTypes.nextElement();
				String tempParam = (String) propertyParam.nextElement();
				if (tempTxnType != null)
					tempTxnType.free(0);
			}
		}
		catch (JposException j_e) {}

		try {
			setDeviceEnabled(false);
		}
		catch (JposException je) 
		{
			// we are in the process of closing - close regardless
		}

		state = JPOS_S_CLOSED;
		claimed = false;

		callbacks = null;
		terminal.close();

		// clean up the vectors
		directIOListeners.removeAllElements();
		errorListeners.removeAllElements();
		outputCompleteListeners.removeAllElements();
		statusUpdateListeners.removeAllElements();

		// clean the all transaction types
		allTransactionTypes.removeAllElements();
		transactionTypesProperties.removeAllElements();
		selectedTransactionType = null;
	}

	/**
	 * Claim the EMVELINK device control.
	 */
	public void claim(int timeout) throws JposException {
		// Claiming only sets a flag: there is no waiting, the timeout is not consulted and a
		// second claim fails at once with JPOS_E_CLAIMED.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.3");
			throw je;
		}
		if (state == JPOS_S_BUSY) {
			JposException je = new JposException(JPOS_E_BUSY, "Control is busy.3");
			throw je;
		}
		if (state == JPOS_S_ERROR) {
			JposException je = new JposException(JPOS_E_FAILURE, "Control has error.3");
			throw je;
		}
		if (claimed) {
			JposException je = new JposException(JPOS_E_CLAIMED, "Control already claimed.4");
			throw je;
		}
		claimed = true;
	}

	/**
	 * Release the EMVELINK device Control.
	 */
	public void release() throws JposException {
		// The device is disabled before the claim is dropped; a failure to disable does not keep
		// the claim.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.3");
			throw je;
		}
		if (state == JPOS_S_BUSY) {
			JposException je = new JposException(JPOS_E_BUSY, "Control is busy.3");
			throw je;
		}
		if (state == JPOS_S_ERROR) {
			JposException je = new JposException(JPOS_E_FAILURE, "Control has error.3");
			throw je;
		}
		if (!claimed) {
			JposException je = new JposException(JPOS_E_NOTCLAIMED, "Control not claimed.3");
			throw je;
		}
		try {
			setDeviceEnabled(false);
		}
		catch (JposException je) 
		{
			// release regardless
		}

		claimed = false;
	}

	/**
	 * Only checks that the control is opened.
	 */
	public void checkHealth(int level) throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.3");
			throw je;
		}
	}

	/**
	 * No direct IO commands are supported; only checks the control state.
	 */
	public void directIO(int command, int[] arg, Object o) throws JposException {
		checkOpenClaimEnable();
	}

	//
	// METHODS RELATING TO A TRANSACTION PROCESSING
	//
	/**
	 * Continues the current transaction.
	 */
	public void authorizeCompletion(String TransactionReference, int Timeout) throws JposException {
		// After the checks, the state moves from idle to busy under the terminal lock. The dataset
		// is cleared before continueTransaction and re-read from DF00 afterwards, so later getters
		// see whatever dataset the transaction left there.
		checkOpenClaimEnableEMV();
		if (getCapAuthorizeCompletion() == false) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "illegal operation.4");
			throw je;
		}
		if (terminal.transaction == null) {
			JposException je = new JposException(JPOS_E_DISABLED, "terminal disabled.4");
			throw je;
		}

		// The check-and-set is synchronized on terminal, which authorizeSales and authorizeVoid
		// also lock, so only one thread can move the state from idle to busy.
		synchronized (terminal) {
			if (state != JPOS_S_IDLE) {
				JposException je = new JposException(JPOS_E_BUSY,
						"another transaction is in progress.4");
				throw je;
			}

			state = JPOS_S_BUSY;
		}

		try {
			// Clearing the dataset first makes any tag reads during the transaction use plain
			// names until DF00 is read again.
			resetTerminalDataset();
			if (!asyncMode) {
				terminal.transaction.continueTransaction(TransactionReference);
				getTerminalDataset();
				state = JPOS_S_IDLE;
			} else {
				final String transactionReference = TransactionReference;
				// In asynchronous mode the method returns as soon as the thread starts. A
				// transaction exception is dropped inside the thread, and the thread's finally
				// block returns the state to idle.
				Thread t = new Thread("authorizeCompletion-" + transactionReference) {
					public void run() {
						try {
							terminal.transaction.continueTransaction(transactionReference);
							getTerminalDataset();
						} 
						catch (STSTransactionException txe) 
						{
							// no operation
						} 
						finally {
							state = JPOS_S_IDLE;
						}
					}
				};
				t.start();
			}
		}
		catch (STSTransactionException t_e) {
			JposException je = new JposException(JPOS_E_FAILURE, "transaction failure: " + t_e.toString()	+ addTransactionSeverity(t_e.toString()));
			throw je;
		}
		catch (OutOfMemoryError e) 
		// to cover Thread creation failure in asynchronous mode
		{
			JposException je = new JposException(JPOS_E_FAILURE, "transaction failure: failed to create new Thread: " + e	.toString()	+ addTransactionSeverity(e.toString()));
			throw je;
		} 
		finally {
			// In synchronous mode the state returns to idle here even when continueTransaction
			// throws; in asynchronous mode the worker thread does it instead.
			if (!asyncMode)
			{
				state = JPOS_S_IDLE;
			}
		}
	}

	/**
	 * Only checks the control state and capability.
	 */
	public void authorizePreSales(String TransactionReference, int Timeout) throws JposException {
		// capAuthorizePreSales is fixed at false, so once the state checks pass this always fails
		// with JPOS_E_ILLEGAL.
		checkOpenClaimEnableEMV();
		if (getCapAuthorizePreSales() == false) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "illegal operation.4");
			throw je;
		}

	}

	/**
	 * Only checks the control state and capability.
	 */
	public void authorizeRefund(String TransactionReference, int Timeout) throws JposException {
		// capAuthorizeRefund is fixed at false, so once the state checks pass this always fails
		// with JPOS_E_ILLEGAL.
		checkOpenClaimEnableEMV();
		if (getCapAuthorizeRefund() == false) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "illegal operation.4");
			throw je;
		}
	}

	/**
	 * Starts a sales transaction.
	 */
	public void authorizeSales(String TransactionReference, int Timeout) throws JposException {
		// Unlike the other authorize methods it has no capability check. It first asks
		// getTransactionResult, which throws if DF07 is missing, and refuses with JPOS_E_BUSY
		// while the previous transaction still waits for input from the merchant.
		checkOpenClaimEnableEMV();
		if (terminal.transaction == null)
		{
			JposException je = new JposException(JPOS_E_DISABLED, "terminal disabled.4");
			throw je;
		}
		// refuse to start while the current transaction waits on the merchant
		switch (getTransactionResult()) {
		case 6:
			throw new JposException(JPOS_E_BUSY,
					"waiting for manual authorisation and external CVM, use authorizeCompletion().4");
		case 7:
		case 11:
			throw new JposException(JPOS_E_BUSY,
					"waiting for manual authorisation, use authorizeCompletion().4");
		case 8:
			throw new JposException(JPOS_E_BUSY,
					"waiting for external CVM, use authorizeCompletion().4");
		case 10:
			throw new JposException(JPOS_E_BUSY,
					"waiting for amount, use authorizeCompletion().4");
		case 12:
			throw new JposException(JPOS_E_BUSY,
					"waiting for cashback confirmation, use authorizeCompletion().4");
		}

		synchronized (terminal) {
			if (state != JPOS_S_IDLE) {
				JposException je = new JposException(JPOS_E_BUSY,
						"another transaction is in progress.4");
				throw je;
			}

			state = JPOS_S_BUSY;
		}

		try {
			// startTransaction runs with the same state, dataset and threading handling as
			// authorizeCompletion.
			resetTerminalDataset();
			if (!asyncMode) {
				terminal.transaction.startTransaction(TransactionReference);
				getTerminalDataset();
			}
			else {
				final String transactionReference = TransactionReference;
				Thread t = new Thread("authorizeSales-"	+ transactionReference) {
					public void run() {
						try {
							terminal.transaction.startTransaction(transactionReference);
							getTerminalDataset();
						}
						catch (STSTransactionException txe) 
						{
							// no operation
						}
						finally {
							state = JPOS_S_IDLE;
						}
					}
				};
				t.start();
			}
		}
		catch (STSTransactionException t_e) {
			JposException je = new JposException(JPOS_E_FAILURE,
					"transaction failure: " + t_e.toString() + addTransactionSeverity(t_e.toString()));
			throw je;
		}
		catch (OutOfMemoryError e) 
		// to cover Thread creation failure in asynchronous mode
		{
			JposException je = new JposException(JPOS_E_FAILURE,
					"transaction failure: failed to create new Thread: " + e.toString() + addTransactionSeverity(e.toString()));
			throw je;
		}
		finally {
			if (!asyncMode)
			{
				state = JPOS_S_IDLE;
			}
		}
	}

	/**
	 * Cancels the transaction.
	 */
	public void authorizeVoid(String TransactionReference, int Timeout) throws JposException {
		// Cancels through cancelTransaction, using the same checks, lock and threading pattern as
		// authorizeCompletion.
		checkOpenClaimEnableEMV();
		if (getCapAuthorizeVoid() == false) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "illegal operation.4");
			throw je;
		}
		if (terminal.transaction == null) {
			JposException je = new JposException(JPOS_E_DISABLED, "terminal disabled.4");
			throw je;
		}

		synchronized (terminal) {
			if (state != JPOS_S_IDLE) {
				JposException je = new JposException(JPOS_E_BUSY,
						"another transaction is in progress.4");
				throw je;
			}

			state = JPOS_S_BUSY;
		}

		try {
			resetTerminalDataset();
			if (!asyncMode) {
				terminal.transaction.cancelTransaction(TransactionReference);
				getTerminalDataset();
			}
			else {
				final String transactionReference = TransactionReference;
				Thread t = new Thread("authorizeVoid-"	+ transactionReference) {
					public void run() {
						try {
							terminal.transaction.cancelTransaction(transactionReference);
							getTerminalDataset();
						}
						catch (STSTransactionException txe) 
						{
							// no operation
						}
						finally {
							state = JPOS_S_IDLE;
						}
					}
				};
				t.start();
			}
		}
		catch (STSTransactionException t_e) {
			JposException je = new JposException(JPOS_E_FAILURE,
					"transaction failure: " + t_e.toString() + addTransactionSeverity(t_e.toString()));
			throw je;
		}
		finally {
			if (!asyncMode)
			{
				state = JPOS_S_IDLE;
			}
		}
	}

	/**
	 * Cancels or bypasses the PIN entry of the running transaction.
	 * Only allowed while a transaction is in progress.
	 * 
	 * @param cancelTransaction true to cancel the transaction, false to bypass the PIN
	 * @throws JposException if the control is not in a transaction, the
	 *             reference does not match or PIN cancel is not possible
	 */
	public void authorizeVoidPin(String TransactionReference, int Timeout, boolean cancelTransaction) throws JposException {
		// Works only while a transaction runs: closed, idle and error states are refused, so in
		// practice the state must be busy. It avoids checkOpenClaimEnable because that method
		// rejects the busy state the running transaction holds.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		if (state == JPOS_S_IDLE) {
			JposException je = new JposException(2, "Control is idle.4");
			throw je;
		}
		if (state == JPOS_S_ERROR) {
			JposException je = new JposException(JPOS_E_FAILURE, "Control has error.4");
			throw je;
		}
		if (!claimed) {
			JposException je = new JposException(JPOS_E_NOTCLAIMED, "Control not claimed.4");
			throw je;
		}
		if (!deviceEnabled) {
			JposException je = new JposException(JPOS_E_DISABLED, "Control not enabled.4");
			throw je;
		}

		if (getCapAuthorizeVoidPin() == false) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "illegal operation.4");
			throw je;
		}

		if (terminal.transaction == null) {
			JposException je = new JposException(JPOS_E_DISABLED, "terminal disabled.4");
			throw je;
		}

		// The reference must equal DF08 of the running transaction, so a PIN void aimed at any
		// other transaction is refused.
		if (getTransactionReference().compareTo(TransactionReference) != 0) {
			JposException je = new JposException(JPOS_E_FAILURE, "Current transaction is: "
					+ getTransactionReference() + " not: " + TransactionReference + ".4");
			throw je;
		}

		// 1 and 2 mean the PIN was already cancelled or bypassed, 3 means it may still be
		int ix = terminal.pinVerification.getPinCancelControl();
		if (ix == 2 || ix == 1) {
			JposException je = new JposException(JPOS_E_FAILURE, "PIN has already been cancelled.4");
			throw je;

		}
		else if (ix == 3) {
			// cancelTransaction true stores 1 (cancel) and false stores 2 (bypass); either value
			// makes any later call fail with 'already cancelled'.
			if (cancelTransaction)
				ix = 1;
			else
				ix = 2;
			terminal.pinVerification.setPinCancelControl(ix);
			// wake up the thread waiting on the smart card reader
			terminal.smartCardReader.interruptTransportLayer();
			return;
		}
		else {
			JposException je = new JposException(JPOS_E_FAILURE, "not available at this time.4");
			throw je;
		}
	}

	/**
	 * Interrupts the reader's transport layer, as authorizeVoidPin does, but performs no state
	 * checks.
	 */
	public void cancelMenuSelection() 
	throws JposException
	{
		if (terminal == null || terminal.smartCardReader==null)
		{
			throw new JposException(JPOS_E_FAILURE, "Terminal not yet initialised");
		}
		terminal.smartCardReader.interruptTransportLayer();
	}
	/**
	 * Only checks the control state and capability.
	 */
	public void authorizeVoidPreSales(String TransactionReference, int Timeout) throws JposException {
		checkOpenClaimEnableEMV();
		if (getCapAuthorizeVoidPreSales() == false) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "illegal operation.4");
			throw je;
		}
	}

	/**
	 * capCheckCard is fixed at false, so once the state checks pass this always fails with
	 * JPOS_E_ILLEGAL.
	 */
	public void checkCard(String TransactionReference, int Timeout) throws JposException {
		checkOpenClaimEnable();
		if (getCapCheckCard() == false) {
			JposException je = new JposException(JPOS_E_ILLEGAL,	"illegal operation.4");
			throw je;
		}
	}

	public void clearOutput() throws JposException {
		checkOpenClaimEnable();
		// no output available at this time
	}

	/**
	 * The hardware pass-throughs need no open or claim; when the component is missing they return
	 * the COMMAND_NOT_VALID_AT_THIS_POINT status bytes instead of throwing.
	 */
	public byte[] insertCard(boolean wait) {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.insertCard(wait));
		}
	}

	public byte[] ejectCard() {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.ejectCard());
		}
	}

	/**
	 * Retain the card.
	 * 
	 * @return status
	 */
	public byte[] retainCard() {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.retainCard());
		}
	}

	/**
	 * @param command
	 * @param timeout
	 */
	public byte[] exchangeAPDU(byte[] command, int timeout) {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.exchangeAPDU(command, timeout));
		}
	}

	public byte[] transportLayer(byte[] command, int timeout) {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.transportLayer(command, timeout));
		}
	}

	public boolean isCardIn() {
		if (terminal.smartCardReader == null) {
			return (false);
		}
		else {
			return (terminal.smartCardReader.isCardIn());
		}
	}

	/**
	 * Without a reader this reports true, the same 'no card' answer that isCardIn gives as false.
	 */
	public boolean isCardOut() {
		if (terminal.smartCardReader == null) {
			return (true);
		}
		else {
			return (terminal.smartCardReader.isCardOut());
		}
	}

	public byte[] cardOn() {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.cardOn());
		}
	}

	public byte[] cardOff() {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.cardOff());
		}
	}

	public byte[] displayText(int row, int offset, String text, boolean clear) {
		if (terminal.cardHolderDisplay == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.cardHolderDisplay.displayText(row, offset, text, clear));
		}
	}

	public byte[] displayTextCodetable(int codetable, int row, int offset, String text, boolean clear) {
		if (terminal.cardHolderDisplay == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.cardHolderDisplay.displayText(codetable, row, offset, text, clear));
		}
	}

	public void displayMessage(int messageID) {
		if (terminal.cardHolderDisplay == null) {
			return;
		}
		else {
			terminal.cardHolderDisplay.displayMessage(messageID);
		}
	}

	public byte[] getSmartCardReaderFirmwareVersion() {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.getFirmwareVersion());
		}
	}

	public byte[] getSmartCardReaderEMVFirmwareVersion() {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.getEMVFirmwareVersion());
		}
	}

	/**
	 * Returns null rather than a status array when there is no reader, since its result is a
	 * string.
	 */
	public String getSmartCardReaderSerialNumber() {
		if (terminal.smartCardReader == null) {
			return null;
		}
		else {
			return (terminal.smartCardReader.getSerialNumber());
		}
	}

	public byte[] getKey() {
		if (terminal.cardHolderKeyPad == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.cardHolderKeyPad.getKey());
		}
	}

	public byte[] getKey(int timeout) {
		if (terminal.cardHolderKeyPad == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.cardHolderKeyPad.getKey(timeout));
		}
	}

	public byte[] executeMacro(byte[] macro, int timeout) {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.smartCardReader.executeMacro(macro, timeout));
		}
	}

	// executeMacro with STS encoded macro: 0xFF, macro number, parameters
	public byte[] executeMacro(int macro, byte[] parms, int timeout) {
		// Builds 0xFF, the macro number and any parameters into one command, e.g. macro 5 with
		// parameters 01 02 gives FF 05 01 02, then sends it through the byte-array overload. Only
		// the low byte of macro is written, so 0x105 also sends 05.
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}

		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write((byte) 0xFF);
			data.write((byte) macro);
			if (parms != null) {
				data.write(parms);
			}

			return (executeMacro(data.toByteArray(), timeout));
		}
		catch (Exception e) {
			return (INVALID_PARAMETERS);
		}
	}

	public byte[] executePINMacro(byte[] macro, int timeout) {
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.cardHolderKeyPad.executePINMacro(macro, timeout));
		}
	}

	/**
	 * The command is the language code bytes, then 0xFF, the macro number and the packed account
	 * digits. Example: language 'EN' and account '1234567890123' give 'en', FF, the macro byte and
	 * '123456789012' packed into six bytes. Any failure, including an account shorter than 13
	 * characters, returns INVALID_PARAMETERS.
	 */
	public byte[] executePINMacro(int macro, String lang, String accno, int t_o) {
		try {
			// A language that is not exactly two characters falls back to 'en'; the result is then
			// lower-cased.
			if (lang == null || lang.length() != 2) {
				lang = "en";
			}

			lang = lang.toLowerCase();

			if (accno == null || accno.length() < 13) {
				return (INVALID_PARAMETERS);
			}

			// the 12 digits of the account number before the check digit
			int length = accno.length();
			String acc12DigitsNoCheck = accno.substring(length - 13, length - 1);

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(STSLanguageUtilities.getSafeBytes(lang));
			data.write((byte) 0xFF);
			data.write((byte) macro);
			// Twelve digits pack into six bytes, two digits per byte.
			byte[] accountB = new byte[acc12DigitsNoCheck.length() / 2];
			STSPacking.toPackedByte(accountB, 0, acc12DigitsNoCheck, 0,	acc12DigitsNoCheck.length());
			data.write(accountB);

			return (executePINMacro(data.toByteArray(), t_o));
		}
		catch (Exception e) {
			return (INVALID_PARAMETERS);
		}
	}

	/**
	 * Displays a language specific message on the Cardholder Display and
	 * notifies the display message listeners.
	 * 
	 * @param column
	 *            on the CardHolderDisplay
	 * @param row
	 *            on the CardHolderDisplay
	 * @param language
	 *            code
	 * @param languageKey
	 *            key of the message
	 * @param clear
	 *            the display
	 * @return the display response, or null if there is no such message
	 */
	public byte[] displayLangString(int column, int row, String language, String languageKey, boolean clear) {
		{
			// Listeners are told of the message, as a prompt element, before the registry lookup,
			// so they hear of it even when no text exists. The text is then drawn with the
			// language's code table when the display supports code tables, otherwise as plain
			// text. A null return means the key had no text in that language.
			DisplayMessageImpl message = new DisplayMessageImpl();
			message.addElementToRow(row, new DisplayMessageElement_prompt(languageKey, language));
			message.setRowStartColumn(row, column);
			displayMessageListenersManager.displayMessage(message, terminal.registry);
			// get language specific string from registry files
			String msg = terminal.registry.getLangString(language, languageKey);

			if (msg != null && msg.length() > 0) {
				if (terminal.registry.isCardHolderDisplaySupportCodeTables()) {
					int codetable = terminal.registry.getLangCodeTableIndex(language);
					return displayTextCodetable(codetable, column, row, msg, clear);
				}
				else {
					return displayText(column, row, msg, clear);
				}
			}
			else	return null;
		}
	}

	/**
	 * Displays a message in the current language of the Cardholder Display.
	 * 
	 * @param column
	 *            on the CardHolderDisplay
	 * @param row
	 *            on the CardHolderDisplay
	 * @param languageKey
	 *            key of the message
	 * @param clear
	 *            the display
	 * @return the display response, or null if there is no such message
	 */
	public byte[] displayCurrentLangString(int column, int row, String languageKey, boolean clear) {
		// Uses the language the card holder display currently reports, so the display must be set
		// for this to work.
		String language = getCurrentLanguage();
		return displayLangString(column, row, language, languageKey, clear);
	}

	public String getCurrentLanguage() {
		return terminal.getCardHolderDisplay().getLanguage();
	}

	public byte[] getMenuOption(String title, int titleCodeTableIndex, String options[], int optionCodeTableIndices[], int timeout) {
		return terminal.getCardHolderKeyPad().getMenuOption(title, titleCodeTableIndex, options, optionCodeTableIndices, timeout);
	}

	// Stores a list of TLV objects in the issuer data and returns their values
	public String setTags(String tagsList) throws JposException {

		// Parses a hex string of concatenated TLVs, stores each object in the issuer data and
		// returns getTags for the same tags. All parsing happens before anything is stored, so a
		// malformed list leaves the issuer data unchanged. Example: '8A023030' stores tag 8A with
		// two bytes and returns '00023030'.
		if (tagsList == null || tagsList.length() == 0)
			throw new JposException(JPOS_E_ILLEGAL,	"TLV object list is missing.2");

		if (tagsList.length() % 2 != 0)
			throw new JposException(JPOS_E_ILLEGAL,	"TLV object list contains odd number of characters.2");

		if (this.currentTerminal.getIssuerData() == null) {
			JposException je = new JposException(JPOS_E_FAILURE,
					"no place to store TLV object list.4");
			throw je;
		}

		// test that they are all technically there and can be stored
		Vector tlvObjects = new Vector();
		STSBerTlv tlv;

		try {
			byte[] tagsListByte = new byte[tagsList.length() / 2];
			STSPacking.toPackedByte(tagsListByte, 0, tagsList, 0, tagsList.length());

			// The packed bytes become the value of an outer TLV tagged 20 so that its first/next
			// iteration can split them into the individual objects.
			tlv = new STSBerTlv("20", tagsListByte.length, tagsListByte);
			if (tlv == null) {
				throw new JposException(JPOS_E_ILLEGAL, "TLV object list could not be processed.2");
			}

			STSBerTlv nextTlv = tlv.getFirstSTSBerTLV();
			while (nextTlv != null) {
				tlvObjects.addElement(nextTlv);
				nextTlv = tlv.getNextSTSBerTLV();
			}
		}
		catch (STSPackingException ps_e) 
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contained errors: " + ps_e.toString() + ".2");
		}
		catch (STSBerTlvException bs_e) 
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contained errors: " + bs_e.toString() + ".2");
		}

		// store them all in the IssuerData
		Enumeration allTlvObjects = tlvObjects.elements();
		String nextTag;
		StringBuffer tagList = new StringBuffer();
		int scriptCountPre = 0;
		int scriptCountPost = 0;

		while (allTlvObjects.hasMoreElements()) {
			tlv = (STSBerTlv) allTlvObjects.nextElement();
			nextTag = tlv.getTag();
			tagList.append(nextTag);
			// issuer scripts 71 and 72 are stored with a script count suffix
			if (nextTag.compareTo("71") == 0) {
				// Scripts get keys 710, 711, ... and 720, 721, ... in list order; getTags applies
				// the same numbering, so the returned values match the scripts just stored.
				nextTag = "71" + scriptCountPre;
				scriptCountPre++;
			}
			else if (nextTag.compareTo("72") == 0) {
				nextTag = "72" + scriptCountPost;
				scriptCountPost++;
			}
			currentTerminal.getIssuerData().put(nextTag, tlv);
		}

		return (getTags(tagList.toString()));
	}

	public String setTerminalTags(String tagsList, boolean forceOverwrite) 
	throws JposException 
	{
		return (setTerminalTags(tagsList, null, forceOverwrite));
	}

	/**
	 * Stores TLVs in the terminal data under a dataset key: the given datasetID, or the current
	 * dataset when it is null. New tags are stored as given. Existing ones, found under the
	 * dataset key or the plain tag, are replaced by the new TLV carrying the old length limits,
	 * DOL exclusion, format and name. Returns the values read back through getTags with the same
	 * dataset.
	 */
	public String setTerminalTags(String tagsList, String datasetID, boolean forceOverwrite)
	throws JposException 
	{
		// Refreshes the dataset from DF00 before it is used to build the keys below.
		getTerminalDataset();

		if (tagsList == null || tagsList.length() == 0)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list is missing.2");
		}

		if (tagsList.length() % 2 != 0)
		{
			throw new JposException(JPOS_E_ILLEGAL, "TLV object list contains odd number of characters.2");
		}

		if (this.currentTerminal.getTerminalData() == null) {
			JposException je = new JposException(JPOS_E_FAILURE,
					"no place to store TLV object list.4");
			throw je;
		}

		// test that they are all technically there and can be stored
		Vector tlvObjects = new Vector();
		STSBerTlv tlv;

		try {
			byte[] tagsListByte = new byte[tagsList.length() / 2];
			STSPacking.toPackedByte(tagsListByte, 0, tagsList, 0, tagsList.length());

			tlv = new STSBerTlv("20", tagsListByte.length, tagsListByte);
			if (tlv == null) {
				throw new JposException(JPOS_E_ILLEGAL,
						"TLV object list could not be processed.2");
			}

			STSBerTlv nextTlv = tlv.getFirstSTSBerTLV();
			while (nextTlv != null) {
				tlvObjects.addElement(nextTlv);
				nextTlv = tlv.getNextSTSBerTLV();
			}
		}
		catch (STSPackingException ps_e) 
		{
			throw new JposException(JPOS_E_ILLEGAL,
					"TLV object list contained errors: " + ps_e.toString() + ".2");
		}
		catch (STSBerTlvException bs_e) 
		{
			throw new JposException(JPOS_E_ILLEGAL,
					"TLV object list contained errors: " + bs_e.toString() + ".2");
		}

		Enumeration allTlvObjects = tlvObjects.elements();
		String nextTag;
		String nextTagWithoutDataset;

		StringBuffer tagList = new StringBuffer();
		while (allTlvObjects.hasMoreElements()) {
			STSBerTlv nextTlv = (STSBerTlv) allTlvObjects.nextElement();
			nextTagWithoutDataset = nextTlv.getTag();
			tagList.append(nextTagWithoutDataset);
			// append the dataset ID to the terminal data tag if any
			if (datasetID == null) {
				if (terminalDataset == null || terminalDataset.length() == 0) {
					nextTag = nextTagWithoutDataset;
				}
				else {
					// With dataset '2', tag 9F33 is stored as '9F33.2'.
					nextTag = nextTagWithoutDataset + "." + terminalDataset;
				}
			}

			else {
				// An explicit dataset is trimmed, and a blank one means the plain tag name.
				datasetID = datasetID.trim();
				if (datasetID.length() != 0) {
					nextTag = nextTagWithoutDataset + "." + datasetID;
				}
				else {
					nextTag = nextTagWithoutDataset;
				}
			}
			// try the dataset specific tag first, then the tag without dataset
			tlv = (STSBerTlv) currentTerminal.terminalData.get(nextTag);
			if (tlv == null) {
				tlv = (STSBerTlv) currentTerminal.terminalData.get(nextTagWithoutDataset);
			}

			if (tlv == null) {
				// A tag unknown under both keys is stored as given, with no length check and with
				// its read-only flag as parsed.
				currentTerminal.terminalData.put(nextTag, nextTlv);
				continue;
			}

			// skip read-only tags unless overwrite is forced, and values outside the length limits
			if (!forceOverwrite && tlv.isReadOnly() || tlv.getLengthMin() >= 0 && tlv.getLengthMax() >= 0
					&& (nextTlv.getLength() > tlv.getLengthMax() || nextTlv.getLength() < tlv.getLengthMin())) {
				// Operator precedence makes the read-only part apply only without forceOverwrite,
				// while the length check always applies. Example: limits 2..4 skip a 6-byte value
				// even when forced. A limit below zero disables the length check.
				continue;
			}

			// A writable existing tag makes the replacement writable; after a forced overwrite of
			// a read-only tag the new TLV keeps its flag as parsed.
			if (!tlv.isReadOnly()) {
				nextTlv.setReadWrite();
			}

			// copy the properties of the existing tag
			nextTlv.setLengthMin(tlv.getLengthMin());
			nextTlv.setLengthMax(tlv.getLengthMax());
			nextTlv.setExcludefromDol(tlv.isExcludefromDol());
			nextTlv.setFormat(tlv.getFormat());
			nextTlv.setName(tlv.getName());

			// Stored under the dataset key even when the existing entry was found under the plain
			// tag, so the plain default stays as it was.
			currentTerminal.getTerminalData().put(nextTag, nextTlv);
		}

		// return the tags
		return (getTags(tagList.toString(), datasetID));
	}

	/**
	 * getTags searches issuer, ICC and terminal data; getTerminalTags below searches the terminal
	 * data only.
	 */
	public String getTags(String tagsList) 
	throws JposException 
	{
		return (getTags(tagsList, null));
	}

	public String getTags(String tagsList, String datasetID) 
	throws JposException 
	{
		return this.getTags(tagsList, datasetID, false);
	}

	/**
	 * Get TLV values from the terminal data only.
	 * @param tagsList 
	 * @return  TLV
	 * @throws JposException
	 */
	public String getTerminalTags(String tagsList) 
	throws JposException
	{
		return (getTags(tagsList, null, true));
	}

	/**
	 * Get TLV values from the terminal data only, by dataset ID.
	 * @param tagsList
	 * @param datasetID
	 * @return TLV
	 * @throws JposException
	 */
	public String getTerminalTags(String tagsList, String datasetID) 
	throws JposException 
	{
		return (getTags(tagsList, datasetID, true));
	}

	// Returns the length and value of every tag in the list; absent tags get length 0
	private String getTags(String tagsList, String datasetID, boolean terminalDataOnly) 
	throws JposException 
	{
		// For each tag in the hex list it appends four hex digits of length and then the value in
		// hex, or '0000' when the tag is found nowhere. Example: '9F025A' with 9F02 holding six
		// bytes and no 5A gives '0006' plus twelve hex digits, then '0000'. The search order is
		// issuer data, ICC data, then terminal data with dataset resolution.
		getTerminalDataset();

		if (tagsList == null || tagsList.length() == 0) {
			throw new JposException(JPOS_E_ILLEGAL, "Tag list is missing.2");
		}
		if (tagsList.length() % 2 != 0)
		{
			throw new JposException(JPOS_E_ILLEGAL, "Tag list contains odd number of characters.2");
		}

		StringBuffer returnValues = new StringBuffer();
		int counter;

		byte[] tagsListByte = new byte[tagsList.length() / 2];
		STSBerTlv foundTlv;
		String[] tags = new String[tagsList.length() / 2];
		String thisTag = null;
		try {
			STSPacking.toPackedByte(tagsListByte, 0, tagsList, 0, tagsList.length());

			int scriptCountPre = 0;
			int scriptCountPost = 0;
			for (counter = 0; counter < tagsListByte.length; counter++) {
				// A first byte whose low five bits are all 1, such as 0x9F, 0xDF or 0x5F, starts a
				// two-byte tag; any other byte, such as 0x5A, is a one-byte tag. Tags are read as
				// at most two bytes.
				if ((tagsListByte[counter] & (byte) 0x1F) == (byte) 0x1F) {
					// its a two byte tag
					if (counter + 1 >= tagsListByte.length) {
						// A two-byte tag needs its second byte, so a list ending in 9F alone is
						// rejected.
						throw new JposException(JPOS_E_ILLEGAL,	"Last Tag in list is malformed.2");
					}
					thisTag = STSPacking.fromPackedByte(tagsListByte, counter, 2);
					counter++;
				}
				else {
					// its a one byte tag
					thisTag = STSPacking.fromPackedByte(tagsListByte, counter, 1);
				}
				// issuer scripts 71 and 72 are stored with a script count suffix
				if (thisTag.compareTo("71") == 0) {
					thisTag = "71" + scriptCountPre;
					scriptCountPre++;
				}
				else if (thisTag.compareTo("72") == 0) {
					thisTag = "72" + scriptCountPost;
					scriptCountPost++;
				}
				foundTlv = null;
				if (!terminalDataOnly
						&& (currentTerminal.getIssuerData() != null)
						&& currentTerminal.getIssuerData().containsKey(thisTag)) {
					foundTlv = (STSBerTlv) currentTerminal.getIssuerData().get(thisTag);
				}
				else if (!terminalDataOnly && currentTerminal.getIccData() != null
						&& currentTerminal.getIccData().containsKey(thisTag))
					foundTlv = (STSBerTlv) currentTerminal.getIccData().get(thisTag);
				else if (currentTerminal.getTerminalData() != null) {
					// append the dataset ID to the terminal data tag if any
					if (datasetID == null) {
						// With no explicit dataset the current one is tried first; when it is
						// empty the key becomes e.g. '9F02.', and the plain key is then tried.
						foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(
										thisTag + "." + terminalDataset);
						if (foundTlv == null) 
						{
							// fall back to the tag without dataset
							foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(thisTag);
						}
					}

					else {
						// An explicit dataset gets no fallback: a blank one reads the plain key, a
						// non-empty one reads only 'tag.dataset'.
						datasetID = datasetID.trim();
						if (datasetID.length() == 0)
						{
							foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(thisTag);
						}
						else
						{
							foundTlv = (STSBerTlv) currentTerminal.getTerminalData().get(thisTag + "." + datasetID);
						}
					}
				}

				// A tag stored in the issuer or ICC data shadows a terminal data tag of the same
				// name.
				if (foundTlv != null) {
					returnValues.append(intToHexString(foundTlv.getLength()));
					returnValues.append(STSPacking.fromPackedByte(foundTlv.getValue(), 0, foundTlv.getLength()));
				}
				else {
					// When DF26 is in none of the tables it is computed from all three; a failure
					// of that computation is reported as an absent tag.
					if (thisTag.equalsIgnoreCase("DF26")) {
						STSEMVAPACSDataAccess1 access = new STSEMVAPACSDataAccess1(
								currentTerminal.getIccData(), 
								 							currentTerminal.getIssuerData(), 
								 							currentTerminal.getTerminalData());
											
						try {
							byte[] reasonOnLine = access.getApacsReasonOnLineCode();
							returnValues.append(intToHexString(reasonOnLine.length));
							returnValues.append(STSPacking.fromPackedByte(reasonOnLine, 0, reasonOnLine.length));
						}
						catch (STSBusinessLogicException bs_e) 
						{
							returnValues.append(intToHexString(0));	// absence of the tag
						}
					}
					else {
						returnValues.append(intToHexString(0));	// absence of the tag
					}
				}
			}
		}
		catch (STSPackingException ps_e) 
		{
			throw new JposException(JPOS_E_ILLEGAL,	"Tag list format error: " + ps_e.toString()	+ ".2");
		}
		return (returnValues.toString());
	}

	/**
	 * Change Dataset.
	 * Any future reference to terminal data will be with respect to this dataset.
	 * @param dataset to change to
	 * @throws JposException if the dataset is null or no application is selected
	 */
	public void setApplicationDataset(String dataset) 
	throws JposException 
	{
		// Requires an application to be selected on the terminal. It records the dataset here,
		// replaces DF00 in the current terminal data with the dataset name (format 2), informs the
		// selected AID and logs the switch. getTerminalDataset later reads the same value back
		// from DF00.
		if (dataset == null) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "Can not change to a null dataset");
			throw je;
		}

		if (terminal == null || terminal.selectedAid == null)
		{
			JposException je = new JposException(JPOS_E_ILLEGAL, "Application not available for selection");
			throw je;
		}
		try {
			this.terminalDataset = dataset;
			currentTerminal.getTerminalData().remove("DF00");
			STSBerTlv tlv = new STSBerTlv("DF00", terminalDataset.length(), terminalDataset.getBytes());
			tlv.setFormat(2);
			currentTerminal.getTerminalData().put("DF00", tlv);
			this.terminal.selectedAid.setDataset(dataset);
			terminal.logging.log(this, 0, 3,
					"Switched to Terminal Dataset :" + dataset);
		}
		catch (STSBerTlvException e) {
			throw new JposException(JPOS_E_FAILURE, "Error switching to Terminal Dataset: " + dataset);
		}
	}

	// The root EMVELINK control has no parent.
	public void setParent(EMVELINK e) throws JposException {
		JposException je = new JposException(JPOS_E_ILLEGAL,"This method is not available at any time.3");
		throw je;
	}

	/**
	 * EMVELINK itself implements STSTransactionType, and these lifecycle calls forward to the
	 * selected add-in. init and free need no open or claim, while open/do/closeTransaction go
	 * through checkOpenClaimEnableADDIN. init, closeTransaction and free clear the dataset
	 * afterwards; openTransaction and doTransaction re-read it from DF00 so the getters follow
	 * what the add-in set.
	 */
	public int init(String runParameters) 
	throws JposException 
	{
		if (selectedTransactionType == null) {
			JposException je = new JposException(JPOS_E_FAILURE, "No transaction type selected for init.3");
			throw je;
		}

		int result = selectedTransactionType.init(runParameters);
		resetTerminalDataset();
		return result;
	}

	public int openTransaction(String transactionReference) 
	throws JposException 
	{
		checkOpenClaimEnableADDIN();
		if (selectedTransactionType == null) {
			JposException je = new JposException(JPOS_E_FAILURE, "No transaction type selected for openTransaction.3");
			throw je;
		}

		int result = selectedTransactionType.openTransaction(transactionReference);
		getTerminalDataset();
		return result;
	}

	public int doTransaction(String transactionReference) 
	throws JposException 
	{
		checkOpenClaimEnableADDIN();
		if (selectedTransactionType == null) {
			JposException je = new JposException(JPOS_E_FAILURE, "No transaction type selected for doTransaction.3");
			throw je;
		}

		int result = selectedTransactionType.doTransaction(transactionReference);
		getTerminalDataset();
		return result;
	}

	public int closeTransaction(String transactionReference) 
	throws JposException 
	{
		checkOpenClaimEnableADDIN();
		if (selectedTransactionType == null) {
			JposException je = new JposException(JPOS_E_FAILURE, "No transaction type selected for closeTransaction.3");
			throw je;
		}

		int result = selectedTransactionType.closeTransaction(transactionReference);
		resetTerminalDataset();
		return result;
	}

	public int free(int freeParameter) throws JposException {
		if (selectedTransactionType == null) {
			JposException je = new JposException(JPOS_E_FAILURE,
					"No transaction type selected for free.3");
			throw je;
		}
		int result = selectedTransactionType.free(freeParameter);
		resetTerminalDataset();
		return result;
	}

	/**
	 * Returns the terminal the property methods read, which is an add-in's terminal while one is
	 * selected.
	 */
	public STSTerminal getTerminal() {
		return currentTerminal;
	}

	public void addTransactionType(String classForTransaction) 
	throws JposException 
	{
		// An add-in added without properties is initialised with an empty string during open.
		addTransactionType(classForTransaction, "");
	}

	/**
	 * Allowed only while closed, because open is where add-ins are initialised. A class already
	 * present is refused. Otherwise the class is loaded, must implement STSTransactionType, is
	 * created with its no-argument constructor and gets this control as parent before both vectors
	 * grow together. Any failure in the try, including the interface check, is reported as 'Could
	 * not instantiate'.
	 */
	public void addTransactionType(String classForTransaction, String classProperties) 
	throws JposException 
	{
		if (state != JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_FAILURE,
					"Cannot addTransactionType after open() and before closed().3");
			throw je;
		}

		synchronized (allTransactionTypes) {
			Enumeration txnTypes = allTransactionTypes.elements();
			while (txnTypes.hasMoreElements()) {
				STSTransactionType tempTxnType = (STSTransactionType) txnTypes.nextElement();
				// Only the argument is trimmed before comparing, so ' a.B ' matches a class named
				// a.B.
				if (tempTxnType.getClass().getName().compareTo(classForTransaction.trim()) == 0) {
					JposException je = new JposException(JPOS_E_FAILURE,
							classForTransaction + " has already been added.3");
					throw je;
				}
			}
			try {
				Class c = Class.forName(classForTransaction);
				Class tcla = Class.forName(ITRANSACTIONTYPE);
				if (!tcla.isAssignableFrom(c)) 
				{
					throw new JposException(JPOS_E_FAILURE, "not assignable/bad interface");
				}
				STSTransactionType transactionType = (STSTransactionType) c.newInstance();
				transactionType.setParent(this);
				allTransactionTypes.addElement(transactionType);
				transactionTypesProperties.addElement(classProperties);
			}
			catch (Exception ex) {

				JposException je = new JposException(JPOS_E_FAILURE,
						"Could not instantiate class " + classForTransaction + ".3");
				throw je;
			}
		}
	}

	/**
	 * Selecting an add-in points currentTerminal at the add-in's own terminal and reloads the
	 * dataset from its DF00. A null or blank name switches back to the built-in terminal without
	 * touching the dataset. No state checks are made, so this also works while closed.
	 */
	public void selectTransactionType(String classForTransaction)
	throws JposException 
	{
		// an empty class name selects the EMV transaction type
		if (classForTransaction == null || classForTransaction.trim().length() == 0)
		{
			selectedTransactionType = null;
			currentTerminal = terminal;
			return;
		}

		Enumeration txnTypes = allTransactionTypes.elements();
		while (txnTypes.hasMoreElements()) {
			STSTransactionType tempTxnType = (STSTransactionType) txnTypes.nextElement();
			if (tempTxnType.getClass().getName().compareTo(classForTransaction.trim()) == 0) {
				selectedTransactionType = tempTxnType;
				currentTerminal = selectedTransactionType.getTerminal();
				getTerminalDataset();
				return;
			}
		}
		JposException je = new JposException(JPOS_E_FAILURE,
				"Could not find " + classForTransaction + " in selectTransactionType().3");
		throw je;
	}

	/**
	 * The counter follows the enumeration, so the same index is removed from both vectors and the
	 * property strings stay aligned with their classes.
	 */
	public void removeTransactionType(String classForTransaction) 
	throws JposException 
	{
		if (state != JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_FAILURE, "Can not removeTransactionType after open() and before closed().3");
			throw je;
		}

		synchronized (allTransactionTypes) {
			int counter = 0;
			Enumeration txnTypes = allTransactionTypes.elements();
			while (txnTypes.hasMoreElements()) {
				STSTransactionType tempTxnType = (STSTransactionType) txnTypes.nextElement();
				if (tempTxnType.getClass().getName().compareTo(classForTransaction.trim()) == 0) {
					try {
						allTransactionTypes.removeElementAt(counter);
						transactionTypesProperties.removeElementAt(counter);
						return;
					}
					catch (ArrayIndexOutOfBoundsException e) {
						break;
					}
				}
				counter++;
			}
			JposException je = new JposException(JPOS_E_FAILURE,"Could  not find " + classForTransaction + " in removeTransactionType().3");
			throw je;
		}
	}

	/**
	 * Reads DF27 from the terminal data by its plain name and decodes it with the platform default
	 * charset; an empty string means absent.
	 */
	public String getDisplayedAppl() throws JposException {
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		try {
			if ((currentTerminal.getTerminalData() != null)
					&& currentTerminal.getTerminalData().containsKey("DF27")) {
				byte[] bName = ((STSBerTlv) currentTerminal.getTerminalData().get("DF27")).getValue();
				String sName = new String(bName);

				return sName;

			}
			else
				return new String("");
		}
		catch (Exception e) {
			JposException j_e = new JposException(JPOS_E_CLOSED, "Control not opened: " + e.toString() + ".4");
			throw j_e;
		}
	}

	public byte[] powerOff() 
	{
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}
		else {
			return (terminal.getSmartCardReader().powerOff());
		}
	}

	public byte[] powerOn() 
	{
		if (terminal.smartCardReader == null) {
			return (COMMAND_NOT_VALID_AT_THIS_POINT);
		}			
		return (terminal.getSmartCardReader().powerOn());
	}

	/**
	 * displayOff and displayOn send the same five-byte command through exchangeAPDU, differing
	 * only in the fourth byte (0 or 1); without a reader they return
	 * COMMAND_NOT_VALID_AT_THIS_POINT.
	 */
	public byte[] displayOff(int timeout) 
	{
		byte[] command = {(byte) 0xFF, (byte) 0x04, 0, 0, 0 };
		return exchangeAPDU(command, timeout);
	}

	public byte[] displayOn(int timeout) 
	{
		byte[] command = {(byte) 0xFF, (byte) 0x04, 0, 1, 0 };
		return exchangeAPDU(command, timeout);
	}

	/**
	 * The MSR helpers do nothing when the terminal has no mag stripe reader; getMsrState then
	 * reports false.
	 */
	public void openMsr() 
	throws STSCardReaderException 
	{
		STSMagStripeReader msr = getMagStripeReader();
		if (msr != null)
		{
			msr.openMsr();
		}
	}

	public void closeMsr() 
	throws STSCardReaderException 
	{
		STSMagStripeReader msr = getMagStripeReader();
		if (msr != null)
		{
			msr.closeMsr();
		}
	}

	public boolean getMsrState() 
	throws STSCardReaderException 
	{
		STSMagStripeReader msr = getMagStripeReader();
		if (msr != null)
		{
			return msr.getMsrState();
		}
		return false;
	}

	// privates
	/**
	 * Checks the logical device is open, not busy, not in error, claimed and enabled.
	 */
	private void checkOpenClaimEnable() throws JposException {
		// The busy check makes every setter that calls this refuse while a transaction runs, so
		// tags cannot be changed under it.
		if (state == JPOS_S_CLOSED) {
			JposException je = new JposException(JPOS_E_CLOSED, "Control not opened.4");
			throw je;
		}
		if (state == JPOS_S_BUSY) {
			JposException je = new JposException(JPOS_E_BUSY, "Control is busy.4");
			throw je;
		}
		if (state == JPOS_S_ERROR) {
			JposException je = new JposException(JPOS_E_FAILURE, "Control has error.4");
			throw je;
		}
		if (!claimed) {
			JposException je = new JposException(JPOS_E_NOTCLAIMED, "Control not claimed.4");
			throw je;
		}

		if (!deviceEnabled) {
			JposException je = new JposException(JPOS_E_DISABLED, "Control not enabled.4");
			throw je;
		}

	}

	/**
	 * Checks that no add-in transaction type is selected, then checks the control state.
	 */
	private void checkOpenClaimEnableEMV() throws JposException {
		// Used by the EMV transaction methods, so they are refused while an add-in is selected,
		// even when the control is otherwise ready.
		if (selectedTransactionType != null ) {
			JposException je = new JposException(JPOS_E_ILLEGAL,	"EMV transaction type not selected.4");
			throw je;
		}
		checkOpenClaimEnable();
	}

	/**
	 * Checks that an add-in transaction type is selected, then checks the control state.
	 */
	private void checkOpenClaimEnableADDIN() throws JposException {
		if (selectedTransactionType == null) {
			JposException je = new JposException(JPOS_E_ILLEGAL, "ADDIN transaction type not selected.4");
			throw je;
		}
		checkOpenClaimEnable();
	}

	/**
	 * Resets the dataset switch.
	 */
	private void resetTerminalDataset() 
	{
			terminalDataset = "";
	}

	/**
	 * Sets the dataset switch from tag DF00 of the terminal data, if any.
	 */
	final void getTerminalDataset() 
	{
		// The dataset is cleared first, so a missing DF00 or a null currentTerminal (whose
		// exception is swallowed) both leave plain tag names in use.
		terminalDataset = "";

		try {
			STSBerTlv tlv = getBerTlv(currentTerminal.getTerminalData(), "DF00");

			if (tlv != null) {
				terminalDataset = new String(tlv.getValue());
			}
		}
		catch (Exception e) 
		{}
	}

	/**
	 * Appends a severity suffix to a system exception message.
	 */
	public String addSystemSeverity(String exceptionSource) {
		// The tests run in order and the first match wins: 'STSRegistryException' or 'file' in any
		// case gives .2, 'reader' gives .1, anything else .3. A message such as 'reader file
		// error' gets .2 because the file test comes first.
		if (exceptionSource.indexOf("STSRegistryException") >= 0)
		{
			return exceptionSource + ".2";
		}
		if (exceptionSource.toLowerCase().indexOf("file") >= 0) 
		{
			return exceptionSource + ".2";
		}
		if (exceptionSource.toLowerCase().indexOf("reader") >= 0) 
		{
			return exceptionSource + ".1";
		}
		return exceptionSource + ".3";
	}

	/**
	 * Appends a severity suffix to a transaction exception message.
	 */
	public String addTransactionSeverity(String exceptionSource) 
	{
		// The suffix for 6985 defaults to .5 and becomes .4 when bit 0 of the third DF38 byte is
		// set; any failure while reading DF38 keeps .5.
		String externalAuth6985Severity = ".5";

		try {
			STSBerTlv internalConfig = (STSBerTlv) currentTerminal.getTerminalData().get("DF38");
			if (internalConfig != null) 
			{
				byte[] internalConfigValue = internalConfig.getValue();
				if (1 == (internalConfigValue[2] & 1)) 
				{
					externalAuth6985Severity = ".4";
				}
			}
		}
		catch (Exception ignore) {}

		// 6A81 or 6283 count only when the message also mentions Selection; otherwise the later
		// rules decide.
		if (exceptionSource.indexOf("6A81") >= 0 || exceptionSource.indexOf("6283") >= 0) {
			if (exceptionSource.indexOf("Selection") >= 0) 
			{
				return exceptionSource + ".5";
			}
		}
		// 6985 is graded only when bit 0x40 of the fifth TVR byte is set; otherwise, or if the TVR
		// cannot be read, the later rules apply.
		if (exceptionSource.indexOf("6985") >= 0) 
		{
			try 
			{
				if ((getTerminalVerificationResults()[4] & 0x40) == 0x40) 
				{
					return exceptionSource + externalAuth6985Severity;
				}
			}
			catch (Exception e) 
			{
			}
		}
		
		int ix = exceptionSource.indexOf("Exception: 8");
		if (ix >= 0 && exceptionSource.length() > ix + 15) //15 = 12 for "Exception: 8" + 3 for the rest of the code 
		{
			// Example: '...Exception: 8E84 x' yields 'E84' and .3, while '...Exception: 8E81 x'
			// yields .1. '200' and '201' match codes written as 8200 and 8201.
			String errorCode = exceptionSource.substring(ix + 12, ix + 15);
			// 0x8E84 card not present
			if (errorCode.compareTo("E84") == 0) 
			{
				return exceptionSource + ".3";
			}
			// 0x8E86 card interface error
			if (errorCode.compareTo("E86") == 0) 
			{
				return exceptionSource + ".3";
			}
			// 0x8E0A timeout
			if (errorCode.compareTo("E0A") == 0) 
			{
				return exceptionSource + ".3";
			}
			if (errorCode.compareTo("200") == 0) 
			{
				return exceptionSource + ".3";
			}
			if (errorCode.compareTo("201") == 0) 
			{
				return exceptionSource + ".3";
			}
			return exceptionSource + ".1";
		}
		// Last fallbacks: messages mentioning terminal data get .2, everything else .4.
		if (exceptionSource.toLowerCase().indexOf("terminal data") >= 0) 
		{
			return exceptionSource + ".2";
		}
		return exceptionSource + ".4";
	}

	/**
	 * Converts an integer to a four digit hex string.
	 * 
	 * @param length
	 *            integer to convert
	 * @return the String hex representation
	 */
	private String intToHexString(int length) 
	throws JposException 
	{
		// Example: 26 gives '1A', padded to '001A'; 65535 gives 'FFFF'; 65536 gives '10000', which
		// is too long and throws. A negative length yields eight hex digits and also throws.
		String result = Integer.toHexString(length).toUpperCase();

		if (result.length() > 4) 
		{
			throw new JposException(JPOS_E_ILLEGAL, "Tag's length exceeds 65,535.4");
		}

		int lenStr = result.length();
		for (int counter = 4; counter > lenStr; counter--) 
		{
			result = "0" + result;
		}

		return (result);
	}

	/**
	 * Does nothing when the terminal holds no transaction object.
	 */
	public void promptRemoveSmartCard() {
		if (terminal != null && terminal.transaction != null) {
			terminal.transaction.doneWithSmartCard();
		}
	}

	/**
	 * Retrieve the dataset specific Ber Tlv, else the one without dataset.
	 * 
	 * @return STSBerTlv
	 */
	private STSBerTlv getBerTlv(Hashtable table, String tag, String datasetId) {
		// Example: tag '9F33' with dataset '2' tries '9F33.2' first; with an empty dataset the
		// first key is '9F33.'. Either way, it falls back to '9F33' when that key is absent.
		STSBerTlv tlv = getBerTlv(table, tag + "." + datasetId);
		if (tlv == null) {
			tlv = getBerTlv(table, tag);
		}

		return tlv;
	}

	/**
	 * Retrieve the Ber Tlv structure from a table.
	 * 
	 * @return STSBerTlv
	 */
	private STSBerTlv getBerTlv(Hashtable table, String tag) {
		// A null table throws NullPointerException here, which the public getters report as
		// JPOS_E_CLOSED.
		STSBerTlv tlv = (STSBerTlv) table.get(tag);
		return tlv;
	}

	/**
	 * Local listener on status change.
	 */
	protected class cardActionListener implements STSEventListener {
		/**
		 * Only events whose source is the terminal's current smart card reader are forwarded; all
		 * others are dropped.
		 */
		public void eventOccurred(STSEvent e) {
			Object source = e.getSource();
			if (source == terminal.smartCardReader)
			{
				smartCardReader_ActionPerformed(e);
			}
		}
	}

	/**
	 * Local listener on IOProcess.
	 */
	protected class directIOListener implements STSEventListener {
		public void eventOccurred(STSEvent e) {
			Object source = e.getSource();
			if (source == terminal.smartCardReader)
			{
				smartCardReader_IOActionPerformed(e);
			}
		}
	}

	/**
	 * Synchronized on the control, so reader status and IO events are delivered one at a time;
	 * callbacks is only set between open and close.
	 */
	protected synchronized void smartCardReader_ActionPerformed(STSEvent e) {
		callbacks.fireStatusUpdateEvent(new StatusUpdateEvent(this, e.getStatus()));
	}

	protected synchronized void smartCardReader_IOActionPerformed(STSEvent e) {
		// The reader event's status becomes the DirectIO event number, 0 the numeric data and the
		// event's object the payload.
		callbacks.fireDirectIOEvent(new DirectIOEvent(this, e.getStatus(), 0, e.getObject()));
	}

	/**
	 * Registration locks the same vector the firing loops lock, so a listener cannot be added or
	 * removed halfway through a delivery.
	 */
	public void addDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.addElement(l);
		}
	}

	public void removeDirectIOListener(DirectIOListener l) {
		synchronized (directIOListeners) {
			directIOListeners.removeElement(l);
		}
	}

	public void addErrorListener(ErrorListener l) {
		synchronized (errorListeners) {
			errorListeners.addElement(l);
		}
	}

	public void removeErrorListener(ErrorListener l) {
		synchronized (errorListeners) {
			errorListeners.removeElement(l);
		}
	}

	public void addOutputCompleteListener(OutputCompleteListener l) {
		synchronized (outputCompleteListeners) {
			outputCompleteListeners.addElement(l);
		}
	}

	public void removeOutputCompleteListener(OutputCompleteListener l) {
		synchronized (outputCompleteListeners) {
			outputCompleteListeners.removeElement(l);
		}
	}

	public void addStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.addElement(l);
		}
	}

	public void removeStatusUpdateListener(StatusUpdateListener l) {
		synchronized (statusUpdateListeners) {
			statusUpdateListeners.removeElement(l);
		}
	}

	//
	// Event callbacks delivering events to the registered listeners
	protected class EMVELINKCallbacks implements EventCallbacks {
		/**
		 * Delivers each event on the calling thread, in registration order, while holding the
		 * matching vector's lock; data events are discarded by the empty fireDataEvent.
		 */
		public BaseControl getEventSource() {
			return (EMVELINK.this);
		}

		public void fireDataEvent(DataEvent d) {}

		public void fireDirectIOEvent(DirectIOEvent e) {
			synchronized (directIOListeners) {
				for (int x = 0; x < directIOListeners.size(); x++) {
					((DirectIOListener) directIOListeners.elementAt(x)).directIOOccurred(e);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent errorevent) {
			synchronized (errorListeners) {
				for (int x = 0; x < errorListeners.size(); x++) {
					((ErrorListener) errorListeners.elementAt(x)).errorOccurred(errorevent);
				}
			}
		}

		public void fireOutputCompleteEvent(OutputCompleteEvent outputcompleteevent) {
			synchronized (outputCompleteListeners) {
				for (int x = 0; x < outputCompleteListeners.size(); x++) {
					((OutputCompleteListener) outputCompleteListeners.elementAt(x)).outputCompleteOccurred(outputcompleteevent);
				}
			}
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent statusupdateevent) {
			synchronized (statusUpdateListeners) {
				for (int x = 0; x < statusUpdateListeners.size(); x++) {
					((StatusUpdateListener) statusUpdateListeners.elementAt(x)).statusUpdateOccurred(statusupdateevent);
				}
			}
		}
	}

	/**
	 * Severity suffixes.
	 */
	public static final String SE_SEV1 = ".1";
	/**
	 * These suffix constants are not referenced in this class; the methods above append the same
	 * strings as literals.
	 */
	public static final String SE_SEV2 = ".2";
	public static final String SE_SEV3 = ".3";
	public static final String SE_SEV4 = ".3";
	public static final String TE_SEV1 = ".1";
	public static final String TE_SEV2 = ".2";
	public static final String TE_SEV3 = ".3";
	public static final String TE_SEV4 = ".4";
	public static final String TE_SEV5 = ".5";
}
