package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.drivers.common.displaymessage.DisplayMessageListener;

public class noCardHolderDisplay implements STSCardHolderDisplay, STSConstants
{
	//The string used to identify this release of the class
	public static final String version = "No Cardholder Display 1.40 26/06/2009";
	
	// These are always ok 
	private byte[] RESP_OK = new byte[] {(byte) 0x90, (byte) 0x00};

	public String getVersion()
	{
		return version;
	}

	public void setParent(STSTerminal newParent)
	{
		 // NOP
	}

	public void open()
	{
		// NOP
	}

	public void close()
	{
		// NOP
	}

	public boolean getState()
	{
		// Reports true so that callers treat the missing display as working.
		return true;  // NO Cardholder Display is always OK  
	}

	public byte[] exchangeAPDU(byte[] apduCmd, int timeout)
	{
		return RESP_OK;  // Just say the APDU has been received
	}

	public byte[] transportLayer(byte[] Data, int timeout)
	{
		return RESP_OK;  // Just say the block has been received
	}

	public void setParameter(int codeTableIndex, String parameter, int index)
	{
		// NOP
	}

	public void setParameter(String parameter, int index)
	{
		// NOP
	}

	public byte[] displayText(int column, int row, String text, boolean bViewImmediately)
	{
		return RESP_OK;  // Just say the text was received
	}

	public byte[] displayText(int codeTable, int column, int row, String text, boolean bViewImmediately)
	{
		return RESP_OK;  // Just say the text was received
	}

	public String getLanguage()
	{
		// The empty string and -1 below mean the language or code table is unknown.
		return "";  // No Cardholder Display don't know what the language is
	}

	public int getCurrentCodeTable()
	{
		return -1;  // No Cardholder Display don't know what the code table is
	}

	public void displayMessage(int messageType)
	{
		// NOP
	}
	
	public void beep()
	{
		// NOP
	}

	public void addDisplayMessageListener(DisplayMessageListener displayMessagelistener)
	{
		// NOP
	}

	public void removeDisplayMessageListener(DisplayMessageListener displayMessagelistener)
	{
		// NOP
	}
}
