package com.torbetix.wpk.physical.comm.impl;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KernelUtility;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.exception.WpkPhysicalCommException;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * Connection to the device over TCP where this side listens: openConnection binds a server socket
 * on the configured port and waits for the device to connect in.
 */
public class EthernetConnectionImpl implements PedConnection {
    protected static final Logger LOGGER = LoggerFactory.getLogger(EthernetConnectionImpl.class);
    private static final String UNSOLICITED_RESPONSE_PCB = "40";
    Socket socket = null;
    protected ServerSocket serverSocket = null;
    protected final DeviceConnectionDetail deviceConnectionDetail;
    OutputStream portOut;
    InputStream portIn;
    /**
     * Receive buffer of 2048 bytes; receive reads into the free space after
     * serialDataBytesAvailable, so one reply is capped at 2048 bytes.
     */
    protected byte[] serialData = new byte[2048];
    protected int serialDataBytesAvailable;
    protected ConnectionPortOperationImpl serialPortOperationImpl;
    protected Object lock;
    protected ConnectionHelper connectionHelper;

    public EthernetConnectionImpl(DeviceConnectionDetail deviceConnectionDetail) {
        this.deviceConnectionDetail = deviceConnectionDetail;
        serialPortOperationImpl = new ConnectionPortOperationImpl();
        connectionHelper = new ConnectionHelper();
        lock = new Object();
    }

