package sts.common;

/** 
 * <p>This is STSPacking.  It has utility methods for packing and unpacking byte arrays.</p>
 */
public class STSPacking
{
    static private final String version = new String("STS Packing 1.31 13/01/2003");

    static public String getVersion()
    {
        return version;
    }
    
    /**
     * Convert hex encoded characters to a packed byte array.
     * @param dest = output
     * @param dstBegin = start position in output to begin
     * @param src = input
     * @param srcBegin = start position in input to begin
     * @param srcLength = number of chars from input to process
     * @return number of bytes written to the output
     * @throws STSPackingException
     */
    public static int toPackedByte(byte[] dest, int dstBegin, String src, int srcBegin, int srcLength) 
    throws STSPackingException 
    {
        byte bx;
        int ix;
        int iy = dstBegin;
        boolean toggle = false;
        
        for (ix = srcBegin; ix < srcBegin+srcLength; ix++)
        {
            // Casting to byte keeps only the low byte, so a char outside Latin-1 can alias a hex
            // digit.
            bx = (byte)src.charAt(ix);
            if ((bx>='0') && (bx<='9'))
                bx -= '0';

            else if ((bx>='A') && (bx<='F'))
                bx -= (byte)('A'-10);

            else if ((bx>='a') && (bx<='f'))
                bx -= (byte)('a'-10);

            else
                throw new STSPackingException("non-hex character", src.charAt(ix), ix);
     
            // First hex char
            if (!toggle)
            {
                toggle = true;
                // The first digit of each pair fills the high nybble and leaves the low nybble
                // zero for the next digit.
                bx = (byte)(bx << 4);
                dest[iy] = bx;
            }

            // Second hex char
            else
            {
                toggle = false;
                // The second digit is ORed into the low nybble of the byte begun on the previous
                // pass.
                bx = (byte)(bx | dest[iy]);
                dest[iy++] = bx;
            }
        }

        // If there was an odd amount of data pad out a zero hex char
        if (toggle)
            iy++;

        // An odd count still counts the half-filled last byte, so "ABC" writes AB C0 and returns
        // 2.
        return iy - dstBegin;
    }

    /**
     * <p>Converts packed byte array to hex encoded string.</p>
     * @param src - source byte array to convert to hex
     * @param srcBegin - start position in byte array to begin
     * @param srcLength - number of bytes to process 
     * @return String of 2*n.  eg.  {36, fb} --> "24FB"
     */
    public static String fromPackedByte(byte [] src, int srcBegin, int srcLength)
    {
        int ix;
        int iy = 0;
        byte [] bArray = new byte[2*srcLength];
        
        for (ix = srcBegin; ix < srcBegin + srcLength; ix++, iy++)
        {
            // Masking after the shift removes sign extension, so 0xFB gives F rather than a
            // negative value.
            bArray[iy] = (byte)((src[ix] >> 4) & 0x0f);
            if (bArray[iy] > 9) 
                bArray[iy] += (byte)('A' - 10);
            else bArray[iy] += (byte)'0';

            // The pre-increment, together with the loop's iy++, moves two places per source byte.
            bArray[++iy] = (byte)(src[ix] & 0x0f);
            if (bArray[iy] > 9) 
                bArray[iy] += (byte)('A' -10);
            else bArray[iy]+= (byte)'0';
        }

        return new String(bArray);
    }

