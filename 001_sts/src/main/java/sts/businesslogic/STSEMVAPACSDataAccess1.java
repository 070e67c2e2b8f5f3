/*
 * Turns the EMV data held in the inherited ICC, issuer and terminal tables into APACS-format
 * character fields, and parses an APACS ICC authorisation response back into issuer data. Values
 * come from the inherited getters. They pass through the nibble helpers: expandArray gives
 * digit-style characters, expandAPACSArray gives upper-case hex, and the compress methods reverse
 * them. The fields are then laid out as US-separated text or, for the settlement record, at fixed
 * offsets in a 256-byte buffer. In that record, a field whose tag is missing from its table is
 * overwritten with an alternating F0 pattern. The bArray field is scratch space reused by both
 * record builders.
 */
package sts.businesslogic;

import java.util.Hashtable;

import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;

/**
 * This class provides support for extracting data from an EMV transaction
 * for inclusion in the APACS format of ICC data.
 */
public class STSEMVAPACSDataAccess1 extends STSEMVDataAccess1 implements STSEMVAPACSDataAccess, STSConstants
{
	/**
	 * Version details of this class.
	 */
	private final static String version = "STS EMV APACS Data Access #1 2.60 " + "04/07/2007";
	
	/**
	 * Unit separator constant used in the packing of APACS data.
	 */
	protected final static char US = 31;
	
	/**
	 * Internal byte array buffer used in composing the ICC data.
	 */
	protected byte[] bArray;
	
	/**
	 * Two-character filler written alternately over a field whose tag is absent, and over a
	 * response code of two spaces.
	 */
	public static byte[] LOWVALUES = {(byte)'F', (byte)'0'};
	
	/**
	 * iccData and terminalData are also read directly by this class, for the DF28 lookup and the
	 * low-value checks.
	 */
	public STSEMVAPACSDataAccess1(Hashtable iccData, Hashtable issuerData,
		Hashtable terminalData)
	{
		super(iccData, issuerData, terminalData);
	}
	
	public byte[] compressArray(byte[] array)
	{
		if (array == null) {
			return new byte[0];
		}
		// Two input bytes share one output byte, so odd lengths round up; "123" (0x31 0x32 0x33)
		// packs to 0x12 0x30, leaving the last low nibble zero.
		byte[] newArray = new byte[(array.length+1)/2];
		int j=0;
		for (int i=0; i<newArray.length; i++)
		{
			// The byte cast keeps only the input's low nibble, now in the high half, so ASCII
			// digits pack directly.
			newArray[i] = (byte)(array[j++]<<4);
			if (j>=array.length) {
				break;
			}
			newArray[i] |= (byte)(array[j++]&0xf); 
		}
		return newArray;
	}
	
	public byte[] expandArray(byte[] array)
	{
		if (array == null) {
			return new byte[0];
		}
		// Each nibble becomes 0x30|n, so 0..9 give '0'..'9' while A..F give ':'..'?'. For example,
		// 0x5D becomes '5' '=' and a trailing F pad becomes '?'.
		byte[] newArray = new byte[array.length*2];
		int j=0;
		for (int i=0; i<array.length; i++)
		{
			newArray[j++] = (byte)('0' | (array[i]>>4)&0xf);
			newArray[j++] = (byte)('0' | array[i]&0xf);
		}
		return newArray;
	}

	public byte[] compressAPACSArray(byte[] array)
	{
		if (array == null) {
			return new byte[0];
		}
		byte[] newArray = new byte[(array.length+1)/2];
		int j=0;
		for (int i=0; i<newArray.length; i++)
		{
			// Letters above '9' are shifted down by 7 so 'A' (0x41) becomes 0x3A, whose low nibble
			// is 0xA. The input array itself is modified.
			if (array[j]>'9') {
				array[j] -= 7;
			}
			newArray[i] = (byte)(array[j++]<<4);
			if (j>=array.length) {
				break;
			}
			if (array[j]>'9') {
				array[j] -= 7;
			}				
			newArray[i] |= (byte)(array[j++]&0xf); 
		}
		return newArray;
	}

