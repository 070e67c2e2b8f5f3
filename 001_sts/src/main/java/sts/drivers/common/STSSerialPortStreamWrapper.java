/*
 * Presents an STSSerialPort as a pair of java.io streams: writes go straight to the port, while
 * reads pull whatever the port returns into a byte buffer held by the wrapper and hand bytes out
 * from there. Both inner stream classes keep a reference to the wrapper and work directly on its
 * port, timeout and buffer fields, so that buffer window is the one state they share. The private
 * helpers grow, refill and drain the window. Only instances with autoclose set close the port, and
 * the connection-based factory method opens its own port and always sets autoclose.
 */
package sts.drivers.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.UnsupportedCommOperationException;

/**
 * Wraps a serial port to provide an input and output stream.
 * NOTE that the close method <b>closes the serial port</b> only when autoclose is set; timeouts are set on this wrapper.<p>
 * NOTE that this class does not observe the synchronization of the utility stream classes, so it is only safe for use in one thread.
 */
public class STSSerialPortStreamWrapper {

	/**
	 * Builds and opens a new port on the given connection, so the wrapper owns that port and
	 * closes it in close.
	 */
	public static STSSerialPortStreamWrapper getInstance(STSSerialConnection connection, int initialTimeout) throws STSSerialPortException {
		return new STSSerialPortStreamWrapper(connection,initialTimeout);
	}

	/**
	 * Wraps an existing port without opening it; pass autoclose true only if close should also
	 * close that port.
	 */
	public static STSSerialPortStreamWrapper getInstance(STSSerialPort port, int initialTimeout, boolean autoclose) {
		return new STSSerialPortStreamWrapper(port,initialTimeout,autoclose);
	}

	private static final int INITIAL_BUFFER_SIZE = 1000;
	private STSSerialPort port;
	private int currentTimeout;
	private boolean autoclose;
	
	private SerialInputStream input;
	private SerialOutputStream output;

	/**
	 * Unread bytes occupy readData from readDataStart for readDataLength bytes; anything before
	 * readDataStart has already been consumed.
	 */
	private byte[] readData = new byte[INITIAL_BUFFER_SIZE];
	private int readDataStart = 0;
	private int readDataLength = 0;

	private STSSerialPortStreamWrapper(STSSerialConnection connection, int initialTimeout) throws STSSerialPortException {
		STSSerialPort port = new STSSerialPort();
		port.setConnection(connection);
		// The Notifier passed here answers true for every buffer it is asked about.
		port.open(new Notifier());
		this.initialise(port, initialTimeout, true);
	}

	private STSSerialPortStreamWrapper(STSSerialPort port, int initialTimeout, boolean autoclose) {
		this.initialise(port, initialTimeout, autoclose);
	}

	private void initialise(STSSerialPort port, int initialTimeout, boolean autoclose) {
		this.port = port;
		this.currentTimeout = initialTimeout;
		this.autoclose = autoclose;
		this.input = new SerialInputStream(this);
		this.output = new SerialOutputStream(this);
	}

	/**
	 * Runs close when the wrapper is finalized, so a port with autoclose set is closed even if the
	 * caller never calls close.
	 */
	protected void finalize() {
		this.close();
	}

	//Miscellaneous serial port ops
	public void close() {
		if( this.autoclose ) {
			// Interrupting first ends any read or write still in progress before the port is
			// closed.
			this.interruptPhysicalLayer();
			this.port.close();
		}
	}

	/**
	 * The timeout applies to all read operations.
	 * @param timeout the timeout passed to the serial port on reads
	 */
	public void setTimeout(final int timeout) {
		this.currentTimeout = timeout;
	}

	/**
	 * Returns the current timeout
	 * @return the timeout
	 */
	public int getTimeout() {
		return this.currentTimeout;
	}

	/**
	 * Interrupt the current read or write operation if we are in a physical layer method.
	 */
	public void interruptPhysicalLayer() {
		port.interruptPhysicalLayer();
	}

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	private void addReadData(final byte[] data) {
		// Grows to exactly the size needed when appending would reach the end. For example, start
		// 990, length 5 and 10 new bytes give 1005 >= 1000, so a 1005-byte buffer is made, the 5
		// unread bytes move to index 0 and the new ones land at 5 to 14.
		if( this.readDataStart + this.readDataLength + data.length >= this.readData.length ) {
			expandReadData(this.readDataStart + this.readDataLength + data.length);
		}
		System.arraycopy(data, 0, this.readData, this.readDataStart + this.readDataLength, data.length);
		this.readDataLength += data.length;
	}

	private void expandReadData(final int newLength) {
		byte[] newBuffer = new byte[newLength];
		System.arraycopy(this.readData, this.readDataStart, newBuffer, 0, this.readDataLength);
		this.readData = newBuffer;
		this.readDataStart = 0;
	}

	private int getAvailable() {
		return this.readDataLength;
	}
	
	private void clearReadData() {
		this.readDataStart = 0;
		this.readDataLength = 0;
	}
	
