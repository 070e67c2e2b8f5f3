/*
 * Types the reply to a Read Keypad Amount command using standard response handling.
 */
package sts.common.stsapdu;

public class STSAPDUReadKeypadAmountResponse extends STSAPDUStandardResponse
{
	public STSAPDUReadKeypadAmountResponse()
	{
		super();
	}
	
	public STSAPDUReadKeypadAmountResponse(byte[] responseByteArray)
	{
		super(responseByteArray);
	}
	
}
