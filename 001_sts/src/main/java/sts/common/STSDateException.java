package sts.common;

/**
 * Thrown when a date field is not valid BCD (YYMMDD or MMYY).
 */
public class STSDateException extends STSException
{
    /**
     * Extends STSException, so a catch of STSException also catches date errors.
     */
    public STSDateException(String message)
    {
        super(message);
    }
}
