/*
 * Each constant carries two strings: tagName, either a readable label or the tag number itself,
 * and tagValue, the tag number or key. The pair is stored untyped in one array and cast back by
 * the two accessors, so they depend on every constant passing exactly two strings.
 */
package com.torbetix.wpk.hal.device.driver.configenum;

/**
 * Tags used to load the emv and ctls configuration.
 */
public enum EmvTags {
    /**
     * Here the name is a short label and the value is the tag number, unlike entries such as 9F1A,
     * where both strings match.
     */
    TAG_TRANSACTION_CERTIFICATE_DATA_OBJECT_LIST("TDOL", "97"),
    TAG_DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST("DDOL", "9F49"),
    TAG_TERMINAL_COUNTRY_CODE("9F1A","9F1A"),
    TAG_TERMINAL_CATEGORY_CODE("9F53","9F53"),
    TAG_ISSUER_ACTION_CODE_DEFAULT("DF0D", "DF0D"),
    TAG_ISSUER_ACTION_CODE_DENIAL("DF0E", "DF0E"),
    TAG_ISSUER_ACTION_CODE_ONLINE("DF0F", "DF0F"),

    TAG_ACQUIRER_IDENTIFIER("9F01","9F01"),
    TAG_MERCHANT_CATAGORY_CODE("9F15","9F15"),
    TAG_TERMINAL_TYPE("9F35","9F35"),
    TAG_TRANSACTION_CURRENCY_CODE("5F2A","5F2A"),
    TAG_TRANSACTION_CURRENCY_EXPONENT("5F36","5F36"),
    TAG_TRANSACTION_REF_CURRENCY_CODE("9F3C","9F3C"),

    //Contactless AID
    // ExpressPay
    TAG_MAXIMUM_TARGET_BIASED_RANDOM_SELECTION("MTBRS", "DF03"),
    TAG_TARGET_PERCENT_RANDOM_SELECTION("TPRS", "DF01"),
    TAG_THREESHOLD_VALUE_BIASED_RANDOM_SELECTION("TVBRS", "DF02"),
    /**
     * tagValue DF03 is shared with TAG_MAXIMUM_TARGET_BIASED_RANDOM_SELECTION, so tagValue alone
     * does not identify one constant.
     */
    TAG_TRANSACTION_REFERENCE_CURRENCY_CONVERSION("TRCC", "DF03"),

    // MAESTRO
    TAG_TRANSACTION_TYPE("9C","9C"),

    //Contactless common
    TAG_TERMINAL_CAPABILITIES("9F33","9F33"),
    TAG_ADDITIONAL_TERMINAL_CAPABILITIES("9F40","9F40"),
    TAG_CVM_REQ_LIMIT("CVMReqLimit", "DF8202"),
    TAG_FLOOR_LIMIT("FloorLimit", "9F1B"),
    TAG_TERMINAL_TRANSACTION_QUALIFIER("9F66","9F66"),
    TAG_CONTACTLESS_TRANSACTION_LIMIT("TranLimit", "DF8201"),
    /**
     * These three reuse DF0E, DF0F and DF0D, the values of the issuer action code constants, under
     * different tagName labels.
     */
    TAG_TERMINAL_ACTION_CODE_DENIAL("TAC_Denial", "DF0E"),
    TAG_TERMINAL_ACTION_CODE_ONLINE("TAC_Online", "DF0F"),
    TAG_TERMINAL_ACTION_CODE_DEFAULT("TAC_Default", "DF0D"),
    TAG_TERMINAL_PRIORITY("1FF2","1FF2"),
    TAG_DEFAULT_DYNAMIC_DATA_AUTHENTICATION_DATA_OBJECT_LIST("1FFC","1FFC"),
    TAG_ISSUER_ID("1FFD","1FFD"),
    TAG_TRANSACTION_SUPPORTED_SCHEME("1FFE","1FFE"),

    //VISA
    TAG_APPLICATION_VERSION_NUMBER_TERMINAL("9F09","9F09"),
    TAG_MAGSTRIPE_APP_VERSION("9F6D","9F6D"),
    TAG_CVM_MSTRIPE("DF811E","DF811E"),
    TAG_NO_CVM_MSTRIPE("DF812C","DF812C"),
    TAG_NO_CVM_MCHIP("DF8119","DF8119"),
    TAG_MCHIP_CVM_CAPABILITY("DF8118","DF8118"),
    TAG_KERNEL_CONFIGURATION("DF811B","DF811B"),
    TAG_CARD_DATA_INPUT_CAPABILITY("DF8117","DF8117"),
    TAG_SECURITY_CAPABILITY("DF811F","DF811F"),
    TAG_ENHANCED_EXPRESSPAY_TERMINAL_CAPABILITY("9F6E","9F6E"),
    /**
     * tagValue DF8201 is the same as TAG_CONTACTLESS_TRANSACTION_LIMIT's, while tagName holds a
     * different tag number.
     */
    TAG_CONTACTLESS_NO_ON_DEVICE_LIMIT("DF8124","DF8201"), //Contactless floor limit
    TAG_CONTACTLESS_ON_DEVICE_LIMIT("DF8125","DF8405"), //Namely: Contactless Transaction Limit (‘On-device CVM’)
    /**
     * Same name and value pair as TAG_MAGSTRIPE_APP_VERSION.
     */
    TAG_EXPRESSPAY_CAPABILITY("9F6D","9F6D"),


    TAG_TERMINAL_RISK_MANAGEMENT_DATA("9F1D","9F1D"),

    TAG_APPLICATION_IDENTIFIER("9F06","9F06"),
    TAG_RADIX_SEPARATOR("DFA217","2C"),
    TAG_AMOUNT("9F02","9F02"),
    //Issuer script Result
    AUTHORISATION_RESPONSE_CODE("8A","8A"),
    ISSUER_AUTHENTICATION_DATA("91","91"),
    ISSUER_SCRIPT_TEMPLATE2("TAG72","TAG72"),
    //AmEx DRL tags
    AMEX_DRL_TAG("9F5A.AMEXDRL","AMEXDRL"),
    /**
     * These DRL entries map upper-case names to mixed-case keys; AMEX_DRL_FLOOR_LIMIT's value
     * equals TAG_FLOOR_LIMIT's name.
     */
    AMEX_DRL_INDEX("INDEX","Index"),
    AMEX_DRL_FLOOR_LIMIT("FLOORLIMIT","FloorLimit"),
    AMEX_DRL_CVM_REQ_LIMIT("CVMREQLIMIT","CVMReqLimit"),
    AMEX_DRL_TRAN_LIMIT("TRANLIMIT","TranLimit"),
    // Amex DRL Index Values
    AMEX_DRL_0_INDEX("0", "0"),
    AMEX_DRL_6_INDEX("6", "6"),
    AMEX_DRL_11_INDEX("11", "11"),

    TAG_OTHER_AMOUNT("9F03","9F03");

    /**
     * Holds the constructor arguments in order: index 0 is the name and index 1 the value.
     */
    private final Object[] values;

    /**
     * Varargs accepts any count, so a constant with fewer than two arguments would make tagValue
     * throw ArrayIndexOutOfBoundsException, and a non-String argument would make the casts throw
     * ClassCastException.
     */
    EmvTags(Object... vals) {
        values = vals;
    }

    public String tagName() {
        return (String) values[0];
    }

    public String tagValue() {
        return (String) values[1];
    }
}
