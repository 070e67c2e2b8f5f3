/*
 * Types the reply to a memory-card read-protection-memory command, parsing it through the
 * inherited data-block response logic.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadProtectionMemoryResponse extends AbstractSTSAPDUDataBlockResponse
{
	public STSAPDUReadProtectionMemoryResponse()
	{
		super();
	}
	
	public STSAPDUReadProtectionMemoryResponse(ImmutableByteArray responseByteArray)
	{
		super(responseByteArray);
	}
	
}
