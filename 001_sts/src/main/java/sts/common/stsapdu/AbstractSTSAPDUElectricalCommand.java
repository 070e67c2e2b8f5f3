package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * Base class for the CONTACT/ CLOSE CARD READER ELECTRICAL CONTACT commands.
 * Since their only difference is their P1 parameter, this class is to share
 * the common functionality between them whereas the the 2 derived classes
 * simply define their respective P1 parameters.
 */
public abstract class AbstractSTSAPDUElectricalCommand extends AbstractSTSAPDUCommand {
    /**
     * Specified INS for the contact/ close card reader electrical contact
     * commands.
     *
     */
    public static final int INS = 0x02;

    /**
    * Default, empty constructor
    */
    public AbstractSTSAPDUElectricalCommand() {
        // Concrete subclasses only supply P1; INS is fixed and P2 carries the slot number.
        super();
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     * 
     * @param command The command to set.
     */
    public AbstractSTSAPDUElectricalCommand(ImmutableByteArray command) {
        super(command);
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     *
     * @param command The command to set.
     */
    public AbstractSTSAPDUElectricalCommand(byte[] command) {
        super(command);
    }

    /**
     * This is the P2 parameter for the command. The accessor is via the
     * {@link #setSlotNumber(int)} and
     * {@link #getSlotNumber()} methods. Default value is 0,
     * i.e. slot 0.
     *
     */
    int slotNumber = 0;

    /**
     * Set the slot number for the command.
     *
     * @param slotNumber The <tt>slotNumber</tt> parameter for the command.
     */
    public void setSlotNumber(int slotNumber) {
        // Parse pending bytes first so the new slot number is not overwritten by a later parse.
        mutatorCalled();
        this.slotNumber = slotNumber;
    }

    /**
     * Returns the last slot number set/ parsed. Default is 0
     *
     * @return the slot number (P2).
     */
    public int getSlotNumber() {
        accessorCalled();
        return slotNumber;
    }

    /**
     * Specified P1 for the command.
     *
     * @return the command's P1 value as an int
     */
    abstract protected int getP1();

    protected void clearParsedContent()
    {
        // Restores the default slot 0 after a failed parse.
        slotNumber = 0;
    }

    protected int createIns() {
        return INS;
    }

    protected int createP1() {
        return getP1();
    }

    /**
     * Create the P2 value of the header, i.e. the Slot Number.
     *
     * @return the command's P2 value as an int.
     */
    protected int createP2() {
        // The slot number is written as-is; it is not checked to fit in a byte.
        return slotNumber;
    }

    /**
     * No payload associated with these commands.
     *
     * @param buffer
     */
    protected void createPayload(ByteArrayOutputStream buffer) {
    }

    protected void parseIns(int ins) throws InvalidMessageException {
        if (ins != INS)
        {
            throw new InvalidMessageException("Card electrical commands must have INS = " + INS);
        }
    }

    protected void parseP1(int p1) throws InvalidMessageException {
        // P1 identifies which of the two electrical commands this is.
        if (p1 != getP1())
        {
            throw new InvalidMessageException("This command must have P1 = " + getP1());
        }
    }

    protected void parseP2(int p2) throws InvalidMessageException {
        // Any P2 is accepted and stored as the slot number.
        slotNumber = p2;
    }

    protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
        if (payload.length() != 0)
        {
            throw new InvalidMessageException("Card electrical commands do not have a payload");
        }
    }
}
