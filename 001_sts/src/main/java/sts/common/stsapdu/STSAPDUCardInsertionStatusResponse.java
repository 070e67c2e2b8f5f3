/*
 * Reply to a card insertion status command, carrying one byte that measures how far a card is
 * inserted, followed by the OK status bytes. The setter scales a percentage into that byte.
 * Building writes it ahead of the OK bytes, and parsing accepts only a three-byte array that ends
 * in them.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

public class STSAPDUCardInsertionStatusResponse extends AbstractSTSAPDUSemiStandardResponse {

	private int measureOfCardInsertion;

	public STSAPDUCardInsertionStatusResponse() {
		super();
	}

	public STSAPDUCardInsertionStatusResponse(final ImmutableByteArray response) {
		super(response);
	}

	// percent ranges from 0 to 100
	public void setMeasureOfCardInsertion(final int percent) {
		mutatorCalled();
		// Scales 0 to 100 into 0 to 255 using integer division, so 50 gives 12750/100 = 127. For
		// 100 the result is 255, which the byte cast stores as -1; write still emits 0xFF because
		// it keeps only the low eight bits.
		measureOfCardInsertion = (byte) ((255*percent)/100);
	}

	@Override
	protected boolean parseNonStandardArray(final ImmutableByteArray data) throws InvalidMessageException {
		// An array without the OK tail is declined with false, and a length other than three with
		// that tail is an error.
		if (!data.endsWith(STSSerialPortConstants.RESP_OK_IBA)) {
			return false;
		}
		if (data.length() != 3) {
			throw new InvalidMessageException("Card insertion status response messages must always be 3 bytes long");
		}
		measureOfCardInsertion = data.get(0);
		return true;
	}

	@Override
	protected void clearNonStandardParsedContent() {
		measureOfCardInsertion = 0;
	}

	@Override
	protected ImmutableByteArray createNonStandardImmutableByteArray() {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		out.write(measureOfCardInsertion);
		STSSerialPortConstants.RESP_OK_IBA.writeInto(out);

		return ImmutableByteArray.getInstance(out);
	}

}
