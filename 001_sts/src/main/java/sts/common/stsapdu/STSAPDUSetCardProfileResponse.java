/*
 * Response to Set Card Profile, handled entirely by the standard response class with no fields of
 * its own.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUSetCardProfileResponse extends STSAPDUStandardResponse {
	public STSAPDUSetCardProfileResponse() { super(); }
	public STSAPDUSetCardProfileResponse(ImmutableByteArray responseByteArray) { super(responseByteArray); }
}
