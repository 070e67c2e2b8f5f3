/*
 * A final command type that adds nothing to UnimplementedSTSAPDUCommand; all of its behaviour is
 * inherited.
 */
package sts.common.stsapdu;

public final class STSAPDUConstantCommand extends UnimplementedSTSAPDUCommand
{
}

//--------------------------------------------------------------------------------------------------
