package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS APDU Menu Selection Command. This class is not thread-safe.
 */
public class STSAPDUMenuSelectionCommand extends AbstractSTSAPDUCommand {
	/** The constant instruction byte for menu selection commands. */
	public static final int INS = 0x0D;
	/** The constant parameter 1 byte for menu selection commands. */
	public static final int P1 = 0x01;
	/** The constant parameter 2 byte for menu selection commands. */
	public static final int P2 = 0x00;
	/** An empty option. */
	private static final Option DEFAULT_OPTION;
	static {
		// Shared by every padded slot, which works because Option is immutable; an empty text with
		// code table 0 encodes as the two bytes 00 00 after the per-option header.
		DEFAULT_OPTION = new Option(0, ImmutableByteArray.EMPTY_ARRAY);
	}
	/** The code table that the menu header and options are written in. */
	private int codeTable = 0;
	/** The menu's header. */
	private ImmutableByteArray menuHeader = ImmutableByteArray.EMPTY_ARRAY;
	/** The menu's options. */
	private Vector /*Option*/ options = new Vector();

	/**
	 * Construct an STS APDU Menu Selection Command with no menu options.
	 * Calling <code>parseMessage</code> on this new object is equivalent
	 * to calling the constructor with a specified byte array.
	 */
	public STSAPDUMenuSelectionCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Menu Selection Command from its byte representation.
	 *
	 * @param commandByteArray an immutable byte array containing the little-endian
	 *        byte representation of the STS APDU Menu Selection command encoded as
	 *        an immutable byte array.
	 * @throws InvalidMessageException if the byte array was not a valid STS APDU Menu Selection command.
	 * @throws NullPointerException if <code>commandByteArray</code> is null.
	 */
	public STSAPDUMenuSelectionCommand(ImmutableByteArray commandByteArray) {
		super(commandByteArray);
	}

