package sts.common.stsapdu;

import sts.common.STSException;

/**
 * Thrown when an STS APDU is given a parameter it cannot hold.
 */
public class STSAPDUException extends STSException
{
    /**
     * An STSException, so a catch of STSException also catches APDU parameter errors.
     */
    public STSAPDUException()
    {
        super();
    }

    public STSAPDUException(String message)
    {
        super(message);
    }

    public STSAPDUException(Throwable cause)
    {
        super(cause);
    }

    public STSAPDUException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
