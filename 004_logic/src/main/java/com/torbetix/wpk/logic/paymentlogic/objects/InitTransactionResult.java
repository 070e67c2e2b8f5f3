/*
 * Holds the device details reported by transaction init, together with one response code;
 * ProcessDcc copies the serial number into the DCC request as the terminal serial.
 */
package com.torbetix.wpk.logic.paymentlogic.objects;

import com.torbetix.wpk.common.wpkenum.ResponseCodes;

/**
 * InitTransactionResult object describes the result return from initTransaction.
 */
public class InitTransactionResult {
    String verifonePtid = null;
    String firmwareVersion = null;
    String serialNumber = null;
    /**
     * Stays false unless setSredEnable is called.
     */
    boolean isSredEnable;
    /**
     * One field backs both the error-code and the successful-response accessors, so whichever
     * setter runs last overwrites the other.
     */
    ResponseCodes responseCode = null;

    public String getVerifonePtid() {
        return verifonePtid;
    }

    public void setVerifonePtid(String verifonePtid) {
        this.verifonePtid = verifonePtid;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public boolean isSredEnable() {
        return isSredEnable;
    }

    public void setSredEnable(boolean sredEnable) {
        isSredEnable = sredEnable;
    }

    public ResponseCodes getErrorCode() {
        return responseCode;
    }


    public void setErrorCode(ResponseCodes responseCode) {
        this.responseCode = responseCode;
    }


    /**
     * Returns the same field as getErrorCode, so the value alone does not show which setter stored
     * it.
     */
    public ResponseCodes getSuccessfulResponse() {
        return responseCode;
    }


    public void setSuccessfulResponse(ResponseCodes responseCode) {
        this.responseCode = responseCode;
    }
}
