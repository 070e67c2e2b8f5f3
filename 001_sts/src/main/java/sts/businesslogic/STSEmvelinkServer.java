package sts.businesslogic;

import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import jpos.EMVELINK;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import sts.common.STSAid;
import sts.common.STSBerTlv;
import sts.common.STSPacking;
import sts.logging.STSLogging;

/**
 * The Emvelink Server: runs jpos.EMVELINK for a client application (the message server's
 * STSSmartNSManager).
 * <P>
 * In local mode (initLocal) one EMVELINK is opened on the terminal properties named by the
 * source, and its own business logic (from the properties) authorises. In standard mode (init)
 * every source that the client names with setContext gets its own Context and EMVELINK, whose
 * business logic is STSServerBusinessLogic: online approval, referral, reversal, hot list and last
 * amount are asked of the client. In both modes the STSServer progress classes report
 * cardholder, language and account selection, PIN entry and read application data when their
 * reporting is enabled.
 * <P>
 * A request of those classes is one character on the context's request pipe; it puts the
 * transaction in the matching waiting state (EMV_T_WAITING_OLA for 'o', ...), raises a status
 * update event with that state, and waits on the response pipe until continueTransaction answers
 * it ("000") or endTransaction breaks it off.
 * <P>
 * Int methods return the server status afterwards (EMV_S_ERROR = 50 on failure, with the error
 * kept for getError*); string methods return the reader's answer as hex.
 */
public class STSEmvelinkServer implements EmvelinkServer, EmvelinkErrorConstants
{
	/**
	 * Request characters of the STSServer classes and the transaction result each one stands for.
	 */
	private static final String REQUESTS = "hAofvseLlCcrxy";
	/**
	 * REQUEST_RESULTS[i] is the result for REQUESTS.charAt(i), so both must keep the same length
	 * and order. For example, 'o' sits at index 2 and gives EMV_T_WAITING_OLA.
	 */
	private static final int[] REQUEST_RESULTS = {
		EMV_T_WAITING_HOTCARD, EMV_T_WAITING_LAST_AMOUNT_AUTHORISED, EMV_T_WAITING_OLA,
		EMV_T_WAITING_REFERRAL, EMV_T_WAITING_REVERSAL, EMV_T_START_APPSEL, EMV_T_END_APPSEL,
		EMV_T_START_LANGSEL, EMV_T_END_LANGSEL, EMV_T_START_ACCSEL, EMV_T_END_ACCSEL,
		EMV_T_END_READ_APPLICATION_DATA, EMV_T_START_PINPROGRESS, EMV_T_END_PINPROGRESS };

	/** Name of the one context of local mode. */
	private static final String LOCAL_CONTEXT = "LOCAL";

	/** The context that commands run in. */
	public Context context;

	/** The context being opened; the STSServer classes take it in open(). */
	public Context newContext;

	/**
	 * Keyed by context name; in local mode it holds only LOCAL.
	 */
	private final Hashtable contexts = new Hashtable();
	private final Vector statusUpdateListeners = new Vector();
	private final Vector directIOListeners = new Vector();

	private boolean initialised = false;
	private boolean localMode = false;
	private boolean closeContextAfterUse = false;
	private String terminalProperties;
	private Object parent;
	private Object userObject;
	private EmvelinkError error;

	private Properties commonProperties, emvDataProperties, emvFormatProperties, languageProperties;
	private STSLogging logging;

	/** One EMVELINK call; returns its result. */
	private interface Call
	{
		Object run(EMVELINK emvelink) throws Exception;
	}

	/**
	 * The state of one client source: its EMVELINK, the pipes to the client, and what the client
	 * set for the STSServer classes.
	 */
	public class Context
	{
		private final String name;
		private EMVELINK emvelink;
		private STSServerCardHolderSelectionProgress selection;
		private STSServerPinProgress pin;

		/** The STSServer classes write their one-character requests here. */
		public Writer RequestPipeWriter = new Writer()
		{
			public void write(char[] cbuf, int off, int len)
			{
				// Every character is its own request, taken in order. Of "oA" only the request for
				// 'A' stays waiting, since each one replaces the one before.
				for (int i = off; i < off + len; i++)
					request(cbuf[i]);
			}
			public void flush() {}
			public void close() {}
		};

		/** The STSServer classes read the answer here: a 3-character length, then the data. */
		public Reader ResponsePipeReader;
		private PipedWriter responsePipeWriter;

		/**
		 * Each context starts at EMV_I_OFFLINE until setIssuerAction changes it.
		 */
		public int issuerAction = EMV_I_OFFLINE;
		public long lastAmountAuthorised;

		/**
		 * -1 while no request waits; otherwise the transaction result of the waiting request.
		 */
		private int request = -1;
		private boolean endTransactionInProgress;
		private boolean lastAmountAuthorisedEnabled, cardHolderSelectionReporting, languageSelectionReporting,
			accountSelectionReporting, pinProgressReporting, readApplicationDataReporting;
		private String transactionReference = "";
		private String apduCommand = "", apduResponse = "", atr;

		Context(String name)
		{
			this.name = name;
		}

