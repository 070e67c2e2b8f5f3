package sts.common;

/**
 * Thrown when an application identifier (AID) cannot be built, such as when its length is outside 5 to 16 bytes.
 */
public class STSAidException extends STSException
{
    /**
     * Extends STSException, so a catch of STSException also catches AID errors.
     */
    public STSAidException(String message)
    {
        super(message);
    }
}
