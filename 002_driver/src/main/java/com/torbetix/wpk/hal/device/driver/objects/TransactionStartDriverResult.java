/*
 * Extends TransactionStartCommonResult with flags for fallback, chip read required, contactless
 * fall-forward and manual application selection override. It also adds exponent and error response
 * strings.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.TransactionStartCommonResult;

public class TransactionStartDriverResult extends TransactionStartCommonResult {
    
    /**
     * All four booleans start false and both strings start null, so an unset result reads as no
     * fallback, no override and no error.
     */
    private boolean isFallback;
    private boolean isChipReadRequired;
    private boolean isCtlsFallforward;
    private String exponent = null;
    private String errorResponse = null;
    private boolean manualAppSelectionOverride;
    
    public boolean isFallback() {
        return isFallback;
    }
    /**
     * The parameter name lacks the is prefix, which lets the setter assign the field without this;
     * naming the parameter the same as the field would turn the line into a self-assignment.
     */
    public void setFallback(boolean fallback) {
        isFallback = fallback;
    }
    public boolean isChipReadRequired() {
        return isChipReadRequired;
    }
    public void setChipReadRequired(boolean chipReadRequired) {
        isChipReadRequired = chipReadRequired;
    }
    public boolean isCtlsFallforward() {
        return isCtlsFallforward;
    }
    public void setCtlsFallforward(boolean ctlsFallforward) {
        isCtlsFallforward = ctlsFallforward;
    }    
    public String getExponent() {
        return exponent;
    }
    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
    public String getErrorResponse() {
        return errorResponse;
    }
    public void setErrorResponse(String errorResponse) {
        this.errorResponse = errorResponse;
    }
    public boolean isManualAppSelectionOverride() {
        return manualAppSelectionOverride;
    }
    public void setManualAppSelectionOverride(boolean manualAppSelectionOverride) {
        this.manualAppSelectionOverride = manualAppSelectionOverride;
    }
}
