/*
 * Types the reply to a Read Keypad Secure command, parsed as an inherited data-block response.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadKeypadSecureResponse extends AbstractSTSAPDUDataBlockResponse
{
	public STSAPDUReadKeypadSecureResponse()
	{
		super();
	}
	
	public STSAPDUReadKeypadSecureResponse(ImmutableByteArray responseByteArray)
	{
		super(responseByteArray);
	}
	
}
