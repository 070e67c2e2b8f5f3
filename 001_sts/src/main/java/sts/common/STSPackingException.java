package sts.common;

/**
 * <p>STS Packing Exception class.</p>
 * 
 * <p>Thrown by STSPacking when the input cannot be packed or unpacked.</p>
 */
public class STSPackingException extends Exception
{
    private String errorMessage;
    private char badCharacter;
    private int badCharacterPosition;
    
    /**
     * Package-private, so only classes in sts.common can build these.
     */
    STSPackingException(String s, char c, int i)
    {
        super(s);
        errorMessage = s;
        badCharacter = c;
        badCharacterPosition = i;
    }

    /** Constructor for issues not related to bad characters */
    STSPackingException(String s)
    {
        super(s);
        // Unlike the three-argument constructor, the prefix is kept in the message itself.
        errorMessage = "STSPackingException: " + s;
        badCharacter = '?';
        badCharacterPosition = -1;
    }
    
    public String toString()
    {
        // No bad character recorded
        if ((badCharacter == '?') && (badCharacterPosition == -1))
            return errorMessage;
        
        StringBuffer sb = new StringBuffer();
        sb.append("STSPackingException: ");
        sb.append(errorMessage);
        sb.append(" 0x");
        sb.append(Integer.toHexString(badCharacter));
        sb.append(" at position ");
        sb.append(badCharacterPosition);
        return sb.toString();
    }
}
