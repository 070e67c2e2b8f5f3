/*
 * Defines the memory-card read-protection-memory command by supplying only its name and P2 = 4,
 * which differs from the 1 and 5 used by the read-main-memory and read-PSC-try-count commands;
 * everything else comes from the memory-card command base.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadProtectionMemoryCommand extends AbstractSTSAPDUMemoryCardCommand 
{
	public STSAPDUReadProtectionMemoryCommand() 
	{
		super();
	}

	public STSAPDUReadProtectionMemoryCommand(ImmutableByteArray message) 
	{
		super(message);
	}

	public STSAPDUReadProtectionMemoryCommand(byte[] message) 
	{
		super(message);
	}

	protected String getName() 
	{
		return "Memory Card Read Protection Memory";
	}

	protected int getP2() 
	{
		return P2;
	}
	
	public static final int P2 = 4;
}