		public String getName() { return name; }
		public boolean getEndTransactionInProgress() { return endTransactionInProgress; }
		public boolean isLastAmountAuthorisedEnabled() { return lastAmountAuthorisedEnabled; }
		public boolean isCardHolderSelectionReportingEnabled() { return cardHolderSelectionReporting; }
		public boolean isCardHolderLanguageSelectionReportingEnabled() { return languageSelectionReporting; }
		public boolean isCardHolderAccountSelectionReportingEnabled() { return accountSelectionReporting; }
		public boolean isPinProgressReportingEnabled() { return pinProgressReporting; }
		public boolean isReadApplicationDataReportingEnabled() { return readApplicationDataReporting; }

		public synchronized boolean connectResponsePipe()
		{
			try
			{
				// Each call makes a fresh pair; an earlier pair is replaced, not closed.
				responsePipeWriter = new PipedWriter();
				ResponsePipeReader = new PipedReader(responsePipeWriter);
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}

		/** Closing the writer side first ends a read that waits on the pipe. */
		public synchronized void disconnectResponsePipe()
		{
			// Cleared so that getStatus and getTransactionResult no longer report the waiting
			// state.
			request = -1;
			try { if (responsePipeWriter != null) responsePipeWriter.close(); } catch (IOException e) {}
			try { if (ResponsePipeReader != null) ResponsePipeReader.close(); } catch (IOException e) {}
			responsePipeWriter = null;
			ResponsePipeReader = null;
		}

		/**
		 * Posted under the lock of the parent's commands, so that a command reads result and
		 * status both from before or both from after it. Not posted while the transaction is being
		 * ended: end() holds that lock while it waits for the transaction to stop.
		 */
		private void request(char c)
		{
			int ix = REQUESTS.indexOf(c);
			if (endTransactionInProgress)
				return;
			// Without a parent the server itself is the lock, the same one that start and free
			// hold.
			synchronized (parent == null ? STSEmvelinkServer.this : parent)
			{
				// An unknown character clears a waiting request rather than being ignored. Only a
				// known one raises a status update.
				request = ix < 0 ? -1 : REQUEST_RESULTS[ix];
				if (request >= 0)
					fireStatusUpdate(request);
			}
		}

		/** Answers the waiting request with an empty response. */
		private synchronized boolean respond() throws IOException
		{
			// Nothing is written when no request waits or the pipe is gone, and
			// continueTransaction then completes the transaction instead. The request is cleared
			// before the write, so getStatus reports busy again while the transaction goes on.
			if (request < 0 || responsePipeWriter == null)
				return false;
			request = -1;
			// "000" is a length of zero with no data, and closing the writer lets the reader see
			// the end of the stream. A closed pipe takes no second answer, so the next request
			// needs connectResponsePipe again.
			responsePipeWriter.write("000");
			responsePipeWriter.close();
			return true;
		}
	}

	public STSEmvelinkServer()
	{
	}

	// ---------------------------------------------------------------- helpers

	private int fail(int code, Exception e)
	{
		// code must be a valid index of errorMessages. The severity is always SL3, and the
		// returned EMV_S_ERROR lets callers return fail(...) as their status.
		int type = code == E_EMV || code == E_NOTOPEN || code == E_BADDATA ? ETT : ETS;
		error = new STSEmvelinkError(type, code, SL3, errorMessages[code] + (e == null ? "" : ": " + e.getMessage()));
		return EMV_S_ERROR;
	}

	private Object call(Call c, Object onError)
	{
		// Read once so that the null check and the run use the same context. The calls themselves
		// read the context field again.
		Context ctx = context;
		if (ctx == null)
		{
			fail(initialised ? E_NOCONTEXT : E_NOTINIT, null);
			return onError;
		}
		try
		{
			// Cleared before the run, so a successful call wipes the error of an earlier one.
			error = null;
			Object result = c.run(ctx.emvelink);
			// A null result counts as no answer and returns onError without setting an error.
			// Calls with nothing to return give back e for that reason.
			return result == null ? onError : result;
		}
		catch (Exception e)
		{
			// A JposException gives E_EMV. Anything else, such as the IllegalArgumentException for
			// an unknown AID, gives E_READERERROR.
			fail(e instanceof JposException ? E_EMV : E_READERERROR, e);
			return onError;
		}
	}

	private int act(Call c)
	{
		call(c, null);
		return getStatus();
	}

	private String hex(Call c)
	{
		byte[] b = (byte[]) call(c, null);
		// Two hex characters per byte, so {0x90, 0x00} gives "9000". No answer gives "".
		return b == null ? "" : STSPacking.fromPackedByte(b, 0, b.length);
	}

	private static byte[] bytes(String hex) throws Exception
	{
		// Two hex characters make one byte, so "9F34" gives two bytes.
		byte[] b = new byte[hex.length() / 2];
		STSPacking.toPackedByte(b, 0, hex, 0, hex.length());
		return b;
	}

	private int withContext(Call c)
	{
		if (context == null)
			return fail(initialised ? E_NOCONTEXT : E_NOTINIT, null);
		error = null;
		try
		{
			// The EMVELINK passed is null, so these calls may only set context fields. Any
			// exception counts as bad data.
			c.run(null);
		}
		catch (Exception e)
		{
			return fail(E_BADDATA, e);
		}
		return getStatus();
	}

	private void fireStatusUpdate(int status)
	{
		StatusUpdateEvent ev = new StatusUpdateEvent(this, status);
		// Iterates a copy, so a listener may add or remove listeners while the event is being
		// delivered.
		Vector listeners = (Vector) statusUpdateListeners.clone();
		for (int i = 0; i < listeners.size(); i++)
			((StatusUpdateListener) listeners.elementAt(i)).statusUpdateOccurred(ev);
	}

