package sts.drivers.cardholder;

import java.io.FileOutputStream;

import sts.businesslogic.STSTerminal;

/**
 * Placeholder implementation; every call only logs and returns a fixed value, so no reader is ever
 * reached through it.
 */
public class USBCardReaderJavax implements STSUSBCardReader
{

	STSTerminal terminal = null;
	FileOutputStream fout = null;
	boolean debug = false;

	private String message = "[USBCardReaderJavax] This is an empty stub function implementation and is only present to let Emvelink compile under JDK1.8 - use IBM's USBCardReaderJavax class by placing it before Emvelink.jar on class path\n";


	/**
	 * Close the USB link.
	 *
	 * @return              Always 0 in this stub
	 */
	public int closeLink()
	{
		log(message);
		return 0;
	}

	/**
	 * Exchange a command sending the data at once and returning the result.
	 *
	 * @param   reqData     Request data
	 * @param   timeout     Try to use only this much time
	 * @return      Always null in this stub
	 */
	public byte[] exchangeAPDU(byte[] reqData,int timeout)
	{
		log(message);
		// Returns null, so callers must handle a null response from this class.
		return null;
	}

	/**
	 * Abort the pending exchangeAPDU().
	 *
	 * @return      Always false in this stub
	 */
	public boolean abortExchangeAPDU()
	{
		log(message);
		return false;
	}

	/**
	 * Find the link and establish the channel.
	 *
	 * @return              Always 0 in this stub
	 */
	public int openLink()
	{
		log(message);
		return 0;
	}

	/**
	 * Set Debug mode to ON or OFF
	 *
	 * @param newState      ON or OFF
	 */
	public void setDebug(boolean newState)
	{
		// The flag is set before logging, so the message is logged as soon as debug is turned on.
		debug = newState;
		log(message);
	}

	/**
	 * Set the simulator
	 *
	 * @param newState      ON or OFF
	 */
	public void setSimulator(boolean newState)
	{
		log(message);
	}

	/**
	 * Get the status of the link
	 *
	 * @return      Always 0 in this stub
	 */
	public int getStatus()
	{
		log(message);
		return 0;
	}

	/**
	 * Allow the STSUSBCardReader to have a parent class.
	 *
	 * @param terminal      Parent STSTerminal
	 */
	public void setParent(STSTerminal terminal)
	{
		this.terminal = terminal;
		log(message);
	}

	/**
	 * Allow a FileOutputStream to be set for debugging purposes
	 *
	 * @param fout              The FileOutputStream to send debugging information to
	 */
	public void setDebugFileOutputStream(FileOutputStream fout)
	{
		this.fout = fout;
	}

	/**
	 * A local log function that allows debugging information to be written either
	 * to stdout or to the FileOutputStream supplied via the setDebugFileOutputStream() call.
	 *
	 * @param message           The message to write
	 */
	private void log(String message)
	{
		// Output appears only while debug is on; it goes to the stream given to
		// setDebugFileOutputStream, or to stdout when no stream is set.
		if (debug)
		{
			if (fout != null)
			{
				try
				{
					fout.write(message.getBytes());
					fout.flush();
				}
				catch (Exception e) {}
			}
			else
			{
				System.out.print(message);
			}
		}
	}
}
