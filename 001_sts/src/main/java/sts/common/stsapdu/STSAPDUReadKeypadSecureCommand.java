/*
 * Fixes the read-keypad variant to P2 = 1, labelled Read Keypad Secure; parseP2 rejects any other
 * value, while prompts, texts and timeout come from the base.
 */
package sts.common.stsapdu;

public class STSAPDUReadKeypadSecureCommand extends STSAPDUReadKeypadAbstractCommand
{
	// INSTANCE METHODS
	// ----------------------
	
	public String getName() 
	{
		return "Read Keypad Secure";
	}

	protected int createP2() 
	{
		return P2;
	}
	
	protected void parseP2(int p2) throws InvalidMessageException 
	{
		if (p2 != P2)
		{
			throw new InvalidMessageException("Read Keypad Secure APDU requires P2 == 0x01");
		}
	}
	
	public static final int P2 = 1;
}
