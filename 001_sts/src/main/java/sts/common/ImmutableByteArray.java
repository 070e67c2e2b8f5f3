package sts.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <strong>ImmutableByteArray</strong> is a class that manipulates arrays of
 * bytes in much the same way as a String (of type Unicode) may be manipulated
 * in Java.
 * <p>
 * Objects of this type are NOT permitted to change upon construction, which
 * permits placing them in Collection objects that demand instance immutability
 * (such as using an instance of ImmutableByteArray as the key of a Hashtable).
 * <p>
 * ImmutableByteArray has no knowledge of terminal data formats such as binary
 * coded decimal (BCD) numbers or hexadecimal strings (though it can convert
 * directly from/to hexadecimal strings for convenience).  It is intended to be
 * used to manipulate, extract regions from, or compare strings of these formats
 * without needing to implicitly understand their content, and is thus quite
 * lightweight.
 * <p>
 * Objects of this class are not instantiated directly via the
 * constructor, but rather through one of several static methods.
 */

public class ImmutableByteArray {
  /**
   * Instance for an array with a length zero, and nothing in it.
   */
  public static final ImmutableByteArray EMPTY_ARRAY =
      getInstance(new byte[0], 0, 0);

  /**
   * Returned from indexOf if a match is not found.
   */
  public static final int NOT_FOUND = -1;

//<editor-fold defaultstate="collapsed" desc="Construction">

  /**
   * Takes a byte array and returns an ImmutableByteArray.  Makes a defensive
   * copy.
   *
   * @param data The byte array to be made into an Immutable Byte Array.
   * @return an immutable byte array.
   */
  public static ImmutableByteArray getInstance(byte[] data) {
    // The array is cloned before wrapping, so later changes to the caller's array do not reach
    // this object.
    return new ImmutableByteArray(data.clone(), 0, data.length);
  }

  /**
   * Takes a region of a byte array and returns an ImmutableByteArray
   * containing that region.  Makes a defensive copy of the referenced region of
   * the array.
   *
   * @param data The byte array to be made into an Immutable Byte Array.
   * @param offset Where in the byte array to start from.
   * @param length How much to copy
   *
   * @return an immutable byte array.
   */
  public static ImmutableByteArray getInstance(byte[] data, int offset,
      int length) {
      
      if (offset < 0)
      {
        throw new ArrayIndexOutOfBoundsException(offset);
      }
      // Offset is checked before length, so a negative length with an offset that fits gets past
      // this test and is caught by the length check below.
      if (offset + length > data.length)
      {
        throw new ArrayIndexOutOfBoundsException(offset + length);
      }
      if (length < 0) {
          throw new NegativeArraySizeException(
                  "length " + length);
      }
      byte[] unmodifiableData = new byte[length];
      System.arraycopy(data, offset, unmodifiableData, 0, length);

      return new ImmutableByteArray(unmodifiableData, 0,
                                    unmodifiableData.length);
  }

  /**
   * Takes a ByteArrayOutputStream and returns an ImmutableByteArray.  Makes a
   * defensive copy.
   *
   * @param stream The byte array to be made into an Immutable Byte Array.
   * @return an immutable byte array.
   */
  public static ImmutableByteArray getInstance(ByteArrayOutputStream stream) {
    byte[] unmodifiableData = stream.toByteArray();
    return new ImmutableByteArray(unmodifiableData, 0,
            unmodifiableData.length);
  }

  /**
   * Takes a ByteArrayOutputStream and returns an ImmutableByteArray.  Makes a
   * defensive copy.
   *
   * @param stream The byte array to be made into an Immutable Byte Array.
   * @param offset Where in the byte array to start from.
   * @param length How much to copy
   *
   * @return an immutable byte array.
   */
  public static ImmutableByteArray getInstance(ByteArrayOutputStream stream,
                                               int offset, int length) {
    byte[] data = stream.toByteArray();

    if (offset < 0)
    {
      throw new ArrayIndexOutOfBoundsException(offset);
    }
    if (offset + length > data.length)
    {
      throw new ArrayIndexOutOfBoundsException(offset + length);
    }
    if (length < 0) {
        throw new NegativeArraySizeException(
                "length " + length);
    }
    byte[] unmodifiableData = new byte[length];
    System.arraycopy(data, offset, unmodifiableData, 0, length);

    return new ImmutableByteArray(unmodifiableData, 0,
                                  unmodifiableData.length);
  }

