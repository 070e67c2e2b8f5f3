/*
 * Holds string constants for other driver code: hexadecimal tag identifiers, configuration file
 * names, registered application provider prefixes with their file-name suffixes, separators and a
 * few status values. Every member is a public static final String initialised from a literal, so
 * each is a compile-time constant that Java copies into the classes that use it. Changing a value
 * therefore means recompiling those classes too. The class has no state and no behaviour.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

public class TerminalCommandConstants {
    private TerminalCommandConstants() {
        // This class is not meant to be instantiated
    }

    /**
     * Tag values are upper-case hex strings with no spaces. This is the form in which
     * VipaResponseParser map keys such as 9F0D and DF31 are looked up, so a lower-case or spaced
     * value would not match.
     */
    public static final String AUTHORISATION_RESPONSE_CODE = "8A";
    public static final String TREMINAL_VERIFICATION_RESULTS = "95";
    public static final String TRANSACTION_STATUS_INFORMATION = "9B";
    public static final String TRANSACTION_TYPE = "9C";
    public static final String ISSUER_ACTION_CODE_DEFAULT = "9F0D";
    public static final String ISSUER_ACTION_CODE_DENIAL = "9F0E";
    public static final String ISSUER_ACTION_CODE_ONLINE = "9F0F";
    public static final String ISSUER_APPLICATION_DATA = "9F10";
    public static final String APPLICATION_CRYPTOGRAM = "9F26";
    public static final String CRYPTOGRAM_INFORMATION_DATA = "9F27";
    public static final String TERMINAL_CAPABILITIES = "9F33";
    public static final String CARDHOLDER_VERIFICATION_METHOD_RESULTS = "9F34";
    public static final String TERMINAL_TYPE = "9F35";
    public static final String APPLICATION_TRANSACTION_COUNTER = "9F36";
    public static final String UNPREDICTABLE_NUMBER = "9F37";
    public static final String TERMINAL_FLOOR_LIMIT = "9F1B";
    public static final String DFDF28 = "DFDF28";
    public static final String DFDF29 = "DFDF29";
    public static final String DFDF2A = "DFDF2A";
    public static final String PIN_RESULT_DFA20A = "DFA20A";
    public static final String POS_ENTRY_MODE = "9F39";
    public static final String P2P_TEMPLATE_TAGS = "FF7F";
    public static final String PAN_TEMPLATE_TAGS = "FF7E";
    /**
     * These hold file names with a .CFG extension, not tag values.
     */
    public static final String CFG_ARQCDOL = "ARQCDOL.CFG";
    public static final String CFG_TCDOL = "TCDOL.CFG";
    public static final String CFG_AACDOL = "AACDOL.CFG";
    public static final String CFG_TRMDOL = "TRMDOL.CFG";
    public static final String CFG_CTDOL = "CTDOL.CFG";
    /**
     * These are the EMV tags for the transaction and dynamic data authentication data object
     * lists.
     */
    public static final String TDOL = "97";
    public static final String DDOL = "9F49";
    public static final String TERMINAL_COUNTRY_CODE = "9F1A ";
    public static final String TERMINAL_CATEGORY_CODE = "9F53";
    public static final String DF0D = "DF0D";
    public static final String DF0E = "DF0E";
    public static final String DF0F = "DF0F";
    public static final String TERMINAL_ACTION_CODES = "9FTAC";
    public static final String APPLICATION_VERSION_NUMBER = "9F09";
    public static final String TERMINAL_RISK_MANAGEMENT = "9F1D";
    public static final String ADDITIONAL_TERMINAL_CAPABILITIES = "9F40";
    public static final String TRANSACTION_CURRENCY_CODE = "5F2A";
    public static final String TRANSACTION_CURRENCY_EXPONENT = "5F36";
    public static final String MAXIMUM_TARGET_BAISED_RANDOM_SELECTION = "DF03";
    public static final String TARGET_FOR_RANDOM_SELECTION = "DF01";
    public static final String THRESHOLD_VALUE_FOR_BIASED_RANDOM_SELECTION = "DF02";
    public static final String TRANSACTION_REFERENCE_CURRENCY_CONVERSION = "DF03";
    /**
     * Each RID constant is a ten-hex-digit, five-byte prefix of an application identifier. The
     * TAG_EXT constant that follows it is the suffix paired with it, so RID_AMEX goes with
     * TAG_EXT_AMEX, ".A".
     */
    public static final String RID_AMEX = "A000000025";
    public static final String TAG_EXT_AMEX = ".A";
    public static final String RID_JCB = "A000000065";
    public static final String TAG_EXT_JCB = ".J";

    /**
     * The suffixes for the next prefixes (TAG_EXT_VISA, TAG_EXT_MASTERCARD, TAG_EXT_INTERAC and
     * TAG_EXT_MAESTRO) are grouped further down instead of sitting beside their RID.
     */
    public static final String RID_UK_MAESTRO = "A000000005";
    public static final String RID_LASER = "A000000225";
    public static final String TAG_EXT_LASER = ".L";
    public static final String RID_DINNERS = "A000000152";
    public static final String TAG_EXT_DINNERS = ".D";
    public static final String RID_VISA = "A000000003";
    public static final String RID_MASTERCARD = "A000000004";
    public static final String RID_INTERAC = "A000000277";
    public static final String TAG_EXT_VISA = ".V";
    public static final String TAG_EXT_MASTERCARD = ".M";
    public static final String TAG_EXT_INTERAC = ".I";
    public static final String TAG_EXT_MAESTRO = ".MA";
    public static final String CARD_STATUS_INFORMATION = "48";
    public static final String CARD_IN = "0000";
    public static final String CARD_WHITELISTED = "02";
    /**
     * Two casings are kept because String.equals is case-sensitive. A caller that must accept
     * either form has to test both or use equalsIgnoreCase.
     */
    public static final String ISSUER_AMEX = "Amex";
    public static final String ISSUER_AMEX_UPPERCASE = "AMEX";
    public static final String APPLICATION_LABEL = "50";
    public static final String TRACK2_EQUIVALENT_DATA = "57";
    public static final String APPLICATION_PRIMARY_ACCOUNT_NUMBER = "5A";
    public static final String APPLICATION_EXPIRATION_DATE = "5F24";
    public static final String APPLICATION_CVV = "DFDB02";
    public static final String APPLICATION_ADDRESS_ZIP = "DF8301";
    public static final String CNP_APPLICATION_PRIMARY_ACCOUNT_NUMBER = "DFDB01";
    public static final String CNP_APPLICATION_EXPIRATION_DATE = "DFDB03";
    public static final String APPLICATION_EFFECTEIVE_DATA = "5F25";
    public static final String ISSUER_COUNTRY_CODE = "5F28";
    public static final String SERVICE_CODE = "5F30";
    public static final String PAN_SEQUENCE_NUMBER = "5F34";
    public static final String APPLICATION_IDENTIFIER = "9F06";
    public static final String APPLICATION_USEGE_CONTROL = "9F07";
    public static final String APPLICATION_VERSION_NUMBER_ICC = "9F08";
    /**
     * This has the same 9F09 value as APPLICATION_VERSION_NUMBER, so both names match the same
     * tag.
     */
    public static final String APPLICATION_VERSION_NUMBER_TERMINAL = "9F09";
    public static final String ISSUER_CODE_TABLE_INDEX = "9F11";
    public static final String APPLICATION_PREFFERED_NAME = "9F12";
    public static final String CASH_BACK_INDICATOR = "C1";
    public static final String APPLICATION_INTERCHANGE_PROFILE = "82";
    public static final String TRANSACTION_CATEGORY_CODE = "9F53";
    public static final String APPLICATION_IDENTIFIER_E6 = "4F";
    public static final String DEDICATED_FILE_NAME = "84";
    public static final String AMEX_CARD_INTERFACE_CAPABILITIES = "9F70";
    /**
     * EQUAL_SEPARATOR has a space on each side, so joining key 9F02, EQUAL_SEPARATOR and value 000
     * gives "9F02 = 000".
     */
    public static final String DOT_SEPARATOR = ".";
    public static final String SPACE_SEPARATOR = " ";
    public static final String EQUAL_SEPARATOR = " = ";
    /**
     * The ISO 4217 numeric code is padded to four digits, the two-byte form that
     * TRANSACTION_CURRENCY_CODE data uses.
     */
    public static final String JPY_CURRENCY_CODE = "0392";
    public static final String LUHN_CHECK_RESULT = "DFDF20";

}
