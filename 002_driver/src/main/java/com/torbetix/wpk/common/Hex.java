package com.torbetix.wpk.common;

import java.nio.charset.StandardCharsets;

/**
 * Hex helpers for the VIPA frames: upper-case hex text, one byte per character for text fields and
 * the LRC (XOR of the bytes) that ends each frame.
 */
public final class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    /** Upper-case hex of the bytes, without separators. */
    public static String toString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Shifted then masked so that negative bytes give two digits, e.g. -1 gives "FF".
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /** Bytes of a hex text in either case; an odd length is read as if led by a 0. */
    public static byte[] fromString(String hex) {
        // For example, "ABC" is read as "0ABC", giving 0x0A, 0xBC. A non-hex character throws
        // NumberFormatException.
        String even = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] bytes = new byte[even.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(even.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Hex of a text, one byte per character. */
    public static String stringToHex(String text) {
        // Characters beyond 255 have no ISO-8859-1 byte and become '?'.
        return toString(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The text whose characters are the bytes of a hex text. */
    public static String hexToString(String hex) {
        return new String(fromString(hex), StandardCharsets.ISO_8859_1);
    }

    public static int hexToDecimal(String hex) {
        // Values above 7FFFFFFF throw NumberFormatException; a leading sign is accepted.
        return Integer.parseInt(hex, 16);
    }

    /** Two hex digits, e.g. a one-byte length. */
    public static String byteToString(int value) {
        // Only the low eight bits are kept, e.g. 300 gives "2C".
        return String.format("%02X", value & 0xFF);
    }

    /** Four hex digits, e.g. a two-byte length. */
    public static String intToString(int value) {
        // Only the low sixteen bits are kept, e.g. 70000 gives "1170".
        return String.format("%04X", value & 0xFFFF);
    }

    /** The eight bits of a byte, highest first. */
    public static String byteToBinary(byte value) {
        // The padding restores leading zeros, e.g. 5 gives "00000101".
        return String.format("%8s", Integer.toBinaryString(value & 0xFF)).replace(' ', '0');
    }

    public static byte[] append(byte[] first, byte[] second) {
        byte[] joined = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** XOR of all the bytes. */
    public static byte calculateLrc(byte[] bytes) {
        // An empty array gives 0; {0x02, 0x31} gives 0x33.
        byte lrc = 0;
        for (byte b : bytes) {
            lrc ^= b;
        }
        return lrc;
    }

    /** The command followed by its LRC. */
    public static byte[] prepareCmdWithLrc(byte[] command) {
        return append(command, new byte[]{calculateLrc(command)});
    }

    /** True for a value that is neither null nor blank. */
    public static boolean isValueCorrect(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