	public byte[] expandAPACSArray(byte[] array)
	{
		if (array == null) {
			return new byte[0];
		}
		byte[] newArray = new byte[array.length*2];
		int j=0;
		for (int i=0; i<array.length; i++)
		{
			newArray[j] = (byte)('0' | (array[i]>>4)&0xf);
			// The reverse of compressAPACSArray: nibble 0xA gives 0x3A, and adding 7 gives 'A'. So
			// 0x9F expands to "9F".
			if (newArray[j]>'9') {
				newArray[j] += 7;
			}
			j++;
			newArray[j] = (byte)('0' | array[i]&0xf);
			if (newArray[j]>'9') {
				newArray[j] += 7;
			}
			j++;
		}
		return newArray;
	}

	/**
	 * Returns the version details of this class.
	 * @return The version details as a static value.
	 */
	public String getVersion()
	{
		return version;
	}


	public byte[] getApacsMessageClass6_001(String transactionNumber)
		throws STSBusinessLogicException
	{
		throw new STSBusinessLogicException("getApacsMessageClass6_001()"
			+ ": not implemented in this version");
	}

	public byte[] getApacsMessageClass9_001(String transactionNumber)
		throws STSBusinessLogicException
	{
		throw new STSBusinessLogicException("getApacsMessageClass9_001()"
			+ ": not implemented in this version");
	}

	public byte[] getApacsMessageSubClass6_001(String transactionNumber)
		throws STSBusinessLogicException
	{
		throw new STSBusinessLogicException("getApacsMessageSubClass6_001()"
			+ ": not implemented in this version");
	}

	public byte[] getApacsMessageSubClass9_001(String transactionNumber)
		throws STSBusinessLogicException
	{
		throw new STSBusinessLogicException("getApacsMessageSubClass9_001()"
			+ ": not implemented in this version");			
	}
	
	public byte[] getApacsCardDetails()
		throws STSBusinessLogicException
	{
		try
		{
			byte[] newBuffer;
			byte[] buffer;
			
			// A negative sequence number means none is available, and no sequence field is
			// appended.
			int seqNo = getApplPANSeqNo();
			
			byte[] track2;
			track2 = getTrack2EquivalentData();
			if (track2.length > 0)
			{
				//- Remove any trailing F as an odd number of nibbles in the track2 data
				track2 = expandArray(track2);
				// After expansion an F pad nibble is the character '?' (0x3F), whose low nibble is
				// still F.
				if ( (track2[track2.length-1] & 0xF) == 0xF)
				{
					newBuffer = track2;
					track2 = new byte[newBuffer.length-1];
					System.arraycopy(newBuffer, 0, track2, 0, track2.length);
				}
				if (track2.length > 37)
				{
					//- Truncate to at most 37 characters
					newBuffer = track2;
					track2 = new byte[37];
					System.arraycopy(newBuffer, 0, track2, 0, track2.length);
				}
				if (seqNo >= 0)
				{
					// Layout is track2, US, then two sequence digits in the last two bytes. With
					// 37 track2 characters the buffer is 40 bytes.
					buffer = new byte[track2.length+3];
					System.arraycopy(expandArray(STSPacking.longToNumericByteArray(seqNo,1)), 0, buffer, buffer.length-2, 2);
				}
				else
				{
					buffer = new byte[track2.length+1];
				}
				System.arraycopy(track2, 0, buffer, 0, track2.length);
				buffer[track2.length] = US;
			}
			else
			{			
				// Only the first four of the six expanded expiry characters are copied below.
				byte[] applExpirationDate = expandArray(STSPacking.longToNumericByteArray(getApplExpirationDate(),3));
				byte[] pan = STSLanguageUtilities.getSafeBytes(getApplPAN());
				if (seqNo >= 0)
				{
					// Layout is PAN, US, four expiry characters, US, two sequence digits, which is
					// 8 bytes beyond the PAN. Without a sequence number it is PAN, US, expiry.
					buffer = new byte[pan.length+8];
					System.arraycopy(expandArray(STSPacking.longToNumericByteArray(seqNo,1)), 0, buffer, buffer.length-2, 2);
					buffer[buffer.length-3] = US;
				}
				else
				{
					buffer = new byte[pan.length+5];
				}
				System.arraycopy(pan, 0, buffer, 0, pan.length);
				buffer[pan.length] = US;
				System.arraycopy(applExpirationDate, 0, buffer, pan.length+1, 4);
			}
			return(buffer);
		}
		catch (Exception e)
		{
			// Any failure, including an array copy running past a short source, is reported as a
			// business logic exception carrying the cause text.
			throw new STSBusinessLogicException("getApacsCardDetails()"
				+ ": "+e.toString());
		}
	}

