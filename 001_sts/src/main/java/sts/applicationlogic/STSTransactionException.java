/*
 * Checked exception for transaction failures that carries an int code alongside an optional
 * message.
 */
package sts.applicationlogic;

public class STSTransactionException extends Exception
{
    private static final String version = "STS Transaction Exception 1.10 01/05/2004y";

    public static String getVersion() {
        return "STS Transaction Exception 1.10 01/05/2004y";
    }

    /**
     * Stays 0 when a constructor without a code is used, so an omitted code cannot be told apart
     * from an explicit 0.
     */
    protected int exceptionCode;

    public STSTransactionException(final String message, final int exceptionCode) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public STSTransactionException(final int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public STSTransactionException(final String message) {
        super(message);
    }

    public STSTransactionException() {
    }

    /**
     * Shows the class name, adding ": " and the message only when a message was given.
     */
    @Override
	public String toString() {
        final String s = "STSTransactionException";
        final String message = this.getMessage();
        return (message != null) ? (s + ": " + message) : s;
    }

    public int getExceptionCode() {
        return this.exceptionCode;
    }
}