	/**
	 * Construct an STS APDU Menu Selection Command from its byte representation.
	 *
	 * @param commandByteArray a byte array containing the little-endian
	 *        byte representation of the STS APDU Menu Selection command encoded as
	 *        an immutable byte array.
	 * @throws InvalidMessageException if the byte array was not a valid STS APDU Menu Selection command.
	 * @throws NullPointerException if <code>commandByteArray</code> is null.
	 */
	public STSAPDUMenuSelectionCommand(byte[] commandByteArray) {
		super(commandByteArray);
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#getName()
	 */
	public String getName() {
		return "Menu Selection";
	}

	/** Get the code table for the menu header and options. */
	public int getCodeTable() {
		accessorCalled();
		return codeTable;
	}

	/** Set the code table for the menu header and options. */
	public void setCodeTable(int codeTable) {
		mutatorCalled();
		this.codeTable = codeTable;
	}

	/** Get the menu's header. */
	public ImmutableByteArray getMenuHeader() {
		accessorCalled();
		return menuHeader;
	}

	/** Set the menu's header. */
	public void setMenuHeader(ImmutableByteArray menuHeader) {
		mutatorCalled();
		this.menuHeader = menuHeader;
	}

	/** Get the number of options on the menu. */
	public int getOptionCount() {
		accessorCalled();
		return options.size();
	}

	/**
	 * <p>Set the number of options on the menu. This operation will truncate the
	 * options if the new size is less than the current size or add blank options if
	 * the new size is greater than the current size. Valid option numbers (i.e.,
	 * indeces that can be used when calling <code>getOption</code> or
	 * <code>setOption</code> are 1-based and positive).</p>
	 *
	 * @throws IllegalArgumentException if <code>newSize</code> is negative.
	 */
	public void setOptionCount(int newSize) {
		// sanity check
		if (newSize < 0) {
			throw new IllegalArgumentException("Cannot have a negative number of options");
		}
		mutatorCalled();

		// the code to truncate or expand the options Vector is quite simple
		options.setSize(newSize);
		// setSize sets new elements in the Vector to the Java null value;
		// this class prefers to nominate an empty option as DEFAULT_OPTION
		for(int i=0;i<options.size();i++) {
			// Only the newly added slots are null, so options that already exist keep their
			// content when the menu grows.
			if (options.elementAt(i) == null) {
				options.setElementAt(DEFAULT_OPTION, i);
			}
		}
	}

	/**
	 * Get the option with the number specified.
	 *
	 * @param n the 1-based option number to fetch the text from.
	 * @return the text of the option.
	 * @throws ArrayIndexOutOfBoundsException if <code>n <= 0</code>.
	 */
	public ImmutableByteArray getOption(int n) throws ArrayIndexOutOfBoundsException {
		accessorCalled();
		// Option numbers are 1-based, so n = 1 reads element 0; n above the count also throws
		// ArrayIndexOutOfBoundsException from Vector.
		return ((Option)options.elementAt(n - 1)).text;
	}

	/**
	 * Get the option code table used to write the option with the number specified.
	 *
	 * @param n the 1-based option number to get the code table.
	 * @return the code table of the option.
	 * @throws ArrayIndexOutOfBoundsException if <code>n <= 0</code>.
	 */
	public int getOptionCodeTable(int n) throws ArrayIndexOutOfBoundsException {
		accessorCalled();
		return ((Option)options.elementAt(n - 1)).codeTable;
	}

	/**
	 * Set the option with the number specified.
	 *
	 * @param n the option number.
	 *        1-based: the first option is option number 1.
	 * @param codeTable the code table that <code>option</code> is written in.
	 * @param option the textual option to display.
	 * @throws NullPointerException if <code>option</code> is null.
	 */
	public void setOption(int n, int codeTable, ImmutableByteArray option)
		throws NullPointerException
	{
		// sanity check
		if (option == null) {
			throw new NullPointerException("Menu options cannot be null");
		}
		mutatorCalled();
		// expand our Vector (if necessary) and insert the new option
		expandOptionsIfNecessary(n);
		// Setting option 5 on a 2-option menu first pads options 3 and 4 with DEFAULT_OPTION, then
		// stores option 5 at index 4.
		options.setElementAt(new Option(codeTable, option), n - 1);
	}

	/** Make sure that the Vector is large enough to hold an option number of n. */
	private void expandOptionsIfNecessary(int newSize) {
		// The count never shrinks here, so setting a lower option number leaves later options in
		// place.
		if (newSize > options.size()) {
			setOptionCount(newSize);
		}
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#clearParsedContent()
	 */
	protected void clearParsedContent() {
		// this class doesn't contain any information apart from
		// the parsed information, so there is nothing to clear
	}

	protected void parseIns(int ins) throws InvalidMessageException {
		if (ins != INS) {
			// The message reports the received INS value, not the expected one.
			throw new InvalidMessageException("STS APDU Menu Selection command must have INS = "+ins);
		}
	}
	protected void parseP1(int p1) throws InvalidMessageException {
		if (p1 != P1) {
			throw new InvalidMessageException("STS APDU Menu Selection command must have P1 = "+p1);
		}
	}
	protected void parseP2(int p2) throws InvalidMessageException {
		if (p2 != P2) {
			throw new InvalidMessageException("STS APDU Menu Selection command must have P2 = "+p2);
		}
	}
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		try {
			// Payload layout: code table, header length and header text, option count, then for each
			// option its code table, its length and its text bytes.
			int offset = 0;
			// get and set the code table
			codeTable = payload.get(offset);
			offset++;
			// get the menu header
			int headerLength = payload.get(offset);
			offset++;
			menuHeader = payload.region(offset,headerLength);
			offset += headerLength;
			// get the menu size (number of options)
			int optionCount = payload.get(offset);
			offset++;
			// Replaces the old options wholesale, so options from an earlier parse or from setters
			// are not kept.
			options = new Vector(optionCount);
			// get the options
			for(int option = 0;option < optionCount;option++) {
				// get the option code table
				int optionCodeTable = payload.get(offset);
				offset++;
				// get the option size (in bytes)
				int optionLength = payload.get(offset);
				offset++;
				// make the immutable byte array for the option and increase the offset accordingly
				ImmutableByteArray optionText = payload.region(offset,optionLength);
				offset += optionLength;
				// append the option
				options.addElement(new Option(optionCodeTable, optionText));
			}
			// trailing bytes are rejected
			if (offset != payload.length()) {
				throw new InvalidMessageException("Unexpected trailing bytes in Menu Selection command");
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Any read beyond the end of the payload means the message was truncated, and that is
			// reported as an invalid message.
			throw new InvalidMessageException("Not a valid menu selection command",ex);
		}
	}

	protected int createIns() {
		return INS;
	}
	protected int createP1() {
		return P1;
	}
	protected int createP2() {
		return P2;
	}
	protected void createPayload(ByteArrayOutputStream buffer) {
		// write the code table
		buffer.write(codeTable);
		// write the menu header
		buffer.write(menuHeader.length());
		menuHeader.writeInto(buffer);
		// write the number of menu options
		buffer.write(options.size());
		// now write all the menu options
		for(int i=0;i<options.size();i++) {
			// get the option
			Option option = (Option)options.elementAt(i);
			// now write the code table and menu option
			buffer.write(option.codeTable);
			// The length goes out as a single byte; ByteArrayOutputStream.write keeps only the low
			// 8 bits, so text longer than 255 bytes would not round-trip.
			buffer.write(option.text.length());
			option.text.writeInto(buffer);
		}
	}

	/** A helper class for implementing menu options. */
	private static class Option {
		/** The code table of the option text. */
		private final int codeTable;
		/** The option text. */
		private final ImmutableByteArray text;

		/** Construct an <code>Option</code> with given code table and text. */
		public Option(int codeTable, ImmutableByteArray text) {
			this.codeTable = codeTable;
			this.text = text;
		}
	}
}
