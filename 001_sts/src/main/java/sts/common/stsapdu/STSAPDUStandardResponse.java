/*
 * Response limited to the standard form handled by the semi-standard superclass. The non-standard
 * hooks are final, so subclasses cannot re-enable them.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

public class STSAPDUStandardResponse extends AbstractSTSAPDUSemiStandardResponse {
	public STSAPDUStandardResponse() { super(); }
	public STSAPDUStandardResponse(byte[] response) { super(response); }
	public STSAPDUStandardResponse(ImmutableByteArray response) { super(response); }
	
	//================================================== NON-STANDARD USE
	protected final ImmutableByteArray createNonStandardImmutableByteArray() {
		// Any attempt to generate a non-standard form is treated as a state error.
		throw new IllegalStateException("STSAPDUStandardResponse with non-standard usage");
	}
	
	protected final boolean parseNonStandardArray(ImmutableByteArray data) throws InvalidMessageException {
		// Always returns false, declining every array as non-standard.
		return false;
	}
	
	protected final void clearNonStandardParsedContent() { /* Do nothing */ }
	
	/**
	 * Marks the response as successful by setting it to the shared RESP_OK_IBA bytes.
	 */
	public void setSuccessful() { setResponse(STSSerialPortConstants.RESP_OK_IBA); }
}
