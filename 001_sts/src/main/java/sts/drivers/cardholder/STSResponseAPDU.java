package sts.drivers.cardholder;

import sts.common.ByteArrayUtils;
import sts.common.STSPacking;

/**
 * A response APDU: the data followed by the two status word bytes SW1 SW2. It is the response
 * twin of STSAPDU.
 */
public
class STSResponseAPDU
{
private
byte[] apdu;

public
STSResponseAPDU(byte[] apduData)
	{
	// A null array throws NullPointerException.
	this(apduData, 0, apduData.length);
	}

public
STSResponseAPDU(byte[] buffer, int offset, int length)
	{
	apdu = new byte[length];
	// Copied, so later changes to the caller's buffer do not reach this response.
	System.arraycopy(buffer, offset, apdu, 0, length);
	}

/**
 * @return the whole response, data and status word
 */
public
byte[] getAPDU()
	{
	return apdu.clone();
	}

/**
 * @return the data without the status word; empty when the response is two bytes or shorter
 */
public
byte[] getData()
	{
	// E.g. a 5-byte response gives 3 data bytes, and a 1-byte one gives none.
	byte[] data = new byte[Math.max(0, apdu.length - 2)];
	System.arraycopy(apdu, 0, data, 0, data.length);
	return data;
	}

/**
 * @return the last two bytes, or the whole response when it is shorter
 */
public
byte[] getStatusWord()
	{
	byte[] sw = new byte[Math.min(2, apdu.length)];
	// Taken from the end, so a 1-byte response returns that byte.
	System.arraycopy(apdu, apdu.length - sw.length, sw, 0, sw.length);
	return sw;
	}

/**
 * @return true when the response ends with the given bytes, such as a status word
 */
public
boolean isA(byte[] suffix)
	{
	return ByteArrayUtils.check(apdu, suffix);
	}

public
String toString()
	{
	return STSPacking.fromPackedByte(apdu, 0, apdu.length);
	}
}
