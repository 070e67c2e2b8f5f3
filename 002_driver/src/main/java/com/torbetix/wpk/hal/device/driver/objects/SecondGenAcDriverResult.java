/*
 * Extends ContinueTransactionCommonResult with three fields: a response template string, a
 * TransactionResult and an error response string. Each stays null until its setter runs.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.ContinueTransactionCommonResult;
import com.torbetix.wpk.common.wpkenum.TransactionResult;

public class SecondGenAcDriverResult extends ContinueTransactionCommonResult {
    private String responseTemplate = null;
    /**
     * Null means no result has been set, so a caller must check for null before switching on this
     * value, because a switch on a null enum throws.
     */
    private TransactionResult txnResult = null;
    private String errorResponse = null;

    public String getResponseTemplate() {
        return responseTemplate;
    }

    public void setResponseTemplate(String responseTemplate) {
        this.responseTemplate = responseTemplate;
    }

    public TransactionResult getTxnResult() {
        return txnResult;
    }

    public void setTxnResult(TransactionResult txnResult) {
        this.txnResult = txnResult;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public void setErrorResponse(String errorResponse) {
        this.errorResponse = errorResponse;
    }

}
