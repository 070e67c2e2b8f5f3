/*
 * Builds numbered cardholder-display messages and shows them, resolving each row's prompt keys
 * through the language registry in the current display language. displayMessage first makes sure a
 * display language is set in the terminal data, and ids 1, 2 and 4 force it back to the local one.
 * It then builds a DisplayMessageImpl in getMessageFromId, hands it to the registered listeners,
 * and draws up to four rows on the cardholder display with their code tables, row dependencies,
 * beeps and pauses. Messages that show an account, amount, application name or language read slot
 * 0 of the parameter vectors, so setParameter must fill that slot before displayMessage.
 * setTerminal must run first, because it creates those vectors and supplies the terminal and both
 * registries.
 */
package sts.drivers.common;

import java.util.Hashtable;
import java.util.Vector;

import sts.businesslogic.STSTerminal;
import sts.businesslogic.TransactionTerminal;
import sts.common.BeepRegistry;
import sts.common.LanguageRegistry;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSSmartNSConstants;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.common.displaymessage.DisplayMessage;
import sts.drivers.common.displaymessage.DisplayMessageElement_prompt;
import sts.drivers.common.displaymessage.DisplayMessageElement_text;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListener;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.drivers.common.displaymessage.DisplayMessageRow;
import sts.drivers.common.displaymessage.DisplayMessageSource;
import sts.logging.application.STSAppLog;

/**
 * The class responsible for finding and displaying messages.
 */

