package sts.drivers.cardholder;

/**
 * Thrown when the device is busy with another request.
 */
public
class STSCardReaderDeviceBusyException extends STSCardReaderException
{
	private static final String version = "Driver device busy exception 1.00 24/10/2008";

	/**
	 * The default error message string
	 */
	private static final String DEFAULT_ERROR_MSG = "Driver could not process request because the card reader device is busy";

	/**
	 * The string that is displayed at the start of a call to the
	 * <code>toString</code> method.
	 */
	private static final String CLASS_NAME = "STSCardReaderDeviceBusyException";

/**
This just passes off responsibility to a superclass with the reason
already set
*/
public
STSCardReaderDeviceBusyException()
{
	super(DEFAULT_ERROR_MSG);
}

public
STSCardReaderDeviceBusyException(Throwable cause)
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

} /* end of class 'STSCardReaderDeviceBusyException' */