	public byte[] getApacsCashAmount()
		throws STSBusinessLogicException
	{
		byte[] ba = {(byte)'0', (byte)'0'};
		String s = Long.toString(getAmountOther());
		// A single digit is left-padded to two, so 5 gives "05". Numbers of 12 or more digits keep
		// their last 11, so 123456789012 gives "23456789012".
		if (s.length()==0)
		{
			return ba;
		}
		else if (s.length()==1)
		{
			ba[1] = (byte)s.charAt(0);
			return ba;
		}
		else if (s.length()<12)
		{
			return STSLanguageUtilities.getSafeBytes(s);
		}
		else
		{
			return STSLanguageUtilities.getSafeBytes(s.substring(s.length()-11));
		}
	}

	public byte[] getApacsEmvTerminalType()
		throws STSBusinessLogicException
	{
		// The terminal type in one-byte numeric form, expanded to two characters.
		return (expandArray(STSPacking.longToNumericByteArray((getTerminalType()),1)));
	}

	public byte[] getApacsIccAuthRequestData001()
		throws STSBusinessLogicException
	{
		// Fixed-length items are concatenated directly in upper-case hex. Items from the AID
		// onward are separated by US characters.
		StringBuffer sb = new StringBuffer(160);
		sb.append(new String(expandAPACSArray(getAC())));
		sb.append(new String(expandAPACSArray(getApplInterchangeProfile())));
		sb.append(new String(expandAPACSArray(getApplTransactionCounter())));
		sb.append(new String(expandAPACSArray(getUnpredictableNumber())));
		sb.append(new String(expandAPACSArray(getTerminalVerificationResults())));
		sb.append(new String(expandAPACSArray(STSPacking.longToNumericByteArray(getTransactionType(),1))));
		// An empty issuer application data field is sent as "0000" rather than being left out.
		bArray = getIssuerApplData();
		if (bArray.length==0)
		{
			sb.append("0000");
		} 
		else
		{
			sb.append(new String(expandAPACSArray(getIssuerApplData())));
		}
		sb.append(US);
		sb.append(new String(expandAPACSArray(getApplID())));
		sb.append(US);
		sb.append(new String(expandAPACSArray(getApplVersionNoTerminal())));
		sb.append(US);
		sb.append(new String(expandAPACSArray(getCryptoInfoData())));
		sb.append(US);
		sb.append(new String(expandAPACSArray(getCvmResults())));
		// The text is converted with the platform default charset.
		return (sb.toString().getBytes());
	}
	
