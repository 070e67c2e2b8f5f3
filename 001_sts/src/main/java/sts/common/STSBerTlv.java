package sts.common;

public class STSBerTlv {
  private static final String version = new String("STS BER-TLV 1.70 24/03/2005");

  private static final boolean CONSTRUCTED = true;
  private static final boolean PRIMITIVE = false;
  private boolean checked = false;
  private boolean typeIsConstructed = false;
  private boolean readOnly = true;
  private boolean excludefromDolStatus = false;
  private int constructed_pointer = 0;
  public static final int FORMAT_UNSPECIFIED = 0;
  public static final int FORMAT_ALPHA = 1;
  public static final int FORMAT_ALPHANUMERIC = 2;
  public static final int FORMAT_ALPHANUMERIC_SPECIAL = 3;
  public static final int FORMAT_BINARY = 4;
  public static final int FORMAT_COMPRESSED_NUMERIC = 5;
  public static final int FORMAT_NUMERIC = 6;
  public static final int FORMAT_VARIABLE = 7;
  private int format = FORMAT_UNSPECIFIED;
  private int lengthMin = -1;
  private int lengthMax = -1;

  private byte[] value;
  private String name = "<unknown>"; // name of the tag, like "Tag 42" or "Last Transaction time stamp"
  private String tag;

  /**
   * get the BER-TLV version
   * @return the BER-TLV version
   */
  public static String getVersion() {
    return version;
  }

  /**
   * constructs a BER-TLV with a computed length field
   * @param tag       STAG
   * @param length    length of the data to be taken from <I>value</I>
   * @param value     BER-TLV value
   * @throws STSBerTlvException
   * @see STSBerTlvException
   */
  public STSBerTlv(String tag, int length, byte[] value) throws STSBerTlvException {
    unpackTlv(tag, length, value, 0);
  }

  /**
   * constructs a BER-TLV with a computed length field. Offers a position
   * pointer into <I>value</I>
   * @param tag       STAG
   * @param length    length of the data to be taken from <I>value</I>
   * @param value     BER-TLV value
   * @param start     start-pointer within <I>value</I>
   * @throws STSBerTlvException
   * @see STSBerTlvException
   */
  public STSBerTlv(String tag, int length, byte[] value, int start) throws STSBerTlvException {
    unpackTlv(tag, length, value, start);
  }

  /**
   * constructs a BER-TLV from the given byte array
   * @param tlv TLV as byte array
   * @throws STSBerTlvException
   * @see STSBerTlvException
   */
  public STSBerTlv(byte[] tlv) throws STSBerTlvException {
    unpackTlv(tlv, 0, tlv.length);
  }

  /**
   * constructs a BER-TLV from a (smaller) byte array
   * @param tlv   TLV as byte array, e.g. as part of a BER-TLV with constructed value field 
   * @param start start-position within the byte array
   * @param size  size of the TLV within the byte array
   * @throws STSBerTlvException
   * @see STSBerTlvException
   */
  public STSBerTlv(byte[] tlv, int start, int size) throws STSBerTlvException {
    unpackTlv(tlv, start, size);
  }

