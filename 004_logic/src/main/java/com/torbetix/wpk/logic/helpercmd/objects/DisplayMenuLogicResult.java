/*
 * Result of a menu display: a response code, its description, a success flag and a value string,
 * each with plain accessors.
 */
package com.torbetix.wpk.logic.helpercmd.objects;

public class DisplayMenuLogicResult {

    /**
     * The strings start empty rather than null and the flag starts false, so a result nobody
     * filled in reads as unsuccessful, with an empty code and value.
     */
    String responseCode = "";
    boolean isSuccessful = false;
    String value = "";
    String responseCodeDescription = "";

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public void setSuccessful(boolean isSuccessful) {
        this.isSuccessful = isSuccessful;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getResponseCodeDescription() {
        return responseCodeDescription;
    }

    public void setResponseCodeDescription(String responseCodeDescription) {
        this.responseCodeDescription = responseCodeDescription;
    }

}
