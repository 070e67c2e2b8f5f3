/*
 * Walks a flat byte buffer of tag-length-value items and writes each tag, as hex, with its value,
 * as hex, into the map it is given. A tag is one, two or three bytes long, as bit patterns of its
 * first and second bytes decide. Lengths are one byte or use the 0x81/0x82 forms. For the
 * containers FF7F and 6F only the header is skipped, so their children are read as if at top
 * level. The first exception stops the walk, and the map keeps the entries found so far.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;


public class EmvTagParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmvTagParser.class);


    /**
     * Returns the map passed in after adding or overwriting entries; the values of DFAA03, DFAA02,
     * 9F06 and 50 build up instead of being replaced.
     */
    public Map<String, String> emvTagParser(byte[] finalresponse, Map<String, String> parseResponseMap) {

        byte[] tag = null;
        int length = 0;
        byte[] value = null;
        int start = 0;

        while (start < finalresponse.length) {
            try {
                // A first byte whose binary string ends in five 1s, such as 9F (10011111), starts
                // a multi-byte tag. If the next byte's string starts with 1, such as AA
                // (10101010), a third byte is taken too, so DF AA 03 gives tag DFAA03.
                if (isTwoByteTagAvailable(Hex.byteToBinary(finalresponse[start]))) {
                    if (isThreeByteTagAvailable(Hex.byteToBinary(finalresponse[start + 1]))) {
                        tag = new byte[]{finalresponse[start], finalresponse[start + 1], finalresponse[start + 2]};
                        length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 3]}));

                        // A length byte of 130 (0x82) puts the length in the next two bytes and
                        // 129 (0x81) in the next one. start then moves past the tag and all length
                        // bytes, to start + 6, + 5 or + 4.
                        if (length == 130) {
                            length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 4], finalresponse[start + 5]}));
                            start = start + 6;
                        }
                        else if (length == 129) {
                            length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 4]}));
                            start = start + 5;
                        }
                        else {
                            start = start + 4;
                        }

                        value = new byte[length];
                        // Copying past the end throws and stops the loop; otherwise start moves
                        // past the value to the next tag.
                        System.arraycopy(finalresponse, start, value, 0, length);
                        start = start + value.length;
                    }
                    else {
                        tag = new byte[]{finalresponse[start], finalresponse[start + 1]};
                        length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 2]}));
                        // For FF7F only the tag and length bytes are skipped, not the value, so
                        // the loop goes on inside the container.
                        if (Hex.toString(tag).equals("FF7F")) {
                            if (length == 130) {
                                start = start + 5;
                            }
                            else if (length == 129) {
                                start = start + 4;
                            }
                            else {
                                start = start + 3;
                            }
                            continue;
                        }
                        // The same length forms apply to a two-byte tag: 9F 06 02 A0 00 gives tag
                        // 9F06 with value A000 and moves start by 5.
                        if (length == 130) {
                            length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 3], finalresponse[start + 4]}));
                            start = start + 5;
                        }
                        else if (length == 129) {
                            length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 3]}));
                            start = start + 4;
                        }
                        else {
                            start = start + 3;
                        }

                        value = new byte[length];
                        System.arraycopy(finalresponse, start, value, 0, length);
                        start = start + value.length;
                    }
                }
                else {
                    tag = new byte[]{finalresponse[start]};
                    length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 1]}));
                    // Tag 6F is skipped the same way, and its contents are parsed as ordinary
                    // tags.
                    if (Hex.toString(tag).equals("6F")) {
                        if (length == 130) {
                            start = start + 4;
                        }
                        else if (length == 129) {
                            start = start + 3;
                        }
                        else {
                            start = start + 2;
                        }
                        continue;
                    }
                    if (length == 130) {
                        length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 2], finalresponse[start + 3]}));
                        start = start + 4;
                    }
                    else if (length == 129) {
                        length = Hex.hexToDecimal(Hex.toString(new byte[]{finalresponse[start + 2]}));
                        start = start + 3;
                    }
                    else {
                        start = start + 2;
                    }

                    value = new byte[length];
                    System.arraycopy(finalresponse, start, value, 0, length);
                    start = start + value.length;
                }

                String finaltag = Hex.toString(tag);

                // For these four tags a repeat is joined to the stored value with ";", as in
                // A000;A001. Every other tag keeps only its last value.
                if ((finaltag.equals("DFAA03") || finaltag.equals("DFAA02") || finaltag.equals("9F06") || finaltag.equals("50")) && parseResponseMap.get(finaltag) != null) {
                    parseResponseMap.put(finaltag, parseResponseMap.get(finaltag) + ";" + Hex.toString(value));
                }
                else {
                    parseResponseMap.put(finaltag, Hex.toString(value));
                }

                // Effectively final copies for the logging lambdas, because tag and value are
                // reassigned on each pass.
                byte[] finalTag = tag;
                byte[] finalValue = value;
                LOGGER.info("TLV_MSG", ()-> Hex.toString(finalTag), ()-> Hex.toString(finalValue));
            }
            catch (Exception exception) {
                LOGGER.error("ERROR_MSG", exception);
                // malformed data: stop instead of retrying the same position forever
                break;
            }
        }
        return parseResponseMap;
    }

    private boolean isTwoByteTagAvailable(String binaryValue) {

        boolean isTwoByteCheckFlag = false;

        if (binaryValue != null) {
            if (binaryValue.length() >= 8) {
                int binaryLength = binaryValue.length();
                String result = binaryValue.substring(binaryLength - 5, binaryLength);
                if (result != null) {
                    if (result.equals("11111")) {
                        isTwoByteCheckFlag = true;
                    }
                }
            }
        }
        return isTwoByteCheckFlag;
    }

    private boolean isThreeByteTagAvailable(String binaryValue) {

        boolean isThirdByteCheckFlag = false;

        if (binaryValue != null) {
            if (binaryValue.length() >= 8) {
                char chAtZeroPos = binaryValue.charAt(0);
                if (chAtZeroPos == '1') {
                    isThirdByteCheckFlag = true;
                }
            }
        }
        return isThirdByteCheckFlag;
    }
}