  /**
   * Decodes the TLV (called by all constructors with String parameters)
   * @param tag       STAG
   * @param length    length of the data field
   * @param value     BER-TLV value
   * @param start     start offset
   * @throws STSBerTlvException
   */
  private void unpackTlv(String tag, int length, byte[] value, int start) throws STSBerTlvException {
    if ( length < 0 || start < 0 )
      throw new STSBerTlvException("parameters can not be negative");

    // Evaluate the tag into tag-string + constructed-status

    try {
      if ( tag == null || tag.length() < 1 )
        throw new STSBerTlvException("missing Tag");

                                  // packed byte-format for comparison with lengths & first tag-byte

      if ( tag.length() % 2 != 0 )  // odd tag_length cannot have meaning yet
        throw new STSBerTlvException("Tag is an odd length");

      byte[] bTag = new byte[tag.length() / 2];
      STSPacking.toPackedByte(bTag, 0, tag, 0, tag.length());
    
                                  // check coding of the tag
      if ((bTag[0] & 0x1f) != 0x1f ) { // not a multiple-tag-byte encoded tag
        if ( bTag.length != 1 )
          throw new STSBerTlvException("Tag length incompatible with first byte");
      }
      else {                      // multiple-tag-byte encoded tag
        if ( bTag.length < 2 )
          throw new STSBerTlvException("Tag length incompatible with first byte");
        int ix;
        // Subsequent bytes carry 0x80 while more follow; only the last byte may have it clear.
        for ( ix = 1
            ; ix < bTag.length && ((bTag[ix] & 0x80) != 0)
            ; ix++
            );
        if ( ix != bTag.length - 1 )
          throw new STSBerTlvException("Tag length incompatible with byte contents");
      }                           // end of multiple-tag-byte encoded tag
    
                                  // constructed
      typeIsConstructed = ((bTag[0] & 0x20) != 0);

      this.tag = STSPacking.fromPackedByte(bTag, 0, bTag.length);
    }
    catch ( STSPackingException pe ) {
      throw new STSBerTlvException("Tag: " + pe.toString());
    }

    this.value = new byte[length];

    if ( length != 0 ) {
      // Only checked when length is non-zero, so a zero length accepts any value array, even an
      // empty one.
      if (length + start > value.length ) {
        throw new STSBerTlvException("Tag '" + this.tag
                                     + "': Value contains insufficient data: " + value.length
                                     + "<" + (length + start));
      }
      
      System.arraycopy(value, start, this.value, 0, length);
    }
  } // method unpackTlv

  ////////////////////////////////////////////////

  /**
   * Decodes the TLV (called by constructors with byte[] parameters)
   * @param start     start offset
   * @param size      maximum amount of data from start
   * @param tlv       TLV as byte array
   * @throws STSBerTlvException
   */
  private void unpackTlv(byte[] tlv, int start, int size) throws STSBerTlvException {
    // parameter checks

    if ( tlv == null || start < 0 || size < 2 )
      throw new STSBerTlvException("unpackTlv(): incorrect parameters");

    // size is already at least 2 here, so these size checks always pass.
    if ( size > 0)
      if ( start >= tlv.length )
        throw new STSBerTlvException("unpackTlv(): insufficient data");

    if ( size > 0 ) {
            // Analyze the tag
      int nextPtr = start;          // the pointer into tlv[] to the next unprocessed byte
      int limitPtr = start + size;  // size limit
      int tagLength = getTagLength(tlv, nextPtr, limitPtr);
      tag = STSPacking.fromPackedByte(tlv, nextPtr, tagLength);
      typeIsConstructed = ((tlv[nextPtr] & 0x20) != 0);
      nextPtr += tagLength;
      int lengthLength = getLengthLength(tag, tlv, nextPtr, limitPtr);
      int givenLength = getLength(tag, tlv, nextPtr, lengthLength, limitPtr);
      int tlvSize = tagLength + lengthLength + givenLength;

      // The encoded object may not extend past the given size nor past the end of the array.
      if ( tlvSize > size ) {
        throw new STSBerTlvException("unpackTlv(): Tag '" + tag
                                     + "': insufficient data: missing "
                                     + (tlvSize - size) + " bytes");
      }

      if ( start + tlvSize > tlv.length ) {
        throw new STSBerTlvException("unpackTlv(): Tag '" + tag
                                     + "': unavailable data: missing "
                                     + (start + tlvSize - tlv.length) + " bytes");
      }

      // Trailing bytes after the object within size are refused: the span has to hold exactly one
      // TLV.
      if ( tlvSize < size ) {
        if ( start + size > tlv.length )
          throw new STSBerTlvException("unpackTlv(): Tag '" + tag
                                       + "': " + (start + size - tlv.length)
                                       + " more bytes specified than are available");
        int ix = start + tlvSize;
        if ( ix < start + size )
          throw new STSBerTlvException("unpackTlv(): Tag '" + tag
                                       + "': additional data: " + (size - tlvSize) + " bytes");
      }

      nextPtr += lengthLength;
      value = new byte[givenLength];
      System.arraycopy(tlv, nextPtr, value, 0, value.length);
    } // (size > 0)
    else
      throw new STSBerTlvException("unpackTlv(): all BER-TLV object(s) erased");
  } // method unpackTlv

