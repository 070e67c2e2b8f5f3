package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSEventListener;
import sts.drivers.common.STSSerialPortConstants;

/**
 * A stub SmartCard Reader Driver.  To be used in case there is no driver required. 
*/
public class noSmartCardReader implements STSSmartCardReader, STSConstants, STSSerialPortConstants
{
	//The string used to identify this release of the class
	public static final String version = "No SmartCard Reader 1.70 06/08/2009";
	
	/**
	 * Set here instead of taking RESP_OK from the interface, so exchangeAPDU returns this
	 * instance's own array.
	 */
	byte[] RESP_OK = new byte[] {(byte) 0x90,(byte) 0x00} ;
	String SERIAL_NUMBER_DEFAULT="SERIAL NOT KNOWN"; 

	public String getVersion()
	{
		return version;
	}

	public void setParent(STSTerminal newParent)
	{
		 // NOP
	}

	public void open() throws STSCardReaderException
	{
		// NOP
	}

	public void close()
	{
		// NOP
	}

	public boolean getState()
	{
		return false;  // There is no Smartcard Reader 
	}

	/**
	 * APDU exchange reports success, but transportLayer and all card operations return "command
	 * not valid at this point".
	 */
	public byte[] exchangeAPDU(byte[] apduCmd, int timeout)
	{
		return RESP_OK;  // Just say we got your command
	}

	public boolean isCardIn()
	{
		return false;  // There is no Smartcard Reader 
	}

	/**
	 * A card is always reported as out and never as in, so waiting for a card to be removed
	 * finishes at once.
	 */
	public boolean isCardOut()
	{
		return true;  // There is no Smartcard Reader 
	}

	public byte[] cardOff()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	public byte[] cardOn()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	public byte[] cardWarmReset()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	public byte[] setProtocolT0()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	public byte[] setProtocolT1()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	public byte[] insertCard(boolean waitTillTimeout)
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	public void addEventListener(STSEventListener eventListener)
	{
		// Just ignore that there is no SMC connected 
	}
 
	public void removeEventListener(STSEventListener eventListener)
	{
		// Just ignore that there is no SMC connected 
	}
	
	public void addIOEventListener(STSEventListener eventListener)
	{
		// Just ignore that there is no SMC connected 
	}
 
	public void removeIOEventListener(STSEventListener eventListener)
	{
		// Just ignore that there is no SMC connected 
	}
	
	public boolean isNotify(byte[] data, int type)
	{
		return false; // There is no Smartcard Reader 
	}
	

	public byte[] transportLayer(byte[] Data, int timeout)
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
		
	}

	public byte[] ejectCard()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
		
	}

	public byte[] retainCard()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
		
	}
	
	public void interruptTransportLayer()
	{
		// Just ignore the interrupt
	}
	
	public boolean isOnLine()
	{
		return false; //There is no smartcard reader
	}

	public byte[] getAtr()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	/**
	 * 100 is the status returned when there is no card reader.
	 */
	public int getCardStatus() {
		return 100; // Card Reader not Implemented
	}

	public void setDoneWithSmartCard(boolean flag) {
		// NOP
	}
	
	public byte[] getEMVFirmwareVersion()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT; // There is no Smartcard Reader 
	}

	
	public byte[] getFirmwareVersion()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT; // There is no Smartcard Reader 
	}

	public String getEMVFirmwareChecksum()
	{
		return "NO FIRMWARE"; // There is no Smartcard Reader 
	}
	
	public String getSerialNumber()
	{
		return SERIAL_NUMBER_DEFAULT; // There is no Smartcard Reader 
	}
	
	public byte[] powerOff()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}
	
	public byte[] powerOn()
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT;
	}

	/**
	 * Callers must handle null here; every other string getter returns a fixed text.
	 */
	public String getAddress()
	{
		return null; // There is no Smartcard Reader 
	}
	
	public byte[] executeMacro(byte[] commSpecData, int timeout)
	{
		return COMMAND_NOT_VALID_AT_THIS_POINT; // There is no Smartcard Reader 
	}	
	
	public void setTimeout(int timeout)
	{
		// There is no Smartcard Reader, just ignore the request
	}	

	public int getTimeout()
	{
		// Always 0, because setTimeout stores nothing.
		return 0; // There is no Smartcard Reader, just ignore the request
	}	

	public boolean isICCSupported()
	{
		return false; //There is no smartcard reader
	}

	public boolean isPrinterSupported() {
		return false; //There is no smartcard reader
	}	

}
