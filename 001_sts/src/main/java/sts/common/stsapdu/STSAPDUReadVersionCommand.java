/*
 * Names the read-version command as its own type; encoding and parsing come entirely from the
 * unimplemented-command base.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadVersionCommand extends UnimplementedSTSAPDUCommand
{
	public STSAPDUReadVersionCommand() 
	{
		super();
	}

	public STSAPDUReadVersionCommand(ImmutableByteArray message) 
	{
		super(message);
	}

	public STSAPDUReadVersionCommand(byte[] message) 
	{
		super(message);
	}
}
