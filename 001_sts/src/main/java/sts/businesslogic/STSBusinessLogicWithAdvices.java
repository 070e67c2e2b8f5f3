package sts.businesslogic;

import java.util.Hashtable;

/**
 * <code>STSBusinessLogicWithAdvices</code> lays out the interface which the Financial Network interface class 
 * can optionally implement to support Advices. <br>
 */
public interface STSBusinessLogicWithAdvices extends
		STSBusinessLogic {
	
	/**
	 * Chosen outside the STSBusinessLogic response codes (1 to 50) so callers can tell it apart
	 * from those codes.
	 */
	public static final int NOT_SUPPORTED = 51;

	/**
	 * Send an advice regarding the current credit card transaction.
	 * @param iccData
	 *            Hashtable with current ICC data
	 * @param issuerData
	 *            Hashtable with current Issuer data
	 * @param terminalData
	 *            Hashtable with current Terminal data
	 * @return result code, NOT_SUPPORTED if advices are not supported
	 */
	public int sendAdvice(Hashtable iccData, Hashtable issuerData, Hashtable terminalData);
}
