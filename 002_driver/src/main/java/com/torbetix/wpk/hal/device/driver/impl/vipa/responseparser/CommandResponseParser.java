/*
 * Splits a raw device response into frames and turns the payload into a tag-to-value map.
 * parseResponse walks frames made of a header byte, a control byte, a length byte, the data and
 * one trailing byte. Data from a frame whose control bit is 1 is buffered until a frame with bit 0
 * closes the chain. Each complete payload goes to reponseDataParser, which records the status word
 * and hands the TLV body to EmvTagParser. All steps write into the one parseResponseMap field,
 * which parseResponse clears first and the parse methods return as is.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;


public class CommandResponseParser {

    /**
     * Entries from every frame of one parseResponse call build up here. The caller gets this same
     * object back, so a later parseResponse or resetterminalData call empties the map the caller
     * still holds.
     */
    private Map<String, String> parseResponseMap = new HashMap<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandResponseParser.class);

    public Map<String, String> parseResponse(byte[] commandresponse) {
        this.parseResponseMap.clear();
        boolean allowParsing = true;
        int length = 0;
        int dataprocessedLength = 0;
        String lastPcb = "";
        ByteArrayOutputStream finalresp = new ByteArrayOutputStream();
        // Under 3 bytes there is no frame header, so an empty map comes back; replies of 3 to 6
        // bytes are read as a bare status reply.
        if (commandresponse.length < 3) {
            return this.parseResponseMap;
        }
        else if (commandresponse.length <= 6) {
            byte[] responseStatus = new byte[2];
            // The status is the two bytes just before the final byte, so a 6-byte reply uses
            // indices 3 and 4. "9000" is filed as RESPONSETAG and any other code as ERRORCODE.
            System.arraycopy(commandresponse, commandresponse.length - 3, responseStatus, 0, 2);
            String responseCode = Hex.toString(responseStatus);
            if (!(responseCode.equals("9000"))) {
                this.parseResponseMap.put("ERRORCODE", responseCode);
            }
            else {
                this.parseResponseMap.put("RESPONSETAG", responseCode);
            }
            return this.parseResponseMap;
        }

        while (allowParsing) {

            // Stops when the three header bytes of the next frame would run past the array.
            if (dataprocessedLength + 3 > commandresponse.length) {
                break;
            }
            // The last character of the control byte's binary string picks the case: 0 ends a
            // payload and 1 means more data follows in the next frame.
            String pcb = Hex.byteToBinary(commandresponse[dataprocessedLength + 1]);
            if (pcb.endsWith("0")) {
                length = Hex.hexToDecimal(Hex.toString(new byte[]{commandresponse[dataprocessedLength + 2]}));
                if (length < 0 || dataprocessedLength + 3 + length > commandresponse.length) {
                    break;
                }

                byte[] response = new byte[length];
                System.arraycopy(commandresponse, dataprocessedLength + 3, response, 0, response.length);
                try {
                    // A previous chain frame means this frame completes the chain, so the buffered
                    // data plus this frame's data is parsed as one payload.
                    if (lastPcb.endsWith("1")) {
                        finalresp.write(response);

                        byte[] finalResponse = finalresp.toByteArray();
                        this.parseResponseMap = reponseDataParser(finalResponse);
                    }
                    else {
                        this.parseResponseMap = reponseDataParser(response);
                    }
                }
                catch (IOException ex) {
                    LOGGER.error("ERROR_MSG", ex, ()-> "I/O exception");
                }
            }

            else if (pcb.endsWith("1")) {
                length = Hex.hexToDecimal(Hex.toString(new byte[]{commandresponse[dataprocessedLength + 2]}));
                if (length < 0 || dataprocessedLength + 3 + length > commandresponse.length) {
                    break;
                }
                byte[] response = new byte[length];
                System.arraycopy(commandresponse, dataprocessedLength + 3, response, 0, response.length);
                try {
                    finalresp.write(response);
                }
                catch (IOException ex) {
                    LOGGER.error("ERROR_MSG", ex, ()-> "I/O exception");
                }
            }
            lastPcb = pcb;
            // Skips the 3 header bytes, the data and one trailing byte. A frame with length 5
            // moves the offset by 9, so a 9-byte array ends after one frame.
            dataprocessedLength = dataprocessedLength + length + 4;
            if (dataprocessedLength >= commandresponse.length) {
                allowParsing = false;
            }

        }
        return this.parseResponseMap;
    }

    public Map<String, String> reponseDataParser(byte[] commandresponse) {

        int length = 0;
        byte[] response = null;
        byte[] responseValue = new byte[2];
        int start = 0;

        if (commandresponse.length < 2) {
            return this.parseResponseMap;
        }

        // A leading template byte (E0 to E7 or E9) is stored as RESPONSETEMPLATE. A length byte of
        // 130 (0x82) means the length sits in the next two bytes, and 129 (0x81) in the next one.
        if (commandresponse[start] == (byte) 0xE0 || commandresponse[start] == (byte) 0xE1 ||
                commandresponse[start] == (byte) 0xE2 || commandresponse[start] == (byte) 0xE3 ||
                commandresponse[start] == (byte) 0xE4 || commandresponse[start] == (byte) 0xE5 ||
                commandresponse[start] == (byte) 0xE6 || commandresponse[start] == (byte) 0xE7 ||
                commandresponse[start] == (byte) 0xE9) {
            this.parseResponseMap.put("RESPONSETEMPLATE", Hex.toString(new byte[]{commandresponse[start]}));
            length = Hex.hexToDecimal(Hex.toString(new byte[]{commandresponse[1]}));
            if (length == 130 && commandresponse.length > 3) {
                length = Hex.hexToDecimal(Hex.toString(new byte[]{commandresponse[2], commandresponse[3]}));
            }
            else if (length == 129 && commandresponse.length > 2) {
                length = Hex.hexToDecimal(Hex.toString(new byte[]{commandresponse[2]}));
            }
            if (length < 0 || length + 2 > commandresponse.length) {
                return this.parseResponseMap;
            }
            // The body is the length bytes that end just before the two status bytes, counted back
            // from the end; for E1 03 50 01 41 90 00 that is 50 01 41.
            response = Arrays.copyOfRange(commandresponse, commandresponse.length - (length + 2), commandresponse.length - 2);
        }
        else {
            // With no template, a 2-byte payload is only a status word. 9000 returns at once,
            // while other codes fall through, get recorded again, and the null body ends the
            // method.
            if (commandresponse.length == 2) {
                String responseCode = Hex.toString(commandresponse);
                if (responseCode.equals("9000")) {
                    this.parseResponseMap.put("RESPONSETAG", responseCode);
                    return this.parseResponseMap;
                }
                else {
                    this.parseResponseMap.put("ERRORCODE", responseCode);
                }
            }
            else {
                response = Arrays.copyOfRange(commandresponse, 0, commandresponse.length - 2);
            }

        }
        System.arraycopy(commandresponse, commandresponse.length - 2, responseValue, 0, 2);
        String responseCode = Hex.toString(responseValue);
        if (!(responseCode.equals("9000"))) {
            this.parseResponseMap.put("ERRORCODE", responseCode);
        }
        else {
            this.parseResponseMap.put("RESPONSETAG", responseCode);
        }
        if (response == null) {
            return this.parseResponseMap;
        }
        EmvTagParser tagParser = null;
        tagParser = new EmvTagParser();
        // The tag parser adds to and returns the same map, so template and status entries stay
        // beside the parsed tags.
        this.parseResponseMap = tagParser.emvTagParser(response, this.parseResponseMap);
        return this.parseResponseMap;
    }

    public void resetterminalData() {
        this.parseResponseMap.clear();
    }

}
