package sts.applicationlogic;

import java.util.Calendar;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSDa;
import sts.common.STSDate;
import sts.common.STSDateException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.logging.STSLogging;

public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {

    private Calendar transactionTime; // transaction local time
    private byte[] rid; 
    private STSDa issuerPublicKey = null;
    private STSDa iccPublicKey = null; 
    private byte[] signedApplicationData;
    private boolean cvmLater = false; // true if signature to be verified later
    private STSEMVTerminal et;
    private STSLogging log;

    private STSBerTlv tlv;

    private String terminalDataset;

    private int tno;
    private byte ttype;
    private byte[] cvmres;
    private byte[] tvr;
    private byte[] tsi;

    private long amount; 
    private long cashBack; // zero when not cashback
    private byte[] transactionType;

	private byte[] tcapab; // terminal capabilities

    /**
     *  <P> processing restrictions 
     *
     * @return boolean true if cashback can be performed */
    private boolean doProcessingRestrictions() 
	throws STSApplicationLogicException {
	// Cashback starts allowed and is only withdrawn when the card carries both Application Usage
	// Control and an issuer country code; it is then re-enabled only by the matching domestic or
	// international cashback bit.
	boolean isCashbackAllowed = true;
	byte[] terminalCountryCode = 
	    STSEMVRegistry.getBerTlv(et.terminalData, "9F1A", terminalDataset).getValue();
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
		if ((auc[0] & 0x01) == 0) {
		    throw new PRException("card not valid at terminal other than ATM");
		}
		if (et.iccData.containsKey("5F28")) {
		    isCashbackAllowed = false;
		    byte[] icntry = STSEMVRegistry.getBerTlv(et.iccData, "5F28").getValue();
		    if (transactionType[0] == STSConstants.ISO_GOODSnSERVICES[0]) {
			// A card counts as domestic when both bytes of its issuer country code equal the
			// terminal country code.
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
		    // A nonzero cashBack requires the cashback bit in byte 2 of the usage control; the
		    // check below then independently decides whether cashback is offered.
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
		log.log(this, tno, 0, pre.toString());
		tvr[1] |= 0x10; // byte 2, b5
	    }
	}
	if (et.iccData.containsKey("5F25")) {
	    try {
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

    private void doCardholderVerification()
	throws STSApplicationLogicException {
	boolean cvmOk = false;
	if ((STSEMVRegistry.getBerTlv(et.iccData, 
				      "82").getValue()[0] & 0x10) == 0) {
	    for (int ix = 0; ix < cvmres.length; ix++) {
		cvmres[ix] = CVMRES_NOTSUPPORTED[ix];
	    }
	    log.log(this, tno, 0, "Icc does not support Cardholder Verification");
	} else if (!et.iccData.containsKey("8E")) {
	    // this is an ICC data error
	    tvr[0] |= 0x20; // byte 1, b6
	    cvmres[0] = 0x3F;
	    log.log(this, tno, 0, "ICC data missing required optional data: Cardholder Verification Method List");
	} else {
	    byte[] cvmList = STSEMVRegistry.getBerTlv(et.iccData, "8E").getValue();
	    if (cvmList.length < 10) {
		tvr[2] |= 0x80; // byte 3, b8
		for (int ix = 0; ix < cvmres.length; ix++) {
		    cvmres[ix] = CVMRES_CVMLISTCORRUPT[ix];
		}
		log.log(this, tno, 0, "Icc data Cardholder Verification Method List too short (no CVRs)");
	    } else {
		log.log(this, tno, 2, "processing Icc data Cardholder Verification Method List", 
			cvmList);
		// The masks keep the 4-byte amounts unsigned, so a rule amount of 0xFFFFFFFF becomes
		// 4294967295 rather than -1 when compared with the transaction amount.
		long amountX = 0xFFFFffffL & (long) STSPacking.byteArrayToIntArray(cvmList, 0, 4)[0];
		long amountY = 0xFFFFffffL & (long) STSPacking.byteArrayToIntArray(cvmList, 4, 4)[0];
		int ix;
		// The CVM list is two 4-byte amounts (X at offset 0, Y at offset 4) followed by 2-byte
		// rules of method code then condition code, so rules start at 8 and a trailing odd byte is
		// never read. A list of 9 bytes or fewer holds no rule and is rejected above.
		cvmSearch: for (ix = 8; ix + 1 < cvmList.length; ix += 2) {
		    switch (cvmList[ix + 1] ) {
		    case 0x00:
			// A rule ends the search when its method succeeds, or when bit 0x40 of the method byte
			// is clear, meaning failure must not fall through to the next rule. With 0x40 set, a
			// failed method lets the loop try the next rule.
			if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			break;
		    case 0x01:
			// The low nibble of ttype selects the terminal class: values 4 to 6 here and 1 to 3
			// for the rule 0x04 case below.
			if (transactionType[0] == STSConstants.ISO_CASHONLY[0] && (ttype & 15) >= 4 && 
			    (ttype & 15) <= 6) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x02:
			if (transactionType[0] != STSConstants.ISO_CASHONLY[0] && cashBack == 0) {
			    if ((cvmOk = doCvmCheck(cvmList[ix])) || ((cvmList[ix] & 0x40) == 0)) break cvmSearch;
			}
			break;
		    case 0x03:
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
		// After a break, ix still points at the rule that decided the outcome and is reported in
		// the result; if the loop ran out, ix + 1 reached the list length and 0x3F/0x00 is
		// reported instead.
		if (ix + 1 < cvmList.length) {
		    cvmres[0] = cvmList[ix];
		    cvmres[1] = cvmList[ix + 1];
		} else {
		    cvmres[0] = (byte) 0x3F;
		    cvmres[1] = (byte) 0x00;
		}
		if (cvmOk) {
		    // A PIN-plus-signature or signature-only method sets cvmLater, so success is recorded
		    // as unknown (0x00) rather than successful until the signature is checked.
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
		// The TSI "performed" bit is set whether verification passed or failed, but not when the
		// list is missing, too short or unsupported.
		tsi[0] |= 0x40; // was performed
	    }
	}
    }

    private boolean terminalSupportsCVM(byte cvmRule) {
		// Bit 0x40 of the rule is the continue-on-failure flag and bit 0x80 is reserved, so only
		// the low six bits name the method.
		switch (cvmRule & 0x3F) {
		    case 0:
	    		return true;
	    
		    case 1:
			return (tcapab[1] & (byte) 0x80) != 0;

		    case 2:
			return (tcapab[1] & (byte) 0x40) != 0;
	        
		    case 3:
			// Combined PIN-and-signature methods need the PIN capability and the signature
			// capability bit (0x20) both set.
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
     * Returns false when the card has no application currency code or it differs from the
     * transaction currency, so amount-based rules are skipped rather than failed. The comparisons
     * are strict: an amount equal to the limit matches neither under nor over.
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
		// Here this.amount is the transaction amount and amount is the limit taken from the CVM
		// list.
		return this.amount > amount;
	    } else {
		return this.amount < amount;
	    }
	} 
	return false;
    }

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

	    // Any method code outside the known set sets the unrecognised-CVM bit, as opposed to the
	    // not-supported bit set for known but unsupported methods.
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
	// The two-letter language code leads the PIN pad data; a card preference shorter than two
	// bytes leaves the default in place.
	byte[] pinData = "en".getBytes(); // default language preference
	// Returned in place of a PIN pad response whenever the encipherment key cannot be obtained.
	final byte[] NOTSUPPORTED = {(byte) 0x8E, 4};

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
		// Without a prior key, extraction is retried only when TVR byte 1 bit 0x80 is set;
		// otherwise the enciphered PIN is refused.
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
	    // Key choice order: a dedicated PIN encipherment certificate first, then the ICC key from
	    // dynamic authentication, then extracting the ICC key from its certificate. Only the last
	    // path passes the signed application data to the extraction.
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
	    // Only exponents 3 and 65537 can be sent; they are coded as one byte, 0x03 or 0xFF, after
	    // the language code.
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
	    byte[] temp = pinData;
	    // Enciphered PIN data is language (2 bytes), exponent code (1 byte), then the modulus; a
	    // 128-byte modulus gives 131 bytes.
	    pinData = new byte[3+modulus.length];
	    System.arraycopy(temp, 0, pinData, 0, 2);
	    System.arraycopy(exponentCode, 0, pinData, 2, 1);
	    System.arraycopy(modulus, 0, pinData, 3, modulus.length);
	}
	return et.pinVerification.verifyPIN(pinData, pinType);
    }

}
