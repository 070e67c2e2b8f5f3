/*
 * Declares the contract for reading and writing EMV transaction data. It has three whole-table
 * Hashtable accessors (card, issuer and terminal) and typed accessors arranged in blocks for card
 * fields, issuer response fields, terminal fields and transaction inputs. Only the whole-table
 * accessors and getVersion declare no checked exception. Every typed getter and setter declares
 * STSBusinessLogicException, so a caller must handle a failure on each single field it reads or
 * writes. Codes, dates, counters and times come back as int; amounts, the floor limit and the
 * acquirer ID come back as long; opaque fields come back as raw byte arrays.
 */
package sts.businesslogic;

import java.util.Hashtable;

public interface STSEMVDataAccess {
	/**
	 * Interface fields are implicitly public, static and final, so this string is one constant
	 * shared by every implementer. getVersion is a separate instance method that each
	 * implementation supplies, and its result is not tied to this constant by the interface.
	 */
	static final String STSEMVDATAACCESS_VERSION = "STS EMV Data Access Interface 1.10 28/08/2003";
	
	     /**
	      * Whole-table accessors that exchange an entire data set in one call; the interface
	      * leaves it to each implementation how these tables relate to the typed accessors below.
	      */
	     public abstract Hashtable getIccData()                                ;
	     public abstract Hashtable getIssuerData()                            ;
	     public abstract Hashtable getTerminalData()                          ;
	     public abstract String getVersion()                        ;
	     public abstract void setIccData(Hashtable iccData)                    ;
	     public abstract void setIssuerData(Hashtable issuerData)             ;
	     public abstract void setTerminalData(Hashtable terminalData)   ;
	                                             
	     /**
	      * Card-side fields. Dates such as the effective and expiration dates are plain int values
	      * rather than date objects. Most values are raw byte arrays that the caller interprets,
	      * while label, preferred name, PAN, cardholder name and language preference come back as
	      * String.
	      */
	     public abstract byte[]  getAC() throws STSBusinessLogicException                      ;
	     public abstract int     getApplCurrencyCode() throws STSBusinessLogicException            ;
	     public abstract int     getApplCurrencyExponent() throws STSBusinessLogicException         ;
	     public abstract byte[]  getApplDiscretionaryData() throws STSBusinessLogicException       ;
	     public abstract int     getApplEffectiveDate() throws STSBusinessLogicException           ;
	     public abstract int     getApplExpirationDate() throws STSBusinessLogicException          ;
	     public abstract byte[]  getApplInterchangeProfile() throws STSBusinessLogicException      ;
	     public abstract String  getApplLabel() throws STSBusinessLogicException                   ;
	     public abstract String  getApplPreferredName() throws STSBusinessLogicException           ;
	     public abstract String  getApplPAN() throws STSBusinessLogicException                     ;
	     public abstract int     getApplPANSeqNo() throws STSBusinessLogicException                ;
	     public abstract byte[]  getApplRefCurrency() throws STSBusinessLogicException            ;
	     public abstract byte[]  getApplRefCurrencyExponent() throws STSBusinessLogicException    ;
	     public abstract byte[]  getApplTransactionCounter() throws STSBusinessLogicException     ;
	     public abstract byte[]  getApplUsageControl() throws STSBusinessLogicException           ;
	     public abstract byte[]  getApplVersionNoCard() throws STSBusinessLogicException          ;
	     public abstract String  getCardholderName() throws STSBusinessLogicException             ;
	     public abstract String  getCardholderNameExtended() throws STSBusinessLogicException     ;
	     public abstract byte[]  getIssuerActionCodeDefault() throws STSBusinessLogicException    ;
	     public abstract byte[]  getIssuerActionCodeDenial() throws STSBusinessLogicException     ;
	     public abstract byte[]  getIssuerActionCodeOnline() throws STSBusinessLogicException     ;
	     public abstract byte[]  getIssuerApplData() throws STSBusinessLogicException             ;
	     public abstract int     getIssuerCountryCode() throws STSBusinessLogicException           ;
	     public abstract String  getLanguagePreference() throws STSBusinessLogicException          ;
	     public abstract byte[]  getLastApplTransactionCounter() throws STSBusinessLogicException ;
	     public abstract int     getPINTryCounter() throws STSBusinessLogicException       ;
	     public abstract int     getServiceCode() throws STSBusinessLogicException                 ;
	     public abstract byte[]  getTrack1DiscretionaryData() throws STSBusinessLogicException     ;
	     public abstract byte[]  getTrack2DiscretionaryData() throws STSBusinessLogicException     ;
	     public abstract byte[]  getTrack2EquivalentData() throws STSBusinessLogicException        ;
	                                             
	     /**
	      * In this block the authorisation code, response code and issuer authentication data can
	      * be both read and written. The two issuer scripts can only be set, because the interface
	      * declares no matching getters for them.
	      */
	     public abstract String getAuthCode() throws STSBusinessLogicException            ;
	     public abstract String getAuthRespCode() throws STSBusinessLogicException       ;
	     public abstract byte[] getIssuerAuthenticationData() throws STSBusinessLogicException;
	     public abstract void setAuthCode(String authCode) throws STSBusinessLogicException    ;	  
	     public abstract void setAuthRespCode(String authRespCode) throws STSBusinessLogicException;	        
	     public abstract void setIssuerAuthenticationData(byte[] issuerAuthenticationData) throws STSBusinessLogicException;	     
	     public abstract void setIssuerScriptPre(byte[] issuerScriptPre) throws STSBusinessLogicException;	     
	     public abstract void setIssuerScriptPost(byte[] issuerScriptPost) throws STSBusinessLogicException;	     	
	                                                            
