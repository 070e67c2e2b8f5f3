package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import symantec.itools.util.Timer;

import sts.businesslogic.STSTerminal;
import sts.common.ByteArrayUtils;
import sts.common.STSConstants;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.common.STSSerialConnection;
import sts.drivers.common.STSSerialPort;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;
import sts.drivers.common.SerialPortIsNotify;
import sts.drivers.common.SerialPortMaintainer;

/**
 * Smart card reader that speaks STS APDUs over a serial port, and the base of the serial reader
 * drivers.
 * <p>
 * open() takes the port, baud rate and poll interval from the terminal registry and opens the
 * port. exchangeAPDU() hands each command to protocolLayer(), which drivers override to turn STS
 * APDUs into their reader's own commands; the default passes it to transportLayer(), which frames
 * it with a two-byte length and sends it through the port's physical layer. While event listeners
 * are registered and no card is powered on, a timer polls the card insertion status and sends an
 * STSEvent with the CARD_* or READER_OFF_LINE status to the listeners whenever it changes, or on
 * the first poll after firstEvent is set.
 */
public class STSSerialSmartCardReader implements STSSmartCardReader, SerialPortIsNotify, STSConstants, STSSerialPortConstants {

	private static final String version = "STS Serial Port Smart Card Reader 3.00 12/12/2026";

	/** STS APDUs to switch the reader itself on and off. */
	public static final byte[] POWER_ON = {(byte) 0xFF, 0x00, 0x00, 0x01, 0x00};
	public static final byte[] POWER_OFF = {(byte) 0xFF, 0x00, 0x00, 0x02, 0x00};

	/** Answer to an EMV module version request when the reader cannot tell: no version, OK. */
	public static final byte[] EMV_FIRMWARE_VERSION_DEFAULT = {(byte) 0x90, 0x00};

	// STS APDUs of the reader functions the base provides
	private static final byte[] CARD_INSERTION_STATUS = {(byte) 0xFF, 0x01, 0x00, 0x00, 0x00};
	private static final byte[] WAIT_FOR_INSERTION = {(byte) 0xFF, 0x01, 0x01, 0x00, 0x00};
	private static final byte[] EJECT_CARD_FRONT = {(byte) 0xFF, 0x01, 0x04, 0x00, 0x00};
	private static final byte[] EJECT_CARD_REAR = {(byte) 0xFF, 0x01, 0x04, 0x01, 0x00};
	private static final byte[] CARD_OFF = {(byte) 0xFF, 0x02, 0x00, 0x00, 0x00};
	private static final byte[] CARD_ON = {(byte) 0xFF, 0x02, 0x01, 0x00, 0x00};
	private static final byte[] CARD_WARM_RESET = {(byte) 0xFF, 0x02, 0x02, 0x00, 0x00};
	private static final byte[] SET_PROTOCOL_T0 = {(byte) 0xFF, 0x03, 0x01, 0x00, 0x00};
	private static final byte[] SET_PROTOCOL_T1 = {(byte) 0xFF, 0x03, 0x01, 0x01, 0x00};
	private static final byte[] READ_VERSION = {(byte) 0xFF, 0x00, 0x01, 0x00, 0x00};
	private static final byte[] READ_EMV_MODULE_VERSION = {(byte) 0xFF, 0x00, 0x01, 0x01, 0x00};
	/**
	 * Only four bytes: executeMacro appends the two-byte data length, the data and one zero byte.
	 */
	private static final byte[] PROCESS_MACRO = {(byte) 0xFF, 0x7F, 0x00, 0x01};

	/** Insertion measures in the first byte of a card insertion status response. */
	private static final int INSERTION_OUT = 0x00;
	/**
	 * Any other first byte counts as half in, half out under enhanced reporting, and as out
	 * without it.
	 */
	private static final int INSERTION_JAMMED = 0xAA;
	private static final int INSERTION_IN = 0xFF;

	/** Milliseconds between card insertion status polls while the reader is on line. */
	private static final int POLL_INTERVAL = 500;

