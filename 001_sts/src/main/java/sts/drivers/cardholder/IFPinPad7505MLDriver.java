/*
 * Drives a serial PIN pad reader. protocolLayer maps each command to a code through the
 * translator, then does one of four things: answers it locally, reshapes it (reset plus background
 * MSR enable, menu paging, EMV version, power off), or sends it through transportLayer.
 * transportLayer keeps a framed link with the device. While synced is false it first does a link
 * setup; sendMessage then builds a byte-stuffed STX…ETX frame with an XOR check byte and waits for
 * the matching ACK, and receiveMessage reassembles, checks and acknowledges the reply. The txcnt
 * and rxcnt bits alternate with each frame, and a lost or unreadable exchange clears synced so the
 * next call sets the link up again. Track 2 is read either straight from the device or from the
 * background buffer msr, depending on readMode, and is then reformatted with its own check byte.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

public class IFPinPad7505MLDriver extends STSSerialSmartHybridPinPadReader 
{
	private final static String version = "Ingenico Pin Pad Reader 7505 Multi Language 1.20 10/09/2009";
	/**
	 * Maps each incoming command to the numeric code that protocolLayer switches on.
	 */
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	/**
	 * 0 until a reset manages to enable background MSR; 1 means getBackgroundTracks fills msr and
	 * getTrack reads from that buffer instead of asking the device.
	 */
	private int readMode = 0;
	/**
	 * Last background reply that ended 90 00 and was longer than 11 bytes; null when nothing is
	 * buffered. getTrack clears it after every read.
	 */
	private byte[] msr;
	/**
	 * Starting value of msrCount; every 90 00 background reply restores the countdown to this
	 * value.
	 */
	private static int MAXMSRCOUNT = 140;
	/**
	 * Counts down on each failed background read; when it drops below zero the buffer is
	 * discarded.
	 */
	private int msrCount;
	/**
	 * Fixed commands sent unchanged through exchangeAPDU or transportLayer.
	 */
	private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF,0x03,0x02,0x01,0x00};
	private final byte[] READ_BACKGROUND_MSR = {(byte)0xFF,0x03,0x02,0x02,0x00};
	private final byte[] READ_VERSION = {(byte)0xFF,0x00,0x01,0x00,0x00};
	private final byte[] IF_POWER_OFF = {(byte)0xFF,(byte)0x83,(byte)0x22,0x00,0x00,0x00};
	/**
	 * Link setups in a row that got no ACK; once it reaches REBOOT_PORT_AT_CNT, the next setup
	 * first closes and reopens the port.
	 */
	private int serialPortNotRespCnt = 0;
	private final int REBOOT_PORT_AT_CNT = 10;
	/**
	 * Read cursor into the menu command, shared by getMenuOptionHeader and getMenuOptionArray;
	 * processMenuOptions resets it to 0 before parsing.
	 */
	private int positionIndicator = 0;
	/**
	 * Options per displayed menu page. It is static, so the value open loads from the registry
	 * applies to every instance.
	 */
	private static int MAX_NR_OPTIONS = 3;

	public String getVersion() { return version; }

	/**
	 * Clears link and MSR state so that nothing from a previous session is reused, then loads the
	 * per-page menu size from the registry; readMode stays 0 until a reset command enables
	 * background MSR again.
	 */
	public void open() throws STSCardReaderException 
	{
		super.open();
		synced = false;
		readMode = 0;
		msr = null;
		msrCount = MAXMSRCOUNT;
		MAX_NR_OPTIONS = terminal.registry.getCardHolderDisplaySelectionsPerPage();

		try{Thread.sleep(100);}catch(InterruptedException e){}
	}
	
	public int getReadMode()
	{
		return(readMode);
	}
	
	/**
	 * Only works once readMode is 1. It reads the background buffer from the device and keeps a
	 * good reply in msr, and it returns the raw reply whether or not that reply was kept;
	 * clearBuffer drops any earlier buffer first.
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer)
	{
		try
		{
			if(clearBuffer)
				msr = null;
			if(state==false)
				return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);
			if(readMode != 1)
				return(STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);

			response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
			
			// Status 8E 0C makes it re-send the enable command and read once more before the reply
			// is judged.
			if(response.length>1 && 
			   response[response.length-2]== (byte)0x8E &&
				 response[response.length-1] == (byte)0x0C)
			{
				exchangeAPDU(ENABLE_BACKGROUND_MSR,globalTimeout);
				response = exchangeAPDU(READ_BACKGROUND_MSR,globalTimeout);
			}
			if(response.length>1 && 
			   response[response.length-2]== (byte)0x90 &&
				 response[response.length-1] == 0x00)
			{
				msrCount = MAXMSRCOUNT;
				// A 90 00 reply of 11 bytes or less carries no track block worth keeping, so msr
				// is cleared.
				if(response.length>11)
					msr = response;
				else
					msr = null;
			}
			else
			{
				// Example: with MAXMSRCOUNT at 140, the 141st failed read in a row takes msrCount
				// to -1, so the buffered tracks are discarded and the count restarts.
				msrCount--;
				if(msrCount<0)
				{
					msrCount = MAXMSRCOUNT;
					msr = null;
				}
			}
			return(response);
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-getBackgroundTrack2] Exception :"+e.getMessage()+"\n");
			return(new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}	
	
	/**
	 * Only track 2 is served. The track bytes are cut out of either a direct device read or the
	 * background buffer, and reformatIfMsrTrack2 then reformats them. If no track is found the
	 * result is the plain OK status, which reformatIfMsrTrack2 passes through as a bare track
	 * frame.
	 */
	public synchronized byte[] getTrack(int trackNo)
	{
		try
		{
			if(state==false)
				return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);

			if(trackNo != 2)
				return(STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
			
			if(readMode != 1)
			{
				// Direct read of the requested track. The reply is expected as a 0 byte, a
				// two-byte big-endian length, the track bytes and then the status.
				byte[] command = {(byte)0xff,(byte)0x03,0x02,0x00,0x03,0x00,0x00,(byte)trackNo,0};
				response = exchangeAPDU(command,globalTimeout);
				if(response.length<2)
					return(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
				if(response[response.length-2] == (byte)0x90 && response[response.length-1] == (byte)0x00)
				{
					int ix=0,ln;
					if(response.length>=5 && response[ix++]==(byte)0)
					{
						// Example: reply 00 00 03 A B C 90 00 gives ln 3 and ix 3. Since 3+3 is
						// not past 6, the result is A B C 90 00.
						ln=response[ix++]*256+response[ix++];
						// A length that runs past the status bytes yields the plain OK status,
						// that is, no track data.
						if(ix+ln> response.length-2 )
							response = STSSerialPortConstants.RESP_OK;
						else
						{
							byte [] temp = response;
							// The new array's last byte stays 0, so the result is the track bytes
							// followed by 90 00.
							response = new byte[ln+2];
							System.arraycopy(temp,ix,response,0,response.length-2);
							response[response.length-2] = (byte)0x90;
						}
					}
					else
						response = STSSerialPortConstants.RESP_OK;
				}
			}
			else
			{
				// The buffer is refreshed here only while card-insertion polling is off; otherwise
				// msr is used as it was last filled.
				if(cardInsertionStatusPolling.isEnabled() == false)
					getBackgroundTracks(true);
				response = STSSerialPortConstants.RESP_OK;
				if(msr != null && msr.length>=11 && msr[msr.length-2] == (byte)0x90 && msr[msr.length-1] == (byte)0x00)
				{
					// The buffer holds two length-prefixed blocks, and the first is skipped.
					// Example: 00 00 02 X Y 00 00 03 A B C p q r 90 00 gives ix 0*256+2+3 = 5,
					// where the 0 tag is found. That yields ln 3 at ix 8, and 8+3 is not past
					// 16-5, so A B C is copied.
					int ix=msr[1]*256 + msr[2]+3,ln;
					if(ix<=msr.length-2-5 && msr[ix++]==(byte)0)
					{
						ln=msr[ix++]*256+msr[ix++];
						if(ix+ln> msr.length-2-3 )
							response = STSSerialPortConstants.RESP_OK;
						else
						{
							response = new byte[ln+2];
							System.arraycopy(msr,ix,response,0,response.length-2);
							response[response.length-2] = (byte)0x90;
						}
					}
					else
						response = STSSerialPortConstants.RESP_OK;
				}
			}
			// The buffer is emptied whichever path ran, so each buffered track is handed out once.
			msr = null;
			return(reformatIfMsrTrack2(response));
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-getTrack] Exception :"+e.getMessage()+"\n");
			return(new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}
	/**
	 * Wraps a 90 00 track reply as 0x0B, the data, 0x0F and an XOR check byte, then ORs 0x30 into
	 * all of these bytes and ends with 90 00; any other reply passes through unchanged.
	 */
	private byte[] reformatIfMsrTrack2(byte[] ifMsr)
	{
		try
		{
			int ix;
			if(ifMsr[ifMsr.length-2]==(byte)0x90 && ifMsr[ifMsr.length-1] == (byte)0x00 )
			{
				response = new byte[ifMsr.length+3];
				System.arraycopy(ifMsr,0,response,1,ifMsr.length);
				response[0] = (byte)0x0B;
				// The 0x0F lands where the input's 0x90 was copied. Example: A B C 90 00 becomes
				// 0B A B C 0F lrc 90 00, with lrc taken over the first five bytes before the OR.
				response[response.length-4] = 0x0F;
				byte lrc = 0;
				for(ix=0;ix<response.length-3;ix++)
					lrc^=response[ix];
				response[response.length-3] = lrc;
				// The OR runs after the check byte is computed and also covers it, so the output
				// starts with 0x3B and the data ends with 0x3F.
				for(ix=0;ix<response.length-2;ix++)
					response[ix] |= 0x30;
				response[response.length-2] = (byte)0x90;
				return(response);
			}
			else
				return(ifMsr);
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-reformatIfMsrTrack2] Exception :"+e.getMessage()+"\n");
			return(new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}
	/**
	 * Returns the device reply or a status constant for one translated command. allowInterrupt is
	 * cleared on entry and set only for PIN entry and menu codes, so interruptTransportLayer has
	 * no effect during other commands.
	 */
	protected byte[] protocolLayer(byte[] command,int timeout)
	{
		allowInterrupt = false;
		try
		{
			int APDUCode;
			byte[] response;
			if(state==false)
				return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);
			try
			{
				APDUCode = translator.translateAPDU(command);
			}catch(STSCardReaderException e)
			{
				return(e.getErrorResponse());
			}
		
			switch(APDUCode)
			{
				case 0: // reset, then try to enable background MSR reading
					// When the registry suppresses resets, the reset is skipped and treated as OK,
					// but the enable step below still runs.
					if(!terminal.registry.getTerminalSupressReset())
					{
						response = transportLayer(command,timeout);
						
						// Waits 5 seconds after a real reset before the next frame is sent.
						try{Thread.sleep(5000);}catch(InterruptedException e){}
					}
					else
						response = STSSerialPortConstants.RESP_OK;
					
					// A reset drops the link state, so the next transportLayer call starts with a
					// link setup.
					synced = false ;
					debugTime("[IFPinPad7505DriverML-protocolLayer] AFTER RESET - Setting synced=false\n");
					if(response[0] == (byte)0x90 && response[1]==(byte)0x00)
					{
						response = transportLayer(ENABLE_BACKGROUND_MSR,timeout);
						readMode=0;
						// 90 00 and 8E 0C both switch on background reading. 8E 0C and 8E 04 are
						// reported as OK, but readMode stays 0 for 8E 04; any other status is
						// returned as the reset result.
						if(response[0] == (byte)0x90 && response[1]==(byte)0x00)
							readMode=1;
						else if(response[0] == (byte)0x8E && response[1]==(byte)0x0C)
						{
							readMode=1;
							response = STSSerialPortConstants.RESP_OK;
						}
						else if(response[0] == (byte)0x8E && response[1]==(byte)0x04)
							response = STSSerialPortConstants.RESP_OK;
					}
					break;

				case 6: // card insertion status
				{
					byte [] resp = STSSerialPortConstants.INVALID_PARAMETERS;
					
					// Up to three tries. Each invalid reply clears synced, so the next try starts
					// with a fresh link setup.
					int retry = 3;
					for(int ix=0;ix<retry;ix++)
					{
						resp = transportLayer(command,timeout);
						switch(resp.length)
						{
							case 2:
								// A two-byte reply is final only when it is not 90 00; a bare 90
								// 00 is treated as invalid.
								if(resp[0] != (byte)0x90||resp[1]!=0x00) 
									return(resp);
								break;
							case 3:
								// A three-byte reply is accepted as one status byte followed by 90
								// 00.
								if(resp[1] == (byte)0x90&&resp[2]==0x00) 
									return(resp);
								break;
						}

						terminal.logging.log(this,0,0,"CMD_CARD_INSERTION: invalid card insertion response, resync. and try again("+(ix+1)+") got",resp);
						synced = false ;
					}
					
					response = resp;
					break;
				}
				case 10:
				case 11:
					response = transportLayer(command,timeout);
					// a leading 0x23 is reported as 0x3B
					if(response[0] == 0x23)
						response[0] = 0x3B;
					break;
				// The EMV version is read locally from the full version reply; power off is sent
				// as this driver's own IF_POWER_OFF frame.
				case 29:
					response = getEMVVersion(timeout);
					break;
				case 30:
					response = transportLayer(IF_POWER_OFF,timeout);
					break;
				// These codes are answered with OK locally and nothing is sent to the device.
				case 16:
				case 19:
				case 200:
				case 201:
				case 202:
				case 203:
				case 204:
				case 205:
				case 206:
				case 207:
				case 208:
				case 209:
				case 210:
				case 211:
				case 212:
				case 213:
					response = STSSerialPortConstants.RESP_OK;
					break;

				case 301: // PIN entry
				case 302:
					allowInterrupt = true;
					
					byte [] pinResp = transportLayer(command,timeout);
					// A trailing 8E 86 status is reported as SERIAL_PORT_NOT_RESPONDING.
					if((pinResp[pinResp.length-2] == (byte)0x8E) && (pinResp[pinResp.length-1] == (byte)0x86))
						response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
					else
						response = pinResp;
					break;


				case 308: // menu options
					allowInterrupt = true;
					response = processMenuOptions(command,timeout);
					break;
	
				default:
					response = transportLayer(command,timeout);													
			}
			return(response);
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-protocolLayer] Exception :"+e.getMessage()+"\n");
			return(new STSCardReaderException(e.toString()).getErrorResponse());
		}
	}
	/**
	 * Sends a menu command unchanged when it fits one page. Otherwise it splits the options into
	 * pages that end in a next-page entry, repeats while that entry is chosen, and returns the
	 * reply with its first byte turned into a 0-based index into the full option list.
	 */
	private byte[] processMenuOptions(byte[] command,int timeout) 
	{
		try
		{
			this.debugBytes("[IFPinPad7505DriverML-processMenuOptions]",command,true);
		
			positionIndicator = 0;
			byte[] header = getMenuOptionHeader(command);
			Object[] menuOptions = getMenuOptionArray(command);
			// The last command byte is appended unchanged to every page.
			byte crc = command[command.length - 1];
				
			String nextPageText = terminal.registry.getCardHolderDisplayNextPagePrompt(getLanguage());
			ByteArrayOutputStream nextPage = new ByteArrayOutputStream();
			// The next-page entry has the same layout as an option: header byte 5, a length byte,
			// then the prompt text in the current language.
			nextPage.write(header[5]);
			byte[] nextPageBytes = nextPageText.getBytes();
			nextPage.write(nextPageBytes.length & 0xFF);
			nextPage.write(nextPageBytes);
			
			if(menuOptions.length<=MAX_NR_OPTIONS)
				return(transportLayer(command,timeout));
			
			// Example with 7 options and 3 per page: page one shows options 0 and 1, leaving
			// optionNr at 2. Choosing 3 shows options 2 and 3, leaving optionNr at 4, and choosing
			// 2 there gives (4-2+1+7)%7 = 3.
			int optionNr = 0;
			byte[] response;
			do
			{
				ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
				ByteArrayOutputStream options = new java.io.ByteArrayOutputStream();
	
				// Each page takes MAX_NR_OPTIONS - 1 options in order, wrapping from the last back
				// to the first, so the last slot holds the next-page entry.
				for(int i = 0;i<MAX_NR_OPTIONS-1;i++)
				{
					options.write((byte[])menuOptions[optionNr]);
					optionNr++;
						
					if(optionNr == menuOptions.length)
						optionNr = 0;
				}
				
				options.write(nextPage.toByteArray());
	
				// The header's last byte is the option count, so every page claims MAX_NR_OPTIONS
				// entries.
				header[header.length - 1] = (byte)MAX_NR_OPTIONS;
				// Byte 4 counts everything after itself except the trailing byte. Example: a
				// 12-byte header and 16 option bytes give 16+12-1-4 = 23, that is header bytes 5
				// to 11 plus the options.
				header[4] = (byte)(options.size() + header.length - 1 - 4);
						
				bytes.write(header);
				bytes.write(options.toByteArray());
				bytes.write(crc);
				
				this.debugBytes("[IFPinPad7505DriverML-processMenuOptions]",bytes.toByteArray(),true);
				
				response = transportLayer(bytes.toByteArray(),timeout);

				// A null or two-byte reply ends paging and is returned as is.
				if(response == null || (response.length == 2 && response != STSSerialPortConstants.RESP_OK))
					return(response);
			}
			while(response[0] == MAX_NR_OPTIONS);
			
			// optionNr is the index just past the page shown. Subtracting the page size and adding
			// the 1-based choice maps it back to a 0-based index into the full option list. Adding
			// the list length and taking the remainder keeps it right when the page wrapped.
			response[0] = (byte)((optionNr - (MAX_NR_OPTIONS - 1) + (response[0] - 1) - (0) + menuOptions.length) % menuOptions.length);
				
			return(response);
		} 
		catch (Exception e) 
		{
			// Parse failures carry the INVALID_TRANSMITTED_DATA text as their message and are not
			// printed; other exceptions are printed. Both return INVALID_TRANSMITTED_DATA.
			if(!new String(STSSerialPortConstants.INVALID_TRANSMITTED_DATA).equals(e.getMessage()))
				e.printStackTrace();
			return(STSSerialPortConstants.INVALID_TRANSMITTED_DATA);
		}
	}

	/**
	 * Copies the menu header: the first five bytes, then from index 5 an entry byte, a text length
	 * at index 6 and the text, then the option count byte. It needs positionIndicator at 0 and
	 * leaves it on the count byte for getMenuOptionArray.
	 */
	private byte[] getMenuOptionHeader(byte[] command) throws Exception
	{
		if(command.length < 9)
		{
			debugTime("[IFPinPad7505DriverML-getMenuOptionHeader] The data supplied contains insufficient bytes\n");
			throw new Exception(new String(STSSerialPortConstants.INVALID_TRANSMITTED_DATA));	
		}
	
		positionIndicator += 5;
		int menuHeaderTextLength = command[6];
		
		if(menuHeaderTextLength == 0 || command.length < 9 + menuHeaderTextLength)
		{
			debugTime("[IFPinPad7505DriverML-getMenuOptionHeader] Menu Option data contains no menu header text\n");
			throw new Exception(new String(STSSerialPortConstants.INVALID_TRANSMITTED_DATA));	
		}
		
		// Example: a text length of 4 puts positionIndicator at 5+4+2 = 11, so the header is bytes
		// 0 to 11 and byte 11 is the option count.
		positionIndicator += menuHeaderTextLength + 2;
			
		byte[] header = new byte[positionIndicator + 1];
		System.arraycopy(command,0,header,0,header.length);
		
		return(header);
	}

	/**
	 * Splits the options that follow the count byte into arrays of the form entry byte, length,
	 * text. It starts at positionIndicator as left by getMenuOptionHeader.
	 */
	private Object[] getMenuOptionArray(byte[] command) throws Exception
	{
		int numberOfOptions = command[positionIndicator];
		positionIndicator++;
		Object[] menuOptions = new Object[numberOfOptions];
					
		for(int i = 0;i<numberOfOptions;i++)
		{
			if(command.length < positionIndicator + 2 + 1)
			{
				debugTime("[IFPinPad7505DriverML-getMenuOptionArray] Menu Option " + (i + 1) + " is missing from the supplied data\n");
				throw new Exception(new String(STSSerialPortConstants.INVALID_TRANSMITTED_DATA));
			}
			
			// Each option takes its text length plus 2 bytes. A zero length, or one that leaves no
			// byte after the option, is rejected.
			byte[] menuOption = new byte[command[positionIndicator + 1] + 2];
			
			if(menuOption.length == 2 || command.length < positionIndicator + 1 + menuOption.length)
			{
				debugTime("[IFPinPad7505DriverML-getMenuOptionArray] Menu Option " + (i + 1) + " contains no text\n");
				throw new Exception(new String(STSSerialPortConstants.INVALID_TRANSMITTED_DATA));
			}
			
			System.arraycopy(command,positionIndicator,menuOption,0,menuOption.length);
			
			menuOptions[i] = menuOption;
			positionIndicator += menuOption.length;
		}
		
		// After the last option exactly one byte, the trailing byte, must remain.
		if(positionIndicator != command.length - 1)
		{
			debugTime("[IFPinPad7505DriverML-getMenuOptionArray] the data contains unexpected bytes\n");
			throw new Exception(new String(STSSerialPortConstants.INVALID_TRANSMITTED_DATA));	
		}
			
		return(menuOptions);
	}

	/**
	 * Returns 7 version bytes taken from offset 20 of the device's version reply, followed by 90
	 * 00. A failed read, or a reply too short for the copy, gives EMV_FIRMWARE_VERSION_DEFAULT.
	 */
	private byte[] getEMVVersion(int timeout)
	{
		try
		{
			byte [] fullVersion = exchangeAPDU(READ_VERSION,timeout);
			if(fullVersion!=null && fullVersion.length>2 && 
                           fullVersion[fullVersion.length-2] == (byte)0x90 && fullVersion[fullVersion.length-1] == (byte)0)
			{
				byte [] emvVersion = new byte[9];
				System.arraycopy(fullVersion,20,emvVersion,0,emvVersion.length);
				emvVersion[7] = (byte)0x90;
				emvVersion[8] = (byte)0x00;
				return(emvVersion);
			}
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-getEMVVersion] Exception:"+e.getMessage()+"\n");
			return(STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT);
		}
		return(STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT);
	}
	

	/**
	 * Timeout in ms for link-level waits: each send attempt and each acknowledgement after a
	 * rejected frame.
	 */
	private static final int LINKLEVELTIMEOUT = 2000;
	private static final int SENDATTEMPTS = 3;
	private static final int RECEIVEATTEMPTS = 3;
	/**
	 * Offsets of the start byte, length high byte, length low byte, control byte and first data
	 * byte in an unstuffed frame.
	 */
	private static final int STRT = 0;
	private static final int LEN1 = 1;
	private static final int LEN0 = 2;
	private static final int CTL = 3;
	private static final int DATA = 4;
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	/**
	 * Any frame byte from 0 to DLE is sent as DLE followed by the value plus 0x20, so STX and ETX
	 * appear only at the frame ends.
	 */
	private static final byte ACK1 = 0x05;
	private static final byte ACK0 = 0x06;
	private static final byte DLE = 0x07;
	/**
	 * As unsigned bytes these are 0xFA, 0xFB and 0xFE, all above DLE, so control bytes are never
	 * stuffed.
	 */
	private static final byte CTL_DATA0 = -6;
	private static final byte CTL_DATA1 = -5;
	private static final byte CTL_SETUPLINK = -2;
	
	private static final byte[] NO_DATA = new byte[0];
	private static final byte[] ACK_DATA0 = {ACK0};
	private static final byte[] ACK_DATA1 = {ACK1};
	/**
	 * receiveMessage returns this in place of an empty link-setup reply, and transportLayer
	 * compares against it to confirm the setup.
	 */
	private static final byte[] LINKSETUP_OK = {(byte)0xA5, (byte)0xC3, (byte)0x96};

	/**
	 * Sent by transportLayer to abort a device operation after an interrupt or a PIN cancel.
	 */
	private static final byte[] CANCEL = {(byte)0xFF,(byte)0x0B,0x00,0x00,0x00};


	/**
	 * Tells isNotify whether the port read waits for an ACK byte (true, while sending) or for a
	 * frame's ETX (false, while receiving).
	 */
	private boolean linkLevelNotify = true;
	/**
	 * False forces a link setup on the next transportLayer call. Every failed send or receive,
	 * cancel and reset clears it.
	 */
	private boolean synced = false;
	/**
	 * Sequence bit of the next frame sent; it selects DATA1 or DATA0 and the ACK expected back.
	 */
	private boolean txcnt = false;
	/**
	 * Sequence bit expected on the next frame received; it flips only when a non-empty frame
	 * arrives.
	 */
	private boolean rxcnt = false;
	/**
	 * Sends one message and returns the device's reply of at least two bytes, or a status
	 * constant. When not synced, it first sends a link-setup frame and requires LINKSETUP_OK back;
	 * it leaves txcnt and rxcnt both true, so the first data frame goes out as DATA1.
	 */
	public synchronized byte[] transportLayer(byte[] message, int timeout)
	{
		byte[] additionalData,CLResponse;
		
		debugBytes("\n[IFPinPad7505DriverML-transportLayer] Timeout:"+timeout+" Entered with:",message,true);
		isTransportLayerInterrupt = false;
		try
		{
			if(synced==false)
			{
				debugTime("[IFPinPad7505DriverML-transportLayer] Not synced - DO SYNC\n");
				linkLevelNotify = true;
				txcnt = false;
				
				// Counts setups that got no ACK; the tenth failure in a row makes the next setup
				// reboot the port first.
				if(serialPortNotRespCnt >= REBOOT_PORT_AT_CNT)
				{
					debugTime("[IFPinPad7505DriverML-transportLayer] Going to portReboot due to :"+serialPortNotRespCnt+" SERIAL_PORT_NOT_RESPONDING\n");
					serialPortNotRespCnt = 0;
					portReboot();
				}
				if((additionalData=sendMessage(NO_DATA,txcnt,true)) == null)
				{
					debugTime("[IFPinPad7505DriverML-transportLayer] additionalData null (cnt:"+serialPortNotRespCnt+") - return SERIAL_PORT_NOT_RESPONDING\n");
					serialPortNotRespCnt++;
					return(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
				}
				txcnt = !txcnt;
				linkLevelNotify=false;
				rxcnt = false;
				if((CLResponse=receiveMessage(additionalData,timeout,rxcnt)) == null)
				{
					debugTime("[IFPinPad7505DriverML-transportLayer] additionalData null - return SERIAL_PORT_COMMUNICATIONS_ERROR\n");
					return(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
				}
				// Any setup reply other than exactly LINKSETUP_OK, including an empty one, fails
				// the call and leaves synced false.
				if(CLResponse.length!=LINKSETUP_OK.length)
				{
					if(CLResponse!=null)
						debugBytes("[IFPinPad7505DriverML-transportLayer] response.length("+CLResponse.length+")!="+LINKSETUP_OK.length+":",CLResponse);
					debugTime("[IFPinPad7505DriverML-transportLayer] return SERIAL_PORT_GENERAL_ERROR\n");
					return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);
				}
				
				for(int ix=0;ix<LINKSETUP_OK.length;ix++)
				{
					if(CLResponse[ix]!=LINKSETUP_OK[ix])
					{
						debugBytes("[IFPinPad7505DriverML-transportLayer] response!=LINKSETUP_OK:",CLResponse);
						return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);
					}
				}
				debugTime("[IFPinPad7505DriverML-transportLayer] Setting synced=true NOW SYNCED\n");
				serialPortNotRespCnt = 0;
				rxcnt = !rxcnt;
				// firstEvent is set each time the link is (re)established.
				firstEvent = true;
				synced = true;
			}
			linkLevelNotify = true;
			if((additionalData=sendMessage(message,txcnt,false)) == null)
			{
				debugTime("[IFPinPad7505DriverML-transportLayer] additionalData is null,Setting synced=false - SERIAL_PORT_NOT_RESPONDING\n");
				synced = false;
				return(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
			}
			txcnt = !txcnt;
			linkLevelNotify=false;

			if((CLResponse=receiveMessage(additionalData,timeout,rxcnt)) == null)
			{
				debugTime("[IFPinPad7505DriverML-transportLayer] response is null,Setting synced=false - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
				synced = false;
				return(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
			}
			else if(CLResponse.length==0 && isTransportLayerInterrupt || (CLResponse.length==0 && terminal.pinVerification.getPinCancelControl() != 0))
			{
				// An empty reply after an interrupt or an active PIN cancel means the device is
				// still busy, so CANCEL is sent and its reply read before reporting the command as
				// cancelled.
				debugTime("[IFPinPad7505DriverML-transportLayer] User Interaction Bypass - sending cancel command\n");
				linkLevelNotify = true;
				if((additionalData=sendMessage(CANCEL,txcnt,false)) == null)
				{
					debugTime("[IFPinPad7505DriverML-transportLayer] additionalData from CANCEL is null,Setting synced=false - SERIAL_PORT_NOT_RESPONDING\n");
					synced = false;
					return(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
				}
				txcnt = !txcnt;
				linkLevelNotify=false;
				if((CLResponse=receiveMessage(additionalData,globalTimeout,rxcnt)) == null)
				{
					debugTime("[IFPinPad7505DriverML-transportLayer] response from CANCEL is null,Setting synced=false - SERIAL_PORT_COMMUNICATIONS_ERROR\n");
					synced = false;
					return(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
				}
				synced = false;
				return(STSSerialPortConstants.COMMAND_WAS_CANCELLED);
			}
			
			// An empty reply without cancel leaves the sequence bit as is but clears synced, so
			// the next call sets the link up again.
			if(CLResponse.length!=0)
				rxcnt = !rxcnt;
			else
			{
				synced = false;
			}
				
			// A one-byte or empty reply is reported as not responding.
			if(CLResponse.length<2)
			{
				debugBytes("[IFPinPad7505DriverML-transportLayer] Response too short (return SERIAL_PORT_NOT_RESPONDING",CLResponse);
				return(STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING);
			}
			else
				return(CLResponse);
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-transportLayer] Exception :"+e.getMessage()+"\n");
			return(new STSCardReaderException(e.toString()).getErrorResponse());
		}
        catch (Error e)
        {
            debugTime("[IFPinPad7505DriverML-transportLayer] Error  :"+e.getMessage()+"\n");
            return(new STSCardReaderException(e.toString()).getErrorResponse());
        }
		
	}
	/**
	 * Frames message with the control byte for seqno, or with a setup control byte when resync is
	 * set, then sends it up to three times. It returns the bytes that followed the matching ACK,
	 * which begin the device's reply frame, or null when no matching ACK arrives.
	 */
	private byte[] sendMessage(byte[] message,boolean seqno,boolean resync)
		throws UnsupportedCommOperationException, IOException
	{	
		int ix,iy,sendAttempts,lrc;

		
		try	
		{
			debugBytes("[IFPinPad7505DriverML-sendMessage] seqno:"+seqno+" resync:"+((resync)?"y":"n")+" Entered with",message,true);
			byte[] LLMessage = new byte[message.length + 6];
			LLMessage[STRT] = STX;
			// The length field counts control byte, data and check byte, so it is the data length
			// plus 2.
			LLMessage[LEN1] = (byte) ((LLMessage.length - 4) / 256);
			LLMessage[LEN0] = (byte) ((LLMessage.length - 4) % 256);
			if(resync)
			{
				debugTime("[IFPinPad7505DriverML-sendMessage] resync-flush Port\n");
				// Before a setup frame, a 200 ms exchange with nothing to send is done and
				// whatever it reads is dropped.
				port.physicalLayer(NO_DATA,200);
				LLMessage[CTL] = CTL_SETUPLINK;
			}
			else
				LLMessage[CTL] = seqno ? CTL_DATA1 : CTL_DATA0;
			LLMessage[LLMessage.length - 1] = ETX;
			// The check byte is the XOR of STX, both length bytes, the control byte and every data
			// byte. Example: an empty setup frame is 02 00 02 FE FE 03, and after stuffing 02 07
			// 20 07 22 FE FE 03.
			lrc = LLMessage.length - 2;
			LLMessage[lrc] = STX;
			LLMessage[lrc] ^= LLMessage[LEN1];
			LLMessage[lrc] ^= LLMessage[LEN0];
			LLMessage[lrc] ^= LLMessage[CTL];
			ix = 0;
			iy = DATA;
			for(; ix < message.length; ix++)
			{
				LLMessage[iy] = message[ix];
				LLMessage[lrc] ^= LLMessage[iy++];
			}
			// Stuffing covers every byte from LEN1 through the check byte; the leading STX and
			// trailing ETX are copied unchanged.
			ix = LEN1;
			iy = 0;
			for(; ix < LLMessage.length - 1; ix++)
			{
				if((0xFF & LLMessage[ix]) <= DLE)
					iy++;
			}
			if(iy > 0)
			{
				byte [] temp = LLMessage;
				LLMessage = new byte[temp.length+iy];
				ix = LEN1;
				iy = LEN1;
				for(; ix < temp.length - 1; ix++)
				{
					if((0xFF & temp[ix]) <= DLE)
					{
						LLMessage[iy++] = DLE;
						LLMessage[iy++] = (byte)(temp[ix]+0x20);
					}
					else
						LLMessage[iy++] = temp[ix];
				}
				LLMessage[STRT]  = temp[0];
				LLMessage[LLMessage.length - 1] = temp[temp.length-1];
			}

			for(sendAttempts = 0 ; sendAttempts<SENDATTEMPTS; sendAttempts++)
			{
				debugBytes("[IFPinPad7505DriverML-sendMessage] attempt:"+sendAttempts+" timeout:"+LINKLEVELTIMEOUT+" Sending:",LLMessage);
				byte CLResponse [] = port.physicalLayer(LLMessage,LINKLEVELTIMEOUT);			
				debugBytes("[IFPinPad7505DriverML-sendMessage] Received:",CLResponse);
				// Scans the reply from its end: the expected ACK ends the scan with a hit. If the
				// other ACK is met first, ix is set to -1 so the loop exits and the attempt fails.
				for(ix=CLResponse.length-1;ix>=0;ix--)
				{
					if(seqno)
					{
						if(CLResponse[ix] == ACK1)
							break;
						else if(CLResponse[ix] == ACK0)
							ix = -1;
					}
					else
					{
						if(CLResponse[ix] == ACK0)
							break;
						else if(CLResponse[ix] == ACK1)
							ix = -1;
					}
				}
				if(ix >=0)
				{
					byte [] additionalData = new byte[CLResponse.length-ix-1];
					System.arraycopy(CLResponse,ix+1,additionalData,0,additionalData.length);
					debugBytes("[IFPinPad7505DriverML-sendMessage] ix:"+ix+" returning :",CLResponse);
					return(additionalData);
				}
			}
			debugTime("[IFPinPad7505DriverML-sendMessage] return null\n");
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-sendMessage] Exception :"+e.getMessage()+"\n");
		}
		catch (Error er)
		{
			debugTime("[IFPinPad7505DriverML-sendMessage] Error :"+er.getMessage()+"\n");
		}
		return(null);
	} 
	
	/**
	 * Builds one device frame from additionalData plus further port reads, then unstuffs it,
	 * checks its ends, check byte, length and control byte, and acknowledges it. It returns the
	 * payload, LINKSETUP_OK for an empty setup frame, NO_DATA when the port stays silent, or null
	 * after three rejected frames or an error.
	 */
	private byte[] receiveMessage(byte[] additionalData,int timeout,boolean seqno)
		throws UnsupportedCommOperationException, IOException
	{	
		byte [] sendData,CLResponse;
		byte bx;
		int ix,iy,receiveAttempts;
		int etxPtr;
		int stxPtr;

		try
		{
			debugBytes("[IFPinPad7505DriverML-receiveMessage] timeout:"+timeout+" seqno:"+seqno+" additionalData:",additionalData);
			sendData = NO_DATA;
			if(additionalData==null)
				CLResponse = NO_DATA;
			else
				CLResponse = additionalData;
						
			receiveLoop:
			for(receiveAttempts = 0 ; receiveAttempts<RECEIVEATTEMPTS; receiveAttempts++)
			{
				debugBytes("[IFPinPad7505DriverML-receiveMessage]  receiveAttempt:"+receiveAttempts+" CLResponse:",CLResponse);
				if(CLResponse.length==0)
				{
				
					debugBytes("[IFPinPad7505DriverML-receiveMessage] CLResponse.length=0,  timeout:"+((sendData.length==0)?timeout:LINKLEVELTIMEOUT)+" Sending:",sendData);
					// With nothing to acknowledge it waits the caller's timeout for the answer;
					// after sending an ACK it waits only LINKLEVELTIMEOUT.
					CLResponse = port.physicalLayerAdvanced(sendData,(sendData.length==0)?timeout:LINKLEVELTIMEOUT,false,false);
					debugBytes("[IFPinPad7505DriverML-receiveMessage] Received:",CLResponse);
					if(CLResponse.length==0)
					{
						debugTime("[IFPinPad7505DriverML-receiveMessage] return NO_DATA\n");
						return(NO_DATA);
					}	
					// Reads do not use up an attempt; only rejected frames do.
					receiveAttempts--;
					sendData = NO_DATA;
					continue;
				}
				etxPtr = -1;
				stxPtr = -1;
				// Scans from the end so the last ETX and last STX are taken. If either is missing
				// or STX comes after ETX, more bytes are read and appended.
				for(ix=CLResponse.length-1;ix>=0;ix--)
				{
					if(etxPtr<0 && CLResponse[ix]==ETX)
						etxPtr = ix;
					if(stxPtr<0 && CLResponse[ix]==STX)
						stxPtr = ix;
				}
				if(etxPtr<0 || stxPtr<0 || stxPtr>etxPtr)
				{
					byte [] portResponse = port.physicalLayerAdvanced(sendData,timeout,false,false);
					if(portResponse.length==0)
					{
						debugTime("[IFPinPad7505DriverML-receiveMessage] Port response=0 - return NO_DATA\n");
						return(NO_DATA);
					}
					byte [] temp = CLResponse;
					CLResponse = new byte[temp.length+portResponse.length];
					System.arraycopy(temp,0,CLResponse,0,temp.length);
					System.arraycopy(portResponse,0,CLResponse,temp.length,portResponse.length);
					receiveAttempts--;
					sendData = NO_DATA;
					continue;
				}
				iy = 0;
				for(ix=stxPtr+1;ix<etxPtr;ix++)
				{
					if(CLResponse[ix]==DLE)
						iy++;
				}
				byte [] temp = CLResponse;
				// Each DLE removes one byte, so the unstuffed frame is etxPtr - stxPtr + 1 minus
				// the DLE count.
				CLResponse = new byte[etxPtr-stxPtr-iy+1];
				iy = 0;
				for(ix=stxPtr;ix<etxPtr+1;ix++)
				{
					if(temp[ix] == DLE)
					{
						ix++;
						// Two DLEs in a row reject the frame with the ACK of the opposite sequence
						// bit and wait for the next one.
						if(temp[ix] == DLE)
						{
							sendData = seqno ? ACK_DATA0 : ACK_DATA1;
							CLResponse = NO_DATA;
							debugTime("[IFPinPad7505DriverML-receiveMessage] Got 2DLE's in succession - continue RECEIVE MESSAGE\n");
							continue receiveLoop;
						}
						else
							CLResponse[iy++] = (byte)(temp[ix]-0x20);
					}
					else
						CLResponse[iy++] = temp[ix];
				}
								
				// A frame needs at least STX, two length bytes, control, check byte and ETX.
				if(CLResponse.length<DATA+2)
				{
					debugBytes("[IFPinPad7505DriverML-receiveMessage] CLResponse.length<6 - return null",CLResponse);
					return(null);
				}
				if(CLResponse[STRT] != STX || CLResponse[CLResponse.length-1] != ETX)
				{
					debugBytes("[IPPinPad7505Driver-receiveMessage] BAD CLResponse - return null",CLResponse);
					return(null);
				}
				debugBytes("[IFPinPad7505DriverML-receiveMessage] seqno:"+seqno+" CLResponse=:",CLResponse);
				byte [] message = new byte[CLResponse.length - DATA - 2];
				for(bx=CLResponse[STRT],ix=LEN1;ix<DATA;ix++)
						bx^=CLResponse[ix];
	

				for(ix=0,iy=DATA;ix<message.length;ix++)
				{
					message[ix] = CLResponse[iy];
					bx ^= CLResponse[iy++];
				}
				// A check byte mismatch rejects the frame with the ACK of the opposite sequence
				// bit.
				if(bx != CLResponse[CLResponse.length-2])
				{
					sendData = seqno ? ACK_DATA0 : ACK_DATA1;
					CLResponse = NO_DATA;
					continue;
				}
				// The data length must equal the length field minus 2; a mismatch falls through to
				// the rejection below.
				if(message.length == (0xFF & CLResponse[LEN1])*256+(0xFF & CLResponse[LEN0])-2)
				{
					switch(CLResponse[CTL])
					{
						// A frame with the other sequence bit is acknowledged with its own ACK and
						// dropped, and the wait continues for the expected one.
						case CTL_DATA1:
							if(seqno)
								break;
							sendData = ACK_DATA1;
							CLResponse = NO_DATA;
							debugTime("[IFPinPad7505DriverML-receiveMessage] CTL_DATA1 send ACK_DATA1 - continue RECEIVEMESSAge\n");
							continue;
						case CTL_DATA0:
							if(!seqno)
								break;
							sendData = ACK_DATA0;
							CLResponse = NO_DATA;
							debugTime("[IFPinPad7505DriverML-receiveMessage] CTL_DATA0 send ACK_DATA0 - continue RECEIVEMESSAGE\n");
							continue;
						// A setup frame is accepted only without payload, and then the fixed
						// LINKSETUP_OK stands in for it.
						case CTL_SETUPLINK:
							if(message.length!=0)
							{
								sendData = seqno ? ACK_DATA0 : ACK_DATA1;
								debugBytes("[IFPinPad7505DriverML-receiveMessage] CTL_SETUPLINK  continue RECEIVEMESSAGE sendData:",sendData);
								CLResponse = NO_DATA;
								continue;
							}
							message = LINKSETUP_OK;
							break;
						default:
							sendData = seqno ? ACK_DATA0 : ACK_DATA1;
							CLResponse = NO_DATA;
							debugBytes("[IFPinPad7505DriverML-receiveMessage] default  continue RECEIVEMESSAGE sendData:",sendData);
							continue;
					}
					debugBytes("[IFPinPad7505DriverML-receiveMessage] sending ACK",(seqno ? ACK_DATA1 : ACK_DATA0));
					// The accepted frame is acknowledged, write-only, with the ACK for the
					// expected sequence bit before the payload is returned.
					port.physicalLayerWriteOnly((seqno ? ACK_DATA1 : ACK_DATA0), LINKLEVELTIMEOUT);
					debugBytes("[IFPinPad7505DriverML-receiveMessage] return message:",message);
					return(message);

				}
				
				sendData = seqno ? ACK_DATA0 : ACK_DATA1;
				CLResponse = NO_DATA;
			}
			debugTime("[IFPinPad7505DriverML-receiveMessage] return null\n");
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-receiveMessage] Exception :"+e.getMessage()+" return null\n");
		}
		catch (Error er)
		{
			debugTime("[IFPinPad7505DriverML-receiveMessage] Error :"+er.getMessage()+" return null\n");
		}		
		
		return(null);
	} 
	
	/**
	 * Decides whether the bytes read so far complete the current port read. An empty read counts
	 * as complete; while linkLevelNotify is set, an ACK0 or ACK1 anywhere completes it, and
	 * otherwise an ETX does.
	 */
	public boolean isNotify(byte[] data,int length)
	{
		boolean retVal = false;
		try
		{
			if(length==0)
				return(true);
			if(linkLevelNotify)
			{
				if(length>0)
				{
					for(int ix=length-1;ix>=0;ix--)
					{
						if(data[ix]==ACK0 || data[ix]==ACK1)
						{
							retVal = true;
							break;
						}
					}
				}
			}
			else
			{
				if(length>0)
				{
					for(int ix=length-1;ix>=0;ix--)
					{
						if(data[ix]==ETX)
						{
							retVal = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-isNotify] Exception:"+e.getMessage()+"\n");
		}
		return(retVal);
	}
	/**
	 * Set by interruptTransportLayer and cleared at the start of every transportLayer call; with
	 * an empty reply it triggers the CANCEL path.
	 */
	private boolean isTransportLayerInterrupt = false;
	private boolean allowInterrupt = false;
	/**
	 * Has effect only while protocolLayer is running PIN entry or a menu command. It marks the
	 * interrupt and breaks off the pending port read.
	 */
	public void interruptTransportLayer()
	{
		try
		{
			if(allowInterrupt)
			{
				isTransportLayerInterrupt = true;
				port.interruptPhysicalLayer();
			}
		}
		catch (Exception e)
		{
			debugTime("[IFPinPad7505DriverML-interruptTransportLayer Exception :"+e.getMessage()+"\n");
		}
		catch (Error er)
		{
			debugTime("[IFPinPad7505DriverML-interruptTransportLayer] Error :"+er.getMessage()+"\n");
		}
	}
	public byte[] powerOff()
	{
		return(exchangeAPDU(STSSerialSmartCardReader.POWER_OFF,globalTimeout));
	}
	/**
	 * Used by transportLayer after REBOOT_PORT_AT_CNT failed setups. open clears readMode and msr,
	 * so background MSR stays off until the next reset command.
	 */
	public void portReboot()
	{
		try
		{	
			synced = false;
			debugTime("[IFPinPad7505Drive-portReboot] - Doing Close\n");
			close();
			Thread.sleep(1000);
			debugTime("[IFPinPad7505Drive-portReboot] - Doing Open\n");
			open();
		} 
		catch (Exception e)
		{
			debugTime("[IFPinPad7505Drive-portReboot] Exception :"+e.getMessage()+"\n");
		}
        catch (Error e)
		{
			debugTime("[IFPinPad7505Drive-portRebboot] Error:"+e.getMessage()+"\n");
		}
	}
}
