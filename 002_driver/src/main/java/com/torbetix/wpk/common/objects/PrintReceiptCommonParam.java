package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Receipt text to print on the device.
 */
@Getter
@Setter
public class PrintReceiptCommonParam {

    /**
     * Receipt text as one string; no line width is applied here.
     */
    private String receipt;

    public PrintReceiptCommonParam() {
    }

    public PrintReceiptCommonParam(String receipt) {
        this.receipt = receipt;
    }
}
