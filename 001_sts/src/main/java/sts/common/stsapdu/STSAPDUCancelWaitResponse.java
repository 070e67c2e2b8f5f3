/*
 * Reply to the cancel wait command; it adds nothing to the standard response and only delegates
 * construction.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUCancelWaitResponse extends STSAPDUStandardResponse {

	public STSAPDUCancelWaitResponse() {
		super();
	}

	public STSAPDUCancelWaitResponse(final ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}

}
