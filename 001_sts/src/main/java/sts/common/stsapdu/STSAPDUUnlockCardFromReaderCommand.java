/*
 * Unlock Card From Reader command, which takes all its building and parsing behaviour from
 * UnimplementedSTSAPDUCommand. Its constructors only pass bytes through.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUUnlockCardFromReaderCommand extends UnimplementedSTSAPDUCommand {
	public STSAPDUUnlockCardFromReaderCommand() { super(); }
	public STSAPDUUnlockCardFromReaderCommand(ImmutableByteArray message) { super(message); }
	public STSAPDUUnlockCardFromReaderCommand(byte [] message) { super(message); }
}
