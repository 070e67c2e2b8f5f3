package sts.applicationlogic;

import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSCVMProcessing;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSStandInProcessing;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSDa;
import sts.common.STSDate;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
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
    private final int APPROVE = 11;
    private final int DECLINE = 12;
    private final int REFER = 13;
    private final int CDAFAIL = 14;

    private STSEMVTransaction tr;
    private Calendar transactionTime;
    private byte[] rid;

    // Card certification objects
    // issuer public key
    private STSDa issuerPublicKey = null;
    private STSDa iccPublicKey = null;

    // further data for SDA
    private byte[] signedApplicationData;

    // set for terminal types that support offline processing only
    private boolean terminalOfflineOnly = false;

    // Reference processing control
    private int refProcCode = 0;
    private static final int REF_NOW_CARD = 1;
    private static final int REF_NOW_ISSUER = 2;
    private static final int REF_LATER = 3;

    private boolean refundOffline = false;
    private boolean promptCashback = false;
    private boolean promptAmount = false;

    private boolean cvmLater = false;
    private boolean visaEasyEntry = false;
    private boolean endEmvNow = false;

    private boolean doCombinedDda = false;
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
    private STSBusinessLogic cps;
    private STSStandInProcessing sip;
    private STSCVMProcessing cvmp;
    private STSBerTlv tlv;

    // Terminal parameters
    private String terminalDataset;
    private int tno; // transaction number
    private byte ttype; // terminal type
    private byte[] cvmres; // CVM Results
    private byte[] tvr; // Terminal Verification Results
    private byte[] tsi; // Transaction Status Information
    private byte[] arc; // Authorisation Response Code
    private byte[] trslt; // Transaction result to card
    private Vector isr; // Issuer script results
    private long amount; // Transaction Amount
    private long cashBack; // Cashback Amount
    private byte[] transactionType; // Transaction Type
    private byte[] tcapab; // Terminal capabilities
    private Random unpredictableNumber;
    private byte[] opmode;
    private byte[] trstate;
    private static final int IPK_CF = 1;
    private static final int IPK_II = 2;
    private static final int IPK_CED = 6;
    private static final int IPK_CSNO = 8;
    private static final int IPK_HAI = 11;
    private static final int IPK_IPKAI = 12;
    private static final int IPK_IPKL = 13;
    private static final int IPK_IPKEL = 14;
    private static final int IPK_IPK = 15;
    private static final int CPK_CF = 1;
    private static final int CPK_PAN = 2;
    private static final int CPK_CED = 12;
    private static final int CPK_CSNO = 14;
    private static final int CPK_HAI = 17;
    private static final int CPK_CPKAI = 18;
    private static final int CPK_CPKL = 19;
    private static final int CPK_CPKEL = 20;
    private static final int CPK_CPK = 21;
    private static final int SDAD_SDF = 1;
    private static final int SDAD_HAI = 2;
    private static final int SDAD_LEN = 3;
    private static final int SDAD_DAT = 4;
    private static final int SSA_DF = 1;
    private static final int SSA_HAI = 2;
    private static final int SSA_DAC = 3;
    private boolean STSTIMING = false;

    /**
     * Creates an application logic without a transaction.
     *
     * @throws STSApplicationLogicException
     */
    public STSEMVApplicationLogic() throws STSApplicationLogicException {
        super();
    }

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

        // One time snapshot feeds both 9A and 9F21, so the date and the time always describe the
        // same instant.
        transactionTime = Calendar.getInstance();

        try {

            // Select Dataset - we should know by now which dataset we are looking for
            terminalDataset = et.selectedAid.getDataset();
            // DF00 records which dataset is in use. Dataset-specific lookups below pass the same
            // name.
            STSBerTlv tlv = new STSBerTlv("DF00", terminalDataset.length(), terminalDataset.getBytes()); // Terminal Dataset
            tlv.setName("Terminal Dataset in use");
            tlv.setFormat(2);
            et.terminalData.put("DF00", tlv);

            // Copy the Application identifier found on the card to the version of 9F06 used
            // throughout the transaction
            STSBerTlv tlvOld = STSEMVRegistry.getBerTlv(et.terminalData, "9F06");
            // The new 9F06 is sized to the selected AID rather than the registry default. Name,
            // format, DOL exclusion and length limits are copied, so it behaves like the entry it
            // replaces.
            STSBerTlv tlvNew = new STSBerTlv("9F06", et.selectedAid.getLength(), new byte[et.selectedAid.getLength()]);
            tlvNew.setName(tlvOld.getName());
            tlvNew.setFormat(tlvOld.getFormat());
            tlvNew.setExcludefromDol(tlvOld.isExcludefromDol());
            tlvNew.setLengthMax(tlvOld.getLengthMax());
            tlvNew.setLengthMin(tlvOld.getLengthMin());

            // The value can only be filled while the object is writable. It is locked again so
            // that later steps cannot change the AID.
            tlvNew.setReadWrite();
            System.arraycopy(et.selectedAid.getAid(), 0, tlvNew.getValue(), 0, tlvNew.getLength());
            tlvNew.setReadOnly();
            // check the AID length against its bounds
            if (tlvNew.getLength() < tlvNew.getLengthMin() || tlvNew.getLength() > tlvNew.getLengthMax()) {
                String message = "Application ID length: " + tlvNew.getLength()
                        + " out of bounds: " + tlvNew.getLengthMin() + "-" + tlvNew.getLengthMax();
                throw new STSApplicationLogicException(message, true) ;
            }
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
                // The counter is compared against 0x99 byte by byte, so it is held as packed
                // decimal digits. The loop stops at the first byte that is not 0x99, so only an
                // all-'9' counter is reset.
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

            // The counter value, wrapped if needed, is incremented once per transaction and
            // written back, so each transaction gets a new sequence number.
            tno = (int) tlv.getValueAsLong();
            tno++; // increment the number and store back in registry
            tlv.setValue(tno);
            tlv.setReadOnly();

            // Set offline only terminals
            ttype = STSEMVRegistry.getBerTlv(et.terminalData, "9F35", terminalDataset).getValue()[0];
            // These terminal type values mark offline-only terminals. Every other value leaves
            // online processing available.
            if (ttype == 0x13 || ttype == 0x23
                    || ttype == 0x16 || ttype == 0x26 || ttype == 0x36) {
                terminalOfflineOnly = true;
            } else {
                terminalOfflineOnly = false;
            }

            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F34"); // CVM Results
            // CVM Results, TVR, TSI, the result byte, the response code and the result state are
            // left writable. The arrays kept here are then updated in place as processing goes on.
            tlv.setReadWrite();
            cvmres = tlv.getValue();

            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "95");//TerminalVerification Results
            tlv.setReadWrite();
            tvr = tlv.getValue();

            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9B");//TransactionStatus Information
            tlv.setReadWrite();
            tsi = tlv.getValue();

            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF07");//Transaction result to card
            tlv.setReadWrite();
            trslt = tlv.getValue();
            // The result to the card starts as 0x05, an online attempt. Later steps must overwrite
            // it if the transaction ends another way.
            trslt[0] = (byte) 0x05;   // an Online attempt is assumed on initialisation!

            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "8A");//Authorisation Response Code
            tlv.setReadWrite();
            arc = tlv.getValue();
            // The response code is reset to the initial value at the start of every transaction,
            // so no earlier code carries over.
            System.arraycopy(STSConstants.INITIAL_ARC, 0, arc, 0, arc.length);

            // Get Transaction Type
            transactionType = STSEMVRegistry.getBerTlv(et.terminalData, "9C").getValue();
            // Get Terminal country code from a data object
            STSEMVRegistry.getBerTlv(et.terminalData, "9F1A", terminalDataset).getValue();
            // Transaction Currency Code and Terminal Floor Limit
            STSEMVRegistry.getBerTlv(et.terminalData, "5F2A").getValue();
            STSEMVRegistry.getBerTlv(et.terminalData, "9F1B", terminalDataset).getValueAsLong();

            // Random selection parameters
            int targetPercentRandomSelection = (int) STSEMVRegistry.getBerTlv(et.terminalData, "DF01", terminalDataset).getValueAsLong();
            STSEMVRegistry.getBerTlv(et.terminalData, "DF02", terminalDataset).getValueAsLong();
            int maximumBiasedRandomSelection = (int) STSEMVRegistry.getBerTlv(et.terminalData, "DF03", terminalDataset).getValueAsLong();

            // Get the transaction amount and cash back amount in minorCurrency Units
            amount = STSEMVRegistry.getBerTlv(et.terminalData, "9F02").getValueAsLong();
            cashBack = STSEMVRegistry.getBerTlv(et.terminalData, "9F03").getValueAsLong();

            // Set the option parameters
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0A", terminalDataset);
            // DF0A is optional for a dataset. Without it the default option mode applies, and its
            // bits drive the cashback rules below.
            if (tlv == null) {

                opmode = OPMD_DEFAULT; // default
            } else {
                opmode = tlv.getValue();
            }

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
                // A non-zero Amount Other is rejected for every transaction type except cashback.
                if (transactionType[0] != STSConstants.ISO_CASHBACK[0]) {
                    // if not cashback, then amount Other shall be 0 (9F03)
                    throw new STSApplicationLogicException("Amount Other set for this non-cashback transaction", true);
                }
            }

            // With option bit 0x80 set, Amount Other is added to the amount, so 1000 plus 200
            // cashback gives 1200. Without it, the amount must already include the cashback, so
            // the cashback may not exceed it.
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
            // DF04 becomes a single zero byte for this transaction and keeps the attributes of the
            // registry entry.
            tlvNew = new STSBerTlv("DF04", 1, new byte[1]);
            tlvNew.setName(tlvOld.getName());
            tlvNew.setFormat(tlvOld.getFormat());
            tlvNew.setExcludefromDol(tlvOld.isExcludefromDol());
            tlvNew.setLengthMax(tlvOld.getLengthMax());
            tlvNew.setLengthMin(tlvOld.getLengthMin());
            et.terminalData.remove("DF04");
            et.terminalData.put("DF04", tlvNew);

            // No issuer script results exist yet, so the list starts empty.
            isr = new Vector(); // empty

            // Set the Transaction_Result_State byte '00' for the initial state
            tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF09");
            tlv.setReadWrite();
            trstate = tlv.getValue();
            // The transaction result state always begins at 0 in every constructed transaction.
            trstate[0] = 0;    // Initial value for the Transaction Result State (TRState)
        } catch (NullPointerException e) {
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

} // STSEMVApplicationLogic
