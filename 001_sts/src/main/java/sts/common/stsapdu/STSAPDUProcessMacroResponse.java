/*
 * Process Macro response that adds nothing to the standard response; both constructors only
 * delegate to it.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

public class STSAPDUProcessMacroResponse extends STSAPDUStandardResponse {
	public STSAPDUProcessMacroResponse() {
	}

	public STSAPDUProcessMacroResponse(ImmutableByteArray response) {
		super(response);
	}
}
