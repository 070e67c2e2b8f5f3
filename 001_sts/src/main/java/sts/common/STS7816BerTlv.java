package sts.common;

/**
 * Title: STS BER-TLV object representation
 * Description: This represents an STS BER-TLV compliant with ISO/IEC 7816-4
 *
 * @version 1.0
 */


public class STS7816BerTlv{

    /**
     * This class implements BER-TLV objects with Tag and Length fields as defined in ISO/IEC 7816-4
     * The value field data is copied from the source, so the class holds a copy
     */

    private static final String version="STS 7816 BER-TLV 1.0 17/11/2005";
    /**
     * Tag bit 0x20 in the first byte marks a constructed object, whose value holds nested TLVs.
     */
    private static final boolean CONSTRUCTED = true;
    private static final boolean PRIMITIVE   = false;

    /** Format of the BER-TLV value data */
    public static final int FORMAT_UNSPECIFIED           =  0;
    public static final int FORMAT_ALPHA                 =  1;
    public static final int FORMAT_ALPHANUMERIC           =  2;
    public static final int FORMAT_ALPHANUMERIC_SPECIAL  =  3;
    public static final int FORMAT_BINARY                =  4;
    public static final int FORMAT_COMPRESSED_NUMERIC    =  5;
    public static final int FORMAT_NUMERIC               =  6;
    public static final int FORMAT_VARIABLE               = 7;

    private boolean checked=false; // The Length or value format is OK
    private boolean typeIsConstructed = false;
    private boolean readOnly = true;
    private boolean excludefromDolStatus = false;
    private int constructed_pointer = 0;
    private int format = FORMAT_UNSPECIFIED;
    private int lengthMin = -1;
    private int lengthMax = -1;
    private byte[] value;
    private String name = "<unknown>";
    private String tag;  // Tag held in unpacked format


    public static String getVersion(){
	return version;
    }


    /**
     * Create the STS representation of BER TLV from a tag and a value
     *
     * @param tag    The BER tag of the TLV object, in ASCII hexadecimal
     * @param length The number of value bytes to copy
     * @param value Binary data containing the new TLV value, without tag and length bytes
     */
    public STS7816BerTlv(String tag, int length, byte [] value) throws STSBerTlvException
    {
	unpackTlv(tag, length, value, 0);
    }


    /**
     * Create the STS representation of BER TLV from a tag and a value with an offset in the value
     *
     * @param tag    The BER tag of the TLV object, in ASCII hexadecimal
     * @param length The number of value bytes to copy
     * @param value Binary data containing the new TLV value, without tag and length bytes
     * @param start offset to copy from
     */
    public STS7816BerTlv(String tag, int length, byte [] value, int start) throws STSBerTlvException
    {
	unpackTlv(tag, length, value, start);
    }


    /**
     * Create the STS representation of BER TLV from a TLV object
     *
     * @param tlv    Binary data containing a TLV, with tag, length and value. This is copied
     */
    public STS7816BerTlv(byte [] tlv) throws STSBerTlvException
    {
	unpackTlv(tlv, 0, tlv.length);
    }


    /**
     * Create the STS representation of BER TLV from a TLV object with an offset in the string
     *
     * @param tlv    Binary data containing a TLV, with tag, length and value. This is copied
     * @param start offset to start from
     * @param size Length of the TLV. This is the total length of tag, length and value fields
     */
    public STS7816BerTlv(byte [] tlv, int start, int size) throws STSBerTlvException
    {
	unpackTlv(tlv, start, size);
    }


