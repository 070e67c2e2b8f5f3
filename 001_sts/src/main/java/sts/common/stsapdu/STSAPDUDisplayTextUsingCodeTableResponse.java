/*
 * Standard response to Display Text Using Code Table. It adds one way to set a fixed two-byte
 * code-table-not-supported status through the inherited setResponse.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUDisplayTextUsingCodeTableResponse extends STSAPDUStandardResponse {
    private static final byte[] CODE_TABLE_NOT_SUPPORTED = {(byte) 0x8E, (byte) 0x0E};

    public STSAPDUDisplayTextUsingCodeTableResponse() {
        super();
    }

    public STSAPDUDisplayTextUsingCodeTableResponse(ImmutableByteArray responseByteArray) {
        super(responseByteArray);
    }

    // Mutators

    public void setCodeTableNotSupportedError() {
        setResponse(CODE_TABLE_NOT_SUPPORTED);
    }
}
