package sts.businesslogic;

import java.util.Hashtable;
import java.util.Random;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;

public class OlaSimulator4
                implements STSBusinessLogic, STSBusinessLogicWithAdvices,
                STSConstants, STSEMVConstants {


    private final String version =
                        "EMVCo Test Case Simulator 4 - 1.20 27/06/2008";

    /**
     * Open/closed state of this control.
     */
    private boolean state = false;

    /**
     * Parent terminal.
     */
    private STSTerminal terminal;

    public String getVersion() {

        return version;
    }

    public boolean getState() {

        return state;
    }

    /**
     * Random number generator.
     */
    Random randno = new Random();

    /**
     * Temporary variable.
     */
    private STSBerTlv tlv;


    public void setParent(STSTerminal terminal) {
        this.terminal = terminal;
    }

    public void open() throws STSBusinessLogicException {

        state = true;
    }


    public void close() {

        state = false;
    }


    public int getIoefTimeout() {

        return 2000;
    }


    public int getLaaTimeout() {

        return 2000;
    }


    public int getApplTimeout() {

        return 2000;
    }


    public int getRefTimeout() {

        return 2000;
    }


    public int getPtTimeout() {

        return 2000;
    }


    public boolean isOnExceptionFile(Hashtable iccData, Hashtable issuerData,
                                     Hashtable terminalData, int timeout)
                                                throws STSBusinessLogicException {

        if (!state) {
            throw new STSBusinessLogicException("Control not opened");
        }

        return false;
    }


    public long getLastAmountAuthorised(byte[] pan, byte[] seqno, int timeout) {

        return 0;
    }


    public int getApproval(Hashtable iccData, Hashtable issuerData,
                           Hashtable terminalData, int timeout)
                                                throws STSBusinessLogicException {

        logStart("AUTHORISATION", iccData, terminalData);

        int response = doSimulator(iccData, issuerData, terminalData);

        logEnd(response, issuerData);

        return response;
    }


    public int doReversal(Hashtable iccData, Hashtable issuerData,
                          Hashtable terminalData, int timeout)
                                                throws STSBusinessLogicException {

        logStart("REVERSAL", iccData, terminalData);

        int response = doSimulator(iccData, issuerData, terminalData);

        issuerData.remove("91");
        issuerData.remove("710");
        issuerData.remove("711");
        issuerData.remove("720");
        issuerData.remove("721");

        logEnd(response, issuerData);

        return response;
    }


    public int doReferral(Hashtable iccData, Hashtable issuerData,
                          Hashtable terminalData, int timeout)
                                                throws STSBusinessLogicException {

        logStart("REFERRAL", iccData, terminalData);

        int response = doSimulator(iccData, issuerData, terminalData);

        logEnd(response, issuerData);

        return response;
    }


    public void postTransaction(Hashtable iccData, Hashtable issuerData,
                                Hashtable terminalData, int timeout)
                                                throws STSBusinessLogicException {

    }


    public byte[] getDummyAuthCode(Hashtable terminalData) {

        byte[] authc = new byte[6];

        randno.nextBytes(authc);

        for (int ix = 0; ix < authc.length; ix++) {
            authc[ix] &= 0x0F;

            if (authc[ix] > 9) {
                authc[ix] = 0;
            }

            authc[ix] |= 0x30;
        }

        return authc;
    }


    /**
     * Send some Advice.
     */
    public int sendAdvice(Hashtable iccData, Hashtable issuerData,
                          Hashtable terminalData) {

        logStart("ADVICE", iccData, terminalData);

        try {
            int response = doSimulator(iccData, issuerData, terminalData);

            switch (response) {

                case 50:
                case 9:
                    return 50;

                default:
                    return 1;

            }
        } catch (STSBusinessLogicException ex) {
            return 50;
        }
    }
    
    // Some hard coded data which can be swapped in to/out of the Tlv if required.
    private final byte[] arc = { 0x30, 0x30 };      // Approved

    private final byte[] arcr = { 0x30, 0x31 };      // Referred

    private final byte[] arcd = { 0x30, 0x35 };      // Declined

    private byte[] authc =     { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36 };

    private final byte[] iauthd =
        { 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x2A, 0x2B };

    static final byte[] emvco1 = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x1E, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco2 = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x16, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco3 = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x24, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco4a = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x24, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco4b = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x44, (byte) 0x33, (byte) 0x22, (byte) 0x11, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x1E, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco5 = {
        (byte) 0x72, (byte) 0x1D, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x24, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD,
        (byte) 0x86, (byte) 0x09, (byte) 0x84, (byte) 0x1E, (byte) 0x00,
        (byte) 0x00, (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
        (byte) 0xDD
    };

    static final byte[] emvco6 = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x8C, (byte) 0xD2, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco7 = {
        (byte) 0x71, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x24, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco8 = {
        (byte) 0x72, (byte) 0x0B, (byte) 0x86, (byte) 0x09, (byte) 0x84,
        (byte) 0x24, (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco9 = {
        (byte) 0x71, (byte) 0x11, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x09,
        (byte) 0x84, (byte) 0x18, (byte) 0, (byte) 0x00, (byte) 0x04,
        (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco10 = {
        (byte) 0x72, (byte) 0x11, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x09,
        (byte) 0x84, (byte) 0x18, (byte) 0, (byte) 0x00, (byte) 0x04,
        (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco11 = {
        (byte) 0x72, (byte) 0x28, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x24, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD,
        (byte) 0x86, (byte) 0x09, (byte) 0x84, (byte) 0x1E, (byte) 0x00,
        (byte) 0x00, (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
        (byte) 0xDD, (byte) 0x86, (byte) 0x09, (byte) 0x84, (byte) 0x16,
        (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0xAA, (byte) 0xBB,
        (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco12 = {
        (byte) 0x71, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x18, (byte) 0, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco13 = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x18, (byte) 0, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco14 = {
        (byte) 0x72, (byte) 0x7E, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, 0, (byte) 0, (byte) 8, (byte) 0xAA, (byte) 0xBB,
        (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, (byte) 0x11,
        (byte) 0x22, (byte) 0x86, (byte) 0x0C, (byte) 0x84, (byte) 0x16,
        (byte) 0, (byte) 0, (byte) 7, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
        (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, (byte) 0x11, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x16, (byte) 0, (byte) 0,
        (byte) 4, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD,
        (byte) 0x86, (byte) 0x09, (byte) 0x84, (byte) 0x16, (byte) 0x00,
        (byte) 0x00, (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
        (byte) 0xDD
    };

    static final byte[] emvco15a = {
        (byte) 0x71, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x24, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };
    static final byte[] emvco15b = {
        (byte) 0x71, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x44, (byte) 0x33, (byte) 0x22, (byte) 0x11, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x16, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco16 = {
        (byte) 0x72, (byte) 0x89, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, (byte) 0, (byte) 0, (byte) 8, (byte) 0xAA,
        (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF,
        (byte) 0x11, (byte) 0x22, (byte) 0x86, (byte) 0x0D, (byte) 0x84,
        (byte) 0x16, 0, (byte) 0, (byte) 8, (byte) 0xAA, (byte) 0xBB,
        (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, (byte) 0x11,
        (byte) 0x22, (byte) 0x86, (byte) 0x0C, (byte) 0x84, (byte) 0x16,
        (byte) 0, (byte) 0, (byte) 7, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
        (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, (byte) 0x11, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x16, (byte) 0, (byte) 0,
        (byte) 4, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD,
        (byte) 0x86, (byte) 0x09, (byte) 0x84, (byte) 0x16, (byte) 0x00,
        (byte) 0x00, (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
        (byte) 0xDD, (byte) 0x86, (byte) 0x09, (byte) 0x84, (byte) 0x16,
        (byte) 0x00, (byte) 0x00, (byte) 0x04, (byte) 0xAA, (byte) 0xBB,
        (byte) 0xCC, (byte) 0xDD
    };

    static final byte[] emvco17 = {
        (byte) 0x72, (byte) 0x1D, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x61, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD,
        (byte) 0x86, (byte) 0x09, (byte) 0x84, (byte) 0x16, (byte) 0x00,
        (byte) 0x00, (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
        (byte) 0xDD
    };

    static final byte[] emvco18 = {
        (byte) 0x72, (byte) 0x0C, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x03, (byte) 0x84, (byte) 0x0C, (byte) 0x00
    };

    static final byte[] emvco19a = {
        (byte) 0x72, (byte) 0x0C, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x11, (byte) 0x22, (byte) 0x33, (byte) 0x44, (byte) 0x86,
        (byte) 0x03, (byte) 0x84, (byte) 0x0C, (byte) 0x00
    };

    static final byte[] emvco19b = {
        (byte) 0x72, (byte) 0x12, (byte) 0x9F, (byte) 0x18, (byte) 0x04,
        (byte) 0x44, (byte) 0x33, (byte) 0x22, (byte) 0x11, (byte) 0x86,
        (byte) 0x09, (byte) 0x84, (byte) 0x18, (byte) 0x00, (byte) 0x00,
        (byte) 0x04, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD
    };

    
    private int doSimulator(Hashtable iccData, Hashtable issuerData,
                            Hashtable terminalData)
                        throws STSBusinessLogicException {

        try {
            tlv = new STSBerTlv("8A", arc.length, arc);
            if (tlv != null) {
                issuerData.put("8A", tlv);
            }

            randno.nextBytes(authc);

            for (int ix = 0; ix < authc.length; ix++) {
                authc[ix] &= 0x0F;

                if (authc[ix] > 9) {
                    authc[ix] = 0;
                }

                authc[ix] |= 0x30;
            }

            tlv = new STSBerTlv("89", authc.length, authc);
            if (tlv != null) {
                tlv.setFormat(2);
                issuerData.put("89", tlv);
            }

            tlv = new STSBerTlv("91", iauthd.length, iauthd);
            if (tlv != null) {
                issuerData.put("91", tlv);
            }
        } catch (STSBerTlvException e) {
            System.out.println("OLA Simulator APPROVED: " + e.toString());
        }

        tlv = (STSBerTlv) terminalData.get("DF08");

        if (tlv != null) {
            String tref = new String(tlv.getValue());
            tref = tref.trim().toUpperCase();

            if (!tref.startsWith("I")) {
                issuerData.remove("91");
            }

            if (tref.startsWith("D")) {
                issuerData.remove("8A");
                issuerData.remove("89");
                issuerData.remove("91");

                try {
                    tlv = new STSBerTlv("8A", arcd.length, arcd);
                } catch (STSBerTlvException e) {
                    System.out.println("OLA Simulator DECLINED: " +
                                       e.toString());
                }

                if (tlv != null) {
                    issuerData.put("8A", tlv);
                }

                return 5;
            } else if (tref.startsWith("R")) {
                issuerData.remove("8A");
                issuerData.remove("89");
                issuerData.remove("91");

                try {
                    tlv = new STSBerTlv("8A", arcr.length, arcr);
                } catch (STSBerTlvException e) {
                    System.out.println("OLA Simulator REFERRED: " +
                                       e.toString());
                }

                if (tlv != null) {
                    issuerData.put("8A", tlv);
                }

                return 2;
            } else if (tref.startsWith("O")) {
                issuerData.clear();

                return 9;
            }

            // Match the test case reference and add the matching issuer script(s)
            // to issuerData, keyed by script tag plus index ("0" for the first,
            // "1" for the second).
            if (tref.startsWith("2CA.042.00")) {
                doScript(tref, emvco1, issuerData);
            } else if (tref.startsWith("2CA.043.00")) {
                doScript(tref, emvco1, issuerData);
            } else if (tref.startsWith("2CA.046.00")) {
                doScript(tref, emvco2, issuerData);
            } else if (tref.startsWith("2CA.047.00")) {
                doScript(tref, emvco2, issuerData);
            } else if (tref.startsWith("2CA.085.00")) {
                doScript(tref, emvco3, issuerData);
            } else if (tref.startsWith("2CA.086.00")) {
                doScript(tref, emvco3, issuerData);
            } else if (tref.startsWith("2CJ.186.00")) {
                doScript(tref, emvco4a, emvco4b, issuerData);
            } else if (tref.startsWith("2CJ.187.00")) {
                doScript(tref, emvco5, issuerData);
            } else if (tref.startsWith("2CJ.188.00")) {
                doScript(tref, emvco6, issuerData);
            } else if (tref.startsWith("2CJ.189.00")) {
                doScript(tref, emvco7, issuerData);
            } else if (tref.startsWith("2CJ.190.00")) {
                doScript(tref, emvco3, issuerData);
            } else if (tref.startsWith("2CJ.191.00")) {
                doScript(tref, emvco3, issuerData);
            } else if (tref.startsWith("2CJ.192.00")) {
                doScript(tref, emvco8, issuerData);
            } else if (tref.startsWith("2CJ.193.00")) {
                doScript(tref, emvco4a, emvco4b, issuerData);
            } else if (tref.startsWith("2CJ.194.00")) {
                doScript(tref, emvco9, issuerData);
            } else if (tref.startsWith("2CJ.195.00")) {
                doScript(tref, emvco10, issuerData);
            } else if (tref.startsWith("2CJ.196.00")) {
                doScript(tref, emvco5, issuerData);
            } else if (tref.startsWith("2CJ.197.00")) {
                doScript(tref, emvco11, issuerData);
            } else if (tref.startsWith("2CJ.198.00")) {
                doScript(tref, emvco11, issuerData);
            } else if (tref.startsWith("2CJ.199.00")) {
                doScript(tref, emvco12, issuerData);
            } else if (tref.startsWith("2CJ.200.00")) {
                doScript(tref, emvco13, issuerData);
            } else if (tref.startsWith("2CJ.201.00")) {
                doScript(tref, emvco7, issuerData);
            } else if (tref.startsWith("2CM.045.00")) {
                doScript(tref, emvco14, issuerData);
            } else if (tref.startsWith("2CM.046.00")) {
                doScript(tref, emvco15a, emvco15b, issuerData);
            } else if (tref.startsWith("2CM.047.00")) {
                doScript(tref, emvco3, issuerData);
            } else if (tref.startsWith("2CM.048.00")) {
                doScript(tref, emvco3, issuerData);
            } else if (tref.startsWith("2CM.049.00")) {
                doScript(tref, emvco13, issuerData);
            } else if (tref.startsWith("2CM.050.00")) {
                doScript(tref, emvco13, issuerData);
            } else if (tref.startsWith("2CM.051.00")) {
                doScript(tref, emvco13, issuerData);
            } else if (tref.startsWith("2CO.034.00A")) {
                doScript(tref, emvco16, issuerData);
            } else if (tref.startsWith("2CO.034.00.A")) {
                doScript(tref, emvco16, issuerData);
            } else if (tref.startsWith("2CO.034.00B")) {
                doScript(tref, emvco17, issuerData);
            } else if (tref.startsWith("2CO.034.00.B")) {
                doScript(tref, emvco17, issuerData);
            } else if (tref.startsWith("2CO.035.00")) {
                doScript(tref, emvco18, issuerData);
            } else if (tref.startsWith("2CO.036.00")) {
                doScript(tref, emvco19a, emvco19b, issuerData);
            }
        }

        return 1;
    }

    private void doScript(String tref, byte[] script1, Hashtable issuerData) {
        try {
            tlv = new STSBerTlv(script1);
            issuerData.put(tlv.getTag() + "0", tlv);
        } catch (STSBerTlvException e) {
            System.out.println("OLA Simulator doScript.1(" + tref + "): " +
                               e.toString());
        }
    }

    private void doScript(String tref, byte[] script1, byte[] script2,
                          Hashtable issuerData) {
        try {
            tlv = new STSBerTlv(script1);
            issuerData.put(tlv.getTag() + "0", tlv);
            tlv = new STSBerTlv(script2);
            issuerData.put(tlv.getTag() + "1", tlv);
        } catch (STSBerTlvException e) {
            System.out.println("OLA Simulator doScript.2(" + tref + "): " +
                               e.toString());
        }
    }
 
    
    private void logStart(String source, Hashtable iccData,
                          Hashtable terminalData) {
        StringBuffer sb = new StringBuffer("Received " + source + " request (");
        
        if ( iccData != null ) {
            tlv = (STSBerTlv)iccData.get("9F36");
            if ( tlv != null ) {
                sb.append(" ATC=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)iccData.get("9F26");
            if ( tlv != null ) {
                sb.append(" AC=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)iccData.get("9F27");
            if ( tlv != null ) {
                sb.append(" CID=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
        } else {
            sb.append(" <no ICC data>");
        }
        
        if ( terminalData != null ) {
            tlv = (STSBerTlv)terminalData.get("9F02");
            if ( tlv != null ) {
                sb.append(" AmtAuth=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)terminalData.get("9F03");
            if ( tlv != null ) {
                sb.append(" AmtOthr=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)terminalData.get("9C");
            if ( tlv != null ) {
                sb.append(" TType=" + STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            sb.append(")");
        } else {
            sb.append(" <no Terminal data>");
        }

        sb.append(" )");

        terminal.logging.log(this, 0, 3, sb.toString());
    }


    private void logEnd(int response, Hashtable issuerData) {
        String sResponse = "";

        switch (response) {

            case 1:
                sResponse = "APPROVED";
                break;

            case 4:
                sResponse = "DECLINE (Capture Card)";
                break;

            case 5:
                sResponse = "DECLINED";
                break;

            case 2:
                sResponse = "REFERRAL";
                break;

            case 9:
                sResponse = "UNABLE TO GO ONLINE";
                break;

            default:
                sResponse = "(" + response + ")";
                break;

        }

        StringBuffer sb = new StringBuffer("Sent " + sResponse + " response (");
        
        if ( issuerData != null ) {
            tlv = (STSBerTlv)issuerData.get("8A");
            if ( tlv != null ) {
                sb.append(" Auth Resp Code=" + new String (tlv.getValue()) );
            } else {
                sb.append("<no Auth Resp Code>");
            }
            
            tlv = (STSBerTlv)issuerData.get("89");
            if ( tlv != null ) {
                sb.append(" Auth Code=" + new String (tlv.getValue()) );
            } else {
                sb.append(" <no Auth Code>");
            }
            
            tlv = (STSBerTlv)issuerData.get("91");
            if ( tlv != null ) {
                sb.append(" Issuer Auth Data=" +
                    STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            } else {
                sb.append(" <no IAD>");
            }
                    
            byte scriptCount = 0;
            
            tlv = (STSBerTlv)issuerData.get("710");
            if ( tlv != null ) {
                scriptCount |= 0x10;
            }
            
            tlv = (STSBerTlv)issuerData.get("711");
            if ( tlv != null ) {
                scriptCount |= 0x20;
            }
            
            tlv = (STSBerTlv)issuerData.get("720");
            if ( tlv != null ) {
                scriptCount |= 0x01;
            }
            
            tlv = (STSBerTlv)issuerData.get("721");
            if ( tlv != null ) {
                scriptCount |= 0x02;
            }
            
            switch ( scriptCount ) {
                case 0x00:
                    sb.append(" <no Scripts>");
                    break;
                    
                case 0x01:
                    sb.append(" 1 Script after final GenAC");
                    break;
                                    
                case 0x02:
                case 0x03:
                    sb.append(" 2 Scripts after final GenAC");
                    break;
                
                case 0x10:
                    sb.append(" 1 Script before final GenAC");
                    break;
                                    
                case 0x20:
                case 0x30:
                    sb.append(" 2 Scripts before final GenAC");
                    break;
                    
                default:
                    sb.append(" Scripts sent");
                    break;
            }
        } else {
            sb.append(" <no Issuer data>");
        }

        sb.append(" )");

        terminal.logging.log(this, 0, 3, sb.toString());
    }


} /* end class OlaSimulator4 */
