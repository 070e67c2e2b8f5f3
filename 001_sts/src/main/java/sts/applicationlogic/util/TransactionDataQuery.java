package sts.applicationlogic.util;

import java.util.Hashtable;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;

/**
 * Looks up EMV tags in three separate tables, with terminal tags able to vary by dataset and
 * transaction type.
 */
public class TransactionDataQuery
{
    private final Hashtable iccData;
    private final Hashtable issuerData;
    private final Hashtable terminalData;
    
    public TransactionDataQuery( Hashtable iccData,
                                Hashtable issuerData,
                                Hashtable terminalData)
    {
        this.iccData = iccData;
        this.issuerData = issuerData;
        this.terminalData = terminalData;
    }
    
    public STSBerTlv getIccTag( String tag)
    {
        // ICC tags don't support the extensions
        return getBerTlv( iccData, tag, null, null);
    }
    
    public STSBerTlv getIssuerTag( String tag)
    {
        return getBerTlv( issuerData, tag, null, null);
    }
    
    public STSBerTlv getTerminalTag( String tag)
    {
        // Passes the current dataset (DF00) and transaction type (9C) so a more specific terminal
        // entry wins over the plain tag.
        return getBerTlv( terminalData, tag, getDataset(),
                            getTransactionTypeBytes());
    }
    
    public void setIccTag( String tag, byte[] value) throws STSBerTlvException
    {
        // Lookup may hit an extended key; then the existing value is overwritten in place rather
        // than stored under the plain tag.
        STSBerTlv tlv = getIccTag( tag);
        if( tlv == null)
        {
            // Create a new one. No need to fiddle ;-)
            tlv = new STSBerTlv( tag, value.length, value);
            // A new tag is always stored under the plain key, never an extended one.
            iccData.put( tag, tlv);
        }
        else 
        {
            // Copy in the new value. We must ensure same length
            if( tlv.getLength() != value.length)
            {
                throw new STSBerTlvException( "Cannot overwrite an existing tag with a different length value");
            }
            // Only the existing bytes are rewritten, so the length must match; the TLV is left
            // read-write afterwards.
            tlv.setReadWrite();
            byte[] data = tlv.getValue();
            System.arraycopy( value, 0, data, 0, value.length);
        }
    }
    
    public void setIssuerTag( String tag, byte[] value) throws STSBerTlvException
    {
        STSBerTlv tlv = getIssuerTag( tag);
        if( tlv == null)
        {
            // Create a new one. No need to fiddle ;-)
            tlv = new STSBerTlv( tag, value.length, value);
            issuerData.put( tag, tlv);
        }
        else 
        {
            // Copy in the new value. We must ensure same length
            if( tlv.getLength() != value.length)
            {
                throw new STSBerTlvException( "Cannot overwrite an existing tag with a different length value");
            }
            tlv.setReadWrite();
            byte[] data = tlv.getValue();
            System.arraycopy( value, 0, data, 0, value.length);
        }
    }
    
    public void setTerminalTag( String tag, byte[] value) throws STSBerTlvException
    {
        // May resolve to a dataset- or type-specific entry, which then gets overwritten instead of
        // the plain key.
        STSBerTlv tlv = getTerminalTag( tag);
        if( tlv == null)
        {
            // Create a new one. No need to fiddle ;-)
            tlv = new STSBerTlv( tag, value.length, value);
            terminalData.put( tag, tlv);
        }
        else 
        {
            // Copy in the new value. We must ensure same length
            if( tlv.getLength() != value.length)
            {
                throw new STSBerTlvException( "Cannot overwrite an existing tag with a different length value");
            }
            tlv.setReadWrite();
            byte[] data = tlv.getValue();
            System.arraycopy( value, 0, data, 0, value.length);
        }
    }
    
    
    /**
     * Searches most specific first: tag.dataset.[type], tag.dataset, tag.[type], then tag.
     */
    private static STSBerTlv getBerTlv( Hashtable data, String tag, String dataset, byte[] transactionType)
    {
        String transactionTypeStr;
        if( transactionType != null && transactionType.length >= 1)
        {
            // Convert to the bracketed string form used as a key extension
            transactionTypeStr = "[" + STSPacking.fromPackedByte( transactionType, 0, 1) + "]";
        }
        else 
        {
            transactionTypeStr = null;
        }
        STSBerTlv tlv = null;
        
        // Try and get the fully extended form of the tag
        if( dataset != null && transactionTypeStr != null)
        {
            // With the dataset "" when DF00 is absent, the keys become "tag..[type]" and "tag.";
            // these rarely exist so the search falls through.
            tlv = (STSBerTlv) data.get( tag + "." + dataset + "." + transactionTypeStr);
        }
        
        // If not got yet, then try with the dataset extension
        if( tlv == null && dataset != null)
        {
            tlv = (STSBerTlv) data.get( tag + "." + dataset);
        }
        
        // Try with just the transaction type extension
        if( tlv == null && transactionTypeStr != null)
        {
            tlv = (STSBerTlv) data.get( tag + "." + transactionTypeStr);
        }
        
        // Finally just try the normal tag
        if( tlv == null)
        {
            tlv = (STSBerTlv) data.get( tag);
        }
        return tlv;
    }
    
