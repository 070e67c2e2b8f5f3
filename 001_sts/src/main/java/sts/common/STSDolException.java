package sts.common;

/**
 * Thrown when a data object list (DOL) cannot be parsed or built.
 */
public class STSDolException extends STSException
{
    /**
     * Extends STSException, so a catch of STSException also catches DOL errors.
     */
    public STSDolException(String message)
    {
        super(message);
    }
}
