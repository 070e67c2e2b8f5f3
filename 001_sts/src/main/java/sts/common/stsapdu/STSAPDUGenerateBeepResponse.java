/*
 * Response to Generate Beep with no fields of its own, relying wholly on STSAPDUStandardResponse.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUGenerateBeepResponse extends STSAPDUStandardResponse {
    public STSAPDUGenerateBeepResponse() {
        super();
    }

    public STSAPDUGenerateBeepResponse(ImmutableByteArray response) {
        super(response);
    }

    // Everything else inherited
}
