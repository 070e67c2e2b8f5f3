/*
 * Runs one EMV card payment on an STSEMVTerminal, from card presentation to a final result, and
 * keeps its progress in the terminal's TLV data map: DF08 holds the reference, DF09 the
 * transaction state and DF07 the result returned to the POS. open registers a card-reader listener
 * and must come before startTransaction. startTransaction loops through account selection,
 * application selection and application logic. It stops either at a final result or at a state
 * that needs outside input, which it reports by writing a prompt code into DF07; the POS then
 * calls continueTransaction or cancelTransaction with the same reference. Non-null appsel or
 * applog blocks a new start, a null applog makes continue and cancel fail, and doneWithTransaction
 * posts finished transactions to the card payment system.
 */
package sts.applicationlogic;

import sts.applicationlogic.util.TransactionDataQuery;
import sts.businesslogic.NoEMVApplicationLogicEventSource;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSMasterCardRefundHandling;
import sts.businesslogic.STSStandInProcessing;
import sts.businesslogic.STSTerminal;
import sts.businesslogic.postprocessing.PostTransactionActionCodeProcessing;
import sts.common.ImmutableByteArray;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSEvent;
import sts.common.STSEventListener;
import sts.common.STSRegistryException;
import sts.logging.STSLogging;

/**
 * Class STSEMVTransaction executes a complete transaction by orchestrating the
 * sub objects of the STSTerminal it is associated with.
 */
public class STSEMVTransaction implements STSTransaction, STSEMVConstants {
    /** Version string */
    private static final String version = "STS EMV Transaction 2.30 16/09/2009";

    /** The POS Terminal related to this Card transaction */
    public STSEMVTerminal terminal;

    /** The application selection for this transaction */
    protected STSApplicationSelection appsel;

    /**
     * The application logic for this transaction. If no application was
     * selected then there is no application logic
     */
    protected STSApplicationLogic applog;

    /** a temporary handle */
    protected STSBerTlv tlv;

    /** True when an SC transaction is open */
    private boolean state; // True if Transaction is open

    /** Copy of the DF07 transaction result taken after application logic */
    private byte transactionResult;

    /**
     * Sixteen timestamps per transaction, replaced by a zeroed array in resetTimingInfo at each
     * start. showTimingInfo reads them in pairs and treats 0 as not recorded. The field is public,
     * and this class never writes individual entries; it only reads them.
     */
    public long[] transactionTiming;
    /**
     * Set to false at the start of each transaction. If application selection then finds no AID
     * while this flag is true, the transaction ends with an exception naming status 6283 instead
     * of the usual failure message and card release.
     */
    private boolean blockedApplicationDetected = false;

    /**
     * Created fresh by each startTransaction. adjustTransactionResult runs after every application
     * logic pass, and continueTransaction records a checked signature through it, so it must exist
     * before continue is called.
     */
    private PostTransactionActionCodeProcessing postTransactionActionCodeProcessing;

    /**
     * The STSSmartCardReader listener monitors actions on the card. It is done
     * as a class in order to fulfill the requirements of the STSEventListener
     */
    public smartCardActionListener smartCardActionListenerX = new smartCardActionListener();
    /**
     * True while the cardholder should be taking the card out. Set when the card is released and
     * cleared by reader events with status 0 or 3. Declared volatile, so a write made while
     * handling a reader event on one thread is visible to the others.
     */
    protected volatile boolean removeCard;
    /**
     * Copied from the registry in open. When true, each path that ends a transaction logs the
     * timing summary through showTimingInfo.
     */
    public boolean STSTIMING = false;

    /**
     * <b>Description:</b><br>
     * Default constructor
     */
    public STSEMVTransaction() {
        super();
        // Starts closed; every transaction method checks state and throws until open has been
        // called.
        state = false;
    }

    /**
     * <b>Description:</b><br>
     * Returns Version description string
     * 
     * @return The version string
     */
    public String getVersion() {
        return version;
    }

    /**
     * <b>Description:</b><br>
     * Returns the state of the Transaction object
     * 
     * @return The state
     */
    public boolean getState() {
        return state;
    }

    /**
     * <b>Description:</b><br>
     * Open the Card transaction.
     * 
     * @param terminal
     *            The Terminal related to this Card transaction.
     * 
     * @throws STSTransactionException
     */

    public void open(STSTerminal terminal) throws STSTransactionException {
        // A second open without a close in between is refused, so the listener cannot be
        // registered twice by open.
        if (state) {
            throw new STSTransactionException("EMV Transaction already open");
        } else {
            // The cast throws ClassCastException for a terminal that is not an STSEMVTerminal. The
            // timing flag is read once here for this open.
            this.terminal = (STSEMVTerminal) terminal;
            this.STSTIMING = terminal.registry.getShowTransactionTiming();
        }
        // Leaves no transaction pending, so the first startTransaction after open passes its
        // appsel/applog check.
        appsel = null;
        applog = null;

        // Indicate to CHM that we're ready to start trading
        if (terminal.smartCardReader.isCardIn()) {
            terminal.cardHolderDisplay
                    .displayMessage(3);
            // Tell the reader a card has been open and closed so that it goes
            // dormant
            terminal.smartCardReader.setDoneWithSmartCard(true);
            removeCard = true;
        } else {
            terminal.cardHolderDisplay
                    .displayMessage(2);
        }
        // Added only after the state check has passed; close removes the same listener instance.
        terminal.smartCardReader
                .addEventListener(smartCardActionListenerX);
        state = true;
    }

    /**
     * <b>Description:</b><br>
     * Close the EMV transaction.
     * 
     * @throws STSTransactionException
     */
    public void close() throws STSTransactionException {

        // The listener is removed before terminal is cleared, because its event handling reads
        // terminal.smartCardReader and would hit null afterwards. The null check lets close run
        // even when open never set a terminal.
        if (this.terminal != null) {
            this.terminal.smartCardReader
                    .removeEventListener(smartCardActionListenerX);
        }
        this.terminal = null;
        state = false;
    }

    /**
     * <b>Description:</b><br>
     * Clear off previous transaction variables
     * 
     * @throws STSBerTlvException
     */
    private void resetTerminalData() throws STSBerTlvException {
        // Clean out structures from any previous transaction
        this.terminal.terminalData.remove("DF00");
        // Called at each start and before each reselection (states 9 and 10). Each tag is looked
        // up, made writable and zeroed. A null from getBerTlv for 9F34, 95, 9B or DF07 ends in a
        // NullPointerException, so those tags must already exist in terminalData. 8A is created
        // when absent, and DF28 is skipped when absent.
        this.tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "9F34");
        this.tlv.setReadWrite();
        this.tlv.setValue(0L);

