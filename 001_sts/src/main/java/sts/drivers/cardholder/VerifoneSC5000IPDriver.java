package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;

import sts.common.STSBerTlv;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Driver that handles the idiosyncrasies of operating the Verifone SC5000
 * over an IP socket.
 */
public class VerifoneSC5000IPDriver extends VerifoneVx610IPDriver {

	public static final String VERSION = "Verifone SC5000 IP driver  1.70 13/03/2009";

	private static final byte[] GETKEY_MAX_DIGITS = new byte[0]; // no maximum
																	// digit count
																	// is sent

	// response messages
	private static final int OK_MESSAGE = 0x4B;
	private static final int FAILURE_MESSAGE = 0x46;
	private static final int RESPONSE_MESSAGE = 0x52;

	private static final byte[] END_OMNI_SESSION = { 0x04 };
	private static final byte[] SELECT_APDU_APP = { 0x02, 'P', '0', '0', '0', '2',
			0x03, 'Q' };

	private static final int ENQ_CHARACTER = 0x05;
	private static final int EOT_CHARACTER = 0x04;

	private static final byte[] DOWNLOAD_MODE_ENQ = wrapCommand(0x44, new byte[] { ENQ_CHARACTER });

	private static final int NOTHING = -1;

	/**
	 * Minimum delay between two messages sent to the reader over the socket.
	 */
	private static final int INTER_PACKET_DELAY = 150; // ms

	/**
	 * Size of the blocks in which longer message bodies are read, so that
	 * storage grows only as the data actually arrives.
	 */
	private static final int RECEIVE_CHUNK_SIZE = 4096;

	/**
	 * The time at which the next message may be sent.
	 */
	private long nextSendTime = 0;

	/**
	 * Current reader mode, NOTHING until a mode has been set.
	 */
	private int currentMode = NOTHING;

	/**
	 * Cancel operation not supported on this device
	 * 
	 * <p>
	 * Name: sendCancelCommand
	 */
	protected void sendCancelCommand() {

		debugTime("[VerifoneSC5000IPDriver-sendCancelCommand] Not supported - no action taken\n");

	}

	protected boolean canCardStatusReturnKeyPress() {
		return false;
	}

	protected int getDisplayRows() {
		return 2;
	}

	/**
	 * Hook for adding control characters to the PIN prompt; the prompt is
	 * returned unchanged on this reader.
	 * 
	 * <p>
	 * Name: addPinPromptControlCharacters
	 */
	protected String addPinPromptControlCharacters(String promptMsg) {

		return promptMsg;
	}

	/**
	 * Builds the PIN prompt from the first displayed line followed by the
	 * language prompt text on a new screen line.
	 * 
	 * <p>
	 * Name: getPinPrompt
	 */
	protected String getPinPrompt() {

		String promptMsg = terminal.registry.getLangString(terminal.getCardHolderDisplay()
				.getLanguage(), "09");

		// special case for escaping other chars etc.
		promptMsg = addPinPromptControlCharacters(promptMsg);

		// The first displayed line is kept above the prompt, separated by the "\nl" line-break
		// sequence.
		promptMsg = normaliseFontSize(displayedText[0] + "\\nl" + promptMsg);

		return promptMsg;
	}

