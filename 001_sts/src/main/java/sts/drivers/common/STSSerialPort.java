package sts.drivers.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.UnsupportedCommOperationException;

import com.fazecast.jSerialComm.SerialPort;

/**
 * A serial port used by the card reader drivers, on jSerialComm.
 * <p>
 * The physical layer writes a message and collects the reply: bytes are read as they come,
 * polling at the connection's interval, and after each read the owner (SerialPortIsNotify) is
 * asked whether the bytes so far make a whole reply. The reply ends there, at the timeout, or when
 * another thread interrupts the physical layer.
 */
public class STSSerialPort
{
    public STSSerialConnection connection;

    private SerialPort serialPort;
    private SerialPortIsNotify notify;
    /**
     * Volatile because interruptPhysicalLayer runs on another thread than the one polling inside
     * physicalLayerAdvanced.
     */
    private volatile boolean interrupted;
    /**
     * Used only by getInputStream's reads; physical layer calls take their own timeout.
     */
    private int timeout;
    private boolean dtr;

    public void setConnection(STSSerialConnection connection)
    {
        this.connection = connection;
    }

    /**
     * Opens the port named by the connection with its settings.
     * @param notify tells when the bytes read make a whole reply
     * @throws STSSerialPortException if there is no such port, it cannot be opened or set
     */
    public synchronized void open(SerialPortIsNotify notify) throws STSSerialPortException
    {
        if (connection == null || connection.portName == null)
            throw new STSSerialPortException("no serial port set");
        try
        {
            serialPort = SerialPort.getCommPort(connection.portName);
        }
        catch (RuntimeException e)
        {
            // A port name that jSerialComm rejects becomes the checked exception.
            throw new STSSerialPortException("no serial port " + connection.portName + ": " + e);
        }
        if (!serialPort.openPort())
            throw new STSSerialPortException("cannot open serial port " + connection.portName + " for " + connection.ownerName);
        this.notify = notify;
        updateSerialPortParameters(connection);
        setDTR(true);
    }

    public synchronized void close()
    {
        if (serialPort != null)
        {
            serialPort.closePort();
            // Once this is null, later calls fail with "not open" and input stream reads return
            // -1.
            serialPort = null;
        }
    }

    /**
     * Applies the connection's settings to the open port.
     * @throws STSSerialPortException if the port is closed or refuses a setting
     */
    public void updateSerialPortParameters(STSSerialConnection connection) throws STSSerialPortException
    {
        // The connection is stored even when the port is closed and the call throws.
        this.connection = connection;
        if (serialPort == null)
            throw new STSSerialPortException("serial port not open");
        // 2 means two stop bits and 3 means one and a half; any other value means one.
        int stopbits = connection.stopbits == 2 ? SerialPort.TWO_STOP_BITS
                : connection.stopbits == 3 ? SerialPort.ONE_POINT_FIVE_STOP_BITS : SerialPort.ONE_STOP_BIT;
        int flowControl = SerialPort.FLOW_CONTROL_DISABLED;
        // Bit 1 turns on RTS and CTS together, bit 4 XON/XOFF input; both may be set. Parity
        // values 0, 1 and 2 are passed on as jSerialComm's none, odd and even.
        if ((connection.flowControlIn & 1) != 0)
            flowControl |= SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
        if ((connection.flowControlIn & 4) != 0)
            flowControl |= SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
        if (!serialPort.setComPortParameters(connection.baudRate, connection.databits, stopbits, connection.parity)
                || !serialPort.setFlowControl(flowControl))
            throw new STSSerialPortException(STSSerialPortConstants.UNSUPPORTED_PARAMETER + ": " + connection.portName);
    }

    /** Sets the read timeout of the input stream, in milliseconds; 0 waits without end. */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /** Ends a physical layer call that another thread is waiting in. */
    public void interruptPhysicalLayer()
    {
        interrupted = true;
    }

    /** Writes the message and returns the reply. */
    public byte[] physicalLayer(byte[] message, int timeout) throws UnsupportedCommOperationException, IOException
    {
        return physicalLayerAdvanced(message, timeout, false, false);
    }

