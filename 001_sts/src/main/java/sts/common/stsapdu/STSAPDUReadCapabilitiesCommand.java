/*
 * Read Capabilities command with no behaviour of its own; each constructor passes the message to
 * the base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadCapabilitiesCommand extends UnimplementedSTSAPDUCommand {
	public STSAPDUReadCapabilitiesCommand() {
	}

	public STSAPDUReadCapabilitiesCommand(ImmutableByteArray message) {
		super(message);
	}

	public STSAPDUReadCapabilitiesCommand(byte[] message) {
		super(message);
	}
}