public class STSDisplayMessageLanguage
		implements STSConstants, STSSmartNSConstants, STSEMVConstants, DisplayMessageSource {

	private final static String version = "STS Display Message Language 3.60 27/08/2009";

	/**
	 * Width in characters of the default blank line and the cut-off length for application names
	 * in message 19; with 16 the default blank line is 16 spaces.
	 */
	protected int dw = 16; // display width;

	/**
	 * Text written by blankRow. It comes from the registry's "blankline" entry for the display
	 * language, or else is dw spaces.
	 */
	protected String sBlankLine;

	/**
	 * Parallel vectors where slot i holds a parameter string and the code table that goes with it,
	 * -1 meaning none was given. Both stay null until setTerminal creates them.
	 */
	Vector parameter, parameterCodeTable;

	TransactionTerminal terminal = null;

	LanguageRegistry languageRegistry = null;

	BeepRegistry beepRegistry;

	/**
	 * Receives every built message before the cardholder display draws it.
	 */
	private final DisplayMessageListenersManager displayMessageListenersManager = new DisplayMessageListenersManager();

	protected static final String DEFAULT_CODE_TABLE_INDEX_STRING = "01";

	/**
	 * Uses the terminal's single registry as both the language registry and the beep registry.
	 */
	public void setTerminal(final STSTerminal terminal) {
		setTerminal(terminal, terminal.registry, terminal.registry);
	}

	/**
	 * Stores the collaborators, picks the blank line and recreates the parameter vectors. Any
	 * parameters set before this call are lost.
	 */
	public void setTerminal(final TransactionTerminal terminal, final LanguageRegistry langRegistry, final BeepRegistry beepRegistry) {

		this.terminal = terminal;
		this.beepRegistry = beepRegistry;
		languageRegistry = langRegistry;

		// getLanguage reads this.terminal, so the terminal must be assigned above before this
		// lookup. If either reference is null, sBlankLine keeps whatever value it already had.
		if (terminal != null && languageRegistry != null) {
			sBlankLine = languageRegistry.getLangString(getLanguage(), "blankline");
		}

		if (sBlankLine == null) {
			// otherwise create a default line
			final StringBuffer sb = new StringBuffer(dw);
			// setLength fills the buffer with NUL characters, which the loop then overwrites with
			// spaces.
			sb.setLength(dw);
			for (int ix = 0; ix < sb.length(); ix++) {
				sb.setCharAt(ix, ' ');
			}
			sBlankLine = sb.toString();
		}

		parameter = new Vector(10);
		parameterCodeTable = new Vector(10);

	}

	/**
	 * Leaves terminal, registries and parameter vectors null, so setTerminal or setParent has to
	 * be called before any message is displayed.
	 */
	public STSDisplayMessageLanguage() {
	}

	public STSDisplayMessageLanguage(final STSTerminal terminal) {
		setTerminal(terminal);
	}

	public static String getVersion() {
		return version;
	}

	/**
	 * Returns the terminal-data DF31 value as a string, or "en" when the data or the tag is
	 * absent. It also returns "en" on any exception, including one thrown when terminal is still
	 * null.
	 */
	public String getLanguage() {
		try {
			final Hashtable terminalData = terminal.getTerminalData();
			if (terminalData == null)
				return "en";

			final STSBerTlv displayLanguage = (STSBerTlv) terminalData.get("DF31");

			if (displayLanguage == null) {
				return "en";
			} else {
				// Decodes the bytes with the platform default charset.
				return new String(displayLanguage.getValue());
			}

		} catch (final Exception e) {
			return "en"; // default
		}

	}

	/**
	 * Asks the language registry for the display language's code table;
	 * getDisplayCodeTableForLanguage falls back to 1 if the registry throws.
	 */
	public int getCurrentCodeTable() {
		return getDisplayCodeTableForLanguage(getLanguage());
	}

	/**
	 * Vector insertElementAt accepts an index up to the current size, so slots must be filled in
	 * order. For example, on an empty vector index 0 is inserted, and a later call with index 0
	 * replaces that value.
	 */
	public void setParameter(final int codeTable, final String parameter, final int index) {
		if (this.parameter.size() <= index) {
			this.parameter.insertElementAt(parameter, index);
		} else {
			this.parameter.setElementAt(parameter, index);
		}

		// Keeps the code-table vector the same length and index as the parameter vector.
		setParameterCodeTable(codeTable, index);
	}

	/**
	 * A code table of -1 makes the message fall back to the current language's table when it is
	 * drawn.
	 */
	public void setParameter(final String parameter, final int index) {
		setParameter(-1, parameter, index);
	}

	private void setParameterCodeTable(final int codeTable, final int index)
	{
		final Integer codeTableObject = new Integer(codeTable);
		if (parameterCodeTable.size() <= index) {
			parameterCodeTable.insertElementAt(codeTableObject, index);
		} else {
			parameterCodeTable.setElementAt(codeTableObject, index);
		}
	}

	public void addDisplayMessageListener(final DisplayMessageListener listener) {
		displayMessageListenersManager.addDisplayMessageListener(listener);
	}

	public void removeDisplayMessageListener(final DisplayMessageListener listener) {
		displayMessageListenersManager.removeDisplayMessageListener(listener);
	}

	/**
	 * The built message goes to the external listeners first and then to the cardholder display.
	 * Any row or message pauses therefore happen after the listeners have been notified.
	 */
	public void displayMessage(final int messageId, final LanguageRegistry registry, final STSCardHolderDisplay display) {

		// Makes sure DF31 exists before any language-dependent lookup reads it.
		setToLocalLanguageIfUnset();

		// These ids overwrite any chosen display language with the local one (DF32) before the
		// message is built.
		switch (messageId)
		{
		case 1:
		case 2:
		case 4:
			// revert to the local language
			resetToLocalLanguage();
			break;
		}

		DisplayMessage message = getMessageFromId(messageId);
		displayMessageToExternalDisplays(message);
		displayMessageToCardholderDisplay(display, message);

	}// end of displayMessage()

	protected void displayMessageToExternalDisplays(final DisplayMessage message) {
		displayMessageListenersManager.displayMessage(message, languageRegistry);
	}

	/**
	 * Works in two passes. The first pass resolves the text of every row, because a row's
	 * dependencies refer to the resolved text of other rows. The second pass draws each row whose
	 * dependencies all have text.
	 */
	protected void displayMessageToCardholderDisplay(final STSCardHolderDisplay display, final DisplayMessage message) {
		int codeTable = message.getCodeTable();
		// A code table of zero or less means none was set on the message, so the current
		// language's table is used.
		if (codeTable <= 0) {
			codeTable = getCurrentCodeTable();
		}
		boolean messageClearAll = message.isClearAll();
		// Indexed by row number minus 1; a null entry means that row is neither drawn nor able to
		// satisfy a dependency.
		final String[] rowText = new String[] { null, null, null, null };
		// sort out your row texts first
		DisplayMessageRow row;
		String text;
		for (int rowNumber = 1; rowNumber < 5; rowNumber++) {
			row = message.getRow(rowNumber);
			if (row != null) {
				text = row.parseRow(languageRegistry, getLanguage());

				// keep the row text if it contains any characters or the row is always forced
				if (((text != null) && (text.length() > 0)) || row.isForced()) {
					rowText[rowNumber - 1] = text;
				}

			}
		}
		// display it
		for (int rowNumber = 1; rowNumber < 5; rowNumber++) {
			row = message.getRow(rowNumber);
			if (row != null) {
				boolean dependenciesOkay = true;
				// Dependencies are 1-based row numbers. In message 8, row 2 depends on row 1, so
				// if prompt "0F" resolves to empty, row 2 is skipped as well.
				final int[] dependencies = row.getDependencies();
				if (dependencies != null) {
					for (int i = 0; i < dependencies.length; i++) {
						if (rowText[dependencies[i] - 1] == null) {
							dependenciesOkay = false;
							break;
						}
					} // next dependency
				}
				if (dependenciesOkay) {
					if (rowText[rowNumber - 1] != null) {
						// A row marked clear first gets the blank line written over it, then its
						// text.
						if (row.isClear()) {
							blankRow(rowNumber, display);
						}
						boolean rowClearAll = row.isClearAll();
						// The message-level clear-all is applied to the first row actually drawn
						// and then switched off. In message 8, row 1 clears the whole screen and
						// row 2 is drawn without wiping row 1.
						if (messageClearAll) {
							rowClearAll = true;
							messageClearAll = false; // so it does not blank all rows again
						}
						displayText(codeTable, row.getStartColumn(), rowNumber, rowText[rowNumber - 1], rowClearAll);
						// Beeps and the pause follow each drawn row before the next one starts. In
						// message 17, row 1 beeps and waits 2000 ms before row 2 appears.
						final int numberOfBeeps = row.getNumberOfBeeps();
						for (int i = 0; i < numberOfBeeps; i++) {
							display.beep();
						}
						long pause = row.getPause();
						if (pause > 0) {
							try {
								// Blocks the calling thread; an interrupt only ends the wait early
								// and is swallowed.
								Thread.sleep(pause);
							} catch (final InterruptedException e) {
							}
						}
					}
				}
			}
		}
		// Message-level beeps and pause come after all rows, and are the only output for beep-only
		// ids such as 70–79 and 401–404.
		int numberOfBeeps = message.getNumberOfBeeps();
		for (int i = 0; i < numberOfBeeps; i++) {
			display.beep();
		}
		long pause = message.getPause();
		if (pause > 0) {
			try {
				Thread.sleep(pause);
			} catch (final InterruptedException e) {
			}
		}
	}// end of displayMessageToCardholderDisplay()

	/**
	 * Maps an id to a row layout. Prompt elements hold registry keys that parseRow resolves in the
	 * display language later. Text elements hold literal text such as an account name or amount.
	 */
	protected DisplayMessageImpl getMessageFromId(final int messageId) {

		DisplayMessageImpl message = new DisplayMessageImpl();

		switch (messageId) {

		case 0:
			message.setRowClearAll(1, true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("emvelink"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			break;

		case 1:
			message.setRowClearAll(1, true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("emvelink"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("testing"));
			break;

		case 2:
			message.setRowClearAll(1, true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("emvelink"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("0B"));
			break;

		case 3:
			message.setRowClearAll(1, true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("emvelink"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("10"));
			// The beep is added only when the beep registry enables it for this prompt.
			if (beepRegistry.isBeepIfAtRemoveCardPromptSet()) {
				message.setRowBeeps(2, 1);
			}
			break;

		case 4:
			message.setRowClear(2);
			message.addElementToRow(2, new DisplayMessageElement_prompt("0B"));
			break;

		case 5:
			message.setRowClear(2);
			message.addElementToRow(2, new DisplayMessageElement_prompt("10"));
			if (beepRegistry.isBeepIfAtRemoveCardPromptSet()) {
				message.setRowBeeps(2, 1);
			}
			break;

		case 6:
			message.setRowClear(2);
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			break;

		// Adds a message-level beep when enabled, then falls through to build the same layout as
		// message 7.
		case 32:
			if (beepRegistry.isBeepBeforeAccountSelectionSet()) {
				message.setNumberOfBeeps(1);
			}
			// falls through
		case 7:
			// account name supplied in the parameter field
			message.setRowClearAll(1, true);
			// Reads slot 0, so setParameter must have filled index 0 first. A null account shows
			// prompt "0F" instead.
			String account = (String) parameter.elementAt(0);
			int accountCodeTable = ((Integer) parameterCodeTable.elementAt(0)).intValue();
			if (account == null) {
				message.addElementToRow(1, new DisplayMessageElement_prompt("0F"));
			} else {
				// The account text is drawn in the code table supplied with it; -1 resolves to the
				// current language's table.
				message.setCodeTable(accountCodeTable);
				message.addElementToRow(1, new DisplayMessageElement_prompt("1D"));
				message.addElementToRow(1, new DisplayMessageElement_text(account));
				message.addElementToRow(1, new DisplayMessageElement_prompt("1E"));
			}
			message.addElementToRow(2, new DisplayMessageElement_prompt("02"));
			break;

		case 8:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("0F"));
			if (beepRegistry.isBeepAtProcessingErrorSet()) {
				message.setRowBeeps(1, 1);
			}
			message.setRowPause(1, 1200);
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			// Row 2 is drawn only if row 1 resolved to non-empty text.
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 9:
		case 18:
			// Slot 0 holds the amount as a digit string. Id 18 uses lead prompt "18" and id 9 uses
			// "01", followed by the currency keys. With currency code 826 these are
			// "currency.826", the amount, then "currency.826.post".
			String amount = (String) parameter.elementAt(0);
			message.setClearAll(true);
			if (amount == null) {
				message.addElementToRow(1, new DisplayMessageElement_prompt("0F"));
			} else {

				// insert the decimal point according to the currency exponent
				amount = parseAmount(amount, getCurrentCurrencyExponent());

				message.addElementToRow(1,
						new DisplayMessageElement_prompt(messageId == 18 ? "18" : "01"));
				message.addElementToRow(1,
						new DisplayMessageElement_prompt("currency." + getCurrentCurrencyCodeStr()));
				message.addElementToRow(1, new DisplayMessageElement_text(amount));
				message.addElementToRow(1,
						new DisplayMessageElement_prompt("currency." + getCurrentCurrencyCodeStr() + "." + "post"));
			}
			break;

		case 10:
			message.addElementToRow(2, new DisplayMessageElement_prompt("0C"));
			message.setRowClear(2);
			if (beepRegistry.isBeepIfCardNotAcceptedSet()) {
				message.setRowBeeps(2, 1);
			}
			message.setRowPause(2, 2000);
			break;

		case 11:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("0D"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 12:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("0A"));
			if (beepRegistry.isBeepIfIncorrectPinSet()) {
				message.setRowBeeps(1, 1);
			}
			message.addElementToRow(2, new DisplayMessageElement_prompt("21"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 13:
			message.addElementToRow(2, new DisplayMessageElement_prompt("1F"));
			message.setRowClear(2);
			break;

		case 14:
			message.addElementToRow(2, new DisplayMessageElement_prompt("14"));
			message.setRowClear(2);
			break;
		case 15:
			message.addElementToRow(2, new DisplayMessageElement_prompt("14"));
			message.setRowClear(2);
			break;
		case 16:
			message.addElementToRow(2, new DisplayMessageElement_prompt("15"));
			message.setRowClear(2);
			if (beepRegistry.isBeepIfTransactionCancelledSet()) {
				message.setRowBeeps(2, 1);
			}
			message.setRowPause(2, 2000);
			break;

		case 17:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("16"));
			if (beepRegistry.isBeepIfPinLockedCallIssuerSet()) {
				message.setRowBeeps(1, 1);
			}
			message.setRowPause(1, 2000);
			message.addElementToRow(2, new DisplayMessageElement_prompt("17"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 19:
			// name of the application supplied in the parameter field
			String appName = (String) parameter.elementAt(0);
			if (appName == null) {
				message.addElementToRow(1, new DisplayMessageElement_prompt("0F"));
				message.setRowClear(1);
			} else {
				// An application name longer than dw is cut; a 20-character name with dw 16 keeps
				// its first 16 characters.
				if (appName.length() > dw) {
					appName = appName.substring(0, dw);
				}
				message.setRowClear(1);
				message.addElementToRow(1, new DisplayMessageElement_prompt("1B"));
				message.addElementToRow(1, new DisplayMessageElement_text(appName));
				message.addElementToRow(1, new DisplayMessageElement_prompt("1C"));
				// The name is drawn in the code table supplied with it in slot 0.
				message.setCodeTable(((Integer) parameterCodeTable.elementAt(0)).intValue());
			}
			break;

		case 20:
			// parameter is either a language code or "<code table index>.<language code>"
			String displayedLanguage = (String) parameter.elementAt(0);
			String languageCode;
			int codeTableIndex;
			int dot = displayedLanguage.indexOf('.');
			if (dot >= 0 && dot + 1 < displayedLanguage.length()) {
				languageCode = displayedLanguage.substring(dot + 1);
				codeTableIndex = -1;
				String codeTableIndexString = displayedLanguage.substring(0, dot);
				try {
					codeTableIndex = Integer.parseInt(codeTableIndexString);
				} catch (final NumberFormatException e) {
				}
			} else {
				codeTableIndex = -1;
				languageCode = displayedLanguage;
			}

			// A missing, unparsable or non-positive index is replaced by the registry's table for
			// that language.
			if (codeTableIndex <= 0) {
				codeTableIndex = languageRegistry.getLangCodeTableIndex(languageCode);
			}
			message.setClearAll(true);
			String langPromptL1 = languageRegistry.getLangString(languageCode, "1A");
			// If the target language has no "1A" text, row 1 shows prompt "19" in the current
			// language. Otherwise row 1 shows "1A" in the target language and its code table.
			if (langPromptL1 == null || langPromptL1.length() == 0) { // use the default line 1 if null or blank
				message.addElementToRow(1, new DisplayMessageElement_prompt("19"));
			} else {
				message.addElementToRow(1, new DisplayMessageElement_prompt("1A", languageCode));
				message.setCodeTable(codeTableIndex);
			}
			// Row 2 is always resolved in the language being offered, not the current display
			// language.
			message.addElementToRow(2, new DisplayMessageElement_prompt("02", languageCode));
			if (beepRegistry.isBeepAtLanguageSelectionSet()) {
				message.setNumberOfBeeps(1);
			}
			break;

		case 22:
			if (beepRegistry.isBeepIfApplicationSelectionTryAgainSet()) {
				message.setNumberOfBeeps(1);
			}
			message.setRowClearAll(1, true);
			// Forcing row 1 keeps it even when its prompt resolves to empty, so the clear-all on
			// that row still happens.
			message.forceRow(1, true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("13"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("02"));
			break;

		case 25:
			message.addElementToRow(2, new DisplayMessageElement_prompt("09"));
			message.setRowClear(2);
			break;

		case 26:
			message.addElementToRow(1, new DisplayMessageElement_prompt("blankline"));
			break;

		case 27:
			message.addElementToRow(2, new DisplayMessageElement_prompt("blankline"));
			break;

		case 28:
			message.addElementToRow(3, new DisplayMessageElement_prompt("blankline"));
			break;

		case 29:
			message.addElementToRow(4, new DisplayMessageElement_prompt("blankline"));
			break;

		case 30:
		case 31:
			// App Name is line 1, amount and entry prompt for line 2

			final STSBerTlv tlv = (STSBerTlv) terminal.getTerminalData().get("DF27");

			final byte[] appNameBytes = tlv.getValue();
			final String appName2 = new String(appNameBytes);

			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_text(appName2));

			// second line is built the same way as the amount message
			amount = (String) parameter.elementAt(0);
			if (amount == null) {
				message.addElementToRow(2, new DisplayMessageElement_prompt("0F"));
			} else {

				// insert the decimal point according to the currency exponent
				amount = parseAmount(amount, getCurrentCurrencyExponent());

				// messageId is 30 or 31 in this branch, so this picks prompt "01".
				message.addElementToRow(2,
						new DisplayMessageElement_prompt(messageId == 18 ? "18" : "01"));
				message.addElementToRow(2,
						new DisplayMessageElement_prompt("currency." + getCurrentCurrencyCodeStr()));
				message.addElementToRow(2, new DisplayMessageElement_text(amount));
				message.addElementToRow(2,
						new DisplayMessageElement_prompt("currency." + getCurrentCurrencyCodeStr() + "." + "post"));
			}
			break;

		case 33:
			if (beepRegistry.isBeepIfAccountSelectionTryAgainSet()) {
				message.setNumberOfBeeps(1);
			}
			message.setRowClearAll(1, true);
			message.forceRow(1, true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("13"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("02"));
			break;

		// Clears rows 2 to 4 and shows one prompt on each of them.
		case 34:
			message.setRowClear(2);
			message.addElementToRow(2, new DisplayMessageElement_prompt("26"));
			message.setRowClear(3);
			message.addElementToRow(3, new DisplayMessageElement_prompt("27"));
			message.setRowClear(4);
			message.addElementToRow(4, new DisplayMessageElement_prompt("28"));
			break;

		case 60:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("24"));
			message.setRowPause(1, 2000);
			message.addElementToRow(2, new DisplayMessageElement_prompt("25"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 70:
			message.setRowClear(2);
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			if (beepRegistry.isBeepWhenApplicationSelectedSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		// Ids like this one build no rows, so the display only beeps when the registry enables it,
		// and the listeners still receive the empty message.
		case 71:
			if (beepRegistry.isBeepWhenNoApplicationSelectedSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 72:
			if (beepRegistry.isBeepUponLanguageSelectionInvalidKeypressSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 73:
			if (beepRegistry.isBeepBeforeApplicationSelectionSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 74:
			if (beepRegistry.isBeepUponApplicationSelectionInvalidKeypressSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 75:
			if (beepRegistry.isBeepBeforePinVerificationDelaySet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 76:
			if (beepRegistry.isBeepUponAccountSelectionInvalidKeypressSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 78:
			if (beepRegistry.isBeepBeforeTransactionDebugSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 79:
			if (beepRegistry.isBeepBeforePinVerificationSet()) {
				message.setNumberOfBeeps(1);
			}
			break;

		// Unlike most messages, these ids always beep, whatever the beep registry holds.
		case 301:
			message.addElementToRow(2, new DisplayMessageElement_prompt("301"));
			message.setRowClear(2);
			message.setRowBeeps(2, 1);
			message.setRowPause(2, 2000);
			break;

		case 302:
			message.addElementToRow(2, new DisplayMessageElement_prompt("302"));
			message.setRowClear(2);
			message.setRowBeeps(2, 1);
			message.setRowPause(2, 2000);
			break;

		case 303:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("06"));
			message.setRowBeeps(1, 1);
			message.setRowPause(1, 2000);
			message.addElementToRow(2, new DisplayMessageElement_prompt("303"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 304:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("304"));
			message.setRowBeeps(1, 1);
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 305:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("305"));
			message.setRowBeeps(1, 1);
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 306:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("306"));
			message.setRowBeeps(1, 1);
			message.setRowPause(1, 2000);
			message.addElementToRow(2, new DisplayMessageElement_prompt("1F"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 307:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("307"));
			message.setRowBeeps(1, 1);
			message.addElementToRow(2, new DisplayMessageElement_prompt("308"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 308:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("309"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("0E"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 309:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("15"));
			message.setRowBeeps(1, 1);
			message.setRowPause(1, 2000);
			message.addElementToRow(2, new DisplayMessageElement_prompt("30C"));
			message.setRowDependancies(2, new int[] { 1 });
			break;

		case 310:
			message.addElementToRow(2, new DisplayMessageElement_prompt("30A"));
			message.setRowClear(2);
			break;

		case 401:
			if (beepRegistry.isBeepBeforeHostlinkPinVerificationSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 402:
			if (beepRegistry.isBeepWhenHostlinkBillCompleteSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 403:
			if (beepRegistry.isBeepIfHostlinkPaymentDeclinedSet()) {
				message.setNumberOfBeeps(1);
			}
			break;
		case 404:
			if (beepRegistry.isBeepIfHostlinkPaymentCancelledSet()) {
				message.setNumberOfBeeps(1);
			}
			break;

		// Unknown ids show prompt "0F" over "badmessageid" and then hold for 5000 ms after
		// drawing.
		default:
			message.setClearAll(true);
			message.addElementToRow(1, new DisplayMessageElement_prompt("0F"));
			message.addElementToRow(2, new DisplayMessageElement_prompt("badmessageid"));
			if (beepRegistry.isBeepIfUnknownMessageSet()) {
				message.setNumberOfBeeps(1);
			}
			message.setPause(5000L);
			break;
		}

		return message;

	}

	/**
	 * Strips leading zeros but always keeps at least three digits, then inserts a decimal point
	 * before the last currencyExponent digits. For example, "000000000005" with exponent 2 becomes
	 * "005" and then "0.05". With exponent 0 the amount is returned unchanged apart from the zero
	 * stripping.
	 */
	private String parseAmount(String amount, final int currencyExponent) {

		// strip leading zeroes first
		int leadingZeroes = 0;

		// The bound of length minus 3 keeps three digits, so "000" stays "000" and becomes "0.00"
		// with exponent 2.
		for (int ix = 0; ix < amount.length() - 3 && amount.charAt(ix) == '0'; ix++) {
			leadingZeroes++;
		}

		if (leadingZeroes != 0) {
			amount = amount.substring(leadingZeroes, amount.length());
		}

		if (currencyExponent != 0) // if the amount needs a decimal point
		{
			// Short amounts are left-padded to the exponent's length; "5" with exponent 3 becomes
			// "005" and then "0.005".
			if (amount.length() <= currencyExponent) {
				while (amount.length() < currencyExponent) {
					amount = "0" + amount;
				}
				amount = "0." + amount;
			} else {
				amount = amount.substring(0, amount.length() - currencyExponent) + "."
						+ amount.substring(amount.length() - currencyExponent);
			}
		}
		return amount;
	}

	/**
	 * Registry failures are logged and mapped to code table 1.
	 */
	protected int getDisplayCodeTableForLanguage(final String language) {
		try {
			return languageRegistry.getLangCodeTableIndex(language);
		} catch (final Exception e) {

			STSAppLog.getLogger(STSDisplayMessageLanguage.class).error("getDisplayCodeTableForLanguage", "", e);

			return 1; // default code table
		}

	}

	/**
	 * Reads the terminal-data 5F36 value as a number. It falls back to 2 when the tag is absent or
	 * on any error, such as a null terminal or null terminal data.
	 */
	protected int getCurrentCurrencyExponent() {

		try {
			final STSBerTlv supportedLangs = (STSBerTlv) terminal.getTerminalData().get("5F36");

			if (supportedLangs != null) {
				return (int) supportedLangs.getValueAsLong();
			}
		} catch (final Exception e) {
			STSAppLog.getLogger(STSDisplayMessageLanguage.class).error("getCurrentCurrencyExponent", "", e);
		}

		// return default
		return 2;
	}

	public String getCurrentCurrencyCodeStr() {
		return Integer.toString(getCurrentCurrencyCode());
	}

	/**
	 * Reads the terminal-data 5F2A value as a number. It returns 826 when the tag is absent or
	 * reading fails, and this value forms the "currency.<code>" prompt keys.
	 */
	public int getCurrentCurrencyCode() {

		try {
			final STSBerTlv supportedLangs = (STSBerTlv) terminal.getTerminalData().get("5F2A");

			if (supportedLangs != null) {
				return (int) supportedLangs.getValueAsLong();
			}
		} catch (final Exception e) {

			STSAppLog.getLogger(STSDisplayMessageLanguage.class).error("getCurrentCurrencyCode", "", e);
		}

		// return default
		return 826;
	}

	/**
	 * Passes a code table only if the registry says the display supports code tables, and a
	 * negative table is replaced by the current one. Exceptions are logged and not rethrown, so a
	 * failed row does not stop the rest of the message.
	 */
	protected void displayText(final int codeTable, final int x, final int y, final String message,
			final boolean clear) {
		try {
			if (languageRegistry.isCardHolderDisplaySupportCodeTables()) {
				if (codeTable >= 0) {
					terminal.getCardHolderDisplay().displayText(codeTable, x, y, message, clear);
				} else {
					terminal.getCardHolderDisplay().displayText(getCurrentCodeTable(), x, y, message, clear);
				}
			} else {
				terminal.getCardHolderDisplay().displayText(x, y, message, clear);
			}
		} catch (final Exception e) {
			STSAppLog.getLogger(STSDisplayMessageLanguage.class).error("displayText", "", e);
		}
	}// end of displayText()

	/**
	 * Writes the blank line from column 1 without a clear-all, in the current language's code
	 * table.
	 */
	protected void blankRow(final int row, final STSCardHolderDisplay display) {
		// just send a blank line
		displayText(getCurrentCodeTable(), 1, row, sBlankLine, false);
	}// end of blankRow()

	/**
	 * Repeats the blank-line choice from setTerminal, but leaves the registries and the parameter
	 * vectors as they were.
	 */
	public void setParent(final STSTerminal parent) {

		terminal = parent;

		// set the blankline
		if (terminal != null && languageRegistry != null) {
			sBlankLine = languageRegistry.getLangString(getLanguage(), "blankline");
		}

		if (sBlankLine == null) {
			// otherwise create a default line
			final StringBuffer sb = new StringBuffer(dw);
			sb.setLength(dw);
			for (int ix = 0; ix < sb.length(); ix++) {
				sb.setCharAt(ix, ' ');
			}
			sBlankLine = sb.toString();
		}

	}// end of setParent()

	/**
	 * Copies the local language (DF32) into DF31 only when DF31 is absent. If DF32 is also absent,
	 * nothing changes and getLanguage keeps returning "en".
	 */
	protected void setToLocalLanguageIfUnset() {

		if (terminal == null || terminal.getTerminalData() == null)
			return; // it might not be up and running yet

		try {
			if (!terminal.getTerminalData().containsKey("DF31")) {

				final STSBerTlv localLang = (STSBerTlv) terminal.getTerminalData().get("DF32");
				if (localLang != null) {
					final STSBerTlv displayLang = new STSBerTlv("DF31", localLang.getValue().length, localLang.getValue());
					displayLang.setFormat(3);
					terminal.getTerminalData().put("DF31", displayLang);
				}
			}
		} catch (final Exception e) {
			STSAppLog.getLogger(STSDisplayMessageLanguage.class).error("setToLocalLanguageIfUnset", "", e);
		}
	}

	/**
	 * Unlike setToLocalLanguageIfUnset, this replaces an existing DF31 whenever DF32 is present.
	 * Without DF32 the current display language is kept.
	 */
	protected void resetToLocalLanguage() {

		if (terminal == null || terminal.getTerminalData() == null)
			return; // it might not be up and running yet

		try {
			final STSBerTlv localLang = (STSBerTlv) terminal.getTerminalData().get("DF32");
			if (localLang != null) {
				final STSBerTlv displayLang = new STSBerTlv("DF31", localLang.getValue().length, localLang.getValue());
				displayLang.setFormat(3);
				terminal.getTerminalData().remove("DF31");
				terminal.getTerminalData().put("DF31", displayLang);
			}
		} catch (final Exception e) {
			STSAppLog.getLogger(STSDisplayMessageLanguage.class).error("resetToLocalLanguage", "", e);
		}

	}

}
