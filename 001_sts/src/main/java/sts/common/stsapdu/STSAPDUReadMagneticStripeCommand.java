/*
 * Names the read-magnetic-stripe command as its own type; all encoding and parsing are inherited
 * from the unimplemented-command base class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadMagneticStripeCommand extends UnimplementedSTSAPDUCommand 
{
	public STSAPDUReadMagneticStripeCommand() 
	{
		super();
	}

	public STSAPDUReadMagneticStripeCommand(ImmutableByteArray message) 
	{
		super(message);
	}

	public STSAPDUReadMagneticStripeCommand(byte[] message) 
	{
		super(message);
	}
}
