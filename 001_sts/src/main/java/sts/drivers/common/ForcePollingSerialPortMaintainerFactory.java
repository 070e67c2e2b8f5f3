package sts.drivers.common;

import sts.drivers.cardholder.STSSerialSmartCardReader;

/**
 * Handles the creation of the polling serial port maintainer if the calling class is the correct type.
 */
public class ForcePollingSerialPortMaintainerFactory implements SerialPortMaintainerFactory {
    /**
     * Only an STSSerialSmartCardReader parent gets a polling maintainer; any other parent,
     * including null, falls back to the do-nothing maintainer instead of failing.
     */
    public SerialPortMaintainer getMaintainer (Object parent, long timeoutWindow) {
        if (parent instanceof STSSerialSmartCardReader) {
            return new SerialPortMaintainerForcePollingImpl((STSSerialSmartCardReader) parent, timeoutWindow);
        }
        else {
            return new NoSerialPortMaintainerFactory().getMaintainer(parent, timeoutWindow);
        }
    }
}
