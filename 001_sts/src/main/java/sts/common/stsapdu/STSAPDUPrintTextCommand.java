package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sts.common.ImmutableByteArray;
import sts.common.STSRuntimeException;
import sts.common.stsapdu.printtext.PrintTextCommandParser;
import sts.common.stsapdu.printtext.PrintTextModel;
import sts.common.stsapdu.printtext.PrintTextModelParser;

/**
 * This class models an STS APDU Print Text Command. This class is not thread-safe.
 */
public class STSAPDUPrintTextCommand extends AbstractSTSAPDUCommand {
	/** The constant instruction byte for print text commands. */
	public static final int INS = 0x0E;
	/** The constant parameter 1 byte for print text commands. */
	public static final int P1 = 0x10;
	/** The constant parameter 2 byte for print text commands. */
	public static final int P2 = 0x00;

	/**
	 * ASCII 27. This byte, in STS Print Text, is often followed by one of
	 * several specific ESCAPE_FORMATTING prefixed bytes.
	 */
	public static final int ESCAPE = 0x1B;
	/**
	 * ASCII 13. When ASCII 13 is found, the device return its
	 * print position to the left margin.
	 */
	public static final int CARRIAGE_RETURN = 0x0D;
	/**
	 * ASCII 10. When ASCII 10 is found, the device advances
	 * the current print line and displays subsequent characters
	 * on this new line.
	 */
	public static final int LINE_FEED = 0x0A;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 23. Justifies to centre the text.
	 */
	public static final int JUSTIFICATION_CENTRE = 0x17;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 24. Justifies to right the text.
	 */
	public static final int JUSTIFICATION_RIGHT = 0x18;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 25. Sets the character style
	 * to Normal, i.e., turns off bold, half-width or half-height
	 * characters.
	 */
	public static final int FORMAT_NORMAL = 0x19;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 26. Sets the character style
	 * to BOLD, so all subsequent characters are Bolded.
	 */
	public static final int FORMAT_BOLD = 0x1A;
	/**
	 * ASCII {@link #ESCAPE}-255. Sets the character size
	 * to Standard, so that all subsequent characters become the
	 * standard size.
	 */
	public static final int FONT_STANDARD = 0xFF;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 28. Sets the character size
	 * to Double Width, so that all subsequent characters become twice as wide
	 * as normal.
	 */
	public static final int FONT_DOUBLE_WIDTH = 0x1C;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 29. Sets the character size
	 * to Double Height, so that all subsequent characters become twice as high
	 * as normal.
	 */
	public static final int FONT_DOUBLE_HEIGHT = 0x1D;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 30. Sets the character size
	 * to Double Size, so that all subsequent characters become twice as wide
	 * and twice as high as normal.
	 */
	public static final int FONT_DOUBLE_SIZE = 0x1E;
	/**
	 * ASCII {@link #ESCAPE}-ASCII 31. Sets the character size
	 * to Quadruple Size.
	 */
	public static final int FONT_QUADRUPLE_SIZE = 0x1F;
	/**
	 * ASCII {@link #ESCAPE}-ASCII &lt; space &gt; (ASCII value 32). Sets the
	 * line width to 48 columns.
	 */
	public static final int FONT_48_COLUMNS = 0x20;
	/**
	 * ASCII {@link #ESCAPE}-ASCII ! (ASCII value 33). Sets the line width
	 * to 42 columns.
	 */
	public static final int FONT_42_COLUMNS = 0x21;

	/**
	 * Null until it is set or parsed; createPayload passes it to the parser as it stands.
	 */
	private PrintTextModel textModel = null;

	/** Construct an empty STS APDU Print Text Command. */
	protected STSAPDUPrintTextCommand() {
		// Protected, unlike the other commands' no-argument constructors, so only subclasses or
		// the package can build an empty instance.
		super();
	}

	/**
	 * Construct an STS APDU Print Text Command from its byte representation.
	 *
	 * @param commandByteArray an immutable byte array containing the byte
	 *        representation of the STS Print Text command.
	 * @throws InvalidMessageException if the byte array doesn't
	 *         represent a valid STS Print Text command.
	 * @throws NullPointerException if <code>commandByteArray</code> is <code>null</code>.
	 */
	public STSAPDUPrintTextCommand(ImmutableByteArray commandByteArray) {
		super(commandByteArray);
	}

	/**
	 * Construct an STS APDU Print Text Command from its byte representation.
	 *
	 * @param commandByteArray a byte array containing the byte representation of
	 *        the STS APDU Print Text command.
	 * @throws InvalidMessageException if the byte array doesn't
	 *         represent a valid STS Print Text command.
	 * @throws NullPointerException if <code>commandByteArray</code> is <code>null</code>.
	 */
	public STSAPDUPrintTextCommand(byte[] commandByteArray) {
		super(commandByteArray);
	}

	/** Retrieve the data to send to the printer. */
	public PrintTextModel getPrintTextModel() {
		accessorCalled();
		return textModel;
	}

	/**
	 * Set the data to send to the attendant printer.
	 *
	 * @throws IllegalArgumentException if <code>textToPrint</code> is null.
	 * @see sts.common.stsapdu.printtext.PrintTextModelBuilder
	 */
	public void setPrintTextModel(PrintTextModel textToPrint) throws IllegalArgumentException {
		// Null is reported as IllegalArgumentException here, rather than the NullPointerException
		// used by the other setters.
		if (textToPrint == null) {
			throw new IllegalArgumentException("Cannot set null text to print.");
		}
		mutatorCalled();
		textModel = textToPrint;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#clearParsedContent()
	 */
	protected void clearParsedContent() {
		// Cleared to null rather than to an empty model, so after clearing, getPrintTextModel
		// returns null.
		textModel = null;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#getName()
	 */
	protected String getName() {
		return "Print Text";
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
		// use the PrintTextModelParser to get an ImmutableByteArray and write it out
		PrintTextModelParser parser = new PrintTextModelParser();
		try {
			// The model is turned back into bytes with PrintTextModelParser, the reverse of the
			// PrintTextCommandParser used in parsePayload.
			buffer.write(parser.parsePrintTextModel(textModel).getArray());
		}
		catch (IOException neverThrown) {
			// ByteArrayOutputStream does not fail on write(byte[]), but the signature it inherits
			// from OutputStream declares IOException.
			throw new STSRuntimeException(neverThrown);
		}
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
		// the PrintTextCommandParser does most of the work for us
		PrintTextCommandParser parser = new PrintTextCommandParser();
		// The whole payload is handed to the parser, and any validation is left to it.
		textModel = parser.parsePrintTextCommand(payload);
	}
}
