/*
 * Declares the operations expected from a smart-card reader. These cover port open and close and
 * the open state, raw APDU exchange with a timeout, and card power, reset and protocol selection.
 * They also cover card insertion, ejection and retention, event and IO listeners, and reader
 * identity such as firmware version, checksum and serial number.
 */
package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSEventListener;

public interface STSSmartCardReader{
	
	/**
	 * Constant shared by implementing classes. The drivers shown return their own version strings
	 * from getVersion.
	 */
	public static final String version = "STS Smart Card Reader 2.90 06/08/2009";
	
	public String getVersion();
	
	/**
	 * The parent terminal must be set before open; the drivers shown reject open when it is
	 * missing.
	 */
	public void setParent(STSTerminal parent);

	public boolean isICCSupported();
	
	public boolean isPrinterSupported();
	
	// open port
	public void open() throws STSCardReaderException;

	// close port
	public void close();
	
	public boolean getState();
	
	// exchangeAPDU
	public byte[] exchangeAPDU(byte[] apdu, int timeout);

	public void setTimeout(int timeout);

	public int getTimeout();
	
	public boolean isCardIn();
	
	public boolean isCardOut();

	// Card Off
	public byte[] cardOff();
	
	// Card On
	public byte[] cardOn();
	
	// Warm reset
	public byte[] cardWarmReset();
	
	// Set protocol T=0 or T=1
	public byte[] setProtocolT0();
	
	public byte[] setProtocolT1();

    public void addEventListener(STSEventListener el);

    public void removeEventListener(STSEventListener el);

    public void addIOEventListener(STSEventListener el);

	public void removeIOEventListener(STSEventListener el);

	public boolean isNotify(byte[] apdu, int timeout);

	public byte[] transportLayer(byte[] msg, int timeout);
	
	// Card Call
    public byte[] insertCard(boolean withAudit);
	
    // Card Eject
    public byte[] ejectCard();
    
    // Card Retain
    public byte[] retainCard();

    public void interruptTransportLayer();

	// Card is on line or not
    public boolean isOnLine();
    
    // get atr
    public byte[] getAtr();
    
    public int getCardStatus();
    
    public void setDoneWithSmartCard(boolean default_card_state);

    public byte[] getEMVFirmwareVersion();
    
	public String getEMVFirmwareChecksum();
	
	// Setting the power state of the reader
	public byte[] powerOn();
	public byte[] powerOff();
	
	public String getAddress();

	public byte[] executeMacro(byte[] macroData, int timeout);
	
	public byte[] getFirmwareVersion(); 

	public String getSerialNumber(); 
	
}
