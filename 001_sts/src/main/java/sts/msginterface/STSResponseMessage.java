package sts.msginterface;

/**
 * Implentation of Response messages.
 *
 * <P>STS Response Message layout
 * <PRE>
 * R                 Response flag
 * LLLL              4 Byte ASCII length of the rest of the message
 * NNNN              4 Byte ASCII Source ID
 * CC                2 Byte ASCII Command ID
 * SS                2 Byte ASCII Transaction reference length followed by the reference
 * RR                2 Byte ASCII Transaction result
 * TT                2 Byte ASCII SmartNS status
 * PPPP              4 Byte ASCII Parameter length followed by the parameter
 * Optional error section:
 * EE                2 Byte ASCII Error code
 * XXXX              4 Byte ASCII Error code extended
 * Y                 1 Byte ASCII Error type
 * V                 1 Byte ASCII Error severity
 * TTTTTTTTTTTTTT    14 Byte ASCII Time stamp
 * MMM               3 Byte ASCII Error message length followed by the error message
 * </PRE>
 */
public class STSResponseMessage implements STSMsgConstants {

    private static final String version = "STS Response Message 1.0 25/11/2004";

    private String responseInfo = null;  // Mandatory
    private static final byte SRCID=0x01;
    private static final byte CMDID=0x02;
    private static final byte TREFN=0x04;
    private static final byte TREST=0x08;
    private static final byte SNSST=0x10;
    private static final byte ERROR=0x20; // Starts of error message group
    /**
     * For the mandatory fields, a set bit means the field is not yet set, and each setter clears
     * its bit. ERROR works in reverse: it is cleared once any error field is set, and a cleared
     * ERROR means the error section is written.
     */
    private int flags = (SRCID|CMDID|TREFN|TREST|SNSST|ERROR);
    private String transactionResult = null; // Mandatory
    private String status = null;  // Mandatory

    private String parameterLength = null;
    private String parameter = null;

    private String errorCode = null;
    private String errorCodeExtn = null;
    private String errorType = null;
    private String errorSeverity = null;
    private String errorTimeStamp = null;
    private String errorMessageLength = null;
    private String errorMessage = null;

    public STSResponseMessage() {
    }

    /**
     * Creates an instance of this class re-using the data from the command message.
     *
     * @param initialData the reference from the command message
     *
     * @exception STSMessageException if null or too short
     */
    public STSResponseMessage(String initialData) throws STSMessageException {
        setResponseInfo(initialData);
    }

    /**
     * Creates the message.
     *
     * @return the message on success.
     *
     * @exception STSMessageException if there is a problem
     */
    public String getMessage() throws STSMessageException {
	
        /* Check not already set, if not then report */
        if ((flags & ~ERROR) != 0) {
            // ERROR is excluded from this check because the error section is optional; only the
            // first missing mandatory field is reported.
            if ((flags & SRCID) == SRCID) {
                throw new STSMessageException("Response Message cannot be built: Source ID has not been set");
            }
            if ((flags & CMDID) == CMDID) {
                throw new STSMessageException("Response Message cannot be built: Command ID has not been set");
            }
            if ((flags & TREFN) == TREFN) {
                throw new STSMessageException("Response Message cannot be built: Transaction reference has not been set");
            }
            if ((flags & TREST) == TREST) {
                throw new STSMessageException("Response Message cannot be built: Transaction result has not been set");
            }
            if ((flags & SNSST) == SNSST) {
                throw new STSMessageException("Response Message cannot be built: SmartNS status has not been set");
            }
        } 

        // "0000" reserves the length field, which setCombinedLengthField fills in once the whole
        // body is built.
        StringBuffer sb = new StringBuffer('R' +
        	STSMsgUtils.toASCII(0,4) + responseInfo);

        sb.append(transactionResult);
        sb.append(status);

        // With no parameter, a zero length "0000" is written and no data follows.
        if (parameter == null) {
            sb.append(STSMsgUtils.toASCII(0,4));
        } else {
            sb.append(parameterLength);
            sb.append(parameter);
        }
        
        // The error section
        if ((flags&ERROR) == 0) { 
	        // Once any error field is set the whole section is written, with unset fields zero
	        // filled. Setting only error code 5 gives "05", "0000", "0", "0", 14 zeros and "000".
	        sb.append(errorCode == null ? STSMsgUtils.toASCII(0,2):errorCode);
	        sb.append(errorCodeExtn == null ? STSMsgUtils.toASCII(0,4):errorCodeExtn);
	        sb.append(errorType == null ? STSMsgUtils.toASCII(0,1):errorType);
	        sb.append(errorSeverity == null ? STSMsgUtils.toASCII(0,1):errorSeverity);
	        sb.append(errorTimeStamp == null ? STSMsgUtils.toASCII(0,14):errorTimeStamp);
	        sb.append(errorMessage == null ? STSMsgUtils.toASCII(0,3):(errorMessageLength+errorMessage)); 
        }
        
        // This must come after all appends because the length counts the finished body.
        STSMsgUtils.setCombinedLengthField(sb);
        
        return sb.toString();
    }

