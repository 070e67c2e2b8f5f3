/*
 * Collects the configuration's constants: default values, numeric codes, device identifiers and
 * the XML element names that AutoInstance binds its fields to. As interface fields they are
 * implicitly public static final, so each is a compile-time constant, usable in annotations and
 * inlined into the code that reads it. Defaults are typed int, boolean or String, while
 * AutoInstance keeps every setting as a String, so a default and its setting need converting
 * before they compare.
 */
package config;

public interface ConfigConstants {
    
    /**
     * Matches the digit in DEFAULT_INSTANCE, which is written as the literal INSTANCE_0 rather
     * than built from INSTANCE and this value, so the two must be changed together.
     */
    public static final int DEFAULT_INSTANCE_ID = 0;

    /**
     * Codes for the interface method; DEFAULT_INTERFACE refers to SOCKET_INTERFACE by name, so it
     * resolves to 0 and follows any change to that code.
     */
    public static final int SOCKET_INTERFACE = 0;
    public static final int FILE_INTERFACE = 1;
    public static final int DEFAULT_INTERFACE = SOCKET_INTERFACE;

    public static final int DEFAULT_RESPONSE_TIMEOUT = 120;

    public static final String DEFAULT_LANGUAGE = "en";

    public static final String DEFAULT_COUNTRY = "GB";

    public static final int DEFAULT_PORT = 10000;

    public static final boolean DEFAULT_ASK_GRATUITY = false;
    public static final boolean DEFAULT_PRE_CONFIGURE_GRATUITY = false;
    public static final String DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION1 = "0";
    public static final String DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION2 = "0";
    public static final String DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION3 = "0";
    /**
     * Joined at compile time from the three option constants with commas, giving "0,0,0"; changing
     * one option constant changes this string too.
     */
    public static final String DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION = DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION1 + "," + DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION2 + "," + DEFAULT_PRE_CONFIGURE_GRATUITY_OPTION3;

    /**
     * Repeats the DEFAULT_DIR path as a literal instead of building on it, so moving DEFAULT_DIR
     * leaves this entry unchanged.
     */
    public static final String DEFAULT_CLASSPATH = "C:/YESEFT/yespay-cps-2.0.6.jar";

    public static final int DEFAULT_DELETE_TRANS_AFTER_MIN = 30;

    public static final int DEFAULT_EVT_PORT = 9000;
    public static final String DEFAULT_POS_INTEGRATOR_HOST = "localhost";
    public static final boolean DEFAULT_PRINT_RECEIPT = false;
    public static final String DEFAULT_DIR = "C:/YESEFT";
    /**
     * Aliases DEFAULT_DIR, as DEFAULT_LOGO_FILE does by appending a file name, so both follow a
     * change to DEFAULT_DIR.
     */
    public static final String DEFAULT_RECEIPT_DIR = DEFAULT_DIR;
    public static final String DEFAULT_PRINTER = "HP LaserJet 6L";

    /**
     * Environment codes run from 1 to 6 with no code 0; DEFAULT_ENVIRONMENT picks
     * HOSPITALITY_ENVIRONMENT, that is 2.
     */
    public static final int POS_ENVIRONMENT = 1;
    public static final int HOSPITALITY_ENVIRONMENT = 2;
    public static final int PETROL_ENVIRONMENT = 3;
    public static final int KIOSK_ENVIRONMENT = 4;
    public static final int INTERNET_ENVIRONMENT = 5;
    public static final int STANDALONE_ENVIRONMENT = 6;
    public static final int DEFAULT_ENVIRONMENT = HOSPITALITY_ENVIRONMENT;

    public static final boolean DEFAULT_REFREABLE_WARNING = true;
    public static final boolean DEFAULT_ALWAYS_ON_TOP = false;
    public static final boolean DEFAULT_DEBUG = false;
    public static final boolean DEFAULT_FULL_SCREEN = false;
    public static final boolean DEFAULT_EXTENDED_DEBUG = false;
    public static final boolean DEFAULT_AMOUNT_CONFIRMATION_REQUIRED = false;
    public static final boolean DEFAULT_ASK_CASHBACK_AMOUNT = false;
    public static final boolean DEFAULT_CREDIT_ONLY = false;

    public static final String DEFAULT_EVT_HOST = "127.0.0.1";
    public static final String DEFAULT_LEFT = "270";
    public static final String DEFAULT_TOP = "200";
    public static final String DEFAULT_LOGO_FILE = DEFAULT_DIR + "/yespay_logo.jpg";

    public static final int DEFAULT_RECEIPT_WIDTH = 32;
    public static final boolean DEFAULT_SEND_RECEIPT = false;
    public static final String DEFAULT_FONT = "Arial";

    public static final String DEFAULT_WATERMAREIMAGE = "";

