package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InterruptedIOException;

import sts.common.STSPacking;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * For the IP Hybrid reading device
 */
public class IFPinPadIPHybridDriver extends STSIPSmartHybridPinPadReader {

	private static final String version = "Ingenico Pin Pad Reader 7505 1.20 02/08/2006";
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	private int readMode = 0;

	// Background MSR
	private byte[] msr;
	private static int MAXMSRCOUNT = 140;
	private int msrCount;
	private final byte[] ENABLE_BACKGROUND_MSR = { (byte) 0xFF, 3, 2, 1, 0 };
	private final byte[] READ_BACKGROUND_MSR = { (byte) 0xFF, 3, 2, 2, 0 };
	private final byte[] READ_VERSION = { (byte) 0xFF, 0, 1, 0, 0 };
	private final byte[] CANCEL_COMMAND = { (byte) 0xFF, 11, 0, 0, 0 };
	private final byte[] IF_POWER_OFF = { (byte) 0xFF, (byte) 0x83, (byte) 0x22, 0, 0, 0 };

	private String emvVersion = null;

	public String getVersion() {
		return version;
	}

	public void open() throws STSCardReaderException {
		super.open();

		readMode = 0;
		msr = null;
		// Counts down on each failed background read; once it goes below zero the buffered track
		// is dropped, so a reading stays usable for at most 141 consecutive failures.
		msrCount = MAXMSRCOUNT;

		Thread.currentThread();
		try {
			// Gives the reader a short pause after the connection is made before the first command
			// is sent.
			Thread.sleep(100);
		}
		catch (InterruptedException ex) {
		}

		debugTime("[IFPinPadIPHybridDriver-open] Connected to Card Reader\n");

		firstEvent = true;
	}

	public int getReadMode() {
		return readMode;
	}

	/**
	 * Getting MSR tracks in the background.
	 * 
	 * @param clearBuffer
	 *            if true the buffered MSR data is dropped first
	 * 
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
		if (clearBuffer) {
			msr = null;
		}
		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
		if (readMode != 1) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}

		byte[] response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		// A trailing 8E 0C status is treated as background reading having stopped, so it is
		// switched on again and the read is repeated once.
		if ((response.length > 1) && (response[response.length - 2] == (byte) 0x8E) && (response[response.length - 1] == 12)) {
			// re-enable background MSR and read again
			exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
			response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		}

		if ((response.length > 1) && (response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == 00)) {
			msrCount = MAXMSRCOUNT; // have a good MSR reading so reset controls
			// A reply of 11 bytes or fewer is taken as holding no track.
			if (response.length > (2 + 9)) {
				msr = response;
			} else {
				msr = null; // Null track
			}
		} else {
			msrCount--;
			if (msrCount < 0) {
				msrCount = MAXMSRCOUNT; // Reset the count
				msr = null; // Reset the MSR buffer
			}
		}

		return (response);
	}

	/**
	 * Only track 2 is supported. The result is the track in the same ASCII form the other readers
	 * return, or the raw status if there is no track.
	 */
	public synchronized byte[] getTrack(int trackNo) {
		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
		if (trackNo != 2) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}

