/*
 * Reply to the background read-track command; it adds no fields and relies entirely on the
 * data-block response base for its content.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUBackgroundReadMagneticStripeReadTrackResponse extends AbstractSTSAPDUDataBlockResponse {

	public STSAPDUBackgroundReadMagneticStripeReadTrackResponse() {
		super();
	}

	public STSAPDUBackgroundReadMagneticStripeReadTrackResponse(final ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}
}
