/*
 * Names the tags, template bytes and transaction type codes used by the VIPA payment logic, each
 * constant holding a label followed by one value.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.paymentlogic;

public enum TransactionTagInfo {

    TAG_SUCCESSFULL_RESPONSE("SUCCESSFULL_RESPONSE", "9000"),
    TAG_TEMPLATE_E0("TEMPLATE_E0", (byte) 0xE0),
    TAG_TEMPLATE_E1("TEMPLATE_E1", (byte) 0xE1),
    TAG_TEMPLATE_E2("TEMPLATE_E2", (byte) 0xE2),
    TAG_TEMPLATE_E3("TEMPLATE_E3", (byte) 0xE3),
    TAG_TEMPLATE_E4("TEMPLATE_E4", (byte) 0xE4),
    TAG_TEMPLATE_E5("TEMPLATE_E5", (byte) 0xE5),
    TAG_TEMPLATE_E6("TEMPLATE_E6", (byte) 0xE6),
    TAG_TEMPLATE_E7("TEMPLATE_E7", (byte) 0xE7),
    TAG_TEMPLATE_E9("TEMPLATE_E9", (byte) 0xE9),
    /**
     * These three hold text keys rather than hex tags.
     */
    TAG_RESPONSE_TEMPLATE("RESPONSE_TEMPLATE", "RESPONSETEMPLATE"),
    TAG_RESPONSE_ERROR_CODE("RESPONSE_ERROR_CODE", "ERRORCODE"),
    TAG_RESPONSE_STATUS("RESPONSE_STATUS", "RESPONSETAG"),
    TAG_TRANSACTION_DATE("TRANSACTION_DATE", "9A"),
    TAG_TRANSACTION_TIME("TRANSACTION_TIME", "9F21"),
    TAG_TRANSACTION_SEQUENCE("TRANSACTION_SEQUENCE", "9F41"),
    TAG_TRANSACTION_TYPE_SALE("TRANSACTION_TYPE_SALE", 0x00),
    TAG_TRANSACTION_TYPE_PREAUTH("TRANSACTION_TYPE_PREAUTH", 0x01),
    TAG_TRANSACTION_TYPE_CHECKCARD("TRANSACTION_TYPE_CHECKCARD", 0x1E),
    TAG_TRANSACTION_TYPE_REFUND("TRANSACTION_TYPE_REFUND", 0x14),
    TAG_TRANSACTION_TYPE("TRANSACTION_TYPE", "9C"),
    TAG_AMOUNT_AUTHORISED("AMOUNT_AUTHORISED", "9F02"),
    TAG_PIN_ENTRY_TIMEOUT("PIN_ENTRY_TIMEOUT", "DFA20E"),
    TAG_PIN_ENTRY_LIMIT("PIN_ENTRY_LIMIT", "C5"),
    TAG_FIELD_SEPERATOR("FIELD_SEPERATOR", "1C");


    /**
     * values[0] is a String label in each constant. values[1] is a String, Byte or Integer
     * depending on the constant, so only the matching accessor works and the others throw
     * ClassCastException.
     */
    private final Object[] values;

    private TransactionTagInfo(final Object...values) {
        this.values = values;
    }

    public String tagName() { return (String) this.values[0]; }

    public String tagValue() { return (String) this.values[1]; }

    /**
     * Reads the same element as tagName.
     */
    public String templateName() { return (String) this.values[0]; }

    /**
     * Only the four TRANSACTION_TYPE_ codes hold an Integer; REFUND gives 0x14, which is 20.
     */
    public int transactionTypeValue() { return (Integer) this.values[1]; }

    /**
     * Only the TEMPLATE_E constants hold a Byte; 0xE0 cast to byte reads back as -32.
     */
    public byte templateValue() { return (Byte) this.values[1]; }

}
