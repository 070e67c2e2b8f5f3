package com.torbetix.wpk.physical.comm;

/**
 * The Enum PedConnectionType.
 */
public enum PedConnectionType {

    /** The serial. */
    SERIAL,

    /** The tcpip. */
    TCPIP,

    /** The tcpip client */
    TCPIP_CLIENT,

    /** The tcpip socket */
    SOCKET;
}
