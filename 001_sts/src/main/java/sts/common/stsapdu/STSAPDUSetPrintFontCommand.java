/*
 * Builds and parses the Set Print Font command, whose instruction 0x0E and P1 0x02 are fixed,
 * whose P2 carries one of seven font codes, and which has no payload. The font field is shared by
 * generation and parsing. setPrintFont and parseP2 check it against the same seven constants, and
 * clearParsedContent resets it to FONT_STANDARD.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUSetPrintFontCommand extends AbstractSTSAPDUCommand {
	//================================================== STATIC
	//---------- Constants
	public static final int INS = 0x0E;
	public static final int P1 = 0x02;
	
	/**
	 * Font codes sent as P2. They run from 0 to 6 with no gaps.
	 */
	public static final int FONT_STANDARD = 0;
	public static final int FONT_DOUBLE_WIDTH = 1;
	public static final int FONT_DOUBLE_HEIGHT = 2;
	public static final int FONT_DOUBLE_SIZE = 3;
	public static final int FONT_QUADRUPLE_SIZE = 4;
	public static final int FONT_48_COLUMN = 5;
	public static final int FONT_42_COLUMN = 6;
	
	//================================================== INSTANCE
	//---------- Instance Variables
	private int font = FONT_STANDARD;

	//================================================== CONSTRUCTORS
	public STSAPDUSetPrintFontCommand() {	}
	public STSAPDUSetPrintFontCommand(ImmutableByteArray message) { super(message); }
	public STSAPDUSetPrintFontCommand(byte[] message) { super(message); }
	
	//================================================== CRITICAL CONTENT FUNCTIONS
	public int getPrintFont() {
		accessorCalled();
		return font;
	}
	public void setPrintFont(int font) throws IllegalArgumentException {
		// Every one of the seven constants is compared, so the check amounts to 0 <= font <= 6.
		// For example, 7 or -1 throws.
		if (font != FONT_STANDARD && font != FONT_DOUBLE_HEIGHT && font != FONT_DOUBLE_WIDTH && font != FONT_DOUBLE_SIZE && font != FONT_QUADRUPLE_SIZE && font != FONT_48_COLUMN && font != FONT_42_COLUMN) {
			throw new IllegalArgumentException ("Invalid Font argument; argument out of range.");
		}
		else {
			// mutatorCalled runs only after validation passes, so a rejected font changes nothing.
			mutatorCalled();
			this.font = font;
		}
	}
	
	//================================================== BINARY_MESSAGE
	//---------- Basics
	protected String getName() { return "Set Print Font"; }
	
	//---------- Content
	protected void clearParsedContent() {
		font = FONT_STANDARD;	
	}
	
	//---------- Generation
	protected int createIns() { return INS; }
	protected int createP1() { return P1; }
	protected int createP2() { return font; }
	protected void createPayload(ByteArrayOutputStream buffer) {
		//Nothing to add here
	}

	//---------- Parsing
	protected void parseIns(int ins) throws InvalidMessageException { parseFixedIns(INS, ins); }
	protected void parseP1(int p1) throws InvalidMessageException { parseFixedP1(P1, p1); }
	protected void parseP2(int p2) throws InvalidMessageException {
		// The same seven-value check as setPrintFont, except that a bad byte from the wire raises
		// InvalidMessageException instead of IllegalArgumentException.
		if (p2 != FONT_STANDARD && p2 != FONT_DOUBLE_HEIGHT && p2 != FONT_DOUBLE_WIDTH && p2 != FONT_DOUBLE_SIZE && p2 != FONT_QUADRUPLE_SIZE && p2 != FONT_48_COLUMN && p2 != FONT_42_COLUMN) {
			throw new InvalidMessageException("Set Print Font command must have P2 in range.");
		}
		// The parsed font is stored directly, bypassing setPrintFont and mutatorCalled.
		font = p2;
	}
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		parseNoPayload(payload);
	}

}