    /**
     * Returns the version and date of this class
     *
     *  @return version of this class
     */
    public String getVersion(){
        return version;
    }
    /**
     * Set response data/info.
     *
     * This enables us to re-use the source ID, command ID and transaction reference
     * of a command message. If any of them is already set in the instance then error is thrown.
     *
     * @param  info  the data re-used from the command message
     */
    public void setResponseInfo(String info) throws STSMessageException {

        // Only rejects when all three bits are already clear. Otherwise info replaces the whole
        // responseInfo, including any parts set earlier.
        if ((flags & (SRCID|CMDID|TREFN)) == 0) {
            throw new STSMessageException("Response info has already been set");
        }

        // The minimum of 9 is 4 source characters, 2 command characters, 2 reference length
        // characters and at least 1 reference character.
        if ((info == null)||(info.length() < 9)) {
            throw new STSMessageException("Response Message re-used data from Command Message shorter than expected minimum: "
                                          + (info == null ?
                                             "<null>" :
                                             Integer.toString(info.length())) + "<" + 9);
        }
        // Beyond its length, the content is taken as is and not checked against the layout.
        responseInfo = info;
        flags &= ~SRCID;
        flags &= ~CMDID;
        flags &= ~TREFN;
    }

    /**
     *  Set the response source ID
     *
     *  The Source of this Response is always in the form ASCII encoded "NNNN"
     *
     *  @param  value   The value to set which is 4 bytes of ASCII Encoded Device ID
     */
    public void setSourceId(String value) throws STSMessageException {

        if ((flags & SRCID) == 0) {
            throw new STSMessageException("Source ID has already been set");
        }
        if ((value == null) || (value.length() != 4)) {
            throw new STSMessageException("Response Message Source ID missing or incorrect length");
        } else {
            // The source ID occupies characters 0 to 3 of responseInfo.
            if (responseInfo == null) {
                responseInfo = new String(value);
            } else {
                StringBuffer sb = new StringBuffer(responseInfo);
                STSMsgUtils.replace(sb, 0, 4, value);
                responseInfo = sb.toString();
            }
            flags &= ~SRCID;
        }
    }

    /**
     *  Set the response Command ID
     *
     *  The Command ID of this Response is always 2 bytes long
     *
     *  @param  value   The value to set which is 2 bytes of Command ID
     */
    public void setCommandId(String value) throws STSMessageException {

        if ((flags & CMDID) == 0) {
            throw new STSMessageException("Command ID has already been set");
        }
        if ((value == null) || (value.length() != 2)) {
            throw new STSMessageException("Response Message Command ID missing or incorrect length");
        } else {
            if (responseInfo == null) {
                // With no earlier info, "0000" holds the source position so that the command sits
                // at characters 4 to 5.
                responseInfo = new String(STSMsgUtils.toASCII(0,4) + value);
            } else {
                StringBuffer sb = new StringBuffer(responseInfo);
                STSMsgUtils.replace(sb, 4, 6, value);
                responseInfo = sb.toString();
            }
            flags &= ~CMDID;
        }
    }