    private void unpackTlv(String tag, int length, byte [] value, int start) throws STSBerTlvException
    {

	if ((length >= 0) && (start >= 0)) {
	    // Tag is given as hex text, two characters per byte, e.g. "9F02" packs to 0x9F 0x02.
	    try {   //  to pack/check the Tag

		if ((tag == null) || (tag.length() < 1)) {
		    throw new STSBerTlvException("missing Tag");
		} else if (tag.length() % 2 != 0) {
		    throw new STSBerTlvException("Tag is an odd length");
		}

		byte [] bTag = new byte[tag.length()/2];  // Byte buffer for packed Tag
		STSPacking.toPackedByte(bTag, 0, tag, 0, tag.length());

		// Now check the Tag byte(s)
		if ((bTag[0] & 0x1F) != 0x1F) {  // Single byte Tag
		    if (bTag.length != 1) {
			throw new STSBerTlvException("Tag length incompatible with first byte");
		    }
		} else {
		    if (bTag.length < 2) {
			throw new STSBerTlvException("Tag length incompatible with first byte");
		    } else {
			int ix;
			// Later tag bytes have bit 0x80 set except the last; the first clear one must be the
			// final byte, or the text length disagrees with the tag bytes.
			for (ix=1; ix<bTag.length; ++ix) {
			    if ((bTag[ix] & 0x80) == 0x00) {break;}  // End of Tag bytes
			}
			if (ix != bTag.length-1) {
			    throw new STSBerTlvException("Tag length incompatible with byte contents");
			}
		    }
		}
		typeIsConstructed = ((bTag[0] & 0x20) != 0);  // Contructed?
		this.tag = STSPacking.fromPackedByte(bTag, 0, bTag.length);
	    } catch (STSPackingException e) {
		throw new STSBerTlvException("Tag: "+e.toString());
	    }

	    // Copy in the value
	    this.value = new byte[length];
	    if (length != 0) {
		if (length + start> value.length) {
		    throw new STSBerTlvException("Tag '"+this.tag
					       +"': Value contains insufficient data: "
					       +value.length+"<"+(length+start));
		}
		System.arraycopy(value, start, this.value, 0, length);
	    }
	} else {
	    throw new STSBerTlvException("parameters can not be negative");
	}
    }


    private void unpackTlv(byte [] tlv, int start, int size) throws STSBerTlvException
    {
	// Any TLV needs at least one tag byte and one length byte.
	if ((tlv == null) || (start < 0) || (size < 2)) {  // Min 1 tag & 1 length byte
	    // throw exception for incorrect parameters
	    throw new STSBerTlvException("unpackTlv(): incorrect parameters");
	} else if ((size > 0) && (start >= tlv.length)) {
	    // throw exception since start >= length (if size>0)
	    throw new STSBerTlvException("unpackTlv(): insufficient data");
	}


	// verify that at least a minimum length is requested
	if (size <= 0) {
	    throw new STSBerTlvException("unpackTlv(): all BER-TLV object(s) erased");
	}

	int nextPtr   = start;            // Next character in tlv[] to process
	int limitPtr  = start + size;      // Limit to next scan/fill process


	int tagLength = getTagLength(tlv, nextPtr, limitPtr);
	tag = STSPacking.fromPackedByte(tlv, nextPtr, tagLength);
	typeIsConstructed = ((tlv[nextPtr] & 0x20) != 0);  // Contructed?
	nextPtr += tagLength;

	int lengthLength = getLengthLength(tag, tlv, nextPtr, limitPtr);
	int givenLength  = getLength(tag, tlv, nextPtr, lengthLength, limitPtr); // length of 'value' element

	// Total bytes consumed, e.g. tag 9F02, length 06 and six value bytes give 2 + 1 + 6 = 9.
	int tlvSize = tagLength + lengthLength + givenLength;  // The actual size of the TLV object
	if (tlvSize > size) {
	    // throw exception insufficient data
	    throw new STSBerTlvException("unpackTlv(): Tag '"+tag+"': insufficient data: missing "+(tlvSize-size)+" bytes");
	}
	else if (start + tlvSize > tlv.length) {
	    // throw exception unavailable data
	    throw new STSBerTlvException("unpackTlv(): Tag '"+tag+"': unavailable data: missing "+(start + tlvSize - tlv.length)+" bytes");
	}
	else if (tlvSize < size) {
	    if (start + size > tlv.length) {
		// Throw exception for insufficient data
		throw new STSBerTlvException("unpackTlv(): Tag '"+tag+"': "+(start+size-tlv.length)+" more bytes specified than are available");
	    } else {
		int ix=start+tlvSize;
		if (ix < start+size) {
		    throw new STSBerTlvException("unpackTlv(): Tag '"+tag+"': additional data: "+(size-tlvSize)+" bytes");
		}
	    }
	}

	nextPtr += lengthLength;


	value = new byte[givenLength];
	System.arraycopy(tlv, nextPtr, value, 0, value.length);
    }


    public boolean isConstructed()
    {
	return typeIsConstructed;
    }


    public boolean isExcludefromDol()
    {
	return excludefromDolStatus;
    }


    public void setExcludefromDol(boolean status)
    {
	excludefromDolStatus = status;
    }