	/**
	 * Puts one byte back in front of the unread bytes. When no slot is free before them, the
	 * buffer is rebuilt with at least INITIAL_BUFFER_SIZE bytes and the unread data is shifted to
	 * index 1, so the byte lands at index 0.
	 */
	private void pushBackByte(final int b) {
		if( this.readDataStart == 0 ) {
			int newLength = (this.readDataLength+1) > INITIAL_BUFFER_SIZE ? this.readDataLength+1 : INITIAL_BUFFER_SIZE;
			byte[] newBuffer = new byte[newLength];
			System.arraycopy(this.readData, 0, newBuffer, 1, this.readDataLength);
			this.readData = newBuffer;
			this.readDataStart = 1;
		}
		this.readData[--this.readDataStart] = (byte)b; 
	}

	private static class SerialOutputStream extends OutputStream {
		private final STSSerialPortStreamWrapper wrapper;
		
		private SerialOutputStream(final STSSerialPortStreamWrapper wrapper) {
			this.wrapper = wrapper;
		}
		
		public void write(final byte[] data, final int offset, final int length) throws IOException {
			byte[] message = new byte[length];
			System.arraycopy(data, offset, message, 0, length);
			this.write(message);
		}

		/**
		 * Each write form ends here, so each call makes one physical-layer write of a whole array.
		 */
		public void write(final byte[] data) throws IOException {
			wrapper.port.physicalLayerWriteOnly(data, 0);
		}

		public void write(final int b) throws IOException {
			this.write( new byte[] {(byte)b});
		}
	}
	
	private static class SerialInputStream extends InputStream {
		private final STSSerialPortStreamWrapper wrapper;
		
		private SerialInputStream(final STSSerialPortStreamWrapper wrapper) {
			this.wrapper = wrapper;
		}
		
		public int available() throws IOException {
			try {
				// Polls the port with a zero timeout only when nothing is buffered, so an existing
				// nonzero count is returned without touching the port.
				if( this.wrapper.readDataLength == 0 ) {
					this.wrapper.addReadData(this.wrapper.port.physicalLayerAdvanced(new byte[0],0,true, false));
				}
				return this.wrapper.readDataLength;
			} catch( UnsupportedCommOperationException e ) {
				throw new IOException("Unsupported comm operation: " + e.getMessage());
			}
		}

		public int read() throws STSSerialPortTimedOutException, IOException {
			if( this.wrapper.readDataLength == 0 ) {
				try {
					this.wrapper.addReadData(this.wrapper.port.physicalLayerAdvanced(new byte[0], this.wrapper.currentTimeout,false, false));
				} catch( UnsupportedCommOperationException ex ) {
					throw new IOException("Unsupported comm operation: " + ex.getMessage());
				}
			}
			// An empty buffer after the port read is reported as a timeout exception, so this
			// stream never returns -1 for end of stream.
			if( this.wrapper.readDataLength <= 0 ) {
				throw new STSSerialPortTimedOutException("Serial port timed out");
			}
			--this.wrapper.readDataLength;
			// Masking turns the signed byte into 0 to 255, the range InputStream.read must return.
			return this.wrapper.readData[this.wrapper.readDataStart++] & 0x00ff;
		}
		
		/**
		 * If fewer than maxLength bytes are buffered, one read of the serial port is made with the current timeout;
		 * then up to maxLength of the buffered bytes are returned.
		 */
		public int read(final byte[] buffer, final int offset, int maxLength) throws STSSerialPortTimedOutException, IOException {
			try {
				// For example, with 3 bytes buffered and maxLength 10, one port read is made; if
				// it returns 4 bytes, 7 are copied and 7 is returned. With maxLength 0 and an
				// empty buffer, no read is made and the timeout exception is thrown.
				if( this.wrapper.readDataLength < maxLength ) {
					this.wrapper.addReadData(this.wrapper.port.physicalLayerAdvanced(new byte[0],this.wrapper.currentTimeout,false, false));
				}
				if( this.wrapper.readDataLength == 0 ) {
					throw new STSSerialPortTimedOutException("Serial port timed out");
				}
				if( maxLength > this.wrapper.readDataLength ) {
					maxLength = this.wrapper.readDataLength;
				}
				System.arraycopy(this.wrapper.readData,this.wrapper.readDataStart,buffer,offset,maxLength);
				this.wrapper.readDataLength -= maxLength;
				if( this.wrapper.readDataLength == 0 ) {
					// Resetting start once the buffer is drained lets later appends begin at the
					// front of the array instead of forcing it to grow.
					this.wrapper.readDataStart = 0;
				} else {
					this.wrapper.readDataStart += maxLength;
				}
				return maxLength;
			} catch( UnsupportedCommOperationException ex ) {
				throw new IOException(ex.toString());
			}
		}
		
		public int read(final byte[] buffer) throws STSSerialPortTimedOutException, IOException {
			return this.read(buffer, 0, buffer.length);
		}
	}
	
	private class Notifier implements SerialPortIsNotify {
		public boolean isNotify(byte[] message, int data) {
			return true;
		}
	}
}
