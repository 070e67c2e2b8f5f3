/*
 * Bridges a native host and an EMVELINK device object: the host builds the wrapper, calls setHost
 * with its handle, then drives the device through getEMVELINK and the getters here. Results go
 * back through three native callbacks, each tagged with the stored host handle: log text, device
 * status updates and JposException details. The wrapper registers itself as the device's logger,
 * so device log calls arrive in the log methods, which build a comma-separated line that println
 * splits into several log events. The constructor may replace the JVM default time zone before the
 * device is created.
 */
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import jpos.EMVELINK;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import sts.businesslogic.STSTerminal;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSPacking;
import sts.logging.STSAbstractLogging;

/**
 * Wrapper class between the native (C++) host and EMVELINK.
 */

public class EMVELINKWrapper extends STSAbstractLogging implements JposConst,
		STSConstants {

	// CONSTANTS
	private static final String version = "Emvelink ActiveX Wrapper 1.20 27/06/2008"; //$NON-NLS-1$

	// PRIVATE
	private EMVELINK m_EMVELINK;

	
	/**
	 * Handle supplied by setHost and passed as the first argument of every native callback; it
	 * stays 0 until setHost runs.
	 */
	private int m_Host;

	private DateFormat df;
	/**
	 * Holds a failure message from the constructor, when no host handle exists yet; setHost sends
	 * it once a handle is known.
	 */
	private String pendingLog;

	/**
	 * Registered on the device in the constructor so that device status changes reach the host.
	 */
	private EMVELINKStatusUpdateListener statusUpdateListener = new EMVELINKStatusUpdateListener();

	FilenameFilter TextFileFilter;

	// NATIVE METHODS (C++ callbacks)
	native private void RaiseLogEvent(int p_Host, String InfoLog);

	/**
	 * Fed from the status listener below with the device's status code.
	 */
	native private void RaiseStatusUpdate(int p_Host, int p_Status);

	/**
	 * Raised by the getters when the device throws JposException, with its error code and text;
	 * the getter then returns an empty string.
	 */
	native private void RaiseErrorEvent(int p_Host, int Res, String ResStr);

	public boolean getState() {
		return true;
	}
	
	//	 DEBUG ONLY
	public static void main(String args[]) { 
		// Debug driver: open, claim with a 5000 ms timeout, enable, read the cashback mode, then
		// authorize.
		EMVELINKWrapper obj = new EMVELINKWrapper();
		EMVELINK anEMVELINK = obj.getEMVELINK();
		try {
			anEMVELINK.open("");
			anEMVELINK.claim(5000);
			
			anEMVELINK.setDeviceEnabled(true);
			obj.getAddCashbackOperationMode();
			
			anEMVELINK.authorizeSales("Test123",5000) ;
		} catch (JposException ex) {
		}
	}

	// Constructors
	public EMVELINKWrapper() {
		// Set or reset daylight saving time.
		try {
			// With useDST fixed at true, only the second branch can run: a default zone without
			// daylight saving is replaced by one at raw offset 0 named BST, switching on the last
			// Sunday of March and back on the last Sunday of October (day -1 means last), each at
			// 2 * 3600 * 1000 = 7,200,000 ms, which is 02:00. The change is JVM-wide, and df,
			// built afterwards, formats in that zone.
			boolean useDST = true;

			TimeZone tz = TimeZone.getDefault();
			if (useDST == false && tz.useDaylightTime()) {
				SimpleTimeZone stz = new SimpleTimeZone(0, tz.getID());
				TimeZone.setDefault(stz);
			} else if (useDST && !tz.useDaylightTime()) {
				SimpleTimeZone stz = new SimpleTimeZone(0, tz.getID());
				stz.setID("BST"); //$NON-NLS-1$
				stz.setStartRule(Calendar.MARCH, -1, Calendar.SUNDAY, 2 * 3600 * 1000);
				stz.setEndRule(Calendar.OCTOBER, -1, Calendar.SUNDAY, 2 * 3600 * 1000);
				TimeZone.setDefault(stz);
			}

			df = DateFormat.getTimeInstance();

			// Construct the main application class.
			m_EMVELINK = new EMVELINK();
			
			// Routes the device's own log calls into the log methods of this class.
			m_EMVELINK.setLogging(this);
			m_EMVELINK.addStatusUpdateListener(statusUpdateListener);			
		} catch (Exception ex) {
			// Any failure above lands here; the message waits in pendingLog until setHost provides
			// a handle.
			pendingLog = "Set Logging failed"; //$NON-NLS-1$
		}
	}

	/**
	 * Stores the handle and, if construction failed, reports the saved message under it.
	 */
	public void setHost(int Host) {
		m_Host = Host;
		if (pendingLog != null && pendingLog.length() > 0) {
			RaiseLogEvent(m_Host, pendingLog);
		}
	}

	public EMVELINK getEMVELINK() {
		RaiseLogEvent(m_Host, "EMVELink object obtained ok"); //$NON-NLS-1$
		return this.m_EMVELINK;
	}

	/**
	 * Defaults to true; only a DF0A entry whose first value byte has the top bit set gives false.
	 * Example: 0x81 & 0x80 = 0x80, so false; 0x01 & 0x80 = 0, so true; no DF0A entry, true.
	 */
	public boolean getAddCashbackOperationMode() {
		boolean ADDCASHBACKTOAMOUNT = true;
		STSBerTlv tlv = (STSBerTlv) m_EMVELINK.terminal.getTerminalData().get("DF0A");
		if (tlv != null) {
			byte[] opmode = tlv.getValue();
			if ((opmode[0] & 0x80) != 0) {
				ADDCASHBACKTOAMOUNT = false;
			}
		}
		return ADDCASHBACKTOAMOUNT;
	}

	public boolean getCardPresentFlag() {
		return (m_EMVELINK.terminal.smartCardReader.isCardIn());
	}

	
	/**
	 * Only sends the reference to the host as a log line.
	 */
	public void authorizeSales(String TransactionReference, int timeout) {
		RaiseLogEvent(m_Host,TransactionReference);
	}
	

	/**
	 * Converts the byte array to text with STSPacking's spaced form; on JposException the host
	 * gets an error event and the caller gets "".
	 */
	public String getTerminalVerificationResults() {
		String rv = ""; //$NON-NLS-1$
		try {
			byte[] bArray = m_EMVELINK.getTerminalVerificationResults();
			rv = STSPacking.fromPackedByteSpaced(bArray, 0, bArray.length);
		} catch (JposException ex) {
			RaiseErrorEvent(m_Host, ex.getErrorCode(), ex.toString());
		}
		return (rv);
	}

	public String getTransactStatusInformation() {
		String rv = ""; //$NON-NLS-1$
		try {
			byte[] bArray = m_EMVELINK.getTransactStatusInformation();
			rv = STSPacking.fromPackedByteSpaced(bArray, 0, bArray.length);
		} catch (JposException ex) {
			RaiseErrorEvent(m_Host, ex.getErrorCode(), ex.toString());
		}
		return (rv);
	}

	/**
	 * Same pattern as above, but uses the unspaced STSPacking conversion.
	 */
	public String getApplTransactionCounter() {
		String rv = ""; //$NON-NLS-1$
		try {
			byte[] bArray = m_EMVELINK.getApplTransactionCounter();
			rv = STSPacking.fromPackedByte(bArray, 0, bArray.length);
		} catch (JposException ex) {
			RaiseErrorEvent(m_Host, ex.getErrorCode(), ex.toString());
		}
		return (rv);
	}

	public String getApplID() {
		String rv = ""; //$NON-NLS-1$
		try {
			byte[] bArray = m_EMVELINK.getApplID();
			rv = STSPacking.fromPackedByte(bArray, 0, bArray.length);
		} catch (JposException ex) {
			RaiseErrorEvent(m_Host, ex.getErrorCode(), ex.toString());
		}
		return (rv);
	}

	public String getVersion() {
		return "NO VERSION INFORMATION"; //$NON-NLS-1$
	}

	public boolean getLogState() {
		return true;
	}

	// Logging interface
	public void setParent(STSTerminal terminal) {

	}

	public void open() {

	}

	public void close() {

	}

	/**
	 * Builds the line with the inherited getLogMessage and applies no level filter, unlike the
	 * overload below.
	 */
	public void log(Object object, int id, int level, String text, byte[] data) {
		println(getLogMessage(3, df, object, id, level, text, data));
		flush();
	}

	
	/**
	 * Produces "time,object,id,level,text," with a trailing comma that println needs to find the
	 * end of the text. A null object is written as <Unknown>, and an id of 0 or less leaves its
	 * field empty, so the field count stays the same.
	 */
	public void log(Object object, int id, int level, String text) {

		// do not print if filtered by level
		if (level > 3)
			return;

		if (object == null) {
			if (id > 0) {
				println(String.valueOf(new StringBuffer(String.valueOf(df.format(new Date()))).append(",<Unknown>,")
						.append(id).append(",").append(level).append(",").append(text).append(",")));
			} else {
				println(String.valueOf(new StringBuffer(String.valueOf(df.format(new Date())))
						.append(",<Unknown>,,").append(level).append(",").append(text).append(",")));
			}
		} else {
			if (id > 0) {
				println(String.valueOf(new StringBuffer(String.valueOf(df.format(new Date()))).append(",")
						.append(object.toString()).append(",").append(id).append(",").append(level).append(",")
						.append(text).append(",")));
			} else {
				println(String.valueOf(new StringBuffer(String.valueOf(df.format(new Date()))).append(",")
						.append(object.toString()).append(",,").append(level).append(",").append(text).append(",")));
			}
		}
		flush();
	}

	/**
	 * Splits a line at commas and raises one log event per part. Example:
	 * "10:15:02,sts.a.Bar@1f,7,2,hello," yields "10:15:02", " Bar", " hello" and then "\n". A line
	 * without commas sends only "\n".
	 */
	private void println(String text) {
		// get time,object,id,level,message,data
		int ix = 0;
		int len = text.length();
		int time = 0;
		int object = len;
		int id = len;
		int level = len;
		int message = len;
		int data = len;

		// get time
		for (; ix < len; ix++) {
			if (text.charAt(ix) == ',') {
				RaiseLogEvent(m_Host, text.substring(time, ix));
				object = ++ix;
				break;
			}
		}

		// get object
		for (; ix < len; ix++) {
			if (text.charAt(ix) == ',') {
				int oStart = object;
				int iy;
				// Keeps the text after the last '.' and stops at '@', so "sts.a.Bar@1f" becomes
				// "Bar"; with neither character the whole field is kept.
				for (iy = oStart; iy < ix; iy++) {
					if (text.charAt(iy) == '.') {
						oStart = (iy + 1);
					}
					if (text.charAt(iy) == '@') {
						break;
					}
				}
				RaiseLogEvent(m_Host, String.valueOf(new StringBuffer(" ").append(text.substring(oStart, iy))));
				id = ++ix;
				break;
			}
		}

		// get id
		for (; ix < len; ix++) {
			// The id and level fields are skipped and never sent to the host.
			if (text.charAt(ix) == ',') {
				level = ++ix;
				break;
			}
		}

		// get level
		for (; ix < len; ix++) {
			if (text.charAt(ix) == ',') {
				message = ++ix;
				break;
			}
		}

		// get message
		for (; ix < len; ix++) {
			// The message ends at the next comma, so a comma inside the text cuts it there and the
			// rest goes out as the data part.
			if (text.charAt(ix) == ',') {
				RaiseLogEvent(m_Host, String.valueOf(new StringBuffer(" ").append(text.substring(message, ix))));
				data = ++ix;
				break;
			}
		}

		// get data
		if (len > ix) {
			// Text after the message's comma is the data part; a newline ends each line's sequence
			// of events in both branches.
			RaiseLogEvent(m_Host, String.valueOf(new StringBuffer(" ").append(text.substring(ix, len)).append("\n")));
		} else {
			RaiseLogEvent(m_Host, "\n");
		}
	}

	public void flush() {

	}

	/**
	 * Forwards each status code with the current host handle, so a handle changed by setHost
	 * applies to later events.
	 */
	class EMVELINKStatusUpdateListener implements StatusUpdateListener {
		// Invoked when a status update event occurs.
		public void statusUpdateOccurred(StatusUpdateEvent e) {
			RaiseStatusUpdate(m_Host, e.getStatus());
		}
	}

}
