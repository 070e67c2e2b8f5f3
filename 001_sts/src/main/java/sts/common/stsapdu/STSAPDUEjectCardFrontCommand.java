/*
 * Eject Card Front command with no behaviour of its own. Its three constructors pass straight to
 * UnimplementedSTSAPDUCommand, whose handling it takes unchanged.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUEjectCardFrontCommand extends UnimplementedSTSAPDUCommand {
    public STSAPDUEjectCardFrontCommand() {
        super();
    }

    public STSAPDUEjectCardFrontCommand(ImmutableByteArray message) {
        super(message);
    }

    public STSAPDUEjectCardFrontCommand(byte[] message) {
        super(message);
    }
}
