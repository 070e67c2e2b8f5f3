/*
 * Holds the reader's reply to a wait-for-event request: a first byte naming card inserted, card
 * swiped or key pressed, followed by bytes that end in the OK status. Parsing switches on that
 * byte and, for a swipe or key press, hands everything after it to a nested magnetic stripe or
 * keystroke response that is validated at once. Building writes the event byte back, followed by
 * the nested response's bytes. Whole-reply error codes are recognized by comparing the entire byte
 * array with fixed constants.
 */
package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;
import sts.common.STSRuntimeException;
import sts.drivers.common.STSSerialPortConstants;

public class STSAPDUWaitForEventResponse extends AbstractSTSAPDUSemiStandardResponse {
    
    /**
     * Codes are matched exactly, not as bit flags: a first byte of 0x03 reaches the default case
     * and throws.
     */
    private static final int CARD_INSERTED = 0x01;
    private static final int CARD_SWIPED = 0x02;
    private static final int KEY_PRESSED = 0x04;
    
    /**
     * Each parse sets at most one of these three fields, and encoding checks them in the order
     * keystroke, stripe, inserted.
     */
    private STSAPDUReadMagneticStripeResponse msrResponse = null;
    private STSAPDUReadKeystrokeResponse keystrokeResponse = null;
    private boolean isCardInserted = false;
    
    public STSAPDUWaitForEventResponse() {
        
    }
    
    public STSAPDUWaitForEventResponse(byte[] response) {
        super(response);
    }
    
    @Override
    protected void clearNonStandardParsedContent() {
        isCardInserted = false;
        msrResponse = null;
        keystrokeResponse = null;
    }
    
    /**
     * Treats an exact match with the invalid-parameters constant as meaning that no events are
     * available.
     */
    public boolean isNoneEventsAvailableError() {
        return getImmutableByteArray().equals(STSSerialPortConstants.INVALID_PARAMETERS_IBA);
    }
    
    public boolean isTimeoutExpiredError() {
        return getImmutableByteArray().equals(STSSerialPortConstants.TIMEOUT_HAS_EXPIRED_IBA);
    }
    
    public boolean isEventCancelledError() {
        return getImmutableByteArray().equals(STSSerialPortConstants.COMMAND_WAS_CANCELLED_IBA);
    }
    
    public boolean isCardInserted() {
        accessorCalled();
        return isCardInserted;
    }
    
    public boolean isMagneticCardSwipe() {
        accessorCalled();
        return msrResponse != null;
    }
    
    public boolean isKeyPressed() {
        accessorCalled();
        return keystrokeResponse != null;
    }
    
    public STSAPDUReadKeystrokeResponse getReadKeystrokeResponse() {
        accessorCalled();
        return keystrokeResponse;
    }
    
    public STSAPDUReadMagneticStripeResponse getMagneticStripeResponse() {
        accessorCalled();
        return msrResponse;
    }
    
    @Override
    protected ImmutableByteArray createNonStandardImmutableByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(3);
        
        if(keystrokeResponse != null) {
            out.write(KEY_PRESSED);
            keystrokeResponse.getImmutableByteArray().writeInto(out);
        } else if(msrResponse != null) {
            out.write(CARD_SWIPED);
            msrResponse.getImmutableByteArray().writeInto(out);
        } else if(isCardInserted) {
            out.write(CARD_INSERTED);
            STSSerialPortConstants.RESP_OK_IBA.writeInto(out);
        } else {
            // No setters fill these fields, so a default-constructed instance that was never
            // parsed throws here.
            throw new STSRuntimeException("Wait For Event response does not contain any events");
        }
        
        return ImmutableByteArray.getInstance(out);
    }

    @Override
    protected boolean parseNonStandardArray(ImmutableByteArray data) throws InvalidMessageException {
        // A reply without the trailing OK status is declined by returning false rather than by
        // throwing.
        if(!data.endsWith(STSSerialPortConstants.RESP_OK_IBA))
            return false;
        
        if(data.length() < 3) {
            throw new InvalidMessageException("Wait for event response messages must be at least 3 bytes long");
        }
        
        switch(data.get(0)) {
        case CARD_INSERTED:
            if(data.length() != 3)
                throw new InvalidMessageException("Card inserted event response must be exactly 3 bytes long");
            
            isCardInserted = true;
            break;
        case CARD_SWIPED:
            // region(1) drops only the event byte, so the nested response also receives the
            // trailing OK status.
            msrResponse = new STSAPDUReadMagneticStripeResponse(data.region(1));
            msrResponse.ensureValid();
            
            break;
        case KEY_PRESSED:
            keystrokeResponse = new STSAPDUReadKeystrokeResponse(data.region(1));
            keystrokeResponse.ensureValid();
            
            break;
        default:
            throw new InvalidMessageException("Unknown event type " + data.get(0));
        }
        
        return true;
    }
}
