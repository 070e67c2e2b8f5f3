package sts.applicationlogic;

import java.util.Calendar;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSDate;
import sts.common.STSDateException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.logging.STSLogging;

/**
* merges transaction and business data with rules in order to determine next transaction activity<br/>
*/

public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {
	
	
	private STSEMVTerminal et;
	
	private int tno;
	private STSLogging log;
	

	private Calendar transactionTime;
	

	private byte[] tvr;
	
	private byte[] rid;
	
	private STSDa issuerPublicKey = null;
	
	
	/**
	 * Recovers the issuer public key from the Issuer PK Certificate using the CA key that the RID
	 * and CA PK Index select. It returns null when any check fails after logging why. Only a date
	 * exception escapes, as an STSApplicationLogicException.
	 */
	private STSDa extractIssuerPublicKey(byte [] rid) throws STSApplicationLogicException {
		
		log.log(this, tno, 2, "starting extract Issuer Public Key for enciphered PIN");
		
		try {
		
			if (rid == null) throw new DAException("application missing RID");
			
			if (!et.iccData.containsKey("8F")) {
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Certification Authority PK Index");
			}
			
			
			// - prepare Certificication Authority public key retrieval ------------------------------------------------
			
			byte [] capki = STSEMVRegistry.getBerTlv(et.iccData, "8F").getValue();
			
			// The terminal key table is keyed by RID followed by the CA PK Index, packed into one
			// hex string. Both arrays must stay in this order, or the lookup key changes.
			byte [] temp = new byte[capki.length + rid.length];
			
			System.arraycopy(rid, 0, temp, 0, rid.length);
			System.arraycopy(capki, 0, temp, rid.length, capki.length);
			
			String ridCAPKI = STSPacking.fromPackedByte(temp, 0, temp.length);
			
			log.log(this, tno, 2, "Certification Authority PK Index",  capki);
			log.log(this, tno, 2, "Registered Application Provider Identifier", rid);	

			
			// - retrieve CA public key ---------------------------------------------------------------------------------
			
			if (! et.terminalKeys.containsKey(ridCAPKI)) {
				throw new DAException("terminal data missing Certification Authority Public Key '" + ridCAPKI + "'");
			}
			
			STSKey retrievedCAKey = (STSKey) et.terminalKeys.get(ridCAPKI);
			STSDa retrievedCAKeySda = retrievedCAKey.getKey();
			
			log.log(this, tno, 2, "Certification Authority PK Modulus",  retrievedCAKey.getModulus());
			log.log(this, tno, 2, "Certification Authority PK Exponent " + retrievedCAKey.getExponent());
			log.log(this, tno, 2, "Certification Authority PK Algorithm " + retrievedCAKey.getAlgorithm());
			
			if (retrievedCAKey.getAlgorithm() != 1) {
				throw new DAException("Certification Authority PK Algorithm "+retrievedCAKey.getAlgorithm()+" not supported");
			}
		
			
			// - first stage recovery: extract Issuer Public Key Certificate --------------------------------------------
			
			if (!et.iccData.containsKey("90")) {
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Certificate");
			}
			
			byte[] issuerPublicKeyCertificate = STSEMVRegistry.getBerTlv(et.iccData, "90").getValue();
			
			// Recovery works only when the certificate is exactly as long as the CA modulus, so a
			// mismatch is rejected before any cryptographic work is done.
			if (retrievedCAKey.getModulusLength() != issuerPublicKeyCertificate.length) {
				throw new DAException("Issuer PK Certificate length<>CA PK Modulus length: "+ 
				issuerPublicKeyCertificate.length +"<>"+retrievedCAKey.getModulusLength());
			}
			
			byte[] recoveredDataFromIPKC = retrievedCAKeySda.recover(issuerPublicKeyCertificate);
			
			log.log(this, tno, 2, "Issuer PK Certificate", issuerPublicKeyCertificate);
			log.log(this, tno, 2, "recovered from Issuer PK Certificate", recoveredDataFromIPKC);
				
			if (recoveredDataFromIPKC.length != issuerPublicKeyCertificate.length) {
				throw new DAException("length of recovered data<>Issuer PK Certificate length: "+
				recoveredDataFromIPKC.length +"<>"+ issuerPublicKeyCertificate.length);
			}
			
			// The recovered block must be framed by header 6A and trailer BC. Byte 1 carries the
			// certificate format and byte 11 the hash algorithm, and both are checked before the
			// other fields are trusted.
			if (recoveredDataFromIPKC[recoveredDataFromIPKC.length -1] != (byte) 0xBC) {
				throw new DAException("recovered IPKC Data Trailer not 'BC'");
			}
			
			if (recoveredDataFromIPKC[0] != 0x6A) { 
				throw new DAException("recovered IPKC Data Header not '6A'");
			}
			
			if (recoveredDataFromIPKC[1] !=  2) {
				throw new DAException("IPK Certificate Format not '02'");
			}
			
			if (recoveredDataFromIPKC[11] !=  1) {
				throw new DAException("IPKC Hash Algorithm Indicator not '01'");
			}
			
			
			// - second stage recovery: determine readiness of modulus --------------------------------------------------
			
			byte [] issuerKeyRemainder = null;
			int issuerKeyRemainderLength = 0;
			
			if (et.iccData.containsKey("92")) {
					issuerKeyRemainder = STSEMVRegistry.getBerTlv(et.iccData, "92").getValue();		
					issuerKeyRemainderLength = issuerKeyRemainder.length;
			} else {
					// The certificate has room for only length-36 modulus bytes: 15 fixed header
					// bytes, a 20-byte hash and the trailer. For example, a 128-byte certificate
					// holds 92 modulus bytes. A longer issuer modulus needs the remainder tag.
					int iModulusLeftLength = 0xff & recoveredDataFromIPKC[13];
					if (iModulusLeftLength > (recoveredDataFromIPKC.length-36)) {
						tvr[0] |= 0x20;
						throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
					}
			}
			
			
			// - final preparations for issuer key assembly -------------------------------------------------------------
				
			if (!et.iccData.containsKey("9F32")) {
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Exponent");
			}
		
			byte [] issuerKeyExponent = STSEMVRegistry.getBerTlv(et.iccData, "9F32").getValue();

			
			if (issuerKeyRemainder != null) 
				log.log(this, tno, 2, "Issuer PK Remainder", issuerKeyRemainder);
			else log.log(this, tno, 2, "Issuer PK Remainder not present and not required");
				
			log.log(this, tno, 2, "Issuer PK Exponent", issuerKeyExponent);
			
			
			// - determination of data integrity through hash comparison ------------------------------------------------
				
			byte [] inputToHash = new byte[recoveredDataFromIPKC.length -22 + issuerKeyRemainderLength + 
				issuerKeyExponent.length];
			
			// +  append Issuer Identifier + Certificate Expiration Date + Certificate Serial Number + 
			System.arraycopy(recoveredDataFromIPKC, 1, inputToHash, 0, recoveredDataFromIPKC.length - 22);
				
			// + leftmost digits of Issuer Public Key or Issuer Public Key Remainder if present
			if (issuerKeyRemainder != null) System.arraycopy(issuerKeyRemainder, 0, inputToHash, 
				recoveredDataFromIPKC.length -22, issuerKeyRemainderLength);
				
			// + Issuer Public Key Exponent
			System.arraycopy(issuerKeyExponent, 0, inputToHash, recoveredDataFromIPKC.length - 22 + 
				issuerKeyRemainderLength, issuerKeyExponent.length);
			
			
			log.log(this, tno, 2, "input to IPKC Hash", inputToHash);

			byte [] calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length); //8->bitfield
			
			byte [] recoveredHash = new byte[20];
			
			// The 20 hash bytes sit just before the trailer, starting at length-21.
			System.arraycopy(recoveredDataFromIPKC, recoveredDataFromIPKC.length - 21, recoveredHash, 0, 20);
			
			log.log(this, tno, 2, "calculated IPKC Hash", calculatedHash);
			log.log(this, tno, 2, "recovered IPKC Hash", recoveredHash);
			
			
			if (!(calculatedHash.length == recoveredHash.length)) throw new DAException("IPKC Hash results are of unequal length");
			
			for (int ix = 0; ix < 20; ix++) {
				if (calculatedHash[ix] != recoveredHash[ix]) throw new DAException("IPKC Hash results are not the same");
			}
			
			
			// - validation of issuer details ---------------------------------------------------------------------------
			
			byte [] bPAN = STSEMVRegistry.getBerTlv(et.iccData, "5A").getValue();
			
			//match PAN to IPKC
			String sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
			// extract Issuer Identifier
			String sII = STSPacking.fromPackedByte(recoveredDataFromIPKC, 2, 4);
		
			
			// The Issuer Identifier has 8 digits packed in 4 bytes. From the fourth digit on, an F
			// marks padding and ends the comparison. So at least 3 leading digits must always
			// match the PAN.
			for (int ix = 0; ix < 8; ix++) {
				if ((ix >= 3) && (sII.charAt(ix) == 'F')) break;
				if (sII.charAt(ix) != sPAN.charAt(ix)) throw new DAException(
					"PAN "+sPAN+" does not correspond with II "+sII);
			}
		
			// match Certificate Expiration Date to the current date
			if (STSDate.isExpiredMMYY(transactionTime, recoveredDataFromIPKC, 6)) {
				throw new DAException("Issuer PK Certificate has Expired");
			}
			
			// match Certificate Serial Number to the revocation list
			String revocatedIPKC = ridCAPKI + STSPacking.fromPackedByte(recoveredDataFromIPKC, 8, 3);
			
			if (et.terminalKeys.containsKey(revocatedIPKC)) {
				throw new DAException("Issuer PK Certificate has been revoked");
			}
			
			if (recoveredDataFromIPKC[12] !=  1) {
				throw new DAException("Issuer PK Algorithm Indicator not '01'");
			}
			
			
			// - successful completion - provide issuer public key for later recovery operation
			
			// determine size of modulus
			
			byte [] issuerKeyModulus = new byte[0xff & recoveredDataFromIPKC[13]];
			 
			// The modulus either fits entirely in the certificate from offset 15, or it is the
			// certificate part followed by the remainder. Any other total length is rejected.
			if (issuerKeyModulus.length <= (recoveredDataFromIPKC.length-36)) 
			//- modulus contained fully within cryptogram
			
					System.arraycopy(recoveredDataFromIPKC,15,issuerKeyModulus,0,issuerKeyModulus.length);
			else {
		
				if (issuerKeyModulus.length ==  issuerKeyRemainderLength+(recoveredDataFromIPKC.length-36)) {
				//- remainder should have been present
		
					System.arraycopy(recoveredDataFromIPKC,15,issuerKeyModulus,0,recoveredDataFromIPKC.length-36);
					System.arraycopy(issuerKeyRemainder,0,issuerKeyModulus,recoveredDataFromIPKC.length-36,issuerKeyRemainderLength);
				}
				else {
				//- remainder was present but the size does not match that specified in the certificate
						
					tvr[0] |= 0x20;
					log.log(this, tno, 0, "Issuer PK length from certificate<>actual length: "
						+issuerKeyModulus.length +"<>"+(issuerKeyRemainderLength+(recoveredDataFromIPKC.length-36)));
					throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
				}
			}
	
			// Byte 14 is the exponent length stated in the certificate, and it must equal the
			// length of tag 9F32.
			if (issuerKeyExponent.length != (0xff & recoveredDataFromIPKC[14])) {
				throw new DAException("Issuer PK exponent length from certificate<>actual length: "+
				(0xff & recoveredDataFromIPKC[14]) +"<>"+ issuerKeyExponent.length);
			}
			
			// Modulus and Exponent obtained!
			
			int intIssuerKeyExponent = STSPacking.byteArrayToIntArray(issuerKeyExponent, 0, issuerKeyExponent.length)[0];
			
			STSDa issuerPublicKey =  new STSDa(issuerKeyModulus, intIssuerKeyExponent); 
			
			log.log(this, tno, 2, "Issuer PK Modulus",  issuerKeyModulus);
			log.log(this, tno, 2, "Issuer PK Exponent " + intIssuerKeyExponent);
			log.log(this, tno, 2, "Issuer PK Algorithm " + STSPacking.byteArrayToIntArray(recoveredDataFromIPKC, 12, 1)[0]);

			
			return issuerPublicKey;
									
			
		} catch (DAException dae) {
			log.log(this, tno, 0, dae.toString());
		} catch (STSDaException e) {
			log.log(this, tno, 0, "Data Authentication: " + e.toString());
		} catch (STSDateException e) {
			// A date error is rethrown rather than treated as a failed authentication.
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		
		return null;
		
	}

	
	/**
	 * Recovers the ICC PIN encipherment public key modulus from its certificate. The field
	 * issuerPublicKey must already hold the issuer key. The remainder and the signed application
	 * data may be null. It returns null on any failure except a date error.
	 */
	private byte [] extractModulusforEncipheredPIN(byte [] exponent, byte [] certificate, byte [] remainder,
		byte [] signedApplData) throws STSApplicationLogicException {
		
		
		try {
			
				
				// - recovery of encrypted PIN certificate ------------------------------------------------------------------
				
				
				
				if (issuerPublicKey.getModulusLength() != certificate.length) {
					throw new DAException("Enciphered PIN Certificate length<>Issuer PK Modulus length: "+ 
						certificate.length +"<>"+issuerPublicKey.getModulusLength());
				}
				
				byte[] recoveredDataFromPEPKC = issuerPublicKey.recover(certificate);
				
				log.log(this, tno, 2, "Enciphered PIN Certificate", certificate);
				log.log(this, tno, 2, "recovered from Enciphered PIN Certificate", recoveredDataFromPEPKC);
							
				if (recoveredDataFromPEPKC.length != certificate.length) {
					throw new DAException("length of recovered data<>Enciphered PIN Certificate length: "+
						recoveredDataFromPEPKC.length +"<>"+ certificate.length);
				}
				
				if (recoveredDataFromPEPKC[recoveredDataFromPEPKC.length -1] != (byte) 0xBC) {
					throw new DAException("recovered PE/CPKC Data Trailer not 'BC'");
				}
				
				if (recoveredDataFromPEPKC[0] != 0x6A) { 
					throw new DAException("recovered PE/CPKC Data Header not '6A'");
				}
				
				// This certificate uses format 04. Its fields sit 6 bytes further on than in the
				// issuer certificate, so the hash algorithm is at byte 17, the key algorithm at
				// 18, the modulus length at 19 and the exponent length at 20.
				if (recoveredDataFromPEPKC[1] != 4) {
					throw new DAException("PE/CPKC Certificate Format not '04'");
				}
				
				if (recoveredDataFromPEPKC[17] !=  1) {
					throw new DAException("PE/CPKC Hash Algorithm Indicator not '01'");
				}
		
				// - determine size of key ----------------------------------------------------------------------------------
				
				int cardKeyRemainderLength = 0;
				
				// -- check condition
				
				if (remainder != null) {
						// -- remainder should have been present
						cardKeyRemainderLength = remainder.length;
				} else {
						// -- remainder not present - should it have been
						int iModulusLeftLength = 0xff & recoveredDataFromPEPKC[19];
						// The certificate has room for only length-42 modulus bytes: 21 fixed
						// header bytes, a 20-byte hash and the trailer. For example, a 128-byte
						// certificate holds 86 bytes.
						if (iModulusLeftLength > (recoveredDataFromPEPKC.length - 42)) {
								throw new DAException("ICC data missing required optional data: Enciphered PIN Remainder");
						}
				}
				
				
				// - final preparations for key assembly --------------------------------------------------------------------
					
				
				if (remainder != null) 
						log.log(this, tno, 2, "Enciphered PIN Remainder", remainder);
				else 
						log.log(this, tno, 2, "Enciphered PIN Remainder not present and not required");
				
				log.log(this, tno, 2, "Enciphered PIN Exponent",exponent);
				
				
				// - determination of data integrity through hash comparison ------------------------------------------------
				
				
				int signedApplDataLength = 0;
				if (signedApplData != null) signedApplDataLength = signedApplData.length;
				
						
				// The hash input is the certificate body (length-22), then the remainder, the
				// exponent and the signed application data, in that order. Absent parts contribute
				// zero bytes.
				byte [] inputToHash = new byte[recoveredDataFromPEPKC.length - 22 + cardKeyRemainderLength + 
						exponent.length + signedApplDataLength];
		
				
				// + append PAN + PAN Sequence Number + Certificate Expiration Date + 
				System.arraycopy(recoveredDataFromPEPKC, 1, inputToHash, 0, recoveredDataFromPEPKC.length - 22);
				
				// + leftmost digits of Enciphered PIN or Enciphered PIN Remainder if present
				if (remainder != null) System.arraycopy(remainder, 0, inputToHash, 
					recoveredDataFromPEPKC.length -22, cardKeyRemainderLength);
				
				// + Enciphered PIN Exponent
				System.arraycopy(exponent, 0, inputToHash, recoveredDataFromPEPKC.length - 22 + 
					cardKeyRemainderLength, exponent.length);
						
				//+ signed application data if present
				if (signedApplData != null) System.arraycopy(signedApplData, 0, inputToHash,
					recoveredDataFromPEPKC.length - 22 + cardKeyRemainderLength + exponent.length, signedApplDataLength);
						
				log.log(this, tno, 2, "input to PE/CPKC Hash", inputToHash);
		
				byte [] calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length); //8->bitfield
				
				byte [] recoveredHash = new byte[20];
				
				System.arraycopy(recoveredDataFromPEPKC, recoveredDataFromPEPKC.length - 21, recoveredHash, 0, 20);
				
				log.log(this, tno, 2, "calculated PE/CPKC Hash", calculatedHash);
				log.log(this, tno, 2, "recovered PE/CPKC Hash",  recoveredHash);
				
				if (!(calculatedHash.length == recoveredHash.length)) throw new DAException("PE/CPKC Hash results are of unequal length");
		
				for (int ix = 0; ix < 20; ix++) {
						if (calculatedHash[ix] != recoveredHash[ix]) throw new DAException("PE/CPKC Hash results are not the same");
						
				}
				
				
				// - validation of issuer details ---------------------------------------------------------------------------
	
				byte [] bPAN = STSEMVRegistry.getBerTlv(et.iccData, "5A").getValue();
				
				// The PAN is compared byte for byte with the recovered PAN starting at offset 2,
				// using the card's PAN length.
				int ix = 0, iy = 2;
		
				while (ix < bPAN.length) {
		
						if (bPAN[ix] != recoveredDataFromPEPKC[iy]) {
							throw new DAException(
								"PAN "+STSPacking.fromPackedByte(bPAN, 0, bPAN.length)+
								" does not correspond with recovered PAN "+
								STSPacking.fromPackedByte(recoveredDataFromPEPKC, 2, 10));
						}
						ix++;
						iy++;
				}
		
				// match Certificate Expiration Date to the current date
				if (STSDate.isExpiredMMYY(transactionTime, recoveredDataFromPEPKC, 12)) {
							throw new DAException("Enciphered PIN Certificate has Expired");
				}
				
				
				if (recoveredDataFromPEPKC[18] !=  1) {
							throw new DAException("Enciphered PIN Algorithm Indicator not '01'");
				}
				
				
				// - determine modulus --------------------------------------------------------------------------------------
				
				
				byte [] modulus = new byte[0xff & recoveredDataFromPEPKC[19]];
				 
				// The modulus fits wholly from offset 21, or it is the certificate part plus the
				// remainder. Any other total length is rejected.
				if (modulus.length <= (recoveredDataFromPEPKC.length-42)) 
				//- modulus contained fully within cryptogram
		
							System.arraycopy(recoveredDataFromPEPKC,21,modulus,0,modulus.length);
				else {
		
						if (modulus.length ==  cardKeyRemainderLength+(recoveredDataFromPEPKC.length-42)) {
						//- remainder should have been present
				
								System.arraycopy(recoveredDataFromPEPKC,21,modulus,0,recoveredDataFromPEPKC.length-42);
								System.arraycopy(remainder,0,modulus,recoveredDataFromPEPKC.length-42,cardKeyRemainderLength);
						} else {
						//- remainder was present but the size does not match that specified in the certificate
										
								log.log(this, tno, 0, "Enciphered PIN length from certificate<>actual length: "
									+modulus.length +"<>"+(cardKeyRemainderLength+(recoveredDataFromPEPKC.length-42)));
								throw new DAException("ICC data missing required optional data: Enciphered PIN Remainder");
						}
				}
		
				// The exponent length must match byte 20 of the certificate.
				if ((exponent.length) != (0xff & recoveredDataFromPEPKC[20])) {
						throw new DAException("Enciphered PIN exponent length from certificate<>actual length: "+
						(0xff & recoveredDataFromPEPKC[20]) +"<>"+ exponent.length);
				}
		
				
				// - successful completion - return modulus for subsequent recovery
				
				log.log(this, tno, 2, "ICC PIN PK Modulus",  modulus);
				log.log(this, tno, 2, "ICC PIN PK Exponent " + STSPacking.byteArrayToIntArray(exponent, 0, exponent.length)[0]);
				log.log(this, tno, 2, "ICC PIN PK Algorithm " + STSPacking.byteArrayToIntArray(recoveredDataFromPEPKC, 18, 1)[0]);
				
				return modulus;
			
				
		} catch (STSDateException e) {
				throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);			
		} catch (Exception e) {
				log.log(this, tno, 0, "Data Authentication: " + e.toString());
		}
		
		return null;
				
	}
	
	
	/**
	 *  CVM PIN Pad verification: evaluates the status words returned by the PIN pad
	 *  and updates the TVR accordingly.
	 */
	
	private boolean doPinPadResponse(byte [] response) throws STSApplicationLogicException {
		
		boolean rc = false;
		
		if ((response[response.length -2] == (byte) 0x90) && 
			(response[response.length -1] == 0x00)) {

				log.log(this, tno, 1, "CVM passed: PIN verification performed by ICC", response);
				
				rc = true;
			
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x00)) {
			
				tvr[2] |= 0x10;
				
				log.log(this, tno, 0, "CVM failed: PIN Pad not working", response);
				
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x0A)) {
							
				log.log(this, tno, 0, "CVM failed: timeout on PIN entry", response);
				
				throw new STSApplicationLogicException("timeout on PIN entry", 2);
		
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x0B)) {
			
				tvr[2] |= 0x08;
				
				log.log(this, tno, 0, "CVM skipped: bypassed by attendant", response);
				
				
		} else if ((response[response.length-2] == (byte) 0x8E) && 
				  (response[response.length-1] == 0x04)) {
			
		
				tvr[2] |= 0x10;
				
				log.log(this, tno, 0, "CVM failed: not supported by reader and/or card", response);
				
			
		} else if ( (response[response.length-2] == (byte) 0xFF) && 
				  (response[response.length-1] == (byte) 0xFF)) {
							
				log.log(this, tno, 0, "CVM failed: PIN entry cancelled", response);
				
				throw new STSApplicationLogicException("PIN entry cancelled", 2);
				
		} else if ( (response[response.length-2] == (byte) 0xFF) && 
				  (response[response.length-1] == (byte) 0xFE)) {
							
				log.log(this, tno, 0, "CVM failed: PIN counter does not decrement", response);
				
				throw new STSApplicationLogicException("PIN counter does not decrement", true);
				
		
		} else if ( (response[response.length-2] == 0x63) && 
				  (response[response.length-1] == (byte) 0xC0)) {
			
				// Three different status words all report that the PIN try limit is exceeded, and
				// each sets the same TVR bit.
				tvr[2] |= 0x20;
				 			
				log.log(this, tno, 0, "CVM failed: PIN try limit exceeded", response);
		
		} else if ( (response[response.length-2] == 0x69) && 
				  (response[response.length-1] == (byte) 0x83)) {
							
				tvr[2] |= 0x20;
				
				log.log(this, tno, 0, "CVM failed: PIN try limit exceeded", response);

		} else if ( (response[response.length-2] == 0x69) && 
				  (response[response.length-1] == (byte) 0x84)) {
			
				tvr[2] |= 0x20;
				
				log.log(this, tno, 0, "CVM failed: PIN try limit exceeded", response);
				
		
		} else {
			
				log.log(this, tno, 0, "CVM failed: PIN pad not working", response);
				
				// An unrecognised status word is treated as a PIN pad failure and then passed to
				// the general status word handling.
				tvr[2] |= 0x10;
				
				doStatusWordResponse(response);
				
		}

		return rc;
		
	}
	

}
