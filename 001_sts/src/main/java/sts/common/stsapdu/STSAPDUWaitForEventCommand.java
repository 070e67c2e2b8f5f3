/*
 * Builds and parses the Wait For Event command, with fixed instruction 0x0C and P1 0x00. P2 is a
 * bit mask of three event flags: insertion 0x01, swipe 0x02 and non-numeric key 0x04. An optional
 * two-byte payload holds a timeout. Generation packs the three booleans into P2 and writes the
 * timeout only when it is positive. Parsing unpacks P2 and reads the timeout back, storing
 * NO_TIMEOUT when the payload is empty.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUWaitForEventCommand extends AbstractSTSAPDUCommand {
	//---------- Must Be Constants
	public static final int INS = 0x0C;
	public static final int P1 = 0x00;
	
	//---------- Constants for Timeout
	public static final int NO_TIMEOUT = -1;

	//---------- P2 Flags
	private static final int INSERTION = 0x01;
	private static final int SWIPE = 0x02;
	private static final int KEYPRESS = 0x04;

	//---------- Object Behaviour
	private boolean enableCardInsertion;
	private boolean enableCardSwipe;
	private boolean enableNonNumericKey;
	private int timeout;
	{
		// Defaults are all events disabled and a timeout of -1, the same value as NO_TIMEOUT.
		enableCardInsertion = false;
		enableCardSwipe = false;
		enableNonNumericKey = false;
		timeout = -1;
	}

	//---------- Public constructor
	public STSAPDUWaitForEventCommand(boolean enableCardInsertion, boolean enableCardSwipe, boolean enableNonNumericKey, int timeout, int frequency) {
		// Fields are assigned directly, without mutatorCalled. The frequency argument is not
		// stored.
		this.enableCardInsertion = enableCardInsertion;
		this.enableCardSwipe = enableCardSwipe;
		this.enableNonNumericKey = enableNonNumericKey;

		this.timeout = timeout;
	}
	
	public STSAPDUWaitForEventCommand(boolean enableCardInsertion, boolean enableCardSwipe, boolean enableNonNumericKey, int timeout) {
		// Passes -2 as frequency to the full constructor.
		this(enableCardInsertion, enableCardSwipe, enableNonNumericKey, timeout, -2);
	}
	
	public STSAPDUWaitForEventCommand(boolean enableCardInsertion, boolean enableCardSwipe, boolean enableNonNumericKey) {
		// Passes -2 as the timeout. Because createPayload writes only positive timeouts, this
		// message has no payload, and parsing it back yields NO_TIMEOUT (-1) rather than -2.
		this(enableCardInsertion, enableCardSwipe, enableNonNumericKey, -2);
	}

	//---------- Standard constructor		
	public STSAPDUWaitForEventCommand(ImmutableByteArray commandByteArray) { super(commandByteArray); }
	public STSAPDUWaitForEventCommand(byte[] commandByteArray) { super(commandByteArray); }
	
	//---------- Modifiers
	public void enableCardInsertion(boolean enable) { mutatorCalled(); enableCardInsertion = enable; }
	public void enableCardSwipe(boolean enable) { mutatorCalled(); enableCardSwipe = enable; }
	public void enableNonNumericKey(boolean enable) { mutatorCalled(); enableNonNumericKey = enable; }
	/**
	 * Any int is accepted. Zero or a negative value means no payload is sent.
	 */
	public void setTimeout(int timeout) { mutatorCalled(); this.timeout = timeout; }
	
	//---------- Accessors
	public boolean isCardInsertionEnabled() { accessorCalled(); return enableCardInsertion; }
	public boolean isCardSwipeEnabled() { accessorCalled(); return enableCardSwipe; }
	public boolean isNonNumericKeyEnabled() { accessorCalled(); return enableNonNumericKey; }
	public int getTimeout() { accessorCalled(); return timeout; }
	
	//================================================== ABSTRACT METHODS
	//---------- Abstract Methods
	protected void clearParsedContent()
	{}
	
	//---------- Instance Methods
	protected String getName() { return "Wait For Event"; }

	protected int createIns() {	return INS; }
	protected int createP1() { return P1; }
	protected int createP2() {
		// Enabled flags are ORed together. For example, insertion plus non-numeric key gives 0x01
		// | 0x04 = 0x05, and nothing enabled gives 0x00.
		return ((enableCardInsertion ? INSERTION : 0x00) |
				(enableCardSwipe ? SWIPE : 0x00) |
				(enableNonNumericKey ? KEYPRESS : 0x00));
	}
	protected void createPayload(ByteArrayOutputStream buffer) {
		// A timeout of zero or below, including NO_TIMEOUT, emits no bytes and leaves the payload
		// empty. A positive timeout is written as exactly two bytes by getInstanceFromInt.
		if (timeout > 0) {
			ImmutableByteArray.getInstanceFromInt(timeout, 2).writeInto(buffer);
		}
	}
	
	protected void parseIns(int ins) throws InvalidMessageException {
		parseFixedIns(INS, ins);
	}

	protected void parseP1(int p1) throws InvalidMessageException {
		parseFixedP1(P1, p1);
	}

	protected void parseP2(int p2) throws InvalidMessageException {
		// Each flag is tested on its own, and bits outside 0x07 are ignored. For example, P2 0x0B
		// turns insertion and swipe on and leaves the key flag off.
		enableCardInsertion = ((p2 & INSERTION) == INSERTION);
		enableCardSwipe = ((p2 & SWIPE) == SWIPE);
		enableNonNumericKey = ((p2 & KEYPRESS) == KEYPRESS);
	}

	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		// Only the two payload shapes createPayload can produce are accepted: empty, or exactly
		// two bytes.
		switch(payload.length()){
			case 0:
				timeout = NO_TIMEOUT;
				break;
			case 2:
				// The two bytes are read back through intValue, the counterpart of the
				// getInstanceFromInt call in createPayload.
				timeout = payload.intValue();
				break;
			default:
				throw new InvalidMessageException(getName() + " payload must be either 0 or 2 bytes");
		}	
	}
}
