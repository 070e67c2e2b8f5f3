package sts.businesslogic;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import jpos.EMVELINK;
import jpos.events.DirectIOListener;
import jpos.events.StatusUpdateListener;

import sts.logging.STSLogging;

/**
 * This interface represents the functionality required of the EmvelinkServer
**/
public interface EmvelinkServer
{
        /**
         * Version string reported by getVersion implementations.
         */
        public static final String EMV_VERSION                            = "Emvelink Server Interface 3.60 27/08/2009";

        /**
         * Server status values returned by getStatus.
         */
        public static final int EMV_S_OFF                                 = 0;
        public static final int EMV_S_IDLE                                = 1;
        public static final int EMV_S_BUSY                                = 2;

        /**
         * EMV_S_ERROR shares the value 50 with EMV_T_ERROR and EMV_I_ERROR.
         */
        public static final int EMV_S_ERROR                               = 50;


        /**
         * Transaction result values returned by getTransactionResult. The gaps at 13 to 19, 22 to
         * 29 and 44 to 49 are unassigned.
         */
        public static final int EMV_T_VOID                            = 0;         // No action
        public static final int EMV_T_APPROVED_ONLINE                 = 1;         // The Emv transaction has been approved online by the Acquirer.
        public static final int EMV_T_APPROVED_OFFLINE                = 2;         // The Emv transaction has been approved offline by the Terminal.
        public static final int EMV_T_APPROVED_MANUAL                 = 3;         // The transaction has been approved by the merchant
        public static final int EMV_T_DECLINED_ONLINE                 = 4;         // The Emv transaction has been declined online by the Acquirer.
        public static final int EMV_T_DECLINED_OFFLINE                = 5;         // The Emv transaction has been declined offline by the Terminal.
        public static final int EMV_T_WAITING_MAN_CVM                 = 6;         // The terminal is waiting for a manual cardholder verification method to be set
        public static final int EMV_T_WAITING_MANUAL                  = 7;         // The terminal is waiting for a manual authorisation from the merchant.
        public static final int EMV_T_WAITING_CVM                     = 8;         // The terminal is waiting for the cardholder verification method to be set.
        public static final int EMV_T_CANCELLED                       = 9;         // The transaction has been cancelled.
        public static final int EMV_T_WAITING_AMOUNT                  = 10;        // The terminal is waiting for the merchant to input an amount.
        public static final int EMV_T_WAITING_MANUAL_CARD             = 11;        // The terminal is waiting for manual card details to be entered
        public static final int EMV_T_WAITING_CASHBACK                = 12;        // The terminal is waiting for the cashback amount to be entered.
        public static final int EMV_T_WAITING_APDU                    = 20;        // Waiting for APDU response
        public static final int EMV_T_WAITING_PIN                     = 21;        // Waiting for PIN response
        public static final int EMV_T_WAITING_HOTCARD                 = 30;        // The terminal is waiting for a manual approval for a card which is on the hot list
        public static final int EMV_T_WAITING_OLA                     = 31;        // Waiting for online authorisation
        public static final int EMV_T_WAITING_REVERSAL                = 32;        // Waiting for a reversal
        public static final int EMV_T_WAITING_REFERRAL                = 33;        // Waiting for a referral
        public static final int EMV_T_START_APPSEL                    = 34;        // Card Holder Application Selection started.
        public static final int EMV_T_END_APPSEL                      = 35;        // Card Holder Application Selection completed.
        public static final int EMV_T_START_PINPROGRESS               = 36;        // Pin Progress started.
        public static final int EMV_T_END_PINPROGRESS                 = 37;        // Pin Progress completed.
        public static final int EMV_T_START_LANGSEL                   = 38;        // Card Holder Language Selection started.
        public static final int EMV_T_END_LANGSEL                     = 39;        // Card Holder Language Selection completed.
        public static final int EMV_T_END_READ_APPLICATION_DATA       = 40;        // Application data records have been read from the card.
        public static final int EMV_T_START_ACCSEL                    = 41;        // Card Holder Account Selection started.
        public static final int EMV_T_END_ACCSEL                      = 42;        // Card Holder Account Selection ended.
        public static final int EMV_T_WAITING_LAST_AMOUNT_AUTHORISED  = 43;        // The terminal is waiting for the last amount authorised.

