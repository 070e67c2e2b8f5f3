/*
 * Pulls configuration values out of a device response handled as a hex string. parserResponseData
 * keeps dropping a 10-character (5-byte) prefix and lets setResponseData extract each TLV whose
 * tag is one of the codes 80 to 90 that addTag loads. Each extracted TLV is removed from the
 * buffer. The method then returns the value of tag 80 as a decimal number, or 0 when that tag is
 * absent.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;


public class ConfigurationResponseParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationResponseParser.class);
    private StringBuilder responseData = null;
    private ArrayList<String> tagList = null;
    private Map<String, String> configMap = null;
    public static final String RESPONSE_STATUS = "RESPONSETAG";

    public ConfigurationResponseParser() {
        tagList = new ArrayList<>();
        addTag();
        configMap = new HashMap<>();
    }

    public int parserResponseData(byte[] commandresponse) {
        this.configMap.clear();
        responseData = new StringBuilder(Hex.toString(commandresponse));
        // A response of 5 bytes or fewer is never scanned, so the map stays empty and 0 is
        // returned.
        while (responseData.toString().length() > 10) {
            responseData.delete(0, 10);
            setResponseData();
        }
        if (configMap.get("80") != null) {
            return Hex.hexToDecimal(configMap.get("80"));
        }
        else {
            return 0;
        }

    }

    private void setResponseData() {

        try {
            // The status is the two bytes before the final byte: a buffer ending in 900003 stores
            // "9000".
            configMap.put(RESPONSE_STATUS, responseData.substring(responseData.length() - 6, responseData.length() - 2));

            int startIndex = 0;
            int endIndex = 2;
            int tagDataLenght = 0;
            // Scans in 2-character steps. On a hit it stores the value, deletes the whole TLV and
            // starts again from index 0. So for 800105, tag 80 gets "05": length 01 is doubled to
            // 2 hex digits.
            while (startIndex + endIndex < responseData.length()) {
                if (tagList.contains(responseData.substring(startIndex, startIndex + endIndex))) {
                    endIndex = startIndex + endIndex;
                    String tag = responseData.substring(startIndex, endIndex);
                    tagDataLenght = (Hex.hexToDecimal(responseData.substring(endIndex, (endIndex + 2)))) * 2;
                    endIndex = endIndex + 2;
                    configMap.put(tag, responseData.substring(endIndex, (endIndex + tagDataLenght)));
                    responseData.delete(startIndex, endIndex + tagDataLenght);
                    startIndex = 0;
                    endIndex = 2;
                }
                else {
                    startIndex = startIndex + 2;
                }
            }

        }
        catch (Exception ex) {
            // A length that overruns the buffer makes substring throw; the error is logged and
            // entries already stored remain.
            LOGGER.error("ERROR_MSG", ex, ()-> "Some error in setResponseData");
        }

    }

    private void addTag() {
        tagList.add("80");
        tagList.add("81");
        tagList.add("82");
        tagList.add("83");
        tagList.add("84");
        tagList.add("85");
        tagList.add("86");
        tagList.add("87");
        tagList.add("88");
        tagList.add("89");
        tagList.add("90");
    }
}