    /**
     * Set the response Transaction Reference
     *
     * This is a standard long transaction reference of the form:
     * <P>
     * <S> <Transaction reference>
     * <P>
     * Where:
     *
     *     <S> is the length of the transaction reference as two ASCII digits.
     *<P>
     * @param  value  the value to be set. This may not be null or empty.
     */
    public void setTransactionReference(String value) throws STSMessageException {
        String treflen;
        if ((flags & TREFN) == 0) {
            throw new STSMessageException("Transaction reference has already been set");
        }
        if ((value == null) || (value.length() == 0)) {
            throw new STSMessageException("Response Message Transaction reference missing");
        }

	    try {
        	// Two digits limit the reference to 99 characters.
        	treflen=STSMsgUtils.toASCII(value.length(),2);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Transaction reference incorrect: " + me.toString());
        }
        if (responseInfo == null) {
        	// Six zeros hold the source and command positions; the reference length goes at
        	// characters 6 to 7, then the reference. "ABC" gives "00000003ABC".
        	responseInfo = new String(STSMsgUtils.toASCII(0,6) + treflen + value);	
        } else {
        	/* Replace existing transaction reference */
        	StringBuffer sb = new StringBuffer(responseInfo);
        	STSMsgUtils.replace(sb,6,6+value.length()+2,treflen + value);
        	responseInfo = sb.toString();
        }
        flags &= ~TREFN;      
    }

    /**
     * Sets the Transaction Result of the response.
     *
     * @param value the value to be set.
     */
    public void setTransactionResult(int value) throws STSMessageException {
        String tres;
        if ((flags & TREST) == 0) {
            throw new STSMessageException("Transaction result has already been set");
        }
        
	    try {
	        // Two digits limit the result to 0 to 99.
	        tres=STSMsgUtils.toASCII(value,2);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Transaction result incorrect: " + me.toString());
        }
        transactionResult=tres;
        flags &= ~TREST;
    }

    /**
     * Sets the SmartNS Status of the response.
     *
     * @param value the value to be set.
     */
    public void setStatus(int value) throws STSMessageException {
        String tres;
        if ((flags & SNSST) == 0) {
            throw new STSMessageException("Status has already been set");
        }
	    try {
	    	// Two digits limit the status to 0 to 99.
	    	tres = STSMsgUtils.toASCII(value,2);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Status incorrect: " + me.toString());
        }
        status=tres;
        flags &= ~SNSST;
    }

    /**
     * Sets the parameter of response data.
     *
     * A null value is set as an empty parameter.
     *
     * @param value the value to be set.
     */
    public void setParameter( String value ) throws STSMessageException {
        String tres;
        // Null becomes an empty parameter, which writes "0000" just as an unset parameter does.
        if (value == null) {
            value = "";
        } else if (value.length() > 8192) {
            throw new STSMessageException("Response Message Parameter length exceeded: " + value.length() + ">" + 8192);
        }

	    try {
        	tres=STSMsgUtils.toASCII(value.length(),4);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Parameter length incorrect: " + me.toString());
        }
        parameterLength=tres;
        parameter = value;
    }

    /**
     * Sets the parameter of response data.
     *
     * @param value Integer to be converted to string and set.
     */
    public void setParameter(int value) throws STSMessageException {
        setParameter(Integer.toString(value));
    }

    /**
     * Sets the parameter of response data.
     *
     * @param value long to be converted to string and set.
     */
    public void setParameter(long value) throws STSMessageException {
        setParameter(Long.toString(value));
    }

    /**
     * Sets the data of response.
     *
     * @param value boolean to set to Y or N
     */
    public void setParameter(boolean value) throws STSMessageException {
        /* Parameter is a single character */
        parameterLength=STSMsgUtils.toASCII(1,4);
        // Always length "0001" followed by "Y" or "N".
        parameter = value ? (new Character('Y')).toString() : (new Character('N')).toString();
    }


    /**
     * Sets the Error Code of response.
     *
     * @param value the value to be set in the message.
     */
    public void setErrorCode(int value) throws STSMessageException {
        String errorCodeStr;
        
        try {
	       	// Two digits allow codes 0 to 99.
	       	errorCodeStr=STSMsgUtils.toASCII(value,2);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Error code incorrect: " + me.toString());
        }
        errorCode=errorCodeStr;
        flags&=~ERROR;
    }

