package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import sts.common.ImmutableByteArray;
import sts.common.STSRuntimeException;

/**
 * Command that sends a PIN macro request. P1 carries the keypad, and the payload is a 2-byte
 * language code, a 2-byte macro number, then free data.
 */
public class STSAPDUProcessPINMacroCommand extends AbstractSTSAPDUCommand {
	public static final int INS = 0x7f;
	public static final int P2 = 0x00;

	public static final int CARDHOLDER_KEYPAD = 0x00;
	public static final int RETAILER_KEYPAD = 0x01;

	public static final ImmutableByteArray DEFAULT_LANGUAGE = ImmutableByteArray.getInstance(new byte[] { (byte) 'e', (byte) 'n' });

	public STSAPDUProcessPINMacroCommand() {
	}

	public STSAPDUProcessPINMacroCommand(ImmutableByteArray commandByteArray) {
		super(commandByteArray);
	}

	public STSAPDUProcessPINMacroCommand(byte[] commandByteArray) {
		super(commandByteArray);
	}

	/**
	 * Gets the keypad.
	 *
	 * @return the keypad code. Will be one of <code>{@link #CARDHOLDER_KEYPAD}</code> or
	 *         <code>{@link #RETAILER_KEYPAD}</code>.
	 */
	public int getKeypad() {
		accessorCalled();
		return keypad;
	}

	/**
	 * Gets the language code.
	 *
	 * @return the ISO 639 "Alpha-2 code" (a two letter language code). For example, {@code en} for English or
	 *         {@code zu} for Zulu.
	 */
	public String getLanguageCode() {
		accessorCalled();

		try {
			// The two language bytes are decoded as UTF-8, so a code made of plain letters gives a
			// two-character string.
			return new String(languageCode.getArray(), "UTF-8");
		}
		catch (UnsupportedEncodingException ex) {
			throw new STSRuntimeException("Unexpectedly cannot use UTF-8 encoding", ex);
		}
	}

	/**
	 * Gets the macro number.
	 *
	 * @return the macro number to process
	 */
	public int getMacroNumber() {
		accessorCalled();
		return macroNumber.intValue();
	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public ImmutableByteArray getData() {
		accessorCalled();
		return data;
	}

	/**
	 * Sets the language code.
	 *
	 * @param language the ISO 639 Alpha-2 code to send with the command
	 * @see #getLanguageCode()
	 */
	public void setLanguageCode(String language) {
		try {
			// Length is not checked. A code that does not encode to exactly two bytes will shift
			// the macro number when the payload is parsed again.
			byte[] languageBytes = language.getBytes("UTF-8");
			mutatorCalled();
			languageCode = ImmutableByteArray.getInstance(languageBytes);
		}
		catch (UnsupportedEncodingException ex) {
			throw new STSRuntimeException("Unexpectedly cannot use UTF-8 encoding", ex);
		}
	}

	/**
	 * Sets the macro number.
	 *
	 * @param macroNumber the macro number to set
	 * @see #getMacroNumber()
	 */
	public void setMacroNumber(int macroNumber) {
		mutatorCalled();
		// Stored as two bytes, matching the fixed macro number field in the payload.
		this.macroNumber = ImmutableByteArray.getInstanceFromInt(macroNumber, 2);
	}

	/**
	 * Sets the data.
	 *
	 * @param data the data to set
	 * @see #getData()
	 */
	public void setData(ImmutableByteArray data) {
		if (data == null) {
			// Null becomes empty so createPayload can always write the data.
			data = ImmutableByteArray.EMPTY_ARRAY;
		}
		mutatorCalled();
		this.data = data;
	}

	@Override
	protected boolean hasTwoByteLength() {
		return true;
	}

	@Override
	protected void clearParsedContent() {
		keypad = CARDHOLDER_KEYPAD;
		languageCode = DEFAULT_LANGUAGE;
		macroNumber = ImmutableByteArray.getInstanceFromInt(0, 2);
		data = ImmutableByteArray.EMPTY_ARRAY;
	}

	@Override
	protected String getName() {
		return "Process PIN Macro";
	}

	@Override
	protected int createIns() {
		return INS;
	}

	@Override
	protected int createP1() {
		return keypad;
	}

	@Override
	protected int createP2() {
		return P2;
	}

	@Override
	protected void createPayload(ByteArrayOutputStream buffer) {
		// Order matches parsePayload: language, then macro number, then data.
		languageCode.writeInto(buffer);
		macroNumber.writeInto(buffer);
		data.writeInto(buffer);
	}

	@Override
	protected void parseIns(int ins) throws InvalidMessageException {
		parseFixedIns(INS, ins);
	}

	@Override
	protected void parseP1(int p1) throws InvalidMessageException {
		// Any P1 value is accepted; it is not limited to the two keypad constants.
		keypad = p1;
	}

	@Override
	protected void parseP2(int p2) throws InvalidMessageException {
		parseFixedP2(P2, p2);
	}

	@Override
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		final int LANGUAGE_CODE_LENGTH = 2;
		final int MACRO_NUMBER_LENGTH = 2;
		final int HEADER_LENGTH = LANGUAGE_CODE_LENGTH + MACRO_NUMBER_LENGTH;
		// A payload shorter than four bytes is rejected; exactly four leaves data empty.
		if (payload.length() < HEADER_LENGTH) {
			throw new InvalidMessageException("Payload must contain language code and macro number");
		}

		languageCode = payload.region(0, LANGUAGE_CODE_LENGTH);
		macroNumber = payload.region(LANGUAGE_CODE_LENGTH, MACRO_NUMBER_LENGTH);
		data = payload.region(HEADER_LENGTH);
	}

	private int keypad = CARDHOLDER_KEYPAD;
	private ImmutableByteArray languageCode = DEFAULT_LANGUAGE;
	private ImmutableByteArray macroNumber = ImmutableByteArray.getInstanceFromInt(0, 2);
	private ImmutableByteArray data = ImmutableByteArray.EMPTY_ARRAY;
}
