package sts.drivers.common.displaymessage;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Listens for display text commands from the translator and dispatches the commands
 * to an external display via a UDP socket.
 */
public class UdpDisplayTextListener
implements DisplayTextListener
{
UdpSocket socket;
DisplayTextXmlBuilder xmlBuilder;

/**
 * The host name is resolved now; failure to resolve or to open a socket stops construction.
 */
public UdpDisplayTextListener(String destAddress, int destPort)
throws UnknownHostException, SocketException
{
    socket = new UdpSocket(InetAddress.getByName(destAddress), destPort);
    xmlBuilder = new DisplayTextXmlBuilder();
}

/**
 * Send failures are dropped, so a missing display never interrupts message handling and the lost
 * datagram is not retried.
 */
public void eventOccured(DisplayTextEvent event)
{
    String xml = xmlBuilder.buildXml(event);
    try
    {
        socket.send(xml);
    }
    catch(IOException ex)
    {
    }
}

public void eventOccured(DisplayBeepEvent event)
{
    String xml = xmlBuilder.buildXml(event);
    try
    {
        socket.send(xml);
    }
    catch(IOException ex)
    {
    }
}
}