	/**
	 * Fixed answers, because this base cannot read the serial number or firmware checksum.
	 */
	private static final String SERIAL_NUMBER_DEFAULT = "SERIAL NOT KNOWN";
	private static final String EMV_FIRMWARE_CHECKSUM_DEFAULT = "NO FIRMWARE CHECKSUM";

	protected STSTerminal terminal;
	protected STSSerialPort port;
	protected STSSerialConnection connection;

	/** True while the reader is open. */
	protected boolean state;
	/** Set to have the next insertion status sent to the listeners even if it has not changed. */
	protected boolean firstEvent;
	/** Report half inserted and jammed cards, not only in and out. */
	protected boolean enhancedReporting;
	/**
	 * Cleared when a poll gets no answer or a communications error, and set again by the next
	 * answered poll.
	 */
	protected boolean onLine;
	/**
	 * While true, insertion polling stays stopped so status requests do not interleave with the
	 * card session.
	 */
	protected boolean cardPoweredOn;
	protected boolean allowMsrWhileCardIn;
	/**
	 * Replaced on open by the registry timeout; kept when that setting does not parse.
	 */
	protected int globalTimeout = 5000;
	protected Timer cardInsertionStatusPolling;
	/** The last response and answer to reset. */
	protected byte[] response;
	/**
	 * Answer to reset without its status word. It is null while no card is powered, which getAtr
	 * reports as CARD_NOT_POWERED_UP.
	 */
	protected byte[] atr;
	/**
	 * fireEvent walks a copy, so listeners may add or remove themselves while being notified.
	 */
	protected Vector eventListeners = new Vector();
	protected Vector ioEventListeners = new Vector();

	private int cardStatus = READER_UNINITIALISED;
	private boolean doneWithSmartCard;
	private SerialPortMaintainer maintainer;
	private boolean debugOn;
	private PrintStream debugStream;
	private FileOutputStream debugFileOutputStream;

	public STSSerialSmartCardReader() {
		cardInsertionStatusPolling = new Timer(POLL_INTERVAL, true);
		cardInsertionStatusPolling.addActionListener(new cardInsertionStatusListener());
	}

	/** Hands the polling timer's ticks to cardInsertionStatusPolling_ActionPerformed. */
	protected class cardInsertionStatusListener implements ActionListener {
		public void actionPerformed(ActionEvent ev) {
			if (ev.getSource() == cardInsertionStatusPolling) {
				cardInsertionStatusPolling_ActionPerformed(ev);
			}
		}
	}

	public String getVersion() {
		return version;
	}

	public void setParent(STSTerminal parent) {
		terminal = parent;
	}

	public boolean getState() {
		return state;
	}

	/**
	 * Opens the serial port named in the registry.
	 * @throws STSCardReaderException if the reader is open, has no parent or the port cannot be opened
	 */
	public void open() throws STSCardReaderException {
		// The checks run before a new connection is made, so a second open throws without
		// replacing the live connection.
		openSettings();
		connection = new STSSerialConnection();
		try {
			connection.setPortName(terminal.registry.getSmartCardReaderPort());
			connection.setBaudRate(terminal.registry.getSmartCardReaderBaudrateInitial());
			connection.setPollIntervalTime(terminal.registry.getSmartCardReaderPollInterval());
		} catch (STSRegistryException e) {
			throw new STSCardReaderException("Unable to configure port", e);
		}
		connection.setOwnerName(terminal.getClass().getName());
		port = new STSSerialPort();
		port.setConnection(connection);
		try {
			port.open(this);
		} catch (STSSerialPortException e) {
			throw new STSCardReaderException("Unable to open port: " + e.toString());
		}
		debugTime("[" + getVersion() + "-open] opened " + getAddress() + "\n");
		// state becomes true only here, after the port opened, so a failed open leaves the reader
		// closed and open() can be tried again.
		opened();
	}

