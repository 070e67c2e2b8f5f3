/*
 * Builds the byte commands for a payment terminal's transaction flow: starting a contact or
 * contactless transaction, the first and second Gen AC requests, and the contactless host continue
 * after an authorisation decision. Each method appends tag, length and value groups as hex
 * characters to a StringBuilder, where two characters make one byte, so a length is the character
 * count divided by two. Every finished body then runs through the same CommandPreparationUtility
 * chain: computeDataLength, a template, computeDataLength, addAdditionalFields with per-command
 * codes, computeDataLength, appendPrologue, then Hex.fromString and prepareCmdWithLrc. No fields
 * are kept, so the methods share no state.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.CountryCode;
import com.torbetix.wpk.hal.device.driver.configenum.EmvTags;
import com.torbetix.wpk.hal.device.driver.objects.SecondGenAcDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.TransactionStartDriverResult;
import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Has no fields; each method starts from a new StringBuilder, so one instance can build any number
 * of commands.
 */
public class VipaPaymentLogicCommands {

	/**
	 * Left-pads a currency code with zeros to four characters, for example "826" becomes "0826"
	 * and "9" becomes "0009"; a length of 0 or 4 and more passes through unchanged, and null
	 * throws NullPointerException.
	 */
	public static String changeCurrencyCode(String currencyCode) {

		switch (currencyCode.length()) {
		case 1:
			currencyCode = "000" + currencyCode;
			break;
		case 2:
			currencyCode = "00" + currencyCode;
			break;
		case 3:
			currencyCode = "0" + currencyCode;
			break;
		}
		return currencyCode;
	}

