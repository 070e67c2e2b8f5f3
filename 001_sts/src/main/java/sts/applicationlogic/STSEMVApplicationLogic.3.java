package sts.applicationlogic;

import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSDol;
import sts.common.STSDolException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * <p>
 * EMV implementation of the STSApplicationLogic.
 * </p>
 * 
 * @see sts.businesslogic.STSEMVTerminal
 */

public class STSEMVApplicationLogic extends STSApplicationLogic implements
        STSEMVConstants {
    /** the EMV terminal */
    private STSEMVTerminal et;

    /** set to true if we have terminal with offline only */
    private boolean terminalOfflineOnly = false;

    /** the Registry for EMV functions */
    private STSEMVRegistry reg;

    /** the smart card reader device driver */
    private STSSmartCardReader scr;

    /** Logging */
    private STSLogging log;

    /** the application rid */
    private byte[] rid;

    /** the signed application data */
    private byte[] signedApplicationData;

    /** set to true if we have VISA Easy Entry */
    private boolean visaEasyEntry = false;

    /** the PDOL data from Get Processing Options */
    private byte[] pdolData = null;

    /** the common TLV parser */
    private STSBerTlv tlv;

    /** the Transaction Number for logging */
    private int tno;

    /** the Authorisation Response Code */
    private byte[] arc;

    /** the transaction result */
    private byte[] trslt;

    /**
     * Refund processing when the transaction cannot go online: the result is
     * approved offline and the saved cryptogram data is restored.
     * 
     * @throws STSApplicationLogicException
     */
    private void doRefundOfflineProcessing() throws STSApplicationLogicException {
        log.log(this, tno, 2, "Refund Offline mode: request to go online DECLINED OFFLINE for now process later ");
        // The completion runs with 12 (decline) first. After that the result is forced to offline
        // approved.
        doCompletion(12);
        System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
        // The value 2 in trslt[0] is the transaction result for refund offline approval.
        trslt[0] = 2;
        // DF1F and DF20 hold saved copies of the cryptogram information data and the cryptogram.
        // They are restored into 9F27 and 9F26 so the final result shows the saved values.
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
        // DF1F and DF20 are restored into 9F27 and 9F26 the same way as in refund offline
        // processing.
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
        // If the issuer sent tag 8A, it replaces the current authorisation response code before
        // the code is decided. The logs below show that value.
        if (et.issuerData.containsKey("8A")) {
            byte[] arc = STSEMVRegistry.getBerTlv(et.issuerData, "8A").getValue();
            // Only this.arc.length bytes are copied, so a longer 8A value is cut short and a
            // shorter one would fail the copy.
            System.arraycopy(arc, 0, this.arc, 0, this.arc.length);
        }
        switch (code) {
        case 1:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' ONLINE APPROVED (" + code + ")");
            return 11;

        case 2:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' REFERRAL (" + code + ")");
            // A referral that cannot be handled now becomes a decline, with the code overwritten
            // to OFFLINE_DECLINED.
            if (!referralsAllowed) {
                System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, this.arc, 0, this.arc.length);
                log.log(this, tno, 1, "Referrals cannot be processed at this point treated as DECLINE: '"
                        + new String(this.arc) + "'");
                return 12;
            }
            return 13;

        case 4:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' CAPTURE CARD (" + code + ")");
            return 12;

        case 5:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' ONLINE DECLINED (" + code + ")");
            return 12;

        case 9:
            if (terminalOfflineOnly) {
                log.log(this, tno, 1, "**OFFLINE ONLY TERMINAL**");
            }
            else {
                log.log(this, tno, 1, "Acquirer response: UNABLE TO GO ONLINE (" + code + ")");
            }
            // When the terminal cannot go online, the result comes from offline terminal action
            // analysis, with the UTGO code chosen by its outcome.
            if (doOfflineTerminalActionAnalysis() == 11) {
                System.arraycopy(STSConstants.UTGO_OFFLINE_APPROVED, 0, this.arc, 0, this.arc.length);
                log.log(this, tno, 2, "Authorisation Response Code: '" + new String(this.arc) + "'");
                return 11;
            }
            System.arraycopy(STSConstants.UTGO_OFFLINE_DECLINED, 0, this.arc, 0, this.arc.length);
            log.log(this, tno, 2, "Authorisation Response Code: '" + new String(this.arc) + "'");
            return 12;

        default:
            log.log(this, tno, 1, "Acquirer response: '" + new String(this.arc) + "' UNKNOWN (" + code + ")");
            return 12;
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

        if (!tlv.isConstructed()) {
            // An object that fails the check is dropped quietly rather than stopping the
            // transaction.
            if (reg.checkEmv311BerTlv(tlv, null, false)) { // a bad object is just not saved to ICC Data
                String tag = tlv.getTag();
                if (overwrite)
                    et.iccData.remove(tag); // always overwrite existing data if asked to
                // A tag that is already present is a fatal duplicate, except for the listed tags,
                // which may be replaced. Those tags can come back again later, or repeat between
                // the GPO response and the records.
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
            if (tlv1 != null) {
                // The parent tag is passed so the check can judge each child object in the context
                // of its template.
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
        // Without ICC data from selection, neither the PDOL nor the RID context exists, so GPO
        // cannot go ahead.
        if ((et.iccData == null) || (et.iccData.isEmpty())) {
            // no ICC Data: none of the parameters can be constructed
            throw new STSApplicationLogicException("initial Icc data is missing: application not selected", true);
        }

        byte[] command = GET_PROCESSING_OPTIONS; // default GPO
        try {
            if (et.iccData.containsKey("9F38")) {

                // ICC has a PDOL so we must supply it in the command data field

                byte[] pdolFormat = STSEMVRegistry.getBerTlv(et.iccData, "9F38").getValue(); // the DOL format from the
                                                                                             // tag value
                log.log(this, tno, 2, "PDOL format", pdolFormat);

                // The PDOL is filled from terminal data only.
                pdolData = STSDol.buildDOL(pdolFormat, et.terminalData, null, null); // build the DOL list

                log.log(this, tno, 2, "PDOL data", pdolData); // advise log we have data

                command = new byte[pdolData.length + GET_PROCESSING_OPTIONS.length]; // build and fill the PDOL data
                System.arraycopy(GET_PROCESSING_OPTIONS, 0, command, 0, GET_PROCESSING_OPTIONS.length);
                // PDOL data starts at offset 7, after the 5 header bytes and the tag and length
                // bytes of the wrapper; the base command is assumed to be at least 7 bytes long.
                System.arraycopy(pdolData, 0, command, 7, pdolData.length);
                // Lc is the PDOL data length plus 2 because the data field is wrapped as tag 83
                // plus its one-byte length; for 5 bytes of PDOL data Lc is 7. The cast keeps only
                // the low byte, so PDOL data over 253 bytes would wrap.
                command[4] = (byte) (pdolData.length + 2); // length of command data = ((TagType + Length) * 1 data
                                                           // object) + length(data object)
                command[6] = (byte) pdolData.length; // length of PDOL data objects

            }
            log.log(this, tno, 2, "sent Get Processing Options", command);

            byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
            log.log(this, tno, 2, "got AIP/AFL", response);

            // check for Visa Easy Entry: if response is 6D00 or 6E00

            if ((reg.isEasyEntrySupported())
                    && ((response[response.length - 2] == 0x6D) || (response[response.length - 2] == 0x6E))
                    && (response[response.length - 1] == 0x00)) {
                int i = 0;
                for (i = 0; i < STSConstants.VISA_RID.length; i++) {
                    // rid must be at least as long as VISA_RID, or this indexing overruns.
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
                throw new STSApplicationLogicException("6985 Conditions of use not satisfied", false);
            }

            doStatusWordResponse(response); // check the status word
            // Any status other than 9000 that gets past doStatusWordResponse is still fatal here.
            if ((response[response.length - 2] != (byte) 0x90) || (response[response.length - 1] != (byte) 0x0)) { // other than normal status returned
                throw new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2)
                        + " Warning Status", true);
            }

            // update saved AIP

            STSBerTlv tlv1 = new STSBerTlv(response, 0, response.length - 2);
            if (!tlv1.isConstructed()) { // handle format 1 response

                if (tlv1.getTag().compareTo("80") != 0) {
                    throw new STSApplicationLogicException("Initiate Application: got Tag '" + tlv1.getTag()
                            + "' when expecting '" + "80" + "'", true);
                }
                // A format 1 response holds the AIP in the first 2 bytes of the '80' value and the
                // AFL in the rest. For a 10-byte value, 82 gets bytes 0-1 and 94 gets the 8 bytes
                // starting at offset 2.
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
            // This is logged whether or not initiation succeeded.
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
        boolean result = true;
        STSBerTlv tlv = null;
        log.log(this, tno, 2, "starting Read Application Data");
        try {
            byte[] afl = STSEMVRegistry.getBerTlv(et.iccData, "94").getValue();
            // Each AFL entry is exactly 4 bytes, so an empty AFL or a partial entry stops the
            // transaction. For example, 8 bytes means two entries.
            if ((afl.length < 4) || ((afl.length % 4) != 0)) {
                throw new STSApplicationLogicException("AFL is empty or not a multiple of 4 bytes", true);
            }
            byte[] command = new byte[READ_RECORD.length];
            System.arraycopy(READ_RECORD, 0, command, 0, READ_RECORD.length);

            // each AFL entry is 4 bytes: SFI, first record, last record, number of signed records

            int aflptr = 0;
            while (aflptr < afl.length) {
                byte sfi = afl[aflptr++];
                int firstRecordNo = 0xff & afl[aflptr++];
                int lastRecordNo = 0xff & afl[aflptr++];
                int noSignedRecords = 0xff & afl[aflptr++];
                // The AFL keeps the SFI in the top five bits of its byte, so the low three bits
                // must be zero.
                if ((sfi & 7) != 0) {
                    throw new STSApplicationLogicException("AFL: invalid SFI format", true);
                }
                // 0xF8 is SFI 31 shifted into the top five bits; SFI 0 and SFI 31 are both
                // rejected.
                if ((sfi == 0) || (sfi == (byte) 0xF8)) {
                    throw new STSApplicationLogicException("AFL: invalid SFI of 0 or 31 requested", true);
                }
                if (firstRecordNo == 0) {
                    throw new STSApplicationLogicException("AFL: invalid start record number of 0 requested", true);
                }
                if (lastRecordNo < firstRecordNo) {
                    throw new STSApplicationLogicException("AFL: end record number less than start number requested", true);
                }
                // With records 1 to 3, at most 3 can be signed.
                if (noSignedRecords > (lastRecordNo - firstRecordNo + 1)) {
                    throw new STSApplicationLogicException("AFL: more signed data records requested than are present", true);
                }
                for (int recordNo = firstRecordNo; recordNo <= lastRecordNo; recordNo++) {
                    command[2] = (byte) recordNo;
                    // P2 takes the SFI in its top five bits with the low three bits set to 100,
                    // which means "P1 is a record number"; an AFL SFI byte of 0x08 (SFI 1) gives
                    // P2 0x0C.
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

                    // SFIs 11 and above are proprietary files. Their records are still read, and
                    // may count as signed data, but their tags never go into the ICC data.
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
                        noSignedRecords--; // mark that we have just processed one of the signed data items
                        byte[] responseData;
                        // For SFIs below 11 the signed data is the template's value without its
                        // '70' tag and length. For proprietary SFIs the whole TLV is used, header
                        // included.
                        if ((sfi >>> 3) < (byte) 11) {
                            responseData = tlv.getValue(); // result Template contents without tag and length, ie the Record data
                        }
                        else {
                            try {
                                tlv = new STSBerTlv(response, 0, response.length - 2); // check BER-TLV syntax and '70' tag
                                if (tlv.getTag().compareTo("70") != 0) {
                                    result = false;
                                    log.log(this, tno, 2,
                                            "SFI=" + ((sfi >> 3) & 0x1f) + " record " + recordNo + " got Tag of '" + tlv.getTag()
                                                    + "' instead of '" + "70" + "': fail offline data authentication");
                                    // Skipping here leaves the record out of the signed data. The
                                    // signed-record count was already decremented, and result is
                                    // now false, so no later record is added either.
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

                        // The first signed record is used as it is; later ones are appended in AFL
                        // order, which keeps the record order of the signed data.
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
}
