package com.torbetix.wpk.common.objects;

import lombok.Getter;
import lombok.Setter;

/**
 * One application identifier of the terminal with its selection settings.
 */
@Getter
@Setter
public class EmvAid {

    private String aidName;
    private String aidString;
    private String rid;
    /**
     * Priority and order are plain ints; no range is checked here.
     */
    private int terminalPriority;
    private int terminalOrder;
    private String dataset;
    private boolean fullAidMatch;
    private boolean refundOffline;
    private boolean standIn;
    /**
     * Name as spelled; the constructor fills it with the registry's application name.
     */
    private String aidIsserName;

    public EmvAid() {
    }

    /** The registry's application name is the issuer name; the AID itself names the entry. */
    public EmvAid(String aidIsserName, String aidString, String rid, int terminalPriority, int terminalOrder, String dataset, boolean fullAidMatch, boolean refundOffline, boolean standIn) {
        this.aidIsserName = aidIsserName;
        // The AID string doubles as the entry name, so two entries with the same AID share a name.
        this.aidName = aidString;
        this.aidString = aidString;
        this.rid = rid;
        this.terminalPriority = terminalPriority;
        this.terminalOrder = terminalOrder;
        this.dataset = dataset;
        this.fullAidMatch = fullAidMatch;
        this.refundOffline = refundOffline;
        this.standIn = standIn;
    }
}
