package sts.drivers.cardholder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import sts.common.STSRegistryException;

/**
 * Smart card reader reached over TCP, and the base of the IP reader drivers.
 * <p>
 * open() connects to the reader at the registry's smart card reader IP address and port;
 * commands go through the driver's protocol layer as for serial readers, and the default
 * transport layer frames each message with a two-byte length on the socket. Insertion polling,
 * events and the card commands are those of STSSerialSmartCardReader.
 */
public class STSIPSmartCardReader extends STSSerialSmartCardReader {

	private static final String version = "STS IP Smart Card Reader 3.00 12/12/2026";

	/** STS APDUs to switch the reader itself on and off. */
	public static final byte[] POWER_ON = STSSerialSmartCardReader.POWER_ON;
	public static final byte[] POWER_OFF = STSSerialSmartCardReader.POWER_OFF;
	public static final byte[] EMV_FIRMWARE_VERSION_DEFAULT = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;

	protected Socket soc;
	protected InputStream in;
	protected DataOutputStream out;
	/** True while the socket is connected. */
	protected boolean ipState;
	/** Set when stored magnetic stripe data must be dropped before the next read. */
	protected boolean eraseMsr;

	public String getVersion() {
		return version;
	}

	/**
	 * Connects to the reader.
	 * @throws STSCardReaderException if the reader is open, has no parent or cannot be reached
	 */
	public void open() throws STSCardReaderException {
		openSettings();
		try {
			openIP();
		} catch (IOException e) {
			throw new STSCardReaderException("Unable to connect to " + getAddress() + ": " + e, e);
		} catch (STSRegistryException e) {
			throw new STSCardReaderException("Unable to get reader address", e);
		}
		debugTime("[" + getVersion() + "-open] connected to " + getAddress() + "\n");
		// Set after every new connection, so stored stripe data is dropped before the next read.
		eraseMsr = true;
		opened();
	}

	public void close() {
		closeIP();
		super.close();
	}

	/** Connects the socket to the registry's reader address and port, within the reader timeout. */
	protected void openIP() throws IOException, STSRegistryException {
		// Any earlier connection is dropped first, so a reconnect never leaves two sockets open.
		closeIP();
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(terminal.registry.getSmartCardReaderIPAddress(),
				terminal.registry.getSmartCardReaderIPPort()), globalTimeout);
		// Assigned only after connect succeeds, so a failed connect leaves soc null and ipState
		// false.
		soc = socket;
		in = soc.getInputStream();
		out = new DataOutputStream(soc.getOutputStream());
		ipState = true;
	}

	protected void closeIP() {
		ipState = false;
		if (soc != null) {
			try {
				soc.close();
			} catch (IOException e) {
				debugError("[" + getVersion() + "-closeIP]", e);
			}
		}
		// Cleared even when close failed, so the next call connects afresh.
		soc = null;
	}

	/** @return the reader's address and port */
	public String getAddress() {
		try {
			return terminal.registry.getSmartCardReaderIPAddress() + ":" + terminal.registry.getSmartCardReaderIPPort();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends a message framed with its two-byte length and returns the unframed reply, or
	 * SERIAL_PORT_NOT_RESPONDING when none comes within the timeout. A lost connection is opened
	 * again first.
	 */
	public synchronized byte[] transportLayer(byte[] message, int timeout) {
		try {
			if (!ipState) {
				openIP();
			}
			// writeShort sends the high byte first, so a length of 300 goes out as 01 2C.
			out.writeShort(message.length);
			out.write(message);
			out.flush();
			// At least 1 ms, because a socket timeout of 0 means waiting forever.
			soc.setSoTimeout(Math.max(1, timeout));
			// Any end of stream makes this negative: a -1 first byte gives -256 to -1, and a -1
			// second byte gives -1.
			int length = (in.read() << 8) | in.read();
			if (length < 0) {
				throw new IOException("connection closed");
			}
			byte[] reply = new byte[length];
			// read may return fewer bytes than asked for, so the loop runs until the reply is
			// full.
			for (int read = 0; read < length; ) {
				int count = in.read(reply, read, length - read);
				if (count < 0) {
					throw new IOException("connection closed");
				}
				read += count;
			}
			return reply;
		} catch (InterruptedIOException e) {
			// Closed so that a late reply cannot be read as the answer to the next command; the
			// next call reconnects.
			closeIP();
			return SERIAL_PORT_NOT_RESPONDING;
		} catch (Exception e) {
			debugError("[" + getVersion() + "-transportLayer]", e);
			closeIP();
			readerIsOffline();
			return SERIAL_PORT_NOT_RESPONDING;
		}
	}

	/**
	 * Ends a transport layer call that another thread waits in, by closing the socket; the next
	 * call connects again.
	 */
	public void interruptTransportLayer() {
		// Not synchronized, because the waiting call holds the lock; its blocked read then fails
		// with a SocketException, and the general catch marks the reader offline.
		closeIP();
	}
}
