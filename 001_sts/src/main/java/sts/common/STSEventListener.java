package sts.common;

import java.util.EventListener;

/**
 * <p>A class implementing the STSEventListener interface can receive STSMV specific events.
 * The object to be notified must register with an event source.</p> 
 * <p>Events are delivered through the eventOccurred() method; the object can then
 * handle the event in a suitable manner.</p>
 */
public interface STSEventListener extends EventListener
{
    /**
     * Called with each event the listener has registered to receive from a source.
     */
    public void eventOccurred(STSEvent event);
}