	     /**
	      * Terminal-side fields. The acquirer ID and floor limit are long, so values beyond int
	      * range fit. Capabilities, verification results, CVM results, cryptogram info and the
	      * unpredictable number are raw byte arrays, and the transaction date and time are int.
	      */
	     public abstract long    getAcquirerID() throws STSBusinessLogicException;
	     public abstract byte[]  getAdditionalTerminalCap() throws STSBusinessLogicException;  
	     public abstract byte[]  getApplID() throws STSBusinessLogicException                               ;
	     public abstract byte[]  getApplVersionNoTerminal() throws STSBusinessLogicException                ;
	     public abstract byte[]  getCryptoInfoData() throws STSBusinessLogicException                       ;
	     public abstract byte[]  getCvmResults() throws STSBusinessLogicException             ;
	     public abstract String  getInterfaceDeviceID() throws STSBusinessLogicException     ;
	     public abstract String  getMerchantCatCode() throws STSBusinessLogicException       ;
	     public abstract String  getMerchantID() throws STSBusinessLogicException                    ;
	     public abstract byte[]  getTerminalCap() throws STSBusinessLogicException;	     
	     public abstract int getTerminalCountryCode() throws STSBusinessLogicException;
	     public abstract long     getTerminalFloorLimit() throws STSBusinessLogicException         ;
	     public abstract String  getTerminalID() throws STSBusinessLogicException                   ;
	     public abstract int     getTerminalType() throws STSBusinessLogicException                  ;
	     public abstract byte[]  getTerminalVerificationResults() throws STSBusinessLogicException  ;
	     public abstract int     getTransactionDate() throws STSBusinessLogicException               ;
	     public abstract int     getTransactRefCurrencyCode() throws STSBusinessLogicException      ;
	     public abstract int     getTransactRefCurrencyExp() throws STSBusinessLogicException        ;
	     public abstract int     getTransactionResult() throws STSBusinessLogicException        ;
	     public abstract int     getTransactSeqCounter() throws STSBusinessLogicException           ;
	     public abstract byte[]  getTransactStatusInformation() throws STSBusinessLogicException   ;
	     public abstract int     getTransactionTime() throws STSBusinessLogicException               ;
	     public abstract byte[]  getUnpredictableNumber() throws STSBusinessLogicException          ;
	                                             
	     /**
	      * Every field in this block has both a getter and a setter, so a value set here can be
	      * read back through the same interface. Amounts are long and the merchant-suspicious
	      * marker is a boolean.
	      */
	     public abstract long getAmount() throws STSBusinessLogicException                            ;
	     public abstract long getAmountOther() throws STSBusinessLogicException                       ;
	     public abstract boolean getMerchantSuspicious() throws STSBusinessLogicException                ;
	     public abstract int     getPosEntryMode() throws STSBusinessLogicException                ;
	     public abstract int                getTransactionCurrencyCode() throws STSBusinessLogicException ;
	     public abstract int                getTransactionCurrencyExp() throws STSBusinessLogicException  ;
	     /**
	      * PIN data is passed as a raw byte array, and no format is fixed by the interface.
	      */
	     public abstract byte[]       getTransactionPINData() throws STSBusinessLogicException      ;
	     public abstract String     getTransactionReference() throws STSBusinessLogicException ;
	     public abstract int     getTransactionType() throws STSBusinessLogicException             ;
	     public abstract String     getUserString1() throws STSBusinessLogicException                ;
	     public abstract String     getUserString2() throws STSBusinessLogicException                ;
	     public abstract String     getUserString3() throws STSBusinessLogicException                ;
	     public abstract String     getUserString4() throws STSBusinessLogicException                ;
	     public abstract String     getUserString5() throws STSBusinessLogicException                ;
	     public abstract void	setAmount(long amount) throws STSBusinessLogicException            ;
	     public abstract void       setAmountOther(long amountOther) throws STSBusinessLogicException       ;
	     public abstract void     setMerchantSuspicious(boolean merchantSuspicious) throws STSBusinessLogicException ;
	     /**
	      * The setter is spelled setPOSEntryMode while the getter is getPosEntryMode; implementers
	      * and callers must use each spelling exactly as declared.
	      */
	     public abstract void       setPOSEntryMode(int posEntryMode) throws STSBusinessLogicException       ;
	     public abstract void	setTransactionCurrencyCode(int transactionCurrencyCode) throws STSBusinessLogicException ;
	     public abstract void	setTransactionCurrencyExp(int transactionCurrencyExp) throws STSBusinessLogicException ;
	     public abstract void	setTransactionPINData(byte[] transactionPinData) throws STSBusinessLogicException ; 
	     public abstract void     setTransactionReference(String transactionReference) throws STSBusinessLogicException ;
	     public abstract void       setTransactionType(int transactionType) throws STSBusinessLogicException ;
	     /**
	      * Five free-form user strings, each with its own getter and setter; the interface places
	      * no limit on their content or length.
	      */
	     public abstract void     setUserString1(String userString1) throws STSBusinessLogicException       ;
	     public abstract void     setUserString2(String userString2) throws STSBusinessLogicException       ;
	     public abstract void     setUserString3(String userString3) throws STSBusinessLogicException       ;
	     public abstract void     setUserString4(String userString4) throws STSBusinessLogicException       ;
	     public abstract void     setUserString5(String userString5) throws STSBusinessLogicException       ;
	
	}