    public int getFormat()
    {
	return format;
    }


    public String getName()
    {
	return name;
    }

    public void setFormat(int format)
    {
        this.format = format;
    }


    public String getTag()
    {
	return tag;
    }


    public int getLength()
    {
	return value.length;
    }


    public int getLengthMin() // Minimum data length for this object
    {
	return lengthMin;
    }


    public int getLengthMax() // Maximum data length for this object
    {
	return lengthMax;
    }


    public void setFormatOK(boolean formatOK)
    {
	checked = formatOK;
    }


    public boolean isFormatOK()
    {
	return checked;
    }


    public byte [] getValue()
    {
	// Read-write objects hand out the internal array so callers can edit it in place; read-only
	// ones get a copy.
	if (!readOnly) {
	    return value;        // We don't copy if read/write permission
	} else {
	    byte [] result = new byte[value.length];
	    System.arraycopy(value, 0, result, 0, result.length);
	    return result;
	}
    }


    public long getValueAsLong() throws STSBerTlvException
    {
	if (value.length == 0) {  // Just in case
	    throw new STSBerTlvException("Tag '"+tag+"' contains no value");
	}

	long longValue = 0l;
	// Binary is big-endian unsigned; the check refuses a shift that would push set bits out of the
	// top byte.
	if (format == FORMAT_BINARY) {
	    for (int ix=0; ix<value.length; ++ix) {
		if ((longValue & 0xFF00000000000000l) != 0) {
		    throw new STSBerTlvException("Tag '"+tag+"' contains a value which is larger than a long integer");
		}

		longValue <<= 8;
		longValue |= (0xFF & value[ix]);
	    }
	} else  if (format == FORMAT_NUMERIC) {
	    for (int ix=0; ix<value.length; ++ix) {
		if (longValue*100 < longValue) {
		    throw new STSBerTlvException("Tag '"+tag+"' contains a value which is larger than a long integer");
		}

		longValue *= 100;
		longValue += (value[ix] & 0x0F);
		longValue += 10*((value[ix] & 0xF0) >> 4);
	    }
	} else if (format == FORMAT_COMPRESSED_NUMERIC) {
	    for (int ix=0; ix<value.length; ++ix) {
		if ((value[ix] & 0xFF) == 0xFF) break;
		if ((value[ix] & 0x0F) == 0x0F) {
		    if (longValue*10 < longValue) {
			throw new STSBerTlvException("Tag '"+tag+"' contains a value which is larger than a long integer");
		    }

		    longValue *= 10;
		    longValue += ((value[ix] & 0xF0) >> 4);
		    break;
		}

		if (longValue*100 < longValue) {
		    throw new STSBerTlvException("Tag '"+tag+"' contains a value which is larger than a long integer");
		}

		longValue *= 100;
		longValue += (value[ix] & 0x0F);
		longValue += 10*((value[ix] & 0xF0) >> 4);
	    }
	} else if ((format == FORMAT_ALPHANUMERIC)
		   || (format == FORMAT_ALPHANUMERIC_SPECIAL)) {
	    int valueLength;
	    for (valueLength=0; valueLength<value.length; ++valueLength) {
		if (value[valueLength] == 0) {break;}
	    }
	    if (valueLength > 0) {
		try {
		    longValue = new Long(new String(value, 0, valueLength)).longValue();
		} catch (NumberFormatException e) {
		    throw new STSBerTlvException("Tag '"+tag+"' cannot return as a long integer: "+e.toString());
		}
	    }
	} else {
	    throw new STSBerTlvException("Tag '"+tag+"' cannot retrieve long integer value in current Format ("+format+")");
	}

	return longValue;
    }


