package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSSerialPort;

/**
 *
 * The purpose of this class is to act as a wrapper between a higher layer and
 * the STSSerialPort class. STSSerialPortLayerWrapper presents the interface
 * {@link STSCardReaderLayerInterface} to the layer above, but rather than
 * calling down on that interface, the methods call directly on the methods in
 * the STSSerialPort class, and return the resulting messages from those methods.
 * <B>This class therefore is only used for when the bottom layer in an arrangement
 * of layers is the physical serial port. The wrapper will only ever be below a higher
 * layer, it will never have a lower layer (as the physical serial port layer is by
 * definition the lowest layer).</B>
 *
 */
public class STSSerialPortLayerWrapper implements STSCardReaderLayerInterface
{
    private static final String version = "Serial Port Driver Layer Wrapper 1.30 04/03/2008";
    private STSSerialPort serialPort;
    private STSCardReaderLayerInterface layerAbove;
    private byte[] lastReadBuffer = new byte[0];
    /**
     * Create the object that will be used by subsequent layers as the
     * physical layer driver. This object can only be the bottom layer and therefore
     * prevents calls to setLayerBelow by throwing an
     * {@link IllegalStateException}.
     * @param s The {@link STSSerialPort} object that is used for the physical layer to communicate
     * with the reader through
     * {@link STSSerialPort#physicalLayerWriteOnly(byte[], int)},
     * {@link STSSerialPort#physicalLayerAdvanced(byte[], int, boolean, boolean)},
     * and {@link STSSerialPort#interruptPhysicalLayer()}.
     */
    public STSSerialPortLayerWrapper(STSSerialPort s)
    {
        this.serialPort = s;
    }
    /*
     * (non-Javadoc)
     * @see sts.drivers.cardholder.STSCardReaderLayerInterface#setLayerAbove(sts.drivers.cardholder.STSCardReaderLayerInterface)
     */
    public synchronized void setLayerAbove(STSCardReaderLayerInterface layerAbove)
    {
        this.layerAbove = layerAbove;
    }
    /**
     * This method will always throw an IllegalStateException as this
     * class can only be used as the bottom layer.
     * {@inheritDoc}
     */
    public synchronized void setLayerBelow(STSCardReaderLayerInterface layerBelow)
    {
        throw new IllegalStateException("Physical layer cannot have a layer below");
    }
    /* (non-Javadoc)
     * @see sts.drivers.cardholder.STSCardReaderLayerInterface#sendAndReceive(byte[], int, boolean)
     */
    public synchronized byte[] sendAndReceive(byte[] higherMsg, int timeout, boolean readBuffer) throws STSCardReaderException
    {
        try
        {
            byte[] latestMsg = new byte[0];
            // If readBuffer is set to true, then call the physical
            // layer to process a read from the buffer (i.e. higherMsg=new byte[0],
            // timeout=0, readBuffer=true, writeOnly=false), otherwise this buffer
            // is set to zero-length.
            lastReadBuffer = readBuffer ? serialPort.physicalLayerAdvanced(new byte[0], 0, true, false) : new byte[0];
            // Any bytes already buffered are offered to the layer above first; if they form a
            // whole message it is returned at once and nothing is sent, so higherMsg is dropped in
            // that case.
            if (layerAbove.isMessageComplete(lastReadBuffer, lastReadBuffer.length)) return lastReadBuffer;
            // Do the second leg only if timeout is greater than zero,
            // otherwise latestMsg stays zero length.
            if (timeout > 0) latestMsg = serialPort.physicalLayerAdvanced(higherMsg, timeout, false, false);
            // The result is the buffered bytes followed by the new bytes, e.g. 3 buffered plus 5
            // received gives an 8 byte array with the buffered part first.
            byte[] fullMsg = new byte[lastReadBuffer.length+latestMsg.length];
            System.arraycopy(lastReadBuffer, 0, fullMsg, 0, lastReadBuffer.length);
            System.arraycopy(latestMsg, 0, fullMsg, lastReadBuffer.length, latestMsg.length);
            return fullMsg;
        }
        catch (UnsupportedCommOperationException e)
        {
            // Both port failures are reported to the layer above as the same comms failure
            // exception, wrapping the cause.
            throw new STSCardReaderCommsFailureException(e);
        }
        catch (IOException e)
        {
            throw new STSCardReaderCommsFailureException(e);
        }
    }
    /*
     * (non-Javadoc)
     * @see sts.drivers.cardholder.STSCardReaderLayerInterface#send(byte[])
     */
    public synchronized void send(byte[] higherMsg) throws STSCardReaderException
    {
        try
        {
            // Clearing the buffer here stops isMessageComplete from prefixing bytes left over from
            // an earlier read to the reply of this write.
            lastReadBuffer = new byte[0];
            serialPort.physicalLayerWriteOnly(higherMsg,0);
        }
        catch (IOException e)
        {
            throw new STSCardReaderCommsFailureException(e);
        }
    }
    /*
     * (non-Javadoc)
     * @see sts.drivers.cardholder.STSCardReaderLayerInterface#receive(int, boolean)
     */
    public synchronized byte[] receive(int timeout, boolean readBuffer) throws STSCardReaderException
    {
        // A receive is a sendAndReceive with an empty message, so it shares the buffered read and
        // the early return.
        return sendAndReceive(new byte[0], timeout, readBuffer);
    }
    /* (non-Javadoc)
     * @see sts.drivers.cardholder.STSCardReaderLayerInterface#interrupt()
     */
    public void interrupt()
    {
        serialPort.interruptPhysicalLayer();
    }
    /*
     * (non-Javadoc)
     * @see sts.drivers.cardholder.STSCardReaderLayerInterface#isMessageComplete(byte[], int)
     */
    public boolean isMessageComplete(byte[] message, int length) throws STSCardReaderException
    {
        // The check runs on the last buffered bytes followed by the first length bytes of message,
        // e.g. 2 buffered and length 4 are checked as 6 bytes. A length larger than message throws
        // from arraycopy.
        byte[] fullMessage = new byte[length + lastReadBuffer.length];
        System.arraycopy(lastReadBuffer, 0, fullMessage, 0, lastReadBuffer.length);
        System.arraycopy(message, 0, fullMessage, lastReadBuffer.length, length);
        return layerAbove.isMessageComplete(fullMessage, fullMessage.length);
    }
}
