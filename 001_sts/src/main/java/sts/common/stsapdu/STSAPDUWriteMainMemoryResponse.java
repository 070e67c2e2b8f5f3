package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * APDU response to {@link STSAPDUWriteMainMemoryCommand}.
 *
 */
public class STSAPDUWriteMainMemoryResponse
        extends STSAPDUStandardResponse {
    /**
     * Creates a new WriteMainMemoryResponse, to be populated via
     * {@link #setImmutableByteArray(ImmutableByteArray)}.
     */
    public STSAPDUWriteMainMemoryResponse() {
    }
    
    /**
     * Creates a new STSAPDUWriteMainMemoryResponse with the specified value.
     * 
     * @param responseByteArray the value for this response
     */
    public STSAPDUWriteMainMemoryResponse(ImmutableByteArray responseByteArray) {
        // The reply carries only the standard status.
        super(responseByteArray);
    }
}
