package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Process Macro Command. This class is not thread-safe.
 */
public class STSAPDUProcessMacroCommand extends AbstractSTSAPDUCommand {
	/** The constant instruction byte for process macro commands. */
	public static final int INS = 0x7F;
	/** The constant parameter 1 byte for process macro commands. */
	public static final int P1 = 0x00;
	/** The constant parameter 2 byte for process macro commands. */
	public static final int P2 = 0x01;

	/** The keypad used to enter the PIN. */
	public static final int CARDHOLDER_KEYPAD = 0x00;
	/** The keypad used to enter the PIN. */
	public static final int RETAILER_KEYPAD = 0x01;

	/** The default language code ("en"). */
	public static final ImmutableByteArray DEFAULT_LANGUAGE;
	static {
		// The two bytes are ASCII 'e' and 'n'.
		DEFAULT_LANGUAGE = ImmutableByteArray.getInstance(new byte[]{0x65, 0x6E});
	}

	/** The macro number. Unsigned two-byte value. */
	private ImmutableByteArray macroNumber = ImmutableByteArray.getInstanceFromInt(0, 2);

	/** The optional data that can be passed to a macro. */
	private ImmutableByteArray data = ImmutableByteArray.EMPTY_ARRAY;

	/**
	 * Construct an empty STS APDU Process Macro Command.
	 */
	public STSAPDUProcessMacroCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Process Macro Command from its byte representation.
	 *
	 * @param commandByteArray an immutable byte array containing the byte encoded
	 *        representation of the STS APDU Process Macro command.
	 * @throws InvalidMessageException if the byte array doesn't
	 *         represent a valid STS Process Macro command.
	 * @throws NullPointerException if <code>commandByteArray</code> is <code>null</code>.
	 */
	public STSAPDUProcessMacroCommand(ImmutableByteArray commandByteArray) {
		super(commandByteArray);
	}

	/**
	 * Construct an STS APDU Process Macro Command from its byte representation.
	 *
	 * @param commandByteArray a byte array containing the byte encoded representation of
	 *        the STS Process Macro command.
	 * @throws InvalidMessageException if the byte array doesn't
	 *         represent a valid STS Process Macro command.
	 * @throws NullPointerException if <code>commandByteArray</code> is <code>null</code>.
	 */
	public STSAPDUProcessMacroCommand(byte[] commandByteArray) {
		super(commandByteArray);
	}

	/** Retrieve the macro number to execute. Unsigned two-byte value. */
	public int getMacroNumber() {
		accessorCalled();
		return macroNumber.intValue();
	}

	/** Retrieve the data to send to the macro. */
	public ImmutableByteArray getData() {
		accessorCalled();
		return data;
	}

	/**
	 * Set the macro number to execute. Unsigned two-byte value.
	 */
	public void setMacroNumber(int macroNumber) {
		mutatorCalled();
		// Stored as 2 bytes, so the value must fit in 0 to 65535 as an unsigned number.
		this.macroNumber = ImmutableByteArray.getInstanceFromInt(macroNumber, 2);
	}

	/** Set the data to send to the macro. */
	public void setData(ImmutableByteArray data) {
		if (data == null) {
			// Null is treated as no data, so createPayload can always write the field.
			data = ImmutableByteArray.EMPTY_ARRAY;
		}
		mutatorCalled();
		this.data = data;
	}

	/**
	 * Return <code>true</code> indicating that the length field for this command
	 * is two bytes long.
	 */
	protected boolean hasTwoByteLength() {
		// The data may be longer than a one-byte length allows, so the length field is widened to
		// two bytes.
		return true;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#clearParsedContent()
	 */
	protected void clearParsedContent() {
		macroNumber = ImmutableByteArray.getInstanceFromInt(0, 2);
		data = ImmutableByteArray.EMPTY_ARRAY;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#getName()
	 */
	protected String getName() {
		// The display name differs from the class name.
		return "Process PIN Macro";
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#createIns()
	 */
	protected int createIns() {
		return INS;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#createP1()
	 */
	protected int createP1() {
		return P1;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#createP2()
	 */
	protected int createP2() {
		return P2;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#createPayload(java.io.ByteArrayOutputStream)
	 */
	protected void createPayload(ByteArrayOutputStream buffer) {
		// Payload: 2-byte macro number followed by the optional data.
		macroNumber.writeInto(buffer);
		data.writeInto(buffer);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#parseIns(int)
	 */
	protected void parseIns(int ins) throws InvalidMessageException {
		parseFixedIns(INS, ins);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#parseP1(int)
	 */
	protected void parseP1(int p1) throws InvalidMessageException {
		parseFixedP1(P1, p1);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#parseP2(int)
	 */
	protected void parseP2(int p2) throws InvalidMessageException {
		parseFixedP2(P2, p2);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#parsePayload(sts.common.ImmutableByteArray)
	 */
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		// At least 2 bytes must be present before the macro number is read.
		if (payload.length() < 2) {
			throw new InvalidMessageException("Payload must contain macro number");
		}
		// The macro number is read from offset 0, where createPayload writes it; the remaining
		// bytes are the data.
		macroNumber = payload.region(0,2);
		data = payload.region(2);
	}
}
