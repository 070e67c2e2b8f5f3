package com.torbetix.wpk.common.wpkenum;

/**
 * The terminal's decision after the first generate AC.
 */
public enum TerminalDecision {
    /**
     * NOT_APPLICABLE is a real value, distinct from a null field.
     */
    GO_ONLINE, GO_OFFLINE, GO_DECLINE, NOT_APPLICABLE
}
