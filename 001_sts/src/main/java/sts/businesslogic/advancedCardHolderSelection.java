/*
 * Lets the cardholder pick one application from a candidate list by sending paged menu commands
 * through the smart card reader and reading back the chosen index. getCardholderChoice first lets
 * the progress listener supply an AID directly. Otherwise it builds a book with one entry per
 * candidate, and getPageContents splits that book into comma-separated page strings while marking
 * each entry with its page and index. The page loop sends one command per page, built by
 * createByteArray, follows the next-page prompt with wrap-around from the last page to the first,
 * and resolves a chosen index through getAIDFromBook, which leaves the chosen label in a shared
 * field for the loop to show and store. setParent must run before open, and each outcome after the
 * empty-list check is reported through the progress listener's completion call.
 */
package sts.businesslogic;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sts.common.STSAid;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSLanguageUtilities;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;

/**
 * Adds a paged menu on top of inherited helpers; the terminal reference, label lookup, ICTI check,
 * display-name storage and display event used below are not declared in this class.
 */
public class advancedCardHolderSelection extends basicCardHolderSelection implements STSConstants, STSEMVConstants, STSCardHolderSelection {

    // Version Information
    public static final String version="STS Advanced Cardholder Selection 2.10 27/08/2009";

    /**
     * Set by open and cleared by close; getState reports it.
     */
    private boolean state=false;
    private static final boolean debugMe=false;

    /**
     * Upper bound of the command data field. Fourteen of its bytes go to the fixed fields that
     * createByteArray writes before the display string: page number 1, timeout 4, language
     * preference 8 and issuer code table index 1. That leaves 255 - 14 = 241 characters for a page
     * string.
     */
    private static final int MAX_APDU_DATA_SIZE=255;
    /**
     * Label of the entry last found by getAIDFromBook, with its comma escapes kept; it is cleared
     * at the top of each page pass, so no label from an earlier lookup carries over.
     */
    private String displayAppString=null;

    /**
     * Registered with the terminal in setParent so display events raised by this component reach
     * their listeners.
     */
    private final DisplayMessageListenersManager displayListeners = new DisplayMessageListenersManager();

    //----------------------------- public methods -----------------------------

    public String getVersion() {return version;}

    /**
     * Get cardholder confirmation.
     * <P>
     * The default implementation will display the name of the provided AID and asks the cardholder to confirm it.
     *
     * @param aid           A preconstructed basic STSAID, which has not been subject to partial selection
     * @param languagePreference Array of language code string preferred by the cardholder
     * @param issuerCodeTableIndex Terminal's issuer code table index
     * @param timeout   the timeout, in milliseconds, that the cardholder is given to confirm.
     *
     * @return The confirmed application Id is an STSAid has been constructed.  null otherwise.
     *
     *
     */

    public Object getCardholderConfirmation(Object aid, byte[] languagePreference, int issuerCodeTableIndex, int timeout) {

        // Reuses the full choice flow with a single candidate, so confirmation gets the same
        // paging, key handling and progress-listener callbacks as a choice.
        Vector dummyCandidateList = new Vector();

        dummyCandidateList.addElement(aid);

        return getCardholderChoice(dummyCandidateList, languagePreference, issuerCodeTableIndex, timeout);
    }

    /**
     * Get cardholder choice from candidate list.  The default implementation uses the Card Reader Display
     * to display the application label and gets the result with the Card Reader KeyPad.
     *
     * @param candidateList List of all acceptable AIDs, sorted into the order to be displayed to the user.
     * The AID contained in each STSAID object may be completed or may be partial.
     * @param languagePreference Array of language code string preferred by the cardholder
     * @param issuerCodeTableIndex Terminal's issuer code table index
     * @param timeout An integer representing the timeout, in milliseconds, that the cardholder is given to make his choice.
     *
     * @return The selected AID.  Null if the cardholder cancels the selection.
     *
     */

