/*
 * Builds an outgoing event string made of 'E', a length field, then source id, event id, event
 * status, transaction result and status, in that order. Each field is given once through its
 * setter, which validates or formats it and then clears its bit in flags. Because a set bit means
 * the field is still missing, getMessage refuses to build until all five bits are clear, and a
 * setter refuses a second call once its bit is gone.
 */
package sts.msginterface;

public class STSEventMessage implements STSMsgConstants
{

    /**
     * Returned by getVersion and printed as the first line of toString.
     */
    private final static String version = "STS Event Message 1.0 23/11/2004";

    // Structure of Message - <letter for message Type - 1><Length - 4><Message body>
    private final static byte SRCID = 0x01; // flag for sourceId
    /**
     * Each flag is a distinct bit, so all five can be held together in flags and cleared one at a
     * time.
     */
    private final static byte EVTID = 0x02; // flag for eventId
    private final static byte EVTST = 0x04; // flag for eventStatus
    private final static byte TREST = 0x08; // flag for transactionResult
    private final static byte SNSST = 0x10; // flag for status

    // Attributes fields
    private int flags = SRCID | EVTID | EVTST | TREST | SNSST;
    /**
     * Fields stay null until their setter succeeds, which toString shows as "<not set>".
     */
    private String sourceId = null;
    private String eventId = null;
    private String eventStatus = null;
    private String transactionResult = null;
    private String status = null;

    // Public --------------------

    public String getMessage() throws STSMessageException
    {
        // The fields are checked in a fixed order, so only the first missing one is reported.
        if ((flags & SRCID) == SRCID)
        {
            throw new STSMessageException("Event Message cannot be built: Source ID has not been set");
        }
        if ((flags & EVTID) == EVTID)
        {
            throw new STSMessageException("Event Message cannot be built: Event ID has not been set");
        }
        if ((flags & EVTST) == EVTST)
        {
            throw new STSMessageException("Event Message cannot be built: Event status has not been set");
        }
        if ((flags & TREST) == TREST)
        {
            throw new STSMessageException("Event Message cannot be built: Transaction result has not been set");
        }
        if ((flags & SNSST) == SNSST)
        {
            throw new STSMessageException("Event Message cannot be built: SmartNS status has not been set");
        }

        // 'E' plus a String is string concatenation, not character arithmetic. The length field is
        // produced by toASCII(0, 4) before any body field is appended.
        StringBuffer sb = new StringBuffer('E' + STSMsgUtils.toASCII(0, 4));

        sb.append(sourceId);
        sb.append(eventId);
        sb.append(eventStatus);
        sb.append(transactionResult);
        sb.append(status);

        // The whole buffer, header and body, is handed to STSMsgUtils.setCombinedLengthField
        // before the string is returned.
        STSMsgUtils.setCombinedLengthField(sb);

        return sb.toString();
    }

    public String getVersion()
    {
        return version;
    }

    /**
     * The source id must be exactly 4 characters. The flag is cleared only after validation
     * passes, so a rejected value leaves the setter usable for another attempt.
     */
    public void setSourceId(String sourceId) throws STSMessageException
    {
        if ((flags & SRCID) == 0)
        {
            throw new STSMessageException("Source ID has already been set");
        }
        if (sourceId == null || sourceId.length() != 4)
        {
            throw new STSMessageException("Event Message Source ID missing or incorrect length");
        }
        this.sourceId = sourceId;
        flags &= ~SRCID;
    }

    /**
     * The event id must be exactly one character, and it can be set only once.
     */
    public void setEventId(String eventId) throws STSMessageException
    {
        if ((flags & EVTID) == 0)
        {
            throw new STSMessageException("Event ID has already been set");
        }
        if (eventId == null || eventId.length() != 1)
        {
            throw new STSMessageException("Event Message Event ID missing or incorrect length");
        }
        this.eventId = eventId;
        flags &= ~EVTID;
    }

    /**
     * The int is converted with STSMsgUtils.toASCII using width argument 4; a conversion failure
     * is rethrown with an event-status prefix, and the flag stays set.
     */
    public void setEventStatus(int eventStatus) throws STSMessageException
    {
        if ((flags & EVTST) == 0)
        {
            throw new STSMessageException("Event status has already been set");
        }

        String s;
        try
        {
            s = STSMsgUtils.toASCII(eventStatus, 4);
        }
        catch (STSMessageException me)
        {
            throw new STSMessageException("Event Message status incorrect: " + me.toString());
        }

        this.eventStatus = s;
        flags &= ~EVTST;
    }

    /**
     * Converted the same way with width argument 2; on failure the flag stays set.
     */
    public void setTransactionResult(int transactionResult) throws STSMessageException
    {
        if ((flags & TREST) == 0)
        {
            throw new STSMessageException("Transaction result has already been set");
        }

        String s;
        try
        {
            s = STSMsgUtils.toASCII(transactionResult, 2);
        }
        catch (STSMessageException me)
        {
            throw new STSMessageException("Event Message Transaction result incorrect: " + me.toString());
        }

        this.transactionResult = s;
        flags &= ~TREST;
    }

    /**
     * Converted with width argument 2; on failure the flag stays set.
     */
    public void setStatus(int status) throws STSMessageException
    {
        if ((flags & SNSST) == 0)
        {
            throw new STSMessageException("Status has already been set");
        }

        String s;
        try
        {
            s = STSMsgUtils.toASCII(status, 2);
        }
        catch (STSMessageException me)
        {
            throw new STSMessageException("Response Message Status incorrect: " + me.toString());
        }

        this.status = s;
        flags &= ~SNSST;
    }

    /**
     * Works in any state, since unset fields print as "<not set>". The header shows E-XXXX because
     * the length is only computed in getMessage.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(getVersion());

        sb.append("\nHeader=E-XXXX");
        sb.append(" Source ID=" + (sourceId == null ? "<not set>" : sourceId));
        sb.append(" Event ID=" + (eventId == null ? "<not set>" : eventId));
        sb.append(" Event Status=" + (eventStatus == null ? "<not set>" : eventStatus));
        sb.append(" Transaction result=" + (transactionResult == null ? "<not set>" : transactionResult));
        sb.append(" SmartNS status=" + (status == null ? "<not set>" : status));

        return sb.toString();
    }


}