    @Override
    public boolean openConnection() {
        try {
            LOGGER.info("OPEN_CONNECTION");
            // Port and connection timeout are strings in the detail object; a non-numeric value
            // throws NumberFormatException, which no catch here handles.
            serverSocket = new ServerSocket(Integer.parseInt(deviceConnectionDetail.getPort()));
            // Bounds how long accept waits; when it runs out a SocketTimeoutException is caught
            // below and openConnection returns false instead of throwing.
            serverSocket.setSoTimeout(Integer.parseInt(deviceConnectionDetail.getConnectionTimeOut()));
            socket = serverSocket.accept();
            portIn = socket.getInputStream();
            portOut = socket.getOutputStream();
            portOut.flush();
            // The same connection timeout then applies to reads until receive sets its own timeout
            // per call.
            socket.setSoTimeout(Integer.parseInt(deviceConnectionDetail.getConnectionTimeOut()));
            socket.setKeepAlive(true);
            // Half-second pause after accept, before the first send.
            KernelUtility.delay(500L);
        } catch (SocketTimeoutException ex) {
            closeConnection();
            LOGGER.error("ERROR_MSG", ex);
            // A timeout closes the sockets first, so a later openConnection can bind the port
            // again.
            return Boolean.FALSE;
        } catch (IOException ex) {
            closeConnection();
            LOGGER.error("ERROR_MSG", ex);
            // Any other IO failure also closes the sockets, then is rethrown as a
            // WpkPhysicalCommException.
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorMessage(),
                    ex.toString(),
                    "wpk-physical-comm : openConnection() ",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorRecoveryAction(),
                    ex
            );
        }
        return Boolean.TRUE;
    }

    @Override
    public boolean closeConnection() {
        LOGGER.info("CLOSE_CONNECTION");
        try {
            // Streams close before the socket and the server socket; references stay non-null, so
            // a second call closes them again.
            if (portIn != null) {
                portIn.close();
            }
            if (portOut != null) {
                portOut.close();
            }
            if (socket != null) {
                socket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }

        } catch (IOException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorMessage(),
                    ex.toString(),
                    "wpk-physical-comm : closeConnection()",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorRecoveryAction(),
                    ex
            );
        }
        return true;
    }

    @Override
    public DeviceConnectionDetail getConnectionDetail() {
        return deviceConnectionDetail;
    }

    @Override
    public boolean interruptComm() {
        try {
            synchronized (lock) {
                // Wakes every thread waiting on lock; nothing in this class waits on lock, so this
                // only matters to waiters outside it.
                lock.notifyAll();
            }

        } catch (Exception ex) {
            LOGGER.error("ERROR_MSG", ex, () -> "Some error occurred in interruptComm()");
        }
        return true;
    }


    @Override
    public List<String> getCommPorts() {
        throw new UnsupportedOperationException("Operation is not permitted");
    }

    @Override
    public boolean send(byte[] command, long timeout) {
        try {
            serialPortOperationImpl.writeExecutor(command, portOut, timeout);
            return true;
        } catch (IOException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorMessage(),
                    ex.toString(),
                    "wpk-physical-comm : send()",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorRecoveryAction(),
                    ex
            );
        }
    }

    @Override
    public byte[] receive(long timeout) {
        // Reads until the stream reports nothing more; data already buffered by sendRecieve is
        // kept and returned with the new bytes.
        int dataIn;
        byte[] outData;

        try {
            if (socket != null) {
                // Every blocking read in this call uses this timeout; it stays on the socket for
                // later reads too.
                socket.setSoTimeout((int) timeout);
            }
            do {
                dataIn = portIn.read(serialData, serialDataBytesAvailable,
                        serialData.length - serialDataBytesAvailable);
                // Short pause after each read so that the rest of a reply can arrive before
                // available() is checked.
                KernelUtility.delay(10L);
                if (dataIn > 0) {
                    serialDataBytesAvailable += dataIn;
                }
            } while (portIn.available() > 0 && serialDataBytesAvailable < serialData.length);

            if (serialDataBytesAvailable == 0) {
                // Null means no data, both here and when the read times out.
                return null;
            }
            outData = new byte[serialDataBytesAvailable];
            System.arraycopy(serialData, 0, outData, 0, serialDataBytesAvailable);
            // The count is reset only after the copy, so the next receive starts with an empty
            // buffer.
            serialDataBytesAvailable = 0;
            return outData;
        } catch (SocketTimeoutException ex) {
            LOGGER.error("ERROR_MSG", ex);
            return null;
        } catch (IOException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorMessage(),
                    ex.toString(),
                    "wpk-physical-comm : receive()",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorRecoveryAction(),
                    ex
            );
        }
    }

    @Override
    public byte[] sendRecieve(long timeout, byte[] command, String cmdType, boolean ignoreUnsolicitedResponse) {
        int dataIn;
        try {
            // Drains and throws away any bytes already waiting, so a stale or unsolicited reply is
            // not taken as the answer to this command.
            serialDataBytesAvailable = 0;
            synchronized (lock) {
                while (portIn.available() > 0 && serialDataBytesAvailable < serialData.length) {
                    dataIn = portIn.read(serialData, serialDataBytesAvailable,
                            serialData.length - serialDataBytesAvailable);
                    // Pauses 100 ms per chunk while draining, so late bytes of an earlier message
                    // are also caught.
                    KernelUtility.delay(100L);
                    if (dataIn > 0) {
                        serialDataBytesAvailable += dataIn;
                    }
                }
                serialDataBytesAvailable = 0;
                // Fresh buffer, so leftover bytes cannot get mixed into the next reply.
                serialData = new byte[2048];
                send(command, timeout);
                // The read waits for the configured timeout plus the caller's timeout; for example
                // 3000 configured and 2000 passed gives 5000 ms.
                return ignoreUnsolicitedResponse ? checkUnsolicitedResponse(timeout)
                        : receive(getConnectionDetail().getTimeOut() + timeout);
            }
        } catch (IOException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorMessage(),
                    ex.toString(),
                    "wpk-physical-comm : sendRecieve() ",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_DEVICE_CONNECTION_ISSUE.getErrorRecoveryAction(),
                    ex
            );
        }
    }

    /**
     * Gets the next reply, skipping any whose second byte, shown as hex characters 2 and 3, is the
     * unsolicited PCB; one call of itself per skipped message.
     */
    private byte[] checkUnsolicitedResponse(long timeout) {
        byte[] response = receive(getConnectionDetail().getTimeOut() + timeout);
        // At least 4 bytes are needed before the second byte is checked.
        if (response != null && response.length > 3
                && UNSOLICITED_RESPONSE_PCB.equals(Hex.toString(response).substring(2, 4))) {
            LOGGER.info("CMD_RES", () -> "Ignoring Unsolicited", () -> Hex.toString(response));
            return checkUnsolicitedResponse(timeout);
        } else {
            return response;
        }
    }
}