    public Object getCardholderChoice(Vector candidateList, byte[] languagePreference, int issuerCodeTableIndex, int timeout) {

        Vector pageStrings = null;

        // check that there is something in the list
        try {
            // An empty list is logged and returns null without calling either progress listener
            // method.
            if (candidateList.size() < 1)
                throw new STSBusinessLogicException("Candidat List is empty");
        }
        catch (STSBusinessLogicException e) {
            terminal.logging.log(this,
                                 0,
                                 0,
                                 e.toString());
            return (null);
        }

        // Check whether ICTI is supported or not.
        boolean issuerCodeTableIndexSupported = isICTISupported(issuerCodeTableIndex);

        // An AID returned by the progress listener skips the selection pages.
        STSAid aid = (STSAid) terminal.cardHolderSelectionProgress.cardHolderSelectionStarted(candidateList,languagePreference,issuerCodeTableIndex,timeout);

        // A non-null AID from cardHolderSelectionStarted bypasses the display entirely; its label
        // is still resolved and stored, so later steps see a display name as they would after a
        // manual choice.
        if (aid != null) {
            // Store the display name.
            String name = getDisplayedApplication(aid,issuerCodeTableIndexSupported,issuerCodeTableIndex);
            storeDisplayName(name,issuerCodeTableIndex);
            return (terminal.cardHolderSelectionProgress.
                    cardHolderSelectionComplete(aid,candidateList));
        }
        else {
            // Create the Card Holder Selection Page book
            CardHolderSelectionPage[] appSelections = new CardHolderSelectionPage[candidateList.size()];


            // Builds the book in candidate order; each label is trimmed here and later gains
            // backslash escapes in getPageContents, which edits these buffers in place.
            for (int counter = 0; counter < candidateList.size(); counter++) {
                appSelections[counter] = new CardHolderSelectionPage((STSAid) candidateList.elementAt(counter));
                String label = getDisplayedApplication(appSelections[counter].getAID(), issuerCodeTableIndexSupported, issuerCodeTableIndex);
                appSelections[counter].setApplicationString(new StringBuffer(label.trim()));
            }


            // Page strings are limited to MAX_APDU_DATA_SIZE - 14 characters and use the
            // registry's prompts in the display's current language; a null result means some label
            // could not fit.
            pageStrings =
                    getPageContents(appSelections,
                                    terminal.registry.getCardHolderDisplayNextPagePrompt(
                                            terminal.getCardHolderDisplay().getLanguage()),
                                    terminal.registry.getCardHolderDisplayFirstPagePrompt(
                                            terminal.getCardHolderDisplay().getLanguage()),
                                    terminal.registry.getCardHolderDisplaySelectionsPerPage(),
                                    MAX_APDU_DATA_SIZE - 14);
            // When paging fails, the candidate list is emptied, so the caller sees no remaining
            // candidates alongside the null result.
            if (pageStrings == null || pageStrings.size() == 0) {
                candidateList.removeAllElements();
                storeDisplayName(null,issuerCodeTableIndex);
                return (terminal.cardHolderSelectionProgress.
                        cardHolderSelectionComplete(null, candidateList));
            }
            fireApplicationSelectionDisplayEvent(candidateList);

            int currentPage = 0;
            boolean displayMorePages = false;
            // Each pass sends one page and then either returns or sets displayMorePages to show
            // another page; only a next-page reply sets that flag.
            do {
                displayAppString=null;
                byte[] command = null;
                String returnMessage = null;
                displayMorePages = false;
                DisplayStringPage currentDisplay = (DisplayStringPage) pageStrings.elementAt(currentPage);

                //create the apdu
                command = createByteArray(currentPage,timeout,currentDisplay.getDisplayString().toString(),
                                          languagePreference,issuerCodeTableIndex,pageStrings.size() == 1);
                // send the apdu
                byte[] response = terminal.getSmartCardReader().exchangeAPDU(command,timeout);
                // null response
                if (response == null)
                    returnMessage="CardHolderSelection Error - No Response from Card Reader Display";
                // response length of one
                if ((returnMessage == null) && (response.length <= 1))
                    returnMessage="CardHolderSelection error - Only one byte in response ";
                // proceed on...
                if (returnMessage == null) {
                    // cancel key
                    if (response[0] == (byte) 0xFF && response[1] == (byte) 0xFF)
                        returnMessage="CardHolderSelection - User pressed cancel (FFFF)";
                    // timeout
                    if (response[0] == (byte) 0x8E && response[1] == (byte) 0x0A)
                        returnMessage="CardHolderSelection - Timeout (8E0A)";
                    // card not in
                    if (response[0] == (byte) 0x8E && response[1] == (byte) 0x84)
                        returnMessage="CardHolderSelection - Card not present or inserted properly (8E84)";
                    // OK response
                    if (response.length == 3) {
                        // A reply of one index byte followed by 90 00 is the only accepted
                        // selection; the index byte is compared as a signed value against the
                        // page's last entry index.
                        if (response[1] == (byte) 0x90 && response[2] == (byte) 0x00) {
                            // Indexes up to the page's last entry map to an application. For
                            // example, on a page with entries at indexes 0 to 2 and a next-page
                            // prompt, a reply of 1 selects the second entry, while 3 is the
                            // prompt.
                            if (response[0] <= currentDisplay.getIndexLastAIDOnPage()) {
                                // Looks up the entry by current page and returned index, and as a
                                // side effect fills displayAppString with that entry's label.
                                STSAid selectedAID = getAIDFromBook(appSelections, currentPage, response[0]);
                                if (selectedAID != null) {
                                    // Message 70 is shown first; message 19 follows only after the
                                    // chosen label is set as its parameter, with the issuer code
                                    // table index passed when it is supported.
                                    terminal.cardHolderDisplay.displayMessage(70);
                                    if (displayAppString != null & displayAppString.length() > 0) {
                                        if (issuerCodeTableIndexSupported)
                                            terminal.cardHolderDisplay.setParameter(issuerCodeTableIndex,displayAppString, 0);
                                        else
                                            terminal.cardHolderDisplay.setParameter(displayAppString, 0);
                                        terminal.cardHolderDisplay.displayMessage(19);
                                    }
                                    // Store the display Name
                                    storeDisplayName(displayAppString,issuerCodeTableIndex);

                                    return (terminal.cardHolderSelectionProgress.
                                            cardHolderSelectionComplete(selectedAID, candidateList));
                                }
                                else
                                    returnMessage="CardHolderSelection - 9000 OK Returned but can not find AID in book under index" + debugByteToString(response[0]);
                            }
                            // next page index
                            else if (response[0] == (byte) (currentDisplay.getIndexLastAIDOnPage() + 1) && currentDisplay.hasNextPageString()) {
                                // Moving past the last page returns to page 0; the last page ends
                                // with the first-page prompt, so this matches what the cardholder
                                // was shown.
                                currentPage++;
                                //return to first page
                                if (currentPage >= pageStrings.size())
                                    currentPage = 0;
                                // set the flag
                                displayMorePages=true;
                            }
                            // invalid index number
                            else
                                returnMessage="CardHolderSelection - Invalid index number, no selection at index " + response[0] + " on page " +currentPage;
                        }
                        // invalid data length
                        else
                            returnMessage="CardHolderSelection - Invalid data length[" + (response.length - 2) + "] in 9000 response";
                    }
                }
                // not displaying more pages flag
                if (displayMorePages == false) {
                    // if no return message then unknown response code
                    if (returnMessage == null)
                        returnMessage="CardHolderSelection - Unknown response code " + debugByteToString(response[0]) + " " + debugByteToString(response[1]);
                    // Every reply other than a selection or a next-page request ends here: cancel,
                    // timeout, card absent, no reply, a short reply, a bad status, or an index
                    // with no entry. The reason is logged, message 71 is shown and a null
                    // completion is reported.
                    terminal.logging.log(this,0, 3,returnMessage);
                    terminal.cardHolderDisplay.displayMessage(71);
                    candidateList.removeAllElements();
                    storeDisplayName(null,issuerCodeTableIndex);
                    return (terminal.cardHolderSelectionProgress.
                            cardHolderSelectionComplete(null, candidateList));
                }
            } while (displayMorePages);
        }
        storeDisplayName(null,issuerCodeTableIndex);
        return null;
    }