        /**
         * Error and not-started results sit outside the normal state range, so range checks on
         * states should not include them.
         */
        public static final int EMV_T_ERROR                               = 50;    // Error during transaction
        public static final int EMV_T_NOTSTARTED                          = 99;    // Transaction not started

        /**
         * Issuer action values; the gaps at 3 and 6 to 8 are unassigned.
         */
        public static final int EMV_I_APPROVED                            = 1;
        public static final int EMV_I_REFERRAL                            = 2;
        public static final int EMV_I_CAPTURECARD                         = 4;
        public static final int EMV_I_DECLINED                            = 5;
        public static final int EMV_I_OFFLINE                             = 9;

        public static final int EMV_I_ERROR                               = 50;

        /**
         * Attendant action values for setAttendantAction.
         */
        public static final int EMV_A_DECLINE                             = 0;         // Decline the transaction
        public static final int EMV_A_FORCEONLINE                         = 1;         // Send to the acquirer for online authorisation
        public static final int EMV_A_APPROVE                             = 2;         // Approve the transaction

        /**
         * Negative codes mark a cancelled or aborted transaction, so they never clash with the
         * non-negative values above.
         */
        public static final int EMV_C_CANCEL                              = -1;        // Cancel the transaction
        public static final int EMV_C_ERROR                               = -99;       // The transaction has been aborted due to an error.

        /**
         * PIN results returned by getPinResult, listed in full in its documentation.
         */
        public static final int EMV_P_OK                                   = 0;          // /* PIN Ok */
        public static final int EMV_P_TRY_LIMIT_EXCEEDED                   = 1;          // /* PIN Try Limit exceeded */
        public static final int EMV_P_PAD_FAILURE                          = 2;          // /* PIN Pad Failure */
        public static final int EMV_P_NOT_SUPPORTED                        = 3;          // /* Requested Command Not supported */
        public static final int EMV_P_TIME_OUT                             = 4;          // /* PIN Pad Timeout */
        public static final int EMV_P_COUNTER_DOES_NOT_DECREMENT           = 5;          // /* Try counter does not decrement */
        public static final int EMV_P_SKIPPED                              = 6;          // /* PIN Skipped or bypassed */
        public static final int EMV_P_TRANSACTION_CANCELLED                = 7;          // /* Transaction cancelled by intervention */
        public static final int EMV_P_BAD_CARD_RESPONSE                    = 8;          // /* Bad card response */


 /**
 * Set property
 *
 * @param propertyName Property name
 * @param propertyValue Property value
 * @return method status. OpenSTS response.
**/
    public int setSystemProperty(String propertyName, String propertyValue);


    /**
     * Initialises the server.
     *
     * @return method status. OpenSTS response.
    **/
    public int init();

    /**
     * The init overloads take an optional parent object and source name; the no-argument form
     * supplies neither.
     */
    public int init(String source);

    public int init(Object parent, String source);

    public int init(Object parent);

    /**
     * Local-mode counterparts of init; calls that need standard mode can then fail with
     * E_MODEISLOCAL.
     */
    public int initLocal();

    public int initLocal(String source);

    public int initLocal(Object parent, String source);

    public int initLocal(Object parent);


   /**
     * Free
     *
     * @param force perform hard exit
     * @return method status. OpenSTS response.
    **/
    public int free(boolean force);

   /**
     * Is the server in local mode
     *
     * @return true if in local mode
    **/
    public boolean isLocalMode();

    /**
     * Starts an EMV transaction.
     *
     * @return method status. OpenSTS response.
    **/
    public int startTransaction();


    /**
     * Continue an EMV transaction that has been started and then paused.
     *
     * @return method status. OpenSTS response.
    **/
    public int continueTransaction();