  ////////////////////////////////////////////////

  /**
   * indicates if the BER-TLV is constructed or primitive
   * @return true if constructed, false otherwise
   */
  public boolean isConstructed() {
    return typeIsConstructed;
  }

  public boolean isExcludefromDol() {
      return excludefromDolStatus;
  }

  public void setExcludefromDol(boolean status) {
      excludefromDolStatus = status;
  }

  public int getFormat() {
      return format;
  }

  public String getName() {
      return name;
  }

  public void setFormat(int format) {
    this.format = format;
  }
  /**
   * retrieves the tag of the TLV
   * @return the tag
   */
  public String getTag() {
    return tag;
  }

  /**
   * retrieves the length of the data field
   * @return the data field length
   */
  public int getLength() {
    return value.length;
  }

  public int getLengthMin() {
    return lengthMin;
  }

  public int getLengthMax() {
    return lengthMax;
  }

  public void setFormatOK(boolean formatOK) {
    checked = formatOK;
  }

  public boolean isFormatOK() {
    return checked;
  }
  /**
   * retrieves the data (value / content) field
   * @return the data field as byte array
   */
  public byte[] getValue() {
    // Writable objects return the live array so callers can change the value in place; read-only
    // ones get a copy.
    if ( !readOnly )            // writable: hand out the inner byte array itself
      return value;

    byte[] result = new byte[value.length];
    System.arraycopy(value, 0, result, 0, result.length);

    return result;
  }

  /**
   * Returns the data field as a long integer
   * @throws STSBerTlvException
   * @return the data field as long integer
   */
  public long getValueAsLong() throws STSBerTlvException {
    if ( value.length == 0 )
      throw new STSBerTlvException("Tag '" + tag + "' contains no value");

    long longValue = 0L;
    if ( format == FORMAT_BINARY ) {
      for ( int ix = 0; ix < value.length; ix++ ) {
        if ( (longValue & 0xff00000000000000L) != 0 )
          throw new STSBerTlvException(
              "Tag '"
              + tag
              + "' contains a value which is larger than a long integer");
        longValue <<= 8;
        longValue |= 0x000000ff & (long) value[ix];
      }
    }
    else if ( format == FORMAT_NUMERIC ) {
      for ( int ix = 0; ix < value.length; ix++ ) {
        // Each byte holds two BCD digits, low nibble is the ones digit, high nibble is the tens
        // digit: bytes 0x12 0x34 give 1234.
        if ((longValue * 100) < longValue )
          throw new STSBerTlvException(
              "Tag '"
              + tag
              + "' contains a value which is larger than a long integer");
        longValue *= 100;
        longValue += value[ix] & 0x0f;
        longValue += 10 * ((value[ix] & 0xf0) >> 4);
      }
    }
    else if ( format == FORMAT_COMPRESSED_NUMERIC ) {
      // A 0xFF byte ends the digits, so filler bytes at the end are skipped.
      for ( int ix = 0; ix < value.length && (value[ix] & 0x000000ff) != 0xff; ix++ ) {
        // A low nibble of 0xF marks an odd digit count: only the high digit counts and the loop
        // ends. Bytes 0x12 0x3F give 123.
        if ( (value[ix] & 0x0f) == 0x0f ) {
          if ((longValue * 10) < longValue )
            throw new STSBerTlvException(
                "Tag '"
                + tag
                + "' contains a value which is larger than a long integer");
          longValue *= 10;
          longValue += (value[ix] & 0xf0) >> 4;
          return longValue;
        }
        else {
          if ((longValue * 100) < longValue )
            throw new STSBerTlvException(
                "Tag '"
                + tag
                + "' contains a value which is larger than a long integer");
          longValue *= 100;
          longValue += value[ix] & 0x0f;
          longValue += 10 * ((value[ix] & 0xf0) >> 4);
        }
      }
    }
    else if ( format == FORMAT_ALPHANUMERIC || format == FORMAT_ALPHANUMERIC_SPECIAL ) {
      int ix;
      // The digit string stops at the first zero byte; an all-zero value leaves the result at 0
      // with no parse.
      for ( ix = 0; ix < value.length && value[ix] != 0; ix++ );
      if (ix > 0 )
        try {
          longValue = (new Long(new String(value, 0, ix))).longValue();
        }
        catch ( NumberFormatException nfe ) {
          throw new STSBerTlvException(
              "Tag '"
              + tag
              + "' cannot return as a long integer: "
              + nfe.toString());
        }
    }
    else {
      throw new STSBerTlvException(
          "Tag '"
          + tag
          + "' cannot retrieve long integer value in current Format ("
          + format
          + ")");
    }

    return longValue;
  } // method getValueAsLong

