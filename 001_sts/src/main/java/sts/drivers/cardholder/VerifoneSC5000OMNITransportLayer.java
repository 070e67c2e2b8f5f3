/*
 * Carries byte messages to and from a PIN pad over a serial port, with acknowledgement, retries
 * and two trailing check bytes on received frames. sendMessage writes a single control byte
 * straight out and writes anything else up to three times, until waitForAck sees an ACK.
 * receiveMessage reads a start byte and a type byte, then looks the type up in MESSAGE_TYPES to
 * choose between reading up to an ETX and reading a two-byte length. It checks the frame with the
 * shared lrcGen and answers with an ACK, or with a NAK and a re-read. ACK, NAK and plain writes
 * share nextResendTime, which keeps them at least waitBeforeSend milliseconds apart.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Hashtable;

import sts.common.CRC16L;
import sts.drivers.common.STSSerialPortStreamWrapper;
import sts.drivers.common.STSSerialPortTimedOutException;

public class VerifoneSC5000OMNITransportLayer implements
		VerifoneSC5000TransportLayer {
	
	/**
	 * Result codes of waitForAck, which returns only ACK, NAK or UNEXPECTED and throws in the
	 * remaining cases.
	 */
	public static final int UNEXPECTED = -1;
	public static final int NOTHING = 0;
	public static final int ACK = 1;
	public static final int NAK = 2;
	
	private static final int STX_CHARACTER = 0x02; // ctrl-B
	private static final int ETX_CHARACTER = 0x03; // ctrl-C
	private static final int STX2_CHARACTER = 0x0f; // ctrl-O
	private static final int ETX2_CHARACTER = 0x0e; // ctrl-N
	private static final int EOT_CHARACTER = 0x04; // ctrl-D
	private static final int ENQ_CHARACTER = 0x05; // ctrl-E
	private static final int ACK_CHARACTER = 0x06; // ctrl-F
	private static final int NAK_CHARACTER = 0x15; // ctrl-U
	
	/**
	 * Framing kinds: HAS_ETX frames end at an ETX or ETX2 byte, HAS_LEN frames carry their own
	 * length, and UNKNOWN frames are read as if they had an ETX.
	 */
	private static final int UNKNOWN = 0;
	private static final int HAS_ETX = 1;
	private static final int HAS_LEN = 2;
	
	/**
	 * Keys and values are the same MessageType objects; because equality looks only at the
	 * character, a lookup with new MessageType(type) returns the full entry for that type byte.
	 */
	private static final Hashtable MESSAGE_TYPES = new Hashtable();
	private static final MessageType UNKNOWN_MESSAGE_TYPE;
	static {
		MessageType mt;
		MESSAGE_TYPES.put(mt = new MessageType('O', HAS_ETX,    "Open file for update"),           mt);
		// Two big-endian length bytes, and an array that is the length plus 10 bytes; those 10
		// include the four header bytes and the two check bytes.
		MESSAGE_TYPES.put(mt = new MessageType('W', HAS_LEN, 2,  10, "Write data to file"),        mt);
		MESSAGE_TYPES.put(mt = new MessageType('I', HAS_LEN, 2,  10, "Insert data in file"),       mt);
		MESSAGE_TYPES.put(mt = new MessageType('C', HAS_ETX,     "Close file"),                    mt);
		MESSAGE_TYPES.put(mt = new MessageType('L', HAS_ETX,     "Location data entered into CONFIG.SYS"), mt);
		MESSAGE_TYPES.put(mt = new MessageType('M', HAS_ETX,     "Message display"),               mt);
		MESSAGE_TYPES.put(mt = new MessageType('P', HAS_ETX,     "Password set"),                  mt);
		MESSAGE_TYPES.put(mt = new MessageType('T', HAS_ETX,     "Time & date set"),               mt);
		MESSAGE_TYPES.put(mt = new MessageType('S', HAS_ETX,     "Successful completion"),         mt);
		MESSAGE_TYPES.put(mt = new MessageType('U', HAS_ETX,     "Unsuccessful completion"),       mt);
		MESSAGE_TYPES.put(mt = new MessageType('A', HAS_ETX,     "Upload all entries in CONFIG.SYS"), mt);
		MESSAGE_TYPES.put(mt = new MessageType('N', HAS_ETX,     "Upload names of all files"),     mt);
		MESSAGE_TYPES.put(mt = new MessageType('F', HAS_ETX,     "Upload file"),                   mt);
		UNKNOWN_MESSAGE_TYPE = new MessageType((char) 0, UNKNOWN,    "Unknown message type");
	}

	private static final int MAXIMUM_READ_ATTEMPTS = 3;
	private static final int MAXIMUM_WRITE_ATTEMPTS = 3;
	private static final int MAXIMUM_PLAIN_SEND_ATTEMPTS = 10;
	private static final int LINK_LEVEL_TIMEOUT = 100;
	
	private static final byte[] NO_DATA  = new byte[0];
	private static final byte[] NAK_DATA = { (byte) NAK_CHARACTER };
	private static final byte[] ACK_DATA = { (byte) ACK_CHARACTER };
	
	private STSSerialPortStreamWrapper port;
	private OutputStream out;
	private PushbackInputStream in;
	private DriverLogger log;
	/**
	 * Minimum gap in milliseconds between the end of one ACK, NAK or plain write and the start of
	 * the next one.
	 */
	private long waitBeforeSend = 100;
	/**
	 * Zero until the first ACK, NAK or plain write, so the first of these is never delayed.
	 */
	private long nextResendTime = 0;
	
	private CRC16L lrcGen = new CRC16L(0xA001);
	
	public VerifoneSC5000OMNITransportLayer(STSSerialPortStreamWrapper port, DriverLogger log) {
		this.port = port;
		this.out = port.getOutputStream();
		// The pushback buffer lets waitForAck return a non-ACK byte to the stream.
		this.in = new PushbackInputStream(port.getInputStream(), 10);
		this.log = log;
	}
	
	public void sendMessage(byte[] message) throws STSSerialPortTimedOutException, IOException {
		
		// A single control character is sent as is, without waiting for an ACK
		if (message.length == 1 && message[0] < 32) {
			plainSendMessage(message);
		} else {
			transportLayerSendMessage(message);
		}
		
	}

	public void plainSendMessage(byte[] message) throws IOException {
		debugBytes("plainSendMessage", "", message);
		waitToSend();
		clearReadData();
		out.write(message);
		endWaitToSend();
	}

	private void transportLayerSendMessage(byte[] message) throws IOException,
			STSSerialPortTimedOutException {
		// A NAK, an unexpected byte or a timeout each use up one attempt; after three failures the
		// method throws.
		for (int attempt = 1; attempt <= MAXIMUM_WRITE_ATTEMPTS; attempt++) {
			
			debugTime("receiveMessage", "Send attempt " + attempt + " of " + MAXIMUM_WRITE_ATTEMPTS);

			// Clearing the input first stops leftover bytes, including any byte pushed back by
			// waitForAck, from being taken as the answer.
			clearReadData();
			out.write(message);
			out.flush();
	
			try {
				if (waitForAck(LINK_LEVEL_TIMEOUT) == ACK) {
					return;
				}
			} catch (STSSerialPortTimedOutException e) {
				debugTime("receiveMessage", "Timed out waiting for message");
			}
		}

		debugTime("receiveMessage", "Send attempts failed");
		throw new STSSerialPortTimedOutException("No ACK from PIN pad");
	}

	/**
	 * The timeout is set on the port before the read; a byte that is neither ACK nor NAK is pushed
	 * back so a later read can see it.
	 */
	public int waitForAck(int timeout) throws STSSerialPortTimedOutException, IOException {
		debugTime("waitForAck", "Waiting for ACK");
		port.setTimeout(timeout);
		int b = in.read();
		if (b == -1) {
			throw new IOException("Serial port was closed while waiting for ACK");
		} else if (b == ACK_CHARACTER) {
			debugTime("waitForAck", "ACK received");
			return ACK;
		} else if (b == NAK_CHARACTER) {
			debugTime("waitForAck", "NAK received");
			return NAK;
		} else {
			debugTime("waitForAck", "Unexpected data received " + Integer.toString(b, 16));
			in.unread(b);
			return UNEXPECTED;
		}
	}
	
	public byte[] receiveMessage(int timeout) throws STSSerialPortTimedOutException, IOException {
        // Each attempt resets the port timeout to the caller's value for the STX wait.
        long timeoutTime = System.currentTimeMillis() + timeout;
        port.setTimeout(timeout);
		
        for (int attempt = 1; attempt <= MAXIMUM_READ_ATTEMPTS; attempt++) {
            
            debugTime("receiveMessage", "Read attempt " + attempt + " of " + MAXIMUM_READ_ATTEMPTS);
            port.setTimeout(timeout);
            
            try {
                
				int stx = in.read();
				if (stx < 0) {
					throw new IOException("Socket closed while waiting for STX");
				} else if (stx == STX_CHARACTER || stx == STX2_CHARACTER) {
					/* This is a message */
				} else if (stx == EOT_CHARACTER) {
					/* An EOT before a message is ignored */
					debugTime("receiveMessage", "Expected STX, got EOT - continuing to wait");
					// An EOT still uses up one of the read attempts.
					continue;
					
				} else {
					// Any other leading byte makes the caller send a NAK and wait for the frame
					// again.
					throw new MessageRequiresResendException("Expected STX, got " + Integer.toString(stx, 16));
				}
		
                // Once a frame has started, the rest of its bytes are read with the shorter
                // link-level timeout.
                port.setTimeout(LINK_LEVEL_TIMEOUT);
                
				int type = in.read();
				if (type < 0) {
					throw new IOException("Socket closed while waiting for packet type");
				}
		
				MessageType messageType = (MessageType) MESSAGE_TYPES.get(new MessageType(type));
				if (messageType == null) {
					messageType = UNKNOWN_MESSAGE_TYPE;
				}
				
				if (isDebugOn()) {
					debugTime("receiveMessage", "Read message header STX=" + Integer.toString(stx, 16));
					debugTime("receiveMessage", "                   Type=" + Integer.toString(type, 16));
					debugTime("receiveMessage", "Message type " + messageType);
				}
		
				byte[] response;

				if (messageType.getType() == HAS_ETX) {

					response = readToETX(stx, type);
					
				} else if (messageType.getType() == HAS_LEN) {

					response = readToLength(stx, type, messageType, attempt == MAXIMUM_READ_ATTEMPTS);
					
				} else {
					
					/* The end of an unknown message can't be known for sure,
					 * so it is read up to the next ETX.
					 */
					response = readUnknownMessage(stx, type, attempt == MAXIMUM_READ_ATTEMPTS);
					
				}
				
				sendACK();

				return response;

			} catch (MessageRequiresResendException e) {

				debugTime("receiveMessage", "Requires resend: " + e.getMessage());
				sendNAK();
				
			}
										
		}
		
        // This point is reached only when every attempt ended in an EOT or a NAK.
        throw new STSSerialPortTimedOutException("Failed to send message");
    }

	private byte[] readUnknownMessage(int stx, int type, boolean noMoreTries) throws IOException, MessageRequiresResendException {
		debugTime("readUnknownMessage", "Unknown message type: " + Integer.toString(type, 16));
		return readToETX(stx, type);
	}
	
	/**
	 * The returned array holds STX, type, body, the ETX and two check bytes, which is the layout
	 * checkCRC expects.
	 */
	private byte[] readToETX(int stx, int type) throws IOException, MessageRequiresResendException {
		debugTime("readToETX", "");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		
		buffer.write(stx);
		buffer.write(type);
		
		while (true) {
			
			int b = in.read();
			if (b < 0) {
				throw new IOException("Socket closed while reading to ETX");
			} 

			buffer.write(b);
			
			if (b == ETX_CHARACTER || b == ETX2_CHARACTER) {
				break;
			}
		}

		int b = in.read();
		if (b < 0) {
			throw new IOException("Socket closed while waiting for CRC");
		}
		
		buffer.write(b);
		
		b = in.read();
		if (b < 0) {
			throw new IOException("Socket closed while waiting for CRC");
		}
		
		buffer.write(b);
		
		byte[] message = buffer.toByteArray();
		
		if (!checkCRC(message)) {
			throw new MessageRequiresResendException("Invalid CRC after ETX");
		}
		
		return message;
	}

	private byte[] readToLength(int stx, int type, MessageType messageType,
			boolean noMoreTries) throws IOException, MessageRequiresResendException {
		
		int lengthLength = messageType.getLenBytes();
		byte[] lengthBytes = new byte[lengthLength];
		int length = 0;
		for (int i = 0; i < lengthLength; i++) {
			int b = in.read();
			if (b < 0) {
				throw new IOException("Socket closed while reading byte " + (i + 1) + " of length");
			}
			
			// Length bytes are taken high byte first; for example 0x00 then 0x05 gives a length of
			// 5, so the array is 15 bytes.
			length = (length << 8) | (b & 0xff);
			lengthBytes[i] = (byte) b;
		}
		
		byte[] message = new byte[length + messageType.getLenExtras()];
		message[0] = (byte) stx;
		message[1] = (byte) type;
		System.arraycopy(lengthBytes, 0, message, 2, lengthBytes.length);

		int bytesRead = 2 + lengthLength;
		// A single read may return fewer bytes than asked for, so reading goes on until the array
		// is full.
		while (true) {
		
			int readThisTime = in.read(message, bytesRead, message.length - bytesRead);
			if (readThisTime < 0) {
				throw new IOException("Socket closed while reading message");
			}
			bytesRead += readThisTime;
			
			if (bytesRead >= message.length) {
				break;
			}
		
		}
		
		if (!checkCRC(message)) {
			
			throw new MessageRequiresResendException("Invalid CRC after reading " + message.length + " bytes");
		}
		
		return message;
	}
	
	/**
	 * Like sendACK, it waits out the send gap and drops any pending input before the single byte
	 * goes out.
	 */
	private void sendNAK() throws IOException {
		debugTime("sendNAK", "");
		waitToSend();
		clearReadData();
		out.write(NAK_CHARACTER);
	}
	
	private void sendACK() throws IOException {
		debugTime("sendACK", "");
		waitToSend();
		clearReadData();
		out.write(ACK_CHARACTER);
	}
	
	private void clearReadData() throws IOException {
		// The loop runs until nothing is left, so bytes that arrive while a chunk is being drained
		// are dropped too.
		while (in.available() > 0) {
			byte[] data = new byte[in.available()];
			in.read(data);
			debugBytes("clearReadData", "Discarding unexpected data", data);
		}
	}

	private boolean checkCRC(byte[] message) {
		return checkCRC(message, 0, message.length);
	}
	
	/**
	 * The check covers everything from the byte after STX up to the ETX or the last body byte, and
	 * skips the two trailing bytes. For a 6-byte frame STX,'S',x,ETX,hi,lo that is indices 1 to 3,
	 * and hi and lo are then compared with the high and low bytes of the result.
	 */
	private boolean checkCRC(byte[] message, int offset, int length) {
		lrcGen.reset();
		lrcGen.update(message, offset + 1, length - 3);
		int lrc = (int) lrcGen.getValue();
		
		debugBytes("checkCRC", "Message", message);
		debugTime("checkCRC", "CRC=" + Integer.toString(lrc, 16));
		
		if ((lrc >> 8 & 0xff) != (message[offset + length - 2] & 0xff)) {
			return false;
		} else if ((lrc & 0xff) != (message[offset + length - 1] & 0xff)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns a copy of the message with the two check bytes appended high byte first; unlike
	 * checkCRC, the check runs over the whole input.
	 */
	private byte[] addCRCC(byte[] message) {
		byte[] llMessage = new byte[message.length + 2];
		System.arraycopy(message, 0, llMessage, 0, message.length);
		lrcGen.reset();
		lrcGen.update(message, 0, message.length);
		long lrc = lrcGen.getValue();
		llMessage[message.length] = (byte) (int) (lrc >> 8 & 0xff);
		llMessage[message.length + 1] = (byte) (int) (lrc & 0xff);
		return llMessage;
	}

	/**
	 * Sleeps until nextResendTime if that time has not yet passed; an interrupt only ends the
	 * sleep early. It then pushes nextResendTime forward, so that sends following one another are
	 * spaced apart.
	 */
	private void waitToSend() {
		
		if (nextResendTime <= 0) {
			return;
		}
		
		long sleepTime = nextResendTime - System.currentTimeMillis();
		
		if (sleepTime > 0) {
			
			debugTime("waitToSend", "Waiting " + sleepTime + " milliseconds before send");
			
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {}
		}

		endWaitToSend();
		
	}
	
	private void endWaitToSend() {
		nextResendTime = System.currentTimeMillis() + waitBeforeSend;
	}
	
	/**
	 * Thrown for a bad leading byte or a failed check, and caught in receiveMessage, which then
	 * sends a NAK and tries again.
	 */
	private static class MessageRequiresResendException extends Exception {
		
		private String message;
		
		public MessageRequiresResendException(String message) {
			this.message = message;
		}
		
		public String getMessage() {
			return message;
		}

	}
	
	/**
	 * Describes one type byte: its framing kind, and for length-framed types the number of length
	 * bytes and the extra bytes added to the length.
	 */
	private static class MessageType {
	
		private int character;
		private int type;
		private String description;
		private int lenBytes;
		private int lenExtras;
		
		public MessageType(char character, int type, int lenBytes, int lenExtras, String description) {
			this.character = character;
			this.type = type;
			this.lenBytes = lenBytes;
			this.lenExtras = lenExtras;
			this.description = description;
		}
		
		public MessageType(char character, int type, String description) {
			this(character, type, 0, 0, description);
		}
		
		public MessageType(char character) {
			this(character, 0, "");
		}

		public MessageType(int character) {
			this((char) character, 0, "");
		}
		
		public int getCharacter() {
			return character;
		}
		
		public int getType() {
			return type;
		}
		
		public int getLenBytes() {
			return lenBytes;
		}
		
		public int getLenExtras() {
			return lenExtras;
		}
		
		public String getDescription() {
			return description;
		}
	
		public boolean equals(Object o) {
			if (!(o instanceof MessageType)) {
				return false;
			}
			
			return ((MessageType) o).character == character;
		}
		
		/**
		 * Built from the character alone, to agree with equals; for 'S' (0x53) it gives 0x5353.
		 */
		public int hashCode() {
			return (character << 8) | character;
		}
		
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append('"').append(description).append('"')
				.append(" character=").append((char) character);
			// Any kind other than HAS_ETX, UNKNOWN included, is printed in the length form, so the
			// unknown entry shows STX,Len:0+0.
			if (type == HAS_ETX) {
				buf.append(" STX->ETX");
			} else {
				buf.append(" STX,Len:").append(lenBytes).append('+').append(lenExtras);
			}
			return buf.toString();
		}

	}
	
	private boolean isDebugOn() {
		return log.isDebugOn();
	}
	
	/**
	 * Each log line is tagged with the class name and the given method label.
	 */
	private void debugTime(String method, String message) {
		log.debugTime("[VerifoneSC5000OMNITransportLayer-" + method + "] " + message);
	}
	
	private void debugBytes(String method, String message, byte[] data) {
		log.debugBytes("[VerifoneSC5000OMNITransportLayer-" + method + "] " + message, data);
	}
	
	private void debugBytes(String method, String message, byte[] data, boolean alpha) {
		log.debugBytes("[VerifoneSC5000OMNITransportLayer-" + method + "] " + message, data, alpha);
	}

}
