package sts.common;

import java.util.EventObject;

/**
 * <p>STS Event.  This class represents an event within STSMV.</p>
 * <p>Encapsulates the information necessary to communicate events between different parts of the system.  It also
 * contains a global event sequence number to help different components order events.</p>
 */
public class STSEvent extends EventObject
{
    ///////////////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////////////

    /** globalSequenceNumber is used to keep track the relative sequence of events from any source (in this VM) */
    private static long globalSequenceNumber = 0L;
    
    /** sequenceNumber is used to store the globalSequenceNumber up to this object's initialisation */
    protected long sequenceNumber;
    
    /** Status for the event */
    protected int status;
    
    /** Extra object (used for passing extra info with the event) */
    protected Object object;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Normal constructor
     */
    public STSEvent(Object source, int status)
    {
        // Each event takes the next global number at construction, so numbers rise in creation
        // order across all sources in this VM, starting at 1.
        super(source);
        updateSequenceNumber();
        this.status = status;
        this.object = null;
    }

    /**
     * Constructor with extra object
     */
    public STSEvent(Object source, int status, Object object)
    {
        super(source);
        updateSequenceNumber();
        this.status = status;
        this.object = object;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * updateSequenceNumber will update the sequenceNumber attribute to have the global value + 1 and then increment
     * the global value.
     */
    public final synchronized void updateSequenceNumber()
    {
        // The instance lock only guards this object; uniqueness across threads comes from the
        // static lock taken inside incrSequenceNumber.
        this.sequenceNumber = incrSequenceNumber();
    }
    
    /**
     * <p>incrSequenceNumber will increment the sequenceNumber attribute by 1 and returns the new value.
     * The method is thread-safe to prevent a race condition occurring that may return the wrong value.</p>
     */
    public static synchronized final long incrSequenceNumber()
    {
        // Pre-incremented, so the first value handed out is 1 and 0 never appears as an issued
        // number.
        return STSEvent.globalSequenceNumber = STSEvent.globalSequenceNumber + 1L;
    }

    /**
     * <p>getSequenceNumber returns the value of the sequenceNumber attribute of this object.
     * It is final to prevent sub-classed methods overiding this value.</p>
     */
    public final long getSequenceNumber()
    {
        return this.sequenceNumber;
    }

    /**
     * <p>getStatus returns the value of the status attribute of this object.</p>
     */
    public int getStatus()
    {
        return this.status;
    }
    
    /**
     * <p>getObject returns the value of the object attribute of this object.</p>
     */
    public Object getObject()
    {
        return this.object;
    }
}
