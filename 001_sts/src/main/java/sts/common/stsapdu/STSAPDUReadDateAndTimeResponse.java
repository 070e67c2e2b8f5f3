/*
 * Holds the reader's reply to a read-date-and-time request, relying entirely on the standard
 * response parsing it inherits.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadDateAndTimeResponse extends STSAPDUStandardResponse 
{
	public STSAPDUReadDateAndTimeResponse() 
	{
		// Do nothing
	}

	public STSAPDUReadDateAndTimeResponse(ImmutableByteArray responseByteArray) 
	{
		super(responseByteArray);
	}
}