		byte[] response = STSSerialPortConstants.RESP_OK;
		if (readMode != 1) {
			// command Get T2 only
			byte[] command = { (byte) 0xFF, 3, 2, 0, 3, 0, 0, (byte) trackNo, 00 };

			response = exchangeAPDU(command, globalTimeout);
			if (response.length < 2) {
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}
			if ((response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == 00)) {
				int ix = 0;
				// Layout is a 0x00 marker, a two byte length, the track bytes and then 90 00.
				// Length bytes are signed, so a length byte of 0x80 or above gives a negative
				// length.
				if (response.length >= 5) { // message has minimum 3 bytes plus \90\00
					if (response[ix++] == 0) {
						int ln = response[ix++] * 256 + response[ix++];
						// If the stated length runs past the status bytes, the result is an empty
						// OK instead of a partial track.
						if (ix + ln > response.length - 2) {
							response = STSSerialPortConstants.RESP_OK;
						} else {
							byte[] temp = response;
							response = new byte[ln + 2];
							// The new array is zero filled, so the last byte is already 00 and
							// only 0x90 has to be written.
							System.arraycopy(temp, ix, response, 0, response.length - 2);
							response[response.length - 2] = (byte) 0x90;
						}
					} else {
						response = STSSerialPortConstants.RESP_OK;
					}
				} else {
					response = STSSerialPortConstants.RESP_OK;
				}
			}
		} else { // in background reading
			// If polling is not refilling the buffer, any buffered track may already have been
			// handed out, so it is cleared and read fresh.
			if (!cardInsertionStatusPolling.isEnabled()) { // If the insertion polling task is not
															// running - clear current tracks as they may be
															// old (already returned)
				getBackgroundTracks(true);
			}
			if (msr != null) {
				if ((msr.length >= 11) && (msr[msr.length - 2] == (byte) 0x90) && (msr[msr.length - 1] == 00)) {
					// The first block's length at msr[1..2] is skipped, leaving ix on the track 2
					// block marker. For example, a length of 0x0010 gives ix = 19.
					int ix = msr[1] * 256 + msr[2] + 3; // Point to the 0x00
					if (ix <= msr.length - 7) {
						if (msr[ix++] == 0) {
							int ln = msr[ix++] * 256 + msr[ix++];
							if (ix + ln <= msr.length - 5) {
								response = new byte[ln + 2];
								System.arraycopy(msr, ix, response, 0, response.length - 2);
								response[response.length - 2] = (byte) 0x90;
							}
						}
					}
				}
			}
		}
		// Cleared on every path so the same swipe is never returned twice.
		msr = null; // so the next read starts fresh
		return reformatIfMsrTrack2(response);
	}

	/**
	 * Turns binary track digits into the expected form: start sentinel, digits, end sentinel, LRC,
	 * each OR-ed with 0x30, then 90 00. Example: digits {1,2} become 3B 31 32 3F, followed by the
	 * LRC, 90 00.
	 */
	private byte[] reformatIfMsrTrack2(byte[] ifMsr) {
		if ((ifMsr[ifMsr.length - 2] == (byte) 0x90) && (ifMsr[ifMsr.length - 1] == 00)) {
			// Must return track with SS, ASCII, LRC with \9000 on the end
			byte[] response = new byte[ifMsr.length + 3];
			System.arraycopy(ifMsr, 0, response, 1, ifMsr.length);
			response[0] = 11; // SS
			response[response.length - 4] = 15; // ES
			// Calculate LRC
			byte lrc = 0;
			// The LRC is an XOR over the sentinels and digits, worked out before the 0x30 is OR-ed
			// in.
			for (int ix = 0; ix < response.length - 3; ix++) {
				lrc ^= response[ix];
			}
			response[response.length - 3] = lrc;
			// Convert to ASCII
			for (int ix = 0; ix < response.length - 2; ix++) {
				response[ix] = (byte) (response[ix] | 0x30);
			}
			// This slot still holds the copied 0x90 as 0x90|0x30; it is put back here. The last
			// byte stays 00.
			response[response.length - 2] = (byte) 0x90;
			return response;
		} else {
			return ifMsr;
		}
	}

	/**
	 * Maps each command code to reader-specific handling. Some codes answer OK at once with no
	 * I/O.
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {
		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		int APDUCode;
		try {
			APDUCode = translator.translateAPDU(command);
		} catch (STSCardReaderException e) {
			return e.getErrorResponse();
		}
		switch (APDUCode) {
		case 0:
			byte[] response;
			// If Parameter is non-zero suppress reset of Card Reader
			if (terminal.registry.getTerminalSupressReset() == false) {
				response = transportLayer(command, timeout);
				Thread.currentThread();
				try {
					// Waits five seconds after a reset so the reader can come back up before
					// background MSR is switched on.
					Thread.sleep(5 * 1000);
				}
				catch (InterruptedException ex) {
				}
			} else {
				response = STSSerialPortConstants.RESP_OK; // Terminal setting to switch off the Reset
			}
			// Background reading is only tried after a good reset. If switching it on fails,
			// getTrack falls back to direct reads.
			if ((response[0] == (byte) 0x90) && (response[1] == (byte) 0x00)) {
				// Switch on Background MSR
				byte[] resp = transportLayer(ENABLE_BACKGROUND_MSR, timeout);
				readMode = 0;
				if ((resp[0] == (byte) 0x90) && (resp[1] == (byte) 0x00)) {
					readMode = 1;
				}
			}
			return response;

		case 10:
		case 11:
			response = transportLayer(command, timeout);
			// Changes a leading '#' in the reply to ';'.
			if (response[0] == '#') {
				response[0] = ';';
			}
			return response;

		case 30:
			return transportLayer(IF_POWER_OFF, timeout);

		case 301:
		case 302:
			byte[] pinResp = transportLayer(command, timeout);
			// An 8E 86 reply to a PIN command is reported as the reader not responding.
			if ((pinResp[0] == (byte) 0x8e) && (pinResp[1] == (byte) 0x86)) {
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			} else {
				return pinResp;
			}

		case 6:
			byte[] responseNoPow = STSSerialPortConstants.INVALID_PARAMETERS;
			final int NO_OF_RETRY = 3;
			// A 3 byte reply ending 90 00 is accepted. A bare 90 00 is retried up to three times;
			// any other 2 byte reply is returned at once. After the last retry the last reply is
			// returned as is.
			for (int ix = 0; ix < NO_OF_RETRY; ix++) {
				responseNoPow = transportLayer(command, timeout);

				switch (responseNoPow.length) {
				case 3:
					if ((responseNoPow[1] == (byte) 0x90) && (responseNoPow[2] == 0)) {
						return responseNoPow;
					}
					break;
				case 2:
					if ((responseNoPow[0] == (byte) 0x90) && (responseNoPow[1] == 0)) {
						// plain \9000 without card data - try again
					} else {
						return responseNoPow;
					}
					break;
				default:
				}
				terminal.logging.log(this, 0, 0, "CMD_CARD_INSERTION: invalid card insertion "
						+ "response, resync. and try again(" + (ix + 1) + ") got", responseNoPow);
			}
			return responseNoPow;

		case 16:
		case 19:
		case 200:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 208:
		case 209:
		case 210:
		case 211:
		case 212:
		case 213:
			return STSSerialPortConstants.RESP_OK;

		case 29:
			return getEMVVersion(timeout);

		default:
			return transportLayer(command, timeout);
		}
	}

	/**
	 * Returns the EMV firmware version number, or the default version if it cannot be read.
	 */
	private byte[] getEMVVersion(int timeout) {
		byte[] fullVersion = exchangeAPDU(READ_VERSION, timeout);
		if (fullVersion != null && fullVersion.length > 2 && fullVersion[fullVersion.length - 2] == (byte) 0x90
				&& fullVersion[fullVersion.length - 1] == (byte) 0x00) {
			byte[] emvVersion = new byte[8 + 2];
			try {
				// The version is the 8 bytes at offset 20. A shorter reply throws, which is
				// caught, and the default is used instead.
				System.arraycopy(fullVersion, 20, emvVersion, 0, emvVersion.length);
				emvVersion[8] = (byte) 0x90;
				emvVersion[9] = (byte) 0x00;
				return emvVersion;
			} catch (Exception e) {
			}
		}
		return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
	}

	/**
	 * Prefixes the command with its two byte length.
	 * 
	 * @param command
	 * @return the command with the length bytes in front
	 */
	private byte[] addLenToCommand(byte[] command) {
		byte[] commandWithLen = new byte[command.length + 2];
		commandWithLen[0] = (byte) (command.length >> 8);
		commandWithLen[1] = (byte) (command.length);
		System.arraycopy(command, 0, commandWithLen, 2, command.length);
		return (commandWithLen);
	}

	/**
	 * Sends the command to an 'Ingenico' Smart Card.
	 * 
	 * @param command
	 *            the command
	 * @param timeout
	 *            the timeout
	 * @return a byte array containing the card response
	 */
	public synchronized byte[] transportLayer(byte[] command, int timeout) {
		debugBytes("[IFPinPadIPHybridDriver-transportLayer] Command in: (" + timeout + ")", command, true);
		try {
			byte[] response = sendReceiveMessage(addLenToCommand(command), timeout); // Add length of message
			debugBytes("[IFPinPadIPHybridDriver-transportLayer] Return :", response, true);
			return response;

		} catch (Exception e) {
			debugTime("[IFPinPadIPHybridDriver-transportLayer] Exception :" + e.getMessage());
			if (isDebugOn()) {
				e.printStackTrace();
			}

			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * The IP hybrid requires the message length to precede the actual message.
	 * 
	 * @param command
	 * @return the response without the length bytes
	 */
	public byte[] sendReceiveMessage(byte[] command, int timeout) throws Exception {

		try {
			debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Entered with (Timeout:" + timeout + ") Command:", command, true);

			// A single read fills at most 1000 bytes of this buffer.
			byte[] bigBuffer = new byte[1000];

			byte[] response;
			out.write(command);
			out.flush();
			response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING; // Default to the Timeout Error
			ByteArrayOutputStream responseArray = new ByteArrayOutputStream();

			int totalRead = 0;
			boolean needMoreData = true;
			long stopReceiveMessageTime = System.currentTimeMillis() + timeout; // Will drop out after this time...
			int timeReceiveRemaining = 0;
			int dataRead;
			int expectedLength = 0; // Don't yet know total length
			boolean cancelSent = false;
			// Each blocking read times out after the full timeout, and the loop also stops once
			// the overall deadline passes.
			soc.setSoTimeout(timeout);
			while ((timeReceiveRemaining = (int) (stopReceiveMessageTime - System.currentTimeMillis())) > 0) {
				dataRead = 0;
				if (needMoreData) {
					debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Waiting to read ...\n");
					try {
						dataRead = in.read(bigBuffer, 0, bigBuffer.length);
					} catch (InterruptedIOException e) {
						debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Socket Timed out\n");
						// If we are BUSY with the PIN then we need to send CANCEL COMMAND
						if (terminal.pinVerification.getPinCancelControl() != 0 && !cancelSent) {
							debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Send CANCEL COMMAND\n");
							out.write(addLenToCommand(CANCEL_COMMAND));
							out.flush();
							cancelSent = true;
							stopReceiveMessageTime = System.currentTimeMillis() + timeout; // Reset Timeout
						} else {
							debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] SERIAL PORT NOT RESPONDING\n");
							return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
						}
						continue;
					}

					debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Read (" + dataRead + ") :"
							+ STSPacking.fromPackedByteSpaced(bigBuffer, 0, dataRead) + "\n");
					if (dataRead == -1) {
						debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] dataRead : -1 - Socket ERROR\n");
						throw new EOFException("Socket closed by reader");
					}
					totalRead += dataRead;
					if (dataRead == 0) {
						debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] dataRead : 0\n");
					}
					responseArray.write(bigBuffer, 0, dataRead);
					// Get expected no. of bytes from the first two
					if (totalRead > 1) {
						if (expectedLength == 0) {
							// The length is taken from the first two bytes received, however the
							// reads split them.
							byte[] lengthBytes = responseArray.toByteArray();
							expectedLength = expectedLength | (((short) lengthBytes[0] << 8) & 0xff00);
							// Add Lower Byte
							expectedLength = expectedLength | ((short) lengthBytes[1] & 0xff);
						}
					}
					// When the stated length is 0, 2 bytes count as a full message, and that is
					// then reported as too short.
					if (totalRead >= (expectedLength + 2)) { // +2 because of the initial length bytes
						// Full Message Received
						response = responseArray.toByteArray();
						needMoreData = false;
					} else {
						needMoreData = true; // Need more data
					}
				}
				if (needMoreData == false) {
					debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Total Read :", response, true);
					if (response.length > (1 + 1)) { // Need to Strip the length bytes
						byte[] resp = new byte[response.length - 2];
						System.arraycopy(response, 2, resp, 0, resp.length);
						return resp;
					}
					debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Response too short ", response, true);
					return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				}
			}

			if (totalRead > 0) {
				debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Total Read:" + totalRead + " but expecting:" + expectedLength
						+ " return SERIAL_PORT_GENERAL_ERROR\n", responseArray.toByteArray());
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
			}

			debugBytes("[IFPinPadIPHybridDriver-sendReceiveMessage] Nothing Read - SERIAL_PORT_NOT_RESPONDING\n",
					STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING, true);
			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;

		} catch (Exception e) {
			debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Socket gone down ! ERROR :" + e.getMessage() + "\n");
			// If the Socket generates an error it is most likely dead, so reopen the port
			debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] Try closing / opening port \n");
			try {
				// The socket is reopened before the exception is thrown again, so the next call
				// uses a fresh connection.
				close();
				open();
			} catch (Exception e2) {
				debugTime("[IFPinPadIPHybridDriver-sendReceiveMessage] ERROR trying to recover close/open :" + e.getMessage() + "\n");
				throw new STSCardReaderException(e2.toString());
			}
			throw new STSCardReaderException(e.toString());
		}
	}

	/**
	 * Send cancel Command directly.
	 */
	public void interruptTransportLayer() {
		debugTime("[IFPinPadIPHybridDriver-interruptTransportLayer] Entered function\n");
		try {
			out.write(addLenToCommand(CANCEL_COMMAND));
			out.flush();
		} catch (Exception e) { // Socket already dead?
			if (isDebugOn())
				e.printStackTrace();
			debugTime("[IFPinPadIPHybridDriver-interruptTransportLayer] Exception:" + e.getMessage());
		}
	}

	public byte[] powerOff() {

		return exchangeAPDU(STSIPSmartCardReader.POWER_OFF, globalTimeout);
	}
}
