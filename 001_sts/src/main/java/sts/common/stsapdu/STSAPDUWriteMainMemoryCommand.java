/*
 * Builds and parses the memory card command that writes bytes to main memory, using P2 0x03 and a
 * payload of one start byte, a two-byte data length, then the data. Parsing checks that the
 * declared length matches the number of bytes actually present.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUWriteMainMemoryCommand
        extends AbstractSTSAPDUMemoryCardCommand {
    public static final int P2 = 0x03;
    private int start;
    private ImmutableByteArray data = ImmutableByteArray.EMPTY_ARRAY;
    
    protected STSAPDUWriteMainMemoryCommand() {
    }
    
    /**
     * Creates a new WriteMainMemoryCommand from the specified command.
     */
    public STSAPDUWriteMainMemoryCommand(ImmutableByteArray commandByteArray) {
        super(commandByteArray);
    }
    
    public STSAPDUWriteMainMemoryCommand(byte[] commandByteArray) {
        super(commandByteArray);
    }
    
    @Override
    protected void createPayload(ByteArrayOutputStream buffer) {
        // ByteArrayOutputStream.write keeps only the low eight bits, so a start above 255 is cut
        // down to one byte.
        buffer.write(start);
        ImmutableByteArray.getInstanceFromInt(data.length(), 2).writeInto(buffer);
        data.writeInto(buffer);
    }
    
    @Override
    protected void parsePayload(ImmutableByteArray payload)
            throws InvalidMessageException {
        if(payload.length() < 3)
            throw new InvalidMessageException(this.getName() + " command must have a payload at least 3 bytes long");
            
        this.start = payload.get(0);
        final int dataLength = payload.region(1, 2).intValue();
        
        // For example, a payload of 3 + 4 bytes with declared length 4 passes both checks, while
        // one byte more or one byte less throws.
        if(payload.length() > 3 + dataLength)
            throw new InvalidMessageException("Trailing bytes after data in payload");
        if(payload.length() < 3 + dataLength)
            throw new InvalidMessageException("Message not long enough to contain data");
        
        this.data = payload.region(3);
    }
    
    @Override
    protected String getName() {
        return "Memory Card Write Main Memory";
    }
    
    @Override
    protected int getP2() {
        return P2;
    }
}
