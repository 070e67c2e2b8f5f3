package sts.applicationlogic;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSCVMProcessing;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSStandInProcessing;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSDate;
import sts.common.STSDateException;
import sts.common.STSDol;
import sts.common.STSDolException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.common.STSTagList;
import sts.common.STSTagListException;
import sts.drivers.cardholder.STSCardHolderKeyPad;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * EMV application logic: prepares the terminal data and state for an EMV transaction.
 */
public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {

    // version string
    private static final String version = "STS EMV Application Logic 4.12 27/08/2009";

    // internal result codes
    private final int GOONLINE = 10;
    /**
     * Internal result codes that flow from terminal action analysis into doGenerateAC1, out of
     * card action analysis and doProcessAcquirerReponse, and into doCompletion. doCompletion also
     * tests type == 11 literally for APPROVE, so these values cannot be renumbered on their own.
     */
    private final int APPROVE = 11;
    private final int DECLINE = 12;
    private final int REFER = 13;
    private final int CDAFAIL = 14;

    /**
     * The transaction being processed; besides supplying the terminal in the constructor, it owns
     * the transactionTiming array that the STSTIMING blocks fill.
     */
    private STSEMVTransaction tr;
    /**
     * Captured once in the constructor, so the transaction date and time objects and every
     * certificate expiry, effective-date and expiration check measure against the same instant.
     */
    private Calendar transactionTime;
    /**
     * Five bytes copied from the front of the card's DF name (tag 84) at the start of state 0.
     * They prefix the CA key index when terminal keys are looked up, and doCheckPIN reuses them
     * for a late issuer key extraction.
     */
    private byte[] rid;

    // Card certification objects
    // issuer public key
    private STSDa issuerPublicKey = null;
    /**
     * issuerPublicKey is set whenever an issuer certificate is verified (SDA, getIccPublicKey, or
     * the late extraction in doCheckPIN) and is the key extractModulusforEncipheredPIN recovers
     * with. iccPublicKey comes from getIccPublicKey during CDA setup or DDA; it serves CDA
     * signature recovery and, when no PIN certificate exists, PIN encipherment.
     */
    private STSDa iccPublicKey = null;

    // further data for SDA
    private byte[] signedApplicationData;

    // set for terminal types that support offline processing only
    private boolean terminalOfflineOnly = false;

    // Reference processing control
    private int refProcCode = 0;
    /**
     * Values of refProcCode. The two NOW codes make doApplicationLogic return without ending, so
     * finally sets state 4 (card referral) or 5 (issuer referral). REF_LATER lets the transaction
     * end, after which finally sets trslt to 3 and state 7 or 8. 0 means no referral is pending.
     */
    private static final int REF_NOW_CARD = 1;
    private static final int REF_NOW_ISSUER = 2;
    private static final int REF_LATER = 3;

    /**
     * Set when a refund's selected AID allows offline refunds. Terminal Risk Management is then
     * skipped, and a GOONLINE card answer goes to doRefundOfflineProcessing instead of
     * authorisation.
     */
    private boolean refundOffline = false;
    /**
     * Raised just before the early return that asks the attendant for cashback; finally turns it
     * into state 2 when no referral is pending.
     */
    private boolean promptCashback = false;
    /**
     * Raised just before the early return that asks for the amount; finally turns it into state 1,
     * but only when promptCashback is not also set.
     */
    private boolean promptAmount = false;

    /**
     * Set when a CVM needs a later signature or when cvmp reports that a CVM is still required.
     * finally keeps it only for results 1 to 3 or for a pending later referral, and then exits
     * with state 6 or 8 instead of 11 or 7.
     */
    private boolean cvmLater = false;
    /**
     * Set by doInitiateApplication. When still true at the end, finally gives state 9 and does not
     * power the card off; the abort and cancel paths clear it.
     */
    private boolean visaEasyEntry = false;
    /**
     * True once processing has reached an end (normal completion, abort or cancel). It is false
     * after an early return for a prompt or referral, and also after a non-abort failure that is
     * only logged; in both cases finally chooses a resume or next-AID state.
     */
    private boolean endEmvNow = false;

    /**
     * True after getIccPublicKey succeeded for a card offering combined DDA/AC. It selects the CDA
     * variants of GENERATE AC and is cleared when a CDOL lacks the unpredictable number or CDA
     * verification fails.
     */
    private boolean doCombinedDda = false;
    /**
     * DOL data sent with GPO and the two GENERATE ACs, plus the unsigned objects of a 77 AC
     * response. doCombinedDynamicDataAuthentication hashes them in that order to check the
     * Transaction Data Hash Code.
     */
    private byte[] pdolData = null;
    private byte[] cdol1Data = null;
    private byte[] cdol2Data = null;
    private byte[] cdaData = null;

    // Terminal objects
    private STSEMVTerminal et;
    private STSEMVRegistry reg;
    private STSSmartCardReader scr;
    private STSCardHolderKeyPad key;
    private STSLogging log;
    /**
     * Business logic that supplies the exception file check, last amount authorised, referral
     * authorisation, timeouts and the dummy authorisation code.
     */
    private STSBusinessLogic cps;
    private STSStandInProcessing sip;
    private STSCVMProcessing cvmp;
    /**
     * Scratch TLV shared by several methods; the constructor and doApplicationLogic declare a
     * local tlv that hides it.
     */
    private STSBerTlv tlv;

    // Terminal parameters
    private String terminalDataset;
    /**
     * Transaction sequence counter after the increment in the constructor; every log call passes
     * it to tag the entries.
     */
    private int tno; // transaction number
    /**
     * First byte of Terminal Type (9F35); its low nibble is also tested by the cash conditions of
     * the CVM List.
     */
    private byte ttype; // terminal type
    /**
     * Three bytes holding method code, condition code and result. doCardholderVerification writes
     * result 00 for still unknown, 01 for failed and 02 for successful.
     */
    private byte[] cvmres; // CVM Results
    /**
     * Five bytes, indexed 0 to 4 by terminal action analysis. Every step only ORs bits in, so a
     * bit once set stays set for the rest of the transaction.
     */
    private byte[] tvr; // Terminal Verification Results
    /**
     * Only byte 0 is used here, with one bit ORed in as each step is performed.
     */
    private byte[] tsi; // Transaction Status Information
    private byte[] arc; // Authorisation Response Code
    /**
     * Result reported to the caller. The code writes 2 for offline approval, 1 for other TC
     * approvals, 3 for referral later, 4 or 5 for declines and 9 for cancel, starting from 5.
     */
    private byte[] trslt; // Transaction result to card
    /**
     * One 5-byte Issuer Script Result per processed script from both script passes;
     * doIssuerToCardScriptprocessing2 packs them into DF04.
     */
    private Vector isr; // Issuer script results
    /**
     * Amount Authorised from 9F02. When opmode bit 0x80 is set the cashback is added to it, so the
     * later floor-limit and CVM amount checks see the sum.
     */
    private long amount; // Transaction Amount
    private long cashBack; // Cashback Amount
    private byte[] transactionType; // Transaction Type
    private byte[] tcapab; // Terminal capabilities
    /**
     * Created lazily as a SecureRandom on first use and reused for every unpredictable number of
     * the transaction.
     */
    private Random unpredictableNumber;
    /**
     * Option bits from DF0A, or OPMD_DEFAULT. In byte 0, 0x01 allows an amount prompt and a
     * cashback transaction with no Amount Other, 0x02 lets the merchant prompt for cashback, and
     * 0x80 adds cashback to the amount. In byte 1, the low nibble is the issuer referral mode and
     * the high nibble the card referral mode.
     */
    private byte[] opmode;
    /**
     * Value of DF09, whose byte 0 is the resume state: 0 new, 1 amount entered, 2 cashback
     * entered, 4 and 5 referral answered. finally also writes 6 to 11 as end or exit states.
     */
    private byte[] trstate;
    /**
     * Byte offsets into the data recovered from the issuer PK certificate. The certified modulus
     * starts at IPK_IPK (15) and ends before the 20-byte hash and the trailer, so a 128-byte
     * certificate holds 128 - 36 = 92 modulus bytes.
     */
    private static final int IPK_CF = 1;
    private static final int IPK_II = 2;
    private static final int IPK_CED = 6;
    private static final int IPK_CSNO = 8;
    private static final int IPK_HAI = 11;
    private static final int IPK_IPKAI = 12;
    private static final int IPK_IPKL = 13;
    private static final int IPK_IPKEL = 14;
    private static final int IPK_IPK = 15;
    /**
     * Byte offsets into a recovered ICC PK or PIN encipherment certificate. The modulus starts at
     * CPK_CPK (21), so with the 21 closing bytes a certificate of n bytes carries n - 42 modulus
     * bytes, e.g. 102 of 144.
     */
    private static final int CPK_CF = 1;
    private static final int CPK_PAN = 2;
    private static final int CPK_CED = 12;
    private static final int CPK_CSNO = 14;
    private static final int CPK_HAI = 17;
    private static final int CPK_CPKAI = 18;
    private static final int CPK_CPKL = 19;
    private static final int CPK_CPKEL = 20;
    private static final int CPK_CPK = 21;
    /**
     * Offsets into recovered Signed Dynamic Application Data. SDAD_SDF and SDAD_HAI are checked,
     * while the dynamic number length and the number itself are read at positions 4 and 5.
     */
    private static final int SDAD_SDF = 1;
    private static final int SDAD_HAI = 2;
    private static final int SDAD_LEN = 3;
    private static final int SDAD_DAT = 4;
    /**
     * Offsets into recovered Signed Static Application Data; the 2-byte Data Authentication Code
     * starts at SSA_DAC.
     */
    private static final int SSA_DF = 1;
    private static final int SSA_HAI = 2;
    private static final int SSA_DAC = 3;
    /**
     * Read from the registry; when true, progress points store System.currentTimeMillis into
     * tr.transactionTiming.
     */
    private boolean STSTIMING = false;

    /**
     * Creates an application logic without a transaction.
     *
     * @throws STSApplicationLogicException
     */
    public STSEMVApplicationLogic() throws STSApplicationLogicException {
        // Leaves the transaction, terminal and buffer fields unset; only the transaction
        // constructor prepares an instance for doApplicationLogic.
        super();
    }

    /**
     * Wires the terminal collaborators from the transaction and loads the mandatory terminal
     * objects. A missing object shows up as a NullPointerException from getBerTlv(...).getValue();
     * that, a TLV conversion error or a failed validation powers the card off and is raised as an
     * abort.
     */
    public STSEMVApplicationLogic(STSEMVTransaction transaction) throws STSApplicationLogicException {
        super(transaction);
        byte[] bArraytransactionNo;

        tr = transaction;
        et = transaction.terminal;
        reg = transaction.terminal.emvRegistry;

        STSTIMING = reg.getShowTransactionTiming();
        cps = transaction.terminal.cardPaymentSystem;
        sip = new STSStandInProcessing();
        sip.setParent(et);
        cvmp = new STSCVMProcessing();
        cvmp.setParent(et);
        key = transaction.terminal.cardHolderKeyPad;
        scr = transaction.terminal.smartCardReader;
        log = transaction.terminal.logging;

        transactionTime = Calendar.getInstance();

        try {

            // Select Dataset - we should know by now which dataset we are looking for
            terminalDataset = et.selectedAid.getDataset();
            // DF00 publishes the dataset name of the selected AID. Per-dataset lookups such as
            // 9F35, 9F1B and DF01 to DF0F use terminalDataset as their key.
            STSBerTlv tlv = new STSBerTlv("DF00", terminalDataset.length(), terminalDataset.getBytes()); // Terminal Dataset
            tlv.setName("Terminal Dataset in use");
            tlv.setFormat(2);
            et.terminalData.put("DF00", tlv);

            // Copy the Application identifier found on the card to the version of 9F06 used
            // throughout the transaction
            STSBerTlv tlvOld = STSEMVRegistry.getBerTlv(et.terminalData, "9F06");
            STSBerTlv tlvNew = new STSBerTlv("9F06", et.selectedAid.getLength(), new byte[et.selectedAid.getLength()]);
            tlvNew.setName(tlvOld.getName());
            tlvNew.setFormat(tlvOld.getFormat());
            tlvNew.setExcludefromDol(tlvOld.isExcludefromDol());
            tlvNew.setLengthMax(tlvOld.getLengthMax());
            tlvNew.setLengthMin(tlvOld.getLengthMin());

            // Registry TLVs are kept read-only; every write is bracketed by setReadWrite and
            // setReadOnly.
            tlvNew.setReadWrite();
            System.arraycopy(et.selectedAid.getAid(), 0, tlvNew.getValue(), 0, tlvNew.getLength());
            tlvNew.setReadOnly();
            // check the AID length against its bounds
            if (tlvNew.getLength() < tlvNew.getLengthMin() || tlvNew.getLength() > tlvNew.getLengthMax()) {
                String message = "Application ID length: " + tlvNew.getLength()
                        + " out of bounds: " + tlvNew.getLengthMin() + "-" + tlvNew.getLengthMax();
                throw new STSApplicationLogicException(message, true) ;
            }
            // Removing before put replaces the registry entry with the new TLV object.
            et.terminalData.remove("9F06");
            et.terminalData.put("9F06", tlvNew);

            // Transaction Date
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9A"); // Transaction Date
            tlv.setReadWrite();
            tlv.setValue(STSDate.getDateAsLong(transactionTime));
            tlv.setReadOnly();
            // Transaction Time
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F21"); // Transaction Time
            tlv.setReadWrite();
            tlv.setValue(STSDate.getTimeAsLong(transactionTime));
            tlv.setReadOnly();

            // Transaction Sequence Counter
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F41"); // get the current number from register
            tlv.setReadWrite();
            bArraytransactionNo = tlv.getValue();
            // wrap the counter to zero when it is all '9'
            for (int ix = 0; ix < bArraytransactionNo.length; ix++) {
                // A counter whose bytes are all 0x99 is cleared to zeros before it is incremented.
                // The first byte that is not 0x99 ends the scan and leaves the counter untouched,
                // so 00 00 12 99 stays as it is.
                if (bArraytransactionNo[ix] != (byte) 0x99) {
                    break;
                }
                if (ix >= bArraytransactionNo.length - 1) {
                    // all '9'
                    for (int iy = 0; iy < bArraytransactionNo.length; iy++) {
                        bArraytransactionNo[iy] = 0;
                    }
                }
            }

            // The counter is read as a number, incremented, written back and locked; tno holds the
            // new value for logging.
            tno = (int) tlv.getValueAsLong();
            tno++; // increment the number and store back in registry
            tlv.setValue(tno);
            tlv.setReadOnly();

            // Set offline only terminals
            ttype = STSEMVRegistry.getBerTlv(et.terminalData, "9F35", terminalDataset).getValue()[0];
            if (ttype == 0x13 || ttype == 0x23
                    || ttype == 0x16 || ttype == 0x26 || ttype == 0x36) {
                terminalOfflineOnly = true;
            } else {
                terminalOfflineOnly = false;
            }

            // The buffers below are left writable because later steps set bits in them throughout
            // the transaction.
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F34"); // CVM Results
            tlv.setReadWrite();
            cvmres = tlv.getValue();

            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "95");//TerminalVerification Results
            tlv.setReadWrite();
            tvr = tlv.getValue();

            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9B");//TransactionStatus Information
            tlv.setReadWrite();
            tsi = tlv.getValue();

            // trslt starts at 5, the same value the abort path and several decline branches write.
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF07");//Transaction result to card
            tlv.setReadWrite();
            trslt = tlv.getValue();
            trslt[0] = (byte) 0x05;   // an Online attempt is assumed on initialisation!

            // The ARC starts as INITIAL_ARC and is overwritten by action analysis, the acquirer
            // response or referral handling.
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "8A");//Authorisation Response Code
            tlv.setReadWrite();
            arc = tlv.getValue();
            System.arraycopy(STSConstants.INITIAL_ARC, 0, arc, 0, arc.length);

            // Get Transaction Type
            transactionType = STSEMVRegistry.getBerTlv(et.terminalData, "9C").getValue();
            // Get Terminal country code from a data object
            STSEMVRegistry.getBerTlv(et.terminalData, "9F1A", terminalDataset).getValue();
            // Transaction Currency Code and Terminal Floor Limit
            STSEMVRegistry.getBerTlv(et.terminalData, "5F2A").getValue();
            // The 9F1A, 5F2A and 9F1B values are discarded here. The lookups still make those
            // objects mandatory, because a missing one raises NullPointerException into the catch
            // below.
            STSEMVRegistry.getBerTlv(et.terminalData, "9F1B", terminalDataset).getValueAsLong();

            // Random selection parameters
            int targetPercentRandomSelection = (int) STSEMVRegistry.getBerTlv(et.terminalData, "DF01", terminalDataset).getValueAsLong();
            // The random selection parameters are reread, with fallbacks to 0, in
            // doTerminalRiskManagement. Reading them here also fails the constructor if one of
            // them is missing.
            STSEMVRegistry.getBerTlv(et.terminalData, "DF02", terminalDataset).getValueAsLong();
            int maximumBiasedRandomSelection = (int) STSEMVRegistry.getBerTlv(et.terminalData, "DF03", terminalDataset).getValueAsLong();

            // Get the transaction amount and cash back amount in minorCurrency Units
            amount = STSEMVRegistry.getBerTlv(et.terminalData, "9F02").getValueAsLong();
            // cashBack comes from 9F03 (Amount Other); the checks below tie its presence to the
            // transaction type.
            cashBack = STSEMVRegistry.getBerTlv(et.terminalData, "9F03").getValueAsLong();

            // Set the option parameters
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0A", terminalDataset);
            // A missing DF0A falls back to OPMD_DEFAULT, so opmode is never null after the
            // constructor.
            if (tlv == null) {

                opmode = OPMD_DEFAULT; // default
            } else {
                opmode = tlv.getValue();
            }

            // A cashback transaction with no Amount Other is accepted only when opmode bit 0x01 is
            // set and the amount is still zero; the attendant prompts later fill both in. A
            // non-zero Amount Other on any other transaction type is rejected.
            if (cashBack == 0L) {
                if (transactionType[0] == STSConstants.ISO_CASHBACK[0]) {

                    // a cashback transaction without Amount Other
                    if ((opmode[0] & 0x01) == 0) {
                        throw new STSApplicationLogicException("no Amount Other set for this cashback transaction", true);
                    }

                    if (amount != 0L) {
                        throw new STSApplicationLogicException("no Amount Other set for this cashback transaction", true);
                    }
                }

            } else {
                if (transactionType[0] != STSConstants.ISO_CASHBACK[0]) {
                    // if not cashback, then amount Other shall be 0 (9F03)
                    throw new STSApplicationLogicException("Amount Other set for this non-cashback transaction", true);
                }
            }

            // With bit 0x80 the cashback is added, e.g. 1000 + 200 gives 1200. Without it the
            // cashback may not exceed the amount, so 1500 against 1000 aborts, while 200 against
            // 1000 leaves amount at 1000.
            if ((opmode[0] & 0x80) != 0) {
                // add the cashback to the transaction amount
                amount += cashBack;
            } else if (cashBack > amount) {
                String message = "cashback exceeds transaction amount: " + cashBack + ">" + amount;
                throw new STSApplicationLogicException(message, true);
            }

            // Get Terminal Capabilities
            tcapab = STSEMVRegistry.getBerTlv(et.terminalData, "9F33").getValue();

            // Replace DF04 by a one-byte value with the same attributes
            tlvOld = STSEMVRegistry.getBerTlv(et.terminalData, "DF04");
            // DF04 starts as a single zero byte with the registry attributes;
            // doIssuerToCardScriptprocessing2 later replaces it with 5 bytes per script result.
            tlvNew = new STSBerTlv("DF04", 1, new byte[1]);
            tlvNew.setName(tlvOld.getName());
            tlvNew.setFormat(tlvOld.getFormat());
            tlvNew.setExcludefromDol(tlvOld.isExcludefromDol());
            tlvNew.setLengthMax(tlvOld.getLengthMax());
            tlvNew.setLengthMin(tlvOld.getLengthMin());
            et.terminalData.remove("DF04");
            et.terminalData.put("DF04", tlvNew);

            isr = new Vector(); // empty

            // Set the Transaction_Result_State byte '00' for the initial state
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF09");
            // State 0 makes the first doApplicationLogic call start a new transaction.
            tlv.setReadWrite();
            trstate = tlv.getValue();
            trstate[0] = 0;    // Initial value for the Transaction Result State (TRState)
        } catch (NullPointerException e) {
            // Every failure path powers the card off before rethrowing, and all of them are raised
            // as aborts.
            scr.cardOff();
            throw new STSApplicationLogicException("mandatory Terminal data is missing", true);
        } catch (STSBerTlvException e) {
            scr.cardOff();
            throw new STSApplicationLogicException("mandatory Terminal data would not convert: " + e.toString(), true);
        } catch (STSApplicationLogicException e) {
            scr.cardOff();
            throw e;
        }
    }

    /**
     * @return returns the version of this EMV Application Logic software
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Runs or resumes the transaction from the state in trstate[0]; state 0 falls through into the
     * shared 1/2 code. Early returns for prompts and referrals leave endEmvNow false. Aborts and
     * cancels are rethrown, while other STSApplicationLogicExceptions are only logged. In every
     * case the finally block writes the next state and decides whether to power the card off.
     */
    public void doApplicationLogic() throws STSApplicationLogicException {

        STSBerTlv tlv;
        boolean doODA;
        int acquirerResponseCode, attendantAction, actionCode;
        boolean isCashbackAllowed;

        // determine what to do based on transaction state

        try {

            // Only 0, 1, 2, 4 and 5 are resumable; the end and exit states written by finally, and
            // any other value, reach the default branch and raise.
            switch (trstate[0]) {

                // new transaction
                case 0:

                    log.log(this,tno,1,"starting transaction ".concat(String.valueOf(tno)));

                    // Timing slots are written only when STSTIMING is on; the slot indices are
                    // fixed positions in tr.transactionTiming.
                    if (STSTIMING) {
                        tr.transactionTiming[4] = System.currentTimeMillis();
                    }

                    // Issuer data from any earlier transaction is discarded before authorisation
                    // can fill it.
                    et.issuerData = new Hashtable<>();

                    // get the RID from the card's DF name
                    tlv = STSEMVRegistry.getBerTlv(et.iccData, "84");
                    // Without a DF name no RID can be derived for the key lookup; the exception
                    // carries false and reaches the log-only path, after which finally chooses the
                    // next state.
                    if (tlv == null) {
                        throw new STSApplicationLogicException("application missing RID", false);
                    }
                    // The RID is always the first five bytes of the DF name, whatever the name's
                    // length.
                    rid = new byte[5]; // RIDs are 5 bytes long
                    System.arraycopy(tlv.getValue(), 0, rid, 0, rid.length);

                    // activate the card application
                    doInitiateApplication(rid);

                    // Get hold of transaction data specified on the card
                    if (STSTIMING) {
                        tr.transactionTiming[6] = System.currentTimeMillis();
                    }
                    // doReadApplicationData returns false when proprietary signed records could
                    // not be used; offline data authentication is then marked failed without being
                    // attempted.
                    doODA = doReadApplicationData();
                    if (STSTIMING) {
                        tr.transactionTiming[7] = System.currentTimeMillis();
                    }

                    // check whether we are dealing with a genuine card
                    if (STSTIMING) {
                        tr.transactionTiming[8] = System.currentTimeMillis();
                    }
                    if (doODA) {
                        doOfflineDataAuthentication(rid);
                    } else {
                        failOfflineDataAuthentication();
                    }

                    if (STSTIMING) {
                        tr.transactionTiming[9] = System.currentTimeMillis();
                    }

                //***********************************************************************

                // start entry point for
                //  - attendant has asked for amount to be entered
                //  - attendant has asked for cashback to be entered

                case 1:
                case 2:

                    // Entered directly only on a resume, because the attendant may have changed
                    // the amounts; they are reread and checked with the same rules as in the
                    // constructor. Case 0 has no break and also arrives here, but then keeps the
                    // constructor's values.
                    if ((trstate[0] == 2) ||
                        (trstate[0] == 1)) {

                        // re-read amounts entered with the previous attendant's prompt
                        try {
                            transactionType = STSEMVRegistry.getBerTlv(et.terminalData, "9C").getValue();
                            amount = STSEMVRegistry.getBerTlv(et.terminalData, "9F02").getValueAsLong();
                            cashBack = STSEMVRegistry.getBerTlv(et.terminalData, "9F03").getValueAsLong();
                        } catch (Exception e) {
                            throw new STSApplicationLogicException("Amount(s) have not been entered correctly".concat(String.valueOf(e.toString())), true);
                        }

                        if (cashBack == 0) {
                            if (transactionType[0] == STSConstants.ISO_CASHBACK[0]) {
                                if ((opmode[0] & 1) == 0) {
                                    throw new STSApplicationLogicException("no Amount Other set for this cashback transaction", true);
                                }

                                if (amount != 0) {
                                    throw new STSApplicationLogicException("no Amount Other set for this cashback transaction", true);
                                }
                            }
                        } else {
                            if (transactionType[0] != STSConstants.ISO_CASHBACK[0]) {
                                // as Amount has a cashBack
                                throw new STSApplicationLogicException("Amount Other set for this non-cashback transaction", true);
                            }
                        }

                        // either the cashback is added to the amount or it must not exceed it
                        if ((opmode[0] & 0x80) != 0) {
                            // On a resume the cashback from 9F03 is added to the freshly reread
                            // amount, not to the earlier sum.
                            amount += cashBack;
                        } else {
                            if (cashBack > amount) {
                                throw new STSApplicationLogicException(String.valueOf((new StringBuffer("cashback exceeds transaction amount: ")).append(cashBack).append(">").append(amount)), true);
                            }
                        }
                    }

                    // check whether the application will tolerate a cashback
                    isCashbackAllowed = doProcessingRestrictions();
                    // Processing restrictions run on every pass, including resumes. They only OR
                    // TVR bits, so repeating them keeps earlier findings.
                    if (STSTIMING) {
                        tr.transactionTiming[12] = System.currentTimeMillis();
                    }

                    // The cashback prompt happens only on the first pass. It needs a goods and
                    // services transaction, merchant permission (opmode bit 0x02), permission from
                    // the card and a zero cashback. The return leaves endEmvNow false, so finally
                    // sets state 2.
                    promptCashback = false;
                    if (trstate[0] == 0) {
                        if (transactionType[0] == STSConstants.ISO_GOODSnSERVICES[0]) {
                            if ((opmode[0] & 0x02) != 0) {
                                // cashback allowed by merchant
                                if (isCashbackAllowed) {
                                    // cashback allowed by application
                                    if (cashBack == 0) {
                                        // cashback required at reader
                                        log.log(this,tno,2,"prompt cashback: ask attendant now");
                                        promptCashback = true;
                                        return;  // give attendant the chance to supply the amounts up-front
                                    }
                                }
                            }
                        }
                    }

                    promptAmount = false;
                    // An amount prompt needs bit 0x01 and a zero amount; after a resume with the
                    // amount still zero the attendant is asked again.
                    if ((opmode[0] & 0x01) != 0) {
                        if (amount == 0) {
                            // as we entered application with no Amount TLV
                            log.log(this,tno,2,"prompt amount: ask attendant now");
                            promptAmount = true;
                            return;  // give attendant the chance to supply the amounts up-front
                        }
                    }

                    int tAAResult;
                    int cACResult;

                    if (STSTIMING) {
                        tr.transactionTiming[13] = System.currentTimeMillis();
                    }
                    if (STSTIMING) {
                        tr.transactionTiming[10] = System.currentTimeMillis();
                    }
                    // Cardholder verification runs before risk management and may already set
                    // cvmLater for signature methods.
                    doCardholderVerification();

                    // cvmp reports whether a CVM is still required; a failure there is only logged
                    // and leaves cvmLater as it was.
                    try {
                        if (cvmp.isCVMRequired()) {
                            cvmLater = true;
                        }
                    } catch (STSBusinessLogicException e) {
                        log.log(this,tno,0,"CVM Processing - isCVMRequired Failure: ".concat(String.valueOf(e.toString())));
                    }
                    if (STSTIMING) {
                        tr.transactionTiming[11] = System.currentTimeMillis();
                    }

                    // Card Verification is done before Terminal Risk Management;
                    // refunds processed offline skip Terminal Risk Management.
                    if ((transactionType[0] == STSConstants.ISO_REFUND[0]) && (et.selectedAid.isRefundOffline())) {
                        // Refunds that the AID allows offline skip risk management, so the TSI
                        // risk management bit stays clear for them.
                        refundOffline = true;
                        log.log(this,tno,1,"Refund Offline mode: Terminal Risk Management not required");
                    } else {
                        refundOffline = false;
                        doTerminalRiskManagement();
                    }

                    // Tell the card the result of the checks we have done
                    tAAResult = doTerminalActionAnalysis();

                    // interpret the results and then ask the card for its result
                    cACResult = doCardActionAnalysis(tAAResult);

                    // Dispatches on the card's answer to the first GENERATE AC. Every branch
                    // except APPROVE, DECLINE and the referral returns ends in doCompletion, which
                    // sends the second GENERATE AC.
                    switch (cACResult) {

                        // The card has accepted us but has asked us to go on-line.
                        case GOONLINE:

                            // a refund allowed offline is completed offline
                            if (refundOffline) {
                                // A refund never goes online; completion and the result are taken
                                // over by doRefundOfflineProcessing.
                                doRefundOfflineProcessing();
                                break;
                            }

                            // 9 stands for unable to go online. It stays when the terminal is
                            // offline-only or the authorisation call fails, and
                            // doProcessAcquirerReponse then falls back to the default action
                            // codes.
                            acquirerResponseCode = 9;

                            if (!terminalOfflineOnly) {
                                try {
                                    // stand-in authorisation
                                    acquirerResponseCode = sip.getApproval(et.iccData, et.issuerData, et.terminalData, cps.getApplTimeout());
                                } catch (STSBusinessLogicException e) {
                                    log.log(this,tno,0,"Authorisation System Failure: ".concat(String.valueOf(e.toString())));
                                    acquirerResponseCode = 9;
                                }
                            }

                            // Referrals are allowed here, so an acquirer code 2 yields REFER and
                            // the issuer referral mode decides.
                            actionCode = doProcessAcquirerReponse(acquirerResponseCode,true);

                            // Issuer referral: issuer authentication and the before-final scripts
                            // run first, then the low nibble of opmode[1] picks the mode.
                            if (actionCode == REFER) {
                                // referred by the issuer: handle according to the issuer referral mode
                                doOnlineProcessing();
                                doIssuerToCardScriptprocessing1();
                                // Modes 0 and 3 decline at once, 1 approves now with the referral
                                // later, 2 returns to ask the attendant (state 5), 4 declines now
                                // with the referral later, and any other value declines.
                                switch (0x0F&opmode[1]) {
                                    case 0:
                                        log.log(this,tno,2,"referral mode: automatically decline");
                                        System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                                        log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' DECLINED [Auto-decline]")));
                                        doCompletion(DECLINE);
                                        break;
                                    case 1:
                                        log.log(this,tno,2,"referral mode TC: ask attendant later");
                                        refProcCode = REF_LATER;
                                        log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' REFERRAL APPROVED for now process later")));
                                        doCompletion(APPROVE);

                                        // doCompletion leaves trslt at 3 only when the card gave a
                                        // TC while a referral was pending. Otherwise the pending
                                        // referral is dropped so that finally does not enter
                                        // referral-later handling.
                                        if (trslt[0] != 3) {
                                            // reset if the referral is no longer pending
                                            refProcCode = 0;
                                        }
                                        break;
                                    case 2:
                                        log.log(this,tno,2,"referral mode: ask attendant now");
                                        // Returning here skips doIssuerToCardScriptprocessing2;
                                        // state 5 runs it once the attendant has answered.
                                        refProcCode = REF_NOW_ISSUER;
                                        return;
                                    case 3:
                                        log.log(this,tno,2,"referral mode: automatically on-line: been referred by issuer so decline");
                                        System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                                        log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' DECLINED [Auto-decline]")));
                                        doCompletion(DECLINE);
                                        break;
                                    case 4:
                                        log.log(this,tno,2,"referral mode AAC: ask attendant later");
                                        refProcCode = REF_LATER;
                                        log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' REFERRAL DECLINED for now process later")));
                                        doCompletion(DECLINE);
                                        break;
                                    default:    // consider unknown codes as not permitted
                                        log.log(this,tno,2,"referral mode: unknown treat as decline");
                                        System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                                        log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' DECLINED [Auto-decline]")));
                                        doCompletion(DECLINE);
                                        break;
                                }
                                doIssuerToCardScriptprocessing2();
                            } else {
                                // With code 9 no issuer data was exchanged, so issuer
                                // authentication and scripts are skipped and only the second
                                // GENERATE AC runs.
                                if (acquirerResponseCode != 9) {
                                    doOnlineProcessing();
                                    doIssuerToCardScriptprocessing1();
                                    doCompletion(actionCode);
                                    doIssuerToCardScriptprocessing2();
                                } else {
                                    doCompletion(actionCode);
                                }
                            }
                            break;

                        // The card approves offline
                        case APPROVE:
                            // An offline TC from the first GENERATE AC ends the transaction
                            // without a second GENERATE AC.
                            System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' OFFLINE APPROVED")));
                            trslt[0] = 2;
                            break;

                        // The card has rejected us
                        case DECLINE:
                            System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' OFFLINE DECLINED")));
                            // An AAC likewise ends without a second GENERATE AC, with the declined
                            // result 5.
                            trslt[0] = 5;
                            break;

                        // The card asks for a referral: handle according to the card referral mode
                        case REFER:
                            // Card referral: the high nibble of opmode[1] uses the same mode
                            // numbers as the issuer case. Here mode 3 goes online through
                            // cps.doReferral, and mode 2 exits with state 4.
                            switch ((0xF0 & opmode[1]) >> 4) {
                                case 0:
                                    log.log(this,tno,2,"referral mode: automatically decline");
                                    System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                                    log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED")));
                                    doCompletion(DECLINE);
                                    break;
                                case 1:
                                    log.log(this,tno,2,"referral mode TC: ask attendant later");
                                    System.arraycopy(STSConstants.REFERRAL_APPROVED, 0, arc, 0, arc.length);
                                    refProcCode = REF_LATER;
                                    log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL APPROVED for now process later")));
                                    doCompletion(APPROVE);

                                    if (trslt[0] != 3) {
                                        // reset if the referral is no longer pending
                                        refProcCode = 0;
                                    }
                                    break;
                                case 2:
                                    log.log(this,tno,2,"referral mode: ask attendant now");
                                    refProcCode = REF_NOW_CARD;
                                    return;
                                case 3:
                                    log.log(this,tno,2,"referral mode: automatically on-line");
                                    try {
                                        log.log(this,tno,2,"going on-line with AAR");
                                        acquirerResponseCode = cps.doReferral(et.iccData, et.issuerData, et.terminalData, cps.getRefTimeout());
                                    } catch (STSBusinessLogicException e) {
                                        log.log(this,tno,0,"Referral Authorisation System Failure #1: ".concat(String.valueOf(e.toString())));
                                        acquirerResponseCode = 9;
                                    }

                                    // Referrals are not allowed on this second authorisation, so a
                                    // further referral code becomes a decline.
                                    actionCode = doProcessAcquirerReponse(acquirerResponseCode,false);

                                    if (acquirerResponseCode != 9) {
                                        doOnlineProcessing();
                                        doIssuerToCardScriptprocessing1();
                                        doCompletion(actionCode);
                                        doIssuerToCardScriptprocessing2();
                                    } else {
                                        doCompletion(actionCode);
                                    }
                                    break;
                                case 4:
                                    log.log(this,tno,2,"referral mode AAC: ask attendant later");
                                    System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                                    refProcCode = REF_LATER;
                                    log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED for now process later")));
                                    doCompletion(DECLINE);
                                    break;
                                default:    // consider unknown codes as not permitted
                                    log.log(this,tno,2,"referral mode: unknown treat as decline");
                                    System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                                    log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED")));
                                    doCompletion(DECLINE);
                                    break;
                            }
                            break;

                        // declined, completion still required
                        case CDAFAIL:
                            // The card did not decline, but CDA failed. Completion requests a
                            // decline, and doGenerateAC2 sends an AAC request anyway because the
                            // CDA bit is set in the TVR.
                            System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' OFFLINE DECLINED")));
                            doCompletion(DECLINE);
                            break;

                        default:
                            // Any other value is a code doCardActionAnalysis does not return; the
                            // exception carries false and is only logged.
                            throw new STSApplicationLogicException("unexpected result from Card Action Analysis", false);
                    }

                    break;

                //****************************************************************************

                // start entry point for
                //  - attendant has answered a referral asked for by the card
                case 4:

                    // State 4 resumes after the attendant answered a card referral; the answer is
                    // the first byte of DF0B.
                    tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0B");
                    if (tlv == null) {
                        throw new STSApplicationLogicException("attendant action code missing", true);
                    }
                    attendantAction = (int) tlv.getValue()[0];

                    // 0 declines, 1 forces an online referral authorisation, 2 approves, and any
                    // other value declines.
                    switch (attendantAction) {

                        case 0:
                            log.log(this,tno,2,"continuing referral with response from attendant: DECLINE");
                            System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED")));
                            doCompletion(DECLINE);
                            break;

                        case 1:
                            log.log(this,tno,2,"continuing referral with response from attendant: FORCE ONLINE");

                            try {
                                log.log(this,tno,2,"going on-line with AAR");
                                // As in card referral mode 3, a referral in the acquirer answer is
                                // not allowed and becomes a decline.
                                acquirerResponseCode = cps.doReferral(et.iccData, et.issuerData, et.terminalData, cps.getRefTimeout());
                            } catch (STSBusinessLogicException e) {
                                log.log(this,tno,0,"Referral Authorisation System Failure #2: ".concat(String.valueOf(e.toString())));
                                acquirerResponseCode = 9;
                            }

                            actionCode = doProcessAcquirerReponse(acquirerResponseCode,false);

                            if (acquirerResponseCode != 9) {
                                doOnlineProcessing();
                                doIssuerToCardScriptprocessing1();
                                doCompletion(actionCode);
                                doIssuerToCardScriptprocessing2();
                            } else {
                                doCompletion(actionCode);
                            }
                            break;

                        case 2:
                            log.log(this,tno,2,"continuing referral with response from attendant: APPROVE");
                            System.arraycopy(STSConstants.REFERRAL_APPROVED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL APPROVED")));
                            doCompletion(APPROVE);
                            break;

                        default:
                            // we default to treating this as a safer response
                            log.log(this,tno,2,"continuing referral with unknown response from attendant treated as: DECLINE");
                            System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED")));
                            doCompletion(DECLINE);
                            break;
                    }

                    break;

                //****************************************************************************

                // start entry point for
                //  - attendant has answered a referral asked for by the issuer
                case 5:

                    // State 5 resumes after an issuer referral. Issuer authentication and the
                    // before-final scripts already ran before the return, so only completion and
                    // the after-final scripts remain.
                    tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0B");
                    if (tlv == null) {
                        throw new STSApplicationLogicException("attendant action code missing", true);
                    }
                    attendantAction = (int) tlv.getValue()[0];

                    // The ARC is left as it stood when the attendant was asked. Only 2 approves;
                    // every other answer, including 1, declines.
                    switch (attendantAction) {

                        case 0:
                            log.log(this,tno,2,"continuing referral with response from attendant: DECLINE");
                            doCompletion(DECLINE);
                            doIssuerToCardScriptprocessing2();
                            break;

                        case 2:
                            log.log(this,tno,2,"continuing referral with response from attendant: APPROVE");
                            doCompletion(APPROVE);
                            doIssuerToCardScriptprocessing2();
                            break;

                        default:
                            // we default to treating this as a safer response
                            log.log(this,tno,2,"continuing referral with unknown response from attendant treated as: DECLINE");
                            doCompletion(DECLINE);
                            doIssuerToCardScriptprocessing2();
                            break;
                    }

                    break;

                //***********************************************************************

                default:
                    throw new STSApplicationLogicException("continuing with unexpected Transaction State Code: ".concat(String.valueOf(trstate[0])), true);
            }

            // Reached only when a branch completed without returning early.
            endEmvNow = true;

        } catch (STSApplicationLogicException e) {
            // On abort the result becomes 5 and every pending flag is cleared, so finally sets
            // state 11 and powers the card off before the exception reaches the caller.
            if (e.isAbort()) {
                endEmvNow = true;
                visaEasyEntry = false;
                cvmLater = false;
                refProcCode = 0;
                trslt[0] = 5;
                log.log(this,tno,0,"!TRANSACTION ABORTED! ".concat(String.valueOf(e.toString())));
                throw e;
            }

            // Cancel is handled like abort but with result 9. Any other exception falls through,
            // is only logged and leaves endEmvNow as it was, normally false, so finally picks
            // state 10 or a prompt state and leaves the card powered.
            if (e.isCancel()) {
                endEmvNow = true;
                visaEasyEntry = false;
                cvmLater = false;
                refProcCode = 0;
                trslt[0] = 9;
                log.log(this,tno,0,"TRANSACTION CANCELLED ".concat(String.valueOf(e.toString())));
                throw e;

            }
            // there was some failure so we must decline the transaction
            log.log(this,tno,0,"processing terminated: ".concat(String.valueOf(e.toString())));

        } finally {
            // decide the next transaction state
            if (endEmvNow) {
                // End of processing: the final DF04, CVM Results, TSI and TVR are logged before
                // the end state is chosen.
                log.log(this,tno,1,"Issuer Script Results",STSEMVRegistry.getBerTlv(et.terminalData, "DF04").getValue());
                log.log(this,tno,1,"CVM Results",cvmres);

                log.log(this,tno,1,"Transaction Status Information",tsi);
                log.log(this,tno,1,"Terminal Verification Results",tvr);

                // For results 1, 2 and 3 a later CVM stays pending; for any other result it is
                // kept only while a referral-later is pending.
                if (cvmLater) {
                    switch (trslt[0]) {
                        case 1:
                        case 2:
                        case 3:
                            break;

                        default:
                            // keep the external CVM only for a pending referral
                            if (refProcCode != REF_LATER) {
                                cvmLater = false;
                            }
                            break;
                    }
                }
                // The easy-entry exit takes priority, and the card is left powered for the next
                // attempt.
                if (visaEasyEntry) {
                    trstate[0] = 9;
                    log.log(this,tno,1,"Exiting to try Visa Easy Entry");
                } else if (refProcCode == REF_LATER) {
                    // Referral later: the result is forced to 3 and the first GENERATE AC's CID
                    // and cryptogram are restored before exiting with state 8 (with a later CVM as
                    // well) or state 7.
                    trslt[0] = 3;
                    if (cvmLater) {
                        doReferralLaterProcessing();
                        trstate[0] = 8;
                        log.log(this,tno,1,"Exiting to ask attendant for external CVM and referral");
                    } else {
                        doReferralLaterProcessing();
                        trstate[0] = 7;
                        log.log(this,tno,1,"Exiting to ask attendant for referral");
                    }
                } else if (cvmLater) {
                    // A later CVM alone exits with state 6; doDummyAuthCode may add an
                    // authorisation code for offline approvals.
                    trstate[0] = 6;
                    doDummyAuthCode();
                    log.log(this,tno,1,"Exiting to ask attendant for external CVM");
                } else {
                    // State 11 is the plain completed state, and it is also where an abort ends.
                    trstate[0] = 11;
                    doDummyAuthCode();
                    log.log(this,tno,1,"Completed");
                }
            } else {
                // Not ended: a pending referral kind wins over the prompts. With no prompt either,
                // state 10 hands control back to try another AID.
                switch (refProcCode) {
                    case REF_NOW_CARD:
                        trstate[0] = 4;
                        log.log(this,tno,1,"Exiting to ask attendant for referral by card");
                        break;
                    case REF_NOW_ISSUER:
                        trstate[0] = 5;
                        log.log(this,tno,1,"Exiting to ask attendant for referral by issuer");
                        break;
                    default:
                        if (promptCashback) {
                            trstate[0] = 2;
                        } else if (promptAmount) {
                            trstate[0] = 1;
                        } else {
                            trstate[0] = 10;
                            log.log(this,tno,1,"Issuer Script Results",STSEMVRegistry.getBerTlv(et.terminalData, "DF04").getValue());
                            log.log(this,tno,1,"CVM Results",cvmres);

                            log.log(this,tno,1,"Transaction Status Information",tsi);
                            log.log(this,tno,1,"Terminal Verification Results",tvr);

                            log.log(this,tno,1,"Exiting to try another AID...");
                        }
                        break;
                }
            }

            // The card is powered off only when processing ended and no easy-entry retry follows.
            if (endEmvNow && (!visaEasyEntry)) {

                if (STSTIMING) {
                    tr.transactionTiming[5] = System.currentTimeMillis();
                }
                scr.cardOff();
            }
        }
    }

    /**
     * Refund processing when the transaction cannot go online: the result is
     * approved offline and the saved cryptogram data is restored.
     * 
     * @throws STSApplicationLogicException
     */
    private void doRefundOfflineProcessing() throws STSApplicationLogicException {
        // The card is asked to decline in the second GENERATE AC, after which the terminal records
        // an offline approval itself.
        log.log(this, tno, 2, "Refund Offline mode: request to go online DECLINED OFFLINE for now process later ");
        doCompletion(DECLINE);
        System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
        trslt[0] = 2;
        // DF1F and DF20 hold the CID and cryptogram of the first GENERATE AC. Copying them back
        // replaces the AAC data from the second command, so the reported cryptogram is the first
        // one.
        if (et.iccData.containsKey("DF1F")) {
            et.iccData.put("9F27", et.iccData.get("DF1F"));
        }
        if (et.iccData.containsKey("DF20")) {
            et.iccData.put("9F26", et.iccData.get("DF20"));
        }
        log.log(this, tno, 2, "Refund Offline mode: final result...");
        log.log(this, tno, 2, "Authorisation Response Code: '" + new String(arc) + "' OFFLINE APPROVED");
        if (et.iccData.containsKey("9F27")) {
            log.log(this, tno, 2, "Cryptogram Information Data",
                    STSEMVRegistry.getBerTlv(et.iccData, "9F27").getValue());
        }
        if (et.iccData.containsKey("9F26")) {
            log.log(this, tno, 2, "Application Cryptogram", STSEMVRegistry.getBerTlv(et.iccData, "9F26").getValue());
        }
    }

    /**
     * Referral later processing: restore the saved cryptogram data and log
     * the final result.
     */
    private void doReferralLaterProcessing() {
        // Same restore as for offline refunds, so a referral-later transaction reports the first
        // GENERATE AC's cryptogram.
        if (et.iccData.containsKey("DF1F")) {
            et.iccData.put("9F27", et.iccData.get("DF1F"));
        }
        if (et.iccData.containsKey("DF20")) {
            et.iccData.put("9F26", et.iccData.get("DF20"));
        }
        log.log(this, tno, 2, "Referral Later mode: final result...");
        if (et.iccData.containsKey("9F27")) {
            log.log(this, tno, 2, "Cryptogram Information Data",
                    STSEMVRegistry.getBerTlv(et.iccData, "9F27").getValue());
        }
        if (et.iccData.containsKey("9F26")) {
            log.log(this, tno, 2, "Application Cryptogram", STSEMVRegistry.getBerTlv(et.iccData, "9F26").getValue());
        }
    }

    /**
     * Process the acquirer response code
     * 
     * @param code
     *            the acquirer response code
     * @param referralsAllowed
     *            flag true if referrals can be processed
     * @return 11 approved, 12 declined, 13 referral
     */
    private int doProcessAcquirerReponse(int code, boolean referralsAllowed) {
        // An ARC (8A) returned by the issuer first overwrites the terminal ARC. The local arc
        // hides the field, so this.arc is the terminal copy.
        if (et.issuerData.containsKey("8A")) {
            byte[] arc = STSEMVRegistry.getBerTlv(et.issuerData, "8A").getValue();
            System.arraycopy(arc, 0, this.arc, 0, this.arc.length);
        }
        // Code mapping: 1 approve, 2 referral, 4 and 5 decline, 9 unable to go online, anything
        // else decline.
        switch (code) {
        case 1:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' ONLINE APPROVED (" + code + ")");
            return APPROVE;

        case 2:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' REFERRAL (" + code + ")");
            // When referrals cannot be handled here, the ARC becomes OFFLINE_DECLINED and the
            // result DECLINE.
            if (!referralsAllowed) {
                System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, this.arc, 0, this.arc.length);
                log.log(this, tno, 1, "Referrals cannot be processed at this point treated as DECLINE: '"
                        + new String(this.arc) + "'");
                return DECLINE;
            }
            return REFER;

        case 4:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' CAPTURE CARD (" + code + ")");
            return DECLINE;

        case 5:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' ONLINE DECLINED (" + code + ")");
            return DECLINE;

        case 9:
            if (terminalOfflineOnly) {
                log.log(this, tno, 1, "**OFFLINE ONLY TERMINAL**");
            }
            else {
                log.log(this, tno, 1, "Acquirer response: UNABLE TO GO ONLINE (" + code + ")");
            }
            // When the terminal cannot go online, the default action codes decide. The ARC is then
            // replaced by the matching unable-to-go-online value, over the one
            // doOfflineTerminalActionAnalysis just wrote.
            if (doOfflineTerminalActionAnalysis() == APPROVE) {
                System.arraycopy(STSConstants.UTGO_OFFLINE_APPROVED, 0, this.arc, 0, this.arc.length);
                log.log(this, tno, 2, "Authorisation Response Code: '" + new String(this.arc) + "'");
                return APPROVE;
            }
            System.arraycopy(STSConstants.UTGO_OFFLINE_DECLINED, 0, this.arc, 0, this.arc.length);
            log.log(this, tno, 2, "Authorisation Response Code: '" + new String(this.arc) + "'");
            return DECLINE;

        default:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' UNKNOWN (" + code + ")");
            return DECLINE;
        }
    }

    /**
     * Store a data object, or the data objects inside a constructed one, in
     * the ICC Data
     * 
     * @param tlv     the TLV to store
     * @param overwrite
     *            flag true to always overwrite existing values
     * @throws STSRegistryException
     * @throws STSApplicationLogicException
     * @throws STSBerTlvException
     */
    private void storeIccData(STSBerTlv tlv, boolean overwrite) throws STSRegistryException,
            STSApplicationLogicException, STSBerTlvException {

        // Primitive objects are validated and stored by tag. Constructed ones are flattened by
        // storing every valid child recursively, so nested templates end up as separate entries in
        // et.iccData.
        if (!tlv.isConstructed()) {
            // A primitive object that fails checkEmv311BerTlv is skipped without error.
            if (reg.checkEmv311BerTlv(tlv, null, false)) { // a bad object is just not saved to ICC Data
                String tag = tlv.getTag();
                // overwrite removes any earlier value first, so the duplicate check below passes.
                if (overwrite)
                    et.iccData.remove(tag); // always overwrite existing data if asked to
                // Without overwrite, a tag already present aborts the transaction unless it is one
                // of the listed tags, which a later card response may replace.
                if ((et.iccData.containsKey(tag))
                        && ((tag.compareTo("9F26") != 0) && (tag.compareTo("9F4B") != 0) && (tag.compareTo("9F36") != 0)
                                && (tag.compareTo("9F27") != 0) && (tag.compareTo("9F10") != 0) && (tag.compareTo("9F13") != 0)
                                && (tag.compareTo("9F17") != 0) && (tag.compareTo("4F") != 0) && (tag.compareTo("50") != 0)
                                && (tag.compareTo("9F12") != 0) && (tag.compareTo("87") != 0)
            // these tags may be overwritten
                        )) {
                    throw new STSApplicationLogicException("ICC data already contains Tag '" + tag + "'", true);
                }
                et.iccData.put(tag, tlv);
            }
        }
        else {

            // recursively store all the data objects in a constructed

            STSBerTlv tlv1 = tlv.getFirstSTSBerTLV();
            // Each child is checked against its parent's tag before descending, and is checked
            // again as a primitive inside the recursive call.
            if (tlv1 != null) {
                if (reg.checkEmv311BerTlv(tlv1, tlv.getTag(), false)) { // save only good BerTLV objects
                    storeIccData(tlv1, overwrite);
                }
            }
            while ((tlv1 = tlv.getNextSTSBerTLV()) != null) {
                if (reg.checkEmv311BerTlv(tlv1, tlv.getTag(), false)) { // save only good BerTLV objects
                    storeIccData(tlv1, overwrite);
                }
            }
        }
    }

    /**
     * Initiate application using Get Processing Options
     * 
     * @param rid the application rid
     * @throws STSApplicationLogicException
     */
    private void doInitiateApplication(byte[] rid) throws STSApplicationLogicException {
        // Application selection must already have filled et.iccData; otherwise nothing can be
        // built and the transaction aborts.
        if ((et.iccData == null) || (et.iccData.isEmpty())) {
            // no ICC Data: none of the parameters can be constructed
            throw new STSApplicationLogicException("initial Icc data is missing: application not selected", true);
        }

        // Without a PDOL the fixed GET_PROCESSING_OPTIONS command is sent as it is.
        byte[] command = GET_PROCESSING_OPTIONS; // default GPO
        try {
            if (et.iccData.containsKey("9F38")) {

                // ICC has a PDOL so we must supply it in the command data field

                byte[] pdolFormat = STSEMVRegistry.getBerTlv(et.iccData, "9F38").getValue(); // the DOL format from the
                                                                                             // tag value
                log.log(this, tno, 2, "PDOL format", pdolFormat);

                // The PDOL data is built from terminal data only and kept in pdolData for the CDA
                // transaction data hash.
                pdolData = STSDol.buildDOL(pdolFormat, et.terminalData, null, null); // build the DOL list

                log.log(this, tno, 2, "PDOL data", pdolData); // advise log we have data

                // The fixed command is copied first and the PDOL data is written from index 7.
                // Byte 4 (Lc) counts the data plus two header bytes, and byte 6 carries the data
                // length, so 6 bytes of PDOL data give Lc 8 and byte 6 = 6.
                command = new byte[pdolData.length + GET_PROCESSING_OPTIONS.length]; // build and fill the PDOL data
                System.arraycopy(GET_PROCESSING_OPTIONS, 0, command, 0, GET_PROCESSING_OPTIONS.length);
                System.arraycopy(pdolData, 0, command, 7, pdolData.length);
                command[4] = (byte) (pdolData.length + 2); // length of command data = ((TagType + Length) * 1 data
                                                           // object) + length(data object)
                command[6] = (byte) pdolData.length; // length of PDOL data objects

            }
            log.log(this, tno, 2, "sent Get Processing Options", command);

            // Status words are the last two bytes of every response.
            byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
            log.log(this, tno, 2, "got AIP/AFL", response);

            // check for Visa Easy Entry: if response is 6D00 or 6E00

            if ((reg.isEasyEntrySupported())
                    && ((response[response.length - 2] == 0x6D) || (response[response.length - 2] == 0x6E))
                    && (response[response.length - 1] == 0x00)) {
                // A 6D00 or 6E00 answer sets visaEasyEntry only when the registry supports easy
                // entry and the RID matches VISA_RID byte for byte; doStatusWordResponse still
                // raises for those status words afterwards.
                int i = 0;
                for (i = 0; i < STSConstants.VISA_RID.length; i++) {
                    if (rid[i] != STSConstants.VISA_RID[i])
                        break;
                }
                if (i == STSConstants.VISA_RID.length) { // only a Visa application
                    log.log(this, tno, 2, "suspected Visa Easy Entry");
                    visaEasyEntry = true;
                }
            }

            // check for conditions of use not satisfied

            if ((response[response.length - 2] == 0x69) && (response[response.length - 1] == (byte) 0x85)) {
                // 6985 is raised with the flag false, unlike the status errors that
                // doStatusWordResponse raises with true.
                throw new STSApplicationLogicException("6985 Conditions of use not satisfied", false);
            }

            // doStatusWordResponse raises for error status words and returns for 9000 and the
            // accepted warnings; the check after it rejects those warnings here as well.
            doStatusWordResponse(response); // check the status word
            if ((response[response.length - 2] != (byte) 0x90) || (response[response.length - 1] != (byte) 0x0)) { // other than normal status returned
                throw new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2)
                        + " Warning Status", true);
            }

            // update saved AIP

            STSBerTlv tlv1 = new STSBerTlv(response, 0, response.length - 2);
            // Format 1 (tag 80): the first two bytes are the AIP and the rest is the AFL, so a
            // 10-byte value gives a 2-byte AIP and an 8-byte AFL of two entries. Format 2 (tag 77)
            // is stored as a template.
            if (!tlv1.isConstructed()) { // handle format 1 response

                if (tlv1.getTag().compareTo("80") != 0) {
                    throw new STSApplicationLogicException("Initiate Application: got Tag '" + tlv1.getTag()
                            + "' when expecting '" + "80" + "'", true);
                }
                if (tlv1.getLength() >= 2) {
                    STSBerTlv tlv2 = new STSBerTlv("82", 2, tlv1.getValue(), 0);
                    storeIccData(tlv2, false);
                }
                if (tlv1.getLength() >= 3) {
                    STSBerTlv tlv2 = new STSBerTlv("94", tlv1.getLength() - 2, tlv1.getValue(), 2);
                    storeIccData(tlv2, false);
                }
            }
            else {

                // format 2 response

                if (tlv1.getTag().compareTo("77") != 0) {
                    throw new STSApplicationLogicException("Initiate Application: got Tag '" + tlv1.getTag()
                            + "' when expecting '" + "77" + "'", true);
                }
                storeIccData(tlv1, false);
            }

            // have we got the things we need ?

            if (!et.iccData.containsKey("82")) {
                // AIP and AFL must both be present, whichever format the card used.
                throw new STSApplicationLogicException("ICC data missing AIP", true);
            }
            STSEMVRegistry.getBerTlv(et.iccData, "82").getValue();
            if (!et.iccData.containsKey("94")) {
                throw new STSApplicationLogicException("ICC data missing AFL", true);
            }
        }
        catch (STSDolException e) {
            throw new STSApplicationLogicException("Initiate Application: " + e.toString(), true);
        }
        catch (STSBerTlvException e) {
            throw new STSApplicationLogicException("Initiate Application: " + e.toString(), true);
        }
        catch (STSRegistryException e) {
            throw new STSApplicationLogicException("Initiate Application: " + e.toString(), true);
        }
        finally {
            log.log(this, tno, 1, "Initiate Application complete");
        }
    }

    /**
     * Read the application records listed in the AFL and accumulate the
     * signed application data
     * 
     * @return false if the signed data cannot be used for offline data
     *         authentication
     * @throws STSApplicationLogicException
     */
    private boolean doReadApplicationData() throws STSApplicationLogicException {
        // Reads every record named by the AFL, stores the template contents in et.iccData, and
        // concatenates the signed records into signedApplicationData for authentication. Returns
        // false when a proprietary signed record cannot be used.
        boolean result = true;
        STSBerTlv tlv = null;
        log.log(this, tno, 2, "starting Read Application Data");
        try {
            byte[] afl = STSEMVRegistry.getBerTlv(et.iccData, "94").getValue();
            // An AFL is a sequence of 4-byte entries, so an empty AFL, or one of length 6, aborts.
            if ((afl.length < 4) || ((afl.length % 4) != 0)) {
                throw new STSApplicationLogicException("AFL is empty or not a multiple of 4 bytes", true);
            }
            byte[] command = new byte[READ_RECORD.length];
            System.arraycopy(READ_RECORD, 0, command, 0, READ_RECORD.length);

            // each AFL entry is 4 bytes: SFI, first record, last record, number of signed records

            int aflptr = 0;
            while (aflptr < afl.length) {
                // Entry bytes: the SFI shifted left by three, the first record, the last record,
                // and how many records from the first one take part in data authentication.
                byte sfi = afl[aflptr++];
                int firstRecordNo = 0xff & afl[aflptr++];
                int lastRecordNo = 0xff & afl[aflptr++];
                int noSignedRecords = 0xff & afl[aflptr++];
                // The low three bits of the SFI byte must be zero; 0x00 and 0xF8 are the SFI
                // values 0 and 31.
                if ((sfi & 7) != 0) {
                    throw new STSApplicationLogicException("AFL: invalid SFI format", true);
                }
                if ((sfi == 0) || (sfi == (byte) 0xF8)) {
                    throw new STSApplicationLogicException("AFL: invalid SFI of 0 or 31 requested", true);
                }
                if (firstRecordNo == 0) {
                    throw new STSApplicationLogicException("AFL: invalid start record number of 0 requested", true);
                }
                if (lastRecordNo < firstRecordNo) {
                    throw new STSApplicationLogicException("AFL: end record number less than start number requested", true);
                }
                // e.g. records 1 to 3 allow at most 3 signed records.
                if (noSignedRecords > (lastRecordNo - firstRecordNo + 1)) {
                    throw new STSApplicationLogicException("AFL: more signed data records requested than are present", true);
                }
                for (int recordNo = firstRecordNo; recordNo <= lastRecordNo; recordNo++) {
                    command[2] = (byte) recordNo;
                    // P1 is the record number and P2 is the SFI byte with 4 in its low bits, so
                    // SFI byte 0x08 and record 2 give P1 02, P2 0C.
                    command[3] = (byte) (sfi | (byte) 4);
                    log.log(this, tno, 2, "sent Read Record", command);
                    byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
                    log.log(this, tno, 2, "got SFI=" + ((sfi >> 3) & 0x1f) + " record " + recordNo + " of " + (lastRecordNo - firstRecordNo + 1) + ":",
                             response);

                    // check the status word
                    this.doStatusWordResponse(response);
                    if ((response[response.length - 2] != (byte) 0x90)
                            || (response[response.length - 1] != (byte) 0x0)) {
                        throw new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2) + " Warning Status", true);
                    }

                    // Records from SFI 11 and above are neither parsed nor stored. The byte is
                    // promoted to an int first, so SFI bytes with the top bit set also come out as
                    // not below 11.
                    if ((sfi >>> 3) < (byte) 11) { // don't store tags in the proprietary range into the ICC's dataset

                        // result must be a Record: remove trailing error status SW1 SW2 and parse as BerTLV

                        tlv = new STSBerTlv(response, 0, response.length - 2);
                        if (tlv.getTag().compareTo("70") != 0) {
                            throw new STSApplicationLogicException("SFI=" + ((sfi >> 3) & 0x1f) + " record " + recordNo
                                    + " got Tag of '" + tlv.getTag() + "'    '" + "70" + "'", true);
                        }

                        // save the data in the ICC Data Set and Registry for further use later

                        storeIccData(tlv, false);
                    }

                    // if still processing signed application data items, let them accumulate here

                    if ((result) && (noSignedRecords != 0)) {
                        // The first noSignedRecords records of each entry are signed; once result
                        // is false, nothing more is accumulated.
                        noSignedRecords--; // mark that we have just processed one of the signed data items
                        byte[] responseData;
                        // For SFI below 11 only the template contents are signed. For higher SFIs
                        // the whole encoded record, including tag 70 and its length, is signed,
                        // and it must parse as tag 70.
                        if ((sfi >>> 3) < (byte) 11) {
                            responseData = tlv.getValue(); // result Template contents without tag and length, ie the Record data
                        }
                        else {
                            try {
                                // A proprietary record that fails this check clears result;
                                // continue then skips only its accumulation.
                                tlv = new STSBerTlv(response, 0, response.length - 2); // check BER-TLV syntax and '70' tag
                                if (tlv.getTag().compareTo("70") != 0) {
                                    result = false;
                                    log.log(this, tno, 2,
                                            "SFI=" + ((sfi >> 3) & 0x1f) + " record " + recordNo + " got Tag of '" + tlv.getTag()
                                                    + "' instead of '" + "70" + "': fail offline data authentication");
                                    continue; // check the data but don't save it
                                }
                                responseData = tlv.getTlv(); // prepare to accumulate Record contents with header tag and length
                            }
                            catch (STSBerTlvException e) {
                                result = false;
                                log.log(this, tno, 2, "SFI=" + ((sfi >> 3) & 0x1f) + " record " + recordNo
                                        + " proprietary data not BER-TLV encoded: fail offline data authentication: "
                                        + e.toString());
                                continue; // check the data but don't save it
                            }
                        }

                        // Records are appended in AFL order; doOfflineDataAuthentication later
                        // appends the 9F4A tag list data after them.
                        if (signedApplicationData == null) {
                            signedApplicationData = responseData; // start off with the first record of signed data
                        }
                        else {
                            byte[] newSAD = new byte[signedApplicationData.length + responseData.length]; // accumulate signed data
                            System.arraycopy(signedApplicationData, 0, newSAD, 0, signedApplicationData.length); // copy existing data
                            System.arraycopy(responseData, 0, newSAD, signedApplicationData.length, responseData.length); // copy new data
                            signedApplicationData = newSAD; // replace existing data
                        }
                    }
                }
            }

            // is everything now present that needs to be ?

            if (!et.iccData.containsKey("5F24")) {
                // Expiration date, PAN and both CDOLs are mandatory; a missing one aborts.
                throw new STSApplicationLogicException("ICC data missing mandatory object: Application Expiration Date", true);
            }
            if (!et.iccData.containsKey("5A")) {
                throw new STSApplicationLogicException("ICC data missing mandatory object: PAN", true);
            }
            if (!et.iccData.containsKey("8C")) {
                throw new STSApplicationLogicException("ICC data missing mandatory object: CDOL1", true);
            }
            if (!et.iccData.containsKey("8D")) {
                throw new STSApplicationLogicException("ICC data missing mandatory object: CDOL2", true);
            }

            // complete terminal and notify listeners then do standard processing

            et.readApplicationDataProgress.readApplicationDataComplete(result);
            // Listeners are told the result first; the dataset of the selected AID is then
            // published again in DF00 and terminalDataset.
            updateTerminalDataset();

        }
        catch (STSBerTlvException e) {
            throw new STSApplicationLogicException("Read Application Data: " + e.toString(), true);
        }
        catch (STSRegistryException e) {
            throw new STSApplicationLogicException("Read Application Data: " + e.toString(), true);
        }
        finally {
            log.log(this, tno, 1, "Read Application Data complete");
        }
        return result;
    }

	/**
	 * Chooses the method from the first AIP byte: combined DDA/AC (bit 0x01) before DDA (0x20)
	 * before SDA. A failure sets the matching TVR bit, and TSI bit 0x80 marks the step as
	 * performed.
	 */
	private void doOfflineDataAuthentication(byte[] rid) throws STSApplicationLogicException
	{
		boolean result = true;

		byte[] aip = STSEMVRegistry.getBerTlv(et.iccData, "82").getValue();
		// no SDA, DDA or combined DDA/AC supported by the card
		if ((aip[0] & 0x61) == 0)
		{
			// When the card offers no method, the TVR not-performed bit is set and the TSI bit is
			// left clear.
			tvr[0] |= 0x80;
			log.log(this, tno, 1, 
				"Data Authentication was not performed (not supported by card)");
			return;
		}
		if (et.iccData.containsKey("9F4A"))
		{
			byte[] bArray = STSEMVRegistry.getBerTlv(et.iccData, "9F4A").getValue();
			// Each byte of the Static Data Authentication Tag List is compared as hex text with
			// 82, so a list naming any other tag fails authentication.
			for (int ix = 0; ix < bArray.length; ix++)
			{
				if (STSPacking.fromPackedByte(bArray, ix, 1).compareTo("82") != 0)
				{
					log.log(this, tno, 0,
					"Data Authentication: Static Data Authentication Tag List contains tags other than AIP:", 
					bArray);
					result = false;
					break;
				}
			}
			if (result)
			{
				try
				{
					// The values of the listed tags are appended to the signed data that goes into
					// the hash.
					byte[] inputList = STSTagList.doTagList(
						STSEMVRegistry.getBerTlv(et.iccData, "9F4A").getValue(), et.iccData);
						if (inputList != null)
							if (signedApplicationData == null)
								signedApplicationData = inputList;
							else
							{
								byte[] temp = signedApplicationData;
								signedApplicationData = new byte[signedApplicationData.length + inputList.length];
								System.arraycopy(temp, 0, signedApplicationData, 0, temp.length);
								System.arraycopy(inputList, 0, signedApplicationData, temp.length, 
									inputList.length);
							}
				}
				catch (STSTagListException e)
				{
					log.log(this, tno, 0,
						"Data Authentication: building Input List: " + e.toString() + ":", 
						STSEMVRegistry.getBerTlv(et.iccData, "9F4A").getValue());
					result = false;
				}
			}
		}
		if (result)
		{
			if ((aip[0] & 1) != 0)
			{
				log.log(this, tno, 2, "Combined Dynamic Data Authentication requested");
				log.log(this, tno, 2, "Retrieving ICC Public Key...");
				// For CDA only the ICC key is retrieved now; the signature is checked on the
				// GENERATE AC responses, so the method returns early with TSI already set.
				if ((iccPublicKey = getIccPublicKey(rid)) != null)
				{
					tsi[0] |= 0x80;
					doCombinedDda = true;
					log.log(this, tno, 2,
						"Combined Dynamic Data Authentication will be performed later");
					return;
				}
				else
				{
					log.log(this, tno, 0, "Could not retrieve ICC Public Key");
					result = false;
				}
			}
			else if ((aip[0] & 0x20) != 0)
			{
				// The RID is passed on for the CA key lookup.
				result = doDynamicDataAuthentication(rid);
			}
			else
			{
				result = doStaticDataAuthentication(rid);
			}
		}

		// Performed is flagged whatever the outcome; the failure bit follows the AIP method: 0x04
		// for CDA, 0x08 for DDA, 0x40 for SDA.
		tsi[0] |= 0x80;
		if (!result)
		{
			log.log(this, tno, 0, "Data Authentication failed");
			if ((aip[0] & 1) != 0)
				tvr[0] |= 4;
			else if ((aip[0] & 0x20) != 0)
				tvr[0] |= 8;
			else
				tvr[0] |= 0x40;
		}
		else
			log.log(this, tno, 1, "Data Authentication passed");
	}

	/**
	 * Used when reading records made authentication impossible. It records the attempt and sets
	 * the failure bit of the method the AIP offers, falling back to the SDA bit when neither CDA
	 * nor DDA is offered.
	 */
	private void failOfflineDataAuthentication()
	{
		tsi[0] |= 0x80;
		byte[] aip = STSEMVRegistry.getBerTlv(et.iccData, "82").getValue();
		if ((aip[0] & 1) != 0)
		{
			tvr[0] |= 4;
			log.log(this, tno, 0, "Combined DDA/AC Data Authentication failed");
		}
		else if ((aip[0] & 0x20) != 0)
		{
			tvr[0] |= 8;
			log.log(this, tno, 0, "Dynamic Data Authentication failed");
		}
		else
		{
			tvr[0] |= 0x40;
			log.log(this, tno, 0, "Static Data Authentication failed");
		}
	}

	/**
	 * Verifies the issuer certificate with the CA key, then the Signed Static Application Data
	 * with the issuer key. Check failures return false, while date, TLV and registry errors abort.
	 * On success the Data Authentication Code is stored as 9F45.
	 */
	private boolean doStaticDataAuthentication(byte[] rid) throws STSApplicationLogicException
	{
		log.log(this, tno, 2, "starting Static Data Authentication");
		try
		{
			if (rid == null)
				throw new DAException("application missing RID");
			// "8F" Certification Authority PK Index
			if (!et.iccData.containsKey("8F"))
			{
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Certification Authority PK Index");
			}
			byte[] capki = STSEMVRegistry.getBerTlv(et.iccData, "8F").getValue();
			// update terminal
			if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F22")) != null)
			{
				// 9F22 in terminal data receives the first byte of the CA key index.
				tlv.setReadWrite();
				tlv.getValue()[0] = capki[0];
				tlv.setReadOnly();
			}
			// The CA key is looked up by the packed text of the RID followed by the index.
			byte[] temp = new byte[capki.length + rid.length];
			System.arraycopy(rid, 0, temp, 0, rid.length);
			System.arraycopy(capki, 0, temp, rid.length, capki.length);
			String ridCAPKI = STSPacking.fromPackedByte(temp, 0, temp.length);
			log.log(this, tno, 2, "Certification Authority PK Index", capki);
			log.log(this, tno, 2, "Registered Application Provider Identifier", rid);
			if (!et.terminalKeys.containsKey(ridCAPKI))
				throw new DAException("terminal data missing Certification Authority Public Key '" + ridCAPKI + "'");
			STSKey retrievedCAKey = (STSKey)et.terminalKeys.get(ridCAPKI);
			STSDa retrievedCAKeySda = retrievedCAKey.getKey();
			log.log(this, tno, 2, "Certification Authority PK Modulus",
				retrievedCAKey.getModulus());
			log.log(this, tno, 2, "Certification Authority PK Exponent " + retrievedCAKey.getExponent());
			log.log(this, tno, 2, "Certification Authority PK Algorithm " + retrievedCAKey.getAlgorithm());
			// Only CA key algorithm 1 is accepted.
			if (retrievedCAKey.getAlgorithm() != 1)
				throw new DAException("Certification Authority PK Algorithm " + retrievedCAKey.getAlgorithm() +
					" not supported");

			// "90" Issuer PK Certificate
			if (!et.iccData.containsKey("90"))
			{
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Certificate");
			}
			byte[] issuerPublicKeyCertificate = STSEMVRegistry.getBerTlv(et.iccData, "90").getValue();
			// The certificate must be exactly as long as the CA modulus, e.g. 128 bytes for a
			// 128-byte key.
			if (retrievedCAKey.getModulusLength() != issuerPublicKeyCertificate.length)
				throw new DAException("Issuer PK Certificate length<>CA PK Modulus length: " +
					issuerPublicKeyCertificate.length + "<>" + retrievedCAKey.getModulusLength());
			byte[] recoveredDataFromIPKC = retrievedCAKeySda.recover(issuerPublicKeyCertificate);
			log.log(this, tno, 2, "Issuer PK Certificate", issuerPublicKeyCertificate);
			log.log(this, tno, 2, "recovered from Issuer PK Certificate", recoveredDataFromIPKC);
			if (recoveredDataFromIPKC.length != issuerPublicKeyCertificate.length)
				throw new DAException("length of recovered data<>Issuer PK Certificate length: " +
					recoveredDataFromIPKC.length + "<>" + issuerPublicKeyCertificate.length);
			// The recovered block must end in BC, start with 6A, and carry format 02 and hash
			// algorithm 01.
			if (recoveredDataFromIPKC[recoveredDataFromIPKC.length - 1] != (byte)(0xbc))
				throw new DAException("recovered IPKC Data Trailer not 'BC'");
			if (recoveredDataFromIPKC[0] != (byte)(0x6a))
				throw new DAException("recovered IPKC Data Header not '6A'");
			if (recoveredDataFromIPKC[IPK_CF] != (byte)(0x02))
				throw new DAException("IPK Certificate Format not '02'");
			if (recoveredDataFromIPKC[IPK_HAI] != (byte)(0x01))
				throw new DAException("IPKC Hash Algorithm Indicator not '01'");
			byte[] issuerKeyRemainder = null;
			int issuerKeyRemainderLength = 0;
			// The remainder (92) is needed only when the key length given in the certificate
			// exceeds the room in it, which is the recovered length minus 36.
			if (et.iccData.containsKey("92"))
			{
				issuerKeyRemainder = STSEMVRegistry.getBerTlv(et.iccData, "92").getValue();
				issuerKeyRemainderLength = issuerKeyRemainder.length;
			}
			else
				if ((0xff & recoveredDataFromIPKC[IPK_IPKL]) > (recoveredDataFromIPKC.length - 36))
				{
					tvr[0] |= 0x20;
					throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
				}
			if (!et.iccData.containsKey("9F32"))
			{
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Exponent");
			}
			byte[] issuerKeyExponent = STSEMVRegistry.getBerTlv(et.iccData, "9F32").getValue();
			if (issuerKeyRemainder != null)
				log.log(this, tno, 2, "Issuer PK Remainder", issuerKeyRemainder);
			else
				log.log(this, tno, 2, "Issuer PK Remainder not present and not required");
			log.log(this, tno, 2, "Issuer PK Exponent", issuerKeyExponent);
			// Hash input is recovered bytes 1 to length-22 (everything after the header up to the
			// hash), then remainder and exponent; a 128-byte block contributes 106 bytes.
			byte[] inputToHash = new byte[
				recoveredDataFromIPKC.length - 22 +
				issuerKeyRemainderLength +
				issuerKeyExponent.length];
			System.arraycopy(
				recoveredDataFromIPKC, 1, inputToHash, 0, recoveredDataFromIPKC.length - 22);
			if (issuerKeyRemainder != null)
				System.arraycopy(
					issuerKeyRemainder, 0, inputToHash, recoveredDataFromIPKC.length - 22, issuerKeyRemainderLength);
			System.arraycopy(
				issuerKeyExponent, 0, inputToHash,
				recoveredDataFromIPKC.length - 22 + issuerKeyRemainderLength, issuerKeyExponent.length);
			log.log(this, tno, 2, "input to IPKC Hash", inputToHash);
			// The bit count is passed as 8 times the byte length.
			byte[] calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length);
			byte[] recoveredHash = new byte[20];
			// The recovered hash is the 20 bytes just before the trailer.
			System.arraycopy(recoveredDataFromIPKC, recoveredDataFromIPKC.length - 21, recoveredHash, 0, 20);
			log.log(this, tno, 2, "calculated IPKC Hash", calculatedHash);
			log.log(this, tno, 2, "recovered IPKC Hash", recoveredHash);
			if (calculatedHash.length != recoveredHash.length)
				throw new DAException("IPKC Hash results are of unequal length");
			for (int ix = 0; ix < 20; ix++)
				if (calculatedHash[ix] != recoveredHash[ix])
					throw new DAException("IPKC Hash results are not the same");

			byte[] bPAN = STSEMVRegistry.getBerTlv(et.iccData, "5A").getValue();
			String sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
			String sII = STSPacking.fromPackedByte(recoveredDataFromIPKC, IPK_II, 4);
			// Up to 8 packed digits of the issuer identifier are compared with the PAN. From the
			// fourth digit on, an F ends the comparison, so 1234FFFF only needs a PAN starting
			// 1234.
			for (int ix = 0; ix < 8; ix++)
			{
				if (ix >= 3)
					if (sII.charAt(ix) == 'F')
						break;
				if (sII.charAt(ix) != sPAN.charAt(ix))
					throw new DAException("PAN " + sPAN + " does not correspond with II " + sII);
			}
			// The MMYY at IPK_CED is compared with transactionTime.
			if (STSDate.isExpiredMMYY(transactionTime, recoveredDataFromIPKC, IPK_CED))
				throw new DAException("Issuer PK Certificate has Expired");
			// A terminal key entry named by RID, index and the 3-byte certificate serial number
			// marks the certificate as revoked.
			if (et.terminalKeys.containsKey(
				ridCAPKI + STSPacking.fromPackedByte(recoveredDataFromIPKC, IPK_CSNO, 3)))
				throw new DAException("Issuer PK Certificate has been revoked");
			if (recoveredDataFromIPKC[IPK_IPKAI] != (byte)(0x01))
				throw new DAException("Issuer PK Algorithm Indicator not '01'");
			byte[] issuerKeyModulus = new byte[0xff & recoveredDataFromIPKC[IPK_IPKL]];
			// The modulus lies wholly in the certificate when it fits in length-36 bytes.
			// Otherwise the certificate part plus the remainder must give exactly its length, e.g.
			// 92 + 36 = 128.
			if (issuerKeyModulus.length <= (recoveredDataFromIPKC.length - 36))
				System.arraycopy(recoveredDataFromIPKC, IPK_IPK, issuerKeyModulus, 0, issuerKeyModulus.length);
			else if (issuerKeyModulus.length !=
					(issuerKeyRemainderLength + recoveredDataFromIPKC.length - 36))
			{
				tvr[0] |= 0x20;
				log.log(this, tno, 0, 
					"Issuer PK length from certificate<>actual length: " + 
					issuerKeyModulus.length + "<>" + 
					(issuerKeyRemainderLength + recoveredDataFromIPKC.length - 36));
				throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
			}
			else
			{
				System.arraycopy(
					recoveredDataFromIPKC, IPK_IPK, issuerKeyModulus, 0, recoveredDataFromIPKC.length - 36);
				System.arraycopy(
					issuerKeyRemainder, 0, issuerKeyModulus, recoveredDataFromIPKC.length - 36, issuerKeyRemainderLength);
			}
			if (issuerKeyExponent.length != (0xff & recoveredDataFromIPKC[IPK_IPKEL]))
				throw new DAException("Issuer PK exponent length from certificate<>actual length: " +
					(0xff & recoveredDataFromIPKC[IPK_IPKEL]) + "<>" +
					issuerKeyExponent.length);
			// Only the first int produced from the exponent bytes is used.
			int intIssuerKeyExponent = STSPacking.byteArrayToIntArray(
				issuerKeyExponent, 0, issuerKeyExponent.length)[0];
			// The issuer key is kept in the field for the SSAD check here and for enciphered PIN
			// later.
			issuerPublicKey = new STSDa(issuerKeyModulus, intIssuerKeyExponent);
			log.log(this, tno, 2, "Issuer PK Modulus", issuerKeyModulus);
			log.log(this, tno, 2, "Issuer PK Exponent " + intIssuerKeyExponent);
			log.log(this, tno, 2, "Issuer PK Algorithm " +
				STSPacking.byteArrayToIntArray(recoveredDataFromIPKC, IPK_IPKAI, 1)[0]);

			// "93" Signed Static Application Data
			if (!et.iccData.containsKey("93"))
			{
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Signed Static Application Data");
			}
			// The SSAD must have the issuer modulus length and recover to format 03 with hash
			// algorithm 01.
			byte[] signedSAData = STSEMVRegistry.getBerTlv(et.iccData, "93").getValue();
			if (issuerKeyModulus.length != signedSAData.length)
				throw new DAException("Signed Static Application Data length<>Issuer PK Modulus length: " +
					signedSAData.length + "<>" + issuerKeyModulus.length);
			byte[] recoveredDataFromSignedSAData = issuerPublicKey.recover(signedSAData);
			log.log(this, tno, 2, "Signed Static Application Data", signedSAData);
			log.log(this, tno, 2, "recovered from Signed Static Application Data", 
				recoveredDataFromSignedSAData);
			if (recoveredDataFromSignedSAData.length != signedSAData.length)
				throw new DAException("length of recovered data<>Signed Static Application Data length: " +
					recoveredDataFromSignedSAData.length + "<>" + signedSAData.length);
			if (recoveredDataFromSignedSAData[recoveredDataFromSignedSAData.length - 1] != (byte)(0xbc))
				throw new DAException("recovered SSA Data Trailer not 'BC'");
			if (recoveredDataFromSignedSAData[0] != (byte)(0x6a))
				throw new DAException("recovered SSA Data Header not '6A'");
			if (recoveredDataFromSignedSAData[SSA_DF] != (byte)(0x03))
				throw new DAException("SSAD Signed Data Format not '03'");
			if (recoveredDataFromSignedSAData[SSA_HAI] != (byte)(0x01))
				throw new DAException("SSAD Hash Algorithm Indicator not '01'");
			int signedApplicationDataLength = 0;
			if (signedApplicationData != null)
				signedApplicationDataLength = signedApplicationData.length;
			// SSAD hash input is recovered bytes 1 to length-22 followed by the accumulated signed
			// application data.
			inputToHash = new byte[recoveredDataFromSignedSAData.length - 22 + signedApplicationDataLength];
			System.arraycopy(
				recoveredDataFromSignedSAData, 1, inputToHash, 0, recoveredDataFromSignedSAData.length - 22);
			if (signedApplicationData != null)
				System.arraycopy(
					signedApplicationData, 0, inputToHash, recoveredDataFromSignedSAData.length - 22, 
					signedApplicationDataLength);
			log.log(this, tno, 2, "input to SSAD Hash", inputToHash);
			calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length);
			recoveredHash = new byte[20];
			System.arraycopy(
				recoveredDataFromSignedSAData, recoveredDataFromSignedSAData.length - 21, recoveredHash, 0, 20);
			log.log(this, tno, 2, "calculated SSAD Hash", calculatedHash);
			log.log(this, tno, 2, "recovered SSAD Hash", recoveredHash);
			if (calculatedHash.length != recoveredHash.length)
				throw new DAException("SSAD Hash results are of unequal length");
			for (int ix = 0; ix < 20; ix++)
				if (calculatedHash[ix] != recoveredHash[ix])
					throw new DAException("SSAD Hash results are not the same");
			byte[] dataAuthenticationCode = new byte[2];
			System.arraycopy(recoveredDataFromSignedSAData, SSA_DAC, dataAuthenticationCode, 0, 
				dataAuthenticationCode.length);
			// The 2-byte Data Authentication Code is stored with overwrite.
			tlv = new STSBerTlv("9F45", dataAuthenticationCode.length, dataAuthenticationCode);
			storeIccData(tlv, true);
		}
		catch (DAException dae)
		{
			// A failed check means failed authentication, not an aborted transaction.
			log.log(this, tno, 0, dae.toString());
			return false;
		}
		catch (STSDaException e)
		{
			log.log(this, tno, 0, "Data Authentication: " + e.toString());
			return false;
		}
		catch (STSDateException e)
		{
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		catch (STSBerTlvException e)
		{
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		catch (STSRegistryException e)
		{
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		return true;
	}

        /**
         * Recovers and verifies the issuer key and then the ICC public key, and returns the ICC
         * key. On a check failure it returns null, setting the TVR missing-data bit where data was
         * absent; only date errors abort. As a side effect it sets issuerPublicKey.
         */
        private STSDa getIccPublicKey(byte[] rid)
                throws STSApplicationLogicException {
        	
            try {

                /*
                 * IcPK REMOVAL and IPKC REMOVAL
                 */

                // get the relevant Certification Authority Public Key 

                if( rid==null)
                    throw new DAException( "application missing RID");

                if( !et.iccData.containsKey("8F")) {
                    tvr[0] |= 0x20;                    
                    throw new DAException( "ICC data missing required optional data: Certification Authority PK Index");
                }

                // Same CA key lookup and issuer certificate checks as in SDA.
                byte[] capki = STSEMVRegistry.getBerTlv( et.iccData, "8F").getValue();

                // write capki to terminal data

                tlv = STSEMVRegistry.getBerTlv( et.terminalData, "9F22");
                if( tlv != null) {
                    tlv.setReadWrite();
                    tlv.getValue()[0] = capki[0];
                    tlv.setReadOnly();
                }

                byte[] temp = new byte[ capki.length + rid.length];
                System.arraycopy( rid, 0, temp, 0, rid.length);
                System.arraycopy( capki, 0, temp, rid.length, capki.length);

                String ridCAPKI = STSPacking.fromPackedByte( temp, 0, temp.length);

                log.log( this, tno, 2, "Certification Authority PK Index", capki);
                log.log( this, tno, 2, "Registered Application Provider Identifier", rid);

                if( !et.terminalKeys.containsKey( ridCAPKI))
                    throw new DAException( "Terminal data missing Certification Authority Public Key '" + ridCAPKI+"'");

                STSKey retrievedCAKey = (STSKey)et.terminalKeys.get(ridCAPKI);
                STSDa retrievedCAKeySda = retrievedCAKey.getKey();

                log.log( this, tno, 2, "Certification Authority PK Modulus", retrievedCAKey.getModulus());
                log.log( this, tno, 2, "Certification Authority PK Exponent " +retrievedCAKey.getExponent());
                log.log( this, tno, 2, "Certification Authority PK Algorithm " +retrievedCAKey.getAlgorithm());

                if( retrievedCAKey.getAlgorithm() != 1)
                    throw new DAException( "Certification Authority PK Algorithm "+retrievedCAKey.getAlgorithm()+" not supported");


                /*
                 * IPKC RECOVERY
                 */

                if( !et.iccData.containsKey( "90")) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: Issuer PK Certificate");
                }

                byte[] issuerPublicKeyCertificate = STSEMVRegistry.getBerTlv( et.iccData,"90").getValue();

                // check length

                if( retrievedCAKey.getModulusLength() != issuerPublicKeyCertificate.length)
                    throw new DAException( "Issuer PK Certificate length<>CA PK Modulus length: "+issuerPublicKeyCertificate.length+"<>"+retrievedCAKey.getModulusLength());

                byte[] recoveredDataFromIPKC = retrievedCAKeySda.recover( issuerPublicKeyCertificate);

                log.log( this, tno, 2, "Issuer PK Certificate", issuerPublicKeyCertificate);
                log.log( this, tno, 2, "recovered from Issuer PK Certificate", recoveredDataFromIPKC);

                // check length

                if( recoveredDataFromIPKC.length != issuerPublicKeyCertificate.length)
                    throw new DAException( "length of recovered data<>Issuer PK Certificate length: "+recoveredDataFromIPKC.length+"<>"+issuerPublicKeyCertificate.length);

                int issuerKeyRemainderLength;


                /*
                 * IPKC COMPLETION
                 */

                // check Data Trailer

                if( recoveredDataFromIPKC[recoveredDataFromIPKC.length-1] != (byte)0xBC)
                    throw new DAException( "recovered IPKC Data Trailer not 'BC'");

                // check Data Header

                if( recoveredDataFromIPKC[0] != 0x6A)
                    throw new DAException( "recovered IPKC Data Header not '6A'");

                // check IPK Certificate Format

                if( recoveredDataFromIPKC[IPK_CF] != 0x02)
                    throw new DAException( "IPK Certificate Format not '02'");

                // check IPKC Hash Algorithm Indicator

                if( recoveredDataFromIPKC[IPK_HAI] != 0x01)
                    throw new DAException( "IPKC Hash Algorithm Indicator not '01'");

                // retrieve Issuer key remainder

                byte[] issuerKeyRemainder = null;
                issuerKeyRemainderLength = 0;

                if( et.iccData.containsKey( "92")) {
                    issuerKeyRemainder = STSEMVRegistry.getBerTlv( et.iccData,"92").getValue();
                    issuerKeyRemainderLength = issuerKeyRemainder.length;
                } else if( (0xFF & recoveredDataFromIPKC[IPK_IPKL]) > recoveredDataFromIPKC.length-36) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: Issuer PK Remainder");
                }

                // retrieve Issuer key exponent

                if( !et.iccData.containsKey( "9F32")) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: Issuer PK Exponent");
                }

                byte[] issuerKeyExponent = STSEMVRegistry.getBerTlv( et.iccData,"9F32").getValue();
                
                if( issuerKeyRemainder!=null)
                    log.log( this, tno, 2, "Issuer PK Remainder", issuerKeyRemainder);
                else
                    log.log( this, tno, 2, "Issuer PK Remainder not present and not required");
                log.log( this, tno, 2, "Issuer PK Exponent", issuerKeyExponent);

                // calculate Hash

                byte[] inputToHash = new byte[recoveredDataFromIPKC.length-22+issuerKeyRemainderLength+issuerKeyExponent.length];
                // The issuer hash input is built as in SDA: recovered bytes 1 to length-22, then
                // remainder and exponent.
                System.arraycopy( recoveredDataFromIPKC, 1, inputToHash, 0, recoveredDataFromIPKC.length-22); // Certificate Format
                if( issuerKeyRemainder!=null)
                    System.arraycopy( issuerKeyRemainder, 0, inputToHash, recoveredDataFromIPKC.length-22, issuerKeyRemainderLength);
                System.arraycopy( issuerKeyExponent, 0, inputToHash, recoveredDataFromIPKC.length-22+issuerKeyRemainderLength, issuerKeyExponent.length);
                log.log( this, tno, 2, "input to IPKC Hash", inputToHash);

                byte[] calculatedHash = STSDa.getHash( inputToHash, 8*inputToHash.length);

                byte[] recoveredHash = new byte[20];
                System.arraycopy( recoveredDataFromIPKC, recoveredDataFromIPKC.length-21, recoveredHash, 0, 20);

                log.log( this, tno, 2, "calculated IPKC Hash", calculatedHash);
                log.log( this, tno, 2, "recovered IPKC Hash", recoveredHash);

                // check Hash

                if( calculatedHash.length != recoveredHash.length)
                    throw new DAException( "IPKC Hash results are of unequal length");

                for( int ix=0; ix<20; ix++)
                    if( calculatedHash[ix] != recoveredHash[ix])
                        throw new DAException( "IPKC Hash results are not the same");

                /*
                 * ICCPK RETRIEVAL and RECOVERY PREPARATION
                 */

                byte[] bPAN = STSEMVRegistry.getBerTlv( et.iccData,"5A").getValue();

                String sPAN = STSPacking.fromPackedByte( bPAN, 0, bPAN.length);
                String sII =STSPacking.fromPackedByte( recoveredDataFromIPKC, IPK_II, 4);

                // The issuer identifier is matched against the PAN as in SDA.
                for( int ix=0; ix<8; ix++) {
                    if( ix >= 3 && sII.charAt(ix)=='F')
                        break;
                    if( sII.charAt(ix) != sPAN.charAt(ix))
                        throw new DAException( "PAN "+sPAN+" does not correspond with II "+sII);
                }

                /*
                 * IPK CERTIFICATE EXPIRATION and REVOCATION
                 */

                if(STSDate.isExpiredMMYY( transactionTime, recoveredDataFromIPKC, IPK_CED))
                    throw new DAException( "Issuer PK Certificate has Expired");

                if( et.terminalKeys.containsKey( ridCAPKI+STSPacking.fromPackedByte( recoveredDataFromIPKC, IPK_CSNO, 3)))
                    throw new DAException( "Issuer PK Certificate has been revoked");

                /*
                 * IPK REMAINDER CONCATENATION
                 */

                // check Issuer PK Algorithm Indicator

                if( recoveredDataFromIPKC[IPK_IPKAI] != 0x01)
                    throw new DAException( "Issuer PK Algorithm Indicator not '01'");

                byte[] issuerKeyModulus = new byte[ (0xFF & recoveredDataFromIPKC[IPK_IPKL])];

                if( issuerKeyModulus.length <= recoveredDataFromIPKC.length-36)
                    System.arraycopy( recoveredDataFromIPKC, IPK_IPK, issuerKeyModulus, 0, issuerKeyModulus.length);
                else if( issuerKeyModulus.length == issuerKeyRemainderLength + recoveredDataFromIPKC.length-36) {
                    System.arraycopy( recoveredDataFromIPKC, IPK_IPK, issuerKeyModulus, 0, recoveredDataFromIPKC.length-36);
                    System.arraycopy( issuerKeyRemainder, 0, issuerKeyModulus, recoveredDataFromIPKC.length-36, issuerKeyRemainderLength);
                } else {
                    tvr[0] |= 0x20;                    
                    log.log( this, tno, 0, "Issuer PK length from certificate<>actual length: "+issuerKeyModulus.length+"<>"+(issuerKeyRemainderLength+recoveredDataFromIPKC.length-36));
                    throw new DAException( "ICC data missing required optional data: Issuer PK Remainder");
                }

                // check Issuer PK exponent

                if( issuerKeyExponent.length != (0xFF & recoveredDataFromIPKC[IPK_IPKEL]))
                    throw new DAException( "Issuer PK exponent length from certificate<>actual length: "+(0xFF & recoveredDataFromIPKC[IPK_IPKEL])+"<>"+issuerKeyExponent.length);

                // fully reconstructed issuer public key

                int intIssuerKeyExponent = STSPacking.byteArrayToIntArray( issuerKeyExponent, 0, issuerKeyExponent.length)[0];

                // The verified issuer key also serves enciphered PIN later.
                issuerPublicKey = new STSDa( issuerKeyModulus, intIssuerKeyExponent);

                log.log( this, tno, 2, "Issuer PK Modulus", issuerKeyModulus);
                log.log( this, tno, 2, "Issuer PK Exponent "+intIssuerKeyExponent);
                log.log( this, tno, 2, "Issuer PK Algorithm "+STSPacking.byteArrayToIntArray( recoveredDataFromIPKC, IPK_IPKAI, 1)[0]);
                
                
                /*
                 * Removal of ICCPK
                 */
                
                if( !et.iccData.containsKey( "9F46")) {
                    tvr[0] |= 0x20;                    
                    throw new DAException( "ICC data missing required optional data: ICC PK Certificate");
                }
                
                // The ICC PK Certificate must be as long as the issuer modulus.
                byte[] cardPublicKeyCertificate = STSEMVRegistry.getBerTlv( et.iccData,"9F46").getValue();

                // check length

                if( issuerKeyModulus.length != cardPublicKeyCertificate.length)
                    throw new DAException( "ICC PK Certificate length<>Issuer PK Modulus length: "+cardPublicKeyCertificate.length+"<>"+issuerKeyModulus.length);
                
                
                /*
                 * ICCPKC recovery
                 */
                
                byte[] recoveredDataFromCPKC = issuerPublicKey.recover( cardPublicKeyCertificate);

                // The recovered ICC certificate must carry format 04 and hash algorithm 01.
                log.log( this, tno, 2, "ICC PK Certificate", cardPublicKeyCertificate);
                log.log( this, tno, 2, "recovered from ICC PK Certificate", recoveredDataFromCPKC);

                // check length

                if( recoveredDataFromCPKC.length != cardPublicKeyCertificate.length)
                    throw new DAException( "length of recovered data<>ICC PK Certificate length: "+recoveredDataFromCPKC.length+"<>"+cardPublicKeyCertificate.length);
                
                
                /*
                 * ICCPKC completion
                 */
                
                // check Data Trailer

                if( recoveredDataFromCPKC[recoveredDataFromCPKC.length-1] != (byte)0xBC)
                    throw new DAException( "recovered IccPKC Data Trailer not 'BC'");

                // check Data Header

                if( recoveredDataFromCPKC[0] != 0x6A)
                    throw new DAException( "recovered IccPKC Data Header not '6A'");

                // check IccPK Certificate Format

                if( recoveredDataFromCPKC[CPK_CF] != 0x04)
                    throw new DAException( "IccPK Certificate Format not '04'");

                // check IccPKC Hash Algorithm Indicator

                if( recoveredDataFromCPKC[CPK_HAI] != 0x01)
                    throw new DAException( "IccPKC Hash Algorithm Indicator not '01'");
                
                // retrieve ICC key remainder

                byte[] cardKeyRemainder = null;
                int cardKeyRemainderLength = 0;

                // The ICC remainder is needed when the key length exceeds the room in the
                // certificate, which is the recovered length minus 42.
                if( et.iccData.containsKey( "9F48")) {
                    cardKeyRemainder = STSEMVRegistry.getBerTlv( et.iccData,"9F48").getValue();
                    cardKeyRemainderLength = cardKeyRemainder.length;
                } else if( (0xFF & recoveredDataFromCPKC[CPK_CPKL]) > recoveredDataFromCPKC.length-42) {
                    tvr[0] |= 0x20;                    
                    throw new DAException( "ICC data missing required optional data: ICC PK Remainder");
                }
                
                // retrieve ICC key exponent

                if( !et.iccData.containsKey( "9F47")) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: ICC PK Exponent");
                }

                byte[] cardKeyExponent = STSEMVRegistry.getBerTlv( et.iccData,"9F47").getValue();
                
                if( cardKeyRemainder!=null)
                    log.log( this, tno, 2, "ICC PK Remainder", cardKeyRemainder);
                else
                    log.log( this, tno, 2, "ICC PK Remainder not present and not required");
                log.log( this, tno, 2, "ICC PK Exponent", cardKeyExponent);

                // calculate Hash

                int signedApplicationDataLength = 0;
                // Unlike the issuer hash, the ICC hash input also ends with the signed application
                // data, so the records and tag list gathered earlier must already be complete.
                if(signedApplicationData!=null)
                    signedApplicationDataLength = signedApplicationData.length;
                
                inputToHash = new byte[recoveredDataFromCPKC.length-22+cardKeyRemainderLength+cardKeyExponent.length+signedApplicationDataLength];
                System.arraycopy( recoveredDataFromCPKC, 1, inputToHash, 0, recoveredDataFromCPKC.length-22); // Certificate Format
                if( cardKeyRemainder!=null)
                    System.arraycopy( cardKeyRemainder, 0, inputToHash, recoveredDataFromCPKC.length-22, cardKeyRemainderLength);
                System.arraycopy( cardKeyExponent, 0, inputToHash, recoveredDataFromCPKC.length-22+cardKeyRemainderLength, cardKeyExponent.length);
                if(signedApplicationData!=null)
                    System.arraycopy( signedApplicationData, 0, inputToHash, recoveredDataFromCPKC.length-22+cardKeyRemainderLength+cardKeyExponent.length, signedApplicationDataLength);
                
                log.log( this, tno, 2, "input to IccPKC Hash", inputToHash);

                calculatedHash = STSDa.getHash( inputToHash, 8*inputToHash.length);

                recoveredHash = new byte[20];
                System.arraycopy( recoveredDataFromCPKC, recoveredDataFromCPKC.length-21, recoveredHash, 0, 20);

                log.log( this, tno, 2, "calculated IccPKC Hash", calculatedHash);
                log.log( this, tno, 2, "recovered IccPKC Hash", recoveredHash);

                // check Hash

                if( calculatedHash.length != recoveredHash.length)
                    throw new DAException( "IccPKC Hash results are of unequal length");

                for( int ix=0; ix<20; ix++)
                    if( calculatedHash[ix] != recoveredHash[ix])
                        throw new DAException( "IccPKC Hash results are not the same");
                
                // Check PAN from certificate corresponds to PAN from other source

                for( int ix=0, iy=CPK_PAN; ix<bPAN.length; ix++, iy++) {
                    // The PAN bytes must equal the bytes at CPK_PAN over the PAN's own length.
                    if( bPAN[ix] != recoveredDataFromCPKC[iy])
                        throw new DAException( "PAN "+sPAN+" does not correspond with recovered PAN "+STSPacking.fromPackedByte( recoveredDataFromCPKC, CPK_PAN, 10));
                }
                                
                /*
                 * ICC PK certificate expiration
                 */

                if(STSDate.isExpiredMMYY( transactionTime, recoveredDataFromCPKC, CPK_CED))
                    throw new DAException( "ICC PK Certificate has Expired");
                
                /*
                 * Recover ICC PK modulus
                 */
                
                // check PK Algorithm Indicator

                if( recoveredDataFromCPKC[CPK_CPKAI] != 0x01)
                    throw new DAException( "ICC PK Algorithm Indicator not '01'");

                // Modulus assembly mirrors the issuer case with 42 instead of 36, e.g. 102 bytes
                // from a 144-byte certificate plus a remainder for a longer key.
                byte[] cardKeyModulus = new byte[ (0xFF & recoveredDataFromCPKC[CPK_CPKL])];

                if( cardKeyModulus.length <= recoveredDataFromCPKC.length-42)
                    System.arraycopy( recoveredDataFromCPKC, CPK_CPK, cardKeyModulus, 0, cardKeyModulus.length);
                else if( cardKeyModulus.length == cardKeyRemainderLength + recoveredDataFromCPKC.length-42) {
                    System.arraycopy( recoveredDataFromCPKC, CPK_CPK, cardKeyModulus, 0, recoveredDataFromCPKC.length-42);
                    System.arraycopy( cardKeyRemainder, 0, cardKeyModulus, recoveredDataFromCPKC.length-42, cardKeyRemainderLength);
                } else {
                    tvr[0] |= 0x20;                    
                    log.log( this, tno, 0, "ICC PK length from certificate<>actual length: "+cardKeyModulus.length+"<>"+(cardKeyRemainderLength+recoveredDataFromCPKC.length-42));
                    throw new DAException( "ICC data missing required optional data: ICC PK Remainder");
                }
                
                // check ICC PK exponent

                if( cardKeyExponent.length != (0xFF & recoveredDataFromCPKC[CPK_CPKEL]))
                    throw new DAException( "ICC PK exponent length from certificate<>actual length: "+(0xFF & recoveredDataFromCPKC[CPK_CPKEL])+"<>"+cardKeyExponent.length);

                // fully reconstructed ICC public key

                int intCardKeyExponent = STSPacking.byteArrayToIntArray( cardKeyExponent, 0, cardKeyExponent.length)[0];

                log.log( this, tno, 2, "ICC PK Modulus", cardKeyModulus);
                log.log( this, tno, 2, "ICC PK Exponent "+intCardKeyExponent);
                log.log( this, tno, 2, "ICC PK Algorithm "+STSPacking.byteArrayToIntArray( recoveredDataFromCPKC, CPK_CPKAI, 1)[0]);
                
                // The ICC key is not stored here; callers keep it in iccPublicKey.
                return new STSDa( cardKeyModulus, intCardKeyExponent);
                
            } catch (DAException dae) {
                // null tells the caller that the key could not be built.
                log.log( this, tno, 0, dae.toString());
                return null;
            } catch (STSDaException e) {
                log.log( this, tno, 0, "Data Authentication: "+e.toString());
                return null;
            } catch (STSDateException e) {
                throw new STSApplicationLogicException( "Data Authentication: "+e.toString(), true);
            }
        }

    // Data Authentication
    private boolean doDynamicDataAuthentication(byte [] tlvCapks) throws STSApplicationLogicException {
	// DDA gets the ICC key, sends INTERNAL AUTHENTICATE with DDOL data holding a fresh
	// unpredictable number, and verifies the Signed Dynamic Application Data. It returns true only
	// when every check passes and the ICC Dynamic Number has been stored as 9F4C. The parameter
	// carries the RID.
	boolean sdadSuccess = false;

	log.log(this, tno, 2, "starting Dynamic Data Authentication");

	// Get ICC Public Key
	iccPublicKey = getIccPublicKey(tlvCapks);
	if (iccPublicKey == null)
	    return false;
	
	byte [] ddolFormat = null;
	byte [] ddolData = null;
	
	try
	{
	    // Select proper DDOL
	    if (et.iccData.containsKey("9F49")) {
		// The card's DDOL is used when present; otherwise the terminal default DF06 of this
		// dataset is used.
		ddolFormat = STSEMVRegistry.getBerTlv(et.iccData, "9F49").getValue();
		log.log(this, tno, 2, "using ICC DDOL format", ddolFormat);
	    } else {
		tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF06", terminalDataset);
		if (tlv == null)
		    throw new DAException("ICC and Terminal data missing required optional data: DDOL");
		log.log(this, tno, 0, "ICC data missing required optional data: DDOL");
		ddolFormat = tlv.getValue();
		log.log(this, tno, 2, "using Default DDOL format", ddolFormat);
	    }

	    // Make sure DDOL has Unpredictable Number
	    if (!STSDol.isTaginDOL("9F37", ddolFormat))
		throw new DAException("DDOL does not contain unpredictable number");

	    // Update Unpredictable Number
	    updateUnpredictableNumber();

	    // Create DDOL data
	    ddolData = STSDol.buildDOL(ddolFormat, et.terminalData, et.iccData, et.issuerData);
	    // The number is refreshed just before the DDOL data is built, so the signature covers it.
	    log.log(this, tno, 2, "DDOL data", ddolData);

	    // Build INTERNAL AUTHENTICATE command
	    byte [] cmd = new byte[INTERNAL_AUTHENTICATE.length+ddolData.length+2];
	    // Command layout: fixed header, Lc at index 4, DDOL data from index 5; the array is two
	    // bytes longer than header plus data, and those bytes are left zero.
	    System.arraycopy(INTERNAL_AUTHENTICATE, 0, cmd, 0, INTERNAL_AUTHENTICATE.length);
	    cmd[4] = (byte)ddolData.length;
	    System.arraycopy(ddolData, 0, cmd, 5, ddolData.length);
	    log.log(this, tno, 2, "sent Internal Authenticate", cmd);

	    // Send INTERNAL AUTHENTICATE
	    byte [] response = scr.exchangeAPDU(cmd, scr.getTimeout());
	    log.log(this, tno, 2, "got response to Internal Authenticate", response);
	    
	    // Throws STSApplicationLogicException
	    doStatusWordResponse(response);

	    // Check Status
	    if (response[response.length-2] != (byte)0x90 || response[response.length-1] != 0x00)
		throw new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length-2, 2)+" Warning Status", true);

	    // Get Response Template/Signed Dynamic Application Data
	    STSBerTlv responseTlv = new STSBerTlv(response, 0, response.length-2);
	    // A 77 template must contain 9F4B, while a primitive 80 response is wrapped as 9F4B.
	    if (responseTlv.isConstructed()) {
		if (responseTlv.getTag().compareTo("77") != 0)
		    throw new STSApplicationLogicException("SDAD: got Tag '"+responseTlv.getTag()+"' when expecting '"+
							   "77"+"'",
							   false);
		storeIccData(responseTlv, false);
	    } else {
		if (responseTlv.getTag().compareTo("80") != 0)
		    throw new STSApplicationLogicException("SDAD: got Tag '"+responseTlv.getTag()+"' when expecting '"+
							   "80"+"'",
							   false);
		// Put data into a Tag for Signed Dynamic Application Data
		responseTlv = new STSBerTlv("9F4B", responseTlv.getLength(), responseTlv.getValue());
		storeIccData(responseTlv, false);
	    }

	    // Dynamic Application Data
	    if (!et.iccData.containsKey("9F4B"))
		throw new DAException("ICC data missing Signed Dynamic Application Data");
	    byte [] sdad = STSEMVRegistry.getBerTlv(et.iccData, "9F4B").getValue();
	    // Verify Signed Dynamic Application Data the same as Modulus
	    if (iccPublicKey.getModulusLength() != sdad.length)
		throw new DAException("Signed Dynamic Application Data length<>ICC PK Modulus length: "+sdad.length+"<>"+iccPublicKey.getModulusLength());
	    // The SDAD must match the ICC modulus length and recover to the same length, with header
	    // 6A, trailer BC, format 05 and hash algorithm 01.
	    byte [] sdadRecovered = iccPublicKey.recover(sdad);
	    log.log(this, tno, 2, "Signed Dynamic Application Data", sdad);
	    log.log(this, tno, 2, "recovered from Signed Dynamic Application Data", sdadRecovered);

	    // Verify result of Recovery
	    if (sdadRecovered.length != sdad.length)
		throw new DAException("length of recovered data<>Signed Dynamic Application Data length: "+sdadRecovered.length+
				      "<>"+sdad.length);

	    // Verify Header/Trailer
	    if ((sdadRecovered[sdadRecovered.length - 1] & 0xff) != 0xbc)
		throw new DAException("recovered SDA Data Trailer not 'BC'");
	    if ((sdadRecovered[0] & 0xff) != 0x6a)
		throw new DAException("recovered SDA Data Header not '6A'");

	    // Verify Signed Data Format
	    if (sdadRecovered[SDAD_SDF] != (byte)0x05)
		throw new DAException("SDAD Signed Data Format not '05'");

	    // Verify Hash Algorithm; Must equal 01 (i.e. SHA-1)
	    if (sdadRecovered[SDAD_HAI] != (byte)0x01)
		throw new DAException("SDAD Hash Algorithm Indicator not '01'");

	    // Input to hash: recovered data without header, hash result and trailer, followed by the DDOL data
	    byte [] temp = new byte[sdadRecovered.length-22+ddolData.length];
	    // Hash input is recovered bytes 1 to length-22 followed by the DDOL data that was sent.
	    System.arraycopy(sdadRecovered, 1, temp, 0, sdadRecovered.length-22);
	    System.arraycopy(ddolData, 0, temp, sdadRecovered.length-22, ddolData.length);
	    log.log(this, tno, 2, "input to SDAD Hash", temp);
	    // Calculate Hash
	    byte [] hashResult1 = STSDa.getHash(temp, 8*temp.length);
	    // Get Hash
	    byte [] hashResult2 = new byte[20];
	    System.arraycopy(sdadRecovered, sdadRecovered.length-21, hashResult2, 0, hashResult2.length);
	    log.log(this, tno, 2, "calculated SDAD Hash", hashResult1);
	    log.log(this, tno, 2, "recovered SDAD Hash", hashResult2);
	    // Compare Hash
	    // Must be same length
	    if (hashResult1.length != hashResult2.length)
		throw new DAException("SDAD Hash results are of unequal length");
	    for (int ix=0; ix<hashResult2.length; ++ix)
		if (hashResult1[ix] != hashResult2[ix])
		    throw new DAException("SDAD Hash results are not the same");

	    // Get ICC Dynamic Number
	    int dynamicNumberLength = sdadRecovered[4];
	    // Byte 4 holds the dynamic number length, which must be 2 to 8, and the number follows
	    // from byte 5, so length 4 uses bytes 5 to 8.
	    if (dynamicNumberLength < 2 || dynamicNumberLength > 8)
		throw new DAException("ICC Dynamic Number Length not in range 2-8: "+dynamicNumberLength);
	    byte [] dynamicNumber = new byte[dynamicNumberLength];
	    System.arraycopy(sdadRecovered, 5, dynamicNumber, 0, dynamicNumber.length);

	    // Save ICC Dynamic Number
	    tlv = new STSBerTlv("9F4C", dynamicNumber.length, dynamicNumber);
	    // Stored with overwrite, so any value from an earlier step is replaced.
	    storeIccData(tlv, true);

	    // Everything success
	    sdadSuccess = true;
	}
	catch(DAException dae)
	{
	    // Failed checks return false; only abort exceptions propagate.
	    log.log(this, tno, 0, dae.toString());
	    sdadSuccess = false;
	}
	catch(STSApplicationLogicException ale)
	{
	    // Abort exceptions, including bad status words, are rethrown as aborts.
	    if (ale.isAbort())
		throw new STSApplicationLogicException("Data Authentication: "+ale.toString(), true);
	    log.log(this, tno, 0, "Data Authentication: "+ale.toString());
	    sdadSuccess = false;
	}
	catch(STSBerTlvException bte)
	{
	    throw new STSApplicationLogicException("Data Authentication: "+bte.toString(), true);
	}
	catch(STSDaException de)
	{
	    log.log(this, tno, 0, "Data Authentication: "+de.toString());
	    sdadSuccess = false;
	}
	catch(STSDolException de)
	{
	    throw new STSApplicationLogicException("Data Authentication: "+de.toString(), true);
	}
	catch(STSRegistryException e)
	{
	    throw new STSApplicationLogicException("Data Authentication: "+e.toString(), true);
	}

	return sdadSuccess;
    }

    /**
     * Checks CDA on a GENERATE AC response. cid is the CID the card returned, and genAC2 selects
     * which DOL data the transaction hash covers. On failure doCombinedDda is cleared and the TVR
     * CDA bit is set. Returns true when the data checks out, or when an AAR came without a
     * signature.
     */
    private boolean doCombinedDynamicDataAuthentication(byte [] cid, boolean genAC2) throws STSApplicationLogicException {
	boolean cdaSuccess = true;

	log.log(this, tno, 2, "starting Combined Dynamic Data Authentication / Application Cryptogram");

	try
	{
	    if (cid == null || cid.length == 0)
		throw new DAException("internal error: doCombinedDynamicDataAuthentication passed null parameter");

	    // Part 1: CID Checking

	    // AAR returned: no Signed Dynamic Application Data expected
	    if ((cid[0] & 0xc0) == 0xc0) {
		// An AAR (both top CID bits set) carries no signature and passes only if no 9F4B came
		// back; an AAC (both bits clear) fails CDA.
		log.log(this, tno, 1, "Generate AC response: AAR");
		if (et.iccData.containsKey("9F4B"))
		    throw new DAException("Generate AC response: AAR and contains Signed Dynamic Application Data");
		log.log(this, tno, 1, "Data Authentication passed");
		// Data Authentication success
		return true;
	    }

	    // AAC returned: transaction is declined
	    if ((cid[0] & 0xc0) == 0x00)
		throw new DAException("Generate AC response: AAC");

	    // The CID and the ATC from the response must both be present.
	    if (!et.iccData.containsKey("9F27"))
		throw new DAException("Generate AC response missing Cryptogram Information Data");
	    if (!et.iccData.containsKey("9F36"))
		throw new DAException("Generate AC response missing Application Transaction Counter");
	    	
	    // Part 2: Signature Checking

	    if (!et.iccData.containsKey("9F4B"))
		throw new DAException("Generate AC response missing Signed Dynamic Application Data");
	    byte [] sdad = STSEMVRegistry.getBerTlv(et.iccData, "9F4B").getValue();
	    // Verify Signed Dynamic Application Data the same as Modulus
	    if (iccPublicKey.getModulusLength() != sdad.length)
		throw new DAException("Signed Dynamic Application Data length<>ICC PK Modulus length: "+sdad.length+"<>"+iccPublicKey.getModulusLength());
	    byte [] sdadRecovered = iccPublicKey.recover(sdad);
	    log.log(this, tno, 2, "Signed Dynamic Application Data", sdad);
	    log.log(this, tno, 2, "recovered from Signed Dynamic Application Data", sdadRecovered);

	    // Verify result of Recovery
	    if (sdadRecovered.length < 57)
		throw new DAException("recovered SDA Data Length too short: "+sdadRecovered.length);

	    // Verify Header/Trailer
	    if ((sdadRecovered[sdadRecovered.length - 1] & 0xff) != 0xbc)
		throw new DAException("recovered SDA Data Trailer not 'BC'");
	    if ((sdadRecovered[0] & 0xff) != 0x6a)
		throw new DAException("recovered SDA Data Header not '6A'");

	    // Verify Signed Data Format
	    if (sdadRecovered[SDAD_SDF] != (byte)0x05)
		throw new DAException("SDAD Signed Data Format not '05'");

	    // Get ICC Dynamic Number
	    int dynamicNumberLength = sdadRecovered[4];
	    // Recovered ICC dynamic data after the header: byte 4 gives the number length n, followed
	    // by the number, the CID, an 8-byte cryptogram and a 20-byte Transaction Data Hash Code.
	    // With n = 4 these take bytes 5-8, 9, 10-17 and 18-37.
	    if (dynamicNumberLength < 2 || dynamicNumberLength > 8)
		throw new DAException("ICC Dynamic Number Length not in range 2-8: "+dynamicNumberLength);
	    byte [] dynamicNumber = new byte[dynamicNumberLength];
	    System.arraycopy(sdadRecovered, 5, dynamicNumber, 0, dynamicNumber.length);

	    // Get the recovered Cryptogram Information Data and Application Cryptogram
	    byte [] cryptogramInformationData = new byte[1];
	    cryptogramInformationData[0] = sdadRecovered[5+dynamicNumber.length]; // get 'Cryptogram Information Data'
	    byte [] applicationCryptogram = new byte[8];
	    System.arraycopy(sdadRecovered, 5+dynamicNumber.length+cryptogramInformationData.length,
			     applicationCryptogram, 0, applicationCryptogram.length);
	    log.log(this, tno, 2, "CDA: got Application Cryptogram", applicationCryptogram);

	    // Get the Transaction Data Hash Code
	    byte [] transactionDataHashCode = new byte[20];
	    System.arraycopy(sdadRecovered, 5+dynamicNumber.length+cryptogramInformationData.length+applicationCryptogram.length, transactionDataHashCode,
			     0, transactionDataHashCode.length);

	    // The received CID must match the CID recovered from the signature
	    if (cryptogramInformationData[0] != cid[0]) {
		// Save recovered Cryptogram Information Data
		tlv = new STSBerTlv("9F27", 1, cryptogramInformationData);
		if (tlv != null)
		    storeIccData(tlv, true);
		// A signed CID that differs from the returned one replaces 9F27 with the signed value
		// before the check fails.
		throw new DAException("CID retrieved from ICC Dynamic Data does not equal CID from Generate AC: "+
				      STSPacking.fromPackedByte(cryptogramInformationData, 0, 1)+"<>"+
				      STSPacking.fromPackedByte(cid, 0, 1)+" (using "+
				      STSPacking.fromPackedByte(cryptogramInformationData, 0, 1)+")");
	    }

	    // Unpredictable Number
	    tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F37");
	    // The signature hash covers the terminal's current unpredictable number 9F37.
	    if (tlv == null)
		throw new DAException("unpredicatable number missing");
	    byte [] upno = tlv.getValue();

	    // Input to hash: recovered data without header, hash result and trailer, followed by the Unpredictable Number
	    byte [] temp = new byte[sdadRecovered.length-22+upno.length];
	    System.arraycopy(sdadRecovered, 1, temp, 0, sdadRecovered.length-22);
	    System.arraycopy(upno, 0, temp, sdadRecovered.length-22, upno.length);
	    log.log(this, tno, 2, "input to SDAD Hash", temp);
	    // Calculate Hash
	    byte [] hashResult1 = STSDa.getHash(temp, 8*temp.length);
	    // Get Hash
	    byte [] hashResult2 = new byte[20];
	    System.arraycopy(sdadRecovered, sdadRecovered.length-21, hashResult2, 0, hashResult2.length);
	    log.log(this, tno, 2, "calculated SDAD Hash", hashResult1);
	    log.log(this, tno, 2, "recovered SDAD Hash", hashResult2);
	    // Compare Hash
	    // Must be same length
	    if (hashResult1.length != hashResult2.length)
		throw new DAException("SDAD Hash results are of unequal length");
	    for (int ix=0; ix<hashResult2.length; ++ix)
		if (hashResult1[ix] != hashResult2[ix])
		    throw new DAException("SDAD Hash results are not the same");

	    byte [] temp3;
	    
	    // Check to see if PDOL data has a value
	    if (pdolData == null) {
		// Missing DOL data counts as empty.
		pdolData = new byte[0];
	    }

	    // Check to see if CDOL data has a value
	    if (cdol1Data == null) {
		cdol1Data = new byte[0];
	    }

	    // Check to see if CDA data has a value
	    if (cdaData == null) {
		cdaData = new byte[0];
	    }

	    // First AC: PDOL || CDOL1 || response data. The second AC inserts the CDOL2 data before
	    // the response data.
	    if (genAC2 == false) { // Contents different depending on whether second Generate AC
		// First Generate AC: PDOL Data || CDOL 1 Data || CDA data
		temp3 = new byte[pdolData.length + cdol1Data.length + cdaData.length];
		System.arraycopy(pdolData, 0, temp3, 0, pdolData.length);
		System.arraycopy(cdol1Data, 0, temp3, pdolData.length, cdol1Data.length);
		System.arraycopy(cdaData, 0, temp3, pdolData.length+cdol1Data.length, cdaData.length);
	    } else { // Second Gen AC
		// PDOL Data || CDOL 1 Data || CDOL 2 Data || CDA data
		if (cdol2Data == null)
		    cdol2Data = new byte[0];
		temp3 = new byte[pdolData.length + cdol1Data.length + cdol2Data.length + cdaData.length];
		System.arraycopy(pdolData, 0, temp3, 0, pdolData.length);
		System.arraycopy(cdol1Data, 0, temp3, pdolData.length, cdol1Data.length);
		System.arraycopy(cdol2Data, 0, temp3, pdolData.length+cdol1Data.length, cdol2Data.length);
		System.arraycopy(cdaData, 0, temp3, pdolData.length+cdol1Data.length+cdol2Data.length, cdaData.length);
	    }

	    log.log(this, tno, 2, "input to Transaction Data Hash", temp3);

	    // Calculate Hash
	    hashResult1 = STSDa.getHash(temp3, 8*temp3.length);
	    hashResult2 = transactionDataHashCode;
	    log.log(this, tno, 2, "calculated Transaction Data Hash", hashResult1);
	    log.log(this, tno, 2, "recovered Transaction Data Hash", hashResult2);
	    // Compare Hash
	    // Must be same length
	    if (hashResult1.length != hashResult2.length)
		throw new DAException("Transaction Data Hash results are of unequal length");
	    for (int ix=0; ix<hashResult2.length; ++ix)
		if (hashResult1[ix] != hashResult2[ix])
		    throw new DAException("Transaction Data Hash results are not the same");
	    
	    // Save ICC Dynamic Number
	    tlv = new STSBerTlv("9F4C", dynamicNumber.length, dynamicNumber);
	    // On success, the ICC dynamic number and the cryptogram recovered from the signature are
	    // stored with overwrite.
	    storeIccData(tlv, true);

	    // Save Application Cryptogram
	    tlv = new STSBerTlv("9F26", applicationCryptogram.length, applicationCryptogram);
	    storeIccData(tlv, true);
	}
	catch(DAException dae)
	{
	    log.log(this, tno, 0, dae.toString());
	    cdaSuccess = false;
	}
	catch(STSDaException de)
	{
	    log.log(this, tno, 0, "Data Authentication: "+de.toString());
	    cdaSuccess = false;
	}
	catch(STSRegistryException e)
	{
	    throw new STSApplicationLogicException("Data Authentication: "+e.toString(), true);
	}
	catch(STSBerTlvException e)
	{
	    throw new STSApplicationLogicException("Data Authentication: "+e.toString(), true);
	}

	// Fail Data Authentication here
	if (!cdaSuccess) {
	    // A failed CDA turns CDA off for the rest of the transaction and marks it in the TVR.
	    doCombinedDda = false;
	    log.log(this, tno, 0, "Data Authentication failed");
	    tvr[0] |= 0x04;
	}
	else
	    log.log(this, tno, 1, "Data Authentication passed");
	return cdaSuccess;
    }

    /**
     * Concatenates the encoded objects inside the 77 template, except 9F4B, for the transaction
     * data hash. A buffer of the template length is big enough for all of them, and a parse error
     * gives an empty array.
     */
    private byte [] getCdaDatafromAcResponse(STSBerTlv tlvAcResponse) {
	byte [] cdaDataTemp = new byte[tlvAcResponse.getLength()];
	byte [] bArray = null;
	byte [] data = null;
	int cdaDataPtr = 0;

	try {
	    bArray = tlvAcResponse.getFirstTlv();
	    while (bArray != null) {
		// Skip the Signed Dynamic Application Data (9F4B)
		if (bArray[0] != (byte)0x9f || bArray[1] != (byte)0x4b) {
		    // Objects are copied with their tags and lengths, in response order.
		    System.arraycopy(bArray, 0, cdaDataTemp, cdaDataPtr, bArray.length);
		    cdaDataPtr += bArray.length;
		}
		bArray = tlvAcResponse.getNextTlv();
	    }
	    
	    data = new byte[cdaDataPtr];
	    System.arraycopy(cdaDataTemp, 0, data, 0, data.length);
	    log.log(this, tno, 2, "CDA: got CDA data from Generate AC response", data);
	}
	catch(STSBerTlvException bte) {
	    log.log(this, tno, 0, "getCdaDatafromAcResponse(): "+bte.toString());
	    data = new byte[0];
	}
	return data;
    } // terminal capabilities

    /**
     *  <P> processing restrictions 
     *
     * @return boolean true if cashback can be performed */
    private boolean doProcessingRestrictions() 
	throws STSApplicationLogicException {
	// Checks version numbers, usage control and dates, setting TVR byte 2 bits, and returns
	// whether the card's usage control lets cashback be added. Failed checks only set bits, while
	// malformed dates abort.
	boolean isCashbackAllowed = true;
	byte[] terminalCountryCode = 
	    STSEMVRegistry.getBerTlv(et.terminalData, "9F1A", terminalDataset).getValue();
	// Versions are compared only when the card has one; equal lengths and identical bytes are
	// required.
	if (et.iccData.containsKey("9F08")) {
	    try {
		byte[] cavn = STSEMVRegistry.getBerTlv(et.iccData, "9F08").getValue();
		if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, 
						    "9F09",
						    terminalDataset)) == null) {
		    throw new PRException("Terminal data missing Application Version Number");
		}
		byte[] tavn =tlv.getValue();
		if (cavn.length != tavn.length) {
			    throw new PRException("Card and Terminal Application Version Numbers different lengths");
		} else {
		    for (int ix = 0; ix < tavn.length; ix++) {
			if (cavn[ix] != tavn[ix]) {
			    throw new PRException("Card Application Version Number<>Terminal: " +
						  STSPacking.fromPackedByte(cavn,
									    0,
									    cavn.length) + "<>" +
						  STSPacking.fromPackedByte(tavn,
									    0,
									    tavn.length));
			}
		    }
		}
	    } catch (PRException pre) {
		log.log(this, tno, 0, pre.toString());
		tvr[1] |= 0x80; // byte 2, b8
	    }
	}
	// Application Usage Control
	if (et.iccData.containsKey("9F07")) {
	    try {
		byte[] auc = STSEMVRegistry.getBerTlv(et.iccData, "9F07").getValue();
		// Usage control byte 1 bit 0x01 must be set; otherwise the remaining usage checks are
		// skipped.
		if ((auc[0] & 0x01) == 0) {
		    throw new PRException("card not valid at terminal other than ATM");
		}
		if (et.iccData.containsKey("5F28")) {
		    // Country-based checks run only when an issuer country code is present; cashback then
		    // starts disallowed and is allowed again only by the cashback bits.
		    isCashbackAllowed = false;
		    byte[] icntry = STSEMVRegistry.getBerTlv(et.iccData, "5F28").getValue();
		    if (transactionType[0] == STSConstants.ISO_GOODSnSERVICES[0]) {
			// Domestic means 5F28 equals the terminal country 9F1A. Goods and services need 0x28
			// domestic or 0x14 international, cash needs 0x80 or 0x40, and cashback needs byte 2
			// bit 0x80 or 0x40.
			if (icntry[0] == terminalCountryCode[0] && icntry[1] == terminalCountryCode[1]) {
			    if ((auc[0] & 0x28) == 0) {
				    throw new PRException("card not valid for domestic goods or services");
			    }
			} else {
			    if ((auc[0] & 0x14) == 0) {
				throw new PRException("card not valid for international goods or services");
			    }
			}
		    } else if (transactionType[0] == STSConstants.ISO_CASHONLY[0]) {
			if (icntry[0] == terminalCountryCode[0] && icntry[1] == terminalCountryCode[1]) {
			    if ((auc[0] & 0x80) == 0) {
				    throw new PRException("card not valid for domestic cash");
			    }
			} else {
			    if ((auc[0] & 0x40) == 0) {
				    throw new PRException("card not valid for international cash");
			    }
			}
		    }
		    if (cashBack != 0) {
			if (icntry[0] == terminalCountryCode[0] && icntry[1] == terminalCountryCode[1]) {
			    if ((auc[1] & 0x80) == 0) {
				    throw new PRException("card not valid for domestic cashback");
			    }
			} else {
			    if ((auc[1] & 0x40) == 0) {
				    throw new PRException("card not valid for international cashback");
			    }
			}
		    }
		    // cashback allowed by the usage control
		    if (icntry[0] == terminalCountryCode[0] && icntry[1] == terminalCountryCode[1]) {
			// e.g. a domestic card with usage byte 2 = 0x00 leaves cashback disallowed, so no
			// cashback prompt is offered; without 5F28 cashback stays allowed.
			if ((auc[1] & 0x80) != 0) {
			    isCashbackAllowed = true; 
			}
		    } else {
			if ((auc[1] & 0x40) != 0) {
			    isCashbackAllowed = true;
			}
		    }
		}
	    } catch (PRException pre) {
		// The first failing usage check stops the others, and isCashbackAllowed keeps whatever
		// value it had by then.
		log.log(this, tno, 0, pre.toString());
		tvr[1] |= 0x10; // byte 2, b5
	    }
	}
	if (et.iccData.containsKey("5F25")) {
	    try {
		// An effective date after the transaction date sets the not-yet-effective bit.
		if (!STSDate.isEffectiveYYMMDD(transactionTime, 
				   STSEMVRegistry.getBerTlv(et.iccData, "5F25").getValue(),
				   0)) {
		    throw new PRException("card application not yet valid (YYMMDD): " + 
					  STSPacking.fromPackedByte(STSEMVRegistry.getBerTlv(et.iccData,
											     "5F25").getValue(),
								    0,
				    STSEMVRegistry.getBerTlv(et.iccData, "5F25").getLength()));
		}
	    } catch (PRException pre) {
		log.log(this, tno, 0, pre.toString());
		tvr[1] |= 0x20; // byte 2, b6
	    } catch (STSDateException sde) {
		// bad format
		throw
		    new STSApplicationLogicException("Application Effective Date invalid: "+
						     sde.toString(), true);
	    }
	}
	if (et.iccData.containsKey("5F24")) {
	    try {
		// An expiration date before the transaction date sets the expired bit.
		if (STSDate.isExpiredYYMMDD(transactionTime, 
				   STSEMVRegistry.getBerTlv(et.iccData, "5F24").getValue(),
				   0)) {
		    throw new PRException("card application has expired (YYMMDD): " + 
					  STSPacking.fromPackedByte(STSEMVRegistry.getBerTlv(et.iccData,
											     "5F24").getValue(),
									0,
					STSEMVRegistry.getBerTlv(et.iccData, "5F24").getLength()));
		}
	    } catch (PRException pre) {
		log.log(this, tno, 0, pre.toString());
		tvr[1] |= 0x40; // byte 2, b7
	    } catch (STSDateException sde) {
	    // bad format
		throw
		    new STSApplicationLogicException("Application Expiration Date invalid: "+
						     sde.toString(), true);
	    }
	}
	log.log(this, tno, 1, "Processing Restrictions complete" + 
		(isCashbackAllowed?": Cashback supported": ""));
	return isCashbackAllowed;
    }

    /**
     * Walks the CVM List, performs the first rule whose condition applies, and records the rule
     * and its outcome in cvmres; TVR byte 3 bit 0x80 marks an unsuccessful verification. TSI is
     * marked only when a list was processed.
     */
    private void doCardholderVerification()
	throws STSApplicationLogicException {
	boolean cvmOk = false;
	// AIP bit 0x10 clear means the card offers no cardholder verification.
	if ((STSEMVRegistry.getBerTlv(et.iccData, 
				      "82").getValue()[0] & 0x10) == 0) {
	    for (int ix = 0; ix < cvmres.length; ix++) {
		cvmres[ix] = CVMRES_NOTSUPPORTED[ix];
	    }
	    log.log(this, tno, 0, "Icc does not support Cardholder Verification");
	} else if (!et.iccData.containsKey("8E")) {
	    // this is an ICC data error
	    tvr[0] |= 0x20; // byte 1, b6
	    // A missing list records method 3F and leaves the rest of cvmres as it was.
	    cvmres[0] = 0x3F;
	    log.log(this, tno, 0, "ICC data missing required optional data: Cardholder Verification Method List");
	} else {
	    byte[] cvmList = STSEMVRegistry.getBerTlv(et.iccData, "8E").getValue();
	    // Ten bytes are two 4-byte amounts and one 2-byte rule, so any shorter list counts as
	    // corrupt.
	    if (cvmList.length < 10) {
		tvr[2] |= 0x80; // byte 3, b8
		for (int ix = 0; ix < cvmres.length; ix++) {
		    cvmres[ix] = CVMRES_CVMLISTCORRUPT[ix];
		}
		log.log(this, tno, 0, "Icc data Cardholder Verification Method List too short (no CVRs)");
	    } else {
		log.log(this, tno, 2, "processing Icc data Cardholder Verification Method List", 
			cvmList);
		// Amount X and amount Y are read as unsigned 32-bit values.
		long amountX = 0xFFFFffffL & (long) STSPacking.byteArrayToIntArray(cvmList, 0, 4)[0];
		long amountY = 0xFFFFffffL & (long) STSPacking.byteArrayToIntArray(cvmList, 4, 4)[0];
		int ix;
		// Rules are method/condition byte pairs starting at byte 8; a trailing odd byte is
		// ignored.
		cvmSearch: for (ix = 8; ix + 1 < cvmList.length; ix += 2) {
		    switch (cvmList[ix + 1] ) {
		    case 0x00:
			// The search stops when the rule succeeds, or when its method byte lacks bit 0x40;
			// with 0x40 set, a failed rule lets the next one be tried.
			if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			break;
		    case 0x01:
			// Condition 01 applies to cash-only transactions on terminal types whose low nibble is
			// 4 to 6, and condition 04 to low nibble 1 to 3.
			if (transactionType[0] == STSConstants.ISO_CASHONLY[0] && (ttype & 15) >= 4 && 
			    (ttype & 15) <= 6) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x02:
			// Condition 02 applies when the transaction is neither cash-only nor carries cashback.
			if (transactionType[0] != STSConstants.ISO_CASHONLY[0] && cashBack == 0) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x03:
			// Condition 03 applies when the terminal supports the rule's method.
			if (terminalSupportsCVM(cvmList[ix])) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x04:
			if (transactionType[0] == STSConstants.ISO_CASHONLY[0] && (ttype & 15) >= 1 && 
			    (ttype & 15) <= 3) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x05:
			if (cashBack != 0) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x06:
			// Conditions 06 to 09 compare the amount with X or Y, under or over, but only in the
			// application currency.
			if (doCurrencyCheck(amountX, false)) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x07:
			if (doCurrencyCheck(amountX, true)) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x08:
			if (doCurrencyCheck(amountY, false)) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x09:
			if (doCurrencyCheck(amountY, true)) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    default:
			// we do nothing
			break;
		    }
		}
		// If the search stopped at a rule, that rule is recorded; a list that ran out records 3F
		// 00. e.g. with rules 41 03 then 1E 03 on a terminal without PIN, the first is skipped and
		// the second succeeds, so cvmres becomes 1E 03 00 because cvmLater is set.
		if (ix + 1 < cvmList.length) {
		    cvmres[0] = cvmList[ix];
		    cvmres[1] = cvmList[ix + 1];
		} else {
		    cvmres[0] = (byte) 0x3F;
		    cvmres[1] = (byte) 0x00;
		}
		// Success with a pending signature reports result 00; otherwise success reports 02.
		if (cvmOk) {
		    if (cvmLater) {
			cvmres[2] = (byte) 0x00; // unknown still
		    } else {
			cvmres[2] = (byte) 0x02; // successful
		    }

		    log.log(this, tno, 1, "Cardholder Verification complete");
		} else {
		    cvmres[2] = (byte) 0x01; // failed
		    tvr[2] |= 0x80; // byte 3, b8
		    log.log(this, tno, 0, "Cardholder Verification failed");
		}
		tsi[0] |= 0x40; // was performed
	    }
	}
    }

    /**
     * Maps the method (low 6 bits) to capability bits in tcapab byte 2: 1 needs 0x80, 2 needs
     * 0x40, 3 needs 0x80 and 0x20, 4 needs 0x10, 5 needs 0x10 and 0x20, 1E needs 0x20 and 1F needs
     * 0x08. Method 0 is always accepted and unknown methods never are.
     */
    private boolean terminalSupportsCVM(byte cvmRule) {
		switch (cvmRule & 0x3F) {
		    case 0:
	    		return true;
	    
		    case 1:
			return (tcapab[1] & (byte) 0x80) != 0;

		    case 2:
			return (tcapab[1] & (byte) 0x40) != 0;
	        
		    case 3:
			return ((tcapab[1] & (byte) 0x80) != 0 && (tcapab[1] & (byte) 0x20) != 0);

		    case 4:
			return (tcapab[1] & (byte) 0x10) != 0;

		    case 5:
			return ((tcapab[1] & (byte) 0x10) != 0 && (tcapab[1] & (byte) 0x20) != 0);

		    case 0x1E:
			return ((tcapab[1] & (byte) 0x20) != 0);

		    case 0x1F:
			return ((tcapab[1] & (byte) 0x08) != 0);

	        default:
			return false;
		}
    }

    /**
     * True when the application currency 9F42 equals the transaction currency and the amount is
     * strictly over, or under, the limit; amount 5000 against X 5000 is neither. The parameter
     * hides the field, so this.amount is the transaction amount.
     */
    private boolean doCurrencyCheck(long amount, boolean over) 
	throws STSApplicationLogicException {
	if (!et.iccData.containsKey("9F42")) {
	    return false;
	}
	byte[] acurr = STSEMVRegistry.getBerTlv(et.iccData, "9F42").getValue();
	byte[] transactionCurrency = 
	    STSEMVRegistry.getBerTlv(et.terminalData, "5F2A").getValue();
	if (acurr[0] == transactionCurrency[0] &&
	    acurr[1] == transactionCurrency[1]) {
	    if (over) {
		return this.amount > amount;
	    } else {
		return this.amount < amount;
	    }
	} 
	return false;
    }

    /**
     * Performs one CVM. PIN methods go to doCheckPIN with type 0 for plaintext, 1 for enciphered
     * offline and 2 for enciphered online, and doPinPadResponse gives the outcome; a method the
     * terminal does not support sets TVR byte 3 bit 0x10.
     */
    private boolean doCvmCheck(byte cvmRule) 
	throws STSApplicationLogicException {
	switch (cvmRule & 0x3F) {
	    case 0:
		log.log(this, tno, 0, "CVM failed: by request from ICC");
		return false;

	    case 1:
		if (terminalSupportsCVM(cvmRule)) {
		    log.log(this, tno, 1, "CVM: performing plaintext PIN verification by ICC ");
		    return doPinPadResponse(doCheckPIN(0));
		} else {
		    tvr[2] |= 0x10; // byte 3, b5
		    log.log(this, tno, 0, "CVM failed: plaintext PIN not supported by terminal");
		    return false;
		}

	    case 2:
		if (terminalSupportsCVM(cvmRule)) {
		    log.log(this, tno, 1, "CVM: performing enciphered PIN verified online");
		    return doPinPadResponse(doCheckPIN(2));
		} else {
		    tvr[2] |= 0x10; // byte 3, b5
		    log.log(this, tno, 0, "CVM failed: enciphered PIN verified online not supported by terminal");
		    return false;
		}
        
	    case 3:
		if (terminalSupportsCVM(cvmRule)) {
		    log.log(this, tno, 1, "CVM: performing plaintext PIN verification by ICC and signature");
		    // PIN with signature succeeds only when the PIN passes, and it then also requires a
		    // later signature.
		    if (doPinPadResponse(doCheckPIN(0))) {
			log.log(this, tno, 1, "CVM requirement: signature to be verified later");
			cvmLater = true;
			return true;
		    } else {
			return false;
		    }
		} else {
		    tvr[2] |= 0x10; // byte 3, b5
		    log.log(this, tno, 0, "CVM failed: plaintext PIN with signature not supported by terminal");
		    return false;
		}

	    case 4:
		if (terminalSupportsCVM(cvmRule)) {
		    log.log(this, tno, 1, "CVM: performing enciphered PIN verification by ICC");
		    return doPinPadResponse(doCheckPIN(1));
		} else {
		    tvr[2] |= 0x10; // byte 3, b5
		    log.log(this, tno, 0, "CVM failed: enciphered PIN verification by ICC not supported by terminal");
		    return false;
		}

	    case 5:
		if (terminalSupportsCVM(cvmRule)) {
		    log.log(this, tno, 1, "CVM: performing enciphered PIN verification by ICC and signature");
		    if (doPinPadResponse(doCheckPIN(1))) {
			log.log(this, tno, 1, "CVM requirement: signature to be verified later");
			cvmLater = true;
			return true;
		    } else {
			return false;
		    }
		} else {
		    tvr[2] |= 0x10; // byte 3, b5
		    log.log(this, tno, 0, "CVM failed: enciphered PIN with signature not supported by terminal");
		    return false;
		}

	    case 0x1E:
		// Signature only is accepted now and is checked later through cvmLater.
		if (terminalSupportsCVM(cvmRule)) {
		    // not an error, and we don't send an indication
		    cvmLater = true;
		    log.log(this, tno, 1, "CVM passed: signature to be verified later");
		    return true;
		} else {
		    log.log(this, tno, 0, "CVM failed: signature not supported by terminal");
		    return false;
		}

	    case 0x1F:
		if (terminalSupportsCVM(cvmRule)) {
		    // not an error
		    log.log(this, tno, 1, "CVM passed: not required by ICC");
		    return true;
		} else {
		    log.log(this, tno, 0, "CVM failed: No CVM required not supported by terminal");
		    return false;
		}

	    // An unrecognised method sets the unrecognised-CVM bit.
	    default:
		tvr[2] |= 0x40; // byte 3, b7
		log.log(this, tno, 0, "CVM failed: unrecognised CVM");
		return false;
	}
    }

    /**
     *  <P> pinType 0: plaintext PIN by ICC, 1: enciphered PIN by ICC, 2: enciphered PIN online
     * @return the response of the PIN verification
     */
    private byte[] doCheckPIN(int pinType) throws STSApplicationLogicException {
	// Builds the PIN pad input: two language bytes and, for enciphered offline PIN, an exponent
	// code and the encipherment modulus. Returns the status bytes from the PIN pad, or 8E04 when
	// no key can be found.
	byte[] pinData = "en".getBytes(); // default language preference
	// doPinPadResponse reads 8E04 as not supported.
	final byte[] NOTSUPPORTED = {(byte) 0x8E, 4};

	// The first two characters of the card's language preference, in lower case, replace en.
	if (et.iccData.containsKey("5F2D")) {
	    byte[] langp = STSEMVRegistry.getBerTlv(et.iccData, "5F2D").getValue();
	    byte[] langpLowerCase = (new String(langp)).toLowerCase().getBytes();
	    log.log(this, tno, 0, "docheckPIN: found language preference", langpLowerCase);
	    if (langpLowerCase.length >= 2) {
		pinData = new byte[2];
		System.arraycopy(langpLowerCase, 0, pinData, 0, 2);
	    }
	}
	if (pinType == 1) {
	    if (issuerPublicKey == null) {
		log.log(this, tno, 2, "docheckPIN: Issuer Public Key was not extracted during SDA or DDA");
		// When ODA was performed (not-performed bit clear) but left no issuer key, the PIN is not
		// supported; when ODA was not performed, the issuer key is extracted now.
		if ((tvr[0] & 0x80) == 0) {
		    log.log(this, tno, 0, "docheckPIN failed: Issuer Public Key was not extracted successfully during SDA or DDA");
		    return NOTSUPPORTED;
		} else {
		    issuerPublicKey = extractIssuerPublicKey(rid);
		    if (issuerPublicKey == null) {
			log.log(this, tno, 0, "docheckPIN failed: Issuer Public Key could " + 
				"not be extracted successfully for enciphered PIN");
			return NOTSUPPORTED;
		    }
		}
	    }
		
	    byte[] modulus;
	    int intExponent;
	    // Key choice: a PIN encipherment certificate (9F2D/9F2E) first, else the ICC key from DDA
	    // or CDA, else the ICC certificate, which is verified now together with the signed data.
	    if (et.iccData.containsKey("9F2D") &&
		et.iccData.containsKey("9F2E")) {
		log.log(this, tno, 2, "docheckPIN: extracting PIN Encipherment Modulus and Exponent from ICC");	
		byte[] exponent = STSEMVRegistry.getBerTlv(et.iccData, "9F2E").getValue();
		byte[] certificate = STSEMVRegistry.getBerTlv(et.iccData, "9F2D").getValue();
		byte[] remainder = null;
		if (et.iccData.containsKey("9F2F")) {
		    remainder = STSEMVRegistry.getBerTlv(et.iccData, "9F2F").getValue();
		}
		modulus = extractModulusforEncipheredPIN(exponent, 
							       certificate, 
							       remainder,
								   null);
		if (modulus == null) {
		    return NOTSUPPORTED;
		}
		intExponent = STSPacking.byteArrayToIntArray(exponent, 0, exponent.length)[0];
	    } else if (iccPublicKey != null) {
		log.log(this, tno, 2, "docheckPIN: using ICC Modulus and Exponent obtained during DDA");	
		modulus = iccPublicKey.getModulus();
		intExponent = iccPublicKey.getExponent();
	    } else if (et.iccData.containsKey("9F46") &&
			et.iccData.containsKey("9F47")) {
		log.log(this, tno, 2, "docheckPIN: extracting ICC Modulus and Exponent as not obtained during DDA");	
		byte[] exponent = STSEMVRegistry.getBerTlv(et.iccData, "9F47").getValue();
		byte[] certificate = STSEMVRegistry.getBerTlv(et.iccData, "9F46").getValue();
		byte[] remainder = null;
		if (et.iccData.containsKey("9F48")) {
		    remainder = STSEMVRegistry.getBerTlv(et.iccData, "9F48").getValue();
		}
		modulus = extractModulusforEncipheredPIN(exponent, 
							       certificate, 
							       remainder,
								   signedApplicationData);
		if (modulus == null) {
		    return NOTSUPPORTED;
		}
		intExponent = STSPacking.byteArrayToIntArray(exponent, 0, exponent.length)[0];
	    } else {
		log.log(this, tno, 0, "docheckPIN failed: missing both PIN Encipherment and ICC keys");
		return NOTSUPPORTED;
	    }
	    byte[] exponentCode = new byte[1];
	    // Exponents 3 and 65537 become codes 03 and FF; any other exponent makes the PIN
	    // unsupported.
	    switch (intExponent) {
            case 3:
                exponentCode[0] = 0x03;
				break;
			case 65537:
				exponentCode[0] = (byte) 0xFF;
				break;
			default:
				log.log(this, tno, 0, "docheckPIN failed: Exponent not 3 or 2^16+1");
				return NOTSUPPORTED;
	    }
	    // e.g. a 128-byte modulus gives 2 + 1 + 128 = 131 bytes of PIN data.
	    byte[] temp = pinData;
	    pinData = new byte[3+modulus.length];
	    System.arraycopy(temp, 0, pinData, 0, 2);
	    System.arraycopy(exponentCode, 0, pinData, 2, 1);
	    System.arraycopy(modulus, 0, pinData, 3, modulus.length);
	}
	// Plaintext and online PIN send only the two language bytes.
	return et.pinVerification.verifyPIN(pinData, pinType);
    }
	
	
	/**
	 * Recovers the issuer key with the same checks as SDA and returns it without setting the
	 * field. Returns null on a check failure and aborts only on a date error.
	 */
	private STSDa extractIssuerPublicKey(byte [] rid) throws STSApplicationLogicException {
		
		log.log(this, tno, 2, "starting extract Issuer Public Key for enciphered PIN");
		
		try {
		
			if (rid == null) throw new DAException("application missing RID");
			
			if (!et.iccData.containsKey("8F")) {
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Certification Authority PK Index");
			}
			
			
			// - prepare Certificication Authority public key retrieval ------------------------------------------------
			
			byte [] capki = STSEMVRegistry.getBerTlv(et.iccData, "8F").getValue();
			
			byte [] temp = new byte[capki.length + rid.length];
			
			System.arraycopy(rid, 0, temp, 0, rid.length);
			System.arraycopy(capki, 0, temp, rid.length, capki.length);
			
			String ridCAPKI = STSPacking.fromPackedByte(temp, 0, temp.length);
			
			log.log(this, tno, 2, "Certification Authority PK Index",  capki);
			log.log(this, tno, 2, "Registered Application Provider Identifier", rid);	

			
			// - retrieve CA public key ---------------------------------------------------------------------------------
			
			if (! et.terminalKeys.containsKey(ridCAPKI)) {
				throw new DAException("terminal data missing Certification Authority Public Key '" + ridCAPKI + "'");
			}
			
			STSKey retrievedCAKey = (STSKey) et.terminalKeys.get(ridCAPKI);
			STSDa retrievedCAKeySda = retrievedCAKey.getKey();
			
			log.log(this, tno, 2, "Certification Authority PK Modulus",  retrievedCAKey.getModulus());
			log.log(this, tno, 2, "Certification Authority PK Exponent " + retrievedCAKey.getExponent());
			log.log(this, tno, 2, "Certification Authority PK Algorithm " + retrievedCAKey.getAlgorithm());
			
			if (retrievedCAKey.getAlgorithm() != 1) {
				throw new DAException("Certification Authority PK Algorithm "+retrievedCAKey.getAlgorithm()+" not supported");
			}
		
			
			// - first stage recovery: extract Issuer Public Key Certificate --------------------------------------------
			
			if (!et.iccData.containsKey("90")) {
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Certificate");
			}
			
			byte[] issuerPublicKeyCertificate = STSEMVRegistry.getBerTlv(et.iccData, "90").getValue();
			
			if (retrievedCAKey.getModulusLength() != issuerPublicKeyCertificate.length) {
				throw new DAException("Issuer PK Certificate length<>CA PK Modulus length: "+ 
				issuerPublicKeyCertificate.length +"<>"+retrievedCAKey.getModulusLength());
			}
			
			byte[] recoveredDataFromIPKC = retrievedCAKeySda.recover(issuerPublicKeyCertificate);
			
			log.log(this, tno, 2, "Issuer PK Certificate", issuerPublicKeyCertificate);
			log.log(this, tno, 2, "recovered from Issuer PK Certificate", recoveredDataFromIPKC);
				
			if (recoveredDataFromIPKC.length != issuerPublicKeyCertificate.length) {
				throw new DAException("length of recovered data<>Issuer PK Certificate length: "+
				recoveredDataFromIPKC.length +"<>"+ issuerPublicKeyCertificate.length);
			}
			
			if (recoveredDataFromIPKC[recoveredDataFromIPKC.length -1] != (byte) 0xBC) {
				throw new DAException("recovered IPKC Data Trailer not 'BC'");
			}
			
			if (recoveredDataFromIPKC[0] != 0x6A) { 
				throw new DAException("recovered IPKC Data Header not '6A'");
			}
			
			if (recoveredDataFromIPKC[IPK_CF] !=  2) {
				throw new DAException("IPK Certificate Format not '02'");
			}
			
			if (recoveredDataFromIPKC[IPK_HAI] !=  1) {
				throw new DAException("IPKC Hash Algorithm Indicator not '01'");
			}
			
			
			// - second stage recovery: determine readiness of modulus --------------------------------------------------
			
			byte [] issuerKeyRemainder = null;
			int issuerKeyRemainderLength = 0;
			
			// The remainder requirement is the same as in SDA: it is needed when the key length
			// exceeds length-36.
			if (et.iccData.containsKey("92")) {
					issuerKeyRemainder = STSEMVRegistry.getBerTlv(et.iccData, "92").getValue();		
					issuerKeyRemainderLength = issuerKeyRemainder.length;
			} else {
					int iModulusLeftLength = 0xff & recoveredDataFromIPKC[IPK_IPKL];
					if (iModulusLeftLength > (recoveredDataFromIPKC.length-36)) {
						tvr[0] |= 0x20;
						throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
					}
			}
			
			
			// - final preparations for issuer key assembly -------------------------------------------------------------
				
			if (!et.iccData.containsKey("9F32")) {
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Exponent");
			}
		
			byte [] issuerKeyExponent = STSEMVRegistry.getBerTlv(et.iccData, "9F32").getValue();

			
			if (issuerKeyRemainder != null) 
				log.log(this, tno, 2, "Issuer PK Remainder", issuerKeyRemainder);
			else log.log(this, tno, 2, "Issuer PK Remainder not present and not required");
				
			log.log(this, tno, 2, "Issuer PK Exponent", issuerKeyExponent);
			
			
			// - determination of data integrity through hash comparison ------------------------------------------------
				
			byte [] inputToHash = new byte[recoveredDataFromIPKC.length -22 + issuerKeyRemainderLength + 
				issuerKeyExponent.length];
			
			// +  append Issuer Identifier + Certificate Expiration Date + Certificate Serial Number + 
			System.arraycopy(recoveredDataFromIPKC, 1, inputToHash, 0, recoveredDataFromIPKC.length - 22);
				
			// + leftmost digits of Issuer Public Key or Issuer Public Key Remainder if present
			if (issuerKeyRemainder != null) System.arraycopy(issuerKeyRemainder, 0, inputToHash, 
				recoveredDataFromIPKC.length -22, issuerKeyRemainderLength);
				
			// + Issuer Public Key Exponent
			System.arraycopy(issuerKeyExponent, 0, inputToHash, recoveredDataFromIPKC.length - 22 + 
				issuerKeyRemainderLength, issuerKeyExponent.length);
			
			
			log.log(this, tno, 2, "input to IPKC Hash", inputToHash);

			byte [] calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length); //8->bitfield
			
			byte [] recoveredHash = new byte[20];
			
			System.arraycopy(recoveredDataFromIPKC, recoveredDataFromIPKC.length - 21, recoveredHash, 0, 20);
			
			log.log(this, tno, 2, "calculated IPKC Hash", calculatedHash);
			log.log(this, tno, 2, "recovered IPKC Hash", recoveredHash);
			
			
			if (!(calculatedHash.length == recoveredHash.length)) throw new DAException("IPKC Hash results are of unequal length");
			
			for (int ix = 0; ix < 20; ix++) {
				if (calculatedHash[ix] != recoveredHash[ix]) throw new DAException("IPKC Hash results are not the same");
			}
			
			
			// - validation of issuer details ---------------------------------------------------------------------------
			
			byte [] bPAN = STSEMVRegistry.getBerTlv(et.iccData, "5A").getValue();
			
			//match PAN to IPKC
			String sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
			// extract Issuer Identifier
			String sII = STSPacking.fromPackedByte(recoveredDataFromIPKC, IPK_II, 4);
		
			
			for (int ix = 0; ix < 8; ix++) {
				if ((ix >= 3) && (sII.charAt(ix) == 'F')) break;
				if (sII.charAt(ix) != sPAN.charAt(ix)) throw new DAException(
					"PAN "+sPAN+" does not correspond with II "+sII);
			}
		
			// match Certificate Expiration Date to the current date
			if (STSDate.isExpiredMMYY(transactionTime, recoveredDataFromIPKC, IPK_CED)) {
				throw new DAException("Issuer PK Certificate has Expired");
			}
			
			// match Certificate Serial Number to the revocation list
			String revocatedIPKC = ridCAPKI + STSPacking.fromPackedByte(recoveredDataFromIPKC, IPK_CSNO, 3);
			
			if (et.terminalKeys.containsKey(revocatedIPKC)) {
				throw new DAException("Issuer PK Certificate has been revoked");
			}
			
			if (recoveredDataFromIPKC[IPK_IPKAI] !=  1) {
				throw new DAException("Issuer PK Algorithm Indicator not '01'");
			}
			
			
			// - successful completion - provide issuer public key for later recovery operation
			
			// determine size of modulus
			
			byte [] issuerKeyModulus = new byte[0xff & recoveredDataFromIPKC[IPK_IPKL]];
			 
			// Modulus assembly is the same as in SDA.
			if (issuerKeyModulus.length <= (recoveredDataFromIPKC.length-36)) 
			//- modulus contained fully within cryptogram
			
					System.arraycopy(recoveredDataFromIPKC,IPK_IPK,issuerKeyModulus,0,issuerKeyModulus.length);
			else {
		
				if (issuerKeyModulus.length ==  issuerKeyRemainderLength+(recoveredDataFromIPKC.length-36)) {
				//- remainder should have been present
		
					System.arraycopy(recoveredDataFromIPKC,IPK_IPK,issuerKeyModulus,0,recoveredDataFromIPKC.length-36);
					System.arraycopy(issuerKeyRemainder,0,issuerKeyModulus,recoveredDataFromIPKC.length-36,issuerKeyRemainderLength);
				}
				else {
				//- remainder was present but the size does not match that specified in the certificate
						
					tvr[0] |= 0x20;
					log.log(this, tno, 0, "Issuer PK length from certificate<>actual length: "
						+issuerKeyModulus.length +"<>"+(issuerKeyRemainderLength+(recoveredDataFromIPKC.length-36)));
					throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
				}
			}
	
			if (issuerKeyExponent.length != (0xff & recoveredDataFromIPKC[IPK_IPKEL])) {
				throw new DAException("Issuer PK exponent length from certificate<>actual length: "+
				(0xff & recoveredDataFromIPKC[IPK_IPKEL]) +"<>"+ issuerKeyExponent.length);
			}
			
			// Modulus and Exponent obtained!
			
			int intIssuerKeyExponent = STSPacking.byteArrayToIntArray(issuerKeyExponent, 0, issuerKeyExponent.length)[0];
			
			// The local hides the field; doCheckPIN stores the result.
			STSDa issuerPublicKey =  new STSDa(issuerKeyModulus, intIssuerKeyExponent); 
			
			log.log(this, tno, 2, "Issuer PK Modulus",  issuerKeyModulus);
			log.log(this, tno, 2, "Issuer PK Exponent " + intIssuerKeyExponent);
			log.log(this, tno, 2, "Issuer PK Algorithm " + STSPacking.byteArrayToIntArray(recoveredDataFromIPKC, IPK_IPKAI, 1)[0]);

			
			return issuerPublicKey;
									
			
		} catch (DAException dae) {
			// Logged failures fall through to return null.
			log.log(this, tno, 0, dae.toString());
		} catch (STSDaException e) {
			log.log(this, tno, 0, "Data Authentication: " + e.toString());
		} catch (STSDateException e) {
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		
		return null;
		
	}

	
	/**
	 * Verifies a PIN encipherment or ICC certificate with issuerPublicKey and returns its modulus.
	 * Any failure except a date error is logged and gives null. When signedApplData is given, it
	 * is appended to the hash input.
	 */
	private byte [] extractModulusforEncipheredPIN(byte [] exponent, byte [] certificate, byte [] remainder,
		byte [] signedApplData) throws STSApplicationLogicException {
		
		
		try {
			
				
				// - recovery of encrypted PIN certificate ------------------------------------------------------------------
				
				
				
				if (issuerPublicKey.getModulusLength() != certificate.length) {
					throw new DAException("Enciphered PIN Certificate length<>Issuer PK Modulus length: "+ 
						certificate.length +"<>"+issuerPublicKey.getModulusLength());
				}
				
				byte[] recoveredDataFromPEPKC = issuerPublicKey.recover(certificate);
				
				log.log(this, tno, 2, "Enciphered PIN Certificate", certificate);
				log.log(this, tno, 2, "recovered from Enciphered PIN Certificate", recoveredDataFromPEPKC);
							
				if (recoveredDataFromPEPKC.length != certificate.length) {
					throw new DAException("length of recovered data<>Enciphered PIN Certificate length: "+
						recoveredDataFromPEPKC.length +"<>"+ certificate.length);
				}
				
				if (recoveredDataFromPEPKC[recoveredDataFromPEPKC.length -1] != (byte) 0xBC) {
					throw new DAException("recovered PE/CPKC Data Trailer not 'BC'");
				}
				
				if (recoveredDataFromPEPKC[0] != 0x6A) { 
					throw new DAException("recovered PE/CPKC Data Header not '6A'");
				}
				
				// The recovered block must carry format 04 and hash algorithm 01, like an ICC
				// certificate.
				if (recoveredDataFromPEPKC[CPK_CF] != 4) {
					throw new DAException("PE/CPKC Certificate Format not '04'");
				}
				
				if (recoveredDataFromPEPKC[CPK_HAI] !=  1) {
					throw new DAException("PE/CPKC Hash Algorithm Indicator not '01'");
				}
		
				// - determine size of key ----------------------------------------------------------------------------------
				
				int cardKeyRemainderLength = 0;
				
				// -- check condition
				
				if (remainder != null) {
						// -- remainder should have been present
						cardKeyRemainderLength = remainder.length;
				} else {
						// -- remainder not present - should it have been
						int iModulusLeftLength = 0xff & recoveredDataFromPEPKC[CPK_CPKL];
						// Without a remainder, the key must fit in length-42 bytes.
						if (iModulusLeftLength > (recoveredDataFromPEPKC.length - 42)) {
								throw new DAException("ICC data missing required optional data: Enciphered PIN Remainder");
						}
				}
				
				
				// - final preparations for key assembly --------------------------------------------------------------------
					
				
				if (remainder != null) 
						log.log(this, tno, 2, "Enciphered PIN Remainder", remainder);
				else 
						log.log(this, tno, 2, "Enciphered PIN Remainder not present and not required");
				
				log.log(this, tno, 2, "Enciphered PIN Exponent",exponent);
				
				
				// - determination of data integrity through hash comparison ------------------------------------------------
				
				
				int signedApplDataLength = 0;
				if (signedApplData != null) signedApplDataLength = signedApplData.length;
				
						
				// Hash input is recovered bytes 1 to length-22, then remainder, exponent and, if
				// given, the signed data.
				byte [] inputToHash = new byte[recoveredDataFromPEPKC.length - 22 + cardKeyRemainderLength + 
						exponent.length + signedApplDataLength];
		
				
				// + append PAN + PAN Sequence Number + Certificate Expiration Date + 
				System.arraycopy(recoveredDataFromPEPKC, 1, inputToHash, 0, recoveredDataFromPEPKC.length - 22);
				
				// + leftmost digits of Enciphered PIN or Enciphered PIN Remainder if present
				if (remainder != null) System.arraycopy(remainder, 0, inputToHash, 
					recoveredDataFromPEPKC.length -22, cardKeyRemainderLength);
				
				// + Enciphered PIN Exponent
				System.arraycopy(exponent, 0, inputToHash, recoveredDataFromPEPKC.length - 22 + 
					cardKeyRemainderLength, exponent.length);
						
				//+ signed application data if present
				if (signedApplData != null) System.arraycopy(signedApplData, 0, inputToHash,
					recoveredDataFromPEPKC.length - 22 + cardKeyRemainderLength + exponent.length, signedApplDataLength);
						
				log.log(this, tno, 2, "input to PE/CPKC Hash", inputToHash);
		
				byte [] calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length); //8->bitfield
				
				byte [] recoveredHash = new byte[20];
				
				System.arraycopy(recoveredDataFromPEPKC, recoveredDataFromPEPKC.length - 21, recoveredHash, 0, 20);
				
				log.log(this, tno, 2, "calculated PE/CPKC Hash", calculatedHash);
				log.log(this, tno, 2, "recovered PE/CPKC Hash",  recoveredHash);
				
				if (!(calculatedHash.length == recoveredHash.length)) throw new DAException("PE/CPKC Hash results are of unequal length");
		
				for (int ix = 0; ix < 20; ix++) {
						if (calculatedHash[ix] != recoveredHash[ix]) throw new DAException("PE/CPKC Hash results are not the same");
						
				}
				
				
				// - validation of issuer details ---------------------------------------------------------------------------
	
				byte [] bPAN = STSEMVRegistry.getBerTlv(et.iccData, "5A").getValue();
				
				// The PAN bytes must match the certificate bytes starting at CPK_PAN.
				int ix = 0, iy = CPK_PAN;
		
				while (ix < bPAN.length) {
		
						if (bPAN[ix] != recoveredDataFromPEPKC[iy]) {
							throw new DAException(
								"PAN "+STSPacking.fromPackedByte(bPAN, 0, bPAN.length)+
								" does not correspond with recovered PAN "+
								STSPacking.fromPackedByte(recoveredDataFromPEPKC, CPK_PAN, 10));
						}
						ix++;
						iy++;
				}
		
				// match Certificate Expiration Date to the current date
				if (STSDate.isExpiredMMYY(transactionTime, recoveredDataFromPEPKC, CPK_CED)) {
							throw new DAException("Enciphered PIN Certificate has Expired");
				}
				
				
				if (recoveredDataFromPEPKC[CPK_CPKAI] !=  1) {
							throw new DAException("Enciphered PIN Algorithm Indicator not '01'");
				}
				
				
				// - determine modulus --------------------------------------------------------------------------------------
				
				
				byte [] modulus = new byte[0xff & recoveredDataFromPEPKC[CPK_CPKL]];
				 
				// The modulus is assembled as for the ICC key.
				if (modulus.length <= (recoveredDataFromPEPKC.length-42)) 
				//- modulus contained fully within cryptogram
		
							System.arraycopy(recoveredDataFromPEPKC,CPK_CPK,modulus,0,modulus.length);
				else {
		
						if (modulus.length ==  cardKeyRemainderLength+(recoveredDataFromPEPKC.length-42)) {
						//- remainder should have been present
				
								System.arraycopy(recoveredDataFromPEPKC,CPK_CPK,modulus,0,recoveredDataFromPEPKC.length-42);
								System.arraycopy(remainder,0,modulus,recoveredDataFromPEPKC.length-42,cardKeyRemainderLength);
						} else {
						//- remainder was present but the size does not match that specified in the certificate
										
								log.log(this, tno, 0, "Enciphered PIN length from certificate<>actual length: "
									+modulus.length +"<>"+(cardKeyRemainderLength+(recoveredDataFromPEPKC.length-42)));
								throw new DAException("ICC data missing required optional data: Enciphered PIN Remainder");
						}
				}
		
				if ((exponent.length) != (0xff & recoveredDataFromPEPKC[CPK_CPKEL])) {
						throw new DAException("Enciphered PIN exponent length from certificate<>actual length: "+
						(0xff & recoveredDataFromPEPKC[CPK_CPKEL]) +"<>"+ exponent.length);
				}
		
				
				// - successful completion - return modulus for subsequent recovery
				
				log.log(this, tno, 2, "ICC PIN PK Modulus",  modulus);
				log.log(this, tno, 2, "ICC PIN PK Exponent " + STSPacking.byteArrayToIntArray(exponent, 0, exponent.length)[0]);
				log.log(this, tno, 2, "ICC PIN PK Algorithm " + STSPacking.byteArrayToIntArray(recoveredDataFromPEPKC, CPK_CPKAI, 1)[0]);
				
				return modulus;
			
				
		} catch (STSDateException e) {
				throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);			
		} catch (Exception e) {
				// Every other exception is logged and gives null.
				log.log(this, tno, 0, "Data Authentication: " + e.toString());
		}
		
		return null;
				
	}
	
	
	/**
	 *  CVM PIN Pad verification: evaluates the status words returned by the PIN pad
	 *  and updates the TVR accordingly.
	 */
	
	private boolean doPinPadResponse(byte [] response) throws STSApplicationLogicException {
		
		// Maps PIN pad status bytes. 9000 passes. 8E00, 8E04 and unmatched values set TVR byte 3
		// bit 0x10, and 8E0B (bypass) sets 0x08. 63C0, 6983 and 6984 set the try-limit bit 0x20.
		// 8E0A and FFFF are raised with code 2, and FFFE aborts.
		boolean rc = false;
		
		if ((response[response.length -2] == (byte) 0x90) && 
			(response[response.length -1] == 0x00)) {

				log.log(this, tno, 1, "CVM passed: PIN verification performed by ICC", response);
				
				rc = true;
			
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x00)) {
			
				tvr[2] |= 0x10;
				
				log.log(this, tno, 0, "CVM failed: PIN Pad not working", response);
				
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x0A)) {
							
				log.log(this, tno, 0, "CVM failed: timeout on PIN entry", response);
				
				// Timeout and cancel are raised with code 2, which doApplicationLogic sorts
				// through its abort and cancel tests.
				throw new STSApplicationLogicException("timeout on PIN entry", 2);
		
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x0B)) {
			
				tvr[2] |= 0x08;
				
				log.log(this, tno, 0, "CVM skipped: bypassed by attendant", response);
				
				
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x04)) {
			
		
				tvr[2] |= 0x10;
				
				log.log(this, tno, 0, "CVM failed: not supported by reader and/or card", response);
				
			
		} else if ( (response[response.length-2] == (byte) 0xFF) && 
				  (response[response.length-1] == (byte) 0xFF)) {
							
				log.log(this, tno, 0, "CVM failed: PIN entry cancelled", response);
				
				throw new STSApplicationLogicException("PIN entry cancelled", 2);
				
		} else if ( (response[response.length-2] == (byte) 0xFF) && 
				  (response[response.length-1] == (byte) 0xFE)) {
							
				log.log(this, tno, 0, "CVM failed: PIN counter does not decrement", response);
				
				throw new STSApplicationLogicException("PIN counter does not decrement", true);
				
		
		} else if ( (response[response.length-2] == 0x63) && 
				  (response[response.length-1] == (byte) 0xC0)) {
			
				tvr[2] |= 0x20;
				 			
				log.log(this, tno, 0, "CVM failed: PIN try limit exceeded", response);
		
		} else if ( (response[response.length-2] == 0x69) && 
				  (response[response.length-1] == (byte) 0x83)) {
							
				tvr[2] |= 0x20;
				
				log.log(this, tno, 0, "CVM failed: PIN try limit exceeded", response);

		} else if ( (response[response.length-2] == 0x69) && 
				  (response[response.length-1] == (byte) 0x84)) {
			
				tvr[2] |= 0x20;
				
				log.log(this, tno, 0, "CVM failed: PIN try limit exceeded", response);
				
		
		} else {
			
				// For an unmatched status the pad is marked not working, and doStatusWordResponse
				// raises unless the status is an accepted warning; 63C2, for instance, returns and
				// the CVM simply fails.
				log.log(this, tno, 0, "CVM failed: PIN pad not working", response);
				
				tvr[2] |= 0x10;
				
				doStatusWordResponse(response);
				
		}

		return rc;
		
	}

	/**
	 * Floor limit check, random selection and velocity checking, with findings set in TVR bytes 1,
	 * 2 and 4 and TSI bit 0x08 set at the end. Any parameter that cannot be read counts as 0.
	 */
	private void doTerminalRiskManagement() throws STSApplicationLogicException {

			long floorLimit = 0;
			try {
				floorLimit = STSEMVRegistry.getBerTlv(et.terminalData,
						"9F1B", terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log.log(this, tno, 0,
						"problem with Terminal Floor Limit: " + e.toString());
				floorLimit = 0;
			}

			int targetPercentRandomSelection = 0;
			try {
				targetPercentRandomSelection = (int) STSEMVRegistry
						.getBerTlv(et.terminalData, "DF01",
								terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log.log(this, tno, 0,
						"problem with Target Percent Random Selection: "
								+ e.toString());
				targetPercentRandomSelection = 0;
			}

			long thresholdBiasedRandomSelection = 0;
			try {
				thresholdBiasedRandomSelection = STSEMVRegistry
						.getBerTlv(et.terminalData, "DF02",
								terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log
						.log(this, tno, 0,
								"problem with Threshold Biased Random Selection: "
										+ e.toString());
				thresholdBiasedRandomSelection = 0;
			}

			int maximumBiasedRandomSelection = 0;
			try {
				maximumBiasedRandomSelection = (int) STSEMVRegistry
						.getBerTlv(et.terminalData, "DF03",
								terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log
						.log(this, tno, 0,
								"problem with Maximum Biased Random Selection: "
										+ e.toString());
				maximumBiasedRandomSelection = 0;
			}

			try {
				// A hit on the exception file sets TVR byte 1 bit 0x10; a failed lookup is only
				// logged.
				if (cps.isOnExceptionFile(et.iccData, et.issuerData,
						et.terminalData, cps.getIoefTimeout())) {
					log.log(this, tno, 1,
							"TRM: card is on exception file", STSEMVRegistry
									.getBerTlv(et.iccData, "5A").getValue());
					tvr[0] |= 0x10;
				}
			} catch (STSBusinessLogicException e) {
				log.log(this, tno, 0,
						"TRM: cannot access exception file" + e.toString());
			}

			// The last amount authorised for this PAN (and sequence number, if present) plus this
			// amount is compared with the floor limit, so 3000 + 7500 against 10000 sets the floor
			// limit bit.
			if (cps.getLastAmountAuthorised(STSEMVRegistry.getBerTlv(
					et.iccData, "5A").getValue(),
					et.iccData.containsKey("5F34") ? STSEMVRegistry
							.getBerTlv(et.iccData, "5F34").getValue() : null,
					cps.getLaaTimeout()) + amount >= floorLimit) {
				log.log(this, tno, 2,
						"TRM: over (or equal to) floor limit");
				tvr[3] |= 0x80;
			} else {
				if (amount >= thresholdBiasedRandomSelection) {
					// treat as biased random
					int randomNumber;
					// (int)(0.5 + 100 * random) gives 0 to 100, and rejecting 0 and 100 leaves 1
					// to 99.
					do {
						randomNumber = (int) (0.5 + 100 * Math.random());
					} while (randomNumber <= 0 || randomNumber >= 100);
					log.log(this, tno, 2,
							"TRM: Terminal random number is " + randomNumber);

					// Biased selection interpolates between the target and maximum percent.
					// Threshold 2000, floor 10000, target 20, maximum 80 and amount 6000 give a
					// factor of 0.5 and a 50 percent chance.
					double interpolationFactor = ((double) (amount - thresholdBiasedRandomSelection))
							/ ((double) (floorLimit - thresholdBiasedRandomSelection));
					double transactionTargetPercent = targetPercentRandomSelection
							+ (maximumBiasedRandomSelection - targetPercentRandomSelection)
							* interpolationFactor;
					if (randomNumber <= transactionTargetPercent) {
						tvr[3] |= 0x10;
						log.log(this, tno, 2,
								"TRM: biased randomly selected for OLA");
					} else {
						log.log(this, tno, 2,
								"TRM: under floor limit and not selected biased randomly");
					}
				} else {
					// treat as normal random
					int randomNumber;
					do {
						randomNumber = (int) (0.5 + 100 * Math.random());
					} while (randomNumber <= 0 || randomNumber >= 100);
					log.log(this, tno, 2,
							"TRM: Terminal random number is " + randomNumber);

					// Below the threshold the plain target percent applies, and a hit sets TVR
					// byte 4 bit 0x10.
					if (randomNumber <= targetPercentRandomSelection) {
						tvr[3] |= 0x10;
						log.log(this, tno, 2,
								"TRM: randomly selected for OLA");
					} else {
						log.log(this, tno, 2,
								"TRM: under floor limit and not selected randomly");
					}
				}
			}

			// velocity checking
			if (et.iccData.containsKey("9F14")
					&& et.iccData.containsKey("9F23")) {

				// Velocity checking runs only when the card supplies both consecutive offline
				// limits; -1 marks a counter that could not be read.
				boolean result = false;
				int iatc = -1;
				int ilatc = -1;

				byte[] lcol = STSEMVRegistry.getBerTlv(et.iccData, "9F14")
						.getValue();
				int ilcol = 0xFF & lcol[0];

				byte[] ucol = STSEMVRegistry.getBerTlv(et.iccData, "9F23")
						.getValue();
				int iucol = 0xFF & ucol[0];

				// Get Data 9F36 (Application Transaction Counter)
				try {
					byte[] command = new byte[GET_DATA.length];
					System.arraycopy(GET_DATA, 0, command, 0, command.length);
					// The tag text is packed into P1 and P2 of the GET DATA command.
					STSPacking.toPackedByte(command, 2, "9F36", 0, 4);
					log.log(this, tno, 2, "sent Get Data [ATC]",
							command);
					byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
					log.log(this, tno, 2, "got ATC", response);
					if (response[response.length - 2] == (byte) 0x90
							&& response[response.length - 1] == 0) {
						STSBerTlv tlv = new STSBerTlv(response, 0,
								response.length - 2);
						if (tlv.getTag().compareTo("9F36") != 0)
							throw new STSApplicationLogicException(
									"TRM: got Tag '" + tlv.getTag()
											+ "' when expecting '" + "9F36"
											+ "'", false);
						storeIccData(tlv, false);
						byte[] atc = tlv.getValue();
						// The counters are 2-byte big-endian unsigned values.
						iatc = (0xFF & atc[1]) + ((0xFF & atc[0]) << 8);
					}
				} catch (Exception e) {
					// Any GET DATA failure, including a wrong tag, is only logged and leaves that
					// counter missing.
					log.log(this, tno, 0,
							"TRM: Get ATC: " + e.toString());
				}
				// Get Data 9F13 (Last Online Application Transaction Counter
				// Register)
				try {
					byte[] command = new byte[GET_DATA.length];
					System.arraycopy(GET_DATA, 0, command, 0, command.length);
					STSPacking.toPackedByte(command, 2, "9F13", 0, 4);
					log.log(this, tno, 2,
							"sent Get Data [LAST ATC]", command);
					byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
					log.log(this, tno, 2, "got LAST ATC", response);
					if (response[response.length - 2] == (byte) 0x90
							&& response[response.length - 1] == 0) {
						STSBerTlv tlv = new STSBerTlv(response, 0,
								response.length - 2);
						if (tlv.getTag().compareTo("9F13") != 0)
							throw new STSApplicationLogicException(
									"TRM: got Tag '" + tlv.getTag()
											+ "' when expecting '" + "9F13"
											+ "'", false);
						storeIccData(tlv, false);
						byte[] latc = tlv.getValue();
						ilatc = (0xFF & latc[1]) + ((0xFF & latc[0]) << 8);
					}
				} catch (Exception e) {
					log.log(this, tno, 0,
							"TRM: Get Last Online ATC: " + e.toString());
				}

				log
						.log(this, tno, 2,
								"TRM: Application Transaction Counter "
										+ (iatc < 0 ? "is missing" : Integer
												.toString(iatc)));
				log
						.log(this, tno, 2,
								"TRM: Last Online Application Transaction Counter "
										+ (ilatc < 0 ? "is missing"
												: Integer.toString(ilatc)));

				log.log(this, tno, 2,
						"TRM: Lower Consecutive offline limit " + ilcol);
				log.log(this, tno, 2,
						"TRM: Upper Consecutive offline limit " + iucol);

				// A last online ATC of zero flags a new card.
				if (ilatc == 0) {
					tvr[1] |= 0x08;
					log.log(this, tno, 1, "TRM: New card");
				}

				// Both limits are checked against ATC minus last online ATC, the upper one only
				// when the lower one is exceeded. ATC 16, last 10, lower 5 and upper 8 set the
				// lower bit only.
				if (iatc >= 0 && ilatc >= 0) {
					if (iatc > ilatc) {
						result = true;
						if ((iatc - ilatc) > ilcol) {
							tvr[3] |= 0x40;
							log
									.log(this, tno, 1,
											"TRM: Lower Consecutive offline limit exceeded");
							if ((iatc - ilatc) > iucol) {
								tvr[3] |= 0x20;
								log
										.log(this, tno, 1,
												"TRM: Upper Consecutive offline limit exceeded");
							}
						}
					} else {
						log.log(this, tno, 2, "TRM: ATC (" + iatc
								+ ") is less than or equal to Last Online ATC ("
								+ ilatc + ")");
					}
				} else {
					// A missing counter sets the ICC-data-missing bit.
					tvr[0] |= 0x20;
					log
							.log(this, tno, 0,
									"TRM: ICC data missing required optional data: ATC or Last Online ATC");
				}
				// Missing counters, or an ATC not above the last online ATC, set both limit bits.
				if (!result) {
					tvr[3] |= 0x40;
					tvr[3] |= 0x20;
					log.log(this, tno, 0,
							"TRM: Velocity Checking failed");
				} else {
					log.log(this, tno, 2,
							"TRM: Velocity Checking complete");
				}
			} else {
				log.log(this, tno, 2,
						"TRM: Velocity Checking not performed");
			}

			log.log(this, tno, 1,
					"Terminal Risk Management complete");
			tsi[0] |= 0x08; // indicate terminal performed TRM

	}

	/**
	 * Returns DECLINE, GOONLINE or APPROVE. It first checks Track 2 against the PAN and expiry,
	 * then the denial codes, then the online codes if the terminal can go online; an offline-only
	 * terminal goes to the default codes instead. A DECLINE caused by a Track 2 mismatch leaves
	 * arc unchanged.
	 */
	private int doTerminalActionAnalysis() {

		// check Track 2 Equivalent Data against the PAN and expiration date

		if (et.iccData.containsKey("57")) { // Track 2 Equivalent Data
			try {
				byte[] tk2eq = STSEMVRegistry.getBerTlv(et.iccData, "57")
						.getValue();
				String sTk2eq = STSPacking.fromPackedByte(tk2eq, 0,
						tk2eq.length);
				// Track 2 is read as packed text. The separator D is searched for from index 10,
				// and the four digits after it are YYMM.
				int endPan = sTk2eq.indexOf('D', 10);
				if (endPan <= 0) {
					log
							.log(this, tno, 0,
									"Track 2 Equivalent Data format problem: missing or badly placed separator 'D': decline offline");
					return DECLINE;
				}
				String sPan1 = sTk2eq.substring(0, endPan);
				String sAexpd1 = sTk2eq.substring(endPan + 1, endPan + 5);

				byte[] pan2 = STSEMVRegistry.getBerTlv(et.iccData, "5A")
						.getValue();
				String sPan2 = STSPacking.fromPackedByte(pan2, 0, pan2.length);
				// An F pad in the PAN, found from index 10 on, is cut off before comparing.
				endPan = sPan2.indexOf('F', 10);
				if (endPan > 0) {
					sPan2 = sPan2.substring(0, endPan);
				}
				byte[] aexpd2 = STSEMVRegistry.getBerTlv(et.iccData, "5F24")
						.getValue();
				// The expiry date drops its last byte (DD) to give YYMM, so 291231 becomes 2912.
				String sAexpd2 = STSPacking.fromPackedByte(aexpd2, 0,
						aexpd2.length - 1);

				if (sPan1.compareTo(sPan2) != 0) {
					log
							.log(this, tno, 0,
									"PAN does not match Track 2 Equivalent Data: "
											+ sPan1 + "<>" + sPan2
											+ ": decline offline");
					return DECLINE;
				}
				if (sAexpd1.compareTo(sAexpd2) != 0) {
					log
							.log(this, tno, 0,
									"Expiration Date does not match Track 2 Equivalent Data: "
											+ sAexpd1 + "<>" + sAexpd2
											+ ": decline offline");
					return DECLINE;
				}

			} catch (Exception e) {
				log
						.log(this, tno, 0,
								"Track 2 Equivalent Data format problem: "
										+ e.toString() + ": decline offline");
				return DECLINE;
			}
		}

		log.log(this, tno, 2,
				"TAA: Terminal Verification Results", tvr);

		// check denial
		byte[] actionCode = new byte[5];
		// The denial codes are IAC-denial (zeros when missing) ORed with TAC-denial; any TVR bit
		// set in both declines.
		if (et.iccData.containsKey("9F0E")) {
			byte[] iac = STSEMVRegistry.getBerTlv(et.iccData, "9F0E")
					.getValue();
			copyActionCode(iac, actionCode);
			log.log(this, tno, 2,
					"TAA: Issuer Action Code - denial", iac);
		} else {
			log.log(this, tno, 2,
					"TAA: Issuer Action Code - denial missing using all '0'");
		}
		if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0E",
				terminalDataset)) != null) {
			byte[] bArray = tlv.getValue();
			log.log(this, tno, 2,
					"TAA: Terminal Action Code - denial", bArray);
			for (int ix = 0; ix < actionCode.length; ix++)
				actionCode[ix] |= bArray[ix];
		} else {
			log.log(this, tno, 2,
					"TAA: Terminal Action Code - denial missing using all '0'");
		}
		// All five bytes are compared, one by one.
		for (int ix = 0; ix < actionCode.length; ix++) {
			if ((tvr[ix] & actionCode[ix]) != 0) {
				log.log(this, tno, 1,
						"Terminal Action Analysis complete: decline offline");
				System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
				return DECLINE;
			}
		}

		// check if we can go online, and if not check if we can do offline
		// approval
		if (!terminalOfflineOnly) {
			// check online
			if (et.iccData.containsKey("9F0F")) {
				byte[] iac = STSEMVRegistry.getBerTlv(et.iccData, "9F0F")
						.getValue();
				// The online codes start as all ones, so with a missing or short IAC-online, any
				// set TVR bit sends the transaction online.
				for (int ix = 0; ix < actionCode.length; ix++)
					actionCode[ix] = (byte) 0xFF;
				copyActionCode(iac, actionCode);
				log.log(this, tno, 2,
						"TAA: Issuer Action Code - online", iac);
			} else {
				for (int ix = 0; ix < actionCode.length; ix++)
					actionCode[ix] = (byte) 0xFF;
				log
						.log(this, tno, 2,
								"TAA: Issuer Action Code - online missing using all '1'");
			}
			if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0F",
					terminalDataset)) != null) {
				byte[] bArray = tlv.getValue();
				log.log(this, tno, 2,
						"TAA: Terminal Action Code - online", bArray);
				for (int ix = 0; ix < actionCode.length; ix++)
					actionCode[ix] |= bArray[ix];
			} else {
				log
						.log(this, tno, 2,
								"TAA: Terminal Action Code - online missing using all '0'");
			}
			for (int ix = 0; ix < actionCode.length; ix++) {
				if ((tvr[ix] & actionCode[ix]) != 0) {
					log.log(this, tno, 1,
							"Terminal Action Analysis complete: go online");
					return GOONLINE;
				}
			}

			// do offline approval
			log
					.log(this, tno, 1,
							"Terminal Action Analysis complete: approve offline");
			// With no match in the denial or online codes, the transaction is approved offline.
			System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
			return APPROVE;
		} else {
			log.log(this, tno, 2, "**OFFLINE ONLY TERMINAL**");
			return doOfflineTerminalActionAnalysis();
		}

	}

	/**
	 * The default codes decide when the terminal cannot go online: IAC-default (all ones if
	 * missing) ORed with TAC-default. Any TVR bit shared with them declines, otherwise the
	 * transaction is approved, and the ARC is set to match.
	 */
	private int doOfflineTerminalActionAnalysis() {

		log.log(this, tno, 2,
				"TAA(offline): Terminal Verification Results", tvr);

		// check default
		byte[] actionCode = new byte[5];
		for (int ix = 0; ix < actionCode.length; ix++)
			actionCode[ix] = (byte) 0xFF;
		if (et.iccData.containsKey("9F0D")) {
			byte[] iac = STSEMVRegistry.getBerTlv(et.iccData, "9F0D")
					.getValue();
			copyActionCode(iac, actionCode);
			log.log(this, tno, 2,
					"TAA(offline): Issuer Action Code - default", iac);
		} else {
			log
					.log(this, tno, 2,
							"TAA(offline): Issuer Action Code - default missing using all '1'");
		}
		if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0D",
				terminalDataset)) != null) {
			byte[] bArray = tlv.getValue();
			log.log(this, tno, 2,
					"TAA(offline): Terminal Action Code - default", bArray);
			for (int ix = 0; ix < actionCode.length; ix++)
				actionCode[ix] |= bArray[ix];
		} else {
			log
					.log(this, tno, 2,
							"TAA(offline): Terminal Action Code - default missing using all '0'");
		}
		for (int ix = 0; ix < actionCode.length; ix++) {
			if ((tvr[ix] & actionCode[ix]) != 0) {
				log.log(this, tno, 1,
						"Terminal Action Analysis(offline) complete: decline offline");
				System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
				return DECLINE;
			}
		}

		// do offline approval
		log
				.log(this, tno, 1,
						"Terminal Action Analysis(offline) complete: approve offline");
		System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
		return APPROVE;

	}

	/**
	 * Copies at most five bytes; a shorter value leaves the remaining preset bytes, so a 3-byte
	 * IAC leaves bytes 4 and 5 as preset.
	 */
	private static void copyActionCode(byte[] value, byte[] actionCode) {
		if (value != null) {
			System.arraycopy(value, 0, actionCode, 0,
					Math.min(value.length, actionCode.length));
		}
	}
    
    /**
     * Card Action Analysis: asks the card for the cryptogram that Terminal Action Analysis chose
     * (10 ARQC, 11 TC, 12 AAC) with the first Generate AC and maps the card's Cryptogram
     * Information Data to the next step: GOONLINE, APPROVE, DECLINE, REFER, or CDAFAIL when the
     * card did not decline but Combined DDA/AC failed.
     */
    private int doCardActionAnalysis(int tAAResult) throws STSApplicationLogicException {
        // doGenerateAC1 stores the CID and runs the CDA verification itself, so the TVR CDA bit
        // may change inside that call.
        try {
            doGenerateAC1(tAAResult);
            tsi[0] |= 0x20; // card risk management performed
            if (!et.iccData.containsKey("9F27")) {
                throw new STSApplicationLogicException("ICC data missing CID", true);
            }
            byte[] cid = STSEMVRegistry.getBerTlv(et.iccData, "9F27").getValue();
            // A non-AAC answer while the CDA failure bit is set yields CDAFAIL, which completion
            // turns into a decline.
            if ((cid[0] & 0xc0) != 0x00 && (tvr[0] & 0x04) != 0) {
                log.log(this, tno, 1, "CAA: Combined DDA/AC failed - decline");
                return CDAFAIL;
            }
            // The top two CID bits select AAC (00), TC (40), ARQC (80) and AAR (C0).
            switch (cid[0] & 0xc0) {
                case 0x00:
                    log.log(this, tno, 1, "CAA: AAC - decline");
                    return DECLINE;
                case 0x40:
                    log.log(this, tno, 1, "CAA: TC - approve");
                    return APPROVE;
                case 0x80:
                    log.log(this, tno, 1, "CAA: ARQC - go online");
                    return GOONLINE;
                default:
                    log.log(this, tno, 1, "CAA: AAR - referral");
                    return REFER;
            }
        } catch (STSDolException dolEx) {
            // A DOL build error is raised with false; all the other errors are raised with true.
            throw new STSApplicationLogicException("CAA: " + dolEx.toString(), false);
        } catch (STSBerTlvException berEx) {
            throw new STSApplicationLogicException("CAA: " + berEx.toString(), true);
        } catch (STSDaException daEx) {
            throw new STSApplicationLogicException("CAA: " + daEx.toString(), true);
        } catch (STSRegistryException regEx) {
            throw new STSApplicationLogicException("CAA: " + regEx.toString(), true);
        }
    }

    /** 
     * the method sends the first <em>Generate AC</em> command to the Icc.
     * 
     * @param type 10 = Request ARQC, 11 = Request TC, 12 = Request AAC
     * @exception STSBerTlvException if any data element is malformatted
     * @exception STSApplicationLogicException if the Icc response is not
     *            acceptable
     *
     */
    
    private void doGenerateAC1(int type) 
    throws STSRegistryException, STSBerTlvException, STSDolException, 
    		STSDaException, STSApplicationLogicException {
        
        // refresh the Unpredictable Number
        updateUnpredictableNumber();
        
        // get the CDOL1
        byte[] cdol1Format = 
        	STSEMVRegistry.getBerTlv(et.iccData, "8C").getValue();
        // The unpredictable number is refreshed first, so it enters both the CDOL1 data and the
        // CDA signature.
        log.log (this, tno, 2, "CAA: CDOL1 format",
                cdol1Format);
        
        // handle Combined DDA/AC Data Authentication
        if (doCombinedDda
                && !STSDol.isTaginDOL(
                		"9F37", cdol1Format)) {
            // CDA cannot be checked without 9F37 in CDOL1, so CDA fails and is switched off before
            // the command is chosen.
            log.log (this, tno, 0, 
            		"CAA: Combined DDA/AC Data Authentication failed: "
                    + "CDOL1 does not contain unpredictable number");
            tvr[0] |= 0x04;
            doCombinedDda = false;
        }
        
        // compute the TC (or ARQC) hash
        doUpdateTCHash(cdol1Format);
        
        // build the CDOL1
        cdol1Data = STSDol.buildDOL(cdol1Format, et.terminalData,
                et.iccData, et.issuerData);
        log.log(this, tno, 2, "CAA: CDOL1 data",
                cdol1Data);
        
        // send the command
        byte[] command = new byte[cdol1Data.length + 6];
        // After any CDA failure the card is asked for an AAC, whatever analysis decided.
        if ((tvr[0] & 0x04) != 0) {
            log.log(this, tno, 0, 
            		"CAA: Combined DDA/AC Data Authentication failed: "
                    + "requesting AAC");
            System.arraycopy(GET_AAC, 0, command, 0, 4);
        } else {
            // ARQC and TC requests use the CDA variants while doCombinedDda is set; a decline
            // always asks for an AAC.
            switch (type) {
            case GOONLINE:
            	if (doCombinedDda) {
            		System.arraycopy(GET_ARQC_CDA, 0, command, 0, 4);
            	} else {
            		System.arraycopy(GET_ARQC, 0, command, 0, 4);
            	}
                break;
            case APPROVE:
            	if (doCombinedDda) {
            		System.arraycopy(GET_TC_CDA, 0, command, 0, 4);
            	} else {
            		System.arraycopy(GET_TC, 0, command, 0, 4);
            	}
                break;
            case DECLINE:
                System.arraycopy(GET_AAC, 0, command, 0, 4);
                break;
            default:
                throw new STSApplicationLogicException
                    ("unexpected AC type requested", false);
            }
        }
        command[GET_TC.length] = (byte) cdol1Data.length;
        System.arraycopy(cdol1Data, 0, command, 5, cdol1Data.length);
        log.log(this, tno, 2, "sent Generate AC #1", command);
        if (STSTIMING) {
            tr.transactionTiming[14] = 
                System.currentTimeMillis();
        }
        byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
        log.log (this, tno, 2, "CAA: got AC1 Response ", response);
        
        // evaluate the response
        doStatusWordResponse(response);
        if (response[response.length - 2] == (byte) 0x90
                && response[response.length - 1] == (byte) 0x00) {
            
            // command was correctly executed
            STSBerTlv responseTlv = 
                new STSBerTlv (response, 0, response.length - 2);
            if (!responseTlv.isConstructed()) {
                if (responseTlv.getTag().compareTo("80") == 0) {
                    
                    // primitive response
                    response = responseTlv.getValue();
                    // A format 1 value holds the CID (1 byte), the ATC (2), the cryptogram (8) and
                    // then optional issuer application data, so a 32-byte value leaves 21 bytes
                    // for 9F10.
                    if (response.length < 11) {
                        throw new STSApplicationLogicException
                            ("response is missing some data", false);
                    }
                    
                    responseTlv = new STSBerTlv ("9F27", 1, response, 0);
                    storeIccData (responseTlv, true);
                    
                    responseTlv = new STSBerTlv ("9F36", 2, response, 1);
                    storeIccData (responseTlv, true);
                    
                    responseTlv = new STSBerTlv ("9F26", 8, response, 3);
                    storeIccData (responseTlv, true);
                    
                    if (response.length > 11) {
                        responseTlv = new STSBerTlv ("9F10", response.length - 11, 
                                response, 11);
                        storeIccData (responseTlv, true);
                    }
                } else {
                    throw new STSApplicationLogicException
                        ("got Tag '" + responseTlv.getTag()
                                + "' when expecting '80'", false);
                }
            } else if (responseTlv.getTag().compareTo("77") == 0) {
                
                // constructed response
                storeIccData(responseTlv, true);
                
                // save the CDA-specific signed data if any
                if ((command[2] & 0x10) == 0x10) {
                    // P1 bit 0x10 marks a CDA request; the unsigned response objects are then
                    // saved for the transaction data hash.
                    cdaData = getCdaDatafromAcResponse(responseTlv);
                }
            } else {
                throw new STSApplicationLogicException
                    ("got Tag '" + responseTlv.getTag()
                            + "' when expecting '77'", false);
            }
            
            // keep copies of the first Cryptogram Information Data and
            // Application Cryptogram
            if (et.iccData.containsKey("9F27")) {
                // Copies of the first CID and cryptogram are kept under DF1F and DF20 and restored
                // later for offline refunds and referral later.
                et.iccData.put("DF1F",
                        et.iccData.get("9F27"));
            }
            if (et.iccData.containsKey("9F26")) {
                et.iccData.put("DF20",
                        et.iccData.get("9F26"));
            }
            
            // output some logging
            if (et.iccData.containsKey("9F27")) {
                log.log(this, tno, 2, 
                        "CAA: got Cryptogram Information Data",
                        STSEMVRegistry.getBerTlv
                            (et.iccData, "9F27")
                            .getValue());
            }
            if (et.iccData.containsKey("9F36")) {
                log.log(this, tno, 2, 
                        "CAA: got Application Transaction Counter", 
                        STSEMVRegistry.getBerTlv(et.iccData, "9F36").getValue());
            }
            if (et.iccData.containsKey("9F26")) {
                log.log(this, tno, 2, 
                        "CAA: got Application Cryptogram", 
                        STSEMVRegistry.getBerTlv(et.iccData, "9F26").getValue());
            }
            if (et.iccData.containsKey("9F10")) {
                log.log(this, tno, 2, 
                        "CAA: got Issuer Application Data", 
                        STSEMVRegistry
                            .getBerTlv(et.iccData, "9F10")
                            .getValue());
            }
            
            // CDA requested: verify the signed dynamic data
            if ((command[2] & 0x10) == 0x10) {
                // A missing CID is passed as a zero byte, which CDA treats as an AAC and fails.
                if (! et.iccData.containsKey("9F27")) {
                    doCombinedDynamicDataAuthentication (new byte[1], false);
                } else {
                    doCombinedDynamicDataAuthentication 
                        (STSEMVRegistry
                           .getBerTlv(et.iccData, "9F27")
                           .getValue(), 
                         false);
                }
            }
        } else {
            // Accepted warning status words are rejected here too.
            throw new STSApplicationLogicException
            (STSPacking.fromPackedByte(
                    response, response.length - 2, 2) + " Warning Status",
                    true);
        }
        return;
    }
    
    /** 
     * the method sends the second <em>Generate AC</em> command to the Icc.
     * 
     * @param type 11 = Request TC, 12 = Request AAC
     */
    
    private void doGenerateAC2(int type) 
    throws STSRegistryException, STSBerTlvException, STSDolException, 
    		STSDaException, STSApplicationLogicException {
        
        // remove the Cryptogram Information Data
        et.iccData.remove("9F27");
        
        // get the CDOL2
        byte[] cdol2Format = 
        	STSEMVRegistry.getBerTlv(et.iccData, "8D").getValue();
        // 9F27 was just removed, so doCompletion only sees a CID from the second response; CDOL2
        // comes from 8D.
        log.log (this, tno, 2, "CMPL: CDOL2 format",
                cdol2Format);
        
        // refresh the Unpredictable Number if in CDOL
        if (STSDol.isTaginDOL("9F37", cdol2Format)) {
            // The number is refreshed only when CDOL2 asks for it; with CDA active and no 9F37 in
            // CDOL2, CDA fails.
            updateUnpredictableNumber();
        } else if (doCombinedDda) {
            log.log (this, tno, 0, 
            		"CMPL: Combined DDA/AC Data Authentication failed: "
                    + "CDOL2 does not contain unpredictable number");
            tvr[0] |= 0x04;
            doCombinedDda = false;
        }
        
        // compute the TC (or ARQC) hash
        doUpdateTCHash(cdol2Format);
        
        // build the CDOL2
        cdol2Data = STSDol.buildDOL(cdol2Format, et.terminalData,
                et.iccData, et.issuerData);
        log.log(this, tno, 2, "CMPL: CDOL2 data",
                cdol2Data);
        
        // send the command
        byte[] command = new byte[cdol2Data.length + 6];
        // Same command layout and AAC override as the first GENERATE AC, except that only a TC or
        // an AAC can be requested.
        if ((tvr[0] & 0x04) != 0) {
            log.log(this, tno, 0, 
            		"CMPL: Combined DDA/AC Data Authentication failed: "
                    + "requesting AAC");
            System.arraycopy(GET_AAC, 0, command, 0, 4);
        } else {
            switch (type) {
            case APPROVE:
            	if (doCombinedDda) {
            		System.arraycopy(GET_TC_CDA, 0, command, 0, 4);
            	} else {
                	System.arraycopy(GET_TC, 0, command, 0, 4);
            	}
                break;
            case DECLINE:
                System.arraycopy(GET_AAC, 0, command, 0, 4);
                break;
            default:
                throw new STSApplicationLogicException
                    ("unexpected AC type requested", false);
            }
        }
        command[GET_TC.length] = (byte) cdol2Data.length;
        System.arraycopy(cdol2Data, 0, command, 5, cdol2Data.length);
        log.log(this, tno, 2, "sent Generate AC #2", command);
        if (STSTIMING) {
            tr.transactionTiming[15] = 
                System.currentTimeMillis();
        }
        byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
        log.log (this, tno, 2, "CMPL: got AC2 Response ", response);
        
        // evaluate the response
        doStatusWordResponse(response);
        if (response[response.length - 2] == (byte) 0x90
                && response[response.length - 1] == (byte) 0x00) {
            
            // command was correctly executed
            STSBerTlv responseTlv = 
                new STSBerTlv (response, 0, response.length - 2);
            if (!responseTlv.isConstructed()) {
                if (responseTlv.getTag().compareTo("80") == 0) {
                    
                    // primitive response
                    response = responseTlv.getValue();
                    // Missing data aborts here, whereas in the first GENERATE AC it is raised with
                    // false.
                    if (response.length < 11) {
                        throw new STSApplicationLogicException
                            ("response is missing some data", true);
                    }
                    
                    responseTlv = new STSBerTlv ("9F27", 1, response, 0);
                    storeIccData (responseTlv, true);
                    
                    responseTlv = new STSBerTlv ("9F36", 2, response, 1);
                    storeIccData (responseTlv, true);
                    
                    responseTlv = new STSBerTlv ("9F26", 8, response, 3);
                    storeIccData (responseTlv, true);
                    
                    if (response.length > 11) {
                        responseTlv = new STSBerTlv ("9F10", response.length - 11, 
                                response, 11);
                        storeIccData (responseTlv, true);
                    }
                } else {
                    throw new STSApplicationLogicException
                        ("got Tag '" + responseTlv.getTag()
                                + "' when expecting '80'", false);
                }
            } else if (responseTlv.getTag().compareTo("77") == 0) {
                
                // constructed response
                storeIccData (responseTlv, true);
                
                // save the CDA-specific signed data if any
                if ((command[2] & 0x10) == 0x10) {
                    cdaData = getCdaDatafromAcResponse(responseTlv);
                }
            } else {
                throw new STSApplicationLogicException
                    ("got Tag '" + responseTlv.getTag()
                            + "' when expecting '77'", false);
            }
            
            // output some logging
            if (et.iccData.containsKey("9F27")) {
                log.log(this, tno, 2, 
                        "CMPL: got Cryptogram Information Data",
                        STSEMVRegistry.getBerTlv
                            (et.iccData, "9F27").getValue());
            }
            if (et.iccData.containsKey("9F36")) {
                log.log(this, tno, 2, 
                        "CMPL: got Application Transaction Counter", 
                        STSEMVRegistry.getBerTlv(et.iccData, "9F36").getValue());
            }
            if (et.iccData.containsKey("9F26")) {
                log.log(this, tno, 2, 
                        "CMPL: got Application Cryptogram", 
                        STSEMVRegistry.getBerTlv(et.iccData, "9F26").getValue());
            }
            if (et.iccData.containsKey("9F10")) {
                log.log(this, tno, 2, 
                        "CMPL: got Issuer Application Data", 
                        STSEMVRegistry
                            .getBerTlv (et.iccData, "9F10")
                            .getValue());
            }
            
            // CDA requested: verify the signed dynamic data
            if ((command[2] & 0x10) == 0x10) {
                // The CDA check of the second response also hashes the CDOL2 data.
                if (!et.iccData.containsKey("9F27")) {
                    doCombinedDynamicDataAuthentication (new byte[1], true);
                } else {
                    doCombinedDynamicDataAuthentication 
                        (STSEMVRegistry
                                .getBerTlv
                                (et.iccData, "9F27")
                                .getValue(), 
                            true);
                }
            }
        } else {
            throw new STSApplicationLogicException
            (STSPacking.fromPackedByte(response, response.length - 2, 2)
                            + " Warning Status",
                    true);
        }
        return;
    }
    
    // if the CDOL requests the TC hash (tag 98), compute it from the TDOL
    // data and store it into the terminal data
    private void doUpdateTCHash (byte[] cdol) 
    throws STSBerTlvException, STSDaException, STSDolException {
        
        // Walks the CDOL looking for the TC hash tag. When it is found, the TDOL data is hashed
        // and the 20-byte result is stored as 98 before the CDOL data is built.
        int ix = 0;
        do {
            // Only the first byte of each entry is compared with TCHV_NR.
            if (cdol [ix] == TCHV_NR[0]) {
                
                // get the Transaction Data
                byte[] tdol;
                // The TDOL is the card's 97, else the terminal default DF05 (which also sets TVR
                // byte 5 bit 0x80), else an empty list.
                if (et.iccData.containsKey("97")) {
                    tdol = STSEMVRegistry
                            .getBerTlv (et.iccData, "97").getValue();
                    log.log(this, tno, 2, 
                            "AC: using card TDOL format", tdol);
                } else {
                	tlv = STSEMVRegistry.getBerTlv
	                        (et.terminalData, "DF05", terminalDataset);
	                if (tlv != null) {
	                    tdol = tlv.getValue();
	                    log.log(this, tno, 2, 
	                            "AC: using terminal default TDOL format", tdol);
	                    tvr[4] |= 0x80; // default TDOL used
	            } else {
	                    tdol = new byte[0];
	                    log.log(this, tno, 2, 
	                            "AC: using default TDOL format with no data objects");
	                }
                }
                // A TDOL of one byte, or none, is hashed as it stands.
                if (tdol.length > 1) {
                    tdol = STSDol.buildDOL(tdol, et.terminalData,
                            et.iccData, et.issuerData);
                }
                log.log(this, tno, 2, "AC: TDOL data",
                        tdol);
                
                // compute the hash
                byte[] hash = STSDa.getHash(tdol, 8 * tdol.length);
                
                // store the hash into terminalData
                STSBerTlv tlvNew = new STSBerTlv(
                		"98", 20, hash);
                // 98 is replaced in terminal data, so the following CDOL build picks up the new
                // hash.
                et.terminalData.remove("98");
                et.terminalData.put("98", tlvNew);
                log.log(this, tno, 2, "AC: TC hash",
                        STSEMVRegistry.getBerTlv
                            (et.terminalData, "98")
                            .getValue());
                return;
            }
            // A first byte with its low five bits all set starts a two-byte tag, so that entry,
            // with its one-byte length, is 3 bytes long, otherwise 2; 9F 02 06 moves ix from 0 to
            // 3.
            if ((cdol [ix] & 0x1f) == 0x1f) {
                ix += 3;
            } else {
                ix += 2;
            }
        } while (ix <= cdol.length - 2);
    }
    
    // overwrite the previous Unpredictable Number
    private void updateUnpredictableNumber() throws STSApplicationLogicException {
        // Fills the 9F37 value with random bytes; a missing 9F37 aborts.
        try {
            tlv = STSEMVRegistry.getBerTlv
                    (et.terminalData, "9F37");
            tlv.setReadWrite();
            byte[] upno = tlv.getValue();
            if (unpredictableNumber == null) {
                unpredictableNumber = new SecureRandom();
            }
            unpredictableNumber.nextBytes(upno);
            tlv.setReadOnly();
            return;
        } catch (NullPointerException e) {
            throw new STSApplicationLogicException
                ("cannot update Unpredictable Number: data missing", true);
        }
    }
    
    /**
     * does Online Processing consisting of exchanging Authentication Data
     * @exception STSApplicationLogicException if the Icc rejects the
     *            External Authenticate with 6985
     */
    
    private void doOnlineProcessing() throws STSApplicationLogicException {
        // Sends the Issuer Authentication Data (91) from the issuer response to the card with
        // EXTERNAL AUTHENTICATE, when the AIP allows it.
        if (et.issuerData.containsKey("91")) {
            byte[] iad = STSEMVRegistry
            		.getBerTlv(et.issuerData, "91").getValue();
            log.log (this, tno, 2, "got Issuer Authentication Data",
                    iad);
            
            // Check Icc External Authentication capability
            if ((STSEMVRegistry.getBerTlv(et.iccData, "82").getValue()[0] 
                    & 0x04) == 0) {
                // With AIP bit 0x04 clear the card does not support issuer authentication, so
                // nothing is sent and TSI stays clear.
                log.log (this, tno, 0, 
                        "Icc does not support Issuer Authentication");
                return;
            }
            
            // send the command
            byte[] command = new byte[EXTERNAL_AUTHENTICATE.length
                    + iad.length + 1];
            // Command layout: fixed header, Lc at index 4, data from index 5.
            System.arraycopy(EXTERNAL_AUTHENTICATE, 0, command, 0,
                    EXTERNAL_AUTHENTICATE.length);
            command[4] = (byte) iad.length;
            System.arraycopy(iad, 0, command, 5, iad.length);
            log.log(this, tno, 2, "sent External Authenticate",
                    command);
            byte[] response = scr.exchangeAPDU (command, scr.getTimeout());
            log.log (this, tno, 2, 
            		"got response to External Authenticate", response);
            tsi[0] |= 0x10; // External Authentication performed
            
            // check the result
            if (response[response.length - 2] == (byte) 0x90
                    && response[response.length - 1] == (byte) 0x00) {
            
                // command was correctly executed -- nothing to do
                } else {
                    tvr[4] |= 0x40; // mark the failed External Authenticate
                    if (response[response.length - 2] == (byte) 0x69
                        && response[response.length - 1] == (byte) 0x85) {
                        // Only 6985 aborts; any other non-9000 status only sets the failure bit.
                        throw new STSApplicationLogicException
                            ("unacceptable response to External Authenticate "
                                    + "6985", true);
                    }
                }
        } else {
            log.log(this, tno, 1, 
            		"Issuer data missing Issuer Authentication Data");
        }
        return;
    }
    
    // performs Issuer Script Processing before the final Generate AC
    private void doIssuerToCardScriptprocessing1()
    throws STSApplicationLogicException {
        // Visits issuer data keys FF010, FF011 and so on until one is missing, running the
        // before-final pass on each.
        int scriptCount = 0;
        String scriptKey = "FF01"
        + String.valueOf (scriptCount);
        int scriptSubCount = 0;
        // The keys must be consecutive, because a gap ends the loop.
        while (et.issuerData.containsKey(scriptKey)) {
        	STSBerTlv script = STSEMVRegistry.getBerTlv(et.issuerData, scriptKey);
            scriptSubCount = doIssuerToCardScriptprocessing (script, scriptSubCount, true);
            scriptCount++;
            scriptKey = "FF01"
            + String.valueOf (scriptCount);
        }
        return;
    }
    
    // performs Issuer Script Processing after the final Generate AC
    // and stores the Issuer Script Results
    private void doIssuerToCardScriptprocessing2()
    throws STSApplicationLogicException {
        // Same key walk as the first pass, this time running the after-final pass.
        int scriptCount = 0;
        String scriptKey = "FF01"
        + String.valueOf (scriptCount);
        int scriptSubCount = 0;
        while (et.issuerData.containsKey(scriptKey)) {
            STSBerTlv script = STSEMVRegistry.getBerTlv(et.issuerData, scriptKey);
            scriptSubCount = doIssuerToCardScriptprocessing (script, scriptSubCount, false);
            scriptCount++;
            scriptKey = "FF01"
            + String.valueOf (scriptCount);
        }
        
        // store the ISR to terminal
        try {
            // isr holds results from both passes; with no results, DF04 keeps its one-byte zero
            // value.
            if (!isr.isEmpty()) {
                // e.g. three results give a 15-byte DF04.
                byte[] isrValue = new byte[5 * isr.size()];
                int isrValuePointer = 0;
                Enumeration isrNextScript = isr.elements();
                while (isrNextScript.hasMoreElements()) {
                    System.arraycopy ((byte[]) isrNextScript.nextElement(), 0, 
                            isrValue, isrValuePointer, 5);
                    isrValuePointer += 5;
                }
                STSBerTlv tlvNew = 
                    new STSBerTlv("DF04", isrValue.length,
                            isrValue);
                // Attributes are copied from the current DF04, so only the value changes.
                STSBerTlv tlvOld = 
                    STSEMVRegistry.getBerTlv(et.terminalData, 
                            "DF04");
                tlvNew.setName(tlvOld.getName());
                tlvNew.setFormat(tlvOld.getFormat());
                tlvNew.setExcludefromDol(tlvOld.isExcludefromDol());
                tlvNew.setLengthMax(tlvOld.getLengthMax());
                tlvNew.setLengthMin(tlvOld.getLengthMin());
                et.terminalData.remove("DF04");
                et.terminalData.put("DF04", tlvNew);
            }
        } catch (STSBerTlvException e) {
            log.log (this, tno, 0, "storing Issuer Script Results: "
                    + e.toString());
        }
        
        return;
    }

