package sts.businesslogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;
import sts.logging.STSLoggingException;
import sts.logging.STSTransactionLogging;

/**
 * This simulator responds to test scenarios using test case identifiers included
 * in the Terminal Data (DF08). An id starting with "D" declines, "R" refers,
 * "O" is unable to go online and "N" approves without Issuer Authentication
 * Data. Known test case ids (eg. "2CJ.186.00", "2CA.025.00.A") select the
 * issuer scripts or authentication data returned for that test.
 */
public class OlaSimulator1 implements STSBusinessLogic, STSBusinessLogicWithAdvices, STSConstants, STSEMVConstants {

    private final String version = "EMVCo Test Case Simulator 1.40 27/06/2008";
    /**
     * True only between a successful open and close; isOnExceptionFile checks it.
     */
    private boolean state = false;
    private STSTerminal terminal = null;
    public String getVersion() {
        return version;
    }

    public boolean getState() {
        return state;
    }

    /**
     * This number generator is used to create pseudo-random Authorisation Codes.
     */
    Random randno = new Random();

    /**
     * transient buffer for creating TLV objects
     */
    private STSBerTlv tlv;

    /**
     * the set of PANs on the exception file. A PAN is looked up without its
     * 'F' padding. If the value associated with the PAN starts with 'N' or '0'
     * the card is not treated as being on the exception file.
     */
    private Properties hotCards = null;
    private static final String sHotCardDirectory = "properties";
    private static final String sHotCardFile = "hotcard.properties";

    /**
     * Created by open and released by close; getLastAmountAuthorised and postTransaction use it
     * without a null check.
     */
    private STSTransactionLogging tLog;

    /**
     * Scripts stored for the current request, before and after the final GenAC; reset at the start
     * of every doSimulator call and read by logEnd.
     */
    int scriptsBefore, scriptsAfter;

    /** ASCII unit separator */
    private static final char US = '\u001f';

    public void setParent(STSTerminal terminal) {
        this.terminal = terminal;
    }

    /**
     * Loads properties/hotcard.properties relative to the working directory and opens the
     * transaction log. state is set to true only if both succeed. Every failure is rethrown as
     * STSBusinessLogicException carrying the cause's text.
     */
    public void open() throws STSBusinessLogicException{
        FileInputStream fis = null;
        File f = null;
        try{
            // A new Properties object is made on every open, so reopening rereads the file and
            // drops entries removed since the last load.
            hotCards = new Properties();
            f = new File(sHotCardDirectory, "hotcard.properties");
            fis = new FileInputStream(f);
            hotCards.load(fis);
            tLog = new STSTransactionLogging();
            // setParent must have been called first; otherwise the log receives a null terminal.
            tLog.setParent(terminal);
            tLog.open();
            state = true;
        }catch(FileNotFoundException fnfe){
            throw new STSBusinessLogicException(fnfe.toString());
        }catch(IOException ioe){
            throw new STSBusinessLogicException(ioe.toString());
        }catch(STSLoggingException le){
            throw new STSBusinessLogicException(le.toString());
        }finally{
            try{
                if( fis != null ) fis.close();
            }catch(IOException ioe){
                throw new STSBusinessLogicException("Could not close: "
                        +sHotCardFile+": "+ioe.toString());
            }
        }
    }
    
    /**
     * Drops the hot-card table and closes the log; after this, isOnExceptionFile throws until open
     * is called again.
     */
    public void close(){
        hotCards = null;
        if( tLog != null ) tLog.close();
        tLog = null;
        state = false;
    }
    
    /**
     * All five timeouts are fixed at 2000, and none of the timeout arguments passed to the methods
     * below are read.
     */
    public int getIoefTimeout(){
        return 2000;
    }

    public int getLaaTimeout(){
        return 2000;
    }

    public int getApplTimeout(){
        return 2000;
    }

    public int getRefTimeout(){
        return 2000;
    }

    public int getPtTimeout(){
        return 2000;
    }
    
