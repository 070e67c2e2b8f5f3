package sts.businesslogic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sts.common.ByteArrayUtils;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.common.STSSmartNSConstants;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.displaymessage.DisplayMessageElement_prompt;
import sts.drivers.common.displaymessage.DisplayMessageImpl;
import sts.drivers.common.displaymessage.DisplayMessageListenersManager;
import sts.drivers.common.displaymessage.DisplayMessagePinPromptImpl;

/**
 * Offline PIN verification.
 * <p/>
 * The PIN try counter is read from the card before the first attempt. Before
 * each attempt the terminal's PinProgress is asked via
 * <code>pinProgress(boolean, int)</code> whether to proceed, skip to the next
 * CVM or cancel the transaction. While the card answers 63Cx with x > 0 the
 * PIN entry is repeated. When verification is complete,
 * <code>pinComplete(int)</code> is called with the result code, and the
 * attendant may then override the outcome.
 * <p/>
 * Subclasses may change the interpretation of card responses by overriding
 * <code>getResultCode(byte[], int)</code>.
 */
public class basicPinVerification implements STSPinVerification, STSConstants,
        STSSmartNSConstants, STSEMVConstants {
    private static final String version = "Basic PIN Verification 2.50 27/08/2009";

    /**
     * Indicates whether this class is in open or closed state, true == open;
     * false == closed.
     */
    protected boolean state = false;

    /**
     * the STSTerminal that this basicPinVerification object uses.
     */
    protected STSTerminal terminal = null;

    /**
     * Permission for the host to cancel a PIN entry in progress.
     */
    private int pinCancelControl = 0;

    protected static final int PIN_TRY_COUNT_UNKNOWN = -1;

    protected static final int PIN_TRY_COUNT_ABORT = -99;

    private final boolean isEnhanced;

    private final boolean useProcessPINMacro;

    /**
     * Receives display events from us
     */
    private final DisplayMessageListenersManager displayListeners = new DisplayMessageListenersManager();

    /**
     * Default constructor
     */
    public basicPinVerification() {
        this(false, false);
    }

    /**
     * Constructor used to specify sub classes behaviour
     *
     * @param isEnhanced         Is enhanced PIN verification
     * @param useProcessPINMacro Whether or not to use the Process PIN Macro command
     */
    protected basicPinVerification(boolean isEnhanced, boolean useProcessPINMacro) {
        this.isEnhanced = isEnhanced;
        this.useProcessPINMacro = useProcessPINMacro;
    }

    /**
     * Returns the version string.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Determines the display language from the terminal's supported languages
     * (DF34) and the card's language preference (5F2D).
     *
     * @return the first language of the card's preference that the terminal
     * supports. If none can be found it returns "en" which is its default.
     */
    protected byte[] getDisplayLanguage() {
        try {
            STSBerTlv T1 = (STSBerTlv) (terminal.getTerminalData().get(
                    "DF34"));
            STSBerTlv T2 = (STSBerTlv) (terminal.getIccData().get("5F2D"));
            if (T1 != null && T2 != null) {
                byte[] supportedLanguages = T1.getValue();
                byte[] cardLanguagePreference = T2.getValue();
                // Languages are matched as two-byte pairs in the card's order of preference, so
                // the card's choice wins over the terminal's order. An odd trailing byte in either
                // list is ignored, and any exception here, including a missing terminal or data
                // map, falls through to "en".
                for (int x = 0; x <= (cardLanguagePreference.length - 2); x += 2) {
                    for (int y = 0; y <= (supportedLanguages.length - 2); y += 2) {
                        if ((cardLanguagePreference[x] == supportedLanguages[y])
                                && (cardLanguagePreference[x + 1] == supportedLanguages[y + 1])) {
                            byte[] result = new byte[2];
                            result[0] = cardLanguagePreference[x];
                            result[1] = cardLanguagePreference[x + 1];
                            return result;
                        }
                    }
                }
            }
        } catch (Exception e) {/* let it go... */
        }
        // Used when either tag is missing, when no pair matches, or when reading the data fails.
        return "en".getBytes();
    }

    // implements the verifyPIN(byte[], int) method from STSPinVerification

    /**
     * Offline PIN verification. The first two bytes of the command are set to
     * the display language before the PIN check logic is run. Online PIN
     * verification is not supported by this class.
     *
     * @param theVerifyPINCommand the PIN verification data, its first two bytes
     *                            receive the display language
     * @param pinType             the type of pin verification - plaintext or enciphered
     * @return a byte[] ending in SW1/SW2
     */
    public byte[] verifyPIN(byte[] theVerifyPINCommand, int pinType) {
        if (!state) {
            terminal.logging.log(this, 0, 0,
                    "Control not opened");
            return PIN_TRANSACTION_CANCELLED;
        }
        // A null or one-byte command is replaced by the bare two-byte language code, so later code
        // can always read at least two bytes from it.
        if ((theVerifyPINCommand == null) || (theVerifyPINCommand.length < 2)) {
            theVerifyPINCommand = getDisplayLanguage();
        } else {
            // This overwrites the caller's array in place, so the caller's command also carries
            // the display language afterwards.
            System.arraycopy(getDisplayLanguage(), 0, theVerifyPINCommand, 0, 2);
        }
        // online PIN
        if (pinType == PIN_ENCIPHERED_ONLINE) {
            terminal.logging.log(this, 0, 0,
                    "basicPinVerification does not support Online Pin verification - "
                            + " use basicPinVerificationOnline instead");
            return PIN_PAD_FAILURE;
        }
        return doOfflinePINCheckLogic(theVerifyPINCommand, pinType);
    }

    /**
     * Do the offline pin checking logic
     *
     * @param theVerifyPINCommand data to use to verify
     * @param pinType             type of pin
     * @return the response
     */
    public byte[] doOfflinePINCheckLogic(byte[] theVerifyPINCommand,
                                         int pinType) {
        // respleteToPinCheck is the response message as required by EMV
        // keyReply is what the keyboard sends back.
        byte[] respleteToPinCheck = null;
        byte[] keyReply;
        int pinRetries;
        int pinCounterWas;
        boolean firstTime = true;
        // The counter is read once, before any attempt. After that it is taken from the SW2 of
        // each 63Cx answer, not read again from the card.
        pinRetries = getPinTriesLeft();
        do {
            // DF29 and DF30 are refreshed before every attempt, so the sending code sees the try
            // number and count for this attempt and not the previous one.
            storePinTryCounter(firstTime, pinRetries);
            // this should allow a host controlled start of PIN_progress
            switch (terminal.pinProgress.pinProgress(firstTime, pinRetries)) {
                case STSPinProgress.PIN_PA_PROCEED:
                    terminal.logging.log(
                            this,
                            0,
                            3,
                            "Attendant allows default action before PIN");
                    // A counter already at zero gives PIN_TRY_LIMIT_EXCEEDED without asking for a
                    // PIN. An unknown counter (-1) still allows the attempt.
                    if (pinRetries == 0) {
                        respleteToPinCheck = PIN_TRY_LIMIT_EXCEEDED;
                        terminal.logging.log(this, 0, 3,
                                "executePINCheck not attempted: PIN try limit exceeded",
                                respleteToPinCheck);
                    } else {
                        respleteToPinCheck = executePINCheck(firstTime,
                                pinRetries, theVerifyPINCommand, pinType);
                        terminal.logging.log(this, 0, 3,
                                "executePINCheck: got", respleteToPinCheck);
                    }
                    break;

                case STSPinProgress.PIN_PA_SKIP:
                    respleteToPinCheck = PIN_SKIPPED;
                    terminal.logging.log(
                            this,
                            0,
                            3,
                            "Attendant override attempt before PIN: proceed to next CVM",
                            respleteToPinCheck);
                    break;

                default:
                    respleteToPinCheck = PIN_TRANSACTION_CANCELLED;
                    terminal.logging.log(
                            this,
                            0,
                            3,
                            "Attendant override attempt before PIN: cancel transaction",
                            respleteToPinCheck);
                    break;
            }
            // only a 63Cx response allows another attempt
            if ((respleteToPinCheck == null)
                    || (respleteToPinCheck.length != 2)
                    || (respleteToPinCheck[0] != '\u0063')
                    || ((respleteToPinCheck[1] & 0xC0) != 0xC0)) {
                break;
            }
            // The low nibble is the number of tries the card says are left. For example, 63C2
            // gives 2, and 63C0 ends the loop.
            pinCounterWas = respleteToPinCheck[1] & 0x0F;
            if (pinCounterWas == 0) {
                break;
            }
            // If enabled, each wrong PIN must lower the counter by exactly one. For example, with
            // 3 tries, 63C2 is accepted but 63C3 is treated as a counter that does not decrement.
            // This check is skipped while the starting count is unknown.
            if (terminal.registry.getPinCounterDecrementCheck()) {
                if ((pinRetries != PIN_TRY_COUNT_UNKNOWN)
                        && (pinCounterWas != (pinRetries - 1))) {
                    respleteToPinCheck = PIN_COUNTER_DOES_NOT_DECREMENT;
                    break;
                }
            }
            // From here on, the count for the next attempt comes from the card's answer. So a
            // count that started unknown becomes known after the first wrong PIN.
            pinRetries = (respleteToPinCheck[1] & 0x0F);
            firstTime = false;
            terminal.cardHolderDisplay.displayMessage(12);
        } while (pinCounterWas != 0);
        // The result code is taken before the attendant is asked, so pinComplete and the override
        // helpers see the card's outcome and not the overridden one.
        int result = getResultCode(respleteToPinCheck, pinType);
        switch (result) {
            case STSPinProgress.PIN_R_OK:
                terminal.cardHolderDisplay
                        .displayMessage(11);
                break;

            case STSPinProgress.PIN_R_TRY_LIMIT_EXCEEDED:
                terminal.cardHolderDisplay
                        .displayMessage(17);
                // When configured, the "PIN locked" message stays until a key is pressed or the
                // card is removed. Each 5 second timeout checks the card again, so this can wait
                // as long as the card stays in.
                if (terminal.registry.pinLockedWaitForKey()) {
                    boolean waiting = true;
                    do {
                        keyReply = terminal.cardHolderKeyPad
                                .getKey(5000);
                        // Only the first two bytes are compared, so a shorter key reply would
                        // throw here.
                        if ((keyReply[0] == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[0])
                                && (keyReply[1] == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1])) {
                            waiting = terminal.smartCardReader.isCardIn();
                        } else {
                            waiting = false;
                        }
                    } while (waiting);
                }
                break;

            default:
                terminal.cardHolderDisplay
                        .displayMessage(0);
        }
        // In case 2, the cancel happens unconditionally. The default case goes through
        // attemptCancelTransaction, which refuses to override some outcomes.
        switch (terminal.pinProgress.pinComplete(result)) {
            case STSPinProgress.PIN_PC_DEFAULT:
                terminal.logging.log(this, 0, 3,
                        "Attendant allows default action after PIN");
                break;

            case STSPinProgress.PIN_PC_NEXT_CVM:
                terminal.logging.log(this, 0, 3,
                        "Attendant override attempt after PIN: proceed to next CVM");
                respleteToPinCheck = attemptNextCVM(respleteToPinCheck, result,
                        "PIN verification");
                break;

            case STSPinProgress.PIN_PC_CANCEL_TRANSACTION:
                terminal.logging.log(this, 0, 3,
                        "Attendant action to cancel transaction after pin entry");
                respleteToPinCheck = PIN_TRANSACTION_CANCELLED;
                break;

            default:
                terminal.logging.log(this, 0, 3,
                        "Attendant override attempt after PIN: cancel transaction");
                respleteToPinCheck = attemptCancelTransaction(
                        respleteToPinCheck, result, "PIN verification");
        }
        return respleteToPinCheck;
    }

    /**
     * Set the pin cancel control.
     * <p/>
     * This is used to give the host the opportunity to cancel a cardholder pin
     * input operation in progress, or to highlight the fact that a cancel
     * operation is permitted.
     *
     * @param code the required pin cancel control.
     */
    public synchronized void setPinCancelControl(int code) {
        pinCancelControl = code;
    }

    /**
     * Look to see if the host has given permission for pin entry to be
     * terminated or cancelled.
     *
     * @return the current pin cancel control.
     */
    public synchronized int getPinCancelControl() {
        return pinCancelControl;
    }

    /**
     * Tie us into the Terminal.
     */
    public void setParent(STSTerminal master) {
        terminal = master;
        // The listener manager is registered as a display source each time this is called. Calling
        // it twice registers it twice.
        master.addDisplayMessageSource(displayListeners);
    }

    /**
     * This method must be called by the client before anything else can work
     * for this class.
     *
     * @throws STSBusinessLogicException if the parent has not been set
     */
    public void open() throws STSBusinessLogicException {
        if (terminal == null)
            throw new STSBusinessLogicException("parent has not been set");
        state = true;
    }

    /**
     * Once called this classes functions will cease to work until it has been
     * opened again.
     */
    public void close() {
        state = false;
    }

    /**
     * Returns the state of this object.
     *
     * @return a boolean indicating whether this object is open or not. True ==
     * open; false == close.
     */
    public boolean getState() {
        return state;
    }

    /**
     * Displays the amount of the transaction for the pin verification and,
     * if configured, asks the cardholder to confirm it.
     *
     * @return RESP_OK if the PIN entry may go on, otherwise the response to
     * return from the verification.
     */
    protected byte[] displayAmount() {
        byte[] result;
        STSEMVTerminal et = (STSEMVTerminal) terminal;
        // Tag 9F02 is read twice and must be present. If it is missing, this throws a
        // NullPointerException, because this method does not catch it.
        final String amount = STSPacking.fromPackedByte(
                STSEMVRegistry.getBerTlv(et.getTerminalData(), "9F02")
                        .getValue(), 0,
                STSEMVRegistry.getBerTlv(et.getTerminalData(), "9F02")
                        .getLength());
        et.cardHolderDisplay.setParameter(amount, 0);
        STSBerTlv tlv = STSEMVRegistry.getBerTlv(et.getTerminalData(), "9C");
        // If tag 9C is absent, the transaction is treated as goods and services. Only the first
        // byte of the type is compared with the refund code.
        byte[] transactionType = ISO_GOODSnSERVICES;
        if (tlv != null) {
            transactionType = tlv.getValue();
        }
        if (transactionType[0] == ISO_REFUND[0]) {
            et.cardHolderDisplay.displayMessage(18);
        } else if (et.registry
                .getEnhancedPinVerificationDisplayAppNameEnabled()) {
            et.cardHolderDisplay
                    .displayMessage(30);
        } else {
            et.cardHolderDisplay.displayMessage(9);
        }
        if (terminal.registry.getPinVerificationConfirmAmount()) {
            terminal.getLogging().log(this, 0,
                    2, "Prompt cardholder to confirm amount");
            terminal.getTerminalData(); // Get current data
            terminal.getCardHolderDisplay().displayMessage(
                    34);
            int timeout = terminal.registry.getPinVerificationConfirmAmountTimeout();
            result = terminal.getCardHolderKeyPad().getKey(timeout);
            // A valid confirmation is a three-byte reply: a key byte followed by 90 00. Any other
            // length or ending is logged as a failure.
            if ((result.length != 3)
                    || !ByteArrayUtils.check(result, new byte[] { -112, 0 })) {
                terminal.getLogging().log(this, 0,
                        0,
                        "Failed to confirm amount, response", result);
                // A timeout reply is passed back as PIN_TIME_OUT. Every other bad reply is
                // reported as a pin pad failure.
                if (ByteArrayUtils.check(result, PIN_TIME_OUT)) {
                    return PIN_TIME_OUT;
                } else {
                    // Still could be a pinpad error
                    return PIN_PAD_FAILURE;
                }
            } else if (result[0] != 13) {
                terminal.getLogging().log(this, 0,
                        1,
                        "Cardholder cancelled at confirm amount, response",
                        result);
                return PIN_TRANSACTION_CANCELLED;
            } else {
                terminal.getLogging().log(this, 0,
                        1,
                        "Cardholder confirmed amount, response", result);
                terminal.getCardHolderDisplay().displayMessage(
                        27);
                terminal.getCardHolderDisplay().displayMessage(
                        28);
                terminal.getCardHolderDisplay().displayMessage(
                        29);
            }
        } else {
            // The delay before PIN entry is only applied when no confirmation is asked for,
            // because the confirmation already paces the cardholder.
            delayBeforePin();
        }
        return STSSerialPortConstants.RESP_OK;
    }

    /**
     * Sends a GET DATA command to the card to discover the PIN try counter.
     * Any failure is logged and leaves the counter unknown.
     *
     * @return the current value of the pin try counter, or
     * PIN_TRY_COUNT_UNKNOWN.
     */
    protected int getPinTriesLeft() {
        int triesLeft = PIN_TRY_COUNT_UNKNOWN;
        try {
            byte[] r;
            // The GET_DATA template is copied so the shared constant keeps its original bytes.
            // Only P1-P2 at offset 2 are set to 9F17.
            byte[] GetData = new byte[GET_DATA.length];
            System.arraycopy(GET_DATA, 0, GetData, 0, GetData.length);
            STSPacking.toPackedByte(GetData, 2, "9F17", 0, 4);
            terminal.logging.log(this, 0, 3,
                    "sent Get Data [PIN Try Counter]", GetData);
            r = terminal.smartCardReader.exchangeAPDU(GetData,
                    terminal.smartCardReader.getTimeout());
            terminal.logging.log(this, 0, 3,
                    "got PIN Try Counter", r);
            // The answer must end in 90 00 and hold exactly a one-byte 9F17 TLV. Anything else,
            // including a short or null answer, is caught below and leaves the counter unknown.
            if ((r[r.length - 2] == -112) && (r[r.length - 1] == 0)) {
                STSBerTlv TlvCounter = new STSBerTlv(r, 0, (r.length - 2));
                if (TlvCounter.getTag().compareTo("9F17") != 0) {
                    throw new STSBusinessLogicException(
                            "got Tag '"
                                    + TlvCounter.getTag()
                                    + "' when expecting '"
                                    + "9F17"
                                    + "'");
                } else if (TlvCounter.getLength() != 1) {
                    throw new STSBusinessLogicException(
                            "got Length'"
                                    + TlvCounter.getLength()
                                    + "' when expecting '1'");
                } else {
                    // The byte is sign-extended, so a value above 127 would become negative.
                    // storePinTryCounter then drops it like an unknown count.
                    triesLeft = TlvCounter.getValue()[0];
                }
            } else {
                throw new STSBusinessLogicException("unexpected result '"
                        + STSPacking.fromPackedByte(r, r.length - 2, 2) + "'");
            }
        } catch (Exception e) {
            terminal.logging.log(this, 0, 0,
                    "problem getting PIN Try Counter: " + e.toString());
        }
        return triesLeft;
    }

    /**
     * Stores <code>FIRST_PIN_TRY</code> (DF29) and <code>PIN_TRIES_LEFT</code>
     * (DF30) in the terminal hash table, so they can be picked up by the
     * program doing the sending.
     *
     * @param firstTime    true if this is the first try
     * @param pinTriesLeft how many PIN tries the card is offering
     */
    protected void storePinTryCounter(boolean firstTime, int pinTriesLeft) {
        try {
            // remove any old results
            terminal.getTerminalData().remove("DF29");
            terminal.getTerminalData().remove("DF30");
            // Store first pin try condition
            byte firstTryByte = 0x01;
            // DF29 is 0x00 on the first try and 0x01 on later tries, which is the inverse of the
            // boolean.
            if (firstTime) {
                firstTryByte = 0x00;
            }
            STSBerTlv firstPinTry = new STSBerTlv("DF29", 1,
                    new byte[]{firstTryByte});
            terminal.getTerminalData().put("DF29", firstPinTry);
            // Store pin tries left if known
            if (pinTriesLeft >= 0) {
                byte pinTriesLeftByte = (byte) pinTriesLeft;
                STSBerTlv pinTriesLeftTag = new STSBerTlv("DF30", 1,
                        new byte[]{pinTriesLeftByte});
                terminal.getTerminalData().put("DF30",
                        pinTriesLeftTag);
            }
        } catch (Exception e) {
            terminal.logging.log(this, 0,
                    3,
                    "Error storing FIRST_PIN TRY or PIN_TRIES_LEFT in terminal hashtable "
                            + e.getMessage());
        }
    }

    /**
     * Translate byte[], the response to a PIN check into a return value. This
     * method may be overridden by a derived class. Note it expects and takes
     * arguments conforming to ISO 7816.
     *
     * @param response result of the executePINCheck command.
     * @param pinType  the type of PIN verification.
     * @return the result code of the verification
     */
    protected int getResultCode(byte[] response, int pinType) {
        // not checked / unexpected result
        int result = STSPinProgress.PIN_R_UNKNOWN;
        if ((response != null) && (response.length >= 2)) {
            // Matching is done on the trailing bytes only, so data that comes before the status
            // word does not matter. The order of the tests matters if two constants share a tail.
            if (matchSW(response, PIN_OK)) {
                // Success is reported as 10 for an online PIN and 0 for an offline PIN.
                result = ((pinType == PIN_ENCIPHERED_ONLINE) ? STSPinProgress.PIN_R_ONLINE_OK
                        : STSPinProgress.PIN_R_OK);
            } else if (matchSW(response, PIN_TRY_LIMIT_EXCEEDED)) {
                result = STSPinProgress.PIN_R_TRY_LIMIT_EXCEEDED;
            } else if (matchSW(response, new byte[]{(byte) 0x69,
                    (byte) 0x83})
                    || matchSW(response, new byte[]{(byte) 0x69,
                    (byte) 0x84})) {
                result = STSPinProgress.PIN_R_TRY_LIMIT_EXCEEDED;
            } else if (matchSW(response, PIN_PAD_FAILURE)) {
                result = STSPinProgress.PIN_R_PAD_FAILURE;
            } else if (matchSW(response, PIN_NOT_SUPPORTED)) {
                result = STSPinProgress.PIN_R_NOT_SUPPORTED;
            } else if (matchSW(response, PIN_TIME_OUT)) {
                result = STSPinProgress.PIN_R_TIME_OUT;
            } else if (matchSW(response, PIN_COUNTER_DOES_NOT_DECREMENT)) {
                result = STSPinProgress.PIN_R_COUNTER_DOES_NOT_DECREMENT;
            } else if (matchSW(response, PIN_SKIPPED)) {
                result = STSPinProgress.PIN_R_SKIPPED;
                // used to indicate that the application wants to proceed to
                // next CVM
            } else if (matchSW(response, PIN_TRANSACTION_CANCELLED)) {
                result = STSPinProgress.PIN_R_TRANSACTION_CANCELLED;
            } else if (matchSW(response, PIN_PAD_FAILURE_3DES_MISMATCH)) {
                result = STSPinProgress.PIN_R_PAD_FAILURE_3DES_MISMATCH;
                // used to indicate PP-3DES mismatch
            }
        }
        return result;
    }

    /**
     * Returns true if the rightmost bytes of response match the bytes contained
     * in sw, false otherwise. If sw longer than response, then response deemed
     * to not match.
     *
     * @param response the response to check
     * @param sw       the status bytes to look for
     * @return whether the response ends with sw
     */
    protected final boolean matchSW(byte[] response, byte[] sw) {
        // If sw is empty, the method returns true for any response.
        int rLen = response.length;
        int sLen = sw.length;
        if (sLen > rLen)
            return false;
        for (int ix1 = 0, ix2 = (rLen - sLen); ix1 < sLen; ix1++, ix2++) {
            if (response[ix2] != sw[ix1])
                return false;
        }
        return true;
    }

    /**
     * Attendant attempt to proceed to the next available CVM. Some results
     * cannot be overridden. On entry, is the standard response byte[] from a
     * command, on exit the response may be a crafted byte[], such as
     * PIN_SKIPPED.
     *
     * @param response     call response to match
     * @param resultCode   from the verification attempt
     * @param actionString identifying the category of the failure
     * @return a manufactured response that matches that of the call.
     */
    protected byte[] attemptNextCVM(byte[] response, int resultCode,
                                    String actionString) {
        // Only a timeout (4) and a cancel (7) are turned into PIN_SKIPPED. Every other result
        // keeps the original response.
        switch (resultCode) {
            case STSPinProgress.PIN_R_OK:
                // Operation was a success, can't be overriden
                terminal.logging.log(this, 0,
                        3,
                        actionString + " satisfactory: cannot be overriden");
                break;
            case STSPinProgress.PIN_R_TIME_OUT:
                // Operation timed out, it's possible so say that the user asked
                // the system to proceed....
                terminal.logging
                        .log(
                                this,
                                0,
                                3,
                                actionString
                                        + " failed - Time-out on PIN entry: proceed to next CVM successful");
                response = PIN_SKIPPED;
                break;
            case STSPinProgress.PIN_R_COUNTER_DOES_NOT_DECREMENT:
                // Card write error - can't decide whether or not it's ok to
                // continue here
                terminal.logging
                        .log(this, 0, 3,
                                actionString
                                        + " failed - PIN counter does not decrement: cannot be overriden");
                break;
            case STSPinProgress.PIN_R_TRANSACTION_CANCELLED:
                // Cardholder to be asked whether to go to next
                terminal.logging.log(this, 0,
                        3, actionString
                                + " failed - Transaction cancelled: proceed to next CVM successful");
                response = PIN_SKIPPED;
                break;
            case STSPinProgress.PIN_R_UNKNOWN:
                // unexpected result
                terminal.logging
                        .log(this, 0, 3,
                                actionString
                                        + " failed - Unexpected result from card: cannot be overriden");
                break;
            default:
                // override has no effect on the other results
                terminal.logging
                        .log(this, 0, 3,
                                actionString
                                        + " failed - proceed to next CVM: override has no effect");
                break;
        }
        return response;
    }

    /**
     * Attempt to cancel the entire transaction. Some results cannot be
     * overridden. On entry, has the standard response byte[] from a command,
     * on exit the response may be a crafted byte[], such as
     * PIN_TRANSACTION_CANCELLED.
     *
     * @param response     call response to match
     * @param resultCode   from the verification attempt
     * @param actionString identifying the category of the failure
     * @return a manufactured response that matches that of the call.
     */
    protected byte[] attemptCancelTransaction(byte[] response, int resultCode,
                                              String actionString) {
        // Here, timeout and cancel are left unchanged. The remaining failure codes, such as 1, 2,
        // 3, 6 and 9, become PIN_TRANSACTION_CANCELLED.
        switch (resultCode) {
            case STSPinProgress.PIN_R_OK:
                // Operation was a success, can't be overriden
                terminal.logging.log(this, 0,
                        3,
                        actionString + " satisfactory: cannot be overriden");
                break;
            case STSPinProgress.PIN_R_TIME_OUT:
                terminal.logging
                        .log(this, 0, 3,
                                actionString
                                        + " failed - Time-out on PIN entry: override has no effect");
                break;
            case STSPinProgress.PIN_R_COUNTER_DOES_NOT_DECREMENT:
                // Card write error - can't decide whether or not it's ok to
                // continue here
                terminal.logging
                        .log(this, 0, 3,
                                actionString
                                        + " failed - PIN counter does not decrement: cannot be overriden");
                break;
            case STSPinProgress.PIN_R_TRANSACTION_CANCELLED:
                terminal.logging.log(this, 0,
                        3, actionString
                                + " failed - Transaction cancelled: override has no effect");
                break;
            case STSPinProgress.PIN_R_UNKNOWN:
                // unexpected result
                terminal.logging
                        .log(this, 0, 3,
                                actionString
                                        + " failed - Unexpected result from card: cannot be overriden");
                break;
            default:
                // All other failures are possible cancels
                terminal.logging.log(this, 0,
                        3,
                        "Attendant override after PIN: cancel successful");
                response = PIN_TRANSACTION_CANCELLED;
                break;
        }
        return response;
    }

    /**
     * Get the CA Certificate data
     * <p/>
     * Determine the correct CA Public Key using DFName and Public Key Index,
     * generate the Data Package containing CAPublicKeyExponent and
     * CAPublicKeyModulus
     *
     * @return Data Package for CA Public Key
     */
    private byte[] getCertificateAuthorityPublicKeyData() {
        // Tag 84 and tag 9F22 must both be present, and there must be a key for the pair.
        // Otherwise this throws.
        byte[] dfName = ((STSBerTlv) terminal.iccData.get("84")).getValue();
        byte[] pkIndex = ((STSBerTlv) terminal.terminalData.get("9F22"))
                .getValue();
        byte[] ridCAPKI = new byte[6];
        // The key is looked up by six bytes: the first five bytes of the DF name followed by the
        // key index, packed as a 12-character hex string.
        System.arraycopy(dfName, 0, ridCAPKI, 0, 5);
        System.arraycopy(pkIndex, 0, ridCAPKI, 5, 1);
        STSKey caPublicKey = (STSKey) ((STSEMVTerminal) terminal).terminalKeys
                .get(STSPacking.fromPackedByte(ridCAPKI, 0, 6));
        int caPublicKeyExponent = caPublicKey.getExponent();
        byte[] caPublicKeyModulus = caPublicKey.getModulus();
        byte[] certificateAuthorityPublicKeyData = new byte[caPublicKeyModulus.length + 1];
        // The first byte encodes the exponent: 3 stays 3, and 65537 becomes 0xFF. Any other
        // exponent leaves the byte as 0.
        if (caPublicKeyExponent == 3) {
            certificateAuthorityPublicKeyData[0] = 3;
        } else if (caPublicKeyExponent == 65537) {
            certificateAuthorityPublicKeyData[0] = (byte) 0xFF;
        }
        System.arraycopy(caPublicKeyModulus, 0,
                certificateAuthorityPublicKeyData, 1, caPublicKeyModulus.length);
        return certificateAuthorityPublicKeyData;
    }

    /**
     * Set a TLV Data package
     *
     * @param tag   the tag for the value to store
     * @param value the value to store
     */
    private void setTLVData(String tag, byte[] value) {
        try {
            // A TLV that cannot be built is silently not stored, so the keypad may then find the
            // tag missing.
            terminal.terminalData.put(tag, new STSBerTlv(tag, value.length,
                    value));
        } catch (STSBerTlvException ex) {
        }
    }

    /**
     * Set the Certificate Authority Public Key Data package
     *
     * @param certificateAuthorityPublicKeyData the Certificate Authority Public Key
     *                                          data
     */
    private void setCertificateAuthorityPublicKeyData(
            byte[] certificateAuthorityPublicKeyData) {
        setTLVData("DF46", certificateAuthorityPublicKeyData);
    }

    /**
     * Set the PIN Encipherment Key Data package
     *
     * @param pinEnciphermentKeyData the PIN encipherment key data
     */
    private void setPINEnciphermentKeyData(byte[] pinEnciphermentKeyData) {
        setTLVData("DF47", pinEnciphermentKeyData);
    }

    /**
     * Set the Get Challenge Command Response Data package
     *
     * @param getChallengeResponse the card's response to GET CHALLENGE
     */
    private void setGetChallengeResponse(byte[] getChallengeResponse) {
        setTLVData("DF48", getChallengeResponse);
    }

    /**
     * Create the PIN Macro Data
     *
     * @return The PIN Macro Data
     */
    private byte[] createPINMacroData(byte[] pinData,
                                      byte[] tlvValuesForPINMacro) {
        // The macro data is laid out as: two language bytes, a two-byte packed macro number (four
        // hex digits), then the length-prefixed tag values. Pack errors leave the data cut short.
        ByteArrayOutputStream macroData = new ByteArrayOutputStream(0);
        try {
            byte[] languageCode = new byte[2];
            // This assumes pinData has at least two bytes. verifyPIN guarantees this.
            System.arraycopy(pinData, 0, languageCode, 0, languageCode.length);
            macroData.write(languageCode);
            byte[] MacroNumber = new byte[2];
            STSPacking.toPackedByte(MacroNumber, 0, terminal.registry.getPINVerificationMacroNumber(), 0, 4);
            macroData.write(MacroNumber);
            macroData.write(tlvValuesForPINMacro);
        } catch (IOException | STSPackingException ex) {
        }
        return macroData.toByteArray();
    }

    /**
     * Set the TLV data package for the PIN Macro Data
     *
     * @return <b>true</b> on success <b>false</b> on failure to send the Get
     * Challenge command to the SmartCard
     */
    private boolean setTLVsForPINMacroData(byte[] pinData) {
        byte[] certificateAuthorityPublicKeyData = getCertificateAuthorityPublicKeyData();
        setCertificateAuthorityPublicKeyData(certificateAuthorityPublicKeyData);
        // The encipherment key data is pinData without its two language bytes.
        byte[] pinEnciphermentKeyData = new byte[pinData.length - 2];
        System.arraycopy(pinData, 2, pinEnciphermentKeyData, 0,
                pinEnciphermentKeyData.length);
        setPINEnciphermentKeyData(pinEnciphermentKeyData);
        // This is the GET CHALLENGE command APDU with Le 00.
        byte[] getChallengeCommand = new byte[5];
        getChallengeCommand[0] = (byte) 0x00;
        getChallengeCommand[1] = (byte) 0x84;
        getChallengeCommand[2] = (byte) 0x00;
        getChallengeCommand[3] = (byte) 0x00;
        getChallengeCommand[4] = (byte) 0x00;
        int timeout = terminal.registry.getPinVerificationTimeout();
        byte[] responseToGetChallenge = terminal.smartCardReader
                .exchangeAPDU(getChallengeCommand, timeout);
        // Only a 10-byte reply ending in the OK status is accepted. That means 8 challenge bytes
        // plus the status word are stored whole in DF48.
        if ((responseToGetChallenge != null) && (responseToGetChallenge.length == 10)
                && ByteArrayUtils.check(responseToGetChallenge, STSSerialPortConstants.RESP_OK)) {
            setGetChallengeResponse(responseToGetChallenge);
            return true;
        }
        return false;
    }

    /**
     * Get the TLV data package for the PIN Macro Data
     *
     * @return the PIN Macro TLV data
     */
    private byte[] getTLVsForPINMacroData(byte[] pinData) {
        ByteArrayOutputStream macroData = new ByteArrayOutputStream(0);
        String[] macroTags = terminal.registry.getPINVerificationMacroTags();
        // The tags are written in registry order. This order must match what the macro on the
        // keypad expects, because tags are not named in the data.
        for (int i = 0; i < macroTags.length; i++) {
            // Each tag is written as a two byte length followed by its value,
            // a missing tag as a zero length
            try {
                STSBerTlv actTag = (STSBerTlv) terminal.terminalData
                        .get(macroTags[i]);
                if (actTag != null) {
                    byte value[] = actTag.getValue();
                    // The length is written big-endian in two bytes. For example, a 258-byte value
                    // gives 01 02.
                    macroData.write((value.length >> 8) & 0xFF);
                    macroData.write(value.length & 0xFF);
                    macroData.write(value);
                } else {
                    macroData.write(new byte[]{0, 0});
                }
            } catch (IOException e) {
            }
        }
        return macroData.toByteArray();
    }

    /**
     * Display messages before the Enhanced PIN Check
     *
     * @param first        Whether this is the first prompt
     * @param pinTriesLeft The counter of tries left
     */
    protected void displayBeforeEnhancedPinCheck(boolean first,
                                                 int pinTriesLeft) {
        // On the first try, a message is shown only when one try is left. On later tries, a
        // message is always shown, and it is different when one try is left.
        if (first) {
            if (pinTriesLeft == 1) {
                terminal.cardHolderDisplay
                        .displayMessage(15);
                delayBeforePin();
            }
        } else {
            if (pinTriesLeft == 1) {
                terminal.cardHolderDisplay
                        .displayMessage(14);
                delayBeforePin();
            } else {
                terminal.cardHolderDisplay
                        .displayMessage(13);
                delayBeforePin();
            }
        }
        terminal.cardHolderDisplay
                .displayMessage(79);
        fireEnterPinDisplayEvent();
    }

    protected void delayBeforePin() {
        int delayBeforePIN = terminal.registry.getEnhancedPinVerificationDelayBeforePIN();
        // If the delay is zero or less, nothing is shown or waited for. An interrupt just ends the
        // wait early.
        if (delayBeforePIN > 0) {
            try {
                terminal.cardHolderDisplay
                        .displayMessage(75);
                Thread.sleep(delayBeforePIN);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Displays the amount on the first try and the prompts, then sends the
     * PIN verification and processes the response, taking account of a
     * cancel by the host during PIN entry.
     *
     * @param first        whether or not this is the first call.
     * @param pinTriesLeft how many tries when this attempt started.
     * @param pinData      the PIN verification data.
     * @param pinType      PlainText (0) or Enciphered (1).
     * @return a byte array ending in SW1-SW2
     */
    private byte[] executeEnhancedPINCheck(boolean first, int pinTriesLeft,
                                           byte[] pinData, int pinType) {
        byte[] result = null;
        int ix;
        // The amount is shown, and possibly confirmed, only on the first attempt. A refusal or
        // failure there is returned before any PIN is entered.
        if (first) {
            result = displayAmount();
            if (!ByteArrayUtils.check(result, STSSerialPortConstants.RESP_OK)) {
                return result;
            }
        }
        displayBeforeEnhancedPinCheck(first, pinTriesLeft);
        // A value of 3 marks a PIN entry as in progress while the command runs. The host can
        // change it during the entry, and the value is read back below.
        setPinCancelControl(3);
        result = sendVerifyPINCommand(pinData, pinType);
        ix = getPinCancelControl();
        // A value of 1 means the host cancelled. This overrides whatever the keypad returned.
        if (ix == 1) {
            // the host cancelled the transaction
            result = PIN_TRANSACTION_CANCELLED;
        } else {
            // A reply of 8E0B is treated as a timeout unless the host set the control to 2. In
            // that case the raw reply is kept.
            if ((result[0] == (byte) 0x8E) && (result[1] == (byte) 0x0B)) {
                if (ix != 2) {
                    // PIN prompt has timed out
                    result = PIN_TIME_OUT;
                }
            }
        }
        // The control is reset to 0 so a later host set does not affect the next attempt.
        setPinCancelControl(0);
        return result;
    }

    protected byte[] sendVerifyPINCommand(byte[] pinData, int pinType) {
        // The macro path is used only when it is enabled and the PIN is enciphered. A plaintext
        // PIN always goes straight to the keypad.
        if ((useProcessPINMacro) && (pinType == PIN_ENCIPHERED_ICC)) {
            return sendVerifyEncipheredPINMacroCommand(pinData, pinType);
        } else {
            return terminal.cardHolderKeyPad.checkPIN(pinData, pinType);
        }
    }

    /**
     * Send a Verify Enciphered PIN Macro Command
     *
     * @return A <b>byte[]</b> array containing the response from the key pad
     */
    protected byte[] sendVerifyEncipheredPINMacroCommand(byte[] pinData,
                                                         int pinType) {
        byte[] result = null;
        if (!setTLVsForPINMacroData(pinData)) {
            // A failed GET CHALLENGE is reported as the serial port not responding, and no PIN is
            // prompted.
            result = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
        } else {
            byte[] tlvsForPINMacro = getTLVsForPINMacroData(pinData);
            byte[] pinMacroData = createPINMacroData(pinData, tlvsForPINMacro);
            int timeout = terminal.registry.getPinVerificationTimeout();
            result = terminal.cardHolderKeyPad
                    .executePINMacro(pinMacroData, timeout);
        }
        return result;
    }

    /**
     * Execute a PIN verification - call the enhanced implementation if
     * enhanced.
     *
     * @param first        determines whether or not were on a retry.
     * @param pinTriesLeft is at this instant.
     * @param pinData      complete command to send to the pin pad - person may not
     *                     have entered a pin yet!
     * @param pinType      PLAIN_TEXT or ENCIPHERED , and maybe more
     * @return the result of the PIN attempt/
     */
    protected byte[] executePINCheck(boolean first, int pinTriesLeft,
                                     byte[] pinData, int pinType) {
        byte[] respleteToPinCheck;
        if (isEnhanced) {
            respleteToPinCheck = executeEnhancedPINCheck(first, pinTriesLeft,
                    pinData, pinType);
        } else {
            // The non-enhanced path shows no amount and no try messages. The host cancel value is
            // set but not read back.
            fireEnterPinDisplayEvent();
            setPinCancelControl(3);
            respleteToPinCheck = sendVerifyPINCommand(pinData, pinType);
            setPinCancelControl(0);
        }
        return respleteToPinCheck;
    }

    /**
     * Fire DisplayMessage with enter pin prompt
     */
    protected void fireEnterPinDisplayEvent() {

        DisplayMessageImpl message = new DisplayMessageImpl();
        DisplayMessagePinPromptImpl pinPrompt = new DisplayMessagePinPromptImpl();
        pinPrompt.addElement(new DisplayMessageElement_prompt("09"));
        message.addUnorderedElementContainer(pinPrompt);
        displayListeners.displayMessage(message, terminal.registry);

    }
}
