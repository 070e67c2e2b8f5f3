package sts.applicationlogic;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSDol;
import sts.common.STSDolException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * the class provides methods for programming an EMV-based Application Logic of
 * an EMV Payment System Terminal. Each method may throw exceptions of type
 * <em>STSApplicationLogicException</em> that are not recoverable for the
 * current transaction.
 */

public class STSEMVApplicationLogic extends STSApplicationLogic
implements STSEMVConstants {
    
    
    /*
     * private instance variables
     */

    private STSEMVTransaction tr;
    
    private boolean doCombinedDda = false;
    
    private byte[] cdol1Data = null;
    
    private byte[] cdol2Data = null;
    
    private byte[] cdaData = null;
    
    private STSEMVTerminal et;
    
    private STSSmartCardReader scr;
    
    private STSLogging log;
    
    private STSBerTlv tlv;
    
    private String terminalDataset;
    
    private int tno;
    
    private byte[] tvr;
    
    private byte[] tsi;
    
    private Vector isr;
    
    private Random unpredictableNumber;
    
    private boolean STSTIMING = false;
    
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
        log.log (this, tno, 2, "CAA: CDOL1 format",
                cdol1Format);
        
        // handle Combined DDA/AC Data Authentication
        if (doCombinedDda
                && !STSDol.isTaginDOL(
                		"9F37", cdol1Format)) {
            log.log (this, tno, 0, 
            		"CAA: Combined DDA/AC Data Authentication failed: "
                    + "CDOL1 does not contain unpredictable number");
            // Clearing doCombinedDda after setting the failure bit keeps the CDA command variants
            // out of the switch and skips the CDA check on the response.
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
        // Bit 0x04 of TVR byte 1 may have been set just above or earlier in the transaction; once
        // it is set, an AAC is requested whatever type was asked for.
        if ((tvr[0] & 0x04) != 0) {
            log.log(this, tno, 0, 
            		"CAA: Combined DDA/AC Data Authentication failed: "
                    + "requesting AAC");
            System.arraycopy(GET_AAC, 0, command, 0, 4);
        } else {
            switch (type) {
            case 10:
            	if (doCombinedDda) {
            		System.arraycopy(GET_ARQC_CDA, 0, command, 0, 4);
            	} else {
            		System.arraycopy(GET_ARQC, 0, command, 0, 4);
            	}
                break;
            case 11:
            	if (doCombinedDda) {
            		System.arraycopy(GET_TC_CDA, 0, command, 0, 4);
            	} else {
            		System.arraycopy(GET_TC, 0, command, 0, 4);
            	}
                break;
            case 12:
                System.arraycopy(GET_AAC, 0, command, 0, 4);
                break;
            default:
                throw new STSApplicationLogicException
                    ("unexpected AC type requested", false);
            }
        }
        // The length byte goes at the offset equal to GET_TC's length, while the header copy above
        // takes 4 bytes and the data starts at 5; this only lines up while GET_TC is 4 bytes long.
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
                    // A format 1 response must hold at least 1 byte Cryptogram Information Data, 2
                    // bytes transaction counter and 8 bytes cryptogram; anything past byte 11 is
                    // stored as Issuer Application Data.
                    if (response.length < 11) {
                        throw new STSApplicationLogicException
                            ("response is missing some data", false);
                    }
                    
                    // Offsets follow the fixed layout: 9F27 at 0, 9F36 at 1 and 2, 9F26 at 3 to
                    // 10, 9F10 from 11.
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
                    // The CDA check below reads bit 0x10 of P1 in the command that was actually
                    // sent, not doCombinedDda, so an AAC forced by a failure bit never triggers
                    // it.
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
                // DF1F and DF20 keep the first CID and cryptogram because Generate AC #2 removes
                // 9F27 and overwrites these tags with its own response.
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
                // If the card returned no CID, a one-byte zero array is passed so the CDA check
                // still runs and sees no cryptogram type.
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
            // Any status other than 9000 that doStatusWordResponse did not reject ends up here.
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
        log.log (this, tno, 2, "CMPL: CDOL2 format",
                cdol2Format);
        
        // refresh the Unpredictable Number if in CDOL
        if (STSDol.isTaginDOL("9F37", cdol2Format)) {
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
        if ((tvr[0] & 0x04) != 0) {
            log.log(this, tno, 0, 
            		"CMPL: Combined DDA/AC Data Authentication failed: "
                    + "requesting AAC");
            System.arraycopy(GET_AAC, 0, command, 0, 4);
        } else {
            switch (type) {
            case 11:
            	if (doCombinedDda) {
            		System.arraycopy(GET_TC_CDA, 0, command, 0, 4);
            	} else {
                	System.arraycopy(GET_TC, 0, command, 0, 4);
            	}
                break;
            case 12:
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
                    // Unlike the first Generate AC, a short second response is thrown with the
                    // flag set to true.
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
                if (!et.iccData.containsKey("9F27")) {
                    // The final argument true marks the second Generate AC for the CDA check.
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
        
        int ix = 0;
        do {
            // Only first tag bytes are compared, so a one-byte TCHV_NR tag matches wherever it
            // starts an entry; after the first match the hash is stored and the method returns.
            if (cdol [ix] == TCHV_NR[0]) {
                
                // get the Transaction Data
                byte[] tdol;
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
	                    // TVR byte 5 bit 0x80 records that the terminal default TDOL took the
	                    // place of the card TDOL.
	                    tvr[4] |= 0x80; // default TDOL used
	            } else {
	                    tdol = new byte[0];
	                    log.log(this, tno, 2, 
	                            "AC: using default TDOL format with no data objects");
	                }
                }
                // A TDOL of zero or one byte cannot hold a tag and length, so it is hashed as it
                // stands instead of being built into data.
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
                // Removing before putting replaces any TC hash left from Generate AC #1, so the
                // second command hashes its own TDOL data.
                et.terminalData.remove("98");
                et.terminalData.put("98", tlvNew);
                log.log(this, tno, 2, "AC: TC hash",
                        STSEMVRegistry.getBerTlv
                            (et.terminalData, "98")
                            .getValue());
                return;
            }
            // Tags whose low five bits are all set take a second tag byte, so the step is tag plus
            // one length byte (3 bytes) for two-byte tags and 2 bytes otherwise; the loop stops
            // once fewer than two bytes remain.
            if ((cdol [ix] & 0x1f) == 0x1f) {
                ix += 3;
            } else {
                ix += 2;
            }
        } while (ix <= cdol.length - 2);
    }
    
    // overwrite the previous Unpredictable Number
    private void updateUnpredictableNumber() throws STSApplicationLogicException {
        try {
            tlv = STSEMVRegistry.getBerTlv
                    (et.terminalData, "9F37");
            // The stored value is filled in place, so the TLV is made writable only while the new
            // random bytes are written and read-only again afterwards.
            tlv.setReadWrite();
            byte[] upno = tlv.getValue();
            if (unpredictableNumber == null) {
                // The generator is created on first use and reused for every later Generate AC of
                // this object.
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
        if (et.issuerData.containsKey("91")) {
            byte[] iad = STSEMVRegistry
            		.getBerTlv(et.issuerData, "91").getValue();
            log.log (this, tno, 2, "got Issuer Authentication Data",
                    iad);
            
            // Check Icc External Authentication capability
            if ((STSEMVRegistry.getBerTlv(et.iccData, "82").getValue()[0] 
                    & 0x04) == 0) {
                log.log (this, tno, 0, 
                        "Icc does not support Issuer Authentication");
                return;
            }
            
            // send the command
            byte[] command = new byte[EXTERNAL_AUTHENTICATE.length
                    + iad.length + 1];
            System.arraycopy(EXTERNAL_AUTHENTICATE, 0, command, 0,
                    EXTERNAL_AUTHENTICATE.length);
            // Lc is a single byte, so Issuer Authentication Data must be shorter than 256 bytes.
            command[4] = (byte) iad.length;
            System.arraycopy(iad, 0, command, 5, iad.length);
            log.log(this, tno, 2, "sent External Authenticate",
                    command);
            byte[] response = scr.exchangeAPDU (command, scr.getTimeout());
            log.log (this, tno, 2, 
            		"got response to External Authenticate", response);
            // The TSI bit is set as soon as a response comes back, whether or not the card
            // accepted it.
            tsi[0] |= 0x10; // External Authentication performed
            
            // check the result
            if (response[response.length - 2] == (byte) 0x90
                    && response[response.length - 1] == (byte) 0x00) {
            
                // command was correctly executed -- nothing to do
                } else {
                    // Every status other than 9000 sets TVR byte 5 bit 0x40, but only 6985 ends
                    // the transaction.
                    tvr[4] |= 0x40; // mark the failed External Authenticate
                    if (response[response.length - 2] == (byte) 0x69
                        && response[response.length - 1] == (byte) 0x85) {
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
        int scriptCount = 0;
        // Scripts are looked up as FF010, FF011 and so on; the loop stops at the first missing
        // index, so a gap hides every later script.
        String scriptKey = "FF01"
        + String.valueOf (scriptCount);
        int scriptSubCount = 0;
        while (et.issuerData.containsKey(scriptKey)) {
        	STSBerTlv script = STSEMVRegistry.getBerTlv(et.issuerData, scriptKey);
            // The sub count returned by each script is passed on to the next, so numbering runs on
            // across scripts and is not reset per script.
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
        int scriptCount = 0;
        String scriptKey = "FF01"
        + String.valueOf (scriptCount);
        int scriptSubCount = 0;
        // The same scripts are walked again with false, so each call chooses the scripts for its
        // own phase around the final Generate AC.
        while (et.issuerData.containsKey(scriptKey)) {
            STSBerTlv script = STSEMVRegistry.getBerTlv(et.issuerData, scriptKey);
            scriptSubCount = doIssuerToCardScriptprocessing (script, scriptSubCount, false);
            scriptCount++;
            scriptKey = "FF01"
            + String.valueOf (scriptCount);
        }
        
        // store the ISR to terminal
        try {
            if (!isr.isEmpty()) {
                // Each Issuer Script Result takes 5 bytes, so for example three entries give a
                // 15-byte DF04 value, copied in the order they were added.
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
                STSBerTlv tlvOld = 
                    STSEMVRegistry.getBerTlv(et.terminalData, 
                            "DF04");
                // The new DF04 takes name, format, DOL exclusion and length limits from the stored
                // definition, so that entry must already exist in terminalData.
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

}
