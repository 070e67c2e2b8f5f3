package sts.businesslogic;

import sts.applicationlogic.STSAccountSelectionException;
import sts.drivers.common.STSSerialPortConstants;

/**
 * <code>STSBasicAccountSelection</code> is a basic implementation of
 * <code>STSAbstractAccountSelection</code>.
 * 
 */
public class STSBasicAccountSelection extends
	STSAbstractAccountSelection {

    // Variables ===============================================================

    /**
     * version constant
     */
    private static final String VERSION = "STS Basic Account Selection 1.10 27/08/2009";

    /**
     * Kept separately from the superclass's private copy. setParent keeps both in step.
     */
    private STSTerminal terminal;

    // STSBasicAccountSelection() ========================================
    /**
     * Constructor
     */
    public STSBasicAccountSelection() {
    }

    // getVersion() ============================================================
    /**
     * Supplier of own version.
     * 
     * @return String, containing version number and date
     */
    public String getVersion() {
	return VERSION;
    }
    
    // Interface ===============================================================		
    
    // STSAbstractAccountSelection interface ====================================
    // ------------------------------------------------------------------------
    /**
     * Parent object setter
     * 
     * @param terminal
     *            STSTerminal object, the parent terminal of this business logic
     *            class
     */
    public void setParent(STSTerminal terminal) {
    	// The superclass must receive the terminal too. Without it, open() throws and
    	// doAccountSelection has no terminal.
    	super.setParent(terminal); 
    	this.terminal = terminal;
    }

    // ------------------------------------------------------------------------
    /**
     * Choose from a list of supplied strings.
     * 
     * @param list
     *            String list to choose from
     * @param language
     *            The two-character language code (ISO 3166) in
     *            which the list is presented
     * @param codetable
     *             the index of the codetable in which the language 
     *             is presented
     * @param timeout
     *            The timeout (in seconds) for the selection
     * @return int 1-based index of item chosen, or NO_SELECTION (=-1) for no
     *         selection
     * @throws STSAccountSelectionException
     */
    protected int chooseFromList(final String[] list, final String language, final int codetable, final int timeout) throws STSAccountSelectionException {
		// Items are offered one at a time, and ENTER on an item selects it. After the last item,
		// OK restarts the list and CANCEL returns NO_SELECTION, so the loop only ends through a
		// key or an exception.
		for(;;) {
		    for(int i = 0; i < list.length; i++) {
				// display menu
			    ensureCardInserted();
		        terminal.getCardHolderDisplay().setParameter(
		        	codetable, list[i], 0);
		        terminal.getCardHolderDisplay().displayMessage(
		        	32);
		        // get response
		        if (getOKCancel())
		        	return i + 1;
		    }
		    ensureCardInserted();
		    terminal.getCardHolderDisplay().displayMessage(33);
		    // OK shows the list again, cancel ends the selection
		    if (!getOKCancel())
		    	return NO_SELECTION;
		}
    }

	private void ensureCardInserted()	throws STSAccountSelectionException {
	    if (!terminal.smartCardReader.isCardIn()) {
	    	throw new STSAccountSelectionException("Card was removed");
	    }
	}

	private boolean getOKCancel() throws STSAccountSelectionException {
		for(;;) {
			ensureCardInserted();
		    byte[] response = terminal.getCardHolderKeyPad().getKey();
		    // A key response is accepted only if it ends with the two RESP_OK bytes and is at
		    // least 3 bytes long, leaving room for the key byte at index 0.
		    if (response.length >= 3
		    		&& response[response.length - 2] == STSSerialPortConstants.RESP_OK[0]
		    		&& response[response.length - 1] == STSSerialPortConstants.RESP_OK[1]
		    		) {
		    	switch(response[0] & 0xFF) {
		    		case 13: return true; // ENTER
		    		case 27: return false; // CANCEL
		    	}
		    }
		    // Any other key, or a response without the OK status, shows message 76 and waits
		    // again. Only ENTER or CANCEL leave this loop.
		    terminal.getCardHolderDisplay().displayMessage(76);
	    }
	}
}
