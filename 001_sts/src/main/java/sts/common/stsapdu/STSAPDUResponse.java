/*
 * Abstract base for STS APDU responses, whose constructors hand raw or wrapped bytes to the
 * parseable superclass.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public abstract class STSAPDUResponse extends AbstractParseable {
	public STSAPDUResponse() {}
	public STSAPDUResponse(ImmutableByteArray response) { super(response); }
	public STSAPDUResponse(byte[] response) { super(response); }
}
