package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sts.common.ImmutableByteArray;
import sts.common.STSRuntimeException;

/**
 * Base class for the more concrete command classes. Concrete classes fall into
 * two categories: those that have no (formal) parameters to the commands and
 * which are therefore full, concrete classes on their own, and "families" of
 * commands where there are different instantiations using different parameters
 * values, e.g. slot number, etc.
 */
public abstract class AbstractSTSAPDUCommand extends STSAPDUCommand {

    /**
     * All STS-specific APDU commands have CLA = 0xff.
     */
    public static final int CLA = 0xff;

    /**
    * Default, empty constructor
    */
    public AbstractSTSAPDUCommand() {
        super();
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     * 
     * @param command The command to set.
     */
    public AbstractSTSAPDUCommand(ImmutableByteArray command) {
        super(command);
    }

    /**
     * A simple constructor that calls <code>super(command)</code>.
     *
     * @param command The command to set.
     */
    public AbstractSTSAPDUCommand(byte[] command) {
        super(command);
    }

    /**
     * Get the string described name of the command, e.g. SET BACKGROUND MSR.
     *
     * @return The command's name.
     */
    protected abstract String getName();

    /**
     * Builds the full command: header, payload length, payload and, if
     * required, Le.
     *
     * @return a newly created ImmutableByteArray.
     */
    final protected ImmutableByteArray createImmutableByteArray() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // Header order is CLA, INS, P1, P2; parseArray reads the same four bytes in that
            // order.
            out.write(createCla());
            out.write(createIns());
            out.write(createP1());
            out.write(createP2());

            // The payload is buffered separately so its length is known before it is written.
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            createPayload(payload);
            int payloadLength = payload.size();

            if (hasTwoByteLength())
            {
                // Two-byte length is big-endian and always written, even for an empty payload; for
                // example 300 bytes gives 0x01 0x2C.
                out.write((payloadLength >> 8) & 0xFF);
                out.write((payloadLength >> 0) & 0xFF);
            }
            else
            {
                // With one-byte length an empty payload writes no length byte, so the Le follows
                // P2 directly. A payload over 255 bytes would write only the low eight bits.
                if (payloadLength > 0)
                {
                    out.write(payloadLength);
                }
            }

            payload.writeTo(out);

            if (hasLe())
            {
                // Le is always a single zero byte.
                out.write(0x00);
            }
            return ImmutableByteArray.getInstance(out);
        }
        catch (IOException unexpected)
        {
            // Write really can't fail
            throw new STSRuntimeException("Unexpected IOException while writing to ByteArrayOutputStream", unexpected);
        }
    }

    /**
     * Create the CLA value of the header. All STS-specific commands
     * have 0xff here; subclasses may override it.
     *
     * @return the command's CLA value as an int
     */
    protected int createCla() { return CLA; }

    /**
     * Create the INS value of the header.
     *
     * @return the command's INS value as an int
     */
    abstract protected int createIns();

    /**
     * Create the P1 value of the header.
     *
     * @return the instruction's P1 value as an int
     */
    abstract protected int createP1();

    /**
     * Create the P2 value of the header.
     *
     * @return the instruction's P2 value as an int
     */
    abstract protected int createP2();

    /**
     * Write the command's payload to the given buffer.
     *
     * @param buffer the buffer to write the payload to.
     */
    abstract protected void createPayload(ByteArrayOutputStream buffer);

    /**
     * Should we use extended-length encoding of the command? If this method
     * returns true then we will encode the payload length in 2, instead of 1,
     * bytes.
     *
     * @return true if we are to use two bytes to encode the payload length,
     * false if we are to use one byte. Normally we will use 1 byte only
     * to encode the payload length.
     */
    protected boolean hasTwoByteLength () { return false; }

    /**
     * Should we append an Le after the payload? By default we always do;
     * this method exists to override that default.
     *
     * @return true if we are to append an Le after the payload, false
     * if we are *not* to.
     */
    protected boolean hasLe() { return true; }

    //########################################################
    // Code to parse a command from an STSAPDUCommand array //
    // ######################################################

    protected void parseArray (ImmutableByteArray command) throws InvalidMessageException
    {
        // Header plus at least one more byte: the length, or the Le when there is no payload.
        if (command.length() < 5)
        {
            throw new InvalidMessageException("APDUs must be at least 5 bytes long");
        }

        parseHeader(command.left(4));

        int length;
        int payloadOffset;
        int leOffset;
        if (hasTwoByteLength())
        {
            if (command.length() < 6)
            {
                throw new InvalidMessageException("APDU not long enough for 2 byte length");
            }
            // Bytes 4 and 5 form the payload length, read as an integer via intValue.
            length = command.region(4, 2).intValue();
            payloadOffset = 6;
            leOffset = payloadOffset + length;
        }
        else
        {
            // A zero at index 4 is taken as the Le of a payload-less command, so the Le sits at
            // index 4 and the payload is empty.
            length = command.get(4);
            payloadOffset = 5;
            if (length == 0)
            {
                leOffset = 4;
            }
            else
            {
                // For example length 3 puts the payload at 5 to 7 and the Le at 8.
                leOffset = payloadOffset + length;
            }
        }

        // Ensures the payload ends within the message before region is taken.
        if (leOffset - 1 >= command.length())
        {
            throw new InvalidMessageException("APDU not long enough for "
                                              + length + " bytes of payload");
        }

        ImmutableByteArray payload = command.region(payloadOffset, length);
        parsePayload(payload);

        if (hasLe())
        {
            if (leOffset >= command.length())
            {
                throw new InvalidMessageException("APDU not long enough for "
                                                  + length + " bytes of payload plus Le");
            }
            // Exactly one Le byte must end the message; its value is not checked.
            if (leOffset + 1 != command.length())
            {
                throw new InvalidMessageException("Unexpected trailing bytes after Le");
            }
        }
        else
        {
            // Without an Le the message must end right after the payload.
            if (leOffset != command.length())
            {
                throw new InvalidMessageException("Unexpected trailing bytes after payload");
            }
        }
    }

    protected void parseHeader (ImmutableByteArray header) throws InvalidMessageException
    {
        // Bytes are passed as ints from get; subclasses check or store each.
        parseCla(header.get(0));
        parseIns(header.get(1));
        parseP1(header.get(2));
        parseP2(header.get(3));
    }

    protected void parseCla(int cla) throws InvalidMessageException {
        // Rejects any CLA other than 0xff even if createCla is overridden.
        if (cla != 0xFF)
        {
            throw new InvalidMessageException("STS APDUs always have CLA = 0xff");
        }
    }

    protected abstract void parseIns(int ins) throws InvalidMessageException;

    protected abstract void parseP1(int p1) throws InvalidMessageException;

    protected abstract void parseP2(int p2) throws InvalidMessageException;

    protected abstract void parsePayload(ImmutableByteArray payload) throws InvalidMessageException;

    /**
     * Helpers for subclasses whose header fields or payload are fixed; each throws naming the
     * command.
     */
    protected void parseFixedIns(int fixedIns, int actualIns) throws InvalidMessageException {
        if (actualIns != fixedIns)
        {
            throw new InvalidMessageException(getName() + " commands must have INS = " + fixedIns);
        }
    }

    protected void parseFixedP1(int fixedP1, int actualP1) throws InvalidMessageException {
        if (actualP1 != fixedP1)
        {
            throw new InvalidMessageException(getName() + " commands must have P1 = " + fixedP1);
        }
    }

    protected void parseFixedP2(int fixedP2, int actualP2) throws InvalidMessageException {
        if (actualP2 != fixedP2)
        {
            throw new InvalidMessageException(getName() + " commands must have P2 = " + fixedP2);
        }
    }

    protected void parseNoPayload(ImmutableByteArray payload) throws InvalidMessageException {
        if (payload.length() != 0)
        {
            throw new InvalidMessageException(getName() + " commands must not have a payload");
        }
    }
}
