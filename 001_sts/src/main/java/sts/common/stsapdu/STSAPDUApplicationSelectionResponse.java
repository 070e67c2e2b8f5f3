/*
 * Models the reply to an application selection, whose non-standard form is one index byte followed
 * by the OK status bytes. Building writes the index and then the OK bytes. Parsing reads the index
 * back from a three-byte array that ends in those bytes, and clearing resets it to zero.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

public class STSAPDUApplicationSelectionResponse extends AbstractSTSAPDUSemiStandardResponse {

	private int indexOfAid = 0x00;

	public STSAPDUApplicationSelectionResponse() {
		super();
	}

	public STSAPDUApplicationSelectionResponse(final ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}

	public STSAPDUApplicationSelectionResponse(final byte[] responseByteArray) {
		super(responseByteArray);
	}

	@Override
	protected ImmutableByteArray createNonStandardImmutableByteArray() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		// ByteArrayOutputStream.write keeps only the low eight bits, so an index above 255 would
		// lose its upper bits.
		out.write(indexOfAid);
		STSSerialPortConstants.RESP_OK_IBA.writeInto(out);

		return ImmutableByteArray.getInstance(out);
	}

	public void setIndexOfAID(final int index) {
		mutatorCalled();
		indexOfAid = index;
	}

	public int getIndexOfAID() {
		accessorCalled();
		return indexOfAid;
	}

	@Override
	protected boolean parseNonStandardArray(final ImmutableByteArray data) throws InvalidMessageException {
		// An array that does not end in the OK bytes is declined with false. Only a matching tail
		// with the wrong total length is treated as an error.
		if (!data.endsWith(STSSerialPortConstants.RESP_OK_IBA)) {
			return false;
		}
		if (data.length() != 3) {
			throw new InvalidMessageException("Application selection response messages must be 3 bytes long");
		}
		indexOfAid = data.get(0);

		return true;
	}

	@Override
	protected void clearNonStandardParsedContent() {
		indexOfAid = 0x00;
	}

}
