package sts.drivers.cardholder;

import java.io.IOException;
import java.net.SocketException;

import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.commandbuffering.STSAPDUPredictor;
import sts.drivers.common.commandbuffering.STSCommandOptimizer;

/**
 * Smart card reader driver to work with the BPAD IP drivers
 **/

public class BPADCardReaderIPDriver extends STSIPSmartPinPadReader implements
		STSCommandOptimizer.APDUExchanger {
	// Version string
	private static final String version = "BPADCardReaderIPDriver 1.70 10/03/2008";

	// Translator
	private STSAPDUTranslator translator = new STSAPDUTranslator();

	// our CANCEL command for the BPAD IP drivers
	private static final byte[] CANCEL_APDU = { (byte) 0xFF, 0x0B, 0, 0, 0 };

	private static final byte[] LED_APDU = { (byte) 0xFF, 0x0A, 0x01, 0x01, 0 };

	// SmartNS commands
	private static final String INITLOCAL_CMD_NO_POLLING = "18";

	private static final String EXCHANGEAPDU_CMD = "93";

	private static final String EXTENDED_VERSION_CMD = "13";

	private static final String EXTENDED_VERSION_CMD_PARAM_5 = "5";

	private static final String RESP_OK_STR = "9000";

	// Smart Pin pad IP reader constants for the header field when sending a
	// message
	private static final String HEADER_C = "C";

	// Smart Pin pad IP reader constants for the Source ID field when sending a
	// message
	private static final String SRCID = "ID_";

	// Smart Pin pad IP reader constants for the transaction reference
	private static final String TXNREF = "TXNREF";

	// Smart Pin pad IP reader constants for the SmartNS message layout
	private static final int SMARTNS_MAX_TIMEOUT = 9999;

	private static final int SMARTNS_COMMAND_LEN = 2;

	private static final int SMARTNS_TIMEOUT_LEN = 4;

	private static final int SMARTNS_TXNREF_LENGTH_LEN = 2;

	private static final int SMARTNS_PARAM_LENGTH_LEN = 3;

	private static final int SMARTNS_HEADER_LEN = 1;

	private static final int SMARTNS_HEADER_IDX = 0;

	private static final int SMARTNS_COMBINED_LENGTH_LEN = 4;

	private static final int SMARTNS_COMBINED_LENGTH_IDX = SMARTNS_HEADER_LEN;

	private static final String HEADER_R = "R";

	private static final int SMARTNS_RSP_HEADER_IDX = 0;

	private static final int SMARTNS_RSP_COMLEN_IDX = 1;

	private static final int SMARTNS_RSP_SRCID_IDX = 5;

	private static final int SMARTNS_RSP_CMD_IDX = 9;

	private static final int SMARTNS_RSP_TRANSREF_LEN_IDX = 11;

	private static final int SMARTNS_RSP_TRANSREF_IDX = 13;

	private static final int SMARTNS_RSP_TRANRESULT_IDX = 15;

	private static final int SMARTNS_RSP_STATUS_IDX = 17;

	private static final int SMARTNS_RSP_LEN_PARAM_IDX = 21;

	private static final int SMARTNS_ERROR = 0x32;

	private static final int SMARTNS_RSP_ERRMSG_IDX = 25;

	private int seqNo = 0; // sequence number for srcid

	private STSCommandOptimizer optimizer;

	public void open() throws STSCardReaderException {
		// Super class - the Connect to IP Driver at a socket level
		super.open();
		debugTime("[BPADCardReaderIPDriver-open] Connected to server OK\n");

		// Setup the optimisers
		String[] optimisers = terminal.registry
				.getSmartCardReaderOptimisers();
		STSAPDUPredictor[] predictors = new STSAPDUPredictor[optimisers.length];
		// Each registry entry is a class name loaded by reflection; any failure aborts open, and
		// the optimiser is then left unset.
		for (int i = 0; i < optimisers.length; i++) {
			try {
				predictors[i] = (STSAPDUPredictor) Class.forName(optimisers[i])
						.newInstance();
			} catch (Exception e) {
				throw new STSCardReaderException("Could not create optimiser "
						+ optimisers[i], e);
			}
		}
		optimizer = new STSCommandOptimizer(predictors, this);
	}

	/**
	 * Cleans up the connection
	 **/
	public void close() {
		// Super class - IPDriver -closes the connection at a socket level
		super.close();
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Exchanges an APDU with the reader without the command optimiser
	 * 
	 * @param apdu
	 *            the apdu to be sent
	 * @param timeout
	 *            the time in milliseconds to wait for a response to the apdu
	 * @return the response to the command
	 */

	public STSResponseAPDU exchangeAPDUUnoptimised(STSAPDU apdu, int timeout) {
		if (isDebugOn())
			debugTime("[BPADCardReaderIPDriver-exchangeAPDU] Doing exchange (Timeout:"
					+ timeout + ") Entered with :" + apdu);

		// Call exchange in superclass (IP drivers)
		return new STSResponseAPDU(super.exchangeAPDU(apdu.getAPDU(), timeout));
	}

	/**
	 * Exchanges an APDU with the reader, through the command optimiser when
	 * one has been set up
	 * 
	 * @param command
	 *            the apdu to be sent
	 * @param timeout
	 *            the time in milliseconds to wait for a response to the apdu
	 * @return the response to the command
	 */
	public byte[] exchangeAPDU(byte[] command, int timeout) {
		debugBytes("[BPADCardReaderIPDriver-exchangeAPDU] (Timeout:" + timeout
				+ ") Entered with :", command, true);
		// Before open has built the optimiser, commands go straight to the superclass.
		if (optimizer == null)
			return super.exchangeAPDU(command, timeout);
		return optimizer.exchangeAPDU(new STSAPDU(command), timeout).getAPDU();
	}

	/**
	 * protocolLayer() - Formats a command for the bpad ip drivers and sends it
	 * to the reader
	 * 
	 * @param command
	 *            the command to be sent to the reader as an byte array This is
	 *            in Standard STS format
	 * @param timeout
	 *            the maximum time in milliseconds in which to receive a
	 *            response to the command
	 * @return a byte array containing the response from the reader
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {
		try {
			debugBytes("[BPADCardReaderIPDriver-protocolLayer] (Timeout:"
					+ timeout + ") Entered with :", command, true);
			byte[] response = null;
			String param[] = new String[2];

			// Work out which command this is
			int APDUCode = translator.translateAPDU(command);
			switch (APDUCode) {
			case 0: { // reset
				// Check to see if the reader should be reset if so send
				// RESP_OK
				if ((terminal.registry.getTerminalSupressReset()) == true) {
					debugTime("[BPADCardReaderIPDriver] Supress reset - return RESP_OK");
					return STSSerialPortConstants.RESP_OK;
				}

				// Do the reset for the Initialise local
				// Use a version of the LED's turn on command
				response = this.protocolLayer(LED_APDU, timeout);
				return response;
			}

			case 1: { // vendor type
				String[] paramVer = new String[1];
				paramVer[0] = EXTENDED_VERSION_CMD_PARAM_5;
				byte[] respVer = transportLayer(HEADER_C, SRCID,
						EXTENDED_VERSION_CMD, timeout, TXNREF, paramVer, true);
				return respVer;
			}

			case 301: // pin entry
			case 302: {
				debugTime("[BPADCardReaderIPDriver-protocolLayer] doing Pin entry...\n");
				param[0] = STSPacking.fromPackedByte(command, 0, command.length);
				param[1] = new Integer(timeout).toString();
				byte[] resp = transportLayer(HEADER_C, SRCID, EXCHANGEAPDU_CMD,
						timeout, TXNREF, param, false);

				// A 8E 0A response is reported as cancelled when the pin
				// cancel control asks for it
				if (resp != null && resp.length > 1
						&& resp[resp.length - 2] == (byte) 0x8E
						&& resp[resp.length - 1] == (byte) 0x0A) {
					if (terminal.pinVerification.getPinCancelControl() == 1
							|| terminal.pinVerification.getPinCancelControl() == 2)
						resp = STSSerialPortConstants.COMMAND_WAS_CANCELLED;
				}
				return resp;
			}

			default:
				param[0] = STSPacking.fromPackedByte(command, 0, command.length);
				param[1] = new Integer(timeout).toString();
				return transportLayer(HEADER_C, SRCID, EXCHANGEAPDU_CMD,
						timeout, TXNREF, param, false);
			}
		} catch (STSCardReaderException e) {
			if (isDebugOn())
				e.printStackTrace();
			debugTime("[BPADCardReaderIPDriver-protocolLayer] Exception :"
					+ e.getMessage());
			return e.getErrorResponse();
		}
	}

	/**
	 * Performs the command according the Basic Packet Driver specification, by
	 * constructing string to send to the reader from the header, srcID, cmdID
	 * timeout, txnRef and parameters and then sending it and waiting for a
	 * response from the reader.
	 * 
	 * @param header
	 *            header field of the command
	 * @param srcID
	 *            the src id field of the command
	 * @param cmdID
	 *            the command that is to be send to the reader
	 * @param timeout
	 *            the maximum time in milliseconds in which to receive a
	 *            response to the command
	 * @param txnRef
	 *            the transaction reference for the command
	 * @param params
	 *            the parameter array filed of the command
	 * @param apduGetVersion
	 *            true if the response is version text rather than packed hex
	 * @return a byte array containing the response from the reader
	 */
	private synchronized byte[] transportLayer(String header, String srcID,
			String cmdID, int timeout, String txnRef, String[] params,
			boolean apduGetVersion) {
		try {
			// The source id is "ID_" plus one digit 0 to 9, keeping it at four characters to match
			// the response layout, where the source id spans indexes 5 to 8.
			srcID = srcID + seqNo;
			seqNo++;
			// Wrapping at 10 keeps a single digit; a reply ten commands stale would carry the same
			// id.
			if (seqNo == 10)
				seqNo = 0;
			if (ipState == false) {
				debugTime("[BPADCardReaderIPDriver-transportLayer] ipState is closed - trying to reopen before semding message\n");
				try {
					openIP();
				} catch (Exception e) {
					return new STSCardReaderException(e.toString())
							.getErrorResponse();
				}
			}
			
			try {
				// Socket timeout a little longer than the command timeout
				soc.setSoTimeout(timeout + 5000);
			} catch (Exception ignore) {}

			String resultNS = "";

			String commandNS = "";
			// Debug stuff
			String debugParam = "";
			if ((params != null) && (params.length != 0)) {
				for (int i = 0; i < params.length; i++) {
					debugParam = "(Param[" + i + "]:" + params[i] + ")";
				}
			}
			debugTime("[BPADCardReaderIPDriver-transportLayer] Entered with header:"
					+ header
					+ " | srcID:"
					+ srcID
					+ " | timeout:"
					+ timeout
					+ " |txnRef:" + txnRef + " |" + debugParam + "\n");

			commandNS = buildSmartNSCommand(header, srcID, cmdID, timeout,
					txnRef, params);
			debugTime("[BPADCardReaderIPDriver-transportLayer] smartNS Command :"
					+ commandNS + "\n");

			try {
				String responseNS = sendReceiveMessage(srcID, commandNS,
						timeout);
				debugTime("[BPADCardReaderIPDriver-transportLayer] smartNS Response :"
						+ responseNS + "\n");
				// Convert the smartNS Response to bytes
				resultNS = parseSmartNSResponse(responseNS, header, srcID,
						cmdID, txnRef);
				// An empty parameter field is treated as plain success.
				if (resultNS.length() == 0)
					resultNS = "9000";
				debugTime("[BPADCardReaderIPDriver-transportLayer] smartNS Result :"
						+ resultNS + "\n");

				// Fix Vendor type stuff here as normal packing won't work here
				if (apduGetVersion == true) {
					byte[] versionByte = STSLanguageUtilities
							.getSafeBytes(resultNS);
					byte resultByte[] = new byte[versionByte.length + 2];

					System
							.arraycopy(versionByte, 0, resultByte, 0,
									versionByte.length);
					resultByte[resultByte.length - 2] = (byte) 0x90;
					resultByte[resultByte.length - 1] = (byte) 0x00;
					return resultByte;
				}
			} catch (Exception e) 
			{
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			// Packed hex takes two characters per byte, for example "9000" gives two bytes.
			byte resultByte[] = new byte[resultNS.length() / 2];
			try {
				STSPacking.toPackedByte(resultByte, 0, resultNS, 0, resultNS
						.length());
				return resultByte;
			} catch (STSPackingException e) {
				// Escape the result in the special case that the return packet
				// does not appear to be a valid APDU: return the text followed
				// by 8E 80
				byte[] resultBytes = resultNS.getBytes();
				resultByte = new byte[resultBytes.length + 2];
				System.arraycopy(resultBytes, 0, resultByte, 0,
						resultBytes.length);
				resultByte[resultByte.length - 2] = (byte) 0x8e;
				resultByte[resultByte.length - 1] = (byte) 0x80;
				return resultByte;
			}

		} catch (Exception e) {
			// Catch any exception and return an accurate failed
			// response.
			debugTime("[BPADCardReaderIPDriver-transportLayer] Exception :"
					+ e.getMessage() + "\n");
			if (isDebugOn())
				e.printStackTrace();
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	private void trySendMessage(String command) throws IOException {
		out.writeBytes(command);
		out.flush();
	}

	/**
	 * Reads from the socket until a complete SmartNS message with the given
	 * source id arrives; messages for other source ids are skipped.
	 */
	private String tryReceiveMessage(String srcID, String command, int timeout)
			throws Exception {
		byte[] bigBuffer = new byte[1000];
		StringBuffer totalRead = new StringBuffer();
		boolean haveReceivedHeader = false;
		boolean needMoreData = true;
		// The deadline is fixed once here, so skipping messages for other source ids does not
		// extend the total wait past timeout.
		long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
		int timeReceiveRemaining = 0;
		int dataRead = 0;
		int expectedLength = 0;
		while ((timeReceiveRemaining = (int) (stopReceiveMessageTime - System
				.currentTimeMillis())) > 0) {
			if (needMoreData) {
				// This read blocks until data arrives or the socket timeout set in transportLayer
				// expires, so the loop condition alone does not bound the wait.
				dataRead = in.read(bigBuffer, 0, bigBuffer.length);
				if (dataRead == -1) {
					debugTime("[BPADCardReaderDriver-tryReceiveMessage] read() returned -1");
					throw new SocketException(
							"Input stream closed (read returned -1)");
				}
				String readThisLoop = new String(bigBuffer, 0, dataRead);
				totalRead.append(readThisLoop);
			}
			// Header and combined length
			if (!haveReceivedHeader && totalRead.toString().length() >= 5) {
				haveReceivedHeader = true;
				debugTime("[BPADCardReaderDriver-tryReceiveMessage] Received HEADER:"
						+ totalRead.toString().substring(0, 1)
						+ " COMBINED_LENGTH:"
						+ totalRead.toString().substring(1, 5) + "\n");
				expectedLength = asciiToInt(totalRead.toString().substring(1, 5));
			}
			// Whole message received
			if (haveReceivedHeader
					&& totalRead.toString().length() >= expectedLength + 1 + 4) {
				String smartNSresponse = totalRead.toString().substring(0,
						expectedLength + 1 + 4);
				// Characters 5 to 8 hold the source id, which is "ID_" plus one digit, so a reply
				// to an earlier command is told apart from this one.
				if (!srcID.equals(smartNSresponse.substring(5, 9))) {
					debugTime("[BPADCardReaderDriver-tryReceiveMessage] srcid"
							+ srcID + " mistmatch with "
							+ smartNSresponse.substring(5, 9)
							+ " Keep Listening\n");
					// A mismatched message is dropped, and anything read after it in the
					// same buffer is kept and examined before reading again.
					haveReceivedHeader = false;
					needMoreData = false;
					totalRead.delete(0, expectedLength + 1 + 4);
					continue;
				}
				return smartNSresponse;
			}
			needMoreData = true;
		}
		throw new SocketException("Timed out listening in on socket");
	}

	/**
	 * Sends the command and waits for the response; on an I/O error the
	 * connection is reopened and the command tried once more.
	 */
	private String trySendReceiveMessage(String srcID, String command,
			int timeout) throws STSCardReaderException {
		debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] Entered with (Timeout:"
				+ timeout + ") Command:" + command + "\n");
		String smartNSResponse;
		try {
			trySendMessage(command);
			smartNSResponse = tryReceiveMessage(srcID, command, timeout);
		} catch (IOException e) {
			debugError("[BPADCardReaderIPDriver-trySendReceiveMessage] Socket gone down ! ERROR :",
					e);
			debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] Try closing / opening port \n");
			try {
				closeIP();
				openIP();
				trySendMessage(command);
				smartNSResponse = tryReceiveMessage(srcID, command, timeout);
				debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] Closing / opening port : successful\n");
				debugTime("[BPADCardReaderIPDriver-trySendReceiveMessage] Receiving message : successful\n");
			} catch (Exception retryException) {
				debugError("[BPADCardReaderIPDriver-trySendReceiveMessage] ERROR while reconnecting or retrying command",
						retryException);
				throw new STSCardReaderException(e.toString(), retryException);
			}
		} catch (Exception e) {
			debugError("[BPADCardReaderIPDriver-trySendReceiveMessage] ERROR while trying command",
					e);
			throw new STSCardReaderException(e.toString(), e);
		}
		return smartNSResponse;
	}

	public String sendReceiveMessage(String srcID, String command, int timeout)
			throws Exception {
		return trySendReceiveMessage(srcID, command, timeout);
	}

	public byte[] transportLayer(byte[] command, int timeout) {
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	public void interruptTransportLayer() {
		// Not used for the IP driver
		debugTime("[BPADCardReaderIPDriver-interruptTransportLayer] Entered function\n");
	}

	/**
	 * buildSmartNSCommand() - Helper function used by the transport layer to
	 * create a command string to send to the reader according to the protocol
	 * Takes all the information to be sent as parameters and returns a string
	 * that can be sent
	 * 
	 * @param header
	 *            the header field for the command
	 * @param srcID
	 *            the source id field for the command
	 * @param cmdID
	 *            the command to be sent to the reader
	 * @param timeout
	 *            the time in milliseconds in which the reader should return a
	 *            response to the command
	 * @param txnRef
	 *            the transaction reference for the command
	 * @param params
	 *            the parameter array for the command
	 * @return a string containing the SmartNS command to be sent to the reader
	 */

	private String buildSmartNSCommand(String header, String srcID,
			String cmdID, int timeout, String txnRef, String[] params)
			throws STSCardReaderException {
		try {

			// Adjust the timeout to convert from the mSec timeout into the
			// Reader timeout
			timeout = timeout / 100;
			StringBuffer buf = new StringBuffer();
			// "LLLL" holds the place of the combined length, which is only known once the whole
			// message is built.
			buf.append(header + "LLLL" + srcID + padString(cmdID, 2, '0')
					+ intToAscii(timeout, 4) + intToAscii(txnRef.length(), 2)
					+ txnRef);
			if (params != null && params.length != 0) {
				// The parameter count is written as a plain number, so it is one character only
				// for fewer than ten parameters.
				buf.append(params.length);
				for (int i = 0; i < params.length; i++) {
					buf.append(intToAscii(params[i].length(), 3));
					buf.append(params[i]);
				}
			}
			/*
			 * The length of the string to be send excluding the length and
			 * header
			 */
			int leng = buf.toString().length() - 5;
			String totalLen = intToAscii(leng, 4);
			// Overwrites characters 1 to 4 with the length; intToAscii pads but does not truncate,
			// so a length over 9999 would shift the layout.
			replace(buf, 1, 5, totalLen);
			return buf.toString();
		} catch (Exception e) {
			String msg = "Exception building smartNS command:" + e.getMessage();
			debugTime("[BPADCardReaderIPDriver-buildSmartNSCommand] " + msg
					+ "\n");
			if (isDebugOn())
				e.printStackTrace();
			throw new STSCardReaderException(msg);
		}
	}

	private byte[] convertRespToBytes(String response) {
		return null;
	}

	/**
	 * parseSmartNSResponse() - Helper function used to check the response from
	 * the reader against the sent command and return the parameter field of the
	 * response
	 * 
	 * @param response
	 *            the response string to the command returned by the reader
	 * @param header
	 *            the header to be used for the command
	 * @param srcID
	 *            the source id of the command
	 * @param cmdID
	 *            the command id of the command
	 * @param txnRef
	 *            the transaction reference was sent with the command
	 * 
	 * @return the parameter field of the response, or for a failed command the
	 *         error message followed by 8E82.
	 */
	private String parseSmartNSResponse(String response, String header,
			String srcID, String cmdID, String txnRef)
			throws STSCardReaderException {
		try {
			String result = null;

			// check response begin with header R
			if (!HEADER_R.equals(response
					.substring(SMARTNS_RSP_HEADER_IDX,
							SMARTNS_RSP_HEADER_IDX + 1)))
				throw new STSCardReaderException("does not start with R");

			// check src id
			if (!srcID.equals(response.substring(SMARTNS_RSP_SRCID_IDX,
					SMARTNS_RSP_CMD_IDX)))
				throw new STSCardReaderException("does not have source ID:"
						+ srcID);

			// check command ID is the same
			if (!cmdID.equals(response.substring(SMARTNS_RSP_CMD_IDX,
					SMARTNS_RSP_CMD_IDX + SMARTNS_COMMAND_LEN)))
				throw new STSCardReaderException("does not have commmand ID:"
						+ cmdID);

			// Check transaction ref is the same
			int lenTransRef = 0;
			try {
				lenTransRef = Integer
						.parseInt(response.substring(SMARTNS_RSP_TRANSREF_LEN_IDX,
								SMARTNS_RSP_TRANSREF_LEN_IDX
										+ SMARTNS_TXNREF_LENGTH_LEN));

			} catch (NumberFormatException e) {
				throw new STSCardReaderException(
						"does not have valid length of txnref entry for length of txnref");
			}

			// After a variable-length transaction reference every later field moves by
			// lenTransRef, which is why the fixed indexes below all add it.
			if (!txnRef.equals(response.substring(SMARTNS_RSP_TRANSREF_IDX,
					SMARTNS_RSP_TRANSREF_IDX + lenTransRef)))
				throw new STSCardReaderException("does not have txnRef:"
						+ txnRef);

			// Check transaction result
			int transResult = -1;
			try {
				transResult = Integer
						.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX
								+ lenTransRef, SMARTNS_RSP_TRANSREF_IDX
								+ lenTransRef + 2));
			} catch (NumberFormatException e) {
				throw new STSCardReaderException(
						"does not have valid entry for transaction result");
			}

			// Check transaction status
			int smartNSStatus = -1;
			try {
				smartNSStatus = Integer
						.parseInt(response.substring(SMARTNS_RSP_TRANRESULT_IDX
								+ lenTransRef, SMARTNS_RSP_TRANRESULT_IDX
								+ lenTransRef + 2));
			} catch (NumberFormatException e) {
				throw new STSCardReaderException(
						"does not have valid entry for status result");
			}

			// Get the parameter length field
			int retParaLen = -1;
			try {
				retParaLen = Integer
						.parseInt(response.substring(SMARTNS_RSP_STATUS_IDX
								+ lenTransRef,
								SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef));
			} catch (NumberFormatException e) {
				throw new STSCardReaderException(
						"does not have valid entry for length of parameter field");
			}

			// Get the parameter field response
			result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX
					+ lenTransRef, SMARTNS_RSP_LEN_PARAM_IDX + lenTransRef
					+ retParaLen);

			// Check for Failed command
			if (transResult == SMARTNS_ERROR || smartNSStatus == SMARTNS_ERROR) {
				// Get the error message of this SmartNS field
				result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX
						+ lenTransRef + retParaLen + SMARTNS_RSP_ERRMSG_IDX,
						response.length());
				// Append 8E 82 on the result from the command to cause an
				// exception to be thrown
				result += "8E82"; // Indicates general error in the APDU
			}
			return result;
		} catch (Exception e) {
			if (isDebugOn())
				e.printStackTrace();
			String msg = "Exception parsing response :(" + response + ") :"
					+ e.getMessage();
			debugTime("[BPADCardReaderIPDriver-parseSmartNSResponse] " + msg
					+ "\n");
			throw new STSCardReaderException(msg);
		}
	}
	private static void replace(StringBuffer buffer, int start, int end,
			String str) throws StringIndexOutOfBoundsException {
		// Characters beyond the buffer end are appended, so str must have at least end - start
		// characters.
		if (start < 0) // start is negative
			throw new StringIndexOutOfBoundsException("start is negative");
		if (start > buffer.length()) // start exceeds length
			throw new StringIndexOutOfBoundsException("start exceeds length");
		if (start > end) // start exceeds end
			throw new StringIndexOutOfBoundsException("start exceeds end");

		int iy = 0;
		for (int ix = start; ix < end; ix++) {
			if (ix >= buffer.length()) {
				buffer.append(str.charAt(iy++));
			} else
				buffer.setCharAt(ix, str.charAt(iy++));
		}
	}

	private static String intToAscii(int number, int returnSize) {
		String numberStr = Integer.toString(number);
		StringBuffer strBuf = new StringBuffer(numberStr);
		// Pads with leading zeros up to returnSize; longer numbers are returned as they are.
		for (int i = 0; i < (returnSize - numberStr.length()); i++) {
			strBuf.insert(0, '0');
		}
		return strBuf.toString();
	}

	private static String padString(String padMe, int returnSize, char padder) {
		StringBuffer strBuf = new StringBuffer(padMe);
		for (int i = 0; i < (returnSize - padMe.length()); i++) {
			strBuf.insert(0, padder);
		}
		return strBuf.toString();
	}

	private int asciiToInt(String ascii) {
		return Integer.parseInt(ascii);
	}
}
