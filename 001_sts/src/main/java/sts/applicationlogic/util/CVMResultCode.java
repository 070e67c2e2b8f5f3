/*
 * Maps the third byte of a CVM result to one of three fixed values (unknown, failed or successful)
 * and rejects any other value. Instances exist only as these constants, because the constructor is
 * private.
 */
package sts.applicationlogic.util;

import java.util.Hashtable;

public class CVMResultCode
{
    /**
     * Filled by add as the constants below are initialised in declaration order; forCode only
     * reads it.
     */
    private static Hashtable VALUE_LOOKUP;
    
    public static final CVMResultCode UNKNOWN  = add( 0x00, "unknown");
    public static final CVMResultCode FAILED = add( 0x01, "failed");
    public static final CVMResultCode SUCCESSFUL = add( 0x02, "successful");
    
    private final int value;
    private final String description;
    
    public static CVMResultCode forCode( int value) throws InvalidDataFormatException
    {
        // There is no masking here, so a negative int is never found and throws, as does an
        // unlisted value such as 0x03.
        CVMResultCode result = (CVMResultCode)VALUE_LOOKUP.get( new Integer( value));
        if( result == null)
        {
            throw new InvalidDataFormatException( "Not a valid CVM Result Code: 0x" 
                                                            + Integer.toHexString( value));
        }
        return result;
    }
    
    public static CVMResultCode forCode( byte value) throws InvalidDataFormatException
    {
        // Masks to 0..255 first, so byte 0x02 maps to SUCCESSFUL, while byte 0xFF becomes 255,
        // which has no entry and throws.
        return forCode(value & 0xff);
    }
    
    private static CVMResultCode add( int value, String description)
    {
        CVMResultCode result = new CVMResultCode( value, description);
        if( VALUE_LOOKUP == null)
        {
            VALUE_LOOKUP = new Hashtable();
        }
        VALUE_LOOKUP.put( new Integer( value), result);
        return result;
    }
    
    private CVMResultCode( int value, String description)
    {
        this.value = value;
        this.description = description;
    }
    
    public int getValue()
    {
        return value;
    }
    
    public String toString()
    {
        return description;
    }
    
    public boolean equals( Object o)
    {
        if( o == this) return true;
        if( !(o instanceof CVMResultCode)) return false;
        
        CVMResultCode that = (CVMResultCode)o;
        return that.value == this.value;
    }
    
    public int hashCode()
    {
        return value;
    }
}
