package com.torbetix.wpk.hal.device.driver.utility;

import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.CURRENCY_PREFIX;
import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.EURO_CODE;
import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.EURO_DELIMITER;
import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.EURO_SYMBOL;
import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.POUND_DELIMITER;
import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.POUND_SYMBOL;
import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.YEN_DELIMITER;
import static com.torbetix.wpk.hal.device.driver.constants.CommandConstant.YEN_SYMBOL;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.Supplier;

public class CommandPreparationUtility {

    // Private Constructor
    private CommandPreparationUtility() {

    }

    // Logger to Log Errors
   private static final Logger LOGGER = LoggerFactory.getLogger(CommandPreparationUtility.class);

    /*
     * Prepends Command prologue (i.e 0100) to command Body
     *
     * @param body
     */
    public static void appendPrologue(StringBuilder body) {
        if ((body != null) && (body.length() > 0)) {
            try {
                // Inserting at index 0 puts the last insert first, so "00" then "01" gives the
                // prefix 0100.
                body.insert(0, "00");
                body.insert(0, "01");
            } catch (Exception e) {
                LOGGER.error("ERROR_MSG", e, new Supplier[] { () -> "Some error in command preparation appendPrologue()" });
            }

        }

    }

    /**
     * Prepends chained command prologue (i.e 0101) to command body.
     *
     * @param body
     */
    public static void appendPrologueChained(StringBuilder body) {
        if ((body != null) && (body.length() > 0)) {
            try {
                // Two inserts at index 0 give the prefix 0101. A null or empty body is left
                // unchanged.
                body.insert(0, "01");
                body.insert(0, "01");
            } catch (Exception e) {
                LOGGER.error("ERROR_MSG", e, new Supplier[] { () -> "Some error in command preparation appendPrologue()" });
            }

        }

    }

    /*
     * Computes Data length (in bytes of the hex string) and prepends it
     *
     * @param message
     */
    public static void computeDataLength(StringBuilder message) {
        if ((message != null) && (message.length() > 0)) {
            // The length is half the character count, e.g. 10 hex chars give 05. The prefix is a
            // single byte from Hex.byteToString, so it is only meaningful for bodies of up to 255
            // bytes.
            message.insert(0, Hex.byteToString(message.length() / 2));
        }

    }

    /*
     * Builds tag, length and value of data
     *
     * @param tag
     *
     * @param value
     *
     * @return string value
     */
    public static String addTagLength(String tag, String value) {
        StringBuilder message = new StringBuilder();
        // A null or empty value yields an empty string, so the tag is left out as well.
        if ((value != null) && (value.length() > 0)) {
            message.append(tag);
            // Lengths are counted in bytes, two hex characters each. Over 255 bytes the length is
            // "82" followed by Hex.intToString, from 128 to 255 it is "81" plus one byte, and up
            // to 127 it is a single byte, e.g. 300 hex chars give 150 bytes, written as 8196.
            if (value.length() / 2 > 255) {
                message.append("82");
                message.append(Hex.intToString(value.length() / 2));
            } else if (value.length() / 2 > 127) {
                message.append("81");
                message.append(Hex.byteToString(value.length() / 2));
            } else {
                message.append(Hex.byteToString(value.length() / 2));
            }
            message.append(value);
        }

        return message.toString();
    }

    /**
     * Appends tag, length and value of data to the message
     *
     * @param tag
     * @param value
     * @param message
     */
    public static void addTagLengthAndValue(String tag, String value, StringBuilder message) {
        // Same length rules as addTagLength. A null or empty value leaves message unchanged, and
        // message must not be null when a value is present.
        if ((value != null) && (value.length() > 0)) {
            message.append(tag);
            if (value.length() / 2 > 255) {
                message.append("82");
                message.append(Hex.intToString(value.length() / 2));
            } else if (value.length() / 2 > 127) {
                message.append("81");
                message.append(Hex.byteToString(value.length() / 2));
            } else {
                message.append(Hex.byteToString(value.length() / 2));
            }
            message.append(value);
        }
    }

    /**
     * Gets the current date formatted as yyMMdd
     *
     * @return currentDate
     */
    public static String getCurrentDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyMMdd");
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Gets the current Time as a formatted String
     *
     * @return currentTime
     */
    public static String getCurrentTime() {
        Date date = new Date();
        // SimpleDateFormat is not thread-safe, so a new formatter is created on each call.
        SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
        sdf.applyPattern("HHmmss");

        return sdf.format(date);
    }

    /**
     * Prepends the template and, if given, the separator to command
     *
     * @param template
     * @param seperator
     */
    public static void addTemplateWithSeperator(StringBuilder command, String template, String seperator) {
        // The separator is inserted first so that it ends up between the template and the existing
        // content.
        if (seperator != null) {
            command.insert(0, seperator);
        }
        command.insert(0, template);
    }

    /**
     * Prepends the template to command
     *
     * @param template
     */
    public static void addTemplate(StringBuilder command, String template) {
        command.insert(0, template);
    }

    /**
     * Appends the LRC byte of the command to the command
     *
     * @param cmd
     * @return command with LRC byte
     */
    public static byte[] prepareCmdWithLrc(byte[] cmd) {
        byte[] lrcInput = cmd;
        // The LRC is computed over the whole command and added as one trailing byte. The input
        // array is not changed because a new array is returned.
        byte lrcByte = Hex.calculateLrc(lrcInput);
        byte[] lrcBytea = new byte[] { lrcByte };
        return appendByteArray(cmd, lrcBytea);
    }

    /**
     * This method is used to append two byte arrays to a single array
     *
     * @param source1
     * @param source2
     * @return combined array
     */
    public static byte[] appendByteArray(byte[] source1, byte[] source2) {
        byte[] returnArray = new byte[source1.length + source2.length];
        System.arraycopy(source1, 0, returnArray, 0, source1.length);
        System.arraycopy(source2, 0, returnArray, source1.length, source2.length);
        return returnArray;
    }

    /**
     * Prepends cla, ins, p1 and p2 to command
     *
     * @param command
     */
    public static void addAdditionalFields(StringBuilder command, String cla, String ins, String p1, String p2) {
        // The fields are inserted in reverse so the result reads cla, ins, p1, p2, then the
        // original content.
        command.insert(0, p2);
        command.insert(0, p1);
        command.insert(0, ins);
        command.insert(0, cla);
    }

    /**
     * Converts the value to hex, writing the currency symbols £ and ¥ with a C2 prefix and € as E282AC
     *
     * @param value
     * @return hex string
     */
    public static String handleCurrencySymbol(String value) {
        String message = value;
        // Each symbol is first swapped for an ASCII placeholder such as |POUND| so the hex
        // conversion only sees plain text. Literal text in the input that matches a placeholder is
        // converted the same way as the symbol.
        message = message.replaceAll(POUND_SYMBOL, POUND_DELIMITER);
        message = message.replaceAll(YEN_SYMBOL, YEN_DELIMITER);
        message = message.replaceAll(EURO_SYMBOL, EURO_DELIMITER);
        String originalTextToHex = Hex.stringToHex(message).toUpperCase();
        // Replaced to the original currency symbols after Hex conversion
        return originalTextToHex.replaceAll(Hex.stringToHex(POUND_DELIMITER).toUpperCase(), CURRENCY_PREFIX + Hex.stringToHex(POUND_SYMBOL)).replaceAll(Hex.stringToHex(YEN_DELIMITER).toUpperCase(), CURRENCY_PREFIX + Hex.stringToHex(YEN_SYMBOL)).replaceAll(Hex.stringToHex(EURO_DELIMITER).toUpperCase(), EURO_CODE);
    }

}
