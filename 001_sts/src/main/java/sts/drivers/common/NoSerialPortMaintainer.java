package sts.drivers.common;

/**
 * A serial port maintainer that does nothing.
 */
public class NoSerialPortMaintainer implements SerialPortMaintainer {
    /**
     * All methods are empty, so call order and repeated calls don't matter.
     */
    public void start() {
        //do nothing
    }

    public void close() {
        //do nothing
    }

    public void portOK() {
        //do nothing
    }
}
