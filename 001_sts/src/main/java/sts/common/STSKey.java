package sts.common;

/**
 * <p>This class represents a STS key as used by the STS security method.</p>
 */

public class STSKey
{
	/**
	 * Reported through getVersion.
	 */
	static private final String version = new String("STS Key 1.10 07/12/2001");
	
    static public String getVersion()
    {
        return version;
    }
    
    private final String RID_key_index;	
    private final String key_name;
    private final int key_length;              // size of the modulus in bytes
    private final byte [] key_value;           // modulus
    private final int exponent_value;          // exponent
    private final int algorithm_indicator;
    private final STSDa key;
    /**
     * Arrays are stored and returned by reference, so callers share the same modulus and checksum
     * arrays.
     */
    private final byte [] checksum;

    /**
     * <p>default constructor</p>
     * @throws STSKeyException always
     */
    public STSKey() throws STSKeyException
    {
        throw new STSKeyException("Cannot use this default constructor");
    }

	/**
	 * <p>Get this STSKey's key reference locator.</p>
	 * 
     * @return String containing the key index.
	 */
    public String getRIDKeyIndex(){ return RID_key_index; }

	/**
	 * <p>Get this STSKey's name (can be any English word or phrase).</p>
	 * 
	 * @return String containing the key name.
	 */
	public String getName(){ return key_name; }

	/**
	 * <p>Get the STSKey's length (in bytes).</p>
	 * 
	 * @return Integer of the key's length.
	 */
	public int getModulusLength(){ return key_length; }

	/**
	 * <p>Get the STSKey's modulus value.</p>
	 * 
	 * @return Byte array containing the modulus value.
	 */
	public byte [] getModulus(){ return key_value; }

	/**
	 * <p>Get the STSKey's exponent code.</p>
	 * 
	 * @return Integer containing the key exponent code.
	 */
	public int getExponent(){ return exponent_value; }

	/**
	 * <p>Get the STSKey's signature algorithm id.</p>
	 * 
	 * @return Integer containing the the key's signature algorithm code.
	 */
	public int getAlgorithm(){ return algorithm_indicator; }

	/**
	 * <p>Return an STSDa object by encapsulating the key's details.</p>
	 * 
	 * @return The STSDa object
	 */
    public STSDa getKey(){ return key; }

	/**
	 * <p>Return the STSKey's checksum.</p>
	 * 
	 * @return Byte array of the key's checksum.
	 */
	public byte [] getChecksum(){ return checksum; }

	/**
	 * <p>STSKey initialisation.</p>
	 * 
	 * <pre>
	 * Pre-conditions: None.
	 * 
	 * Post-conditions: New STSKey initialised.
	 * </pre>
	 */
	public STSKey(String RID_key_index, String key_name, int key_length, byte [] key_value, int exponent_value, int algorithm_indicator, byte [] checksum) throws STSKeyException
    {
        this.RID_key_index = RID_key_index;
        // Throws NullPointerException if key_name is null.
        this.key_name = new String(key_name);
        this.key_length = key_length;
        this.key_value = key_value;
        // A null key_value throws NullPointerException here rather than STSKeyException.
        if (this.key_value.length != this.key_length)
            throw new STSKeyException("actual key length<>given length: " + this.key_value.length + "<>" + this.key_length);
        
        this.exponent_value = exponent_value;
        this.algorithm_indicator = algorithm_indicator;
        this.checksum = checksum;

        try
        {
            // Built only after the length check, so STSDa always receives a modulus of the stated
            // length.
            this.key = new STSDa(this.key_value, this.exponent_value);
        }
        catch(STSDaException sx)
        {
            // Only the text of the STSDa failure is kept in the new exception, not the original
            // exception object.
            throw new STSKeyException(sx.toString());
        }
	}

    /**
     * <p>For revoking a key only</p>
     */
    public STSKey(String id)
    {
        // A revoked key has a null modulus, checksum and STSDa, so callers must check for these
        // before using them.
        this.RID_key_index = id;
        this.key_name = "<revoked>";
        this.key_length = 0;
        this.key_value = null;
        this.exponent_value = 0;
        this.algorithm_indicator = 0;
        this.key = null;
        this.checksum = null;   
    }
}
