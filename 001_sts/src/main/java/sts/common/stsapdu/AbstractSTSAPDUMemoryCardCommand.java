package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Base class for memory card commands where only the P2 field varies.
 * This derived class hard-codes the use of an extended
 * length to encode the payload length.
 */
abstract public class AbstractSTSAPDUMemoryCardCommand extends AbstractSTSAPDUFixedCommand {

    /**
    * Default, empty constructor
    */
    public AbstractSTSAPDUMemoryCardCommand() {
        // With the two-byte length forced here, even the empty payload is encoded as two zero
        // length bytes.
        super();
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     * 
     * @param command The command to set.
     */
    public AbstractSTSAPDUMemoryCardCommand(ImmutableByteArray command) {
        super(command);
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     *
     * @param command The command to set.
     */
    public AbstractSTSAPDUMemoryCardCommand(byte[] command) {
        super(command);
    }

    /**
     * Specified INS for the memory card commands.
     */
    public static final int INS = 0x82;

    /**
     * Specified P1 for the memory card commands.
     */
    public static final int P1 = 0xB0;

    /**
     * Specified INS value for the memory card commands; this just returns INS.
     *
     * @return the command's INS value as an int
     */
    protected int getIns() {
        return INS;
    }

    /**
     * Specified P1 value for the memory card commands; this just returns P1.
     *
     * @return the command's P1 value as an int
     */
    protected int getP1() {
        return P1;
    }

    /**
     * Always use 2 bytes to encode the payload length.
     *
     * @return TRUE.
     */
    protected boolean hasTwoByteLength() {
        // Changes both building and parsing: a length of two bytes is always written and expected.
        return true;
    }
}
