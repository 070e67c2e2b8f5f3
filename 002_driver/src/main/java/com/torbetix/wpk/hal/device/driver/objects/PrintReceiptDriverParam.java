/*
 * Subclasses PrintReceiptCommonParam and adds only two constructors: one passes the receipt string
 * up, and the other is empty.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.PrintReceiptCommonParam;

public class PrintReceiptDriverParam extends PrintReceiptCommonParam {

    public PrintReceiptDriverParam(String receipt) {
        super(receipt);
    }

    public PrintReceiptDriverParam() {

    }

}
