package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * The class HypercomHFT106Driver implements the Hypercomm HFT106 serial smart
 * card reader.
 *
 */
public class HypercomHFT106Driver extends STSSerialSmartHybridPinPadReader {

	private static final String version = "Hypercomm HFT106 Serial Port Smart Card Reader with Park And Swipe 1.10 30/01/2004";

	// control debugging output //
	private static final boolean debugMe = false;

	// physical port parameters required //
	private static final int PORT_DATABITS = 8;

	private static final int PORT_STOPBITS = 1;

	private final String PORT_PARITY = "Even";

	private final int PORT_FLOWCNTRL_IN = 1;

	private final int PORT_FLOWCNTRL_OUT = 2;

	// start and end sentinels //
	private static final char START_SENTINEL = ';';

	private static final char CARD_SEPARATOR = '=';

	private static final char END_SENTINEL = '?';

	// translator utility //
	private STSAPDUTranslator translator = new STSAPDUTranslator();

	// sts layer variables //
	private boolean powerOn = false;

	private byte currentSTAN = 0;

	private byte deviceSTAN = -1;

	private byte[] eposDeviceId = { 0x45, 0x50, 0x4F, 0x53, 0x30, 0x31 };

	private byte[] versionData;

	/**
	 * The waiting time for insertion of the card.
	 */
	protected int iWaitInsertTime;

	/**
	 * The waiting time for removal of card.
	 */
	protected int iWaitRemoveTime;

	/**
	 * The waiting time for pressing of button.
	 */
	protected int iwaitKeyPress;
	/**
	 * The waiting time for reading of mag stripe data.
	 */
	protected int iWaitMagStripeTime;

	// hypercomm request message definitions //

	private static final byte[] CAPABILITIES = { 0x00, 0x6F, 0x00, 0x00, 0x00,
			0x03, 0x0D, 0x02, 0x10, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x90,
			0x00 };

	private static final byte[] DAR_INFOMATION = { 0x44, 0x41, 0x52 };

	private static final byte[] TERMINATION = { 0x45, 0x4E, 0x44 };

	private static final byte[] INFORMATION_TRANSFER = { 0x49, 0x4E, 0x46 };

	private static final byte[] SET_TIMERS = { 0x54, 0x4D, 0x52 };

	private static final byte[] START_TRANSACTION = { 0x45, 0x46, 0x54 };

	private static final byte[] KEYBOARD_AND_DISPLAY = { 0x4B, 0x42, 0x44 };

	private static final byte[] DISPLAY = { 0x44, 0x53, 0x50 };

	private static final byte[] VERIFICATION_MESSAGE = { 0x56, 0x46, 0x59 };

	private static final byte[] OFFLINE_PROCESSING = { 0x54, 0x43, 0x20 };

	private static final byte[] TRANSACTION_DECLINED = { 0x41, 0x41, 0x43 };

	private static final byte[] GO_ONLINE = { 0x41, 0x52, 0x51 };

	private static final byte[] TLV_REQUIRED = { 0x54, 0x4C, 0x56 };

	private static final byte[] TLV_RESPONSE = { 0x54, 0x44, 0x52 };

	private static final byte[] WAIT_ACKNOWLEDGEMENT = { 0x57, 0x41, 0x4B };

	private static final byte[] ACKNOWLEDGE = { 0x41, 0x43, 0x4B };

	public static final byte[] DEVICE_ACTION = { 0x44, 0x45, 0x56 };

	// hypercomm response message definitions //

	private static final byte[] DEVICE_ACTION_RESPONSE = { 0x44, 0x45, 0x52 };

	// data fields //

	private static final byte[] NO_DATA = {};

	// destination device for request messages //

	private static final byte[] CARD_DEVICE = { 0x31 };

	public static final byte[] PIN_PAD_DEVICE = { 0x32 };

	public static final byte[] SECOND_DEVICE = { 0x35 };

	// device function identifiers to follow destination device identifiers //

	private static final byte POWER_ON_ATR = 0x41;

	private static final byte DATA_TO_CHIP = 0x44;

	private static final byte IS_CARD_PRESENT = 0x50;

	private static final byte TERMINATE_AND_POWER_DOWN = 0x54;

	private static final byte MSR_REQUIRED = 0x4D;

	public static final byte VERIFY_PIN = 0x56;

	private static final byte STOP_PIN_ENTRY = 0x53;

	private static final byte KEY_DATA = 0x4B;

	private static final byte DISPLAY_TEXT = 0x44;

	private static final byte SYMBOL_CREATION = 0x43;

	private static final byte APPLICATION_SELECTION = 0x41;

	// control byte for VERIFY_PIN //
	public static final byte PIN_BYPASS_NOT_ACTIVATED = 0x31;

	public static final byte PIN_BYPASS_ACTIVATED = 0x32;

	// definitions for DISPLAY function //

	@SuppressWarnings("unused")
	private static final byte DISPLAY_WIDTH = 0x10;

	// response status codes for request messages //

	private static final byte STATUS_OK = 0x30;

	private static final byte RETRANSMIT = 0x31;

	private static final byte STATUS_ERROR = 0x32;

	private static final byte APPLICATION_NOT_PRESENT = 0x33;

	private static final byte PREVIOUS_MESSAGE_INVALID = 0x34;

	private static final byte PIN_PAD_NOT_RESPONDING = 0x35;

	private static final byte APPLICATION_ABORT = 0x7F;

	// response status for application response messages //

	private static final byte APPLICATION_OK = 0x30;

	private static final byte MAG_STRIPE_AVAILABLE = 0x31;

	private static final byte NO_TRANSACTION_POSSIBLE = 0x33;

	private static final byte NO_TRANSACTION_FOR_COMMAND = 0x34;

	private static final byte DEVICE_ERROR = 0x35;

	// response errors for application response messages //

	private static final byte TRANSACTION_CANCELLED = (byte) 0x81;

	private static final byte CUSTOMER_TIMEOUT = (byte) 0x82;

	private static final byte CARD_ERROR = (byte) 0x83;

	@SuppressWarnings("unused")
	private static final byte CARD_ERROR_RETRIES_EXHAUSTED = (byte) 0x84;

	private static final byte DECLINED_NO_APPLICATIONS = (byte) 0x85;

	private static final byte FORCE_ONLINE = (byte) 0x88;

	@SuppressWarnings("unused")
	private static final byte FORCE_DECLINE = (byte) 0x89;

	@SuppressWarnings("unused")
	private static final byte SIGNATUTE_VERIFICATION = (byte) 0x90;

	@SuppressWarnings("unused")
	private static final byte COMMUNICATIONS_FAILURE = (byte) 0x91;

	private static final byte DES_SYNC_ERROR = (byte) 0x95;

	private static final byte TIMEOUT_ON_CARD_INSERTION = (byte) 0x92;

	private static final byte NOT_FULLY_PARKED = (byte) 0x93;

	private static final byte PUBLIC_KEY_VALIDATION_ERROR = (byte) 0x94;

	private static final byte DES_SYNCHRONISATION_ERROR = (byte) 0x95;

	private static final byte CARD_NOT_PRESENT = (byte) 0x96;

	// app id for emv in eps //
	private static final byte[] OTA_APPID_FOR_EMV = { (byte) 0xF0, 0x46, 0x05, 0x00,
			0x00 };

	private static final byte EMV_IN_EPOS = 0x30;

	@SuppressWarnings("unused")
	private static final byte MAG_IN_EPOS = 0x30;

	private static final byte NO_CASHBACK = 0x30;

	@SuppressWarnings("unused")
	private static final byte CASHBACK_ALLOWED = 0x31;

	private static final byte TLV_MESSAGE_FORMAT = 0x30;

	@SuppressWarnings("unused")
	private static final byte APPL_SELECTION_BY_EPOS_ONLY = 0x30;

	@SuppressWarnings("unused")
	private static final byte APPL_SELECTION_BY_READER_ONLY = 0x31;

	@SuppressWarnings("unused")
	private static final byte APPL_SELECTION_BY_EPOS_REVERT_TO_READER = 0x32;

	private static final byte APPL_SELECTION_BY_READER_READ_TO_EPOS = 0x33;

	private static final byte NO_SIGNATURE_PROMPT = 0x30;

	private static final byte SIGNATURE_PROMPT = 0x31;

	@SuppressWarnings("unused")
	private static final byte UNSOLICITED_CARD_READ_ACTIVE = 0x41;

	@SuppressWarnings("unused")
	private static final byte UNSOLICITED_CARD_READ_STORED = 0x53;

	@SuppressWarnings("unused")
	private static final byte UNSOLICITED_CARD_READ_CHECK_ISSUER_TABLE = 0x49;

	@SuppressWarnings("unused")
	private static final byte UNSOLICITED_CARD_READ_BEEP = 0x42;

	private static final byte UNSOLICITED_CARD_READ_NO_ACTION = 0x4E;

	private static final byte FOUR_LINE_DISPLAY = 0x04;

	private static final byte TXN_CONTROL = 0x30;

	private static final byte NO_ERROR_CHECKING = 0x30;