	/**
	 * Opens an EMVELINK for a new context with the server's progress classes (and business logic
	 * in standard mode) and makes it the current context.
	 */
	private Context openContext(String name) throws Exception
	{
		Context ctx = new Context(name);
		// Set first, because the STSServer classes read the context being opened from here while
		// the EMVELINK opens.
		newContext = ctx;
		EMVELINK e = new EMVELINK(this);
		ctx.emvelink = e;
		ctx.selection = new STSServerCardHolderSelectionProgress(this);
		ctx.pin = new STSServerPinProgress(this);
		e.setCardHolderSelectionProgress(ctx.selection);
		e.setLanguageSelectionProgress(ctx.selection);
		e.setAccountSelectionProgress(ctx.selection);
		e.setPinProgress(ctx.pin);
		e.setReadApplicationDataProgress(new STSServerReadApplicationDataProgress(this));
		// Only standard mode puts STSServerBusinessLogic in; local mode keeps the business logic
		// named by the properties.
		if (!localMode)
			e.setCardPaymentSystem(new STSServerBusinessLogic(this));
		if (logging != null)
			e.setLogging(logging);
		if (commonProperties != null)
			e.terminal.setCommonProperties(commonProperties);
		if (languageProperties != null)
			e.terminal.setLanguageProperties(languageProperties);
		if (emvDataProperties != null)
			e.terminal.setEmvDataProperties(emvDataProperties);
		if (emvFormatProperties != null)
			e.terminal.setEmvFormatProperties(emvFormatProperties);
		// current while it opens: the server logging names its folder after it
		context = ctx;
		try
		{
			e.open(terminalProperties);
			e.claim(0);
			e.setDeviceEnabled(true);
			e.setAsyncMode(true);
		}
		catch (Exception x)
		{
			// After a failed open the context is neither current nor kept in contexts, so the same
			// name can be tried again.
			context = null;
			e.close();
			throw x;
		}
		// Listeners are added only once open has succeeded. The reader's events are passed on with
		// this server as their source.
		e.addStatusUpdateListener(ev -> fireStatusUpdate(ev.getStatus()));
		e.addDirectIOListener(ev -> {
			Vector listeners = (Vector) directIOListeners.clone();
			for (int i = 0; i < listeners.size(); i++)
				((DirectIOListener) listeners.elementAt(i)).directIOOccurred(
					new DirectIOEvent(this, ev.getEventNumber(), ev.getData(), ev.getObject()));
		});
		// Stored only after a successful open.
		contexts.put(name, ctx);
		return ctx;
	}

	private void closeContext(Context ctx)
	{
		// Removed first, so a later setContext with this name opens a new EMVELINK.
		contexts.remove(ctx.name);
		if (context == ctx)
			context = null;
		// Disconnecting before the close releases an STSServer class that is still reading the
		// pipe.
		ctx.disconnectResponsePipe();
		ctx.emvelink.close();
	}

	/**
	 * Breaks off a request that waits on the client, cancels a transaction that waits on the
	 * merchant, and asks the cardholder to take the card.
	 */
	private void end(Context ctx)
	{
		EMVELINK e = ctx.emvelink;
		// Set first so that request() drops whatever the transaction posts while it is being
		// ended. The finally clears it again even when a call below throws.
		ctx.endTransactionInProgress = true;
		try
		{
			ctx.disconnectResponsePipe();
			try
			{
				int result = e.getTransactionResult();
				// Only a transaction that is idle and waiting on the merchant is voided. This
				// relies on those waiting results lying between EMV_T_WAITING_MAN_CVM and
				// EMV_T_WAITING_CASHBACK in value.
				if (e.getState() == JposConst.JPOS_S_IDLE && result >= EMV_T_WAITING_MAN_CVM && result <= EMV_T_WAITING_CASHBACK
					&& result != EMV_T_CANCELLED)
					e.authorizeVoid(ctx.transactionReference, 0);
			}
			catch (JposException x)
			{
				// no transaction data yet: nothing to cancel
			}
			// Waits at most 200 × 50 ms = 10 s for the transaction to stop. The pipe is
			// disconnected every round because the transaction may have connected a new response
			// pipe meanwhile and be waiting on it.
			for (int i = 0; i < 200 && e.getState() == JposConst.JPOS_S_BUSY; i++)
			{
				ctx.disconnectResponsePipe();
				// An interrupt ends the waiting at once.
				try { Thread.sleep(50); } catch (InterruptedException x) { break; }
			}
			// A transaction still busy after the 10 s gets no card removal prompt.
			if (e.getState() == JposConst.JPOS_S_IDLE)
				e.promptRemoveSmartCard();
		}
		finally
		{
			ctx.endTransactionInProgress = false;
		}
	}

	private Hashtable issuerData()
	{
		// Needs a current context; it is called only from inside act.
		return (Hashtable) context.emvelink.getIssuerData();
	}

	/** Puts a tag into the issuer data, also while the transaction waits on the client. */
	private int putIssuerTag(String tag, Call value)
	{
		// The value is built before the put, so a failure leaves the issuer data as it was. A tag
		// put twice keeps the last value.
		return act(e -> {
			byte[] b = (byte[]) value.run(e);
			return issuerData().put(tag, new STSBerTlv(tag, b.length, b));
		});
	}