    /**
     * Reports whether the card's PAN (ICC tag 5A) is listed in the hot-card properties. It throws
     * if open has not succeeded. It answers false when there is no ICC data, no 5A, no listing, or
     * an empty status value.
     */
    public boolean isOnExceptionFile(
            Hashtable iccData,
            Hashtable issuerData,
            Hashtable terminalData,
            int timeout
    ) throws STSBusinessLogicException{
        String hotCardStatus;
        String sPAN;
        // hotCards and tLog exist only after a successful open, so this guard must stay ahead of
        // any lookup.
        if( state == false ) throw new STSBusinessLogicException("Control not opened");
        try{
            if( iccData != null && iccData.containsKey("5A") ){
                byte[] bPAN = ((STSBerTlv)iccData.get("5A")).getValue();
                sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
                // The search for 'F' starts at index 10, so an 'F' in the first ten characters is
                // kept as part of the key. Only a later 'F' ends the key. Example:
                // "4761739001010010F" is cut to "4761739001010010".
                int endPAN = sPAN.indexOf('F', 10);
                if( endPAN > 0 ) sPAN = sPAN.substring(0,endPAN);
                // The lookup key is the cut PAN string as it stands, so keys in the properties
                // file must match it exactly.
                if( (hotCardStatus= hotCards.getProperty(sPAN)) != null ){
                    hotCardStatus = hotCardStatus.trim().toUpperCase();
                    // Any status whose first character, after trim and upper-casing, is not 'N' or
                    // '0' lists the card. For example "yes", "1" and "HOT" all list it, while "no"
                    // and "0" do not.
                    if( hotCardStatus.charAt(0) != 'N' && hotCardStatus.charAt(0) != '0') return true;
                }
            }
        }catch( StringIndexOutOfBoundsException e){/*nothing to do*/}
        return false;
    }

    /*
     * Returns the last amount authorised for the card, as recorded by the
     * transaction log.
     */
    public long getLastAmountAuthorised(
    		byte[] pan, 
    		byte[] seqno,
    		int timeout){
        return tLog.getLastAmountAuthorised(pan, seqno);
    }

    /**
     * This simulator generates its responses based on the Test ID.
     * The issuerData is used to hold the following TLV field(s):
     *     Tag | As   | Use
     *   -----------------------------------------------
     *     8A  | Text | Response code
     *     89  | Text | Authorisation Code
     *     91  | HexS | Issuer Authentication Data
     */
    public int getApproval(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout) 
        throws STSBusinessLogicException{
        logStart("AUTHORISATION", iccData, terminalData);
        int response = doSimulator(iccData, issuerData, terminalData);
        logEnd(response, issuerData);
        return response;
    }

    /**
     * A reversal runs the same test-id logic as an authorisation, then strips the Issuer
     * Authentication Data and the FF010 to FF015 entries. The response code and authorisation code
     * are kept.
     */
    public int doReversal(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout) 
        throws STSBusinessLogicException{
        logStart("REVERSAL", iccData, terminalData);
        int response = doSimulator(iccData, issuerData, terminalData);
        // Removed after doSimulator rather than before, because doSimulator itself writes 91.
        issuerData.remove("91");
        issuerData.remove("FF010");
        issuerData.remove("FF011");
        issuerData.remove("FF012");
        issuerData.remove("FF013");
        issuerData.remove("FF014");
        issuerData.remove("FF015");
        logEnd(response, issuerData);
        return response;
    }

    public int doReferral(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout) 
        throws STSBusinessLogicException{
        logStart("REFERRAL", iccData, terminalData);
        int response = doSimulator(iccData, issuerData, terminalData);
        logEnd(response, issuerData);
        return response;
    }

    public void postTransaction(Hashtable iccData, Hashtable issuerData, Hashtable terminalData, int timeout)
            throws STSBusinessLogicException{
        // Logs the completed transaction through tLog; the final argument is passed as false.
        tLog.log(iccData, issuerData, terminalData, false);
    }

    /**
     * Used by UUT to obtain a "Dummy" Authorisation Code.
     */
    public byte[] getDummyAuthCode(Hashtable terminalData){
        byte[] authc = new byte[6];
        randno.nextBytes(authc);
        for( int ix=0; ix<authc.length; ix++ ){
            authc[ix] &= 0x0f;
            if( authc[ix] > 9 ) authc[ix] = 0; 
            authc[ix] |= 0x30;
        }
        return authc;
    }

    /**
     * Returns 50 when the simulator is unable to go online (or fails),
     * otherwise 1.
     */
    public int sendAdvice(Hashtable iccData, Hashtable issuerData, Hashtable terminalData){
        // Only the start of an advice is logged; no end line is written.
        logStart("ADVICE", iccData, terminalData);
        try{
            int response = doSimulator(iccData, issuerData, terminalData);
            // Only "unable to go online" (9) and 50 map to 50; approvals, referrals and declines
            // are all answered with 1.
            switch( response ){
                case 9:
                case 50:{
                    return 50;
                }
                default:{
                    return 1;
                }
            }
        }catch( STSBusinessLogicException ex ){
            return 50;
        }
    }
    
