package sts.common;

import java.io.UnsupportedEncodingException;

/**
 * Provides byte and String conversions for single-byte code tables
 */
public abstract class STSLanguageUtilities
{
    /** Version control for this class */
    public static final String VERSION = "STS Language Utilities 1.00 13/10/2006";

    /** Status code constant indicating that an unknown I18N code table is being used */
    public static final int UNKNOWN_CODE_TABLE = -1;

    /** Prefix used to create an ISO-8859 character set */
    private static final String ISO_8859_PREFIX = "ISO-8859-";


    /**
     * getSafeBytes is used to return a byte array of the specified String
     */
    public static byte[] getSafeBytes(String string)
    {
        byte[] result = new byte[string.length()];
        // Rather that try to use getBytes(charset), which throws an 
        // unpredictable set of checked exceptions, just map the 
        // Unicode chars to bytes using only the low-order byte:
        // Use the charAt() method rather than getChars since this will
        // avoid unnecessary array allocations
        for (int ix = 0; ix < string.length(); ++ix)
        {
            // Keeps only the low byte of each char; any char above 0xFF loses its high byte, so
            // 0x0141 becomes 0x41.
            result[ix] = (byte) string.charAt(ix);
        }
        return result;
    }


    /** Mapping only retaining the lowest order byte is used
     *  rather than byte[] bytes = getBytes("ISO8859-1");
     *  which throws a checked exception. */
    public static byte[] getBytes(String string, int codeTable)
    {
        // codeTable is ignored; every table gets the same low-byte mapping.
        return getSafeBytes(string);
    }

    public static String getString(byte[] bytes, int codeTable)
    {
        return getByteString(bytes);
    }

    public static String getString(byte[] bytes, int offset, int length, int codeTable)
    {
        return getByteString(bytes, offset, length);
    }

    public static String getByteString(byte[] bytes)
    {
        // Assumes raw bytes are in right order for Java, and
        // assumes no surrogate characters
        char[] result = new char[bytes.length];
        for (int ix = 0; ix < bytes.length; ++ix)
        {
            // Masking stops sign extension, so byte -1 becomes char 0xFF rather than 0xFFFF.
            result[ix] = (char) (bytes[ix] & 0xFF);
        }
        return new String(result);
    }

    public static String getByteString(byte[] bytes, int offset, int length)
    {
        // Assumes raw bytes are in right order for Java, and
        // assumes no surrogate characters
        char[] result = new char[length];
        for (int ix = 0; ix < length; ++ix)
        {
            // Reads bytes[offset] to bytes[offset+length-1]; a range outside the array throws
            // ArrayIndexOutOfBoundsException.
            result[ix] = (char) (bytes[ix + offset] & 0xFF);
        }
        return new String(result);
    }   
    

    /**
     * convertToUnicode decodes the supplied <tt>codeTableString</tt> using the ISO-8859 character set numbered
     * <tt>codeTable</tt>; the string is returned unchanged if that character set is not supported.
     * NB:  <tt>codeTableString</tt> needs to be from a non-Shift JIS code table
     */
    public static String convertToUnicode(String codeTableString, int codeTable)
    {
        try
        {
            // For example codeTable 5 names "ISO-8859-5"; the string is first reduced to low
            // bytes, then decoded in that charset.
            return new String(getSafeBytes(codeTableString), ISO_8859_PREFIX+codeTable);
        }
        catch(UnsupportedEncodingException ex)
        {
            // An unknown charset name gives the input back unchanged rather than failing.
            return codeTableString;
        }
    }
}
