package sts.drivers.common;

/**
 * Creates a serial port maintainer that does nothing.
 */
public class NoSerialPortMaintainerFactory implements SerialPortMaintainerFactory {
    /**
     * Ignores both arguments and always returns a new do-nothing maintainer.
     */
    public SerialPortMaintainer getMaintainer (Object parent, long timeoutWindow) {
        return new SerialPortMaintainerNullImpl();
    }
}
