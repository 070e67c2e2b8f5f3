package sts.common;

import java.util.zip.Checksum;

/**
 * Class to implement a CRC16 checksum. This code is like the CRC16 class except
 * that it is configured to have reversed input bytes and output value.
 */
public class CRC16L implements Checksum {

  /** Working CRC value. */
  private int crc = 0;

  /** The table entries. */
  private char[] tbl = new char[256];

  /** Table of reversed byte values. */
  private int[] reverse = new int[256];

  /**
   * Computes one entry of the CRC table.
   *
   * @param crc
   *            the initial CRC value
   * @param b
   *            the initial b value
   * @param poly
   *            the polynomial for the CRC generation
   * @return the generated CRC
   */
  private char docrc(int crc, int b, int poly) {
    int j;
    int ii;
    int i;

    for (j = 0; j < 8; j++) {
      i = crc & 1;
      crc = crc >> 1;
      ii = (b ^ i) & 1;
      b = b ^ i;
      if ((ii & 1) != 0) {
        crc = crc ^ poly;
      }
      b = b >> 1;
    }
    return (char) crc;
  }

  /**
   * Initialise a CRC16L with the given polynomial.
   *
   * @param poly
   *            the polynomial
   */
  public CRC16L(int poly) {
    // The reverse table must be filled before any update, since every input byte is looked up in
    // it.
    for (int i = 0; i < 256; i++)
      reverse[i] = longReverse(i);
    poly &= 0xffff;
    for (int i = 0; i < 256; i++)
      tbl[i] = docrc(0, i, poly);
  }

  /**
   * Reverse the order of the bits in a byte.
   *
   * @param b
   *            the byte value
   * @return the reversed byte value
   */
  private int longReverse(int b) {
    int out = 0;
    for (int i = 0; i < 8; i++) {
      // Bit i of the input becomes bit 7 - i of the result, so 0x01 becomes 0x80 and 0x03 becomes
      // 0xC0.
      if ((b & (1 << i)) != 0)
        out |= 0x80 >> i;
    }
    return out;
  }

  /**
   * Reverse a char value.
   *
   * @param c
   *            the 16 bit char value to have its bit order reversed
   * @return the reversed value.
   */
  private int reverseChar(int c) {
    // Reverses all 16 bits by reversing each byte and swapping the two bytes, so 0x0001 becomes
    // 0x8000.
    return reverse[(c >> 8) & 0xff] | (reverse[c & 0xff] << 8);
  }

  /**
   * Feed the CRC table with one byte of data.
   *
   * @param b
   *            the byte
   */
  public synchronized void update(int b) {
    // Each input byte is bit-reversed before it enters the same table step that CRC16 uses.
    crc = (tbl[(crc ^ reverse[b & 0xff]) & 0xff] ^ (crc >> 8));
  }

  /**
   * Feed the CRC table with a number of bytes of data.
   *
   * @param b
   *            the data to access
   * @param off
   *            the offset of the data
   * @param len
   *            the length of the data
   */

  public synchronized void update(byte[] b, int off, int len) {
    int crc = this.crc;

    while (len-- > 0)
      crc = tbl[(crc ^ reverse[b[off++] & 0xff]) & 0xff] ^ (crc >> 8);

    this.crc = crc;
  }

  /**
   * Return the CRC value.
   *
   * @return the CRC value
   */
  public synchronized long getValue() {
    // Only the returned value is reversed; the working CRC stays unreversed so later updates carry
    // on from it.
    return reverseChar(crc);
  }

  /** Reset the CRC to zero. */
  public synchronized void reset() {
    crc = 0;
  }
}
