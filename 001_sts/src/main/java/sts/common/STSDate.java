package sts.common;

import java.util.Calendar;

/**
 * EMV dates: the transaction date and time as packed numbers, and the checks of card dates
 * (YYMMDD) and certificate dates (MMYY), given in BCD, against the transaction date.
 * <p>
 * A two-digit year YY means 20YY when below 50 and 19YY otherwise.
 */
public class STSDate
{
    private static final String version = "STS Date 1.00 12/12/2026";

    public static String getVersion()
    {
        return version;
    }

    /**
     * @return the date as the decimal number YYMMDD, e.g. 261212 for 12 December 2026
     */
    public static long getDateAsLong(Calendar calendar)
    {
        // Calendar months run 0 to 11, hence the +1; only the last two year digits are kept, so
        // 2026 gives 26.
        return (calendar.get(Calendar.YEAR) % 100) * 10000L
                + (calendar.get(Calendar.MONTH) + 1) * 100L
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return the time as the decimal number HHMMSS, e.g. 130500 for five past one in the afternoon
     */
    public static long getTimeAsLong(Calendar calendar)
    {
        // HOUR_OF_DAY runs 0 to 23, so one in the afternoon is 13.
        return calendar.get(Calendar.HOUR_OF_DAY) * 10000L
                + calendar.get(Calendar.MINUTE) * 100L
                + calendar.get(Calendar.SECOND);
    }

    /**
     * A certificate stays valid to the last day of its expiry month.
     * @param data holds the expiry date as BCD MMYY at offset
     * @return true when the month has ended before the transaction date
     * @throws STSDateException if the date is not a valid BCD MMYY
     */
    public static boolean isExpiredMMYY(Calendar transactionDate, byte[] data, int offset)
        throws STSDateException
    {
        // MM is the first byte and YY the second, so 12 26 is December 2026.
        int month = getBcd(data, offset, "MMYY");
        // The year is widened to four digits so that YYYYMM compares across centuries: expiry 12
        // 26 gives 202612, and January 2027 gives 202701, which is later, so the date has expired.
        int year = getYear(getBcd(data, offset + 1, "MMYY"));
        checkRange(month, 1, 12, "month", data, offset, 2);
        // the date has expired once the transaction month is later than the expiry month
        return year * 100 + month < transactionDate.get(Calendar.YEAR) * 100 + transactionDate.get(Calendar.MONTH) + 1;
    }

    /**
     * @param data holds the effective date as BCD YYMMDD at offset
     * @return true when the effective date is on or before the transaction date
     * @throws STSDateException if the date is not a valid BCD YYMMDD
     */
    public static boolean isEffectiveYYMMDD(Calendar transactionDate, byte[] data, int offset)
        throws STSDateException
    {
        // The test is <=, so a card that becomes effective today is accepted.
        return getYYMMDD(data, offset) <= getDate(transactionDate);
    }

    /**
     * An application stays valid to the end of its expiry day.
     * @param data holds the expiry date as BCD YYMMDD at offset
     * @return true when the expiry date is before the transaction date
     * @throws STSDateException if the date is not a valid BCD YYMMDD
     */
    public static boolean isExpiredYYMMDD(Calendar transactionDate, byte[] data, int offset)
        throws STSDateException
    {
        // The test is strict, so a card that expires today is still valid.
        return getYYMMDD(data, offset) < getDate(transactionDate);
    }

    /** @return the date as YYYYMMDD */
    private static int getDate(Calendar calendar)
    {
        // Uses a four-digit year to match getYYMMDD: 12 December 2026 gives 20261212.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** @return the BCD date YYMMDD at offset as YYYYMMDD */
    private static int getYYMMDD(byte[] data, int offset) throws STSDateException
    {
        int year = getYear(getBcd(data, offset, "YYMMDD"));
        int month = getBcd(data, offset + 1, "YYMMDD");
        int day = getBcd(data, offset + 2, "YYMMDD");
        // Ranges are checked only after all three bytes pass the BCD check, so a non-BCD byte is
        // reported first.
        checkRange(month, 1, 12, "month", data, offset, 3);
        checkRange(day, 1, 31, "day", data, offset, 3);
        // BCD 99 12 31 gives 19991231, which sorts before any date from 2000 on.
        return year * 10000 + month * 100 + day;
    }

    private static int getYear(int yy)
    {
        // Pivot: 49 gives 2049 and 50 gives 1950.
        return (yy < 50 ? 2000 : 1900) + yy;
    }

    /** @return the two BCD digits of one byte */
    private static int getBcd(byte[] data, int offset, String format) throws STSDateException
    {
        // A missing byte gives STSDateException rather than ArrayIndexOutOfBoundsException.
        if (data == null || offset < 0 || offset >= data.length)
        {
            throw new STSDateException("date " + format + " missing at offset " + offset);
        }
        // A byte is signed and >> sign-extends, so the mask is needed: 0x99 shifts to 0xF9 and
        // masks to 9.
        int high = (data[offset] >> 4) & 0x0f;
        int low = data[offset] & 0x0f;
        // A nibble from A to F is not a digit, so 0x1A fails.
        if (high > 9 || low > 9)
        {
            throw new STSDateException("date " + format + " not BCD: " + STSPacking.fromPackedByte(data, offset, 1));
        }
        return high * 10 + low;
    }

    private static void checkRange(int value, int min, int max, String field, byte[] data, int offset, int length)
        throws STSDateException
    {
        if (value < min || value > max)
        {
            throw new STSDateException("date " + STSPacking.fromPackedByte(data, offset, length) + ": " + field
                    + " not in range " + min + "-" + max);
        }
    }
}
