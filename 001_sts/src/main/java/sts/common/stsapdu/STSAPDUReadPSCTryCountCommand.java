/*
 * Defines the memory-card read-PSC-try-count command by supplying only its name and P2 = 5; header
 * and payload handling come from the memory-card command base.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadPSCTryCountCommand extends AbstractSTSAPDUMemoryCardCommand
{
	public STSAPDUReadPSCTryCountCommand() 
	{
		super();
	}

	public STSAPDUReadPSCTryCountCommand(ImmutableByteArray message) 
	{
		super(message);
	}

	public STSAPDUReadPSCTryCountCommand(byte[] message) 
	{
		super(message);
	}

	protected String getName() 
	{
		return "Memory Card Read PSC Try Count";
	}

	protected int getP2() 
	{
		return P2;
	}

	public static final int P2 = 5;
}
