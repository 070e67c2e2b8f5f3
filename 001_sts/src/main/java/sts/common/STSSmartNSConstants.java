package sts.common;

/**
 * This interface contains various field names, tags and error codes
 * used within the SmartNS domain.
 */
public interface STSSmartNSConstants
{
    /**
     * Interface fields are implicitly public static final, so these are compile-time constants.
     */
    final String version = "STS Smart NS Constants 1.70 06/08/2009";


    ///////////////////////////////////////////////////////////////////////////
    // Chip Constants
    //
    // These constants relate directly to the tag of a data element that is
    // stored on the chip.
    ///////////////////////////////////////////////////////////////////////////

    /********************************************************
     * Identifies whether the most recent PIN issue was
     * the first attempt.<p>
     * Note: <code>NOT_FIRST_TRY</code> indicates a prior try
     *****/
    final String FIRST_PIN_TRY = "DF29";
    final byte FIRST_TRY = 0;
    /**
     * Callers can compare against FIRST_TRY alone.
     */
    final byte NOT_FIRST_TRY = 1;       // only one valid alternative

    /********************************************************
     * Identifies the number of PIN entry tries
     * remaining before PIN is blocked.
     *****/
    final String PIN_TRIES_LEFT = "DF30";

    /******************************************************** 
     * Tag to store identifier of the customers
     * transaction database record.
     *****/
    final String TRANS_DB_RECORD_ID = "DF35";
    
    /******************************************************** 
     * Tag to store identifier of the method of authorisation.
     *****/    
    final String METHOD_AUTH = "DF36";

    /******************************************************** 
     * Tag to store APACS Point of Sale Entry Mode (POSEM).
     *****/
    final String APACS_POSEM = "DF37";

    /*******************************************************
     * Tag to store customer instructions.
     *****/
    final String CUST_INSTRUCT = "DF38";


    ///////////////////////////////////////////////////
    // Card Language Incices.
    ///////////////////////////////////////////////////

    final String LANG_AMOUNT_L1 = "01";

    /**
     * The two-character hex indices run 01 to 28, and the 30x group is three characters.
     */
    final String LANG_OK_L2 = "02";

    final String LANG_APPROVED = "03";

    final String LANG_CALLYOURBANK = "04";

    final String LANG_CANCELORENTER = "05";

    final String LANG_CARDERROR_L1 = "06";

    final String LANG_DECLINED = "07";

    final String LANG_ENTERAMOUNT = "08";

    final String LANG_ENTERPIN_L2 = "09";

    final String LANG_INCORRECTPIN_L1 = "0A";

    final String LANG_INSERTCARD_L2 = "0B";

    final String LANG_NOTACCEPTED_L2 = "0C";

    final String LANG_PINOK_L1 = "0D";

    final String LANG_PLEASEWAIT_L2 = "0E";

    final String LANG_PROCESSINGERROR_L1 = "0F";

    final String LANG_REMOVECARD_L2 = "10";

    final String LANG_USECHIPREADER = "11";

    final String LANG_USEMAGSTRIPE = "12";

    final String LANG_TRYAGAIN_L1 = "13";

    final String LANG_LASTPINTRY_L2 = "14";

    final String LANG_CANCELLED_L2 = "15";

    final String LANG_PINLOCKED_L1 = "16";

    final String LANG_CALLCARDISSUER_L2 = "17";

    final String LANG_REFUND_L1 = "18";

    final String LANG_ERROR_L1 = "19";

    final String LANG_PROMPT_L1 = "1A";

    final String LANG_PRE_APPNAME_L1 = "1B";

    final String LANG_POST_APPNAME_L1 = "1C";

    final String LANG_PRE_APPSELNAME_L1 = "1D";

    final String LANG_POST_APPSELNAME_L1 = "1E";

    final String LANG_TRYAGAIN_L2 = "1F";

    final String LANG_SELECT = "20";

    final String LANG_PLEASEWAIT_BADPIN_L2 = "21";

    final String LANG_NEXT_PAGE = "22";

    final String LANG_FIRST_PAGE = "23";

    final String LANG_LOSTCOMMS_L1 = "24";

    final String LANG_LOSTCOMMS_L2 = "25";

    final String LANG_CONFIRMAMOUNT_L2 = "26";

    final String LANG_CONFIRMAMOUNT_L3 = "27";

    final String LANG_CONFIRMAMOUNT_L4 = "28";

    /**
     * Some keys are words rather than hex indices, so keys are not all numeric.
     */
    final String LANG_EMVELINK_L1 = "emvelink";

    final String LANG_TESTING_L2 = "testing";

    final String LANG_CURRENCY = "currency";

    final String LANG_CURRENCY_POST = "post";

    // Use to insert blank line in display
    final String LANG_BLANKLINE = "blankline";

    // Used for selecting Checking or Savings
    final String LANG_ACCOUNT_TYPE = "accounttype";

    final String LANG_NOT_WIC_CARD_L2 = "301";

    final String LANG_OUT_OF_STATE_L2 = "302";

    final String LANG_RETURN_TO_CLINIC_L2 = "303";

    final String LANG_INVALID_PIN_L1 = "304";

    final String LANG_TOO_MANY_RETRIES_L1 = "305";

    final String LANG_UPDATE_ABORTED_L1 = "306";

    final String LANG_ACCEPT_CHANGES_L1 = "307";

    final String LANG_ENTER_OR_CANCEL_L2 = "308";

    final String LANG_CHANGES_ACCEPTED_L1 = "309";

    final String LANG_UPDATING_CARD_L2 = "30A";

    final String LANG_REJECT_CANCELLED = "30B";

    final String LANG_CARD_NOT_UPDATED_L2 = "30C";

    final String LANG_BAD_MESSAGE_ID_L2 = "badmessageid";
    
    /**
     * Numeric currency code used when no other is given.
     */
    final int DEFAULT_CURRENCY_CODE = 826;

}
