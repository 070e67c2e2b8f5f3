/*
 * Replacement for the Java Communications API class of this name, which no registry serves:
 * lists the machine's serial ports, handing on to jSerialComm.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

import com.fazecast.jSerialComm.SerialPort;

public class CommPortIdentifier
{
    public static final int PORT_SERIAL = 1;

    private final SerialPort port;

    private CommPortIdentifier(SerialPort port)
    {
        this.port = port;
    }

    /** @return a CommPortIdentifier for each serial port of the machine */
    public static Enumeration getPortIdentifiers()
    {
        Vector identifiers = new Vector();
        SerialPort[] ports = SerialPort.getCommPorts();
        for (int ix = 0; ix < ports.length; ix++)
        {
            identifiers.addElement(new CommPortIdentifier(ports[ix]));
        }
        return identifiers.elements();
    }

    public String getName()
    {
        return port.getSystemPortName();
    }

    public int getPortType()
    {
        return PORT_SERIAL;
    }

    /**
     * Tries the port: null when it is free, else a text saying that another program, whose name
     * the operating system does not give, holds it.
     */
    public String getCurrentOwner()
    {
        // Tests the port by opening it; javax.comm instead reports the owner that its open()
        // recorded.
        if (port.openPort())
        {
            port.closePort();
            return null;
        }
        return "another application";
    }
}
