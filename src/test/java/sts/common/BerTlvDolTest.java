/*
 * Checks BER-TLV encoding and Data Object List building from sts.common, using byte arrays written
 * as hex. A constructed template is parsed, walked child by child with getFirstSTSBerTLV and
 * getNextSTSBerTLV, and encoded again. STSDol.buildDOL then fills a DOL from two Hashtables keyed
 * by tag, looking in the terminal table before the card table. It fits each value to the requested
 * length according to its format. The helpers bytes and tlv turn hex text into the arrays and
 * formatted objects the tests share.
 */
package sts.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class BerTlvDolTest {

    /**
     * Two hex characters make one byte, so STSPacking packs the text into a fresh array half the
     * string's length.
     */
    private static byte[] bytes(String hex) throws STSPackingException {
        byte[] result = new byte[hex.length() / 2];
        STSPacking.toPackedByte(result, 0, hex, 0, hex.length());
        return result;
    }

    private static STSBerTlv tlv(String tag, String value, int format) throws Exception {
        // The declared length is the value's byte count, half its hex length. The format set
        // afterwards is what buildDOL uses to fit the value.
        STSBerTlv tlv = new STSBerTlv(tag, value.length() / 2, bytes(value));
        tlv.setFormat(format);
        return tlv;
    }

    @Test
    public void constructedTemplateUnpacksAndPacksBack() throws Exception {
        // Tag 70 has length 0x13. Its children are 5A (2 + 8 bytes) and 9F02 (3 + 6 bytes), which
        // add up to 19 bytes, so the record is exactly one constructed object.
        byte[] record = bytes("70135A0841111111111111119F0206000000001234");
        STSBerTlv template = new STSBerTlv(record);
        assertTrue(template.isConstructed());

        STSBerTlv pan = template.getFirstSTSBerTLV();
        assertEquals("5A", pan.getTag());
        assertEquals(8, pan.getLength());
        STSBerTlv amount = template.getNextSTSBerTLV();
        assertEquals("9F02", amount.getTag());
        assertNull(template.getNextSTSBerTLV());
        // Encoding the parsed template again must give back the input bytes unchanged, with child
        // order and short length forms kept.
        assertArrayEquals(record, template.getTlv());

        // a value of 128 bytes or more takes the long length form
        assertArrayEquals(bytes("9F1D8180"), java.util.Arrays.copyOf(new STSBerTlv("9F1D", 128, new byte[128]).getTlv(), 4));
    }

    @Test
    public void dolDataIsFittedToEachLengthByFormat() throws Exception {
        // Raw Hashtables keyed by tag text; the terminal value of 9F37 wins over the card's
        // 99999999.
        Hashtable terminal = new Hashtable();
        terminal.put("9F02", tlv("9F02", "000000001234", STSBerTlv.FORMAT_NUMERIC));
        terminal.put("9F37", tlv("9F37", "11223344", STSBerTlv.FORMAT_BINARY));
        STSBerTlv excluded = tlv("9F1A", "0826", STSBerTlv.FORMAT_NUMERIC);
        excluded.setExcludefromDol(true);
        terminal.put("9F1A", excluded);
        Hashtable icc = new Hashtable();
        icc.put("5A", tlv("5A", "4111111111111111", STSBerTlv.FORMAT_COMPRESSED_NUMERIC));
        icc.put("9F37", tlv("9F37", "99999999", STSBerTlv.FORMAT_BINARY));

        // amount cut to its rightmost 4 bytes, unpredictable number cut on the right and taken from
        // the terminal first, PAN padded with F, excluded and absent objects zero-filled
        byte[] dol = bytes("9F0204" + "9F3702" + "5A0A" + "9F1A02" + "9F0301");
        // The DOL entries are 9F02/4, 9F37/2, 5A/10, 9F1A/2 and 9F03/1, giving 4 + 2 + 10 + 2 + 1
        // = 19 bytes. The six-byte numeric amount keeps its right four bytes, the binary number
        // keeps its left two, and the eight-byte PAN gains two FF bytes. 9F1A is excluded and 9F03
        // is in neither table, so both become zeros.
        assertArrayEquals(bytes("00001234" + "1122" + "4111111111111111FFFF" + "0000" + "00"),
                STSDol.buildDOL(dol, terminal, icc, null));

        // a longer numeric field gets leading zeros
        assertArrayEquals(bytes("0000000000001234"), STSDol.buildDOL(bytes("9F0208"), terminal, null, null));

        // A tag is found only when the DOL lists it; 9F36 appears in neither the DOL nor the
        // tables.
        assertTrue(STSDol.isTaginDOL("9F37", dol));
        assertFalse(STSDol.isTaginDOL("9F36", dol));
    }

    @Test(expected = STSDolException.class)
    public void truncatedDolIsRejected() throws Exception {
        // After 9F02 04, the lone 9F starts a two-byte tag whose second byte and length are
        // missing, so buildDOL throws STSDolException.
        STSDol.buildDOL(bytes("9F02049F"), new Hashtable(), null, null);
    }
}
