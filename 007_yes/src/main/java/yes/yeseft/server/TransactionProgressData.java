/*
 * Holds the flags, settings and current receipt of a transaction in progress. Most fields are
 * package-private and are read or set directly by other classes in the package. reset clears only
 * the per-transaction flags and the receipt, and leaves configuration such as timeouts, ports and
 * receipt layout untouched.
 */
package yes.yeseft.server;

public class TransactionProgressData {
		
	int referralMode_g;
	public boolean WaitForCardRead_g;
	public boolean backToMenu;
	int readAttempts_g;
	boolean useChip_g;
	public boolean iccFallback_g;
	boolean stripeFallback_g;
	boolean readerOnline_g;
	public boolean transDone_g;
	boolean printAllReceipt_g;
	public boolean exceptionOccured_g;
	boolean bypassPIN_g;
	boolean doingTransaction_g;
	public boolean waitingForPin_g;
	boolean printReceiptFlag_g;
	
	String receiptDir_g;
	boolean firstTime_g;
	public boolean askGratuity_g;
	public boolean lastTransactionCheckCard_g;
	int ReceiptWidth_g;
	boolean transactionResultMandatory_g;
	boolean useAvsRules_g;
	int avsRuleIndex_g;
	boolean avsDetailsMandatory_g;
	public int evtErrorCode_g;
	int lastTxnResult_g;
	boolean UPTTerminal_g;
	public int Timeout_g;
	public int CheckCardTimeout_g;
	public boolean SendReceipt_g;
	int ReceiptPort_g;
	boolean CombiReader_g;
	boolean lastChipReadFailed_g;
	boolean cashBackAsked_g;
	boolean processingRequest_g;
	boolean gratuityEntered_g;
	boolean avsDetailsPresent_g;
	boolean hideCancelButton_g;
	int timerVal_g;
	boolean cardRemoveFlag_g;
	public String checkCardTxnRef="";
	boolean errorHandlerCalled_g;
	boolean responseSent_g;
	boolean doingTransaction;
	long receiptNumber;
	public boolean extendedPinMessage_g;

	ReceiptDetails receipt;

	int top;
	int left; 
	String defaultPrinter;
	boolean checkCardFalseFlag;
	String backGroundColor;
	String waterMark; 
	String font;
	boolean fullScreen; 
	String logoFile; 
	boolean AlwaysOnTop_g;
    boolean defaultCardNoHashValue;
    public boolean amountConfirmRequired;
    boolean creditOnly = false;
	boolean merchantID;
	
	public boolean evtScreenEnable;
	public boolean intramessage = false;
	int environment = 2;
	int txnAmountUnit = 1;
	int cashbackAndGratuity = 1;
	int pinPadPort = 15000;
	boolean cashBackRequired;
	boolean checkCardCreditDebit;
	public int responseTimeout = 0;
	int cnpAvsDetailsTimeout;
	int voiceAuthTimeout;
	int cbAmountTimeout;
	String idleMessage1 = "";
	String idleMessage2 = "";
	String idleMessage3 = "";
	public boolean preConfigGratuity_g;
	public String gratuityOption_g;
	public boolean cashPaymentFlag_g;

	TransactionProgressData()
	{
		reset();
	}
	
	public void reset() {
		
		// Only doingTransaction is cleared here. doingTransaction_g is a separate field that reset
		// leaves as it is.
		doingTransaction=false;
		WaitForCardRead_g=false;
	    lastChipReadFailed_g=false;
	    exceptionOccured_g=false;

		avsDetailsPresent_g = false;
		errorHandlerCalled_g = false;
		responseSent_g = false;
		
		waitingForPin_g=false;
		receiptNumber=0;
		// Dropping the receipt makes the next getReceipt call build a fresh ReceiptDetails instead
		// of reusing the last transaction's.
		receipt = null;
		backToMenu = false;
	}
	
	public ReceiptDetails getReceipt()
	{
		// The same object is returned until reset runs. Every call sets duplicate back to false,
		// so a caller that marked it duplicate must mark it again after each fetch.
		if(receipt == null)
			receipt = new ReceiptDetails();
		
		receipt.setDuplicate(false);
		return receipt;
	}

	public boolean isUseAvsRules_g() {
		return useAvsRules_g;
	}

	
	
}
