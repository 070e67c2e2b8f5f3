package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSEventListener;
import sts.drivers.common.STSSerialPortConstants;

/**
 * No Magstripe Reader 
 *
 */
public class noMagStripeReader implements STSMagStripeReader, STSConstants, STSSerialPortConstants
{
	//The string used to identify this release of the class
	public static final String version = "No Mag Stripe Reader 1.50 29/09/2009";

	public String getVersion()
	{
		return version;
	}
	
	public int getReadMode() {
		return 0;
	}

	public void setParent(STSTerminal newParent)
	{
		 // NOP
	}

	public void openMsr() throws STSCardReaderException
	{
		// NOP
	}

	public void closeMsr()
	{
		// NOP
	}

	public boolean getMsrState()
	{
		// Also reported through isMSRSupported, so callers can skip reading cards.
		return false;  // There is no Magstripe Reader 
	}

	public byte[] exchangeAPDU(byte[] apduCmd, int timeout)
	{
		return RESP_OK;  // Just say we got your command
	}

	public byte[] transportLayer(byte[] Data, int timeout)
	{
		return RESP_OK;  // Just say we got your command
	}

	public void interruptTransportLayer()
	{
		// Just ignore the request to interrupt
	}
	
	/**
	 * Track reads return "instruction not supported" rather than a not-responding error, so
	 * callers can tell a missing reader from a disconnected one.
	 */
	public byte[] getTrack(int trackNo)
	{
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;  // Just complain that we're not connected
	}

	public byte[] getBackgroundTracks(boolean clearExistingData)
	{
		return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;  // Just complain that we're not connected
	}

	public void addEventListener(STSEventListener eventListener)
	{
		// Just ignore that there is no MSR connected 
	}
 
	public void removeEventListener(STSEventListener eventListener)
	{
		// Just ignore that there is no MSR connected 
	}

	public boolean isMSRSupported()
	{
		return false; //There is no Stripe Reader
	}

	
}
