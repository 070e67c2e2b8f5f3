/*
 * Response to Set Transport Protocol, handled entirely by the standard response class with no
 * fields of its own.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUSetTransportProtocolResponse extends
		STSAPDUStandardResponse {
	public STSAPDUSetTransportProtocolResponse() { super(); }
	public STSAPDUSetTransportProtocolResponse(ImmutableByteArray responseByteArray) { super(responseByteArray); }
}
