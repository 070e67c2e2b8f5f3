/*
 * Drives a serial smart-card reader that also has a PIN pad and a display. It builds the reader's
 * own command APDUs (class byte 0xFF) for PIN entry, key reads, menus, text display and beeps, and
 * sends each one through the inherited exchangeAPDU. Most operations first check the inherited
 * open flag state; while the reader is closed they return an error-code array, an empty string or
 * -1, or do nothing. open loads a display-message handler named in the terminal registry, and
 * close drops it; language, code-table, parameter and message calls are passed on to that handler.
 * Results come back as raw response bytes or error-code arrays rather than as exceptions.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sts.businesslogic.STSTerminal;
import sts.common.STSLanguageUtilities;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageListener;

public class STSSerialSmartPinPadReader extends STSSerialSmartCardReader implements STSCardHolderKeyPad, STSCardHolderDisplay {

private static final String version = "STS Serial Port Smart PIN Pad Card Reader 2.60 18/02/2008";

	/**
	 * Set by open and cleared by close. While it is null, the delegating methods below do nothing
	 * or return their defaults.
	 */
	protected STSDisplayMessageLanguage messageHandler = null;

	  public String getVersion() {
		    return version;
	  }

	/**
	 * The parent terminal must be set first. The message handler is loaded before super.open runs,
	 * so a bad handler class makes open fail before the inherited open starts.
	 */
	public void open() throws STSCardReaderException {
		if (terminal == null) {
			throw new STSCardReaderException("parent has not been set");
		} else {
			 messageHandler = loadMessageHandler(terminal);
		}

		super.open();
	}

	public void close() {
		messageHandler = null;
		super.close();
    }

	/**
	 * Creates the class named in the registry through its no-argument constructor and requires it
	 * to implement STSDisplayMessageLanguage. The terminal is passed to it as both terminal and
	 * parent.
	 */
	private STSDisplayMessageLanguage loadMessageHandler(STSTerminal terminal) throws STSCardReaderException{
		try {
			Class messageHandlerClass = null;
			messageHandlerClass = Class.forName(terminal.registry.getTerminalMessageHandlerClass());
			Object o = messageHandlerClass.newInstance();
			if (o instanceof STSDisplayMessageLanguage) {
				STSDisplayMessageLanguage messageHandler = (STSDisplayMessageLanguage) o;
				messageHandler.setTerminal(terminal);
				messageHandler.setParent(terminal);
				return messageHandler;
			} else {
				throw new STSCardReaderException("Invalid message handler class specified: " + messageHandlerClass);
			}
		} catch (Exception e) {
			throw new STSCardReaderException("The message handler class could not be loaded", e);
		}
	}

	/**
	 * Sends a fixed five-byte command only while open, and discards the response.
	 */
	public void beep() {
		if (state) {
			byte[] command = {
					(byte) 0xFF,
					(byte) 0x0A,
					(byte) 0x00,
					(byte) 0x00,
					(byte) 0x00
			};
			exchangeAPDU(command,globalTimeout);
		}
	}

	//	 returns the error code as byte array
	public byte[] checkPIN(byte[] pinData, int pinType) {

		// Fails fast with error-code arrays instead of exceptions. At least two bytes of PIN data
		// are required.
		if (!state){
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		if (pinData ==null || pinData.length < 2) {
			return STSSerialPortConstants.INVALID_PARAMETERS;
		}
		byte[] command;
		// Types 0, 1 and 3 build the offline command, where the type also selects P2, and type 2
		// builds the online one. For example, pinType 4 returns the unsupported-instruction code
		// without touching the reader.
		switch (pinType) {
		case 0: // offline
			command = getOfflinePINCommand(pinData, pinType);
			break;
		case 1: // offline
			command = getOfflinePINCommand(pinData, pinType);
			break;
		case 2: // online
			command = getOnlinePINCommand(pinData, pinType);
			break;
		case 3: // offline
			command = getOfflinePINCommand(pinData, pinType);
			break;
		default:
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;  		}

		// PIN entry waits for the registry's PIN verification timeout rather than globalTimeout.
		return exchangeAPDU(command, terminal.registry.getPinVerificationTimeout());
}

// header, two length bytes, PIN data and a trailing 0x00
private byte[] getOnlinePINCommand(byte[] pinData, int pinType) {

	// Extended-length layout. For 3 bytes of PIN data the result is FF 7F 00 00 00 03 d1 d2 d3 00,
	// ten bytes in all. The trailing 0 is there because new arrays start zeroed.
	byte[] preCommand = {(byte) 0xFF, 0x7F, 0x00, 0x00};
	byte[] command = new byte[6 + pinData.length + 1];
	System.arraycopy(preCommand, 0, command, 0, preCommand.length);
	System.arraycopy(pinData, 0, command, 6, pinData.length);
	command[4] = (byte) ((pinData.length >> 8) & 0xff);
	command[5] = (byte) (pinData.length & 0xff);

	return command;
	}

private byte[] getOfflinePINCommand(byte[] pinData, int pinType) {

	// P2 starts at 0x01 and is overwritten for each type. Byte 4 is the one-byte Lc slot.
	byte[] preCommand = {(byte) 0xFF, 0x08, 0x00, 0x01, 0x00};

	// P2 selects the offline PIN variant
	switch (pinType) {
	case 0:
		preCommand[3] = 0x01;
		break;
	case 1:
		preCommand[3] = 0x02;
		break;
	case 3:
		preCommand[3] = 0x03;
		break;
	}

	// pin data incorporated in command
	if (pinType != 3) {

		// Short form for types 0 and 1: a 5-byte header with Lc set to the data length, the data
		// from offset 5, and the last byte left at 0. For example, 8 bytes of data give a 14-byte
		// command with Lc 0x08.
		byte[] command = new byte[preCommand.length + pinData.length + 1];

		System.arraycopy(preCommand, 0, command, 0, preCommand.length);
		System.arraycopy(pinData, 0, command, preCommand.length, pinData.length);
		command[4] = (byte) (pinData.length);
		return command;
	}

	// two byte length for the pin data
	byte[] command = new byte[preCommand.length + pinData.length + 2];

	// Type 3 replaces the Lc slot with a two-byte length at offsets 4 and 5, so the data starts at
	// offset 6 and the array is one byte longer. For example, 8 bytes of data give 00 08, then the
	// data, then a trailing 0.
	System.arraycopy(preCommand, 0, command, 0, preCommand.length);
	System.arraycopy(pinData, 0, command, preCommand.length + 1, pinData.length);
	command[4] = (byte) (pinData.length >> 8);
	command[5] = (byte) (pinData.length & 0xFF);

	return command;
	}

public byte[] getKey() {
	if (!state){
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	// The bytes 0x3A 0x98 are the big-endian timeout field, value 15000. This matches the extra
	// 15000 the host waits beyond globalTimeout.
	byte[] command = {
			(byte) 0xFF,
			(byte) 0x09,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x02,
			(byte) 0x3A,
			(byte) 0x98,
			0x00
	};

	// Add 15 seconds to overall timeout to allow for retries
	 return exchangeAPDU(command, globalTimeout + 15000);
}

    // the two bytes after the length carry the timeout; 0xFFFF is sent when no timeout is given
public byte[] getKey(int timeout) {

	// Host-side wait added on top of the device timeout. For example, timeout 5000 sends 0x13 0x88
	// and waits 15000 for the response.
	int extraTimeout = 10000;

	if (!state){
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	//Get Key with a timeout that terminates the get key method
	int timeoutSend = timeout;
	// Zero means wait with no limit: the device gets 0xFFFF and the host wait becomes
	// Integer.MAX_VALUE. Only the low 16 bits of a nonzero timeout reach the device.
	if (timeout  == 0) {
		timeoutSend = 0xffff;
		extraTimeout = Integer.MAX_VALUE;
	}

	byte[] command = {
			(byte) 0xFF,
			(byte) 0x09,
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x02,
			(byte) (timeoutSend >> 8),
			(byte) (timeoutSend),
			0x00
	};

	return exchangeAPDU(command, timeout + extraTimeout);
	}

// returns the error code as byte array
	public byte[] getMenuOption(String title, int titleCodeTableIndex, String[] options, int[] codeTableIndices, int timeout) {

		// A null title is treated as empty. Null options or code tables are rejected with an error
		// response.
		if (title == null) {
			title = "";
		}

		// Cap on the option data, which has to fit in the single Lc byte. Checking the total also
		// keeps every per-string length byte below 256.
		final int MAX_OPTIONS_LENGTH = 0xf9;
		if (options == null || codeTableIndices == null) {
			return new STSCardReaderException("At least one of title, options or codeTableIndices is missing").getErrorResponse();
		} else if (options.length != codeTableIndices.length) {
			return new STSCardReaderException("Different number of code tables than options").getErrorResponse();
		} else if (options.length < 1) {
			return new STSCardReaderException("Must have at least one menu option").getErrorResponse();
		}

		try {
			// buffer for entire command
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// buffer for options (to know the length)
			ByteArrayOutputStream options_baos = new ByteArrayOutputStream();
			// Data layout: title code table, title length, title bytes, option count, then code
			// table, length and bytes for each option. For example, title "A" and one option "B",
			// both in table 0 and one byte each when encoded, give 00 01 'A' 01 00 01 'B', seven
			// bytes.
			byte[] titleBytes = STSLanguageUtilities.getBytes(title,titleCodeTableIndex);
			options_baos.write((byte) titleCodeTableIndex);
			options_baos.write((byte)titleBytes.length);
			options_baos.write(titleBytes);
			options_baos.write((byte) options.length);
			for (int i = 0 ; i < options.length ; i++) {
				// A null option aborts with an error response before anything is sent.
				if (options[i] == null) {
					return new STSCardReaderException("Option contains null string").getErrorResponse();
				} else {
					byte[] optionBytes = STSLanguageUtilities.getBytes(options[i],codeTableIndices[i]);
					options_baos.write((byte) codeTableIndices[i]);
					options_baos.write((byte) optionBytes.length);
					options_baos.write(optionBytes);
				}
			}
			// The frame sent is FF 0D 01 00, one Lc byte, the data and a trailing 0. It goes
			// through the terminal's smartCardReader with the caller's timeout, not through this
			// object's exchangeAPDU, and without the open-state check used elsewhere.
			if (options_baos.size() > MAX_OPTIONS_LENGTH) {
				return new STSCardReaderException("Too many options (command too big)").getErrorResponse();
			}
			
			// command header
			baos.write(new byte[]{(byte) 0xff, 0x0D, 0x01, 0x00});
			
			// length of the option data
			baos.write(options_baos.size() & 0xff);
			
			// option strings
			baos.write(options_baos.toByteArray());
			
			// trailing 0x00
			baos.write(0);
			
			// send collected bytes
			return this.terminal.smartCardReader.exchangeAPDU(baos.toByteArray(), timeout);
			
		} catch (IOException ioe) {
			
			// Cannot happen
			return new STSCardReaderException("Unexpected IO exception from ByteArrayOutputStream").getErrorResponse();
		}
	}

    /**
     * Passed to the message handler only while the reader is open and a handler is loaded.
     */
    public void setParameter(int codeTableNumber, String text, int param) {
    	if (!state){
    		return;
    	}
    	if (messageHandler!=null){
	    	messageHandler.setParameter(codeTableNumber, text, param);
    	}
    }

	public void setParameter(String text, int param) {
		if (!state){
			return;
		}
		if (messageHandler!=null){
			messageHandler.setParameter(text, param);
		}
	}

	// this method displays the text without a new codetable
	public byte[] displayText(int column, int row, String text, boolean forceClear) {

		if (!state){
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
		if (text == null) {
			return STSSerialPortConstants.RESP_OK;
		}

		// The clear-home command must answer with status word 90 00 in its last two bytes. On any
		// other response that response is returned and the text is not sent.
		if (forceClear) {
			// clear the display first
			byte[] clearHome = {(byte) 0xff, 0x04, 0x00, 0x04, 0x00};

			byte[] response = exchangeAPDU(clearHome, globalTimeout);
			if (response[response.length-2] == (byte)0x90 && response[response.length-1] == 0x00) {
				//do nothing
			}else {
				return response;
			}
		}

		byte[] preCommand = {
				(byte) 0xFF,        // class
				(byte) 0x05,        // instruction byte
				(byte) 0x00,		// param 1
				(byte) 0x00,		// param 2
				(byte) 0x00,		// length
				(byte) 0x00
		};

		// Layout: header, Lc equal to text length + 2, column, row, text, trailing 0. For example,
		// "HI" at column 1, row 2 gives FF 05 00 00 04 01 02 'H' 'I' 00. Only the first four
		// header bytes are copied; the rest are set directly.
		byte[] textBytes = STSLanguageUtilities.getSafeBytes(text);
		byte[] command = new byte[textBytes.length + preCommand.length + 2];
		System.arraycopy(preCommand, 0, command, 0, 4);
		System.arraycopy(textBytes, 0, command, 7, textBytes.length);
		command[4] = (byte) (textBytes.length + 2);
		command[5] = (byte) (column);
		command[6] = (byte) (row);

		return exchangeAPDU(command, globalTimeout);
	}

	// this method includes a new codetable and displays the text
	public byte[] displayText(int codetable, int column, int row, String text, boolean forceClear) {
		if (!state){
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
		if (text == null) {
			return STSSerialPortConstants.RESP_OK;
		}
		// clear and display the text
		if (forceClear) {
			// clear the display first
			byte[] clearHome = {(byte) 0xff, 0x04, 0x00, 0x04, 0x00};

			byte[] response = exchangeAPDU(clearHome, globalTimeout);


			if (response[response.length-2] == (byte)0x90 && response[response.length-1] == 0x00) {
				//do nothing
			}else {
				return response;
			}
		}

		byte[] preCommand = {
				(byte) 0xFF,        // class
				(byte) 0x05,        // instruction byte
				(byte) 0x00,		// param 1
				(byte) 0x01,		// param 2
				(byte) 0x00,		// length
				(byte) 0x00
		};



		// P2 0x01 adds a code-table byte before column and row, so Lc is the text length + 3 and
		// the text starts at offset 8. The sizes come from text.length(), the character count.
		byte[] command = new byte[text.length() + preCommand.length + 3];
		System.arraycopy(preCommand, 0, command, 0, 4);
		System.arraycopy(STSLanguageUtilities.getBytes(text, codetable), 0, command, 8, text.length());
		command[4] = (byte) (text.length() + 3);
		command[5] = (byte) (codetable);
		command[6] = (byte) (column);
		command[7] = (byte) (row);
		return exchangeAPDU(command, globalTimeout);
	}

	/**
	 * Returns "" when the reader is closed or no handler is loaded. getCurrentCodeTable uses -1
	 * the same way.
	 */
	public String getLanguage() {
		if (!state){
			return "";
		}
		if (messageHandler!=null){
	    	return messageHandler.getLanguage();
		}
		return "";
	}

	public int getCurrentCodeTable(){
		if (!state){
			return -1;
		}
		if (messageHandler!=null){
			return messageHandler.getCurrentCodeTable();
			
		}
		return -1;
	}

	public void displayMessage(int messageID){
		if (!state){
			return;
		}
		if (messageHandler!=null){
			// The handler is given the registry and this reader.
			messageHandler.displayMessage(messageID,terminal.registry,this);
		}
	}

	public byte[] executePINMacro(byte[] macroData, int timeout) {
		if (!state){
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
			try {
				if (macroData == null){
					return new STSCardReaderException("Null macro data in executePINacro").getErrorResponse();
				}

				// Same extended-length frame as the online PIN command: FF 7F 00 00, two length
				// bytes, the macro data, then a trailing 0. For example, 300 bytes of macro data
				// give length bytes 01 2C.
				byte lc1 = (byte) ((macroData.length >> 8) & 0xff);
				byte lc2 = (byte) (macroData.length & 0xff);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				baos.write((byte) 0xff);
				baos.write((byte) 0x7f);
				baos.write((byte) 0x00);
				baos.write((byte) 0x00);
				baos.write(lc1);
				baos.write(lc2);
				baos.write(macroData);
				baos.write(0x00);

				return exchangeAPDU(baos.toByteArray(), timeout);
			} catch (Exception e) {
				return new STSCardReaderException(e.toString()).getErrorResponse();
			}
			
	}

	
	/**
	 * Unlike the other delegating methods, these two ignore the open state and only need a loaded
	 * handler. Listeners passed while no handler is loaded are ignored.
	 */
	public void addDisplayMessageListener(DisplayMessageListener displayMessageListener) {
		if (messageHandler != null) {
			messageHandler.addDisplayMessageListener(displayMessageListener);
		}
	}

	
	public void removeDisplayMessageListener(DisplayMessageListener displayMessageListener) {
		if (messageHandler != null) {
			messageHandler.removeDisplayMessageListener(displayMessageListener);
		}
	}
}
