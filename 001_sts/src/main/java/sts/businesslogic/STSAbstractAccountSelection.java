package sts.businesslogic;

import sts.applicationlogic.STSAccountSelectionException;
import sts.applicationlogic.STSCardHolderAccountSelection;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSPacking;

/**
 * <code>STSAbstractAccountSelection</code> is an abstract superclass of those
 * classes (from which an instance of
 * <code>STSCardHolderAccountSelection</code> will be instantiated at runtime)
 * which enable the cardholder to select the type of account ('Cheque',
 * 'Savings', etc.) against which a transaction will be performed.
 * 
 */
public abstract class STSAbstractAccountSelection implements
    STSCardHolderAccountSelection {

    /**
     * Sentinel for "nothing chosen". It matches CANCEL (-1) of the progress interface, so values
     * passed to and returned from accountTypeSelectionComplete compare directly against it.
     */
    protected int NO_SELECTION = -1;

    private STSTerminal terminal;
    /**
     * Set only by open(), which requires a parent terminal. doAccountSelection does not check this
     * flag.
     */
    private boolean open = false;
    private boolean disable = false;

    /**
     * Disables account selection if the parameter <code>disable</code> is set to true
     * 
     * @param disable
     *            boolean to disable (true) or enable (false) account selection 
     */
    public void setDisable(boolean disable) {
	this.disable = disable;
    }

    /**
     * Parent object setter
     * 
     * @param terminal
     *            STSTerminal object, the parent terminal of this business logic
     *            class
     */
    public void setParent(STSTerminal terminal) {
	this.terminal = terminal;
    }

    public void open() throws STSBusinessLogicException {
	if (terminal == null) {
	    throw new STSBusinessLogicException(
		    "Cardholder account selection requires a terminal");
	}
	open = true;
    }

    public void close() {
	open = false;
    }

    public boolean getState() {
	return open;
    }

    /**
     * Perform account selection
     * 
     * @exception STSAccountSelectionException
     *                topmost exception class for any exception that is
     *                encountered as part of cardholder account selection
     */
    public void doAccountSelection() throws STSAccountSelectionException {
	// When disabled, nothing is asked and tag 5F57 in terminal data is left as it was.
	if (disable) {
	    return;
	}
	STSBerTlv selectableAccountsTlv = (STSBerTlv) terminal
		.getTerminalData().get("DF43");
	// An absent or zero-length DF43 means there are no selectable accounts. That case returns
	// normally instead of throwing.
	if (selectableAccountsTlv == null
		|| selectableAccountsTlv.getLength() == 0) {
	    terminal.logging.log(this, 0, 1,
		    "Tag DF43 missing or empty - no account selection required");
	    return;
	}
	byte[] selectableAccounts = selectableAccountsTlv.getValue();
	int timeout = terminal.registry.getCardHolderAccountSelectionTimeout();
	// The timeout comes from the registry and is passed through unchanged to both the progress
	// handler and chooseFromList.
	int chosenAccountType = getChosenAccountTypeWithProgress(
		selectableAccounts, timeout);
	// Only a real choice is stored. A cancelled or empty selection throws, so the caller sees a
	// failure rather than a missing 5F57.
	if (chosenAccountType != NO_SELECTION) {
	    storeChosenAccountType(chosenAccountType);
	} else {
	    throw new STSAccountSelectionException("No account type chosen");
	}
    }

    private int getChosenAccountTypeWithProgress(final byte[] originalTypes,
	    final int timeout) throws STSAccountSelectionException {
	STSCardHolderAccountSelectionProgress progress = terminal
		.getCardHolderAccountSelectionProgress();
	// The handler gets a clone, so it can reorder or trim the list without altering the DF43
	// value. The original array is still passed to accountTypeSelectionComplete.
	byte[] types = progress.accountTypeSelectionStarted(
		originalTypes.clone(), timeout);
	// accountTypeSelectionComplete is called on every path, as the progress interface requires,
	// even when nothing is offered.
	if (types == null || types.length == 0) {
	    // nothing to choose from
	    return progress.accountTypeSelectionComplete(-1, originalTypes);
	}
	if (types.length == 1) {
	    // A single type is taken without prompting. Masking with 0xFF keeps type bytes of 0x80 and
	    // above positive, so they cannot collide with -1.
	    return progress.accountTypeSelectionComplete(types[0] & 0xFF,
		    originalTypes);
	}

	try {
	    int chosenAccountType = getChosenAccountType(types, timeout);
	    return progress.accountTypeSelectionComplete(chosenAccountType,
		    originalTypes);
	} catch (STSAccountSelectionException e) {
	    // the progress handler may still supply an account type
	    int chosenAccountType = progress.accountTypeSelectionComplete(-1,
		    originalTypes);
	    // The original exception is rethrown only if the handler also declines to supply a type.
	    // Otherwise the handler's value wins over the failure.
	    if (chosenAccountType == -1)
		throw new STSAccountSelectionException(e.getMessage(), e);
	    return chosenAccountType;
	}
    }

    private int getChosenAccountType(byte[] types, int timeout)
	    throws STSAccountSelectionException {
	terminal.logging.log(this, 0, 1,
		"Available account types", types);
	String language = terminal.getCardHolderDisplay().getLanguage();
	int codetable = terminal.getCardHolderDisplay().getCurrentCodeTable();

	String typeNames[] = new String[types.length];
	for (int i = 0; i < types.length; i++) {
	    typeNames[i] = terminal.registry.getLangString(language,
		    "accounttype." + STSPacking.fromPackedByte(types, i, 1));
	    terminal.logging.log(this, 0,
		    3, "  " + (i + 1) + ": "
			    + typeNames[i] + "(" + language + "."
			    + "accounttype" + "."
			    + STSPacking.fromPackedByte(types, i, 1) + ")");
	}
	int chosenIndex = chooseFromList(typeNames, language,
		codetable, timeout);
	// chooseFromList returns a 1-based index. Zero, negatives (including NO_SELECTION) and
	// anything past the end all mean no selection. For example, 2 with types {0x10,0x20} gives
	// 0x20.
	if (chosenIndex <=0 || chosenIndex > types.length) {
	    return NO_SELECTION;
	}
	return types[chosenIndex - 1] & 0xFF;
    }

    private void removeChosenAccountType() {
	terminal.logging.log(this, 0, 1,
		"No account type chosen");
	// remove account type
	terminal.getTerminalData().remove("5F57");
    }

    /**
     * Choose from a list of supplied strings.
     * 
     * @param list
     *            list to choose from
     * @param language
     *            two-character language code (ISO 3166) in which the list is presented
     * @param codetable
     *            the index of the codetable in which the language is presented
     * @param timeout
     *            the timeout (in seconds) for the selection
     * @return int containing the 1-based index of the selected item, or 0 for none selected
     * @throws STSAccountSelectionException
     *             topmost exception class for any exception that is
     *             encountered as part of cardholder account selection
     */
    protected abstract int chooseFromList(final String[] list, final String language, final int codetable, final int timeout)
    		throws STSAccountSelectionException;

    private void storeChosenAccountType(int accountType) {
	// convert account type to byte array
	byte[] accountTypeArray = new byte[1];
	// Account types are single bytes. The int came from a 0xFF-masked byte, so narrowing back
	// loses nothing.
	accountTypeArray[0] = (byte) accountType;
	terminal.logging.log(this, 0, 1,
		"Storing chosen transaction type", accountTypeArray);

	// store account type in terminal data
	try {
	    // 5F57 is stored with length 1. A TLV failure is only logged, so selection then succeeds
	    // without the value being stored.
	    STSBerTlv tlv = new STSBerTlv("5F57", 1, accountTypeArray);
	    tlv.setFormat(6);
	    terminal.getTerminalData().put("5F57", tlv);
	} catch (STSBerTlvException ex) {
	    terminal.logging.log(this, 0,
		    0,
		    "Error storing account type ('5F57'): " + ex.toString());
	}
    }

    /**
     * Supplier of own version.
     * 
     * @return version
     */
    public abstract String getVersion();
}
