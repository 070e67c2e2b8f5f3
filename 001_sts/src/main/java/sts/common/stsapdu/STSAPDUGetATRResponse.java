/*
 * Response to Get ATR, taking its data block handling from AbstractSTSAPDUDataBlockResponse with
 * no changes.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUGetATRResponse extends AbstractSTSAPDUDataBlockResponse {
    public STSAPDUGetATRResponse() {
        super();
    }

    public STSAPDUGetATRResponse(ImmutableByteArray responseByteArray) {
        super(responseByteArray);
    }

}