	// ---------------------------------------------------------------- life cycle

	public int setSystemProperty(String propertyName, String propertyValue)
	{
		return act(e -> { e.terminal.registry.setProperty(propertyName, propertyValue); return e; });
	}

	public int init() { return init(null, null); }
	public int init(String source) { return init(null, source); }
	public int init(Object parent) { return init(parent, null); }
	public int init(Object parent, String source) { return start(parent, source, false); }

	public int initLocal() { return initLocal(null, null); }
	public int initLocal(String source) { return initLocal(null, source); }
	public int initLocal(Object parent) { return initLocal(parent, null); }
	public int initLocal(Object parent, String source) { return start(parent, source, true); }

	/**
	 * Starts the server: the source names the terminal properties. Local mode opens its one
	 * context now; standard mode opens a context for each source given to setContext.
	 */
	private synchronized int start(Object parent, String source, boolean local)
	{
		if (initialised)
			return fail(E_INIT, null);
		this.parent = parent;
		// Stored before the local context opens, because openContext reads the mode and the
		// terminal properties.
		terminalProperties = source;
		localMode = local;
		try
		{
			if (local)
				openContext(LOCAL_CONTEXT);
		}
		catch (Exception e)
		{
			return fail(E_BADINIT, e);
		}
		// Set only after the local context has opened. A failed start leaves the server
		// uninitialised, so a later start may try again.
		initialised = true;
		error = null;
		return getStatus();
	}

	public synchronized int free(boolean force)
	{
		if (!initialised)
			return fail(E_OFF, null);
		// Iterates a copy because closeContext removes entries. With force each transaction is
		// ended first; without it the EMVELINKs are closed in whatever state they are in.
		Enumeration all = ((Hashtable) contexts.clone()).elements();
		while (all.hasMoreElements())
		{
			Context ctx = (Context) all.nextElement();
			if (force)
				end(ctx);
			closeContext(ctx);
		}
		context = null;
		initialised = false;
		error = null;
		return getStatus();
	}

	public boolean isLocalMode() { return localMode; }

	public int setContext(String cntxt)
	{
		if (!initialised)
			return fail(E_NOTINIT, null);
		if (localMode)
			return fail(E_MODEISLOCAL, null);
		error = null;
		// A known name only becomes current again, keeping its EMVELINK and settings; an unknown
		// name is opened.
		Context ctx = (Context) contexts.get(cntxt);
		if (ctx != null)
		{
			context = ctx;
			return getStatus();
		}
		try
		{
			openContext(cntxt);
		}
		catch (Exception e)
		{
			// After a failed open there is no current context until setContext succeeds.
			context = null;
			return fail(E_BADINIT, e);
		}
		return getStatus();
	}

	public String getContext() { return context == null ? "" : context.name; }

	public int setCloseContextAfterUse(boolean flag)
	{
		// Not rejected before init. An earlier error is not cleared and still shows in the
		// returned status.
		if (localMode)
			return fail(E_MODEISLOCAL, null);
		closeContextAfterUse = flag;
		return getStatus();
	}

	// ---------------------------------------------------------------- transaction

	public int startTransaction()
	{
		return act(e -> {
			// Cleared so that the requests of the new transaction are posted.
			context.endTransactionInProgress = false;
			// In asynchronous mode this returns while the transaction runs, and the status then
			// shows busy.
			e.authorizeSales(context.transactionReference, 0);
			return e;
		});
	}

	/** Answers the request that waits on the client, or completes a transaction that waits on the merchant. */
	public int continueTransaction()
	{
		return act(e -> {
			if (!context.respond())
				e.authorizeCompletion(context.transactionReference, 0);
			return e;
		});
	}

	public int endTransactionErrorMsgSuppress(int errMsgSuppress)
	{
		// The suppress flag is not used.
		return endTransaction();
	}

	public int endTransaction()
	{
		Context ctx = context;
		if (ctx == null)
			return fail(initialised ? E_NOCONTEXT : E_NOTINIT, null);
		error = null;
		end(ctx);
		// Closed only after end(). With closeContextAfterUse there is no current context
		// afterwards until setContext is called.
		if (closeContextAfterUse && !localMode)
			closeContext(ctx);
		return getStatus();
	}

	public void addTransactionType(String name, String type) { call(e -> { e.addTransactionType(name, type); return e; }, null); }
	public void addTransactionType(String type) { call(e -> { e.addTransactionType(type); return e; }, null); }
	public void removeTransactionType(String type) { call(e -> { e.removeTransactionType(type); return e; }, null); }

	// ---------------------------------------------------------------- card reader and cardholder devices

	public String insertCard(boolean contact) { return hex(e -> e.insertCard(contact)); }
	public String ejectCard() { return hex(e -> e.ejectCard()); }
	public String retainCard() { return hex(e -> e.retainCard()); }

	public String exchangeAPDU(String apduCommand, int length)
	{
		return hex(e -> {
			context.apduCommand = apduCommand;
			return e.exchangeAPDU(bytes(apduCommand), length);
		});
	}

	public String getSecureKeys(String[] keyNames, String[] keyValues, int p2, int length)
	{
		return getSecureKeys(keyNames, keyValues, p2, length, false);
	}