    /**
     * <p>Converts packed byte array to hex encoded string, each byte followed by a space.</p>
     * @param src - source byte array to convert to hex
     * @param srcBegin - start position in byte array to begin
     * @param srcLength - number of bytes to process
     * @return String of 3*n.  eg.  {36, fb} --> "24 FB "
     */
    public static String fromPackedByteSpaced(byte [] src, int srcBegin, int srcLength)
    {
        int ix;
        int iy = 0;
        byte [] bArray = new byte[3*srcLength];
        
        for (ix = srcBegin; ix < srcBegin+srcLength; ix++)
        {
            bArray[iy] = (byte)((src[ix] >> 4) & 0x0f);
            if (bArray[iy] > 9) 
                bArray[iy] += (byte)('A' - 10);
            else bArray[iy] += (byte)'0';

            bArray[++iy] = (byte)(src[ix] & 0x0f);
            if (bArray[iy] > 9) 
                bArray[iy] += (byte)('A' -10);
            else bArray[iy]+= (byte)'0';

            bArray[++iy] = (byte)' ';
            // Each byte uses three output places: two hex digits and a space.
            iy++;
        }

        return new String(bArray);
    }

  
    /**
     * <p>Converts a binary array (byte[]) to an int array (int[]).</p>
     * @param src        byte[] to convert to int[]
     * @param srcBegin   starting point in src
     * @param srcLength  length of byte array to convert
     * @return int[]
     */
    public static int [] byteArrayToIntArray(byte [] src, int srcBegin, int srcLength)
    {
        int [] dest = {};
        int ix;
        int iy;
        
        if (  (src == null)                          // source byte array uninitialised
           || (srcBegin < 0)                         // negative source starting point doesn't make sense
           || (srcLength <= 0)                       // source byte array length must be non-zero
           || (srcBegin+srcLength > src.length))      // beyond end of source byte array
            return dest;                             // give back a zero length int array
            
        // Rounds up to whole ints, so 5 bytes give 2 ints.
        dest = new int[((srcLength+3)/4)];  // treat everthing as non-sign int
        iy = srcBegin;
        ix = dest.length-1;
        
        // Big-endian: dest[0] holds the last four bytes. The short leading part goes into the
        // highest index, right-aligned; with no short part the switch does nothing.
        switch (srcLength % 4)  // put the partial word in first
        {
            // The fall-through is deliberate, so 3 leftover bytes fill bits 23..0.
            case 3:
                dest[ix] |= (0xff & (int)src[iy++]) << 16;
            case 2:
                dest[ix] |= (0xff & (int)src[iy++]) << 8;
            case 1:
                dest[ix] |= 0xff & (int)src[iy++];
                ix--;
        }

        while(ix>=0) 
        {
            // Every remaining word is complete, because the partial bytes were taken first.
            dest[ix]  = (0xff & (int)src[iy++]) << 24;
            dest[ix] |= (0xff & (int)src[iy++]) << 16;
            dest[ix] |= (0xff & (int)src[iy++]) << 8;
            dest[ix] |= (0xff & (int)src[iy++]) ;        
            ix--;
        }

        return dest;
    }

    /**
     * <p>Converts a binary array (byte[]) to an int array (int[]).</p>
     * <p>Bytes are taken four at a time from the start of the source; a trailing partial word is left-aligned.</p>
     * @param src        byte[] to convert to int[]
     * @param srcBegin   starting point in src
     * @param srcLength  length of byte array to convert
     * @return int[]
     */
    public static int [] byteArrayToIntArrayNonMath(byte [] src, int srcBegin, int srcLength)
    {
        // No range check here; a null src or a bad range throws at runtime.
        int [] dest = new int[((srcLength+3)/4)]; // treat everthing as non-sign int 
        int ix;
        int iy;
        // limit is the index of the last source byte; the breaks stop the read there, leaving the
        // low bytes of the last int zero.
        final int limit = srcBegin + srcLength - 1;
        
        iy = srcBegin;
        // Words fill from the highest index down, so the first four source bytes end up in the
        // last element.
        for(ix=dest.length-1; ix>=0; ix--) 
        {
            dest[ix]  = (0xff & (int)src[iy++]) << 24;
            if (iy > limit)
                break;
            dest[ix] |= (0xff & (int)src[iy++]) << 16;
            if (iy > limit)
                break;
            dest[ix] |= (0xff & (int)src[iy++]) << 8;
            if (iy > limit)
                break;
            dest[ix] |= (0xff & (int)src[iy++]) ;
            if (iy > limit)
                break;
        }
        return dest;
    }

