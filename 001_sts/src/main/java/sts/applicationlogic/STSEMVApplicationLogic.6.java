package sts.applicationlogic;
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

public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {
    private byte [] rid = null;

    // Data Authentication
    private STSDa iccPublicKey = null;
    private boolean doCombinedDda = false;
    private byte [] pdolData = null;
    private byte [] cdol1Data = null;
    private byte [] cdol2Data = null;
    private byte [] cdaData = null;

    private STSEMVTerminal et = null;
    private STSSmartCardReader scr = null;
    private STSLogging log = null;
    private STSBerTlv tlv;
    private String terminalDataset;
    private int tno;
    private byte [] tvr;

    // Data Authentication
    private boolean doDynamicDataAuthentication(byte [] tlvCapks) throws STSApplicationLogicException {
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
	    log.log(this, tno, 2, "DDOL data", ddolData);

	    // Build INTERNAL AUTHENTICATE command
	    byte [] cmd = new byte[INTERNAL_AUTHENTICATE.length+ddolData.length+2];
	    System.arraycopy(INTERNAL_AUTHENTICATE, 0, cmd, 0, INTERNAL_AUTHENTICATE.length);
	    // The Lc byte holds a single byte, so DDOL data longer than 255 bytes cannot be encoded
	    // here.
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
	    // Format 2 responses (tag 77) carry tags that storeIccData saves. Format 1 (tag 80)
	    // carries bare SDAD, which is re-wrapped as 9F4B.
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
	    if (sdadRecovered[1] != (byte)0x05)
		throw new DAException("SDAD Signed Data Format not '05'");

	    // Verify Hash Algorithm; Must equal 01 (i.e. SHA-1)
	    if (sdadRecovered[2] != (byte)0x01)
		throw new DAException("SDAD Hash Algorithm Indicator not '01'");

	    // Input to hash: recovered data without header, hash result and trailer, followed by the DDOL data
	    byte [] temp = new byte[sdadRecovered.length-22+ddolData.length];
	    System.arraycopy(sdadRecovered, 1, temp, 0, sdadRecovered.length-22);
	    System.arraycopy(ddolData, 0, temp, sdadRecovered.length-22, ddolData.length);
	    log.log(this, tno, 2, "input to SDAD Hash", temp);
	    // Calculate Hash
	    byte [] hashResult1 = STSDa.getHash(temp, 8*temp.length);
	    // Get Hash
	    byte [] hashResult2 = new byte[20];
	    // The recovered hash sits just before the trailer: for 128 bytes it occupies indexes 107
	    // to 126, with the trailer at 127.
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
	    if (dynamicNumberLength < 2 || dynamicNumberLength > 8)
		throw new DAException("ICC Dynamic Number Length not in range 2-8: "+dynamicNumberLength);
	    byte [] dynamicNumber = new byte[dynamicNumberLength];
	    // The dynamic number starts right after header, format, hash indicator and its own length
	    // byte, so it begins at index 5.
	    System.arraycopy(sdadRecovered, 5, dynamicNumber, 0, dynamicNumber.length);

	    // Save ICC Dynamic Number
	    tlv = new STSBerTlv("9F4C", dynamicNumber.length, dynamicNumber);
	    storeIccData(tlv, true);

	    // Everything success
	    sdadSuccess = true;
	}
	catch(DAException dae)
	{
	    log.log(this, tno, 0, dae.toString());
	    sdadSuccess = false;
	}
	catch(STSApplicationLogicException ale)
	{
	    // Only abort-flagged errors propagate; others just fail authentication.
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
     * Verifies the CDA signature in a Generate AC response whose CID is cid[0]. Relies on
     * iccPublicKey having been set by an earlier DDA key retrieval; the genAC2 flag selects which
     * DOL data goes into the transaction hash.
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
	    if (sdadRecovered[1] != (byte)0x05)
		throw new DAException("SDAD Signed Data Format not '05'");

	    // Get ICC Dynamic Number
	    int dynamicNumberLength = sdadRecovered[4];
	    if (dynamicNumberLength < 2 || dynamicNumberLength > 8)
		throw new DAException("ICC Dynamic Number Length not in range 2-8: "+dynamicNumberLength);
	    byte [] dynamicNumber = new byte[dynamicNumberLength];
	    System.arraycopy(sdadRecovered, 5, dynamicNumber, 0, dynamicNumber.length);

	    // Get the recovered Cryptogram Information Data and Application Cryptogram
	    byte [] cryptogramInformationData = new byte[1];
	    // CID, cryptogram and transaction hash follow the dynamic number in that order. With a
	    // 2-byte dynamic number they start at indexes 7, 8 and 16.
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
		throw new DAException("CID retrieved from ICC Dynamic Data does not equal CID from Generate AC: "+
				      STSPacking.fromPackedByte(cryptogramInformationData, 0, 1)+"<>"+
				      STSPacking.fromPackedByte(cid, 0, 1)+" (using "+
				      STSPacking.fromPackedByte(cryptogramInformationData, 0, 1)+")");
	    }

	    // Unpredictable Number
	    tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F37");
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

	    // The second Generate AC hash also covers the CDOL2 data, inserted between CDOL1 and the
	    // response data.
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
	    doCombinedDda = false;
	    log.log(this, tno, 0, "Data Authentication failed");
	    tvr[0] |= 0x04;
	}
	else
	    log.log(this, tno, 1, "Data Authentication passed");
	return cdaSuccess;
    }

    /**
     * Concatenates every TLV of the Generate AC response, in order, except 9F4B, to form the CDA
     * transaction data. The buffer is sized to the full template value, which cannot be exceeded.
     * A parse error yields an empty array, which then makes the hash check fail.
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
    }

}