	public byte[] getApacsIccSettleRecordData001()
		throws STSBusinessLogicException
	{
		// The 24 field widths below total exactly 256. Every byte starts as '0', so a field that
		// is not written keeps zeros.
		byte[] space = new byte[256];
		int i,ptr=0,bytes;
		for (i=0; i<space.length; i++)
		{
			space[i] = '0';
		}
		try {
		bytes = 2;
		i = getApplPANSeqNo();
		if (i>=0)
		{
			// Written only when a sequence number exists. Otherwise the field stays "00" unless
			// tag 5F34 is absent, in which case it becomes "F0".
			System.arraycopy(expandArray(STSPacking.longToNumericByteArray(i,(bytes+1)/2)), 0, space, ptr, bytes);
		}
		checkSubsitituteLowValues(iccData, "5F34", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 2;
		// Takes the first two bytes of the response code, so a code shorter than two bytes fails
		// the copy.
		System.arraycopy(getAuthRespCode().getBytes(), 0, space, ptr, bytes); 
		if (space[ptr]==' ' && space[ptr+1]==' ')
		{
			space[ptr] = LOWVALUES[0];
			space[ptr+1] = LOWVALUES[1];
		}
		ptr += bytes;
		bytes = 11;
		// Six numeric bytes expand to 12 characters. Starting at index 1 keeps the last 11 digits
		// of the amount.
		System.arraycopy(expandArray(STSPacking.longToNumericByteArray(getAmount(),(bytes+1)/2)), 1, space, ptr, bytes); 
		checkSubsitituteLowValues(terminalData, "81", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 2;
		System.arraycopy(expandArray(STSPacking.longToNumericByteArray(getTransactionType(),(bytes+1)/2)), 0, space, ptr, bytes); // tag 9C
		checkSubsitituteLowValues(terminalData, "9C", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 6;
		System.arraycopy(expandArray(STSPacking.longToNumericByteArray(getTransactionDate(),(bytes+1)/2)), 0, space, ptr, bytes); 
		checkSubsitituteLowValues(terminalData, "9A", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 3;
		// Two numeric bytes expand to 4 characters, and skipping the first keeps the last three
		// digits. The country code below works the same way.
		System.arraycopy(expandArray(STSPacking.longToNumericByteArray(getTransactionCurrencyCode(),(bytes+1)/2)), 1, space, ptr, bytes);
		checkSubsitituteLowValues(terminalData, "5F2A", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 3;
		System.arraycopy(expandArray(STSPacking.longToNumericByteArray(getTerminalCountryCode(),(bytes+1)/2)), 1, space, ptr, bytes); 
		// The boolean is passed through to getData unchanged.
		checkSubsitituteLowValues(terminalData, "9F1A", true, space, ptr, bytes); 
		ptr += bytes;
		bytes = 16;
		System.arraycopy(expandAPACSArray(getAC()), 0, space, ptr, bytes); 
		checkSubsitituteLowValues(iccData, "9F26", false, space, ptr, bytes);
		ptr += bytes;
		bytes = 4;
		System.arraycopy(expandAPACSArray(getApplInterchangeProfile()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(iccData, "82", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 4;
		System.arraycopy(expandAPACSArray(getApplTransactionCounter()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(iccData, "9F36", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 8;
		System.arraycopy(expandAPACSArray(getUnpredictableNumber()), 0, space, ptr, bytes); 
		checkSubsitituteLowValues(terminalData, "9F37", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 10;
		System.arraycopy(expandAPACSArray(getTerminalVerificationResults()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(terminalData, "95", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 64;
		bArray = expandAPACSArray(getIssuerApplData());
		// Variable-length items are left-aligned and space-padded to the field width. An item
		// longer than the width makes the copy fail, and that failure is reported as an exception.
		System.arraycopy(bArray, 0, space, ptr, bArray.length);
		for (i=ptr+bArray.length; i<ptr+bytes; i++)
		{
			space[i] = ' ';
		}
		checkSubsitituteLowValues(iccData, "9F10", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 4;
		System.arraycopy(expandAPACSArray(getApplUsageControl()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(iccData, "9F07", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 2;
		System.arraycopy(expandAPACSArray(getCryptoInfoData()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(iccData, "9F27", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 6;
		System.arraycopy(expandAPACSArray(getCvmResults()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(terminalData, "9F34", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 32;
		bArray = expandAPACSArray(getApplID());
		System.arraycopy(bArray, 0, space, ptr, bArray.length);
		for (i=ptr+bArray.length; i<ptr+bytes; i++)
		{
			space[i] = ' ';
		}
		checkSubsitituteLowValues(terminalData, "9F06", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 4;
		System.arraycopy(expandAPACSArray(getApplVersionNoTerminal()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(terminalData, "9F09", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 4;
		System.arraycopy(expandAPACSArray(getTransactStatusInformation()), 0, space, ptr, bytes);
		checkSubsitituteLowValues(terminalData, "9B", false, space, ptr, bytes); 
		ptr += bytes;
		bytes = 2;
		System.arraycopy(expandAPACSArray(STSPacking.longToNumericByteArray(getTerminalType(),(bytes+1)/2)), 0, space, ptr, bytes); 
		checkSubsitituteLowValues(terminalData, "9F35", true, space, ptr, bytes); 
		ptr += bytes;
		bytes = 6;
		System.arraycopy(expandAPACSArray(getTerminalCap()), 0, space, ptr, bytes); 
		checkSubsitituteLowValues(terminalData, "9F33", true, space, ptr, bytes); 
		ptr += bytes;
		bytes = 2;
		// The one-byte entry mode from getPOSEntryMode expands to two characters, for example 0x31
		// to "31". This field has no low-value check.
		System.arraycopy(expandArray(getPOSEntryMode()), 0, space, ptr, bytes);
		ptr += bytes;
		bytes = 26;
		bArray = expandArray(getTrack2EquivalentData());
		// The 0xD separator expands to '=' (0x3D), so the loop finds the start of the data after
		// the PAN. If there is no separator, i equals the length and the field is all spaces.
		for (i=0; i<bArray.length; i++)
		{
			if (bArray[i]=='=')
			{
				break;
			}
		}
		byte[] newBuffer = bArray;
		bArray = new byte[newBuffer.length-i];
		// The copied part keeps the '=' and everything after it.
		System.arraycopy(newBuffer, i, bArray, 0, bArray.length);
		System.arraycopy(bArray, 0, space, ptr, bArray.length);
		for (i=ptr+bArray.length; i<ptr+bytes; i++)
		{
			space[i] = ' ';
		}
		ptr += bytes;
		bytes = 33;
		// pad the remainder of the record with spaces
		for (i=ptr; i<ptr+bytes; i++)
		{
			space[i] = ' ';
		}
		return (space);
		}
		catch (Exception e)
		{
			throw new STSBusinessLogicException("getApacsIccSettleRecordData001()"
				+ ": "+e.toString());
		}
	}
	
	public byte[] getApacsReasonOnLineCode()
		throws STSBusinessLogicException
	{
		byte[] reasonOnLine = new byte[1];
		//- Reason-online code derived from the TVR bits
		byte[] tvr = getTerminalVerificationResults();
		// The TVR must be exactly five bytes, because individual bytes are indexed below.
		if (tvr.length!=5)
		{
			throw new STSBusinessLogicException("getApacsReasonOnLineCode()"
				+ ": TVR length incorrect: "+tvr.length+"<>5");
		}
		// Tests run in priority order and the first match wins. For example, TVR 00 00 00 90 00
		// matches 0x10 in byte 3 and gives 3 before the 0x80 test is reached.
		if ( (tvr[1] & 0x20) == 0x20)
		{
			reasonOnLine[0] = 6;
		}
		else if ( (tvr[3] & 0x10) == 0x10)
		{
			reasonOnLine[0] = 3;
		}
		else if (tvr[0] == 0x00 && tvr[1] == 0x00 && tvr[2] == 0x00 &&
				tvr[3] == 0x00 && tvr[4] == 0x00)
		{
			reasonOnLine[0] = 5;
		}
		else if ( (tvr[1] & 0x40) == 0x40 || (tvr[1] & 0x08) == 0x08 ||
				(tvr[0] & 0x10) == 0x10)
		{
			reasonOnLine[0] = 9;
		}
		else if ( (tvr[3] & 0x80) == 0x80)
		{
			reasonOnLine[0] = 16;
		}
		else if ( (tvr[3] & 0x08) == 0x08)
		{
			reasonOnLine[0] = 17;
		}
		else
		{
			reasonOnLine[0] = 8;
		}
		// The code is returned as two hex characters, so 16 gives "10" and 6 gives "06".
		return (expandAPACSArray(reasonOnLine));
	}
	
	public byte[] getApacsTerminalCountryCode()
		throws STSBusinessLogicException
	{
		String s = Integer.toString(getTerminalCountryCode());
		byte[] buffer = new byte[3];
		// Digits are right-aligned, and any digits beyond three on the left are dropped. With
		// fewer than three digits the leading bytes stay zero bytes rather than '0'; for example
		// 36 gives {0,'3','6'}.
		for (int i=buffer.length-1, j=s.length()-1; i>=0 && j>=0; i--, j--)
		{
			buffer[i] = (byte)s.charAt(j);
		}
		return (buffer);
	}

	public byte[] getApacsTransactionAmount()
		throws STSBusinessLogicException
	{
		// Same rules as the cash amount. Here the digits are converted with the platform default
		// charset.
		byte[] ba = {(byte)'0', (byte)'0'};
		String s = Long.toString(getAmount());
		if (s.length()==0)
		{
			return ba;
		}
		else if (s.length()==1)
		{
			ba[1] = (byte)s.charAt(0);
			return ba;
		}
		else if (s.length()<12)
		{
			return s.getBytes();
		}
		else
		{
			return s.substring(s.length()-11).getBytes();
		}
	}

	public byte[] getApacsTransactionCurrencyCode()
		throws STSBusinessLogicException
	{
		String s = Integer.toString(getTransactionCurrencyCode());
		byte[] buffer = new byte[3];
		for (int i=buffer.length-1, j=s.length()-1; i>=0 && j>=0; i--, j--)
		{
			buffer[i] = (byte)s.charAt(j);
		}
		return (buffer);
	}
	
	public byte[] getApacsTransactionDateAndTime()
		throws STSBusinessLogicException
	{
		try
		{
			byte[] dateAndTime = new byte[10];
			// All six date characters are copied, then the first four of the six expanded time
			// characters.
			System.arraycopy(expandArray(STSPacking.longToNumericByteArray(getTransactionDate(),3)), 0, dateAndTime, 0, 6);		
			System.arraycopy(expandArray(STSPacking.longToNumericByteArray(getTransactionTime(),3)), 0, dateAndTime, 6, 4);	
			return dateAndTime;
		}
		catch (Exception e)
		{
			throw new STSBusinessLogicException("getApacsTransactionDateAndTime()"
				+ ": "+e.toString());
		}
	}


	public void setApacsIccAuthResponseData001(byte[] iccResponseData)
	throws STSBusinessLogicException
	{
		String s = new String(iccResponseData);
		// Text before the first US is the issuer authentication data and text after it is the
		// issuer script. With no US, ptr ends past the end and no script is set.
		int ptr = s.indexOf(US);
		if (ptr<0) ptr = s.length();
		// A leading US leaves the authentication data unset.
		if (ptr>0) setIssuerAuthenticationData(compressAPACSArray(s.substring(0,ptr).getBytes()));
		ptr++;
		if (s.length()>ptr) {
			byte[] b = compressAPACSArray(s.substring(ptr).getBytes());
			setIssuerScriptPre(b);
		}
	}

	private int getCvmProcessingDecision()
	{
		if (terminalData!=null && terminalData.containsKey("DF28"))
		{
			// The first value byte is read as unsigned 0..255. The result is 0 when the table or
			// the DF28 tag is absent.
			return (((STSBerTlv)terminalData.get("DF28")).getValue()[0]&0xFF);
		}
		return (0);
	}

	public byte[] getPOSEntryMode()
		throws STSBusinessLogicException
	{
		// The result is a single ASCII digit, '1' (0x31) through '8' (0x38).
		byte[] data = new byte[1];
		//- Entry mode chosen from the terminal type and the CVM result code
		switch (getTerminalType()%10)
		{
		case 1:
		case 2:
		case 3:
			// Only the low six bits of the first CVM results byte are compared. An empty CVM array
			// makes this index fail.
			switch (getCvmResults()[0] & 0x3F)
			{
			case 0x00:
			case 0x1F:
			case 0x3F:
				if (getCvmProcessingDecision() == 1)
				{
					data[0] = 0x31;
				} 
				else
				{
					data[0] = 0x38;
				} 
				break;
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
				data[0] = 0x32;
				break;
			case 0x1E:
				data[0] = 0x31;
				break;
			default:	
				data[0] = 0x33;
				break;
			}
			break;
		default:
			switch (getCvmResults()[0] & 0x3F)
			{
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x05:
				data[0] = 0x35;
				break;
			case 0x1F:
				data[0] = 0x34;
				break;
			default:
				data[0] = 0x36;
				break;
			}
			break;
		}
		return (data);
	}
	
	protected void checkSubsitituteLowValues(Hashtable ht, String tag, boolean search, byte[] record, int ptr, int len)
	{
		// A missing tag wins over any value already copied. Because this runs after the copy, it
		// overwrites the field with F0F0... across len bytes starting at ptr.
		if (getData(ht, tag, search)==null) {
			int x = 0;
			for (int i=ptr; i<ptr+len; i++) {
				record[i] = LOWVALUES[x%2];
				x++;
			}
		}
	}
}
