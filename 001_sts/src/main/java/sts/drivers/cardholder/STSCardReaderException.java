package sts.drivers.cardholder;

/**
 * Card reader failure that also carries a byte error response, so layers can return it as a reply.
 */
public
class STSCardReaderException extends Exception
{
private
static
byte[] NATIVE_ASCII_ERROR_MESSAGE_GIVEN = {(byte) 0x8E, (byte) 0x80};

private
byte[] errorResponse = NATIVE_ASCII_ERROR_MESSAGE_GIVEN; /* make this default */;

private
Throwable cause = null;

/**
All subclasses of this class will have a String message.
Superclasses invoked by subclass constructors, or superclass constructors call
this constructor on a subclass.
@param message a message describing the condition
@param cause the exception which caused this one
*/
public
STSCardReaderException(final String message,
              final Throwable cause)
{
	super(message);
	this.cause = cause;
	// Sized by character count; characters that encode to more than one byte in getBytes() are cut
	// off, and a null message throws NullPointerException.
	this.errorResponse = new byte[message.length() + 2];
	System.arraycopy(message.getBytes(), 0,
		errorResponse, 0, message.length());
	errorResponse[errorResponse.length - 2] =
		NATIVE_ASCII_ERROR_MESSAGE_GIVEN[0];
	errorResponse[errorResponse.length - 1] =
		NATIVE_ASCII_ERROR_MESSAGE_GIVEN[1];
}

/**
@param message a message describing the condition
*/
public
STSCardReaderException(final String message)
{
	this(message, null);
}


/**
@param errorResponse an error response describing the condition
@param cause the exception which caused this one
*/
public
STSCardReaderException(final byte[] errorResponse,
              final Throwable cause)
{
	super("Refer to member 'errorResponse'"); /* default error message */
	this.cause = cause;
	// The array is copied, so later changes by the caller do not affect the exception.
	this.errorResponse = new byte[errorResponse.length];
	System.arraycopy(errorResponse, 0, this.errorResponse, 0, 
			errorResponse.length);
}


/**
@param errorResponse an error response describing the condition
*/
public
STSCardReaderException(final byte[] errorResponse)
{
	this(errorResponse, null);
}

public
STSCardReaderException()
{
	// With no arguments, the error response stays as the shared static marker array.
	super();
}

public
byte[] getErrorResponse()
{
	return errorResponse;
}

public
Throwable getCause()
{
	return cause;
}


/**
Shows a nice String version for this Object.
This method overrides <code>toString</code> in class <code>Throwable</code>.
@return a string representation of this object
*/
public
String toString()
{
	String s = "STSCardReaderException";   // Since there is a null check, this will never crash.
	String message = getMessage();

	return 	(message != null ? (s +=": " + message) : s);

}

}
