package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import sts.common.STSPacking;

/**
There has never been a standard way to describe or transmit APDUs in
communications protocols.  As a result the same APDU may be written or
transmitted in different ways depending on what entity is involved or
what protocol layer, making it hard to recognize or exchange data.

The STSAPDU is an attempt to "normalize" these differences and make
exchanging and manipulating APDUs somewhat simpler.
<p>
This object allows programmatic interaction with an APDU using either 
byte-array (opaque data) or field-oriented semantics.
Once a field-oriented setter has been used, the fields are the
"new truth".  Invoking a byte-array accessor after that will require
a re-build to derive the new byte-array.
<p>
When the APDU is oversized, the Lc length field consumes two bytes
(Lc1/Lc2) instead of one.
*/
public
class STSAPDU
{
/**
 * Sentinel for a header field that has not been given a value; all real values are masked to
 * 0..255.
 */
private static final int NOT_SET = -1;

/**
 * Offsets into the short form: four header bytes, a one-byte Lc, then the data.
 */
private static final int CLA = 0;
private static final int INS = 1;
private static final int P1 = 2;
private static final int P2 = 3;
private static final int Lc = 4;
private static final int Din = 5;

/**
 * Offsets into the oversized form: Lc takes two bytes, big-endian, so the data starts at 6.
 */
private static final int Lc1 = 4;
private static final int Lc2 = 5;
private static final int Din2 = 6;

/**
 'true' if the properties of the APDU are "the source of truth" and 
 the APDU needs to be re-built from it, 'false' if the APDU is the basis.
 */
private
boolean separated = false;

/**
 'true' if this APDU may be oversized (where the Lc length field consumes 
 two bytes instead of one).
 */
private
boolean oversized;

/**
 CLA class byte (valid only if not NOT_SET)
 */
private
int cla = NOT_SET;

/**
 INS instruction byte (valid only if not NOT_SET)
 */
private
int ins = NOT_SET;

/**
 P1 parameter 1 byte (valid only if not NOT_SET)
 */
private
int p1 = NOT_SET;

/**
 P2 parameter 2 byte (valid only if not NOT_SET)
 */
private
int p2 = NOT_SET;

/**
 The Lc length of the payload data.
 Storage for the payload or other data.  Not used when 'separated' is 'false'.
 */
private
ByteArrayOutputStream payload = null;

/**
 The entire APDU expressed as a byte-array.  Not used when 'separated'
 is 'true'.
 */
private
byte[] apdu = null;

public
STSAPDU(byte[] apduData)
	{
	this(apduData, false);
	}

public
STSAPDU(byte[] apduData,
			boolean oversizedFlag)
	{
	this.separated = false;
	this.apdu = apduData;
	this.oversized = oversizedFlag;
	}

public
STSAPDU(int classByte,
			int instructionByte,
			int parameter1,
			int parameter2,
			byte[] dataField)
	{
	this(classByte, instructionByte, parameter1, parameter2, dataField, false);
	}

public
STSAPDU(int classByte,
			int instructionByte,
			int parameter1,
			int parameter2,
			byte[] dataField,
			boolean oversizedFlag)
	{
	// Every header value is masked to one byte, so 0x1A5 is stored as 0xA5.
	this.cla = ((classByte) & 0xFF);
	this.ins = ((instructionByte) & 0xFF);
	this.p1 = ((parameter1) & 0xFF);
	this.p2 = ((parameter2) & 0xFF);
	// A null data field gives an empty payload, so Lc will be 0 and the Lc byte is left out of the
	// short form.
	if (dataField == null)
		{
		payload = new ByteArrayOutputStream();
		}
	else
		{
		try
			{
			payload = new ByteArrayOutputStream(dataField.length);
			payload.write(dataField);
			}
		catch (IOException ex)
			{
			ex.printStackTrace();
			}
		}
	this.oversized = oversizedFlag;
	// The fields are the source of truth here; the byte-array is built only on the first
	// getAPDU().
	this.separated = true;
	this.apdu = null;
	}


public
int getCla()
{
	// Getters parse the byte-array into the fields first when it is still the source of truth.
	parseAPDU();
	return cla;
}

public
int setCla(int newValue)
{
	// The byte-array is parsed before it is dropped, so fields that were never set are not lost.
	invalidateAPDU();
	return ((cla = ((newValue) & 0xFF)));
}


public
int getIns()
{
	parseAPDU();
	return ins;
}

public
int setIns(int newValue)
{
	invalidateAPDU();
	return ((ins = ((newValue) & 0xFF)));
}


public
int getP1()
{
	parseAPDU();
	return p1;
}

public
int setP1(int newValue)
{
	invalidateAPDU();
	return ((p1 = ((newValue) & 0xFF)));
}


public
int getP2()
{
	parseAPDU();
	return p2;
}

public
int setP2(int newValue)
{
	invalidateAPDU();
	return ((p2 = ((newValue) & 0xFF)));
}


public
int getLc()
{
	parseAPDU();
	return payload.size();
}

public
int setLc(int newValue)
{
	/*
	to keep things simple with a buffer. if changing the size expand the
	buffer with filler or trunc the buffer as necessary.
	also just use 0 for the filler on expansion
	*/

	int lc = getLc();
	// Lc is masked to 16 bits when oversized and 8 bits otherwise, so 0x1234 becomes 0x34 in the
	// short form.
	if (oversized)
		{
		newValue &= 0xFFFF;
		}
	else
		{
		newValue &= 0xFF;
		}
	if (newValue < lc)
		{
		// Shrinking keeps the first newValue bytes of the current payload.
		setPayload(getPayload(), 0, newValue);
		}
	else if (newValue > lc)
		{
		invalidateAPDU();
		// Growing appends zero bytes, so going from 2 to 5 adds three zeros at the end.
		payload.write(new byte[newValue - lc], 0, newValue - lc);
		}
	return newValue;
}


public
byte[] getPayload()
{
	parseAPDU();
	return payload.toByteArray();
}

public
void setPayload(byte[] newValue)
{
	// A null array throws NullPointerException here.
	setPayload(newValue, 0, newValue.length);
}

public
void setPayload(byte[] newValue, int offsetInNewValue, int length)
{
	if (offsetInNewValue < 0)
		{
		throw new ArrayIndexOutOfBoundsException(offsetInNewValue);
		}
	// The whole range must lie inside newValue; a negative length is left to ByteArrayOutputStream
	// to reject.
	if ((offsetInNewValue + length) > newValue.length)
		{
		throw new ArrayIndexOutOfBoundsException(offsetInNewValue + length);
		}
	this.invalidateAPDU();
	payload = new ByteArrayOutputStream(length);
	payload.write(newValue, offsetInNewValue, length);
}

public
void writePayload(byte[] newData, int offset, int length)
{
	if (offset < 0)
		{
		throw new ArrayIndexOutOfBoundsException(offset);
		}
	// Same range rule as setPayload, but the data is appended rather than replacing the payload.
	if ((offset + length) > newData.length)
		{
		throw new ArrayIndexOutOfBoundsException(offset + length);
		}
	this.invalidateAPDU();
	payload.write(newData, offset, length);
}

public
void writePayload(byte[] newData)
{
	writePayload(newData, 0, newData.length);
}

public
void writePayload(int b)
{
	this.invalidateAPDU();
	payload.write(b);
}



public
byte[] getAPDU()
{
	// The byte-array is rebuilt from the fields only if setters have invalidated it.
	parseSeparated();
	return apdu;
}

public
void setAPDU(byte[] newValue)
{
	// This check uses the form given by the oversized flag.
	if (!isValid(newValue, oversized))
		{
		throw new IllegalArgumentException("newValue is not a valid APDU");
		}
	separated = false;
	apdu = newValue;
}


/**
 Make the properties the new source of truth.
 */
private
void invalidateAPDU()
{
	// If there is no byte-array, the fields already hold everything and nothing needs parsing.
	if (apdu != null)
		{
		parseAPDU(); /* derive the APDU properties */
		apdu = null;
		}
}


/**
 Make the APDU the new source of truth.
 */
private
void invalidateSeparated()
{
	if (separated)
		{
		parseSeparated(); /* derive the APDU */
		separated = false;
		}
}


/**
 If separated == 'false', re-parse this.apdu -> separated.
 This populates the properties of the object from the APDU.
 */
private
void parseAPDU()
{
	int dataLength;
	int dataStart;

	if (separated)
		{
		return; /* not required */
		}
	if (apdu == null)
		{
		return;  /* not required */
		}

	// This needs at least four bytes, plus any Lc and the data it names; a shorter array throws
	// ArrayIndexOutOfBoundsException.
	cla = (apdu[CLA] & 0xFF);
	ins = (apdu[INS] & 0xFF);
	p1 = (apdu[P1] & 0xFF);
	p2 = (apdu[P2] & 0xFF);
	if (oversized)
		{
		/*
		number of bytes to copy - an oversized 16-bit length
		*/
		dataLength = ((apdu[Lc1] & 0xFF) << 8) | (apdu[Lc2] & 0xFF);
		dataStart = Din2;
		}
	else
		{
		/*
		number of bytes to copy
		*/
		dataLength = (apdu.length > Lc) ? (apdu[Lc] & 0xFF) : 0; /* 8-bit length */
		dataStart = (apdu.length > Lc) ? Din : Lc;
		}
	payload = new ByteArrayOutputStream(dataLength);
	payload.write(apdu, dataStart, dataLength);
	// After a parse the fields become the truth while apdu is still cached; the two agree until a
	// setter runs.
	separated = true;
}


/**
 If separated == 'true', re-parse this.separated -> apdu.
 This re-builds this.apdu from the properties of the object.
 */
private
void parseSeparated ()
{
	ByteArrayOutputStream newAPDU;

	if (!separated)
		{
		return;  /* not required */
		}
	if (apdu != null)
		{
		return;  /* not required */
		}

	// Six extra bytes cover four header bytes plus up to two Lc bytes; the buffer grows if more is
	// needed.
	newAPDU = new ByteArrayOutputStream(payload.size() + 6);
	newAPDU.write(cla);
	newAPDU.write(ins);
	newAPDU.write(p1);
	newAPDU.write(p2);

	// The oversized form always writes a two-byte Lc, even when it is zero.
	if (oversized)
		{
		/*
		a 16 bit length
		*/
		newAPDU.write((payload.size() >> 8) & 0xFF);
		newAPDU.write((payload.size()) & 0xFF);
		}
	else if (payload.size() > 0)  /* otherwise, omit the Lc */
		{
		// A payload of 256 bytes or more does not fit this single Lc byte, so it is refused.
		if (payload.size() > 0xFF)
			{
			throw new IllegalStateException("A payload of " + payload.size() + " bytes needs an oversized APDU");
			}
		newAPDU.write(payload.size());
		}
	try
		{
		payload.writeTo(newAPDU);
		}
	catch (IOException e)
		{
		e.printStackTrace();
		}
	/*
	trailing Le of 0
	*/
	newAPDU.write(0);
	apdu = newAPDU.toByteArray();
}


private
static
StringBuffer hex(int b)
{
	StringBuffer result = new StringBuffer(2);

	b &= 0xFF;
	// Pads to two digits, so 0x0A gives "0a".
	if (b < 0x10)
		{
		result.append('0');
		}
	result.append(Integer.toHexString(b));
	return result;
}


public
boolean like(STSAPDU other)
{
	if (other == null)
		{
		return false;
		}
	// Compares only the header and the form; the payload is ignored.
	return ((this.oversized == other.oversized) &&
		(this.getCla() == other.getCla()) &&
		(this.getIns() == other.getIns()) &&
		(this.getP1() == other.getP1()) &&
		(this.getP2() == other.getP2()));
}


public
boolean equals(Object other)
{
	if (other == null)
		{
		return false;
		}
	if (!(other instanceof STSAPDU))
		{
		return false;
		}
	// Both sides are rebuilt if needed, so two APDUs made in different ways compare equal when
	// they produce the same bytes.
	byte[] otherAPDU = ((STSAPDU) other).getAPDU();
	byte[] thisAPDU = getAPDU();
	if (thisAPDU.length != otherAPDU.length)
		{
		return false;
		}
	for (int i = 0; i < thisAPDU.length; ++i)
		{
		if (thisAPDU[i] != otherAPDU[i])
			{
			return false;
			}
		}
	return true;
}


public
int hashCode()
{
	// This is built from the same bytes as equals, so equal APDUs give equal hashes.
	int hash = 0x41;
	byte[] data = getAPDU();
	for (int i = 0; i < data.length; ++i)
		{
		hash = 31 * hash + data[i];
		}
	return hash;
}


public
String toString()
{
	StringBuffer result = new StringBuffer();
	byte[] apdu = getAPDU();

	result.append("STSAPDU[")
			.append(STSPacking.fromPackedByteSpaced(apdu, 0, apdu.length));
	result.append("]");
	return result.toString();
}


public static
boolean isValid(byte[] inputData,
					 int offset,
					 int length,
					 boolean oversized)
	{
	int dataLength;
	int dataOffset;

	// Offset and length are not checked for being negative.
	if ((offset + length) > inputData.length)
		{
		return false;
		}
	if (oversized)
		{
		// The oversized form needs six bytes to hold its Lc.
		if (length < 6)
			{
			return false;
			}
		dataLength = (((inputData[offset + 4] & 0xFF) << 8) |
				(inputData[offset + 5] & 0xFF));
		dataOffset = 6;
		}
	else
		{
		if (length < 4)
			{
			return false;
			}
		dataLength = (length > Lc) ? (inputData[offset + Lc] & 0xFF) : 0;
		dataOffset = Din;
		}
	/*
	the data length (if any) must be there in its entirety
	*/
	if ((dataLength > 0) && (length < (dataOffset + dataLength + 1)))
		{
		return false;
		}
	// The upper limit allows up to twice dataLength of trailing bytes after the data.
	if (length > (dataOffset + dataLength + dataLength + 1))
		{
		return false;
		}
	return true;
}

public static
boolean isValid(byte[] inputData, boolean oversizedFlag)
	{
	return STSAPDU.isValid(inputData, 0, inputData.length, oversizedFlag);
	}

public static
boolean isValid(byte[] inputData)
	{
	return STSAPDU.isValid(inputData, 0, inputData.length, false);
	}

public static
boolean isValid(byte[] inputData, int offset, int length)
	{
	return STSAPDU.isValid(inputData, offset, length, false);
	}

}
