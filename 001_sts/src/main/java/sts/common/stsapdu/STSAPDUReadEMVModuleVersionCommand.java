/*
 * Names the read-EMV-module-version command as its own type, while all encoding and parsing come
 * from the unimplemented-command base it extends.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUReadEMVModuleVersionCommand extends UnimplementedSTSAPDUCommand
{
	public STSAPDUReadEMVModuleVersionCommand() 
	{
		super();
	}

	public STSAPDUReadEMVModuleVersionCommand(ImmutableByteArray message) 
	{
		super(message);
	}

	public STSAPDUReadEMVModuleVersionCommand(byte[] message) 
	{
		super(message);
	}
}