	/**
	 * The part of open() that comes before the transport: the checks, the debug output and the
	 * registry settings.
	 */
	protected void openSettings() throws STSCardReaderException {
		if (state) {
			throw new STSCardReaderException("already open");
		}
		if (terminal == null) {
			throw new STSCardReaderException("parent has not been set");
		}
		openDebug();
		try {
			// Any parse failure, including a null setting, keeps the previous timeout, which is
			// 5000 on a fresh reader.
			globalTimeout = Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
		} catch (Exception e) {
			// the previous timeout is kept
		}
		try {
			enhancedReporting = terminal.registry.getSmartCardInsertionReporting();
		} catch (STSRegistryException e) {
			enhancedReporting = false;
		}
	}

	/**
	 * The part of open() that comes after the transport is up: the reader is marked open and on
	 * line, the port maintainer and the insertion polling start.
	 */
	protected void opened() {
		// Set before the maintainer and polling start, because polls and startPolling do nothing
		// while state is false.
		state = true;
		onLine = true;
		// Together with the reset status, this makes the first poll report even an unchanged
		// status.
		firstEvent = true;
		cardPoweredOn = false;
		cardStatus = READER_UNINITIALISED;
		maintainer = terminal.registry.getSerialPortMaintainerFactory()
				.getMaintainer(this, terminal.registry.getSerialPortMaintenanceDelay());
		maintainer.start();
		startPolling();
	}

	public void close() {
		// Polling stops before state clears and the port closes.
		cardInsertionStatusPolling.stop();
		if (maintainer != null) {
			maintainer.close();
			maintainer = null;
		}
		state = false;
		onLine = false;
		cardPoweredOn = false;
		// close() may run on a reader that never opened, when maintainer and port are still null.
		if (port != null) {
			port.close();
		}
		debugTime("[" + getVersion() + "-close] closed\n");
		closeDebug();
	}

	/**
	 * Sends a command through the driver's protocol layer and returns the response, which ends
	 * with a status word; a closed reader answers SERIAL_PORT_GENERAL_ERROR. A command in the
	 * registry's ignore list is answered RESP_OK without being sent, and a response in the
	 * registry's power down list makes the reader power the card down.
	 */
	public synchronized byte[] exchangeAPDU(byte[] apdu, int timeout) {
		// The method is synchronized, so a timer poll and a caller's command never use the port at
		// the same time.
		if (!state) {
			return SERIAL_PORT_GENERAL_ERROR;
		}
		debugBytes("[" + getVersion() + "-exchangeAPDU] command (" + timeout + "):", apdu, true);
		// Fetched on every exchange rather than cached at open. An ignored command never reaches
		// the reader.
		byte[][] ignored = terminal.registry.getSmartCardReaderIgnoreAPDUList();
		for (int ix = 0; ix < ignored.length; ix++) {
			if (ByteArrayUtils.checkEqual(apdu, ignored[ix])) {
				debugTime("[" + getVersion() + "-exchangeAPDU] command ignored\n");
				return RESP_OK;
			}
		}
		byte[] result = protocolLayer(apdu, timeout);
		// Callers therefore always get a non-empty response ending with a status word.
		if (result == null || result.length == 0) {
			result = SERIAL_PORT_NOT_RESPONDING;
		}
		debugBytes("[" + getVersion() + "-exchangeAPDU] response:", result, true);
		String[] powerDown = terminal.registry.getSmartCardReaderPowerDownResponses();
		for (int ix = 0; ix < powerDown.length; ix++) {
			// The whole response, data included, is compared as its packed text with case ignored.
			if (powerDown[ix].equalsIgnoreCase(STSPacking.fromPackedByte(result, 0, result.length))) {
				debugTime("[" + getVersion() + "-exchangeAPDU] powering the card down after this response\n");
				// Goes straight to protocolLayer, so the power-off reply is neither checked
				// against the list nor stored in response.
				protocolLayer(CARD_OFF, timeout);
				cardPoweredOn = false;
				atr = null;
				firstEvent = true;
				// Polling resumes now that the card is off, and the next poll reports even if
				// nothing changed.
				startPolling();
			}
		}
		// The caller's response is stored and returned even when the card was powered down after
		// it.
		response = result;
		return result;
	}