    /**
     * The cast throws ClassCastException unless the terminal is an STSEMVTerminal.
     */
    public void setParent(STSTerminal terminal) {
        this.terminal = (STSEMVTerminal) terminal;
        terminal.addDisplayMessageSource(displayListeners);
    }

    /**
     * setParent must come first; otherwise open throws and the state stays false.
     */
    public void open() throws STSBusinessLogicException {
        if(terminal==null) throw new STSBusinessLogicException("parent has not been set");
        else state=true;
    }

    public void close() {
        state=false;
    }

    public boolean getState() {return state;}

    /**
     * Returns the page strings, or null when an entry cannot fit, and writes each entry's page and
     * index back into the book for getAIDFromBook to read. Entries are joined by commas, so commas
     * inside prompts and labels are escaped first.
     */
    private Vector getPageContents(CardHolderSelectionPage[] selection,String nextPageString,String firstPageString,int maxSelectionsPerPage,int maxStringSize) {
        int sizeOfPage = 0;
        int appsOnPage = 0;
        int totalAIDDataSize = 0;
        Vector pageContents = new Vector();

        DisplayStringPage pageString = new DisplayStringPage();
        // escape the commas that separate the entries of the display string

        StringBuffer tempNextPageString = new StringBuffer(nextPageString);
        // Inserting the backslash shifts the comma one place right, and the extra increment steps
        // over it; for example, A,B becomes A\,B and that comma is not visited again.
        for(int count = 0; count < tempNextPageString.length();
            count++) {
            if(tempNextPageString.charAt(count) == ',') {
                tempNextPageString.insert(count,'\\');
                count++;
            }
        }
        nextPageString = tempNextPageString.toString();

        StringBuffer tempFirstPageString = new StringBuffer(firstPageString);
        for(int count= 0; count < tempFirstPageString.length();
            count++) {
            if(tempFirstPageString.charAt(count) == ',') {
                tempFirstPageString.insert(count,'\\');
                count++;
            }
        }
        firstPageString = tempFirstPageString.toString();

        // Escapes each label in place and rejects the whole book if any single label is longer
        // than maxStringSize.
        for (int count = 0; count < selection.length; count++) {
            for(int counter = 0; counter < selection[count].getApplicationString().length(); counter++) {
                if(selection[count].getApplicationString().charAt(counter) == ',') {
                    selection[count].getApplicationString().insert(counter,'\\');
                    counter++;
                }
            }

            // apdu data length overflow
            if (selection[count].getApplicationString().length() > maxStringSize) {
                terminal.logging.log(this,
                                     0,
                                     0,
                                     "Error - Application choice" + selection[count].getApplicationString().toString() + " exceeds maximum APDU DATA LENGTH");
                return (null);
            }
            // The total counts label characters only, not the commas that join them.
            totalAIDDataSize += selection[count].getApplicationString().length();
        }
        // Everything goes on one page when the entry count and total length allow it. That page
        // carries no prompt, and its indexLastAIDOnPage is set to appsOnPage, the entry count.
        if (selection.length <= maxSelectionsPerPage && totalAIDDataSize <= maxStringSize) {
            for (int count = 0; count < selection.length; count++) {
                if (appsOnPage != 0)
                    pageString.getDisplayString().append(',');
                pageString.getDisplayString().append(selection[count].getApplicationString().toString());
                selection[count].setPageNumber(0);
                selection[count].setIndexNumber(appsOnPage);
                appsOnPage++;
            }
            pageString.setHasNextPageString(false);
            pageString.setIndexLastAIDOnPage(appsOnPage);
            pageContents.addElement(pageString);
        } else {
            // Otherwise pages are filled in order. Each page holds at most maxSelectionsPerPage -
            // 1 entries and keeps room for a comma plus the next-page prompt.
            for (int count = 0; count < selection.length; count++) {
                // leave room for the "," and the next page string
                if (appsOnPage < (maxSelectionsPerPage - 1) && (selection[count].getApplicationString().length() + sizeOfPage + nextPageString.length() + 1) <= maxStringSize) {
                    if (appsOnPage != 0)
                        pageString.getDisplayString().append(',');
                    pageString.getDisplayString().append(selection[count].getApplicationString().toString());
                    // The page number is the count of pages already closed, so entries go on the
                    // page currently being filled.
                    selection[count].setPageNumber(pageContents.size());
                    selection[count].setIndexNumber(appsOnPage);
                    appsOnPage++;
                    sizeOfPage = pageString.getDisplayString().length();
                    // the last selection in the list
                    if (count == (selection.length - 1) && pageContents.size() > 0) {
                        pageString.getDisplayString().append(',');
                        pageString.getDisplayString().append(firstPageString);
                        pageString.setHasNextPageString(true);
                        pageString.setIndexLastAIDOnPage(appsOnPage - 1);
                        pageContents.addElement(pageString);
                    }
                } else {
                    // first string in a page is too big
                    if (count == 0 || appsOnPage == 0) {
                        terminal.logging.log(this,
                                             0,
                                             0,
                                             "ERROR - AID String " + selection[count].getApplicationString() + " too big to fit in APDU data !");
                        return (null);
                    }
                    // Closes the full page with the next-page prompt at index appsOnPage, one past
                    // its last entry, and then starts a new page.
                    pageString.getDisplayString().append(',');
                    pageString.getDisplayString().append(nextPageString);
                    pageString.setHasNextPageString(true);
                    pageString.setIndexLastAIDOnPage(appsOnPage - 1);
                    pageContents.addElement(pageString);
                    pageString = new DisplayStringPage();
                    sizeOfPage = 0;
                    appsOnPage = 0;
                    // Retries the same entry on the new page. Example with maxSelectionsPerPage 4
                    // and five short labels: page 0 holds entries 0 to 2 with the prompt at index
                    // 3, and page 1 holds entries 3 and 4 at indexes 0 and 1 with the first-page
                    // prompt at index 2.
                    count--;
                }
            }
        }
        return (pageContents);
    }

