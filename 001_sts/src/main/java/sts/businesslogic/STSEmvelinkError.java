/*
 * Error record holding a code, type, severity, message and creation timestamp, readable only
 * through getters. Constructors that take no message look it up in errorMessages by code, and
 * every public constructor sets the timestamp when the error is built.
 */
package sts.businesslogic;

import java.text.SimpleDateFormat;
import java.util.Date;

public class STSEmvelinkError
    implements EmvelinkError, EmvelinkErrorConstants {

    private static final String version = "Emvelink Error 1.10 16/05/2001";

    private int    errorType     =  0;
    private int    errorCode     =  0;
    private int    severityLevel =  1;
    /**
     * Index 0 is the fallback message, kept whenever the code has no table entry.
     */
    private String errorMessage  =  errorMessages[0];
    private String dateTimeStamp;

    /**
     * Private, so no error can be built without at least a code.
     */
    private STSEmvelinkError() {
    }

    public STSEmvelinkError(int errorCode) {
        this.errorCode  =  errorCode;
        setErrorMessage(errorCode);
        setDateTimeStamp();
    }

    public STSEmvelinkError(int errorType, int errorCode) {
        this.errorType  =  errorType;
        this.errorCode  =  errorCode;
        setErrorMessage(errorCode);
        setDateTimeStamp();
    }

    public STSEmvelinkError(int errorType, int errorCode, int severityLevel) {
        this.errorType       =  errorType;
        this.errorCode       =  errorCode;
        this.severityLevel   =  severityLevel;
        setErrorMessage(errorCode);
        setDateTimeStamp();
    }

    /**
     * Uses the given message as it is, even when the code has an entry in the table.
     */
    public STSEmvelinkError(int errorType, int errorCode, int severityLevel, String errorMessage) {
        this.errorType       =  errorType;
        this.errorCode       =  errorCode;
        this.severityLevel   =  severityLevel;
        this.errorMessage    =  errorMessage;
        setDateTimeStamp();
    }

    public int getType() {
        return errorType;
    }

    public int getCode() {
        return errorCode;
    }

    public int getSeverity() {
        return severityLevel;
    }

    public String getMessage() {
        return errorMessage;
    }

    public String getTimeStamp() {
        return dateTimeStamp;
    }

    private void setErrorMessage(int errorCode) {
        // Only codes from 1 through errorMessages.length - 1 replace the message; 0, negative or
        // too-large codes keep the index-0 default.
        if ((errorCode > 0) && (errorCode < errorMessages.length)) {
            this.errorMessage = errorMessages[errorCode];
        }
    }

    private void setDateTimeStamp() {
        // Fourteen digits from year down to seconds, in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        dateTimeStamp = sdf.format(new Date());
    }
}
