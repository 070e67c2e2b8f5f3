package sts.applicationlogic;

import java.util.Calendar;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSDate;
import sts.common.STSDateException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSKey;
import sts.common.STSPacking;
import sts.logging.STSLogging;

public class STSEMVApplicationLogic extends STSApplicationLogic implements STSEMVConstants {
        private Calendar transactionTime;
        private byte[] rid;
        private STSDa issuerPublicKey = null;
        private byte[] signedApplicationData;
        private STSEMVTerminal et;
        private STSLogging log;
        private STSBerTlv tlv;
        private int tno;
        private byte[] tvr;

        /**
         * Recovers the ICC public key in two stages: the CA key recovers the issuer key from tag
         * 8F/90/92/9F32 data, then the issuer key recovers the ICC key from 9F46/9F48/9F47 data.
         * Returns null on any check failure (already logged); only a date parsing failure is
         * rethrown.
         */
        private STSDa getIccPublicKey(byte[] rid)
                throws STSApplicationLogicException {
        	
            try {

                /*
                 * IcPK REMOVAL and IPKC REMOVAL
                 */

                // get the relevant Certification Authority Public Key 

                if( rid==null)
                    throw new DAException( "application missing RID");

                if( !et.iccData.containsKey("8F")) {
                    // Sets the TVR bit for missing ICC data before failing; the same bit is set on
                    // every missing-data path below.
                    tvr[0] |= 0x20;                    
                    throw new DAException( "ICC data missing required optional data: Certification Authority PK Index");
                }

                byte[] capki = STSEMVRegistry.getBerTlv( et.iccData, "8F").getValue();

                // write capki to terminal data

                tlv = STSEMVRegistry.getBerTlv( et.terminalData, "9F22");
                if( tlv != null) {
                    tlv.setReadWrite();
                    tlv.getValue()[0] = capki[0];
                    tlv.setReadOnly();
                }

                // Key lookup string is RID followed by the CA index, packed to text; this same
                // prefix is used for the revocation lookup.
                byte[] temp = new byte[ capki.length + rid.length];
                System.arraycopy( rid, 0, temp, 0, rid.length);
                System.arraycopy( capki, 0, temp, rid.length, capki.length);

                String ridCAPKI = STSPacking.fromPackedByte( temp, 0, temp.length);

                log.log( this, tno, 2, "Certification Authority PK Index", capki);
                log.log( this, tno, 2, "Registered Application Provider Identifier", rid);

                if( !et.terminalKeys.containsKey( ridCAPKI))
                    throw new DAException( "Terminal data missing Certification Authority Public Key '" + ridCAPKI+"'");

                STSKey retrievedCAKey = (STSKey)et.terminalKeys.get(ridCAPKI);
                STSDa retrievedCAKeySda = retrievedCAKey.getKey();

                log.log( this, tno, 2, "Certification Authority PK Modulus", retrievedCAKey.getModulus());
                log.log( this, tno, 2, "Certification Authority PK Exponent " +retrievedCAKey.getExponent());
                log.log( this, tno, 2, "Certification Authority PK Algorithm " +retrievedCAKey.getAlgorithm());

                // Only algorithm 1 is accepted for the CA key.
                if( retrievedCAKey.getAlgorithm() != 1)
                    throw new DAException( "Certification Authority PK Algorithm "+retrievedCAKey.getAlgorithm()+" not supported");


                /*
                 * IPKC RECOVERY
                 */

                if( !et.iccData.containsKey( "90")) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: Issuer PK Certificate");
                }

                byte[] issuerPublicKeyCertificate = STSEMVRegistry.getBerTlv( et.iccData,"90").getValue();

                // check length

                if( retrievedCAKey.getModulusLength() != issuerPublicKeyCertificate.length)
                    throw new DAException( "Issuer PK Certificate length<>CA PK Modulus length: "+issuerPublicKeyCertificate.length+"<>"+retrievedCAKey.getModulusLength());

                byte[] recoveredDataFromIPKC = retrievedCAKeySda.recover( issuerPublicKeyCertificate);

                log.log( this, tno, 2, "Issuer PK Certificate", issuerPublicKeyCertificate);
                log.log( this, tno, 2, "recovered from Issuer PK Certificate", recoveredDataFromIPKC);

                // check length

                if( recoveredDataFromIPKC.length != issuerPublicKeyCertificate.length)
                    throw new DAException( "length of recovered data<>Issuer PK Certificate length: "+recoveredDataFromIPKC.length+"<>"+issuerPublicKeyCertificate.length);

                int issuerKeyRemainderLength;


                /*
                 * IPKC COMPLETION
                 */

                // check Data Trailer

                if( recoveredDataFromIPKC[recoveredDataFromIPKC.length-1] != (byte)0xBC)
                    throw new DAException( "recovered IPKC Data Trailer not 'BC'");

                // check Data Header

                if( recoveredDataFromIPKC[0] != 0x6A)
                    throw new DAException( "recovered IPKC Data Header not '6A'");

                // check IPK Certificate Format

                if( recoveredDataFromIPKC[1] != 0x02)
                    throw new DAException( "IPK Certificate Format not '02'");

                // check IPKC Hash Algorithm Indicator

                if( recoveredDataFromIPKC[11] != 0x01)
                    throw new DAException( "IPKC Hash Algorithm Indicator not '01'");

                // retrieve Issuer key remainder

                byte[] issuerKeyRemainder = null;
                issuerKeyRemainderLength = 0;

                if( et.iccData.containsKey( "92")) {
                    issuerKeyRemainder = STSEMVRegistry.getBerTlv( et.iccData,"92").getValue();
                    issuerKeyRemainderLength = issuerKeyRemainder.length;
                } else if( (0xFF & recoveredDataFromIPKC[13]) > recoveredDataFromIPKC.length-36) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: Issuer PK Remainder");
                }