	/** No reader driver of this library offers secure keys. */
	public String getSecureKeys(String[] keyNames, String[] keyValues, int p2, int length, boolean encrypted)
	{
		// Always fails with E_SEQ and returns "".
		fail(E_SEQ, null);
		return "";
	}

	public String transportLayer(String message, int databasenumber) { return hex(e -> e.transportLayer(bytes(message), databasenumber)); }
	public boolean isCardIn() { return ((Boolean) call(e -> e.isCardIn(), Boolean.FALSE)).booleanValue(); }
	public boolean isCardOut() { return ((Boolean) call(e -> e.isCardOut(), Boolean.FALSE)).booleanValue(); }
	public String getSmartCardReaderFirmwareVersion() { return hex(e -> e.getSmartCardReaderFirmwareVersion()); }
	public String getSmartCardReaderEMVFirmwareVersion() { return hex(e -> e.getSmartCardReaderEMVFirmwareVersion()); }
	public String getSmartCardReaderSerialNumber() { return (String) call(e -> e.getSmartCardReaderSerialNumber(), ""); }
	public String cardOn() { return hex(e -> e.cardOn()); }
	public String cardOff() { return hex(e -> e.cardOff()); }
	public String executeMacro(String text, int type) { return hex(e -> e.executeMacro(bytes(text), type)); }
	public String executeMacro(int type, String text, int value) { return hex(e -> e.executeMacro(type, bytes(text), value)); }
	public String executePINMacro(String panstring, int flags) { return hex(e -> e.executePINMacro(bytes(panstring), flags)); }
	public String executePINMacro(int panstring, String text, String flags, int timeout) { return hex(e -> e.executePINMacro(panstring, text, flags, timeout)); }
	public String displayText(int x, int y, String text, boolean clearFlag) { return hex(e -> e.displayText(y, x, text, clearFlag)); }
	public String getKey() { return hex(e -> e.getKey()); }
	public String getKey(int val) { return hex(e -> e.getKey(val)); }
	public String displayTextCodetable(int codeTable, int x, int y, String text, boolean clear) { return hex(e -> e.displayTextCodetable(codeTable, y, x, text, clear)); }
	public int displayMessage(int message) { return act(e -> { e.displayMessage(message); return e; }); }
	public String displayLangString(int x, int y, String command, String langproperties, boolean clearlcdprior) { return hex(e -> e.displayLangString(x, y, command, langproperties, clearlcdprior)); }
	public String displayCurrentLangString(int y, int x, String langproperties, boolean clear) { return hex(e -> e.displayCurrentLangString(x, y, langproperties, clear)); }
	public String getCurrentLanguage() { return (String) call(e -> e.getCurrentLanguage(), ""); }
	public String getDisplayedAppl() { return (String) call(e -> e.getDisplayedAppl(), ""); }

	public String getMenuOption(String options, int timeout, String[] items, int[] values, int columns)
	{
		return hex(e -> e.getMenuOption(options, columns, items, values, timeout));
	}

	/** The options are the menu items separated by commas. */
	public String getMenuOption(String options, int timeout, String title, int columns)
	{
		// StringTokenizer skips empty items, so "Yes,,No" gives the two items Yes and No, each
		// with value 0. The title is passed as the options of the other overload.
		StringTokenizer st = new StringTokenizer(options, ",");
		String[] items = new String[st.countTokens()];
		for (int i = 0; i < items.length; i++)
			items[i] = st.nextToken();
		return getMenuOption(title, timeout, items, new int[items.length], columns);
	}

	/** A manual cancel bypasses the PIN; otherwise the transaction is cancelled. */
	public int cancelPin(boolean manual) { return act(e -> { e.authorizeVoidPin(context.transactionReference, 0, !manual); return e; }); }
	public int cancelMenuSelection() { return act(e -> { e.cancelMenuSelection(); return e; }); }
	public String powerOff() { return hex(e -> e.powerOff()); }
	public String powerOn() { return hex(e -> e.powerOn()); }
	public String displayOff(int timeout) { return hex(e -> e.displayOff(timeout)); }
	public String displayOn(int timeout) { return hex(e -> e.displayOn(timeout)); }
	public void openMsr() { call(e -> { e.openMsr(); return e; }, null); }
	public void closeMsr() { call(e -> { e.closeMsr(); return e; }, null); }
	public boolean getMsrState() { return ((Boolean) call(e -> e.getMsrState(), Boolean.FALSE)).booleanValue(); }

	// ---------------------------------------------------------------- versions and errors

	public String getSmartNSReleaseVersion() { return EMVELINK.getSmartNSReleaseVersion(); }
	public String getEMVBuildReport() { return (String) call(e -> e.getEMVBuildReport(), ""); }
	public String getEMVBuildChecksum() { return (String) call(e -> e.getEMVBuildChecksum(), ""); }

	public EmvelinkError getError() { return error == null ? new STSEmvelinkError(E_NONE) : error; }
	public int getErrorSeverity() { return getError().getSeverity(); }
	public int getErrorCode() { return getError().getCode(); }
	public int getErrorType() { return getError().getType(); }
	public String getErrorMessage() { return getError().getMessage(); }
	public String getErrorTimeStamp() { return getError().getTimeStamp(); }

	public Object getParent() { return parent; }

