/*
 * Types the reader's reply to a read-version command as an inherited data-block response.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadVersionResponse extends AbstractSTSAPDUDataBlockResponse 
{
	public STSAPDUReadVersionResponse() 
	{
		super();
	}

	public STSAPDUReadVersionResponse(ImmutableByteArray responseByteArray) 
	{
		super(responseByteArray);
	}
}
