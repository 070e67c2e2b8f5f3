/*
 * Types the reader's reply to a read-EMV-module-version request; parsing of its data block is
 * inherited unchanged.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadEMVModuleVersionResponse extends AbstractSTSAPDUDataBlockResponse
{

	public STSAPDUReadEMVModuleVersionResponse() 
	{
		super();
	}

	public STSAPDUReadEMVModuleVersionResponse(ImmutableByteArray responseByteArray) 
	{
		super(responseByteArray);
	}
}
