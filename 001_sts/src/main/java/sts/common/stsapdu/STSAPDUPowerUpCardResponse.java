package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Power Up Card response.
 * This class is not thread-safe.
 */
public class STSAPDUPowerUpCardResponse extends AbstractSTSAPDUDataBlockResponse {
	/** Unused; the ATR is held as the response data. */
	private byte[] answerToReset = new byte[0];
	
	/**
	 * <p>Construct an STS APDU Power Up Card Response with a defaulted response byte array.
	 * For GUI use only. Calling <code>parseMessage</code> on this new object is equivalent
	 * to calling the constructor with a specified byte array.</p>
	 */
	public STSAPDUPowerUpCardResponse() {
		// The ATR is stored as the data block, so the answerToReset field is never read or
		// written.
		super();
	}

	/**
	 * Construct an STS APDU Power Up Card Response with a specified response byte array.
	 *
	 * @param response the little-endian byte representation of the STS APDU Power Up Card response.
	 * @throws InvalidMessageException if <code>response</code> is not a valid STS APDU Power Up Card response.
	 * @throws NullPointerException if <code>response</code> is null.
	 */
	public STSAPDUPowerUpCardResponse(ImmutableByteArray response) {
		super(response);
	}
	
	/** Set the answer to reset; same as {@link #setData}. */
	public void setATR(ImmutableByteArray atr) {
		super.setData(atr);
	}
	
	/** Set the answer to reset; same as {@link #setData}. */
	public void setATR(byte[] atr) {
		super.setData(atr);
	}
	
	/** Get the answer to reset; same as {@link #getData}. */
	public ImmutableByteArray getATR() {
		return super.getData();
	}
}