    /**
     * Searches the book in order for the entry with the given page and index, and on a match sets
     * displayAppString to its trimmed label. Returns null for a null book or when nothing matches.
     */
    private STSAid getAIDFromBook(CardHolderSelectionPage[] pages, int pageNumber,int indexNumber) {
        if (pages == null) return null;

        for (int count = 0; count < pages.length; count++) {
            if (pages[count].getPageNumber() == pageNumber && pages[count].getIndexNumber() == indexNumber) {
                displayAppString = pages[count].getApplicationString().toString().trim();
                return pages[count].getAID();
            }
        }
        return (null);
    }

    /**
     * Prints each book entry's page, index and label to standard output.
     */
    private void displayBook(CardHolderSelectionPage[] pages) {
        if (pages == null || pages.length == 0) {
            System.out.println("Book is empty!");
            return;
        }
        for (int count = 0; count < pages.length; count++)
            System.out.println("Page:[" + pages[count].getPageNumber() + "] Index:[" + pages[count].getIndexNumber() + "] String:[" + pages[count].getApplicationString().toString() + "]");
    }

    /**
     * Prints each page's last entry index, prompt flag and string to standard output.
     */
    private void displayDisplayStringPages(Vector displayPages) {
        if (displayPages == null || displayPages.size() == 0) {
            System.out.println("Display String pages are empty!");
            return;
        }
        for (int count = 0; count < displayPages.size(); count++)
            System.out.println("Page:[" +
                               count +
                               "] Index of last AID on page [" +
                               ((DisplayStringPage) displayPages.elementAt(count)).getIndexLastAIDOnPage() +
                               "] Has next page:[" +
                               (((DisplayStringPage) displayPages.elementAt(count)).hasNextPageString()? "yes]":"no]") +
                               " String:[" +
                               ((DisplayStringPage) displayPages.elementAt(count)).getDisplayString().toString() +
                               "]");
    }



