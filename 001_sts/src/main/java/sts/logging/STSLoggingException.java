package sts.logging;

/**
 * Report exceptions during logging
 */

public class STSLoggingException extends Exception {
	/**
	 * Construct exception with a simple message
	 *
	 * @param msg - the message.
	 */
	public STSLoggingException(String msg) {
		// Logging failures are carried as a message only, with no cause attached.
		super(msg);
	}

	/**
	 * Default constructor.
	 */
	public STSLoggingException() {
	}
}
