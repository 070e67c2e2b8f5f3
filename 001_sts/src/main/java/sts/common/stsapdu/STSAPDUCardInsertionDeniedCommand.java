/*
 * Fixed command that denies card insertion, supplying its name and header values to the
 * fixed-command base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUCardInsertionDeniedCommand extends AbstractSTSAPDUFixedCommand {

	public STSAPDUCardInsertionDeniedCommand() {
		super();
	}

	public STSAPDUCardInsertionDeniedCommand(final ImmutableByteArray command) {
		super(command);
	}

	public STSAPDUCardInsertionDeniedCommand(final byte[] command) {
		super(command);
	}

	public static final int INS = 0x01;

	/**
	 * P1 0x03 under INS 0x01 tells this command apart from the card insertion status command,
	 * which uses the same INS with P1 0x00.
	 */
	public static final int P1 = 0x03;

	public static final int P2 = 0x00;

	@Override
	protected String getName() {
		return "Card Insertion Denied";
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
