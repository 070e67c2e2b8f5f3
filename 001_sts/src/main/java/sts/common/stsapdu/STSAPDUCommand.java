package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * <p>A STS-APDU command is a standard APDU command structure comprising of bytes that define the command,
 * followed by bytes that define any data to be sent to the device. It has a number of mandatory fields:
 * <ul>
 * 	<li>The 1st byte is the CLA, which segments the command space to protect against command duplication.
 * 		For STS-APDUs, this value is always zero</li>
 * 	<li>The 2nd byte (INS) is the command, which specifies the type of command being executed</li>
 * 	<li>The 3rd byte (P1) is a command-dependent parameter to further specify the command operation</li>
 * 	<li>The 4th byte (P2) is a command-dependent parameter to further specify the command operation</li>
 * 	<li>The 5th byte (Lc) is an optional number of bytes in the Data field. This byte is not present if
 * 		there is no data associated with this command</li>
 * 	<li>The following Lc bytes are the actual payload to be sent to the device.</li>
 * 	<li>The data byte count (Lc) is required for all STS-APDUs, even if there is no data field (it will be
 * 		zero)</li>
 * </ul>
 */
public abstract class STSAPDUCommand extends AbstractParseable {

	public STSAPDUCommand() {
		super();
	}

	public STSAPDUCommand(final ImmutableByteArray command) {
		super(command);
	}

	public STSAPDUCommand(final byte[] command) {
		super(command);
	}

	/**
	 * CLA byte index.
	 */
	public static final int CLA_OFFSET = 0x00;

	/**
	 * INS byte index.
	 */
	public static final int INS_OFFSET = CLA_OFFSET + 1;

	/**
	 * P1 byte index.
	 */
	public static final int P1_OFFSET = INS_OFFSET + 1;

	/**
	 * P2 byte index
	 */
	public static final int P2_OFFSET = P1_OFFSET + 1;

	/**
	 * Lc byte index
	 */
	public static final int Lc_OFFSET = P2_OFFSET + 1;

	/**
	 * Data field index (if present)
	 */
	public static final int DATA_OFFSET = Lc_OFFSET + 1;

	/**
	 * Optional second Data field index (not necessarily proper APDU specification)
	 */
	public static final int DATA2_OFFSET = DATA_OFFSET + 1;

	/**
	 * Counts CLA, INS, P1 and P2, which is 4; Lc is not included even though every STS-APDU
	 * carries it.
	 */
	public static final int HEADER_LENGTH = Lc_OFFSET - CLA_OFFSET;
}
