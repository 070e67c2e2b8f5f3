/*
 * Handles a Process PIN Macro response whose body is an enciphered PIN block followed by the OK
 * status bytes. Parsing strips the status to keep the block, building appends it again, and
 * clearing resets the block to empty.
 */
package sts.common.stsapdu;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

public class STSAPDUProcessPINMacroResponse extends AbstractSTSAPDUSemiStandardResponse {
	public STSAPDUProcessPINMacroResponse() {
	}

	public STSAPDUProcessPINMacroResponse(ImmutableByteArray response) {
		super(response);
	}

	/**
	 * Sets the enciphered PIN block.
	 *
	 * @param encipheredPinBlock the enciphered PIN block to set
	 * @see #getEncipheredPINBlock()
	 */
	public void setEncipheredPINBlock(ImmutableByteArray encipheredPinBlock) {
		if (encipheredPinBlock == null) {
			throw new IllegalArgumentException();
		}
		mutatorCalled();
		this.encipheredPinBlock = encipheredPinBlock;
	}

	public ImmutableByteArray getEncipheredPINBlock() {
		accessorCalled();
		return encipheredPinBlock;
	}

	@Override
	protected boolean parseNonStandardArray(ImmutableByteArray message) throws InvalidMessageException {
		// Returning false means the message is not in this block-plus-OK form.
		if (!message.endsWith(STSSerialPortConstants.RESP_OK_IBA)) {
			return false;
		}

		// Keeps everything except the last two bytes; for example, a 10-byte message yields an
		// 8-byte block.
		encipheredPinBlock = message.left(message.length() - 2);
		return true;
	}

	@Override
	protected ImmutableByteArray createNonStandardImmutableByteArray() {
		return encipheredPinBlock.append(STSSerialPortConstants.RESP_OK_IBA);
	}

	@Override
	protected void clearNonStandardParsedContent() {
		encipheredPinBlock = ImmutableByteArray.EMPTY_ARRAY;
	}

	private ImmutableByteArray encipheredPinBlock = ImmutableByteArray.EMPTY_ARRAY;
}
