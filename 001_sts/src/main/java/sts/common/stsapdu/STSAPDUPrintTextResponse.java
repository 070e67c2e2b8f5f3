package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU response to a Print Text Command.
 * This class is not thread-safe.
 */
public class STSAPDUPrintTextResponse extends STSAPDUStandardResponse {
	/**
	 * Construct an empty STS APDU Print Text Response.
	 * For GUI use only. Calling <code>parseMessage</code> on
	 * this new object is equivalent to calling the constructor
	 * with a specified byte array.
	 */
	public STSAPDUPrintTextResponse() {
		super();
	}

	/**
	 * Construct an STS APDU Print Text Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU Print Text response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU Print Text response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUPrintTextResponse(ImmutableByteArray responseByteArray) {
		// The response carries only the standard status word.
		super(responseByteArray);
	}
}
