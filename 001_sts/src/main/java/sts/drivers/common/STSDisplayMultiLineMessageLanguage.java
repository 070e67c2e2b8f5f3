package sts.drivers.common;

import sts.businesslogic.STSTerminal;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.common.displaymessage.DisplayMessage;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageRow;

/**
 * This derivative of the message driver sends all displayable rows of a message to the display as one multi-line text.
 * @see sts.drivers.common.STSDisplayMessageLanguageNoBannerOnly
 */
public class STSDisplayMultiLineMessageLanguage extends STSDisplayMessageLanguageNoBannerOnly {
    private static final String version = "STS Display MultiLine Message Language 1.70 27/08/2009";
    /**
     * Creates a multi-line display language
     */
    public STSDisplayMultiLineMessageLanguage() {
        super();
    }

    /**
     * Creates a multi-line display language
     * @param terminal a reference to the terminal to use for terminal-specific methods, request parameters, etc
     */
    public STSDisplayMultiLineMessageLanguage(STSTerminal terminal) {
        super(terminal);
    }

    /**
     * This method is used to actually dispatch the request just formed to the cardholder display.
     * The rows are parsed in the current language, joined and displayed together; the beeps and pauses of the
     * displayed rows and of the message are then applied.
     * @param display the cardholder display to write to
     * @param message the request to write to it
     */
    protected void displayMessageToCardholderDisplay(STSCardHolderDisplay display, DisplayMessage message) {
        // A code table of zero or below means the message names none, so the current one of this
        // language is used.
        int codeTable = message.getCodeTable();
        if (codeTable <= 0) {
            codeTable = getCurrentCodeTable();
        }
        boolean messageClearAll = message.isClearAll();
        // Slot i-1 holds the parsed text of row i; a slot stays null when the row is absent, or
        // parses to empty or null text without being forced.
        String[] rowText = new String[]{null, null, null, null};
        for (int i = 1; i < 5; i++) {
            DisplayMessageRow row = message.getRow(i);
            if (row != null) {
                String text = row.parseRow(languageRegistry, getLanguage());
                // A forced row keeps its slot even with empty text, so rows that depend on it can
                // still be shown; a forced null stays null.
                if ((text != null && text.length() > 0)
                        || row.isForced()) {
                    rowText[i - 1] = text;
                }
            }
        }
        String concatText = null;
        //Rows whose dependencies all have text are joined and sent together.
        int displayRow = 1;
        int numberOfBeeps = 0;
        long pause = 0;
        for (int i = 1; i < 5; i++) {
            DisplayMessageRow row = message.getRow(i);
            if (row != null) {
                boolean dependenciesOkay = true;
                int[] dependencies = row.getDependencies();
                if (dependencies != null) {
                    for (int j = 0; j < dependencies.length; j++) {
                        // Dependencies are 1-based row numbers; a value outside 1 to 4 throws
                        // ArrayIndexOutOfBoundsException.
                        if (rowText[dependencies[j] - 1] == null) {
                            dependenciesOkay = false;
                            break;
                        }
                    }
                }
                // A row is shown only if it has text and every row it depends on has text; an
                // empty dependency array always passes.
                if (dependenciesOkay && rowText[i - 1] != null) {
                    // Once any shown row asks for clear-all it stays set, so one such row clears
                    // the display for the whole joined text.
                    if (!messageClearAll) {
                        messageClearAll = row.isClearAll();
                    }
                    //Indent the row up to its start column
                    int col = row.getStartColumn();
                    String indent = "";
                    // Columns are 1-based: a start column of 3 gives two leading spaces, and a
                    // column of 1 or less gives none.
                    for (int j = 1; j < col; j++) {
                        indent += " ";
                    }
                    rowText[i - 1] = indent + rowText[i - 1];
                    if (concatText == null) {
                        // The joined text is placed at the first row that is shown, so rows above
                        // it that were skipped do not shift it down.
                        displayRow = i;
                        concatText = rowText[i - 1];
                    } else {
                        concatText += "\n" + rowText[i - 1];
                    }
                    numberOfBeeps += row.getNumberOfBeeps();
                    pause += row.getPause();
                }
            }
        }
        if (concatText != null) {
            // Nothing is written when no row qualifies, but the message beeps and pause below
            // still apply.
            displayText(codeTable, 1, displayRow, concatText, messageClearAll);
        }
        numberOfBeeps += message.getNumberOfBeeps();
        for (int i = 0; i < numberOfBeeps; i++) {
            display.beep();
        }
        pause += message.getPause();
        if (pause > 0) {
            try {
                // This blocks the calling thread for the summed pause of the shown rows and the
                // message.
                Thread.sleep(pause);
            } catch (InterruptedException ex) {
                //Not important
            }
        }
    }

    protected DisplayMessageImpl getMessageFromId(int messageId) {
        DisplayMessageImpl message = super.getMessageFromId(messageId);
        switch (messageId) {
            case 4:
                message.forceRow(2,true);
                break;
            case 5:
                message.forceRow(2,true);
                break;
            case 6:
                message.forceRow(2,true);
                break;
            // Message 60 drops the dependencies of row 1 and moves the pause onto row 1 only: 2000
            // on row 1, 0 on row 2.
            case 60 :
                message.setRowDependancies(1, new int[0]);
                message.setRowPause(1,2000);
                message.setRowPause(2,0);
                break;
            case 30:
                // Message 30 is drawn without clearing first unless a shown row sets clear-all.
                message.setClearAll(false);
                break;
        }
        return message;
    }
}
