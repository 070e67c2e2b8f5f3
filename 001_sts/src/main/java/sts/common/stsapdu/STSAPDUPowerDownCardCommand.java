package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Power Down Card Command. This class is not thread-safe.
 */
public class STSAPDUPowerDownCardCommand extends AbstractSTSAPDUElectricalCommand {
	/**
	 * Construct an STS APDU Power Down Card Command.
	 * Calling <code>parseMessage</code> on this new object is equivalent
	 * to calling the constructor with a specified byte array.
	 */
	public STSAPDUPowerDownCardCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Power Down Card Command from its byte representation.
	 *
	 * @param command the byte representation of this command.
	 * @throws InvalidMessageException if <code>command</code> isn't a valid command of this type.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerDownCardCommand(ImmutableByteArray command) {
		super(command);
	}

	/**
	 * Construct an STS APDU Power Down Card Command from its byte representation.
	 *
	 * @param command the byte representation of this command.
	 * @throws InvalidMessageException if <code>command</code> isn't a valid command of this type.
	 * @throws NullPointerException if <code>command</code> is null.
	 */
	public STSAPDUPowerDownCardCommand(byte[] command) {
		super(command);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUElectricalCommand#getName()
	 */
	protected String getName() {
		return "Power Down Card";
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUElectricalCommand#getP1()
	 */
	protected int getP1() {
		// P1 0 selects power down, and 1 selects power up in STSAPDUPowerUpCardCommand.
		return 0;
	}
}
