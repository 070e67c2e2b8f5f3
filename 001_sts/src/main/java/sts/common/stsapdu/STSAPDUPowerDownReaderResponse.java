package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU response to a Power Down Reader Command.
 * This class is not thread-safe.
 */
public class STSAPDUPowerDownReaderResponse extends STSAPDUStandardResponse {
	/**
	 * Construct an empty STS APDU Power Down Reader Response.
	 * For GUI use only. Calling <code>parseMessage</code> on
	 * this new object is equivalent to calling the constructor
	 * with a specified byte array.
	 */
	public STSAPDUPowerDownReaderResponse() {
		super();
	}

	/**
	 * Construct an STS APDU Power Down Reader Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU Power Down Reader response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU Power Down Reader response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUPowerDownReaderResponse(ImmutableByteArray responseByteArray) {
		// The response carries only the standard status word.
		super(responseByteArray);
	}
}
