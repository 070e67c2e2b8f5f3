/*
 * Drives a serial magnetic-stripe card reader for an STSTerminal and hands its track data back as
 * STS-style status byte arrays. openMsr configures and opens the port from the terminal registry.
 * Every reader command then goes through transportLayer, which frames the command, waits for a DLE
 * ACK and fetches the framed reply with DLE ENQ. getBackgroundTracks uses apduReadBackgroundTracks
 * to read both tracks, repack them as status/length/data records and cache them in msr; getTrack
 * later cuts one track out of that cache. Nearly every operation needs state set by openMsr, and
 * background reads also need backgroundMagEnabled, which getBackgroundTracks sets itself when a
 * read ends with status 8E 0C.
 */
package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.common.STSConstants;
import sts.common.STSRegistryException;
import sts.drivers.common.STSSerialConnection;
import sts.drivers.common.STSSerialPort;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;
import sts.drivers.common.SerialPortIsNotify;

import symantec.itools.util.Timer;

public class BpadLLevelMsrDriver implements STSSerialPortConstants, STSConstants
{
	
	/**
	 * Port settings built in openMsr from the registry and dropped by closeMsr.
	 */
	private STSSerialConnection magReaderConnection;

    /**
     * Port that transportLayer writes to and reads from; it is non-null only between openMsr and
     * closeMsr.
     */
    private STSSerialPort magReaderPort;

    /* Timeouts for reader commands */
    protected int globalTimeout = 3000;
	/**
	 * Reply wait in milliseconds that transportLayer uses for reset, sleep and wake commands;
	 * globalTimeout is used instead for the background track reads.
	 */
	protected int generalTimeout = 3000;

	/* Initial reader state is closed */
    private boolean state = false;

    /* Max number of reads without track data before the stored track data is cleared. */
    private final int MAXMSRCOUNT = 140;
    
    
    //Constants used with Omron Card Reader
	byte[] OMRON_PERMISSION_ON 			= {(byte)'C',(byte)':',(byte)'0'};  		//"C:0";
	byte[] OMRON_PERMISSION_OFF 		= {(byte)'C',(byte)':',(byte)'1'};			//"C:1";
	byte[] MAG_DATA_AVAILABLE   		= {(byte)'C',(byte)'1',(byte)'0'};			//"C10";
	byte[] OMRON_RESET		    		= {(byte)'C',(byte)'0',(byte)'0'};			//"C00";		
	/**
	 * Reads all tracks; apduReadBackgroundTracks accepts the reply only when it starts with 'P'
	 * and has '4' at offset OMRON_RDT.
	 */
	byte[] OMRON_GET_TRACK_ALL 	    	= {(byte)'C',(byte)'6',(byte)'A',(byte)'4'};//"C6A4";
	byte[] OMRON_GET_TRACK2 	    	= {(byte)'C',(byte)'6',(byte)'9',(byte)'2'};//"C692";

	/**
	 * Offsets into an unframed reply: byte OMRON_JDG holds the result 'P' or 'N', and byte
	 * OMRON_RDT selects how apduReadBackgroundTracks parses the rest.
	 */
	private final int OMRON_JDG       = 0;
	private final byte OMRON_OK		  = 'P';
	private final int OMRON_RES       = 3;
    private final int OMRON_RDT		  = 5;
    private final byte OMRON_BAD	  = 'N';
    private final int OMRON_TXT 	  = 2;
        
    /**
     * Milliseconds transportLayer waits for DLE ACK after each send of a framed command.
     */
    private final int OMRON_WAIT_DLEACK  = 100;
    
	/**
	 * Attempts allowed in each of the two transportLayer phases, the ACK wait and the reply fetch.
	 */
	private final int comms_tries_max = 3;
	/**
	 * Framing bytes; a DLE inside the payload is sent twice so the reader cannot mistake it for
	 * the DLE that starts or ends a frame.
	 */
	private final byte OMRON_DLE = 0x10;
	private final byte OMRON_STX = 0x02;
	private final byte OMRON_ETX = 0x03;
	private final byte OMRON_ACK = 0x06;

	/**
	 * Sent after the ACK to ask for the reply frame, and sent again whenever a reply frame is
	 * malformed or fails its check byte.
	 */
	private final byte[] OMRON_DLE_ENQ = {OMRON_DLE,0x05};
	
	private STSTerminal terminal;
	/**
	 * Starts true, so the first wakeUp after openMsr sends the permission-on command.
	 */
	private boolean amAsleep = true;
	/**
	 * Gate checked by apduReadBackgroundTracks; the enable call sets it, and both the disable call
	 * and closeMsr clear it.
	 */
	private boolean backgroundMagEnabled = false;
    