    /**
     * @param message the bytes to write, none to only read
     * @param timeout milliseconds to wait for a whole reply
     * @param readBufferOnly return the bytes already received, without writing or waiting
     * @param writeOnly write and return no reply
     * @return the reply, empty when nothing came
     */
    public synchronized byte[] physicalLayerAdvanced(byte[] message, int timeout, boolean readBufferOnly, boolean writeOnly)
        throws UnsupportedCommOperationException, IOException
    {
        SerialPort port = getOpenPort();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (readBufferOnly)
        {
            // Takes only what has already arrived; it neither writes nor clears interrupted.
            readAvailable(port, reply);
            return reply.toByteArray();
        }
        // Cleared before each exchange, so an interrupt that came between calls does not end this
        // one.
        interrupted = false;
        write(port, message);
        if (writeOnly)
            return new byte[0];

        // A timeout of 0 or less returns straight after writing, with nothing read.
        long end = System.currentTimeMillis() + timeout;
        while (!interrupted && System.currentTimeMillis() < end)
        {
            if (readAvailable(port, reply) > 0)
            {
                byte[] data = reply.toByteArray();
                // The whole reply so far is offered after each read. With no notify, the first
                // bytes to arrive are returned.
                if (notify == null || notify.isNotify(data, data.length))
                    return data;
            }
            else
            {
                // Sleeps only when nothing came, so bytes arriving in a burst are read without
                // delay.
                sleep(connection.pollIntervalTime);
            }
        }
        // On timeout or interrupt the partial reply is returned, possibly empty.
        return reply.toByteArray();
    }

    public void physicalLayerWriteOnly(byte[] message, int timeout) throws IOException
    {
        write(getOpenPort(), message);
    }

    public void setDTR(boolean on)
    {
        // dtr changes only when the port accepted the change, so isDTR reports the last level set
        // successfully.
        if (serialPort != null && (on ? serialPort.setDTR() : serialPort.clearDTR()))
            dtr = on;
    }

    public void setRTS(boolean on)
    {
        if (serialPort != null)
        {
            if (on)
                serialPort.setRTS();
            else
                serialPort.clearRTS();
        }
    }

    public boolean isDTR()
    {
        return dtr;
    }

    /** @return the port's input; a read waits up to the timeout set, then throws STSSerialPortTimedOutException */
    public InputStream getInputStream()
    {
        return new InputStream()
        {
            public int read() throws IOException
            {
                byte[] one = new byte[1];
                // Masked so that byte 0xFF reads as 255 rather than -1, which means end of stream.
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                // The deadline is fixed once per call, so polling does not extend the wait.
                long end = System.currentTimeMillis() + timeout;
                while (true)
                {
                    // Read once, so a close on another thread cannot null it between the check and
                    // the read.
                    SerialPort port = serialPort;
                    if (port == null)
                        return -1;
                    int available = port.bytesAvailable();
                    // A negative count means the port is gone and reads as end of stream.
                    if (available < 0)
                        return -1;
                    if (available > 0)
                    {
                        // Never takes more than the caller has room for; the remaining bytes wait
                        // for the next read.
                        byte[] data = new byte[Math.min(available, length)];
                        int read = port.readBytes(data, data.length);
                        System.arraycopy(data, 0, buffer, offset, Math.max(read, 0));
                        return read;
                    }
                    // With timeout 0 this waits until data comes or the port closes.
                    if (timeout > 0 && System.currentTimeMillis() >= end)
                        throw new STSSerialPortTimedOutException("no data within " + timeout + " ms");
                    sleep(connection.pollIntervalTime);
                }
            }
        };
    }

    public OutputStream getOutputStream()
    {
        return new OutputStream()
        {
            public void write(int b) throws IOException
            {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] data, int offset, int length) throws IOException
            {
                // Copies the slice because write takes a whole array.
                byte[] part = new byte[length];
                System.arraycopy(data, offset, part, 0, length);
                STSSerialPort.this.write(getOpenPort(), part);
            }
        };
    }

    private SerialPort getOpenPort() throws IOException
    {
        SerialPort port = serialPort;
        if (port == null)
            throw new IOException("serial port not open");
        return port;
    }

    private void write(SerialPort port, byte[] message) throws IOException
    {
        // A null or empty message writes nothing; a short write is an error.
        if (message != null && message.length > 0 && port.writeBytes(message, message.length) != message.length)
            throw new IOException("cannot write to serial port " + connection.portName);
    }

    /** @return the number of bytes added to reply */
    private int readAvailable(SerialPort port, ByteArrayOutputStream reply) throws IOException
    {
        int available = port.bytesAvailable();
        if (available < 0)
            throw new IOException("serial port " + connection.portName + " lost");
        if (available == 0)
            return 0;
        byte[] data = new byte[available];
        int read = port.readBytes(data, available);
        if (read > 0)
            reply.write(data, 0, read);
        return Math.max(read, 0);
    }

    private static void sleep(int millis)
    {
        try
        {
            // At least 1 ms, so an interval of 0 or less does not spin. The interrupt is kept on
            // the thread while the polling loops run to their own end.
            Thread.sleep(Math.max(1, millis));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
