/*
 * Describes cardholder verification methods by their six-bit code, and each predefined constant
 * carries a private flag mask that the is, requires and verified predicates test. forCode maps any
 * code either to its registered constant or to a new instance flagged unknown, so callers never
 * get null. Equality and hashing use only the six-bit code, so an unknown instance equals any
 * other instance made for the same code.
 */
package sts.applicationlogic.util;

import java.util.Hashtable;

public class CardholderVerificationMethod
{
    /**
     * Built by add during class initialisation, with one entry per constant below; forCode only
     * reads it.
     */
    private static Hashtable VALUE_MAP;
    
    // Not needed by other classes
    private static final int NOTHING = 0x000000000;
    /**
     * These flag bits belong to the private type mask and are independent of the code values
     * passed to add.
     */
    private static final int PIN_TYPE = 0x000000001;
    private static final int SIGNATURE_TYPE = 0x000000002;
    private static final int FAIL_TYPE = 0x000000040;
    private static final int VERIFIED_ONLINE = 0x000000080;
    private static final int VERIFIED_BY_CHIP = 0x000000100;
    private static final int UNKNOWN_TYPE = 0x80000000;
    private static final int NOT_IN_RULES = 0x40000000;
    /**
     * Keeps the low six bits of a CVM code, dropping the 0x40 and 0x80 bits.
     */
    private static final int RELEVENT_BITS = 0x00000003F;
    
    /**
     * This is the same bit that CVMCode tests in allowsNext.
     */
    public static final int ALLOW_NEXT_RULE = 0x40;
    public static final CardholderVerificationMethod FAIL_CVM_PROCESSING = add( 0x00, "fail CVM processing", FAIL_TYPE | ALLOW_NEXT_RULE);
    public static final CardholderVerificationMethod PLAINTEXT_PIN = add( 0x01, "plaintext PIN verification performed by ICC", VERIFIED_BY_CHIP | PIN_TYPE);
    public static final CardholderVerificationMethod ONLINE_PIN = add( 0x02, "enciphered PIN verified online", VERIFIED_ONLINE | PIN_TYPE);
    public static final CardholderVerificationMethod PLAINTEXT_PIN_AND_SIGNATURE = add( 0x03, "plaintext PIN verification performed by ICC and signature (paper)", VERIFIED_BY_CHIP | SIGNATURE_TYPE | PIN_TYPE );
    public static final CardholderVerificationMethod ENCIPHERED_PIN = add( 0x04, "enciphered PIN verification performed by ICC", VERIFIED_BY_CHIP | PIN_TYPE );
    public static final CardholderVerificationMethod ENCIPHERED_PIN_AND_SIGNATURE = add( 0x05, "enciphered PIN verification performed by ICC and signature (paper)", VERIFIED_BY_CHIP | SIGNATURE_TYPE | PIN_TYPE );
    public static final CardholderVerificationMethod SIGNATURE = add( 0x1e, "signature (paper)", SIGNATURE_TYPE);
    /**
     * NOTHING is zero, so every predicate except isAllowedInRules returns false for NO_CVM.
     */
    public static final CardholderVerificationMethod NO_CVM = add( 0x1f, "no CVM required", NOTHING );
    /**
     * Only this constant carries NOT_IN_RULES, so it is the only one for which isAllowedInRules
     * reports false.
     */
    public static final CardholderVerificationMethod NO_RULES_MATCHED = add( 0x3f, "no CVM rules matched", NOT_IN_RULES);
   
    
    private final int value;
    private final String description;
    private final int typeMask;
    
    public static CardholderVerificationMethod forCode( int code)
    {
        // Example: 0x5E masks to 0x1E and returns SIGNATURE.
        code = code & RELEVENT_BITS;
        // Try and get the pre-defined code
        CardholderVerificationMethod result = null;
        if( VALUE_MAP != null)
        {
            result = (CardholderVerificationMethod)VALUE_MAP.get( new Integer( code));
        }
        if( result == null)
        {
            // Unknown codes are not added to the map, so each call builds a new instance. For
            // example, 0x06 gives "Unknown 6", for which isUnknown and isAllowedInRules are true
            // and every other predicate is false.
            result = new CardholderVerificationMethod( code, "Unknown " + Integer.toHexString( code), UNKNOWN_TYPE);
        }
        return result;
    }
    
    public static CardholderVerificationMethod forCode( byte code)
    {
        // Sign extension of a negative byte sets high bits, but the mask in forCode(int) removes
        // them: (byte)0x9F becomes -97 and then 0x1F, which is NO_CVM.
        return forCode( (int)code);
    }
    
    private static CardholderVerificationMethod add( int code, String description, int typeMask)
    {
        CardholderVerificationMethod value = new CardholderVerificationMethod( code, description, typeMask);
        
        // Add to lookup table
        if( VALUE_MAP == null)
        {
            VALUE_MAP = new Hashtable();
        }
        VALUE_MAP.put( new Integer( code), value);
        return value;
    }
    
    private CardholderVerificationMethod( int value, String description, int typeMask)
    {
        this.value = value;
        this.description = description;
        this.typeMask = typeMask;
    }
    
    public boolean isUnknown()
    {
        return (typeMask & UNKNOWN_TYPE) != 0;
    }
    
    public boolean isAllowedInRules()
    {
        return (typeMask & NOT_IN_RULES) == 0;
    }
    
    public boolean requiresPinCheck()
    {
        // PIN_TYPE is set on all five PIN methods, including the two that also need a signature.
        return (typeMask & PIN_TYPE ) != 0;
    }
    
    public boolean requiresSignatureCheck()
    {
        return (typeMask & SIGNATURE_TYPE) != 0;
    }
    
    public boolean verifiedOnline()
    {
        return (typeMask & VERIFIED_ONLINE) != 0;
    }
    
    public boolean verifiedByChip()
    {
        return (typeMask & VERIFIED_BY_CHIP) != 0;
    }
    
    public int getValue()
    {
        // Returns the six-bit code, which CVMCode's two-argument constructor combines with the
        // allow-next bit.
        return value;
    }
    
    public String toString()
    {
        return description;
    }
    
    public boolean equals( Object o)
    {
        if( o == this) return true;
        if( !( o instanceof CardholderVerificationMethod)) return false;
        CardholderVerificationMethod that = (CardholderVerificationMethod)o;
        return this.value == that.value;
    }
    
    public int hashCode()
    {
        return value;
    }
}
