/*
 * Wraps another business logic object and forwards each interface call to it unchanged, so callers
 * always get the STSBusinessLogicWithAdvices type even when the wrapped object only implements
 * STSBusinessLogic. Only getVersion answers for itself, and sendAdvice checks at runtime whether
 * the wrapped object supports advices. The wrapped object is fixed at construction, and open,
 * close and state queries all act on it.
 */
package sts.businesslogic;

import java.util.Hashtable;

/**
 * This adapter class does not add any functionality, but ensures that all methods are
 * explicitly delegated to a parent instance.
 * 
 */
public class STSBusinessLogicFallbackImpl implements
		STSBusinessLogic, STSBusinessLogicWithAdvices {
	
	public static final String VERSION = "Business Logic Fallback Implementation 11/06/2008 v1.00";
	
	/**
	 * Set once by the constructor; every delegated method calls it directly, so it must not be
	 * null.
	 */
	private STSBusinessLogic parent;

	public STSBusinessLogicFallbackImpl(STSBusinessLogic parent) {
		this.parent = parent;
	}

	public void close() throws STSBusinessLogicException {
		parent.close();
	}

	public int doReferral(Hashtable iccData, Hashtable issuerData,
			Hashtable terminalData, int timeout)
			throws STSBusinessLogicException {
		return parent.doReferral(iccData, issuerData, terminalData, timeout);
	}

	public int doReversal(Hashtable iccData, Hashtable issuerData,
			Hashtable terminalData, int timeout)
			throws STSBusinessLogicException {
		return parent.doReversal(iccData, issuerData, terminalData, timeout);
	}

	public int getApplTimeout() {
		return parent.getApplTimeout();
	}

	public int getApproval(Hashtable iccData, Hashtable issuerData,
			Hashtable terminalData, int timeout)
			throws STSBusinessLogicException {
		return parent.getApproval(iccData, issuerData, terminalData, timeout);
	}

	public byte[] getDummyAuthCode(Hashtable terminalData) {
		return parent.getDummyAuthCode(terminalData);
	}

	public int getIoefTimeout() {
		return parent.getIoefTimeout();
	}

	public int getLaaTimeout() {
		return parent.getLaaTimeout();
	}

	public long getLastAmountAuthorised(byte[] pan, byte[] seqno, int timeout) {
		return parent.getLastAmountAuthorised(pan, seqno, timeout);
	}

	public int getPtTimeout() {
		return parent.getPtTimeout();
	}

	public int getRefTimeout() {
		return parent.getRefTimeout();
	}

	public boolean getState() {
		return parent.getState();
	}

	/**
	 * Returns this wrapper's own VERSION, not the wrapped object's version string.
	 */
	public String getVersion() {
		return VERSION;
	}

	public boolean isOnExceptionFile(Hashtable iccData, Hashtable issuerData,
			Hashtable terminalData, int timeout)
			throws STSBusinessLogicException {
		return parent.isOnExceptionFile(iccData, issuerData, terminalData, timeout);
	}

	public void open() throws STSBusinessLogicException {
		parent.open();
	}

	public void postTransaction(Hashtable iccData, Hashtable issuerData,
			Hashtable terminalData, int timeout)
			throws STSBusinessLogicException {
		parent.postTransaction(iccData, issuerData, terminalData, timeout);
	}

	/**
	 * Hands the terminal on to the wrapped object; this class keeps no terminal of its own.
	 */
	public void setParent(STSTerminal terminal) {
		parent.setParent(terminal);
	}

	/**
	 * Calls the parent only when it implements advices; otherwise returns NOT_SUPPORTED (51)
	 * without contacting it, so callers can test the result code instead of the parent's type.
	 */
	public int sendAdvice(Hashtable iccData, Hashtable issuerData,	Hashtable terminalData) {
		return parent instanceof STSBusinessLogicWithAdvices?
				((STSBusinessLogicWithAdvices) parent).sendAdvice(iccData, issuerData, terminalData)
				: STSBusinessLogicWithAdvices.NOT_SUPPORTED;
	}
}
