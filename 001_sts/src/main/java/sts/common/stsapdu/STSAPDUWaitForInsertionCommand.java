/*
 * Encodes and decodes the reader command that waits for a card to be inserted, with fixed INS, P1
 * and P2 and an optional two-byte timeout payload. The create methods supply the header values and
 * the payload. The parse methods reject any header byte other than the fixed constants and read
 * the timeout back. The timeout is the only state, and clearParsedContent resets it.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUWaitForInsertionCommand extends AbstractSTSAPDUCommand {
    public static final int INS = 0x01;
    public static final int P1 = 0x01;
    public static final int P2 = 0x00;
    
    /**
     * Marks an absent timeout: clearParsedContent sets it, and an empty payload parses to it.
     */
    public static final int NO_TIMEOUT = -1;
    
    private int timeout;
    
    public STSAPDUWaitForInsertionCommand() {
    }
    
    public STSAPDUWaitForInsertionCommand(ImmutableByteArray message) {
        super(message);
    }
    
    public STSAPDUWaitForInsertionCommand(byte[] message) {
        super(message);
    }
    
    public int getTimeout() {
        accessorCalled();
        return timeout;
    }
    
    public void setTimeout(int timeout) {
        mutatorCalled();
        this.timeout = timeout;
    }
    
    @Override
    protected String getName() {
        return "Wait For Insertion";
    }
    
    @Override
    protected void clearParsedContent() {
        timeout = NO_TIMEOUT;
    }
    
    @Override
    protected int createIns() {
        return INS;
    }
    
    @Override
    protected int createP1() {
        return P1;
    }
    
    @Override
    protected int createP2() {
        return P2;
    }
    
    @Override
    protected void createPayload(ByteArrayOutputStream buffer) {
        // Only positive timeouts are encoded, so 0 and NO_TIMEOUT both give an empty payload, and
        // a command built with timeout 0 parses back with timeout NO_TIMEOUT.
        if(timeout > 0) {
            ImmutableByteArray.getInstanceFromInt(timeout, 2).writeInto(buffer);
        }
    }
    
    @Override
    protected void parseIns(int ins) throws InvalidMessageException {
        if(ins != INS)
            throw new InvalidMessageException("Wait For Remove APDU must have INS = " + INS);
    }
    
    @Override
    protected void parseP1(int p1) throws InvalidMessageException {
        if(p1 != P1)
            throw new InvalidMessageException("Wait For Remove APDU must have P1 = " + P1);
    }
    
    @Override
    protected void parseP2(int p2) throws InvalidMessageException {
        if(p2 != P2)
            throw new InvalidMessageException("Wait For Remove APDU must have P2 = " + P2);
    }
    
    @Override
    protected void parsePayload(ImmutableByteArray payload)
            throws InvalidMessageException {
        // Only lengths 0 and 2 are accepted, and a two-byte payload is read with intValue, so for
        // example a three-byte payload throws.
        switch(payload.length()) {
        case 0:
            timeout = NO_TIMEOUT;
            break;
        case 2:
            timeout = payload.intValue();
            break;
        default:
            throw new InvalidMessageException("Payload must be 0 or 2 bytes long for Wait For Remove APDU");
        }
    }

}
