package sts.common;

/**
 * Byte array checks used on card and reader responses.
 */
public class ByteArrayUtils
{
    /**
     * Tells whether a response ends with the given status word, e.g. 90 00.
     */
    public static boolean check(byte[] response, byte[] statusWord)
    {
        // A null or too-short response never matches; an empty status word matches any non-null
        // response.
        if (response == null || statusWord == null || response.length < statusWord.length)
            return false;
        // The tail is compared, so a 5-byte response is checked against 90 00 at its bytes 3 and
        // 4.
        int offset = response.length - statusWord.length;
        for (int ix = 0; ix < statusWord.length; ix++)
        {
            if (response[offset + ix] != statusWord[ix])
                return false;
        }
        return true;
    }

    /**
     * Tells whether both arrays hold the same bytes; two nulls are equal.
     */
    public static boolean checkEqual(byte[] first, byte[] second)
    {
        // A null and a non-null array are never equal.
        return java.util.Arrays.equals(first, second);
    }
}
