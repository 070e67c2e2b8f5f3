/*
 * Declares the control-side contract for an EMV card-payment service built on the JavaPOS
 * BaseControl. It covers capability queries, read-write transaction inputs, read-only card,
 * terminal and issuer values, authorization and card-check operations, and listener registration.
 * Every operation returns void, so anything it produces reaches the caller only through the
 * getters, the registered listeners or a thrown JposException. Every property accessor and
 * operation declares JposException. The listener add and remove methods declare no checked
 * exception.
 */
package jpos;

import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateListener;

public interface EMVELINKControl14 extends BaseControl
{
    /**
     * Capability queries are one int and ten boolean getters with no setters, so callers can read
     * them but cannot change them through this interface.
     */
    int getCapPowerReporting() throws JposException;
    
    boolean getCapAuthorizeCompletion() throws JposException;
    
    boolean getCapAuthorizePreSales() throws JposException;
    
    boolean getCapAuthorizeRefund() throws JposException;
    
    boolean getCapAuthorizeVoid() throws JposException;
    
    boolean getCapAuthorizeVoidPreSales() throws JposException;
    
    boolean getCapCheckCard() throws JposException;
    
    boolean getCapCardHolderKeyPad() throws JposException;
    
    boolean getCapCardHolderDisplay() throws JposException;
    
    boolean getCapMagStripeReader() throws JposException;
    
    boolean getCapCardHolderPIN() throws JposException;
    
    /**
     * Output ID and the power properties are read-only here; no setter for PowerNotify is
     * declared.
     */
    int getOutputID() throws JposException;
    
    int getPowerNotify() throws JposException;
    
    int getPowerState() throws JposException;
    
    /**
     * Amounts are carried as long values with no unit or scale fixed by this interface; a separate
     * currency exponent property is declared further down.
     */
    void setAmount(final long p0) throws JposException;
    
    long getAmount() throws JposException;
    
    void setAmountOther(final long p0) throws JposException;
    
    long getAmountOther() throws JposException;
    
    void setChipStripeOrKeyed(final int p0) throws JposException;
    
    int getChipStripeOrKeyed() throws JposException;
    
    void setKeyedCardDetails(final String p0) throws JposException;
    
    String getKeyedCardDetails() throws JposException;
    
    void setMerchantSuspicious(final boolean p0) throws JposException;
    
    boolean getMerchantSuspicious() throws JposException;
    
    void setTransactionCurrencyCode(final int p0) throws JposException;
    
    int getTransactionCurrencyCode() throws JposException;
    
    void setTransactionCurrencyExp(final int p0) throws JposException;
    
    int getTransactionCurrencyExp() throws JposException;
    
    /**
     * PIN data is passed as a raw byte array, and the interface does not say whether an
     * implementation keeps the caller's array or a copy.
     */
    void setTransactionPINData(final byte[] p0) throws JposException;
    
    byte[] getTransactionPINData() throws JposException;
    
    /**
     * Transaction reference has only a getter, unlike the read-write transaction inputs around it.
     */
    String getTransactionReference() throws JposException;
    
    void setTransactionType(final int p0) throws JposException;
    
    int getTransactionType() throws JposException;
    
    /**
     * These three return Object, so callers must cast to whatever type the implementation
     * supplies; STSTransactionType declares the same three getters.
     */
    Object getIccData() throws JposException;
    
    Object getIssuerData() throws JposException;
    
    Object getTerminalData() throws JposException;
    
    /**
     * From here through getTransactionTime every member is a getter with no matching setter.
     * Values come back as ints, longs, Strings or raw byte arrays, and nothing here decodes them
     * further.
     */
    long getAcquirerID() throws JposException;
    
    byte[] getAdditionalTerminalCap() throws JposException;
    
    int getApplCurrencyCode() throws JposException;
    
    int getApplCurrencyExponent() throws JposException;
    
    byte[] getApplDiscretionaryData() throws JposException;
    
    int getApplEffectiveDate() throws JposException;
    
    int getApplExpirationDate() throws JposException;
    
    byte[] getApplID() throws JposException;
    
    String getApplLabel() throws JposException;
    
    String getApplPreferredName() throws JposException;
    
    String getApplPAN() throws JposException;
    
    int getApplPANSeqNo() throws JposException;
    
    byte[] getApplPriorityIndicator() throws JposException;
    
    byte[] getApplRefCurrency() throws JposException;
    
