/*
 * Wraps one CVM code byte: its low six bits pick a CardholderVerificationMethod and its 0x40 bit
 * says whether a failed method lets the next rule apply. Equality and hashing use the whole stored
 * value, so two codes with the same method but a different 0x40 bit are not equal.
 */
package sts.applicationlogic.util;

public class CVMCode
{
    private static final int ALLOW_NEXT = 0x40;
    
    private final int value;
    private final CardholderVerificationMethod method;
    
    public CVMCode(int value)
    {
        // The value is stored unmasked, while forCode keeps only the low six bits, so 0x42 gives
        // ONLINE_PIN with allowsNext true.
        this.value = value;
        this.method = CardholderVerificationMethod.forCode(value);
    }
    
    public CVMCode( CardholderVerificationMethod method, boolean allowNext)
    {
        // Example: ONLINE_PIN with allowNext set gives 0x02 | 0x40 = 0x42.
        this.value = method.getValue() 
                        |(allowNext ? ALLOW_NEXT : 0x00);
        this.method = method;
    }
    
    public CardholderVerificationMethod getMethod()
    {
        return method;
    }
    
    public boolean allowsNext()
    {
        return (value & ALLOW_NEXT) != 0;
    }
    
    public int getValue()
    {
        return value;
    }
    
    public boolean equals( Object o)
    {
        if( this == o) return true;
        if( !( o instanceof CVMCode)) return false;
        
        CVMCode that = (CVMCode)o;
        return that.value == this.value;
    }
    
    public int hashCode()
    {
        return value;
    }
    
    public String toString()
    {
        if( allowsNext())
        {
            return method + " (apply succeeding CV Rule if this CVM is unsuccessful)";
        }
        else
        {
            return method + " (Fail cardholder verification if this CVM is unsuccessful)";
        }
    }
}
