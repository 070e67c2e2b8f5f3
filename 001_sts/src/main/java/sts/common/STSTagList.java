package sts.common;

import java.util.Hashtable;

/**
 * <p>This is the STSTagList class, which contains the methods necessary for processing a Tag List</p>
 * 
 * <p>Only first level tag references are supported.</p>
 */
public class STSTagList
{
	private static String version = new String("STS Tag List 1.10 30/08/00");

	static public String getVersion()
    {
        return version;
    }

	/**
     * This operation will take an incoming Tag List, process the list and concatenate the result into an array of bytes
     * 
     * @param TagList           The incoming list of Tags
     * @param sourceData        The Hashtable of source data used to build the return value
     *        
     * @return Byte array of the output data, or null if the Tag List is empty
     *         
     * @throws STSTagListException if a tag is missing from the source data or is constructed
     ***/
	public static byte [] doTagList(byte [] TagList, Hashtable sourceData) 
	throws STSTagListException
	{
		byte [] inputList = null;
		String tag;
				
		for(int j = 0; j<TagList.length ; j++)
		{
			// A first byte with all five low bits set marks a two-byte tag. Three-byte tags are
			// not handled and would be misread.
			if((TagList[j] & 0x1f) == 0x1f)
			{
				// The tag is looked up by its uppercase hex text, for example "9F02", so Hashtable
				// keys must use this form.
				tag = STSPacking.fromPackedByte(TagList,j,2);
				j++;
			}
			else
			{
				tag = STSPacking.fromPackedByte(TagList,j,1);
			}
			
			if(sourceData.containsKey(tag))
			{
				// Values must be STSBerTlv, or a ClassCastException is thrown.
				STSBerTlv tlv = (STSBerTlv) sourceData.get(tag);
				// Care must be taken here, cannot construct another level of string!
				
				if(tlv.isConstructed())
					throw new STSTagListException("requested Tag '"+tag+"' is a constructed data object");
				
				if (inputList == null)
				{
					// The first value array is used as it is. It is only copied when a second tag
					// follows.
					inputList = tlv.getValue();
				}
				else
				{
					byte [] tempString = inputList;
					inputList = new byte[tempString.length + tlv.getLength()];
					System.arraycopy(tempString,0,inputList,0,tempString.length);
					System.arraycopy(tlv.getValue(),0,inputList,tempString.length,tlv.getLength());
				}	
			}
			else
			{
				throw new STSTagListException("requested Tag '"+tag+"' is not contained within the source data");
			}
		}
			
		// An empty TagList gives null, not an empty array.
		return inputList;
	}
}