    /**
     * Ends the transaction like endTransaction, with a flag that controls suppression of error
     * messages.
     */
    public int endTransactionErrorMsgSuppress(int errMsgSuppress);


    /**
     * End EMV transaction.
     *
     * @return method status. OpenSTS response.
    **/
    public int endTransaction();

    /**
     * Add a new transaction type.
     *
     * @param name Name of transaction type.
     * @param type Transaction type
    **/
    public void addTransactionType(String name, String type);

    /**
     * Add a new transaction type.
     *
     * @param type Transaction type
    **/
    public void addTransactionType(String type);

    /**
     * Remove a transaction type.
     *
     * @param type Transaction type
    **/
    public void removeTransactionType(String type);




   /**
    * Insert a card into reader and try to activate card for processing.
    *
    * @return method status. OpenSTS response.
   **/
   public String insertCard(boolean contact);

   /**
    * Ejects the card.
    * @return method status.
   **/
    public String ejectCard();


   /**
    * Retains the card.
    * @return method status.
   **/
    public String retainCard();

   /**
     * Exchanges an APDU with the card.
     * @param  apduCommand APDU command
     * @param  length length
     * @return APDU response
    **/
    public String exchangeAPDU(String apduCommand, int length);



    /**
     *  Read Keys from Reader
     *
     * @return method status. OpenSTS response.
    **/
    public String getSecureKeys(String[] keyNames, String[] keyValues, int p2, int length);
    /**
     * Same as the four-argument form, with a flag choosing whether keys are returned encrypted.
     */
    public String getSecureKeys(String[] keyNames, String[] keyValues, int p2, int length, boolean encrypted);


    /**
     * Sends a message over the transport layer to the numbered database.
     */
    public String transportLayer(String message, int databasenumber);



    /**
     * Method checks to see if a card is in the device.
     * @return boolean. if successful true
     */
    public boolean isCardIn();

    /**
     * Method checks to see if a card has been ejected.
     * @return boolean. if successful true
     */
    public boolean isCardOut();

    /**
     * Method retrieves firmware level of smart card reader.
     * @return reader firmware level
     */
    public String getSmartCardReaderFirmwareVersion();

    /**
     * Method retrieves EMV firmware level of smart card reader.
     * @return emv firmware level
     */
    public String getSmartCardReaderEMVFirmwareVersion();


    /**
     * Method retrieves serial number of smart card reader.
     * @return serial number
     */
    public String getSmartCardReaderSerialNumber();

    /**
     * Powers the card on.
     * @return method status.
    **/
    public String cardOn();

    /**
     * Powers the card off.
     * @return method status.
    **/
    public String cardOff();


   /**
    * Executes a macro.
    *
    * @param text Machine readable data.
    * @param type Macro type
    *
    * @return method status. OpenSTS response.
   **/
    public String executeMacro(String text, int type);

   /**
     * macro
     * @param type Macro type
     * @param text Machine readable data.
     * @param value Macro value
     * @return method status.
     */
    public String executeMacro(int type, String text, int value);





    /**
     * pinEntry.
     * @param panstring Current card details string
     * @param flags flags
     * @return method status.
     */
    public String executePINMacro(String panstring, int flags);

    /**
     * pinEntry.
     * @return method status.
     */
    public String executePINMacro(int panstring, String text, String flags, int timeout);



   /**
    * Display text on the PoS LCD.
    *
    * @param x The x position
    * @param y The y position
    * @param text Text to display
    * @param clearFlag TRUE if LCD should be cleared before message is displayed
    *
    * @return method status.
   **/
    public String displayText(int x, int y, String text, boolean clearFlag);




    /**
     * Method to get a Key
     * @return key value
     */
    public String getKey();

    /**
     * Variant of getKey taking an int argument.
     */
    public String getKey(int val);


   /**
    * Displays text in the code table specified.
    *
    * @param codeTable code table
    * @param x The x position
    * @param y The y position
    * @param text Text to display
    * @param clear TRUE if LCD should be cleared before message is displayed
    *
    * @return method status.
   **/
   public String displayTextCodetable(int codeTable, int x, int y, String text, boolean clear);