    /**
     * The value array keeps its length; the number is fitted into it or the call fails. Objects
     * are read-only unless setReadWrite() was called.
     */
    public void setValue(long longValue) throws STSBerTlvException
    {
	long newValue = longValue;
    	if (readOnly){
	    throw new STSBerTlvException("Tag '"+tag+"' is read-only");
	} else if (format == FORMAT_BINARY) {

	    // Writes from the last byte backwards and zero-fills the left once the number runs out,
	    // e.g. 0x1234 in 3 bytes gives 00 12 34.
	    int ix=value.length-1;
	    int i = 0;
	    for (; ix >= 0; --ix) {
		value[ix] = (byte)newValue;
		newValue >>>= 8;
		if (newValue == 0) {
		    i = ix-1;
		    for (; i >= 0; --i) {value[i] = 0;}  // 'Right justify'
		    return;
		}
	    } // end for loop

	    // On overflow the value is zeroed before the exception, so no partial number is left
	    // behind.
	    for (i=0; i<value.length; ++i) {value[i] = (byte)0;}
	    throw new STSBerTlvException("Tag '"+tag+"' cannot store "+longValue+" in "+value.length+" bytes");

	} else if (format == FORMAT_NUMERIC)  { // Unsigned NUMERIC, right justified
	    if (newValue < 0) {
		throw new STSBerTlvException("Tag '"+tag
					   +"' cannot store negative numbers");
	    }
	
	    // Fills two digits per byte from the right, low digit in the low nibble, e.g. 1234 in 3
	    // bytes gives 00 12 34.
	    int ix=value.length-1;
	    int i = 0;
	    for (; ix >= 0; --ix) {
		value[ix] = (byte)(newValue % 10);
	    	newValue /= 10;
	    	if (newValue == 0) break;
		value[ix] |= (byte)((newValue % 10) << 4);
	    	newValue /= 10;
	    	if (newValue == 0) break;
	    } // end for loop
	    if (ix >= 0) { // value fitted
		i = ix-1;
		for (; i >= 0; --i) {value[i] = 0;}  // 'Right justify' value
	    } else {
		for (i=0; i<value.length; ++i) value[i] = (byte)0;
		throw new STSBerTlvException("Tag '"+tag
					   +"' cannot store "+longValue+" in "
					   +value.length+" bytes");
	    }

	} else if (format == FORMAT_COMPRESSED_NUMERIC)  { // Unsigned COMPRESSED NUMERIC, left justified, padded with 0xFF
	    if (newValue < 0) {
		throw new STSBerTlvException("Tag '"+tag
					   +"' cannot store negative numbers");
	    }

	    // Note: we cannot use the same algorithm as for Numeric!
	    long lx = newValue;
	    long mult=1;
	    while ((lx /= 10) != 0) {mult *= 10;}
	
	    int ix=0;   // Start at left hand end of value

	    // Emits digits from the left; an odd digit count ends with an 0xF low nibble, e.g. 123 in
	    // 3 bytes gives 12 3F FF.
	    while (ix <= value.length-1) {
		value[ix] = (byte)((newValue / mult) << 4);
		newValue %= mult;
		mult /= 10;
		if (mult == 0) {
		    value[ix] |= 0x0F;
		    break;
		}

		value[ix] |= (byte)(newValue / mult);
		newValue %= mult;
		mult /= 10;
		if (mult == 0) break;
		    
	    	++ix; 
	    } // end while loop

	    // If the loop ran past the last byte the number did not fit, so the value is zeroed and
	    // the call fails.
	    if (ix <= value.length-1) { 
	    	int i = ix+1;
	    	for (; i<value.length; ++i) value[i] = (byte)0xFF;  // 'Left justify' value with 0xFF
	    } else {
	    	for (ix=0; ix<value.length; ++ix) value[ix] = (byte)0;
		throw new STSBerTlvException("Tag '"+tag
					   +"' cannot store "+longValue+" in "
					   +value.length+" bytes");
	    }

	} else if ((format == FORMAT_ALPHANUMERIC)
		   || (format == FORMAT_ALPHANUMERIC_SPECIAL)) {
	    if (newValue < 0) {
		throw new STSBerTlvException("Tag '"+tag
					   +"' cannot store negative numbers");
	    }

	    // Digits are written as characters from the left and the rest is padded with zero bytes.
	    String sNewValue = Long.toString(newValue);
	    byte [] bNewValue = sNewValue.getBytes();
	    if (bNewValue.length > value.length) {
		throw new STSBerTlvException("Tag '"+tag
					   +"' cannot store "+longValue+" in "
					   +value.length+" bytes");
	    }

	    System.arraycopy(bNewValue, 0, value, 0, bNewValue.length);
	    for (int ix=bNewValue.length; ix<value.length; ++ix) {
		value[ix] = '\000';  // Fill remainder with nulls.
	    }

	} else {  // Not a recognised format
	    throw new STSBerTlvException("Tag '"+tag
				       +"' cannot store "+longValue+" in current Format ("
				       +format+")");
	}
    }


    public void setReadOnly()
    {
	readOnly = true;
    }


