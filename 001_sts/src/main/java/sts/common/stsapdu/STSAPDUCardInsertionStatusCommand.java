/*
 * Card insertion status command whose header is INS 0x01 and P1 0x00, with P2 carrying a slot
 * number and no payload. Building returns the two constants and the stored slot. Parsing rejects
 * any other INS or P1, stores P2 as the slot and rejects a non-empty payload. Clearing resets the
 * slot to zero.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

public class STSAPDUCardInsertionStatusCommand extends AbstractSTSAPDUCommand {

	public STSAPDUCardInsertionStatusCommand() {
		super();
	}

	public STSAPDUCardInsertionStatusCommand(final ImmutableByteArray message) {
		super(message);
	}

	public STSAPDUCardInsertionStatusCommand(final byte[] message) {
		super(message);
	}

	/**
	 * Slot being queried: it is sent as P2 when building and filled from P2 when parsing. For
	 * example, slot 2 gives INS, P1 and P2 bytes of 0x01, 0x00 and 0x02.
	 */
	private int slotNumber = 0x00;

	public static final int INS = 0x01;

	public static final int P1 = 0x00;

	public int getSlotNumber() {
		accessorCalled();
		return slotNumber;
	}

	public void setSlotNumber(final int slotNumber) {
		mutatorCalled();
		this.slotNumber = slotNumber;
	}

	@Override
	protected String getName() {
		return "Card Insertion Status";
	}

	@Override
	protected void clearParsedContent() {
		slotNumber = 0x00;
	}

	@Override
	protected int createIns() {
		return INS;
	}

	@Override
	protected int createP1() {
		return P1;
	}

	@Override
	protected int createP2() {
		return slotNumber;
	}

	/**
	 * Writes nothing, so a built command has no data bytes. This matches parsePayload, which
	 * rejects any.
	 */
	@Override
	protected void createPayload(final ByteArrayOutputStream buffer) {
	}

	@Override
	protected void parseIns(final int ins) throws InvalidMessageException {
		if (ins != INS) {
			throw new InvalidMessageException("Card insertion status command must have INS = "+INS);
		}
	}

	@Override
	protected void parseP1(final int p1) throws InvalidMessageException {
		if (p1 != P1) {
			throw new InvalidMessageException("Card insertion status command must have P1 = "+P1);
		}
	}

	@Override
	protected void parseP2(final int p2) throws InvalidMessageException {
		// On command, P2 is the slot number, so accept the value
		slotNumber = p2;
	}

	@Override
	protected void parsePayload(final ImmutableByteArray payload) throws InvalidMessageException {
		// A non-empty payload is an error here, not something to ignore, so a command built by
		// this class and one it accepts always have the same empty data field.
		if (payload.length() != 0) {
			throw new InvalidMessageException("Card insertion status commands do not have a payload");
		}
	}

}
