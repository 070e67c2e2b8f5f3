package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU PSC Verification Command. This class is not thread-safe.
 */
public class STSAPDUPSCVerificationCommand extends AbstractSTSAPDUMemoryCardCommand {
	/** The constant parameter for MCV-type commands. */
	public static final int P2 = 0x02;

	/** The default security code: all zeros. */
	private static final ImmutableByteArray DEFAULT_CODE;
	static {
		// Three zero bytes, matching the 3-byte length that setSecurityCode and parsePayload
		// require.
		DEFAULT_CODE = ImmutableByteArray.getInstanceFromHex("000000");
	}

	/** The security code to verify. */
	private ImmutableByteArray securityCode = DEFAULT_CODE;

	/**
	 * Construct an STS APDU Memory Card PSC Verification Command with a zero
	 * security code. Calling <code>parseMessage</code> on this new object is
	 * equivalent to calling the constructor with a specified byte array.
	 */
	public STSAPDUPSCVerificationCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Memory Card PSC Verification Command from its byte representation.
	 *
	 * @param commandByteArray an immutable byte array representing an STS APDU Memory Card PSC Verification Command.
	 * @throws InvalidMessageException if the message isn't a valid STS APDU Memory Card PSC Verification Command.
	 * @throws NullPointerException if <code>commandByteArray</code> is null.
	 */
	public STSAPDUPSCVerificationCommand(ImmutableByteArray commandByteArray) {
		super(commandByteArray);
	}

	/**
	 * Construct an STS APDU Memory Card PSC Verification Command from its byte representation.
	 *
	 * @param commandByteArray a byte array representing an STS APDU Memory Card PSC Verification Command.
	 * @throws InvalidMessageException if the message isn't a valid STS APDU Memory Card PSC Verification Command.
	 * @throws NullPointerException if <code>commandByteArray</code> is null.
	 */
	public STSAPDUPSCVerificationCommand(byte[] commandByteArray) {
		super(commandByteArray);
	}

	/** Get the security code to verify. */
	public ImmutableByteArray getSecurityCode() {
		accessorCalled();
		return securityCode;
	}

	/** Set the security code to verify. */
	public void setSecurityCode(ImmutableByteArray securityCode)
		throws IllegalArgumentException, NullPointerException
	{
		// some sanity checking
		if (securityCode == null) {
			throw new NullPointerException("Security Code");
		}
		// The code is always exactly 3 bytes on the wire, so other lengths are rejected before any
		// state changes.
		if (securityCode.length() != 3) {
			throw new IllegalArgumentException("Security Code must be 3 bytes long");
		}
		mutatorCalled();
		this.securityCode = securityCode;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#getName()
	 */
	protected String getName() {
		return "Memory Card PSC Verification";
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUMemoryCardCommand#getP2()
	 */
	protected int getP2() {
		return P2;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#clearParsedContent()
	 */
	public void clearParsedContent() {
		// Restores the all-zero default so that a failed or repeated parse does not keep an old
		// code.
		securityCode = DEFAULT_CODE;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUMemoryCardCommand#createPayload(java.io.ByteArrayOutputStream)
	 */
	public void createPayload(ByteArrayOutputStream buffer) {
		securityCode.writeInto(buffer);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUMemoryCardCommand#parsePayload(sts.common.ImmutableByteArray)
	 */
	public void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		// The length is checked before assignment, so an invalid payload leaves securityCode at
		// its cleared value.
		if (payload.length() != 3) {
			throw new InvalidMessageException(getName()+" payload must be 3 bytes long");
		}
		securityCode = payload;
	}
}
