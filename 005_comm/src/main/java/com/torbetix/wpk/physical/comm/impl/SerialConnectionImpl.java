/*
 * Manages a serial link to a device through jSerialComm, with the caller thread and the port's
 * listener thread exchanging data through one shared buffer and one lock object. openConnection
 * retries opening the configured port until the configured timeout, sets the streams, registers
 * this object as data listener, and keeps the link only if the device answers a date-time request.
 * serialEvent adds incoming bytes to the 2048-byte buffer and calls notifyAll on the lock.
 * sendRecieve clears the buffer, writes a command, waits on the lock, then takes the buffered
 * bytes through receive. interruptComm wakes any waiter early.
 */
package com.torbetix.wpk.physical.comm.impl;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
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
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Managing the Serial connection with device
 */
public class SerialConnectionImpl implements PedConnection, SerialPortDataListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(SerialConnectionImpl.class);
    /**
     * Text compared with characters 2 to 4 of a response's hex string to recognise an unsolicited
     * message that should be skipped.
     */
    private static final String UNSOLICITED_RESPONSE_PCB = "40";
    private final DeviceConnectionDetail deviceConnectionDetail;
    private SerialPort serialPort;
    private ConnectionHelper connectionHelper;
    /**
     * Receive buffer filled by serialEvent from offset 0 up to serialDataBytesAvailable; a chunk
     * that would reach its full length is not read.
     */
    private final byte[] serialData = new byte[2048];
    /**
     * Count of valid bytes in serialData; receive resets it after copying, sendRecieve before
     * writing, and serialEvent on a read error.
     */
    private int serialDataBytesAvailable = 0;
    /**
     * Monitor shared by both threads: callers wait on it, serialEvent and interruptComm notify it,
     * and every change to the buffer happens while holding it.
     */
    private Object lock;
    private InputStream portIn;
    private OutputStream portOut;
    private ConnectionPortOperationImpl serialPortOperationImpl;
    /**
     * Set by flow and cleared after its wait, so simpleCall can tell an interactive wait from a
     * plain one.
     */
    private boolean insideFlow;
    private boolean interactive;

    /**
     * Constructor for SerialConnectionImpl
     *
     * @param deviceConnectionDetail connection parameter
     */
    public SerialConnectionImpl(DeviceConnectionDetail deviceConnectionDetail) {
        serialPort = null;
        this.deviceConnectionDetail = deviceConnectionDetail;
        connectionHelper = new ConnectionHelper();
        serialPortOperationImpl = new ConnectionPortOperationImpl();
        lock = new Object();
    }

    @Override
    public boolean openConnection() {
        LOGGER.info("OPEN_CONNECTION");
        try {
            String userSelectedPortName = getConnectionDetail().getPort();
            // get the selected comm port
            serialPort = SerialPort.getCommPort(userSelectedPortName);
            // Set com port parameters
            connectionHelper.updateSerialPortParameters(serialPort, getConnectionDetail());

            boolean status;
            // The timeout is held as text, so a non-numeric value raises NumberFormatException,
            // which the catch below turns into a connection exception.
            long timeout = Long.parseLong(getConnectionDetail().getConnectionTimeOut());
            long startTime = System.currentTimeMillis();
            // Retries every 100 ms, so a timeout of 1000 gives about ten attempts before the loop
            // ends with status false.
            while (!(status = serialPort.openPort())) {
                KernelUtility.delay(100L);
                if ((System.currentTimeMillis() - startTime) >= timeout) {
                    break;
                }
            }

            if (status) {
                // Set IO streams
                portOut = serialPort.getOutputStream();
                portIn = serialPort.getInputStream();
                // Registered only after portIn is set, because serialEvent reads from it.
                serialPort.addDataListener(this); /* Add as Data listener */
                // If the device gives no reply to the date-time probe, the port is closed again
                // and false is returned.
                if (sendCommand()) {
                    return true;
                }
                closeConnection();
            }

        } catch (NumberFormatException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkPhysicalCommException(
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorCode(),
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorMessage(),
                    ex.toString(),
                    "wpk-physical-comm : openConnection() ",
                    WpkExceptionMessages.TAG_WPK_EXCEPTION_UNABLE_TO_CONNECT_DEVICE.getErrorRecoveryAction(),
                    ex
            );
        }
        return Boolean.FALSE;
    }

    /**
     * Any exception thrown during the probe, including one thrown from send, counts as a failed
     * probe.
     */
    private boolean sendCommand() {
        try {
            return getDateTime();
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    @Override
    public boolean closeConnection() {
        LOGGER.info("CLOSE_CONNECTION");
        try {
            // Each resource is set to null after closing, so a second call skips it, and the
            // listener is removed before the port itself is closed.
            if (portOut != null) {
                portOut.close();
                portOut = null;
            }
            if (portIn != null) {
                portIn.close();
                portIn = null;
            }
            if (serialPort != null) {
                serialPort.removeDataListener();
                serialPort.closePort();
                serialPort = null;
            }
            return true;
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
    }

    @Override
    public DeviceConnectionDetail getConnectionDetail() {
        return deviceConnectionDetail;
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
        // wait for serial data
        if (serialDataBytesAvailable == 0) {
            try {
                synchronized (lock) {
                    lock.wait(timeout);
                }
            } catch (InterruptedException interruptedexception) {
                Thread.currentThread().interrupt();
                LOGGER.error("ERROR_MSG", interruptedexception);
            }
        }
        // No data so return
        if (serialDataBytesAvailable == 0) {
            return null;
        }

        // Copies exactly the buffered count, so 12 buffered bytes give a 12-byte array, then
        // empties the buffer for the next reply.
        byte[] result = new byte[serialDataBytesAvailable];
        // Copy serial data to new array and reset serial data
        System.arraycopy(serialData, 0, result, 0, serialDataBytesAvailable);
        serialDataBytesAvailable = 0;
        return result;
    }

    @Override
    public byte[] sendRecieve(long timeout, byte[] command, String cmdType, boolean ignoreUnsolicitedResponse) {
        byte[] result = null;
        interactive = cmdType.equalsIgnoreCase("interactive");
        // Return immediately if no serial port
        if (serialPort == null) {
            return null;
        }

        // The lock is held for the whole exchange; serialEvent can only add data while this thread
        // is inside a wait, which releases the monitor.
        synchronized (lock) {
            // any data which has not been read is lost
            serialDataBytesAvailable = 0;
            // write data
            send(command, timeout);
            // Both branches wait on the lock for up to the connection detail's timeout before
            // reading, and receive then waits again only if nothing has arrived.
            if (cmdType.equalsIgnoreCase("interactive")) {
                flow();
            } else {
                simpleCall();
            }
            // read reply
            result = ignoreUnsolicitedResponse ? checkUnsolicitedResponse(timeout) : receive(timeout);
        }
        return result;
    }

    /**
     * Synchronizes on this instance, a different monitor from lock.
     */
    private synchronized void flow() {
        insideFlow = true;
        simpleCall();
    }

    private void simpleCall() {
        try {
            synchronized (lock) {
                // Both branches wait for the same time; the interactive one also clears insideFlow
                // afterwards so the next call starts fresh.
                if (interactive && insideFlow) {
                    lock.wait(getConnectionDetail().getTimeOut());
                    insideFlow = false;
                } else {
                    lock.wait(getConnectionDetail().getTimeOut());
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOGGER.error("ERROR_MSG", ex);
        }
    }

    @Override
    public boolean interruptComm() {
        try {
            synchronized (lock) {
                // Wakes any thread waiting in receive or simpleCall, which then returns whatever
                // is buffered so far; failures are only logged, and the method reports true.
                lock.notifyAll();
            }
        } catch (Exception ex) {
            LOGGER.error("ERROR_MSG", ex);
        }

        return true;
    }

    /**
     * Get listening events
     *
     * @return the data-available event mask
     */
    public int getListeningEvents() {
        // Only data-available events reach serialEvent.
        return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
    }

    /**
     * Serial Event occurs if data ready to read.
     *
     * @param serialPortEvent serial port event
     */
    public void serialEvent(SerialPortEvent serialPortEvent) {
        synchronized (lock) {
            // With the port closed, waiters are woken so they return without data.
            if (serialPort == null) {
                lock.notifyAll();
                return;
            }
            int dataIn;
            int bytesAvailable;
            if (serialPortEvent.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                try {
                    while ((bytesAvailable = portIn.available()) > 0) {
                        // A chunk that would fill the buffer is left unread and waiters get what
                        // is already buffered; for example, 2000 buffered bytes plus 48 available
                        // reach 2048, so nothing more is read.
                        if ((serialDataBytesAvailable + bytesAvailable) >= serialData.length) {
                            lock.notifyAll();
                            return;
                        }

                        dataIn = portIn.read(serialData, serialDataBytesAvailable, bytesAvailable);
                        // Short pause between reads so that more bytes can arrive while this event
                        // is still being handled.
                        KernelUtility.delay(5L);
                        if (dataIn > 0) {
                            serialDataBytesAvailable += dataIn;
                        }
                    }
                    // connectionHelper decides whether the bytes gathered so far should wake the
                    // waiter; if not, they stay buffered and later events append to them.
                    if (connectionHelper.isNotify(serialData, serialDataBytesAvailable)) {
                        lock.notifyAll();
                    }

                } catch (IOException ioe) {
                    // On a read failure the partial data is discarded and waiters wake to an empty
                    // buffer.
                    LOGGER.error("ERROR_MSG", ioe, ioe::getMessage);
                    serialDataBytesAvailable = 0;
                    lock.notifyAll();
                }
            }
        }
    }

    private boolean getDateTime() {
        // Positions that are not set stay zero; the LRC computed over all seven bytes is then
        // appended, giving an eight-byte command.
        byte[] dateTimeRequest = new byte[7];
        dateTimeRequest[0] = (byte) 0x01;
        dateTimeRequest[2] = (byte) 0x04;
        dateTimeRequest[3] = (byte) 0xDD;
        dateTimeRequest[4] = (byte) 0x10;
        dateTimeRequest[5] = (byte) 0x01;
        byte[] command = dateTimeRequest;
        byte[] updateLrc = {Hex.calculateLrc(command)};
        byte[] updateFinalCommand = Hex.append(command, updateLrc);
        LOGGER.info("CMD_REQ", () -> "Get Date Time", () -> Hex.toString(updateFinalCommand));
        // Fixed 5000 ms, non-interactive, with unsolicited messages skipped; any non-empty reply
        // counts as success and its contents are not checked.
        byte[] resByte = sendRecieve(5000L, updateFinalCommand, "", Boolean.TRUE);
        if (resByte != null && resByte.length > 0) {
            LOGGER.info("CMD_RES", () -> "Get Date Time", () -> Hex.toString(resByte));
            String response = Hex.toString(resByte);
            if (!"".equals(response)) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * @return list of comm ports on the system with OS-defined values
     */
    @Override
    public List<String> getCommPorts() {

        // Null ports and system names that are blank after trimming are dropped.
        return Arrays.stream(SerialPort.getCommPorts()).filter(Objects::nonNull).map(SerialPort::getSystemPortName).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private byte[] checkUnsolicitedResponse(long timeout) {
        byte[] response = receive(timeout);
        // Needs at least four bytes before the hex text is examined. Each skipped message triggers
        // a fresh receive with the full timeout, so several unsolicited messages in a row extend
        // the total wait.
        if (response != null && response.length > 3
                && UNSOLICITED_RESPONSE_PCB.equals(Hex.toString(response).substring(2, 4))) {
            LOGGER.info("CMD_RES", () -> "Ignoring Unsolicited", () -> Hex.toString(response));
            return checkUnsolicitedResponse(timeout);
        } else {
            return response;
        }
    }
}
