/*
 * Response to Exchange ISO APDU that only adds constructors and takes everything else from
 * AbstractSTSAPDUDataBlockResponse.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUExchangeISOAPDUResponse extends AbstractSTSAPDUDataBlockResponse {
    public STSAPDUExchangeISOAPDUResponse() {
        super();
    }

    public STSAPDUExchangeISOAPDUResponse(ImmutableByteArray response) {
        super(response);
    }

    public STSAPDUExchangeISOAPDUResponse(byte[] response) {
        super(response);
    }

    // Everything else inherited
}
