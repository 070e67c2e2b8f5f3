package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Power Down Reader Command.
 * This class is not thread-safe.
 */
public class STSAPDUPowerDownReaderCommand extends AbstractSTSAPDUFixedCommand {
	/** The constant INS byte. */
	public static final int INS = 0x00;
	/** The constant P1 byte. */
	public static final int P1 = 0x00;
	/** The constant P2 byte. */
	public static final int P2 = 0x02;

	/**
	 * Construct an STS APDU Power Down Reader Command.
	 * Calling <code>parseMessage</code> on this new object is equivalent
	 * to calling the constructor with a specified byte array.
	 */
	public STSAPDUPowerDownReaderCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Power Down Reader Command from its byte representation.
	 *
	 * @param command an immutable byte array containing the byte encoded representation of the command.
	 * @throws InvalidMessageException if <code>command</code> isn't the correct byte representation of this command.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerDownReaderCommand(ImmutableByteArray command) {
		super(command);
	}

	/**
	 * Construct an STS APDU Power Down Reader Command from its byte representation.
	 *
	 * @param command a byte array containing the byte encoded representation of the command.
	 * @throws InvalidMessageException if <code>command</code> isn't the correct byte representation of this command.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerDownReaderCommand(byte[] command) {
		super(command);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#getName()
	 */
	protected String getName() {
		return "Power Down Reader";
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUFixedCommand#getIns()
	 */
	protected int getIns() {
		// Shares INS 0 and P1 0 with Power Up Reader; only P2 (2 here, 1 there) tells the two
		// apart.
		return INS;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUFixedCommand#getP1()
	 */
	protected int getP1() {
		return P1;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUFixedCommand#getP2()
	 */
	protected int getP2() {
		return P2;
	}
}
