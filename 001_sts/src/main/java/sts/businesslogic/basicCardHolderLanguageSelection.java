package sts.businesslogic;

import java.util.Vector;

import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.Versioned;
import sts.drivers.common.displaymessage.DisplayMessageElement_text;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.drivers.common.displaymessage.DisplayMessageMenuImpl;

/**
 * Presents the card's languages one at a time on the display, and the cardholder accepts one with
 * Enter or skips it with Cancel.
 */
public class basicCardHolderLanguageSelection implements STSConstants, STSEMVConstants, STSCardHolderLanguageSelection, Versioned {


    public static final String VERSION="STS Basic Cardholder Language Selection 1.20 27/08/2009";

    private boolean state=false;
    protected STSEMVTerminal terminal = null;

    private final DisplayMessageListenersManager displayListeners = new DisplayMessageListenersManager();

    //----------------------------- public methods -----------------------------

    public String getVersion() {return VERSION;}

    public void setParent(STSTerminal terminal) {
        this.terminal = (STSEMVTerminal) terminal;
        terminal.addDisplayMessageSource(displayListeners);
    }

    public void open() throws STSBusinessLogicException {
        if(terminal==null) throw new STSBusinessLogicException("parent has not been set");
        else state=true;
    }

    public void close() {
        state=false;
    }

    public boolean getState() {return state;}

    /**
     * Get cardholder choice from a list of languages.  The default implementation uses the Card Reader Display
     * to display each language and gets the result with the Card Reader KeyPad.
     *
     * @param supportedLanguages The list of languages supported on the card
     * @param languagePreference Array of language code string preferred by the cardholder
     * @param issuerCodeTableIndex Terminal's issuer code table index
     * @param timeout An integer representing the timeout, in milliseconds, that the cardholder is given to make his choice.
     *
     * @return The chosen language code.  Null if the cardholder cancels the selection.
     *
     */
    public String getCardholderLanguageChoice(Vector supportedLanguages, byte[] languagePreference, int issuerCodeTableIndex, int timeout) {
        // we need to create a local version so that we don't destroy the orginal

        // Make a copy of supportedLanguage List to be used later
        Vector originalSupportedLanguages = (Vector) supportedLanguages.clone();

        // Make a copy of supportedLanguage List to be used for edits
        // This is to make sure the two lists are independent - although they may contain the same values
        supportedLanguages = terminal.cardHolderLanguageSelectionProgress.
                                             languageSelectionStarted((Vector) originalSupportedLanguages.clone(),
                                                                      languagePreference, issuerCodeTableIndex, timeout);

        // Index of the language on screen; also used as element 0 when a single language is
        // returned directly.
        int  chosenLanguage = 0;

        // No language supported.
        if (supportedLanguages == null ||
            supportedLanguages.size() == 0) {
                return terminal.cardHolderLanguageSelectionProgress.
                                          languageSelectionComplete(null,
                                                                    originalSupportedLanguages,
                                                                    languagePreference,
                                                                    issuerCodeTableIndex);
        }
        // Only one is simpliy to return.
        else if (supportedLanguages.size() == 1) {
            // A single language is returned without asking the cardholder.
            return terminal.cardHolderLanguageSelectionProgress.
                                     languageSelectionComplete((String)supportedLanguages.elementAt(chosenLanguage),
                                                                originalSupportedLanguages,languagePreference,
                                                                issuerCodeTableIndex);
        }

        // Any exception thrown in the loop is swallowed and ends as a completion with no language.
        try {
            // cycle through the languages until one is chosen
            languages:
            while (true) {
                chosenLanguage = 0;
                nextLanguage:
                while (chosenLanguage < supportedLanguages.size()) {
                    //Display language
                    String languageCode = (String) supportedLanguages.elementAt(chosenLanguage);
                    terminal.cardHolderDisplay.setParameter(languageCode, 0);
                    terminal.cardHolderDisplay.displayMessage(20);

                    int ix = 0;
                    // Three unknown keys on one language restart the cycle from the first
                    // language. A card removed at any point ends with no language.
                    while (ix < 3) {
                        if (!terminal.smartCardReader.isCardIn()) {
                            break languages; // if card removed returns null
                        }

                        byte[] key = terminal.cardHolderKeyPad.getKey();

                        // A keypad answer must end in status 90 00, and anything else, including
                        // null, ends selection with no language. The key code is read from the
                        // first byte.
                        if (key==null || key.length<2 || key[key.length-2]!=(byte)0x90 || key[key.length-1]!=(byte)0x00) {
                            return terminal.cardHolderLanguageSelectionProgress.
                                                    languageSelectionComplete(null, originalSupportedLanguages,
                                                                              languagePreference, issuerCodeTableIndex);
                        }

                        switch (key[0]) {
                            case 0x1b:            // Cancel, show the next language
                                // Cancel past the last language leaves the inner loop and starts
                                // again from the first, so the cycle only ends by Enter, an error
                                // or card removal.
                                chosenLanguage++;
                                continue nextLanguage;
                            case 0x0d:         // Enter
                                return terminal.cardHolderLanguageSelectionProgress.
                                                         languageSelectionComplete(languageCode,
                                                                                   originalSupportedLanguages,
                                                                                   languagePreference,
                                                                                   issuerCodeTableIndex);
                            default:            // Unknown key
                                terminal.cardHolderDisplay.
                                         displayMessage(72);
                                ix++;
                                break;
                        }
                    }
                    // too many unknown keys, start again from the first language
                    break;
                }
            }
        }
        catch (Exception e) {}

        return
               terminal.cardHolderLanguageSelectionProgress.
                        languageSelectionComplete(null,
                                                  originalSupportedLanguages,
                                                  languagePreference,
                                                  issuerCodeTableIndex);
    }

    /**
     * Sends the language list as a menu to display listeners, replacing what is on screen.
     */
    protected void fireLanguageSelectionDisplayEvent(String[] languageList) {
        // pass the languages as a menu to the display message listeners

        DisplayMessageImpl message = new DisplayMessageImpl();
        DisplayMessageMenuImpl menu = new DisplayMessageMenuImpl();

        for(int i = 0; i < languageList.length;i++) {
            menu.addElement(new DisplayMessageElement_text(languageList[i]));
        }

        message.setClearAll(true);
        message.addUnorderedElementContainer(menu);

        getDisplayListenersManager().displayMessage(message,terminal.registry);
    }

    protected DisplayMessageListenersManager getDisplayListenersManager() {
        return displayListeners;
    }
}
