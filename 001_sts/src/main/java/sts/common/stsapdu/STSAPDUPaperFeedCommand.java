package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * This class models an STS Paper Feed Command. This class is not thread-safe.
 */
public class STSAPDUPaperFeedCommand extends AbstractSTSAPDUCommand {
	/** The constant instruction byte for paper feed commands. */
	public static final int INS = 0x0E;
	/** The constant parameter 1 byte for paper feed commands. */
	public static final int P1 = 0x20;
	/** A possible value for the length. */
	public static final int EJECT = 0xFF;

	/** The number of lines to feed. */
	private int numberOfLines = EJECT;

	/**
	 * Construct an STS APDU Paper Feed Command.
	 * Calling <code>parseMessage</code> on this new object
	 * is equivalent to calling the constructor with
	 * a specified byte array.
	 */
	public STSAPDUPaperFeedCommand() {
		super();
	}

	/**
	 * Construct an STS APDU Paper Feed Command from its byte representation.
	 *
	 * @param commandByteArray an immutable byte array containing the little-endian
	 *        byte representation of the STS Paper Feed command encoded as
	 *        an immutable byte array.
	 * @throws InvalidMessageException if the byte array was not a valid STS Paper Feed command.
	 * @throws NullPointerException if <code>commandByteArray</code> is null.
	 */
	public STSAPDUPaperFeedCommand(ImmutableByteArray commandByteArray) {
		super(commandByteArray);
	}

	/**
	 * Construct an STS APDU Paper Feed Command from its byte representation.
	 *
	 * @param commandByteArray a byte array containing the little-endian
	 *        byte representation of the STS Paper Feed command encoded as
	 *        an immutable byte array.
	 * @throws InvalidMessageException if the byte array was not a valid STS Paper Feed command.
	 * @throws NullPointerException if <code>commandByteArray</code> is null.
	 */
	public STSAPDUPaperFeedCommand(byte[] commandByteArray) {
		super(commandByteArray);
	}

	/** Get the number of lines to feed, ending in an immediate cut (if applicable). */
	public int getNumberOfLines() {
		accessorCalled();
		// EJECT is reported as zero lines; use isEject to tell it apart from a real 0.
		if (numberOfLines == EJECT) {
			return 0;
		}
		else {
			return numberOfLines;
		}
	}

	/** Returns whether there are no lines to feed, ending in an immediate cut (if applicable). */
	public boolean isEject() {
		accessorCalled();
		return numberOfLines == EJECT;
	}
	/** Set the number of lines to feed, ending in an immediate cut (if applicable). */
	public void setNumberOfLines(int numberOfLines) {
		mutatorCalled();
		// Only the low byte is kept, because the value travels as P2; 256 becomes 0 and 255
		// becomes EJECT.
		this.numberOfLines = (numberOfLines & 0xff);
	}

	/** Eject: don't feed any lines, ending in an immediate cut (if applicable). */
	public void setEject() {
		// Like setNumberOfLines, this calls mutatorCalled.
		mutatorCalled();
		numberOfLines = EJECT;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#getName()
	 */
	protected String getName() {
		return "Paper Feed";
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#clearParsedContent()
	 */
	protected void clearParsedContent() {
		numberOfLines = EJECT;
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
		// The line count travels in P2, which is why this command has an empty payload.
		return numberOfLines;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#createPayload(java.io.ByteArrayOutputStream)
	 */
	protected void createPayload(ByteArrayOutputStream buffer) {
		// empty payload!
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
		// Every P2 value is accepted; 0xFF is read back as eject.
		numberOfLines = p2;
	}

	/* (non-Javadoc)
	 * @see sts.common.stsapdu.AbstractSTSAPDUCommand#parsePayload(sts.common.ImmutableByteArray)
	 */
	protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
		// empty payload!
	}
}
