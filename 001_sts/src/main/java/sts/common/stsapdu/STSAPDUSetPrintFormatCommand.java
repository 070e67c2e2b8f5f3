/*
 * Builds and parses the Set Print Format command, which shares instruction 0x0E with the other
 * print commands and is identified by P1 0x03. P2 is 0 for normal or 1 for bold, and there is no
 * payload. The format field links generation and parsing, and clearParsedContent resets it to
 * NORMAL.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUSetPrintFormatCommand extends AbstractSTSAPDUCommand {
	//================================================== CONSTANTS
	public static final int INS = 0x0E;
	public static final int P1 = 0x03;
	
	public static final int NORMAL = 0x00;
	public static final int BOLD = 0x01;
	
	//================================================== CONSTRUCTORS
	public STSAPDUSetPrintFormatCommand() { }
	public STSAPDUSetPrintFormatCommand(ImmutableByteArray commandByteArray) { super(commandByteArray); }
	public STSAPDUSetPrintFormatCommand(byte[] commandByteArray) { super(commandByteArray); }
	
	
	//================================================== ACCESSORS / MUTATORS
	private int format;
	{
		// This instance initializer sets the NORMAL default before any constructor body runs.
		format = NORMAL;
	}

	
	public int getPrintFormat() {
		accessorCalled();
		return format;
	}
	
	
	public void setPrintFormat(int format) throws IllegalArgumentException {
		// Only 0 and 1 pass. For example, 2 throws before mutatorCalled, leaving the current
		// format unchanged.
		if (format != NORMAL && format != BOLD) { throw new IllegalArgumentException("Invalid format type"); }
		
		mutatorCalled();
		this.format = format;
	}
	
	
	//================================================== ABSTRACT METHODS
	//---------- Abstract Methods
	protected void clearParsedContent() {
		format = NORMAL;
	}
	
	//---------- Instance Methods
	protected String getName() { return "Set Print Format"; }
	
	protected int createIns() { return INS; }
	protected int createP1() { return P1; }
	/**
	 * The format value (0 or 1) is sent unchanged as P2.
	 */
	protected int createP2() { return format; }

	protected void createPayload(ByteArrayOutputStream buffer) {
	}
	
	
	protected void parseIns(int ins) throws InvalidMessageException {
		parseFixedIns(INS, ins);
	}
	
	
	protected void parseP1(int p1) throws InvalidMessageException {
		parseFixedP1(P1, p1);
	}

	protected void parseP2(int p2) throws InvalidMessageException {
		// Only 0 or 1 is accepted from the wire, matching setPrintFormat. Any other P2 raises
		// InvalidMessageException.
		if (p2 == NORMAL || p2 == BOLD) {
			format = p2;
		}
		else {
			throw new InvalidMessageException("Invalid P2");
		}
	}
	
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		parseNoPayload(payload);
	}
	
}
