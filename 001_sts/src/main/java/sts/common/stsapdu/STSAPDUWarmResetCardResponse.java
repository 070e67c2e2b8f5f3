package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Data-block reply whose data block is the ATR the card sent after the warm reset.
 */
public class STSAPDUWarmResetCardResponse
        extends AbstractSTSAPDUDataBlockResponse {
    /**
     * Creates a new WarmResetCardResponse, to be populated via
     * {@link #setImmutableByteArray(ImmutableByteArray)}.
     */
    public STSAPDUWarmResetCardResponse() {
    }
    
    /**
     * Creates a new STSAPDUWarmResetCardResponse with the specified value.
     * 
     * @param response the response to parse
     */
    public STSAPDUWarmResetCardResponse(ImmutableByteArray response) {
        super(response);
    }
    
    /**
     * Sets the given value to be returned from {@link #getATR()}.
     * 
     * @param atr the value for the ATR
     * @throws InvalidSTSAPDUCommandParameterException if the value is rejected
     */
    public void setATR(ImmutableByteArray atr)
            throws InvalidSTSAPDUCommandParameterException {
        setData(atr);
    }
    
    /**
     * Gets the ATR returned by the command.
     * 
     * @return the ATR returned by the command
     */
    public ImmutableByteArray getATR() {
        // remember that the data "block" is really the ATR in this response
        return getData();
    }
}
