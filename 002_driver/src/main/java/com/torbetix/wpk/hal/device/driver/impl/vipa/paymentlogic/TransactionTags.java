/*
 * Holds the constants that the payment logic uses to read and build device messages: tag
 * identifiers and status codes written as uppercase hex strings, template identifiers as bytes, a
 * few numeric codes, and some plain word keys. The class has no state and no behavior, and every
 * field is a public static final compile-time constant. Java copies such values into the classes
 * that use them, so callers must be recompiled after a value changes. Many values repeat under
 * different names, so what a value means depends on which response or template it is read from.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

public class TransactionTags {

    /**
     * The private constructor stops other classes from creating an instance, so the fields can
     * only be reached statically.
     */
    private TransactionTags() {}

    /**
     * Tags are compared as text, and String.equals is case-sensitive. Hex built with lowercase
     * digits, such as "5f22", will not equal TRACK_2_DATA.
     */
    public static final String CARD_STATUS_INFORMATION = "48";
    public static final String TRACK_2_DATA = "5F22";
    public static final String ENCRYPTED_TRACK_2_DATA = "DFDB06";
    /**
     * "DFA205" is also CONFIRMATION_TAG. Because the two names hold the same value, they cannot
     * both be case labels in one switch, since that is a duplicate-label compile error.
     */
    public static final String KEYBOARD_STATUS = "DFA205";
    public static final String ATR_IN_RESPONSE = "63";
    public static final String APPLICATION_LABEL = "50";
    public static final String TRACK2_EQUIVALENT_DATA = "57";
    public static final String APPLICATION_PRIMARY_ACCOUNT_NUMBER = "5A";
    public static final String APPLICATION_EXPIRATION_DATE = "5F24";
    public static final String APPLICATION_CVV = "DFDB02";
    /**
     * APPLICATION_ADDRESS_ZIP, CNP_ADDRESS and ALPHANUMERIC_DATA all hold "DF8301". Changing one
     * of them does not change the others.
     */
    public static final String APPLICATION_ADDRESS_ZIP = "DF8301";
    public static final String CNP_APPLICATION_PRIMARY_ACCOUNT_NUMBER = "DFDB01";
    public static final String CNP_APPLICATION_EXPIRATION_DATE = "DFDB03";
    public static final String APPLICATION_EFFECTIVE_DATA = "5F25";
    public static final String ISSUER_COUNTRY_CODE = "5F28";
    public static final String SERVICE_CODE = "5F30";
    public static final String PAN_SEQUENCE_NUMBER = "5F34";
    public static final String APPLICATION_IDENTIFIER = "9F06";
    public static final String APPLICATION_USEGE_CONTROL = "9F07";
    public static final String APPLICATION_VERSION_NUMBER_ICC = "9F08";
    public static final String APPLICATION_VERSION_NUMBER_TERMINAL = "9F09";
    public static final String ISSUER_CODE_TABLE_INDEX = "9F11";
    public static final String APPLICATION_PREFFERED_NAME = "9F12";
    public static final String TRANSACTION_STATUS = "C3";
    // Number of remaining attempts to enter the Offline TPIN
    public static final String TPIN_RETRIES_COUNT = "C5";
    /**
     * C3, C4 and C5 are declared out of order. C5 is also held by PIN_ENTRY_LIMIT.
     */
    public static final String TRANSACTION_STATUS_MESSAGE = "C4";
    public static final String CARDHOLDER_VERIFICATION_COMPLETE = "DFDF28";
    public static final String INITIALIZATION_VECTOR = "DFDF12";
    /**
     * CHDKSN has the same value as CHD_KSN, and CHDENCRYPTION_DATA has the same value as
     * CHDENCRYPTIONDATA. Each pair names one tag.
     */
    public static final String CHDKSN = "DFDF11";
    public static final String CHDENCRYPTION_DATA = "DFDF10";
    public static final String ENCRYPTION_STATUS = "DFDB0F";
    public static final String ENCRYPTED_PAN_IV = "DFDF15";
    public static final String ENCRYPTED_PAN_KSN = "DFDF14";
    public static final String ENCRYPTED_PAN = "DFDF13";
    public static final String ENCRYPTED_PAN_ENCRYPTION_STATUS = "DFDF16";
    public static final String PIN_RESULT_DFA20A = "DFA20A";
    /**
     * These two are ints, not hex strings, so they must be compared with a numeric status value.
     * Comparing them against a String never matches.
     */
    public static final int PIN_ENTRY_REQUIRED = 0x07;
    public static final int PIN_ENTRY_COMPLETED = 0x08;
    /**
     * "00" is also DECLINED_OFFLINE and PIN_VERIFICATION_FAILED, so the value alone does not say
     * which of these is meant.
     */
    public static final String PIN_RETRY_COUNT_ZERO = "00";
    public static final String TERMINAL_VERIFICATION_RESULTS = "95";
    /**
     * "82" here is a tag identifier, but the same text is GO_ONLINE_1, a status value.
     */
    public static final String APPLICATION_INTERCHANGE_PROFILE = "82";
    public static final String TRANSACTION_CATEGORY_CODE = "9F53";
    public static final String APPLICATION_IDENTIFIER_E6 = "4F";
    public static final String POS_ENTRY_MODE = "9F39";
    public static final String CASHBACK_NOT_ALLOWED = "9F42";
    public static final String AUTHORISATION_RESPONSE_CODE = "8A";
    public static final String TRANSACTION_STATUS_INFORMATION = "9B";
    public static final String TRANSACTION_TYPE = "9C";

    /**
     * "9F0D" doubles as PRINT_DATA_ERROR and INTERNAL_ERROR. Whether it is a tag or an error code
     * depends on where it was read from.
     */
    public static final String ISSUER_ACTION_CODE_DEFAULT = "9F0D";
    public static final String ISSUER_ACTION_CODE_DENIAL = "9F0E";
    public static final String ISSUER_ACTION_CODE_ONLINE = "9F0F";
    public static final String ISSUER_APPLICATION_DATA = "9F10";
    public static final String APPLICATION_CRYPTOGRAM = "9F26";
    public static final String CRYPTOGRAM_INFORMATION_DATA = "9F27";

    /**
     * Several tags in this group reuse values of error constants further down: "9F33" is
     * CTLS_USE_CHIPANDPIN, "9F34" is CTLS_USE_CHIP, "9F35" is CONSUMER_CVM and "9F37" is
     * RETAP_CARD.
     */
    public static final String TERMINAL_CAPABILITIES = "9F33";
    public static final String CARDHOLDER_VERIFICATION_METHOD_RESULTS = "9F34";
    public static final String TERMINAL_TYPE = "9F35";
    public static final String APPLICATION_TRANSACTION_COUNTER = "9F36";
    public static final String UNPREDICTABLE_NUMBER = "9F37";
    public static final String TERMINAL_FLOOR_LIMIT = "9F1B";
    /**
     * "1C" is also FIELD_SEPERATOR.
     */
    public static final String CARD_HOLDER_VERIFICATION_METHOD_LIST = "1C";
    /**
     * TAG_9F53 equals TRANSACTION_CATEGORY_CODE, and TAG_DF8129 equals OUT_COME_PARAMETER_SET.
     */
    public static final String TAG_9F53 = "9F53";
    public static final String TAG_DF8129 = "DF8129";
    public static final String TAG_FF81 = "FF81"; // Transaction Parameters
    public static final String TAG_DF81 = "DF81"; // UI Request on Outcome

    /**
     * The cast is needed because 0xE0 is 224, which is out of byte range. The stored value is -32,
     * so an int holding 224 will not equal it unless the byte it came from is masked with 0xFF
     * first.
     */
    public static final byte TEMPLATE_E0 = (byte) 0xE0;
    public static final byte TEMPLATE_E2 = (byte) 0xE2;
    public static final byte TEMPLATE_E3 = (byte) 0xE3;
    public static final byte TEMPLATE_E4 = (byte) 0xE4;
    public static final byte TEMPLATE_E5 = (byte) 0xE5;
    public static final byte TEMPLATE_E6 = (byte) 0xE6;
    public static final byte TEMPLATE_E1 = (byte) 0xE1;
    public static final byte TEMPLATE_E7 = (byte) 0xE7;
    public static final String CONTACTLESS_DISPLAY_HINT_INDEX = "DFC03B";
    /**
     * Same value as TIMEOUT_TAG.
     */
    public static final String TAG_DFDF30 = "DFDF30";
    // Display Text Order(For displaying pin entry display text after
    // tapping card)
    public static final String TAG_DFDF6F = "DFDF6F";
    public static final byte TEMPLATE_E9 = (byte) 0xE9;

    /**
     * "9F21" is also INVALID_DATA.
     */
    public static final String TRANSACTION_TIME = "9F21";
    public static final String TRANSACTION_DATE = "9A";
    public static final String AMOUNT_AUTHORISED = "9F02";
    public static final String AMOUT_OTHER = "9F03";
    public static final String DEDICATED_FILE_NAME = "84";
    public static final String INTERFACE_DEVICE_SERIAL_NUMBER = "9F1E";
    public static final String TERMINAL_COUNTRY_CODE = "9F1A";
    public static final String TRANSACTION_CURRENCY_CODE = "5F2A";
    public static final String TERMINAL_RISK_MANAGEMENT_DATA = "9F1D";
    public static final String TAG_5F21 = "5F21";
    public static final String TAG_9F6D = "9F6D";
    public static final String TAG_56 = "56";
    public static final String TAG_9F6B = "9F6B";
    public static final String TERMINAL_TRANSACTION_QUALIFIER = "9F66";
    public static final String TAG_DF8115 = "DF8115";

    public static final String TRACK1_DISCRETIONARY_DATA = "9F1F";

    public static final String TRACK2_DISCRETIONARY_DATA = "9F20";
    public static final String CARD_TRANSACTION_QUALIFIERS = "9F6C";
    /**
     * Status words are four hex characters. RESPONSE_CODE_9000 and RESPONSECODE_9000 hold the same
     * "9000".
     */
    public static final String RESPONSE_CODE_9000 = "9000";
    /**
     * These error codes share the "9F" prefix used by data tags. For example, CANDIDATE_FILE_ERROR
     * only means an error when it arrives as a status code.
     */
    public static final String CANDIDATE_FILE_ERROR = "9F29";
    public static final String INVALID_CARD = "9F2D";
    public static final String KEYHASH_FAILURE = "9F40";
    /**
     * "9F41" is held by four names: RESPONSE_CODE_9F41, CANCEL_BUTTON_PRESSED,
     * CANCEL_PRESSED_OR_TIME_OUT and PIN_CANCEL_OR_TIMEOUT. "9F23" is held by three:
     * RESPONSE_CODE_NO_CARD, RESPONSE_NO_CARD_IN_SLOT and ERROR_CARD_REMOVED_TAG.
     */
    public static final String RESPONSE_CODE_9F41 = "9F41";
    public static final String RESPONSE_CODE_NO_CARD = "9F23";
    public static final String RESPONSE_NO_CARD_IN_SLOT = "9F23";
    public static final String CANCEL_BUTTON_PRESSED = "9F41";
    /**
     * These two are word keys rather than hex tags, so they cannot collide with any tag string in
     * this class.
     */
    public static final String RESPONSE_STATUS = "RESPONSETAG";
    public static final String RESPONSE_ERROR_CODE = "ERRORCODE";

    /**
     * Three different one-byte values all count as go-online, so a check has to accept each of
     * "80", "82" and "90".
     */
    public static final String GO_ONLINE = "80";
    public static final String GO_ONLINE_1 = "82";
    public static final String GO_ONLINE_2 = "90";
    public static final String APPROVED_OFFLINE = "40";
    public static final String DECLINED_OFFLINE = "00";
    /**
     * The numeric suffix does not follow the byte order. CARD_STATUS_03 is "0300" while
     * CARD_STATUS_05 is "0005", so the name alone does not show which byte is set.
     */
    public static final String CARD_STATUS_00 = "0000";

    public static final String CARD_STATUS_03 = "0300";
    public static final String CARD_STATUS_05 = "0005";
    public static final String CARD_STATUS_01 = "0100";
    public static final String TRANSACTION_STATUS_APPLICATION_SELECTION = "03";
    public static final String TRANSACTION_STATUS_RESPONSE_02 = "02";
    public static final String TRANSACTION_STATUS_RESPONSE_01 = "01";

    public static final String TRANS_RESULT = "DF07";
    public static final String RESPONSECODE_9000 = "9000";
    public static final String RESPONSECODE_9FFF = "9FFF";
    /**
     * Word keys, not tags.
     */
    public static final String RESPONSE_TEMPLATE = "RESPONSETEMPLATE";
    public static final String ONLINE_FLAG = "ONLINEFLAG";

    public static final String OUT_COME_PARAMETER_SET = "DF8129";
    public static final String CNP_ADDRESS = "DF8301";
    public static final String CASH_BACK_AMOUNT_TAG = "DFA208";
    public static final String PINPAD_VERIFONE = "Verifone VX820";
    public static final String VERIFONE_PAD = "VERIFONE";
    public static final String COUNTRY_CODE_GERMANY = "GE";
    public static final String COUNTRY_CODE_NETHERLANDS = "NL";
    // Contactless variables. Compared with data from PinPad
    public static final String CTLS_POS = "CTLS_POS";
    public static final String VERIFONE_CTLS_PAD = "VERIFONE CTLS";
    public static final String PINPAD_NAME = "PINPAD_NAME";
    /**
     * TIMEOUT_OCCURRED is the value expected under a timeout tag. The contactless timeout tag,
     * "DF30", is two characters shorter than "DFDF30".
     */
    public static final String TIMEOUT_OCCURRED = "02";
    public static final String TIMEOUT_TAG = "DFDF30";
    public static final String TIMEOUT_TAG_CTLS = "DF30";
    /**
     * These carry a "TAG" prefix before the hex, so they work as keys and are not raw tag values.
     * A lookup by plain "91" or "71" will not match them.
     */
    public static final String ISSUER_AUTHENTICATION_DATA = "TAG91";
    public static final String AUTH_RESPONSE_CODE = "8A";
    public static final String ISSUER_SCRIPT_TEMPLATE_2 = "TAG72";
    public static final String ISSUER_SCRIPT_TEMPLATE_1 = "TAG71";

    public static final String OPERATION_PENDING = "FA";
    /**
     * Word keys for values passed around by name.
     */
    public static final String AUTHORISATION_CODE = "AuthorisationCode";
    public static final String AUTHORISATION_DECESION = "AuthorisationDecision";
    public static final String AVSRULESCHECK = "AVSRulesCheck";
    public static final String SOFT_RESET = "SOFTRESET";
    public static final String HARD_RESET = "HARDRESET";
    public static final String PIN_TIMEOUT = "PIN_TIMEOUT";
    public static final String APPLICATION_SELECTION_TIMEOUT = "APPLICATION_SELECTION_TIMEOUT";
    /**
     * Same "1B" as CANCEL_CONFIRMATION_RESULT.
     */
    public static final String KEYBOARD_STATUS_CANCEL_BUTTON_PRESSED = "1B";
    public static final String CHDENCRYPTIONDATA = "DFDF10";
    /**
     * Four outcomes run "00" to "03". "02" is also TIMEOUT_OCCURRED,
     * TRANSACTION_STATUS_RESPONSE_02 and ERROR_ONLINE_PIN_TIMEOUT.
     */
    public static final String PIN_VERIFICATION_FAILED = "00";
    public static final String PIN_VERIFICATION_SUCCESS = "01";
    public static final String PIN_VERIFICATION_CANCELLED = "02";
    public static final String PIN_VERIFICATION_SKIPPED = "03";

    /**
     * These ints are transaction type codes. 0x14 is decimal 20, the same number as ISO_REFUND,
     * and 0x1E is 30.
     */
    public static final int TRANSACTION_TYPE_SALE = 0x00;
    public static final int TRANSACTION_TYPE_REFUND = 0x14;
    public static final int TRANSACTION_TYPE_PREAUTH = 0x01;
    public static final int TRANSACTION_TYPE_CHECKCARD = 0x1E;
    public static final String PIN_ENTRY_TIMEOUT = "DFA20E";
    public static final String PIN_ENTRY_LIMIT = "C5";
    public static final String FIELD_SEPERATOR = "1C";

    public static final String CHD_KSN = "DFDF11";
    public static final String PAN_TEMPLATE_TAGS = "FF7E";
    /**
     * Four-character card status values. "0300", "0005", "0100" and "0000" are repeated under the
     * CARD_STATUS_ names above.
     */
    public static final String WRONG_SWIPE_STATUS = "0001";
    public static final String SUCCESSFULL_CHIP_CARD_STATUS = "0300";
    public static final String SUCCESSFULL_SWIPE_CARD_STATUS_05 = "0005";
    public static final String SUCCESSFULL_SWIPE_CARD_STATUS_07 = "0007";
    public static final String SUCCESSFULL_SWIPED_GIFTCARD_STATUS_0F = "000F"; // Gift
                                                                               // Card
                                                                               // Swipe
                                                                               // Status
    public static final String SUCCESSFULL_SWIPED_GIFTCARD_STATUS_0D = "000D"; // Gift
                                                                               // Card
                                                                               // Swipe
                                                                               // Status
    public static final String WRONG_CARDINSERTED_STATUS = "0100";
    public static final String NO_CARD_ACTIVITY_STATUS = "0000";
    public static final String OPTIONAL_MENU_TITLE = "DFA211";
    /**
     * OPTIONAL_ID and MENU_OPTION_RESULT share "DFA202", so the same tag is used in a menu request
     * and in its reply.
     */
    public static final String OPTIONAL_ID = "DFA202";
    public static final String OPTIONAL_TEXT = "DFA203";
    public static final String MENU_STYLE = "DFA212";
    public static final String MENU_OPTION_RESULT = "DFA202";
    /**
     * One-byte key codes: "0D" confirms, "1B" cancels and "08" clears.
     */
    public static final String SUCCESSFULL_CONFIRMATION_RESULT = "0D";
    public static final String CANCEL_CONFIRMATION_RESULT = "1B";
    public static final String CLEAR_KEY_PRESSED = "08";

    public static final String CONFIRMATION_TAG = "DFA205";
    public static final String LANGUAGE_FILE_INDEX = "DFA206";
    public static final String NUMBER_FORMAT = "DFA207";
    /**
     * "DFA208" is also CASH_BACK_AMOUNT_TAG.
     */
    public static final String NUMERIC_DATA = "DFA208";
    /**
     * The minimum-length tag "DF8306" is higher than the maximum-length tag "DF8305". Look them up
     * by name, not by order.
     */
    public static final String MINIMUM_INPUT_LENGTH = "DF8306";
    public static final String INPUT_MESSAGE = "DFA213";
    public static final String ALPHANUMERIC_DATA = "DF8301";
    public static final String MAXIMUM_INPUT_LENGTH = "DF8305";
    public static final String ENTRY_MODE = "DFB005";

    public static final String COMMAND_NOT_SUPPORTED = "9F11";
    public static final String INVALID_COMMAND_SEQUENCE = "9F24";

    /**
     * The same text as DECLINED_OFFLINE_TEMPLATE_E5. As a String it cannot be compared directly
     * with the byte TEMPLATE_E5.
     */
    public static final String RESPONSE_TEMPLATE_E5 = "E5";
    public static final String UNSUPPORTED_CARD = "9F28";
    public static final String BAD_CARD = "9F25";
    /**
     * ERROR_CONSUMER_CVM and CONSUMER_CVM hold the same "9F35", which is also the TERMINAL_TYPE
     * tag.
     */
    public static final String ERROR_CONSUMER_CVM = "9F35";
    public static final String CONSUMER_CVM = "9F35";

    public static final String CTLS_COLLISION = "9F31";
    public static final String CTLS_USE_CHIPANDPIN = "9F33";
    public static final String CTLS_USE_CHIP = "9F34";
    /**
     * POS entry modes appear here as strings, while the others below are ints. "07" and "91"
     * cannot be compared with POS_ENTRY_MODE_CHIP and its neighbors without converting.
     */
    public static final String POS_ENTRY_MODE_CTLS_STRIPE = "91";
    public static final String POS_ENTRY_MODE_CTLS_CHIP = "07";
    public static final String TRACK_2_DATA_PAYPASS_CTLS = "9F6B";
    /**
     * These are compared as whole hex strings. The cancel value is much shorter than the enter and
     * clear values.
     */
    public static final String VIPA_ENTER_BUTTON_PRESSED_STATUS = "014009E005DFA205010D900049";
    public static final String VIPA_CLEAR_BUTTON_PRESSED_STATUS = "014009E005DFA205010890004C";
    public static final String VIPA_CANCEL_BUTTON_PRESSED_STATUS = "DFA205011B";

    public static final String RETAP_CARD = "9F37";
    public static final String CANCEL_PRESSED_OR_TIME_OUT = "9F41";
    public static final String ERROR_CARD_REMOVED_TAG = "9F23";
    /**
     * 0x51 is decimal 81.
     */
    public static final int POS_ENTRY_MODE_KEYED_CNP = 0x51;
    public static final int POS_ENTRY_MODE_KEYED = 0x01;
    public static final String PRINTER_STATUS = "DF31";
    public static final String PRINT_DATA_ERROR = "9F0D";
    /**
     * These String template names correspond to the byte constants TEMPLATE_E3 to TEMPLATE_E5 but
     * differ in type, so code switching between the two forms has to convert.
     */
    public static final String DECLINED_OFFLINE_TEMPLATE_E5 = "E5";
    public static final String GO_ONLINE_TEMPLATE_E4 = "E4";
    public static final String TXN_APPROVED_TEMPLATE_E3 = "E3";
    /**
     * The three print levels differ only in their last byte: "30" is low, "31" is medium and "32"
     * is high.
     */
    public static final String PRINT_TEXT_MEDIUM = "1B7731";
    public static final String PRINT_TEXT_LOW = "1B7730";
    public static final String PRINT_TEXT_HIGH = "1B7732";
    public static final String CASH_BACK_ALLOWED_STATUS = "01";
    public static final String CASH_BACK_INDICATOR = "C1";
    /**
     * This is a four-character value, unlike the one-byte CASH_BACK_ALLOWED_STATUS.
     */
    public static final String CASH_BACK_ALLOWED_BY_TERMINAL = "0302";
    /**
     * Application identifiers of varying length, which suits prefix matching against a full
     * identifier.
     */
    public static final String AID_JCB = "A000000065";
    public static final String MERCHANT_ID = "9F16";
    public static final String TERMINAL_ID = "9F1C";
    public static final String CHD_ENCRYPTION_TYPE_VIPA = "INGENICO_DUKPT_PIN";
    public static final String MERCHANT_ELIGIBILTY_CASHBACK = "DF0A";
    /**
     * Same "9F36" as APPLICATION_TRANSACTION_COUNTER.
     */
    public static final String UNSOLICITED_RESPONSE_9F36 = "9F36";

    /**
     * These result codes skip numbers (1, 2, 4, 5, 9), so they cannot be used as array indexes or
     * ordinals.
     */
    public static final int APPROVED = 1;
    public static final int REFERRAL = 2;
    public static final int CAPTURECARD = 4;
    public static final int DECLINED = 5;
    public static final int OFFLINE = 9;

    /**
     * These are single characters, not tags, so they are only meaningful when compared against one
     * character.
     */
    public static final String SERVICE_CODE_ICC_2 = "2";
    public static final String SERVICE_CODE_ICC_6 = "6";

    public static final String PROMPT_ICC_CARD = "99";

    /**
     * A single semicolon used as a separator between commands.
     */
    public static final String COMMAND_SEPARATION_DELIMITER = ";";
    public static final String CANCEL_KEY_PRESSED = "9F43";
    public static final String AVAILABLE_OFFILINE_SPENDING_AMOUNT = "9F5D";
    public static final String FORM_FACTOR_INDICATOR = "9F6E";
    public static final String VISA_DISCRETIONARY_DATA = "9F7C";
    public static final String CARD_HOLDER_VERIFICATION_LIST_TAG = "8E";
    public static final String LUHN_CHECK_RESULT_DFDF05 = "DFDF05";
    public static final String LUHN_CHECK_RESULT_DFDF20 = "DFDF20";
    /**
     * A bare relative file name with no directory part.
     */
    public static final String IMAGE_LOGO_PATH = "vflogo.png";
    public static final String OVERALL_CTLS_LIMIT = "DF65";
    public static final String PIN_TRY_FLAG = "DFEC05";
    public static final String ONLINE_PIN_CURRENCY_CODE = "DFDF24";
    public static final String ONLINE_PIN_CURRENCY_SYMBOL = "DFA219";
    /**
     * "01" here is a setting value, not a tag.
     */
    public static final String DISPLAY_CURRENCY_SYMBOL = "01";
    public static final String AMOUNT_RADIX_SEPRATOR_TAG = "DFA217";
    public static final String AMOUNT_RADIX_SEPRATOR_VALUE = "2C";
    public static final String DISPLAY_ADDITIONAL_TEXT = "DFED02";
    public static final String TRANSACTION_AMOUNT_TAG = "DFDF17";
    /**
     * INTERNAL_ERROR repeats "9F0D", and INVALID_DATA repeats the TRANSACTION_TIME tag "9F21".
     */
    public static final String INTERNAL_ERROR = "9F0D";
    public static final String INVALID_DATA = "9F21";
    public static final String PIN_BLOCK = "DFED6C";
    public static final String KSN_BLOCK = "DFED03";
    public static final String PIN_CANCEL_OR_TIMEOUT = "9F41";
    /**
     * "14" is a String, so it does not equal the int 0x14 used for TRANSACTION_TYPE_REFUND, even
     * though the digits look alike.
     */
    public static final String ERROR_ONLINE_PIN_TIMEOUT = "02";
    public static final String ERROR_ONLINE_PIN_CANCEL = "14";
    public static final String ERROR_ONLINE_PIN_BYPASS = "15";
    public static final String POS_CONSUMER_CVM_REQURIED = "92";
    /**
     * Ints, matching the int POS entry modes above rather than the String ones.
     */
    public static final int POS_ENTRY_MODE_STRIPE = 0x02;
    public static final int POS_ENTRY_MODE_CHIP = 0x05;
    public static final String AMEXAID = "A00000002501";
    public static final String AMEX_ISSUER_CODE = "012";
    /**
     * An int (20) and a String ("09") side by side, so refund and cashback checks need different
     * comparison types.
     */
    public static final int ISO_REFUND = 20;
    public static final String ISO_CASHBACK_TRANS = "09";

    // Application identifiers
    public static final String AID_MASTERCARD = "A0000000041";
    public static final String AID_MAESTRO = "A0000000043";
    public static final String AID_VISA = "A000000003";

    /**
     * One-byte status keys for binary transfers. "80" is also GO_ONLINE.
     */
    public static final String BINARY_STATUS_FILESIZE = "80";
    public static final String BINARY_STATUS_CHECKSUM = "88";
    public static final String BINARY_STATUS_SECURITY_STATUS = "89";

    public static final String AMEX_DRL_INDEX_TAG = "9F70";

    // Battery Status Information
    public static final String BATTERY_FULL = "00FF";
    public static final String BATTERY_WARNING_LEVEL = "0001";
    public static final String BATTERY_COM_ERROR = "0000";
    public static final String BATTERY_CHARGING = "0100";
    /**
     * The String form of the int POS_ENTRY_MODE_CHIP (0x05).
     */
    public static final String POS_ENTRY_MODE_CHIP_05 = "05";
    public static final String KERNEL_ID = "DFD003";
}
