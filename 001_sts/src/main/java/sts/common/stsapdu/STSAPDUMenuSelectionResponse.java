package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

/**
 * This class models an STS APDU response to a Menu Selection Command.
 * This class is not thread-safe.
 */
public class STSAPDUMenuSelectionResponse extends AbstractSTSAPDUSemiStandardResponse {
	/**
	 * Construct an empty STS APDU Menu Selection Response. For GUI use only.
	 * Calling <code>parseMessage</code> on this new object is equivalent to
	 * calling the constructor with a specified byte array.
	 */
	public STSAPDUMenuSelectionResponse() {
		super();
	}

	/**
	 * Construct an STS APDU Menu Selection Response with a specified response byte array.
	 *
	 * @param responseByteArray the little-endian byte representation of the STS APDU Menu Selection response.
	 * @throws InvalidMessageException if <code>responseByteArray</code> is not a valid STS APDU Menu Selection response.
	 * @throws NullPointerException if <code>responseByteArray</code> is null.
	 */
	public STSAPDUMenuSelectionResponse(ImmutableByteArray responseByteArray) {
		super(responseByteArray);
	}

	/**
	 * Set the index of the menu option that the cardholder chose.
	 *
	 * @param index the 1-based index of the menu option that the
	 *        cardholder chose.
	 */
	public void setIndexOfMenuOption(int index) {
		mutatorCalled();
		this.index = index;
	}

	/**
	 * Create a response indicating that the reader does not support the
	 * STS Code Table referenced by the index in the operation.
	 * <p>This must be used only when the reader receives a Menu Selection
	 * Command which specifies a Code Table not supported by the reader.</p>
	 */
	public void setCodeTableIndexNotSupportedByReaderError() {
		// Error status words replace the whole response, so the index byte is not sent with them.
		setResponse(new byte[]{(byte)0x8E, (byte)0x04});
	}

	/**
	 * Create a response indicating that the menu selection was cancelled
	 * by receipt of a Cancel Wait Command.
	 * <p>This must be used only when the reader receives a Cancel Wait
	 * Command while waiting user input from the Reader Keyboard.</p>
	 */
	public void setWaitCancelledUponReceiptOfACancelWaitCommandError() {
		setResponse(new byte[]{(byte)0x8E, (byte)0x0B});
	}

	/**
	 * Create a response indicating that the menu selection was cancelled
	 * at the Cardholder Keypad by the cardholder pressing the Cancel key.
	 */
	public void setDataEntryAbortedByTheCardholderByPressingTheCancelKeyError() {
		// Cancel at the keypad is reported with status word FF FF rather than through the menu
		// index.
		setResponse(new byte[]{(byte)0xFF, (byte)0xFF});
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUSemiStandardResponse#clearNonStandardParsedContent()
	 */
	protected void clearNonStandardParsedContent() {
		// Resets to the first option; the index is 1-based.
		index = 1;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUSemiStandardResponse#createNonStandardImmutableByteArray()
	 */
	protected ImmutableByteArray createNonStandardImmutableByteArray() {
		// create an output stream
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// write the index of the menu option
		out.write(index);
		// Encoded as index followed by the OK status word, for example option 2 gives 02 plus the
		// status bytes.
		STSSerialPortConstants.RESP_OK_IBA.writeInto(out);
		return ImmutableByteArray.getInstance(out);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUSemiStandardResponse#parseNonStandardArray(sts.common.ImmutableByteArray)
	 */
	protected boolean parseNonStandardArray(ImmutableByteArray message)
		throws InvalidMessageException
	{
		boolean retValue = false;
		// see if this response ends with the OK status word
		if (message.endsWith(STSSerialPortConstants.RESP_OK_IBA)) {
			retValue = true;
			// its length must be 1 + 2 (index + SW = OK)
			if (message.length() != 3) {
				throw new InvalidMessageException("Menu selection responses must contain 3 bytes");
			}
			// The byte is read as given, so indexes above 127 come back negative if get returns a
			// signed byte.
			index = message.get(0);
		}
		return retValue;
	}

	/** The index of the menu option to return. */
	private int index = 1;
}