  /**
   * Converts a hex string (using 0..9,A..F,a..f), with whitespace optional,
   * into a byte array, and returns that as a ImmutableByteArray.  The string
   * must contain an even number of hexadecimal characters.
   *
   * @param value a String containing a hexadecimal string potentially with
   * whitespace between the digits to describe a byte array.
   * @return An ImmutableByteArray containing the converted value.
   * @throws IllegalArgumentException if an invalid character is encountered or
   * there is a partial digit (i.e. A where A1 is expected).
   */
  public static ImmutableByteArray getInstanceFromHexSpaced(String value) {
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    boolean mostSignificantNybble = true;
    byte nextValue = 0;

    for (int letter = 0; letter < value.length(); letter++) {
      char character = value.charAt(letter);
      if (Character.isWhitespace(character))
        continue;
      int nybbleValue = Character.digit(character, 16);

      if (nybbleValue < 0)
        throw new IllegalArgumentException(
            "Not a valid hexadecimal or space character at index " + letter);

      if (mostSignificantNybble) {
        // Each pair of hex digits makes one byte, high digit first, and whitespace may fall
        // between them, so "A 1" gives the single byte 0xA1.
        nextValue = (byte)(nybbleValue << 4);
      } else {
        nextValue |= nybbleValue;
        result.write((int)(nextValue));
      }

      mostSignificantNybble = !mostSignificantNybble;
    }

    // If this is still waiting for the low digit at the end, an odd number of digits was given.
    if (!mostSignificantNybble)
        throw new IllegalArgumentException("Hexadecimal strings must contain" +
        " an even number of hexadecimal characters");

    byte[] unmodifiableData = result.toByteArray();
    return new ImmutableByteArray(unmodifiableData, 0,
                                  unmodifiableData.length);
  }

  /**
   * Converts a hex string (using 0..9,A..F,a..f) into a byte array, and returns
   * that as a ImmutableByteArray.  The string must contain an even number
   * of hexadecimal characters.
   *
   * @param s a String containing a hexadecimal string to describe a byte array.
   * @return an ImmutableByteArray converted from the supplied hex string
   * @throws NumberFormatException If an invalid letter is provided within the
   * hex string
   * @throws IllegalArgumentException If there are an odd number of characters
   * specified in the hex string (i.e. A instead of A1)
   */
  public static ImmutableByteArray getInstanceFromHex(String s) {
    if (s.length() % 2 != 0)
      throw new IllegalArgumentException();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for(int i = 0; i < s.length(); i+=2){
      // Each two-character slice is parsed on its own, so a non-hex character raises
      // NumberFormatException and not IllegalArgumentException.
      int val = Integer.parseInt(s.substring(i, i+2), 16);
      bytes.write(val);
    }
    return getInstance(bytes.toByteArray());
  }

  /**
   * Creates an ImmutableByteArray containing the bytes of an <code>int</code>
   * or <code>char</code> (or a smaller constrained integer type) primitive type
   * (or object wrapping one of those types), with a specific number of
   * bytes to be taken from the LSB end of the value.
   *
   * @param intValue The intValue() value of the integer value to be converted.
   * @param length The number of bytes to render from the supplied value.  A
   * value larger than 4 will produce additional leading sign bytes.
   *
   * @return an immutable byte array, containing just enough bytes to express
   * the type
   */
  public static ImmutableByteArray getInstanceFromInt(int intValue, int length) {
    byte[] byteArray = new byte[length];

    // Bytes are filled from the last position backwards, giving big-endian order: 0x1234 with
    // length 3 gives 00 12 34; a length under the value's size keeps only the low bytes.
    for (int i = length - 1; i >= 0; i--) {
      byteArray[i] = (byte)(intValue & 0xFF);
      // Arithmetic shift, so a negative value fills extra leading bytes with 0xFF.
      intValue >>= 8;
    }

    return getInstance(byteArray);
  }

  /**
   * Creates an ImmutableByteArray containing the bytes of
   * long primitive type (or object wrapping one of those types), with
   * a specific number of
   * bytes to be taken from the LSB end of the value.
   *
   * @param longValue The longValue() value of the integer value to be
   * converted.
   * @param length The number of bytes to render from the supplied value.  A
   * value larger than 8 will produce additional leading sign bytes.
   *
   * @return an immutable byte array, containing just enough bytes to express
   * the type
   */
  public static ImmutableByteArray getInstanceFromLong(long longValue,
                                                       int length) {
    byte[] byteArray = new byte[length];

    for (int i = length - 1; i >= 0; i--) {
      byteArray[i] = (byte)(longValue & 0xFF);
      longValue >>= 8;
    }

    return getInstance(byteArray);
  }


  //</editor-fold>

