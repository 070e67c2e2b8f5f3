/*
 * Reply to the card insertion denied command; it adds nothing to the standard response and only
 * delegates construction.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUCardInsertionDeniedResponse extends STSAPDUStandardResponse {

	public STSAPDUCardInsertionDeniedResponse() {
		super();
	}

	public STSAPDUCardInsertionDeniedResponse(final ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}

}