    /**
     * Displays a message.
     * @param message the message number
     * @return method status.
     */
    public int displayMessage(int message);



    /**
     * Displays a string from the language properties.
     * @param x The x position
     * @param y The y position
     * @param command command
     * @param langproperties language properties
     * @param clearlcdprior Clears the lcd prior to displaying if true
     * @return method status.
     */
    public String displayLangString(int x, int y, String command, String langproperties, boolean clearlcdprior);

    /**
     * Displays a string from the current language properties.
     * @return method status.
     */
    public String displayCurrentLangString(int y, int x, String langproperties, boolean clear);





    /**
     * Method retrieves the current language loaded
     * @return language loaded
     */
    public String getCurrentLanguage();


    /**
     * Method retrieves currently displayed application.
     * @return The name of the currently displayed application.
     */
    public String getDisplayedAppl();



    /**
     * Menu select
     * @return Option selected
     */
    public String getMenuOption(String options, int timeout, String[] items, int[] values, int columns);

    /**
     * Menu built from a title rather than explicit items and values.
     */
    public String getMenuOption(String options, int timeout, String title, int columns);



    /**
     * Cancels PIN entry; the flag marks a manual cancel.
     */
    public int cancelPin(boolean manual);

   /**
        This command will cancel the menu selection.
   **/
   public int cancelMenuSelection();



    /**
     * powerOff
     * @return method status.
     */
    public String powerOff();


   /**
     * powerOn
     * @return method status.
     */
    public String powerOn();

   /**
     * displayOff
     * @param timeout Timeout
     * @return method status.
     */
    public String displayOff(int timeout);

   /**
     * displayOn
     * @param timeout Timeout
     * @return method status.
     */
    public String displayOn(int timeout);


   /**
     * openMsr
     * Opens msr.
     */
    public void openMsr();

   /**
     * closeMsr
     * closes msr.
     */
    public void closeMsr();

   /**
    * Determines the current state of the Magnetic Stripe Reader
    * @return TRUE if the MSR is currently enabled, otherwise FALSE
    */
    public boolean getMsrState();

   /**
     * Get release version
     * @return message
     */
    public String getSmartNSReleaseVersion();

   /**
     * Get emv build report
     * @return message
     */
    public String getEMVBuildReport();
    /**
     * Checksum that accompanies the EMV build report.
     */
    public String getEMVBuildChecksum();


    /**
     * Returns the last error as one object; the getError accessors below expose its fields one by
     * one.
     */
    public EmvelinkError getError();

    /**
     * Get error severity
     * @return error severity, SL1 to SL5
    **/
    public int getErrorSeverity();

    /**
     * Get error code
     * @return error code
    **/
    public int getErrorCode();

    /**
     * Get error type
     * @return error type
     *         ETN    Unspecified
     *         ETT    Transaction error type
     *         ETS    System error type
    **/
    public int getErrorType();

    /**
     * Get error message
     * @return message
    **/
    public String getErrorMessage();

    /**
     * Get error timestamp
     * @return timestamp
    **/
    public String getErrorTimeStamp();



   /**
     * Retrieves Parent Property
     * @return Parent Object
    **/
    public Object getParent();

   /**
     * Retrieves status Property
     * @return Status
    **/
    public int getStatus();

   /**
     * Retrieves version of the EmvelinkServer.
     * @return version
     */
    public String getVersion();


   /**
     * Method gets the current transactions value of property Track2Data.
     * @return Track 2 Data
     */
    public String getTrack2Data();

    /**
     * Returns the numbered magnetic track; getTrack2Data covers track 2 only.
     */
    public String getTrack(int trackNumber);

   /**
     * Method gets the current transactions value of property ATR.
     * @return ATR
     */
    public String getATR();

   /**
    * Method gets the current transactions value of property CardStatus.
    *
    * @return CardStatus
   **/
    public int getCardStatus();