                // retrieve Issuer key exponent

                if( !et.iccData.containsKey( "9F32")) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: Issuer PK Exponent");
                }

                byte[] issuerKeyExponent = STSEMVRegistry.getBerTlv( et.iccData,"9F32").getValue();
                
                if( issuerKeyRemainder!=null)
                    log.log( this, tno, 2, "Issuer PK Remainder", issuerKeyRemainder);
                else
                    log.log( this, tno, 2, "Issuer PK Remainder not present and not required");
                log.log( this, tno, 2, "Issuer PK Exponent", issuerKeyExponent);

                // calculate Hash

                byte[] inputToHash = new byte[recoveredDataFromIPKC.length-22+issuerKeyRemainderLength+issuerKeyExponent.length];
                // Hash input is the recovered certificate minus header byte, trailing 20-byte hash
                // and trailer byte, i.e. length-22 bytes starting at offset 1, followed by
                // remainder and exponent. For a 128-byte certificate that is bytes 1..106.
                System.arraycopy( recoveredDataFromIPKC, 1, inputToHash, 0, recoveredDataFromIPKC.length-22); // Certificate Format
                if( issuerKeyRemainder!=null)
                    System.arraycopy( issuerKeyRemainder, 0, inputToHash, recoveredDataFromIPKC.length-22, issuerKeyRemainderLength);
                System.arraycopy( issuerKeyExponent, 0, inputToHash, recoveredDataFromIPKC.length-22+issuerKeyRemainderLength, issuerKeyExponent.length);
                log.log( this, tno, 2, "input to IPKC Hash", inputToHash);

                byte[] calculatedHash = STSDa.getHash( inputToHash, 8*inputToHash.length);

                byte[] recoveredHash = new byte[20];
                // The recovered hash sits just before the trailer byte: for a 128-byte block,
                // bytes 107..126.
                System.arraycopy( recoveredDataFromIPKC, recoveredDataFromIPKC.length-21, recoveredHash, 0, 20);

                log.log( this, tno, 2, "calculated IPKC Hash", calculatedHash);
                log.log( this, tno, 2, "recovered IPKC Hash", recoveredHash);

                // check Hash

                if( calculatedHash.length != recoveredHash.length)
                    throw new DAException( "IPKC Hash results are of unequal length");

                // The hash is compared byte for byte over all 20 bytes; the length check above
                // guarantees both arrays hold 20.
                for( int ix=0; ix<20; ix++)
                    if( calculatedHash[ix] != recoveredHash[ix])
                        throw new DAException( "IPKC Hash results are not the same");

                /*
                 * ICCPK RETRIEVAL and RECOVERY PREPARATION
                 */

                byte[] bPAN = STSEMVRegistry.getBerTlv( et.iccData,"5A").getValue();

                String sPAN = STSPacking.fromPackedByte( bPAN, 0, bPAN.length);
                String sII =STSPacking.fromPackedByte( recoveredDataFromIPKC, 2, 4);

                // The issuer identifier occupies the first 8 packed digits of the certificate;
                // digits past the third may be padded with 'F', and the comparison stops at the
                // first pad. The first three digits must always match the PAN.
                for( int ix=0; ix<8; ix++) {
                    if( ix >= 3 && sII.charAt(ix)=='F')
                        break;
                    if( sII.charAt(ix) != sPAN.charAt(ix))
                        throw new DAException( "PAN "+sPAN+" does not correspond with II "+sII);
                }

                /*
                 * IPK CERTIFICATE EXPIRATION and REVOCATION
                 */

                if(STSDate.isExpiredMMYY( transactionTime, recoveredDataFromIPKC, 8-2))
                    throw new DAException( "Issuer PK Certificate has Expired");

                // A revocation entry is keyed by RID plus CA index plus the 3-byte certificate
                // serial from offset 8; its mere presence in terminalKeys marks the certificate
                // revoked.
                if( et.terminalKeys.containsKey( ridCAPKI+STSPacking.fromPackedByte( recoveredDataFromIPKC, 8, 3)))
                    throw new DAException( "Issuer PK Certificate has been revoked");

                /*
                 * IPK REMAINDER CONCATENATION
                 */

                // check Issuer PK Algorithm Indicator

                if( recoveredDataFromIPKC[12] != 0x01)
                    throw new DAException( "Issuer PK Algorithm Indicator not '01'");

                byte[] issuerKeyModulus = new byte[ (0xFF & recoveredDataFromIPKC[13])];

                // Either the whole modulus fits in the certificate, or certificate part plus
                // remainder must add up exactly to the declared length; any other total is treated
                // as a missing remainder.
                if( issuerKeyModulus.length <= recoveredDataFromIPKC.length-36)
                    System.arraycopy( recoveredDataFromIPKC, 15, issuerKeyModulus, 0, issuerKeyModulus.length);
                else if( issuerKeyModulus.length == issuerKeyRemainderLength + recoveredDataFromIPKC.length-36) {
                    System.arraycopy( recoveredDataFromIPKC, 15, issuerKeyModulus, 0, recoveredDataFromIPKC.length-36);
                    System.arraycopy( issuerKeyRemainder, 0, issuerKeyModulus, recoveredDataFromIPKC.length-36, issuerKeyRemainderLength);
                } else {
                    tvr[0] |= 0x20;                    
                    log.log( this, tno, 0, "Issuer PK length from certificate<>actual length: "+issuerKeyModulus.length+"<>"+(issuerKeyRemainderLength+recoveredDataFromIPKC.length-36));
                    throw new DAException( "ICC data missing required optional data: Issuer PK Remainder");
                }

                // check Issuer PK exponent

                if( issuerKeyExponent.length != (0xFF & recoveredDataFromIPKC[14]))
                    throw new DAException( "Issuer PK exponent length from certificate<>actual length: "+(0xFF & recoveredDataFromIPKC[14])+"<>"+issuerKeyExponent.length);

                // fully reconstructed issuer public key

                int intIssuerKeyExponent = STSPacking.byteArrayToIntArray( issuerKeyExponent, 0, issuerKeyExponent.length)[0];

                // Stored in the field so the issuer key stays available after this method returns.
                issuerPublicKey = new STSDa( issuerKeyModulus, intIssuerKeyExponent);

                log.log( this, tno, 2, "Issuer PK Modulus", issuerKeyModulus);
                log.log( this, tno, 2, "Issuer PK Exponent "+intIssuerKeyExponent);
                log.log( this, tno, 2, "Issuer PK Algorithm "+STSPacking.byteArrayToIntArray( recoveredDataFromIPKC, 12, 1)[0]);
                
                
                /*
                 * Removal of ICCPK
                 */
                
                if( !et.iccData.containsKey( "9F46")) {
                    tvr[0] |= 0x20;                    
                    throw new DAException( "ICC data missing required optional data: ICC PK Certificate");
                }
                
                byte[] cardPublicKeyCertificate = STSEMVRegistry.getBerTlv( et.iccData,"9F46").getValue();

                // check length

                if( issuerKeyModulus.length != cardPublicKeyCertificate.length)
                    throw new DAException( "ICC PK Certificate length<>Issuer PK Modulus length: "+cardPublicKeyCertificate.length+"<>"+issuerKeyModulus.length);
                
                
                /*
                 * ICCPKC recovery
                 */
                
                byte[] recoveredDataFromCPKC = issuerPublicKey.recover( cardPublicKeyCertificate);

                log.log( this, tno, 2, "ICC PK Certificate", cardPublicKeyCertificate);
                log.log( this, tno, 2, "recovered from ICC PK Certificate", recoveredDataFromCPKC);

                // check length

                if( recoveredDataFromCPKC.length != cardPublicKeyCertificate.length)
                    throw new DAException( "length of recovered data<>ICC PK Certificate length: "+recoveredDataFromCPKC.length+"<>"+cardPublicKeyCertificate.length);
                
                
                /*
                 * ICCPKC completion
                 */
                
                // check Data Trailer

                if( recoveredDataFromCPKC[recoveredDataFromCPKC.length-1] != (byte)0xBC)
                    throw new DAException( "recovered IccPKC Data Trailer not 'BC'");

                // check Data Header

                if( recoveredDataFromCPKC[0] != 0x6A)
                    throw new DAException( "recovered IccPKC Data Header not '6A'");

                // check IccPK Certificate Format

                if( recoveredDataFromCPKC[1] != 0x04)
                    throw new DAException( "IccPK Certificate Format not '04'");

                // check IccPKC Hash Algorithm Indicator

                if( recoveredDataFromCPKC[17] != 0x01)
                    throw new DAException( "IccPKC Hash Algorithm Indicator not '01'");
                
                // retrieve ICC key remainder

                byte[] cardKeyRemainder = null;
                int cardKeyRemainderLength = 0;

                if( et.iccData.containsKey( "9F48")) {
                    cardKeyRemainder = STSEMVRegistry.getBerTlv( et.iccData,"9F48").getValue();
                    cardKeyRemainderLength = cardKeyRemainder.length;
                } else if( (0xFF & recoveredDataFromCPKC[19]) > recoveredDataFromCPKC.length-42) {
                    tvr[0] |= 0x20;                    
                    throw new DAException( "ICC data missing required optional data: ICC PK Remainder");
                }
                
                // retrieve ICC key exponent

                if( !et.iccData.containsKey( "9F47")) {
                    tvr[0] |= 0x20;
                    throw new DAException( "ICC data missing required optional data: ICC PK Exponent");
                }

                byte[] cardKeyExponent = STSEMVRegistry.getBerTlv( et.iccData,"9F47").getValue();
                
                if( cardKeyRemainder!=null)
                    log.log( this, tno, 2, "ICC PK Remainder", cardKeyRemainder);
                else
                    log.log( this, tno, 2, "ICC PK Remainder not present and not required");
                log.log( this, tno, 2, "ICC PK Exponent", cardKeyExponent);

                // calculate Hash

                int signedApplicationDataLength = 0;
                if(signedApplicationData!=null)
                    signedApplicationDataLength = signedApplicationData.length;
                
                // Unlike the issuer hash, the ICC hash also covers signedApplicationData, appended
                // after the exponent when it is set.
                inputToHash = new byte[recoveredDataFromCPKC.length-22+cardKeyRemainderLength+cardKeyExponent.length+signedApplicationDataLength];
                System.arraycopy( recoveredDataFromCPKC, 1, inputToHash, 0, recoveredDataFromCPKC.length-22); // Certificate Format
                if( cardKeyRemainder!=null)
                    System.arraycopy( cardKeyRemainder, 0, inputToHash, recoveredDataFromCPKC.length-22, cardKeyRemainderLength);
                System.arraycopy( cardKeyExponent, 0, inputToHash, recoveredDataFromCPKC.length-22+cardKeyRemainderLength, cardKeyExponent.length);
                if(signedApplicationData!=null)
                    System.arraycopy( signedApplicationData, 0, inputToHash, recoveredDataFromCPKC.length-22+cardKeyRemainderLength+cardKeyExponent.length, signedApplicationDataLength);
                
                log.log( this, tno, 2, "input to IccPKC Hash", inputToHash);

                calculatedHash = STSDa.getHash( inputToHash, 8*inputToHash.length);

                recoveredHash = new byte[20];
                System.arraycopy( recoveredDataFromCPKC, recoveredDataFromCPKC.length-21, recoveredHash, 0, 20);

                log.log( this, tno, 2, "calculated IccPKC Hash", calculatedHash);
                log.log( this, tno, 2, "recovered IccPKC Hash", recoveredHash);

                // check Hash

                if( calculatedHash.length != recoveredHash.length)
                    throw new DAException( "IccPKC Hash results are of unequal length");

                for( int ix=0; ix<20; ix++)
                    if( calculatedHash[ix] != recoveredHash[ix])
                        throw new DAException( "IccPKC Hash results are not the same");
                
                // Check PAN from certificate corresponds to PAN from other source

                for( int ix=0, iy=2; ix<bPAN.length; ix++, iy++) {
                    if( bPAN[ix] != recoveredDataFromCPKC[iy])
                        throw new DAException( "PAN "+sPAN+" does not correspond with recovered PAN "+STSPacking.fromPackedByte( recoveredDataFromCPKC, 2, 10));
                }
                                
                /*
                 * ICC PK certificate expiration
                 */

                if(STSDate.isExpiredMMYY( transactionTime, recoveredDataFromCPKC, 10+2))
                    throw new DAException( "ICC PK Certificate has Expired");
                
                /*
                 * Recover ICC PK modulus
                 */
                
                // check PK Algorithm Indicator

                if( recoveredDataFromCPKC[18] != 0x01)
                    throw new DAException( "ICC PK Algorithm Indicator not '01'");

                byte[] cardKeyModulus = new byte[ (0xFF & recoveredDataFromCPKC[19])];

                // Same rule as for the issuer key, with the ICC offsets 21 and length-42.
                if( cardKeyModulus.length <= recoveredDataFromCPKC.length-42)
                    System.arraycopy( recoveredDataFromCPKC, 21, cardKeyModulus, 0, cardKeyModulus.length);
                else if( cardKeyModulus.length == cardKeyRemainderLength + recoveredDataFromCPKC.length-42) {
                    System.arraycopy( recoveredDataFromCPKC, 21, cardKeyModulus, 0, recoveredDataFromCPKC.length-42);
                    System.arraycopy( cardKeyRemainder, 0, cardKeyModulus, recoveredDataFromCPKC.length-42, cardKeyRemainderLength);
                } else {
                    tvr[0] |= 0x20;                    
                    log.log( this, tno, 0, "ICC PK length from certificate<>actual length: "+cardKeyModulus.length+"<>"+(cardKeyRemainderLength+recoveredDataFromCPKC.length-42));
                    throw new DAException( "ICC data missing required optional data: ICC PK Remainder");
                }
                
                // check ICC PK exponent

                if( cardKeyExponent.length != (0xFF & recoveredDataFromCPKC[20]))
                    throw new DAException( "ICC PK exponent length from certificate<>actual length: "+(0xFF & recoveredDataFromCPKC[20])+"<>"+cardKeyExponent.length);

                // fully reconstructed ICC public key

                int intCardKeyExponent = STSPacking.byteArrayToIntArray( cardKeyExponent, 0, cardKeyExponent.length)[0];

                log.log( this, tno, 2, "ICC PK Modulus", cardKeyModulus);
                log.log( this, tno, 2, "ICC PK Exponent "+intCardKeyExponent);
                log.log( this, tno, 2, "ICC PK Algorithm "+STSPacking.byteArrayToIntArray( recoveredDataFromCPKC, 18, 1)[0]);
                
                return new STSDa( cardKeyModulus, intCardKeyExponent);
                
            } catch (DAException dae) {
                log.log( this, tno, 0, dae.toString());
                return null;
            } catch (STSDaException e) {
                log.log( this, tno, 0, "Data Authentication: "+e.toString());
                return null;
            } catch (STSDateException e) {
                // Date errors are not treated as a failed check; they are rethrown with the flag
                // set to true.
                throw new STSApplicationLogicException( "Data Authentication: "+e.toString(), true);
            }
        }

}
