package sts.common;

import java.util.Hashtable;

/**
 * An EMV application identifier (AID) with what the terminal and the card say about it.
 * <p>
 * Terminal AIDs come from the <code>terminal.aid.&lt;hex&gt;.*</code> properties (name, priority,
 * order, match, stand-in, CVM required, remove-if-present, refund offline, dataset); card AIDs come
 * from the card's FCI or directory records (label, preferred name, priority indicator). The AID
 * string is the upper-case hexadecimal form of the AID, so terminal and card AIDs compare as text.
 */
public class STSAid
{
    private static final String version = "STS AID 1.00 12/12/2026";

    /** An AID is a 5-byte RID followed by a PIX of up to 11 bytes. */
    private static final int AID_LENGTH_MIN = 5;
    private static final int AID_LENGTH_MAX = 16;

    /**
     * Never null, because both constructors either set it or throw.
     */
    private byte[] aid;
    private String aidString;
    private String name;
    private String label;
    private String preferredName;
    private int priority;
    private int terminalPriority;
    private int terminalOrder;
    private boolean fullAidMatch;
    private boolean standIn;
    private boolean cvmRequired;
    /**
     * Starts empty rather than null, so a terminal AID with no such property still returns a
     * string.
     */
    private String removeIfAidPresent = "";
    private boolean refundOffline;
    private String dataset;

    /** ICC data read with the AID from a directory record, or null. */
    public Hashtable iccData;

    public static String getVersion()
    {
        return version;
    }

    /**
     * A terminal AID.
     * @param name the terminal's name for the application
     * @param aidHex the AID as hexadecimal text
     * @param aid the AID bytes
     * @throws STSAidException if the AID is not 5 to 16 bytes long
     */
    public STSAid(String name, String aidHex, byte[] aid) throws STSAidException
    {
        this(aid);
        // The caller's hexadecimal text replaces the text built from the bytes, so aidString is
        // exactly what the caller passed.
        this.aidString = aidHex;
        this.name = name;
    }

    /**
     * A card AID (DF name).
     * @throws STSAidException if the AID is not 5 to 16 bytes long
     */
    public STSAid(byte[] aid) throws STSAidException
    {
        // A null AID is reported as length 0 in an STSAidException rather than as a
        // NullPointerException.
        if (aid == null || aid.length < AID_LENGTH_MIN || aid.length > AID_LENGTH_MAX)
        {
            throw new STSAidException("AID length " + (aid == null ? 0 : aid.length) + " not in range "
                    + AID_LENGTH_MIN + "-" + AID_LENGTH_MAX);
        }
        // Copied so that later changes to the caller's array cannot change this AID; getAid hands
        // out a copy for the same reason.
        this.aid = aid.clone();
        this.aidString = STSPacking.fromPackedByte(aid, 0, aid.length);
    }

    public byte[] getAid()
    {
        return aid.clone();
    }

    public int getLength()
    {
        // Always 5 to 16, because both constructors reject any other length.
        return aid.length;
    }

    public String getAidString()
    {
        return aidString;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getPreferredName()
    {
        return preferredName;
    }

    public void setPreferredName(String preferredName)
    {
        this.preferredName = preferredName;
    }

    /** The card's Application Priority Indicator (tag 87), 0 when the card gives none. */
    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    /** The terminal's priority, 0 to 15, where 0 sorts last; 0 when none is configured. */
    public int getTerminalPriority()
    {
        return terminalPriority;
    }

    public void setTerminalPriority(Integer terminalPriority)
    {
        // A null Integer throws NullPointerException on unboxing, and the old value stays.
        this.terminalPriority = terminalPriority.intValue();
    }

    /** The terminal's order within a priority, 1 or more; 0 when none is configured. */
    public int getTerminalOrder()
    {
        return terminalOrder;
    }

    public void setTerminalOrder(Integer terminalOrder)
    {
        // As above, a null Integer throws NullPointerException.
        this.terminalOrder = terminalOrder.intValue();
    }

    /** True when the card's AID must equal this one; false when this AID is a prefix of it. */
    public boolean isFullAidMatch()
    {
        return fullAidMatch;
    }

    public void setFullAidMatch(boolean fullAidMatch)
    {
        this.fullAidMatch = fullAidMatch;
    }

    public boolean isStandIn()
    {
        return standIn;
    }

    public void setStandIn(boolean standIn)
    {
        this.standIn = standIn;
    }

    public boolean isCVMRequired()
    {
        return cvmRequired;
    }

    public void setCVMRequired(boolean cvmRequired)
    {
        this.cvmRequired = cvmRequired;
    }

    public String getRemoveIfAidPresent()
    {
        return removeIfAidPresent;
    }

    public void setRemoveIfAidPresent(String removeIfAidPresent)
    {
        this.removeIfAidPresent = removeIfAidPresent;
    }

    public boolean isRefundOffline()
    {
        return refundOffline;
    }

    public void setRefundOffline(boolean refundOffline)
    {
        this.refundOffline = refundOffline;
    }

    public String getDataset()
    {
        return dataset;
    }

    public void setDataset(String dataset)
    {
        this.dataset = dataset;
    }
}