   /**
     * Retrieves  property of type boolean
     * @return DeviceEnabled
     */
    public boolean getDeviceEnabled();

   /**
     * Retrieves  property of type Object
     * @return UserObject
     */
    public Object getUserObject();

   /**
     * Retrieves  property of type String
     * @return context
     */
    public String getContext();

   /**
     * Retrieves  property of type String
     * @return transaction reference
     */
    public String getTransactionReference();

   /**
     * Retrieves  property of type int
     * @return Transaction Result
     */
    public int getTransactionResult();

    /**
     * The three getters return tag tables for terminal, card and issuer data.
     */
    public Hashtable getTerminalData();

    public Hashtable getIccData();

    public Hashtable getIssuerData();

    /**
     * Returns the requested tags; the second overload lets the caller choose the delimiters.
     */
    public String getTags(String tags);

    public String getTags(String tags, String delimeters);

    /**
     * Terminal-level counterparts of getTags.
     */
    public String getTerminalTags(String tags);
    
    public String getTerminalTags(String tags,String delimeters);
    

   /**
     * Method gets the current transactions value of property APDUCommand.
     * @return APDU command
     */
    public String getAPDUCommand();

   /**
     * Method gets the current transactions value of property cardNumber.
     * @return Card Number
     */
    public String getCardNumber();

   /**
     * Method gets the current transactions value of property CardSequenceNumber.
     * @return Card Sequence No
     */
    public int getCardSequenceNumber();

    /**
     * When set, the context is closed once it has been used.
     */
    public int setCloseContextAfterUse(boolean flag);

    /**
     * Method sets the current transactions value of property DeviceEnabled.
     * @return status
     */
    public int setDeviceEnabled(boolean flag);

    /**
     * Turns card events on or off.
     */
    public int setCardEvents(boolean flag);

    /**
     * Gives direct access to the underlying JavaPOS control.
     */
    public EMVELINK getEmvelink();

    /**
     * Method sets the current transactions value of property UserObject.
     * @return status
     */
    public int setUserObject(Object obj);

    /**
     * Method sets the current transactions value of property Context.
     *
     * @return status
    **/
    public int setContext(String cntxt);

    /**
     * Method sets the current transactions value of property Tags.
     * @return result
     */
    public String setTags(String taglist);

    /**
     * The append flag chooses between adding to the current terminal tags and replacing them.
     */
    public String setTerminalTags(String listName, boolean append);

    public String setTerminalTags(String tag, String value, boolean append);

    /**
     * Method sets the current transactions value of property ATR.
     * @return status
     */
    public int setATR(String ATR);

    /**
     * Method sets the current transactions value of property TransactionReference.
     * @return status
     */
    public int setTransactionReference(String tcntxt);

    /**
     * Method sets the current transactions value of property CurrencyCode.
     * @return status
     */
    public int setCurrencyCode(int currencyCode);

    /**
     * Method sets the current transactions value of property CurrencyExponent.
     * @return status
     */
    public int setCurrencyExponent(int currencyExponent);

    /**
     * Method sets the current transactions value of property MerchantSuspicious.
     * @return status
     */
    public int setMerchantSuspicious(boolean merchantSuspicious);

    /**
     * Method sets the current transactions value of property Amount.
     * @return status
     */
    public int setAmount(long amt);

    /**
     * Method sets the current transactions value of property AmountOther.
     * @return status
     */
    public int setAmountOther(long amtOther);

    /**
     * Method sets the current transactions value of property TransactionType.
     * @return status
     */
    public int setTransactionType(int transactionType);

    /**
     * Method sets the current transactions value of property APDUResponse.
     * @return status
     */
    public int setAPDUResponse(String APDUResponse);

    /**
     * Method sets the current transactions value of property IssuerAction.
     * @return status
     */
    public int setIssuerAction(int issuerAction);

    /**
     * Method sets the current transactions value of property AuthCode.
     * @return status
    **/
    public int setAuthCode(String authCode);