  public void setValue(long longValue) throws STSBerTlvException {
    long newValue = longValue;
    if ( readOnly )
      throw new STSBerTlvException("Tag '" + tag + "' is read-only");

    if ( format == FORMAT_BINARY ) {
      int ix;
      // Bytes are filled from the right end; the loop stops as soon as the remaining value is 0,
      // so ix points at the last byte written.
      for ( ix = value.length - 1
          ; ix >= 0
          ; ix-- ) {
        value[ix] = (byte) newValue;
        newValue >>>= 8;
        // Because of the unsigned shift, a negative long fills every byte and then fails if value
        // has fewer than 8 bytes.
        if ( newValue == 0 )
          break;
      }
      // ix below 0 means the number did not fit; the value is zeroed before the throw so that no
      // partly written number is left.
      if ( ix < 0 ) {
        for ( ix = 0; ix < value.length; ix++ ) {
          value[ix] = 0;      // finally, clear the object value
        }
        throw new STSBerTlvException(
            "Tag '"
            + tag
            + "' cannot store "
            + longValue
            + " in "
            + value.length
            + " bytes");
      }
      // Clears the leading bytes that the loop did not reach, so an earlier larger value leaves no
      // high bytes behind.
      for ( --ix; ix >= 0; ix-- ) {
        value[ix] = 0;
      }
    }
    else if ( format == FORMAT_NUMERIC ) {
      if ( newValue < 0 )
        throw new STSBerTlvException("Tag '" + tag + "' cannot store negative numbers");

      int ix;
      for ( ix = value.length - 1
          ; ix >= 0
          ; ix-- ) {
        // Two decimal digits per byte, right-aligned: 1234 stored in 3 bytes gives 00 12 34.
        value[ix] = (byte) (newValue % 10);
        if ((newValue /= 10 ) == 0 )
          break;
        value[ix] |= (byte) ((newValue % 10) << 4);
        if ((newValue /= 10 ) == 0 )
          break;
      }
      if ( ix < 0 ) {
        for ( ix = 0; ix < value.length; ix++ ) {
          value[ix] = 0;      // finally, clear the object value
        }
        throw new STSBerTlvException(
            "Tag '"
            + tag
            + "' cannot store "
            + longValue
            + " in "
            + value.length
            + " bytes");
      }
      for ( --ix; ix >= 0; ix-- ) {
        value[ix] = 0;
      }
    }
    else if ( format == FORMAT_COMPRESSED_NUMERIC ) {
      if ( newValue < 0 )
        throw new STSBerTlvException("Tag '" + tag + "' cannot store negative numbers");

      long lx = newValue;
      long mult = 1;
      // mult becomes the power of ten of the leading digit, e.g. 1000 for 1234, so digits are
      // taken from the left.
      while ((lx /= 10 ) != 0 )
        mult *= 10;

      int ix;
      for ( ix = 0
          ; ix <= value.length - 1
          ; ix++ ) {
        // Digits are left-aligned, high nibble first; an odd count ends with a 0xF low nibble: 123
        // in 3 bytes gives 12 3F FF.
        value[ix] = (byte) ((newValue / mult) << 4);
        newValue %= mult;
        if ((mult /= 10 ) == 0 ) {
          value[ix] |= (byte) 0x0f;
          break;
        }
        value[ix] |= (byte) ((newValue / mult));
        newValue %= mult;
        if ((mult /= 10 ) == 0 )
          break;
      }
      // ix past the end means digits were still left; the value is zeroed before the throw.
      if ( ix > value.length - 1 ) {
        for ( ix = 0; ix < value.length; ix++ ) {
          value[ix] = 0;      // finally, clear the object value
        }
        throw new STSBerTlvException(
            "Tag '"
            + tag
            + "' cannot store "
            + longValue
            + " in "
            + value.length
            + " bytes");
      }
      // Bytes after the last digit are set to 0xFF filler, which getValueAsLong treats as the end.
      for ( ++ix; ix < value.length; ix++ ) {
        value[ix] = (byte) 0xff;
      }
    }
    else if ( (format == FORMAT_ALPHANUMERIC) || (format == FORMAT_ALPHANUMERIC_SPECIAL) ) {
      if ( newValue < 0 )
        throw new STSBerTlvException("Tag '" + tag + "' cannot store negative numbers");

      String sNewValue = Long.toString(newValue);
      // The digits are left-aligned and the tail is zero-filled, matching the stop at a zero byte
      // in getValueAsLong.
      byte[] bNewValue = sNewValue.getBytes();
      if (bNewValue.length > value.length )
        throw new STSBerTlvException(
            "Tag '"
            + tag
            + "' cannot store "
            + longValue
            + " in "
            + value.length
            + " bytes");
      System.arraycopy(bNewValue, 0, value, 0, bNewValue.length);
      for ( int ix = bNewValue.length; ix < value.length; ix++ ) {
        value[ix] = 0x00;
      }
    }
    else {
      throw new STSBerTlvException(
          "Tag '"
          + tag
          + "' cannot store "
          + longValue
          + " in current Format ("
          + format
          + ")");
    }
  } // method setValue

