package sts.common;

/**
 * Thrown when a tag list cannot be built or a requested tag is not in it.
 */
public class STSTagListException extends Exception
{
    /**
     * Extends Exception directly, so a catch of STSException does not catch it.
     */
    public STSTagListException(String message)
    {
        super(message);
    }
}
