/*
 * Drives a serial pin pad that has its own card slot, a second "swipe park" reader, a keypad, a
 * four-line display and a printer, by turning generic reader APDUs into framed device commands.
 * protocolLayer maps each translated APDU code to a handler. Handlers build a device payload,
 * addNAD wraps it with node address, PCB, length and an XOR check byte, and transportLayer retries
 * sendAndReceiveMessage until it gets a reply. sendAndReceiveMessage splits incoming bytes into
 * frames with checkResponse and separates solicited replies from unsolicited events. Those events
 * update shared fields (card-in flags, ATR, track 2, last key press) that getInsertionStatus,
 * getAnswerToReset, readKeyPad and readBackgroundTracks read later.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.common.ByteArrayUtils;
import sts.common.ImmutableByteArray;
import sts.common.STS7816BerTlv;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.common.stsapdu.STSAPDUPrintTextCommand;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;
import sts.logging.application.STSAppLog;

public class VerifoneVx7816Driver extends STSSerialSmartHybridPinPadReader implements STSSerialPortConstants {

	private static final String version = "VerifoneVx7816Driver 1.70 29/09/2009";
	/**
	 * Maps a raw command to the integer code that protocolLayer switches on; a command it cannot
	 * map makes it throw, and protocolLayer returns that exception's error bytes.
	 */
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	/**
	 * Copied from the caller's timeout during the reset case. Follow-up commands that have no
	 * timeout of their own use it: key-press enable, PIN cancel, choice cancel and the drain read
	 * after a PIN cancel. Until a reset runs it stays 0.
	 */
	private int generalTimeout = 0;

	/**
	 * The single zero byte that case 2 writes between the serial number and the trailing RESP_OK
	 * of the capabilities reply.
	 */
	private final byte[] CAPABILITIES_SEPERATOR = new byte[] { 0 };
	/**
	 * The capability groups from here to capabilitiesLeds are written by case 2 in declaration
	 * order, so changing the order of the writes there changes the reply layout.
	 */
	private byte[] capabilitiesGeneral = new byte[] { 0x01, 0x6B };
	private byte[] capabilitiesCardProfiles = new byte[] { 0x00, 0x00, 0x00,
			0x01 };
	private byte[] capabilitiesMagStripe = new byte[] { 13 };
	private byte[] capabilitiesDateTime = new byte[] { 0x00 };
	private byte[] capabilitiesDisplays = new byte[] { 22, 8, 0 };
	private byte[] capabilitiesPrinters = new byte[] { 0 };
	private byte[] capabilitiesKeypads = new byte[] { 8, 13, 27, 0x30, 0x31,
			0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, (byte) 0xC3,
			(byte) 0xC4, (byte) 0xF1, (byte) 0xF2, (byte) 0xF3, (byte) 0xF4,
			(byte) 0xF5, (byte) 0xF6, 00 };
	private byte[] capabilitiesLeds = new byte[] { 00 };

	/**
	 * Sent under NAD_PINPAD during the reset case; its reply is kept whole as firmwareVersion and
	 * searched for a 9F1E serial number.
	 */
	private static final byte[] RESET_DEVICE = { (byte) 0xD0, 00, 00, 01 };
	private static final byte[] DISPLAY = { (byte) 0xD2, 01, 00, 01 };
	/**
	 * Sent by getInsertionStatus to arm the device's unsolicited card events;
	 * suppressNextCardStatusMagstripe is held true while this exchange runs.
	 */
	private static final byte[] CARD_STATUS = { (byte) 0xD0, (byte) 0x60, 0x0B,
			00 };
	private static final byte[] BACKLIGHT_ON = { (byte) 0xDF, (byte) 0xA2,
			(byte) 0x0F, 0x01, 0x01 };
	/**
	 * getOptionData writes this followed by a one-byte 1-based option index, then OPTION_TEXT_TAG
	 * followed by a one-byte text length and the text.
	 */
	private static final byte[] OPTION_ID_TAG = { (byte) 0xDF, (byte) 0xA2,
			(byte) 0x02, 0x01 };
	private static final byte[] OPTION_TEXT_TAG = { (byte) 0xDF, (byte) 0xA2,
			(byte) 0x03 };
	/**
	 * Sent by appSelResponseProcessing when the menu exchange returned SERIAL_PORT_NOT_RESPONDING,
	 * so the choice screen is withdrawn before TIMEOUT_HAS_EXPIRED goes back.
	 */
	private static final byte[] CANCEL_REQUST_CHOICE = { (byte) 0xD2, (byte) 0x03,
			0x01, 00 };
	/**
	 * readKeyPad sends this once before polling; key presses then arrive as unsolicited DFA205
	 * tags.
	 */
	private static final byte[] READ_KEYPRESS_ENABLE = { (byte) 0xD0,
			(byte) 0x61, 0x01, 00 };
	/**
	 * putData writes this two-byte header in front of a single tag, one-byte length and value.
	 */
	private static final byte[] PUT_DATA = { (byte) 0x00, (byte) 0xDA };

	/**
	 * Node addresses form byte 0 of every frame. The two card addresses route ISO APDUs to the
	 * card in a reader, and on incoming frames NAD_SWIPEPARK marks an event from the swipe park
	 * reader; checkResponse rejects a frame whose byte 0 is not one of these four.
	 */
	private static final byte NAD_PINPAD = 0x01;
	private static final byte NAD_SWIPEPARK = 0x00;
	private static final byte NAD_CARD_PINPAD = 0x11;
	private static final byte NAD_CARD_SWIPEPARK = 0x10;
	/**
	 * PCB values in byte 1. Unsolicited frames carry events, solicited-chained frames carry one
	 * part of a longer reply, and checkResponse rejects any other value.
	 */
	private static final byte UNSOLICITED_PCB = 0x40;
	private static final byte SOLICITED_CHAINED_PCB = 0x01;
	private static final byte SOLICITED_PCB = 0x00;
	/**
	 * First byte of an unsolicited event payload: only E0 templates are parsed into tags, and an
	 * E6 template is checked for the reader power-on pattern.
	 */
	private static final byte TEMPLATE_E0 = (byte) 0xE0;
	private static final byte TEMPLATE_E6 = (byte) 0xE6;
	/**
	 * sendAndReceiveMessage discards a reply of this shape, though it matches by length 9 and the
	 * first five letters rather than by comparing with this array.
	 */
	private static final byte[] ABORTED = { 65, 66, 79, 82, 84, 69, 68, -112, 0 }; // ABORTED
																					// 9000

	private static final int PORT_DATABITS = 8;
	/**
	 * Port settings re-applied in the reset case before the reader is woken; the DTR/RTS levels
	 * are set by setDTRRTSOn and setDTRRTSOff.
	 */
	private static final int PORT_STOPBITS = 1;
	private final String PORT_PARITY = "None";
	private static final boolean PORT_ON_DTR = false;
	private static final boolean PORT_ON_RTS = true;
	private static final boolean PORT_OFF_DTR = true;
	private static final boolean PORT_OFF_RTS = true;

	/**
	 * The whole display is resent on every line change, so all four lines are cached here. open
	 * sets each to "" so displayTextLine can sum their lengths without null checks.
	 */
	private String[] displayedText = new String[4];
	private static final byte NEWLINE = 13;

	/**
	 * Created in open from this driver, so printer commands in protocolLayer need open to have run
	 * first.
	 */
	private VerifoneVx7816InternalPrinterDriver printer;
	private boolean haveSestUpUnsolicitedReporting = false;
	/**
	 * Set and cleared by tag 48 events according to the sending node address, and both cleared by
	 * powerOff. Both true at once is answered as jammed by getInsertionStatus and as not fully
	 * inserted by getAnswerToReset and ISO APDUs.
	 */
	private boolean pinpadCardIsIn = false;
	private boolean swipeparkCardIsIn = false;
	/**
	 * Holds the error status until a tag 63 event supplies an ATR; a card-out event puts the error
	 * status back.
	 */
	private byte[] dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
	/**
	 * dioneTrack2 holds the last accepted track 2 with 90 00 appended, or the noTrack2Available
	 * status when nothing is stored; readBackgroundTracks returns it and resets it to that status.
	 */
	private byte[] noTrack2Available = { (byte) 0x8E, 0x0D };
	private byte[] dioneTrack2 = noTrack2Available;
	/**
	 * Replies of getInsertionStatus: a leading state byte followed by 90 00.
	 */
	private byte[] CARD_IN = { (byte) 0xFF, (byte) 0x90, 0x00 };
	private byte[] CARD_OUT = { (byte) 0x00, (byte) 0x90, 0x00 };
	private byte[] CARD_JAMMED = { (byte) 0xAA, (byte) 0x90, 0x00 };
	/**
	 * Header of the application-selection menu command; applicationSelection follows it with a
	 * one-byte length and the option tags.
	 */
	private static final byte[] REQUEST_CHOICE = { (byte) 0xD2, 0x03, 0x00,
			0x01 };
	/**
	 * While true, the next insertion poll sends CARD_STATUS instead of only reading, and
	 * sendAndReceiveMessage returns RESP_OK as soon as it handles an unsolicited message. It
	 * starts true so the first poll arms events, and a power-on event sets it again.
	 */
	boolean isSettingUpCardStatus = true;
	/**
	 * Polls between re-arming card events while no card is in, and between online checks while a
	 * card is in. sendAfterPolls drops to 0 after a non-responding reader so the next poll does
	 * both at once, and goes back to POLL_AFTER after a successful CARD_STATUS.
	 */
	private static final int POLL_AFTER = 20;
	private int sendAfterPolls = POLL_AFTER;
	
	/**
	 * Track data kept by getBackgroundTracks from a 9000 READ_BACKGROUND_MSR reply longer than 11
	 * bytes; getTrack returns it once and then clears it.
	 */
	private byte[] msr;
	
	/**
	 * Number of failed background reads tolerated before msr is dropped. msrCount is reset to this
	 * on each successful read and decremented on each failure; msr is cleared once it goes below
	 * zero.
	 */
	private static int MAXMSRCOUNT = 140;
	private int msrCount;
	/**
	 * APDUs sent through exchangeAPDU by getBackgroundTracks; the enable command is sent only when
	 * a read answers 8E 0C.
	 */
	private final byte[] ENABLE_BACKGROUND_MSR = { (byte) 0xFF, 0x03, 0x02,
			0x01, 0x00 };
	private final byte[] READ_BACKGROUND_MSR = { (byte) 0xFF, 0x03, 0x02, 0x02,
			0x00 };
	/**
	 * Stored as dioneTrack2 when a track 2 event carries 11 bytes or fewer, so a read reports an
	 * empty swipe rather than no swipe.
	 */
	private byte[] track2DataEmpty = { 0x3B, 0x3F, 0x34, (byte) 0x90, 0x00 };
	/**
	 * Set by case 25 and cleared by case 27; case 26 refuses to read while it is false.
	 */
	private boolean backgroundMagEnabled = false;
	/**
	 * While true, storeDioneTrack2 drops incoming track 2 events. getInsertionStatus sets it
	 * around its CARD_STATUS exchange and clears it in its finally block, and
	 * processUnsolicitedResponse clears it after any message that holds a tag 48.
	 */
	private boolean suppressNextCardStatusMagstripe = false;

	/* EMV PIN HANDLING */
	private static final byte[] PLAINTEXT_PIN = { (byte) 0xDE, (byte) 0xD7, 01,
			0x00 };
	/**
	 * PLAINTEXT_PIN and ENCIPHERED_PIN are the command headers that checkPin chooses between; the
	 * payload length and E0 template follow them.
	 */
	private static final byte[] ENCIPHERED_PIN = { (byte) 0xDE, (byte) 0xD7, 04,
			0x00 };
	private static final byte[] PUT_TAG_5F2A_CURRENCY_CODE = { 0x00, (byte) 0xDA,
			0x5F, 0x2A };
	/**
	 * 01 00 01 is 65537, the exponent used when byte 7 of an enciphered PIN command is 0xFF.
	 */
	private static final byte[] TWO_SIXTEEN_PLUS_ONE_EXP = { 0x01, 0x00, 0x01 };
	/**
	 * checkPin sends the modulus under DF0E and the same exponent under both 9F2E and 9F47 through
	 * putData before an enciphered PIN request.
	 */
	private static final byte[] TAG_9F2E_EXPONENT = { (byte) 0x9F, 0x2E };
	private static final byte[] TAG_9F47_EXPONENT = { (byte) 0x9F, 0x47 };
	private static final byte[] TAG_DF0E_MODULUS = { (byte) 0xDF, 0x0E };
	private static final byte[] TAG_5F36_TCURR = { (byte) 0x5F, 0x36 };
	private static final byte[] TAG_9F02_AMOUNT = { (byte) 0x9F, 0x02 };
	private static final byte[] TAG_50_APPLICATION_LABEL = { (byte) 0x50 };
	private static final byte[] TAG_9F17_PIN_TRY_COUNT = { (byte) 0x9F, 0x17 };
	private static final byte[] TAG_5F2A_CURRENCY = { (byte) 0x5F, 0x2A };
	private static final byte[] TAG_9C_TRANSACTION_TYPE = { (byte) 0x9C };
	/**
	 * Sent by checkPin when the PIN exchange returned no usable reply, to take the PIN screen
	 * down.
	 */
	private static final byte[] CANCEL_PIN = { (byte) 0xDE, (byte) 0xD5, 00, 00 };
	private static final byte[] TAG_95_TVR = { (byte) 0x95 };
	private static final byte[] TAG_9F17 = { (byte) 0x9F, 0x17 };
	private static final byte[] GET_TAG_DF68_ERR = { 00, (byte) 0xCA,
			(byte) 0xDF, 0x68 };
	/**
	 * getInsertionStatus sends this as a liveness check while a card is in; only a not-responding
	 * reply is acted on.
	 */
	private static final byte[] GET_TAG_95_TVR = { 00, (byte) 0xCA, 00, (byte) 0x95 };
	private static final byte[] EMV_PIN_VERSION = { (byte) 0xDE, 0x01, 00, 00 };

	/**
	 * While either flag is set, transportLayer returns the first failed send instead of resending,
	 * because a PIN prompt or menu is showing on the device.
	 */
	private boolean doingPin = false;
	private boolean doingApplicationSel = false;

	/**
	 * Poll counters used by getInsertionStatus: the first counts polls with no card in, the second
	 * polls with a card in.
	 */
	private int lastSetUpCardStatusMsgCounter = 0;
	private int lastOnLineStatusCounter = 0;
	/**
	 * Set by interruptTransportLayer() and cleared at the start of every transportLayer call.
	 * sendAndReceiveMessage returns SERIAL_PORT_NOT_RESPONDING and readKeyPad returns
	 * COMMAND_WAS_CANCELLED when they see it.
	 */
	private boolean interruptTransportLayer = false;
	/**
	 * Replaced by the whole reset reply, status bytes included. Case 1 returns it as it is, and
	 * case 29 parses a version out of it.
	 */
	private byte[] firmwareVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
	/**
	 * Value of tag 9F1E from the reset reply; empty until then, so the capabilities reply has no
	 * serial bytes before a reset.
	 */
	private byte[] serialNumber = new byte[0];
	private byte[] pinEMVVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
	/**
	 * Zero means no key yet; set from the first value byte of a DFA205 event.
	 */
	private byte lastKeyPress = 00;
	/**
	 * Last stored track 2 and the time until which an identical event is ignored. The window comes
	 * from the registry in open; a window of 0 or less turns the check off because nothing is
	 * recorded.
	 */
	private byte[] previousDioneTrack2 = null;
	private long previousDioneTrack2ExpiryTime = 0L;
	private long dioneTrack2CacheTime;

	private STSAppLog log = STSAppLog.getLogger(VerifoneVx7816Driver.class);

	/**
	 * One frame decoded by checkResponse: the node address, chained and unsolicited flags, the
	 * payload without NAD, PCB, LEN and LRC, and any bytes that followed this frame. status holds
	 * one of NOT_ENOUGH_DATA, NEED_RESEND_REQUEST or RESPONSE_OK.
	 */
	class ProcessedResponse {
		String TAG_48_CARD_INSERTION = "48";
		String TAG_63_ATR = "63";
		String TAG_5F22_TRACK2 = "5F22";
		String TAG_DFA205_READ_KEYPRESS = "DFA205";
		byte TAG_48_VALUE_CARD_IN = 0x01;

		boolean isChained = false;
		boolean isUnsolicited = false;
		byte nad = 0;
		byte[] data;
		byte[] remainingDataInBuffer;
		int status = 0;

		/**
		 * True only for a payload of two or more bytes that does not end in 90 00; a null or
		 * one-byte payload counts as not an error.
		 */
		boolean isErrorResponse() {
			if (data == null || data.length < 2) {
				return false;
			} else if (data[data.length - 2] == (byte) 0x90
					&& data[data.length - 1] == (byte) 0x00) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * True when the payload ends in 90 00, starts with E0, and a tag 48 is found among the
		 * TLVs of that template. A parse failure or any other shape gives false.
		 */
		boolean isCardInsertionResponse() {
			if (data == null || data.length < 2) {
				return false;
			} else if (data[data.length - 2] == (byte) 0x90
					&& data[data.length - 1] == (byte) 0x00) {
				if (data[0] == (byte) 0xE0)
				{

					try {
						// Parses the payload without its two status bytes, so the trailing 90 00
						// is not read as a TLV.
						STS7816BerTlv tag = new STS7816BerTlv(data, 0, data.length - 2);
						STS7816BerTlv tagInternal = tag.getFirstSTSBerTLV();

						while (tagInternal != null) {
							if (tagInternal.getTag().equals(TAG_48_CARD_INSERTION))
								return true;

							tagInternal = tag.getNextSTSBerTLV();
						}

						return false;
					} catch (STSBerTlvException ber) {
						// Unparsable template, not a card insertion
					}

					return false;
				} else
					return false;
			} else
				return false;
		}
	}

	// Section for Message Handing
	private int NOT_ENOUGH_DATA = 1;
	/**
	 * Results of checkResponse. NOT_ENOUGH_DATA means the frame is incomplete and the bytes are
	 * kept for the next read; NEED_RESEND_REQUEST means the bytes are not a valid frame;
	 * RESPONSE_OK means a payload was taken out.
	 */
	private int NEED_RESEND_REQUEST = 2;
	private int RESPONSE_OK = 3;

	/**
	 * Passed as request data when there is nothing to send and incoming bytes should only be read.
	 */
	private static final byte[] NO_DATA = new byte[0];

	// Templates
	private static final int NAD = 0;
	/**
	 * Frame offsets: NAD at 0, PCB at 1, LEN at 2 and data from 3, with the LRC right after the
	 * data.
	 */
	private static final int PCB = 1;
	private static final int LEN = 2;
	private static final int DAT = 3;

	// Response Messaging
	private byte[] nextResponseBuffer;
	/**
	 * nextResponseBuffer holds bytes left after the last frame returned, and the next read puts
	 * them in front of new bytes. unsolicitedResponse holds the latest event payload this driver
	 * does not handle; a newer one overwrites it.
	 */
	private byte[] unsolicitedResponse = null;

	/**
	 * The version text is used as the prefix of every debug line.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Clears the display cache before the base open, loads the registry options and creates the
	 * printer handler. The cache has to be filled because displayTextLine sums the lengths of all
	 * four lines.
	 */
	public void open() throws STSCardReaderException {
		this.displayedText[0] = "";
		this.displayedText[1] = "";
		this.displayedText[2] = "";
		this.displayedText[3] = "";
		super.open();
		this.setDTRRTSOn();
		try {
			// A registry error leaves track reading while a card is in switched off.
			this.allowMsrWhileCardIn = this.terminal.registry.getAllowMsrWhileCardIn();
		} catch (STSRegistryException e) {
			this.allowMsrWhileCardIn = false;
		}
		
		// Window in milliseconds during which an identical track 2 event is ignored; see
		// isTrack2AlreadyStored.
		this.dioneTrack2CacheTime = this.terminal.registry.getMagStripeReaderDuplicateEventTime();
		this.printer = new VerifoneVx7816InternalPrinterDriver(this);
	}

	/**
	 * Lowers the port lines and drops the port and connection. Clearing state makes protocolLayer,
	 * getTrack and getBackgroundTracks answer SERIAL_PORT_GENERAL_ERROR until the driver is opened
	 * again.
	 */
	public void close() {
		this.setDTRRTSOff();
		this.messageHandler = null;
		if (this.port != null) {
			this.port.close();
			this.port = null;
		}
		this.connection = null;
		this.onLine = false;
		this.state = false;
	}

	/**
	 * Entry point for every reader command. It translates the APDU to a code and dispatches to a
	 * handler, or answers locally for codes that need no device traffic. A closed driver gets
	 * SERIAL_PORT_GENERAL_ERROR, a code with no case gets
	 * INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER, and any exception becomes an
	 * STSCardReaderException error response.
	 */
	protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
		try {
			if (!this.state) {
				return SERIAL_PORT_GENERAL_ERROR;
			}

			int APDUCode;

			try {
				APDUCode = translator.translateAPDU(command);
			} catch (STSCardReaderException cre) {
				return cre.getErrorResponse();
			}

			switch (APDUCode) {
			case 0:
			// Reset and power-on re-apply the port parameters, raise DTR/RTS, wait, then send
			// RESET_DEVICE; the reply becomes the stored firmware version.
			case 31: {
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] RESET_READER or POWER_ON", command);
				debugTime("["
						+ this.getVersion()
						+ "-protocolLayer] Reader Reset\n");

				// Data bits, stop bits and parity are written to the connection first and only
				// take effect through updateSerialPortParameters; if that fails the reset ends
				// with a communications error.
				this.port.connection.setDatabits(PORT_DATABITS);
				this.port.connection.setStopbits(PORT_STOPBITS);
				this.port.connection.setParity(PORT_PARITY);
				try {
					this.port
							.updateSerialPortParameters(this.port.connection);
				} catch (STSSerialPortException spe) {
					return SERIAL_PORT_COMMUNICATIONS_ERROR;
				}
				/* Sleep to allow Reader to reset */
				this.setDTRRTSOn();
				try {
					// Fixed six-second pause after raising the lines, before the reset command is
					// sent; an interrupt during the sleep is ignored.
					Thread.sleep(6000);
				} catch (Exception e) {
				}
				// Every later command that uses generalTimeout waits this long, which is why it is
				// captured here.
				this.generalTimeout = timeout;
				log.debug("STS-APDU Command", "RESET_READER or POWER_ON");
				byte[] resetResp = this.transportLayer(this.addNAD(
						NAD_PINPAD, SOLICITED_PCB, RESET_DEVICE), timeout);
				log.debug("protocolLayer", "Response from reset: " + ImmutableByteArray.getInstance(resetResp).toString());
				// A missing reply, a reply of two bytes or fewer, or one that fails the RESP_OK
				// check is returned as it is, and the stored firmware version and serial number
				// stay unchanged.
				if (resetResp == null || resetResp.length <= 2
						|| !ByteArrayUtils.check(resetResp, RESP_OK)) {
					return resetResp;
				}
				// Try to parse the response for serial number etc.
				STS7816BerTlv tlvs = new STS7816BerTlv("FF00", resetResp.length, resetResp);
				try {
					STS7816BerTlv tlv = tlvs.getFirstSTSBerTLV();
					while (tlv != null) {
						if (tlv.getTag().equalsIgnoreCase("9F1E")) {
							serialNumber = tlv.getValue();
							log.debug(
									"protocolLayer",
									"Stored serial number from reset response ",
									serialNumber);
						}
						tlv = tlvs.getNextSTSBerTLV();
					}
				} catch (STSBerTlvException ex) {
					log.debug("protocolLayer", "BerTlv Exception when parsing reset response ", ex);
				}
				// The whole reply is stored even when no serial number was found, and case 1 then
				// returns it as it is.
				firmwareVersion = resetResp;
				log.debug("protocolLayer", "Stored firmware version from reset response ", firmwareVersion);
				return RESP_OK;
			}

			case 1: // Module version
				return firmwareVersion;

			case 2: { // Capabilities
				// Reply layout: the capability groups in order, the serial number (empty before a
				// reset), one zero byte, then RESP_OK.
				ByteArrayOutputStream capabilities = new ByteArrayOutputStream();
				capabilities.write(this.capabilitiesGeneral);
				capabilities.write(this.capabilitiesCardProfiles);
				capabilities.write(this.capabilitiesMagStripe);
				capabilities.write(this.capabilitiesDateTime);
				capabilities.write(this.capabilitiesDisplays);
				capabilities.write(this.capabilitiesPrinters);
				capabilities.write(this.capabilitiesKeypads);
				capabilities.write(this.capabilitiesLeds);
				capabilities.write(this.serialNumber);
				capabilities.write(this.CAPABILITIES_SEPERATOR);
				capabilities.write(RESP_OK);
				return capabilities.toByteArray();
			}
			case 6:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] CARD_INSERTION", command);

				// Answered from the card flags that unsolicited events keep up to date; see
				// getInsertionStatus.
				return this.getInsertionStatus(timeout);

			case 9:
			case 13:
			case 18:
				debugBytes(
						"\n["
								+ this.getVersion()
								+ "-protocolLayer] BEEP or POWERDOWN or SET TRANSPORT PROT",
						command);
				// Acknowledged with RESP_OK without any device traffic.
				return RESP_OK;
			case 10:
			case 11:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] WARM RESET/POWER UP", command);
				// Returns the ATR taken from an earlier tag 63 event; no command is sent to the
				// card.
				return this.getAnswerToReset();
			case 14:
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			case 15:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] DISPLAY_STRING", command);
				// Byte 5 is a 1-based column, turned into column-1 leading spaces, and byte 6 is
				// the line number. The text runs from byte 7 to the second-to-last byte, so the
				// last byte is dropped. Example: column 3 with a 12-byte command gives two spaces
				// plus bytes 7 to 10.
				StringBuffer text = new StringBuffer();
				for (int i = 1; i < command[5]; i++)
					text.append(" ");
				text.append(new String(command, 7, command.length - 8));
				return this.displayTextLine(command[6], text.toString(),
						timeout);
			case 17:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] READ KEYPAD", command);
				// Bytes 5 and 6, big-endian, replace the caller's timeout in milliseconds; 01 2C
				// gives 300. A 6-byte command makes byte 6 out of range, and the error is logged
				// with the caller's timeout kept.
				if (command.length != 5) {
					try {
						timeout = ((command[5] & 0xFF) * 256 + (command[6] & 0xFF));
					} catch (Exception e) {
						debugTime("\n["
								+ this.getVersion()
								+ "-protocolLayer] READ KEYPAD - error setting timeout"
								+ e.getMessage() + "\n");
					}
				}
				return this.readKeyPad(timeout);
			case 20:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] ISO APDU", command);
				// The APDU goes to whichever reader has a card, and to the swipe park address when
				// neither reports one. A card in both readers is refused without sending.
				if (this.pinpadCardIsIn && this.swipeparkCardIsIn)
					return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
				else if (this.pinpadCardIsIn) {
					log.debug("STS-APDU Command", "ISO APDU");
					return this.transportLayer(this.addNAD(
							NAD_CARD_PINPAD, SOLICITED_PCB, command),
							timeout);
				} else {
					log.debug("STS-APDU Command", "ISO APDU");
					return this.transportLayer(this.addNAD(
							NAD_CARD_SWIPEPARK, SOLICITED_PCB, command),
							timeout);
				}
			case 25:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] BACKGROUND_READ_MAG_ENABLE", command);
				// Enabling also discards any track 2 stored before, so only swipes after this
				// point are reported.
				this.backgroundMagEnabled = true;
				this.clearMagStripeBuffer();
				return RESP_OK;
			case 26:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] BACKGROUND_READ_MAG_STRIPE", command);

				// Without a prior enable the read is refused with SET_BACKGROUND_MSR_ERROR.
				if (!this.backgroundMagEnabled) {
					return STSSerialPortConstants.SET_BACKGROUND_MSR_ERROR;
				} else {
					return this.readBackgroundTracks();
				}
			case 27:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] BACKGROUND_READ_MAG_DISABLE",
						command);
				// The buffer is cleared first, so a swipe stored before disabling is not read
				// later.
				this.clearMagStripeBuffer();
				this.backgroundMagEnabled = false;
				return RESP_OK;
			case 29:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] Getting EMV_MODULE_VERSION", command);
				// Builds a module version from the firmware reply. The reply is wrapped in a
				// constructed tag 20 so it parses as one template, the TLV whose tag is DF8106 and
				// whose value reads "pinverify" is found together with the TLV after it, and the
				// reply joins both values with a space and ends in 90 00. Any failure returns the
				// default version.
				if (firmwareVersion == null)
					return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
				try {
					/*
					 * Wrap the firmware version in a constructed template so
					 * the DF8106 tags can be parsed out of it.
					 */

					Vector dummyTemplateVector = new Vector();
					// 0x20 has the constructed bit set, so the parser descends into the wrapped
					// firmware bytes.
					dummyTemplateVector
							.addElement(new Byte(new Integer(0x20).byteValue()));

					// Add Length of rest, bit more complicated
					int dummyLengthInt = firmwareVersion.length;
					// The length is split into bytes, least significant first, then written after
					// 0x80 | count, most significant first. Example: 40 bytes gives 20 81 28 and
					// 300 bytes gives 20 82 01 2C.
					Vector dummyLengthVector = new Vector();
					while (dummyLengthInt > 0) {
						dummyLengthVector.addElement(new Byte(new Integer(
								dummyLengthInt & 0xFF).byteValue()));
						dummyLengthInt = dummyLengthInt >> 8;
					}
					// Only reached for an empty firmware reply; dummyLengthInt is 0 then, so a
					// single 00 length byte is written.
					if (dummyLengthVector.size() == 0) {
						// this should never happen .... but just in case
						dummyTemplateVector.addElement(new Byte(new Integer(
								dummyLengthInt).byteValue()));
					} else if (dummyLengthVector.size() <= 127) {
						dummyTemplateVector.addElement(new Byte(new Integer(
								0x80 | dummyLengthVector.size()).byteValue()));
						for (int j = dummyLengthVector.size() - 1; j >= 0; j--)
							dummyTemplateVector.addElement(dummyLengthVector
									.elementAt(j));
					}

					// The header bytes go first, then the firmware bytes unchanged.
					int m = dummyTemplateVector.size();
					int n = firmwareVersion.length;
					byte[] dummyTemplateByteArray = new byte[m + n];
					int k;

					for (k = 0; k < m; k++)
						dummyTemplateByteArray[k] = ((Byte) dummyTemplateVector
								.elementAt(k)).byteValue();

					for (k = 0; k < n; k++)
						dummyTemplateByteArray[m + k] = firmwareVersion[k];

					// And parse it ...
					STS7816BerTlv berTlvs = new STS7816BerTlv(
							dummyTemplateByteArray);

					// get DF8106 tag:
					Vector versionVector = getTlvFromSTS7816BerTlv("DF8106",
							"pinverify", berTlvs);

					STS7816BerTlv versionName = (STS7816BerTlv) versionVector
							.elementAt(0);
					STS7816BerTlv versionNumber = (STS7816BerTlv) versionVector
							.elementAt(1);

					if (versionName != null && versionNumber != null) {
						byte[] versionNameBytes = versionName.getValue();
						byte[] versionNumberBytes = versionNumber.getValue();
						// Three extra bytes hold the joining space and 90 00. Example: values
						// "pinverify" and "V2" give "pinverify V2" followed by 90 00.
						byte[] versionByteArray = new byte[versionNameBytes.length
								+ versionNumberBytes.length + 3];
						int q, r;

						for (q = 0, r = 0; q < versionNameBytes.length; q++)
							versionByteArray[q] = versionNameBytes[q];

						versionByteArray[q++] = (byte) 0x20;

						for (; r < versionNumberBytes.length; r++)
							versionByteArray[q + r] = versionNumberBytes[r];

						versionByteArray[q + r] = (byte) 0x90;
						versionByteArray[q + r + 1] = 0x00;

						return versionByteArray;
					} else
						throw new Exception();
				} catch (Exception e) {
					return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
				}
			case 30:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] POWER OFF", command);
				// Only lowers the port lines; no command goes to the device.
				this.setDTRRTSOff();
				return RESP_OK;
			case 104:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] CMD_DISPLAY_CLEAR_HOME", command);
				// Clears the cache and redraws through displayTextLine.
				return this.clearDisplay(timeout);
			case 220:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] PRINTER", command);

				// Byte 2 picks a settings group and byte 3 the option inside it. Each printer call
				// returns an object whose getArray is the reply.
				if (command.length < 5)
					return INVALID_OVERALL_COMMAND_LENGTH;

				STSAPDUPrintTextCommand stsApdu;

				// Unknown settings values fall through to the next settings
				// group and finally to printing the text.
				switch (command[2]) {
				case 0:
					return this.printer.getStatus().getArray();
				case 1:
					switch (command[3]) {
					case 0:
						return this.printer.setDefaultJustificationLeft()
								.getArray();
					case 1:
						return this.printer.setDefaultJustificationRight()
								.getArray();
					case 2:
						return this.printer.setDefaultJustificationCentre()
								.getArray();
					default:
						break;
					}
				case 2:
					switch (command[3]) {
					case 0:
						return this.printer.setDefaultFontStandard().getArray();
					case 1:
						return this.printer.setDefaultFontDoubleWidth()
								.getArray();
					case 2:
						return this.printer.setDefaultFontDoubleHeight()
								.getArray();
					case 3:
						return this.printer.setDefaultFontDoubleSize()
								.getArray();
					case 4:
						return this.printer.setDefaultFontQuadrupleSize()
								.getArray();
					case 5:
						return this.printer.setDefaultFont48Column().getArray();
					case 6:
						return this.printer.setDefaultFont42Column().getArray();
					default:
						break;
					}
				case 3:
					switch (command[3]) {
					case 0:
						return this.printer.setDefaultFormatNormal().getArray();
					case 1:
						return this.printer.setDefaultFormatBold().getArray();
					default:
						break;
					}
				case 16:
					stsApdu = new STSAPDUPrintTextCommand(command);
					return this.printer
							.printText(stsApdu.getPrintTextModel()).getArray();
				case 32:
					switch (command[3]) {
					// 0xFF ejects the paper; any other value of byte 3 is passed to feedPaper.
					case (byte) 0xFF:
						return this.printer.ejectPaper().getArray();
					default:
						return this.printer.feedPaper(command[3]).getArray();
					}
				default:
					return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
				}
			case 301:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] PLAIN TEXT PIN", command);
				// Both PIN codes share checkPin; the flag picks the enciphered path, which also
				// reads the exponent and modulus from the command.
				return checkPin(command, timeout, false);
			case 302:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] ENCIPHERED TEXT PIN", command);
				return checkPin(command, timeout, true);
			case 305:
				debugBytes("\n[" + this.getVersion()
						+ "-protocolLayer] APPLICATION SELECTION", command);
				// The menu options come from the comma-separated list in the command; see
				// getAIDList.
				return this.applicationSelection(command, timeout);
			default:
				break;
			}
		} catch (Exception e) {
			// Any exception inside a handler that it did not catch itself ends here and is
			// returned as an error response instead of being thrown.
			debugTime("["
					+ this.getVersion()
					+ "-protocolLayer] Exception:"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
		// Reached by codes that have no case in the switch.
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
	}

	/**
	 * Reads a key press off the pin pad.
	 * 
	 * @param timeout
	 *            the time in milli seconds to wait for a key press.
	 * @return byte array containing a key press.
	 */
	private byte[] readKeyPad(int timeout) {

		// Sends the key-press enable, then reads the port every 200 ms until a DFA205 event sets
		// lastKeyPress, the timeout runs out or the transport layer is interrupted. A key comes
		// back as key, 90 00; a timeout gives SERIAL_PORT_NOT_RESPONDING and an interrupt gives
		// COMMAND_WAS_CANCELLED.
		byte[] resp;
		try {
			debugTime("[" + this.getVersion()
					+ "-readKeyPad] Entered with timeout:" + timeout + "\n");
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			command.write(READ_KEYPRESS_ENABLE);
			
			// Drains waiting events before lastKeyPress is reset, so a key pressed before this
			// call is cleared and not returned.
			this.sendMessage(NO_DATA, timeout, true);

			this.lastKeyPress = (byte) 0;

			log.debug("Verifone Command", "READ KEY PAD");
			// The reply to the enable is ignored; only the key events that follow count.
			this.transportLayer(this.addNAD(NAD_PINPAD,
					SOLICITED_PCB, command.toByteArray()), this.generalTimeout);
			long timeNow = System.currentTimeMillis();
			long timeUp = timeNow + timeout;
			while ((System.currentTimeMillis() < timeUp)
					&& this.lastKeyPress == (byte) 0
					&& !this.interruptTransportLayer) {
				// Send a null command to trigger checking of the buffer.
				this.sendMessage(NO_DATA, timeout, true);
				// A key byte of 0 cannot be reported, because 0 is how this loop means no key yet.
				if (this.lastKeyPress != (byte) 0) {

					resp = new byte[] { this.lastKeyPress, (byte) 0x90, 0x00 };

					debugBytes("[" + this.getVersion()
							+ "-readKeyPad] Return :", resp, false);
					return resp;
				} else {
					try {
						Thread.sleep(200);
					} catch (Exception e) {
					}
				}
			}
			if (this.interruptTransportLayer) {
				debugTime("[" + this.getVersion()
						+ "-readKeyPad] Return Command Cancelled\n");
				return COMMAND_WAS_CANCELLED;
			} else {
				debugTime("[" + this.getVersion()
						+ "-readKeyPad] Return Serial port not responding\n");
				return SERIAL_PORT_NOT_RESPONDING;
			}
		} catch (Exception e) {
			debugTime("[" + this.getVersion() + "-readKeyPad] Exception:"
					+ e.getMessage() + "\n");

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Insertion poll. It re-arms card events every sendAfterPolls polls while no card is in, sends
	 * an online check every sendAfterPolls polls while a card is in, and otherwise just reads
	 * pending events. The reply depends only on the card flags those events set: jammed if both
	 * readers have a card, in if one does, out if none.
	 */
	private synchronized byte[] getInsertionStatus(int timeout) {
		byte[] response = RESP_OK;

		try {
			debugTime("["
					+ this.getVersion()
					+ "-getInsertionStatus] Entered lastSetUpCardStatusMsgCounter:"
					+ this.lastSetUpCardStatusMsgCounter
					+ " lastOnLineStatusCounter :"
					+ this.lastOnLineStatusCounter + " sendAfterPolls:"
					+ this.sendAfterPolls + " \n");

			// If allowMsrWhileCardIn == TRUE -> we need to recheck if we
			// haven't for sendAfterPolls
			// in case we have stopped getting mags
			if ((this.lastSetUpCardStatusMsgCounter >= this.sendAfterPolls)) {
				debugTime("["
						+ this.getVersion()
						+ "=getInsertionStatus] Have not set up solicited insertion events for "
						+ this.sendAfterPolls
						+ " polls - do it next time just to be careful\n");
				// Re-arming is skipped while track reading is allowed with a powered card, so
				// CARD_STATUS is not sent during a card session.
				if (!this.allowMsrWhileCardIn || !this.cardPoweredOn) {
					this.isSettingUpCardStatus = true;
				}
				this.lastSetUpCardStatusMsgCounter = 0;
			}

			// With track reading allowed and a powered card, the card-in counter is kept at 0, so
			// no online check is sent during the session.
			if (this.pinpadCardIsIn || this.swipeparkCardIsIn) {
				this.lastOnLineStatusCounter++;
				if (this.allowMsrWhileCardIn && this.cardPoweredOn) {
					this.lastOnLineStatusCounter = 0;
				}
			} else {
				this.lastSetUpCardStatusMsgCounter++;
			}

			if (this.lastOnLineStatusCounter >= this.sendAfterPolls) {
				this.lastOnLineStatusCounter = 0;
				debugTime("["
						+ this.getVersion()
						+ "-getInsertionStatus] Sending GetTAGTVR just to check reader is online\n");
				log.debug("Verifone Command", "GET_TAG_95_TVR");
				response = this.transportLayer(this.addNAD(NAD_PINPAD,
						SOLICITED_PCB, GET_TAG_95_TVR), timeout);
				debugBytes("["
						+ this.getVersion()
						+ "-getInsertionStatus] result of online check", response,
						true);
				if (response != null && response.length == 2
						&& response[0] == SERIAL_PORT_NOT_RESPONDING[0]
						&& response[1] == SERIAL_PORT_NOT_RESPONDING[1]) {
					// A dead reader sets sendAfterPolls to 0, so the next poll re-arms and checks
					// again at once.
					this.sendAfterPolls = 0;
					return SERIAL_PORT_NOT_RESPONDING;
				}
			}

			if (this.isSettingUpCardStatus) {
				debugTime("["
						+ this.getVersion()
						+ "-getInsertionStatus] Sending CARD_STATUS to set up unsolicited events\n");
				log.debug("Verifone Command", "CARD_STATUS");
				// Track 2 events that arrive during the arming exchange are not stored; the flag
				// is cleared in finally.
				this.suppressNextCardStatusMagstripe = true;
				response = this.transportLayer(this.addNAD(NAD_PINPAD,
						SOLICITED_PCB, CARD_STATUS), timeout);
				
				debugBytes("["
						+ this.getVersion()
						+ "-getInsertionStatus] Genuine transport Layer Response:",
						response, true);
				if (response != null && response.length == 2
						&& response[0] == SERIAL_PORT_NOT_RESPONDING[0]
						&& response[1] == SERIAL_PORT_NOT_RESPONDING[1]) {
					debugTime("["
							+ this.getVersion()
							+ "-getInsertionStatus] NOT RESPONDING \n");
					this.sendAfterPolls = 0;
					return SERIAL_PORT_NOT_RESPONDING;
				}

				// A successful arming puts the normal poll interval back and stops re-arming until
				// the counter expires again.
				this.sendAfterPolls = POLL_AFTER;
				this.isSettingUpCardStatus = false;
			} else {
				// Check the serial port for any unsolicited events before
				// responding
				debugTime("["
						+ this.getVersion()
						+ "-getInsertionStatus] Checking Serial buffer for unsolicited events\n");

				// A read-only pass; unsolicited tags it handles update the card flags that the
				// code below reads.
				this.sendMessage(NO_DATA, timeout, true);
			}

			if (this.pinpadCardIsIn && this.swipeparkCardIsIn) {
				debugTime("["
						+ this.getVersion()
						+ "-getInsertionStatus] card in both pinpad and swipepard -  return JAMMED\n");
				// A jam also discards any stored swipe, so it is not read later.
				this.clearMagStripeBuffer();
				return this.CARD_JAMMED;
			} else if (this.pinpadCardIsIn || this.swipeparkCardIsIn) {
				debugTime("["
						+ this.getVersion()
						+ "-getInsertionStatus] return CARD_IN pin pad or swipepark\n");
				return this.CARD_IN;
			} else {
				debugTime("["
						+ this.getVersion()
						+ "-getInsertionStatus] return CARD_OUT pin pad or swipepark\n");
				return this.CARD_OUT;
			}
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ "-getInsertionStatus] Exception:"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}

		finally {
			// Runs on every exit, including the not-responding returns and exceptions, so the
			// suppression never outlives the poll.
			this.suppressNextCardStatusMagstripe = false;
		}
	}

	/**
	 * No device traffic: returns the ATR stored from the last tag 63 event, and the
	 * not-fully-inserted status when neither reader, or both, report a card.
	 */
	private synchronized byte[] getAnswerToReset() {
		debugTime("[" + this.getVersion()
				+ " getAnswerToReset] Entered function\n");

		if (this.pinpadCardIsIn && this.swipeparkCardIsIn) {
			debugTime("["
					+ this.getVersion()
					+ " getAnswerToReset] card is both swipepark and pin pad -return CARD_NOT_FULLY_INSERTED_IN_READER\n");
			return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
		} else if (!this.pinpadCardIsIn && !this.swipeparkCardIsIn) {
			debugTime("["
					+ this.getVersion()
					+ " getAnswerToReset] Card not in either pinpad or swipepark\n");
			return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
		}

		return this.dioneAtr;
		
	}

	/**
	 * Replaces one cached line (1 to 4) and resends all four, separated by NEWLINE. The length
	 * byte is the sum of the four line lengths plus the three separators; lines "AB", "", "" and
	 * "C" give 2+0+0+1+3 = 6. A 90 00 reply becomes RESP_OK and anything else is returned as it
	 * is.
	 */
	private byte[] displayTextLine(int line, String str, int timeout) {
		debugTime("[" + this.getVersion() + "-displayTextLine] line:" + line
				+ " String:" + str + " timeout:" + timeout + "\n");

		try {
			if (line > 4)
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			else if (line == 0)
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			else
				this.displayedText[line - 1] = str;

			/* ALWAYS HAVE 4 LINES FOR DIONE */

			int commandLength = this.displayedText[0].length()
					+ this.displayedText[1].length()
					+ this.displayedText[2].length()
					+ this.displayedText[3].length() + 3;
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			command.write(DISPLAY);
			command.write((byte) commandLength);

			// ALWAYS HAVE 4 LINES FOR DIONE
			command.write(this.displayedText[0].getBytes());
			command.write(NEWLINE);

			command.write(this.displayedText[1].getBytes());
			command.write(NEWLINE);

			command.write(this.displayedText[2].getBytes());
			command.write(NEWLINE);

			command.write(this.displayedText[3].getBytes());
			log.debug("Verifone Command", "DISPLAY TEXT");
			byte[] response = this.transportLayer(this.addNAD(NAD_PINPAD,
					SOLICITED_PCB, command.toByteArray()), timeout);

			if ((response[response.length - 2] == (byte) 0x90)
					&& response[response.length - 1] == 0x00)
				return RESP_OK;
			else
				return response;
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ " displayTextLine] Exception:"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	private byte[] clearDisplay(int timeout) {
		debugTime("[" + this.getVersion()
				+ " clearDisplay] Clearing Display\n");

		this.displayedText[0] = " ";
		this.displayedText[1] = "";
		this.displayedText[2] = "";
		this.displayedText[3] = "";
		return this.displayTextLine(1, "", timeout);
	}

	/**
	 * Mode 1 is the only mode getBackgroundTracks serves.
	 */
	public int getReadMode() {
		return 1;
	}

	/**
	 * Returns track 2 only. When insertion polling is off it first fetches fresh background data;
	 * it then returns a copy of msr if that has at least 11 bytes and ends in 90 00, or RESP_OK
	 * otherwise. msr is cleared afterwards so each swipe is returned once.
	 */
	public byte[] getTrack(int trackNo) {
		try {
			debugTime("[" + this.getVersion()
					+ " getTrack] Entered function with:" + trackNo + "\n");

			if (!this.state)
				return SERIAL_PORT_GENERAL_ERROR;

			// Only track 2 is supported
			if (trackNo != 2)
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

			debugTime("[" + this.getVersion()
					+ " getTrack]:while true;\n");
			if (!this.cardInsertionStatusPolling.isEnabled()) {
				
				debugTime("["
						+ this.getVersion()
						+ " getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
				
				this.getBackgroundTracks(true);
			}

			response = RESP_OK;

			if ((this.msr != null) && (this.msr.length >= 11)) {
				if ((this.msr[this.msr.length - 2] == (byte) 0x90)
						&& (this.msr[this.msr.length - 1] == (byte) 0x00)) {
					response = new byte[this.msr.length];
					System.arraycopy(this.msr, 0, response, 0,
							response.length);
				}
			}

			this.msr = null;
			debugTime("["
					+ this.getVersion()
					+ " getTrack] returns:"
					+ STSPacking.fromPackedByte(response, 0,
							response.length) + "\n");
			return response;
		} catch (Exception e) {
			debugTime("[" + this.getVersion() + " getTrack] Exception:"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Reads background track data with READ_BACKGROUND_MSR and returns the raw reply. A reply
	 * ending in 8E 0C causes one enable and one more read. A 9000 reply longer than 11 bytes is
	 * kept in msr; other 9000 replies clear it. A failed read counts down msrCount and msr is
	 * dropped once it goes below zero. msrCount starts at 0, so a failure before any success drops
	 * it at once.
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
		debugTime("["
				+ this.getVersion()
				+ " getBackgroundTracks] entered function with "
				+ clearBuffer
				+ "\n");

		try {
			if (clearBuffer == true)
				this.msr = null;

			if (!this.state)
				return SERIAL_PORT_GENERAL_ERROR;

			if (this.getReadMode() == 1) {
				debugTime("["
						+ this.getVersion()
						+ " getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
				response = this.exchangeAPDU(this.READ_BACKGROUND_MSR,
						this.globalTimeout);

				debugTime("["
						+ this.getVersion()
						+ " getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"
						+ STSPacking.fromPackedByteSpaced(response, 0,
								response.length) + "\n");

				if ((response != null) && (response.length > 1)) {
					if ((response[response.length - 2] == (byte) 0x8E)
							&& (response[response.length - 1] == (byte) 0x0C)) {
						this.exchangeAPDU(this.ENABLE_BACKGROUND_MSR,
								this.globalTimeout);
						debugTime("["
								+ this.getVersion()
								+ " getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
						response = this.exchangeAPDU(this.READ_BACKGROUND_MSR,
								this.globalTimeout);
						debugTime("["
								+ this.getVersion()
								+ " getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:"
								+ STSPacking.fromPackedByteSpaced(response, 0,
										response.length) + "\n");
					}
				}

				if ((response != null) && (response.length > 1)) {
					if ((response[response.length - 2] == (byte) 0x90)
							&& (response[response.length - 1] == (byte) 0x00)) {
						// Each successful read restarts the tolerance, so msr survives up to 140
						// more failed reads.
						this.msrCount = MAXMSRCOUNT;

						if (response.length > 11) {
							debugTime("["
									+ this.getVersion()
									+ " getBackgroundTracks] Track2 length > 11 Storing track2 data\n");
							this.msr = response;
						} else {
							debugTime("["
									+ this.getVersion()
									+ " getBackgroundTracks] Track2 length  < s11  Storing NULL\n");
							this.msr = null;
						}
					} else {
						debugTime("["
								+ this.getVersion()
								+ " getBackgroundTracks] decrementing msrcount :"
								+ this.msrCount
								+ " until 0 before clearing mag buffer\n");
						this.msrCount--;

						if (this.msrCount < 0) {
							this.msrCount = MAXMSRCOUNT;
							debugTime("["
									+ this.getVersion()
									+ " getBackgroundTracks] Reached maximum count storing NULL\n");
							this.msr = null;
						}
					}
				}

				return response;

			} else
				return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ " getBackgroundTracks] Exception:"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Returns the track 2 data stored from the reader's unsolicited events and
	 * clears the stored data.
	 * 
	 * @return byte array containing valid magnetic stripe data in format 90 00
	 */
	private byte[] readBackgroundTracks() {
		try {

			byte[] temp = new byte[this.dioneTrack2.length];

			System.arraycopy(this.dioneTrack2, 0, temp, 0, temp.length);

			this.clearMagStripeBuffer();
			debugTime("["
					+ this.getVersion()
					+ " readBackgroundTracks returns:"
					+ STSPacking.fromPackedByteSpaced(temp, 0, temp.length)
					+ "\n");
			return temp;
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ " readBackgroundTracks] Exception:"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Puts back the status that readBackgroundTracks returns when no swipe is stored.
	 */
	private void clearMagStripeBuffer() {
		this.dioneTrack2 = this.noTrack2Available;
	}

	/**
	 * Call this function to check the PIN Pad.
	 * 
	 * @param command
	 * @param timeout
	 *            the time in milli seconds that the PIN Pad will show the PIN
	 *            screen for.
	 * @param enciphered
	 *            whether this is part of a enciphered PIN check or not.
	 * @return the PIN verification result
	 */
	private byte[] checkPin(byte[] command, int timeout, boolean enciphered) {
		int pinTriesLeft = 3;

		debugTime("[" + this.getVersion() + "-checkPin] with timeout:" + timeout
				+ " enciphered:" + enciphered + "\n");

		try {
			byte sentToDevice;

			// A card in the swipe park sends the request to that node address; otherwise it goes
			// to the pin pad.
			if (this.swipeparkCardIsIn)
				sentToDevice = NAD_SWIPEPARK;
			else
				sentToDevice = NAD_PINPAD;

			/*
			 * Use Application Label [DF27] in EMV pin check Use Amount [9F02]
			 * Use Currency [5F2A] Use transaction type [9C] Use pin check count
			 * [DF30] Use currency Current [5F36]
			 */
			STSEMVTerminal et = (STSEMVTerminal) this.terminal;
			byte[] amount = STSEMVRegistry.getBerTlv(et.terminalData, "9F02")
					.getValue();
			byte[] currency = STSEMVRegistry.getBerTlv(et.terminalData, "5F2A")
					.getValue();
			byte[] appName = STSEMVRegistry.getBerTlv(et.terminalData, "DF27")
					.getValue();
			byte[] tranType = STSEMVRegistry.getBerTlv(et.terminalData, "9C")
					.getValue();

			byte[] currencyExp = null;
			
			// When 5F36 cannot be read the currency exponent defaults to 2.
			try {
				currencyExp = STSEMVRegistry.getBerTlv(et.terminalData, "5F36").getValue();
			} catch (Exception e) {
				/* Default value */
				currencyExp = new byte[1];
				currencyExp[0] = 2;
			}

			// DF30 is used only when its value is exactly one byte. That value replaces the
			// default of 3 tries and is sent as 9F17; a value of 0 ends the call with
			// PIN_TRY_LIMIT_EXCEEDED before the PIN screen is shown.
			try {
				STSBerTlv pinTriesLeftTag = (STSBerTlv) et.getTerminalData()
						.get("DF30");

				if (pinTriesLeftTag != null) {
					byte[] resPinTries = pinTriesLeftTag.getValue();

					if (resPinTries.length == 1) {
						pinTriesLeft = ((resPinTries[0]) & 0xff);

						debugTime("["
								+ this.getVersion()
								+ "-checkPin] Pin tries remaining:"
								+ pinTriesLeft + "\n");

						/*
						 * Dione maintains last pin tries left, so if 0 we've
						 * used them all
						 */
						if (pinTriesLeft == 0) {
							debugTime("["
									+ this.getVersion()
									+ "-checkPin] Return PIN_TRY_LIMIT_EXCEEDED\n");
							return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
						}
					}
				}
			} catch (Exception e) {
				debugTime("["
						+ this.getVersion()
						+ "-checkPin] Exception getting PIN Tries:"
						+ e.getMessage() + "\n");
			}

			// Only 1 byte of data is expected ...
			byte[] ptc = { (byte) pinTriesLeft };

			/* Must have application label */
			if (appName == null || appName.length == 0) {
				// A missing or empty label is replaced by 16 spaces, so tag 50 is always sent with
				// a value.
				appName = new byte[16];
				for (int i = 0; i < 16; i++)
					appName[i] = (byte) 0x20;
			}

			int PEPKE_LENGTH = 1;

			// 1. BUILD COMMAND
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			// The header depends on the mode; the length byte and E0 template follow it.
			if (enciphered)
				bos.write(ENCIPHERED_PIN);
			else
				bos.write(PLAINTEXT_PIN);

			/* Create values for Data Block */
			int dataLength = 0;

			// Each TLV uses a one-byte length from concatTLV; dataLength is their total size and
			// sets the template length bytes below.
			byte[] tag50ApplicationLabelTLV = concatTLV(
					TAG_50_APPLICATION_LABEL, appName);

			byte[] tag5F2ACurrencyTLV = concatTLV(TAG_5F2A_CURRENCY, currency);

			byte[] tag9F02AmountTLV = concatTLV(TAG_9F02_AMOUNT, amount);

			byte[] tag9CTransactionTypeTLV = concatTLV(TAG_9C_TRANSACTION_TYPE,
					tranType);

			byte[] tag9F17PINTRYCNTTLV = concatTLV(TAG_9F17, ptc);

			byte[] tag5F36TCURR = concatTLV(TAG_5F36_TCURR, currencyExp);

			dataLength = tag50ApplicationLabelTLV.length
					+ tag5F2ACurrencyTLV.length + tag9F02AmountTLV.length
					+ tag9CTransactionTypeTLV.length
					+ tag9F17PINTRYCNTTLV.length + tag5F36TCURR.length;

			byte[] exponentTLV = null, modulusTLV = null;

			if (enciphered) {
				debugTime("[" + this.getVersion()
						+ "-checkPin] ENCIPHERED\n");
				/* Exponent */
				byte[] pepke = null;

				// Byte 7 is the exponent, with 0xFF meaning 65537, and the modulus runs from byte
				// 8 to the second-to-last byte. Example: a 137-byte command gives a 128-byte
				// modulus. Both are sent with putData before the PIN command, and their replies
				// are not checked.
				if (command[7] == (byte) 0xFF) {
					pepke = TWO_SIXTEEN_PLUS_ONE_EXP;
					debugTime("["
							+ this.getVersion()
							+ "-checkPin] EXPONENT is 2^16+1\n");
				} else {
					pepke = new byte[1];
					pepke[0] = command[7];
					debugTime("[" + this.getVersion()
							+ "-checkPin] Exponent is NOT 2^16+1 is :"
							+ pepke[0] + "\n");
				}

				/* Get MODULUS - copy from command */

				byte[] modulus = new byte[command.length - 9];
				System.arraycopy(command, 8, modulus, 0, modulus.length);

				debugBytes("[" + this.getVersion()
						+ "-CheckPIN]MODULUS:DF0E tag->", modulus);
				debugBytes("[" + this.getVersion()
						+ "-EXPONENT:9F2E pepke tag->", pepke);
				

				this.putData(TAG_DF0E_MODULUS, modulus);
				this.putData(TAG_9F2E_EXPONENT, pepke);
				this.putData(TAG_9F47_EXPONENT, pepke);
			} else {

				debugTime("["
						+ this.getVersion() + "-checkPin] NOT ENCIPHERED\n");
			}

			/* Create total length - 2 or 3 Bytes */
			if (dataLength > 127) // leave room for E0 tag plus length byte
			{
				// Above 127 the E0 length needs the 81 long form, so the outer length counts E0,
				// 81 and the length byte. Example: 130 data bytes give 133, E0, 81, 82. Otherwise
				// it is data + 2, E0, length.
				bos.write((byte) (dataLength + 3));
				bos.write((byte) 0xE0);
				bos.write((byte) 0x81);
			} else {
				bos.write((byte) (dataLength + 2));
				bos.write((byte) 0xE0);
			}

			// Add Length
			bos.write((byte) (dataLength));

			/* Send Each piece */
			bos.write(tag50ApplicationLabelTLV);
			bos.write(tag5F2ACurrencyTLV);
			bos.write(tag9F02AmountTLV);
			bos.write(tag9CTransactionTypeTLV);
			bos.write(tag9F17PINTRYCNTTLV);
			bos.write(tag5F36TCURR);

			// Stops transportLayer from resending while the PIN screen is up; it is cleared right
			// after the exchange, and also in the catch.
			this.doingPin = true; // Set flag to signal that we are in a
									// Critical trade.
			log.debug("Verifone Command", "PIN VERIFICATION");
			byte[] pinResponse = this.transportLayer(this.addNAD(sentToDevice,
					SOLICITED_PCB, bos.toByteArray()), timeout);
			this.doingPin = false;
			
			boolean wasPinEntryInterrupted = false;

			// These are identity comparisons, so only the shared constant arrays that
			// transportLayer returns for a dead or failed exchange match.
			if (pinResponse == SERIAL_PORT_NOT_RESPONDING
					|| pinResponse == SERIAL_PORT_GENERAL_ERROR) {

				// The flag has to be read here, because the cancel sent next goes through
				// transportLayer, which clears it.
				if (this.interruptTransportLayer)
					wasPinEntryInterrupted = true;

				debugTime("["
						+ this.getVersion()
						+ "-checkPin] SERIAL_PORT_NOT_RESPONDING -  sending cancel command\n");
				log.debug("Verifone Command", "CANCEL_PIN");
				// The cancel takes the PIN screen down; the read-only pass after it drains
				// whatever the device sends back so the next command does not read it.
				byte[] pinCancelResponse = this.transportLayer(this.addNAD(
						sentToDevice, SOLICITED_PCB, CANCEL_PIN),
						this.generalTimeout);

				// This is to clean up any PIN Pad Notifications on the Port
				debugTime("["
						+ this.getVersion()
						+ "-CheckPin] **** SPECIAL PROCESSING FOR PIN CANCEL ****\n");
				this
						.sendMessage(NO_DATA, this.generalTimeout,
								false);

				debugTime("["
						+ this.getVersion()
						+ "-CheckPin] **** END SPECIAL PROCESSING FOR PIN CANCEL ****\n");

				// If the cancel also goes unanswered the pad is treated as failed; otherwise the
				// terminal's pin-cancel setting picks the result: 1 cancelled, 2 skipped, anything
				// else cancelled-by-interrupt or PIN timeout.
				if (pinCancelResponse == SERIAL_PORT_NOT_RESPONDING) {
					debugTime("["
							+ this.getVersion()
							+ "-checkPin] Serial port is not responding to cancel command - pin pad failutre\n");
					return STSPinVerification.PIN_PAD_FAILURE;
				} else {
					int ix = this.terminal.pinVerification.getPinCancelControl();

					debugTime("[" + this.getVersion()
							+ " checkPIN] PinCancelControl:" + ix + "\n");

					if (ix == 1) {
						debugTime("[" + this.getVersion()
								+ " checkPIN] return PIN TRANSACTION CANCELLED\n");
						return STSPinVerification.PIN_TRANSACTION_CANCELLED;
					} else if (ix == 2) {
						debugTime("[" + this.getVersion()
								+ " checkPIN] return PIN SKIPPED\n");
						return STSPinVerification.PIN_SKIPPED;
					} else {
						// If we interrupted while the PIN pad is active, return
						// the following error.
						if (wasPinEntryInterrupted)
							return COMMAND_WAS_CANCELLED;
						else {
							debugTime("[" + this.getVersion()
									+ " checkPIN] return PIN TIMEOUT\n");
							return STSPinVerification.PIN_TIME_OUT;
						}
					}
				}
			} else {
				debugBytes("[" + this.getVersion()
						+ "-checkPin] PIN RESPONSE:", pinResponse);

				// A valid reply is at least three bytes ending in 90 00, with the result code in
				// byte 0.
				if ((pinResponse.length >= 3)
						&& (pinResponse[pinResponse.length - 2] == (byte) 0x90)
						&& (pinResponse[pinResponse.length - 1] == (byte) 0x00)) {
					switch (pinResponse[0]) {
					case 1:
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] PIN_TRY_LIMIT_EXCEEDED \n");

						return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED;
					case 2:
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] PIN OK \n");
						return STSPinVerification.PIN_OK;
					case 3:
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] GET CHALLENGE ERROR\n");
						return STSPinVerification.PIN_PAD_FAILURE;
					case 4:
						debugTime("["
								+ this.getVersion() + "-checkPin] BYPASSED\n");
						return STSPinVerification.PIN_SKIPPED;
					case 5: {
						/*
						 * Two bytes returned with this one
						 */
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] INVALID CARD\n");
						// Codes 5 and 6 return bytes 1 and 2 of the reply unchanged as the status.
						byte[] lastTwoBytes05 = new byte[2];
						lastTwoBytes05[0] = pinResponse[1];
						lastTwoBytes05[1] = pinResponse[2];
						debugBytes("["
								+ this.getVersion()
								+ "-checkPIN] INVALID CARD:", lastTwoBytes05);
						return lastTwoBytes05;
					}
					case 6: {
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] Incorrect PIN entered\n");
						byte[] lastTwoBytes = new byte[2];
						lastTwoBytes[0] = pinResponse[1];
						lastTwoBytes[1] = pinResponse[2];
						debugBytes("["
								+ this.getVersion()
								+ "-checkPIN] Incorrect PIN returning:",
								lastTwoBytes);
						return lastTwoBytes;
					}
					case 7:
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] USER Cancelled \n");
						return STSPinVerification.PIN_TRANSACTION_CANCELLED;

					case 8:
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] USER Cancelled \n");
						return STSPinVerification.PIN_TRANSACTION_CANCELLED;
					default:
						debugTime("["
								+ this.getVersion()
								+ "-checkPin] Error - Dione returned :"
								+ (pinResponse[0] & 0xff) + "\n");
						return STSPinVerification.PIN_PAD_FAILURE;
					}
				} else {
					debugTime("["
							+ this.getVersion()
							+ "-checkPin] Unknown PIN Response - return PIN_PAD_FAILURE\n");
					return STSPinVerification.PIN_PAD_FAILURE;
				}
			}
		} catch (Exception e) {
			// The flag has to be cleared here too, or later transportLayer calls would stop
			// resending.
			this.doingPin = false; // We came out exceptionally so change the
									// state.
			debugTime("[" + this.getVersion()
					+ "-checkPin] Exception :" + e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return STSPinVerification.PIN_PAD_FAILURE;
		}
	}

	/**
	 * Sends PUT_DATA, tag, one-byte length and value to the pin pad with globalTimeout and returns
	 * the raw reply; an exception comes back as an error response.
	 */
	private byte[] putData(byte[] tag, byte[] value) {
		byte[] response;

		try {
			ByteArrayOutputStream command = new ByteArrayOutputStream();
			command.write(PUT_DATA);
			command.write(concatTLV(tag, value));
			debugBytes("[" + this.getVersion()
					+ "-putData] Command:", command.toByteArray(), false);
			response = this.transportLayer(this.addNAD(NAD_PINPAD,
					SOLICITED_PCB, command.toByteArray()), this.globalTimeout);
			debugBytes("[" + this.getVersion()
					+ "-putData] response:", response, false);
			return response;
		} catch (Exception e) {
			debugTime("[" + this.getVersion() + "-putValue] Exception :"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Joins tag, a one-byte length and the value. Example: tag 9F02 with a 6-byte amount gives 9F
	 * 02 06 followed by the 6 bytes, 9 bytes in all.
	 */
	private static byte[] concatTLV(byte[] tag, byte[] value) {
		byte[] tagLength = new byte[1];
		tagLength[0] = (byte) value.length;

		int conCatLength = tag.length + value.length + tagLength.length;
		byte[] conCat = new byte[conCatLength];

		System.arraycopy(tag, 0, conCat, 0, tag.length);

		System.arraycopy(tagLength, 0, conCat, tag.length, tagLength.length);
		System.arraycopy(value, 0, conCat, tag.length + tagLength.length,
				value.length);

		return (conCat);
	}

	/**
	 * Shows the options listed in the command as a choice menu on the pin pad and turns the reply
	 * into a 0-based option index; see appSelResponseProcessing. Commands under 19 bytes, or with
	 * more than 8 options, are refused with INVALID_INSTRUCTION.
	 */
	private byte[] applicationSelection(byte[] command, int timeout) {
		try {
			debugTime("[" + this.getVersion()
					+ "-applicationSelection] Entered with timeout:" + timeout
					+ "\n");

			// Looking for a valid AID list, which is a minimum of 19 bytes
			// If this is not present get out.
			if (command.length < 19) {
				return INVALID_INSTRUCTION;
			}

			// getAIDList returns null on an exception, and size() then throws into the catch
			// below.
			Vector aidList = this.getAIDList(command);

			/* No more than 8 apps possible */
			if (aidList.size() > 8) {
				return INVALID_INSTRUCTION;
			}

			ByteArrayOutputStream request = new ByteArrayOutputStream();

			byte[] optionData = this.getOptionData(aidList);

			request.write(REQUEST_CHOICE);
			// write(int) keeps only the low 8 bits, so the option data has to fit in one length
			// byte.
			request.write(optionData.length);
			request.write(optionData);

			// Stops transportLayer from resending while the menu is showing; it is cleared again
			// on both exits.
			this.doingApplicationSel = true;

			log.debug("Verifone Command", "APPLICATION SELECTION");
			// Send the option list and return whatever we got back
			byte[] selectionResponse = this.transportLayer(this.addNAD(
					NAD_PINPAD, SOLICITED_PCB, request.toByteArray()), timeout);

			this.doingApplicationSel = false;

			return this.appSelResponseProcessing(selectionResponse);

		} catch (Exception e) {
			this.doingApplicationSel = false;
			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}

	}

	/**
	 * Splits the command from byte 19 on into items at each comma, where a backslash right before
	 * a comma makes that comma part of the text. Example: A\,B,C gives "A,B" and "C". A trailing
	 * comma adds no empty item, and two commas in a row add an empty one.
	 */
	private Vector getAIDList(byte[] command) {
		try {
			debugBytes("[" + this.getVersion()
					+ "-getAIDList] Entered with ", command);

			Vector result = new Vector();

			int startPos = 19;
			int searchPos = startPos;

			while (startPos < command.length) {
				// Find the first ',' with the exception of "\," as this is
				// allowed in a option text for an AID (i.e fun\, like a duck)
				int endPos = this.indexOf(command, searchPos, ',');

				// No further comma: the item runs to the end of the command.
				if (endPos == -1)
					// Take the remainder of the command string.
					endPos = command.length;

				// Does the string finish with escape character -if so move over
				// and repeat search
				if ((endPos < command.length) && (endPos > 0)
						&& (command[endPos - 1] == (byte) '\\')) {
					// recheck for escaped comma
					searchPos = endPos + 1;
					continue;
				}

				// We have a valid option string now ....
				ByteArrayOutputStream item = new ByteArrayOutputStream();
				int ix = 0;

				for (int iy = startPos; iy < endPos; iy++) {
					// If the char is escape and the next char is a comma dont
					// take it on -I have checked validity already
					if ((iy + 1 < endPos) && (command[iy] == (byte) '\\')
							&& (command[iy + 1] == ',')) {
						continue; // skip \,
					}

					item.write(command[iy]);
					ix++;
				}

				// Ok, Add to the Vector List
				result.addElement(item);

				// Set up for the next option id search
				startPos = endPos + 1;
				searchPos = startPos;
			}

			return result;
		} catch (Exception e) {
			debugTime("" + this.getVersion() + "-getAidList] Exception:"
					+ e.getMessage() + "\n");

			if (isDebugOn())
				e.printStackTrace();

			return null;
		}
	}

	/**
	 * Linear search from pos; -1 when the byte does not occur. Bytes are compared with the char,
	 * so it suits ASCII separators.
	 */
	private int indexOf(byte[] data, int pos, char val) {
		try {
			for (int ix = pos; ix < data.length; ix++) {
				if (data[ix] == val)
					return ix;
			}

			return -1;
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();

			return -1;
		}
	}

	/**
	 * For each item it writes OPTION_ID_TAG, a 1-based index, OPTION_TEXT_TAG, a one-byte text
	 * length and the text. Example: items "CREDIT" and "DEBIT" give indexes 1 and 2 with lengths 6
	 * and 5.
	 */
	private byte[] getOptionData(Vector aidList) throws IOException {
		try {
			ByteArrayOutputStream request = new ByteArrayOutputStream();

			byte[] itemText;
			int itemIndex = 1;

			Enumeration e = aidList.elements();

			while (e.hasMoreElements()) {
				itemText = ((ByteArrayOutputStream) e.nextElement())
						.toByteArray();

				request.write(OPTION_ID_TAG);
				request.write(itemIndex++);

				request.write(OPTION_TEXT_TAG);
				request.write(itemText.length);
				request.write(itemText);
			}

			return request.toByteArray();
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Turns the menu reply into the caller's result. A not-responding reply (by identity) sends
	 * CANCEL_REQUST_CHOICE and answers TIMEOUT_HAS_EXPIRED. Under 2 bytes is a general error, a
	 * bare 9000 means cancelled, and other 2-byte replies are returned as they are. A 7-byte DF A2
	 * reply holds the 1-based choice in byte 4; anything else is a general error.
	 */
	private byte[] appSelResponseProcessing(byte[] response) {
		try {
			debugBytes("[" + this.getVersion()
					+ "-appSelResponseProcessing] Entered with ", response);
			byte[] result;
			if (response == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
				// This means a cancel occured during the
				// Application Selection
				// So we will need to cancel the command
				debugTime("["
						+ this.getVersion()
						+ "-appSelResponseProcessing] Timeout - so send CANCEL_REQUEST_CHOICE\n");
				log.debug("Verifone Command", "CANCEL_REQUST_CHOICE");
				this.transportLayer(this.addNAD(NAD_PINPAD,
						SOLICITED_PCB, CANCEL_REQUST_CHOICE), this.generalTimeout);
				debugBytes(
						"["
								+ this.getVersion()
								+ "-appSelResponseProcessing] CANCEL_REQUEST_CHOICE sent - return TIMEOUT",
						STSSerialPortConstants.TIMEOUT_HAS_EXPIRED);
				return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
			} else if (response.length < 2) {
				debugTime("["
						+ this.getVersion()
						+ "-appSelResponseProcessing] length<2 - return CARD_INTERFACE_GENERAL_ERROR\n");
				return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
			} else if (response.length == 2) {
				if ((response[0] == (byte) 0x90)
						&& (response[1] == (byte) 0x00)) {
					debugTime(
							"["
									+ this.getVersion()
									+ "-appSelResponsePRocessing] Response =90 00, ->Command was Cancelled\n");
					// A bare 9000 is taken as a cancel
					return STSSerialPortConstants.COMMAND_WAS_CANCELLED;
				} else {
					debugBytes("["
							+ this.getVersion()
							+ "-appSelResponseProcessing] Returning ", response);
					return response;
				}
			} else if ((response.length == 7) && (response[0] == (byte) 0xDF)
					&& (response[1] == (byte) 0xA2)) {
				/*
				 * We have positively got a selected option; byte 4 holds the
				 * option selected, 1 based. The AID that is selected, is
				 * available by subtracting 1 from that value
				 */
				// WE are appropriately zero based
				result = new byte[3];
				// Byte 4 is 1-based, so choice 2 comes back as 01 90 00.
				result[0] = (byte) (response[4] - 1);
				result[1] = (byte) 0x90;
				result[2] = (byte) 0x00;
				debugBytes("["
						+ this.getVersion()
						+ "-appselResponseProcessing] Got result return:",
						result);
				return result;
			}

			debugTime("["
					+ this.getVersion()
					+ "-appSelResponseProcessing] return CARD_INTERFACE_GENERAL_ERROR\n");
			return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ "-appSelResponseProcessing] Exception occured:"
					+ e.getMessage() + "\n");

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Adds in the LRC, length and pinpad Nad to a command
	 * 
	 * @param command
	 *            that you wish to send to the pinpad - this method includes the
	 *            LRC etc.
	 * @return byte[] containing the complete package.
	 */
	protected byte[] addNAD(byte nad, byte solicited, byte[] command) {
		try {
			debugBytes("[" + this.getVersion()
					+ "-addNAD] Entered with nad:" + nad + " Command:", command);

			byte lrc = 0;

			byte[] fullCommand = new byte[command.length + 4];
			fullCommand[0] = nad;
			fullCommand[1] = solicited;
			fullCommand[2] = (byte) command.length;

			// One pass copies the command bytes after the three header bytes and XORs each byte
			// into the LRC, stopping before the last slot, which holds the LRC.
			for (int i = 0; i < (fullCommand.length) - 1; i++) {
				if (i > 2) // Copy the command data after NAD, PCB and LEN
				{
					fullCommand[i] = command[i - 3];
				}

				lrc = (byte) (lrc ^ fullCommand[i]);
			}

			fullCommand[fullCommand.length - 1] = lrc;
			debugBytes("[" + this.getVersion() + "-addNAD] Returned :",
					fullCommand);
			return fullCommand;

		} catch (Exception e) {
			debugTime("[" + this.getVersion()
					+ "-addNAD] Exception occured:" + e.getMessage()
					+ " return null");

			if (isDebugOn())
				e.printStackTrace();

			return null;

		}
	}

	/**
	 * Override the base transport layer to handle the extra implementations
	 * required for dione
	 * 
	 * @param requestData
	 *            the packet that must be sent to the device
	 * @param timeout
	 *            a timeout value for the call.
	 * @return a byte array
	 */
	public synchronized byte[] transportLayer(byte[] requestData, int timeout) {
		debugBytes("[" + this.getVersion()
				+ "-transportLayer] Entered transportLayer (timeout:" + timeout
				+ " with :", requestData);
		
		// Each exchange starts uninterrupted; an earlier interrupt does not cancel this one.
		this.interruptTransportLayer = false;

		int sendAttempt = 1;
		int maxSendAttempt = 3;

		if (this.terminal.registry
				.getSmartCardReaderTransportLayerMaxSendAttemps() > 0) {
			maxSendAttempt = this.terminal.registry
					.getSmartCardReaderTransportLayerMaxSendAttemps();
		}

		byte[] response = null;
		
		
		try {
			
			

			while ((requestData != null) && (requestData.length != 0)) {
				debugTime("[" + this.getVersion()
						+ "-transportLayer] Sending attempt :" + sendAttempt
						+ " of " + maxSendAttempt + "\n");

				response = this.sendMessage(requestData, timeout, false);

				if ((response == null)
						|| (response.length < 2)
						|| ((response[0] == SERIAL_PORT_NOT_RESPONDING[0]) && (response[1] == SERIAL_PORT_NOT_RESPONDING[1]))
						|| ((response[0] == SERIAL_PORT_GENERAL_ERROR[0]) && (response[1] == SERIAL_PORT_GENERAL_ERROR[1]))) {

					debugBytes(
							"[" + this.getVersion()
									+ "-transportLayer] SERIAL_PORT_NOT_RESONDING / GENERAL ERROR - resend",
							response);
					
					// With 3 attempts the third failure makes sendAttempt 4, which ends the loop.
					sendAttempt++;

					// Don't resend a poll to the reader.
					if (sendAttempt > maxSendAttempt || this.doingPin
							|| this.doingApplicationSel) // We are in a
															// critical state
															// so break out.
					{

						if (response != null && response.length >= 2)
							return response;
						else
							return SERIAL_PORT_GENERAL_ERROR;
					}
				} else {
					debugBytes("[" + this.getVersion()
							+ "-transportLayer] Return", response, true);
					return response;
				}
			}

			debugTime("[" + this.getVersion()
					+ "-transportLayer] Request data is null / 0 length - return INVALID_INSTRUCTION\n");
			return INVALID_INSTRUCTION;
		} catch (Exception e) {
			debugTime("[" + this.getVersion()
					+ "-transportLayer] Exception :" + e.getMessage() + "\n");

			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Handles the reading and writing to the serial port of the pin pad.
	 * 
	 * @param requestData
	 * @param timeout
	 *            in milli seconds to wait for a response
	 * @param onlyRead
	 *            whether there is no expected response
	 * @return byte[] containing data sent from pin pad.
	 */
	public synchronized byte[] sendMessage(byte[] requestData, int timeout,
			final boolean onlyRead) {
		// Verifone Version
		return this.sendAndReceiveMessage(requestData, timeout, onlyRead);
	}

	/**
	 * Holds one payload only; a newer one overwrites it.
	 */
	private synchronized void storeUnknownUnsolicitedResponse(byte[] response) {
		this.unsolicitedResponse = response;
	}

	/**
	 * Check whether there is in an unsolicited response in the queue and read
	 * it now
	 * 
	 * @param timeout
	 *            the max to time (milliseconds) to wait for an unsolicited
	 *            contactless response
	 * @return the stored unsolicited response, or null if there is none
	 */
	public synchronized byte[] readUnsolicitedContactlessResponse(int timeout) {
		if (this.unsolicitedResponse == null) {
			this.sendAndReceiveMessage(null, timeout, true);
		}

		byte[] response = this.unsolicitedResponse;
		this.unsolicitedResponse = null;
		return response;
	}

	/**
	 * Handles the reading and writing to the serial port of the pin pad.
	 * 
	 * @param requestData
	 * @param timeout
	 *            in milli seconds to wait for a response
	 * @param onlyRead
	 *            whether there is no expected response
	 * @return byte[] containing data sent from pin pad.
	 */
	private synchronized byte[] sendAndReceiveMessage(byte[] requestData,
			int timeout, final boolean onlyRead) {

		// The receive loop runs only while more than 500 ms remain. A caller's timeout of 500 ms
		// or less makes no read at all and ends in SERIAL_PORT_NOT_RESPONDING.
		final int PROCESS_TIME = 500;

		// Collects the parts of a chained solicited reply until the final part arrives.
		ByteArrayOutputStream solicitedData = new ByteArrayOutputStream();

		byte[] response = null;
		byte[] responseToSolicited = null;
		byte[] additionalData = null;
		byte[] totalResponse = null;

		try {
			// Get the received data from the pin pad, note: an
			// empty buffer in return is attriubuitable to a timeout of the send
			// and receive cycle

			long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
			long timeReceiveRemaining = 0;

			// Each pass reads from the port, splits what it has into frames and handles them.
			// Chained and final solicited parts build the reply, events go to
			// processUnsolicitedResponse, and partial frames wait for the next pass.
			receiveLoop: while ((timeReceiveRemaining = stopReceiveMessageTime
					- System.currentTimeMillis()) > PROCESS_TIME) {
				boolean moreResponseToProcess = true;

				// A read-only call makes a single pass with a 400 ms read; the stop time of 0 ends
				// the loop after it.
				if (onlyRead == true) {
					requestData = NO_DATA;
					timeout = 400;
					stopReceiveMessageTime = 0;
				}

				response = this.port.physicalLayerAdvanced(requestData, timeout,
						onlyRead, false);
				// Bytes left after the frame returned by an earlier call come first, so no frame
				// is lost between calls.
				if ((this.nextResponseBuffer != null)
						&& (this.nextResponseBuffer.length > 0)) {
					debugBytes("["
							+ this.getVersion()
							+ "-sendMessage] Response buffer is not empty, set response from buffer:",
							this.nextResponseBuffer);

					totalResponse = new byte[this.nextResponseBuffer.length
							+ response.length];
					System.arraycopy(this.nextResponseBuffer, 0,
							totalResponse, 0, this.nextResponseBuffer.length);
					System.arraycopy(response, 0, totalResponse,
							this.nextResponseBuffer.length, response.length);
					this.nextResponseBuffer = null;
				} else
					totalResponse = response;

				// The request has to go out only once; later passes just read more bytes.
				requestData = NO_DATA;// Make sure we only send the requestData
										// once;// !Critical

				if ((additionalData != null) && (additionalData.length > 0)) {
					debugBytes(
							"["
									+ this.getVersion()
									+ "-sendMessage] Adding additional data to response:",
							additionalData);
					totalResponse = new byte[response.length
							+ additionalData.length];
					System.arraycopy(additionalData, 0, totalResponse, 0,
							additionalData.length);
					System.arraycopy(response, 0, totalResponse,
							additionalData.length, response.length);
					additionalData = null;
				}

				// If enough data is available, process it
				while (moreResponseToProcess == true) {
					// Checked for each frame so an interrupt ends even a long run of buffered
					// frames.
					if (this.interruptTransportLayer) {
						return SERIAL_PORT_NOT_RESPONDING;
					}
					moreResponseToProcess = false;

					// Nothing was read on a read-only call, so there is nothing to report.
					if (((totalResponse == null) || (totalResponse.length == 0))
							&& (onlyRead == true))
						return RESP_OK;

					ProcessedResponse processedResponse = this
							.checkResponse(totalResponse);
					this.debugProcessedResponse(processedResponse);

					if (processedResponse.status == this.RESPONSE_OK) {
						debugTime("["
								+ this.getVersion()
								+ "-sendMessage] RESPONSE OK !\n");

						// Bytes after this frame are fed back into the inner loop as the next
						// frame to parse.
						if ((processedResponse.remainingDataInBuffer != null)
								&& (processedResponse.remainingDataInBuffer.length > 0)) {
							totalResponse = new byte[processedResponse.remainingDataInBuffer.length];
							System.arraycopy(
									processedResponse.remainingDataInBuffer,
									0, totalResponse, 0, totalResponse.length);
							debugTime("["
									+ this.getVersion()
									+ "-sendMessage] There is more response to process ...\n");
							moreResponseToProcess = true;
						} else
							totalResponse = NO_DATA;

						if (processedResponse.isUnsolicited == true) {
							debugTime("["
									+ this.getVersion()
									+ "-sendMessage] Going to process unsolicited message...\n");
							this.processUnsolicitedResponse(processedResponse);

							// When arming card events, handling one event is enough; the remaining
							// bytes are kept for the next call.
							if (this.isSettingUpCardStatus) {
								debugTime(
										"["
												+ this.getVersion()
												+ "-sendMessage] Result from setting up card status - return RESP_OK\n");
								this.saveNextResponseBuffer(totalResponse);
								return RESP_OK;
							}

						} else {
							// Check to see if we have any solicited data
							debugTime("["
									+ this.getVersion()
									+ "-sendMessage] Going to process solicited message...\n");

							// Each chained part restarts the deadline by timeout, so a long reply
							// is not cut off by the first deadline.
							if (processedResponse.isChained == true) {
								debugBytes(
										"["
												+ this.getVersion()
												+ "-sendMessage] Data forms part of a chain, so storing it :",
										processedResponse.data);
								solicitedData.write(processedResponse.data);

								if (processedResponse.remainingDataInBuffer != null) {
									totalResponse = processedResponse.remainingDataInBuffer;
									moreResponseToProcess = true;
									debugBytes("["
											+ this.getVersion()
											+ "-sendMessage] More data follows: ",
											totalResponse);
								} else
									totalResponse = NO_DATA;

								stopReceiveMessageTime = System
										.currentTimeMillis()
										+ timeout;
							} else {
								solicitedData
										.write(this
												.processSolicitedResponse(processedResponse));
								responseToSolicited = solicitedData
										.toByteArray();

								// Check for "ABORTED 9000" Responses
								if ((responseToSolicited.length == 9)
										&& (responseToSolicited[0] == (byte) 'A')
										&& (responseToSolicited[1] == (byte) 'B')
										&& (responseToSolicited[2] == (byte) 'O')
										&& (responseToSolicited[3] == (byte) 'R')
										&& (responseToSolicited[4] == (byte) 'T')) {
									debugTime(
											"["
													+ this.getVersion()
													+ "-sendMessage] Picked up an ABORTED response, moreResponseToProcess:"
													+ moreResponseToProcess
													+ ", so keep looking for next response\n");
									solicitedData.reset();
									responseToSolicited = null; // But we'll
																// keep checking
																// inside the
																// while loops

								}
							}
						}
					} else if (processedResponse.status == this.NOT_ENOUGH_DATA) {
						// Kept as additionalData and joined with the next pass's bytes; the inner
						// loop ends because moreResponseToProcess is still false.
						debugBytes("["
								+ this.getVersion()
								+ "-sendMessage] Not enough data....Saving old data:",
								totalResponse);
						additionalData = totalResponse;
					} else {
						// Invalid bytes are dropped and the receive loop ends; with nothing left
						// the call returns SERIAL_PORT_NOT_RESPONDING.
						debugTime("["
								+ this.getVersion()
								+ "-sendMessage] Some error occured...");
						totalResponse = NO_DATA;
						break receiveLoop;
					}
				}

				if ((responseToSolicited != null)
						&& (responseToSolicited.length > 0)) {
					debugBytes(
							"["
									+ this.getVersion()
									+ "-sendMessage] Returning response to solicited request:",
							responseToSolicited);
					// Bytes after the reply are kept for the next call instead of being lost.
					this.saveNextResponseBuffer(totalResponse);
					return responseToSolicited;
				} else
					debugTime("["
							+ this.getVersion()
							+ "-sendMessage] Repeat while loop!\n");
			}

			debugTime("[" + this.getVersion()
					+ "-sendMessage] Time is up!\n");

			// A read-only call keeps a half-received frame for the next call; a solicited call
			// drops it.
			if (additionalData != null) {
				// Write any additional data back to the buffer if we're doing
				// read only
				if (onlyRead == true) {
					debugBytes("["
							+ this.getVersion()
							+ "-sendMessage] Finished checking buffer, some data pending: return RESP_OK",
							additionalData);
					this.saveNextResponseBuffer(additionalData);
					return RESP_OK;
				}
				// Or tell user that we timed out while reading a response, and
				// lost the partial data we read
				else
					debugBytes("["
							+ this.getVersion()
							+ "-sendMessage] Timed out while reading response, dropping half-formed additional data",
							additionalData);
			}
			// Or tell user we were just doing a read, and there was nothing
			// there
			else if (onlyRead == true)
				debugTime("[" + this.getVersion()
						+ "-sendMessage] Finished checking buffer: return RESP_OK");

			// An empty buffer means no reply at all, while leftover unparsed bytes mean a garbled
			// one.
			if ((totalResponse == null) || (totalResponse.length == 0)) {
				debugTime("["
						+ this.getVersion()
						+ "-sendMessage] No response - return SERIAL_PORT_NOT_RESPONDING\n");
				return SERIAL_PORT_NOT_RESPONDING;
			} else {
				debugTime("["
						+ this.getVersion()
						+ "-sendMessage] response - but garbage\n");
				return SERIAL_PORT_GENERAL_ERROR;
			}
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();

			return new STSCardReaderException(e.toString()).getErrorResponse();

		}
	}

	/**
	 * Keeps leftover bytes for the next call unless they are empty or checkResponse finds them
	 * invalid; otherwise the buffer is cleared.
	 */
	private void saveNextResponseBuffer(byte[] totalResponse) {
		if ((totalResponse != null) && (totalResponse.length > 0)
				&& (this.checkResponse(totalResponse).status != this.NEED_RESEND_REQUEST)) {
			debugBytes("[" + this.getVersion()
					+ "-saveNextResponseBuffer] Save data to buffer:",
					totalResponse);
			this.nextResponseBuffer = totalResponse;
		} else
			this.nextResponseBuffer = null;
	}

	/**
	 * Get the solicted message stripped from any transport codes
	 * 
	 * @param response
	 * @return the message data, or SERIAL_PORT_GENERAL_ERROR if there is none
	 */
	private byte[] processSolicitedResponse(ProcessedResponse response) {
		// Returns the payload, or SERIAL_PORT_GENERAL_ERROR for an empty one so a reply is never
		// empty.
		try {

			debugBytes("[" + this.getVersion()
					+ "-processSolicitedResponse] Entered with data:",
					response.data);

			if ((response.data == null) || (response.data.length < 1))
				return SERIAL_PORT_GENERAL_ERROR;
			else
				return response.data;
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();

			debugTime("[" + this.getVersion()
					+ "-processSolicitedResponse] Exception:"
					+ e.getMessage());

			return null;
		}
	}

	/**
	 * Handles an unsolicited event; Dione events come in an E0 or E6
	 * template, anything else is stored for other services.
	 * 
	 * @param response
	 */
	private void processUnsolicitedResponse(ProcessedResponse response) {
		try {
			debugBytes("[" + this.getVersion()
					+ "-processUnsolicitedResponse] Entered with data:",
					response.data, true);

			if ((response.data == null) || (response.data.length < 2)) {
				debugTime("[" + this.getVersion()
						+ "-processUnsolicitedResponse] Unsolicited data is null or <2 in length - return \n");
				return;
			}

			// We dont care what the NAD is
			if (!ByteArrayUtils.check(response.data, RESP_OK)) {
				// Non-Solicited but not a Dione thing, store it for other
				// services
				debugTime("["
						+ this.getVersion()
						+ "-processUnsolicitedResponse] Unsolicited data is not 9000 - store for other services and return\n");
				this.storeUnknownUnsolicitedResponse(response.data);
				return;
			}

			// Reader power on event in an E6 template
			if (response.data[0] == TEMPLATE_E6) {
				// Bytes 2 to 9 are compared with a fixed pattern; a shorter payload throws into
				// the catch.
				if ((response.data[2] == (byte) 0xC3)
						&& (response.data[3] == (byte) 0x01)
						&& (response.data[4] == (byte) 0x01)
						&& (response.data[5] == (byte) 0xC4)
						&& (response.data[6] == (byte) 0x11)
						&& (response.data[7] == (byte) 0x44)
						&& (response.data[8] == (byte) 0x65)
						&& (response.data[9] == (byte) 0x76)) {
					debugTime("["
							+ this.getVersion()
							+ "-processUnsolicitedResponse] Unsolicited data - READER POWER ON\n");
					this.firstEvent = true;
					isSettingUpCardStatus = true;
				}
			}

			if (response.data[0] != TEMPLATE_E0) {
				// Non-Solicited but not a Dione thing, store it for other
				// services
				debugTime("["
						+ this.getVersion()
						+ "-processUnsolicitedResponse] Unsolicited data not of TEMPLATE E0 - store for other services and return \n");
				this.storeUnknownUnsolicitedResponse(response.data);
				return;
			}

			// The two status bytes are left out of the parse, and each TLV of the template is
			// handled in order.
			STS7816BerTlv tag = new STS7816BerTlv(response.data, 0, response.data.length - 2);
			STS7816BerTlv tagInternal = tag.getFirstSTSBerTLV();
			processUnsolTag(tagInternal, response);
			while( (tagInternal = tag.getNextSTSBerTLV()) != null) {
				processUnsolTag(tagInternal, response);
			}
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();
			debugTime("[" + this.getVersion()
					+ "-processUnsolicitedResponse] Exception:"
					+ e.getMessage());
		} finally {
			// Runs even when parsing failed, so a message with a tag 48 always lifts the track 2
			// suppression.
			if (response.isCardInsertionResponse()) {
				this.suppressNextCardStatusMagstripe = false;
			}
		}
	}

	/**
	 * Applies one event tag to the shared state: tag 48 sets the card flags, 63 the ATR, 5F22 the
	 * stored track 2 and DFA205 the last key press. Other tags are ignored.
	 */
	private void processUnsolTag(STS7816BerTlv tag, ProcessedResponse response) {
		String TAG_48_CARD_INSERTION = "48";
		String TAG_63_ATR = "63";
		String TAG_5F22_TRACK2 = "5F22";
		String TAG_DFA205_READ_KEYPRESS = "DFA205";
		byte TAG_48_VALUE_CARD_IN = 0x01;

		// Card was Inserted
		if (tag.getTag().toUpperCase().compareTo(TAG_48_CARD_INSERTION) == 0) {
			// Bit 0 of the first value byte means card in. The reader is picked by the node
			// address: NAD_SWIPEPARK means the swipe park, any other address the pin pad.
			if ((tag.getValue()[0] & TAG_48_VALUE_CARD_IN) == TAG_48_VALUE_CARD_IN) {
				// CARD IS IN here
				if (response.nad == NAD_SWIPEPARK) {
					debugTime("["
							+ this.getVersion()
							+ "-processUnsolTag] Card is ** IN ** swipe and park \n");
					this.swipeparkCardIsIn = true;
				} else {
					this.pinpadCardIsIn = true;

					debugTime("["
							+ this.getVersion()
							+ "-processUnsolTag] Card is ** IN ** pin pad \n");
				}

				debugTime("[" + this.getVersion()
						+ "-processUnsolTag] Card is IN \n");
			} else {
				// CARD IS OUT here
				if (response.nad == NAD_SWIPEPARK) {
					debugTime("["
							+ this.getVersion()
							+ "-processUnsolTag] Card is ** OUT ** swipe and park \n");
					this.swipeparkCardIsIn = false;
				} else {
					debugTime("["
							+ this.getVersion()
							+ "-processUnsolTag] Card is ** OUT ** pin pad \n");
					this.pinpadCardIsIn = false;
				}

				// A card-out event puts back the error ATR, so a later ATR request does not return
				// the removed card's ATR.
				this.dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
			}
		}

		// CARD Inserted ATR
		if (tag.getTag().toUpperCase().compareTo(TAG_63_ATR) == 0) {
			debugBytes("[" + this.getVersion() + "-processUnsolTag] ATR :",
					tag.getValue());
			byte[] atrValue = tag.getValue();

			// The ATR is stored ending in 90 00, adding it when the event value has no such
			// ending.
			if ((atrValue[atrValue.length - 2] == (byte) 0x90)
					&& (atrValue[atrValue.length - 1] == (byte) 0x00)) {
				this.dioneAtr = new byte[atrValue.length];
				System.arraycopy(atrValue, 0, this.dioneAtr, 0, atrValue.length);
			} else {
				// Append the 90 00 status to the ATR
				this.dioneAtr = new byte[atrValue.length + 2];
				System.arraycopy(atrValue, 0, this.dioneAtr, 0, atrValue.length);
				this.dioneAtr[this.dioneAtr.length - 2] = (byte) 0x90;
				this.dioneAtr[this.dioneAtr.length - 1] = (byte) 0x00;
			}
		}

		// Track2 data from swipe park (transient)
		if (tag.getTag().toUpperCase().compareTo(TAG_5F22_TRACK2) == 0) {
			// A swipe is accepted when track reading is allowed with a card in, when it comes from
			// the swipe park with no pin pad card, or when neither reader has a card.
			if (((this.allowMsrWhileCardIn)
					|| (response.nad == NAD_SWIPEPARK && !this.pinpadCardIsIn) || (!this.pinpadCardIsIn && !this.swipeparkCardIsIn))) {
				byte[] tagValue = tag.getValue();

				// More than 11 bytes counts as track data and is stored unless it is a recent
				// duplicate; anything shorter stores the empty-track marker.
				if (tagValue.length > 11) {
					// Is this a duplicate event, ignore it
					if (!this.isTrack2AlreadyStored(tagValue)) {
						this.storeDioneTrack2(tagValue);
					}
				} else {
					this.dioneTrack2 = this.track2DataEmpty;
					debugBytes("[" + this.getVersion()
							+ "-processUnsolTag] Track2 : NO DATA",
							this.dioneTrack2);
				}
			}
		}

		// If the tag is DFA205 then we have a keypress
		if (tag.getTag().toUpperCase().compareTo(
				TAG_DFA205_READ_KEYPRESS) == 0) {
			debugBytes("[" + this.getVersion()
					+ "-processUnsolTag] Read keypress:", tag.getValue());
			this.lastKeyPress = tag.getValue()[0];
		}
	}

	/**
	 * A swipe is a duplicate when it matches the last stored bytes before that entry's expiry
	 * time.
	 */
	private boolean isTrack2AlreadyStored(byte[] tagValue) {

		long now = System.currentTimeMillis();

		if (this.previousDioneTrack2 != null
				&& this.previousDioneTrack2ExpiryTime > now
				&& ByteArrayUtils.checkEqual(this.previousDioneTrack2, tagValue)) {
			if (isDebugOn())
				debugBytes("[" + this.getVersion()
						+ "-track2AlreadyStored] Duplicate track 2 event expires in " + (this.previousDioneTrack2ExpiryTime - now) + "ms: ",
						this.previousDioneTrack2);
			return true;
		}
		return false;
	}

	/**
	 * Stores track 2 with 90 00 appended unless suppression is on. When the cache time is positive
	 * it also records the bytes and an expiry time; with 2000 ms, the same swipe within 2 seconds
	 * is ignored.
	 */
	private void storeDioneTrack2(byte[] tagValue) {
		
		if (!this.suppressNextCardStatusMagstripe) {
			this.dioneTrack2 = new byte[tagValue.length + 2];
			System.arraycopy(tagValue, 0, this.dioneTrack2, 0, tagValue.length);
			this.dioneTrack2[this.dioneTrack2.length - 2] = (byte) 0x90;
			this.dioneTrack2[this.dioneTrack2.length - 1] = (byte) 0x00;
			debugBytes("[" + this.getVersion()
					+ "-storeDioneTrack2] Track2 from swipepark:",
					this.dioneTrack2);
			
			if (this.dioneTrack2CacheTime > 0) {
				this.previousDioneTrack2 = tagValue;
				this.previousDioneTrack2ExpiryTime = System
						.currentTimeMillis() + this.dioneTrack2CacheTime;
			}
		}
	}

	/**
	 * We have a response but it may not be a full response as yet. If we have
	 * received enough for a valid response it will be returned, else the object
	 * returned will have a status indicating there is in fact no valid data
	 * yet.
	 * 
	 * @param response
	 * @return the processed response, or null on an exception
	 */
	private ProcessedResponse checkResponse(byte[] response) {
		debugBytes("[" + this.getVersion()
				+ "-checkResponse] Entered with:", response);

		try {
			ProcessedResponse processedResponse = new ProcessedResponse();

			// Fewer than four bytes cannot hold even an empty frame.
			if ((response == null || response.length < 4)) {
				processedResponse.status = NOT_ENOUGH_DATA;
				return processedResponse;
			}

			// Check NAD
			if ((response[0] == NAD_PINPAD
					|| response[0] == NAD_CARD_PINPAD
					|| response[0] == NAD_CARD_SWIPEPARK || response[0] == NAD_SWIPEPARK)) {
				processedResponse.nad = response[0];
			} else {
				debugTime("["
						+ this.getVersion()
						+ "-checkResponse] Byte 0 should be NAD_PINPAD(01) or NAD_CARDDIRECT(11) - return NEED_RESEND_REQUEST\n");
				processedResponse.status = this.NEED_RESEND_REQUEST;
				return processedResponse;
			}

			if (response[1] == SOLICITED_PCB) {
				processedResponse.isUnsolicited = false;
			} else if (response[1] == SOLICITED_CHAINED_PCB) {
				debugTime("[" + this.getVersion()
						+ "-checkResponse] Chained PCB....\n");
				processedResponse.isUnsolicited = false;
				processedResponse.isChained = true;
			} else if (response[1] == UNSOLICITED_PCB) {
				processedResponse.isUnsolicited = true;
			} else {
				debugTime("[" + this.getVersion()
						+ "-checkResponse] Byte 1 should be PCB - return NEED_RESEND_REQUEST\n");
				processedResponse.status = this.NEED_RESEND_REQUEST;
				return processedResponse;
			}

			// Bytes are treated as unsigned over 1
			int expectedDataLength = (response[2] & 0xFF);

			// With LEN 2 the full frame is 2 + 3 + 1 = 6 bytes; anything shorter waits for more
			// data.
			if (response.length < expectedDataLength + DAT + 1) // Last byte is
																// the LRC
			{
				debugTime("["
						+ this.getVersion()
						+ "-checkResponse] Received Data Length:"
						+ response.length
						+ "< (NAD_PCB_LEN+<Expected Data>+LRC:"
						+ (expectedDataLength + DAT + 1) + "\n");
				processedResponse.status = this.NOT_ENOUGH_DATA;
				return processedResponse;
			}

			// Check LRC
			int receivedLRC = response[DAT + expectedDataLength];
			int responseLength = expectedDataLength + DAT + 1;

			byte lrc = 0;

			for (int i = 0; i < responseLength - 1; i++) {
				lrc = (byte) (lrc ^ response[i]);
			}

			if (lrc != (byte) (receivedLRC)) {
				debugTime("" + this.getVersion()
						+ "-checkResponse] LRC Mismatch - Calculated:"
						+ (lrc & 0xFF) + " Recieved:"
						+ (receivedLRC & 0xFF) + "\n");
				processedResponse.status = this.NEED_RESEND_REQUEST;

				return processedResponse;
			}

			processedResponse.status = this.RESPONSE_OK;
			processedResponse.data = new byte[expectedDataLength];
			System.arraycopy(response, DAT, processedResponse.data, 0,
					processedResponse.data.length);
			int lengthRemainingData = response.length
					- (expectedDataLength + DAT + 1);

			if (lengthRemainingData > 0) {
				processedResponse.remainingDataInBuffer = new byte[lengthRemainingData];
				System
						.arraycopy(response, expectedDataLength + DAT + 1,
								processedResponse.remainingDataInBuffer, 0,
								processedResponse.remainingDataInBuffer.length);
			}

			return processedResponse;
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ "-checkResponse] Exception :"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			return null;
		}
	}

	/**
	 * Debugging state of a processed Response
	 * 
	 * @param processedResponse
	 */
	private void debugProcessedResponse(ProcessedResponse processedResponse) {
		try {
			if (isDebugOn()) {
				String status; // Use for debugging only here

				if (processedResponse.status == NOT_ENOUGH_DATA) {
					status = "NOT_ENOUGH_DATA";
				} else if (processedResponse.status == NEED_RESEND_REQUEST) {
					status = "NEED_RESEND_REQUEST";
				} else if (processedResponse.status == RESPONSE_OK) {
					status = "RESPONSE_OK";
				} else {
					status = "UNKOWN STATUS !";
				}

				String data, remainingData;

				if ((processedResponse.data == null)
						|| (processedResponse.data.length == 0)) {
					data = "[DATA is null / 0 length]";
				} else {
					data = "[Data is :"
							+ debugBytesString(processedResponse.data, false)
							+ "]";
				}

				if ((processedResponse.remainingDataInBuffer == null)
						|| (processedResponse.remainingDataInBuffer.length == 0)) {
					remainingData = "[REMAINING DATA IN BUFFER is null / 0 length]";
				} else {
					remainingData = "[REAMAINING DATA IN BUFFER is :"
							+ debugBytesString(
									processedResponse.remainingDataInBuffer, false)
							+ "]";
				}

				debugTime("["
						+ this.getVersion() + "-debugProcessedResponse] [isUnsolicited:"
						+ processedResponse.isUnsolicited + "]" + "[nad:"
						+ (processedResponse.nad & 0xFF) + "] [Status:"
						+ status + "]" + data + remainingData + "\n");
			}
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ "-debugProcessedResponse] Exception :"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();
		}
	}

	/**
	 * Checks whether the buffered data should be handed on as a notification.
	 * 
	 * @param data
	 *            the data to check
	 * @param length
	 *            the length of data to check (the buffer size)
	 * @return true if the data is empty, has an unknown PCB or holds a full
	 *         message
	 */
	public boolean isNotify(byte[] data, int length) {
		try {
			switch (length) {
			case 0:
				return true;
			case 2:
			case 3:
				if ((data[1] != UNSOLICITED_PCB)
						&& (data[1] != SOLICITED_PCB)
						&& (data[1] != SOLICITED_CHAINED_PCB))
					return true;

				break;
			default:
				if ((data[1] != UNSOLICITED_PCB)
						&& (data[1] != SOLICITED_PCB)
						&& (data[1] != SOLICITED_CHAINED_PCB))
					return true;
				else if ((length - 4) >= (0xFF & (int) data[2]))
					return true;
				else
					break;
			}

			return false;
		} catch (Exception e) {
			debugTime("["
					+ this.getVersion()
					+ "-isNotify] Exception :"
					+ e.getMessage());

			if (isDebugOn())
				e.printStackTrace();

			debugBytes("[" + this.getVersion()
					+ "-isNotify] (length:" + length + ") Exception data:",
					data);

			return true;
		}
	}

	/**
	 * Sets the flag and interrupts the physical read. The flag lasts until the next transportLayer
	 * call clears it.
	 */
	public void interruptTransportLayer() {
		debugTime("[" + this.getVersion()
				+ " interruptTransportLayer] Interrupting transport layer\n");
		this.interruptTransportLayer = true;
		this.port.interruptPhysicalLayer();
	}

	/**
	 * Powers down the SCD via an ISO command.
	 * 
	 * @return byte[] containing response of the card.
	 */
	public byte[] powerOff() {
		debugTime("[" + this.getVersion()
				+ "-powerOff] Switching card reader off\n");
		this.pinpadCardIsIn = false;
		this.swipeparkCardIsIn = false;
		return this
				.exchangeAPDU(STSSerialSmartCardReader.POWER_OFF, this.globalTimeout);

	}

	/**
	 * firstEvent is set before the power-on APDU is exchanged.
	 */
	public byte[] powerOn() {
		debugTime("[" + this.getVersion()
				+ "-powerOn] Switching card reader on\n");
		this.firstEvent = true;
		return this.exchangeAPDU(STSSerialSmartCardReader.POWER_ON, this.globalTimeout);
	}

	/**
	 * Errors while setting the lines are ignored, so opening or resetting goes on.
	 */
	private void setDTRRTSOn() {
		debugTime("[" + this.getVersion()
				+ "-setDTRRTSOn] Switching reader on\n");
		try {
			this.port.setDTR(PORT_ON_DTR);
			this.port.setRTS(PORT_ON_RTS);
		} catch (Exception e) {
		}
	}

	/**
	 * RTS is set before DTR; errors are ignored, so close still goes on.
	 */
	private void setDTRRTSOff() {
		debugTime("[" + this.getVersion()
				+ "-setDTRRTSOff] Switching reader off\n");
		try {
			this.port.setRTS(PORT_OFF_RTS);
			this.port.setDTR(PORT_OFF_DTR);
		} catch (Exception e) {
		}
	}

	/**
	 * Depth-first search for a TLV whose tag matches and whose value, read as a string, equals
	 * name ignoring case. It returns the match and the TLV after it at the same level, or the
	 * nested result when the match was inside a constructed TLV. Element 0 is null when nothing
	 * matched.
	 */
	private Vector getTlvFromSTS7816BerTlv(String tag, String name, STS7816BerTlv berTlvs)
			throws STSBerTlvException {
		STS7816BerTlv tlv = berTlvs.getFirstSTSBerTLV();
		Vector w = null;
		while (tlv != null) {
			if (tlv.getTag().equalsIgnoreCase(tag)
					&& (new String(tlv.getValue())).equalsIgnoreCase(name))
				break;

			if (tlv.isConstructed()) {
				w = getTlvFromSTS7816BerTlv(tag, name, tlv);
				// A nested search that found nothing gives back null, and the outer scan goes on
				// with the next sibling.
				if (w.elementAt(0) != null) {
					break;
				} else
					w = null;
			}

			tlv = berTlvs.getNextSTSBerTLV();
		}

		if (w == null) {
			w = new Vector();
			w.addElement((Object) tlv);
			w.addElement((Object) berTlvs.getNextSTSBerTLV());
		}

		return w;
	}

}
