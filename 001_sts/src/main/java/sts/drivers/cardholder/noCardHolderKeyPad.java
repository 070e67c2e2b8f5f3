package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.drivers.common.STSSerialPortConstants;

public class noCardHolderKeyPad implements STSCardHolderKeyPad, STSConstants, STSSerialPortConstants
{
	//The string used to identify this release of the class
	public static final String version = "No Cardholder Keypad 1.60 29/09/2009";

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
		return false;  // NO Cardholder Keypad is always KO  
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
	 * No PIN can be captured, so every PIN and key request fails with the same code.
	 */
	public byte[] checkPIN(byte[] pinServerInfo, int currentCodeTableIndex)
	{
		return SERIAL_PORT_NOT_RESPONDING;   // Just complain that we're not connected
	}
	
	public byte[] getKey()
	{
		return SERIAL_PORT_NOT_RESPONDING;   // Just complain that we're not connected
	}

	public byte[] getKey(int timeout)
	{
		return SERIAL_PORT_NOT_RESPONDING;   // Just complain that we're not connected
	}

	public byte[] getMenuOption(String menuTitle, int codeTableIndex, String[] menuOptions, int[] menuCodeTableIndices, int timeout)
	{
		return SERIAL_PORT_NOT_RESPONDING;   // Just complain that we're not connected
	}

	public byte[] executePINMacro(byte[] pinMacroInfo, int timeout)
	{
		return SERIAL_PORT_NOT_RESPONDING;   // Just complain that we're not connected
	}

	
}
