package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

/**
 * A full response to a Read Keystroke command.
 */
public class STSAPDUReadKeystrokeResponse extends AbstractSTSAPDUSemiStandardResponse
{
    /**
     * Constructs a new empty Read Keystroke response
     */
    //----------------------------------------------------------------------
    // Default Constructor
    //----------------------------------------------------------------------
    public  STSAPDUReadKeystrokeResponse() 
    {
        super();
    }

    /**
     * Constructs a new Read Keystroke response with the given content
     * @param  response  An array containing the response.
     */
    //----------------------------------------------------------------------
    // ByteArray Constructor
    //----------------------------------------------------------------------
    public  STSAPDUReadKeystrokeResponse(ImmutableByteArray response)
    {
        super(response);
    }

    /**
     * Constructs a new Read Keystroke response with the given content
     * @param  response  An array containing the response.
     */
    //----------------------------------------------------------------------
    // Raw Array Constructor
    //----------------------------------------------------------------------
    public  STSAPDUReadKeystrokeResponse(byte[] response) 
    {
        super(response);
    }

    /**
     * Private to share the implementation of the isEnter, isCursorUp, etc
     * methods.
     * @param  keyToCheck  The keycode to check against this response
     * @return  True if the key in this response matches the given keycode
     */
    //----------------------------------------------------------------------
    // isKey
    //----------------------------------------------------------------------
    private boolean isKey(int keyToCheck) 
    {
        accessorCalled();
        // Compares the raw key code held from the first response byte.
        return _key == keyToCheck;
    }

    /**
     * @return  True if the key in this response is the Enter key
     */
    //----------------------------------------------------------------------
    // isEnterKey
    //----------------------------------------------------------------------
    public boolean isEnterKey() 
    {
        return isKey(13);
    }
    
    /**
     * @return  True if the key in this response is the Cancel key
     */
    //----------------------------------------------------------------------
    // isCancelKey
    //----------------------------------------------------------------------
    public boolean isCancelKey() 
    {
        return isKey(27);
    }

    /**
     * @return  True if the key in this response is the Cursor Left key
     */
    //----------------------------------------------------------------------
    // isCursorLeftKey
    //----------------------------------------------------------------------
    public boolean isCursorLeftKey() 
    {
        return isKey(193);
    }

    /**
     * @return  True if the key in this response is the Cursor Right key
     */
    //----------------------------------------------------------------------
    // isCursorRightKey
    //----------------------------------------------------------------------
    public boolean isCursorRightKey() 
    {
        return isKey(194);
    }

    /**
     * @return  True if the key in this response is the Cursor Up key
     */
    //----------------------------------------------------------------------
    // isCursorUpKey
    //----------------------------------------------------------------------
    public boolean isCursorUpKey() 
    {
        return isKey(195);
    }

    /**
     * @return  True if the key in this response is the Cursor Down key
     */
    //----------------------------------------------------------------------
    // isCursorDownKey
    //----------------------------------------------------------------------
    public boolean isCursorDownKey() 
    {
        return isKey(196);
    }

    /**
     * @return  The number <N> if the key response in this message is the
     *          <N> function key.
     *          OR
     *          -1 if this response is not a function key
     */
    //----------------------------------------------------------------------
    // getFunctionKey
    //----------------------------------------------------------------------
    public int getFunctionKey()  
    {
        accessorCalled();
        // Codes 0xF0..0xFF are function keys; the low nibble is the number, so 0xF3 gives 3.
        if  (((_key & 0xF0) == 0xF0)) 
        {
            return _key & 0x0F;
        } 
        else 
        {
            return -1;
        }
    }

    /**
     * Convenience method to determine if this response is cancelled.
     * @return  True if this response is cancelled.  Otherwise, false.
     */
    //----------------------------------------------------------------------
    // isCancelled
    //----------------------------------------------------------------------
    public boolean isCancelled() 
    {
        // Compares the whole response with the cancelled constant, independent of any parsed key.
        return getImmutableByteArray()
                .equals(ImmutableByteArray.getInstance(STSSerialPortConstants.COMMAND_WAS_CANCELLED));
    }

    //----------------------------------------------------------------------
    // createNonStandardImmutableByteArray
    //----------------------------------------------------------------------
    protected ImmutableByteArray createNonStandardImmutableByteArray() 
    {
        // Non-standard form is the key byte followed by the 2-byte OK status, 3 bytes in all.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(_key);
        STSSerialPortConstants.RESP_OK_IBA.writeInto(out);
        return ImmutableByteArray.getInstance(out);
    }

    //----------------------------------------------------------------------
    // parseNonStandardArray
    //----------------------------------------------------------------------
    protected boolean parseNonStandardArray(ImmutableByteArray data)
            throws InvalidMessageException 
    {
        // Returning false lets the caller try another response form; only OK-terminated data is
        // taken as a keystroke.
        if (!data.endsWith(STSSerialPortConstants.RESP_OK_IBA)) 
        {
            return false;
        }
        // OK-terminated data of any length other than 3 is an error, not a fallback.
        if (data.length() != 3) 
        {
            throw new InvalidMessageException(
                    "Read keystroke response must always contain 3 bytes");
        }

        _key = data.get(0);
        return true;
    }

    //----------------------------------------------------------------------
    // clearNonStandardParsedContent
    //----------------------------------------------------------------------
    protected void  clearNonStandardParsedContent()
    {
        _key = 0;
    }

    //----------------------------------------------------------------------
    // Private State
    //----------------------------------------------------------------------
    private int _key = 0;
}
