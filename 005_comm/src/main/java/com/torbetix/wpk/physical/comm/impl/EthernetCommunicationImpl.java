/*
 * Runs an Ethernet connection over a socket handed in through the device connection detail,
 * instead of connecting itself. The constructor stores that socket, and openConnection only takes
 * its streams and applies the configured read timeout and keep-alive. closeConnection closes the
 * streams and then the socket. send and receive are not overridden here, so they work on the
 * socket and stream fields set by these methods.
 */
package com.torbetix.wpk.physical.comm.impl;

import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.physical.comm.exception.WpkPhysicalCommException;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.IOException;

/**
 * The Class EthernetCommunicationImpl.
 */
public class EthernetCommunicationImpl extends EthernetConnectionImpl {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(EthernetCommunicationImpl.class);

    /**
     * Instantiates a new ethernet communication impl.
     *
     * @param deviceConnectionDetail
     *            the device connection detail
     */
    public EthernetCommunicationImpl(final DeviceConnectionDetail deviceConnectionDetail) {
        super(deviceConnectionDetail);
        // Replaces the socket field with the socket from the detail. openConnection dereferences
        // it without a null check, so a missing socket gives a NullPointerException.
        this.socket = deviceConnectionDetail.getSocketConnection();
    }

    @Override
    public boolean openConnection() {

        // An IOException from taking the streams or setting socket options is rethrown as
        // WpkPhysicalCommException. This method never returns false.
        try {
            LOGGER.info("OPEN_CONNECTION");
            // Open the input and output stream

            portIn = socket.getInputStream();
            portOut = socket.getOutputStream();

            // Flush the output stream

            portOut.flush();

            // The configured timeout must parse as an int. NumberFormatException is not caught
            // here and propagates to the caller.
            socket.setSoTimeout(Integer.parseInt(deviceConnectionDetail.getConnectionTimeOut()));
            socket.setKeepAlive(true);

            return true;

        } catch (final IOException e1) {
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorMessage(), e1.toString(),
                    "wpk-physical-comm : openConnection() ",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorRecoveryAction(), e1);
        }

    }

    @Override
    public boolean closeConnection() {

        // Input, output and socket are closed in that order. An IOException from an earlier close
        // skips the later ones and is rethrown as WpkPhysicalCommException.
        try {
            LOGGER.info("CLOSE_CONNECTION");
            if (this.portIn != null) {

                this.portIn.close();
            }

            if (this.portOut != null) {

                this.portOut.close();
            }

            if (this.socket != null) {

                this.socket.close();
            }

            return true;
        } catch (final IOException ex) {

            LOGGER.error("ERROR_MSG", ex);
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorMessage(), ex.toString(),
                    "wpk-physical-comm : closeConnection()",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorRecoveryAction(), ex);

        }
    }

}
