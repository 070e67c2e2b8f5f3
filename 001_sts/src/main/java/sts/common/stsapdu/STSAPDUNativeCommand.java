package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * This class models a Native (manufacturer-specific) Command. This class is
 * not thread-safe, and also does not specify the precise response from the
 * reader to this command.
 */
public class STSAPDUNativeCommand extends UnimplementedSTSAPDUCommand {
	/**
	 * Construct an STS APDU Native Command with the empty message.
	 * Calling <code>initializeFromMessage</code> on this new object is equivalent
	 * to calling the constructor with a specified byte array.
	 */
	public STSAPDUNativeCommand() {
		super();
	}

	/**
	 * Construct this object from its byte representation.
	 *
	 * @param message the first byte is the INS byte.
	 * @throws InvalidMessageException if <code>message</code> is not a valid command.
	 * @throws NullPointerException if <code>message</code> is null.
	 */
	public STSAPDUNativeCommand(ImmutableByteArray message) {
		// Unlike fixed commands, any INS is accepted here because the command is
		// manufacturer-specific.
		super(message);
	}

	/**
	 * Construct this object from its byte representation.
	 *
	 * @param message the first byte is the INS byte.
	 * @throws InvalidMessageException if <code>message</code> is not a valid command.
	 * @throws NullPointerException if <code>message</code> is null.
	 */
	public STSAPDUNativeCommand(byte[] message) {
		super(message);
	}
}
