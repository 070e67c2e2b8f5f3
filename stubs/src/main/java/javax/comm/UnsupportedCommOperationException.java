/*
 * Replacement for the Java Communications API class of this name, which no registry serves:
 * thrown when a serial port cannot take a setting or operation. The serial work itself is done
 * by jSerialComm (sts.drivers.common.STSSerialPort).
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
    public UnsupportedCommOperationException()
    {
        super();
    }

    public UnsupportedCommOperationException(String message)
    {
        super(message);
    }
}
