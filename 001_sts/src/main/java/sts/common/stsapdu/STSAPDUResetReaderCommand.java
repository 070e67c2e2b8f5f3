/*
 * Defines the reset-reader command as a fixed command whose INS, P1 and P2 are all 0, together
 * with its display name; the fixed-command base builds the header from these getters.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUResetReaderCommand extends AbstractSTSAPDUFixedCommand 
{
	public STSAPDUResetReaderCommand()
	{
		super();
	}
	
	public STSAPDUResetReaderCommand(ImmutableByteArray command)
	{
		super(command);
	}
	
	public STSAPDUResetReaderCommand(byte[] command) 
	{
		super(command);
	}
	
	protected String getName() 
	{
		return "Reset Reader";
	}

	protected int getIns() 
	{
		return INS;
	}

	protected int getP1() 
	{
		return P1;
	}

	protected int getP2() 
	{
		return P2;
	}
	
	public static final int INS = 0;
	public static final int P1  = 0;
	public static final int P2  = 0;
}
