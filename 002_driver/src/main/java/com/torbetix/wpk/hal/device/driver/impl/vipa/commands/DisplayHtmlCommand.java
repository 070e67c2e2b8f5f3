/*
 * Sends an HTML page display request (command E0) to the PED and turns the terminal's replies into
 * a DisplayHtmlDriverResult. displayHtml adds a path prefix to the page name, and
 * prepareDisplayHtmlCommand encodes the page name and parameters as tag-length-value hex, cut into
 * framed chunks. Every chunk but the last is sent without reading a reply, and the last is sent
 * with a reply expected. A reply containing 9000 leads to handleResponse, which waits for the
 * action response, waits again while the status byte reads 40, and hands the parsed tags to
 * mapResponseToObject.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.HtmlFileType;
import com.torbetix.wpk.common.wpkenum.ResponseCodes;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.CommandResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.DisplayHtmlDriverResult;
import com.torbetix.wpk.hal.device.driver.objects.DisplayMessageDriverParam;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the Display Html Command<br>
 * Command Name: Display Html Command<br>
 * Command Number: E0
 */
public class DisplayHtmlCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(DisplayHtmlCommand.class);
    private static final String PREFIX_PATH_HTML = "mapp/wpk_";
    private static final String INBUILT_PREFIX_PATH_HTML = "mapp/";
    private final PedConnection pedConnection;
    private final VipaCommands vipaCommands;

    /**
     * Instantiates a new DisplayHTMLCommand.
     *
     * @param thePedConnection the connection to the PED
     */
    public DisplayHtmlCommand(final PedConnection thePedConnection) {
        this.pedConnection = thePedConnection;
        this.vipaCommands = new VipaCommands(pedConnection);
    }

    /**
     * The timeout is used only for the action-response wait in handleResponse, since the reply to
     * the page request itself has a fixed 5000 ms wait. If isActionResponseExpected is false,
     * whatever arrives is logged and the result is SUCCESS.
     */
    public DisplayHtmlDriverResult displayHtml(String htmlPage, Map<String, String> params, long timeout, boolean isActionResponseExpected, HtmlFileType fileType) {
        DisplayHtmlDriverResult result;

        // Custom pages get the "mapp/wpk_" prefix and all other file types get "mapp/", so a
        // CUSTOM_HTML page "pay.html" is requested as "mapp/wpk_pay.html".
        if (HtmlFileType.CUSTOM_HTML.equals(fileType)) {
            htmlPage = new StringBuilder().append(PREFIX_PATH_HTML).append(htmlPage).toString();
        } else {
            htmlPage = new StringBuilder().append(INBUILT_PREFIX_PATH_HTML).append(htmlPage).toString();
        }


        List<byte[]> finalCommand = prepareDisplayHtmlCommand(htmlPage, params);

        // Only the chained chunks are sent here, each with a 2000 ms send timeout. With a single
        // chunk this loop is skipped and only the final send below happens.
        if (finalCommand.size() > 1) {
            for (int i = 0; i < finalCommand.size() - 1; i++) {
                // The loop index is copied to a final local so the logging lambda can capture it.
                final int index = i;
                LOGGER.info("CMD_REQ", () -> "Display Html", () -> Hex.toString(finalCommand.get(index)));
                pedConnection.send(finalCommand.get(i), 2000L);
            }
        }

        byte[] lastCommand = finalCommand.get(finalCommand.size() - 1);
        LOGGER.info("CMD_REQ", () -> "Display Html", () -> Hex.toString(lastCommand));
        byte[] response = pedConnection.sendRecieve(5000L, lastCommand, "", true);
        result = new DisplayHtmlDriverResult();
        if (response != null && response.length > 0) {
            LOGGER.info("CMD_RES", () -> "Display Html", () -> Hex.toString(response));
            // The match runs on the whole hex text of the reply, so 9000 at any position counts,
            // not only in the status bytes.
            if (Hex.toString(response).contains("9000")) {
                result = handleResponse(isActionResponseExpected, timeout, result);
            } else {
                result.setResponse(ResponseCodes.DISPLAY_HTML_SELECT_FILE_ERROR);
            }
        } else {
            // An empty or missing reply aborts the command and clears the display with an empty
            // message before reporting DISPLAY_HTML_FAILURE.
            VipaStaticCommands.abortCommand(pedConnection, 3);
            vipaCommands.displayMessages(new DisplayMessageDriverParam("", 1, true));
            result.setResponse(ResponseCodes.DISPLAY_HTML_FAILURE);
        }
        return result;
    }

    /**
     * Create command for prepare display html
     */

    private List<byte[]> prepareDisplayHtmlCommand(String htmlPage, Map<String, String> fileParams) {
        StringBuilder params = new StringBuilder();
        StringBuilder encodedCmd;
        StringBuilder dataLength;
        StringBuilder encodedPrologue;
        StringBuilder[] encodedData;
        byte[] encodedBytes = {};
        List<byte[]> bytes = new ArrayList<>();

        // Each parameter becomes a DFAA02 name tag directly followed by its DFAA03 value tag, in
        // the map's iteration order. The name is plain hex-converted, while the value goes through
        // handleCurrencySymbol.
        fileParams.forEach((k, v) -> {
            CommandPreparationUtility.addTagLengthAndValue("DFAA02", Hex.stringToHex(k), params);
            CommandPreparationUtility.addTagLengthAndValue("DFAA03", CommandPreparationUtility.handleCurrencySymbol(v), params);
        });
        encodedCmd = new StringBuilder();
        CommandPreparationUtility.addTagLengthAndValue("DFAA01", Hex.stringToHex(htmlPage), encodedCmd);
        encodedCmd.append(params);
        dataLength = new StringBuilder();
        dataLength.append(CommandPreparationUtility.addTagLength("E0", encodedCmd.toString()));
        // Chunks are 400 hex characters, or 200 bytes. For example, a 950-character encoding
        // yields chunks of 400, 400 and 150 characters.
        encodedData = splitToNChar(dataLength, 400);

        for (int i = 0; i < encodedData.length; i++) {
            // Only the first chunk carries the D2 E0 00 01 header fields, with computeDataLength
            // applied both before and after they are added. Later chunks get a single
            // computeDataLength call.
            if (i == 0) {
                CommandPreparationUtility.computeDataLength(encodedData[i]);
                CommandPreparationUtility.addAdditionalFields(encodedData[i], "D2", "E0", "00", "01");
            }
            CommandPreparationUtility.computeDataLength(encodedData[i]);
            // The last chunk takes the plain prologue and all earlier chunks take the chained
            // prologue. Each framed chunk then gets its LRC appended before it is collected.
            if (i == encodedData.length - 1) {
                CommandPreparationUtility.appendPrologue(encodedData[i]);
            } else {
                CommandPreparationUtility.appendPrologueChained(encodedData[i]);
            }
            encodedPrologue = new StringBuilder(encodedData[i].toString());
            encodedBytes = Hex.fromString(encodedPrologue.toString());
            encodedBytes = CommandPreparationUtility.prepareCmdWithLrc(encodedBytes);
            bytes.add(encodedBytes);
        }
        return bytes;
    }

    /**
     * Split to N char stringBuilder [ ].
     *
     * @param strInput the text to split
     * @param size     the size
     * @return the string builder [ ]
     */
    private StringBuilder[] splitToNChar(StringBuilder strInput, int size) {
        // Pieces are taken left to right, and only the last may be shorter than size. An empty
        // input yields an empty array.
        List<StringBuilder> cmd = new ArrayList<>();
        int length = strInput.length();
        for (int i = 0; i < length; i += size) {
            cmd.add(new StringBuilder(strInput.substring(i, Math.min(length, i + size))));
        }
        return cmd.toArray(new StringBuilder[cmd.size()]);
    }

    /**
     * Starts from a new result with an empty response map, so the result passed into
     * handleResponse is discarded. Tags are applied in map iteration order. If both ERRORCODE and
     * RESPONSETAG are present, whichever comes last sets the response code.
     */
    private DisplayHtmlDriverResult mapResponseToObject(Map<String, String> responseMap) {
        final DisplayHtmlDriverResult result = new DisplayHtmlDriverResult();
        result.setResponseMap(new HashMap<>());
        responseMap.forEach((k, v) -> {
            switch (k) {
                case "DFAA02":
                    mapHtmlOutputToVariable(v, responseMap, result);
                    break;
                case "DFAA05":
                    // DFAA05 is read as hexadecimal and stored as a decimal string, so "1A"
                    // becomes "26".
                    result.setReturnedResult(String.valueOf(Long.parseLong(v, 16)));
                    break;
                case "ERRORCODE":
                    if (v.equals("9F43"))
                        result.setResponse(ResponseCodes.DISPLAY_HTML_CANCEL_KEY_PRESSED);
                    else
                        result.setResponse(ResponseCodes.DISPLAY_HTML_FAILURE);
                    break;
                case "RESPONSETAG":
                    if (v.equals("9000"))
                        result.setResponse(ResponseCodes.SUCCESS);
                    else
                        result.setResponse(ResponseCodes.DISPLAY_HTML_FAILURE);
                    break;
            }
        });
        return result;
    }

    /**
     * DFAA02 and DFAA03 hold semicolon-separated hex lists that are paired by position. For
     * example, names "k1;k2" with values "v1;v2" produce two decoded entries. If the counts
     * differ, nothing is added and the response becomes DISPLAY_HTML_FAILURE.
     */
    private void mapHtmlOutputToVariable(String v, Map<String, String> responseMap, DisplayHtmlDriverResult result) {
        String keys[];
        String values[];
        keys = v.split(";");
        values = responseMap.get("DFAA03").split(";");
        if (keys.length == values.length) {
            for (int i = 0; i < keys.length; i++) {
                result.getResponseMap().put(Hex.hexToString(keys[i]), Hex.hexToString(values[i]));
            }
        } else {
            result.setResponse(ResponseCodes.DISPLAY_HTML_FAILURE);
        }
    }

    /**
     * The terminal's status byte is the second byte of the action response, read as hex characters
     * 2 to 4. Each 40 status triggers another receive with the same full timeout, so the total
     * wait can be several timeouts long. Any other status clears the display and maps the parsed
     * tags. An empty or missing response aborts the command, clears the display and reports
     * DISPLAY_HTML_TIMEOUT.
     */
    private DisplayHtmlDriverResult handleResponse(boolean isActionResponseExpected, long timeout, DisplayHtmlDriverResult result) {

        Map<String, String> responseMap;
        byte[] actionResponse = pedConnection.receive(timeout);
        if (!isActionResponseExpected) {
            LOGGER.info("CMD_RES", () -> "Unsolicited", () -> Hex.toString(actionResponse));
            result.setResponse(ResponseCodes.SUCCESS);
        } else if (actionResponse != null && actionResponse.length > 0) {
            LOGGER.info("CMD_RES", () -> "Display Html Action Response", () -> Hex.toString(actionResponse));
            responseMap = new CommandResponseParser().parseResponse(actionResponse);
            // "40" in the status byte means the terminal is still processing; wait for the next response
            if ("40".equals(Hex.toString(actionResponse).substring(2, 4))) {
                result = handleResponse(isActionResponseExpected, timeout, result);
            } else {
                vipaCommands.displayMessages(new DisplayMessageDriverParam("", 1, true));
                result = mapResponseToObject(responseMap);
            }
        } else {
            VipaStaticCommands.abortCommand(pedConnection, 3);
            vipaCommands.displayMessages(new DisplayMessageDriverParam("", 1, true));
            result.setResponse(ResponseCodes.DISPLAY_HTML_TIMEOUT);
        }
        return result;
    }
}
