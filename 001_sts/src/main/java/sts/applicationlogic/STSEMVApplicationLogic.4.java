package sts.applicationlogic;

import java.util.Calendar;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSDate;
import sts.common.STSDateException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.common.STSTagList;
import sts.common.STSTagListException;
import sts.logging.STSLogging;

public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants
{
	private Calendar transactionTime;
	private byte[] rid;
	private STSDa issuerPublicKey = null;
	private STSDa iccPublicKey = null;
	private byte[] signedApplicationData;
	private boolean doCombinedDda = false;
	private STSEMVTerminal et;
	private STSLogging log;
	private STSBerTlv tlv;
	private int tno;
	private byte[] tvr;
	private byte[] tsi;

	/**
	 * Picks combined DDA/AC, then DDA, then SDA from the first AIP byte, in that priority, and
	 * always sets the TSI performed bit; a failure sets only the TVR bit for the method chosen.
	 */
	private void doOfflineDataAuthentication(byte[] rid) throws STSApplicationLogicException
	{
		boolean result = true;

		byte[] aip = STSEMVRegistry.getBerTlv(et.iccData, "82").getValue();
		// no SDA, DDA or combined DDA/AC supported by the card
		if ((aip[0] & 0x61) == 0)
		{
			tvr[0] |= 0x80;
			log.log(this, tno, 1, 
				"Data Authentication was not performed (not supported by card)");
			return;
		}
		if (et.iccData.containsKey("9F4A"))
		{
			byte[] bArray = STSEMVRegistry.getBerTlv(et.iccData, "9F4A").getValue();
			// Each byte of the static data tag list is checked on its own, so the only tag allowed
			// is the one-byte AIP tag 82.
			for (int ix = 0; ix < bArray.length; ix++)
			{
				if (STSPacking.fromPackedByte(bArray, ix, 1).compareTo("82") != 0)
				{
					log.log(this, tno, 0,
					"Data Authentication: Static Data Authentication Tag List contains tags other than AIP:", 
					bArray);
					result = false;
					break;
				}
			}
			if (result)
			{
				try
				{
					byte[] inputList = STSTagList.doTagList(
						STSEMVRegistry.getBerTlv(et.iccData, "9F4A").getValue(), et.iccData);
						// Tag list output is appended after any data already collected, keeping
						// record data first.
						if (inputList != null)
							if (signedApplicationData == null)
								signedApplicationData = inputList;
							else
							{
								byte[] temp = signedApplicationData;
								signedApplicationData = new byte[signedApplicationData.length + inputList.length];
								System.arraycopy(temp, 0, signedApplicationData, 0, temp.length);
								System.arraycopy(inputList, 0, signedApplicationData, temp.length, 
									inputList.length);
							}
				}
				catch (STSTagListException e)
				{
					log.log(this, tno, 0,
						"Data Authentication: building Input List: " + e.toString() + ":", 
						STSEMVRegistry.getBerTlv(et.iccData, "9F4A").getValue());
					result = false;
				}
			}
		}
		if (result)
		{
			if ((aip[0] & 1) != 0)
			{
				log.log(this, tno, 2, "Combined Dynamic Data Authentication requested");
				log.log(this, tno, 2, "Retrieving ICC Public Key...");
				// Combined DDA/AC is deferred: with the ICC key found it returns early and marks
				// nothing as failed until later.
				if ((iccPublicKey = getIccPublicKey(rid)) != null)
				{
					tsi[0] |= 0x80;
					doCombinedDda = true;
					log.log(this, tno, 2,
						"Combined Dynamic Data Authentication will be performed later");
					return;
				}
				else
				{
					log.log(this, tno, 0, "Could not retrieve ICC Public Key");
					result = false;
				}
			}
			else if ((aip[0] & 0x20) != 0)
			{
				result = doDynamicDataAuthentication(rid);
			}
			else
			{
				result = doStaticDataAuthentication(rid);
			}
		}

		// Set on both outcomes so the performed flag never depends on success.
		tsi[0] |= 0x80;
		if (!result)
		{
			log.log(this, tno, 0, "Data Authentication failed");
			if ((aip[0] & 1) != 0)
				tvr[0] |= 4;
			else if ((aip[0] & 0x20) != 0)
				tvr[0] |= 8;
			else
				tvr[0] |= 0x40;
		}
		else
			log.log(this, tno, 1, "Data Authentication passed");
	}

	/**
	 * Marks the failure against the same method priority as doOfflineDataAuthentication, for
	 * failures found after the early return.
	 */
	private void failOfflineDataAuthentication()
	{
		tsi[0] |= 0x80;
		byte[] aip = STSEMVRegistry.getBerTlv(et.iccData, "82").getValue();
		if ((aip[0] & 1) != 0)
		{
			tvr[0] |= 4;
			log.log(this, tno, 0, "Combined DDA/AC Data Authentication failed");
		}
		else if ((aip[0] & 0x20) != 0)
		{
			tvr[0] |= 8;
			log.log(this, tno, 0, "Dynamic Data Authentication failed");
		}
		else
		{
			tvr[0] |= 0x40;
			log.log(this, tno, 0, "Static Data Authentication failed");
		}
	}

	private boolean doStaticDataAuthentication(byte[] rid) throws STSApplicationLogicException
	{
		log.log(this, tno, 2, "starting Static Data Authentication");
		try
		{
			if (rid == null)
				throw new DAException("application missing RID");
			// "8F" Certification Authority PK Index
			if (!et.iccData.containsKey("8F"))
			{
				// Bit 0x20 records missing card data; it is set in addition to the method failure
				// bit set by the caller.
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Certification Authority PK Index");
			}
			byte[] capki = STSEMVRegistry.getBerTlv(et.iccData, "8F").getValue();
			// update terminal
			if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "9F22")) != null)
			{
				tlv.setReadWrite();
				tlv.getValue()[0] = capki[0];
				tlv.setReadOnly();
			}
			// Terminal CA keys are looked up by RID followed by the CA index, packed into one
			// string.
			byte[] temp = new byte[capki.length + rid.length];
			System.arraycopy(rid, 0, temp, 0, rid.length);
			System.arraycopy(capki, 0, temp, rid.length, capki.length);
			String ridCAPKI = STSPacking.fromPackedByte(temp, 0, temp.length);
			log.log(this, tno, 2, "Certification Authority PK Index", capki);
			log.log(this, tno, 2, "Registered Application Provider Identifier", rid);
			if (!et.terminalKeys.containsKey(ridCAPKI))
				throw new DAException("terminal data missing Certification Authority Public Key '" + ridCAPKI + "'");
			STSKey retrievedCAKey = (STSKey)et.terminalKeys.get(ridCAPKI);
			STSDa retrievedCAKeySda = retrievedCAKey.getKey();
			log.log(this, tno, 2, "Certification Authority PK Modulus",
				retrievedCAKey.getModulus());
			log.log(this, tno, 2, "Certification Authority PK Exponent " + retrievedCAKey.getExponent());
			log.log(this, tno, 2, "Certification Authority PK Algorithm " + retrievedCAKey.getAlgorithm());
			// Only algorithm 1 keys are accepted for recovery.
			if (retrievedCAKey.getAlgorithm() != 1)
				throw new DAException("Certification Authority PK Algorithm " + retrievedCAKey.getAlgorithm() +
					" not supported");

			// "90" Issuer PK Certificate
			if (!et.iccData.containsKey("90"))
			{
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Certificate");
			}
			byte[] issuerPublicKeyCertificate = STSEMVRegistry.getBerTlv(et.iccData, "90").getValue();
			// Recovery needs the certificate to match the CA modulus length byte for byte.
			if (retrievedCAKey.getModulusLength() != issuerPublicKeyCertificate.length)
				throw new DAException("Issuer PK Certificate length<>CA PK Modulus length: " +
					issuerPublicKeyCertificate.length + "<>" + retrievedCAKey.getModulusLength());
			byte[] recoveredDataFromIPKC = retrievedCAKeySda.recover(issuerPublicKeyCertificate);
			log.log(this, tno, 2, "Issuer PK Certificate", issuerPublicKeyCertificate);
			log.log(this, tno, 2, "recovered from Issuer PK Certificate", recoveredDataFromIPKC);
			if (recoveredDataFromIPKC.length != issuerPublicKeyCertificate.length)
				throw new DAException("length of recovered data<>Issuer PK Certificate length: " +
					recoveredDataFromIPKC.length + "<>" + issuerPublicKeyCertificate.length);
			// Recovered certificate layout by offset: 0 header, 1 format, 2-5 issuer identifier,
			// 6-7 expiry MMYY, 8-10 serial, 11 hash algorithm, 12 key algorithm, 13 modulus
			// length, 14 exponent length, 15 onward leading modulus bytes, last 21 bytes hash then
			// trailer.
			if (recoveredDataFromIPKC[recoveredDataFromIPKC.length - 1] != (byte)(0xbc))
				throw new DAException("recovered IPKC Data Trailer not 'BC'");
			if (recoveredDataFromIPKC[0] != (byte)(0x6a))
				throw new DAException("recovered IPKC Data Header not '6A'");
			if (recoveredDataFromIPKC[1] != (byte)(0x02))
				throw new DAException("IPK Certificate Format not '02'");
			if (recoveredDataFromIPKC[11] != (byte)(0x01))
				throw new DAException("IPKC Hash Algorithm Indicator not '01'");
			byte[] issuerKeyRemainder = null;
			int issuerKeyRemainderLength = 0;
			if (et.iccData.containsKey("92"))
			{
				issuerKeyRemainder = STSEMVRegistry.getBerTlv(et.iccData, "92").getValue();
				issuerKeyRemainderLength = issuerKeyRemainder.length;
			}
			else
				if ((0xff & recoveredDataFromIPKC[13]) > (recoveredDataFromIPKC.length - 36))
				{
					tvr[0] |= 0x20;
					throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
				}
			if (!et.iccData.containsKey("9F32"))
			{
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Issuer PK Exponent");
			}
			byte[] issuerKeyExponent = STSEMVRegistry.getBerTlv(et.iccData, "9F32").getValue();
			if (issuerKeyRemainder != null)
				log.log(this, tno, 2, "Issuer PK Remainder", issuerKeyRemainder);
			else
				log.log(this, tno, 2, "Issuer PK Remainder not present and not required");
			log.log(this, tno, 2, "Issuer PK Exponent", issuerKeyExponent);
			// Hash input is recovered bytes 1 to length-22 (header, hash and trailer dropped),
			// then remainder, then exponent; for a 128-byte certificate with a 36-byte remainder
			// and 1-byte exponent that is 106+36+1 = 143 bytes.
			byte[] inputToHash = new byte[
				recoveredDataFromIPKC.length - 22 +
				issuerKeyRemainderLength +
				issuerKeyExponent.length];
			System.arraycopy(
				recoveredDataFromIPKC, 1, inputToHash, 0, recoveredDataFromIPKC.length - 22);
			if (issuerKeyRemainder != null)
				System.arraycopy(
					issuerKeyRemainder, 0, inputToHash, recoveredDataFromIPKC.length - 22, issuerKeyRemainderLength);
			System.arraycopy(
				issuerKeyExponent, 0, inputToHash,
				recoveredDataFromIPKC.length - 22 + issuerKeyRemainderLength, issuerKeyExponent.length);
			log.log(this, tno, 2, "input to IPKC Hash", inputToHash);
			byte[] calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length);
			byte[] recoveredHash = new byte[20];
			// The recovered hash is the 20 bytes ending just before the trailer byte at the last
			// position.
			System.arraycopy(recoveredDataFromIPKC, recoveredDataFromIPKC.length - 21, recoveredHash, 0, 20);
			log.log(this, tno, 2, "calculated IPKC Hash", calculatedHash);
			log.log(this, tno, 2, "recovered IPKC Hash", recoveredHash);
			if (calculatedHash.length != recoveredHash.length)
				throw new DAException("IPKC Hash results are of unequal length");
			for (int ix = 0; ix < 20; ix++)
				if (calculatedHash[ix] != recoveredHash[ix])
					throw new DAException("IPKC Hash results are not the same");

			byte[] bPAN = STSEMVRegistry.getBerTlv(et.iccData, "5A").getValue();
			String sPAN = STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
			String sII = STSPacking.fromPackedByte(recoveredDataFromIPKC, 2, 4);
			// The first three issuer identifier digits must always match the PAN; from the fourth
			// on, an 'F' ends the comparison, so the identifier may carry 3 to 8 significant
			// digits.
			for (int ix = 0; ix < 8; ix++)
			{
				if (ix >= 3)
					if (sII.charAt(ix) == 'F')
						break;
				if (sII.charAt(ix) != sPAN.charAt(ix))
					throw new DAException("PAN " + sPAN + " does not correspond with II " + sII);
			}
			if (STSDate.isExpiredMMYY(transactionTime, recoveredDataFromIPKC, 6))
				throw new DAException("Issuer PK Certificate has Expired");
			// A revoked certificate is recorded as a terminal key under the CA key name followed
			// by the 3-byte certificate serial, so its presence alone means revocation.
			if (et.terminalKeys.containsKey(
				ridCAPKI + STSPacking.fromPackedByte(recoveredDataFromIPKC, 8, 3)))
				throw new DAException("Issuer PK Certificate has been revoked");
			if (recoveredDataFromIPKC[12] != (byte)(0x01))
				throw new DAException("Issuer PK Algorithm Indicator not '01'");
			byte[] issuerKeyModulus = new byte[0xff & recoveredDataFromIPKC[13]];
			// Short modulus lengths are copied straight from offset 15; otherwise the
			// in-certificate part plus the remainder must add up exactly to the declared length,
			// or the key is rejected as missing its remainder.
			if (issuerKeyModulus.length <= (recoveredDataFromIPKC.length - 36))
				System.arraycopy(recoveredDataFromIPKC, 15, issuerKeyModulus, 0, issuerKeyModulus.length);
			else if (issuerKeyModulus.length !=
					(issuerKeyRemainderLength + recoveredDataFromIPKC.length - 36))
			{
				tvr[0] |= 0x20;
				log.log(this, tno, 0, 
					"Issuer PK length from certificate<>actual length: " + 
					issuerKeyModulus.length + "<>" + 
					(issuerKeyRemainderLength + recoveredDataFromIPKC.length - 36));
				throw new DAException("ICC data missing required optional data: Issuer PK Remainder");
			}
			else
			{
				System.arraycopy(
					recoveredDataFromIPKC, 15, issuerKeyModulus, 0, recoveredDataFromIPKC.length - 36);
				System.arraycopy(
					issuerKeyRemainder, 0, issuerKeyModulus, recoveredDataFromIPKC.length - 36, issuerKeyRemainderLength);
			}
			// The exponent length declared in the certificate must match tag 9F32 before its bytes
			// become the issuer key exponent.
			if (issuerKeyExponent.length != (0xff & recoveredDataFromIPKC[14]))
				throw new DAException("Issuer PK exponent length from certificate<>actual length: " +
					(0xff & recoveredDataFromIPKC[14]) + "<>" +
					issuerKeyExponent.length);
			int intIssuerKeyExponent = STSPacking.byteArrayToIntArray(
				issuerKeyExponent, 0, issuerKeyExponent.length)[0];
			issuerPublicKey = new STSDa(issuerKeyModulus, intIssuerKeyExponent);
			log.log(this, tno, 2, "Issuer PK Modulus", issuerKeyModulus);
			log.log(this, tno, 2, "Issuer PK Exponent " + intIssuerKeyExponent);
			log.log(this, tno, 2, "Issuer PK Algorithm " +
				STSPacking.byteArrayToIntArray(recoveredDataFromIPKC, 12, 1)[0]);

			// "93" Signed Static Application Data
			if (!et.iccData.containsKey("93"))
			{
				tvr[0] |= 0x20;
				throw new DAException("ICC data missing required optional data: Signed Static Application Data");
			}
			byte[] signedSAData = STSEMVRegistry.getBerTlv(et.iccData, "93").getValue();
			// The signed static data must be exactly as long as the issuer key modulus for
			// recovery.
			if (issuerKeyModulus.length != signedSAData.length)
				throw new DAException("Signed Static Application Data length<>Issuer PK Modulus length: " +
					signedSAData.length + "<>" + issuerKeyModulus.length);
			byte[] recoveredDataFromSignedSAData = issuerPublicKey.recover(signedSAData);
			log.log(this, tno, 2, "Signed Static Application Data", signedSAData);
			log.log(this, tno, 2, "recovered from Signed Static Application Data", 
				recoveredDataFromSignedSAData);
			if (recoveredDataFromSignedSAData.length != signedSAData.length)
				throw new DAException("length of recovered data<>Signed Static Application Data length: " +
					recoveredDataFromSignedSAData.length + "<>" + signedSAData.length);
			if (recoveredDataFromSignedSAData[recoveredDataFromSignedSAData.length - 1] != (byte)(0xbc))
				throw new DAException("recovered SSA Data Trailer not 'BC'");
			if (recoveredDataFromSignedSAData[0] != (byte)(0x6a))
				throw new DAException("recovered SSA Data Header not '6A'");
			if (recoveredDataFromSignedSAData[1] != (byte)(0x03))
				throw new DAException("SSAD Signed Data Format not '03'");
			if (recoveredDataFromSignedSAData[2] != (byte)(0x01))
				throw new DAException("SSAD Hash Algorithm Indicator not '01'");
			int signedApplicationDataLength = 0;
			if (signedApplicationData != null)
				signedApplicationDataLength = signedApplicationData.length;
			// Static data hash input is recovered bytes 1 to length-22 followed by the collected
			// signed application data, which may be empty if no records or tag list added any.
			inputToHash = new byte[recoveredDataFromSignedSAData.length - 22 + signedApplicationDataLength];
			System.arraycopy(
				recoveredDataFromSignedSAData, 1, inputToHash, 0, recoveredDataFromSignedSAData.length - 22);
			if (signedApplicationData != null)
				System.arraycopy(
					signedApplicationData, 0, inputToHash, recoveredDataFromSignedSAData.length - 22, 
					signedApplicationDataLength);
			log.log(this, tno, 2, "input to SSAD Hash", inputToHash);
			calculatedHash = STSDa.getHash(inputToHash, 8 * inputToHash.length);
			recoveredHash = new byte[20];
			System.arraycopy(
				recoveredDataFromSignedSAData, recoveredDataFromSignedSAData.length - 21, recoveredHash, 0, 20);
			log.log(this, tno, 2, "calculated SSAD Hash", calculatedHash);
			log.log(this, tno, 2, "recovered SSAD Hash", recoveredHash);
			if (calculatedHash.length != recoveredHash.length)
				throw new DAException("SSAD Hash results are of unequal length");
			for (int ix = 0; ix < 20; ix++)
				if (calculatedHash[ix] != recoveredHash[ix])
					throw new DAException("SSAD Hash results are not the same");
			// The two bytes after the format and hash indicator are kept as tag 9F45 for later
			// use.
			byte[] dataAuthenticationCode = new byte[2];
			System.arraycopy(recoveredDataFromSignedSAData, 3, dataAuthenticationCode, 0, 
				dataAuthenticationCode.length);
			tlv = new STSBerTlv("9F45", dataAuthenticationCode.length, dataAuthenticationCode);
			storeIccData(tlv, true);
		}
		catch (DAException dae)
		{
			log.log(this, tno, 0, dae.toString());
			return false;
		}
		catch (STSDaException e)
		{
			log.log(this, tno, 0, "Data Authentication: " + e.toString());
			return false;
		}
		catch (STSDateException e)
		{
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		catch (STSBerTlvException e)
		{
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		catch (STSRegistryException e)
		{
			throw new STSApplicationLogicException("Data Authentication: " + e.toString(), true);
		}
		return true;
	}

}