	/**
	 * EMV_S_OFF before init, EMV_S_ERROR after a failed call, EMV_S_BUSY while the transaction
	 * runs, EMV_S_IDLE otherwise, and while a request waits on the client.
	 */
	public int getStatus()
	{
		Context ctx = context;
		if (error != null)
			return EMV_S_ERROR;
		if (!initialised)
			return EMV_S_OFF;
		if (ctx != null && ctx.request < 0 && ctx.emvelink.getState() == JposConst.JPOS_S_BUSY)
			return EMV_S_BUSY;
		return EMV_S_IDLE;
	}

	public String getVersion() { return STSEmvelinkVersion.version; }

	// ---------------------------------------------------------------- transaction data

	public String getTrack2Data() { return hex(e -> e.getTrack2Data()); }
	public String getTrack(int trackNumber) { return hex(e -> e.getTrackData(trackNumber)); }
	/**
	 * An ATR given with setATR is returned instead of the reader's.
	 */
	public String getATR() { return context != null && context.atr != null ? context.atr : hex(e -> e.getATR()); }
	public int getCardStatus() { return ((Integer) call(e -> e.getCardStatus(), Integer.valueOf(-1))).intValue(); }
	public boolean getDeviceEnabled() { return ((Boolean) call(e -> e.getDeviceEnabled(), Boolean.FALSE)).booleanValue(); }
	public Object getUserObject() { return userObject; }

	public String getTransactionReference()
	{
		// The context's own reference is the fallback when the reader call fails or returns null.
		// With no context the call fails and "" is returned.
		return (String) call(e -> e.getTransactionReference(), context == null ? "" : context.transactionReference);
	}

	/** A request that waits on the client stands for the transaction result while it waits. */
	public int getTransactionResult()
	{
		Context ctx = context;
		if (ctx == null)
			return EMV_T_NOTSTARTED;
		if (ctx.request >= 0)
			return ctx.request;
		try
		{
			return ctx.emvelink.getTransactionResult();
		}
		catch (JposException e)
		{
			return EMV_T_NOTSTARTED;
		}
	}

	public Hashtable getTerminalData() { return (Hashtable) call(e -> e.getTerminalData(), new Hashtable()); }
	public Hashtable getIccData() { return (Hashtable) call(e -> e.getIccData(), new Hashtable()); }
	public Hashtable getIssuerData() { return (Hashtable) call(e -> e.getIssuerData(), new Hashtable()); }
	public String getTags(String tags) { return (String) call(e -> e.getTags(tags), ""); }
	public String getTags(String tags, String delimeters) { return (String) call(e -> e.getTags(tags, delimeters), ""); }
	public String getTerminalTags(String tags) { return (String) call(e -> e.getTerminalTags(tags), ""); }
	public String getTerminalTags(String tags, String delimeters) { return (String) call(e -> e.getTerminalTags(tags, delimeters), ""); }
	public String getAPDUCommand() { return context == null ? "" : context.apduCommand; }
	public String getCardNumber() { return (String) call(e -> e.getApplPAN(), ""); }

	/** -1 when the card has no sequence number. */
	public int getCardSequenceNumber()
	{
		Context ctx = context;
		try
		{
			return ctx == null ? -1 : ctx.emvelink.getApplPANSeqNo();
		}
		catch (JposException e)
		{
			return -1;
		}
	}

	public int setDeviceEnabled(boolean flag) { return act(e -> { e.setDeviceEnabled(flag); return e; }); }
	public int setCardEvents(boolean flag) { return act(e -> { e.setCardEvents(flag); return e; }); }
	public EMVELINK getEmvelink() { return context == null ? null : context.emvelink; }

	public int setUserObject(Object obj)
	{
		userObject = obj;
		return getStatus();
	}

	public String setTags(String taglist) { return (String) call(e -> e.setTags(taglist), ""); }
	public String setTerminalTags(String listName, boolean append) { return (String) call(e -> e.setTerminalTags(listName, append), ""); }
	public String setTerminalTags(String tag, String value, boolean append) { return (String) call(e -> e.setTerminalTags(tag, value, append), ""); }
	public int setATR(String ATR) { return withContext(e -> context.atr = ATR); }
	public int setTransactionReference(String tcntxt) { return withContext(e -> context.transactionReference = tcntxt); }
	public int setCurrencyCode(int currencyCode) { return act(e -> { e.setTransactionCurrencyCode(currencyCode); return e; }); }
	public int setCurrencyExponent(int currencyExponent) { return act(e -> { e.setTransactionCurrencyExp(currencyExponent); return e; }); }
	public int setMerchantSuspicious(boolean merchantSuspicious) { return act(e -> { e.setMerchantSuspicious(merchantSuspicious); return e; }); }
	public int setAmount(long amt) { return act(e -> { e.setAmount(amt); return e; }); }
	public int setAmountOther(long amtOther) { return act(e -> { e.setAmountOther(amtOther); return e; }); }
	public int setTransactionType(int transactionType) { return act(e -> { e.setTransactionType(transactionType); return e; }); }
	public int setAPDUResponse(String APDUResponse) { return withContext(e -> context.apduResponse = APDUResponse); }
	public int setIssuerAction(int issuerAction) { return withContext(e -> context.issuerAction = issuerAction); }
	/** The authorisation code becomes tag 89, padded with spaces to its six characters. */
	public int setAuthCode(String authCode) { return putIssuerTag("89", e -> (authCode + "      ").substring(0, Math.max(6, authCode.length())).getBytes()); }

