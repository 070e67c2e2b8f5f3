/*
 * Reply to the card insertion permitted command; it adds nothing to the standard response and only
 * delegates construction.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUCardInsertionPermittedResponse extends STSAPDUStandardResponse {

	public STSAPDUCardInsertionPermittedResponse() {
		super();
	}

	public STSAPDUCardInsertionPermittedResponse(final ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}

}
