/*
 * Declares the low-level USB link used by USB card readers: opening and closing the link,
 * exchanging APDU frames with a timeout, aborting an exchange, and setting debug, simulator,
 * parent and debug-output options.
 */
package sts.drivers.cardholder;

import java.io.FileOutputStream;

import sts.businesslogic.STSTerminal;

public interface STSUSBCardReader{

	/**
	 * Result codes for link operations; STSUSBSmartHybridPinPadReader turns each of them into
	 * message text.
	 */
	public final static int	 RESULT_OK =  0;
	public final static int RESULT_FAILED =  1;	
	public final static int	 RESULT_PIPE_BIND_ERROR =  2;
	public final static int	 RESULT_DEVICE_CONFIG_ERROR = 3;				 
	public final static int	 RESULT_DEVICE_LOCATE_ERROR = 4;
	/**
	 * Link status values, kept separate from the result codes.
	 */
	public final static int LINK_STATUS_CLOSED = 0;
	public final static int LINK_STATUS_OPEN = 1;
	public final static int LINK_STATUS_FAILED = 2;
	
	public int openLink();
    
	public int closeLink();

	public byte[] exchangeAPDU(byte[] txFrame, int timeout);
	
	public void setDebug(boolean debug);
	
	
	public void setSimulator(boolean isSimulator);
	
	public int getStatus();

	public boolean abortExchangeAPDU();

	public void setParent(STSTerminal terminal);
	
	public void setDebugFileOutputStream(FileOutputStream debugFileOutputStream);
}