  ////////////////////////////////////////////////

  /**
   * switch this BER-TLV between read-only and read-write access
   *
   */
  public void setReadOnly() {
    readOnly = true;
  }

  public void setReadWrite() {
    readOnly = false;
  }
  public boolean isReadOnly() {
    return readOnly;
  }

  public void setName(String tagName) {
    name = tagName;
  }

  public void setLengthMin(int length) {
    lengthMin = length;
  }

  public void setLengthMax(int length) {
    lengthMax = length;
  }

  /**
   * Allow reading the TLV as byte array
   * @throws STSBerTlvException
   * @return the TagLengthValue as byte array
   */
  public byte[] getTlv() throws STSBerTlvException {
    // Five bytes are enough for a 4-byte int length plus the 0x8n count byte.
    byte[] lengthData = new byte[5];
    int lengthTmp = value.length;
    int lengthBytes = 0;

    // Lengths under 128 use the single short-form byte; longer ones use long form 0x80|n followed
    // by n bytes, high first: 300 gives 82 01 2C.
    if ( value.length < 0x80 ) {
      lengthData[lengthBytes++] = (byte) lengthTmp;
    }
    else {
      // Bytes are collected low first and written in reverse order below, so the count byte,
      // stored last, comes out first.
      do {
        lengthData[lengthBytes++] = (byte) (lengthTmp % 256);
        lengthTmp >>>= 8;
      } while ( lengthTmp != 0 );

      lengthData[lengthBytes] = (byte) (0x80 | lengthBytes);
      lengthBytes++;
    }

    // The tag string is hex, so two characters make one byte.
    byte[] result = new byte[tag.length() / 2 + lengthBytes + value.length];

    try {
      int ix = 0;
      int iy = STSPacking.toPackedByte(result, ix, tag, ix, tag.length());
    
      for ( ix = lengthBytes - 1; ix >= 0; ix-- ) {
        result[iy++] = lengthData[ix];
      }
      for ( ix = 0; ix < value.length; ix++ ) {
        result[iy++] = value[ix];
      }
    }
    catch ( STSPackingException pe ) {
      throw new STSBerTlvException(".getbytes(): " + pe.toString());
    }

    return result;  // TagLengthValue as byte array
  } // method getTlv

