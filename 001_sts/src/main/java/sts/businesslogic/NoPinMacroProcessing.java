package sts.businesslogic;

import java.util.Vector;

import sts.common.Versioned;

/**
 * Vanilla concrete implementation of the pin macro processing interface.
 * Both processing steps return an empty byte array.
 */
public class NoPinMacroProcessing implements STSPinMacroProcessing, Versioned
{

    /**
     * The code version string for this module.
     */
    private static final String VERSION = "No PIN Macro Processing 1.20 27/06/2008 Initial Version";

    /**
     * Query the version of this module.
     * 
     * @return  the version string for this module. 
     */
    public String getVersion()
    {
        return VERSION;
    }
    
    
    
    /**
     * Accept the input set of tags and return an empty byte array.
     */
    public byte[] preProcess(Vector vem_tags)
    {
        // A new empty array is returned each time, never null, so callers can check the length
        // without a null check.
        return(new byte[0]);
    }

    
    
    /**
     * Accept the input raw byte array and return an empty byte array.
     */
    public byte[] postProcess(byte[] tlv)
    {
        // The input TLV is ignored; the result is always an empty array.
        return( new byte[0] );
    }


}