	/**
	 * Turns an STS APDU into the reader's own exchange; drivers override it. The default sends the
	 * STS APDU as it stands.
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {
		return transportLayer(command, timeout);
	}

	/**
	 * Sends a message framed with its two-byte length and returns the unframed reply, or
	 * SERIAL_PORT_NOT_RESPONDING when none comes within the timeout.
	 */
	public byte[] transportLayer(byte[] message, int timeout) {
		if (!state) {
			return SERIAL_PORT_GENERAL_ERROR;
		}
		// The frame is the length high byte, the low byte, then the message. E.g. a 5-byte APDU
		// goes out as 00 05 and its 5 bytes. Only the low 16 bits of the length are sent.
		byte[] frame = new byte[message.length + 2];
		frame[0] = (byte) (message.length >> 8);
		frame[1] = (byte) message.length;
		System.arraycopy(message, 0, frame, 2, message.length);
		try {
			byte[] reply = port.physicalLayer(frame, timeout);
			if (reply.length == 0) {
				return SERIAL_PORT_NOT_RESPONDING;
			}
			// A reply shorter than its own length prefix is a communications error, not a partial
			// answer.
			if (!isNotify(reply, reply.length)) {
				return SERIAL_PORT_COMMUNICATIONS_ERROR;
			}
			// Only the prefix is stripped; bytes past the stated length stay in the data.
			byte[] data = new byte[reply.length - 2];
			System.arraycopy(reply, 2, data, 0, data.length);
			return data;
		} catch (Exception e) {
			debugError("[" + getVersion() + "-transportLayer]", e);
			return SERIAL_PORT_COMMUNICATIONS_ERROR;
		}
	}

	public void interruptTransportLayer() {
		if (port != null) {
			port.interruptPhysicalLayer();
		}
	}

	/**
	 * @return true when the bytes read make a whole reply: a two-byte length and that many bytes
	 */
	public boolean isNotify(byte[] data, int length) {
		// E.g. 00 03 AA BB CC is whole at 5 bytes. With fewer than 2 bytes the length is unknown,
		// so the reply is not whole yet.
		return length >= 2 && length >= 2 + (((data[0] & 0xff) << 8) | (data[1] & 0xff));
	}

	// Card insertion polling and events ---------------------------------------------------------

	/**
	 * One poll: asks the reader for the card insertion status and sends the status to the
	 * listeners when it has changed or firstEvent is set. A reader that does not answer is off
	 * line and is polled at the registry's off line interval until it answers again.
	 */
	protected void cardInsertionStatusPolling_ActionPerformed(ActionEvent ev) {
		// A tick that arrives after close does nothing.
		if (!state) {
			return;
		}
		// Goes through exchangeAPDU, so the ignore and power-down lists apply to polls too.
		byte[] status = exchangeAPDU(CARD_INSERTION_STATUS, globalTimeout);
		int newStatus;
		// A valid answer is three bytes ending with RESP_OK, with the insertion measure first.
		if (status.length == 3 && ByteArrayUtils.check(status, RESP_OK)) {
			newStatus = getInsertionStatus(status[0] & 0xff);
			// Back on line: the normal poll rate returns, and this poll reports even an unchanged
			// status.
			if (!onLine) {
				onLine = true;
				firstEvent = true;
				cardInsertionStatusPolling.setDelay(POLL_INTERVAL);
			}
			if (maintainer != null) {
				maintainer.portOK();
			}
		} else if (ByteArrayUtils.checkEqual(status, SERIAL_PORT_NOT_RESPONDING)
				|| ByteArrayUtils.checkEqual(status, SERIAL_PORT_COMMUNICATIONS_ERROR)) {
			// Off line, polls slow to the registry interval but never run faster than every 500
			// ms. E.g. an interval of 100 still polls at 500.
			cardInsertionStatusPolling.setDelay(Math.max(POLL_INTERVAL, terminal.registry.getSmartCardReaderOfflineInterval()));
			readerIsOffline();
			return;
		} else {
			// Any other answer changes nothing; the next tick tries again.
			return;
		}
		// Taking the card out clears the done mark for the next card.
		if (newStatus == CARD_OUT) {
			doneWithSmartCard = false;
		}
		if (firstEvent || newStatus != cardStatus) {
			cardStatus = newStatus;
			firstEvent = false;
			fireEvent(eventListeners, new STSEvent(this, newStatus));
		}
	}