  ////////////////////////////////////////////////

  /**
   * Allow reading BER-TLV objects from a Value field (if this is constructed)

   * @throws STSBerTlvException
   * @return the first object from the Value field
   */
  public STSBerTlv getFirstSTSBerTLV() throws STSBerTlvException {
    constructed_pointer = 0;

    return getNextSTSBerTLV();
  }

  public STSBerTlv getNextSTSBerTLV() throws STSBerTlvException {
    if (! typeIsConstructed )
      throw new STSBerTlvException("not a Constructed data object");

    // Skip any 'padding' (0x00) & 'filler' (0xff)

    while ( constructed_pointer < value.length &&
            (value[constructed_pointer] == 0x00 || value[constructed_pointer] == (byte) 0xff) ) {
      constructed_pointer++;    // Allow for First/Next calls
    }
          
    if ( constructed_pointer >= value.length )
      return null;

    int tagLength = getTagLength(value, constructed_pointer, value.length);
    String tag = STSPacking.fromPackedByte(value, constructed_pointer, tagLength);

    int lengthLength = getLengthLength(tag, value, constructed_pointer + tagLength, value.length);
    int givenLength = getLength(tag, value, constructed_pointer + tagLength, lengthLength, value.length);
    int size = tagLength + lengthLength + givenLength;

    // The pointer moves past this child before the bounds check, so a failing child still advances
    // it.
    constructed_pointer += size;
    if ( constructed_pointer > value.length )
      throw new STSBerTlvException("getNextSTSBerTLV(): Tag '" + tag
                                   + "': insufficient data: missing "
                                   + (constructed_pointer - value.length) + " bytes");

    // Parsing again with the exact size makes the child constructor check that no bytes are left
    // over.
    return new STSBerTlv(value, constructed_pointer - size, size);
  } // method getNextSTSBerTLV

  ////////////////////////////////////////////////

  public byte[] getFirstTlv() throws STSBerTlvException {
    constructed_pointer = 0;

    return getNextTlv();
  }

  public byte[] getNextTlv() throws STSBerTlvException {
    if (! typeIsConstructed )
      throw new STSBerTlvException("not a Constructed data object");

    // Skip any 'padding' (0x00) & 'filler' (0xff)

    while ( constructed_pointer < value.length &&
            (value[constructed_pointer] == 0x00 || value[constructed_pointer] == (byte) 0xff) ) {
      constructed_pointer++;    // Allow for First/Next calls
    }
          
    if ( constructed_pointer >= value.length )
      return null;

    int tagLength = getTagLength(value, constructed_pointer, value.length);
    String tag = STSPacking.fromPackedByte(value, constructed_pointer, tagLength);

    int lengthLength = getLengthLength(tag, value, constructed_pointer + tagLength, value.length);
    int givenLength = getLength(tag, value, constructed_pointer + tagLength, lengthLength, value.length);
    int size = tagLength + lengthLength + givenLength;

    constructed_pointer += size;
    if ( constructed_pointer > value.length )
      throw new STSBerTlvException("getNextSTSBerTLV(): Tag '" + tag
                                   + "': insufficient data: missing "
                                   + (constructed_pointer - value.length) + " bytes");

    byte[] result = new byte[size];
    System.arraycopy(value, constructed_pointer - size, result, 0, size);

    return result;
  } // method getNextTlv

