package sts.businesslogic;

/**
 Callbacks for the progress and result of PIN processing.
*/
public interface STSPinProgress
{
   /**This is "STS PIN Progress Interface 1.70 10/09/2006".*/
   public static final String VERSION = "STS PIN Progress Interface 1.70 10/09/2006";

   /** Continue processing while PIN is collected.*/
   public static final int PIN_PA_PROCEED = 0;
   /** Skip PIN processing.*/
   public static final int PIN_PA_SKIP = 1;
   /** Cancel the transaction while PIN is being collected.*/
   public static final int PIN_PA_CANCEL_TRANSACTION = 2;
   
   /** Use default PIN processing handling.*/
   public static final int PIN_PC_DEFAULT = 0;
   /** Process the next cardholder verification method (CVM).*/
   public static final int PIN_PC_NEXT_CVM = 1;
   /** Cancel the transaction because the PIN was not processed successfully.*/
   public static final int PIN_PC_CANCEL_TRANSACTION = 2;
   
   /** PIN OK. The PIN was processed successfully.*/
   public static final int PIN_R_OK = 0;
   /** The PIN try limit is exceeded.*/
   public static final int PIN_R_TRY_LIMIT_EXCEEDED = 1;
   /** PIN pad failure.*/
   public static final int PIN_R_PAD_FAILURE = 2;
   /** PIN not supported.*/
   public static final int PIN_R_NOT_SUPPORTED = 3;
   /** Time out waiting for PIN.*/
   public static final int PIN_R_TIME_OUT = 4;
   /** The failed try counter has not been decremented after Verify.*/
   public static final int PIN_R_COUNTER_DOES_NOT_DECREMENT = 5;
   /** PIN skipped.*/
   public static final int PIN_R_SKIPPED = 6;
   /** PIN transaction cancelled.*/
   public static final int PIN_R_TRANSACTION_CANCELLED = 7;
   /** Unknown error.*/
   public static final int PIN_R_UNKNOWN = 8;
   /** PIN pad failure caused by a mismatch in the 3DES PIN encryption.*/
   public static final int PIN_R_PAD_FAILURE_3DES_MISMATCH = 9;
   /** On-line PIN was Ok.*/
   public static final int PIN_R_ONLINE_OK = 10;
   
   /**
    * Result codes are distinct from the PIN_PA and PIN_PC return codes even where the numbers
    * overlap.
    */
   String getVersion();
   
   /**
    Called at the start of PIN processing for each CVM. The CVM option chosen is returned.
    @param supported_pin_entry Supports PIN entry.
    @param supported_pin_bypass Supports PIN bypass.
    @return One of PIN_PA_PROCEED, PIN_PA_SKIP or PIN_PA_CANCEL_TRANSACTION.*/
   int pinProgress(boolean supported_pin_entry, int supported_pin_bypass);
   
   /**
    Called at the completion of PIN processing for each CVM.
    @param result One of PIN_R_OK, PIN_R_TRY_LIMIT_EXCEEDED, PIN_R_PAD_FAILURE, PIN_R_NOT_SUPPORTED, PIN_R_TIME_OUT, PIN_R_COUNTER_DOES_NOT_DECREMENT,
    PIN_R_SKIPPED, PIN_R_TRANSACTION_CANCELLED or PIN_R_UNKNOWN, or  PIN_R_PAD_FAILURE_3DES_MISMATCH.
    @return One of PIN_PC_DEFAULT, PIN_PC_NEXT_CVM or PIN_PC_CANCEL_TRANSACTION.*/
   int pinComplete(int result);

   /**
    Used to set the parent for this class.
    @param parent The parent to set.
    */
   void setParent(final sts.businesslogic.STSTerminal parent);
   /**
    Initialise the class.
    @throws STSBusinessLogicException
    */
   void open() throws STSBusinessLogicException;
   /**
    Close the class ready for re-initialisation.
    @throws STSBusinessLogicException
    */
   void close() throws STSBusinessLogicException;
   /**
    Gets the open/close state.
    @return true if open, or false if closed.
    */
   boolean getState();
   
   /**
    Used to set the pinProgress result.
    @param pinProgressResult The value to be returned by the subsequent pinProgress call, one of
    PIN_PA_PROCEED, PIN_PA_SKIP or PIN_PA_CANCEL_TRANSACTION.
    */
   void setPinProgress(final int pinProgressResult );
   
   /**
    Used to set the pinComplete result.
    @param pinCompleteResult The value to be returned by the subsequent pinComplete call, one of
    PIN_PC_DEFAULT, PIN_PC_NEXT_CVM or PIN_PC_CANCEL_TRANSACTION.
    */
   void setPinComplete(final int pinCompleteResult );
   
   /**
    @return true if this is the first PIN try.
    */
   boolean isFirstTry();
   
   /**
    Get how many PIN tries are left.
   @return Number of tries left.
    */
   int getTriesLeft();
   
   /**
    Retrieve the PIN result.
    @return <code>PIN_R_XXXXX</code>
    @see #pinComplete(int)
    @see #PIN_R_SKIPPED
    @see #PIN_R_TRANSACTION_CANCELLED
    @see #PIN_R_UNKNOWN
    */
   int getResult();
}