    /**
     * Sets the Error Code Extended of response.
     *
     * @param value the value to be set in the message.
     */
    public void setErrorCodeExtended(int value) throws STSMessageException {
        String errorCodeExtnStr;
        
        try {
	        // Four digits allow 0 to 9999.
	        errorCodeExtnStr=STSMsgUtils.toASCII(value,4);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Error code extended incorrect: " + me.toString());
        }
        errorCodeExtn=errorCodeExtnStr;
        flags&=~ERROR;
    }

    /**
     * Sets the Error Type of response.
     *
     * @param value the value to be set in the message
     */
    public void setErrorType(int value) throws STSMessageException {
        String errorTypeStr;
        
        try {
	    	// One digit allows 0 to 9.
	    	errorTypeStr=STSMsgUtils.toASCII(value,1);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Error type incorrect: " + me.toString());
        }
        errorType=errorTypeStr;
       
        flags&=~ERROR;
    }

    /**
     * Sets the Error Severity of response.
     *
     * @param value the value to be set in the message
     */
    public void setErrorSeverity(int value) throws STSMessageException {
        String errorSeverityStr;
        
        try {
	        // One digit allows 0 to 9.
	        errorSeverityStr=STSMsgUtils.toASCII(value,1);
        } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Error severity incorrect: " + me.toString());
        }
        errorSeverity=errorSeverityStr;
       
        flags &=~ERROR;
    }

    /**
     * Sets the Error Time Stamp.
     *
     * @param value the value to be set.
     */
    public void setErrorTimeStamp(String value) throws STSMessageException {
        // Exactly 14 characters are required, matching the fixed timestamp field; the content is
        // not checked.
        if ((value == null) || (value.length() != 14)) {
            throw new STSMessageException("Response Message Timestamp missing or incorrect length");
        }

       errorTimeStamp=value;
       
       flags &=~ERROR;
    }

    /**
     * Sets the Error Message of response.
     *
     * @param value the value to be set.
     */
    public void setErrorMessage(String value) throws STSMessageException {
        String errorMessageLengthStr;
        
	    if ((value== null) || (value.length() == 0)) {
            throw new STSMessageException("Response Message Error message missing");
        }

        try {
        	// Three digits limit the message to 999 characters.
        	errorMessageLengthStr=STSMsgUtils.toASCII(value.length(),3);
       } catch (STSMessageException me) {
            throw new STSMessageException("Response Message Error message length incorrect: " + me.toString());
        }
        errorMessageLength=errorMessageLengthStr;
        errorMessage=value;
        flags &=~ERROR;
    }

    /**
     * Return a string representation of this class.
     *
     * @return  this as a string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getVersion());
        sb.append("\nHeader=R-XXXX");
        sb.append(" Source ID-Command ID-Transaction refence(LV)=" + (responseInfo == null ? "<not set>" : responseInfo));
        sb.append(" Transaction result=" + (transactionResult == null ? "<not set>" : transactionResult));
        sb.append(" SmartNS status=" + (status == null ? "<not set>" : status));
        if (parameter != null) {
            sb.append("\nParameter=" + parameter);
        }
        // The error fields are listed only when the error section would be written by getMessage.
        if ((flags&ERROR)==0) {
	        sb.append("\nError Code=" + (errorCode == null ? "<not set>" : errorCode));
	        sb.append(" Error Code Extended="+ (errorCodeExtn == null ? "<not set>" : errorCodeExtn));
	        sb.append(" Error Type="+ (errorType == null ? "<not set>" : errorType));
	        sb.append(" Error Severity="+ (errorSeverity == null ? "<not set>" : errorSeverity));
	        sb.append(" Error Timestamp="+ (errorTimeStamp == null ? "<not set>" : errorTimeStamp));
	        sb.append("\nError Message=" + (errorMessage == null ? "<not set>" : errorMessage));
        }
        return sb.toString();
    }

}
