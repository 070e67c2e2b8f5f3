package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Electrical command for a warm reset of the card. The subclass only supplies its P1 and its name.
 */
public class STSAPDUWarmResetCardCommand
extends AbstractSTSAPDUElectricalCommand
{
    /**
     * Creates a new STSAPDUWarmResetCardCommand, to be populated via
     * {@link #setImmutableByteArray(ImmutableByteArray)} before being used.
     */
    public STSAPDUWarmResetCardCommand()
    {
    }

    /**
     * Creates a new STSAPDUWarmResetCardCommand from the specified command.
     * 
     * @param command a byte array containing exactly the desired command
     */
    public STSAPDUWarmResetCardCommand(ImmutableByteArray command)
    {
        super(command);
    }
    
    /**
     * Creates a new STSAPDUWarmResetCardCommand from the specified command.
     * 
     * @param command a byte array containing exactly the desired command
     */
    public STSAPDUWarmResetCardCommand(byte[] command)
    {
        super(command);
    }
    
    protected String getName()
    {
        return "Warm Reset Card";
    }

    @Override
    protected int getP1()
    {
        // P1 selects the warm reset among the electrical commands.
        return 0x02;
    }
}
