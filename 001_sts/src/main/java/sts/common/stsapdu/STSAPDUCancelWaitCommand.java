/*
 * Fixed command that cancels a wait, supplying its name and header values to the fixed-command
 * base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUCancelWaitCommand extends AbstractSTSAPDUFixedCommand {

	public STSAPDUCancelWaitCommand() {
		super();
	}

	public STSAPDUCancelWaitCommand(final ImmutableByteArray command) {
		super(command);
	}

	public STSAPDUCancelWaitCommand(final byte[] command) {
		super(command);
	}

	/**
	 * The header is INS 0x0B with both parameters zero; the class has no fields, so these three
	 * constants fully describe the command.
	 */
	public static final int INS = 0x0B;

	public static final int P1 = 0x00;

	public static final int P2 = 0x00;

	@Override
	protected String getName() {
		return "Cancel Wait";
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
