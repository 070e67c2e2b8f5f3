/*
 * Response to Set Print Format, handled entirely by the standard response class with no fields of
 * its own.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUSetPrintFormatResponse extends STSAPDUStandardResponse {
	public STSAPDUSetPrintFormatResponse() { super(); }
	public STSAPDUSetPrintFormatResponse(ImmutableByteArray responseByteArray) { super(responseByteArray); }
	
}
