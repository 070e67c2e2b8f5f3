/*
 * Describes the Get Printer Status command for AbstractSTSAPDUFixedCommand: instruction 0x0E, with
 * P1 and P2 both 0x00 and no fields to set. The base class does the rest from the values these
 * getters return.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUGetPrinterStatusCommand extends AbstractSTSAPDUFixedCommand {
    public static final int INS = 0x0E;
    public static final int P1 = 0x00;
    public static final int P2 = 0x00;

    public STSAPDUGetPrinterStatusCommand() {
        super();
    }

    public STSAPDUGetPrinterStatusCommand(ImmutableByteArray command) {
        super(command);
    }

    public STSAPDUGetPrinterStatusCommand(byte[] command) {
        super(command);
    }

    // AbstractSTSAPDUFixedCommand abstract method implementations

    protected String getName() {
        return "Get Printer Status";
    }

    protected int getIns() {
        return INS;
    }

    protected int getP1() {
        return P1;
    }

    protected int getP2() {
        return P2;
    }
}
