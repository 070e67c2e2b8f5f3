package sts.drivers.cardholder;

import sts.drivers.common.STSSerialPortConstants;

/**
 * Adds magnetic stripe reading to the smart PIN pad reader, using the same open, close and state
 * as the card side.
 */
public class STSSerialSmartHybridPinPadReader extends STSSerialSmartPinPadReader implements STSMagStripeReader 
{    
    /** Version information. This is the version string for the
     * {@link STSSerialSmartHybridPinPadReader} class. */
    private static final String version =
            "STS Serial Port Smart Hybrid PIN Pad Card Reader 1.40 06/08/2009";
    
    public String getVersion() { return version; }
    
    /**
     * Gets the requested track from the reader.
     * @param track The track you want to get.
     * @return byte[] array containing the track data.
     */
    public byte[] getTrack(int track)
    {
        // While the reader is not open, the general error bytes are returned and nothing is sent.
        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        /* Command APDU with the requested track number */
        byte[] apdu = {(byte) 0xFF, 0x03, 0x02, 0x00, 0x03, 0x00, 0x00, (byte) track, 0x00};
        /* Send, receive and return */
        return exchangeAPDU(apdu, globalTimeout);
    }
    /**
     * Background tracks are not supported by this reader driver.
     * @param blankTrackData Clear the background tracks (true or false).
     * @return SERIAL_PORT_GENERAL_ERROR if the reader is not open, otherwise
     *         INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER.
     */
    public byte[] getBackgroundTracks(boolean blankTrackData)
    {
        if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }    
    /* (non-Javadoc)
     * @see sts.drivers.cardholder.STSMagStripeReader#isMSRSupported()
     */
    public boolean isMSRSupported()
    {
        return true;
    }
    /* (non-Javadoc)
     * @see sts.drivers.cardholder.STSMagStripeReader#openMsr()
     */
    public void openMsr() throws STSCardReaderException
    {
        // Opening the stripe reader opens the whole device, so closeMsr also closes the card side.
        open();
    }
    /* (non-Javadoc)
     * @see sts.drivers.cardholder.STSMagStripeReader#closeMsr()
     */
    public void closeMsr()
    {
        close();
    }
    /* (non-Javadoc)
     * @see sts.drivers.cardholder.STSMagStripeReader#getMsrState()
     */
    public boolean getMsrState()
    {
        // This is the shared device state rather than a separate stripe reader state.
        return getState();
    }
    public int getReadMode() {
        return 0;
    }

}
