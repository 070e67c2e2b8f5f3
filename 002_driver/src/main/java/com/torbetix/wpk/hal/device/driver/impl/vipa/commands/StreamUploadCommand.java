/*
 * Uploads a local file to the device in a way that can resume. uploadBytes reads the whole file,
 * asks BinaryStatusCommand how many bytes the device already holds and sends a stream-upload
 * header announcing the remaining size. It then streams raw bytes from that offset in 512000-byte
 * chunks. After each accepted header the device file size is compared with the local length, and
 * attempts repeat up to retryCount. A failed stream over a non-socket link triggers reconnect,
 * which soft-resets the device and insists that its serial number is unchanged.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KernelUtility;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.driver.objects.BinaryStatus;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpk.physical.comm.exception.WpkPhysicalCommException;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class StreamUploadCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamUploadCommand.class);

    private final PedConnection pedConnection;
    private final VipaCommands vipaCommands;

    public StreamUploadCommand(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
        vipaCommands = new VipaCommands(pedConnection);
    }

    /**
     * A retryCount of zero or below makes no attempt and just reports checkFile. A read failure is
     * rethrown as WpkDeviceDriverException.
     */
    public boolean uploadBytes(File file, int retryCount, String deviceSerialNumber) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(file.getPath()));
            var append = false;
            var binaryStatusCommand = new BinaryStatusCommand(pedConnection);
            LOGGER.info("FILE_UPLOAD", () -> file.getName(), () -> file.length());

            while (retryCount > 0) {
                BinaryStatus binaryStatus = binaryStatusCommand.getBinaryStatus(file.getName());
                // The announced size is the local length minus what is already on the device.
                // 1000000 local bytes with 600000 present gives 400000, sent as 00061A80. append
                // stays false, selecting P1 05, until an accepted attempt ends with sizes still
                // different.
                var command = prepareStreamUploadCommand(file.getName(), (file.length() - binaryStatus.getFilesize()), append);
                if (executeStreamUploadCommand(command)) {
                    // Streaming starts at the device's current size, so only the missing bytes are
                    // sent.
                    if (!streamUpload(binaryStatus.getFilesize(), data)) {
                        // Over a socket link no reconnect is tried, and the upload fails at once.
                        if (!PedConnectionType.SOCKET.equals(pedConnection.getConnectionDetail().getPedConnectionType())) {
                            if (!reconnect(deviceSerialNumber)) {
                                LOGGER.info("RECONNECTION_FAILED");
                                return Boolean.FALSE;
                            }
                        } else {
                            LOGGER.info("RECONNECTION_FAILED");
                            return Boolean.FALSE;
                        }
                    }
                    if (checkFile(file)) {
                        break;
                    }
                    append = true;
                }
                // A rejected header uses up an attempt without setting append.
                retryCount--;
            }
            // Queries the device size again, so a successful break still costs one more status
            // request.
            return checkFile(file);
        } catch (IOException ex) {
            LOGGER.error("ERROR_MSG", ex);
            throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_STREAM_UPLOAD_FAILED.getErrorCode(), WpkExceptionMessages.WPK_EXCEPTION_STREAM_UPLOAD_FAILED.getErrorMessage(),
                    "Unable to Upload Bytes using Stream Upload", "wpk-hal-device-driver : uploadBytes()",
                    WpkExceptionMessages.WPK_EXCEPTION_STREAM_UPLOAD_FAILED.getErrorRecoveryAction());
        }
    }

    private boolean executeStreamUploadCommand(byte[] command) {
        LOGGER.info("CMD_REQ", () -> "Stream Upload", () -> Hex.toString(command));
        byte[] response = pedConnection.sendRecieve(5000, command, "", true);
        LOGGER.info("CMD_RES", () -> "Stream Upload", () -> Hex.toString(response));
        if (response == null || response.length == 0 || !Hex.toString(response).contains("9000")) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    private byte[] prepareStreamUploadCommand(String fileName, long fileSize, boolean restart) {
        var stringBuilder = new StringBuilder();
        CommandPreparationUtility.addTagLengthAndValue("84", Hex.stringToHex(fileName), stringBuilder);
        // The size is written as eight hex digits.
        CommandPreparationUtility.addTagLengthAndValue("80", String.format("%08X", fileSize), stringBuilder);

        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.addTemplate(stringBuilder, "6F");
        CommandPreparationUtility.computeDataLength(stringBuilder);
        // restart selects P1 04 and a fresh upload selects 05.
        String p1 = restart ? "04" : "05";

        CommandPreparationUtility.addAdditionalFields(stringBuilder, "00", "A5", p1, "81");
        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.appendPrologue(stringBuilder);

        return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(stringBuilder.toString()));
    }

    /**
     * Sends data from startIndex in chunks, shortening the last chunk to what remains. 1200000
     * bytes from 0 go as 512000, 512000 and 176000. After the loop one reply is awaited for 10000,
     * and any non-null reply counts as success without looking at its content.
     */
    private boolean streamUpload(int startIndex, byte[] data) {
        boolean success;
        var splitSize = 512000;
        int total = startIndex;
        while (total < data.length) {
            if (total + splitSize >= data.length) {
                splitSize = data.length - total;
            }
            byte[] subBytes = new byte[splitSize];
            System.arraycopy(data, total, subBytes, 0, splitSize);
            // Copied into a separate variable because the logging lambdas need an effectively
            // final value.
            int uploadedSoFar = total;
            LOGGER.info("BYTE_UPLOAD_STATUS", () -> uploadedSoFar, () -> subBytes.length, () -> data.length);
            LOGGER.info("STREAM_UPLOAD", () -> subBytes.length);
            try {
                // Each chunk may take up to 120000 to send. A send failure stops the upload and
                // returns false at once.
                pedConnection.send(subBytes, 120000);
                total += splitSize;
            } catch (WpkPhysicalCommException ex) {
                LOGGER.error("ERROR_MSG", ex);
                return Boolean.FALSE;
            }
        }
        byte[] response = pedConnection.receive(10000);
        LOGGER.info("READ_PORT", () -> Hex.toString(response));
        success = (response != null);
        return success;
    }

    /**
     * Success is judged by size alone: the device's stored length must equal the local file
     * length.
     */
    private boolean checkFile(File file) {
        var binaryStatusCommand = new BinaryStatusCommand(pedConnection);
        BinaryStatus binaryStatus = binaryStatusCommand.getBinaryStatus(file.getName());
        if (file.length() == binaryStatus.getFilesize()) return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Makes up to three attempts and stops early as soon as the link reports connected. Each
     * attempt closes the link, waits 500, reopens it and soft-resets the device. An attempt whose
     * reopen fails simply moves on to the next. The result is the connection state after the loop.
     */
    private boolean reconnect(String deviceSerialNumber) {
        int retryConnection = 3;
        int counter = 0;
        while (counter < retryConnection) {
            if (!VipaStaticCommands.isConnected(pedConnection)) {
                pedConnection.closeConnection();
                KernelUtility.delay(500);
                LOGGER.info("RECONNECTING_DEVICE");
                if (pedConnection.openConnection()) {
                    var currentSerialNumber = vipaCommands.resetDevice(ResetDeviceParam.SOFT_RESET, 0, 0).getSerialNumber();
                    // A different serial number after the reset aborts with an exception rather
                    // than uploading to another device.
                    if (!deviceSerialNumber.equals(currentSerialNumber)) {
                        throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorCode(),
                                WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorMessage(),
                                "Device is Changed", "wpk-hal-device-driver : upgradeFirmware()",
                                WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorRecoveryAction());
                    }
                }
            } else {
                break;
            }
            counter++;
        }
        return VipaStaticCommands.isConnected(pedConnection);
    }
}
