/*
 * Response to Eject Card Rear; unlike the front response, it is built from a plain byte array.
 */
package sts.common.stsapdu;

public class STSAPDUEjectCardRearResponse extends STSAPDUStandardResponse {
    public STSAPDUEjectCardRearResponse() {
        super();
    }

    public STSAPDUEjectCardRearResponse(byte[] responseByteArray) {
        super(responseByteArray);
    }
}
