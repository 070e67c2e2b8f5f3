package sts.businesslogic;

import java.util.Hashtable;

/**
 * <code>STSBusinessLogic</code> lays out the interface which the Financial
 * Network interface class must implement. The Financial Network interface class
 * encompasses all of the communications with the Acquirer to obtain approval of
 * a transaction, and the final disposition of every
 * transaction that is completed by the Terminal.
 * 
 */
public interface STSBusinessLogic {

    public static final String version = "STS Business Logic 1.50 30/07/2007";

    /**
     * Response codes returned by getApproval, doReversal and doReferral. Implementations and
     * callers must agree on these exact values.
     */
    public static final int APPROVED = 1;
    public static final int REFERRAL = 2;
    public static final int CAPTURECARD = 4;
    public static final int DECLINED = 5;
    public static final int OFFLINE = 9;
    /**
     * STSBusinessLogicWithAdvices adds NOT_SUPPORTED = 51, so new codes must not reuse 51.
     */
    public static final int ERROR = 50;
    
    public abstract String getVersion();

    // Setup methods ==================================================================

    /**
     * Parent object setter
     * 
     * @param terminal
     *            STSTerminal object, the parent terminal of this business logic class
     */
    public void setParent(STSTerminal terminal);
    
    /**
     * Opens the component by checking that it is configured correctly
     * 
     * @throws STSBusinessLogicException
     *             if an error occurs during <code>open</code>
     */
    public void open() throws STSBusinessLogicException;
    
    /**
     * Close the component.
     * 
     * @throws STSBusinessLogicException
     *             if an error occurs during <code>close</code>
     */
    public void close() throws STSBusinessLogicException;
    
    /**
     * State getter: returns true if currently open, false if closed
     * 
     * @return boolean
     */
    public boolean getState();

    /**
     * Timeout getters
     * 
     * @return int containing the requested timeout in seconds
     */
    public int getIoefTimeout();
	/**
	 * Each timeout is in seconds.
	 */
	public int getLaaTimeout();
    public int getApplTimeout();
    public int getRefTimeout();
    public int getPtTimeout();

    // special business logic functions ===============================================

    /**
     * Whether card is on exception file
     * 
     * @param iccData
     *            Hashtable with current ICC data
     * @param issuerData
     *            Hashtable with current Issuer data
     * @param terminalData
     *            Hashtable with current Terminal data
     * @param timeout
     *            The timeout (in seconds) for this request
     * @return boolean, true if card is on exception file
     * @throws STSBusinessLogicException
     */
    public boolean isOnExceptionFile(final Hashtable iccData, final Hashtable issuerData,
	    final Hashtable terminalData, final int timeout) throws STSBusinessLogicException;

    /**
     * Get amount authorised as passed last time
     * 
     * @param pan
     *            primary account number
     * @param seqno
     *            application PAN sequence number
     * @param timeout
     *            The timeout (in seconds) for this request
     * @return last amount authorised (long)
     */
    public long getLastAmountAuthorised(byte[] pan, byte[] seqno, final int timeout);
        
    // ARQC business logic functions ===============================================

    /**
     * Get approval for the transaction, returning a response code
     * 
     * @param iccData
     *            Hashtable with current ICC data
     * @param issuerData
     *            Hashtable with current Issuer data
     * @param terminalData
     *            Hashtable with current Terminal data
     * @param timeout
     *            The timeout (in seconds) for this request
     * @return response code
     * @throws STSBusinessLogicException
     */
    public int getApproval(final Hashtable iccData, final Hashtable issuerData,
	    final Hashtable terminalData, final int timeout) throws STSBusinessLogicException;

    /**
     * Do reversal of the transaction, returning result (movement to the
     * transaction store, or not) as a response code
     * 
     * @param iccData
     *            Hashtable with current ICC data
     * @param issuerData
     *            Hashtable with current Issuer data
     * @param terminalData
     *            Hashtable with current Terminal data
     * @param timeout
     *            The timeout (in seconds) for this request
     * @return response code
     * @throws STSBusinessLogicException
     */
    public int doReversal(final Hashtable iccData, final Hashtable issuerData,
	    final Hashtable terminalData, final int timeout) throws STSBusinessLogicException;

    /**
     * Do referral for the transaction, returning a response code
     * 
     * @param iccData
     *            Hashtable with current ICC data
     * @param issuerData
     *            Hashtable with current Issuer data
     * @param terminalData
     *            Hashtable with current Terminal data
     * @param timeout
     *            The timeout (in seconds) for this request
     * @return response code
     * @throws STSBusinessLogicException
     */
    public int doReferral(final Hashtable iccData, final Hashtable issuerData,
	    final Hashtable terminalData, final int timeout) throws STSBusinessLogicException;

    /**
     * Post transaction by moving it to the transaction store, if approved
     * 
     * @param iccData
     *            Hashtable with current ICC data
     * @param issuerData
     *            Hashtable with current Issuer data
     * @param terminalData
     *            Hashtable with current Terminal data
     * @param timeout
     *            The timeout (in seconds) for this request
     * @throws STSBusinessLogicException
     */
    public void postTransaction(final Hashtable iccData, final Hashtable issuerData,
	    final Hashtable terminalData, final int timeout) throws STSBusinessLogicException;

    /**
     * Generate a dummy authorisation code for the transaction
     * 
     * @param terminalData
     *            Hashtable with current Terminal data
     * @return byte[]
     */
    public byte[] getDummyAuthCode(final Hashtable terminalData);

}
