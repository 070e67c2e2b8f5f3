package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * APDU response to {@link STSAPDUWaitForRemovalCommand}.
 *
 */
public class STSAPDUWaitForRemovalResponse
        extends STSAPDUStandardResponse {
    /**
     * Creates a new WaitForRemovalResponse, to be populated via
     * {@link #setImmutableByteArray(ImmutableByteArray)}.
     */
    public STSAPDUWaitForRemovalResponse() {
    }
    
    /**
     * Creates a new STSAPDUWaitForRemovalResponse with the specified value.
     * 
     * @param responseByteArray the value for this response
     */
    public STSAPDUWaitForRemovalResponse(ImmutableByteArray responseByteArray) {
        // The reply carries only the standard status.
        super(responseByteArray);
    }
}
