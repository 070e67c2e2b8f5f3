/*
 * Builds a keyed-input request for the PIN pad, sends it over the PedConnection and turns the
 * reply into a KeyedInputDriverResult. The parameters become hex TLV fields, which are wrapped in
 * template E0 and a D2/F1 header, given a prologue and an LRC, and then sent with a wait for one
 * reply. A 9000 reply carrying DF8301 yields the typed text; any other reply, or no reply, first
 * sends an abort.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.KeyedInputMode;
import com.torbetix.wpk.common.wpkenum.ErrorCodeTags;
import com.torbetix.wpk.hal.device.driver.constants.CommandConstant;
import com.torbetix.wpk.hal.device.driver.impl.vipa.responseparser.VipaResponseParser;
import com.torbetix.wpk.hal.device.driver.objects.KeyedInputDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.KeyedInputDriverResult;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.Map;

public class AlphaNumericDataCommand {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(AlphaNumericDataCommand.class);
	
	private static final String UPPERCASE_LOWERCASE_ALPHANUMERIC_MODE = "10";
	
	private final PedConnection pedConnection;
	private final VipaResponseParser commandResponseParser;
	
	public AlphaNumericDataCommand(PedConnection pedConnection) {
		this.pedConnection = pedConnection;
		this.commandResponseParser = new VipaResponseParser();
	}
	
	/**
	 * A timeout of zero or less is replaced by 60000 when the command is sent.
	 */
	public KeyedInputDriverResult getAlphaNumericData(KeyedInputDriverParam keyedInputDriverParam, KeyedInputMode keyedInputMode, long timeout) {
		final byte[] cmd = prepareGetAlphaNumericDataCommand(keyedInputDriverParam, keyedInputMode);
		return executeCommand(cmd, timeout);
	}
	
	private byte[] prepareGetAlphaNumericDataCommand(KeyedInputDriverParam keyedInputDriverParam, KeyedInputMode keyedInputMode) {
		StringBuilder msg = new StringBuilder();

		// TO Do:
		// Have to check the input message can contains alphanumeric, any key or
		// numeric both
		// How to ask the inputMessageCharacters in driver

		if (keyedInputDriverParam.getLanguageFileMessageIndex() > 0) {
			// The language-file index is sent as four hex digits with a leading 00, so index 10
			// gives 000A; when an index is set, the input message text is ignored.
			final StringBuilder msgLengthBuilder = new StringBuilder();
			msgLengthBuilder.append("00");
			msgLengthBuilder.append(String.format("%02X", keyedInputDriverParam.getLanguageFileMessageIndex()));
			CommandPreparationUtility.addTagLengthAndValue("DFA206", msgLengthBuilder.toString(), msg);
		}else if (Hex.isValueCorrect(keyedInputDriverParam.getInputMessage())) {
			CommandPreparationUtility.addTagLengthAndValue("DFA213", Hex.stringToHex(keyedInputDriverParam.getInputMessage()), msg);
		}
		
		// Maximum length is always sent as two hex digits, so 20 becomes 14.
		CommandPreparationUtility.addTagLengthAndValue("DF8305", String.format("%02X", keyedInputDriverParam.getMaximumInputLength()), msg);

		if (Hex.isValueCorrect(keyedInputDriverParam.getDefaultInputData())) {
			CommandPreparationUtility.addTagLengthAndValue("DF8301", Hex.stringToHex(keyedInputDriverParam.getDefaultInputData()), msg);
		}

		// A minimum of zero or less leaves DF8306 out.
		if (keyedInputDriverParam.getMinimumInputLength() > 0) {
			CommandPreparationUtility.addTagLengthAndValue("DF8306", String.format("%02X", keyedInputDriverParam.getMinimumInputLength()), msg);
		}
		CommandPreparationUtility.addTagLengthAndValue("DFB005", prepareEntryMode(keyedInputMode), msg);
		// Each wrapping step is followed by computeDataLength on the whole builder, so keep this
		// order: TLV body, E0 template, D2 F1 header with P1 00 and P2 01, prologue, then LRC over
		// the bytes.
		CommandPreparationUtility.computeDataLength(msg);
		CommandPreparationUtility.addTemplate(msg, CommandConstant.TEMPLATE_EO);
		CommandPreparationUtility.computeDataLength(msg);
		CommandPreparationUtility.addAdditionalFields(msg, CommandConstant.UI_CLASSM, CommandConstant.INSF1,
				CommandConstant.P100M, CommandConstant.P201_M);
		CommandPreparationUtility.computeDataLength(msg);
		CommandPreparationUtility.appendPrologue(msg);
		return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(msg.toString()));

	}
	
	private KeyedInputDriverResult executeCommand(byte[] cmd, long timeout) {
		
		KeyedInputDriverResult keyedInputDriverResult = new KeyedInputDriverResult();
		
		LOGGER.info("CMD_REQ", () -> "Get Alphanumeric Data", () -> Hex.toString(cmd));
		final byte[] response = pedConnection.sendRecieve(timeout > 0 ? timeout : 60000, cmd, "", true);
		
		if(response != null && response.length!=0) {
			LOGGER.info("CMD_RES", () -> "Get Alphanumeric Data", () -> Hex.toString(response));
			String strResponse = Hex.toString(response);
			Map<String, String> parsedResponse = commandResponseParser.parseResponse(response);
			// Success needs 9000 anywhere in the hex text of the reply plus a DF8301 value, which
			// is hex-decoded back to the typed characters.
			if (strResponse.contains("9000") && parsedResponse.get("DF8301") != null) {
				String alphaNumeric = parsedResponse.get("DF8301");
				alphaNumeric = Hex.hexToString(alphaNumeric);					
				keyedInputDriverResult.setResponseCode("9000");						
				keyedInputDriverResult.setData(alphaNumeric);
				keyedInputDriverResult.setSuccessful(true);
				keyedInputDriverResult.setResponseCodeDescription("Successsful Response");
			} else {
				// The terminal is told to abort before the parsed ERRORCODE is mapped.
				VipaStaticCommands.abortCommand(pedConnection, 3);
				String responseValue = parsedResponse.get("ERRORCODE");
				
				// Each ErrorCodeTags entry whose code equals ERRORCODE fills in the result; with
				// no match, the code and description stay unset.
				for (ErrorCodeTags errorCode : ErrorCodeTags.values()) {
					if (errorCode.getCode().equals(responseValue)) {
						keyedInputDriverResult.setResponseCodeDescription(errorCode.getValue());
						keyedInputDriverResult.setResponseCode(errorCode.getCode());
						keyedInputDriverResult.setSuccessful(false);
					}
				}
			}
			
		}else {
			
			// A null or empty reply is reported as a timeout, again after an abort.
			VipaStaticCommands.abortCommand(pedConnection, 3);
			keyedInputDriverResult.setSuccessful(false);
			keyedInputDriverResult.setResponseCodeDescription("Timeout Occur");
		}
		
		return keyedInputDriverResult;
	}
	
	/**
	 * Both branches append the same mode, so every input mode yields 00000010.
	 */
	private String prepareEntryMode(KeyedInputMode inputMode) {

		String entryMode = "000000";

		switch (inputMode) {
		case ALPHANUMERIC:
			entryMode += UPPERCASE_LOWERCASE_ALPHANUMERIC_MODE;
			break;
		default:
			entryMode += UPPERCASE_LOWERCASE_ALPHANUMERIC_MODE;
			break;

		}
		return entryMode;
	}


}
