package sts.common.stsapdu;

import sts.common.STSException;

/**
 * Thrown when a byte message cannot be parsed as the expected STS APDU or print text element.
 */
public class InvalidMessageException extends STSException
{
    public InvalidMessageException(String message)
    {
        super(message);
    }

    /**
     * Keeps the underlying cause, so its stack trace stays attached to the parse failure.
     */
    public InvalidMessageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
