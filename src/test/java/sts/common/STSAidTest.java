package sts.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class STSAidTest {

    private static final byte[] VISA_CREDIT = {(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10};

    @Test
    public void cardAidTextMatchesTheTerminalAidItExtends() throws Exception {
        STSAid terminal = new STSAid("VISA", "A0000000031010", VISA_CREDIT);
        byte[] longer = {(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10, 0x01};
        STSAid card = new STSAid(longer);

        assertEquals("A000000003101001", card.getAidString());
        assertEquals(8, card.getLength());
        assertArrayEquals(longer, card.getAid());
        // the application selection compares the terminal AID as a prefix of the card's
        assertTrue(card.getAidString().regionMatches(0, terminal.getAidString(), 0, 2 * terminal.getLength()));

        // what the terminal configured is handed on to the card's AID
        card.setName(terminal.getName());
        assertEquals("VISA", card.getName());
        // The terminal order is 0 when none has been set.
        assertEquals(0, terminal.getTerminalOrder());
    }

    @Test(expected = STSAidException.class)
    public void aidShorterThanARidIsRejected() throws Exception {
        // The RID takes the first five bytes of an AID, so four bytes are too few.
        new STSAid(new byte[] {(byte) 0xA0, 0, 0, 0});
    }
}
