package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU proprietary or
 * functionality-specific response.
 * This class is not thread-safe.
 */
public class STSAPDUNativeCommandResponse extends STSAPDUStandardResponse {
	/**
	 * Construct an empty STS APDU Native Command Response. For GUI use only.
	 * Calling <code>parseMessage</code> on this new object is equivalent to
	 * calling the constructor with a specified byte array.
	 */
	public STSAPDUNativeCommandResponse() {
		super();
	}

	/**
	 * Construct an STS APDU Native Command Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU Native Command response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU Native Command response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUNativeCommandResponse(ImmutableByteArray responseByteArray) {
		// Native responses use only the standard status-word handling, with no extra fields
		// parsed.
		super(responseByteArray);
	}
}
