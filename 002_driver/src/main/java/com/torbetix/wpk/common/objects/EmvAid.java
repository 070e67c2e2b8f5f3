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
    private int terminalPriority;
    private int terminalOrder;
    private String dataset;
    private boolean fullAidMatch;
    private boolean refundOffline;
    private boolean standIn;
    private String aidIsserName;

    public EmvAid() {
    }

    public EmvAid(String aidName, String aidString, String rid, int terminalPriority, int terminalOrder, String dataset, boolean fullAidMatch, boolean refundOffline, boolean standIn) {
        this.aidName = aidName;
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