    /**
     * Prints each byte as unsigned hex, adding the character for values from 0x20 to 0x7f.
     */
    private void debugBytes(String message, byte[] bytes){
        if (bytes == null) {
            System.out.println( message + "- bytes is NULL");
        } else {
            System.out.print( message + " bytes (" + bytes.length + ") :");
            for (int counter = 0; counter < bytes.length; counter++) {
                int iByte = 0;
                // Bytes are signed, so a value with the high bit set is raised by 256 to its
                // unsigned value.
                if ((bytes[counter] & 0x80) == 0x80) {
                    iByte = (int) bytes[counter];
                    iByte += 256;
                } else
                    iByte = (int) bytes[counter];

                if (iByte >= 0x20 && iByte <= 0x7f) // printable
                    System.out.print("0x" + Integer.toHexString(iByte) + "[" + (char) iByte + "] ");
                else
                    System.out.print("0x" + Integer.toHexString(iByte) + "[] ");
            }
            System.out.println();
        }
    }

    /**
     * Formats a byte as unsigned hex; for example, (byte) 0x8E is -114, which plus 256 gives 142
     * and prints as 0x8e.
     */
    private String debugByteToString(byte b){
        int iByte=0;
        if ((b & 0x80) == 0x80) {
            iByte = (int) b;
            iByte += 256;
        }
        else
            iByte = (int) b;
        return new String("0x" + Integer.toHexString(iByte));
    }