  /**
   * Only ever instantiated by getInstance.
   *
   * @param unmodifiableData The (effective) data of this ImmutableByteArray.
   * @param offset The offset at which our data starts.
   * @param length The length we contain.
   */
  private ImmutableByteArray(byte[] unmodifiableData, int offset, int length)
  {
    // Every instance passes these bounds checks, so m_offset and m_length always describe a range
    // inside m_data.
    if (offset < 0)
    {
      throw new ArrayIndexOutOfBoundsException(offset);
    }
    if (offset + length > unmodifiableData.length)
    {
      throw new ArrayIndexOutOfBoundsException(offset + length);
    }
    if (length < 0) {
        throw new NegativeArraySizeException(
                "length " + length);
    }
    m_data = unmodifiableData;
    m_offset = offset;
    m_length = length;
  }

  public int length()
  {
    return  m_length;
  }

  public int get(int index)
  {
    if (index < 0 || index >= m_length)
    {
      throw new ArrayIndexOutOfBoundsException(index);
    }
    // Bytes are returned as unsigned values from 0 to 255.
    return  m_data[m_offset + index] & 0xFF;
  }

  public ImmutableByteArray region(int start, int length)
  {
    if (start < 0) 
    {
      throw new ArrayIndexOutOfBoundsException(start);
    }
    if (start + length > m_length)
    {
      throw new ArrayIndexOutOfBoundsException(
        start + length);
    }

    // The region shares the backing array without copying; this is sound only because no method
    // writes into m_data.
    return new ImmutableByteArray(m_data, m_offset + start, length);
  }

  public ImmutableByteArray region(int start)
  {
    if (start < 0 || start > m_length) 
    {
      throw new ArrayIndexOutOfBoundsException(start);
    }

    return new ImmutableByteArray(m_data, m_offset + start,
    									  m_length - start);
  }

  public ImmutableByteArray right(int count)
  {
    if (count > m_length) {
        // Count is not checked for being negative here; region rejects the resulting start.
        throw new ArrayIndexOutOfBoundsException(m_length - count);
    }
    return region(m_length - count, count);
  }

  public ImmutableByteArray left(int count)
  {
    if (count > m_length) {
        throw new ArrayIndexOutOfBoundsException(count);
    }
    return region(0, count);
  }

  public ImmutableByteArray append(ImmutableByteArray other)
  {
    byte[] newData = new byte[m_length + other.m_length];
    System.arraycopy(m_data, m_offset, newData, 0, m_length);
    System.arraycopy(other.m_data, other.m_offset, newData, m_length,
                     other.m_length);
    return new ImmutableByteArray(newData, 0, newData.length);
  }

  public ImmutableByteArray reverse()
  {
    byte newData[] = new byte[m_length];

    for (int i = 0; i < m_length; i++)
    {
      newData[i] = m_data[m_offset + m_length - i - 1];
    }

    return new ImmutableByteArray(newData, 0, m_length);
  }

  public boolean startsWith(ImmutableByteArray other)
  {
    if (other.length() > m_length) return false;
    // An empty other always matches, at the start and, in endsWith, at the end.
    return left(other.length()).equals(other);
  }

  public boolean endsWith(ImmutableByteArray other)
  {
    if (other.length() > m_length) return false;
    return right(other.length()).equals(other);
  }

  public int indexOf(ImmutableByteArray other)
  {
    if (other.length() > m_length) return NOT_FOUND;
    // Tries every start position up to length minus other's length; an empty other is found at 0.
    for (int index = 0; index <= m_length - other.length(); index++)
    {
      if (region(index, other.length()).equals(other))
      {
        return index;
      }
    }
    return NOT_FOUND;
  }

  /**
   * Compares this ImmutableByteArray to the supplied other, and returns
   * true if an overlapping bit exists in both.
   *
   * @param other The other ImmutableByteArray to compare to
   *
   * @return True if there is a set bit in this and a set bit in 'other'
   * with the same bit offset in each.
   *
   * @exception ArrayIndexOutOfBoundsException if the array lengths are not identical
   */
  public boolean logicalAnd(ImmutableByteArray other)
  {
    if (length() != other.length()) {
       throw new ArrayIndexOutOfBoundsException(
         "An ImmutableByteArray can only be ANDed with another of the same length");
    }

    for (int i = 0; i < length(); i++) {
        // True as soon as any one bit is set in both arrays, so 0x01 00 and 0x01 FF gives true.
        if ((get(i) & other.get(i)) != 0) return true;
    }

    return false;
  }

    public boolean logicalOr(ImmutableByteArray other)
  {
    if (length() != other.length()) {
       throw new ArrayIndexOutOfBoundsException(
         "An ImmutableByteArray can only be ORed with another of the same length");
    }

    for (int i = 0; i < length(); i++) {
        // True if any bit is set in either array, so it is false only when both are all zeros.
        if ((get(i) | other.get(i)) != 0) return true;
    }

    return false;
  }