  ////////////////////////////////////////////////

  private int getTagLength(byte[] tlv, int tagStart, int tagEnd) throws STSBerTlvException {
    int il = tagStart;

    // A one-byte tag unless the low five bits are all set.
    if ( (tlv[il++] & 0x1f) != 0x1f )
      return (il - tagStart);

    while ( true ) {
      if ( il >= tlv.length || il >= tagEnd )
        throw new STSBerTlvException("getTagLength(): insufficient data");

      // Stops at the first byte with bit 0x80 clear, or after two bytes, so tags longer than two
      // bytes are never read whole.
      if (( tlv[il++] & 0x80 ) == 0
          || (il - tagStart) == 2 )
        break;
    }

    return (il - tagStart);
  } // method getTagLength

  ////////////////////////////////////////////////

  private int getLengthLength(String tag, byte[] tlv, int lengthStart, int lengthEnd) throws STSBerTlvException {
    // Reads only the first length byte; short form gives 1, long form gives 1 plus the count in
    // the low seven bits.
    if ( lengthStart >= tlv.length || lengthStart >= lengthEnd )
      throw new STSBerTlvException("Tag '" + tag
                                   + "': getLengthLength(): insufficient data");

    if ( ((tlv[lengthStart] & 0x80)) == 0 ) // short length-spec
      return 1;

    // A long form with more than two length bytes is refused, so lengths stay below 65536.
    if (( tlv[lengthStart]            & 0x7f) > 2 ) // long length-spec can be at most 2-bytes
      throw new STSBerTlvException("Tag '" + tag
                                   + "': getLengthLength(): length encoded on "
                                   + ((tlv[lengthStart] & 0x7f) + 1)
                                   + " bytes: this is too many for EMV");
    // 0x80 with a count of 0 gives 1 here, and getLength then refuses it as a meaningless first
    // byte.
    return (( tlv[lengthStart] & 0x7f) + 1);
  }

  ////////////////////////////////////////////////

  private int getLength(String tag, byte[] tlv, int lengthStart, int lengthLength, int lengthEnd) throws STSBerTlvException {
    if ( lengthStart + lengthLength > lengthEnd )
      throw new STSBerTlvException("getLength(): Tag '" + tag
                                   + "': insufficient data");

    if ( lengthStart + lengthLength > tlv.length )
      throw new STSBerTlvException("getLength(): Tag '" + tag
                                   + "': insufficient data");

    if ( lengthLength == 1 ) {
      if ( (0x80 & tlv[lengthStart]) != 0 )
        throw new STSBerTlvException("getLength(): Tag '" + tag
                                     + "': first length byte meaningless");

      return ( 0x7f & tlv[lengthStart]);
    }

    long iMultiplier = 1;
    long length = 0;

    // Big-endian: the bytes after the count byte are read from the last one back. 82 01 2C gives
    // 300.
    for ( int ix = lengthStart + lengthLength - 1
        ; ix > lengthStart
        ; ix-- ) {
      length += iMultiplier * (0xff & (int) tlv[ix]);
      iMultiplier *= 0x100;
      // Keeps the length small enough that the offset plus the length still fits in an int.
      if ( length > Integer.MAX_VALUE - (lengthStart + lengthLength) )
        throw new STSBerTlvException("getLength(): Tag '" + tag
                                     + "': length exceeds " + (Integer.MAX_VALUE - (lengthStart + lengthLength)));
    }

    return (int) length;
  } // method getLength

  ////////////////////////////////////////////////

} // class STSBerTlv