	/**
	 * Cached track data in the layout built by apduReadBackgroundTracks: per track a status byte,
	 * a two-byte length and the data, then two status bytes. It is null when no card data is held.
	 */
	private byte[] msr;
	/**
	 * Number of polls without data still allowed before msr is cleared; reset to MAXMSRCOUNT
	 * whenever a read succeeds.
	 */
	private int msrCount;
	
    /**
     * Owned by the caller; getTrack reads the tracks itself only when this timer is not enabled.
     */
    protected Timer cardInsertionStatusPolling;
    /**
     * Shared by getTrack and getBackgroundTracks, so each call overwrites the last result.
     */
    protected byte[] response;


    /**
     * Only stores its collaborators; the port is not opened until openMsr.
     */
    public BpadLLevelMsrDriver(STSTerminal terminal, Timer cardInsertionStatusPolling)
	{
		this.terminal = terminal;
		this.cardInsertionStatusPolling = cardInsertionStatusPolling;
	}




    /**
     * Configures and opens the reader port; a second call while already open does nothing.
     * Registry or port failures are rethrown as STSCardReaderException.
     */
    public void openMsr() throws STSCardReaderException
    {
		if(state)
		{
			return;
		}
       
		magReaderConnection = new STSSerialConnection();
		try
		{
			// Port name, baud rate and poll interval all come from registry entry 1 for the smart
			// card reader.
			magReaderConnection.setPortName (terminal.registry.getSmartCardReaderPort (1));
			debugTime (  "[BpadMsr-openMsr] Using port :" + terminal.registry.getSmartCardReaderPort (1) + " for mag stripe driver\n");
			magReaderConnection.setBaudRate (terminal.registry.getSmartCardReaderBaudrateInitial (1));
			debugTime (  "[BpadMsr-openMsr] Using baud rate " + terminal.registry.getSmartCardReaderBaudrateInitial (1) + " for mag stripe driver\n");
			magReaderConnection.setPollIntervalTime (terminal.registry.getSmartCardReaderPollInterval (1));
			debugTime (  "[BpadMsr-openMsr] Using poll interval " + terminal.registry.getSmartCardReaderPollInterval (1) + " for mag stripe driver\n");
		}
		catch (STSRegistryException ex)
		{
			throw new STSCardReaderException ("Unable to configure mag stripe port. ", ex);
		}
        
		debugTime (  "[BpadMsr-openMsr] Configuring connection");
		magReaderConnection.setOwnerName (terminal.getClass().getName());
		magReaderConnection.setDatabits (8);
		magReaderConnection.setParity (2);
		magReaderConnection.setFlowControlIn(1);
		magReaderConnection.setStopbits (1);
		debugTime (  "[BpadMsr-openMsr] Connect to port");
        
		magReaderPort = new STSSerialPort();
		magReaderPort.setConnection (magReaderConnection);

        try
		{
			debugTime (  "[BpadMsr-openMsr] Open port");
			// The callback tells the port when the bytes read so far form a complete reply (see
			// isNotifySecondary).
			magReaderPort.open (new SecondSerialPortDevice());
		}
        catch (STSSerialPortException se)
		{
			throw new STSCardReaderException("Unable to open port: " + String.valueOf(String.valueOf(se.toString())));
		}

		// Track data is expected only after this point, so the empty-poll countdown starts full.
		msrCount = MAXMSRCOUNT;
        state = true;
	}
	
	
	
	/**
	 * Safe to call when nothing is open; it leaves the driver needing openMsr and
	 * apduEnableBackgroundTracks again.
	 */
	public void closeMsr()
	{
		debugTime (  "[BpadMsr-closeMsr] Close MSR");
		if (magReaderPort != null)
		{
			magReaderPort.close();
			magReaderPort = null;
		}

        magReaderConnection = null;
        state = false;
        backgroundMagEnabled = false;
	}

	
    public boolean getState()
	{
        return(state);
	}

	/**
	 * Fixed mode 1, the only mode that getBackgroundTracks accepts.
	 */
	public int getReadMode()
	{
		return 1;
	}



