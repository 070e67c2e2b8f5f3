package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * APDU response to {@link STSAPDUWaitForInsertionCommand}.
 *
 */
public class STSAPDUWaitForInsertionResponse
        extends STSAPDUStandardResponse {
    /**
     * Creates a new WaitForInsertionResponse, to be populated via
     * {@link #setImmutableByteArray(ImmutableByteArray)}.
     */
    public STSAPDUWaitForInsertionResponse() {
    }
    
    /**
     * Creates a new STSAPDUWaitForInsertionResponse with the specified value.
     * 
     * @param responseByteArray the value for this response
     */
    public STSAPDUWaitForInsertionResponse(ImmutableByteArray responseByteArray) {
        // The reply carries only the standard status.
        super(responseByteArray);
    }
}
