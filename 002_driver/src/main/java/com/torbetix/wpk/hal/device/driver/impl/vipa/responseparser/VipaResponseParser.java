/*
 * Parses each response with a new CommandResponseParser, so every returned map belongs to its
 * caller and no later call clears it.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser;

import java.util.Map;


public class VipaResponseParser {

    public VipaResponseParser() {
    }

    public Map<String, String> parseResponse(byte[] commandResponse) {

        CommandResponseParser parser = new CommandResponseParser();
        Map<String, String> parseResponseMap = parser.parseResponse(commandResponse);
        return parseResponseMap;

    }
}