    byte[] getApplRefCurrencyExponent() throws JposException;
    
    byte[] getApplTransactionCounter() throws JposException;
    
    byte[] getApplVersionNoCard() throws JposException;
    
    byte[] getApplVersionNoTerminal() throws JposException;
    
    String getAuthCode() throws JposException;
    
    String getAuthRespCode() throws JposException;
    
    String getCardholderName() throws JposException;
    
    String getCardholderNameExtended() throws JposException;
    
    int getIssuerCountryCode() throws JposException;
    
    String getLanguagePreference() throws JposException;
    
    String getMerchantID() throws JposException;
    
    int getPINTryCounter() throws JposException;
    
    int getPOSEntryMode() throws JposException;
    
    int getServiceCode() throws JposException;
    
    byte[] getTerminalCap() throws JposException;
    
    int getTerminalCountryCode() throws JposException;
    
    long getTerminalFloorLimit() throws JposException;
    
    String getTerminalID() throws JposException;
    
    int getTerminalType() throws JposException;
    
    byte[] getTerminalVerificationResults() throws JposException;
    
    byte[] getTrack1DiscretionaryData() throws JposException;
    
    byte[] getTrack2DiscretionaryData() throws JposException;
    
    byte[] getTrack2EquivalentData() throws JposException;
    
    /**
     * Date and time are plain ints, and this interface fixes no digit layout for them.
     */
    int getTransactionDate() throws JposException;
    
    int getTransactRefCurrencyCode() throws JposException;
    
    int getTransactRefCurrencyExp() throws JposException;
    
    int getTransactSeqCounter() throws JposException;
    
    byte[] getTransactStatusInformation() throws JposException;
    
    int getTransactionTime() throws JposException;
    
    /**
     * Async mode is a read-write boolean; STSTransactionType declares a setter with the same
     * signature.
     */
    void setAsyncMode(final boolean p0) throws JposException;
    
    boolean getAsyncMode() throws JposException;
    
    /**
     * Five read-write String properties follow, and the interface places no constraint on their
     * content.
     */
    void setClassCardHolderKeyPad(final String p0) throws JposException;
    
    String getClassCardHolderKeyPad() throws JposException;
    
    void setClassCardHolderDisplay(final String p0) throws JposException;
    
    String getClassCardHolderDisplay() throws JposException;
    
    void setClassSmartCardReader(final String p0) throws JposException;
    
    String getClassSmartCardReader() throws JposException;
    
    void setClassMagStripeReader(final String p0) throws JposException;
    
    String getClassMagStripeReader() throws JposException;
    
    void setClassCardPaymentSystem(final String p0) throws JposException;
    
    String getClassCardPaymentSystem() throws JposException;
    
    /**
     * Outcome getters are all read-only: crypto info is a raw byte array, and the result and
     * decision are ints whose code values are not defined here.
     */
    int getTransactionResult() throws JposException;
    
    byte[] getCryptoInfoData() throws JposException;
    
    int getAuthDecision() throws JposException;

    /**
     * Each operation takes a String and an int (p0, p1) and returns void, so results come back
     * only through the getters above, the listeners below, or a JposException.
     */
    void authorizeCompletion(final String p0, final int p1) throws JposException;
    
    void authorizePreSales(final String p0, final int p1) throws JposException;
    
    void authorizeRefund(final String p0, final int p1) throws JposException;
    
    void authorizeSales(final String p0, final int p1) throws JposException;
    
    void authorizeVoid(final String p0, final int p1) throws JposException;
    
    void authorizeVoidPreSales(final String p0, final int p1) throws JposException;
    
    void checkCard(final String p0, final int p1) throws JposException;
    
    void clearOutput() throws JposException;
    
    /**
     * Listener registration covers four event kinds. These methods declare no checked exception,
     * so a registration problem cannot surface as a JposException.
     */
    void addDirectIOListener(final DirectIOListener p0);
    
    void removeDirectIOListener(final DirectIOListener p0);
    
    void addErrorListener(final ErrorListener p0);
    
    void removeErrorListener(final ErrorListener p0);
    
    void addOutputCompleteListener(final OutputCompleteListener p0);
    
    void removeOutputCompleteListener(final OutputCompleteListener p0);
    
    void addStatusUpdateListener(final StatusUpdateListener p0);
    
    void removeStatusUpdateListener(final StatusUpdateListener p0);
}
