package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * A class to represent a message to the STS PIN
 * pad for choosing the application to use.
 * This command is not implemented.
 */
public class STSAPDUApplicationSelectionCommand extends UnimplementedSTSAPDUCommand {

    /**
     * Default, empty constructor.
     */
    public STSAPDUApplicationSelectionCommand() {
        super();
    }

    /**
     * Constructors only pass the message on; all behaviour comes from UnimplementedSTSAPDUCommand.
     */
    public STSAPDUApplicationSelectionCommand(ImmutableByteArray message) {
        super(message);
    }

    public STSAPDUApplicationSelectionCommand(byte[] message) {
        super(message);
    }
}
