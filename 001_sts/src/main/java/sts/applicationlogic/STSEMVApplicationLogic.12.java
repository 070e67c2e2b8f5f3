package sts.applicationlogic;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSStandInProcessing;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSDaException;
import sts.common.STSDolException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.logging.STSLogging;

public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {
    private int refProcCode = 0;
    private STSEMVTerminal et;
    private STSLogging log;
    private STSBusinessLogic cps;
    private STSStandInProcessing sip;
    private STSBerTlv tlv;
    private String terminalDataset;
    private int tno;
    private byte[] tvr;
    private byte[] arc;
    private byte[] trslt;

    /**
     * Runs the second GENERATE AC and sets this.trslt[0] from the Cryptogram Information Data (tag
     * 9F27) the card returns. Any failure is rethrown as STSApplicationLogicException prefixed
     * "CMPL: ", and "Completion complete" is logged in every case.
     */
    private void doCompletion(int type) throws STSApplicationLogicException {
        try {
            // doGenerateAC2 must run first because it is what puts the card's CID into et.iccData.
            // Without a CID nothing can be decided, so it aborts.
            doGenerateAC2(type);
            if (et.iccData.containsKey("9F27") == false) {
                throw new STSApplicationLogicException("ICC data missing CID", true);
            }
            byte[] cid = STSEMVRegistry.getBerTlv(et.iccData, "9F27").getValue();
            // The low three bits of the CID carry the reason/advice code. 0 is silent. 2 and 3 are
            // only logged. 1 aborts the completion. 4 to 7 abort with a flag of false, unlike the
            // other aborts here.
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
            // Bit 0x08 is the card's advice-required flag. No advice is built here, so it is only
            // logged.
            if ((cid[0] & 0x08) != 0) {
                this.log.log(this, this.tno, 2, "CMPL: unable to create advice requested by card");
            }
            // The top two bits give the cryptogram type: 0x00 is AAC, 0x40 is TC. Any other value,
            // such as 0x80, falls to the default branch and is treated as a decline.
            switch (cid[0] & 0xc0) {
                case 0x00: {
                    this.log.log(this, this.tno, 1, "CMPL: AAC - decline");
                    // A reversal is tried only when all three hold: type is 11, the first ARC byte
                    // is not the offline-approved value, and refProcCode is not 3. Its outcome
                    // only affects the log and never changes trslt.
                    if (
                        type == 11 &&
                        this.arc[0] != STSConstants.OFFLINE_APPROVED[0] &&
                        this.refProcCode != 3
                    ) {
                        this.log.log(this, this.tno, 1, "Attempting to reverse transaction on-line with acquirer");
                        // A failed reversal is logged and swallowed, so the completion still
                        // finishes and sets trslt.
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
                    // TVR byte 1 bit 0x04 is tested here and in the TC branch; the TC branch logs
                    // it as "Combined DDA/AC failed". When it is set, an AAC always gives 5.
                    // Otherwise the result is 5 for type 11 or an offline-declined ARC, and 4 for
                    // anything else.
                    if (
                        (this.tvr[0] & 0x04) != 0
                    ) {
                        this.trslt[0] = 5;
                    }
                    else {
                        // Only the first ARC byte is compared here, not both bytes as in
                        // doDummyAuthCode.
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
                    // A TC counts as an approval only when type is 11. For any other type it is
                    // handled as an AAC, without the combined-DDA/AC check.
                    if (type == 11) {
                        // Even though the card returned a TC, a set TVR bit 0x04 forces a reversal
                        // attempt and a decline (5).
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
                            // Approval result: 3 when refProcCode is non-zero, else 2 when the
                            // first ARC byte is offline-approved, else 1.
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
            // Exceptions from this method are rethrown with "CMPL: " prefixed again, and their
            // abort/cancel flag is kept.
            this.log.log(this, this.tno, 0, "CMPL: " + appEx.toString());
            throw new STSApplicationLogicException("CMPL: " + appEx.toString(), appEx.getAbortOrCancel());
        }
        catch (STSDolException dolEx) {
            // DOL errors are rethrown with false. Every other converted exception is rethrown with
            // true.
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
        // Both ARC bytes must match one of the two approved codes. A null issuerData skips the
        // whole step, so the map is never created here.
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
            // A tag 89 that is present but zero-length is treated the same as a missing one.
            if (this.tlv == null || this.tlv.getLength() == 0) {
                byte[] authc = this.cps.getDummyAuthCode(et.terminalData);
                // Only a code of exactly 6 bytes is stored. Any other length from cps leaves tag
                // 89 as it was.
                if (authc.length == 6) {
                    try {
                        this.tlv = new STSBerTlv("89", authc.length, authc);
                        // Format 2 is the same value updateTerminalDataset uses for DF00.
                        this.tlv.setFormat(2);
                        this.tlv.setReadWrite();
                        // The old entry is removed before the put, so a zero-length 89 is replaced
                        // by the new one.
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
        // At least two bytes are needed because the status word is read from the last two bytes.
        // Any data before it is ignored.
        if (response.length < 2) {
            throw new STSApplicationLogicException("Status Word response too short", true);
        }
        // 90 00 is the only unconditional success.
        if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00) {
            return;
        }
        // Within each first-byte case, a second byte with no match breaks out of the switch and
        // ends at the "Status Word unknown" throw at the end of the method.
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
            // 62 83 is the only 62xx warning accepted. Every other 62xx throws as a warning
            // status.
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
            case 0x63: {
                // Any 63Cx is accepted whatever its low nibble. Other 63xx values throw.
                if ((response[response.length - 1] & 0xF0) == 0xC0) {
                    return;
                }
                throw new STSApplicationLogicException(
                    STSPacking.fromPackedByte(response, response.length - 2, 2) + " Warning Status", true
                );
            }
            // Cases 82xx and 8Exx come from the reader or interface rather than the card. Every
            // second byte in them throws, with unknown values covered by default.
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
                        // These reader command errors pass false as the flag, while most other
                        // errors pass true.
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
        // Reached for any first byte not listed above, and for any listed first byte whose second
        // byte is not matched.
        throw new STSApplicationLogicException(STSPacking.fromPackedByte(response, response.length - 2, 2) + " Status Word unknown", true);
    }

    /**
     * Publishes the selected AID's dataset name in terminal data as DF00, replacing any previous
     * entry. This.tlv and this.terminalDataset are overwritten too.
     */
    private void updateTerminalDataset() throws STSBerTlvException {
        this.terminalDataset = et.selectedAid.getDataset();
        // The length is the character count, while the value is the bytes from the platform
        // default charset. They only agree when every character encodes to one byte: for example,
        // "ABC" gives length 3 and 3 bytes.
        this.tlv = new STSBerTlv("DF00", this.terminalDataset.length(), this.terminalDataset.getBytes());
        this.tlv.setName("Terminal Dataset in use");
        this.tlv.setFormat(2);
        et.terminalData.put("DF00", this.tlv);
    }
}
