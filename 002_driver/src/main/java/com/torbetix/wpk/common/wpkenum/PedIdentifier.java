package com.torbetix.wpk.common.wpkenum;

/**
 * The supported PIN entry devices.
 */
public enum PedIdentifier {
    VERIFONE_VX820, VERIFONE_P400, VERIFONE_V240M
}
