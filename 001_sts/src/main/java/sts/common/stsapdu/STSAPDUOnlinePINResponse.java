package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Online PIN response.
 * This class is not thread-safe.
 */
public class STSAPDUOnlinePINResponse extends AbstractSTSAPDUDataBlockResponse {
	/**
	 * Construct an STS APDU Online PIN Response with no data bytes and
	 * standard error code. For GUI use only. Calling <code>parseMessage</code>
	 * on this new object is equivalent to calling the constructor with a
	 * specified byte array.
	 */
	public STSAPDUOnlinePINResponse() {
		super();
	}

	/**
	 * Construct an STS APDU Online PIN Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU Online PIN response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU Online PIN response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUOnlinePINResponse(ImmutableByteArray responseByteArray) {
		// The PIN data is held as the response data block by the parent class.
		super(responseByteArray);
	}
}
