package sts.common;

/**
 * Thrown when data authentication (signature recovery with a public key) fails.
 */
public class STSDaException extends Exception
{
    /**
     * Extends Exception directly, so a catch of STSException does not catch it.
     */
    public STSDaException(String message)
    {
        super(message);
    }
}
