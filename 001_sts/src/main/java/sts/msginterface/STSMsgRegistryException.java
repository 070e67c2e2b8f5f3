package sts.msginterface;

/**
 * Thrown when the message server registry cannot be opened or read; the code tells the kind of
 * failure (1: the registry file).
 */
public class STSMsgRegistryException extends Exception
{
    /**
     * The code is not stored; only the message reaches the exception.
     */
    public STSMsgRegistryException(String message, int code)
    {
        super(message);
    }
}
