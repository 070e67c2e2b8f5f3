/*
 * Maps the connection type in a device connection detail to one of four connection
 * implementations, each built around that same detail object. Any type without a case is rejected
 * with an exception.
 */
package com.torbetix.wpk.physical.comm;

import com.torbetix.wpk.physical.comm.impl.EthernetClientConnectionImpl;
import com.torbetix.wpk.physical.comm.impl.EthernetCommunicationImpl;
import com.torbetix.wpk.physical.comm.impl.EthernetConnectionImpl;
import com.torbetix.wpk.physical.comm.impl.SerialConnectionImpl;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;

/**
 * A factory for creating PedConnection objects.
 */
public class PedConnectionFactory {

    /**
     * Gets the ped connection.
     *
     * @param deviceConnectionDetail the device connection detail
     * @return the ped connection
     */
    public PedConnection getPedConnection(final DeviceConnectionDetail deviceConnectionDetail) {

        // A null connection type makes this enum switch throw NullPointerException before any case
        // is tried.
        switch (deviceConnectionDetail.getPedConnectionType()) {
        case SERIAL:
            return new SerialConnectionImpl(deviceConnectionDetail);
        case TCPIP:
            return new EthernetConnectionImpl(deviceConnectionDetail);
        case TCPIP_CLIENT:
            return new EthernetClientConnectionImpl(deviceConnectionDetail);
        // SOCKET wraps a socket already held by the detail instead of opening a new one.
        case SOCKET:
            return new EthernetCommunicationImpl(deviceConnectionDetail);
        default:
            // Each of the four PedConnectionType constants has a case above, so only a type
            // without a case reaches this line.
            throw new UnsupportedOperationException("Operation is not permitted");
        }
    }
}
