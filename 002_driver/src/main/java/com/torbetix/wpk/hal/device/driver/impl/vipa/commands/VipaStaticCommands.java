package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

/**
 * Stateless holder of fixed VIPA command frames; every method sends one hard-coded byte array over
 * the given connection and maps the reply.
 */
public class VipaStaticCommands {
    private VipaStaticCommands() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(VipaStaticCommands.class);

    /**
     * Shared static parser and result map are reassigned on each call, so concurrent calls from
     * different threads can overwrite each other's parsed response.
     */
    private static VipaResponseParser responseParser;

    private static Map<String, String> parseResponseMap;

    /**
     * Aborts the ongoing command execution in the device.
     * 
     * @param pedConnection
     *            the PedConnection Object of connected Device
     * 
     * @param retryCount
     *            the Retry count for this command
     * 
     * @return true positive response from ped for this abort command
     * 
     */
    public static boolean abortCommand(PedConnection pedConnection, int retryCount) {
        // Fixed abort frame; it is sent unchanged on every attempt, including retries.
        final byte[] resByte =
                new byte[] {0x01, 0x0, 0x04, (byte) 0xD0, (byte) 0xFF, 0x00, 0x00, (byte) 0x2A};
        LOGGER.info("CMD_REQ", ()-> "Abort", ()-> Hex.toString(resByte));
        final byte[] response = pedConnection.sendRecieve(5000L, resByte, "", true);
        if ((response != null) && (response.length > 0)) {
            LOGGER.info("CMD_RES", ()-> "Abort", ()-> Hex.toString(response));
            final String resp = Hex.toString(response);
            // Success means the reply hex contains this exact byte sequence anywhere, not only at
            // the start.
            if (resp.contains("010002900093")) {
                return Boolean.TRUE;
            } else {
                if (retryCount > 0) {
                    // The retry's result is returned, so a successful retry reports true;
                    // retryCount 0 means a single attempt.
                    return abortCommand(pedConnection, retryCount - 1);
                }
                return Boolean.FALSE;
            }

        } else {
            // A null or empty reply is not retried, unlike a non-matching reply.
            return Boolean.FALSE;
        }
    }
    
    /**
     * Get the status of the printer.
     * <p>
     * This methods gives the status of the printer
     * </p>
     * 
     * @param pedConnection
     *            the PedConnection Object of connected Device
     * 
     * @return ResponseCodes status response code for printer status
     * 
     */
    public static ResponseCodes getPrinterStatus(PedConnection pedConnection) {
     // 01 00 04 D2 A4 00 00 73
        final byte[] getStatusCommand =
                new byte[] {0x01, 0x00, 0x04, (byte) 0xD2, (byte) 0xA4, 0x00, 0x00, 0x73};
        LOGGER.info("CMD_REQ", ()-> "Printer Status", ()-> Hex.toString(getStatusCommand));
        // A fresh parser is created before sending, so the static field is replaced even when the
        // reply is empty.
        responseParser = new VipaResponseParser();
        final byte[] response = pedConnection.sendRecieve(5000L, getStatusCommand, "", true);
        if ((response != null) && (response.length > 0)) {
            LOGGER.info("CMD_RES", ()-> "Printer Status", ()-> Hex.toString(response));
            parseResponseMap = responseParser.parseResponse(response);
            // If the parsed map has no DF31 entry, the missing value falls through to the default.
            switch (String.valueOf(parseResponseMap.get("DF31"))) {
                case "00":
                    return ResponseCodes.NO_PRINTING_ERROR;
                case "01":
                    return ResponseCodes.PAPER_JAM_OR_HEAD_OPEN;
                case "02":
                    return ResponseCodes.NO_PRINTER;
                case "03":
                    return ResponseCodes.PRINTING_FAILURE;
                default:
                    break;
            }
        }
        // Any empty reply or unknown DF31 value is reported as a printing failure.
        return ResponseCodes.PRINTING_FAILURE;
    }

    /**
     * Print string which contains 3 blank lines to eject paper before print.
     * 
     * @param pedConnection
     *            the PedConnection Object of connected Device
     * 
     * @return ResponseCodes status response code for printer status
     * 
     */
    public static ResponseCodes paperFeed(PedConnection pedConnection) {
        // 01 00 0B D2 A1 01 00 06 20 0D 20 0D 20 0D 53
        final byte[] getStatusCommand = new byte[] {0x01, 0x00, 0x0B, (byte) 0xD2, (byte) 0xA1, 0x01,
                0x00, 0x06, 0x20, 0x0D, 0x20, 0x0D, 0x20, 0x0D, 0x53};
        LOGGER.info("CMD_REQ", ()-> "Print Data", ()-> Hex.toString(getStatusCommand));
        // This command waits 3000 ms, shorter than the 5000 ms used by the other commands here.
        final byte[] response = pedConnection.sendRecieve(3000L, getStatusCommand, "", true);
        if ((response != null) && (response.length > 0)) {
            LOGGER.info("CMD_RES", ()-> "Print Data", ()-> Hex.toString(response));
            responseParser = new VipaResponseParser();
            parseResponseMap = responseParser.parseResponse(response);
            // The tag text is searched in the whole reply hex, so 9F0D appearing inside other data
            // also enters the switch; if the parser then has no 9F0D key the switch throws.
            if (Hex.toString(response).contains("9F0D")) {
                switch (parseResponseMap.get("9F0D")) {
                    case "8C":
                        return ResponseCodes.PRINTING_ERROR;
                    case "02":
                        return ResponseCodes.UNSUPPORTED;
                    default:
                        break;
                }
            }
            // A reply without a recognised 9F0D value counts as success, including unknown 9F0D
            // values.
            return ResponseCodes.NO_PRINTING_ERROR;
        }
        return ResponseCodes.PRINTING_FAILURE;
    }
    /**
     * Sends a test command to verify if the device is connected or not.
     * <p>
     * The method will not return an Exception if the communication fails.
     *
     * @param pedConnection
     *            The PedConnection Object.
     * @return true if method is successfully connected to PED otherwise false
     */
    public static boolean isConnected(PedConnection pedConnection) {
        try {
            // 01 00 04 DD 10 01 00 C9
            final byte[] command = new byte[] {0x01, 0x00, 0x04, (byte) 0xDD, 0x10, 0x01, 0x00, (byte) 0xC9,};
            LOGGER.info(
                    "CMD_REQ", () -> "connecting Device", () -> Hex.toString(command));
            final byte[] resByte = pedConnection.sendRecieve(
                    5000L, command, "", true);
            if ((resByte != null) && (resByte.length > 0)) {
                // Any reply whose hex contains 9000 anywhere counts as connected; only that path
                // is logged.
                if (Hex.toString(resByte).contains("9000")) {
                    LOGGER.info(
                            "CMD_RES", () -> "connecting Device", () -> Hex.toString(resByte));
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