  public ImmutableByteArray and(ImmutableByteArray other)
  {
    if (length() != other.length()) {
       throw new ArrayIndexOutOfBoundsException(
         "An ImmutableByteArray can only be ANDed with another of the same length");
    }
    byte result[] = new byte[length()];

    for (int i = 0; i < length(); i++) {
        result[i] = (byte) (get(i) & other.get(i));
    }

    return new ImmutableByteArray(result, 0, result.length);
  }

  public ImmutableByteArray or(ImmutableByteArray other)
  {
    if (length() != other.length()) {
       throw new ArrayIndexOutOfBoundsException(
         "An ImmutableByteArray can only be ORed with another of the same length");
    }
    byte result[] = new byte[length()];

    for (int i = 0; i < length(); i++) {
        result[i] = (byte) (get(i) | other.get(i));
    }

    return new ImmutableByteArray(result, 0, result.length);
  }

  public ImmutableByteArray not()
  {
    byte result[] = new byte[length()];

    for (int i = 0; i < length(); i++) {
        result[i] = (byte) (~get(i));
    }

    return new ImmutableByteArray(result, 0, result.length);
  }

  /**
   * Returns a copy of the bytes held by this ImmutableByteArray.
   * @return a new byte array containing this array's data.
   */
  public byte[] getArray()
  {
    byte[] newArray = new byte[m_length];
    System.arraycopy(m_data, m_offset, newArray, 0, m_length);
    return newArray;

  }

  public int intValue()
  {
    int result = 0;
    for (int i = 0; i < m_length; i++)
    {
      // Big-endian; arrays longer than 4 bytes keep only the last 4, as earlier bytes are shifted
      // out.
      result = (result << 8) | (m_data[m_offset + i] & 0xFF);
    }
    return result;
  }

  public long longValue()
  {
    long result = 0;
    for (int i = 0; i < m_length; i++)
    {
      // As intValue but keeps the last 8 bytes.
      result = (result << 8) | (m_data[m_offset + i] & 0xFF);
    }
    return result;
  }

  public String hexStringValue() {
    // The hex text is computed once and then reused, which holds because the bytes never change.
    if (m_toHexStringCache == null) {
      StringBuffer buffer = new StringBuffer(m_length * 2);

      for (int i = m_offset; i < m_offset + m_length; i++) {
        // Masking after the shift drops sign bits, so a byte of 0xA1 gives "a1" and not a negative
        // digit.
        buffer.append(Integer.toHexString((m_data[i] >> 4) & 0x0f));
        buffer.append(Integer.toHexString(m_data[i] & 0x0f));
      }
      m_toHexStringCache = buffer.toString();
    }
    return m_toHexStringCache;

  }

  public String hexStringUpperCaseValue() {
    if (m_hexStringUpperCaseValueCache == null) {
      StringBuffer buffer = new StringBuffer(m_length * 2);

      for (int i = m_offset; i < m_offset + m_length; i++) {
        buffer.append(Integer.toHexString((m_data[i] >> 4) & 0x0f).toUpperCase());
        buffer.append(Integer.toHexString(m_data[i] & 0x0f).toUpperCase());
      }

      m_hexStringUpperCaseValueCache = buffer.toString();
    }
    return m_hexStringUpperCaseValueCache;

  }

  public void writeInto(OutputStream out) throws IOException
  {
    // Writes straight from the backing array without copying, including when this is a region of a
    // larger array.
    out.write(m_data, m_offset, m_length);
  }

  public void writeInto(ByteArrayOutputStream out)
  {
    out.write(m_data, m_offset, m_length);
  }

  public boolean equals(Object o)
  {
    if (o == null) return false;

    if (!(o instanceof ImmutableByteArray)) return false;

    ImmutableByteArray other = (ImmutableByteArray)o;
    if (m_length != other.m_length) return false;
    // Compares contents only, not offsets, so a region and a separately built copy of the same
    // bytes are equal.
    for (int i = m_offset, j = other.m_offset;
         i < m_offset + m_length;
         i++, j++)
    {
      if (m_data[i] != other.m_data[j]) return false;
    }
    return true;
  }

  private int m_hashCache = 0;

  public int hashCode()
  {
    // A hash that works out to 0 is not cached and is recomputed on each call, with the same
    // result.
    if (m_hashCache == 0) {
      int hash = 47;
      for (int i = m_offset; i < m_offset + m_length; i++)
      {
        // Bytes are added as signed values, which is consistent with equals since that also
        // compares signed bytes.
        hash = (31 * hash) + m_data[i];
      }
      m_hashCache = hash;
    }
    return m_hashCache;
  }

  public String toString()
  {
    return hexStringValue();
  }


  private byte[] m_data;
  private int m_offset;
  private int m_length;
  private String m_toHexStringCache;
  private String m_hexStringUpperCaseValueCache;
}