	@SuppressWarnings("unused")
	private static final byte HYPERCOM_FIELD_SEPARATOR = 0x3D; // separator char
																// for variable
																// length
																// fields in
																// data
																// section

	private static final byte NO_CUSTOMER_BYPASS = 0x31;

	private static final byte NO_OPERATOR_BYPASS = 0x31;

	private static final byte NO_CYRTPOPROCESSOR = 0x30;

	// pin check flags for emv DAR Message //

	public static final byte PIN_CHECKING_ON_PRIMARY_DEVICE = 0x31;

	public static final byte PIN_CHECKING_ON_SECONDARY_DEVICE = 0x32;

	public static final byte NO_PIN_TIMEOUT = 0x00;

	public static final byte PIN_TIMEOUT_60_SECONDS = 0x3C;

	// symbol generation codes in place of currency symbols //

	private static final byte[] POUND_SIGN = { 6, (byte) 9, 8, 28, 8, 8, 31, 0 };

	private static final byte[] EURO_SIGN = { 6, (byte) 9, 30, 8, 30, (byte) 9,
			6, 0 };

	// character codes for currency symbols //

	private static final byte ASCII_FOR_POUND_SIGN = 0x23;

	private static final byte ASCII_FOR_EURO_SIGN = (byte) 0xA3;

	// application selection strings //

	// app selection prompt - currently set to "PLEASE SELECT   " (note 3
	// spaces in last 3 chars) //
	private static final byte[] APP_SEL_PROMPT_16_BYTES = { 0x50, 0x4C, 0x45,
			0x41, 0x53, 0x45, 0x20, 0x53, 0x45, 0x4C, 0x45, 0x43, 0x54, 0x20,
			0x20, 0x20 };

	// responses //

	// sts standard general response //
	private static final byte[] RESP_OK = { (byte) 0x90, 0x00 };

	// sts standard responses for card insertion status //
	private static final byte[] RESP_CARD_IN = { (byte) 0xFF, (byte) 0x90, 0x00 };

	private static final byte[] RESP_CARD_OUT = { 0x00, (byte) 0x90, 0x00 };

	// for emv tlv message //
	private static final byte[] RESP_PIN_INCORRECT = { 0x63, (byte) 0xC0 };

	// sts response for application selection //
	private static final byte[] APP_SEL_TIMEOUT = { (byte) 0x8E, 0x0A };

	private static final byte[] CANCELED_BY_USER = { (byte) 0xFF, (byte) 0xFF };

	// apdu commands for mag stripe data //

	// read background mag stripe data //
	private final byte[] READ_BACKGROUND_MSR = { (byte) 0xFF, 0x03, 0x02, 0x02,
			0x00 };

	// use this for reading track data //
	private final byte[] READ_TRACK2_APDU = { (byte) 0xFF, 0x03, 0x02, 0x00,
			0x03, 0x00, 0x00, 0x02, 0x00 };

	// clear mag stripe buffer //
	private static final byte CLEAR_MSR_BUFFER = 0x43;

	// read mode: 1 is background reading //
	private int readMode = 1;

	private byte[] msr;

	private static int MAXMSRCOUNT = 140;

	private int msrCount;

	private final byte[] ENABLE_BACKGROUND_MSR = { (byte) 0xFF, 0x03, 0x02, 0x01,
			0x00 };

	// identifies whether hypercomm message has been sent in current process
	// //
	private boolean sentOnce = false;

	// identifies which device is the current device: card reader (0x31) or
	// second device (0x35) //
	private byte[] currentDevice = CARD_DEVICE;

	private boolean backgroundMagEnabled = false;

	/**
	 * Return a String specifying the version of driver.
	 *
	 * @return the String version
	 */
	public String getVersion() {

		return version;
	}

	/**
	 * Opens the serial port.
	 *
	 * @throws STSCardReaderException
	 */
	public void open() throws STSCardReaderException {

		super.open();

		// additional start-up processing //
		// put device into a well known state //
		reset();

		msr = null;
	}

	/**
	 * Sends a command to the device.
	 *
	 * @param command
	 *            byte[] containing the command to send
	 * @param timeout
	 *            amount of time to wait for a response
	 * @return byte[] containing the response to the command sent
	 */
	protected synchronized byte[] protocolLayer(byte[] command, int timeout) {

		// translated command code for the received APDU //
		int APDUCode;

		// check that reset has been called before any apdu commands sent to the
		// device //
		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		// translate sts reader APDU protocol into the command code
		// definitions //
		try {
			APDUCode = translator.translateAPDU(command);
		} catch (STSCardReaderException e) {
			return e.getErrorResponse();
		}

		switch (APDUCode) {
		/* start serial commands */
		// serial port reset //
		case 0:
			// put device into a well known state //
			reset();

			// define port //
			try {
				port.connection.setDatabits(PORT_DATABITS);
				port.connection.setStopbits(PORT_STOPBITS);
				port.connection.setParity(PORT_PARITY);
				port.updateSerialPortParameters(port.connection);
			} catch (STSSerialPortException e2) {
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}

			return sendDAR(timeout);

		// version data //
		case 1:
			if (versionData != null) {
				return versionData;
			}

			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

		// reader capabilities //
		case 2:
			return CAPABILITIES;

			/* end serial commands */
			/* start card commands */
		// transmit a hypercomm message //
		case 5:

			byte[] messageCode = new byte[3];

			try {
				// handle pin verification intelligently //
				if (command[9] == VERIFY_PIN && currentDevice != CARD_DEVICE) {
					command[10] = PIN_BYPASS_ACTIVATED;
				}

				System.arraycopy(command, 5, messageCode, 0, 3);

				byte[] hypercomCommandRequest = new byte[command.length - 9];
				System.arraycopy(command, 8, hypercomCommandRequest, 0,
						command.length - 9);

				byte[] hypercomResponse = transportLayer(messageCode,
						hypercomCommandRequest, timeout);

				// if response is  SendError just return it because the
				// response is coming from the serial port layer //
				if (hypercomResponse.length == 2
						&& hypercomResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
					return hypercomResponse;
				}

				byte[] sw1sw2 = hypercomResponseProcessing(hypercomResponse);

				byte[] returnArray = new byte[hypercomResponse.length
						+ sw1sw2.length];

				System.arraycopy(hypercomResponse, 0, returnArray, 0,
						hypercomResponse.length);
				System.arraycopy(sw1sw2, 0, returnArray,
						hypercomResponse.length, sw1sw2.length);

				// reset message code to generic value for sts interface //
				System.arraycopy(command, 5, messageCode, 0, 3);

				return returnArray;
			} catch (ArrayIndexOutOfBoundsException e1) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
			}

		// card status //
		case 6:
			return getInsertionEitherDeviceStatus(timeout);

		// wait for card insertion //
		case 7:

			if (command.length > 5 && command[4] == 0x02) {
				iWaitInsertTime = 256 * (0xFF & command[5]) + (0xFF & command[6]);
			}

			long timeUp = System.currentTimeMillis() + iWaitInsertTime;

			do {
				if (System.currentTimeMillis() > timeUp) {
					return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
				}
			} while (getInsertionEitherDeviceStatus(timeout) != RESP_CARD_IN);

			return RESP_OK;

		// wait for card removal //
		case 8:

			if (command.length > 5 && command[4] == 0x02) {
				iWaitRemoveTime = 256 * (0xFF & command[5]) + (0xFF & command[6]);
			}

			timeUp = System.currentTimeMillis() + iWaitRemoveTime;

			do {
				if (System.currentTimeMillis() > timeUp) {
					return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
				}
			} while (getInsertionEitherDeviceStatus(timeout) != RESP_CARD_OUT);

			return RESP_OK;

		// release card //
		case 9:
			// reset power flag //
			powerOn = false;

			try {
				ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

				// specify device to access //
				hypercomCommandStream.write(currentDevice);

				// specify power down and terminate command //
				hypercomCommandStream.write(TERMINATE_AND_POWER_DOWN);

				// create commmand //
				byte[] hypercomCommandRequest = hypercomCommandStream
						.toByteArray();

				byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
						hypercomCommandRequest, timeout);

				// if response is a SendError just return it because the
				// response is coming from the serial port layer //
				if (hypercomCommandResponse.length == 2
						&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
					return hypercomCommandResponse;
				}

				return hypercomResponseProcessing(hypercomCommandResponse);
			} catch (IOException e) {
				return new STSCardReaderException(e.toString())
						.getErrorResponse();
			}

		// power on card and get ATR //
		case 10:

			try {
				ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

				// specify device to access //
				hypercomCommandStream.write(currentDevice);

				// specify power on and ATR command //
				hypercomCommandStream.write(POWER_ON_ATR);

				// create commmand //
				byte[] hypercomCommandRequest = hypercomCommandStream
						.toByteArray();

				byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
						hypercomCommandRequest, timeout);

				// if response is a SendError just return it because the
				// response is coming from the serial port layer //
				if (hypercomCommandResponse.length == 2
						&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
					return hypercomCommandResponse;
				}

				byte[] responseATR = hypercomResponseProcessing(hypercomCommandResponse);

				// if power on succeeded extract ATR from response message and
				// return ATR followed by 90 00 //
				if (responseATR.equals(RESP_OK)) {
					// set power on flag power to true //
					powerOn = true;

					return extractATR(hypercomCommandResponse);
				}

