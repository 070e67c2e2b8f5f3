package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * A command whose raw bytes are kept unchanged when parsed or built, and about
 * which no core code knows anything. Mostly for non-core commands.
 */
public abstract class UnimplementedSTSAPDUCommand
        extends STSAPDUCommand {
    /**
     * Creates a new UnimplementedSTSAPDUCommand, to be populated via
     * {@link #setImmutableByteArray(ImmutableByteArray)} before being used.
     */
    public UnimplementedSTSAPDUCommand() {
    }
    
    /**
     * Creates a new UnimplementedSTSAPDUCommand from the specified command.
     * 
     * @param command a byte array containing exactly the desired command
     */
    public UnimplementedSTSAPDUCommand(ImmutableByteArray command) {
        super(command);
    }
    
    /**
     * Creates a new UnimplementedSTSAPDUCommand from the specified command.
     * 
     * @param command a byte array containing exactly the desired command
     */
    public UnimplementedSTSAPDUCommand(byte[] command) {
        super(command);
    }
    
    /**
     * Holds the raw bytes. They start empty, so building an unpopulated command yields an empty
     * array.
     */
    private ImmutableByteArray message = ImmutableByteArray.EMPTY_ARRAY;
    
    @Override
    protected void clearParsedContent() {
        message = ImmutableByteArray.EMPTY_ARRAY;
    }
    
    @Override
    protected ImmutableByteArray createImmutableByteArray() {
        // Returns the stored bytes unchanged, so build and parse round-trip exactly.
        return message;
    }
    
    @Override
    protected void parseArray(ImmutableByteArray data) {
        // Any input is accepted as-is. No validation happens and this never throws
        // InvalidMessageException.
        message = data;
    }
}
