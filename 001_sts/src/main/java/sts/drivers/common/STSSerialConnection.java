package sts.drivers.common;

/**
 * Settings of a serial connection: port name, baud rate, data bits, stop bits, parity, input flow
 * control, the owner's name and the interval at which the port is polled for input. Parity, stop
 * bit and flow control values are those of the Java Communications API (parity 0 none, 1 odd,
 * 2 even; stop bits 1, 2, or 3 for one and a half; flow control 1 RTS/CTS in, 4 XON/XOFF in).
 */
public class STSSerialConnection
{
    String portName;
    int baudRate = 9600;
    int databits = 8;
    int stopbits = 1;
    int parity = 0;
    int flowControlIn = 0;
    String ownerName = "STS";
    /**
     * In milliseconds; it is the sleep between polls for input.
     */
    int pollIntervalTime = 10;

    public void setPortName(String portName)
    {
        this.portName = portName;
    }

    public String getPortName()
    {
        return portName;
    }

    public void setBaudRate(String baudRate)
    {
        // The text is trimmed first; text that is not a number throws NumberFormatException.
        this.baudRate = Integer.parseInt(baudRate.trim());
    }

    public void setBaudRate(int baudRate)
    {
        this.baudRate = baudRate;
    }

    public int getBaudRate()
    {
        return baudRate;
    }

    public void setDatabits(int databits)
    {
        this.databits = databits;
    }

    public void setStopbits(int stopbits)
    {
        this.stopbits = stopbits;
    }

    public void setParity(int parity)
    {
        this.parity = parity;
    }

    /** @param parity "None", "Odd" or "Even", in any case */
    public void setParity(String parity)
    {
        // Any other text, such as "Mark", gives none (0); a null throws NullPointerException.
        if (parity.equalsIgnoreCase("Even"))
            this.parity = 2;
        else if (parity.equalsIgnoreCase("Odd"))
            this.parity = 1;
        else
            this.parity = 0;
    }

    public void setFlowControlIn(int flowControlIn)
    {
        this.flowControlIn = flowControlIn;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public void setPollIntervalTime(int pollIntervalTime)
    {
        this.pollIntervalTime = pollIntervalTime;
    }

    /**
     * @return the milliseconds of silence after which a reply is taken to have ended: the time of
     * ten characters at the baud rate, at least 50
     */
    public int getInterCharacterTimeout()
    {
        // Counts 11 bits a character for ten characters. At 9600 baud, 110000 / 9600 = 11 ms, so
        // the result is 50; at 1200 baud it is 91. A rate of 0 or below counts as 1.
        return Math.max(50, 10 * 11 * 1000 / Math.max(1, baudRate));
    }
}
