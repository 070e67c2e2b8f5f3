package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Response class, returned by the Protocol layer to the Application layer as an incoming response
 * to an Application layer command.
 * <p>
 * See {@link STSAPDUStandardResponse} for more details.
 *
 */
public class STSAPDUDisplayTextResponse extends STSAPDUStandardResponse
{
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayTextResponse()
	{
		// Empty
	}
	
	/**
	 * {@inheritDoc}
	 */
	public STSAPDUDisplayTextResponse( final ImmutableByteArray response )
	{
		// Status handling is done by STSAPDUStandardResponse.
		super( response );
	}
}
