package sts.common.stsapdu;

import sts.common.ImmutableByteArray;
import sts.drivers.common.STSSerialPortConstants;

/**
 * A STSAPDUStandardResponse with an additional PIN VERIFICATION ABORTED error.
 */
public abstract class STSAPDUAbstractKeypadPINResponse extends STSAPDUStandardResponse {

    /**
     * Default, empty constructor.
     */
    public STSAPDUAbstractKeypadPINResponse() { super(); }

    /**
     * A simple constructor that calls <code>super(response)</code>.
     *
     * @param response The response ImmutableByteArray to set
     */
    public STSAPDUAbstractKeypadPINResponse(ImmutableByteArray response) { super(response); }

    /**
     * A simple constructor that calls <code>super(response)</code>.
     *
     * @param response The response byte[] to set
     */
    public STSAPDUAbstractKeypadPINResponse(byte[] response) { super(response); }

    /**
     * PIN VERIFICATION ABORTED, i.e. cancelled by the user.
     */
    private static final ImmutableByteArray PIN_VERIFICATIN_ABORTED =
            STSSerialPortConstants.CANCELLED_BY_USER_IBA;

    /**
     * Replaces the whole message with the cancelled-by-user code, discarding any earlier content.
     */
    public void setPINVerificationAbortedError() {
        setResponse(PIN_VERIFICATIN_ABORTED);
    }
}
