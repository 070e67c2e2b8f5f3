/*
 * Memory card Get ATR command that supplies only its name and a P2 of 0x00. Every other part of
 * the message is left to AbstractSTSAPDUMemoryCardCommand.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUGetATRCommand extends AbstractSTSAPDUMemoryCardCommand {
    public static final int P2 = 0x00;

    public STSAPDUGetATRCommand() {
    }

    public STSAPDUGetATRCommand(ImmutableByteArray message) {
        super(message);
    }

    public STSAPDUGetATRCommand(byte[] message) {
        super(message);
    }

    // AbstractSTSAPDUMessage abstract method implementations

    protected String getName() {
        return "Memory Card Get ATR";
    }

    // AbstractSTSAPDUMemoryCardCommand abstract method implementations

    protected int getP2() {
        return P2;
    }
}
