/*
 * Adds two values to the common transaction-start parameters: a flag for offering cash back on the
 * UI and a stored check-card result, each with a plain getter and setter.
 */
package com.torbetix.wpk.logic.paymentlogic.objects;

import com.torbetix.wpk.common.objects.TransactionStartCommonParam;

/***
 * TransactionStartParam will hold the parameter needed for transaction start
 */
public class TransactionStartParam extends TransactionStartCommonParam {
    private boolean isCashBackOnUiEnabled;
    /**
     * Null until setCheckCardResult is called.
     */
    private TransactionStartResult checkCardResult;


    public boolean isCashBackOnUiEnabled() {
        return isCashBackOnUiEnabled;
    }

    public void setCashBackOnUiEnabled(boolean cashBackOnUiEnabled) {
        isCashBackOnUiEnabled = cashBackOnUiEnabled;
    }

    public TransactionStartResult getCheckCardResult() {
        return checkCardResult;
    }

    public void setCheckCardResult(TransactionStartResult checkCardResult) {
        this.checkCardResult = checkCardResult;
    }
}
