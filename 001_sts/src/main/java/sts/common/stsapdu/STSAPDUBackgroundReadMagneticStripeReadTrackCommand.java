/*
 * Fixed command that reads a track collected by background magnetic stripe reading, supplying its
 * name and header values to the fixed-command base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUBackgroundReadMagneticStripeReadTrackCommand extends AbstractSTSAPDUFixedCommand {

	public STSAPDUBackgroundReadMagneticStripeReadTrackCommand() {
		super();
	}

	public STSAPDUBackgroundReadMagneticStripeReadTrackCommand(final ImmutableByteArray message) {
		super(message);
	}

	public STSAPDUBackgroundReadMagneticStripeReadTrackCommand(final byte[] message) {
		super(message);
	}

	public static final int INS = 0x03;

	public static final int P1 = 0x02;

	/**
	 * P2 of 0x02 picks read track among the three background commands that share INS 0x03 and P1
	 * 0x02.
	 */
	public static final int P2 = 0x02;

	@Override
	protected String getName() {
		return "Background Read Magnetic Stripe - Read Track";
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