    public void  setReadWrite()
    {
	readOnly = false;
    }


    public boolean isReadOnly()
    {
	return readOnly;
    }


    public void setName(String tagName)
    {
	name = tagName;
    }


    public void setLengthMin(int length)
    {
	lengthMin = length;
    }


    public void setLengthMax(int length)
    {
	lengthMax = length;
    }


    public byte [] getTlv()  throws STSBerTlvException
    {

	// Up to 127 takes one length byte; longer values take a 0x80-plus-count byte followed by
	// big-endian length bytes, e.g. 300 gives 82 01 2C.
	byte [] lengthData = new byte [5];  // Up to 4 length bytes plus the leading length-of-length byte
	int lengthTmp = value.length;
	int lengthBytes = 0;
	if (value.length < 128) {
	    lengthData[lengthBytes++] = (byte)lengthTmp;
	} else {
	    // The bytes are collected least significant first and written out in reverse below.
	    do {
		lengthData[lengthBytes++] = (byte)(lengthTmp % 256);
		lengthTmp = lengthTmp >>> 8;
	    } while (lengthTmp != 0);
	    lengthData[lengthBytes] = (byte)(0x80 | lengthBytes);
	    ++lengthBytes;
	}

	byte [] result = new byte[tag.length()/2+lengthBytes+value.length];
	try {
	    int iy = STSPacking.toPackedByte(result, 0, tag, 0, tag.length());

	    int ix=lengthBytes-1;
	    for (; ix>=0; --ix){result[iy++] = lengthData[ix];}

	    for (ix=0; ix<value.length; ++ix){result[iy++] = value[ix];}

	    return result;
	} catch (STSPackingException e) {
	    throw new STSBerTlvException(".getbytes(): "+e.toString());
	}
    }


    /**
     * Resets iteration over the nested objects of a constructed value.
     */
    public STS7816BerTlv getFirstSTSBerTLV() throws STSBerTlvException
    {
	// reset the pointer in the data Object
	constructed_pointer = 0;
	// call getNextSTSBerTLV()
	return getNextSTSBerTLV();
    }


    public STS7816BerTlv getNextSTSBerTLV()  throws STSBerTlvException
    {

	if (!typeIsConstructed) {
	    throw new STSBerTlvException("not a Constructed data object");
	}

	// Zero and 0xFF bytes between nested objects are skipped as padding.
	while (constructed_pointer < value.length) { // Look for next *valid* Tag
	    if ((value[constructed_pointer] == '\000') || (value[constructed_pointer] == (byte)0xFF)) {
		// remove null & 0xFF, if at start of data portion
		++constructed_pointer;
	    } else {
		break;
	    }
	}
	if (constructed_pointer >= value.length) {    // End of data
	    return null;
	}

	// get next STSBerTLV
	int tagLength = getTagLength(value, constructed_pointer, value.length);
	String tag = STSPacking.fromPackedByte(value, constructed_pointer,tagLength);

	int lengthLength =  getLengthLength(tag,
					    value, constructed_pointer+tagLength, value.length);
	int givenLength  = getLength(tag,
				     value, constructed_pointer+tagLength, lengthLength, value.length);
	int size = tagLength+lengthLength+givenLength;

	// reset the pointer for the data Object once validated
	constructed_pointer += size;

	// Check if not reached the end of the data object
	if (constructed_pointer > value.length) {
	    // throw exception insufficient data
	    throw new STSBerTlvException("getNextSTSBerTLV(): Tag '"+tag+"': insufficient data: missing "+(constructed_pointer-value.length)+" bytes");
	}

	// create STSBerTLV from the data object update index
	return new STS7816BerTlv(value, constructed_pointer-size, size);
    }


    public byte [] getFirstTlv() throws STSBerTlvException
    {
	// reset the pointer in the data Object
	constructed_pointer = 0;
	// call getNextTlv()
	return getNextTlv();
    }


