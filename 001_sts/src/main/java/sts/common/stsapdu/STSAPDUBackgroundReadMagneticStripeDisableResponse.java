/*
 * Reply to the background magnetic stripe disable command; it adds nothing to the standard
 * response, and both constructors only delegate.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUBackgroundReadMagneticStripeDisableResponse extends STSAPDUStandardResponse {

	public STSAPDUBackgroundReadMagneticStripeDisableResponse() {
		super();
	}

	public STSAPDUBackgroundReadMagneticStripeDisableResponse(final ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}

}
