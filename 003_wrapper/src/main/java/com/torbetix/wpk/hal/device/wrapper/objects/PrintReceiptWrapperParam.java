/*
 * Adds only constructors, each forwarding straight to the matching PrintReceiptCommonParam
 * constructor with the receipt string unchanged.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.PrintReceiptCommonParam;

public class PrintReceiptWrapperParam extends PrintReceiptCommonParam {

    public PrintReceiptWrapperParam(String receipt) {
        super(receipt);
    }

    public PrintReceiptWrapperParam() {
        super();
    }
}
