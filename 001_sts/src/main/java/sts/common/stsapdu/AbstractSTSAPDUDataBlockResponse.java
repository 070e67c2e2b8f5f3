package sts.common.stsapdu;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Base class for an STS APDU response, the underlying type of which is
 * just a block of raw data.
 * 
 * A successful response carries RESP_OK_IBA on the tail of its data;
 * that is added and removed here.
 */
public class AbstractSTSAPDUDataBlockResponse extends AbstractSTSAPDUSemiStandardResponse {

    /**
     * Defaults to empty, never null, so serialization works before setData is called.
     */
    private ImmutableByteArray nativeData = ImmutableByteArray.EMPTY_ARRAY;

    /**
     * Constructor that doesn't have a response byte array to wrap; for
     * that functionality see the {@link AbstractSTSAPDUDataBlockResponse#AbstractSTSAPDUDataBlockResponse(byte[])}
     * constructor, ({@link AbstractSTSAPDUDataBlockResponse#AbstractSTSAPDUDataBlockResponse(ImmutableByteArray)}
     * constructor; you may also wish to use
     * the {@link #setData(byte[])} method afterwards.
     */
    public AbstractSTSAPDUDataBlockResponse() { super(); }

    /**
     * A simple constructor that calls <code>super(responseByteArray)</code>.
     *
     * @param responseByteArray The responseByteArray to set.
     */
    public AbstractSTSAPDUDataBlockResponse(ImmutableByteArray responseByteArray) {
        super(responseByteArray);
    }

    /**
     * A simple constructor that calls <code>super(responseByteArray)</code>.
     *
     * @param responseByteArray The responseByteArray to set.
     */
    public AbstractSTSAPDUDataBlockResponse(byte[] responseByteArray) {
        super(responseByteArray);
    }

    /**
     * Sets the native data block.
     * @param nativeData the sequence of bytes
     */
    public void setData(byte[] nativeData)
    {
        setData(ImmutableByteArray.getInstance(nativeData));
    }

    /**
     * Sets the native data block.
     * @param nativeData the sequence of bytes.
     */
    public void setData(ImmutableByteArray nativeData)
    {
        // Null is rejected so nativeData is never null.
        if (nativeData == null) throw new NullPointerException("Parameter to setData cannot be null");
        // Called before assignment so a pending parse cannot overwrite the new data.
        mutatorCalled();
        this.nativeData = nativeData;
    }

    /**
     * Retrieves the data block that was parsed or set.
     * The return value is empty if there is no data.
     * @return the native data.
     */
    public ImmutableByteArray getData()
    {
        accessorCalled();
        return nativeData;
    }

    /**
     * Create an ImmutableByteArray representation of the native data with
     * RESP_OK_IBA appended.
     *
     * @return create a stitched ImmutableByteArray
     */
    protected ImmutableByteArray createNonStandardImmutableByteArray() {
        // For example three data bytes give a five-byte message ending with RESP_OK_IBA.
        return nativeData.append(STSSerialPortConstants.RESP_OK_IBA);
    }

    protected boolean parseNonStandardArray (ImmutableByteArray data)
        throws InvalidMessageException
    {
        // A message without the OK tail is left for the caller to treat as a standard response.
        if (!data.endsWith(STSSerialPortConstants.RESP_OK_IBA))
        {
            return false;
        }
        // Strips the tail, taken here as 2 bytes long; a message of only the tail gives empty
        // data.
        nativeData = data.left(data.length() - 2);
        return true;
    }

    protected void clearNonStandardParsedContent() {
        nativeData = ImmutableByteArray.EMPTY_ARRAY;
    }
}
