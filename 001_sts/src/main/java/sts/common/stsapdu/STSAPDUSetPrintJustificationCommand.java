/*
 * Builds and parses the Set Print Justification command, whose instruction 0x0E and P1 0x01 are
 * fixed, whose P2 is the justification code, and which has no payload. The justification field is
 * shared by generation and parsing. setPrintJustification and parseP2 apply the same three-value
 * check, and clearParsedContent resets the field to JUSTIFICATION_LEFT.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUSetPrintJustificationCommand extends AbstractSTSAPDUCommand {
	//================================================== STATIC
	//---------- Constants
	public static final int INS = 0x0E;
	public static final int P1 = 0x01;
	
	/**
	 * Justification codes sent as P2: 0 is left, 1 is right and 2 is centre.
	 */
	public static final int JUSTIFICATION_LEFT = 0;
	public static final int JUSTIFICATION_RIGHT = 1;
	public static final int JUSTIFICATION_CENTRE = 2;
	
	//================================================== INSTANCE
	//---------- Instance Variables
	private int justification = JUSTIFICATION_LEFT;

	//================================================== CONSTRUCTORS
	public STSAPDUSetPrintJustificationCommand() {	}
	public STSAPDUSetPrintJustificationCommand(ImmutableByteArray message) { super(message); }
	public STSAPDUSetPrintJustificationCommand(byte[] message) { super(message); }
	
	//================================================== CRITICAL CONTENT FUNCTIONS
	public int getPrintJustification() {
		accessorCalled();
		return justification;
	}
	public void setPrintJustification(int justification) throws IllegalArgumentException {
		// Any value other than 0, 1 or 2 throws, for example 3. mutatorCalled runs only after the
		// value passes, so a rejected value leaves the field unchanged.
		if (justification != JUSTIFICATION_LEFT && justification != JUSTIFICATION_RIGHT && justification != JUSTIFICATION_CENTRE) {
			throw new IllegalArgumentException ("Invalid Justification argument; argument out of range.");
		}
		else {
			mutatorCalled();
			this.justification = justification;
		}
	}
	
	//================================================== BINARY_MESSAGE
	//---------- Basics
	protected String getName() { return "Set Print Justification"; }
	
	//---------- Content
	protected void clearParsedContent() {
		justification = JUSTIFICATION_LEFT;	
	}
	
	//---------- Generation
	protected int createIns() { return INS; }
	protected int createP1() { return P1; }
	/**
	 * The stored code (0 to 2) goes out unchanged as P2.
	 */
	protected int createP2() { return justification; }
	protected void createPayload(ByteArrayOutputStream buffer) {
		//Nothing to add here
	}

	//---------- Parsing
	protected void parseIns(int ins) throws InvalidMessageException { parseFixedIns(INS, ins); }
	protected void parseP1(int p1) throws InvalidMessageException { parseFixedP1(P1, p1); }
	protected void parseP2(int p2) throws InvalidMessageException {
		// The same three-value check as the setter, except that a bad byte from the wire raises
		// InvalidMessageException.
		if (p2 != JUSTIFICATION_LEFT && p2 != JUSTIFICATION_RIGHT && p2 != JUSTIFICATION_CENTRE) {
			throw new InvalidMessageException("Set Print Justification command must have P2 in range.");
		}
		// The parsed code is stored directly, without mutatorCalled.
		justification = p2;
	}
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		parseNoPayload(payload);
	}

}
