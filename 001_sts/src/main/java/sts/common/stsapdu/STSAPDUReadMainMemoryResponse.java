/*
 * Types the reply to a memory-card read-main-memory command, relying on standard response parsing
 * from the base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadMainMemoryResponse extends STSAPDUStandardResponse 
{
	public STSAPDUReadMainMemoryResponse()
    {
        super();
    }

    public STSAPDUReadMainMemoryResponse(ImmutableByteArray responseByteArray) 
    {
        super(responseByteArray);
    }
}
