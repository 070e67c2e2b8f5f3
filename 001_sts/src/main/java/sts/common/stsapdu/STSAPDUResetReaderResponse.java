/*
 * Types the reply to a reset-reader command, relying on standard response parsing from its base.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUResetReaderResponse extends STSAPDUStandardResponse
{
	public STSAPDUResetReaderResponse(ImmutableByteArray response)
	{
		super(response);
	}

	public STSAPDUResetReaderResponse()
	{
		super();
	}
}
