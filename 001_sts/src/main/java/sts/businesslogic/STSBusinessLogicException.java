package sts.businesslogic;

/**
 * <code>STSBusinessLogicException</code> thrown by methods defined in the
 * Business Logic interfaces classes (i.e, STSBusinessLogic classes)
 * 
 */

public class STSBusinessLogicException extends Exception {
    /**
     * message element of Exception messages
     */
    private String message = null;

    /**
     * cause element of Exception messages: the Throwable causing this exception
     */
    private Throwable cause = null;

    /**
     * Construct a STSBusinessLogicException containing a reference to the
     * exception triggered and an explanatory message.
     * 
     * @param message
     *            describing the cause of the Business Logic exception
     *            (optionally null)
     * @param cause
     *            the Throwable which caused me (optionally null)
     */
    public STSBusinessLogicException(String message, Throwable cause) {
	// Message and cause live in these fields rather than in Throwable's own state. getMessage and
	// getCause are overridden to read them.
	this.message = message;
	this.cause = cause;
    }

    /**
     * Construct a STSBusinessLogicException containing an explanatory message.
     * 
     * @param message
     *            describing the cause of the business logic exception
     *            (optionally null)
     */
    public STSBusinessLogicException(String message) {
	this(message, null);
    }

    /**
     * Construct a STSBusinessLogicException containing a reference to the
     * exception triggered.
     * 
     * @param cause
     *            the Throwable which caused me (optionally null)
     */
    public STSBusinessLogicException(Throwable cause) {
	// With only a cause, getMessage returns null. It does not fall back to the cause's message.
	this(null, cause);
    }

    /**
     * Construct a STSBusinessLogicException without message or cause.
     * 
     */
    public STSBusinessLogicException() {
	this(null, null);
    }

    /**
     * Get the message that describes the business logic exception.
     * 
     * @return String
     */
    public String getMessage() {
	return message;
    }

    /**
     * Get the cause of the business logic exception (may be null).
     * 
     * @return Throwable
     */
    public Throwable getCause() {
	return cause;
    }
}
