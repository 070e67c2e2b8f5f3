/*
 * Builds a device request that asks the connected pad for keyed numeric input, sends it over the
 * shared PedConnection and turns the reply into a KeyedInputDriverResult. getNumericData first
 * gathers tag-length-value fields from the parameters. It wraps them in an E0 template and a
 * D2/04/00/01 header, adds the prologue and LRC, and passes the bytes to executeCommand. A reply
 * that holds 9000 and carries a DFA208 value counts as success. Any other reply sends an abort to
 * the device and maps the parsed ERRORCODE through ErrorCodeTags.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.ErrorCodeTags;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.KeyedInputDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.KeyedInputDriverResult;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

public class NumericDataCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(NumericDataCommand.class);

    private final PedConnection pedConnection;
    private final VipaResponseParser commandResponseParser;

    public NumericDataCommand(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
        this.commandResponseParser = new VipaResponseParser();
    }


    public KeyedInputDriverResult getNumericData(KeyedInputDriverParam keyedInputDriverParam, long timeout) {
        byte[] command = prepareGetNumericDataCommand(keyedInputDriverParam);
        return executeCommand(command, timeout);
    }

    /**
     * The prompt has a priority order: a positive language file index wins over an inline message,
     * the inline message is hex-encoded text, and when neither applies no prompt tag is sent.
     */
    private byte[] prepareGetNumericDataCommand(KeyedInputDriverParam keyedInputDriverParam) {
        StringBuilder stringBuilder = new StringBuilder();
        if (keyedInputDriverParam.getLanguageFileMessageIndex() > 0) {

            // The index becomes four hex digits followed by eight zero digits, so index 12 gives
            // "000C00000000".
            CommandPreparationUtility.addTagLengthAndValue("DFA206", String.format("%04X", keyedInputDriverParam.getLanguageFileMessageIndex()) + "00000000", stringBuilder);
        } else if (Hex.isValueCorrect(keyedInputDriverParam.getInputMessage())) {
            String inputMessage = keyedInputDriverParam.getInputMessage();
            CommandPreparationUtility.addTagLengthAndValue("DFA213", Hex.stringToHex(inputMessage), stringBuilder);
        }
        // DFA207 is added on every request, unlike the optional prompt, default and minimum-length
        // tags.
        CommandPreparationUtility.addTagLengthAndValue("DFA207",
                prepareNumberFormat(keyedInputDriverParam.getMaximumInputLength(), keyedInputDriverParam.getDigitsAfterDecimal()), stringBuilder);

        if (Hex.isValueCorrect(keyedInputDriverParam.getDefaultInputData())) {
            CommandPreparationUtility.addTagLengthAndValue("DFA208", Hex.stringToHex(keyedInputDriverParam.getDefaultInputData()), stringBuilder);
        }
        if (keyedInputDriverParam.getMinimumInputLength() > 0) {
            // Added only for a positive minimum, as two hex digits, so a minimum of 6 gives "06".
            CommandPreparationUtility.addTagLengthAndValue("DF8306", String.format("%02X", keyedInputDriverParam.getMinimumInputLength()), stringBuilder);
        }
        // The length computations alternate with the layers added (data, E0 template, header
        // fields, prologue), so each length is taken over what has been built up to that point;
        // reordering these calls changes what each length covers.
        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.addTemplate(stringBuilder, "E0");
        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.addAdditionalFields(stringBuilder, "D2", "04", "00", "01");
        CommandPreparationUtility.computeDataLength(stringBuilder);
        CommandPreparationUtility.appendPrologue(stringBuilder);

        return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(stringBuilder.toString()));
    }


    private KeyedInputDriverResult executeCommand(byte[] command, long timeout) {
        Map<String, String> parseResponseMap;
        var keyedInputDriverResult = new KeyedInputDriverResult();
        LOGGER.info("CMD_REQ", () -> "Get Numeric Data", () -> Hex.toString(command));
        // A timeout of zero or below falls back to 60000.
        byte[] response = pedConnection.sendRecieve(timeout > 0 ? timeout : 60000, command, "", true);
        // A null or empty reply is reported as a timeout, and the device is sent an abort first.
        if (response == null || response.length == 0) {
            VipaStaticCommands.abortCommand(pedConnection, 3);
            keyedInputDriverResult.setSuccessful(false);
            keyedInputDriverResult.setResponseCodeDescription("Timeout Occur");
            return keyedInputDriverResult;
        }
        LOGGER.info("CMD_RES", () -> "Get Numeric Data", () -> Hex.toString(response));
        String parseResponse = Hex.toString(response);
        parseResponseMap = commandResponseParser.parseResponse(response);
        // Both conditions are needed: the 9000 text anywhere in the hex reply and a parsed DFA208
        // value.
        if (parseResponse.contains("9000") && parseResponseMap.get("DFA208") != null) {
            String result = parseResponseMap.get("DFA208");
            // The DFA208 value arrives as hex and is decoded back to the entered text.
            result = Hex.hexToString(result);
            keyedInputDriverResult.setResponseCode("9000");
            keyedInputDriverResult.setData(result);
            keyedInputDriverResult.setSuccessful(true);
            keyedInputDriverResult.setResponseCodeDescription("Successsful Response");
            return keyedInputDriverResult;
        } else {
            VipaStaticCommands.abortCommand(pedConnection, 3);
            // If ERRORCODE matches no ErrorCodeTags code, none of the setters run and the result
            // goes back as constructed.
            String responseStatus = parseResponseMap.get("ERRORCODE");
            for (ErrorCodeTags errorCode : ErrorCodeTags.values()) {
                if (errorCode.getCode().equals(responseStatus)) {
                    keyedInputDriverResult.setResponseCodeDescription(errorCode.getValue());
                    keyedInputDriverResult.setResponseCode(errorCode.getCode());
                    keyedInputDriverResult.setSuccessful(false);
                }
            }
        }
        return keyedInputDriverResult;
    }

    /**
     * Produces two hex bytes: digits before the decimal point, then digits after it. Max length 8
     * with 2 decimals gives "06" + "02" = "0602". A max length of 0 or below keeps "00" for the
     * first byte.
     */
    private String prepareNumberFormat(int maximumInputLength, int digitsAfterDecimal) {
        String numberFormat = "00";
        if (maximumInputLength > 0) {
            numberFormat = String.format("%02X", (maximumInputLength - digitsAfterDecimal));
        }
        return numberFormat + String.format("%02X", digitsAfterDecimal);
    }
}