    /**
     * <p>Converts an int array (int[]) to a byte array (byte[]).</p>
     * @param src        int[] to convert to byte[]
     * @param srcBegin   starting point in src
     * @param srcLength  number of int elements to convert
     * @param destLength the length of the output byte array, (array) is filled from right to left reflecting a
     *                   big-endian conversion
     * @return byte[]
     */
    public static byte [] intArrayToByteArray(int [] src, int srcBegin, int srcLength, int destLength)
    {
        byte [] dest = {};
        int ix;
        int iy;
        
        if (  (src == null)                          // source int array uninitialised
           || (srcBegin < 0)                         // negative source starting point doesn't make sense
           || (srcLength <= 0)                       // source int array length must be non-zero
           || (srcBegin+srcLength > src.length))      // beyond end of source byte array
            return dest;                             // give back a zero length byte array
 
        // A destLength shorter than the source bytes keeps only the low-order end of the data; a
        // longer one zero-fills the front.
        if (destLength > 0) dest = new byte[destLength];   // size output array to specified length
        else                dest = new byte[srcLength * 4]; // or just size what we can from our source

        ix = dest.length-1;
        for(iy = srcBegin; iy < srcBegin + srcLength; iy++)
        {
            // Writes from the end backward, the least significant byte first, to give big-endian
            // output.
            dest[ix--] = (byte) (src[iy]);
            if (ix < 0) break;

            dest[ix--] = (byte) (src[iy] >>> 8);
            if (ix < 0) break;

            dest[ix--] = (byte) (src[iy] >>> 16);
            if (ix < 0) break;
            
            dest[ix--] = (byte) (src[iy] >>> 24);
            if (ix < 0) break;
        }
        
        return dest;
    }

    
    /**
     * Convert a long value into a numeric byte array, using 2 BCD nybbles per byte.<br/>
     * The given arrayLength determines the maximum allowable length of the numeric byte array.  If the BCD value
     * exceeds this length then the higher digits are dropped.<br/>
     * No sign is enforced on the high nybble of the MSB.<br/>
     * Note that this method uses no maths functions or multiplication.
     */
    public static byte[] longToNumericByteArray(long src, int arrayLength) 
    {
        byte [] dest = new byte[arrayLength];
        // Stops once src reaches 0, so leading bytes stay zero. Zero or negative src gives all
        // zeros.
        for(int ix = dest.length-1; ix >= 0 && src > 0; src = src / 10)
        {
            dest[ix] = (byte)(src % 10);
            src = src / 10;
            // For example 1234 with length 3 gives 00 12 34. Higher digits that do not fit are
            // dropped.
            dest[ix--] |= (src % 10) << 4;
        }
        return dest;
    }

    /**
     * Convert a numeric byte array to a long value, using 2 BCD nybbles per byte.<br/>
     * An STSPackingException is thrown if a non-numeric value is encountered.
     *
     * @throws sts.common.STSPackingException
     */
    public static long numericByteArraytoLong(byte[] src, int srcBegin, int srcLength) throws STSPackingException
    {
        long dest = 0L;
        byte bx = 0;
        long mult = 1L;
        
        // 9 bytes hold 18 digits, which fit in a long (about 9.2e18), and 19 digits might not.
        if (srcLength > 9)      // can safely fit numeric of length 9 into a long, anything more that this
            throw new STSPackingException("byte array length too long");    // do it in software!!

        for (int ix = srcBegin + srcLength -1; ix >= srcBegin; ix--)
        {
            // The low nybble is the less significant digit, so it is added before the high nybble.
            bx = (byte)(0x0f & src[ix]);
            if (bx > 0x09)
                throw new STSPackingException("non-numeric byte", (char)(0x00ff & (int)src[ix]), ix);
            dest+= (long)bx * mult;
            mult*= 10;
            
            bx = (byte)(0x0f & (src[ix] >>> 4));
            if (bx > 0x09)
                throw new STSPackingException("non-numeric byte", (char)(0x00ff & (int)src[ix]), ix);
            dest+= (long)bx * mult;
            mult*= 10;
        }
        
        return dest;
    }

    /**
     * <p>Converts a String into a byte array.</p>
     * <p>This converts a Java two-byte String into a one byte array.</p>
     * @param source String to convert to byte[]
     * @return byte[]
     */
    public static byte[] getBytes(String source)
    {
        byte[] result = new byte[source.length()];
        // Rather that try to use getBytes(charset), which throws an 
        // unpredictable set of checked exceptions, just map the 
        // Unicode chars to bytes using only the low-order byte:
        // Use the charAt() method rather than getChars since this will
        // avoid unnecessary array allocations
        for (int ix = 0; ix < source.length(); ++ix)
        {
            result[ix] = (byte) source.charAt(ix);
        }
        return result;
    }


}
