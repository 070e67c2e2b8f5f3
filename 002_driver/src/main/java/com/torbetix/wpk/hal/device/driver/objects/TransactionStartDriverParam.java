/*
 * Extends TransactionStartCommonParam with two flags: whether CVV input is required, and whether
 * application selection is automatic.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.TransactionStartCommonParam;

public class TransactionStartDriverParam extends TransactionStartCommonParam {

    /**
     * Starts true, unlike the auto-selection flag, which defaults to false, so CVV input stays on
     * unless a caller clears it.
     */
    private boolean isCvvInputRequired = true;
    private boolean performAutoAppSelection;

    public boolean isCvvInputRequired() {
        return isCvvInputRequired;
    }

    public void setCvvInputRequired(boolean isCvvInputRequired) {
        this.isCvvInputRequired = isCvvInputRequired;
    }

    public boolean isPerformAutoAppSelection() {
        return performAutoAppSelection;
    }

    public void setPerformAutoAppSelection(boolean performAutoAppSelection) {
        this.performAutoAppSelection = performAutoAppSelection;
    }

}
