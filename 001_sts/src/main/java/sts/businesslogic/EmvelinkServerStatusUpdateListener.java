/*
 * Forwards jpos status updates from an EmvelinkServer to a native method, tagging each with an int
 * host value. setHost must run first to store that value and register this listener.
 * fireStatusUpdateEvent sends a locally built event down the same path.
 */
package sts.businesslogic;

import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

public class EmvelinkServerStatusUpdateListener implements StatusUpdateListener
{
    /**
     * Stays 0 until setHost runs, so earlier events reach native code with host 0.
     */
    private int m_Host = 0;

    private native void RaiseStatusUpdate(int host, int inEventID);


    public void setHost(int inHost, EmvelinkServer inEmvelinkServerInterface)
    {
        m_Host = inHost;

        inEmvelinkServerInterface.addStatusUpdateListener(this);
    }

    public void statusUpdateOccurred(StatusUpdateEvent e)
    {
        RaiseStatusUpdate(m_Host, e.getStatus());
    }

    public void fireStatusUpdateEvent(int inEventID)
    {
        StatusUpdateEvent e = new StatusUpdateEvent(this, inEventID);

        statusUpdateOccurred(e);
    }
}
