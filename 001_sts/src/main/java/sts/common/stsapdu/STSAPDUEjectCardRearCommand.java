/*
 * Eject Card Rear command with no behaviour of its own. Its three constructors pass straight to
 * UnimplementedSTSAPDUCommand, whose handling it takes unchanged.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUEjectCardRearCommand extends UnimplementedSTSAPDUCommand {
    public STSAPDUEjectCardRearCommand() {
        super();
    }

    public STSAPDUEjectCardRearCommand(ImmutableByteArray message) {
        super(message);
    }

    public STSAPDUEjectCardRearCommand(byte[] message) {
        super(message);
    }
}