    /**
     * Method sets the current transactions value of property AuthRespCode.
     * @return status
    **/
    public int setAuthRespCode(String authRespCode);

    /**
     * Method sets the current transactions value of property IssuerAuthenticationData.
     * @return status
    **/
    public int setIssuerAuthenticationData(String issuerAuthData);

    /**
     * Method sets the current transactions value of property issuerScriptPre.
     * @return status
    **/
    public int setIssuerScriptPre(String issuerScriptPre);

    /**
     * Method sets the current transactions value of property issuerScriptPost.
     * @return status
    **/
    public int setIssuerScriptPost(String issuerScriptPost);

    /**
     * Method sets the current transactions value of property APACSIccAuthResponseData001.
     * @return status
    **/
    public int setApacsIccAuthResponseData001(String apacsIccAuthResponseData001);

    /**
     * Method sets the current transactions value of property AttendantAction.
     * @return status
    **/
    public int setAttendantAction(int attendantAction);

    /**
     * Method sets the current transactions value of property PinAction.
     * @return status
    **/
    public int setPINAction(int pinAction);

    /**
     * Method adds a StatusUpdateListener to this class
     * @return status
     */
    public   int addStatusUpdateListener(StatusUpdateListener suListener);

    /**
     * Method removes a StatusUpdateListener from this class
     * @return status
     */
    public   int removeStatusUpdateListener(StatusUpdateListener suListener);

    /**
     * Method adds a DirectIOListener to this class
     * @return status
     */
    public   int addDirectIOListener(DirectIOListener directIOListener);

    /**
     * Method removes a DirectIOListener from this class
     * @return status
     */
    public   int removeDirectIOListener(DirectIOListener directIOListener);

   /**
     * Retrieves the  CandidateList property
     * @return member variable
     */
    public Vector getCandidateList();

   /**
     * Returns candidate list in string format.
     * @return canditate list
     */
    public String getCandidateListString();

   /**
     * Sets the  CandidateList property
     * @return status
     */
    public int setCandidateListString(String candidateList);

   /**
     * Retrieves and returns the  LanguagePreference property
     * @return member variable
     */
    public byte[] getLanguagePreference();

   /**
     * Retrieves and returns the  IssuerCodeTableIndex property
     * @return member variable
     */
    public int getIssuerCodeTableIndex();

   /**
     * Retrieves and returns the  AppSelTimeout property
     * @return timeout
     */
    public int getAppSelTimeout();

   /**
     * Retrieves and returns the  ApplicationChoice property
     * @return application candidate
     */
    public Object getApplicationChoice();

   /**
     * Retrieves and returns the  ApplicationChoiceAID property
     * @return application candidate
     */
    public String getApplicationChoiceAID();

   /**
     * Sets the ApplicationChoice property
     * @return status
     */
    public int setApplicationChoice(Object applicationCandidate);

   /**
     * Sets the ApplicationChoiceAID property
     * @return status
     */
    public int setApplicationChoiceAID(String applicationCandidate);

   /**
     * Sets the CardHolderSelectionReporting property
     * @return status
     */
    public int setCardHolderSelectionReporting(boolean flag);

   /**
     * Sets the PinProgressReporting property
     * @return status
     */
    public int setPinProgressReporting(boolean flag);

   /**
     * Sets the CardHolderLanguageSelectionReporting property
     * @return status
     */

    public int setCardHolderLanguageSelectionReporting(boolean flag);
   /**
     * Sets the ReadApplicationDataReporting property
     * @return status
     */
    public int setReadApplicationDataReporting(boolean flag);

   /**
     * Sets the CardHolderAccountSelectionReporting property
     * @return status
     */
    public int setCardHolderAccountSelectionReporting(boolean flag);

   /**
     * Sets the LastAmountAuthorisedEnabled property
     * @return status
     */
    public int setLastAmountAuthorisedEnabled(boolean flag);

   /**
     * Returns boolean to indicate whether this is the first pin try.
     * @return boolean whether it is first pin try
     */
    public boolean isFirstPinTry();

