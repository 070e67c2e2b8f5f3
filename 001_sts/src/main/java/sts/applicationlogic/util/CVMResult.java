/*
 * Holds a three-byte CVM result both as its raw bytes and as decoded parts: byte 0 is a CVMCode,
 * byte 1 a CVMConditionCode and byte 2 a CVMResultCode. One constructor decodes the bytes into the
 * parts, and another encodes given parts back into bytes, so both forms are always filled.
 * Equality and hashing use only the bytes.
 */
package sts.applicationlogic.util;

import sts.common.ImmutableByteArray;

public class CVMResult
{
    private final ImmutableByteArray value;
    private final CVMCode code;
    private final CVMConditionCode condition;
    private final CVMResultCode result;
    
    public CVMResult( ImmutableByteArray cvmResult) 
                        throws NullPointerException, InvalidDataFormatException
    {
        this.value = cvmResult;
        
        if( cvmResult == null)
        {
            throw new NullPointerException( "Null cvmResult parameter");
        }
        // The value must be 3 bytes long
        if( cvmResult.length() != 3)
        {
            throw new InvalidDataFormatException( "CVM result element must be 3 bytes long, not " + cvmResult.length());
        }
        // Split out the fields. Don't catch the exceptions - let them go up
        code = new CVMCode( cvmResult.get( 0));
        condition = CVMConditionCode.forCode( cvmResult.get( 1));
        result = CVMResultCode.forCode( cvmResult.get( 2));
    }
    
    public CVMResult( byte cvmResult[]) throws InvalidDataFormatException, NullPointerException
    {
        // Delegates to the ImmutableByteArray constructor, so the same length and decoding rules
        // apply.
        this( ImmutableByteArray.getInstance( cvmResult));
    }
    
    public CVMResult( CVMCode code, CVMConditionCode condition,
                        CVMResultCode result) throws NullPointerException
    {
        if( code == null || condition == null || result == null)
        {
            throw new NullPointerException( "null");
        }
        // Each part is narrowed to one byte. For example, SIGNATURE with allow-next plus ALWAYS
        // plus SUCCESSFUL gives the bytes 0x5E, 0x00, 0x02.
        value = ImmutableByteArray.getInstance( new byte[]{ (byte)code.getValue(),
                                                            (byte)condition.getValue(),
                                                            (byte)result.getValue()});
        this.code = code;
        this.condition = condition;
        this.result = result;
    }
    
    public CardholderVerificationMethod getMethod()
    {
        return code.getMethod();
    }
    
    public boolean allowedNext()
    {
        return code.allowsNext();
    }
    
    public CVMCode getCode()
    {
        return code;
    }
    
    public CVMConditionCode getCondition()
    {
        return condition;
    }
    
    public CVMResultCode getResult()
    {
        return result;
    }
    
    public ImmutableByteArray getValue()
    {
        return value;
    }
    
    public String toString()
    {
        StringBuffer result = new StringBuffer();
        // Produces text such as "no CVM required (Fail cardholder verification if this CVM is
        // unsuccessful) (always) successful".
        result.append( code)
              .append( " (")
              .append( condition)
              .append( ") ")
              .append( this.result);
        return result.toString();
    }
    
    public boolean equals( Object o)
    {
        // Check if the same object
        if( o == this) return true;
        
        // Check if the correct type
        if( !(o instanceof CVMResult)) return false;
        
        // Compare internal values
        CVMResult that = (CVMResult)o;
        // Equality is on the raw three bytes; hashCode is overridden to match.
        return value.equals( that.value);
    }
    
    public int hashCode()
    {
        return value.hashCode();
    }
}
