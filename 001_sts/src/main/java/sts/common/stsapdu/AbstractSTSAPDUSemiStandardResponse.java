package sts.common.stsapdu;

import java.io.UnsupportedEncodingException;

import sts.common.ImmutableByteArray;
import sts.common.STSRuntimeException;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Base class for an STS APDU response that is either a standard response
 * (e.g. an error code) or a non-standard one whose parsing and creation
 * is left to subclasses.
 */
public abstract class AbstractSTSAPDUSemiStandardResponse extends
    STSAPDUResponse {

    /**
     * If this message could not be parsed as a non-standard message then it is
     * kept here as a standard message.
     */
    private ImmutableByteArray standardMessage = null;

    /**
     * Constructor that doesn't have a response byte array to wrap; for
     * that functionality see the {@link AbstractSTSAPDUSemiStandardResponse#AbstractSTSAPDUSemiStandardResponse(byte[])}
     * constructor or the {@link AbstractSTSAPDUSemiStandardResponse#AbstractSTSAPDUSemiStandardResponse(ImmutableByteArray)}
     * constructor.
     */
    public AbstractSTSAPDUSemiStandardResponse() { super(); }

    /**
     * A simple constructor that calls <code>super(responseByteArray)</code>.
     *
     * @param responseByteArray The responseByteArray to set.
     */
    public AbstractSTSAPDUSemiStandardResponse(byte[] responseByteArray) {
        super(responseByteArray);
    }

    /**
     * A simple constructor that calls <code>super(responseByteArray)</code>.
     *
     * @param responseByteArray The responseByteArray to set.
     */
    public AbstractSTSAPDUSemiStandardResponse(ImmutableByteArray responseByteArray) {
        super(responseByteArray);
    }

    /**
     * Tries the subclass format first; anything it declines is stored whole as a standard
     * response.
     */
    protected final void parseArray(ImmutableByteArray message)
            throws InvalidMessageException {
        // Cleared first so a previous standard message does not survive a successful non-standard
        // parse.
        standardMessage = null;
        if (!parseNonStandardArray(message))
        {
            // Otherwise it must be a standard response
            if (message.length() < 2)
            {
                // Messages shorter than 2 bytes that the subclass declines are invalid.
                throw new InvalidMessageException("Standard responses are always at least 2 bytes long");

            }
            // Subclass fields are reset so they do not hold stale data beside the stored standard
            // message.
            clearParsedContent();
            standardMessage = message;
        }
    }

    /**
     * Parse the message into the appropriate fields for this class.
     * @param data the sequence of bytes
     * @throws InvalidMessageException if the message is unparseable or illegal.
     * @return true if the message was parsed as a non-standard message, false
     * if it is to be treated as a standard message.
     */
    abstract protected boolean parseNonStandardArray(ImmutableByteArray data)
            throws InvalidMessageException;

        /**
     * Create and return a new ImmutableByteArray representing the response's
     * full, raw form.
     *
     * @return a new ImmutableByteArray.
     */
    final protected ImmutableByteArray createImmutableByteArray() {
        // A stored standard message is returned as it is, without subclass fields.
        if (standardMessage == null)
        {
            return createNonStandardImmutableByteArray();
        }
        return standardMessage;
    }

    /**
     * Create  and return a new ImmutableByteArray representing the response's
     * full, raw form. This method is only called if this object does not
     * hold a standard message.
     *
     * @return a new ImmutableByteArray.
     */
    abstract protected ImmutableByteArray createNonStandardImmutableByteArray();

    protected final void clearParsedContent()
    {
        standardMessage = null;
        clearNonStandardParsedContent();
    }

    /**
     * Clear down the non-standard parsed content stored in fields of this instance.
     */
    abstract protected void clearNonStandardParsedContent();

    /**
     * Once a field is set the message is no longer a standard error, so the stored one is dropped
     * to let the fields be serialized.
     */
    protected void mutatorCalled() {
        super.mutatorCalled();
        if (standardMessage != null)
        {
            clearParsedContent();
        }
    }

    /////////////////////////////
    // ERROR CODE CONSTRUCTORS //
    /////////////////////////////

    public void setCardReaderNotRespondingError() {
        // Each setter replaces the whole message with a fixed error code; the content is parsed on
        // next access.
        setResponse(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
    }

    public void setInvalidOverallCommandLengthError() {
        setResponse(STSSerialPortConstants.INVALID_OVERALL_COMMAND_LENGTH);
    }

    public void setInvalidTransmittedData() {
        setResponse(STSSerialPortConstants.INVALID_TRANSMITTED_DATA);
    }

    public void setInvalidTransmittedDataLengthError() {
        setResponse(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
    }

    public void setInvalidInstructionError() {
        setResponse(STSSerialPortConstants.INVALID_INSTRUCTION);
    }

    public void setInstructionNotSupportedByThisReaderError() {
        setResponse(STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
    }

    public void setInvalidParametersError() {
        setResponse(STSSerialPortConstants.INVALID_PARAMETERS);
    }

    public void setTransmittedDataLengthDoesNotMatchLcError() {
        setResponse(STSSerialPortConstants.TRANSMITTED_DATA_LENGTH_DOES_NOT_MATCH_LC);
    }

    public void setLastTransmittedByteIsNot00Error() {
        setResponse(STSSerialPortConstants.LAST_TRANSMITTED_BYTE_IS_NOT_0);
    }

    public void setCommandIsNotValidAtThisPointError() {
        setResponse(STSSerialPortConstants.COMMAND_NOT_VALID_AT_THIS_POINT);
    }

    public void setTimeoutHasExpiredError() {
        setResponse(STSSerialPortConstants.TIMEOUT_HAS_EXPIRED);
    }

    public void setCommandWasTerminatedByCancelCommandError() {
        setResponse(STSSerialPortConstants.COMMAND_WAS_CANCELLED);
    }

    public void setBackgroundMSRError() {
        setResponse(STSSerialPortConstants.SET_BACKGROUND_MSR_ERROR);
    }

    public void setNoBackgroundMagneticCardDataAvailableError() {
        setResponse(STSSerialPortConstants.NO_BACKGROUND_MSR);
    }

    public void setReaderResetFailedToInitialiseSecureLinkToPINPadError() {
        setResponse(STSSerialPortConstants.FAILED_TO_INITIALISE_SECURE_LINK);
    }

    public void setNativeASCIIErrorMessageGivenByReaderError() {
        // Null means the error code alone, with no preceding message text.
        setNativeASCIIErrorMessageGivenByReaderError((ImmutableByteArray) null);        
    }

    public void setNativeASCIIErrorMessageGivenByReaderError(byte[] errorMessage) {
        setNativeASCIIErrorMessageGivenByReaderError(errorMessage == null ? null
            : ImmutableByteArray.getInstance(errorMessage));
    }

    public void setNativeASCIIErrorMessageGivenByReaderError(String errorMessage) {
        try {
            // Text is encoded as UTF-8 although the method name speaks of ASCII.
            setNativeASCIIErrorMessageGivenByReaderError(errorMessage == null ? null
                : errorMessage.getBytes("UTF-8") );
        } catch (UnsupportedEncodingException ex) {
            throw new STSRuntimeException("Unexpectedly cannot encode in UTF-8", ex);
        }
    }

    public void setNativeASCIIErrorMessageGivenByReaderError(
        ImmutableByteArray errorMessage) {
        if (errorMessage == null) {
            setResponse(STSSerialPortConstants.NATIVE_ASCII_ERROR_MESSAGE_GIVEN_IBA);
        } else {
            // The message text comes first and the error code is appended after it, so checks look
            // at the tail.
            setResponse(errorMessage
                .append(STSSerialPortConstants.NATIVE_ASCII_ERROR_MESSAGE_GIVEN_IBA));
        }
    }

    public void setCardReaderGeneralError() {
        setCardReaderGeneralError((ImmutableByteArray) null);
    }

    /**
     * Sets a general card reader error, optionally preceded by an error message.
     *
     * @param errorMessage the message bytes, or null for none
     */
    public void setCardReaderGeneralError(byte[] errorMessage) {
        setCardReaderGeneralError(errorMessage == null ? null
            : ImmutableByteArray.getInstance(errorMessage));
    }

    public void setCardReaderGeneralError(ImmutableByteArray errorMessage) {
        if (errorMessage == null) {
            setResponse(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR_IBA);
        } else {
            setResponse(errorMessage.append(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR_IBA));
        }
    }

    public void setCardReaderCommunicationsError() {
        setResponse(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
    }

    public void setProblemConfiguringSerialPortError() {
        setResponse(STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND);
    }

    public void setCardNotPresentError() {
        setResponse(STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED);
    }

    public void setCardNotPoweredUpError() {
        setResponse(STSSerialPortConstants.CARD_NOT_POWERED_UP);
    }

    public void setCardInterfaceGeneralError() {
        setResponse(STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR);
    }

    //////////////////////
    // GETTERS / CHECKS //
    ///////////////////////

    /**
     * Is the command successful?
     */
    public boolean isSuccessful() {
        // Compares the tail of the full message, which is serialized from fields if needed.
        return getImmutableByteArray().endsWith(STSSerialPortConstants.RESP_OK_IBA);
    }

    /**
     * Checks whether the response ends with
     * {@link STSSerialPortConstants#SERIAL_PORT_NOT_RESPONDING}.
     *
     * @return true if it does, otherwise false.
     */
    public boolean isSerialPortNotRespondingError() {
        return IsMessageEndingWith(ImmutableByteArray.getInstance(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING));
    }

    public boolean isReaderResetFailedToInitialiseSecureLinkToPINPadError() {
        return IsMessageEndingWith(STSSerialPortConstants.FAILED_TO_INITIALISE_SECURE_LINK_IBA);
    }

    /**
     * Check whether the message ends with the specified bytes.
     * 
     * @param errorCode the sequence of bytes to check for
     * @return true if the bytes are found at the end, otherwise false.
     */
    private final boolean IsMessageEndingWith(ImmutableByteArray errorCode) {
        // May serialize the message from its fields if no cached bytes exist.
        return getImmutableByteArray().endsWith(errorCode);
    }
    
}
