/*
 * Types the reply to a memory-card read-PSC-try-count command with standard response parsing.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadPSCTryCountResponse extends STSAPDUStandardResponse
{
	public STSAPDUReadPSCTryCountResponse()
	{
		super();
	}
	
	public STSAPDUReadPSCTryCountResponse(ImmutableByteArray responseByteArray)
	{
		super(responseByteArray);
	}
	
}
