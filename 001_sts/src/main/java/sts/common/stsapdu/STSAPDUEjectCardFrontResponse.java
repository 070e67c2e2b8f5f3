/*
 * Response to Eject Card Front that adds nothing to STSAPDUStandardResponse beyond its two
 * constructors.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUEjectCardFrontResponse extends STSAPDUStandardResponse {
    public STSAPDUEjectCardFrontResponse() {
        super();
    }

    public STSAPDUEjectCardFrontResponse(ImmutableByteArray responseByteArray) {
        super(responseByteArray);
    }
}
