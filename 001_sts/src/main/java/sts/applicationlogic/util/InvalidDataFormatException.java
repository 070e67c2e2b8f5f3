package sts.applicationlogic.util;

/**
 * Thrown when EMV data bytes do not have the expected format.
 */
public class InvalidDataFormatException extends Exception {

    /**
     * Carries only a message; no cause can be attached.
     */
    public InvalidDataFormatException(String message) {
        super(message);
    }
}