	/** Marks the reader off line and tells the listeners, once. */
	protected void readerIsOffline() {
		onLine = false;
		// Reported once per drop; further failed polls send nothing unless firstEvent was set.
		if (firstEvent || cardStatus != READER_OFF_LINE) {
			cardStatus = READER_OFF_LINE;
			firstEvent = false;
			fireEvent(eventListeners, new STSEvent(this, READER_OFF_LINE));
		}
	}

	private int getInsertionStatus(int measure) {
		if (measure == INSERTION_IN) {
			return CARD_IN;
		}
		// Without enhanced reporting, jammed and half-inserted measures both read as out.
		if (measure == INSERTION_OUT || !enhancedReporting) {
			return CARD_OUT;
		}
		return measure == INSERTION_JAMMED ? CARD_JAMMED : CARD_HALF_IN_HALF_OUT;
	}

	private void fireEvent(Vector listeners, STSEvent event) {
		Vector copy = (Vector) listeners.clone();
		for (int ix = 0; ix < copy.size(); ix++) {
			((STSEventListener) copy.elementAt(ix)).eventOccurred(event);
		}
	}

	/** Polls while the reader is open, someone listens and no card is powered on. */
	private void startPolling() {
		// The isEnabled check keeps a running timer from being started again.
		if (state && !cardPoweredOn && eventListeners.size() > 0 && !cardInsertionStatusPolling.isEnabled()) {
			cardInsertionStatusPolling.start();
		}
	}

	/** Restarts the insertion polling, as the serial port maintainer asks when polling has stalled. */
	public void forcePollingRestart() {
		// Stopped first so startPolling starts it again even if the timer counts as enabled.
		cardInsertionStatusPolling.stop();
		firstEvent = true;
		startPolling();
	}

	public void addEventListener(STSEventListener el) {
		// A listener added twice is kept once, but every add still makes the next poll report.
		if (!eventListeners.contains(el)) {
			eventListeners.addElement(el);
		}
		firstEvent = true;
		startPolling();
	}

	public void removeEventListener(STSEventListener el) {
		eventListeners.removeElement(el);
		// Polling stops with the last listener; adding one starts it again.
		if (eventListeners.isEmpty()) {
			cardInsertionStatusPolling.stop();
		}
	}

	public void addIOEventListener(STSEventListener el) {
		if (!ioEventListeners.contains(el)) {
			ioEventListeners.addElement(el);
		}
	}

	public void removeIOEventListener(STSEventListener el) {
		ioEventListeners.removeElement(el);
	}

	/** @return the last polled status: a CARD_* value, READER_OFF_LINE or READER_UNINITIALISED */
	public int getCardStatus() {
		return cardStatus;
	}

	/** Asks the reader whether a card is fully inserted. */
	public boolean isCardIn() {
		// Asks the reader directly, without touching cardStatus or sending events. Any error
		// answers false, so isCardIn and isCardOut can both be false.
		byte[] status = exchangeAPDU(CARD_INSERTION_STATUS, globalTimeout);
		return status.length == 3 && ByteArrayUtils.check(status, RESP_OK) && (status[0] & 0xff) == INSERTION_IN;
	}

	public boolean isCardOut() {
		byte[] status = exchangeAPDU(CARD_INSERTION_STATUS, globalTimeout);
		return status.length == 3 && ByteArrayUtils.check(status, RESP_OK) && (status[0] & 0xff) == INSERTION_OUT;
	}

	/**
	 * Marks the inserted card as used: a powered card is switched off and the reader waits for it
	 * to be taken out.
	 */
	public void setDoneWithSmartCard(boolean done) {
		doneWithSmartCard = done;
		// The done mark stays set until a poll sees the card out.
		if (done && cardPoweredOn) {
			cardOff();
		}
	}

