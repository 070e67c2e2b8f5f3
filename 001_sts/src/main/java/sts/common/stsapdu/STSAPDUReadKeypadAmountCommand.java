/*
 * Fixes the read-keypad variant to P2 = 2, labelled Read Keypad Amount; payload handling comes
 * from the keypad base class, and parseFixedP2 is handed 2 so that other P2 values can be
 * rejected.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadKeypadAmountCommand extends STSAPDUReadKeypadAbstractCommand
{
	// INSTANCE METHODS
	// ----------------------
	public STSAPDUReadKeypadAmountCommand()
	{
		super();
	}

	public STSAPDUReadKeypadAmountCommand(ImmutableByteArray command)
	{
		super(command);
	}
	
	public STSAPDUReadKeypadAmountCommand(byte[] command)
	{
		super(command);
	}
	
	protected String getName() 
	{
		return "Read Keypad Amount";
	}

	protected int createP2() 
	{
		return P2;
	}
	
	protected void parseP2(int p2) throws InvalidMessageException 
	{
		parseFixedP2(P2, p2);
	}
	
	public static final int P2 = 2;
}
