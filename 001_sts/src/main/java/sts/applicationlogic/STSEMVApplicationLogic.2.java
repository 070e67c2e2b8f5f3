package sts.applicationlogic;
import java.util.Hashtable;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSCVMProcessing;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSStandInProcessing;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * Runs one EMV card transaction as a resumable state machine. Each call to doApplicationLogic may
 * stop early to prompt the attendant, and then continues on the next call from the state saved in
 * trstate[0].
 */
public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {

    private STSEMVTransaction tr;

    private byte rid[];

    private boolean terminalOfflineOnly = false;
    private int refProcCode = 0;
    private boolean refundOffline = false;
    private boolean promptCashback = false;
    private boolean promptAmount = false;
    private boolean cvmLater = false;
    private boolean visaEasyEntry = false;
    private boolean endEmvNow = false;

    private STSEMVTerminal et;
    private STSSmartCardReader scr;
    private STSLogging log;
    private STSBusinessLogic cps;
    private STSStandInProcessing sip;
    private STSCVMProcessing cvmp;

    private int tno;
    private byte cvmres[];
    private byte tvr[];
    private byte tsi[];
    private byte arc[];
    private byte trslt[];
    private long amount, cashBack;
    private byte transactionType[];
    private byte opmode[];
    private byte trstate[];
    private boolean STSTIMING = false;

    public void doApplicationLogic() throws STSApplicationLogicException {

        STSBerTlv tlv;
        boolean doODA;
        int acquirerResponseCode, attendantAction, actionCode;
        boolean isCashbackAllowed;

        // determine what to do based on transaction state

        try {

            // Each call resumes the transaction at the step stored in trstate[0]. The finally
            // block writes the next state, so the caller keeps calling until a terminal state is
            // reached (10 or 11 for a normal end, 9 for Visa Easy Entry).
            switch (trstate[0]) {

                // new transaction
                case 0:

                    log.log(this,tno,1,"starting transaction ".concat(String.valueOf(String.valueOf(tno))));

                    if (STSTIMING) {
                        tr.transactionTiming[4] = System.currentTimeMillis();
                    }

                    et.issuerData = new Hashtable<>();

                    // get the RID from the card's DF name
                    tlv = STSEMVRegistry.getBerTlv(et.iccData, "84");
                    if (tlv == null) {
                        throw new STSApplicationLogicException("application missing RID", false);
                    }
                    // Only the first 5 bytes of tag 84 are copied. The value must be at least 5
                    // bytes long or arraycopy throws IndexOutOfBoundsException, which is not an
                    // STSApplicationLogicException.
                    rid = new byte[5]; // RIDs are 5 bytes long
                    System.arraycopy(tlv.getValue(), 0, rid, 0, rid.length);

                    // activate the card application
                    doInitiateApplication(rid);

                    // Get hold of transaction data specified on the card
                    if (STSTIMING) {
                        tr.transactionTiming[6] = System.currentTimeMillis();
                    }
                    doODA = doReadApplicationData();
                    if (STSTIMING) {
                        tr.transactionTiming[7] = System.currentTimeMillis();
                    }

                    // check whether we are dealing with a genuine card
                    if (STSTIMING) {
                        tr.transactionTiming[8] = System.currentTimeMillis();
                    }
                    // Offline data authentication runs only when reading the application data
                    // asked for it. Otherwise it is marked as failed, so the later action analysis
                    // still sees an ODA outcome.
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
                // Case 0 has no break and falls through to here. A new transaction therefore
                // continues straight into amount checks and restrictions, skipping the re-read
                // below.
                case 2:

                    // Re-reading the amounts only happens when resuming after a prompt. On a new
                    // transaction, transactionType, amount and cashBack keep whatever values they
                    // held before this call.
                    if ((trstate[0] == 2) ||
                        (trstate[0] == 1)) {

                        // re-read amounts entered with the previous attendant's prompt
                        try {
                            transactionType = STSEMVRegistry.getBerTlv(et.terminalData, "9C").getValue();
                            amount = STSEMVRegistry.getBerTlv(et.terminalData, "9F02").getValueAsLong();
                            cashBack = STSEMVRegistry.getBerTlv(et.terminalData, "9F03").getValueAsLong();
                        } catch (Exception e) {
                            // A missing 9C, 9F02 or 9F03 tag surfaces here as a
                            // NullPointerException and is turned into an abort.
                            throw new STSApplicationLogicException("Amount(s) have not been entered correctly".concat(String.valueOf(String.valueOf(e.toString()))), true);
                        }

                        // A cashback transaction is rejected when it has no Amount Other if opmode
                        // bit 0 is clear, or if it carries a nonzero amount. It passes only with
                        // bit 0 set and amount 0, so the amount prompt below will ask for it. Any
                        // other transaction type must have a cashback of zero.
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
                            amount += cashBack;
                        } else {
                            if (cashBack > amount) {
                                throw new STSApplicationLogicException(String.valueOf(String.valueOf((new StringBuffer("cashback exceeds transaction amount: ")).append(cashBack).append(">").append(amount))), true);
                            }
                        }
                    }

                    // check whether the application will tolerate a cashback
                    isCashbackAllowed = doProcessingRestrictions();
                    if (STSTIMING) {
                        tr.transactionTiming[12] = System.currentTimeMillis();
                    }

                    promptCashback = false;
                    // The cashback prompt is offered only once, on a new goods-and-services
                    // transaction, and only when both the merchant (opmode bit 0x02) and the card
                    // application allow it. Returning leaves endEmvNow false, so the finally block
                    // moves to state 2.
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
                    // The amount prompt sets state 1. It must come after the cashback check, so a
                    // transaction that needs both prompts asks for cashback first.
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
                    doCardholderVerification();

                    // A failure while asking whether a CVM is still required is only logged, and
                    // cvmLater keeps its previous value.
                    try {
                        if (cvmp.isCVMRequired()) {
                            cvmLater = true;
                        }
                    } catch (STSBusinessLogicException e) {
                        log.log(this,tno,0,"CVM Processing - isCVMRequired Failure: ".concat(String.valueOf(String.valueOf(e.toString()))));
                    }
                    if (STSTIMING) {
                        tr.transactionTiming[11] = System.currentTimeMillis();
                    }

                    // Card Verification is done before Terminal Risk Management;
                    // refunds processed offline skip Terminal Risk Management.
                    if ((transactionType[0] == STSConstants.ISO_REFUND[0]) && (et.selectedAid.isRefundOffline())) {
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

                    switch (cACResult) {

                        // The card has accepted us but has asked us to go on-line.
                        case 10:

                            // a refund allowed offline is completed offline
                            if (refundOffline) {
                                doRefundOfflineProcessing();
                                break;
                            }

                            acquirerResponseCode = 9;

                            if (!terminalOfflineOnly) {
                                try {
                                    // stand-in authorisation
                                    acquirerResponseCode = sip.getApproval(et.iccData, et.issuerData, et.terminalData, cps.getApplTimeout());
                                } catch (STSBusinessLogicException e) {
                                    log.log(this,tno,0,"Authorisation System Failure: ".concat(String.valueOf(String.valueOf(e.toString()))));
                                    acquirerResponseCode = 9;
                                }
                            }

                            actionCode = doProcessAcquirerReponse(acquirerResponseCode,true);

                            // Action code 13 means the issuer referred the transaction. The low
                            // nibble of opmode[1] picks the issuer referral mode, while the high
                            // nibble (see case 13 below) picks the card referral mode.
                            if (actionCode == 13) {
                                // referred by the issuer: handle according to the issuer referral mode
                                doOnlineProcessing();
                                doIssuerToCardScriptprocessing1();
                                switch (0x0F&opmode[1]) {
                                    case 0:
                                        log.log(this,tno,2,"referral mode: automatically decline");
                                        System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                                        log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' DECLINED [Auto-decline]"))));
                                        doCompletion(12);
                                        break;
                                    case 1:
                                        log.log(this,tno,2,"referral mode TC: ask attendant later");
                                        // refProcCode 3 means the referral is still pending and
                                        // will be handled later. It is cleared again if completion
                                        // did not leave trslt at 3, so the finally block only
                                        // routes to the referral states while the referral is
                                        // still open.
                                        refProcCode = 3;
                                        log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' REFERRAL APPROVED for now process later"))));
                                        doCompletion(11);

                                        if (trslt[0] != 3) {
                                            // reset if the referral is no longer pending
                                            refProcCode = 0;
                                        }
                                        break;
                                    case 2:
                                        log.log(this,tno,2,"referral mode: ask attendant now");
                                        // refProcCode 2 stops here without completing. The finally
                                        // block then moves to state 5, and the attendant's answer
                                        // resumes the transaction with
                                        // doIssuerToCardScriptprocessing2 still to be run.
                                        refProcCode = 2;
                                        return;
                                    case 3:
                                        log.log(this,tno,2,"referral mode: automatically on-line: been referred by issuer so decline");
                                        System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                                        log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' DECLINED [Auto-decline]"))));
                                        doCompletion(12);
                                        break;
                                    case 4:
                                        log.log(this,tno,2,"referral mode AAC: ask attendant later");
                                        refProcCode = 3;
                                        log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' REFERRAL DECLINED for now process later"))));
                                        doCompletion(12);
                                        break;
                                    default:    // consider unknown codes as not permitted
                                        log.log(this,tno,2,"referral mode: unknown treat as decline");
                                        System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                                        log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code now: '")).append(new String(arc)).append("' DECLINED [Auto-decline]"))));
                                        doCompletion(12);
                                        break;
                                }
                                // The second issuer script pass runs after completion for every
                                // issuer referral mode except 2. In mode 2 it is run when state 5
                                // resumes.
                                doIssuerToCardScriptprocessing2();
                            } else {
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
                        case 11:
                            System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' OFFLINE APPROVED"))));
                            trslt[0] = 2;
                            break;

                        // The card has rejected us
                        case 12:
                            System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' OFFLINE DECLINED"))));
                            trslt[0] = 5;
                            break;

                        // The card asks for a referral: handle according to the card referral mode
                        case 13:
                            switch ((0xF0 & opmode[1]) >> 4) {
                                case 0:
                                    log.log(this,tno,2,"referral mode: automatically decline");
                                    System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                                    log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED"))));
                                    doCompletion(12);
                                    break;
                                case 1:
                                    log.log(this,tno,2,"referral mode TC: ask attendant later");
                                    System.arraycopy(STSConstants.REFERRAL_APPROVED, 0, arc, 0, arc.length);
                                    refProcCode = 3;
                                    log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL APPROVED for now process later"))));
                                    doCompletion(11);

                                    if (trslt[0] != 3) {
                                        // reset if the referral is no longer pending
                                        refProcCode = 0;
                                    }
                                    break;
                                case 2:
                                    log.log(this,tno,2,"referral mode: ask attendant now");
                                    // refProcCode 1 leads to state 4. There the attendant may
                                    // decline, force the transaction online, or approve.
                                    refProcCode = 1;
                                    return;
                                case 3:
                                    log.log(this,tno,2,"referral mode: automatically on-line");
                                    try {
                                        log.log(this,tno,2,"going on-line with AAR");
                                        acquirerResponseCode = cps.doReferral(et.iccData, et.issuerData, et.terminalData, cps.getRefTimeout());
                                    } catch (STSBusinessLogicException e) {
                                        log.log(this,tno,0,"Referral Authorisation System Failure #1: ".concat(String.valueOf(String.valueOf(e.toString()))));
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
                                case 4:
                                    log.log(this,tno,2,"referral mode AAC: ask attendant later");
                                    System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                                    refProcCode = 3;
                                    log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED for now process later"))));
                                    doCompletion(12);
                                    break;
                                default:    // consider unknown codes as not permitted
                                    log.log(this,tno,2,"referral mode: unknown treat as decline");
                                    System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                                    log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED"))));
                                    doCompletion(12);
                                    break;
                            }
                            break;

                        // declined, completion still required
                        case 14:
                            System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' OFFLINE DECLINED"))));
                            doCompletion(12);
                            break;

                        default:
                            throw new STSApplicationLogicException("unexpected result from Card Action Analysis", false);
                    }

                    break;

                //****************************************************************************

                // start entry point for
                //  - attendant has answered a referral asked for by the card
                case 4:

                    tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0B");
                    if (tlv == null) {
                        throw new STSApplicationLogicException("attendant action code missing", true);
                    }
                    // Only the first byte of DF0B is read, and Java bytes are signed. Values
                    // outside 0 to 2, including negative ones, fall to the decline default.
                    attendantAction = (int) tlv.getValue()[0];

                    switch (attendantAction) {

                        case 0:
                            log.log(this,tno,2,"continuing referral with response from attendant: DECLINE");
                            System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED"))));
                            doCompletion(12);
                            break;

                        case 1:
                            log.log(this,tno,2,"continuing referral with response from attendant: FORCE ONLINE");

                            try {
                                log.log(this,tno,2,"going on-line with AAR");
                                acquirerResponseCode = cps.doReferral(et.iccData, et.issuerData, et.terminalData, cps.getRefTimeout());
                            } catch (STSBusinessLogicException e) {
                                log.log(this,tno,0,"Referral Authorisation System Failure #2: ".concat(String.valueOf(String.valueOf(e.toString()))));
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
                            log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL APPROVED"))));
                            doCompletion(11);
                            break;

                        default:
                            // we default to treating this as a safer response
                            log.log(this,tno,2,"continuing referral with unknown response from attendant treated as: DECLINE");
                            System.arraycopy(STSConstants.REFERRAL_DECLINED, 0, arc, 0, arc.length);
                            log.log(this,tno,2,String.valueOf(String.valueOf((new StringBuffer("Authorisation Response Code: '")).append(new String(arc)).append("' REFERRAL DECLINED"))));
                            doCompletion(12);
                            break;
                    }

                    break;

                //****************************************************************************

                // start entry point for
                //  - attendant has answered a referral asked for by the issuer
                case 5:

                    tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0B");
                    if (tlv == null) {
                        throw new STSApplicationLogicException("attendant action code missing", true);
                    }
                    attendantAction = (int) tlv.getValue()[0];

                    // Approving an issuer referral does not rewrite arc, unlike the card referral
                    // case in state 4. Force online (1) is not offered here, so it is treated as
                    // decline.
                    switch (attendantAction) {

                        case 0:
                            log.log(this,tno,2,"continuing referral with response from attendant: DECLINE");
                            doCompletion(12);
                            doIssuerToCardScriptprocessing2();
                            break;

                        case 2:
                            log.log(this,tno,2,"continuing referral with response from attendant: APPROVE");
                            doCompletion(11);
                            doIssuerToCardScriptprocessing2();
                            break;

                        default:
                            // we default to treating this as a safer response
                            log.log(this,tno,2,"continuing referral with unknown response from attendant treated as: DECLINE");
                            doCompletion(12);
                            doIssuerToCardScriptprocessing2();
                            break;
                    }

                    break;

                //***********************************************************************

                default:
                    throw new STSApplicationLogicException("continuing with unexpected Transaction State Code: ".concat(String.valueOf(String.valueOf(trstate[0]))), true);
            }

            // This is reached only when the transaction ran to an end. An early return for a
            // prompt or referral skips it, so endEmvNow stays false and the card is kept powered
            // for the next call.
            endEmvNow = true;

        } catch (STSApplicationLogicException e) {
            // Abort sets trslt to 5 and cancel sets it to 9. Both rethrow after clearing the
            // pending flags, and the finally block still ends the EMV session and powers the card
            // off. Any other STSApplicationLogicException is only logged and leaves endEmvNow as
            // it was.
            if (e.isAbort()) {
                endEmvNow = true;
                visaEasyEntry = false;
                cvmLater = false;
                refProcCode = 0;
                trslt[0] = 5;
                log.log(this,tno,0,"!TRANSACTION ABORTED! ".concat(String.valueOf(String.valueOf(e.toString()))));
                throw e;
            }

            if (e.isCancel()) {
                endEmvNow = true;
                visaEasyEntry = false;
                cvmLater = false;
                refProcCode = 0;
                trslt[0] = 9;
                log.log(this,tno,0,"TRANSACTION CANCELLED ".concat(String.valueOf(String.valueOf(e.toString()))));
                throw e;

            }
            // there was some failure so we must decline the transaction
            log.log(this,tno,0,"processing terminated: ".concat(String.valueOf(String.valueOf(e.toString()))));

        } finally {
            // decide the next transaction state
            if (endEmvNow) {
                // This assumes DF04 is always present in terminalData. If it is missing, this
                // throws a NullPointerException from inside finally, which replaces any exception
                // being thrown.
                log.log(this,tno,1,"Issuer Script Results",STSEMVRegistry.getBerTlv(et.terminalData, "DF04").getValue());
                log.log(this,tno,1,"CVM Results",cvmres);

                log.log(this,tno,1,"Transaction Status Information",tsi);
                log.log(this,tno,1,"Terminal Verification Results",tvr);

                // An external CVM still to be done is kept only when the result in trslt is 1, 2
                // or 3, or when a referral is pending.
                if (cvmLater) {
                    switch (trslt[0]) {
                        case 1:
                        case 2:
                        case 3:
                            break;

                        default:
                            // keep the external CVM only for a pending referral
                            if (refProcCode != 3) {
                                cvmLater = false;
                            }
                            break;
                    }
                }
                // The order of checks matters: Visa Easy Entry first, then a pending referral,
                // then an external CVM. Referral with CVM maps to state 8, referral alone to 7,
                // CVM alone to 6, and otherwise the transaction ends as completed in state 11.
                if (visaEasyEntry) {
                    trstate[0] = 9;
                    log.log(this,tno,1,"Exiting to try Visa Easy Entry");
                } else if (refProcCode == 3) {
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
                    trstate[0] = 6;
                    doDummyAuthCode();
                    log.log(this,tno,1,"Exiting to ask attendant for external CVM");
                } else {
                    trstate[0] = 11;
                    doDummyAuthCode();
                    log.log(this,tno,1,"Completed");
                }
            } else {
                // Without an end, the next state follows from why the transaction stopped. A card
                // referral goes to 4, an issuer referral to 5, a cashback prompt to 2 and an
                // amount prompt to 1. Otherwise the transaction failed without ending and goes to
                // state 10, so another AID can be tried.
                switch (refProcCode) {
                    case 1:
                        trstate[0] = 4;
                        log.log(this,tno,1,"Exiting to ask attendant for referral by card");
                        break;
                    case 2:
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

            // The card is powered off only when the transaction has fully ended. It stays on for
            // attendant prompts, for state 10 and for Visa Easy Entry, so the following step can
            // keep using it.
            if (endEmvNow && (!visaEasyEntry)) {

                if (STSTIMING) {
                    tr.transactionTiming[5] = System.currentTimeMillis();
                }
                scr.cardOff();
            }
        }
    }
}
