package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Power Up Electrical Card Command. This class is not thread-safe.
 */
public class STSAPDUPowerUpCardCommand extends AbstractSTSAPDUElectricalCommand {
	/**
	 * Construct an STS APDU Power Up Electrical Card Command.
	 * Calling <code>parseMessage</code> on this new object
	 * is equivalent to calling the constructor with
	 * a specified byte array.
	 */
	public STSAPDUPowerUpCardCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Power Up Electrical Card Command from its byte representation.
	 *
	 * @param command the byte representation of this command.
	 * @throws InvalidMessageException if <code>command</code> isn't a valid command of this type.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerUpCardCommand(ImmutableByteArray command) {
		super(command);
	}

	/**
	 * Construct an STS APDU Power Up Electrical Card Command from its byte representation.
	 *
	 * @param command a byte array containing the byte representation for this command.
	 * @throws InvalidMessageException if <code>command</code> isn't a valid command of this type.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerUpCardCommand(byte[] command) {
		super(command);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUElectricalCommand#getP1()
	 */
	protected int getP1() {
		// P1 1 selects power up; Power Down Card uses 0 under the same parent class.
		return 1;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUElectricalCommand#getName()
	 */
	protected String getName() {
		return "Power Up Card";
	}
}
