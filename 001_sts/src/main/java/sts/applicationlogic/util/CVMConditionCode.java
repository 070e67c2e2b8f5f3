package sts.applicationlogic.util;

import java.util.Hashtable;

/**
 * Class to hold condition codes from the CVM and the code to check for them
 */
public class CVMConditionCode
{
    /**
     * Filled by add() while the static constants below initialise, so it must stay declared above
     * them and without an initialiser.
     */
    private static Hashtable CODE_LOOKUP;
    
    /**
     * Each constant registers itself in CODE_LOOKUP; adding a new one here is enough for forCode
     * to find it.
     */
    public static final CVMConditionCode ALWAYS = add( 0x00, "always");
    public static final CVMConditionCode UNATTENDED_CASH = add( 0x01, "if unattended cash");
    public static final CVMConditionCode NOT_CASH = add( 0x02, "if not unattended cash and not manual cash and not purchase with cashback");
    public static final CVMConditionCode CVM_SUPPORTED = add( 0x03, "if terminal supports the CVM");
    public static final CVMConditionCode MANUAL_CASH = add( 0x04, "if manual cash");
    public static final CVMConditionCode CASHBACK = add( 0x05, "if purchase with cashback");
    public static final CVMConditionCode UNDER_X = add( 0x06, "if transaction is in the application currency and is under X value");
    public static final CVMConditionCode OVER_X = add( 0x07, "if transaction is in the application currency and is over X value");
    public static final CVMConditionCode UNDER_Y = add( 0x08, "if transaction is in the application currency and is under Y value");
    public static final CVMConditionCode OVER_Y = add( 0x09, "if transaction is in the application currency and is over Y value");
    
    private final int value;
    private final String description;
    
    public static final CVMConditionCode forCode( int code)
    {
        // Masks to an unsigned byte so a sign-extended byte such as -1 looks up 0xff, not a
        // negative key.
        code = code & 0xff;
        // Try and get the pre-defined code
        CVMConditionCode result = null;
        // Null only while the constants are still being built during class initialisation.
        if( CODE_LOOKUP != null)
        {
            result = (CVMConditionCode) CODE_LOOKUP.get( new Integer( code));
        }
        if( result == null)
        {
            // Unknown codes get a fresh instance each time, so compare them with equals, never ==.
            result = new CVMConditionCode( code, "Unknown " + Integer.toHexString( code));
        }
        return result;
    }
    
    public int getValue()
    {
        return value;
    }
    
    public String toString()
    {
        return description;
    }
    /**
     * Compares the data-values of the object.
     * ie, the equals implementation is different to
     * the == operator.
     * @param o
     * @return true if two CVMCOnditionCodes have equal values, 
     * false otherwise 
     */
    public boolean equals( Object o)
    {
        // Check if the same object
        if( o == this) return true;
        
        // Check if the correct type
        if( !(o instanceof CVMConditionCode)) return false;
        
        // Compare internal values
        CVMConditionCode that = (CVMConditionCode)o;
        // Value equality lets unknown instances match each other and the predefined constants.
        return that.value == this.value;
    }
    
    public int hashCode()
    {
        return value;
    }
    
    /**
     * Creates the lookup table lazily because the constants call this before any field initialiser
     * would run.
     */
    private static final CVMConditionCode add( int code, String description)
    {
        CVMConditionCode result = new CVMConditionCode( code, description);
        // Add to lookup table
        if( CODE_LOOKUP == null)
        {
            CODE_LOOKUP = new Hashtable();
        }
        CODE_LOOKUP.put( new Integer( code), result);
        return result;
    }
    
    private CVMConditionCode( int code, String description)
    {
        this.value = code;
        this.description = description;
    }
}
