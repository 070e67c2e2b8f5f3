/*
 * Checks the STSDate helpers that turn a transaction Calendar into decimal date and time numbers,
 * and that compare BCD-packed card dates against it. The card dates are read from a given offset.
 * A non-BCD digit or a month of 13 raises STSDateException.
 */
package sts.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class STSDateTest {

    /**
     * Calendar months count from zero, so the named month constant is used; every test compares
     * card dates against this one moment.
     */
    private final Calendar transaction = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 9, 5, 7);

    @Test
    public void transactionDateAndTimeArePackedAsDecimalNumbers() {
        // The two-digit year, month and day read as one decimal number. The time 09:05:07 becomes
        // 90507, losing its leading zero.
        assertEquals(261212L, STSDate.getDateAsLong(transaction));
        assertEquals(90507L, STSDate.getTimeAsLong(transaction));
    }

    @Test
    public void certificateIsValidToTheEndOfItsMonth() throws Exception {
        byte[] data = {0x00, 0x12, 0x26, 0x11, 0x26, 0x01, 0x27};
        // Offset 1 reads month 12 of year 26, the transaction's own month, which is still valid.
        // Offset 3 reads the month before, which has expired, and offset 5 reads a month in the
        // following year.
        assertFalse(STSDate.isExpiredMMYY(transaction, data, 1));
        assertTrue(STSDate.isExpiredMMYY(transaction, data, 3));
        assertFalse(STSDate.isExpiredMMYY(transaction, data, 5));
    }

    @Test
    public void applicationDatesCountTheirOwnDay() throws Exception {
        byte[] today = {0x26, 0x12, 0x12};
        byte[] tomorrow = {0x26, 0x12, 0x13};
        byte[] lastCentury = {(byte) 0x99, 0x12, 0x31};
        assertTrue(STSDate.isEffectiveYYMMDD(transaction, today, 0));
        assertFalse(STSDate.isEffectiveYYMMDD(transaction, tomorrow, 0));
        assertFalse(STSDate.isExpiredYYMMDD(transaction, today, 0));
        // A year byte of 99 is taken to lie before the transaction's year, not after it.
        assertTrue(STSDate.isExpiredYYMMDD(transaction, lastCentury, 0));
    }

    @Test(expected = STSDateException.class)
    public void dateThatIsNotBcdIsRejected() throws Exception {
        // The month byte 0x1A holds the nibble A, which is not a decimal digit.
        STSDate.isExpiredYYMMDD(transaction, new byte[] {0x26, 0x1A, 0x01}, 0);
    }

    @Test(expected = STSDateException.class)
    public void monthOutOfRangeIsRejected() throws Exception {
        STSDate.isExpiredMMYY(transaction, new byte[] {0x13, 0x26}, 0);
    }
}
