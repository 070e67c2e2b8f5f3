/*
 * Builds and parses the Generate Beep command, with instruction 0x0A and P1 and P2 both fixed at
 * 0x00. Duration and frequency use -1, the value of NOT_SET, to mean not given. The payload is
 * either empty or four bytes holding duration and then frequency as two-byte values. The setters
 * and parsePayload write the same two fields that createPayload reads, and clearParsedContent
 * returns both to -1.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUGenerateBeepCommand extends AbstractSTSAPDUCommand {
    public static final int INS = 0x0A;
    public static final int P1 = 0x00;
    public static final int P2 = 0x00;
    public static final int NOT_SET = -1;

    private int frequency = -1;
    private int duration = -1;

    public STSAPDUGenerateBeepCommand() {
    }

    public STSAPDUGenerateBeepCommand(ImmutableByteArray commandByteArray) {
        super(commandByteArray);
    }

    public STSAPDUGenerateBeepCommand(byte[] commandByteArray) {
        super(commandByteArray);
    }

    // Accessors

    public int getDuration() {
        accessorCalled();
        return duration;
    }

    public int getFrequency() {
        accessorCalled();
        return frequency;
    }

    // Mutators

    public void setDuration(int duration) {
        mutatorCalled();
        this.duration = duration;
    }

    public void setFrequency(int frequency) {
        mutatorCalled();
        this.frequency = frequency;
    }

    // AbstractSTSAPDUMessage abstract method implementations

    protected void clearParsedContent() {
        duration = -1;
        frequency = -1;
    }

    protected String getName() {
        return "Generate Beep";
    }

    // AbstractSTSAPDUCommand abstract method implementations

    protected int createIns() {
        return INS;
    }

    protected int createP1() {
        return P1;
    }

    protected int createP2() {
        return P2;
    }

    protected void createPayload(ByteArrayOutputStream buffer) {
        // Payload is only written when both duration and frequency are set
        if (duration >= 0 && frequency >= 0) {
            // Duration comes first, and each value takes two bytes from getInstanceFromInt. If
            // only one value is set, say duration 200 with frequency -1, nothing is written, and
            // parsing that message gives -1 for both.
            ImmutableByteArray.getInstanceFromInt(duration, 2).writeInto(buffer);
            ImmutableByteArray.getInstanceFromInt(frequency, 2).writeInto(buffer);
        }
    }

    protected void parseIns(int ins) throws InvalidMessageException {
        parseFixedIns(INS, ins);
    }

    protected void parseP1(int p1) throws InvalidMessageException {
        parseFixedP1(P1, p1);
    }

    protected void parseP2(int p2) throws InvalidMessageException {
        parseFixedP2(P2, p2);
    }

    protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
        // Length picks the case. Zero bytes means neither value was given, and four bytes are
        // split two and two in the order createPayload writes them. Any other length throws, for
        // example a two-byte payload holding only a duration.
        switch (payload.length()) {
            case 0:
                frequency = -1;
                duration = -1;
                break;
            case 4:
                duration = payload.left(2).intValue();
                frequency = payload.region(2, 2).intValue();
                break;
            default:
                throw new InvalidMessageException(getName() + " payload must be zero or four bytes");
        }
    }
}