    public static final boolean DEFAULT_AVSDETAILS = true;
    public static final boolean DEFAULT_USEAVS = false;
    public static final int DEFAULT_AVSRULEINDEX = 0;

    public static final boolean DEFAULT_Vx670Printer = false;
    public static final boolean DEFAULT_AUTOUPGRADE = true;
    public static final boolean DEFAULT_CHECKUPGRADE = false;
    public static final boolean DEFAULT_EXTENDPINMESG = false;

    public static final String DEFAULT_PINPAD = "Verifone sc5000";

    public static final String DEFAULT_COMPORT = "COM1";
    public static final String DEFAULT_BACKGROUND = "13421772";
    public static final int DEFAULT_PINPADPORT = 5000;

    public static final boolean DEFAULT_ALLOWSPLIT = false;
    public static final boolean DEFAULT_ALLOWEQUALSPLIT = false;
    public static final boolean DEFAULT_SHOWCONFIRMATION = false;
    public static final boolean DEFAULT_REMOTETABLECLOSURE = false;
    public static final boolean DEFAULT_CASH_AT_TABLE = false;

    public static final boolean DEFAULT_OPT_WAITERID = false;
    public static final boolean DEFAULT_WAITERID = false;

    public static final int DEFAULT_WINDOWSIZE = 100;
    public static final int REASON_EVT_ERROR = 10;
    public static final int DEFAULT_RECEIPT_PORT = 20000;

    public static final boolean DEFAULT_CARDNO_HASH_VALUE = true;
    /**
     * The default of 30 lies between MINIMUM_CARD_INACTIVITY_TIMEOUT (10) and both upper bounds
     * (90 and 120), so it is valid under either limit.
     */
    public static final int DEFAULT_CARD_INACTIVITY_TIMEOUT = 30;
    public static final int MINIMUM_CARD_INACTIVITY_TIMEOUT = 10;
    public static final int MAXIMUM_CARD_INACTIVITY_TIMEOUT = 90; // for other 
    // than UK
    public static final int MAXIMUM_CARD_INACTIVITY_TIMEOUT_UK = 120; // in case 
    // of UK
    public static final int CLOSE_EASYV_TERMINAL = 99;
    public static final boolean PRINT_MERCHANT_RECEIPT = false;
    public static final int AMOUNT_UNIT = 1;
    public static final int CASHBACK_AND_GRATUITY = 1;
    public static final boolean CUSTOMER_RECEIPT_PROMPT = false;
    public static final boolean PRINT_DUPLICATE_RECEIPT = false;
    public static final boolean PRESET_NO_FLAG = false;
    public static final boolean CHECK_READ_RECEIPT = false;
    public static final boolean READ_RECEIPT = true;
    public static final String READ_FILE = "E:/YESEFT/ReceiptBackup/";
    public static final int READ_PORT = 6000;
    public static final int EPOS_RECEIPT_TIMEOUT = 10;
    public static final int STORED_TXN_LIMIT = 20;
    /**
     * A count, not to be confused with NUMBER_LOG_FILES, the element name NumberOfLogFiles that
     * AutoInstance binds.
     */
    public static final int NUMBER_OF_LOG_FILES = 20;

    /**
     * Device identifiers built as model, hyphen and connection; the bare model names and the IP
     * and CHM suffixes follow as separate constants, and the first USB entry also carries /SERIAL.
     */
    public static final String P400_USB = "P400-USB/SERIAL";
    public static final String P400_CHM = "P400-CHM";
    public static final String P400_IP = "P400-IP";
    public static final String V240m_USB = "V240m-USB";
    public static final String V240m_IP = "V240m-IP";
    public static final String P400 = "P400";
    public static final String V240M = "V240m";

    public static final boolean DEFAULT_INTRA_MESSAGE_FLAG = false;
    public static final int DEFAULT_INTRA_MESSAGE_PORT = 0;

    public static final String IP = "IP";
    public static final String CHM = "CHM";

    /**
     * The receipt interface choice is encoded as boolean text: socket is "true" and directory is
     * "false", the same strings as TRUE and FALSE below.
     */
    public static final String EPOS_RECEIPT_DIRECTORY_INTERFACE = "false";
    public static final String EPOS_RECEIPT_SOCKET_INTERFACE = "true";

    public static final boolean DEFAULT_FALSE = false;
    public static final boolean DEFAULT_TRUE = true;
    public static final String DEFAULT_V240M_PRINTER = "V240m Printer";

    public static final String DEFAULT_INSTANCE = "INSTANCE_0";
    /**
     * Prefix for instance keys: appending DEFAULT_INSTANCE_ID yields INSTANCE_0, the value of
     * DEFAULT_INSTANCE.
     */
    public static final String INSTANCE = "INSTANCE_";
    public static final String SLASH = "/";

