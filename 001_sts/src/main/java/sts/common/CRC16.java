package sts.common;

import java.util.zip.Checksum;

/**
 * Class to implement a table driven CRC16 checksum with a configurable
 * polynomial, producing a 16 bit wide CRC checksum.
 */
public class CRC16 implements Checksum {

  /** Working CRC value. */
  private int crc = 0;

  /** The table entries. */
  private char[] tbl = new char[256];


  /**
   * Computes one entry of the CRC table.
   *
   * @param crc the initial CRC value
   * @param b the initial b value
   * @param poly the polynomial for the CRC generation
   * @return the generated CRC
   */
  private char docrc(int crc, int b, int poly) {
    int j;
    int ii;
    int i;

    // Shifts one bit of the input byte per round, least significant first, eight rounds in all.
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
   * Initialise a CRC16 with the given polynomial.
   *
   * @param poly the polynomial
   */
  public CRC16(int poly) {
    // Only the low 16 bits of the polynomial are used, so the table entries and the CRC stay
    // within 16 bits.
    poly &= 0xffff;
    for (int i = 0; i < 256; i++) {
      tbl[i] = docrc(0, i, poly);
    }
  }


  /**
   * Feed the CRC table with one byte of data.
   *
   * @param b the byte
   */
  public synchronized void update(int b) {
    // Only the low 8 bits of b are used, matching the Checksum contract for update(int).
    crc = (tbl[(crc ^ b) & 0xff] ^ (crc >> 8));
  }


  /**
   * Feed the CRC table with a number of bytes of data.
   *
   * @param b the data to access
   * @param off the offset of the data
   * @param len the length of the data
   */

  public synchronized void update(byte[] b, int off, int len) {
    // Works on a local copy and stores it once at the end.
    int crc = this.crc;

    while (len-- > 0) {
      crc = (tbl[(crc ^ b[off++]) & 0xff] ^ (crc >> 8));
    }

    this.crc = crc;
  }



  /**
   * Return the CRC value.
   *
   * @return the CRC value
   */
  public synchronized long getValue() {
    // The value is always between 0 and 0xFFFF.
    return crc;
  }



  /** Reset the CRC to zero. */
  public synchronized void reset() {
    crc = 0;
  }
}
