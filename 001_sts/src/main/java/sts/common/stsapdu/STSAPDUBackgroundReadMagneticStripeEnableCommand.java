/*
 * Fixed command that enables background magnetic stripe reading, supplying its name and INS, P1
 * and P2 values to the fixed-command base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUBackgroundReadMagneticStripeEnableCommand extends AbstractSTSAPDUFixedCommand {

	public STSAPDUBackgroundReadMagneticStripeEnableCommand() {
		super();
	}

	public STSAPDUBackgroundReadMagneticStripeEnableCommand(final ImmutableByteArray message) {
		super(message);
	}

	public STSAPDUBackgroundReadMagneticStripeEnableCommand(final byte[] message) {
		super(message);
	}

	public static final int INS = 0x03;

	public static final int P1 = 0x02;

	/**
	 * P2 of 0x01 selects enable, while the disable and read-track commands use the same INS 0x03
	 * and P1 0x02 with P2 0x03 and 0x02.
	 */
	public static final int P2 = 0x01;

	@Override
	protected String getName() {
		return "Background Read Magnetic Stripe - Enable";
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