	/**
	 * Prepares start transaction command.
	 * @param emvTransactionStartParam holds startTransaction data
	 * @return start transaction command
	 */
	public byte[] prepareStartTransactionCommand(TransactionStartDriverParam emvTransactionStartParam) {
		// The tag order here is the order the values appear in the command body.
		StringBuilder message = new StringBuilder();
		// Date in 9A
		final String dateTagLength = CommandPreparationUtility.getCurrentDate();
		message.append(CommandPreparationUtility.addTagLength("9A", dateTagLength));
		// Time in 9F21
		final String cashierTagLength = CommandPreparationUtility.getCurrentTime();
		message.append(CommandPreparationUtility.addTagLength("9F21", cashierTagLength));
		// sequence counter in 9F41
		final String shiftTagLength = "0001";
		message.append(CommandPreparationUtility.addTagLength("9F41", shiftTagLength));

		// Transaction Type in 9C
		String transactionTypeTagLength ;
		// The type is turned into a string and parsed back, so a non-numeric type throws
		// NumberFormatException before any tag is written.
		String transactionValue = String.valueOf(emvTransactionStartParam.getTransactionType());
		    int transactionType = Integer.parseInt(transactionValue);
		    // Types 0, 1 and 30 are all sent as "00"; any other type is sent as its own value, a
		    // single digit padded to two, for example 9 becomes "09" and 20 stays "20".
		    if (transactionType == 0 || transactionType == 1 || transactionType == 30) {
		    	transactionTypeTagLength = "00";
		    	message.append(CommandPreparationUtility.addTagLength("9C", transactionTypeTagLength));
		    }
		    else{
		    	if(transactionValue.length() <2){
		    		int valTemp = transactionType;
		    		transactionValue = "0"+valTemp;
		    		
		    	}
		    	message.append(CommandPreparationUtility.addTagLength("9C", transactionValue));
		    }

		// Application Selection in DFA204

		if (emvTransactionStartParam.isPerformAutoAppSelection()) {
					// DFA204 is only added when automatic application selection is asked for;
					// otherwise the tag is left out entirely.
					message.append(CommandPreparationUtility.addTagLength("DFA204", "00"));
				}

		

		// Transaction Amount in 9F02

		StringBuilder numzeroForAmount = new StringBuilder();
		String amountLength = "00";
		// Pads the amount to 12 digits, for example "1500" gives 8 zeros and "000000001500", whose
		// length byte is 12 / 2 = 6; an amount longer than 12 digits makes the difference
		// negative, so no zeros are added and the value goes out as it is.
		final int diffForAmount = 12
					- String.valueOf(emvTransactionStartParam.getTotalTransactionAmount()).length();
		for (int i = 0; i < diffForAmount; i++) {
			numzeroForAmount.append("0").toString();
		}
		final String amountNumeric = numzeroForAmount + String.valueOf(emvTransactionStartParam.getTotalTransactionAmount());
		amountLength = Hex.byteToString(amountNumeric.length() / 2);

		message.append("9F02").append(amountLength).append(amountNumeric);
		// PIN Entry Timeout in DFA20E
		final String pinEntryTimeOut = "30";
		message.append(CommandPreparationUtility.addTagLength("DFA20E", pinEntryTimeOut));

		// PIN entry limit in C5
		final String pinEntrylimit = "03";
		message.append(CommandPreparationUtility.addTagLength("C5", pinEntrylimit));
		// computeDataLength is called before each wrapper is added, once per layer; a new tag must
		// be appended before the first call so it is counted inside every layer.
		CommandPreparationUtility.computeDataLength(message);
		CommandPreparationUtility.addTemplate(message, "E0");
		CommandPreparationUtility.computeDataLength(message);
		// "DE" and "D1" mark this as the start-transaction command; the same helper gets other
		// codes in the other methods.
		CommandPreparationUtility.addAdditionalFields(message, "DE", "D1", "00", "00");
		CommandPreparationUtility.computeDataLength(message);
		CommandPreparationUtility.appendPrologue(message);
		return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(message.toString()));

	}

	/**
	 * Prepare start Transaction command for contactless.
	 * @param emvTransactionStartParam holds startTransaction data
	 * @return startTransaction command for contactless
	 */
	public byte[] prepareContactLessStartTransaction(TransactionStartDriverParam emvTransactionStartParam) {
		// Unlike the contact version, the amount is parsed to a long first, so a non-numeric
		// amount throws NumberFormatException here.
		StringBuilder command = new StringBuilder();
		StringBuilder numzeroForAmount = new StringBuilder();
		String amountLength = "00";
		String message_amount = null;
		final long amount = Long.parseLong(emvTransactionStartParam.getTotalTransactionAmount());
		final int cardInactivityTimeout = Integer.parseInt(emvTransactionStartParam.getCardInactivityTimeOut());
		// The card inactivity timeout is written in hex and padded to two characters only when one
		// digit long, for example 5 becomes "05" and 30 becomes "1e"; values above 255 give three
		// characters.
		String timeOut = Integer.toHexString(cardInactivityTimeout);
		if (timeOut != null && timeOut.length() == 1) {
			timeOut = "0" + timeOut;
		}

		final int diffForAmount = 12 - String.valueOf(amount).length();
		for (int i = 0; i < diffForAmount; i++) {
			numzeroForAmount.append("0").toString();
		}

		message_amount = numzeroForAmount + String.valueOf(amount);
		amountLength = Hex.byteToString(message_amount.length() / 2);
		command.append("9F02").append(amountLength).append(message_amount);

		// Transaction Type in 9C
		String value;
		final int transactionType = Integer.parseInt(emvTransactionStartParam.getTransactionType());
		// Sale and check-card types are both sent as "0" followed by the sale value; a refund is
		// sent as its own value; any other type adds no 9C tag at all.
		if (transactionType == TransactionTagInfo.TAG_TRANSACTION_TYPE_SALE.transactionTypeValue()
				|| transactionType == TransactionTagInfo.TAG_TRANSACTION_TYPE_CHECKCARD.transactionTypeValue()) {
			command.append(CommandPreparationUtility.addTagLength(TransactionTagInfo.TAG_TRANSACTION_TYPE.tagValue(),
					new StringBuilder("0").append(TransactionTagInfo.TAG_TRANSACTION_TYPE_SALE.transactionTypeValue())
							.toString()));
		} else if (transactionType == TransactionTagInfo.TAG_TRANSACTION_TYPE_REFUND.transactionTypeValue()) {
			value = String.valueOf(transactionType);
			if (value != null && value.length() <= 1) {
				value = "0" + value;
			}
			if (value != null) {
				String ttLenth = Hex.byteToString(value.length() / 2);
				command.append(TransactionTagInfo.TAG_TRANSACTION_TYPE.tagValue()).append(ttLenth).append(value);
			}
		}

		// Date in 9A
		final String date = null;
		// date is always null, so the current date is always used; the same holds for the time
		// below.
		String date_value = date;
		if (date_value == null) {
			date_value = CommandPreparationUtility.getCurrentDate();
		}
		if (date_value != null && date_value.length() > 0) {
			amountLength = Hex.byteToString(date_value.length() / 2);

			command.append(TransactionTagInfo.TAG_TRANSACTION_DATE.tagValue()).append(amountLength).append(date_value);
		}

		// Time in 9F21
		final String cashier = null;
		String cashier_value = cashier;

		if (cashier_value == null) {
			cashier_value = CommandPreparationUtility.getCurrentTime();
		}
		if (cashier_value != null && cashier_value.length() > 0) {
			amountLength = Hex.byteToString(cashier_value.length() / 2);
			command.append(TransactionTagInfo.TAG_TRANSACTION_TIME.tagValue()).append(amountLength).append(cashier_value);
		}

		String p1Indicator = "";
		
		// The SCA contactless indicator chooses the P1 code passed to addAdditionalFields: "41"
		// when set, "01" otherwise.
		if(emvTransactionStartParam.isScaCtlsIndicator()){
			p1Indicator = "41";
		}
		else{
			p1Indicator = "01";
		}

		CommandPreparationUtility.computeDataLength(command);
		CommandPreparationUtility.addTemplate(command, "E0");
		CommandPreparationUtility.computeDataLength(command);
		// Contactless start uses "C0" and "A0" with the P1 code and the hex timeout, not the "DE"
		// codes of the contact commands.
		CommandPreparationUtility.addAdditionalFields(command, "C0", "A0", p1Indicator, timeOut);
		CommandPreparationUtility.computeDataLength(command);
		CommandPreparationUtility.appendPrologue(command);
		return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(command.toString()));
	}

	/**
	 * Prepares first generated AC request.
	 * @param emvTxnStartParam transaction start parameters
	 * @param emvTxnStartResponse transaction start result
	 * @return first generated AC request
	 */

	public byte[] prepareFirstGenAcRequest(TransactionStartDriverParam emvTxnStartParam,
			TransactionStartDriverResult emvTxnStartResponse) {
		long mainAmount = 0;

		String country = "";

		String aid = null;

		// A LinkedHashMap keeps tags in insertion order, so they reach the message in the order
		// they are put below; a second put with the same key replaces the value but keeps its
		// first place.
		final Map<String, String> newM = new LinkedHashMap<>();
		StringBuilder message = new StringBuilder();

			// With automatic selection only the application identifiers and labels are sent, and
			// newM stays empty, so the later loop adds nothing.
			if (emvTxnStartParam.isPerformAutoAppSelection()) {
		
				if(Objects.nonNull(emvTxnStartResponse.getAvailableApplications())){
					// Each available application gives a 9F06 tag with its key followed by a 50
					// tag with its label hex-encoded; with no map, the single identifier and label
					// from the response are used instead.
					emvTxnStartResponse.getAvailableApplications().forEach((key, val) -> {
					CommandPreparationUtility.addTagLengthAndValue("9F06", key, message);
					CommandPreparationUtility.addTagLengthAndValue("50", Hex.stringToHex(val),
					message);
					});
				}else {
					CommandPreparationUtility.addTagLengthAndValue("9F06", emvTxnStartResponse.getApplicationIdentifier(),
							message);
					CommandPreparationUtility.addTagLengthAndValue("50", Hex.stringToHex(emvTxnStartResponse.getApplicationLabel()),
							message);
				}
				
			} else {
			if (Hex.isValueCorrect(emvTxnStartResponse.getApplicationIdentifier())) {
				aid = emvTxnStartResponse.getApplicationIdentifier();
				newM.put(EmvTags.TAG_APPLICATION_IDENTIFIER.tagName(), aid);
			}

			if (Hex.isValueCorrect(emvTxnStartResponse.getTransactionCurrencyCode())) {

				String currencyCode = emvTxnStartResponse.getTransactionCurrencyCode();
				currencyCode = changeCurrencyCode(currencyCode);
				newM.put(EmvTags.TAG_TRANSACTION_CURRENCY_CODE.tagName(), currencyCode);

				// Currency "0392" also gets an exponent of "00"; every other currency is sent
				// without an exponent tag.
				if (currencyCode.equals("0392")) {
					newM.put(EmvTags.TAG_TRANSACTION_CURRENCY_EXPONENT.tagName(), "00");
				}

			}

			if (Hex.isValueCorrect(emvTxnStartParam.getDefaultCountry())) {
				country = emvTxnStartParam.getDefaultCountry();
				// The radix separator tag is added for any valid default country except the United
				// Kingdom value.
				if (!country.equals(CountryCode.UNITED_KINGDOM.getValue())) {
					newM.put(EmvTags.TAG_RADIX_SEPARATOR.tagName(), EmvTags.TAG_RADIX_SEPARATOR.tagValue());
				}
			}
			if (Hex.isValueCorrect(emvTxnStartResponse.getTotalTransactionAmount())) {
				mainAmount = Long.parseLong(emvTxnStartResponse.getTotalTransactionAmount());
				// The amount is zero-padded to 12 digits, for example 1500 gives "000000001500".
				final String amountNumeric = String.format("%012d", mainAmount);
				newM.put(EmvTags.TAG_AMOUNT.tagName(), amountNumeric);
			}

			// Cashback is sent only when accepted and the other amount is a positive number;
			// parsing with Integer.parseInt throws NumberFormatException for values beyond the int
			// range.
			if (emvTxnStartResponse.isCashBackOfferAccepted()
					&& emvTxnStartResponse.getAmountOtherNumeric() != null
					&& (!emvTxnStartResponse.getAmountOtherNumeric().equals(""))
					&& Integer.parseInt(emvTxnStartResponse.getAmountOtherNumeric()) > 0) {
				// A cashback transaction sets type "09", the other amount padded to 12 digits, and
				// a zero floor limit; mainAmount is reused here, which is harmless because the
				// main amount is already in the map.
				newM.put(EmvTags.TAG_TRANSACTION_TYPE.tagName(), "09");
				mainAmount = Long.parseLong(emvTxnStartResponse.getAmountOtherNumeric());
				final String amountNumeric = String.format("%012d", mainAmount);
				newM.put(EmvTags.TAG_OTHER_AMOUNT.tagName(), amountNumeric);

				newM.put(EmvTags.TAG_FLOOR_LIMIT.tagValue(), "00000000");
			}
			}
			
			newM.entrySet().forEach(e -> CommandPreparationUtility.addTagLengthAndValue(e.getKey(), e.getValue(), message));
		

		CommandPreparationUtility.computeDataLength(message);
		// append E0
		CommandPreparationUtility.addTemplate(message, "E0");
		CommandPreparationUtility.computeDataLength(message);
		CommandPreparationUtility.addAdditionalFields(message, "DE", "D2", "00", "00");

		CommandPreparationUtility.computeDataLength(message);
		CommandPreparationUtility.appendPrologue(message);
		return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(message.toString()));
	}

	/**
	 * Prepares host continue transaction command for contactless.
	 * @param secondGenDriverParam authorisation code and decision
	 * @return host continue transaction command
	 */
	public byte[] prepareCtlsHostContinueTransaction(SecondGenAcDriverParam secondGenDriverParam) {
		StringBuilder command = new StringBuilder();
		int paramAuthorisationDecision = 0;
		String authcode = "";
		authcode = secondGenDriverParam.getAuthorisationCode();
		paramAuthorisationDecision = secondGenDriverParam.getAuthorisationDecision();

		// Only decision 1 sends the code: the part before the first "|" is kept and six zeros are
		// prefixed, so "ABC123|x" becomes "000000ABC123" with a length byte of 6, followed by C0
		// with value "01". A null code with decision 1 throws NullPointerException.
		if (paramAuthorisationDecision == 1) {
			if (authcode.contains("|")) {
				final int index = authcode.indexOf('|');
				authcode = authcode.substring(0, index);
			}
			authcode = "000000" + authcode;
			String auth_code_length = Hex.byteToString(authcode.length() / 2);
			command.append("89").append(auth_code_length).append(authcode);
			command.append("C0").append("01").append("01");

		} else {
			// Any other decision sends twelve zeros and C0 with value "00".
			authcode = "000000000000";
			String auth_code_length = Hex.byteToString(authcode.length() / 2);
			command.append("89").append(auth_code_length).append(authcode);
			command.append("C0").append("01").append("00");
		}
		CommandPreparationUtility.computeDataLength(command);
		CommandPreparationUtility.addTemplate(command, "E0");
		CommandPreparationUtility.computeDataLength(command);
		// "C0" and "A1" mark the contactless host continue command.
		CommandPreparationUtility.addAdditionalFields(command, "C0", "A1", "00", "00");
		CommandPreparationUtility.computeDataLength(command);
		CommandPreparationUtility.appendPrologue(command);
		return CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(command.toString()));

	}
	/**
	 * Builds the second Gen AC request from the host's response: a decision tag, the response
	 * code, issuer script data and issuer authentication data, each added only when
	 * Hex.isValueCorrect accepts it.
	 */
	public byte[] prepareSecondGenAcRequest(SecondGenAcDriverParam secondGenDriverParam) {

		StringBuilder message = new StringBuilder();
		String issuerscriptData = null;
		String authresponseCode = null;
		String issuerAuthenticationData = null;

		if (Hex.isValueCorrect(secondGenDriverParam.getAuthorisationResponseCode())) {
			authresponseCode = secondGenDriverParam.getAuthorisationResponseCode();


			// Response codes "Z3" and "05" give the C0 value "00"; every other code gives "01".
			// The code itself is then hex-encoded before its tag is added.
			if (authresponseCode.equals("Z3") || authresponseCode.equals("05")) {
				message.append("C00100");
			} else {
				message.append("C00101");
			}
			authresponseCode = Hex.stringToHex(authresponseCode);
			CommandPreparationUtility.addTagLengthAndValue(EmvTags.AUTHORISATION_RESPONSE_CODE.tagName(), 
					authresponseCode, message); 
		}

		if (Hex.isValueCorrect(secondGenDriverParam.getIssuerScriptTemplate2())) {
			issuerscriptData = secondGenDriverParam.getIssuerScriptTemplate2();

			// The issuer script is appended as it stands, with no tag or length added here, and is
			// skipped when it holds a run of fifteen F characters.
			if (!issuerscriptData.contains("FFFFFFFFFFFFFFF")) {
				message.append(issuerscriptData);
			}
		}

		if (Hex.isValueCorrect(secondGenDriverParam.getIssuerAuthenticationData())) {
			issuerAuthenticationData = secondGenDriverParam.getIssuerAuthenticationData();

			// Issuer authentication data is skipped when it starts with "-" or holds the same run
			// of F characters.
			if (!issuerAuthenticationData.startsWith("-") && !issuerAuthenticationData.contains("FFFFFFFFFFFFFFF")) {
				CommandPreparationUtility.addTagLengthAndValue(EmvTags.ISSUER_AUTHENTICATION_DATA.tagName(), 
						issuerAuthenticationData, message);
			}
		}

		CommandPreparationUtility.computeDataLength(message);
		
		// When the string built so far exceeds 127 characters the template "E081" is used instead
		// of "E0".
		if(message.length() > 127){
			CommandPreparationUtility.addTemplate(message, "E081");
		} else {
			CommandPreparationUtility.addTemplate(message, "E0");
		}
		CommandPreparationUtility.computeDataLength(message);
		// The second Gen AC uses the same "DE" and "D2" codes as the first Gen AC request.
		CommandPreparationUtility.addAdditionalFields(message, "DE", "D2", "00", "00");

		CommandPreparationUtility.computeDataLength(message);
		CommandPreparationUtility.appendPrologue(message);
		final byte [] secondGenAcRequest = CommandPreparationUtility.prepareCmdWithLrc(Hex.fromString(message.toString()));
		return secondGenAcRequest;
	}

}