    private final byte[] arca       = new byte[]{0x30, 0x30};
    private final byte[] arcr1      = new byte[]{0x30, 0x31};
    private final byte[] arcr2      = new byte[]{0x30, 0x32};
    private final byte[] arcd       = new byte[]{0x35, 0x31};
    /**
     * Not final because doSimulator overwrites it with fresh digits on each request; the initial
     * value is replaced before it is ever sent.
     */
    private       byte[] authc      = new byte[]{0x31, 0x32, 0x33, 0x34, 0x35, 0x36};
    /**
     * Variants of the Issuer Authentication Data: the iauthda, iauthdr and iauthdd forms append
     * the two response-code bytes of arca, arcr1 and arcd to the eight bytes of iauthd.
     */
    private final byte[] iauthd     = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88};
    private final byte[] iauthda    = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, 0x30, 0x30};
    private final byte[] iauthdr    = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, 0x30, 0x31};
    private final byte[] iauthdd    = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, 0x35, 0x31};
    private final byte[] iauthdx    = new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte)0x88, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37};
    private final byte[] iauthdi    = new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, (byte)0x08};
    
    /*These are for reusable sequences of script content*/
    final static byte[] eval3           = new byte[]{    114,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval4a          = new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval4b          = new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   2,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval4c          = new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval4d          = new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   2,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99, 16, 17, 18, 19, 20, 21, 22
    									 							  };
    final static byte[] eval4e          = new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   3,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval4f          = new byte[]{    114,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   2,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99, 16, 17, 18, 19, 20, 21, 22
    									 							  };
    final static byte[] eval4g          = new byte[]{    114,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   3,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval4h          = new byte[]{    114,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   2,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval4i          = new byte[]{    114,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   2,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval4j			= new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval5           = new byte[]{    113,
                                                         41,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval6           = new byte[]{    113,
                                                         39,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         14,
                                                         12,
                                                      (byte)0xdc,  4, (byte)0xac,  9,  3,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         14,
                                                         12,
                                                      (byte)0xdc,  4, (byte)0xac,  9,  8,
                                                     (byte)0x99, 0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval7           = new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval8           = new byte[]{    113,
                                                         17,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval9           = new byte[]{    113,
                                                         22,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval10          = new byte[]{    114,
                                                         15,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval11          = new byte[]{    113,
                                                         75,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval12          = new byte[]{    114,
                                                         75,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0x99,  0, (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff
    									 							  };
    final static byte[] eval13          = new byte[]{    113,
                                                        126,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval14          = new byte[]{    114,
                                                        126,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };

    /*These are for 2CO.034.00*/
    final static byte[] eval1x			= new byte[]{    113,
                                                         37,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    final static byte[] eval2x			= new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x90,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    
    /*These are for 2CO.035.00*/
    final static byte[] eval3x			= new byte[]{    113,
                                                         41,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x87,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88,
                                                      (byte)0x87,
                                                         15,
                                                      (byte)0x8c,
                                                         24,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         17,  34,  51,  68,  85, 102, 119, (byte)0x88
    									 							  };
    
    /*These are for 2CO.036.00*/
    final static byte[] eval4x			= new byte[]{    113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x90,
                                                         15,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0xaa, (byte)0x90, (byte)0xe6, (byte)0xed,  0xf, (byte)0xed, (byte)0xce, 0x41
    									 							  };
    final static byte[] eval5x			= new byte[]{    113,
                                                         17,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x8c,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                         113, (byte)0x90, (byte)0xe6, (byte)0xed,  0xf, (byte)0xed, (byte)0xce, 0x41
    									 							  };
    final static byte[] eval6x			= new byte[]{    113,
                                                         26,
                                                         113,
                                                         24,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0xaa, (byte)0x90, (byte)0xe6, (byte)0xed,  0xf, (byte)0xed, (byte)0xce, 0x41
    									 							  };
    final static byte[] eval7x			= new byte[]{                        
                                                      (byte)0x86,
                                                         15,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0xaa, (byte)0x90, (byte)0xe6, (byte)0xed,  0xf, (byte)0xed, (byte)0xce, 0x41
    									 							  };
    final static byte[] eval8x			= new byte[]{    113,
                                                         23,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                          0,   0,   0,   1,
                                                         15,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,  10,
                                                      (byte)0x8e,
                                                          8,
                                                     (byte)0xaa, (byte)0x90, (byte)0xe6, (byte)0xed,  0xf, (byte)0xed, (byte)0xce, 0x41
    									 							  };
    
    final static byte[] emvco1			= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         30,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco2			= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco3			= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco4a			= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco4b			= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         68,  51,  34,  17,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         30,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco5			= new byte[]{    114,
                                                         29,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         30,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco6			= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x8c,
                                                      (byte)0xd2,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco7			= new byte[]{    113,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco8			= new byte[]{    114,
                                                         11,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco9			= new byte[]{    113,
                                                         17,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                          9,
                                                      (byte)0x84,
                                                         24,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    final static byte[] emvco10			= new byte[]{    114,
                                                         17,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                          9,
                                                      (byte)0x84,
                                                         24,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    final static byte[] emvco11			= new byte[]{    114,
                                                         40,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         30,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };

    final static byte[] emvco12			= new byte[]{    113,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         24,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    final static byte[] emvco13			= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         24,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco14			= new byte[]{    114,
                                                        126,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         12,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   7,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco15a		= new byte[]{    113,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         36,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    final static byte[] emvco15b		= new byte[]{    113,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         68,  51,  34,  17,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    final static byte[] emvco16			= new byte[]{    114,
                                                      (byte)0x89,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         13,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   8,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,  34,
                                                      (byte)0x86,
                                                         12,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   7,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd, (byte)0xee, (byte)0xff,
                                                         17,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                      		  0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    final static byte[] emvco17			= new byte[]{    114,
                                                         29,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         97,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         22,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd
    									 							  };
    
    final static byte[] emvco18			= new byte[]{    114,
                                                         12,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          3,
                                                      (byte)0x84,
                                                         12,
                                                          0
    									 							  };
    final static byte[] emvco19a		= new byte[]{    114,
                                                         12,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         17,  34,  51,  68,
                                                      (byte)0x86,
                                                          3,
                                                      (byte)0x84,
                                                         12,
                                                          0
    									 							  };
    final static byte[] emvco19b		= new byte[]{    114,
                                                         18,
                                                      (byte)0x9f,
                                                         24,
                                                          4,
                                                         68,  51,  34,  17,
                                                      (byte)0x86,
                                                          9,
                                                      (byte)0x84,
                                                         24,
                                                          0,   0,   4,
                                                      (byte)0xaa, (byte)0xbb, (byte)0xcc, (byte)0xdd,
    									 							  };
    final static byte[] hsbc			= new byte[]{    114,
                                                         19,
                                                      (byte)0x9f,
                                                       0x18,
                                                          0,
                                                      (byte)0x86,
                                                         14,
                                                          4,
                                                      (byte)0xda,
                                                       (byte)0x9f,
                                                         88,
                                                          9,
                                                          5,
                                                      (byte)0xe0,
                                                      (byte)0xe1,
                                                      (byte)0xe6,
                                                      (byte)0x88,
                                                      (byte)0xfd,
                                                         83,
                                                         101,
                                                         57
    									 							  };

    /**
     * Builds the issuer response for one request and returns the response code read by logEnd and
     * sendAdvice: 1 approved, 2 referral, 5 declined, 9 unable to go online. Each call first
     * writes an approval (8A, a fresh 89 and 91) into issuerData. The DF08 test id then removes,
     * replaces or adds to those entries. With no DF08, or an id that matches no branch, the plain
     * approval is returned.
     */
    private int doSimulator(Hashtable iccData, Hashtable issuerData, Hashtable terminalData) 
            throws STSBusinessLogicException{
        // The helper wraps all three tables, so scripts stored through it end up in the same
        // issuerData that the caller receives.
        STSEMVAPACSDataAccess1 emvHelper = new STSEMVAPACSDataAccess1(iccData, issuerData, terminalData);
        // Counters are reset on every request; logEnd reads them after this method returns, so the
        // two must stay paired within one call.
        scriptsBefore = scriptsAfter = 0;
        try{
            tlv = new STSBerTlv("8A", arca.length, arca);
            if( tlv != null ) issuerData.put("8A", tlv);
            // The authorisation code is regenerated in the shared authc field on every request, so
            // each approval carries a new six-digit code.
            randno.nextBytes(authc);
            // Turns each random byte into an ASCII digit: keep the low four bits, map 10 to 15 to
            // 0, then add 0x30. Example: 0xA7 gives 0x07, then 0x37 ('7'); 0x3C gives 0x0C, which
            // is over 9, so 0x00, then 0x30 ('0').
            for( int ix=0; ix<authc.length; ix++ ){
                authc[ix] &= 0x0f;
                if( authc[ix] > 9 ) authc[ix] = 0; 
                authc[ix] |= 0x30;
            }
            tlv = new STSBerTlv("89", authc.length, authc);
            if( tlv != null ){
                // The authorisation code is stored with format 2, unlike 8A and 91, which keep the
                // default format.
                tlv.setFormat(2);
                issuerData.put("89", tlv);
            }
            // Approvals carry the ten-byte Issuer Authentication Data whose last two bytes equal
            // the approval response code in arca. The test ids below swap this for other variants.
            tlv = new STSBerTlv("91", iauthda.length, iauthda);
            if( tlv != null ) issuerData.put("91", tlv);
        }catch(STSBerTlvException e){
            System.out.println("OLA Simulator APPROVED: "+e.toString());
        }
        // The test id is read from the terminal's DF08. It is trimmed and upper-cased, so matching
        // ignores case and surrounding spaces. Every branch tests with startsWith, so any suffix
        // after a listed id selects the same case.
        tlv = (STSBerTlv)terminalData.get("DF08");
        if( tlv != null ){
            String tref = new String(tlv.getValue());
            tref = tref.trim().toUpperCase();
            // The single-letter prefixes are checked before the test ids. This is safe only
            // because every listed id starts with "2"; a new id starting with D, R, O or N would
            // be caught here instead.
            if( tref.startsWith("D")){
                // A decline removes the approval's authorisation code and Issuer Authentication
                // Data and sends only the decline response code.
                issuerData.remove("8A");
                issuerData.remove("89");
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("8A", arcd.length, arcd);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator DECLINED: "+e.toString());
                }
                if( tlv != null ) issuerData.put("8A", tlv);
                // Returns before any test-id handling, so a declined response never carries
                // scripts.
                return 5;

            }else if( tref.startsWith("R")){
                // A referral removes the approval tags the same way and replaces the response code
                // with arcr1.
                issuerData.remove("8A");
                issuerData.remove("89");
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("8A", arcr1.length, arcr1);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator REFERRED: "+e.toString());
                }
                if( tlv != null ) issuerData.put("8A", tlv);
                return 2;
            
            }else if( tref.startsWith("O")){
                // Unable to go online: every issuer tag is removed, including 8A, so the response
                // carries no data at all.
                issuerData.clear();
                return 9;
            
            }else if( tref.startsWith("N")){
                // Approval without Issuer Authentication Data; 8A and 89 are kept.
                issuerData.remove("91");
            
            }else if( tref.startsWith("2CJ.186.00")){
            	// Test ids from here to the 2CO cases keep the default approval and add issuer
            	// scripts. Which list each script joins depends on its first byte, not on the
            	// order of the arguments.
            	doScript(tref, eval4a, eval4b, emvHelper);
            
            }else if( tref.startsWith("2CJ.187.00")){
            	// 2CJ.187.00 and 2CJ.196.00 send the same script.
            	doScript(tref, eval5, emvHelper);
            
            }else if( tref.startsWith("2CJ.188.00")){
            	doScript(tref, eval6, emvHelper);
            
            }else if( tref.startsWith("2CJ.189.00")){
            	doScript(tref, eval7, emvHelper);
            
            }else if( tref.startsWith("2CJ.190.00")){
            	doScript(tref, eval3, emvHelper);
            
            }else if( tref.startsWith("2CJ.192.00")){
            	doScript(tref, eval8, emvHelper);
            
            }else if( tref.startsWith("2CJ.193.00")){
            	doScript(tref, eval4a, eval4c, emvHelper);
            
            }else if( tref.startsWith("2CJ.194.00")){
            	doScript(tref, eval9, emvHelper);
            
            }else if( tref.startsWith("2CJ.195.00")){
            	doScript(tref, eval10, emvHelper);
            
            }else if( tref.startsWith("2CJ.196.00")){
            	doScript(tref, eval5, emvHelper);
            
            }else if( tref.startsWith("2CJ.197.00")){
            	// 2CJ.197.00 and 2CJ.199.00 send the same script.
            	doScript(tref, eval11, emvHelper);
            
            }else if( tref.startsWith("2CJ.199.00")){
            	doScript(tref, eval11, emvHelper);
            
            }else if( tref.startsWith("2CJ.200.00")){
            	doScript(tref, eval12, emvHelper);
            
            }else if( tref.startsWith("2CJ.201.00")){
            	doScript(tref, emvco7, emvHelper);
            
            }else if( tref.startsWith("2CM.045.00.A")){
            	// Ids ending in .A and .B differ only in the suffix, so each must be matched in
            	// full; a shorter prefix such as "2CM.045.00" would swallow both.
            	doScript(tref, eval13, emvHelper);
            
            }else if( tref.startsWith("2CM.045.00.B")){
            	doScript(tref, eval14, emvHelper);
            
            }else if( tref.startsWith("2CM.048.00.A")){
            	doScript(tref, eval4a, eval4d, eval4e, emvHelper);
            
            }else if( tref.startsWith("2CM.048.00.B")){
            	doScript(tref, eval3, eval4f, eval4g, emvHelper);
            
            }else if( tref.startsWith("2CM.048.00.C")){
            	// Cases C, D and E of 2CM.048.00 send the same pair of scripts.
            	doScript(tref, eval4j, eval4h, emvHelper);
            
            }else if( tref.startsWith("2CM.048.00.D")){
            	doScript(tref, eval4j, eval4h, emvHelper);
            
            }else if( tref.startsWith("2CM.048.00.E")){
            	doScript(tref, eval4j, eval4h, emvHelper);
            
            }else if( tref.startsWith("2CO.034.00.A")){
            	// Both 2CO.034.00 cases pair a test-specific first script with eval4b.
            	doScript(tref, eval1x, eval4b, emvHelper);
            
            }else if( tref.startsWith("2CO.034.00.B")){
            	doScript(tref, eval2x, eval4b, emvHelper);
            
            }else if( tref.startsWith("2CO.035.00")){
            	doScript(tref, eval3x, emvHelper);
            
            }else if( tref.startsWith("2CO.036.00.A")){
            	// All four 2CO.036.00 cases send eval5x as their second script, after a
            	// case-specific first script.
            	doScript(tref, eval4x, eval5x, emvHelper);
            
            }else if( tref.startsWith("2CO.036.00.B")){
            	doScript(tref, eval6x, eval5x, emvHelper);
            
            }else if( tref.startsWith("2CO.036.00.C")){
            	doScript(tref, eval7x, eval5x, emvHelper);
            
            }else if( tref.startsWith("2CO.036.00.D")){
            	doScript(tref, eval8x, eval5x, emvHelper);
            
            }else if( tref.startsWith("2CA.025.00.A")){
                // Replaces the default Issuer Authentication Data with the eight-byte form, which
                // has no response-code bytes.
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthd.length, iauthd);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.00.A APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CA.025.00.B")){
                // Sends the Issuer Authentication Data whose last two bytes equal the decline code
                // in arcd, while the response itself stays approved.
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdd.length, iauthdd);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.00.B APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CA.025.00.C")){
                // Sends a sixteen-byte Issuer Authentication Data, longer than the default ten
                // bytes.
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdx.length, iauthdx);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.00.C APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CA.025.01")){
                // Declines, but keeps the Issuer Authentication Data that ends in the approval
                // code bytes.
                issuerData.remove("8A");
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("8A", arcd.length, arcd);
                    if( tlv != null ) issuerData.put("8A", tlv);
                    tlv = new STSBerTlv("91", iauthda.length, iauthda);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.01 DECLINED: "+e.toString());
                }
                // The decline is returned as 5, so callers and logEnd treat this case like a "D"
                // id, although the tags differ.
                return 5;
            
            }else if( tref.startsWith("2CA.025.02")){
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdd.length, iauthdd);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.02 APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CA.025.03.A")){
                // The three 2CA.025.03 cases refer with Issuer Authentication Data ending in the
                // approval code bytes; cases A and C are identical, and case B uses arcr2 as the
                // response code.
                issuerData.remove("8A");
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("8A", arcr1.length, arcr1);
                    if( tlv != null ) issuerData.put("8A", tlv);
                    tlv = new STSBerTlv("91", iauthda.length, iauthda);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.03.A REFERRED: "+e.toString());
                }
                return 2;
            
            }else if( tref.startsWith("2CA.025.03.B")){
                issuerData.remove("8A");
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("8A", arcr2.length, arcr2);
                    if( tlv != null ) issuerData.put("8A", tlv);
                    tlv = new STSBerTlv("91", iauthda.length, iauthda);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.03.B REFERRED: "+e.toString());
                }
                return 2;
            
            }else if( tref.startsWith("2CA.025.03.C")){
                issuerData.remove("8A");
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("8A", arcr1.length, arcr1);
                    if( tlv != null ) issuerData.put("8A", tlv);
                    tlv = new STSBerTlv("91", iauthda.length, iauthda);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CA.025.03.C REFERRED: "+e.toString());
                }
                return 2;
            
            }else if( tref.startsWith("2CI.021.00")){
                // The 2CI cases approve with the iauthdi variant of the Issuer Authentication Data
                // in place of the default.
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdi.length, iauthdi);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CI.021.00 APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CI.030.00")){
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdi.length, iauthdi);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CI.030.00 APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CI.031.00")){
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdi.length, iauthdi);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CI.031.00 APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CJ.182.00")){
                // 2CJ.182.00 and 2CJ.182.01 approve while sending the Issuer Authentication Data
                // that ends in the decline code bytes.
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdd.length, iauthdd);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CI.031.00 APPROVED: "+e.toString());
                }
            
            }else if( tref.startsWith("2CJ.182.01")){
                issuerData.remove("91");
                try{
                    tlv = new STSBerTlv("91", iauthdd.length, iauthdd);
                    if( tlv != null ) issuerData.put("91", tlv);
                }catch(STSBerTlvException e){
                    System.out.println("OLA Simulator 2CI.031.00 APPROVED: "+e.toString());
                }
            }
        }
        // Reached by the default approval, "N" and every script or 91 case that does not return
        // earlier.
        return 1;
    }
    
    /**
     * Files one issuer script by its first byte: 114 goes to the list sent after the final GenAC,
     * any other value goes to the list sent before it. The matching counter is raised so that
     * logEnd can report how many scripts were sent and when. If storing fails, the failure is
     * printed and the transaction still goes ahead; the counter is not raised for the failed
     * script.
     */
    private void doScript(String tref, byte[] script1, STSEMVAPACSDataAccess1 emvHelper){
        try{
        	// Only the first byte is read here; the rest of the array is passed on unchanged. A
        	// new script table must start with 114 to be sent after the final GenAC, and with 113
        	// (or any other value) to be sent before it.
        	if( script1[0] == 114 ){
                emvHelper.setIssuerScriptPost(script1);
                scriptsAfter++;
            }else{
                emvHelper.setIssuerScriptPre(script1);
                scriptsBefore++;
            }
        }catch(STSBusinessLogicException e){
            System.out.println("Problem storing Issuer Script: "+e.toString());
        }
    }

    /**
     * Two-script form; scripts are filed in argument order, so the first argument is stored before
     * the second in whichever list it lands. If the first store throws, the second script is not
     * stored.
     */
    private void doScript(String tref, byte[] script1, byte[] script2, STSEMVAPACSDataAccess1 emvHelper){
        try{
        	if( script1[0] == 114 ){
                emvHelper.setIssuerScriptPost(script1);
                scriptsAfter++;
            }else{
                emvHelper.setIssuerScriptPre(script1);
                scriptsBefore++;
            }
        	if( script2[0] == 114 ){
                emvHelper.setIssuerScriptPost(script2);
                scriptsAfter++;
            }else{
                emvHelper.setIssuerScriptPre(script2);
                scriptsBefore++;
            }
        }catch(STSBusinessLogicException e){
            System.out.println("Problem storing Issuer Script: "+e.toString());
        }
    }
    
    /**
     * Three-script form, with the same rules as the two-script form. An exception on any store
     * skips the scripts after it, and the counters reflect only the scripts stored up to that
     * point.
     */
    private void doScript(String tref, byte[] script1, byte[] script2, byte[] script3, STSEMVAPACSDataAccess1 emvHelper){
        try{
        	if( script1[0] == 114 ){
                emvHelper.setIssuerScriptPost(script1);
                scriptsAfter++;
            }else{
                emvHelper.setIssuerScriptPre(script1);
                scriptsBefore++;
            }
        	if( script2[0] == 114 ){
                emvHelper.setIssuerScriptPost(script2);
                scriptsAfter++;
            }else{
                emvHelper.setIssuerScriptPre(script2);
                scriptsBefore++;
            }
        	if( script3[0] == 114 ){
                emvHelper.setIssuerScriptPost(script3);
                scriptsAfter++;
            }else{
                emvHelper.setIssuerScriptPre(script3);
                scriptsBefore++;
            }
        }catch(STSBusinessLogicException e){
            System.out.println("Problem storing Issuer Script: "+e.toString());
        }
    }
    
    /**
     * Writes one log line with ATC, AC and CID from the ICC data and amounts and transaction type
     * from the terminal data. Tags that are absent are skipped. It uses terminal.logging, so
     * setParent must have been called first.
     */
    private void logStart(String source, Hashtable iccData, Hashtable terminalData){
        StringBuffer sb = new StringBuffer("Received "+source+" request (");
        if( iccData != null ){
            // Reuses the shared tlv field, so after this method runs it no longer holds anything
            // from an earlier step.
            tlv = (STSBerTlv)iccData.get("9F36");
            if( tlv != null ){
                sb.append(" ATC="+STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)iccData.get("9F26");
            if( tlv != null ){
                sb.append(" AC="+STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)iccData.get("9F27");
            if( tlv != null ){
                sb.append(" CID="+STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
        }else{
            sb.append(" <no ICC data>");
        }
        if( terminalData != null ){
            tlv = (STSBerTlv)terminalData.get("9F02");
            if( tlv != null ){
                sb.append(" AmtAuth="+STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)terminalData.get("9F03");
            if( tlv != null ){
                sb.append(" AmtOthr="+STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            tlv = (STSBerTlv)terminalData.get("9C");
            if( tlv != null ){
                sb.append(" TType="+STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            }
            sb.append(")");
        }else{
            sb.append(" <no Terminal data>");
        }
        sb.append(" )");
        terminal.logging.log(this, 0, 3, sb.toString());
    }
    
    /**
     * Writes the outcome with 8A, 89, 91 and the script counts. Codes other than 1, 2, 4, 5 and 9
     * appear as the bare number in brackets, for example "(50)".
     */
    private void logEnd(int response, Hashtable issuerData){
        String sResponse = "";
        switch( response ){
            case 1:{
                sResponse = "APPROVED";
                break;
            }
            case 2:{
                sResponse = "REFERRAL";
                break;
            }
            case 5:{
                sResponse = "DECLINED";
                break;
            }
            case 4:{
                sResponse = "DECLINE (Capture Card)";
                break;
            }
            case 9:{
                sResponse = "UNABLE TO GO ONLINE";
                break;
            }
            default:{
                sResponse = "("+response+")";
            }
        }
        StringBuffer sb = new StringBuffer("Sent "+sResponse+" response (");
        if( issuerData != null ){
            tlv = (STSBerTlv)issuerData.get("8A");
            if( tlv != null ) sb.append(" Auth Resp Code="+new String(tlv.getValue()));
            else sb.append("<no Auth Resp Code>");
            tlv = (STSBerTlv)issuerData.get("89");
            if( tlv != null ) sb.append(" Auth Code="+new String(tlv.getValue()));
            else sb.append(" <no Auth Code>");
            tlv = (STSBerTlv)issuerData.get("91");
            if( tlv != null ) sb.append(" Issuer Auth Data="+STSPacking.fromPackedByte(tlv.getValue(), 0, tlv.getLength()));
            else sb.append(" <no IAD>");
            // The counts come from the doSimulator call just made, so this is correct only when
            // logEnd follows that call with no other request in between.
            if( scriptsBefore+scriptsAfter == 0 ) sb.append(" <no Scripts>");
            if( scriptsBefore != 0 ) sb.append(" "+scriptsBefore+" Script"+(scriptsBefore!=1?"s":"")+" before final GenAC");
            if( scriptsAfter != 0 )  sb.append(" "+scriptsAfter+" Script"+(scriptsAfter!=1?"s":"")+" after final GenAC");
        }else{
            sb.append(" <no Issuer data>");
        }
        sb.append(" )");
        terminal.logging.log(this, 0, 3, sb.toString());
    }

}