	/** The authorisation response code (two characters) becomes tag 8A. */
	public int setAuthRespCode(String authRespCode) { return putIssuerTag("8A", e -> authRespCode.getBytes()); }

	public int setIssuerAuthenticationData(String issuerAuthData) { return putIssuerTag("91", e -> bytes(issuerAuthData)); }
	public int setIssuerScriptPre(String issuerScriptPre) { return addIssuerScript(issuerScriptPre); }
	public int setIssuerScriptPost(String issuerScriptPost) { return addIssuerScript(issuerScriptPost); }

	/**
	 * Issuer scripts (templates 71 or 72, in hex) are kept as FF010, FF011, ... in the issuer
	 * data; script processing runs the 71s before and the 72s after the final GENERATE AC.
	 */
	private int addIssuerScript(String script)
	{
		return act(e -> {
			int n = 0;
			// n is the first free number, so with FF010 and FF011 present the script goes to
			// FF012. Every entry carries tag FF01.
			while (issuerData().containsKey("FF01" + n))
				n++;
			byte[] value = bytes(script);
			return issuerData().put("FF01" + n, new STSBerTlv("FF01", value.length, value));
		});
	}

	public int setApacsIccAuthResponseData001(String apacsIccAuthResponseData001)
	{
		return act(e -> {
			// The characters of the text are passed as they are, not decoded from hex.
			new STSEMVAPACSDataAccess1((Hashtable) e.getIccData(), (Hashtable) e.getIssuerData(), (Hashtable) e.getTerminalData())
				.setApacsIccAuthResponseData001(apacsIccAuthResponseData001.getBytes());
			return e;
		});
	}

	public int setAttendantAction(int attendantAction) { return act(e -> { e.setAttendantAction(attendantAction); return e; }); }

	/** PIN action 1 cancels the transaction, 2 bypasses the PIN (the PIN cancel control values). */
	public int setPINAction(int pinAction) { return act(e -> { e.authorizeVoidPin(context.transactionReference, 0, pinAction == 1); return e; }); }

	// ---------------------------------------------------------------- listeners

	public int addStatusUpdateListener(StatusUpdateListener suListener) { statusUpdateListeners.addElement(suListener); return getStatus(); }
	public int removeStatusUpdateListener(StatusUpdateListener suListener) { statusUpdateListeners.removeElement(suListener); return getStatus(); }
	public int addDirectIOListener(DirectIOListener directIOListener) { directIOListeners.addElement(directIOListener); return getStatus(); }
	public int removeDirectIOListener(DirectIOListener directIOListener) { directIOListeners.removeElement(directIOListener); return getStatus(); }

	// ---------------------------------------------------------------- selection and PIN progress

	public Vector getCandidateList() { return (Vector) call(e -> context.selection.getCandidateList(), new Vector()); }

	public String getCandidateListString()
	{
		StringBuffer sb = new StringBuffer();
		Vector list = getCandidateList();
		for (int i = 0; i < list.size(); i++)
			sb.append(i == 0 ? "" : ",").append(((STSAid) list.elementAt(i)).getAidString());
		return sb.toString();
	}

	/** Keeps the candidates whose AIDs the list names, in the order given. */
	public int setCandidateListString(String candidateList)
	{
		return act(e -> {
			Vector list = context.selection.getCandidateList();
			// Matched against a copy of the old list. An AID named twice is added twice, and an
			// empty string leaves no candidates.
			Vector old = (Vector) list.clone();
			list.removeAllElements();
			StringTokenizer st = new StringTokenizer(candidateList, ",");
			while (st.hasMoreTokens())
			{
				STSAid aid = findAid(old, st.nextToken());
				// An unknown AID fails the call with E_READERERROR.
				if (aid == null)
					throw new IllegalArgumentException("AID not in the candidate list");
				list.addElement(aid);
			}
			return e;
		});
	}

	private static STSAid findAid(Vector list, String aidString)
	{
		// The match is exact and case-sensitive, and the first match wins.
		for (int i = 0; i < list.size(); i++)
			if (((STSAid) list.elementAt(i)).getAidString().equals(aidString))
				return (STSAid) list.elementAt(i);
		return null;
	}

	public byte[] getLanguagePreference() { return (byte[]) call(e -> context.selection.getLanguagePreference(), new byte[0]); }
	public int getIssuerCodeTableIndex() { return ((Integer) call(e -> context.selection.getIssuerCodeTableIndex(), Integer.valueOf(0))).intValue(); }
	public int getAppSelTimeout() { return ((Integer) call(e -> context.selection.getAppSelTimeout(), Integer.valueOf(0))).intValue(); }
	public Object getApplicationChoice() { return call(e -> context.selection.getApplicationChoice(), null); }

	public String getApplicationChoiceAID()
	{
		STSAid aid = (STSAid) getApplicationChoice();
		return aid == null ? "" : aid.getAidString();
	}

	public int setApplicationChoice(Object applicationCandidate) { return act(e -> { context.selection.setApplicationChoice(applicationCandidate); return e; }); }

