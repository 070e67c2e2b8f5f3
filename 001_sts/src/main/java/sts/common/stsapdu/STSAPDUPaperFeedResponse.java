package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU response to a Paper Feed Command.
 * This class is not thread-safe.
 */
public class STSAPDUPaperFeedResponse extends STSAPDUStandardResponse {
	/**
	 * Construct an empty STS APDU Paper Feed Response.
	 * For GUI use only. Calling <code>parseMessage</code> on
	 * this new object is equivalent to calling the constructor
	 * with a specified byte array.
	 */
	public STSAPDUPaperFeedResponse() {
		super();
	}

	/**
	 * Construct an STS APDU Paper Feed Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU Paper Feed response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU Paper Feed response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUPaperFeedResponse(ImmutableByteArray responseByteArray) {
		// A feed result is only the standard status word.
		super(responseByteArray);
	}
}
