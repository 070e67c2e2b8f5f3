/*
 * Extends the common transaction-start result with fallback, chip-read and manual app-selection
 * flags plus error-response and exponent strings, each exposed through a plain getter and setter.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.TransactionStartCommonResult;

/**
 * Wrapper specific extensions of TransactionStartCommonResult
 */
public class TransactionStartWrapperResult extends TransactionStartCommonResult{

    /**
     * These fields take Java defaults: the three flags start false and errorResponse starts null.
     */
    private boolean isFallback;
    private boolean isChipReadRequired;
    private String errorResponse;
    private boolean manualAppSelectionOverride;

    /**
     * Returns whatever was last set, or null if the setter was never called.
     */
    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }

    /**
     * Declared after its accessors, which Java allows; its explicit null initialiser matches the
     * default anyway.
     */
    private String exponent = null;

    public boolean isFallback() {
        return isFallback;
    }

    public void setFallback(boolean fallback) {
        isFallback = fallback;
    }

    public boolean isChipReadRequired() {
        return isChipReadRequired;
    }

    public void setChipReadRequired(boolean chipReadRequired) {
        isChipReadRequired = chipReadRequired;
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
