/*
 * Response to Set Date and Time, handled entirely by the standard response class with no fields of
 * its own.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUSetDateAndTimeResponse extends STSAPDUStandardResponse {
	public STSAPDUSetDateAndTimeResponse() { super(); }
	public STSAPDUSetDateAndTimeResponse(ImmutableByteArray responseByteArray) { super(responseByteArray); }
}
