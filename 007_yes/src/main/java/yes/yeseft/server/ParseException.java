package yes.yeseft.server;

/**
 * A message that is not a block of key=value lines with a numeric transaction type (key 2).
 */
public class ParseException extends Exception {

	/**
	 * Exception is Serializable, so a fixed version id is given.
	 */
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}
}