// Processes the Issuer Scripts (tag 71 before, tag 72 after the final AC),
// sends their Script commands to the card and records an Issuer Script
// Result for each processed Script. Returns the updated Script count.
private int doIssuerToCardScriptprocessing(STSBerTlv scripts,
                                           int scriptcount,
                                           boolean beforeFinal)
    throws STSApplicationLogicException {
    // Each loop pass takes the next child of the scripts TLV, checks that it is a script of the
    // expected tag and sends its commands. The finally block records a result unless
    // finallyExtended marks a skipped child or the end of the list.
    if (null == scripts) {
        return scriptcount;
    }
    boolean first = true;
    String tagLookahead;
    byte[] isrRecord = null;
    int sixes = 0;
    int stb = 0;
    int commandCount;
    boolean scriptIdEncountered;
    STSBerTlv scriptRecordTlv;
    STSBerTlv script;
    byte[] apdu = null;
    boolean finallyExtended = false;
    do {
        try {
            // The result byte starts as 0x20; a failure replaces it with stb | sixes.
            isrRecord = new byte[] {32, 0, 0, 0, 0};
            sixes = 0;
            stb = 0;
            scriptIdEncountered = false;
            finallyExtended = false;
            try {
                // The first pass uses getFirstSTSBerTLV and later passes use getNextSTSBerTLV.
                if (first) {
                    first = false;
                    script = scripts.getFirstSTSBerTLV();
                } else {
                    script = scripts.getNextSTSBerTLV();
                }
            } catch (STSBerTlvException bte) {
                // An unparsable container fails the script with result byte 00, zeroes the script
                // bytes and stops. break still runs finally, which records that result.
                tvr[4] |= beforeFinal ? 32
                                      : 16;
                if (sixes > 0x0f) {
                    sixes = 0x0f;
                }
                isrRecord[0] = (byte) (stb | sixes);
                scripts.setReadWrite();
                for (int i = 0; i < scripts.getLength(); i++) {
                    // [SECURITY]: existential cleansing.
                    scripts.getValue()[i] = 0;
                }
                scripts.setReadOnly();
                log.log(this, tno, 0,
                        ("starting Script #" + (scriptcount + 1)
                         + " Processing (" + (beforeFinal ? "before"
                                                          : "after")
                         + " final AC)"));
                log.log(this, tno, 0,
                        ("SP(" + (beforeFinal ? "before" : "after")
                         + " final AC): cannot parse Issuer Script data: "
                         + bte.toString()));
                log.log(this, tno, 0,
                        ("SP(" + (beforeFinal ? "before" : "after")
                         + " final AC): removing all Issuer Script data"));
                break;
            }
            if (null == script) {
                finallyExtended = true;
                break;
            }
            tagLookahead = script.getTag();
            // Before the final AC, 72 scripts are skipped and any tag other than 71 fails; after
            // it, any tag other than 72 is skipped.
            if (beforeFinal) {
                if (0 == tagLookahead.compareTo("72")) {
                    finallyExtended = true;
                    continue;
                } else if (0 != tagLookahead.compareTo("71")) {
                    throw new STSApplicationLogicException("got Tag '"
                        + tagLookahead + "' when expecting '" + "71"
                        + "'", false);
                }
            } else if (0 != tagLookahead.compareTo("72")) {
                finallyExtended = true;
                continue;
            }
            log.log(this, tno, 2,
                    ("starting Script #" + (scriptcount + 1)
                     + " Processing (" + (beforeFinal ? "before" : "after")
                     + " final AC)"));
            commandCount = 0;
            scriptRecordTlv = script.getFirstSTSBerTLV();
            while (null != scriptRecordTlv) {
                // A 4-byte 9F18 fills ISR bytes 2 to 5 once; later identifiers, and identifiers of
                // other lengths, are only logged.
                if (0 == scriptRecordTlv.getTag().compareTo("9F18")) {
                    if (scriptRecordTlv.getLength() == isrRecord.length - 1) {
                        if (scriptIdEncountered) {
                            log.log(this, tno, 2,
                                ("SP(" + (beforeFinal ? "before" : "after")
                                 + " final AC): duplicate Script Identifier not stored"),
                                scriptRecordTlv.getValue());
                        } else {
                            System.arraycopy(scriptRecordTlv.getValue(), 0,
                                             isrRecord, 1, isrRecord.length - 1);
                            scriptIdEncountered = true;
                            log.log(this, tno, 2,
                                ("SP(" + (beforeFinal ? "before" : "after")
                                 + " final AC): Script Identifier"),
                                scriptRecordTlv.getValue());
                        }
                    } else {
                        log.log(this, tno, 2,
                            ("SP(" + (beforeFinal ? "before" : "after")
                             + " final AC): Script Identifier not stored: invalid length: "
                             + scriptRecordTlv.getLength()));
                    }
                } else if (0 == scriptRecordTlv.getTag().compareTo("86")) {
                    commandCount++;
                } else {
                    throw new STSApplicationLogicException("got Tag '"
                        + scriptRecordTlv.getTag() + "' when expecting '"
                        + "86" + ((scriptIdEncountered) ? "'"
                                                        : "'"
                        + " or '" + "9F18" + "'"), false);
                }
                scriptRecordTlv = script.getNextSTSBerTLV();
            }
            // A script with no commands is raised with false and recorded as failed.
            if (0 == commandCount) {
                throw new STSApplicationLogicException("Script contains no Script commands", false);
            }
            // result reported if a Script command fails from here on
            stb = 16;
            // From here on, stb 16 marks failures during command processing, and sixes counts the
            // commands sent.
            scriptRecordTlv = script.getFirstSTSBerTLV();
            while (null != scriptRecordTlv) {
                if (0 == scriptRecordTlv.getTag().compareTo("86")) {
                    sixes++;
                    log.log(this, tno, 2,
                            ("sent SP(" + (beforeFinal ? "before" : "after")
                             + " final AC): Script command #" + sixes),
                             scriptRecordTlv.getValue());
                    // Each 86 value is sent to the card as an APDU.
                    apdu = scr.exchangeAPDU(scriptRecordTlv.getValue(),
                            scr.getTimeout());
                    // 90 00, 62xx and 63xx continue, with the 90 case falling through. 90 followed
                    // by any other byte, or any other status, fails the script, so a failure on
                    // the third command records 0x13.
                    switch (apdu[apdu.length - 2]) {
                        case (byte) 0x90:
                            if (apdu[apdu.length - 1] != 0) {
                                throw new STSApplicationLogicException(
                                    "got bad Status Word "
                                    + STSPacking.fromPackedByteSpaced(apdu,
                                    apdu.length - 2, 2), false);
                            }
                        case 0x62:
                        case 0x63:
                            break;
                        default:
                            throw new STSApplicationLogicException(
                                "got bad Status Word "
                                + STSPacking.fromPackedByteSpaced(apdu,
                                apdu.length - 2, 2), false);
                    }
                    log.log(this, tno, 2,
                            "got Status Word "
                            + STSPacking.fromPackedByteSpaced(apdu,
                            apdu.length - 2, 2));
                }
                scriptRecordTlv = script.getNextSTSBerTLV();
            }
        } catch (STSApplicationLogicException ale) {
            // Abort exceptions end script processing; any other exception fails only this script.
            if (ale.isAbort()) {
                throw new STSApplicationLogicException("SP("
                        + (beforeFinal ? "before"
                                       : "after") + " final AC): "
                        + ale.toString(), true);
            }
            // Before-final failures set TVR byte 5 bit 0x20 and after-final ones 0x10; the command
            // count is capped at 15.
            tvr[4] |= beforeFinal ? 32
                                  : 16;
            if (sixes > 0x0f) {
                sixes = 0x0f;
            }
            isrRecord[0] = (byte) (stb | sixes);
            log.log(this, tno, 0, "SP("
                    + (beforeFinal ? "before"
                                   : "after") + " final AC): "
                    + ale.toString());
        } catch (STSBerTlvException bte) {
            tvr[4] |= beforeFinal ? 32
                                  : 16;
            if (sixes > 0x0f) {
                sixes = 0x0f;
            }
            isrRecord[0] = (byte) (stb | sixes);
            log.log(this, tno, 0, "SP("
                    + (beforeFinal ? "before"
                                   : "after") + " final AC): "
                    + bte.toString());
        } finally {
            // Each recorded result also sets TSI bit 0x04 and advances scriptcount, which the
            // caller carries to the next key.
            if (!finallyExtended) {
                tsi[0] |= 4;
                isr.addElement(isrRecord);
                scriptcount++;
                log.log(this, tno, 1, "Script #"
                        + scriptcount + " Processing ("
                        + (beforeFinal ? "before" : "after")
                        + " final AC) complete");
            }
        }
    } while (true);
    return scriptcount;
}

    private void doCompletion(int type) throws STSApplicationLogicException {
        try {
            doGenerateAC2(type);
            if (et.iccData.containsKey("9F27") == false) {
                throw new STSApplicationLogicException("ICC data missing CID", true);
            }
            byte[] cid = STSEMVRegistry.getBerTlv(et.iccData, "9F27").getValue();
            // Low three CID bits: 0 is none, 1 is service not allowed (aborts), 2 and 3 are
            // logged, and any other value is raised with false.
            switch (cid[0] & 0x07) {
                case 0: {
                    break;
                }
                case 1: {
                    throw new STSApplicationLogicException("CMPL: CID: Service Not Allowed", true);
                }
                case 2: {
                    this.log.log(this, this.tno, 2, "CMPL: CID: PIN Try Limit Exceeded");
                    break;
                }
                case 3: {
                    this.log.log(this, this.tno, 2, "CMPL: CID: Issuer Authentication Failed");
                    break;
                }
                default: {
                    throw new STSApplicationLogicException("CMPL: CID: RFU Advice Code: " + Integer.toString(cid[0] & 0x07), false);
                }
            }
            if ((cid[0] & 0x08) != 0) {
                this.log.log(this, this.tno, 2, "CMPL: unable to create advice requested by card");
            }
            // Top CID bits: AAC and TC are handled; anything else counts as a decline.
            switch (cid[0] & 0xc0) {
                case 0x00: {
                    this.log.log(this, this.tno, 1, "CMPL: AAC - decline");
                    // An AAC after an approval request is reversed unless the earlier approval was
                    // offline (first ARC byte) or a referral is pending.
                    if (
                        type == APPROVE &&
                        this.arc[0] != STSConstants.OFFLINE_APPROVED[0] &&
                        this.refProcCode != REF_LATER
                    ) {
                        this.log.log(this, this.tno, 1, "Attempting to reverse transaction on-line with acquirer");
                        try {
                            int reversalResult = this.sip.doReversal(
                                et.iccData,
                                et.issuerData,
                                et.terminalData,
                                this.cps.getApplTimeout()
                            );
                            switch (reversalResult) {
                                case 1:
                                {
                                    this.log.log(this, this.tno, 1, "Reversal Accepted");
                                    break;
                                }
                                case 4:
                                {
                                    this.log.log(this, this.tno, 1, "Reversal Declined");
                                    break;
                                }
                                case 2:
                                {
                                    this.log.log(this, this.tno, 1, "Reversal Referred");
                                    break;
                                }
                                case 9:
                                {
                                    this.log.log(this, this.tno, 1, "Unable to go online for Reversal");
                                    break;
                                }
                                case 5:
                                {
                                    this.log.log(this, this.tno, 1, "Reversal Declined (Capture Card)");
                                    break;
                                }
                                default: {
                                    this.log.log(this, this.tno, 1, "Reversal Response Unrecognised (" + reversalResult + ")");
                                    break;
                                }
                            }
                        }
                        catch (STSBusinessLogicException reversalEx) {
                            this.log.log(this, this.tno, 0, "Reversal Authorisation System Failure: " + reversalEx.toString());
                        }
                    }
                    // The result is 5 for a CDA failure, for a turned-down approval request or for
                    // an offline-declined ARC; otherwise it is 4.
                    if (
                        (this.tvr[0] & 0x04) != 0
                    ) {
                        this.trslt[0] = 5;
                    }
                    else {
                        if (type == 11 || this.arc[0] == STSConstants.OFFLINE_DECLINED[0]) {
                            this.trslt[0] = 5;
                        }
                        else {
                            this.trslt[0] = 4;
                        }
                    }
                    break;
                }
                case 0x40: {
                    // A TC after an approval request is reversed and declined when CDA failed.
                    // Otherwise the result is 3 for a pending referral, 2 for an offline-approved
                    // ARC and 1 for anything else.
                    if (type == 11) {
                        if ((this.tvr[0] & 0x04) != 0) {
                            this.log.log(this, this.tno, 1, "Attempting to reverse transaction on-line with acquirer");
                            try {
                                int reversalResult = this.sip.doReversal(
                                    et.iccData,
                                    et.issuerData,
                                    et.terminalData,
                                    this.cps.getApplTimeout()
                                );
                                switch (reversalResult) {
                                    case 1:
                                    {
                                        this.log.log(this, this.tno, 1, "Reversal Accepted");
                                        break;
                                    }
                                    case 4:
                                    {
                                        this.log.log(this, this.tno, 1, "Reversal Declined");
                                        break;
                                    }
                                    case 2:
                                    {
                                        this.log.log(this, this.tno, 1, "Reversal Referred");
                                        break;
                                    }
                                    case 9:
                                    {
                                        this.log.log(this, this.tno, 1, "Unable to go online for Reversal");
                                        break;
                                    }
                                    case 5:
                                    {
                                        this.log.log(this, this.tno, 1, "Reversal Declined (Capture Card)");
                                        break;
                                    }
                                    default: {
                                        this.log.log(this, this.tno, 1, "Reversal Response Unrecognised (" + reversalResult + ")");
                                        break;
                                    }
                                }
                            }
                            catch (STSBusinessLogicException reversalEx) {
                                this.log.log(this, this.tno, 0, "Reversal Authorisation System Failure: " + reversalEx.toString());
                            }
                            this.log.log(this, this.tno, 1, "CMPL: TC - decline because Combined DDA/AC failed");
                            this.trslt[0] = 5;
                        }
                        else {
                            this.log.log(this, this.tno, 1, "CMPL: TC - approve");
                            if (this.refProcCode != 0) {
                                this.trslt[0] = 3;
                            }
                            else {
                                if (this.arc[0] == STSConstants.OFFLINE_APPROVED[0]) {
                                    this.trslt[0] = 2;
                                }
                                else {
                                    this.trslt[0] = 1;
                                }
                            }
                        }
                    }
                    else {
                        // A TC after a decline request counts as a decline.
                        this.log.log(this, this.tno, 0, "CMPL: unexpected CID result TC when not requested treating as AAC - decline");
                        if (arc[0] == STSConstants.OFFLINE_DECLINED[0]) {
                            this.trslt[0] = 5;
                        }
                        else {
                            this.trslt[0] = 4;
                        }
                    }
                    break;
                }
                default: {
                    this.log.log(this, this.tno, 0, "CMPL: unexpected CID result " + STSPacking.fromPackedByte(cid, 0, cid.length) + " treating as AAC - decline");
                    this.trslt[0] = 5;
                    break;
                }
            }
        }
        catch (STSApplicationLogicException appEx) {
            // Exceptions get a CMPL prefix and keep their abort or cancel status.
            this.log.log(this, this.tno, 0, "CMPL: " + appEx.toString());
            throw new STSApplicationLogicException("CMPL: " + appEx.toString(), appEx.getAbortOrCancel());
        }
        catch (STSDolException dolEx) {
            throw new STSApplicationLogicException("CMPL: " + dolEx.toString(), false);
        }
        catch (STSBerTlvException berEx) {
            throw new STSApplicationLogicException("CMPL: " + berEx.toString(), true);
        }
        catch (STSDaException daEx) {
            throw new STSApplicationLogicException("CMPL: " + daEx.toString(), true);
        }
        catch (STSRegistryException regEx) {
            throw new STSApplicationLogicException("CMPL: " + regEx.toString(), true);
        }
        finally {
            this.log.log(this, this.tno, 1, "Completion complete");
        }
    }

    /*	When the transaction was approved offline (or approved offline after being unable to go
    *	online) and the issuer data holds no authorisation code (tag 89), a 6 byte code supplied
    *	by the cps module is stored in its place.
    */
    private void doDummyAuthCode() {
        // Adds an authorisation code (89) for offline approvals when the issuer gave none. Only
        // the first two ARC bytes are compared, and only a 6-byte code from cps is stored.
        if (
            (
                this.arc[0] == STSConstants.OFFLINE_APPROVED[0] &&
                this.arc[1] == STSConstants.OFFLINE_APPROVED[1] &&
                et.issuerData != null
            ) ||
            (
                this.arc[0] == STSConstants.UTGO_OFFLINE_APPROVED[0] &&
                this.arc[1] == STSConstants.UTGO_OFFLINE_APPROVED[1] &&
                et.issuerData != null
            )
        ) {
            this.tlv = (STSBerTlv) et.issuerData.get("89");
            if (this.tlv == null || this.tlv.getLength() == 0) {
                byte[] authc = this.cps.getDummyAuthCode(et.terminalData);
                if (authc.length == 6) {
                    try {
                        this.tlv = new STSBerTlv("89", authc.length, authc);
                        this.tlv.setFormat(2);
                        this.tlv.setReadWrite();
                        et.issuerData.remove("89");
                        et.issuerData.put("89", this.tlv);
                    }
                    catch (STSBerTlvException t) {
                        // should have worked
                    }
                }
            }
        }
    }

    /*	Checks the status word (the last two bytes) of a card response. Success and the
    *   accepted warnings return; any other status word throws an exception describing it.
    */
    private void doStatusWordResponse(byte[] response) throws STSApplicationLogicException {
        // Returns for 9000, 6283 and 63Cx, and raises a described exception for every other status
        // word, mostly with true; reader-side 8E01 to 8E09 and 8E0B are raised with false.
        if (response.length < 2) {
            throw new STSApplicationLogicException("Status Word response too short", true);
        }
        if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00) {
            return;
        }
        switch (response[response.length - 2]) {
            case 0x64: {
                switch (response[response.length - 1]) {
                    case 0x00: {
                        throw new STSApplicationLogicException("6400 State of nonvolatile memory unchanged", true);
                    }
                }
                break;
            }
            case 0x67: {
                switch (response[response.length - 1]) {
                    case 0x00: {
                        throw new STSApplicationLogicException("6700 Lc inconsistent with P1 P2, Lc incorrect or Le not present", true);
                    }
                }
                break;
            }
            case 0x69: {
                switch (response[response.length - 1]) {
                    case (byte) 0x82: {
                        throw new STSApplicationLogicException("6982 Security status not satisfied", true);
                    }
                    case (byte) 0x83: {
                        throw new STSApplicationLogicException("6983 Command not allowed; authentication method blocked", true);
                    }
                    case (byte) 0x84: {
                        throw new STSApplicationLogicException("6984 Command not allowed; reference data invalidated", true);
                    }
                    case (byte) 0x85: {
                        throw new STSApplicationLogicException("6985 Command not allowed; conditions of use not satisfied", true);
                    }
                }
                break;
            }
            case 0x6a: {
                switch (response[response.length - 1]) {
                    case (byte) 0x81: {
                        throw new STSApplicationLogicException("6A81 Wrong parameter(s) P1 P2; function not supported", true);
                    }
                    case (byte) 0x82: {
                        throw new STSApplicationLogicException("6A82 Wrong parameter(s) P1 P2; file not found", true);
                    }
                    case (byte) 0x83: {
                        throw new STSApplicationLogicException("6A83 Wrong parameter(s) P1 P2; record not found", true);
                    }
                    case (byte) 0x86: {
                        throw new STSApplicationLogicException("6A86 Incorrect parameters P1 P2", true);
                    }
                    case (byte) 0x88: {
                        throw new STSApplicationLogicException("6A88 Data object not found", true);
                    }
                }
                break;
            }
            case 0x6d: {
                switch (response[response.length - 1]) {
                    case 0x00: {
                        throw new STSApplicationLogicException("6D00 instruction code not supported or invalid", true);
                    }
                }
                break;
            }
            case 0x6e: {
                switch (response[response.length - 1]) {
                    case 0x00: {
                        throw new STSApplicationLogicException("6E00 Class not supported", true);
                    }
                }
                break;
            }
            // In the 62 family only 6283 is accepted.
            case 0x62: {
                switch (response[response.length - 1]) {
                    case (byte) 0x83: {
                        return;
                    }
                }
                throw new STSApplicationLogicException(
                    STSPacking.fromPackedByte(response, response.length - 2, 2) + " Warning Status", true
                );
            }
            // Any 63Cx is accepted, e.g. 63C2.
            case 0x63: {
                if ((response[response.length - 1] & 0xF0) == 0xC0) {
                    return;
                }
                throw new STSApplicationLogicException(
                    STSPacking.fromPackedByte(response, response.length - 2, 2) + " Warning Status", true
                );
            }
            case (byte) 0x82: {
                switch (response[response.length - 1]) {
                    case 0x00: {
                        throw new STSApplicationLogicException("8200 Power could not be applied to card", true);
                    }
                    case 0x01: {
                        throw new STSApplicationLogicException("8201 Card is drawing too much current", true);
                    }
                    default: {
                        throw new STSApplicationLogicException(
                            STSPacking.fromPackedByte(response, response.length - 2, 2) + " Unknown card error", true
                        );
                    }
                }
            }
            case (byte) 0x8e: {
                switch (response[response.length - 1]) {
                    case 0x00: {
                        throw new STSApplicationLogicException("8E00 Card reader not responding", true);
                    }
                    case 0x01: {
                        throw new STSApplicationLogicException("8E01 Invalid overall command length", false);
                    }
                    case 0x02: {
                        throw new STSApplicationLogicException("8E02 Invalid transmitted data length", false);
                    }
                    case 0x03: {
                        throw new STSApplicationLogicException("8E03 Invalid instruction", false);
                    }
                    case 0x04: {
                        throw new STSApplicationLogicException("8E04 Instruction not supported by this reader", false);
                    }
                    case 0x05: {
                        throw new STSApplicationLogicException("8E05 Invalid parameters", false);
                    }
                    case 0x06: {
                        throw new STSApplicationLogicException("8E06 Transmitted data length does not match Lc", false);
                    }
                    case 0x07: {
                        throw new STSApplicationLogicException("8E07 Invalid transmitted data", false);
                    }
                    case 0x08: {
                        throw new STSApplicationLogicException("8E08 Last transmitted byte is not '00'", false);
                    }
                    case 0x09: {
                        throw new STSApplicationLogicException("8E09 Command not valid at this point", false);
                    }
                    case 0x0A: {
                        throw new STSApplicationLogicException("8E0A Timeout has expired", true);
                    }
                    case 0x0B: {
                        throw new STSApplicationLogicException("8E0B Command Cancelled", false);
                    }
                    case 0x0C: {
                        throw new STSApplicationLogicException("8E0C Background command error", true);
                    }
                    case (byte) 0x80: {
                        throw new STSApplicationLogicException("8E80 Native ASCII error message given by reader", true);
                    }
                    case (byte) 0x81: {
                        throw new STSApplicationLogicException("8E81 Card reader general error", true);
                    }
                    case (byte) 0x82: {
                        throw new STSApplicationLogicException("8E82 Card reader communications error", true);
                    }
                    case (byte) 0x83: {
                        throw new STSApplicationLogicException("8E83 Card reader rejected command", true);
                    }
                    case (byte) 0x84: {
                        throw new STSApplicationLogicException("8E84 Card not present or not fully inserted", true);
                    }
                    case (byte) 0x85: {
                        throw new STSApplicationLogicException("8E85 Card not powered up", true);
                    }
                    case (byte) 0x86: {
                        throw new STSApplicationLogicException("8E86 Card interface general error", true);
                    }
                    default: {
                        throw new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2) + " Unknown card interface error", true);
                    }
                }
            }
        }
        // Inner switches that find no match break to here, so 6A84, for instance, is reported as
        // unknown.
        throw new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2) + " Status Word unknown", true);
    }

    private void updateTerminalDataset() throws STSBerTlvException {
        // Rereads the selected AID's dataset and publishes it again as DF00, as the constructor
        // does.
        this.terminalDataset = et.selectedAid.getDataset();
        this.tlv = new STSBerTlv("DF00", this.terminalDataset.length(), this.terminalDataset.getBytes());
        this.tlv.setName("Terminal Dataset in use");
        this.tlv.setFormat(2);
        et.terminalData.put("DF00", this.tlv);
    }

    /** a data authentication step failed */
    private static class DAException extends Exception {
        /**
         * Thrown and caught inside the authentication methods, where it becomes a false or null
         * result.
         */
        DAException(String message) {
            super(message);
        }
    }

    /** a processing restriction was not met */
    private static class PRException extends Exception {
        /**
         * Caught in doProcessingRestrictions, where it sets a TVR bit and ends only the current
         * check.
         */
        PRException(String message) {
            super(message);
        }
    }

} // STSEMVApplicationLogic
