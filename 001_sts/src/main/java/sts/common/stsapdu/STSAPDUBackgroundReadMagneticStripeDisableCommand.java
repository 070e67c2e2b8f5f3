/*
 * Fixed command that disables background magnetic stripe reading, supplying its name and INS, P1
 * and P2 values to the fixed-command base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUBackgroundReadMagneticStripeDisableCommand extends AbstractSTSAPDUFixedCommand {

	public STSAPDUBackgroundReadMagneticStripeDisableCommand() {
		super();
	}

	public STSAPDUBackgroundReadMagneticStripeDisableCommand(final ImmutableByteArray message) {
		super(message);
	}

	public STSAPDUBackgroundReadMagneticStripeDisableCommand(final byte[] message) {
		super(message);
	}

	public static final int INS = 0x03;

	public static final int P1 = 0x02;

	/**
	 * INS 0x03 and P1 0x02 are shared with the enable and read-track commands, so this P2 of 0x03
	 * alone marks the disable request.
	 */
	public static final int P2 = 0x03;

	@Override
	protected String getName() {
		return "Background Read Magnetic Stripe - Disable";
	}

	@Override
	protected int getIns() {
		return INS;
	}

	@Override
	protected int getP1() {
		return P1;
	}

	@Override
	protected int getP2() {
		return P2;
	}

}
