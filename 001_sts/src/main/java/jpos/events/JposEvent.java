/*
 * Base class for JavaPOS events that stamps each instance with a sequence number from one shared
 * static counter. The counter is incremented under the class lock, so concurrently built events
 * get distinct numbers, and the first event gets 1.
 */
package jpos.events;

import java.util.EventObject;

public abstract class JposEvent extends EventObject
{
    protected long sequenceNumber;
    
    public JposEvent(final Object source) {
        super(source);
        this.updateSequenceNumber();
    }
    
    public final synchronized void updateSequenceNumber() {
        this.sequenceNumber = incrSequenceNumber();
    }
    
    public static final synchronized long incrSequenceNumber() {
        return ++JposEvent.globalSequenceNumber;
    }
    
    public final long getSequenceNumber() {
        return this.sequenceNumber;
    }
    
    public long getWhen() {
        return this.when;
    }
    
    private static long globalSequenceNumber;
    private long when;
}
