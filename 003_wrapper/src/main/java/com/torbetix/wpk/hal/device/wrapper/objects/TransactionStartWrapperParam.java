/*
 * Extends the common transaction-start parameter with two flags, each read and written through a
 * plain getter and setter.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.TransactionStartCommonParam;

public class TransactionStartWrapperParam extends TransactionStartCommonParam {

    /**
     * Defaults to true, so CVV input stays required unless a caller sets it false.
     */
    private boolean isCvvInputRequired = true;
    /**
     * Left uninitialised, so Java's default makes it false.
     */
    private boolean performAutoAppSelection;


    public boolean isCvvInputRequired() {
        return isCvvInputRequired;
    }

    public void setCvvInputRequired(boolean cvvInputRequired) {
        isCvvInputRequired = cvvInputRequired;
    }

    public boolean isPerformAutoAppSelection() {
        return performAutoAppSelection;
    }

    public void setPerformAutoAppSelection(boolean performAutoAppSelection) {
        this.performAutoAppSelection = performAutoAppSelection;
    }
}