    /**
     * Returns one track from msr as 3B, data, 3F, check byte, then the two RESP_OK bytes. If the
     * track is absent or its status is bad, it returns RESP_OK alone. If the driver is closed or
     * the number is not 1 or 2, it returns the not-supported status.
     */
    public byte[] getTrack (int trackNumber)
    {
        int track;
        int trackLength;
        int i;
        int pos;
        int bcc;

		try
		{
			/* Send results of req previously in getBackgroundTacks */
			debugTime (  "[BpadMsr-getTrack] Track number: " + trackNumber + "\n");
			if (!state)
			{
				return (INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
			}

			/* Ensure trackNumber is valid */
			if ((trackNumber != 1) && (trackNumber != 2))
			{
				return (INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
			}

			/* Do a read all reader tracks, */
			debugTime (  "[BpadMsr-getTrack] :while true;\n");
			// With the polling timer off, no background reads have filled msr, so a fresh read is
			// made here with the old cache cleared.
			if (!cardInsertionStatusPolling.isEnabled())
			{
				debugTime (  "[BpadMsr-getTrack] :if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
				getBackgroundTracks(true);
			}

			// Set after the read above, because getBackgroundTracks also writes response and its
			// status must not be returned as track data.
			response = STSSerialPortConstants.RESP_OK;

			// The cache is used only if it is long enough for both track headers and ends with 90
			// 00 as built by apduReadBackgroundTracks.
			if ((msr != null) &&
				(msr.length >= 12) &&
				(msr[msr.length - 2] == (byte) 0x90) &&
				(msr[msr.length - 1] == (byte) 0)
				)
			{
				debugBytes("[BpadMsr-getTrack] msr: ", msr, true);

				pos = 0;
				// Walks the track 1 record and then the track 2 record; pos must advance past
				// every record so track 2 is found even when track 1 is skipped.
				for (track = 1; track < 3; track++)
				{
					byte trackOK = msr[pos++];
					trackLength = 0;
					// The length is big-endian in two bytes, as written by
					// apduReadBackgroundTracks.
					trackLength += msr[pos++] << 8;
					trackLength += msr[pos++];

					// Status 0 means the reader reported that track as good.
					if (trackOK == 0x0)
					{
						byte[] trackBuffer = new byte[trackLength];
						if (trackLength > 0)
						{
							System.arraycopy(msr,pos,trackBuffer,0,trackLength);
							pos += trackLength;
						}

						if (track == trackNumber)
						{
							// Longitudinal check over low nibbles: starting from 0xB (the low
							// nibble of 3B) and ending with 0xF (the low nibble of 3F), it equals
							// the XOR of the sentinels and all data nibbles. For data 31 32:
							// B^1=A, A^2=8, 8^F=7, giving 3B 31 32 3F 07 followed by the OK bytes.
							bcc = 0xB;
							for (i = 0; i < trackLength; i++)
							{
								bcc ^= (trackBuffer[i] & 0xF);
							}
							bcc ^= 0xF;

							// Five extra bytes: start sentinel, end sentinel, check byte and two
							// status bytes.
							response = new byte[trackLength + 5];
							response[0] = 0x3B;
							System.arraycopy(trackBuffer,0,response,1,trackLength);
							response[trackLength + 1] = 0x3F;
							response[trackLength + 2] = (byte)bcc;
							response[trackLength + 3] = RESP_OK[0];
							response[trackLength + 4] = RESP_OK[1];
							break;
						}
					}
					else
					{
						// A bad-status record is skipped by its length so the next header is read
						// at the right offset.
						pos += trackLength;
					}

				}
			}
			else
			{
                debugTime("[BpadMsr-getTrack] msr: empty or invalid");
			}

			// Callers read track 1 before track 2, so the cache is cleared once track 2 has been
			// taken and the next card starts clean.
			if (trackNumber == 2)
			{
				msr = null;
			}
			debugBytes("[BpadMsr-getTrack] returns:", response);
			return response;
		}
        catch (Exception e)
		{
			debugTime (  "[BpadMsr-getTrack] Exception:" + String.valueOf(String.valueOf( e.getMessage() )));
			if (isDebugOn() )
			{
				e.printStackTrace();
			}
			// Failures come back as the exception's error status instead of being thrown.
			return (new STSCardReaderException (e.toString()).getErrorResponse());
		}
	}





	/**
	 * Synchronized so a background poll and a getTrack-triggered read cannot interleave their
	 * reader commands or their updates to msr and msrCount. It returns the raw result of the read
	 * and updates the cache as a side effect.
	 */
	public synchronized byte[] getBackgroundTracks (boolean clear)
	{
		debugTime (  "[BpadMsr-getBackgroundTracks] entered function with " + clear + "\n");
		try
		{
			// With clear set, stale data from an earlier card cannot survive a read that finds
			// nothing.
			if (clear)
				msr = null;

			if (!state)
			{
				return (INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
			}

			if (getReadMode() != 1)
			{
				return (INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
			}

			debugTime (  "[BpadMsr-getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
			response = apduReadBackgroundTracks (globalTimeout);
			debugBytes("[BpadMsr-getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:", response);

			// A result ending with 8E 0C is taken to mean background reads are not yet enabled, so
			// they are enabled and the read is retried once.
			if ((response.length > 1) && (response[response.length - 2] == (byte) 0x8E) && (response[response.length - 1] == 12))
			{
				// call APDU 'Set background tracks'
				apduEnableBackgroundTracks (globalTimeout);
				debugTime (  "[BpadMsr-getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
				response = apduReadBackgroundTracks (globalTimeout);
				debugBytes("[BpadMsr-getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU", response);
			}


			// On success the countdown restarts. The data is kept only when the packed result is
			// over 17 bytes, that is at least 10 data bytes across both tracks (8 bytes of headers
			// and status plus data).
			if ((response.length > 1) && (response[response.length - 2] == (byte) 0x90) && (response[response.length - 1] == 0))
			{
				msrCount = MAXMSRCOUNT;
				if (response.length > 17)
				{
					// store track data for sending later
					debugTime (  "[BpadMsr-getBackgroundTracks] Track length > 18 Storing track data\n");
					msr = response;
				}
				else
				{
					// too short to be valid track
					debugTime (  "[BpadMsr-getBackgroundTracks] Track length  < 18  Storing NULL\n");
					msr = null;
				}
			}
			else
			{
				debugTime(  "[BpadMsr-getBackgroundTracks] decrementing msrcount :" + msrCount + " until 0 before clearing mag buffer\n");
				// Starting from 140, the 141st empty poll in a row drives the count to -1, which
				// clears msr and restarts the count.
				msrCount--;
				// no mag track available, have been no available for max time so clear track data.
				if (msrCount < 0)
				{
					msrCount = MAXMSRCOUNT;
					debugTime (  "[BpadMsr-getBackgroundTrakcs] Reached maximum count storing NULL\n");
					msr = null;
				}
			}
			return response;
		}
		catch (Exception e)
		{
			debugTime (  "[BpadMsr-getBackgroundTracks] Exception:" + String.valueOf(String.valueOf( e.getMessage() )));
			if (isDebugOn())
			{
				e.printStackTrace();
			}
			return (new STSCardReaderException (e.toString()).getErrorResponse());
		}
	}





    /**
     * Sends the reset command and returns its result converted by omronResponseProcessing.
     */
    public byte[] resetReader()
    {
		byte[] stsResp;

		if (!state)
			return (INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);

		debugTime (  "[BpadMsr-resetReader] Trying to reset mag stripe reader \n");

		stsResp = apduResetReader();
        return (stsResp);
	}





    private byte[] apduResetReader()
    {
		if (state)
		{
			byte[] responseMAG = transportLayer(OMRON_RESET, generalTimeout);
            debugBytes("[BpadMsr-apduResetReader] Result of OMRON_RESET: ", responseMAG);
			return omronResponseProcessing(responseMAG);
		}
		else
		{
			return (INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
		}
	}




    /**
     * Grants read permission, requests all tracks and repacks a type '4' reply into the msr
     * layout. Every failure, including reply lengths that are not digits or run past the reply,
     * yields NO_BACKGROUND_MSR.
     */
    public byte[] apduReadBackgroundTracks(int timeout)
    {
		byte[] resp;
		int t1Length;
		int t2Length;
		String t1LengthString;
		String t2LengthString;
		String t1Data;
		String t2Data;
		byte[] s2b;


		debugTime("[BpadMsr-apduReadBackgroundTracks]");

		// This check comes before the state check, so a closed driver with background reads
		// disabled reports SET_BACKGROUND_MSR_ERROR.
		if( !backgroundMagEnabled )
		{
			return(SET_BACKGROUND_MSR_ERROR);
		}

        if(!state)
		{
			return(INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
		}
		try
		{
			// The result of the permission command is only logged; the track request is sent
			// whatever it returns.
			resp = transportLayer(OMRON_PERMISSION_ON, 5000);
            debugBytes("[BpadMsr-apduReadBackgroundTracks] Result of permission on:", resp);

            debugTime("[BpadMsr-apduReadBackgroundTracks] Entered function\n");

            resp = transportLayer(OMRON_GET_TRACK_ALL, timeout);
            debugBytes("[BpadMsr-apduReadBackgroundTracks] Response from reader: ", resp);

            // The reply must be 'P' and long enough to hold the status and length fields that end
            // at offset 15.
            if ((resp.length>15) && (resp[OMRON_JDG] == OMRON_OK )) 
			{
				switch(resp[OMRON_RDT])
				{
					case '4':
					{
						// Reader response: status of tracks 1 and 2 at offsets 6 and 8,
						// three digit lengths at 10 and 13, track data from offset 16.

						//copy the status values from transport module;
						String t1Status = new String(resp, 6, 2);
						// A status field of "00" marks a good track; anything else becomes status
						// byte 1 in the packed record.
						String t2Status = new String(resp, 8, 2);
						    
						//copy the length fields from transport module;
						t1LengthString  = new String(resp,10, 3);
						t2LengthString  = new String(resp,13, 3);

						// Lengths are three ASCII decimal digits, so each track can hold 0 to 999
						// bytes.
						t1Length = Integer.parseInt(t1LengthString);
						t2Length = Integer.parseInt(t2LengthString);
                                            
						//copy the track data from transport module;
						t1Data = new String(resp,16, t1Length);
						t2Data = new String(resp,16+t1Length, t2Length);

						// allocate enough space to hold the status flag plus 2 bytes of length info for tracks 1 and 2
						// 2 bytes for the terminator
						byte[] temp = new byte[6 + t1Length + t2Length + 2];

						// Record offsets in temp: with track lengths 3 and 5, temp is 16 bytes,
						// track 2's record starts at 6 and the status bytes at 14.
						int track1Start = 0;
						int track2Start = track1Start + 3 + t1Length;
						int terminatorStart = track2Start + 3 + t2Length;

						if (t1Status.equals("00"))
						{
							temp[track1Start] = 0;
						}
                        else
						{
							temp[track1Start] = 1;
						}

						if (t2Status.equals("00"))
						{
							temp[track2Start] = 0;
						}
                        else
						{
							temp[track2Start] = 1;
						}

						temp[track1Start + 1] = (byte)(t1Length >> 8);
						temp[track1Start + 2] = (byte)t1Length;

						temp[track2Start + 1] = (byte)(t2Length >> 8);
						temp[track2Start + 2] = (byte)t2Length;
                        
						if (t1Length > 0)
						{
							s2b = t1Data.getBytes();
							System.arraycopy(s2b,0,temp,track1Start + 3,t1Length);
						}

						if (t2Length > 0)
						{
							s2b = t2Data.getBytes();
							System.arraycopy(s2b,0,temp,track2Start + 3,t2Length);
						}

						temp[terminatorStart] = RESP_OK[0];
						temp[terminatorStart + 1] = RESP_OK[1];
                            
						// To get the reader back into 'waiting for card insertion'
						// state.
						transportLayer(OMRON_RESET, timeout);
						// Read permission is granted again after the reset so the reader can take
						// the next card.
						transportLayer(OMRON_PERMISSION_ON, timeout);

						debugBytes("[BpadMsr-apduReadBackgroundTracks] Return: ", temp);
						return temp;
					}
					default:
                    {
						// Any other read-data type still re-arms the reader, but it is reported as
						// no data.
						transportLayer(OMRON_RESET, timeout);
						transportLayer(OMRON_PERMISSION_ON, timeout);
						return(NO_BACKGROUND_MSR);
					}
				}
			}
      		    
			// An 'N' reply or a short reply is reported as no data without resetting the reader.
			return(NO_BACKGROUND_MSR);
		}
		catch(Exception e)
		{
			if (isDebugOn() )
			{
				e.printStackTrace();
			}
			debugTime("[BpadMsr-apduReadBackgroundTracks] Exception: " + String.valueOf(String.valueOf( e.getMessage() )));
			return(NO_BACKGROUND_MSR);
		}
		
	}


    /**
     * Only sets the flag read by apduReadBackgroundTracks; the reader itself is not sent a
     * command.
     */
    public byte[] apduEnableBackgroundTracks(int timeout)
    {
        if(state)
		{
            backgroundMagEnabled = true;
			return(RESP_OK);
		}
        else
		{
			return(INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
		}
	}


    /**
     * Only clears the flag, so later background reads return SET_BACKGROUND_MSR_ERROR until
     * re-enabled.
     */
    public byte[] apduDisableBackgroundTracks(int timeout)
    {
        if(state)
		{
			backgroundMagEnabled = false;
			return (RESP_OK);
		}
        else
		{
			return(INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
		}
	}


/**
 * Sends one command and returns the unframed reply, or a serial error status. Phase one sends the
 * frame up to three times, waiting for DLE ACK. Phase two sends DLE ENQ up to three times until a
 * reply frame passes its checks.
 */
public byte[] transportLayer(byte[] OmronCommand, int timeout)
{
	terminal.debug("\n");
	terminal.debugBytes("[BpadMsr-transportLayer] Entered with (timeout:" + timeout + ") command:", OmronCommand, true);
		

	int idx = 0;
	int pos = 0;
	byte[] OTPCommand;
	byte[] OTPResponse;    
	byte[] OmronResponse;
	byte checksum;
	int comms_tries;
	int OMRON_BCC;


	try
	{
		// Counts the DLE bytes in the payload, since each one takes an extra byte once doubled.
		for (idx = 0; idx < OmronCommand.length; idx++)
		{
			if (OmronCommand[idx] == OMRON_DLE)
				pos++;
		}
		// Frame layout: DLE STX, stuffed payload, DLE ETX, check byte. For "C00" that is 3 + 5 = 8
		// bytes.
		OTPCommand = new byte[OmronCommand.length + 5 + pos];
		OMRON_BCC = OTPCommand.length - 1;
		OTPCommand[OMRON_BCC - 2] = OMRON_DLE;
		OTPCommand[0] = OMRON_DLE;
		OTPCommand[1] = OMRON_STX;
		OTPCommand[OMRON_BCC] = OMRON_ETX;
		OTPCommand[OMRON_BCC - 1] = OMRON_ETX;

		// The check byte starts at ETX and XORs each payload byte once, before any doubling. For
		// "C00": 03^43=40, 40^30=70, 70^30=40.
		for (idx = 0,pos = 2; idx < OmronCommand.length; idx++)
		{
			OTPCommand[pos] = OmronCommand[idx];
			OTPCommand[OMRON_BCC] ^= OTPCommand[pos++];
			if (OmronCommand[idx] == OMRON_DLE)
				OTPCommand[pos++] = OMRON_DLE;
		}

		// A reply that is neither empty nor exactly DLE ACK just causes a resend; silence on the
		// last try returns SERIAL_PORT_NOT_RESPONDING at once.
		for(comms_tries = 0; comms_tries < comms_tries_max; comms_tries++)
		{
			terminal.debugBytes("[BpadMsr-transportLayer] (TIMEOUT:" + OMRON_WAIT_DLEACK + " Send try:" + comms_tries + " command:", OTPCommand);
                
			OTPResponse = null;
                
			OTPResponse = magReaderPort.physicalLayer(OTPCommand,OMRON_WAIT_DLEACK);
			debugBytes( "[BpadMsr-transportLayer] Response from OTPCommand:", OTPResponse);
			if ( OTPResponse.length == 0 )
			{
				if ( comms_tries >= comms_tries_max - 1 )
				{
					debugTime(  "[BpadMsr-transportLayer] return SERIAL_PORT_NOT_RESPONDING\n");
					return SERIAL_PORT_NOT_RESPONDING;
				}
			}
			else if (( OTPResponse.length == 2 ) && ( OTPResponse[0] == OMRON_DLE ) && ( OTPResponse[1] == OMRON_ACK ) )
			{
				// comms_tries stays below the maximum here, which the check below relies on.
				break;
			}
		}

		// Reached when all tries got a reply other than DLE ACK, or silence only on earlier tries.
		if ( comms_tries >= comms_tries_max )
		{
			debugTime(  "[BpadMsr-transportLayer] Exceeded max tries - return SERIAL_PORT_COMMUNICATIONS_ERROR\n");
			return SERIAL_PORT_COMMUNICATIONS_ERROR;
		}
          
		// The caller's timeout applies here, since the reader may need time to carry out the
		// command before its reply is ready.
		for(comms_tries = 0; comms_tries < comms_tries_max; comms_tries++)
		{
			OTPResponse = magReaderPort.physicalLayer(OMRON_DLE_ENQ,timeout);
    	    
			debugBytes( "[BpadMsr-transportLayer] Response to DLE_ENQ:", OTPResponse, true);
			// Unlike phase one, silence ends the exchange at once instead of retrying.
			if ( OTPResponse.length == 0 )
			{
				debugTime("[BpadMsr-transportLayer] No response to DLE_ENQ - return SERIAL_PORT_NOT_RESPONDING\n");
				return SERIAL_PORT_NOT_RESPONDING;
			}

			// Ten bytes is the shortest frame this accepts: DLE STX, five payload bytes, DLE ETX
			// and the check byte.
			if ( (OTPResponse.length < 10) || ( OTPResponse[0] != OMRON_DLE ) || ( OTPResponse[1] != OMRON_STX ) )
			{
				continue;
			}

			OMRON_BCC = OTPResponse.length - 1;
			if ((OTPResponse[OMRON_BCC - 2] != OMRON_DLE) || (OTPResponse[OMRON_BCC - 1] != OMRON_ETX))
			{
				continue;
			}

			// Counts DLE bytes between the header and the trailer; stuffed DLEs come in pairs, so
			// half the count is the number of bytes to drop.
			for(idx = 2, pos = 0; idx < (OTPResponse.length - 3); idx++)
			{
				if (OTPResponse[idx] == OMRON_DLE)
					pos++;
			}

			// For a 12-byte frame with no DLE in the payload: 12 - 5 - 0 = 7 payload bytes.
			OmronResponse = new byte[OTPResponse.length - 5 - pos/2];
                
			// Unstuffing mirrors the sender: each payload DLE is taken once and its duplicate
			// skipped, and the check XORs only the kept bytes, starting from ETX.
			checksum = OMRON_ETX;
			for(idx = 0, pos = 2; idx < OmronResponse.length; idx++)
			{
				OmronResponse[idx] = OTPResponse[pos];
				checksum ^= OTPResponse[pos++];
				if (OmronResponse[idx] == OMRON_DLE)
					pos++;
			}
			// A check mismatch leads to another DLE ENQ rather than an error, until the tries run
			// out.
			if ( checksum == OTPResponse[OMRON_BCC])
			{
				debugBytes("[BpadMsr-transportLayer] Return ", OmronResponse);
				return OmronResponse;
			}
                
		}
        	    
		// Reached after three malformed or mismatched reply frames.
		debugTime("[BpadMsr-transportLayer] Error - return SERIAL_PORT_COMMUNICATIONS_ERROR\n");
		return SERIAL_PORT_COMMUNICATIONS_ERROR;
	}
	catch (Exception e)
	{
		debugTime( "[BpadMsr-transportLayer] Exception :" + String.valueOf(String.valueOf( e.getMessage() )));
		if (isDebugOn() )
			e.printStackTrace();
			return (new STSCardReaderException (e.toString()).getErrorResponse());
	}
    
}


	
    /**
     * Maps an unframed reply to a status: 'P' gives RESP_OK, an 8E reply is passed through as is,
     * and anything else gives SERIAL_PORT_GENERAL_ERROR. For 'N', two hex digits at offsets 3 and
     * 4 pick the category.
     */
    private byte[] omronResponseProcessing(byte[] OmronResponse)
    {
		// this method converts Omron mag stripe reader reponses to STS format.
		try
		{
			debugBytes("[BpadMsr-OmronResponseProcessing] Entered with:", OmronResponse);
			// For 'N' the result is four bytes: the two raw error digits, then
			// SERIAL_PORT_GENERAL_ERROR's bytes, whose second byte the category below may replace.
			byte[] errorResponse                  = {0,0,SERIAL_PORT_GENERAL_ERROR[0],SERIAL_PORT_GENERAL_ERROR[1]};
			if ( OmronResponse.length <= 0 ) return SERIAL_PORT_GENERAL_ERROR;
			switch (OmronResponse[0])
			{
					case OMRON_OK:             return RESP_OK;
					case OMRON_BAD:
					{
											   if ( OmronResponse.length < 5 ) return SERIAL_PORT_GENERAL_ERROR;
											   // the two hex digits of the error code are kept as received in errorResponse[0..1]
											   byte errCode = errorResponse[0] = OmronResponse[3];
											   // Converts an ASCII hex digit to its value: '0'-'9'
											   // minus 0x30, 'A'-'F' minus 0x37, so 'A' becomes 10.
											   if ( (errCode >= (byte)'0') && (errCode <= (byte)'9') )
											   	errCode -= (byte)0x30;
											   else if ( (errCode >= (byte)'A') && (errCode <= (byte)'F') )
											   	errCode -= (byte)0x37;
											   byte highNibble = (byte)(errCode << 4);
											   errCode = errorResponse[1] = OmronResponse[4];
											   if ( (errCode >= (byte) '0') && (errCode <= (byte)'9') )
											   	errCode -= (byte)0x30;
											   else if ( (errCode >= (byte)'A') && (errCode <= (byte)'F') )
											   	errCode -= (byte)0x37;
											   // Joins both digits into one code, so "14" becomes
											   // 0x14 and maps to
											   // CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED.
											   errCode = (byte)((errCode & 0xF) | highNibble);
											   // Codes not listed keep the general error byte in
											   // the last position.
											   switch (errCode)
											   {
													case 0x40:
                                                    case 0x41:
                                                    case 0x42:
                                                    case 0x43:
                                                    case 0x44:
                                                    case 0x45:
                                                    case 0x49:
                                                    case (byte)0x82:
                                                    case (byte)0x84:
                                                    case (byte)0x85:
                                                    case (byte)0x86:
                                                    case (byte)0x87:
                                                    case (byte)0x88:
                                                    case (byte)0x89:
                                                    case (byte)0x8A:
														errorResponse[3] = CARD_INTERFACE_GENERAL_ERROR[1];
														break;
													case 0x00:
                                                    case 0x01:
                                                    case 0x02:
                                                    case 0x04:
                                                    case 0x19:
														errorResponse[3] = SERIAL_PORT_REJECTED_COMMAND[1];
														break;
													case 0x14:
														errorResponse[3] = CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
														break;

											   }
											   return errorResponse;
					}

					case (byte)0x8E:{ return OmronResponse; }
					default:                   return SERIAL_PORT_GENERAL_ERROR;

			}
		}
		catch(Exception e)
		{
			debugTime("[BpadMsr-OmronResponseProcessing] Exception :" + String.valueOf(String.valueOf( e.getMessage() )));
			if (isDebugOn() )
			{
				e.printStackTrace();
			}
			return (new STSCardReaderException (e.toString()).getErrorResponse());
		}
	}


	public boolean isAsleep()
	{
		return amAsleep;
	}


	/**
	 * Resets the reader and withdraws read permission. amAsleep becomes true only if the
	 * permission-off reply converts to exactly 90 00; a closed driver leaves amAsleep untouched.
	 */
	public void goToSleep()
	{
		byte[] sleepMSR;
		byte[] sleepMSRProcessed;


		if (state)
		{
			debugTime("[BpadMsr-goToSleep] Disable Mag stripe reads\n");
			// The reset result is overwritten below; only the permission-off reply decides the
			// outcome.
			sleepMSRProcessed   = transportLayer(OMRON_RESET,generalTimeout);

			sleepMSR            = transportLayer(OMRON_PERMISSION_OFF,generalTimeout);
			sleepMSRProcessed   = omronResponseProcessing(sleepMSR);

			if ((sleepMSRProcessed != null) &&
					(sleepMSRProcessed.length == 2) &&
					(sleepMSRProcessed[0] == (byte) 0x90) &&
					(sleepMSRProcessed[1] == (byte) 0x0)
				)
			{
				amAsleep = true;
			}
			else
			{
				amAsleep = false;
			}
		}
	}




	/**
	 * Grants read permission only when open and marked asleep, and clears amAsleep only on an
	 * exact 90 00 result. Otherwise it just logs, even when the real cause is a closed port.
	 */
	public void wakeUp()
	{
		byte[] wakeMSR;
		byte[] wakeMSRProcessed;

		if ((amAsleep) && (state))
		{
			debugTime("[BpadMsr-wakeUp] Enable Mag stripe reader\n");

			wakeMSR = transportLayer(OMRON_PERMISSION_ON,generalTimeout);

			wakeMSRProcessed = omronResponseProcessing(wakeMSR);

			if ((wakeMSRProcessed != null) &&
					(wakeMSRProcessed.length == 2) &&
					(wakeMSRProcessed[0] == (byte) 0x90) &&
					(wakeMSRProcessed[1] == (byte) 0x0)
				)
			{
				debugTime("[BpadMsr-wakeUP] Successfully woken up MSR - amAsleep=false\n");
				amAsleep = false;
			}
			else
			{
				debugBytes("[BpadMsr-wakeUp] Could not wake up MSR (amAsleep=true):", wakeMSR);
				amAsleep = true;
			}
		}
		else
		{
            debugTime("[BpadMsr-wakeUp]  Not Waking Up Mag Stripe reader - already awake\n");
		}
	}
	
	/* Tells the serial port whether the data read so far is complete */
	public boolean isNotifySecondary (byte[] ibuff, int numberReadFromPort)
	{
		try {
			debugTime("[BpadMsr-isNotifySecondary] Entered\n");
			// The answer ends the read as soon as true is returned, so false is returned only
			// while a valid frame may still be arriving.
			switch (numberReadFromPort)
			{
			case 0:
				return true;
			case 1:
				if (ibuff[0] != OMRON_DLE) return true;  // All responses start with DLE.
				return false;                            // Wait for more data after DLE.
			default:
				// A DLE ACK reply is complete at two bytes because its second byte is not STX.
				if (ibuff[0] != OMRON_DLE) return true;  // Should start with DLE.
				if (ibuff[1] != OMRON_STX) return true;  // Followed by STX.
				if ((numberReadFromPort > 9)             // Complete frame ends with DLE ETX BCC.
					&& (ibuff[numberReadFromPort - 3] == OMRON_DLE) && (ibuff[numberReadFromPort - 2] == OMRON_ETX)         
					) return true;
				return false;                            // Frame not complete yet.
			}
		}
		catch (Exception e)
		{
			if (isDebugOn() )
			{
				e.printStackTrace();
			}
			debugTime("[BpadMsr-isNotifySecondary] Exception:" + String.valueOf(e.getMessage()) + " return true\n");
			return true; // Return true for exception to be sure message is returned.
		}
	}
	
	/**
	 * Adapter that passes the port's completion callback to isNotifySecondary on the enclosing
	 * driver.
	 */
	private class SecondSerialPortDevice implements SerialPortIsNotify
    {
	    public boolean isNotify(byte[] ibuff, int numberReadFromPort)
		{
			return (isNotifySecondary(ibuff,numberReadFromPort));
		}
    }

	/**
	 * Debug helpers that pass straight to the terminal's logging.
	 */
	protected boolean isDebugOn()
	{
		return terminal.isDebugOn();
	}
	    
	protected void debugTime(String tag)
	{
		terminal.debugTime(tag);
	}

	protected void debugBytes(String tag, byte[]buf)
	{
		terminal.debugBytes(tag, buf, false);
	}

	protected void debugBytes(String tag, byte[]buf, boolean showprintable)
	{
		terminal.debugBytes(tag, buf, showprintable);
	}


}
