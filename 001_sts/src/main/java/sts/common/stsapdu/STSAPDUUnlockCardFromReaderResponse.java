/*
 * Response to Unlock Card From Reader, handled entirely by the standard response class.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUUnlockCardFromReaderResponse extends STSAPDUStandardResponse {
	public STSAPDUUnlockCardFromReaderResponse() { super(); }
	public STSAPDUUnlockCardFromReaderResponse(ImmutableByteArray responseByteArray) { super(responseByteArray); }
}
