package sts.common;

/**
 * Thrown when a certification authority public key is invalid or fails its checksum.
 */
public class STSKeyException extends Exception
{
    /**
     * Extends Exception directly, so a catch of STSException does not catch it.
     */
    public STSKeyException(String message)
    {
        super(message);
    }
}