	/**
	 * Introduces a forced delay before PIN entry, unless this is the first
	 * try and more than one try is left.
	 * 
	 * <p>
	 * Name: delayBeforePinEntry
	 */
	protected void delayBeforePinEntry() {
		
		// The delay is skipped only on a first try with more than one try left. An unknown try
		// count (-1) or missing first-try data forces the delay.
		if (!isFirstTry() || getPinTriesLeft() <= 1){
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Uses DF29 to determine if this is the first pin entry attempt
	 * 
	 * <p>
	 * Name: isFirstTry
	 * @return true if this is the first try at PIN entry
	 * 
	 */
	private boolean isFirstTry() {
			
		STSBerTlv tlv = (STSBerTlv)terminal.terminalData.get("DF29");
		
		if (tlv == null){
			return false;
		}
		
		// An empty or missing DF29 counts as not the first try.
		if (tlv.getValue().length == 0){
			return false;
		}

		if (tlv.getValue()[0] == 0){
			return true;
		}
		
		return false;				
	}

	/**
	 * If the data cannot be obtained, return -1
	 * 
	 * <p>
	 * Name: getPinTriesLeft
	 * @return the number of remaining tries
	 * 
	 */
	private int getPinTriesLeft() {
			
		STSBerTlv tlv = (STSBerTlv)terminal.terminalData.get("DF30");
		
		if (tlv == null){
			return -1;
		}
		
		if (tlv.getValue().length == 0){
			return -1;
		}

		// The tries count is read as an unsigned byte, giving 0 to 255.
		return tlv.getValue()[0] & 0x00FF;				
	}
	
	/**
	 * Sends a command to the reader and waits for its response.
	 * <p>
	 * 
	 * @param command
	 *            command from card handler to be sent
	 * @param timeout
	 *            maximum time command should take before timing out
	 * @param customerActionCommand
	 *            is the command permitted to cause a customer status change
	 * @return response from reader
	 * 
	 */
	protected synchronized byte[] transportLayer(byte[] command, int timeout,
			boolean customerActionCommand) {

		debug("\n");
		debugTime("[VerifoneSC5000IPDriver-transportLayer]"
				+ " -------------> Entered Transport Layer\n");


		debugBytes("[VerifoneSC5000IPDriver-transportLayer]"
				+ " Entered with (timeout:" + timeout + "):", command, true);

		interruptTransportLayer = false;

		// open socket
		Socket ipSocket = getSocket();

		// check connection is available
		if ( ipSocket== null) {
			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
		}

		VerifoneSC5000Command commandData = 
			new VerifoneSC5000Command(command, terminal);
		
		int responseMode = commandData.getResponseMode(); 

		// check if this command is valid in the current mode
		if (commandData.getExplicitMode() && 
				currentMode != NOTHING && 
				currentMode != commandData.getCommandMode()){

			debugTime("[VerifoneSC5000IPDriver-transportLayer]"
			+ " Command is sent in the incorrect mode"); 

			return STSSerialPortConstants.COMMAND_NOT_VALID_AT_THIS_POINT;
		}

		// The mode is updated before the send is attempted, so it moves forward even if the send
		// then fails.
		currentMode = commandData.getFutureMode();

		// send command
		try {

			// A command that maps to an empty body sends nothing but still goes on to wait for a
			// response when the timeout is positive.
			if (commandData.getCommand().length > 0){
				sendMessage(ipSocket, commandData.getCommandMode(), responseMode,
						commandData.getCommand(), commandData.requiresACK(), 
						timeout, true);
			}

		} catch (InterruptedIOException exc) {

			debugError("[VerifoneSC5000IPDriver-transportLayer]"
					+ " Timed out while sending message", exc);

			// connection was probably lost...
			setSocket(null);

			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
		} catch (IOException exc) {

			debugError("[VerifoneSC5000IPDriver-transportLayer]"
					+ " Failed to send message", exc);

			// connection was probably lost...
			setSocket(null);

			return STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND;
		}

		// no response is required if zero timeout specified
		if (timeout <= 0) {

			return STSSerialPortConstants.RESP_OK;
		}


		// receive response
		try {

			return receiveMessage(ipSocket, 
					commandData.getResponseMode(), 
					timeout);

		} catch (InterruptedIOException exc) {

			debugError("[VerifoneSC5000IPDriver-transportLayer]"
					+ " Timed out while receiving message", exc);

			// A receive timeout keeps the socket, unlike other receive errors, since the
			// connection may still be usable.
			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
		} catch (IOException exc) {

			debugError("[VerifoneSC5000MLDriver-transportLayer]"
					+ " Failed to receive message", exc);

			// connection was probably lost...
			setSocket(null);

			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
		}

	} // transportLayer

	/**
	 * Pass a message to the OMNI driver to be sent
	 * 
	 */
	protected void sendMessage(Socket ipSocket, byte[] command, int timeout) 
	throws IOException{
		
		debugBytes("[VerifoneSC5000IPDriver-sendMessage] APDU send", command);
		
		VerifoneSC5000Command commandData = 
			new VerifoneSC5000Command(command, terminal);
		
		sendMessage(ipSocket, 
				commandData.getCommandMode(), 
				commandData.getResponseMode(),
				commandData.getCommand(), 
				commandData.requiresACK(), 
				timeout, true);
	}
	
	/**
	 * Receive the response to the given command from the OMNI driver
	 * 
	 */
	protected byte[] receiveMessage(Socket ipSocket, byte[] command, int timeout)
	throws IOException {
		
		debugBytes("[VerifoneSC5000IPDriver-sendMessage] APDU receive", 
				command);
		
		VerifoneSC5000Command commandData = new VerifoneSC5000Command(command, terminal);
		
		return receiveMessage(ipSocket, 
				commandData.getResponseMode(), timeout);
	}
	
	/**
	 * This code sends commands received from the driver
	 * 
	 */
	private void sendMessage(Socket socket, int commandMode, int responseMode, 
			byte[] command, boolean requiresACK, int timeout, boolean allowAutoModeChange) 
		throws InterruptedIOException, IOException {

		debugBytes("[VerifoneSC5000IPDriver-sendMessage]"
				+ " General send command", command);

		debugTime("[VerifoneSC5000IPDriver-sendMessage]          command mode: " +  
				String.valueOf(commandMode));		
		debugTime("[VerifoneSC5000IPDriver-sendMessage]         response mode: " +  
				String.valueOf(responseMode));		
		debugTime("[VerifoneSC5000IPDriver-sendMessage]          requires ACK: " +  
				String.valueOf(requiresACK));

		// make sure send messages are nicely separated
		long now = System.currentTimeMillis();

		if (now < nextSendTime) {
			// The wait is capped at INTER_PACKET_DELAY, so a nextSendTime far in the future never
			// blocks for longer than that.
			int sleepTime = (int) Math.min(nextSendTime - now, INTER_PACKET_DELAY);

			debugTime("[VerifoneSC5000IPDriver-sendMessage] Delaying "
					+ sleepTime + "ms before next send");

			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException exc) {
				// should not happen, but just in case...
			}
		}

		// The next slot is measured from the time read before any sleep, so a delayed send still
		// sets the following send only INTER_PACKET_DELAY after that earlier time.
		nextSendTime = now + INTER_PACKET_DELAY;

		OutputStream out = socket.getOutputStream();

		// if download mode, send ENQ and wait for ACK
		if (commandMode == 0x44){

			out.write(DOWNLOAD_MODE_ENQ);
			out.flush();

			// The ACK waits use globalTimeout rather than the caller's timeout, so a zero-timeout
			// send still waits for the ACK.
			switch (receiveACK(socket, globalTimeout)){

			case OK_MESSAGE:
				break;

			default: 
				throw new IOException("Download-mode ENQ could not be sent");

			}
		}

		// wrap the sent message
		out.write(wrapCommand(responseMode, command));
		out.flush();

		// if required, wait for ACK
		if (requiresACK){

			switch (receiveACK(socket, globalTimeout)){

			case OK_MESSAGE:
				break;

			default: 

				// if specified, try to start a new application in which 
				// to send the command
				if (allowAutoModeChange && commandMode == 0x41) {

					// terminate the current omni session
					sendMessage(socket, 0x4F, 0x4F, END_OMNI_SESSION, 
							false, 0, false);

					// create a new omni session for this application
					sendMessage(socket, 0x44, 0x41, SELECT_APDU_APP, 
							true, 0, false);

					// re-send the command
					sendMessage(socket, commandMode, responseMode, 
							command, true, timeout, false);
				}
				else{	
					throw new IOException("No ACK received while sending command");
				}
			}
		}
	}

	/**
	 * Wrap a command to be sent to the reader
	 * 
	 */
	private static byte[] wrapCommand(int responseMode, byte[] command) {

		byte[] outputMessage = new byte[command.length + 5];

		outputMessage[0] = (byte) responseMode;
		// The length is written as four big-endian bytes after the mode byte, so the frame is
		// always 5 bytes longer than the command. For a 3-byte command this gives 00 00 00 03.
		outputMessage[1] = (byte) (command.length >> 24 & 0xff);
		outputMessage[2] = (byte) (command.length >> 16 & 0xff);
		outputMessage[3] = (byte) (command.length >> 8 & 0xff);
		outputMessage[4] = (byte) (command.length & 0xff);

		System.arraycopy(command, 0, outputMessage, 5, command.length);

		return outputMessage;
	}

	/**
	 * Wait for an OK or FAILURE message, ignoring any other messages
	 * 
	 */
	private int receiveACK(Socket socket, int timeout) 
	throws InterruptedIOException, IOException{

		int length;

		byte[] header = null;
		byte[] message = null;

		debugTime("[VerifoneSC5000IPDriver-receiveACK]");

		long timeoutTime = System.currentTimeMillis() + timeout;

		// Messages other than OK or FAILURE are read fully and discarded, so the stream stays
		// aligned on frame boundaries. When the deadline passes without an ACK, the result is
		// FAILURE_MESSAGE.
		while (System.currentTimeMillis() < timeoutTime ){

			// The socket timeout is reset to the full timeout on each read. A single blocked read
			// can therefore push the total wait past timeoutTime.
			socket.setSoTimeout(timeout);

			InputStream in = socket.getInputStream();

			header = new byte[5];
			receiveBytes(in, header, 0);

			// The header's last four bytes are read as a big-endian unsigned length, the inverse
			// of wrapCommand. A length with the top bit set becomes negative here, and
			// receivePayload rejects it.
			length = (((int) header[1]) & 0xff) << 24
			| (((int) header[2]) & 0xff) << 16
			| (((int) header[3]) & 0xff) << 8
			| ((int) header[4]) & 0xff;

			// get the message
			message = receivePayload(in, length);

			if ((((int) header[0]) & 0xFF) == OK_MESSAGE 
					|| (((int) header[0]) & 0xFF) == FAILURE_MESSAGE) {

				debugBytes("[VerifoneSC5000IPDriver-receiveACK] received header ", header, true);
				debugBytes("[VerifoneSC5000IPDriver-receiveACK]"
						+ "          message ", message, true);

				return ((int) header[0]) & 0xFF;
			} else {

				debugBytes("[VerifoneSC5000IPDriver-receiveACK]"
						+ " Not an OK or FAILURE header ", header, true);
				debugBytes("[VerifoneSC5000IPDriver-receiveACK]"
						+ "                     message ", message, true);

				debugTime("[VerifoneSC5000IPDriver-receiveACK] Message ignored");

			}
		}

		return FAILURE_MESSAGE;

	}

	/**
	 * Receive and parse the reader messages
	 * 
	 */
	private byte[] receiveMessage(Socket socket, int responseMode, int timeout) 
	throws InterruptedIOException, IOException{

		byte[] header;
		byte[] message = null;
		int length;

		debugTime("[VerifoneSC5000IPDriver-receiveMessage]");

		socket.setSoTimeout(timeout);

		InputStream in = socket.getInputStream();

		long timeoutTime = System.currentTimeMillis() + timeout;

		while (System.currentTimeMillis() < timeoutTime ){

			header = new byte[5];
			receiveBytes(in, header, 0);

			length = (((int) header[1]) & 0xff) << 24
			| (((int) header[2]) & 0xff) << 16
			| (((int) header[3]) & 0xff) << 8
			| ((int) header[4]) & 0xff;

			// get the message
			message = receivePayload(in, length);


			// Only RESPONSE_MESSAGE frames are returned. Other frames and single-byte EOT
			// responses are skipped, and the loop keeps reading until the deadline.
			if ((((int) header[0]) & 0xff) != RESPONSE_MESSAGE) {

				// this is not a response header, so flag to the log and ignore
				debugBytes("[VerifoneSC5000IPDriver-receiveMessage]"
						+ " Not an response header ", header, true);
				debugBytes("[VerifoneSC5000IPDriver-receiveMessage]"
						+ "                message ", message, true);

				debugTime("[VerifoneSC5000IPDriver-receiveMessage] Message ignored");

				continue;

			} else if (message.length == 1 && 
					message[0]== EOT_CHARACTER){

				// this is an EOT, so just ignore
				debugBytes("[VerifoneSC5000IPDriver-receiveMessage] EOT received ", 
						header, true);
				debugBytes("[VerifoneSC5000IPDriver-receiveMessage]"
						+ "      message ", message, true);

				debugTime("[VerifoneSC5000IPDriver-receiveMessage] Message ignored");

				continue;

			}
			

			debugBytes("[VerifoneSC5000IPDriver-receiveMessage]"
					+ " message received", message);

			// if in APDU mode then chop off CRC
			if (responseMode == 0x41){

				if (message.length < 2) {
					throw new IOException(
						"APDU response from card reader too short: " + message.length);
				}

				// chop off the checksum before returning response
				byte[] newMessage = new byte[message.length-2];

				System.arraycopy(message, 0, newMessage, 0, newMessage.length);

				message = newMessage;

				debugBytes("[VerifoneSC5000IPDriver-receiveMessage]"
						+ " APDU mode: stripped CRC", message);
			}

			return message;
		}

		// This is thrown only after the deadline passes with every frame ignored. The caller
		// reports it as a timeout, not as a lost connection.
		throw new InterruptedIOException(
			"Not a response message from card reader");
	}

	/**
	 * Read a message body of the given length, growing the buffer only as
	 * the data arrives.
	 * 
	 */
	private byte[] receivePayload(InputStream in, int length) throws IOException {

		if (length < 0) {
			throw new IOException("Invalid message length from card reader: " + length);
		}

		// Short bodies are read in one array. Longer ones are read in RECEIVE_CHUNK_SIZE pieces so
		// that a large advertised length does not allocate the whole buffer before any data has
		// arrived.
		if (length <= RECEIVE_CHUNK_SIZE) {
			byte[] message = new byte[length];
			if (length > 0) {
				receiveBytes(in, message, 0);
			}
			return message;
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(RECEIVE_CHUNK_SIZE);
		byte[] chunk = new byte[RECEIVE_CHUNK_SIZE];
		int remaining = length;

		while (remaining > 0) {
			int count = Math.min(remaining, RECEIVE_CHUNK_SIZE);
			// The shared chunk array is reused for full blocks. Only the final partial block gets
			// its own array, so receiveBytes fills exactly count bytes. For a length of 10000 this
			// reads 4096, 4096, then 1808.
			byte[] part = (count == chunk.length) ? chunk : new byte[count];
			receiveBytes(in, part, 0);
			buffer.write(part, 0, count);
			remaining -= count;
		}

		return buffer.toByteArray();
	}

	/**
	 * Always returns an empty max-digits value, so no maximum length is
	 * sent to the reader.
	 * 
	 */
	protected byte[] getGetKeyMaxDigits() {

		return GETKEY_MAX_DIGITS;
	}

	/**
	 * Track 2 data from this reader always includes the sentinels.
	 * 
	 */
	protected boolean track2DataIncludesSentinels(byte[] data, int start, int length) {

		return true;
	}

}