	// Card and reader commands --------------------------------------------------------------------

	/** Powers the card up; the response is the answer to reset and a status word. */
	public byte[] cardOn() {
		// Stopped before power-up so polls do not interleave with the card session; polling
		// resumes only if power-up fails.
		cardInsertionStatusPolling.stop();
		byte[] result = exchangeAPDU(CARD_ON, globalTimeout);
		// Success needs RESP_OK and at least one ATR byte. E.g. a 12-byte response gives a 10-byte
		// ATR.
		if (ByteArrayUtils.check(result, RESP_OK) && result.length > 2) {
			cardPoweredOn = true;
			atr = new byte[result.length - 2];
			System.arraycopy(result, 0, atr, 0, atr.length);
		} else {
			startPolling();
		}
		return result;
	}

	public byte[] cardOff() {
		byte[] result = exchangeAPDU(CARD_OFF, globalTimeout);
		// The card counts as off whatever the reader answers.
		cardPoweredOn = false;
		atr = null;
		firstEvent = true;
		startPolling();
		return result;
	}

	public byte[] cardWarmReset() {
		byte[] result = exchangeAPDU(CARD_WARM_RESET, globalTimeout);
		// A failed warm reset keeps the previous ATR.
		if (ByteArrayUtils.check(result, RESP_OK) && result.length > 2) {
			atr = new byte[result.length - 2];
			System.arraycopy(result, 0, atr, 0, atr.length);
		}
		return result;
	}

	public byte[] getAtr() {
		return atr == null ? CARD_NOT_POWERED_UP : atr.clone();
	}

	public byte[] setProtocolT0() {
		return exchangeAPDU(SET_PROTOCOL_T0, globalTimeout);
	}

	public byte[] setProtocolT1() {
		return exchangeAPDU(SET_PROTOCOL_T1, globalTimeout);
	}

	/** Waits, up to the reader timeout, for a card to be inserted. */
	public byte[] insertCard(boolean withAudit) {
		return exchangeAPDU(WAIT_FOR_INSERTION, globalTimeout);
	}

	public byte[] ejectCard() {
		return exchangeAPDU(EJECT_CARD_FRONT, globalTimeout);
	}

	/** Keeps the card: a motorised reader takes it in at the back. */
	public byte[] retainCard() {
		return exchangeAPDU(EJECT_CARD_REAR, globalTimeout);
	}

	public byte[] powerOn() {
		// Makes the next poll report the status even if it has not changed.
		firstEvent = true;
		return exchangeAPDU(POWER_ON, globalTimeout);
	}

	public byte[] powerOff() {
		return exchangeAPDU(POWER_OFF, globalTimeout);
	}

	public byte[] getFirmwareVersion() {
		return exchangeAPDU(READ_VERSION, globalTimeout);
	}

	public byte[] getEMVFirmwareVersion() {
		return exchangeAPDU(READ_EMV_MODULE_VERSION, globalTimeout);
	}

	public String getEMVFirmwareChecksum() {
		return EMV_FIRMWARE_CHECKSUM_DEFAULT;
	}

	public String getSerialNumber() {
		return SERIAL_NUMBER_DEFAULT;
	}

	/** Runs a macro on the reader: the data goes with a two-byte length. */
	public byte[] executeMacro(byte[] macroData, int timeout) {
		if (macroData == null) {
			return INVALID_PARAMETERS;
		}
		// The command is the four header bytes, the two length bytes, the data and a trailing
		// zero. E.g. 3 data bytes make FF 7F 00 01 00 03 d1 d2 d3 00.
		byte[] command = new byte[PROCESS_MACRO.length + 2 + macroData.length + 1];
		System.arraycopy(PROCESS_MACRO, 0, command, 0, PROCESS_MACRO.length);
		// Only the low 16 bits of the data length are sent.
		command[4] = (byte) (macroData.length >> 8);
		command[5] = (byte) macroData.length;
		System.arraycopy(macroData, 0, command, 6, macroData.length);
		return exchangeAPDU(command, timeout);
	}

