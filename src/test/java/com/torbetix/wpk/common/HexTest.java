package com.torbetix.wpk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torbetix.wpk.hal.device.driver.utility.CommandPreparationUtility;
import org.junit.Test;

public class HexTest {

  @Test
  public void framesAndTextsComeOutAsTheDriverBuildsThem() {
    // the driver's fixed isConnected frame ends in the LRC, the XOR of all bytes before it
    assertEquals("010004DD100100C9", Hex.toString(Hex.prepareCmdWithLrc(Hex.fromString("010004dd100100"))));
    // offsets from Integer.toHexString can have an odd length
    assertArrayEquals(new byte[] {0x0A, (byte) 0xBC}, Hex.fromString("abc"));
    assertEquals("0A", Hex.byteToString(10));
    assertEquals("012C", Hex.intToString(300));
    assertEquals("01000000", Hex.byteToBinary((byte) 0x40));
    assertEquals(0x9F43, Hex.hexToDecimal("9F43"));
    assertEquals("RELEASE", Hex.hexToString(Hex.stringToHex("RELEASE")));
    // one byte per character, upper case, so the pound placeholder is found and becomes UTF-8 C2 A3
    assertEquals("C2A331", CommandPreparationUtility.handleCurrencySymbol("\u00a31"));
  }
}
