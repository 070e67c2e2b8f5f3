/*
 * Response to Set Print Font, handled entirely by the standard response class. Its no-argument
 * constructor relies on the implicit superclass call.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUSetPrintFontResponse extends STSAPDUStandardResponse {

	//================================================== CONSTRUCTORS
	public STSAPDUSetPrintFontResponse() {	}
	public STSAPDUSetPrintFontResponse(ImmutableByteArray responseByteArray) { super(responseByteArray); }
	
}
