/*
 * Read Date and Time command that adds nothing to its base class; the constructors pass the
 * message straight through.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadDateAndTimeCommand extends UnimplementedSTSAPDUCommand {
	public STSAPDUReadDateAndTimeCommand() {
	}

	public STSAPDUReadDateAndTimeCommand(ImmutableByteArray message) {
		super(message);
	}

	public STSAPDUReadDateAndTimeCommand(byte[] message) {
		super(message);
	}
}
