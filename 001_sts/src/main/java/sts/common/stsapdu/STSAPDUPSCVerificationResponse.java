package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU response to a PSC Verification Command.
 * This class is not thread-safe.
 */
public class STSAPDUPSCVerificationResponse extends STSAPDUStandardResponse {
	/**
	 * Construct an empty STS APDU PSC Verification Response.
	 * For GUI use only. Calling <code>parseMessage</code> on
	 * this new object is equivalent to calling the constructor
	 * with a specified byte array.
	 */
	public STSAPDUPSCVerificationResponse() {
		super();
	}

	/**
	 * Construct an STS APDU PSC Verification Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU PSC Verification response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU PSC Verification response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUPSCVerificationResponse(ImmutableByteArray responseByteArray) {
		// A verification result is just the standard status word, with no data.
		super(responseByteArray);
	}
}