    /**
     * Builds the command as header bytes 0xFF 0x0D 0x00, then a fourth byte of 0x00 for a single
     * page or 0x01 otherwise, a length byte, page number, timeout, language preference, issuer
     * code table index, display string and a trailing 0x00.
     */
    private byte[] createByteArray(int pageNumber, int timeout, String displayString, byte[] languagePreference, int issuerCodeTableIndex, boolean isOnePage) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        buffer.write((byte) 0xff);
        // command data
        buffer.write((byte) 0x0d);
        buffer.write((byte) 0x00);
        if(isOnePage)
            buffer.write((byte) 0x00);
        else
            buffer.write((byte) 0x01);
        // command data length
        byte[] displayStringBytes = STSLanguageUtilities.getBytes(displayString, issuerCodeTableIndex);
        // The length counts the 14 fixed bytes plus the encoded display string; write keeps only
        // the low 8 bits, so the length is exact only while the string encodes to at most 241
        // bytes.
        buffer.write(displayStringBytes.length + 14);
        // page number
        buffer.write((byte) pageNumber);
        // timeout
        buffer.write((byte) (timeout >> 24) & 0xff);
        // Together with the write before it, this sends the timeout big-endian; for example, 30000
        // (0x00007530) goes out as 00 00 75 30.
        buffer.write((byte) (timeout >> 16) & 0xff);
        buffer.write((byte) (timeout >> 8) & 0xff);
        buffer.write((byte) timeout & 0xff);
        // language preference
        int bytesToFill = 8;

        // The language preference bytes are copied and zero-filled up to 8; a null preference
        // gives eight zero bytes, and a 4-byte preference is followed by 4 zeros.
        if (languagePreference != null) {
            bytesToFill = 8 - languagePreference.length;
            for(int counter = 0; counter < languagePreference.length; counter++)
                buffer.write(languagePreference[counter]);
        }
        if (bytesToFill > 0) {
            for(int counter = 0; counter < bytesToFill; counter++)
                buffer.write((byte) 0x00);
        }
        // issue code table index
        buffer.write(issuerCodeTableIndex);

        // display string
        buffer.write(displayStringBytes, 0, displayStringBytes.length);

        // response data field
        buffer.write((byte) 0x00);
        byte[] command = buffer.toByteArray();
        return command;
    }



    //----------------------------- private classes -----------------------------

    private class CardHolderSelectionPage {
        private STSAid aid;
        private StringBuffer applicationString;
        /**
         * Page and index stay -1 until getPageContents places the entry; the current page is never
         * negative, so an unplaced entry never matches a lookup.
         */
        private int pageNumber = -1;
        private int indexNumber = -1;

        CardHolderSelectionPage(STSAid aid) {
            this.aid = aid;
        }

        /**
         * Leaves the AID and label null; getCardholderChoice uses only the AID constructor.
         */
        CardHolderSelectionPage() {
            System.out.println("Error - don't use this CardHolderSelectionPage constructor");
        }

        protected void setAID(STSAid aid) { this.aid = aid; }
        protected void setApplicationString(StringBuffer applicationString) { this.applicationString = applicationString; }
        protected void setPageNumber(int pageNumber) {this.pageNumber = pageNumber; }
        protected void setIndexNumber(int indexNumber) {this.indexNumber = indexNumber; }

        protected STSAid           getAID(){ return this.aid; }
        protected StringBuffer     getApplicationString(){ return this.applicationString; }
        protected int              getPageNumber(){ return this.pageNumber; }
        protected int              getIndexNumber(){ return this.indexNumber; }
    }

    private class DisplayStringPage {
        private StringBuffer displayString = new StringBuffer();
        /**
         * Set by getPageContents; on a page that ends with a prompt, the prompt sits at this index
         * plus one.
         */
        private int indexLastAIDOnPage = -1;
        /**
         * True when the page ends with a prompt entry; getCardholderChoice requires it before
         * treating the index after the last entry as a page turn.
         */
        private boolean hasNextPageString = false;

        protected void setDisplayString(StringBuffer displayString) { this.displayString = displayString; }
        protected void setIndexLastAIDOnPage(int index) { this.indexLastAIDOnPage = index; }
        protected void setHasNextPageString(boolean hasNextPage) { this.hasNextPageString = hasNextPage; }

        protected StringBuffer             getDisplayString(){ return this.displayString; }
        protected int                      getIndexLastAIDOnPage(){ return this.indexLastAIDOnPage; }
        protected boolean                  hasNextPageString(){ return this.hasNextPageString; }
    }

    /**
     * Returns this component's own listener manager, the one registered with the terminal in
     * setParent.
     */
    protected DisplayMessageListenersManager getDisplayListenersManager() {
        return displayListeners;
    }
}
