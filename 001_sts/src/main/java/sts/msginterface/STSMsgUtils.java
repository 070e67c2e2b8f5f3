package sts.msginterface;

public class STSMsgUtils implements STSMsgConstants {

    private static final String version = new String("STS Message Utilities 1.00 23/11/2004");

    /**
     * Returns the version and date of this class
     *
     *  @return version of this class
     */
    public static String getVersion(){
        return version;
    }

    /**
     * ASCII encodes an integer.
     *
     * Encodes the number passed in as a zero padded ASCII numeric string of the given size.
     *
     * @param no the value to be encoded.
     * @param size the number of characters of the result.
     *
     * @return the encoded string.
     * @exception STSMessageException on error
     */
    public static String toASCII(int no, int size) throws STSMessageException {
        // A negative number is rejected because its '-' sign would break a fixed-width digit
        // field.
        if (no < 0) {
            throw new STSMessageException("Response Message conversion "
            		+ "to ASCII number problem: negative number");

        }

        String sno = Integer.toString(no);

        // An overlong number is rejected rather than truncated; for example 12345 cannot fit a
        // size of 4.
        if (sno.length() > size) {
            throw new STSMessageException("Response Message conversion "
            		+ "to ASCII number problem: converts to "
                    + sno.length() + " characters and cannot "
                    + "be encoded on only " + size );

        }

        StringBuffer sb = new StringBuffer();
        /* Pre-charge  with zeros */
        for (int l = 0; l < size; l++) {
            sb.append("0");
        }
        // The digits overwrite the right end of the zeros, so toASCII(42,4) turns "0000" into
        // "0042".
        replace(sb, size - sno.length(), size, sno);

        return sb.toString();
    }

    /**
     * Substitutes a replacemnt string in a sub string of a string buffer
     *
     * Substitutes characters with the new string from the start to end position.
     *
     * @param stringBuffer is a StringBuffer where characters will be replaced
     *
     * @param start the value if the start index
     *
     * @param end value is the END Index of the substitution range
     *
     * @param str encoded(String) to be inserted
     */
    public static void replace(StringBuffer stringBuffer, int start, int end, String str)
    throws StringIndexOutOfBoundsException {
        if (start < 0)
            throw new StringIndexOutOfBoundsException("start is negative");
        if (start > stringBuffer.length())
            throw new StringIndexOutOfBoundsException("start exceeds length");
        if (start > end)
            throw new StringIndexOutOfBoundsException("start exceeds end");

        int k = 0;

        // Positions past the current length are appended, so the buffer may grow. str must supply
        // at least end-start characters, or charAt throws; any extra characters are ignored.
        for (int i = start; i < end; i++) {
            if (i >= stringBuffer.length())
                stringBuffer.append(str.charAt(k++));
            else
                stringBuffer.setCharAt(i, str.charAt(k++));
        }
    }

    /**
     * Sets the Overall Message Length
     *
     * Calculates and sets the messages overall length as four ASCII bytes after the first character of the buffer
     *
     * @param smsg the encoded Response Message
     *
     * @return the message on success.
     *
     * @exception STSMessageException if there is a problem
     */
    public static StringBuffer setCombinedLengthField(StringBuffer smsg) throws STSMessageException {
        // The length counts everything after 'R' and the 4 length digits, so a 30-character buffer
        // gets "0025". Bodies over 9999 characters make toASCII throw.
        replace(smsg, 1, 5 , toASCII(smsg.length() - 1 - 4, 4));
        return smsg;
    }
    /**
     * Convert length from ASCII to an integer.
     *
     * This is static to allow re-use.
     *
     * @param  ascii  contains the size of the array
     *
     * @return  the number in integer format
     * @exception STSMessageException
     */
    protected static int asciiToInt(String ascii) throws STSMessageException {
        if ((ascii == null) || (ascii.length() == 0)) {
            throw new STSMessageException("Can not convert string to int, as is null/zero length");
        }
        try {
            // parseInt accepts a leading sign, so "-1" returns -1 and "+5" returns 5.
            int ret = Integer.parseInt(ascii);
            return ret;
        } catch (NumberFormatException e) {
            throw new STSMessageException("Error parsing "+ ascii + " to number:" + e.getMessage());
        }
    }

    /**
     * Convert int to LeftPadded ASCII.
     *
     * This is static to allow re-use.
     *
     * @return String
     */
    protected static String intToAscii(int number, int returnSize) throws STSMessageException {
        // find the max size allowed
        int maxSize = power(10, returnSize) - 1;

        if (number < 0) {
            throw new STSMessageException(
            		new StringBuffer("Error converting number to ASCII,")
                .append(number)
                .append(" is negative !")
                .toString());
        }

        if (returnSize < 1) {
            throw new STSMessageException(
            		new StringBuffer("Error conveting number to ASCII,")
                .append(" Must return at least 1 character not (")
                .append(returnSize)
                .append(")")
                .toString());
        }

        // The upper bound is returnSize nines; a returnSize of 3 allows at most 999.
        if (number > maxSize) {
            throw new STSMessageException(
            			new StringBuffer("Error converting number to ASCII,")
                .append(number)
                .append(" is too large, max size is :")
                .append(maxSize)
                .toString());
        }

        String numberStr = Integer.toString(number);

        // make a string buffer and then insert zeros at the front
        StringBuffer strBuf = new StringBuffer(numberStr);
        for (int i = 0; i < (returnSize - numberStr.length()); i++) {
            strBuf.insert(0, '0');
        }
        return strBuf.toString();
    }
    /**
     * returns a to the power of b.
     *
     * @param a base
     * @param b power
     */
    protected static final int power(int a, int b) {
        // b of 0 or less returns 1.
        int temp = 1;
        for (int i = 1; i <= b; i++) {
            temp *= a;
        }
        return temp;
    }

}
