package sts.common;

/**
 * Unchecked STS failure, used to wrap conditions that cannot happen, such as an unsupported standard encoding.
 */
public class STSRuntimeException extends RuntimeException
{
    /**
     * Unchecked, so methods need not declare it and callers need not catch it.
     */
    public STSRuntimeException()
    {
        super();
    }

    public STSRuntimeException(String message)
    {
        super(message);
    }

    public STSRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public STSRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