    // Parameters
    public static final String INSTANCEID = "InstanceId";
    public static final String DELETE_TRANS_AFTER_MIN = "DeleteTransAfterMin";

    /**
     * Values, not element names; since AutoInstance stores flags as strings, true and false appear
     * here in text form.
     */
    public static final String BLANK = "blank";
    public static final String TRUE = "true";
    public static final String FALSE = "false";

    public static final String CLASS_PATH = "ClassPath";

    public static final String PROPERTIES_DIR = "PropertiesDir";
    public static final String EVT_HOST = "EVTHost";
    /**
     * Bound to AutoInstance's eVTPort field, whose accessors are spelled getEvtPort and
     * setEvtPort; the XML name comes only from this value.
     */
    public static final String EVT_PORT = "EVTPort";
    public static final String AUTO_UPGRADE = "AutoUpgrade";
    public static final String ALLOW_SPLIT = "AllowSplit";
    public static final String ALLOW_EQUAL_SPLIT = "AllowEqualSplit";
    public static final String REMOTE_TABLE_CLOSURE = "RemoteTableClosure";
    /**
     * The constant name says CASE but the element it names is CashAtTable, which AutoInstance
     * binds to its cashAtTable field.
     */
    public static final String CASE_AT_TABLE = "CashAtTable";
    public static final String SHOW_CONFIRM_TXN_SCREEN = "ShowConfirmTxnScreen";
    public static final String OPT_WAITERID = "OptWaiterId";
    public static final String USE_AVS_RULES = "UseAvsRules";
    public static final String AVS_DETAILS_MANDATORY = "AvsDetailsMandatory";
    public static final String AVS_RULE_INDEX = "AvsRuleIndex";
    public static final String PINPAD_NAME = "PinpadName";

    public static final String TIMEOUT = "Timeout";
    public static final String NUMBER_LOG_FILES = "NumberOfLogFiles";
    public static final String DEBUG = "Debug";
    public static final String EXTENDED_DEBUG = "ExtendedDebug";

    public static final String PINPAD_PORT = "PinPadPort";
    public static final String IP_ADDRESS = "IpAddress";
    public static final String COM_PORT = "Comport";

    public static final String INTRA_MESSAGE_FLAG = "IntraMessageFlag";
    public static final String INTRA_MESSAGE_PORT = "IntraMessagePort";
    public static final String NEXT_RECEIPT_NUMBER = "NextReceiptNumber";
    public static final String EPOS_RECEIPT = "EposReceipt";
    public static final String EPOS_RECEIPT_INTERFACE = "EposReceiptInterface";
    public static final String EPOS_RECEIPT_DIR = "EposReceiptDir";
    public static final String EPOS_RECEIPT_PORT = "EposReceiptPort";

    public static final String ASK_GRATUITY = "AskGratuity";
    public static final String PRE_CONFIGURE_GRATUITY = "PreConfigureGratuity";
    public static final String GRATUITY_OPTIONS = "GratuityOptions";

    public static final String LANGUAGE = "Language";
    public static final String COUNTRY = "Country";

    public static final String RECEIPT_WIDTH = "ReceiptWidth";
    public static final String MERCHANT_ID = "MerchantID";
    public static final String TERMINAL_ID = "TerminalID";
    
    public static final String WAITER_ID = "WaiterId";
    
    public static final String RECEIPT_DIRECTORY = "ReceiptDir";

    public static final String PRINT_MERCHANT_RECEIPT_TAG = "PrintMerchantReceipt";
    /**
     * The element is spelled CustReceiptPrompt while the bound field is custRecepitPrompt; the
     * element name comes from this value, so the field spelling never reaches the XML.
     */
    public static final String CUSTOMER_RECEIPT_PROMPT_TAG = "CustReceiptPrompt";
    public static final String PRINT_DUPLICATE_RECEIPT_TAG = "PrintDuplicateReceipt";

    public static final String PRINT_RECEIPT_FLAG = "PrintReceiptFlag";
    public static final String PRINTER = "Printer";
    public static final String SEND_RECEIPT = "SendReceipt";
    public static final String RECEIPT_PORT = "ReceiptPort";
    public static final String INTERFACE_METHOD = "InterfaceMethod";
    public static final String INPUT_DIR = "InputDir";
    public static final String OUTPUT_DIR = "OutputDir";

    public static final String PRESETNO_FLAG = "PresetNoFlag";
    public static final String PRESET_VALUE = "PresetValue";
    /**
     * A plain Port element, separate from EVTPort, PinPadPort, ReceiptPort, EposReceiptPort and
     * IntraMessagePort, each of which has its own field in AutoInstance.
     */
    public static final String PORT = "Port";

}