    public String getDataset()
    {
        STSBerTlv datasetTlv = (STSBerTlv) terminalData.get( "DF00");
        if( datasetTlv == null)
        {
            // Empty rather than null, so getBerTlv still tries the dataset keys.
            return "";
        }
        // Uses the platform default charset to turn the bytes into a key.
        return new String( datasetTlv.getValue());
    }

    public byte[] getTransactionTypeBytes()
    {
        STSBerTlv ttypeTlv = (STSBerTlv) terminalData.get( "9C");
        // Return null if not there - the caller should handle appropriately.
        if( ttypeTlv == null) return null;
        return ttypeTlv.getValue();
    }
    
    /**
     * Try and return a transaction type, without re-parsing the bytes in the TLV.
     * returns -1 if an error occurred.
     * @return a transaction type, or -1 if an error occurred
     */
    public int getTransactionType()
    {
        STSBerTlv ttypeTlv = (STSBerTlv) terminalData.get( "9C");
        if( ttypeTlv == null || ttypeTlv.getLength() < 1) return -1;
        // Masks so type bytes 0x80 and above come out positive and cannot clash with the -1 error
        // value.
        return ttypeTlv.getValue()[0] & 0xff;
    }
    
    public void setTransactionType( int value)
    {
        try
        {
            STSBerTlv ttypeTlv = (STSBerTlv) terminalData.get( "9C");
            // Just create new. We're one byte, so overwriting isn't an issue
            if( ttypeTlv == null)
            {
                ttypeTlv = new STSBerTlv( "9C", 1, new byte[]{ (byte)value});
                terminalData.put( "9C", ttypeTlv);
            }
            else
            {
                ttypeTlv.setReadWrite();
                ttypeTlv.getValue()[0] = (byte)value;
                // Put back to read-only, unlike setTerminalTag which leaves tags read-write.
                ttypeTlv.setReadOnly();
            }
        }
        catch( STSBerTlvException ex)
        {
            // Errors are only printed; callers get no sign that the type was not stored.
            ex.printStackTrace();
        }
    }
    
    /**
     * Get an operation mode by offset and bit mask
     * @param offset byte offest in operation mode to select
     * @param bitmask specific bitmask to check for
     * @return true if the relevant bit is set, false if not
     */
    public boolean getOperationMode( int offset, int bitmask)
    {
        // Uses the dataset/type-specific DF0A if present.
        STSBerTlv operationMode = getTerminalTag( "DF0A");
        byte operationModeBytes[];
        if( operationMode != null)
        {
            operationModeBytes = operationMode.getValue();
            // A value too short for the requested offset is replaced by the default, not read past
            // its end.
            if( operationModeBytes.length <= offset)
            {
                operationModeBytes = STSEMVConstants.OPMD_DEFAULT;
            }
        }
        else
        {
            operationModeBytes = STSEMVConstants.OPMD_DEFAULT;
        }
        // True only when every bit in bitmask is set; a bitmask of 0 always gives true.
        return (operationModeBytes[ offset] & bitmask) == bitmask;
    }
}
