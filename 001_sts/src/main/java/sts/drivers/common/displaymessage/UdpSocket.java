/*
 * Sends strings as single UDP datagrams to one fixed address and port, encoding each as UTF-8.
 */
package sts.drivers.common.displaymessage;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Wrapper around a UDP socket.
 */
public class UdpSocket
{
public static final String UTF8_ENCODING = "UTF-8";

private InetAddress destAddress;
private int destPort;
private DatagramSocket socket;

public UdpSocket(InetAddress destAddress, int destPort)
throws SocketException, UnknownHostException
{
    this.destAddress = destAddress;
    this.destPort = destPort;
    // The no-argument DatagramSocket binds to any free local port; only the destination is fixed.
    socket = new DatagramSocket();
}

public void send(String data)
throws IOException
{
    // Each call builds one packet from the whole string, with no framing or splitting.
    byte[] buff = data.getBytes(UTF8_ENCODING);
    DatagramPacket packet = new DatagramPacket(buff, buff.length,
                                               destAddress, destPort);
    socket.send(packet);
}
}