    public byte [] getNextTlv()  throws STSBerTlvException
    {

	if (!typeIsConstructed) {
	    throw new STSBerTlvException("not a Constructed data object");
	}

	while (constructed_pointer < value.length) { // Look for next *valid* Tag
	    if ((value[constructed_pointer] == '\000') || (value[constructed_pointer] == (byte)0xFF)) {
		// remove null & 0xFF, if at start of data portion
		++constructed_pointer;
	    } else {
		break;
	    }
	}
	if (constructed_pointer >= value.length) {    // End of data
	    return null;
	}

	// get next TLV
	int tagLength = getTagLength(value, constructed_pointer, value.length);
	String tag = STSPacking.fromPackedByte(value, constructed_pointer,tagLength);

	int lengthLength =  getLengthLength(tag,
					    value, constructed_pointer+tagLength, value.length);
	int givenLength  = getLength(tag,
				     value, constructed_pointer+tagLength, lengthLength, value.length);
	int size = tagLength+lengthLength+givenLength;

	// reset the pointer for the data Object once validated
	constructed_pointer += size;

	// Check if not reached the end of the data object
	if (constructed_pointer > value.length) {
	    // throw exception insufficient data
	    throw new STSBerTlvException("getNextSTSBerTLV(): Tag '"+tag+"': insufficient data: missing "+(constructed_pointer-value.length)+" bytes");
	}

	// copy the TLV bytes out of the data object
	byte [] result = new byte[size];
	System.arraycopy(value, constructed_pointer-size, result, 0, size);
	return result;
    }


    /**
     * Returns the number of tag bytes from tagStart, following continuation bytes until one has
     * bit 0x80 clear.
     */
    private int getTagLength(byte [] tlv, int tagStart, int tagEnd)
	throws STSBerTlvException
    {

	int il = tagStart;
	if ((tlv[il++] & 0x1F) == 0x1F) {
	    do {
		if (il >= tlv.length) {
		    throw new STSBerTlvException("getTagLength(): insufficient data");
		} else if (il >= tagEnd) {
		    throw new STSBerTlvException("getTagLength(): insufficient data");
		}
	    } while ((tlv[il++] & 0x80) != 0x00);
	}
	return il-tagStart;
    }



    private int getLengthLength(String tag, byte [] tlv, int lengthStart, int lengthEnd)
    throws STSBerTlvException
    {

	if ((lengthStart >= tlv.length) || (lengthStart >= lengthEnd)) {
	    throw new STSBerTlvException("Tag '"+tag+"': getLengthLength(): insufficient data");
	}

	// Bit 0x80 clear means a short-form length held in this one byte.
	if ((tlv[lengthStart] & 0x80) == 0x00) {
	    return 1;
	}

	if ((tlv[lengthStart] & 0x7F) > 2) {  // EMV allows at most 2 subsequent length bytes
	    throw new STSBerTlvException("Tag '"+tag
				       +"': getLengthLength(): length encoded on "
				       +((tlv[lengthStart] & 0x7F)+1)+" bytes: this is too many for EMV");
	}

	// Counts the leading byte itself, e.g. 0x82 gives 3 length bytes.
	return (tlv[lengthStart] & 0x7F)+1;
    }



    private int getLength(String tag,
			  byte [] tlv, int lengthStart, int lengthLength, int lengthEnd)
	throws STSBerTlvException
    {

	if ((lengthStart+lengthLength) > lengthEnd) {  // insufficient length bytes
	    throw new STSBerTlvException("getLength(): Tag '"+tag+"': insufficient data");
	}
	else if (lengthStart+lengthLength > tlv.length) { // unavailable length-words
	    throw new STSBerTlvException("getLength(): Tag '"+tag+"': insufficient data");
	}

	if (lengthLength == 1) {
	    if ((0x80 & tlv[lengthStart]) != 0) { //and if msb bit set
		throw new STSBerTlvException("getLength(): Tag '"+tag+"': first length byte meaningless");
	    }
	    return (0x7F & tlv[lengthStart]);
	}

	// Will be > 1 length byte(s)
	long iMultiplier = 1;
	long length = 0;
	// Reads the subsequent length bytes from the last backwards, so the first byte after the lead
	// is the most significant.
	for (int ix=lengthStart+lengthLength-1; ix>lengthStart; --ix) {
	    length += (iMultiplier * (0xFF & tlv[ix]));
	    iMultiplier *= 0x100L;
	    // The limit keeps the start offset plus the length within int range for later array use.
	    if (length > (Integer.MAX_VALUE - (lengthStart+lengthLength))) {
		throw new STSBerTlvException("getLength(): Tag '"+tag
					   +"': length exceeds "+(Integer.MAX_VALUE - (lengthStart+lengthLength)));
	    }
	}
	return (int)length;
    }

} // end STS7816BerTlv
