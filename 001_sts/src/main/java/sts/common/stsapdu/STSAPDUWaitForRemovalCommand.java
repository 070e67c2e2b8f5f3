package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * Command that waits for a card removal. It shares INS with the insertion command and differs only
 * in P1.
 */
public class STSAPDUWaitForRemovalCommand extends AbstractSTSAPDUCommand {
    public static final int INS = 0x01;
    public static final int P1 = 0x02;
    public static final int P2 = 0x00;
    
    /**
     * Sentinel meaning wait without a timeout. It is also the value after clearing or after
     * parsing an empty payload.
     */
    public static final int NO_TIMEOUT = -1;
    
    private int timeout;
    
    public STSAPDUWaitForRemovalCommand() {
    }
    
    public STSAPDUWaitForRemovalCommand(ImmutableByteArray message) {
        super(message);
    }
    
    public STSAPDUWaitForRemovalCommand(byte[] message) {
        super(message);
    }
    
    /**
     * Returns the current timeout value for the wait operation. This is the amount
     * of time the command will wait for a card removal before timing out
     * (see {@link #NO_TIMEOUT}).
     * @return The current timeout value
     */
    public int getTimeout() {
        accessorCalled();
        return timeout;
    }
    
    /**
     * Sets the timeout for the wait operation. This is the amount of time the
     * command will wait for a card removal before timing out. Supply
     * {@link #NO_TIMEOUT} to NOT time out.
     * @param timeout The desired timeout
     */
    public void setTimeout(int timeout) {
        mutatorCalled();
        this.timeout = timeout;
    }
    
    @Override
    protected String getName() {
        return "Wait For Removal";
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
        // Zero and negative timeouts send no payload, so both round-trip as NO_TIMEOUT. The value
        // is written as two bytes.
        if(timeout > 0) {
            ImmutableByteArray.getInstanceFromInt(timeout, 2).writeInto(buffer);
        }
    }
    
    @Override
    protected void parseIns(int ins) throws InvalidMessageException {
        // INS, P1 and P2 must all match the fixed values, or parsing fails with
        // InvalidMessageException.
        this.parseFixedIns(INS, ins);
    }
    
    @Override
    protected void parseP1(int p1) throws InvalidMessageException {
        this.parseFixedP1(P1, p1);
    }
    
    @Override
    protected void parseP2(int p2) throws InvalidMessageException {
        this.parseFixedP2(P2, p2);
    }
    
    @Override
    protected void parsePayload(ImmutableByteArray payload)
            throws InvalidMessageException {
        // Only an empty payload or a two-byte timeout is accepted.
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
