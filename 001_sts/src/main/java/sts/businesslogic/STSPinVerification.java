package sts.businesslogic;

/**
 PIN verification and its results.
*/
public interface STSPinVerification 
{
   /**This is "STS PIN Verification Interface 1.60 03/10/2007".*/
   public static final String VERSION = "STS PIN Verification Interface 1.60 03/10/2007";

   /** The result of the PIN processing "PIN OK".*/
   public static final byte[] PIN_OK = new byte[] {(byte)0x90,0};
   /** The result of the PIN processing "PIN try limit exceeded".*/
   public static final byte[] PIN_TRY_LIMIT_EXCEEDED = new byte[] {0x63,(byte)0xC0};
   /** The result of the PIN processing "PIN pad failure".*/
   public static final byte[] PIN_PAD_FAILURE = new byte[] {(byte)0x8E,0};
   /** The result of the PIN processing "PIN pad failure" - too many attempts in an interval.*/
   public static final byte[] PIN_PAD_FAILURE_TOO_MANY_ATTEMPTS_IN_INTERVAL = new byte[] {(byte)0x8E,0x0F};
   /** The result of the PIN processing "PIN pad failure" - 3DES mismatch.*/
   public static final byte[] PIN_PAD_FAILURE_3DES_MISMATCH = new byte[] {(byte)0x8E,0x0E};
   /** The result of the PIN processing "PIN not supported".*/
   public static final byte[] PIN_NOT_SUPPORTED = new byte[] {(byte)0x8E,0x04};
   /** The result of the PIN processing "time out waiting for PIN".*/
   public static final byte[] PIN_TIME_OUT = new byte[] {(byte)0x8E,0x0A};
   /** The result of the PIN processing "PIN failed try count does not decrement".*/
   public static final byte[] PIN_COUNTER_DOES_NOT_DECREMENT = new byte[] {(byte)0xFF,(byte)0xFE};
   /** The result of the PIN processing "PIN skipped".*/
   public static final byte[] PIN_SKIPPED = new byte[] {(byte)0x8E,0x0B};
   /** The result of the PIN processing "PIN cancelled".*/
   public static final byte[] PIN_TRANSACTION_CANCELLED = new byte[] {(byte)0xFF,(byte)0xFF};
   
   /** Pin processing is complete.*/
   public static final int PIN_CC_COMPLETE = 0;
   /** Cancel the PIN transaction.*/
   public static final int PIN_CC_CANCELLED = 1;
   /** Skip this PIN processing.*/
   public static final int PIN_CC_SKIPPED = 2;
   /** Continue PIN processing.*/
   public static final int PIN_CC_STARTED = 3;

   /** Plaintext in terminal (and passed to the ICC as such).*/
   public static final int PIN_PLAINTEXT_ICC = 0;
   /** Enciphered Offline PIN to ICC.*/
   public static final int PIN_ENCIPHERED_ICC = 1;
   /** Enciphered Online PIN via host.*/
   public static final int PIN_ENCIPHERED_ONLINE = 2;
   /** Enciphered Offline PIN to ICC with terminal generated challenge.*/
   public static final int PIN_ENCIPHERED_ICC_WITH_CHALLENGE = 3;

   /** PIN macro encryption algorithm: DUKPT, format 0.*/
   public static final int PIN_MACRO_ALGO_DUKPT_FORMAT_0 = 0;
   /** PIN macro encryption algorithm: Master/Session, format 0.*/
   public static final int PIN_MACRO_ALGO_MASTER_SESSION_FORMAT_0 = 1;
   /** MAC macro using DUKPT key.*/
   public static final int MACRO_MAC_ALGO_DUKPT = 1;
   /** MAC macro using Master/Session model.*/
   public static final int MACRO_MAC_ALGO_MASTER_SESSION = 2;
   /** Load the Terminal Authentication Key (TAK).*/
   public static final int MACRO_LOAD_TAK = 3;
   /** Load the PIN Encryption Key (PEK).*/
   public static final int MACRO_LOAD_PEK = 4;
   
   /**
    * Result arrays are shared constants; a caller that changes their bytes changes them for every
    * user.
    */
   String getVersion();
   
   /**
    Verify the PIN.
    @param pinData BER-TLV PIN data.
    @param pinOptions PIN method options.
    @return The result of the PIN processing.
    */
   byte[] verifyPIN(byte[] pinData, int pinOptions);

   /**
    Sets the PIN cancellation code.
    @param cancelCode One of PIN_CC_COMPLETE, PIN_CC_CANCELLED, PIN_CC_SKIPPED or PIN_CC_STARTED.
    */
   void setPinCancelControl(int cancelCode);
   
   /**
    Retrieve the PIN cancellation code.
    @return cancelCode One of PIN_CC_COMPLETE, PIN_CC_CANCELLED, PIN_CC_SKIPPED or PIN_CC_STARTED.
    */
   int getPinCancelControl();
   
   /**
    @param parent The parent to set.
    */
   void setParent(final sts.businesslogic.STSTerminal parent);
   
   /**
    @throws STSBusinessLogicException
    @see sts.businesslogic.STSTerminal#open()
    */
   void open() throws STSBusinessLogicException;
   /**
    @throws STSBusinessLogicException
    @see sts.businesslogic.STSTerminal#close()
    */
   void close() throws STSBusinessLogicException;
   /**
    @return The current state
    @see sts.businesslogic.STSTerminal#getState()
    */
   boolean getState();
}
