package sts.drivers.cardholder;

/**
 * Thrown when the driver cannot talk to the card reader device.
 */
public
class STSCardReaderCommsFailureException extends STSCardReaderException
{
	private static final String version = "Driver communication failure exception 1.00 24/10/2008";

	/**
	 * The default error message string
	 */
	private static final String DEFAULT_ERROR_MSG = "Driver could not communicate with card reader device";

	/**
	 * The string that is displayed at the start of a call to the
	 * <code>toString</code> method.
	 */
	private static final String CLASS_NAME = "STSCardReaderCommsFailureException";

/**
This just passes off responsibility to a superclass with the reason
already set
*/
public
STSCardReaderCommsFailureException()
{
	super(DEFAULT_ERROR_MSG);
}

public
STSCardReaderCommsFailureException(Throwable cause)
{
	// The cause is kept for getCause(); the message is always the default one.
	super(DEFAULT_ERROR_MSG, cause);
}

public
String getVersion()
{
	return version;
}


/**
Shows a nice String version for this Object.
This method overrides <code>toString</code> in class <code>Throwable</code>.
@return a string representation of this object
*/
public
String toString()
{
	// The class name is used on its own when there is no message.
	String s = CLASS_NAME;   // Since there is a null check, this will never crash.
	String message = getMessage();

	return 	(message != null ? (s +=": " + message) : s);

}

} /* end of class 'STSCardReaderCommsFailureException' */