	/** @return the serial port's name */
	public String getAddress() {
		return connection == null ? null : connection.getPortName();
	}

	public boolean isOnLine() {
		return onLine;
	}

	public void setTimeout(int timeout) {
		globalTimeout = timeout;
	}

	public int getTimeout() {
		return globalTimeout;
	}

	public boolean isICCSupported() {
		return true;
	}

	public boolean isPrinterSupported() {
		return terminal != null && terminal.registry.getIsPrinterSupported();
	}

	// Debug output ------------------------------------------------------------------------------

	/**
	 * Starts the debug output when the registry asks for it: to System.out, or to the file named,
	 * appended to when the registry keeps debug files.
	 */
	private void openDebug() {
		debugOn = terminal.registry.hasSmartCardReaderDebugging();
		// A stream still open from an earlier open is reused rather than opened twice.
		if (!debugOn || debugStream != null) {
			return;
		}
		String output = terminal.registry.getSmartCardReaderDebuggingOutput();
		if (output.equals("System.out")) {
			debugStream = System.out;
			return;
		}
		try {
			// Appends when the registry keeps debug files; otherwise each open truncates the file.
			debugFileOutputStream = new FileOutputStream(new File(output), terminal.registry.hasSmartCardReaderDebuggingKeepFiles());
			debugStream = new PrintStream(debugFileOutputStream, true);
		} catch (IOException e) {
			debugStream = System.out;
			debugError("[" + getVersion() + "-open] cannot write debug file " + output, e);
		}
	}

	private void closeDebug() {
		if (debugFileOutputStream != null) {
			// Only file output is closed; System.out is never closed.
			debugStream.close();
			debugFileOutputStream = null;
		}
		debugStream = null;
		debugOn = false;
	}

	public boolean isDebugOn() {
		return debugOn;
	}

	/** @return the debug file, null when debug output goes to System.out or is off */
	public FileOutputStream getDebugFileOutputStream() {
		return debugFileOutputStream;
	}

	public void debug(String message) {
		// Read once, so a concurrent closeDebug cannot clear it between the check and the print.
		PrintStream out = debugStream;
		if (debugOn && out != null) {
			out.print(message);
			out.flush();
		}
	}

	/** Writes the message after the time of day. */
	public void debugTime(String message) {
		if (debugOn) {
			// A new SimpleDateFormat is made on each call, because the class is not thread-safe.
			debug(new SimpleDateFormat("HH:mm:ss.SSS ").format(new Date()) + message);
		}
	}

	public void debugBytes(String message, byte[] data) {
		debugBytes(message, data, false);
	}

	/** Writes the message and the bytes in hexadecimal, and as text too when alpha is set. */
	public void debugBytes(String message, byte[] data, boolean alpha) {
		if (debugOn) {
			debugTime(message + " " + debugBytesString(data, alpha) + "\n");
		}
	}

	public void debugBytes(String message, byte[] data, int offset, int length) {
		if (debugOn && data != null) {
			// Clamped to the bytes available: e.g. offset 8 and length 10 of a 12-byte array log 4
			// bytes.
			byte[] part = new byte[Math.max(0, Math.min(length, data.length - offset))];
			System.arraycopy(data, offset, part, 0, part.length);
			debugBytes(message, part, false);
		}
	}

	/** @return the bytes as spaced hexadecimal, followed by their printable text when alpha is set */
	public String debugBytesString(byte[] data, boolean alpha) {
		if (data == null) {
			return "(null)";
		}
		String text = "(" + data.length + ") " + STSPacking.fromPackedByteSpaced(data, 0, data.length);
		if (alpha) {
			StringBuffer chars = new StringBuffer(" [");
			for (int ix = 0; ix < data.length; ix++) {
				// Bytes are signed, so values from 0x80 up are negative and show as a dot, as
				// control characters do.
				chars.append(data[ix] >= 0x20 && data[ix] < 0x7f ? (char) data[ix] : '.');
			}
			text += chars.append(']');
		}
		return text;
	}

	public void debugError(String message, Exception e) {
		debugTime(message + " " + e + "\n");
	}
}
