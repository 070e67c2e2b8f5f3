/*
 * Builds and parses the Set Transport Protocol command, whose instruction 0x03 and P1 0x01 are
 * fixed, whose P2 carries the protocol, and which has no payload. The protocol field is shared by
 * generation and parsing, and clearParsedContent resets it to T0.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUSetTransportProtocolCommand extends AbstractSTSAPDUCommand {
	//================================================== CONSTANTS
	public static final int INS = 0x03;
	/**
	 * Set Card Profile uses the same instruction 0x03 with P1 0x00, so P1 is what tells the two
	 * commands apart.
	 */
	public static final int P1 = 0x01;
	
	public static final int T0 = 0;
	public static final int T1 = 1;
	
	//================================================== CONSTRUCTORS
	public STSAPDUSetTransportProtocolCommand() { }
	public STSAPDUSetTransportProtocolCommand(ImmutableByteArray command) { super(command); }
	public STSAPDUSetTransportProtocolCommand(byte[] command) { super(command); }
	
	//================================================== ACCESSORS / MUTATORS
	private int protocol = T0;
	
	/**
	 * Stores any int without a range check, so a value other than T0 or T1 goes out unchanged as
	 * P2.
	 */
	public void setProtocol(int protocol) {
		mutatorCalled();
		this.protocol = protocol;
	}
	
	public int getProtocol() {
		accessorCalled();
		
		return protocol;
	}
	
	//================================================== ABSTRACT METHODS
	//---------- Abstract Methods
	protected void clearParsedContent() { protocol = T0; }
	
	//---------- Instance Methods
	protected String getName() { return "Set Transport Protocol"; }
	
	protected int createIns() { return INS; }
	protected int createP1() { return P1; }
	protected int createP2() { return protocol; }
	protected void createPayload(ByteArrayOutputStream buffer) {}

	protected void parseIns(int ins) throws InvalidMessageException {
		parseFixedIns(INS, ins);
	}

	protected void parseP1(int p1) throws InvalidMessageException {
		parseFixedP1(P1, p1);
		
	}

	protected void parseP2(int p2) throws InvalidMessageException {
		// Every P2 value is accepted and stored as the protocol, with no check against T0 or T1.
		protocol = p2;
	}

	protected void parsePayload(ImmutableByteArray payload)
			throws InvalidMessageException {
		parseNoPayload(payload);
	}
}
