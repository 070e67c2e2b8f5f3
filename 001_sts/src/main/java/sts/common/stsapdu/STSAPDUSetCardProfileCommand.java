/*
 * Builds and parses the Set Card Profile command, whose instruction 0x03 and P1 0x00 are fixed,
 * whose P2 carries the profile number, and which has no payload. The superclass drives generation
 * through the create methods and parsing through the parse methods. The profile field is the state
 * both paths share, and clearParsedContent resets it to DEFAULT.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUSetCardProfileCommand extends AbstractSTSAPDUCommand {
	// P2 constants
	public static final int DEFAULT = 0;
	public static final int EMV = 1;
	public static final int MONDEX = 2;
	public static final int SLE4442 = 3;
	
	// Fixed bytes
	public static final int INS = 0x03;
	
	public static final int P1 = 0x00;
	
	//================================================== CONSTRUCTORS
	// Default, message-specific
	protected STSAPDUSetCardProfileCommand() { }
	public STSAPDUSetCardProfileCommand(ImmutableByteArray commandByteArray) { super(commandByteArray); }
	public STSAPDUSetCardProfileCommand(byte[] commandByteArray) { super(commandByteArray); }
	
	//================================================== ACCESSORS / MUTATORS
	private int profile = DEFAULT;
	
	public int getProfile() {
		accessorCalled();
		return profile;
	}
	public void setProfile(int profile) throws IllegalArgumentException {
		// Accepts any value from 0 to 31, which is wider than the four named constants. For
		// example, 31 is stored and 32 throws before mutatorCalled, so a rejected value leaves the
		// profile unchanged.
		if (!(profile >= 0 && profile <= 31)) {
			throw new IllegalArgumentException("Card profile may only be between 0 and 31");
		}
		
		// Like the other setters in this package, this calls mutatorCalled before
		// storing.
		mutatorCalled();
		this.profile = profile;
	}
	
	//================================================== ABSTRACT METHODS
	//---------- Abstract Methods
	protected void clearParsedContent() {
		profile = DEFAULT;
	}
	
	//---------- Instance Methods
	protected String getName() { return "Set Card Profile"; }
	
	protected int createIns() { return INS; }
	protected int createP1() { return P1; }
	/**
	 * The stored profile goes out unchanged as P2, and setProfile has already limited it to 0..31.
	 */
	protected int createP2() { return profile; }
	protected void createPayload(ByteArrayOutputStream buffer) {}

	protected void parseIns(int ins) throws InvalidMessageException {
		parseFixedIns(INS, ins);
	}	
	protected void parseP1(int p1) throws InvalidMessageException {
		parseFixedP1(P1, p1);
	}	
	protected void parseP2(int p2) throws InvalidMessageException {
		// Values above 0x1F (31) are rejected. An accepted value is stored directly, without going
		// through setProfile or mutatorCalled.
		if (p2 > 0x1F) { throw new InvalidMessageException("Card profile can only take values 0 to 31"); }
		
		profile = p2;
	}	
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		parseNoPayload(payload);
	}
	
}