	public int setApplicationChoiceAID(String applicationCandidate)
	{
		return act(e -> {
			// Only an AID from the current candidate list can be chosen.
			STSAid aid = findAid(context.selection.getCandidateList(), applicationCandidate);
			if (aid == null)
				throw new IllegalArgumentException("AID not in the candidate list");
			context.selection.setApplicationChoice(aid);
			return e;
		});
	}

	public int setCardHolderSelectionReporting(boolean flag) { return withContext(e -> context.cardHolderSelectionReporting = flag); }
	public int setPinProgressReporting(boolean flag) { return withContext(e -> context.pinProgressReporting = flag); }
	public int setCardHolderLanguageSelectionReporting(boolean flag) { return withContext(e -> context.languageSelectionReporting = flag); }
	public int setReadApplicationDataReporting(boolean flag) { return withContext(e -> context.readApplicationDataReporting = flag); }
	public int setCardHolderAccountSelectionReporting(boolean flag) { return withContext(e -> context.accountSelectionReporting = flag); }
	public int setLastAmountAuthorisedEnabled(boolean flag) { return withContext(e -> context.lastAmountAuthorisedEnabled = flag); }
	public boolean isFirstPinTry() { return ((Boolean) call(e -> context.pin.isFirstTry(), Boolean.FALSE)).booleanValue(); }
	public int getPinTriesLeft() { return ((Integer) call(e -> context.pin.getTriesLeft(), Integer.valueOf(-1))).intValue(); }
	public int getPinResult() { return ((Integer) call(e -> context.pin.getResult(), Integer.valueOf(EMV_P_PAD_FAILURE))).intValue(); }
	public int setPinProgress(int status) { return act(e -> { context.pin.setPinProgress(status); return e; }); }
	public int setPinComplete(int status) { return act(e -> { context.pin.setPinComplete(status); return e; }); }

	/** The property sets are given to each EMVELINK that opens after this call. */
	public void setCommonProperties(Properties properties) { commonProperties = properties; }
	public void setEmvDataProperties(Properties properties) { emvDataProperties = properties; }
	public void setEmvFormatProperties(Properties properties) { emvFormatProperties = properties; }
	public void setLanguageProperties(Properties properties) { languageProperties = properties; }
	public void setLogging(STSLogging log) { logging = log; }

	public int getLangSelTimeout() { return ((Integer) call(e -> context.selection.getLangSelTimeout(), Integer.valueOf(0))).intValue(); }
	public Vector getLanguageChoiceList() { return (Vector) call(e -> context.selection.getLanguageChoiceList(), new Vector()); }
	public int setLanguageChoiceList(Vector languageChoiceList) { return act(e -> { context.selection.setLanguageChoiceList(languageChoiceList); return e; }); }

	public String getLanguageChoiceListString()
	{
		StringBuffer sb = new StringBuffer();
		Vector list = getLanguageChoiceList();
		for (int i = 0; list != null && i < list.size(); i++)
			sb.append(i == 0 ? "" : ",").append(list.elementAt(i));
		return sb.toString();
	}

	public int setLanguageChoiceListString(String languageChoiceList)
	{
		Vector list = new Vector();
		// An empty string gives an empty list, and empty items are skipped.
		StringTokenizer st = new StringTokenizer(languageChoiceList, ",");
		while (st.hasMoreTokens())
			list.addElement(st.nextToken());
		return setLanguageChoiceList(list);
	}

	public String getLanguageChoice() { return (String) call(e -> context.selection.getLanguageChoice(), ""); }
	public int setLanguageChoice(String languageChoice) { return act(e -> { context.selection.setLanguageChoice(languageChoice); return e; }); }
	public int setApplicationDataset(String applicationDataset) { return act(e -> { e.setApplicationDataset(applicationDataset); return e; }); }
	public int setAccountTypesAvailable(byte[] accountTypesAvailable) { return act(e -> { context.selection.setAccountTypesAvailable(accountTypesAvailable); return e; }); }
	public byte[] getAccountTypesAvailable() { return (byte[]) call(e -> context.selection.getAccountTypesAvailable(), new byte[0]); }
	public int setAccountTypesAvailableString(String accountTypesAvailable) { return act(e -> { context.selection.setAccountTypesAvailable(bytes(accountTypesAvailable)); return e; }); }

	public String getAccountTypesAvailableString()
	{
		byte[] b = getAccountTypesAvailable();
		return STSPacking.fromPackedByte(b, 0, b.length);
	}

	public int setAccountTypeChoice(int accountTypeChoice) { return act(e -> { context.selection.setAccountTypeChoice(accountTypeChoice); return e; }); }
	public int getAccountTypeChoice() { return ((Integer) call(e -> context.selection.getAccountTypeChoice(), Integer.valueOf(0))).intValue(); }
	public int setLastAmountAuthorised(long lastAmountAuthorised) { return withContext(e -> context.lastAmountAuthorised = lastAmountAuthorised); }

	/** True when the CVM performed (CVM Results, 9F34) is enciphered PIN verified online. */
	public boolean isOnlinePinCheckRequired()
	{
		return ((Boolean) call(e -> {
			// A missing 9F34 gives false. A failure, such as having no context, also gives false,
			// with the error set.
			STSBerTlv cvmr = (STSBerTlv) ((Hashtable) e.getTerminalData()).get("9F34");
			return Boolean.valueOf(cvmr != null && (cvmr.getValue()[0] & 0x3F) == 0x02);
		}, Boolean.FALSE)).booleanValue();
	}
}