   /**
    * Number of PIN tries left.
    *
    * @return triesLeft - number of tries left.
    */
    public int getPinTriesLeft();

   /**
    * Result of PIN verification, one of the EMV_P_ values:
    *
    * 0        EMV_P_OK                          PIN Entered Correctly
    * 1        EMV_P_TRY_LIMIT_EXCEEDED          Try Limit Exceeded.
    * 2        EMV_P_PAD_FAILURE                 PIN Pad Failure.
    * 3        EMV_P_NOT_SUPPORTED               Requested Command not supported.
    * 4        EMV_P_TIME_OUT                    PIN Pad Timeout.
    * 5        EMV_P_COUNTER_DOES_NOT_DECREMENT  Try counter does not decrement.
    * 6        EMV_P_SKIPPED                     PIN Skipped or bypassed.
    * 7        EMV_P_TRANSACTION_CANCELLED       Transaction cancelled.
    * 8        EMV_P_BAD_CARD_RESPONSE           Bad card response.
    *
    * @return pinResult
    */
    public int getPinResult();

   /**
     * Sets the PinProgress property
     * @return status
     */
    public int setPinProgress(int status);

   /**
     * Sets the PinComplete property
     * @return status
     */
    public int setPinComplete(int status);

   /**
     * Method used to set the common, data, format and language properties
     */
    public void setCommonProperties(Properties properties);
    /**
     * Setters for the EMV data, format and language property sets used by the server.
     */
    public void setEmvDataProperties(Properties properties);
    public void setEmvFormatProperties(Properties properties);
    public void setLanguageProperties(Properties properties);

   /**
    * Sets the logger used by the server.
    */
   public void setLogging(STSLogging log);

   /**
     * Method used to retrieve the language selection time out
     * @return timeout
     */
    public int getLangSelTimeout();


   /**
     * Method used to get the LanguageChoiceList
     * @return LanguageChoiceList
     */
    public Vector getLanguageChoiceList();

   /**
     * Method used to set the LanguageChoiceList
     * @return status
     */
    public int setLanguageChoiceList(Vector languageChoiceList);

   /**
     * Method used to retrieve a string of the LanguageChoiceList
     * @return languageChoiceList as a String
     */
    public String getLanguageChoiceListString();


   /**
    * Method used to set a string of the LanguageChoiceList
    * @return status
    */
    public int setLanguageChoiceListString(String languageChoiceList);

   /**
     * Method used to get a string of the LanguageChoice
     * @return languageChoice as a String
     */
    public String getLanguageChoice();

   /**
     * Method used to set a string of the LanguageChoice
     * @return status
     */
    public int setLanguageChoice(String languageChoice);

   /**
     * Method used to set the application dataset
     * @return status
     */
    public int setApplicationDataset(String applicationDataset);

   /**
     * Method used to set the AccountTypesAvailable property
     * @return status
     */
    public int setAccountTypesAvailable(byte[] accountTypesAvailable);


   /**
     * Method used to get the AccountTypesAvailable property
     * @return AccountTypesAvailable as a byte array
     */
    public byte[] getAccountTypesAvailable();

   /**
     * Method used to set the AccountTypesAvailable property
     * @return status
     */
    public int setAccountTypesAvailableString(String accountTypesAvailable);


   /**
     * Method used to get the AccountTypesAvailable property
     * @return AccountTypesAvailable as a String
     */
    public  String getAccountTypesAvailableString();

   /**
     * Method used to set AccountTypeChoice
     * @return status
     */

    public int setAccountTypeChoice(int accountTypeChoice);

   /**
     * Method used to get AccountTypeChoice
     * @return AccountTypeChoice
     */
    public int getAccountTypeChoice();

   /**
     * Method used to set LastAmountAuthorised
     * @return status
     */
    public int setLastAmountAuthorised(long lastAmountAuthorised);

    /**
     * Returns whether an online PIN check is required.
     */
    public boolean isOnlinePinCheckRequired();
}
