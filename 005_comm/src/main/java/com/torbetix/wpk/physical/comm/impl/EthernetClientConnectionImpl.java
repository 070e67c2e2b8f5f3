package com.torbetix.wpk.physical.comm.impl;

import com.torbetix.wpk.common.KernelUtility;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.physical.comm.exception.WpkPhysicalCommException;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The Class EthernetClientConnectionImpl.
 */
public class EthernetClientConnectionImpl extends EthernetConnectionImpl {

    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(EthernetClientConnectionImpl.class);

    /**
     * Instantiates a new ethernet client connection impl.
     *
     * @param deviceConnectionDetail
     *            the device connection detail
     */
    public EthernetClientConnectionImpl(final DeviceConnectionDetail deviceConnectionDetail) {
        super(deviceConnectionDetail);
    }

    @Override
    public byte[] receive(final long wait) {

        try {
            if (socket != null) {
                // The timeout applies to every later read on the socket. Values above
                // Integer.MAX_VALUE are cast, so they overflow.
                socket.setSoTimeout((int) wait);
            }
            int dataIn;
            do {
                // This appends to the shared buffer at the current fill position, and keeps
                // reading while more bytes are already waiting and the buffer has room.
                dataIn = portIn.read(serialData, serialDataBytesAvailable,
                        serialData.length - serialDataBytesAvailable);
                // The delay gives any remaining bytes time to arrive before available() is
                // checked.
                KernelUtility.delay(100);
                if (dataIn > 0) {
                    serialDataBytesAvailable += dataIn;
                }
            } while (portIn.available() > 0 && serialDataBytesAvailable < serialData.length);

            if (serialDataBytesAvailable == 0) {
                return null;
            }

            byte[] outData = new byte[serialDataBytesAvailable];
            System.arraycopy(serialData, 0, outData, 0, serialDataBytesAvailable);
            // The fill count is reset only on success, so after a timeout any partial data stays
            // in the buffer for the next call.
            serialDataBytesAvailable = 0;
            return outData;
        } catch (SocketTimeoutException ex) {

            LOGGER.error("ERROR_MSG", ex);
            return null;

        } catch (IOException ex) {

            LOGGER.error("ERROR_MSG", ex);

            throw new WpkPhysicalCommException(WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorMessage(),
                    ex.toString(), "wpk-physical-comm : receive()",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorRecoveryAction(), ex);
        }
    }

    /**
     * One connect at a time: the instance's transaction thread and its pay-at-counter dispatcher
     * may both reconnect, and the socket that a connect replaces is closed, as the PED serves one.
     */
    @Override
    public synchronized boolean openConnection() {
        IOException objCauseException = null;
        try {
            LOGGER.info("OPEN_CONNECTION");
            if (socket != null) {
                closeConnection();
            }
            // Open the Ethernet connection
            socket = new Socket(deviceConnectionDetail.getServerIpAddress(),
                    Integer.parseInt(deviceConnectionDetail.getPort()));

            socket.setSoTimeout(Integer.parseInt(deviceConnectionDetail.getConnectionTimeOut()));
            // Open the input and output stream

            portIn = socket.getInputStream();
            portOut = socket.getOutputStream();

            // Flush the output stream

            portOut.flush();

            socket.setKeepAlive(true);

            return true;

        } catch (final IOException e1) {

            if (socket == null || socket.isClosed()) {

                KernelUtility.delay(200);
                // The Socket constructor itself failed (the replaced socket stays closed): the
                // device is not answering, which is reported as false for the caller to retry.
                return false;
            }
            // Failures after the socket was created close the connection and throw, with no retry.
            closeConnection();
            objCauseException = e1;
        }
        throw new WpkPhysicalCommException(
                WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorCode(),
                WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorMessage(),
                objCauseException.toString(), "wpk-physical-comm : openConnection() ",
                WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorRecoveryAction(),
                objCauseException);

    }

}
