/*
 * Card insertion permitted command that defines no header values or parsing of its own; it
 * inherits everything from UnimplementedSTSAPDUCommand and passes each constructor argument
 * straight up.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUCardInsertionPermittedCommand extends UnimplementedSTSAPDUCommand {

	public STSAPDUCardInsertionPermittedCommand() {
		super();
	}

	public STSAPDUCardInsertionPermittedCommand(final ImmutableByteArray message) {
		super(message);
	}

	public STSAPDUCardInsertionPermittedCommand(final byte[] message) {
		super(message);
	}

}
