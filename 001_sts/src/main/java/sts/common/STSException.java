package sts.common;

/**
 * Checked base of the STS library's own failures (BER-TLV, print text models, application logic).
 */
public class STSException extends Exception
{
    /**
     * All four constructors pass straight to Exception, and subclasses choose which of them to
     * offer.
     */
    public STSException()
    {
        super();
    }

    public STSException(String message)
    {
        super(message);
    }

    public STSException(Throwable cause)
    {
        super(cause);
    }

    public STSException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
