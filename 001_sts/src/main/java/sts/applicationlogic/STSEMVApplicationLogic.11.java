package sts.applicationlogic;
import java.util.Vector;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * Application logic for the {@code EMV} payment system.
 */
public class STSEMVApplicationLogic
    extends STSApplicationLogic
    implements STSEMVConstants {

private STSSmartCardReader scr;
private STSLogging log;
private int tno;
private byte[] tvr;
private byte[] tsi;
private Vector isr;

// Processes the Issuer Scripts (tag 71 before, tag 72 after the final AC),
// sends their Script commands to the card and records an Issuer Script
// Result for each processed Script. Returns the updated Script count.
private int doIssuerToCardScriptprocessing(STSBerTlv scripts,
                                           int scriptcount,
                                           boolean beforeFinal)
    throws STSApplicationLogicException {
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
            // Result layout: the first byte holds result and command-number nibbles, and the next
            // four bytes hold the Script Identifier. A first byte of 32 stays when every command
            // succeeds. The record is rebuilt on each pass because the previous one is already
            // stored in isr.
            isrRecord = new byte[] {32, 0, 0, 0, 0};
            sixes = 0;
            stb = 0;
            scriptIdEncountered = false;
            finallyExtended = false;
            try {
                if (first) {
                    first = false;
                    script = scripts.getFirstSTSBerTLV();
                } else {
                    script = scripts.getNextSTSBerTLV();
                }
            } catch (STSBerTlvException bte) {
                // If the template list cannot be parsed, the TVR bit for the current phase is set,
                // the whole Script buffer is zeroed and processing stops. The finally block still
                // records one result for it.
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
            // No more Scripts: the loop ends without adding a result record.
            if (null == script) {
                finallyExtended = true;
                break;
            }
            tagLookahead = script.getTag();
            if (beforeFinal) {
                // Before the final AC only tag 71 is processed. Tag 72 is skipped here and is
                // handled by the call made after the final AC. Any other tag fails this Script.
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
                if (0 == scriptRecordTlv.getTag().compareTo("9F18")) {
                    // The identifier is stored only when its length equals the four free bytes of
                    // the result record. The first valid one wins, and later ones are only logged.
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
            // A Script with no 86 command is reported as failed, while stb is still 0.
            if (0 == commandCount) {
                throw new STSApplicationLogicException("Script contains no Script commands", false);
            }
            // result reported if a Script command fails from here on
            stb = 16;
            scriptRecordTlv = script.getFirstSTSBerTLV();
            while (null != scriptRecordTlv) {
                if (0 == scriptRecordTlv.getTag().compareTo("86")) {
                    // sixes counts commands actually sent, so after a failure it is the 1-based
                    // number of the failing command.
                    sixes++;
                    log.log(this, tno, 2,
                            ("sent SP(" + (beforeFinal ? "before" : "after")
                             + " final AC): Script command #" + sixes),
                             scriptRecordTlv.getValue());
                    apdu = scr.exchangeAPDU(scriptRecordTlv.getValue(),
                            scr.getTimeout());
                    // Only the first status byte selects the case: 90 with a zero second byte
                    // falls through to the shared break, and any 62xx or 63xx warning also counts
                    // as success. Every other status word fails the Script.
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
            // Abort exceptions leave the loop with the phase added to the message. No further
            // Scripts are processed.
            if (ale.isAbort()) {
                throw new STSApplicationLogicException("SP("
                        + (beforeFinal ? "before"
                                       : "after") + " final AC): "
                        + ale.toString(), true);
            }
            // Non-abort failures set the phase bit in TVR byte 5 (32 before the final AC, 16
            // after). Processing then continues with the next Script.
            tvr[4] |= beforeFinal ? 32
                                  : 16;
            // The command number is capped at 0x0f so that it stays within the low nibble and
            // cannot overwrite the result nibble.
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
            // This runs for every pass, including the break after a parse failure and a rethrown
            // abort, so those still append a result record. Only the end of the list and a skipped
            // Script tag set finallyExtended to suppress it.
            if (!finallyExtended) {
                // The TSI bit for Script processing is set once any Script has been attempted,
                // whether it passed or failed.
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

}
