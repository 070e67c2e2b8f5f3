/*
 * Response to Set Print Justification, handled entirely by the standard response class. Its
 * no-argument constructor relies on the implicit superclass call.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUSetPrintJustificationResponse extends STSAPDUStandardResponse {

	//================================================== CONSTRUCTORS
	public STSAPDUSetPrintJustificationResponse() {	}
	public STSAPDUSetPrintJustificationResponse(ImmutableByteArray responseByteArray) { super(responseByteArray); }
	
}