        //
        // Preserve the magnetic stripe bit of the TVR.
        //
        this.tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "95");
        // The kept bit is 0x08 of byte index 3. For example, a stored byte of 0x48 gives ms true,
        // and after zeroing the byte becomes 0x08 while every other byte ends at 0.
        boolean ms = ((this.tlv.getValue())[3] & 8) != 0;
        this.tlv.setReadWrite();
        this.tlv.setValue(0L);
        if (ms) {
            this.tlv.getValue()[3] |= 8;
        }
        this.tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "9B");
        this.tlv.setReadWrite();
        this.tlv.setValue(0L);
        this.tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF07");
        this.tlv.setReadWrite();
        this.tlv.setValue(0L);
        // 8A is created as a two-byte zero value when missing, so the later reads of it in
        // continueTransaction and doneWithTransaction find it present.
        this.tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "8A");
        if (this.tlv == null) {
            this.tlv = new STSBerTlv("8A", 2, new byte[2]);
            this.terminal.terminalData.put("8A", this.tlv);
        }
        this.tlv.setReadWrite();
        this.tlv.getValue()[0] = 0;
        this.tlv.getValue()[1] = 0;

        // DF28 is optional: only its first byte is cleared, and only when the tag exists.
        this.tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF28");
        if (this.tlv != null) {
            this.tlv.getValue()[0] = 0;
        }
    }

    /**
     * <b>Description:</b><br>
     * This method executes a Card transaction, from presentation of the
     * Smart Card, until the final result or until further input is needed.<br>
     * The transaction result is returned to the POS via the DF07 object.<br>
     * 
     * @param reference
     *            The transaction reference
     */

    public void startTransaction(String reference)
            throws STSTransactionException {
        if (!state) {
            throw new STSTransactionException("Transaction not opened");
        }
        // A new start is refused while appsel or applog is set, that is, while an earlier
        // reference is still waiting for continueTransaction or cancelTransaction. The message
        // names that pending reference from DF08.
        if (appsel != null || applog != null) {
            this.terminal.logging.log(this, 0,
                    0, "Start Transaction: "
                            + (new String(STSEMVRegistry
                                    .getBerTlv(this.terminal.terminalData,
                                            "DF08").getValue()))
                            + " has started");
            throw new STSTransactionException("Start Transaction: "
                    + (new String(STSEMVRegistry.getBerTlv(
                            this.terminal.terminalData, "DF08").getValue()))
                    + " has started");
        }
        try {
            // Store reference for messaging etc
            this.terminal.selectedAid = null;
            // The selection, ICC and issuer data of the previous transaction are dropped before
            // any step of this one can read them.
            this.terminal.iccData = null;
            this.terminal.issuerData = null;

            // DF08 is replaced rather than updated because its length follows the new reference.
            // It is the value that continueTransaction and cancelTransaction compare their
            // reference against.
            this.terminal.terminalData.remove("DF08");

            // The length passed is reference.length(), the character count. It equals the byte
            // count from getBytes only when every character encodes to one byte in the default
            // charset. A null reference throws here and ends in the general failure path.
            this.tlv = new STSBerTlv("DF08", reference.length(), reference
                    .getBytes());

            this.tlv.setFormat(2);
            this.terminal.terminalData.put("DF08", this.tlv);
            this.terminal.logging.log(this, 0,
                    1, "Starting transaction reference: "
                            + reference);

            // Clean out structures from any previous transaction
            resetTerminalData();
            // Initialise STS specific data for new transaction
            resetTimingInfo();

            // One post-processing object per transaction, made after the data reset. The same
            // object is later used by continueTransaction and restartApplicationLogic.
            postTransactionActionCodeProcessing = new PostTransactionActionCodeProcessing(
                    this);

            // Created once before the loop and reused on every state 10 repeat. It is cleared only
            // when the transaction fails, is cancelled or is posted.
            this.appsel = new STSEMVApplicationSelection(this);

            // Set by transaction state 9 so that the next loop pass skips application selection
            // and uses STSVEEApplicationLogic instead of STSEMVApplicationLogic.
            boolean visaEasyEntry = false;

            // Cleared here so that a blocked application seen in a previous transaction cannot end
            // this one.
            setBlockedApplicationDetected(false);

            // Ask cardholder if they wish to begin
            if (this.terminal.registry.getTerminalDebugPromptBeforeTxn()) {
                this.terminal.logging.log(this, 0,
                        1,
                        "Debug prompt before transaction is ON");
                byte[] keystrokes;
                int dbgPromptBeforeTxnBeeps = this.terminal.registry
                        .getTerminalDebugPromptBeforeTxnBeeps();
                int dbgPromptBeforeTxnBeepFrequency = this.terminal.registry
                        .getTerminalDebugPromptBeforeTxnBeepFrequency();

                // Repeats the beeps and the key wait until the first key code read is 13. An empty
                // result or any other key starts the beeps again, so only that key or an exception
                // leaves the loop.
                do { // Wait for an action from CH
                    for (int i = 0; i < dbgPromptBeforeTxnBeeps; i++) {
                        this.terminal
                                .getCardHolderDisplay()
                                .displayMessage(78);
                        // Each beep waits 1000 / frequency ms, so a frequency of 4 gives 250 ms. A
                        // frequency of 0 throws ArithmeticException, which is handled by the catch
                        // clauses at the end of this method.
                        Thread.sleep(1000 / dbgPromptBeforeTxnBeepFrequency);
                    }
                    keystrokes = this.terminal.cardHolderKeyPad.getKey(10000);
                } while (keystrokes.length <= 0
                        || keystrokes[0] != 13); // repeat on timeout or any key other than 13
            }
            //
            // Perform Account Selection if it is done before Application
            // selection
            //
            STSCardHolderAccountSelection accsel = this.terminal.getCardHolderAccountSelection();
            // Bit 0x08 of DF38 decides when account selection runs: here, once, before the loop,
            // or after application selection on every pass. A null selector skips it in both
            // places.
            if (null != accsel && !isAccSelAfterAppSel())
                accsel.doAccountSelection();

            // Each pass selects an application (or keeps the previous one), runs its logic and
            // maps the resulting DF09 state. Only states 9 and 10 cause another pass; every other
            // state returns.
            while (true) {

                if (!visaEasyEntry) {
                    // Skipped on a pass after state 9. terminal.selectedAid is not cleared by
                    // resetTerminalData, so the earlier AID stays in place.
                    this.appsel.doApplicationSelection();
                }

                // After the application selection and before application logic we allow
                // additional pre-processing to take place (MasterCard refund handling).
                STSMasterCardRefundHandling masterCardRefund = new STSMasterCardRefundHandling(new TransactionDataQuery(
                        this.terminal.getIccData(), this.terminal.getIssuerData(),
                        this.terminal.getTerminalData()), this.terminal.getLogging(), this.terminal);

                // The refund handler is rebuilt each pass from the current ICC, issuer and
                // terminal data. Its enabled-and-required check therefore sees the data as it
                // stands after this pass's selection.
                if(masterCardRefund.isEnabledAndRequired()) {
                    masterCardRefund.processingBeforeApplicationLogic();
                }

                // Do Account Selection if it is to be performed after Application Selection
                //
                if (null != accsel && isAccSelAfterAppSel())
                    accsel.doAccountSelection();

                // No AID after a normal selection ends the transaction without any application
                // logic. A pass after state 9 is exempt because it reuses the earlier AID.
                if (this.terminal.selectedAid == null && !visaEasyEntry) { // failure
                                                                           // at
                                                                           // application
                                                                           // selection
                    if (isBlockedApplicationDetected()) {
                        this.terminal
                                .logging
                                .log(this, 0,
                                        0,
                                        "Start Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");

                        // Thrown inside the try, so it is handled by this method's own catch
                        // clauses rather than leaving the method directly.
                        throw new STSTransactionException(
                                "Start Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");
                    }
                    /*
                     * Show the failure message unless bit 0x01 of DF44 is set
                     */
                    STSBerTlv tlv = (STSBerTlv) this.terminal.terminalData.get("DF44");
                    // DF44 bit 0x01 suppresses message 10 and bit 0x02 keeps the card in the
                    // reader. A missing DF44 both shows the message and releases the card. For
                    // example, a first byte of 0x01 hides the message but still releases the card,
                    // and 0x03 does neither.
                    if (tlv == null
                            || (tlv.getValue()[0] & 1) != 1) {
                        this.terminal.cardHolderDisplay
                                .displayMessage(10);
                    }
                    /*
                     * Release the card unless bit 0x02 of DF44 is set
                     */
                    if (tlv == null
                            || (tlv.getValue()[0] & 2) != 2) {
                        doneWithSmartCard();
                    }
                    if (STSTIMING) {
                        showTimingInfo();
                    }
                    this.terminal.logging.log(this, 0,
                            0,
                            "Failed transaction reference: " + reference);
                    // Clearing both handles marks the transaction as over. Continue and cancel
                    // then reject this reference, and a new start is accepted.
                    this.appsel = null;
                    this.applog = null;
                    return;
                }

                /*
                 * SELECT CORRECT APPLICATION LEVEL OF APPLOG
                 */
                if (visaEasyEntry) {
                    // The flag is cleared once used, so a later state 10 repeat goes back through
                    // normal selection and EMV logic.
                    applog = new STSVEEApplicationLogic(this);
                    visaEasyEntry = false;
                } else {
                    applog = new STSEMVApplicationLogic(this);
                }

                // With MasterCard refund the standard application logic event source
                // is replaced with its own one.
                if (masterCardRefund.isEnabledAndRequired()) {
                    // For a required MasterCard refund, the handler runs the logic itself. It is
                    // given the terminal's read-application-data event source and a
                    // NoEMVApplicationLogicEventSource.
                    masterCardRefund.doApplicationLogic(applog,
                            this.terminal.getReadApplicationDataEventSource(),
                            new NoEMVApplicationLogicEventSource());
                } else {
                    applog.doApplicationLogic();
                }

                // Runs after every logic pass and before DF07 is read, so the value saved below
                // already includes its adjustment.
                postTransactionActionCodeProcessing
                        .adjustTransactionResult();

                this.tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF07");
                // Saved before the switch overwrites DF07 with a prompt code. continueTransaction
                // writes it back when the attendant approves.
                transactionResult = this.tlv.getValue()[0];
                this.tlv.setReadWrite();

                // Maps the DF09 state to the code the POS reads in DF07: 1 gives 10, 2 gives 12, 4
                // gives 11, 5 and 7 give 7, 6 gives 8, and 8 gives 6. States 1, 2, 4 and 5 keep
                // the card for a later logic run. States 6, 7 and 8 release it because
                // continueTransaction settles them from the attendant decision alone.
                switch (getTransactionState()) { // switch on transaction state
                    case 1: /* amounts required */
                        this.tlv.getValue()[0] = 10;
                        this.terminal.logging.log(this,
                                0,
                                1,
                                "Amount(s) prompt transaction reference: "
                                        + reference);
                        return;
                    case 2: /* cashback required */
                        this.tlv.getValue()[0] = 12;
                        this.terminal.logging.log(this,
                                0,
                                1,
                                "Cashback prompt transaction reference: "
                                        + reference);
                        return;
                    case 4: /* card referral */
                        this.tlv.getValue()[0] = 11;
                        this.terminal.logging.log(this,
                                0,
                                1,
                                "Card referred transaction reference: "
                                        + reference);
                        return;
                    case 5: /* issuer referral */
                        this.tlv.getValue()[0] = 7;
                        this.terminal.logging.log(this,
                                0,
                                1,
                                "Issuer referred transaction reference: "
                                        + reference);
                        return;
                    case 6: /* CVM decision required */
                        this.tlv.getValue()[0] = 8;
                        this.terminal.logging.log(this,
                                0,
                                1,
                                "CVM required for transaction reference: "
                                        + reference);
                        doneWithSmartCard();
                        return;
                    case 7: /* referral required */
                        this.tlv.getValue()[0] = 7;
                        this.terminal.logging.log(this,
                                0,
                                1,
                                "Referral required for transaction reference: "
                                        + reference);
                        doneWithSmartCard();
                        return;
                    case 8: /* referral and CVM required */
                        this.tlv.getValue()[0] = 6;
                        this.terminal.logging.log(this,
                                0,
                                1,
                                "Referral and CVM required for transaction reference: "
                                        + reference);
                        doneWithSmartCard();
                        return;
                    case 9: /* next application without reselection */
                        // State 9 clears the per-transaction tags and loops with visaEasyEntry
                        // set, so selection is skipped and the VEE logic runs next.
                        resetTerminalData();
                        visaEasyEntry = true;
                        continue;
                    case 10: /* repeat Application Selection */
                        // State 10 shows message 10, clears the tags and loops back to a full
                        // application selection with the same selector.
                        this.terminal.cardHolderDisplay
                                .displayMessage(10);
                        resetTerminalData();
                        continue;
                    default: /* Transaction has finished */
                        // Reached for every state not listed above, including 0 and 3. The
                        // transaction is posted before the card is released, and the final DF07
                        // value is logged.
                        doneWithTransaction();
                        doneWithSmartCard();
                        if (STSTIMING) {
                            showTimingInfo();
                        }
                        STSLogging log = this.terminal.logging;
                        StringBuffer sb = new StringBuffer("Completed(");
                        log.log(this, 0, 1,
                                (sb.append((STSEMVRegistry.getBerTlv(
                                        this.terminal.terminalData, "DF07"))
                                        .getValue()[0])
                                        .append(") transaction reference: ")
                                        .append(reference)).toString());
                        return;
                }
            }
        } catch (STSBerTlvException e) {
            // Data, selection and general failures end with message 10, a released card and a
            // wrapped STSTransactionException. A cancel from the logic, or any account selection
            // exception, ends as a cancellation with no exception to the caller.
            doStartTransactionExceptionProcessing(e);
        } catch (STSApplicationSelectionException e) {
            doStartTransactionExceptionProcessing(e);
        } catch (STSApplicationLogicException e) {
            if (e.isCancel()) {
                doCancelTransactionProcessing(e, reference);
            } else {
                doStartTransactionExceptionProcessing(e);
            }
        } catch (STSAccountSelectionException e) {
            doCancelTransactionProcessing(e, reference);
        } catch (Exception e) {
            doStartTransactionExceptionProcessing(e);
        }
    }

    /**
     * Reads the first byte of DF09. A missing DF09 throws NullPointerException, so the tag must
     * exist before any of the methods that switch on the state.
     */
    public byte getTransactionState() {
        return (STSEMVRegistry.getBerTlv(this.terminal.getTerminalData(),
                "DF09").getValue())[0];
    }

    /**
     * Uses the same lookup as getTransactionState and writes the first byte of DF09's value.
     */
    public void setTransactionState(byte value) {
        (STSEMVRegistry.getBerTlv(this.terminal.getTerminalData(),
                "DF09").getValue())[0] = value;
    }

    /**
     * Always ends by throwing. Before that it logs, shows message 10, releases the card, logs
     * timing and clears appsel and applog, so a failed start leaves nothing to continue or cancel.
     */
    private void doStartTransactionExceptionProcessing(Exception e)
            throws STSTransactionException {
        this.terminal.logging.log(this, 0,
                0, "startTransaction() failure: "
                        + e.toString()); // General failure
        this.terminal.cardHolderDisplay
                .displayMessage(10);
        doneWithSmartCard();
        if (STSTIMING) {
            showTimingInfo();
        }
        this.appsel = null;
        this.applog = null;
        throw new STSTransactionException("startTransaction() failure: "
                + e.toString());

    }

    public void continueTransaction(String reference)
            throws STSTransactionException {
        if (!state) {
            throw new STSTransactionException("Transaction not opened");
        }
        // A null applog means nothing is waiting: the last start failed, was cancelled or
        // finished, or no start was made since open.
        if (this.applog == null) {
            this.terminal.logging.log(this, 0,
                    0, "Continue Transaction: "
                            + reference + " already complete or not started");
            throw new STSTransactionException("Continue Transaction: "
                    + reference + " already complete or not started");
        }
        // The reference must equal DF08 exactly, since compareTo is case-sensitive. A mismatch is
        // logged and thrown before the card or any tag is touched.
        if (reference.compareTo(new String(STSEMVRegistry
                .getBerTlv(this.terminal.terminalData, "DF08").getValue())) != 0) {
            this.terminal.logging.log(this, 0,
                    0, "Continue Transaction ref is: "
                            + (new String(STSEMVRegistry
                                    .getBerTlv(this.terminal.terminalData,
                                            "DF08").getValue())) + " not: "
                            + reference);
            throw new STSTransactionException("Continue Transaction ref is: "
                    + (new String(STSEMVRegistry.getBerTlv(
                            this.terminal.terminalData, "DF08").getValue()))
                    + " not: " + reference);
        }

        this.terminal.logging.log(this, 0,
                1, "Continuing transaction reference: "
                        + reference);

        try {
            // tlv holds DF07 here. In the decline branch it is reassigned to 9F41 and then to 8A,
            // so DF07 must be written before those reassignments.
            STSBerTlv tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF07");
            int trans_state = getTransactionState();
            // States 1, 2, 4 and 5 rerun the application logic with the input now supplied. States
            // 6, 7 and 8 are settled from the attendant decision in DF0B. Any other state means
            // the transaction had already finished.
            switch (trans_state) {
                case 1:
                case 2:
                case 4:
                case 5:
                    this.terminal.logging.log(this, 0,
                            1,
                            "Re-starting Application Logic for transaction reference: "
                                    + reference);
                    restartApplicationLogic(reference);
                    break;

                case 6:
                case 7:
                case 8:
                    // States 6 and 8 are the two that asked for a CVM decision, so only they
                    // record the signature check in post-processing. State 7 asked for a referral
                    // alone.
                    if (trans_state == 6
                            || trans_state == 8) {
                        // Set if signature checked ok.
                        postTransactionActionCodeProcessing.setSignatureChecked();
                    }

                    // An attendant decision of 2 approves: DF07 gets back the result saved after
                    // the last logic pass, replacing the prompt code. Any other value declines,
                    // with DF07 set to 5.
                    if (STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF0B").getValue()[0] == 2) {
                        this.terminal.logging.log(
                                this,
                                0,
                                1,
                                "Attendant approved transaction reference: "
                                        + reference);

                        tlv.getValue()[0] = transactionResult;
                    } else {
                        this.terminal.logging.log(
                                this,
                                0,
                                1,
                                "Attendant declined transaction reference: "
                                        + reference);

                        tlv.getValue()[0] = 5;

                        /*
                         * Before reversing, check whether the card has
                         * already accepted the transaction offline
                         */
                        tlv = STSEMVRegistry
                                .getBerTlv(this.terminal.terminalData, "9F41");
                        int tno;
                        // 9F41 is read only to tag the reversal log lines. If it cannot be read as
                        // a number, 0 is used and the decline still goes ahead.
                        try {
                            tno = (int) tlv.getValueAsLong();
                        } catch (STSBerTlvException e) {
                            tno = 0;
                        }

                        tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "8A");
                        // A reversal is attempted only for state 6, and only when the first ARC
                        // byte differs from the first byte of OFFLINE_APPROVED. States 7 and 8,
                        // and cards whose ARC starts like OFFLINE_APPROVED, are declined without a
                        // reversal.
                        if (tlv.getValue()[0] != STSConstants.OFFLINE_APPROVED[0]
                                && trans_state == 6) {
                            this.terminal
                                    .logging.log(this, tno, 1,
                                            "Attempting to reverse transaction on-line with acquirer");
                            try {
                                STSStandInProcessing sip = new STSStandInProcessing();
                                sip.setParent(this.terminal);
                                // The reversal result only chooses the log message. Whatever it
                                // is, DF07 stays 5 and the ARC is overwritten below. A
                                // STSBusinessLogicException is logged and does not stop the
                                // decline.
                                int reversalResult = sip.doReversal(
                                        this.terminal.iccData,
                                        this.terminal.issuerData,
                                        this.terminal.terminalData,
                                        this.terminal.cardPaymentSystem
                                                .getApplTimeout());

                                switch (reversalResult) {
                                    case 1:
                                        this.terminal.logging.log(this, tno,
                                                1,
                                                "Reversal Accepted");
                                        break;
                                    case 2:
                                        this.terminal.logging.log(this, tno,
                                                1,
                                                "Reversal Referred");
                                        break;
                                    case 4:
                                        this.terminal.logging.log(this, tno,
                                                1,
                                                "Reversal Declined");
                                        break;
                                    case 5:
                                        this.terminal.logging.log(this, tno,
                                                1,
                                                "Reversal Declined (Capture Card)");
                                        break;
                                    case 9:
                                        this.terminal.logging
                                                .log(this, tno,
                                                        1,
                                                        "Unable to go online for Reversal");
                                        break;
                                    default:
                                        this.terminal
                                                .logging
                                                .log(this, tno,
                                                        1,
                                                        "Reversal Response Unrecognised ("
                                                                + reversalResult + ")");
                                        break;
                                }
                            } catch (STSBusinessLogicException e) {
                                this.terminal.logging.log(this, tno,
                                        0,
                                        "Reversal Authorisation System Failure: "
                                                + e.toString()); // General
                                // failure
                            }
                        }
                        // Ensure ARC in TLV reflects an offline decline
                        tlv.setReadWrite();
                        // The copy length is the ARC's own length, 2 when resetTerminalData
                        // created it, so OFFLINE_DECLINED must hold at least that many bytes.
                        System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, tlv.getValue(), 0, tlv
                                .getLength());
                    }
                    // Approvals and declines are both posted through doneWithTransaction, which
                    // also clears appsel and applog. The card is not released here because it was
                    // already released when state 6, 7 or 8 was first returned.
                    doneWithTransaction();
                    if (STSTIMING) {
                        showTimingInfo();
                    }

                    STSLogging log = this.terminal.logging;
                    StringBuffer sb = new StringBuffer("Completed(");
                    log
                            .log(
                                    this,
                                    0,
                                    1,
                                    (sb
                                            .append(
                                                    (STSEMVRegistry.getBerTlv(
                                                            terminal.terminalData,
                                                            "DF07")).getValue()[0])
                                            .append(") transaction reference: ")
                                            .append(reference)).toString());
                    break;

                // Thrown inside the try, so it is handled by this method's own catch clauses
                // rather than leaving the method directly.
                default:
                    this.terminal.logging.log(this, 0,
                            0, "Transaction: " + reference
                                    + " already complete");
                    throw new STSTransactionException("Transaction: "
                            + reference + " already complete");
            }
        } catch (STSBerTlvException e) {
            // Same split as startTransaction: a cancel from the logic ends as a cancellation
            // without an exception, and everything else goes through the failure path and throws.
            doContinueTransactionExceptionProcessing(e);
        } catch (STSApplicationSelectionException e) {
            doContinueTransactionExceptionProcessing(e);
        } catch (STSApplicationLogicException e) {
            if (e.isCancel()) {
                doCancelTransactionProcessing(e, reference);
            } else {
                doContinueTransactionExceptionProcessing(e);
            }
        } catch (Exception e) { // General failure
            doContinueTransactionExceptionProcessing(e);
        }
    }

    /**
     * The continue-side counterpart of doStartTransactionExceptionProcessing, with its own message
     * prefix. It always throws after releasing the card and clearing appsel and applog.
     */
    private void doContinueTransactionExceptionProcessing(Exception e)
            throws STSTransactionException {
        this.terminal.logging.log(this, 0,
                0, "continueTransaction() failure: "
                        + e.toString());
        this.terminal.cardHolderDisplay
                .displayMessage(10);
        doneWithSmartCard();
        if (STSTIMING) {
            showTimingInfo();
        }
        this.appsel = null;
        this.applog = null;
        throw new STSTransactionException("continueTransaction() failure: "
                + e.toString());
    }

    /**
     * Ends a cancelled transaction without throwing. It shows message 16, releases the card, logs
     * DF07 as it stands and clears appsel and applog. Nothing is posted to the card payment system
     * on this path.
     */
    private void doCancelTransactionProcessing(Exception e, String reference)
            throws STSTransactionException {
        this.terminal.logging.log(this, 0,
                0, "doCancelTransactionProcessing(): "
                        + e.toString());
        this.terminal.cardHolderDisplay
                .displayMessage(16);
        doneWithSmartCard();
        if (STSTIMING) {
            showTimingInfo();
        }
        STSLogging log = this.terminal.logging;
        StringBuffer sb = new StringBuffer("Cancelled(");
        log.log(this, 0, 1, (sb.append(
                (STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF07"))
                        .getValue()[0]).append(") transaction reference: ")
                .append(reference)).toString());
        this.appsel = null;
        this.applog = null;
    }

    /*
     * Re-runs the application logic once the requested input (amounts,
     * cashback, referral) has been supplied
     */
    private void restartApplicationLogic(String reference)
            throws TransactionCancelledException, STSBerTlvException,
            STSApplicationLogicException, STSApplicationSelectionException,
            STSTransactionException {
        // Uses the same state mapping as the loop in startTransaction but reruns the existing
        // applog first. Only states 9 and 10 cause another pass. State 10 reselects here with the
        // existing appsel, and state 9 switches to VEE logic without reselection.
        while (true) {
            applog.doApplicationLogic();

            // Adjusted before DF07 is saved, as in startTransaction, so the value written back on
            // attendant approval is the adjusted one.
            postTransactionActionCodeProcessing.adjustTransactionResult();

            STSBerTlv tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF07");
            transactionResult = tlv.getValue()[0];
            tlv.setReadWrite();

            switch (getTransactionState()) {
                case 1: /* amounts required */
                    tlv.getValue()[0] = 10;
                    this.terminal.logging.log(this, 0,
                            1,
                            "Amount(s) prompt transaction reference: "
                                    + reference);
                    return;

                case 2: /* cashback required */
                    tlv.getValue()[0] = 12;
                    this.terminal.logging.log(this, 0,
                            1,
                            "Cashback prompt transaction reference: "
                                    + reference);
                    return;

                case 4: /* card referral */
                    tlv.getValue()[0] = 11;
                    this.terminal.logging.log(this, 0,
                            1,
                            "Card referred transaction reference: "
                                    + reference);
                    return;

                case 5: /* issuer referral */
                    tlv.getValue()[0] = 7;
                    this.terminal.logging.log(this, 0,
                            1,
                            "Issuer referred transaction reference: "
                                    + reference);
                    return;

                case 6: /* CVM decision required */
                    tlv.getValue()[0] = 8;
                    this.terminal.logging.log(this, 0,
                            1,
                            "CVM required for transaction reference: "
                                    + reference);
                    doneWithSmartCard();
                    return;

                case 7: /* referral required */
                    tlv.getValue()[0] = 7;
                    this.terminal.logging.log(this, 0,
                            1,
                            "Referral required for transaction reference: "
                                    + reference);
                    doneWithSmartCard();
                    return;

                case 8: /* referral and CVM required */
                    tlv.getValue()[0] = 6;
                    this.terminal.logging.log(this, 0,
                            1,
                            "Referral and CVM required for transaction reference: "
                                    + reference);
                    doneWithSmartCard();
                    return;

                case 10: /* repeat Application Selection */
                    this.terminal.cardHolderDisplay
                            .displayMessage(10);
                    resetTerminalData();
                    // Reselection uses the same selector object. This path has no account
                    // selection, MasterCard refund handling or DF44 check.
                    this.appsel.doApplicationSelection();
                    // No AID ends the transaction. A blocked application becomes an exception;
                    // otherwise message 10 is shown, the card is released and both handles are
                    // cleared so nothing remains pending.
                    if (this.terminal.selectedAid == null) {
                        if (isBlockedApplicationDetected()) {
                            this.terminal.logging.log(this, 0, 0,
                                    "Continue Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");
                            throw new STSTransactionException(
                                    "Continue Transaction: STSApplicationSelectionException: 6283 Selected file invalidated");
                        }
                        this.terminal.cardHolderDisplay
                                .displayMessage(10);
                        doneWithSmartCard();
                        if (STSTIMING) {
                            showTimingInfo();
                        }
                        this.terminal.logging.log(this, 0,
                                0,
                                "Failed transaction reference: " + reference);
                        this.appsel = null;
                        this.applog = null;
                        return;
                    }
                    // A fresh EMV logic object runs the newly selected application on the next
                    // pass.
                    applog = new STSEMVApplicationLogic(this);
                    continue;

                case 9: /* next application without reselection */
                    resetTerminalData();
                    applog = new STSVEEApplicationLogic(this);
                    continue;

                default: /* Transaction has finished */
                    // The finished path posts, releases the card, logs timing and logs the final
                    // DF07, as in startTransaction.
                    doneWithTransaction();
                    doneWithSmartCard();
                    if (STSTIMING) {
                        showTimingInfo();
                    }
                    STSLogging log = this.terminal.logging;
                    StringBuffer sb = new StringBuffer("Completed(");
                    log.log(this, 0, 1,
                            (sb.append((STSEMVRegistry.getBerTlv(
                                    this.terminal.terminalData, "DF07"))
                                    .getValue()[0])
                                    .append(") transaction reference: ")
                                    .append(reference)).toString());
                    return;
            }
        }
    }

    public void cancelTransaction(String reference)
            throws STSTransactionException {
        if (!state) {
            throw new STSTransactionException("Transaction not opened");
        }
        // Same guards as continueTransaction: a request is refused when nothing is pending or when
        // its reference differs from DF08.
        if (this.applog == null) {
            this.terminal.logging.log(this, 0,
                    0, "Cancel Transaction: " + reference
                            + " already complete or not started");
            throw new STSTransactionException("Cancel Transaction: "
                    + reference + " already complete or not started");
        }
        if (reference.compareTo(new String(STSEMVRegistry.getBerTlv(
                this.terminal.terminalData, "DF08").getValue())) != 0) {
            this.terminal.logging.log(this, 0,
                    0, "Cancel Transaction ref is: "
                            + (new String(STSEMVRegistry.getBerTlv(
                                    this.terminal.terminalData, "DF08")
                                    .getValue())) + " not: " + reference);
            throw new STSTransactionException("Cancel Transaction ref is: "
                    + (new String(STSEMVRegistry.getBerTlv(
                            this.terminal.terminalData, "DF08").getValue()))
                    + " not: " + reference);
        }

        this.terminal.logging.log(this, 0,
                1, "Cancelling transaction reference: "
                        + reference);
        try {
            // DF07 is fetched first so that the shared tail can set it to 9 for the states that
            // break out of the switch.
            STSBerTlv tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF07");
            switch (getTransactionState()) {
                // States 1 and 2 were waiting for amounts or cashback and still hold the card, so
                // the card is powered off and released.
                case 1:
                case 2: /* turn off card */
                    this.terminal.smartCardReader.cardOff();
                    doneWithSmartCard();
                    break;

                // For referral states 4 and 5, the cancel becomes an attendant decision of 0 in
                // DF0B, which is made read-only again. The logic is rerun to produce the final
                // DF07, the transaction is posted, and the method returns without writing code 9.
                case 4:
                case 5: {
                    // Register the cancellation as the attendant decision
                    STSBerTlv attendantDecision = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF0B");
                    attendantDecision.setReadWrite();
                    attendantDecision.getValue()[0] = 0;
                    attendantDecision.setReadOnly();
                    this.terminal.logging.log(this, 0,
                            1,
                            "Re-starting Application Logic for transaction reference: "
                                + reference);
                    applog.doApplicationLogic();
                    doneWithTransaction();
                    doneWithSmartCard();
                    if (STSTIMING) {
                        showTimingInfo();
                    }
                    STSLogging log = this.terminal.logging;
                    StringBuffer sb = new StringBuffer("Completed(");
                    log.log(this, 0, 1,
                            (sb.append(
                                    (STSEMVRegistry.getBerTlv(
                                            this.terminal.terminalData, "DF07"))
                                            .getValue()[0]).append(
                                    ") transaction reference: ").append(
                                    reference)).toString());
                    return;
                }

                // States 6, 7 and 8 already released the card, so only the result code and the
                // posting remain.
                case 6:
                case 7:
                case 8:
                    break;

                // Thrown inside the try, so the catch clauses below handle it: message 10 is
                // shown, the card released and a wrapped exception thrown.
                default:
                    this.terminal.logging.log(this, 0,
                            0, "Transaction: " + reference
                                    + " already complete");
                    throw new STSTransactionException("Transaction: "
                            + reference + " already complete");
            }
            // Code 9 goes into DF07, and the cancelled transaction is still posted through
            // doneWithTransaction, which clears appsel and applog.
            tlv.getValue()[0] = 9;
            doneWithTransaction();
            if (STSTIMING) {
                showTimingInfo();
            }
            this.terminal.logging.log(this, 0,
                    1,
                    "Cancelled transaction reference: " + reference);
        } catch (STSApplicationLogicException e) {
            // Any failure, including one from the rerun logic, shows message 10, releases the
            // card, clears both handles and is rethrown wrapped. The cancellation log line is
            // written in either case.
            this.terminal.cardHolderDisplay
                    .displayMessage(10);
            doneWithSmartCard();
            this.terminal.logging.log(this, 0,
                    1,
                    "Cancelled transaction reference: " + reference);
            this.appsel = null;
            this.applog = null;
            throw new STSTransactionException("cancelTransaction() failure: "
                    + e.toString());
        } catch (Exception e) {
            this.terminal.cardHolderDisplay
                    .displayMessage(10);
            doneWithSmartCard();
            this.terminal.logging.log(this, 0,
                    1,
                    "Cancelled transaction reference: " + reference);
            this.appsel = null;
            this.applog = null;
            throw new STSTransactionException("cancelTransaction() failure: "
                    + e.toString());
        }
    }

    /**
     * <b>Description:</b><br>
     * Posts the transaction data to the payment system and saves persistent
     * data.
     * 
     * @throws STSTransactionException
     */
    protected void doneWithTransaction() throws STSTransactionException {
        // The offline-refund rewrite runs before posting, so the posted data and any persisted
        // data carry the rewritten result.
        try {
            // Special handling of offline refund.
            if (this.terminal.selectedAid != null && this.terminal.selectedAid.isRefundOffline())
            {
                STSBerTlv txnResult = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "DF07");
                STSBerTlv txnType = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "9C");
                STSBerTlv arc = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "8A");
                try {
                    // The rewrite applies only when the AID allows offline refund, DF07 is 5 (the
                    // offline decline, per the log text below) and 9C is one byte equal to
                    // ISO_REFUND. DF07 then becomes 2 and the ARC becomes OFFLINE_APPROVED.
                    if (txnResult != null && txnResult.getValueAsLong() == 5
                            && txnType != null && txnType.getValue().length == 1
                            && txnType.getValue()[0] == STSConstants.ISO_REFUND[0]) {
                        // An offline decline of a refund is treated as approved. If the issuer
                        // data field 89 is empty, a dummy auth code is added.
                        STSBerTlv aci = (STSBerTlv)this.terminal.issuerData.get("89");
                        // An authorisation code already in issuer tag 89 is kept. A dummy code
                        // from the payment system is used only when 89 is missing or empty, and
                        // only if it is exactly six bytes long; otherwise 89 stays as it was.
                        if (aci == null || aci.getLength() == 0)
                        {
                            // use the payment system's dummy auth code
                            byte[] refundAuthCode = this.terminal.cardPaymentSystem.getDummyAuthCode(this.terminal.terminalData);
                            if (refundAuthCode.length == 6)
                            {
                                try
                                {
                                    // The old entry is removed only after the new TLV has been
                                    // built and set up, so a failure while building it leaves 89
                                    // unchanged.
                                    aci = new STSBerTlv("89", refundAuthCode.length,refundAuthCode);
                                    aci.setFormat(2);
                                    aci.setReadWrite();
                                    this.terminal.issuerData.remove("89");
                                    this.terminal.issuerData.put("89",aci);
                                }
                                catch (STSBerTlvException e)
                                {
                                    // keep the existing issuer data
                                }
                            }
                        }
                        this.terminal
                                .logging.log(
                                this,
                                0,
                                1,
                                "Refund Offline mode: Switching txn result from DECLINED_OFFLINE to APPROVED OFFLINE, "
                                        + " setting Authorisation Response code to :"
                                        + new String(STSConstants.OFFLINE_APPROVED));
                        txnResult.setReadWrite();
                        txnResult.setValue(2L);
                        arc.setReadWrite();
                        byte[] arcValue = arc.getValue();
                        // The copy length is the ARC's own length, so OFFLINE_APPROVED must hold
                        // at least that many bytes.
                        System.arraycopy(STSConstants.OFFLINE_APPROVED,0,arcValue,0,arcValue.length);
                    }
                } catch (STSBerTlvException e) {
                    // A TLV failure during the rewrite is logged, and posting continues with the
                    // data as it stands.
                    this.terminal
                            .logging.log(
                            this,
                            0,
                            0,
                            "Refund Handling Exception changing txn result from DECLINED_OFFLINE to APPROVED_OFFLINE "
                                    + e.getMessage()); // General Failure
                }

            }
            // post transaction
            this.terminal.cardPaymentSystem.postTransaction(
                    this.terminal.iccData,
                    this.terminal.issuerData,
                    this.terminal.terminalData,
                    this.terminal.cardPaymentSystem
                            .getPtTimeout());
            // Persistent terminal data, the tag dump and the ICC format dump are each written
            // while holding the registry's property-file directory lock, with
            // setPropertyFileDirectory called first inside it. The persistent write has its own
            // registry flag, and both dumps use the dump flag.
            if(this.terminal.emvRegistry.getPersistentTransactionCount()) {
                synchronized (terminal.emvRegistry.getPropertyFileDirectoryLock()) {
                    terminal.emvRegistry.setPropertyFileDirectory();
                    terminal.emvRegistry
                        .writePersistentEmvTerminalData(terminal.terminalData);
                }
            }

            if(this.terminal.emvRegistry.getDumpEmvData()) {
                synchronized (terminal.emvRegistry.getPropertyFileDirectoryLock()) {
                    terminal.emvRegistry.setPropertyFileDirectory();
                    terminal.emvRegistry
                            .dumpEmvTagData(terminal.terminalData);
                }
            }
            if(this.terminal.emvRegistry.getDumpEmvData()) {
                synchronized (terminal.emvRegistry.getPropertyFileDirectoryLock()) {
                    terminal.emvRegistry.setPropertyFileDirectory();
                    terminal.emvRegistry
                            .dumpIccDataFormat(terminal.iccData,false);
                }
            }

            // Cleared last. If posting or saving throws, appsel and applog stay set and the
            // wrapped exception reaches the caller.
            this.appsel = null;
            this.applog = null;
        }
        catch (STSBusinessLogicException e) {
            // Posting failures and registry failures are wrapped with distinct message prefixes.
            throw new STSTransactionException("Submitting transaction: "
                    + e.toString());
        } catch (STSRegistryException e) {
            throw new STSTransactionException("Saving persistent data: "
                    + e.toString());
        }
    }

    /**
     * Gets the Transaction result
     * 
     * @return int
     */

    public int getTransactionResult() {
        // Returns the signed first byte of DF07 widened to int, so a stored 0x80 comes back as
        // -128. A missing DF07 throws NullPointerException.
        return (STSEMVRegistry.getBerTlv(this.terminal.getTerminalData(), "DF07"))
                .getValue()[0];
    }

    /**
     * Sets the Transaction result
     * 
     * @param value
     */

    public void setTransactionResult(int value) {
        // Writes DF07 through setValue and leaves it read-only afterwards. A missing tag or a TLV
        // error is only logged, so the caller receives no failure signal.
        STSBerTlv transactionResult = null;
        try {
            transactionResult = STSEMVRegistry.getBerTlv(this.terminal
                    .getTerminalData(), "DF07");
            if (transactionResult == null) {
                this.terminal.logging.log(this, 0,
                        0, "Transaction result missing!");
            } else {
                transactionResult.setReadWrite();
                transactionResult.setValue(value);
                transactionResult.setReadOnly();
            }
        } catch (STSBerTlvException e) {
            this.terminal.logging.log(this, 0,
                    0, "Could not set transaction result: "
                            + e.getMessage());
        }
    }

    public ImmutableByteArray getTVRAsImmutableByteArray() {

        STSBerTlv tvrTLV = STSEMVRegistry.getBerTlv(this.terminal
                .getTerminalData(), "95");
        // Returns null when tag 95 is absent, otherwise an ImmutableByteArray built from its
        // value.
        if (tvrTLV == null) {
            return null;
        }
        return ImmutableByteArray.getInstance(tvrTLV.getValue());
    }

    public void doneWithSmartCard() {
        // Releases the card if it is inserted: removeCard is set, message 3 is shown and the
        // reader is marked done. The card-out check below is separate, so each state is read from
        // the reader on its own.
        if (this.terminal.smartCardReader.isCardIn()) {
            removeCard = true;
            this.terminal.cardHolderDisplay
                    .displayMessage(3);
            // Tell the reader a card has been open and closed so that it goes
            // dormant
            this.terminal.smartCardReader.setDoneWithSmartCard(true);
        }
        if (this.terminal.smartCardReader.isCardOut()) {
            this.terminal.cardHolderDisplay
                    .displayMessage(2);
        }
    }

    /*
     ********************************************************************************************************************
     * Internal /Dynamic interface (STSEventSource)
     ********************************************************************************************************************
     */
    /**
     * The STSSmartCardReader listener monitors actions on the card. It is done
     * as a class in order to fulfill the requirements of the STSEventListener
     */
    public class smartCardActionListener implements STSEventListener {
        protected smartCardActionListener() {
            super();
        }

        public void eventOccurred(STSEvent event) {
            // Events from any source other than the terminal's own reader are ignored. This relies
            // on the outer terminal being set, which holds between open and close.
            Object object = event.getSource();
            if (object == STSEMVTransaction.this.terminal.smartCardReader) {
                smartCardReader_ActionPerformed(event);
            }
        }
    }

    /**
     * Synchronized on the transaction object. Status 0 or 3 clears removeCard and shows message 2.
     * Statuses 1, 2, 4 and 5 show message 3 while removeCard is set and message 6 otherwise. All
     * other statuses change nothing.
     */
    protected synchronized void smartCardReader_ActionPerformed(STSEvent event) {
        switch (event.getStatus()) {
            case 0:
            case 3:
                removeCard = false;
                this.terminal.cardHolderDisplay
                        .displayMessage(2);
                break;

            case 1:
            case 2:
            case 4:
            case 5:
                if (removeCard) {
                    this.terminal.cardHolderDisplay
                            .displayMessage(3);
                } else {
                    this.terminal.cardHolderDisplay
                            .displayMessage(6);
                }
                break;

            default:
                // ignore the other flags
        }
    }

    /**
     * <b>Description:</b> Resets the timing info at the start of a
     * transaction
     */
    private void resetTimingInfo() {
        // A fresh array of 16 zeroed entries at each start; entries still 0 at the end are skipped
        // by showTimingInfo.
        this.transactionTiming = new long[16];
    }

    /**
     * <b>Description:</b> Uses default logging to dump timing info after a
     * transaction
     */
    protected void showTimingInfo() {
        // Each interval is logged only when both of its ends are non-zero. For example, entry 0 =
        // 1000 and entry 1 = 1250 log 250 ms for application selection. Cardholder choice and CVM
        // are also skipped when the difference is zero.
        long time = 0;
        if (this.transactionTiming[1] != 0
                && this.transactionTiming[0] != 0) {
            time = this.transactionTiming[1]
                    - this.transactionTiming[0];
            this.terminal.logging.log(this, 0,
                    2,
                    "Time taken for Application Selection: " + time + "ms");
        }
        if (this.transactionTiming[2] != 0
                && this.transactionTiming[3] != 0
                && (time = this.transactionTiming[3]
                        - this.transactionTiming[2]) != 0) {
            this.terminal.logging.log(this, 0,
                    2,
                    "Time taken for Cardholder Choice: " + time + "ms");
        }
        if (this.transactionTiming[6] != 0
                && this.transactionTiming[7] != 0) {
            time = this.transactionTiming[7]
                    - this.transactionTiming[6];
            this.terminal.logging.log(this, 0,
                    2,
                    "Time taken for Read Records: " + time + "ms");
        }
        if (this.transactionTiming[8] != 0
                && this.transactionTiming[9] != 0) {
            time = this.transactionTiming[9]
                    - this.transactionTiming[8];
            this.terminal.logging.log(this, 0,
                    2, "Time taken for SDA or DDA: "
                            + time + "ms");
        }
        if (this.transactionTiming[10] != 0
                && this.transactionTiming[11] != 0
                && (time = this.transactionTiming[11]
                        - this.transactionTiming[10]) != 0) {
            this.terminal.logging.log(this, 0,
                    2, "Time taken for CVM: " + time
                            + "ms");
        }
        // Only entry 14 is tested here; entry 4 is subtracted whatever its value.
        if (this.transactionTiming[14] != 0) {
            this.terminal.logging.log(this, 0,
                    2,
                    "Time taken from Application Selection to GenAC1: "
                            + (this.transactionTiming[14] - this.transactionTiming[4])
                            + "ms");
        }
        if (this.transactionTiming[14] != 0
                && this.transactionTiming[15] != 0) {
            this.terminal.logging.log(this, 0,
                    2,
                    "Time taken from GenAC1 to GenAC2: "
                            + (this.transactionTiming[15] - this.transactionTiming[14])
                            + "ms");
        }
        if (this.transactionTiming[5] != 0
                && this.transactionTiming[4] != 0) {
            this.terminal.logging.log(this, 0,
                    2,
                    "Time taken from Application Selection to completion: "
                            + (this.transactionTiming[5] - this.transactionTiming[4])
                            + "ms");
        }
        // Entries 0 and 5 bound the whole transaction, from the first timestamp to completion.
        if (this.transactionTiming[5] != 0
                && this.transactionTiming[0] != 0) {
            this.terminal.logging.log(this, 0,
                    2, "Time taken for transaction: "
                            + (this.transactionTiming[5] - this.transactionTiming[0])
                            + "ms");
        }
    }


    /**
     * Public setter for the flag that startTransaction clears at each start and reads after a
     * failed selection.
     */
    public void setBlockedApplicationDetected(boolean b) {
        this.blockedApplicationDetected = b;
    }

    public boolean isBlockedApplicationDetected() {
        return this.blockedApplicationDetected;
    }

    /**
     *
     * Checks whether Account selection should be performed before or after the
     * Application Selection according to the DF38 configuration
     *
     * @return true if Account Selection is after the Application Selection
     */
    private boolean isAccSelAfterAppSel() {
        // Reads bit 0x08 of the third byte of DF38; a value such as 00 00 08 means after
        // application selection. A missing DF38, a value shorter than three bytes or any other
        // exception gives false, meaning before.
        try {
            STSBerTlv tlv = (STSBerTlv) terminal.terminalData.get("DF38");
            if (null != tlv) {
                byte[] value = tlv.getValue();
                if (8 ==
                        (value[2] & 8))
                    return true;
            }
        } catch (Exception ex)
        {
        }
        return false;

    }
}
