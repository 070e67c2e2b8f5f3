/*
 * Reply to the background magnetic stripe enable command; it adds nothing to the standard
 * response, and both constructors only delegate.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUBackgroundReadMagneticStripeEnableResponse extends STSAPDUStandardResponse {

	public STSAPDUBackgroundReadMagneticStripeEnableResponse() {
		super();
	}

	public STSAPDUBackgroundReadMagneticStripeEnableResponse(final ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}

}
