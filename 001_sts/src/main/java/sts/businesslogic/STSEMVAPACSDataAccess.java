package sts.businesslogic;

/**
 * <code>STSEMVAPACSDataAccess</code> is an interface which
 * provides access to the APACS messages either directly from the
 * card (read from from Data Elements) or from the Business Logic 
 * 
 */
public interface STSEMVAPACSDataAccess extends STSEMVDataAccess {
	
	//////////////////////////////////////////////////////////////////////////
	// Data access ///////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * Version string for this Interface
	 */
	public static final String STSEMVAPACSDATAACCESS_VERSION = "STS EMV Data Access Interface 1.30 10/02/2003";
	
	/**
	 * Method for compressing an array of bytes
	 * @param source
	 * @return the bytes of the array in the source compressed
	 */
	public byte[] compressArray(byte[] source);
	
	/**
	 * Method for expanding a compressed array of bytes
	 * @param source
	 * @return the bytes of the array in the source expanded
	 */
	public byte[] expandArray(byte[] source);
	
	/**
	 * Method for compressing the value field of an APACS Tag record
	 * @param source
	 * @return the bytes of the APACS value field in the source compressed
	 */
	public byte[] compressAPACSArray(byte[] source);
	
	/**
	 * Method for expanding the compressed value field of an APACS Tag record
	 * @param source
	 * @return the bytes of the APACS value field in the source expanded
	 */
	public byte[] expandAPACSArray(byte[] source);
    
    /* Accessor methods follow */
    public String getVersion();
	
	/**
	 * Each accessor may throw STSBusinessLogicException if the requested data cannot be supplied.
	 */
	public byte[] getApacsMessageClass6_001(String tag) throws STSBusinessLogicException;
										   
	public byte[] getApacsMessageClass9_001(String tag) throws STSBusinessLogicException;
							  
	public byte[] getApacsMessageSubClass6_001(String tag) throws STSBusinessLogicException;
										  
	public byte[] getApacsMessageSubClass9_001(String tag) throws STSBusinessLogicException;
	   
	public byte[] getApacsCardDetails() 				throws STSBusinessLogicException;
	public byte[] getApacsCashAmount() 					throws STSBusinessLogicException;
	public byte[] getApacsEmvTerminalType() 			throws STSBusinessLogicException;
	public byte[] getApacsIccAuthRequestData001() 		throws STSBusinessLogicException;
	public byte[] getApacsIccSettleRecordData001() 		throws STSBusinessLogicException;
	public byte[] getApacsReasonOnLineCode() 			throws STSBusinessLogicException;
	public byte[] getApacsTerminalCountryCode() 		throws STSBusinessLogicException;
	public byte[] getApacsTransactionAmount()			throws STSBusinessLogicException;
	public byte[] getApacsTransactionCurrencyCode() 	throws STSBusinessLogicException;
	public byte[] getApacsTransactionDateAndTime()		throws STSBusinessLogicException;

	/**
	 * The only setter here. It passes response data back, while the getters build request data.
	 */
	public void setApacsIccAuthResponseData001(byte[] value) throws STSBusinessLogicException;
	
}
