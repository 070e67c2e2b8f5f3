package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU response to a Power Up Reader Command.
 * This class is not thread-safe.
 */
public class STSAPDUPowerUpReaderResponse extends STSAPDUStandardResponse {
	/**
	 * Construct an empty STS APDU Power Up Reader Response.
	 * For GUI use only. Calling <code>parseMessage</code> on
	 * this new object is equivalent to calling the constructor
	 * with a specified byte array.
	 */
	public STSAPDUPowerUpReaderResponse() {
		super();
	}

	/**
	 * Construct an STS APDU Power Up Reader Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU Power Up Reader response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU Power Up Reader response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUPowerUpReaderResponse(ImmutableByteArray responseByteArray) {
		// The response carries only the standard status word.
		super(responseByteArray);
	}
}
