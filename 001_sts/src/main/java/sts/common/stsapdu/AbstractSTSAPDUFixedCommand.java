package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * Base class for the commands with no parameters
 */
public abstract class AbstractSTSAPDUFixedCommand extends AbstractSTSAPDUCommand {

    /**
    * Default, empty constructor
    */
    public AbstractSTSAPDUFixedCommand() {
        // Base for commands whose whole header is fixed and that carry no payload; parsing only
        // checks values.
        super();
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     * 
     * @param command The command to set.
     */
    public AbstractSTSAPDUFixedCommand(ImmutableByteArray command) {
        super(command);
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     * 
     * @param command The command to set.
     */
    public AbstractSTSAPDUFixedCommand(byte[] command) {
        super(command);
    }

    /**
     * Nothing is stored during parsing, so there is nothing to reset.
     */
    protected void clearParsedContent()
    {
        // Our parseXYZ methods don't actually set anything
    }

    /**
     * Get the string described name of the command, e.g. SET BACKGROUND MSR.
     *
     * @return The command's name.
     */
    protected abstract String getName();

    /**
     * Specified INS value for the command
     *
     * @return the command's INS value as an int
     */
    abstract protected int getIns();

    /**
     * Specified P1 value for the command.
     *
     * @return the command's P1 value as an int
     */
    abstract protected int getP1();

    /**
     * Specified P2 value for the command.
     *
     * @return the command's P2 value as an int
     */
    abstract protected int getP2();

    protected int createIns() {
        return getIns();
    }

    protected int createP1() {
        return getP1();
    }

    protected int createP2() {
        return getP2();
    }

    /**
     * Fixed commands carry no payload, so with one-byte length only the header and Le are written.
     */
    protected void createPayload(ByteArrayOutputStream buffer) {
    }

    protected void parseIns(int ins) throws InvalidMessageException {
        if (ins != getIns())
        {
            throw new InvalidMessageException(getName() + " commands must have INS = " + getIns());
        }
    }

    protected void parseP1(int p1) throws InvalidMessageException {
        if (p1 != getP1())
        {
            throw new InvalidMessageException(getName() + " commands must have P1 = " + getP1());
        }
    }

    protected void parseP2(int p2) throws InvalidMessageException {
        if (p2 != getP2())
        {
            throw new InvalidMessageException(getName() + " commands must have P2 = " + getP2());
        }
    }

    protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
        if (payload.length() != 0)
        {
            throw new InvalidMessageException(getName() + " commands must have no payload");
        }
    }
}
