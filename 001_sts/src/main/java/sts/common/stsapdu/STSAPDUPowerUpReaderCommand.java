package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Power Up Reader Command. This class is not thread-safe.
 */
public class STSAPDUPowerUpReaderCommand extends AbstractSTSAPDUFixedCommand {
	/** The constant INS byte for Power Up Reader. */
	public static final int INS = 0x00;
	/** The constant P1 byte for Power Up Reader. */
	public static final int P1 = 0x00;
	/** The constant P2 byte for Power Up Reader. */
	public static final int P2 = 0x01;

	/**
	 * Construct an STS APDU Power Up Reader Command.
	 * Calling <code>parseMessage</code> on this new object
	 * is equivalent to calling the constructor with
	 * a specified byte array.
	 */
	public STSAPDUPowerUpReaderCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Power Up Reader Command from its byte representation.
	 *
	 * @param command an immutable byte array representing the byte representation for this command.
	 * @throws InvalidMessageException if <code>command</code> isn't a valid command of this type.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerUpReaderCommand(ImmutableByteArray command) {
		super(command);
	}

	/**
	 * Construct an STS APDU Power Up Reader Command from its byte representation.
	 *
	 * @param command a byte array containing the byte representation for this command.
	 * @throws InvalidMessageException if <code>command</code> isn't a valid command of this type.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerUpReaderCommand(byte[] command) {
		super(command);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUFixedCommand#getIns()
	 */
	protected int getIns() {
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
		// P2 1 is the only byte that separates this command from Power Down Reader, which uses 2.
		return P2;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#getName()
	 */
	protected String getName() {
		return "Power Up Reader";
	}
}
