package sts.drivers.common;

import sts.common.ThreadMonitor;
import sts.logging.application.STSAppLog;
import sts.logging.application.STSBufferingAppender;

/**
 * Partial implementation of the serial port maintainer.
 *
 * It logs thread failure events, but does not include any code on what happens when we
 * have a timeout; subclasses override threadFailureEventOccurred() for that.
 */
public class LoggingSerialPortMaintainer implements SerialPortMaintainer {
    private final STSAppLog log = STSAppLog.getLogger(SerialPortMaintainer.class);
    private final ThreadMonitor monitor;

    /**
     * The listener is registered here, before start(), so no failure event can be missed.
     */
    public LoggingSerialPortMaintainer(long timeoutMillis) {
        this.monitor = new ThreadMonitor(timeoutMillis);
        this.monitor.addThreadFailureListener(new FailureListener());
    }

    public void start() {
        this.monitor.start();
    }

    public void portOK() {
        this.log.trace("portOK", "Port is ok");
        // Each call restarts the monitor's timeout window; if no call arrives within
        // timeoutMillis, the failure listener fires.
        this.monitor.resetTimer();
    }

    public void close() {
        this.monitor.close();
    }

    public void writeLogFile() {
        STSBufferingAppender.writeIfBufferingAppender(this.log);
    }

    private class FailureListener implements ThreadMonitor.ThreadFailureListener {
        public void threadFailureEventOccurred() {
            LoggingSerialPortMaintainer.this.log.warn("threadFailureEventOccurred", "Thread failure event!");
            writeLogFile();
            // The subclass hook runs between two log flushes, so the failure warning is written
            // out even if the hook hangs or throws.
            LoggingSerialPortMaintainer.this.threadFailureEventOccurred();
            log.warn("threadFailureEventOccurred", "Finished");
            writeLogFile();
        }
    }

    /**
     * Default hook does nothing; subclasses supply the timeout recovery.
     */
    protected void threadFailureEventOccurred() {
        //do nothing.
    }
}