				// set power on flag power to false //
				powerOn = false;

				return responseATR;
			} catch (IOException e2) {
				return new STSCardReaderException(e2.toString())
						.getErrorResponse();
			}

		// no action required //
		case 11:
			return RESP_OK;

		// no action required //
		case 13:
			return RESP_OK;

		// read mag stripe track data //
		case 14:
			return readMagStripeData(command, timeout);

			/* end card commands */
			/* start pin pad commands */
		// display text on pin pad //
		case 15:

			// text offsets on pin pad not configurable on Hypercom - pad with
			// leading spaces instead //
			StringBuffer text = new StringBuffer();
			for (int i = 1; i < command[5]; i++) {
				text.append(" ");
			}

			text.append(new String(command, 7, command.length - 8));

			return displayTextLine(command[6], text.toString(), timeout + 2000);

		// no action required //
		case 18:
			return RESP_OK;

		// send apdu to the chip //
		case 20:

			try {
				ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

				// specify device to access //
				hypercomCommandStream.write(currentDevice);

				// specify data to chip command //
				hypercomCommandStream.write(DATA_TO_CHIP);

				// add apdu //
				hypercomCommandStream.write(command);

				// create commmand //
				byte[] hypercomCommandRequest = hypercomCommandStream
						.toByteArray();

				byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
						hypercomCommandRequest, timeout);

				// if response is a SendError just return it because the
				// response is coming from the serial port layer //
				if (hypercomCommandResponse.length == 2
						&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
					return hypercomCommandResponse;
				}

				byte[] responseToAPDU = hypercomResponseProcessing(hypercomCommandResponse);

				// extract card response if command succeeded //
				if (responseToAPDU.equals(RESP_OK)) {
					return extractAPDU(hypercomCommandResponse);
				}

				return responseToAPDU;
			} catch (IOException e3) {
				return new STSCardReaderException(e3.toString())
						.getErrorResponse();
			}

			// extension to base driver which enables background reading of mag
			// stripe data //
		case 25:

			// mark this instance as active //
			backgroundMagEnabled = true;
			// clear the mag stripe buffer //
			clearMagStripeBuffer();

			// respond good //
			return RESP_OK;

			// extension to base driver which reads background mag stripe data
			// (read only) //
		case 26:
			// first check background enabled //
			if (!backgroundMagEnabled) {
				return STSSerialPortConstants.SET_BACKGROUND_MSR_ERROR;
			}

			// check the card device for an inserted card //
			if (getInsertionStatus(timeout, CARD_DEVICE) != RESP_CARD_IN) {
				return STSSerialPortConstants.NO_BACKGROUND_MSR;
			}

			// card is in so access mag stripe to get track data //
			byte[] response = readMagStripeData(
					READ_TRACK2_APDU, timeout);

			byte[] noData = { ';', '?', 0x04, (byte) 0x90, 0x00 };

			// translate empty track read (sentinels plus LRC only) //
			if (response.length == 5 && response[0] == ';'
					&& response[1] == '?' && response[2] == 0x34
					&& response[3] == (byte) 0x90 && response[4] == 0x00) {
				return STSSerialPortConstants.NO_BACKGROUND_MSR;
			}

			return response;

			// extension to base driver which disables background reading of mag
			// stripe data //
		case 27:

			// mark this instance as inactive //
			backgroundMagEnabled = false;

			// respond good //
			return RESP_OK;

		// clear pin pad display //
		case 104:

			return clearDisplay(timeout + 2000);

		// not supported //
		case 301:
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

		// not supported //
		case 302:
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

		// application selection //
		case 305:
			return applicationSelection(command, timeout);

		default:
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}

	/**
	 * Implements a method to determine whether this response can be
	 * considered to be a notification rather than a normal response message.
	 * <p>
	 * An empty packet, or a packet not beginning with the STX framing
	 * character, is taken to be a notification. A longer packet is also taken
	 * to be a notification if its second last byte is an ETX framing character
	 * not preceded by a DLE character. False is returned otherwise.
	 * </p>
	 *
	 * @param data
	 * @param length
	 * @return
	 */
	public boolean isNotify(byte[] data, int length) {

		switch (length) {
		case 0:
			return true;
		case 1:
		case 2:
			if (data[0] != HYPERCOM_STX) {
				return true;
			} else {
				return false;
			}

		default:
			// first char should be HYPERCOM_STX //
			if (data[0] != HYPERCOM_STX) {
				return true;
			}

			// second last char HYPERCOM_ETX followed by an LRC char //
			if ((data[length - 2] == HYPERCOM_ETX)
					&& (data[length - 3] != HYPERCOM_DLE)) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * This method is used to interrupt a threaded readerthread loop which may
	 * be being used to monitor the serial port input stream, and is waiting
	 * blocked in a read javax.comm.serial.read operation
	 */
	public void interruptTransportLayer() {

		port.interruptPhysicalLayer();
	}

	/**
	 * implementation of getReadMode method to allow determinition of read mode.
	 * A value of 1 means background reading.
	 *
	 * @return internal state variable defining read mode associated with this
	 *         object
	 */
	public int getReadMode() {

		return readMode;
	}

	/**
	 * Returns the stored background MSR data for track 2.
	 *
	 * @param trackNo
	 * @return byte[] containing status and any MSR data read
	 */
	public byte[] getTrack(int trackNo) {

		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		if (trackNo != 2) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}

		// If presence detection is not enabled, then we seem to also need to
		// clear for this
		// function

		if (!cardInsertionStatusPolling.isEnabled()) {
			getBackgroundTracks(true);
		}

		response = RESP_OK;

		// check stored msr data //
		if (msr != null) {
			// ensure the msr data response could be at least a track 2 data
			// response //
			if (msr.length >= 11 && msr[msr.length - 2] == (byte) 0x90
					&& msr[msr.length - 1] == 0x00) {
				response = new byte[msr.length];
				System.arraycopy(msr, 0, response, 0, response.length);
			}
		}

		// null background mag data //
		msr = null;

		// check if no track data was found //
		if (response.length == 2 && response[0] == (byte) 0x90
				&& response[1] == 0x00) {
			// translate no mag stripe read in //
			byte[] noData = { ';', '?', (byte) 0x34, (byte) 0x90, 0x00 };

			return noData;
		}

		return response;
	}

	/**
	 * Reads any background mag stripe data from the reader and stores it for
	 * later retrieval by getTrack.
	 *
	 * @param clearBuffer
	 *            whether to clear the stored data first
	 * @return the reader response
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {

		if (clearBuffer) {
			msr = null;
		}

		// check reset etc have been called //
		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		// check background mode is active //
		if (readMode != 1) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}

		// read background mag stripe data //
		response = exchangeAPDU(READ_BACKGROUND_MSR,
				globalTimeout);

		// check for incorrect mode error //
		if (response.length > 1 && response[response.length - 2] == (byte) 0x8E
				&& response[response.length - 1] == 0x0C) {
			// reset background read mode if incorrect mode error detected //
			exchangeAPDU(ENABLE_BACKGROUND_MSR,
					globalTimeout);

			// resend read command //
			response = exchangeAPDU(READ_BACKGROUND_MSR,
					globalTimeout);
		}

		// after read of mag stripe data clear buffer //
		clearMagStripeBuffer();

		// if data read set current return object as the data read //
		if (response.length > 1 && response[response.length - 2] == (byte) 0x90
				&& response[response.length - 1] == 0x00) {
			msrCount = MAXMSRCOUNT;

			// if data is track data then ensure some is present //
			if (response.length > 11) {
				msr = response;
			} else {
				msr = null;
			}
		} else {
			// if failure to read then check if card is out //
			if (getInsertionStatus(globalTimeout, CARD_DEVICE) == RESP_CARD_OUT) {
				msrCount = MAXMSRCOUNT;
				msr = null;
			}

			msrCount--;

			if (msrCount < 0) {
				msrCount = MAXMSRCOUNT;
				msr = null;
			}
		}

		return response;
	}

	/**
	 * This method parses the hypercomm return code to determine an STS
	 * compatible result code.
	 *
	 * @param hypercomResponse
	 *            the hypercomm specific response
	 * @return the STS compatible response
	 */
	private byte[] hypercomResponseProcessing(byte[] hypercomResponse) {

		// create error return object and set to default return data //
		byte[] ErrorResponse = new byte[3];
		ErrorResponse[1] = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0];
		ErrorResponse[2] = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1];

		// only process response if correct length //
		// minimum length is 6 header , 7 request command = 13 //
		if (hypercomResponse.length < 13) {
			return ErrorResponse;
		}

		// place status byte into return object //
		ErrorResponse[0] = hypercomResponse[11];

		// if message and application response both OK then return RESP_OK //
		if ((hypercomResponse[11] == STATUS_OK)
				&& (hypercomResponse[12] == APPLICATION_OK || hypercomResponse[12] == MAG_STRIPE_AVAILABLE)) {
			return RESP_OK;
		}

		// check message status and update error response object appropriately
		// //
		byte messageStatus = hypercomResponse[11];

		byte applicationStatus = hypercomResponse[12];

		int errorCode = 0;

		switch (messageStatus) {
		case STATUS_OK:
			break;
		case RETRANSMIT:
			ErrorResponse[2] = STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1];
		case STATUS_ERROR:
		case APPLICATION_ABORT:
			// get info variable data //
			if (hypercomResponse.length > 15) {
				byte[] errorCodeData = extractVariableData(hypercomResponse);
				String errorCodeStr = new String(errorCodeData);

				try {
					errorCode = Integer.parseInt(errorCodeStr);
					processErrorCode(errorCode, ErrorResponse);
				} catch (NumberFormatException e1) {
					errorCode = 0;
				}
			}

			break;
		case APPLICATION_NOT_PRESENT:
			ErrorResponse[2] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
			break;
		case PREVIOUS_MESSAGE_INVALID:
			ErrorResponse[2] = STSSerialPortConstants.COMMAND_NOT_VALID_AT_THIS_POINT[1];
			break;
		default:
			break;
		}

		switch (applicationStatus) {
		case TRANSACTION_CANCELLED:
			ErrorResponse[2] = STSSerialPortConstants.COMMAND_WAS_CANCELLED[1];
			break;
		case CUSTOMER_TIMEOUT:
		case TIMEOUT_ON_CARD_INSERTION:
			ErrorResponse[2] = STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1];
			break;
		case DES_SYNC_ERROR:
			return RESP_OK;
		case CARD_NOT_PRESENT:
			ErrorResponse[2] = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
			break;
		case DEVICE_ERROR:
			ErrorResponse[2] = STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
			break;
		default:
			break;
		}

		return ErrorResponse;
	}

	/**
	 * This method clears the magnetic stripe buffer.
	 *
	 * @return the failure from the serial port layer, else the processed
	 *         hypercomm response.
	 */
	private byte[] clearMagStripeBuffer() {

		try {
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// specify device to access //
			hypercomCommandStream.write(CARD_DEVICE);

			// specify clear mag stripe buffer command //
			hypercomCommandStream.write(CLEAR_MSR_BUFFER);

			// create commmand //
			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
					hypercomCommandRequest, globalTimeout);

			// if response is a SendError just return it because the response is
			// coming from the serial port layer //
			if (hypercomCommandResponse.length == 2
					&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
				return hypercomCommandResponse;
			}

			byte[] response = hypercomResponseProcessing(hypercomCommandResponse);

			return response;
		} catch (IOException e) {
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * This method analyses the error code returned by the Hypercomm interface
	 * and updates the STS response code accordingly.
	 *
	 * @param errorCode
	 *            error code returned by Hypercomm interface
	 * @param ErrorResponse
	 *            existing STS reponse to be updated
	 */
	private void processErrorCode(int errorCode, byte[] ErrorResponse) {

		// parse error and set the return error code for sts //
		switch (errorCode) {

		case 1:
		case 4:
		case 5:
			ErrorResponse[2] = STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
			break;
		case 2:
			ErrorResponse[2] = STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1];
			break;
		case 3:
			ErrorResponse[2] = STSSerialPortConstants.TRANSMITTED_DATA_LENGTH_DOES_NOT_MATCH_LC[1];
			break;

		case 10:
		case 16:
		case 17:
			ErrorResponse[2] = STSSerialPortConstants.INVALID_INSTRUCTION[1];
			break;

		case 25:
			ErrorResponse[2] = STSSerialPortConstants.INVALID_INSTRUCTION[1];
			break;
		case 27:
		case 28:
		case 30:
		case 31:
		case 32:
		case 33:
			ErrorResponse[2] = STSSerialPortConstants.INVALID_TRANSMITTED_DATA[1];
			break;
		case 34:
			ErrorResponse[2] = STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH[1];
			break;

		case 37:
		case 38:
			ErrorResponse[2] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
			break;

		case 40:
		case 41:
			ErrorResponse[2] = STSSerialPortConstants.INVALID_INSTRUCTION[1];
			break;
		case 42:
			ErrorResponse[2] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
			break;

		// all other response codes keep the general serial port error
		// response //
		default:
			break;
		}
	}

	/**
	 * This method is used to return only the variable length data part of an
	 * Hypercomm response message.
	 *
	 * @param hypercomResponse
	 *            byte[] containing the Hypercomm response
	 * @return byte[] containing the variable data length portion of the Hypercom
	 *         response or an error response
	 */
	private byte[] extractVariableData(byte[] hypercomResponse) {

		try {
			// get length prefix so we know how much data to copy //
			String lengthStr = new String(hypercomResponse, 13, 3);

			// convert to int //
			int length = Integer.parseInt(lengthStr);

			// check data length is OK //
			if ((hypercomResponse.length - 15) < length) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
			}

			// copy data from hypercom data into a new (sized) array //
			byte[] extractedData = new byte[length];

			try {
				System.arraycopy(hypercomResponse, 16, extractedData, 0, length);

				return extractedData;
			} catch (ArrayIndexOutOfBoundsException ex) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}
		} catch (NumberFormatException e) {
			return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
		}
	}

	/**
	 * This method is used to return the raw APDU variable length data part of
	 * an Hypercomm response message.
	 *
	 * @param hypercomResponse
	 *            byte[] containing the Hypercomm response
	 * @return byte[] containing the card response portion of the Hypercom
	 *         response or an error response
	 */
	private byte[] extractAPDU(byte[] hypercomResponse) {

		try {
			// get length prefix so we know how much data to copy //
			String lengthStr = new String(hypercomResponse, 13, 3);

			// convert to int //
			int length = Integer.parseInt(lengthStr);

			// check data length is OK //
			if ((hypercomResponse.length - 17) < length) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
			}

			// compare device id to that of current default device //
			if (hypercomResponse[16] != currentDevice[0]) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}

			if (hypercomResponse[17] != DATA_TO_CHIP) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}

			// copy data from hypercom data into a new (sized) array //
			// note not copying device id or DATA_TO_CHIP identifier //
			byte[] extractedAPDU = new byte[length - 2];

			try {
				System.arraycopy(hypercomResponse, 18, extractedAPDU, 0,
						length - 2);

				return extractedAPDU;
			} catch (ArrayIndexOutOfBoundsException e) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}
		} catch (NumberFormatException e2) {
			return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
		}
	}

	/**
	 * This method is used to return the ATR part of an Hypercomm response
	 * message after validity checking has been carried out.
	 *
	 * @param hypercomResponse
	 *            byte[] containing the Hypercomm response
	 * @return byte[] containing the ATR followed by 90 00, or an error
	 *         response
	 */
	private byte[] extractATR(byte[] hypercomResponse) {

		try {
			// check message is long enough to hold the length prefix //
			if (hypercomResponse.length < 16) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
			}

			// get length prefix so we know how much data to copy //
			String lengthStr = new String(hypercomResponse, 13, 3);

			// convert to int //
			int length = Integer.parseInt(lengthStr);

			// check data length is OK //
			if ((hypercomResponse.length - 17) < length) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH;
			}

			// compare device id to that of current default device //
			if (hypercomResponse[16] != currentDevice[0]) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}

			if (hypercomResponse[17] != POWER_ON_ATR) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}

			// check card present flag is true //
			if (hypercomResponse[18] == 0x00) {
				return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
			}

			// copy data from hypercom data into a new (sized) array //
			// note not copying CARD_PRESENT byte //
			byte[] extractedATR = new byte[length - 1];

			try {
				System.arraycopy(hypercomResponse, 19, extractedATR, 0,
						length - 3);

				// add 90 00 to extracted atr in order to make it look like sts
				// response //
				extractedATR[length - 3] = (byte) 0x90;
				extractedATR[length - 2] = 0x00;

				return extractedATR;
			} catch (ArrayIndexOutOfBoundsException e1) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}
		} catch (NumberFormatException e2) {
			return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
		}
	}

	/**
	 * This method sends the data availability message to the reader in order to
	 * enable and set up the reader parameters.
	 *
	 * @return resonse code depending on success or failure of command
	 */
	private byte[] sendDAR(int timeout) {

		try {
			// create request object //
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// add date and time - yyyyMMddHHmmss //
			String dateString = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());

			// convert string chars into bytes //
			for (int i = 0; i < 14; i++) {
				hypercomCommandStream.write(dateString.charAt(i));
			}

			// add app id under which the data it expected //
			hypercomCommandStream.write(OTA_APPID_FOR_EMV);

			// specify the data is to be handled in emv //
			hypercomCommandStream.write(EMV_IN_EPOS);

			// specify that no cashback is to be allowed //
			hypercomCommandStream.write(NO_CASHBACK);

			// control flag //
			hypercomCommandStream.write(0x53);

			// four line display //
			hypercomCommandStream.write(FOUR_LINE_DISPLAY);

			// create commmand //
			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			// clear data from previous connects //
			currentSTAN = 0;
			deviceSTAN = -1;

			// send command //
			byte[] hypercomCommandResponse = transportLayer(DAR_INFOMATION,
					hypercomCommandRequest, timeout);

			// if response is a SendError just return it because the response is
			// coming from the serial port layer //
			if (hypercomCommandResponse.length == 2
					&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
				return hypercomCommandResponse;
			}

			byte[] response = hypercomResponseProcessing(hypercomCommandResponse);

			// define symbols on pin pad - done here as its part of
			// initialisation //
			if (response.equals(RESP_OK)) {
				defineCurrencySymbols();
			}

			// store version data //
			versionData = null;
			if (response.equals(RESP_OK) && hypercomCommandResponse.length > 15) {
				byte[] variableData = extractVariableData(hypercomCommandResponse);
				if (variableData != STSSerialPortConstants.INVALID_TRANSMITTED_DATA
						&& variableData != STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH) {
					versionData = packSTSResponse(variableData);
				}
			}

			return response;
		} catch (IOException e) {
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * This method detects presence of the smart card by issuing a query to the
	 * reader.
	 *
	 * @return RESP_CARD_IN, RESP_CARD_OUT or an error response
	 */
	private byte[] getInsertionStatus(int timeout, byte[] whichDevice) {

		try {
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// specify device to access //
			hypercomCommandStream.write(whichDevice);

			// specify card present query command //
			hypercomCommandStream.write(IS_CARD_PRESENT);

			// create commmand //
			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
					hypercomCommandRequest, timeout);

			// if response is a SendError just return it because the response is
			// coming from the serial port layer //
			if (hypercomCommandResponse.length == 2
					&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
				return hypercomCommandResponse;
			}

			byte[] response = hypercomResponseProcessing(hypercomCommandResponse);

			// return card out if no card or processing error //
			if (response.equals(RESP_OK) && hypercomCommandResponse.length > 18
					&& hypercomCommandResponse[18] == '1') {
				return RESP_CARD_IN;
			}

			return RESP_CARD_OUT;
		} catch (IOException e3) {
			return new STSCardReaderException(e3.toString()).getErrorResponse();
		}
	}

	/**
	 * This method detects presence of the smart card by issuing a query to the
	 * reader - on both the current device and the 'other' device.
	 *
	 * @return RESP_CARD_IN, RESP_CARD_OUT or an error response
	 */
	private byte[] getInsertionEitherDeviceStatus(int timeout) {

		byte[] response = getInsertionStatus(timeout, currentDevice);

		if (response == RESP_CARD_OUT) {
			// reset power flag //
			powerOn = false;

			// find 'other' device for scanning //
			byte[] deviceToCheck;

			if (currentDevice == CARD_DEVICE) {
				deviceToCheck = SECOND_DEVICE;
			} else {
				deviceToCheck = CARD_DEVICE;
			}

			// check other device //
			byte[] secondResponse = getInsertionStatus(timeout, deviceToCheck);

			if (secondResponse == RESP_CARD_IN) {
				currentDevice = deviceToCheck;
			}

			return secondResponse;
		} else {
			return response;
		}
	}

	/**
	 * A small class used for handling tracks
	 */
	private class TrackData {

		byte[] track;

		int trackNumber;

		int order;
	}

	/**
	 * This method requests track data be sent from the reader and parses the
	 * results.
	 * <p>
	 * Note that the timeout sent to the reader is the time in seconds the mag
	 * stripe will stay in read mode.
	 * </p>
	 *
	 * @param command
	 *            defines tracks to read etc and the wait time
	 * @return response depending on success or failure of command
	 */
	private byte[] readMagStripeData(byte[] command,
			int timeout) {
		try {
			// this command requires a min length of 9 //
			if (command.length < 9) {
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			// get timeout for command (in milliseconds) //
			if ((0xFF & command[5]) != 0 || (0xFF & command[6]) != 0) {
				iWaitMagStripeTime = 256 * (0xFF & command[5])
						+ (0xFF & command[6]);
			}

			long timeUp = System.currentTimeMillis() + iWaitMagStripeTime;

			// create a vector of track data - used for building return message
			// //
			Vector tracksList = new Vector();

			// used to determine the order the tracks are returned in //
			int currentPos = 1;

			// tracks to read - defaults to all three tracks //
			byte trackByte = 0x7B;

			// if no track specified then read all three tracks //
			if (command[7] == 0) {
				// create track data object and add to vector //
				TrackData td = new TrackData();
				td.trackNumber = 1;
				td.order = 1;
				tracksList.addElement(td);

				// create track data object and add to vector //
				td = new TrackData();
				td.trackNumber = 2;
				td.order = 2;
				tracksList.addElement(td);

				// create track data object and add to vector //
				td = new TrackData();
				td.trackNumber = 3;
				td.order = 3;
				tracksList.addElement(td);
			} else {
				// else construct command based on specific tracks //
				int noTracks = (command[4] - 2);

				StringBuffer tracksBuf = new StringBuffer("   ");

				for (int track = 0; track < noTracks; track++) {
					if (command[7 + track] == 1) {
						tracksBuf.setCharAt(0, '1');
					} else if (command[7 + track] == 2) {
						tracksBuf.setCharAt(1, '2');
					} else if (command[7 + track] == 3) {
						tracksBuf.setCharAt(2, '3');
					} else {
						return STSSerialPortConstants.INVALID_INSTRUCTION;
					}

					// create track data object and add to vector //
					TrackData td = new TrackData();
					td.trackNumber = command[7 + track];
					td.order = currentPos++;
					tracksList.addElement(td);
				}

				// track digits as a decimal number, e.g. 12 for tracks 1 and 2 //
				trackByte = (byte) Integer.parseInt(removeSpaces(tracksBuf
						.toString()));
			}

			// create request object //
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// specify device to access //
			hypercomCommandStream.write(currentDevice);

			// specify mag stripe data required command //
			hypercomCommandStream.write(MSR_REQUIRED);

			// add tracks to read //
			hypercomCommandStream.write(trackByte);

			// add timeout for reading magstripe //
			int timeoutInSecs = iWaitMagStripeTime / 1000;

			if (timeoutInSecs > 255) {
				timeoutInSecs = 255;
			}

			// ensure 0 secs cant be set //
			if (timeoutInSecs == 0) {
				timeoutInSecs = 1;
			}

			// create byte to represent seconds wait time for card reader
			// response //
			byte timeoutByte = new Integer(timeoutInSecs).byteValue();
			hypercomCommandStream.write(timeoutByte);

			// create commmand //
			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			// allow 15 seconds over the read time before the command times out //
			byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
					hypercomCommandRequest, iWaitMagStripeTime + 15000);

			// if response is a communications error just return it because the
			// response is coming from the underlying serial port layer //
			if (hypercomCommandResponse.length == 2
					&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
				return hypercomCommandResponse;
			}

			byte[] response = hypercomResponseProcessing(hypercomCommandResponse);

			if (response.equals(RESP_OK)) {
				// check for display message code in the response //
				if (hypercomCommandResponse[1] == DISPLAY[0]
						&& hypercomCommandResponse[2] == DISPLAY[1]
						&& hypercomCommandResponse[3] == DISPLAY[2]) {
					// send ack //

					hypercomCommandResponse = transportLayer(ACKNOWLEDGE, null,
							timeout);

					// if response is a communications error just return it
					// because the response is coming from the serial port layer
					// //
					if (hypercomCommandResponse.length == 2
							&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
						return hypercomCommandResponse;
					}

					// process response //
					response = hypercomResponseProcessing(hypercomCommandResponse);

					if (response.equals(RESP_OK)) {
						byte[] rawTracks = extractVariableData(hypercomCommandResponse);

						// get and return tracks //
						return getTracks(rawTracks, tracksList);
					}

					return response;
				}

				byte[] rawTracks = extractVariableData(hypercomCommandResponse);

				// get and return tracks //
				return getTracks(rawTracks, tracksList);
			}

			return response;
		} catch (IOException e4) {
			return new STSCardReaderException(e4.toString()).getErrorResponse();
		} catch (IndexOutOfBoundsException ex) {
			return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
		}
	}

	/**
	 * This method removes all spaces from a string
	 *
	 * @param value
	 *            string to be processed
	 * @return string without spaces
	 */
	private String removeSpaces(String value) {

		StringBuffer result = new StringBuffer();

		// remove any space chars //
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) != ' ') {
				result.append(value.charAt(i));
			}
		}

		return result.toString();
	}

	/**
	 * This method extracts the track data from the hypercomm response and
	 * builds an STS compatible result.
	 *
	 * @param rawTracks
	 *            the hypercomm specific variable data portion of the response
	 * @param tracksList
	 *            vector containing tracks required and order in which they are
	 *            return by reader
	 * @return the STS compatible response
	 */
	private byte[] getTracks(byte[] rawTracks, Vector tracksList) {

		int currentTrack = 0;

		// skip the first two bytes of the data //
		int pos = 2;

		// check minimum data length //
		if (rawTracks.length < 4) {
			return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
		}

		// process track data => TRACK NO | TRACK LEN | TRACK DATA //
		// process possible multiple tracks //
		while (pos < rawTracks.length) {
			// check if track number is valid //
			if (rawTracks[pos] > 3) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}

			// get track number //
			currentTrack = rawTracks[pos++];

			// get data for current track - get stated length //
			int trackLen = rawTracks[pos++];

			byte[] trackData = new byte[trackLen];

			// check expected length does not exceed max allowed length //
			if ((pos + trackLen) > rawTracks.length) {
				return STSSerialPortConstants.INVALID_TRANSMITTED_DATA;
			}

			// copy track data into a new array //
			System.arraycopy(rawTracks, pos, trackData, 0, trackLen);

			// update pointer to beginning of next track read //
			pos += trackLen;

			// record track in list //
			recordTrack(currentTrack, trackData, tracksList);
		}

		// return STS formatted response and wrap return data //
		return sTSFormattedTrackData(tracksList);
	}

	/**
	 * This method records track data from the response in a vector object for
	 * later processing.
	 *
	 * @param trackNo
	 *            track number added
	 * @param trackData
	 *            data for track
	 */
	private void recordTrack(int trackNo, byte[] trackData, Vector tracksList) {

		for (int i = 0; i < tracksList.size(); i++) {
			// extract track data object from vector //
			TrackData td = (TrackData) tracksList.elementAt(i);

			// if track matches record it in vector //
			if (td.trackNumber == trackNo) {
				td.track = trackData;
			}
		}
	}

	/**
	 * This method formats the track data into an STS compatible response with
	 * sentinels and LRC for each track, followed by 90 00.
	 *
	 * @param tracksList
	 *            vector containing track data
	 * @return STS compatible track data or an applicable error
	 */
	private byte[] sTSFormattedTrackData(Vector tracksList) {

		try {
			// stream all elements in track list //
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			for (int i = 0; i < tracksList.size(); i++) {
				// extract track data object from vector //
				TrackData td = (TrackData) tracksList.elementAt(i);

				ByteArrayOutputStream packedDetails = new ByteArrayOutputStream();

				// start sentinel //
				packedDetails.write(START_SENTINEL);

				// track data if present - null if track read unsuccessful //
				if (td.track != null) {
					packedDetails.write(td.track);
				}

				// end sentinel //
				packedDetails.write(END_SENTINEL);

				// create byte array before LRC added //
				byte[] tempArray = packedDetails.toByteArray();

				// add lrc //
				packedDetails.write(getMagStripeLRC(tempArray, 0, 0));

				// transfer data to buffer //
				bos.write(packedDetails.toByteArray());
			}

			// add wrapper code //
			bos.write(RESP_OK);

			// return complete track data //
			return bos.toByteArray();
		} catch (IOException e8) {
			return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
		}
	}

	/**
	 * This method displays a line of text on the line specified in a message
	 * which is defined as being for the pinpad.
	 *
	 * @param line
	 * @param str
	 * @param timeout
	 * @return response depending on success or failure of command
	 */
	private byte[] displayTextLine(int line, String str, int timeout) {

		try {
			// pad display text to 16 chars if necessary //
			for (int i = str.length(); i < 16; i++) {
				str = str + ' ';
			}

			// send pin pad request //
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// specify device to access //
			hypercomCommandStream.write(PIN_PAD_DEVICE);

			// specify display text command //
			hypercomCommandStream.write(DISPLAY_TEXT);

			// add data into stream //
			hypercomCommandStream.write(0x00);
			hypercomCommandStream.write(0x00);
			hypercomCommandStream.write(line);

			hypercomCommandStream.write(str.getBytes());

			// create commmand //
			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
					hypercomCommandRequest, timeout);

			// if response is a SendError just return it because the response is
			// coming from the serial port layer //
			if (hypercomCommandResponse.length == 2
					&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
				return hypercomCommandResponse;
			}

			byte[] response = hypercomResponseProcessing(hypercomCommandResponse);

			return response;
		} catch (IOException e9) {
			return new STSCardReaderException(e9.toString()).getErrorResponse();
		}

	}

	/**
	 * This method displays lines of text on the pin pad display, one line per
	 * array element.
	 * <p>
	 * No space padding is done here.
	 * </p>
	 *
	 * @param strArray
	 * @param timeout
	 *            the timeout period to wait for subsequent response from reader
	 * @return response depending on success or failure of command
	 */
	private byte[] displayText(String[] strArray, int timeout) {

		try {
			// send pin pad request //
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// specify device to access //
			hypercomCommandStream.write(PIN_PAD_DEVICE);

			// specify display text command //
			hypercomCommandStream.write(DISPLAY_TEXT);

			// add data into stream //
			hypercomCommandStream.write(0x00);
			hypercomCommandStream.write(0x00);

			// add each line number followed by its text //
			for (int i = 0; i < strArray.length; i++) {
				hypercomCommandStream.write(i + 1);

				hypercomCommandStream.write(strArray[i].getBytes());
			}

			// create commmand //
			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			byte[] hypercomCommandResponse = transportLayer(DEVICE_ACTION,
					hypercomCommandRequest, timeout);

			// if response is a SendError just return it because the response is
			// coming from the serial port layer //
			if (hypercomCommandResponse.length == 2
					&& hypercomCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
				return hypercomCommandResponse;
			}

			byte[] response = hypercomResponseProcessing(hypercomCommandResponse);

			return response;
		} catch (IOException e10) {
			return new STSCardReaderException(e10.toString()).getErrorResponse();
		}
	}

	/**
	 * This method clears all four lines of the pin pad display.
	 *
	 * @return response depending on success or failure of command
	 */
	private byte[] clearDisplay(int timeout) {

		String[] clearArray = { "                ", "                ",
				"                ", "                " };

		return displayText(clearArray, timeout);
	}

	/**
	 * This method defines the pound sign symbol on the connected pinpad.
	 */
	private void defineCurrencySymbols() {

		try {
			// create command to be sent //
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			// specify device to access //
			hypercomCommandStream.write(PIN_PAD_DEVICE);

			// specify define symbol command //
			hypercomCommandStream.write(SYMBOL_CREATION);

			// write code to be replaced with symbol //
			hypercomCommandStream.write(ASCII_FOR_POUND_SIGN);

			// write symbol data to stream //
			hypercomCommandStream.write(POUND_SIGN);

			// create command //
			byte[] hypercomCommandRequest = hypercomCommandStream
					.toByteArray();

			transportLayer(DEVICE_ACTION, hypercomCommandRequest, globalTimeout);
		} catch (IOException e11) {
			// no need to rethrow problem //
		}
	}

	/**
	 * This method wraps the raw response from the (hypercomm) card reader in the
	 * byte sequence standard for all sts compatible apdu responses.
	 *
	 * @param hypercomResponse
	 *            array of bytes response from the card reader
	 * @return complete sts compatible response
	 */
	private byte[] packSTSResponse(byte[] hypercomResponse) {

		// wrap data as if sent by sts reader //
		byte[] response = new byte[hypercomResponse.length + 2];

		// copy response data into new array //
		System.arraycopy(hypercomResponse, 0, response, 0,
				hypercomResponse.length);

		// add sts normal completion code to response array //
		response[response.length - 2] = RESP_OK[0];
		response[response.length - 1] = RESP_OK[1];

		return response;
	}

	/**
	 * This method sends the commands necessary for allowing the user to pick an
	 * application from the card.
	 *
	 * @param command
	 *            APDU apdu command to execute
	 * @param timeout
	 *            command timeout
	 * @return The application selected or the non-STS compatible application
	 *         error response.
	 */
	private byte[] applicationSelection(byte[] command,
			int timeout) {

		try {
			// first check card is present //
			if (getInsertionEitherDeviceStatus(timeout) == RESP_CARD_OUT) {
				return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
			}

			// check command is long enough to contain at least one AID //
			if (command.length < 19) {
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			// extract AIDS from apdu //
			Vector aidList = getAIDList(command);

			// allow maximum of 10 aids on pinpad menu //
			if (aidList.size() > 10) {
				return STSSerialPortConstants.INVALID_INSTRUCTION;
			}

			// create stream for APDU //
			ByteArrayOutputStream request = new ByteArrayOutputStream();

			// create option "data" required by hypercomm appsel command //
			byte[] optionData = getOptionData(aidList);

			// specify device to access //
			request.write(PIN_PAD_DEVICE);

			// specify application selection command //
			request.write(APPLICATION_SELECTION);

			// write app sel prompt //
			request.write(APP_SEL_PROMPT_16_BYTES);

			// write options to pin pad //
			request.write(optionData);

			// get timeout length from the command //
			int appSelTimeout = ((command[6] & 0xFF) * 0x1000000)
					+ ((command[7] & 0xFF) * 0x10000)
					+ ((command[8] & 0xFF) * 0x100) + (command[9] & 0xFF);

			// send select application command and wait up to 60 seconds //
			byte[] selectionResponse = transportLayer(DEVICE_ACTION, request
					.toByteArray(), 60000);

			return appSelResponseProcessing(selectionResponse);
		} catch (IOException e) {
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * This method is used to extract the AIDs from the appselmenu sts reader
	 * command.
	 *
	 * @param command
	 * @return Vector containing the AID's passed
	 */
	private Vector getAIDList(byte[] command) {

		Vector result = new Vector();

		int startPos = 19;

		int searchPos = startPos;

		// find application id portion of option data //
		while (startPos < command.length) {
			// find next separator //
			int endPos = indexOf(command, searchPos, ',');

			// if no separator then the last aid has no comma at the end //
			if (endPos == -1) {
				endPos = command.length;
			}

			// check for escaped separator //
			if (endPos < command.length && endPos > 0 && command[endPos - 1] == '\\') {
				searchPos = endPos + 1;

				continue;
			}

			ByteArrayOutputStream item = new ByteArrayOutputStream();

			// read in data between separators //
			int ix = 0;

			// copy, ignoring backslash but not comma //
			for (int iy = startPos; iy < endPos; iy++) {
				// check for character escape backslash //
				if ((iy + 1) < endPos && command[iy] == '\\'
						&& command[iy + 1] == ',') {
					continue;
				}

				item.write(command[iy]);

				ix++;
			}

			// add option to vector //
			result.addElement(item);

			// now move start to new position after last separator //
			startPos = endPos + 1;

			// and update search position //
			searchPos = startPos;
		}

		return result;
	}

	/**
	 * This method finds the next occurrence of a value in the data.
	 *
	 * @param data
	 * @param pos
	 * @param val
	 * @return int of the index of the value or -1 if not found
	 */
	private int indexOf(byte[] data, int pos, char val) {

		for (int ix = pos; ix < data.length; ix++) {
			if (data[ix] == val) {
				return ix;
			}
		}

		return -1;
	}

	/**
	 * This method formats the option data into a byte array for application
	 * selection.
	 * <p>
	 * Each option is a one byte index followed by a 16 char block holding the
	 * application label, truncated if longer or padded with spaces at the end
	 * if shorter.
	 * </p>
	 *
	 * @param options
	 *            a vector containing aids to display
	 * @return array of byte representing aid selection data for hypercomm
	 *         interface
	 * @throws IOException
	 */
	private byte[] getOptionData(Vector options) throws IOException {

		try {
			ByteArrayOutputStream request = new ByteArrayOutputStream();

			// get options data //
			int index = 1;

			for (Enumeration e = options.elements(); e.hasMoreElements();) {
				// get current option string //
				byte[] itemText = ((ByteArrayOutputStream) e.nextElement())
						.toByteArray();

				// ensure last char is a space not a null //
				if (itemText[itemText.length - 1] == 0) {
					itemText[itemText.length - 1] = ' ';
				}

				// check option string length //
				if (itemText.length > 16) {
					// ensure only 16 chars on display //
					byte[] truncatedItemText = new byte[16];

					// copy first 16 chars from item text //
					try {
						System.arraycopy(itemText, 0, truncatedItemText, 0, 16);
					} catch (ArrayIndexOutOfBoundsException e1) {
						// cannot occur because the length is checked above //
					}

					// add formatted option text to option data string //
					request.write((byte) index++);
					request.write(truncatedItemText);

					continue;
				}

				request.write((byte) index++);

				request.write(itemText);

				// add extra spaces here for end padding if necessary //
				for (int ix = itemText.length; ix < 16; ix++) {
					request.write(' ');
				}
			}

			return request.toByteArray();
		} catch (IOException e) {
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * This method processes the reader response to send back to the calling
	 * entity.
	 * <p>
	 * 1. the selected application index followed by 90 00 if select ok 2.
	 * APP_SEL_TIMEOUT if the reader did not respond 3. non-STS response for
	 * error etc 4. non-STS response for user initiated cancellation of command
	 * </p>
	 *
	 * @param response
	 *            byte[] representing response from the reader.
	 * @return response byte[] as described above
	 */
	private byte[] appSelResponseProcessing(byte[] response) {

		// if no response timeout return //
		if (response == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
			// acknowledge with abort / customer timeout status //
			sendMessage(ACKNOWLEDGE, eposDeviceId,
					APPLICATION_ABORT, CUSTOMER_TIMEOUT,
					null, 1000);

			return APP_SEL_TIMEOUT;
		}

		byte[] appSelResponse = hypercomResponseProcessing(response);

		// return non-sts error if application select error //
		if (appSelResponse != RESP_OK) {
			// if cancel then return non - STS error //
			if (appSelResponse[2] == STSSerialPortConstants.COMMAND_WAS_CANCELLED[1]) {
				return CANCELED_BY_USER;
			}

			return appSelResponse;
		}

		// build selected application index response and wrap as sts
		// compatible //
		byte[] result = new byte[3];

		// decrement selection index for sts compatibility //
		result[0] = (byte) (response[18] - 1);
		result[1] = (byte) 0x90;
		result[2] = 0x00;

		return result;
	}

	private final int comms_tries_max = 3;

	private final byte HYPERCOM_STX = '\u0002';

	private final byte HYPERCOM_ETX = '\u0003';

	private final byte HYPERCOM_DLE = '\u0010';

	/**
	 * This method wraps the command in the necessary hypercom transport layer
	 * byte sequences required to send the command to the card reader
	 * successfully and absorbs the communications layer.
	 *
	 * @param messageCode
	 *            byte[] defining message type
	 * @param requestData
	 *            byte[] containing APDU or command headers
	 * @param timeout
	 *            the timeout period to wait before responding with a failure
	 * @return byte[] containing the raw response from the reader
	 */
	private byte[] transportLayer(byte[] messageCode, byte[] requestData,
			int timeout) {

		return sendMessage(messageCode, eposDeviceId,
				STATUS_OK, APPLICATION_OK, requestData,
				timeout);
	}

	/**
	 * Wraps the command in the necessary hypercom transport layer byte sequences
	 * required to send the command to the card reader successfully.
	 *
	 * @param messageCode
	 *            byte[] defining message type
	 * @param eposDeviceId
	 * @param messageStatus
	 * @param applicationStatus
	 * @param requestData
	 *            byte[] containing APDU or command headers
	 * @param timeout
	 *            the timeout period to wait before responding with a failure
	 * @return byte[] containing the raw response from the reader
	 */
	private byte[] sendMessage(byte[] messageCode, byte[] eposDeviceId,
			byte messageStatus, byte applicationStatus, byte[] requestData,
			int timeout) {

		try {
			byte[] hypercomResponse = null;

			// loop comms_tries_max times or until good response //
			for (int comms_tries = 0; comms_tries < comms_tries_max; comms_tries++) {
				// create command to be sent //
				ByteArrayOutputStream hypercomCommand = new ByteArrayOutputStream();

				// stx //
				hypercomCommand.write(HYPERCOM_STX);

				// write message type id //
				hypercomCommand.write(messageCode);

				// STAN to uniquely identify this command //
				hypercomCommand.write(getSTAN());

				// EPOS ID //
				hypercomCommand.write(eposDeviceId);

				// add general status //
				hypercomCommand.write(messageStatus);

				// add application status //
				hypercomCommand.write(applicationStatus);

				// add data if present //
				if (requestData != null && requestData.length > 0) {
					// place message length //
					if (requestData.length > 0) {
						DecimalFormat format = new DecimalFormat("000");
						String lengthString = format.format(requestData.length);

						// add 3 char length of data field //
						hypercomCommand.write(lengthString.charAt(0));
						hypercomCommand.write(lengthString.charAt(1));
						hypercomCommand.write(lengthString.charAt(2));
					}

					// add data field //
					hypercomCommand.write(requestData);
				}

				// etx //
				hypercomCommand.write(HYPERCOM_ETX);

				// checksum over everything after STX, including ETX //
				hypercomCommand.write(getLRC(hypercomCommand.toByteArray(), 1,
						1));

				// apply packet wrapping strategy for physical layer //
				byte[] dataToSend = wrapData(hypercomCommand.toByteArray());

				// send command and receive response from reader //
				hypercomResponse = port.physicalLayer(dataToSend, timeout);

				// condition 1 - cancel display not already being sent //
				boolean condition1 = !sentOnce;

				// condition 2 - nothing received and pin cancel control
				// enabled //
				boolean condition2 = hypercomResponse.length == 0
						&& this.terminal.pinVerification
								.getPinCancelControl() != 0;

				// if so clear the display and report the command as
				// cancelled //
				if (condition1 & condition2) {
					// flag for indicating the display is being cleared for
					// this command //
					sentOnce = true;

					// clear pin pad display //
					String[] cancelArray = { "                ",
							"                ", "                ",
							"                " };

					byte[] response = displayText(cancelArray, timeout);

					// set sentOnce to false again //
					sentOnce = false;

					// check response from command //
					if (response[0] != (byte) 0x90 && response[1] != 0x00) {
						return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					} else {
						// user cancelled command //
						return STSSerialPortConstants.COMMAND_WAS_CANCELLED;
					}
				}

				// if no response return not responding //
				if ((hypercomResponse == null || hypercomResponse.length == 0)
						&& (hypercomResponse == null || hypercomResponse.length == 0)) {
					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}

				// unwrap bytes from physical layer //
				hypercomResponse = unwrapData(hypercomResponse);

				// RESPONSE VALIDATION //

				if (hypercomResponse.length < 3) {
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}

				// check response commands start byte //
				if (hypercomResponse[0] != HYPERCOM_STX) {
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}

				// check response commands ETX byte //
				if (hypercomResponse[hypercomResponse.length - 2] != HYPERCOM_ETX) {
					return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
				}

				// check Checksum //
				if (getLRC(hypercomResponse, 1, 2) != hypercomResponse[hypercomResponse.length - 1]) {
					return STSSerialPortConstants.TRANSMITTED_DATA_LENGTH_DOES_NOT_MATCH_LC;
				}

				// check minimum length of response //
				if (hypercomResponse.length < 13) {
					return STSSerialPortConstants.INVALID_OVERALL_COMMAND_LENGTH;
				}

				// create the device STAN on the first device send //
				if (deviceSTAN == -1) {
					deviceSTAN = (byte) (hypercomResponse[4] - '0');

					getDeviceSTAN();
				} else {
					// check reader STAN //
					if (getDeviceSTAN() != hypercomResponse[4]) {
						// resend DAR to resynchronise //
						sendDAR(timeout);

						// retry //
						continue;
					}
				}

				// return response unless a retransmit is requested //
				if (hypercomResponse[11] != '1') {
					return hypercomResponse;
				}
			}

			// retries exhausted - return last response //
			return hypercomResponse;
		} catch (IOException e13) {
			return new STSCardReaderException(e13.toString()).getErrorResponse();
		} catch (UnsupportedCommOperationException e14) {
			return new STSCardReaderException(e14.toString())
					.getErrorResponse();
		}
	}

	/**
	 * method to manage the access to the STAN id used in the hypercomm
	 * protocol
	 *
	 * @return byte STAN as an ASCII digit
	 */
	private synchronized byte getSTAN() {

		byte result = currentSTAN;

		// increment STAN for next call //
		currentSTAN++;

		// wrap STAN back to zero after 9 //
		if (currentSTAN == 10) {
			currentSTAN = 0;
		}

		return (byte) (result + (byte) '0');
	}

	/**
	 * Method to manage the access to the device STAN id used in the hypercomm
	 * protocol.
	 *
	 * @return byte STAN as an ASCII digit
	 */
	private synchronized byte getDeviceSTAN() {

		byte result = deviceSTAN;

		// increment STAN for next call //
		deviceSTAN++;

		// wrap STAN back to zero after 9 //
		if (deviceSTAN == 10) {
			deviceSTAN = 0;
		}

		return (byte) (result + (byte) '0');
	}

	/**
	 *
	 * @param data
	 *            array of bytes to be wraped
	 * @return wrapped bytes
	 */
	private byte[] wrapData(byte[] data) {

		// take an array of bytes and wrap relevant bytes according to hypercomm
		// protocol.
		// the last two bytes (ETX, checksum) are not wrapped.
		// all DLE and ETX bytes upto then are preceded by a DLE.
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

		dataStream.write(data[0]);

		for (int i = 1; i < (data.length - 2); i++) {
			// check for dle bytes or etx byte //
			if (data[i] == HYPERCOM_ETX || data[i] == HYPERCOM_DLE) {
				dataStream.write(HYPERCOM_DLE);
			}

			dataStream.write(data[i]);
		}

		// add etx and checksum //
		dataStream.write(data[data.length - 2]);
		dataStream.write(data[data.length - 1]);

		return dataStream.toByteArray();
	}

	/**
	 *
	 * @param data
	 *            wrapped byte to be unwrapped and return.
	 * @return byte[] data unwrapped
	 */
	private byte[] unwrapData(byte[] data) {

		// check length of data before continuing - could be zero! //
		if (data.length < 2) {
			return data;
		}

		// take an array of bytes and unwrap relevant bytes according to
		// hypercomm protocol.
		// the last two bytes (ETX, checksum) are not wrapped
		// and so must be copied over.
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

		dataStream.write(data[0]);

		int i = 1;

		for (; i < (data.length - 3); i++) {
			// check for dle bytes or etx byte //
			if (data[i] == HYPERCOM_DLE
					&& (data[i + 1] == HYPERCOM_DLE || data[i + 1] == HYPERCOM_ETX)) {
				dataStream.write(data[i + 1]);
				i++;
			} else {
				dataStream.write(data[i]);
			}
		}

		// add rest of data (could be one or two bytes) //
		if (i == data.length - 3) {
			dataStream.write(data[data.length - 3]);
		}

		dataStream.write(data[data.length - 2]);
		dataStream.write(data[data.length - 1]);

		return dataStream.toByteArray();
	}

	/**
	 * Method used to validate comms to and from hypercomm interface. The
	 * checksum is the XOR of all bytes from startAt up to but not including
	 * the last ignoreLast bytes.
	 *
	 * @param msg
	 *            byte[] to generate the LRC for
	 * @param startAt
	 *            where to cut data from start
	 * @param ignoreLast
	 *            how much to cut off end
	 * @return checksum calculated
	 */
	private byte getLRC(byte[] msg, int startAt, int ignoreLast) {

		byte calcLRC = 0x00;

		for (int i = startAt; i < (msg.length - ignoreLast); i++) {
			calcLRC ^= msg[i];
		}

		return calcLRC;
	}

	/**
	 * Method used to determine checksum of mag stripe data. The checksum is the
	 * low four bits of the XOR of the data, returned as an ASCII char 0x3X.
	 *
	 * @param msg
	 *            byte[] to generate the LRC for
	 * @param startAt
	 *            where to cut data from start
	 * @param ignoreLast
	 *            how much to cut off end
	 * @return checksum calculated
	 */
	private byte getMagStripeLRC(byte[] msg, int startAt, int ignoreLast) {

		byte calcLRC = 0x00;

		for (int i = startAt; i < (msg.length - ignoreLast); i++) {
			calcLRC ^= msg[i];
		}

		// keep the low four bits //
		int calcLRCInt = calcLRC & 0x0F;

		// set high nibble to 0x3 //
		calcLRCInt |= 0x30;

		// return new values //
		return (byte) calcLRCInt;
	}

	/** puts the device into a well known state */
	final void reset() {

		// clear physical configuration details //
		powerOn = false;

		iWaitInsertTime = 15000;

		iWaitRemoveTime = 15000;

		iwaitKeyPress = 15000;

		iWaitMagStripeTime = 10000;

	}

	/** utility to translate response object to string format */
	@SuppressWarnings("unused")
	private String translateResponseToString(byte[] msg) {

		return translateResponseToString(msg, msg.length);
	}

	/** utility to translate response object to string format */
	private String translateResponseToString(byte[] msg, int length) {

		// define buffer object for formatting message //
		StringBuffer res = new StringBuffer();

		// control chars shown in hex, others as characters //
		for (int i = 0; i < length; i++) {
			res.append(" ");

			if (msg[i] < 0x20) {
				res.append("0x"
						.concat(String.valueOf(String.valueOf(Integer
								.toHexString(msg[i] & 0xFF)))));
			}

			else {
				// print out character //
				res.append((char) (msg[i] & 0xFF));
			}
		}

		return res.toString();
	}

	/**
	 * Rudimentary conversion of byte array to displayable string; printable
	 * chars are shown as hex followed by the char in square brackets
	 *
	 * @param bytes
	 *            bytes to be converted
	 * @param showChar
	 *            whether to show char or not
	 * @param hasSpaces
	 *            whether bytes are to have spaces inbetween
	 * @return returns the string of converted bytes
	 */
	@SuppressWarnings("unused")
	private static String debugBytes(byte[] bytes, boolean showChar,
			boolean hasSpaces) {

		if (bytes == null || bytes.length == 0)
			return null;

		StringBuffer stringBytes = new StringBuffer();

		for (int counter = 0; counter < bytes.length; counter++) {

			int iByte = 0;

			if ((bytes[counter] & 0x80) == 0x80) {
				iByte = bytes[counter];

				iByte += 256;

			} else {
				iByte = bytes[counter];
			}

			if (iByte < 0x20 || iByte > 0x7F || showChar == false) {

				if (hasSpaces == true) {

					if (iByte <= 0xF) {
						stringBytes.append("0".concat(
								String.valueOf(String.valueOf(Integer
										.toHexString(iByte)))).toUpperCase());

						stringBytes.append(" ");
					} else {
						stringBytes.append(Integer.toHexString(iByte)
								.toUpperCase());

						stringBytes.append(" ");
					}

				} else {

					if (iByte <= 0xF) {
						stringBytes.append("0".concat(
								String.valueOf(String.valueOf(Integer
										.toHexString(iByte)))).toUpperCase());

					} else {
						stringBytes.append(Integer.toHexString(iByte)
								.toUpperCase());
					}

				}

			} else {

				stringBytes.append(String.valueOf(String
						.valueOf(new StringBuffer(String.valueOf(String
								.valueOf(Integer.toHexString(iByte)))).append(
								"[").append((char) iByte).append("] "))
						.toUpperCase()));

			}

		}

		return stringBytes.toString();
	}

	/** utility to display a data buffer on console */
	private void showRequest(byte[] bytes) {

		if (debugMe) {
			System.out.println(HypercomHFT106Driver.debugBytes(bytes, false,
					true));
		}
	}

	/** utility to display a data buffer on console */
	private void showResponse(byte[] bytes) {

		if (debugMe) {
			System.out.println("\t\t"
					+ HypercomHFT106Driver.debugBytes(bytes, false, true));

		}
	}
}
