package sts.drivers.cardholder;

/**
 * Catch-all reader failure, which unlike its sibling classes also accepts a custom message.
 */
public
class STSCardReaderUnexpectedException extends STSCardReaderException
{
  /**
   * This is the version of the class.
   */
  private static final String version =
      "Driver unexpected exception 1.00 24/10/2008";

  /**
   * The default error message string
   */
  private static final String DEFAULT_ERROR_MSG =
      "Driver encountered an unexpected error";

  /**
   * The string that is displayed at the start of a call to the
   * <code>toString</code> method.
   */
  private static final String CLASS_NAME = "STSCardReaderUnexpectedException";

  /**
   * Create a new STSCardReaderUnexpectedException with the default error
   * message string.  Use <code>getMessage()</code> to retrieve the error message
   * from the object.
   */
  public
  STSCardReaderUnexpectedException()
  {
      this(DEFAULT_ERROR_MSG);
  }

  /**
   * Create a new STSCardReaderUnexpectedException with the specified error message string.
   *
   * @param msg - The error message string
   */
  public
  STSCardReaderUnexpectedException(final String msg)
  {
      // The error response is built from msg, so a null msg throws NullPointerException in the
      // superclass.
      super(msg);
  }

  /**
   * Create a new STSCardReaderUnexpectedException with a default error message string.
   *
   * @param cause Throwable that occurred.
   */
  public
  STSCardReaderUnexpectedException(final Throwable cause)
  {
      // The cause is kept for getCause() and the default message is used.
      super(DEFAULT_ERROR_MSG, cause);
  }

  /**
   * Create a new STSCardReaderUnexpectedException with a specified error message string.
   *
   * @param msg - The error message string.
   * @param cause Throwable that occurred.
   */
  public
  STSCardReaderUnexpectedException(final String msg, final Throwable cause)
  {
      super(msg, cause);
  }

  /**
   * getVersion method is used to return the version
   * @return <code>String</code> containing the version number and date
   * information.
   */
  public
  String getVersion()
  {
    return version;
  }

  /**
   * This method overrides <code>toString</code> in the superclass to
   * pretty print the error message and allow identify the object in the
   * debug and error files.
   *
   * @return <code>String</code> containing a human friendly description of
   * the object.
   */
  public
  String toString()
  {

    // Since there is a null check, this will never crash.
    final String s = CLASS_NAME;
    final String message = getMessage();

    // String concatenation is used, so the constant s is never changed.
    return (message != null ? (s + ": " + message) : s);
  }

}
