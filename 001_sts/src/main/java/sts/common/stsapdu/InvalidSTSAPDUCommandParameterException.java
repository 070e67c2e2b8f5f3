package sts.common.stsapdu;

/**
 * Exception to encapsulate a problem with one of the parameters for an STSAPDUCommand.
 */
public class InvalidSTSAPDUCommandParameterException extends STSAPDUException {

    /**
     * Thrown for a bad parameter of an STSAPDUCommand; the constructors only pass their arguments
     * to the base exception.
     */
    public InvalidSTSAPDUCommandParameterException() {
    }

    public InvalidSTSAPDUCommandParameterException(String message) {
        super(message);
    }

    public InvalidSTSAPDUCommandParameterException(Throwable throwable) {
        super(throwable);
    }

    public InvalidSTSAPDUCommandParameterException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
