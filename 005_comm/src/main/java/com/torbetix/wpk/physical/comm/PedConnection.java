package com.torbetix.wpk.physical.comm;

import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;

import java.util.List;

/**
 * The Interface PedConnection.
 */
public interface PedConnection {

    /**
     * Open connection.
     *
     * @return true, if successful
     */
    boolean openConnection();

    /**
     * Close connection.
     *
     * @return true, if successful
     */
    boolean closeConnection();

    /**
     * Gets the connection detail.
     *
     * @return the connection detail
     */
    DeviceConnectionDetail getConnectionDetail();

    /**
     * Send.
     *
     * @param data the data
     * @param wait the wait
     * @return true, if successful
     */
    boolean send(byte[] data, long wait);

    /**
     * Receive.
     *
     * @param wait the wait
     * @return the byte[]
     */
    byte[] receive(long wait);

    /**
     * Send recieve.
     *
     * @param timeout   the timeout
     * @param data      the data
     * @param logSource the log source
     * @param isDemo    the is demo
     * @return the byte[]
     */
    byte[] sendRecieve(long timeout, byte[] data, String logSource, boolean isDemo);

    /**
     * Interrupt comm.
     *
     * @return true, if successful
     */
    boolean interruptComm();

    /**
     * Gets the comm ports
     *
     * @return List of comm ports
     */
    List<String> getCommPorts();
}
