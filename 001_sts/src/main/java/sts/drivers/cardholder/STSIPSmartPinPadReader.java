package sts.drivers.cardholder;

import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.displaymessage.DisplayMessageListener;

/**
 * IP smart card reader that also drives a PIN pad keypad and display, and the base of the IP PIN
 * pad drivers. The keypad and display commands are the STS APDUs of STSSerialSmartPinPadReader,
 * sent through this reader's exchangeAPDU; display messages go through the driver's message
 * handler.
 */
public class STSIPSmartPinPadReader extends STSIPSmartCardReader implements STSCardHolderKeyPad, STSCardHolderDisplay {

	private static final String version = "STS IP Smart PIN Pad Card Reader 3.00 12/12/2026";

	protected STSDisplayMessageLanguage messageHandler = null;

	/** Builds the keypad and display commands, and hands them back to this reader. */
	private final STSSerialSmartPinPadReader pinPadCommands = new STSSerialSmartPinPadReader() {
		public byte[] exchangeAPDU(byte[] apdu, int timeout) {
			// Routes every keypad and display command through this IP reader, so the serial
			// builder never uses a port of its own.
			return STSIPSmartPinPadReader.this.exchangeAPDU(apdu, timeout);
		}
	};

	public String getVersion() {
		return version;
	}

	/** @return the command builder, given this reader's state, parent, timeout and message handler */
	private STSSerialSmartPinPadReader pinPad() {
		// Copied on every call because the builder keeps its own fields. Without this it would act
		// on stale state, e.g. keep a handler after close() cleared it.
		pinPadCommands.messageHandler = messageHandler;
		pinPadCommands.state = state;
		pinPadCommands.terminal = terminal;
		pinPadCommands.globalTimeout = globalTimeout;
		return pinPadCommands;
	}

	public void close() {
		// Cleared first, so displayMessage shows nothing once closing has begun.
		messageHandler = null;
		super.close();
	}

	public byte[] checkPIN(byte[] pinData, int pinType) {
		return pinPad().checkPIN(pinData, pinType);
	}

	public byte[] getKey() {
		return pinPad().getKey();
	}

	public byte[] getKey(int timeout) {
		return pinPad().getKey(timeout);
	}

	public byte[] getMenuOption(String title, int titleCodeTableIndex, String[] options, int[] codeTableIndices, int timeout) {
		return pinPad().getMenuOption(title, titleCodeTableIndex, options, codeTableIndices, timeout);
	}

	public byte[] executePINMacro(byte[] macroData, int timeout) {
		return pinPad().executePINMacro(macroData, timeout);
	}

	public byte[] displayText(int column, int row, String text, boolean forceClear) {
		return pinPad().displayText(column, row, text, forceClear);
	}

	public byte[] displayText(int codetable, int column, int row, String text, boolean forceClear) {
		return pinPad().displayText(codetable, column, row, text, forceClear);
	}

	public void beep() {
		pinPad().beep();
	}

	public void setParameter(int codeTableNumber, String text, int param) {
		pinPad().setParameter(codeTableNumber, text, param);
	}

	public void setParameter(String text, int param) {
		pinPad().setParameter(text, param);
	}

	public String getLanguage() {
		return pinPad().getLanguage();
	}

	/** Returns -1 when the reader is closed or there is no message handler. */
	public int getCurrentCodeTable() {
		return pinPad().getCurrentCodeTable();
	}

	/** The message handler shows the message on this reader's display. */
	public void displayMessage(int messageID) {
		if (state && messageHandler != null) {
			messageHandler.displayMessage(messageID, terminal.registry, this);
		}
	}

	public void addDisplayMessageListener(DisplayMessageListener displayMessageListener) {
		pinPad().addDisplayMessageListener(displayMessageListener);
	}

	public void removeDisplayMessageListener(DisplayMessageListener displayMessageListener) {
		pinPad().removeDisplayMessageListener(displayMessageListener);
	}

	/** @return the read mode of the magnetic stripe, 0: read on request */
	public int getReadMode() {
		return 0;
	}

	/** Reads a magnetic stripe track: the track's data followed by the status word. */
	public byte[] getTrack(int track) {
		if (!state) {
			return SERIAL_PORT_GENERAL_ERROR;
		}
		// The same STS read magnetic stripe APDU the serial hybrid reader sends. The track number
		// goes in the eighth byte, and only its low eight bits are sent.
		byte[] apdu = {(byte) 0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, (byte) track, 0x00};
		return exchangeAPDU(apdu, globalTimeout);
	}
}
