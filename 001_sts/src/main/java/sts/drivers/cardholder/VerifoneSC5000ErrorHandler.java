/*
 * Callback the APDU transport layer calls when its sends go unacknowledged, before it switches the
 * PIN pad to APDU mode.
 */
package sts.drivers.cardholder;

interface VerifoneSC5000ErrorHandler {
    /**
     * Called after each protocol attempt that got no ACK, following a one-second pause.
     */
    void incorrectTransportLayerDetected();
}
