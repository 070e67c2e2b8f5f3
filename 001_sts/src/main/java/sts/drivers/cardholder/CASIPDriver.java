package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;

import sts.common.STSPacking;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Driver for the CAS pin pad reader connected over IP.
 */
public class CASIPDriver extends STSIPSmartHybridPinPadReader {

	private static final String version = "CAS Pin Pad Reader 1.20 27/08/2009";
	
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	
	//attribute containing reading mode to be used (1 = background)
	private int readMode = 1;
	
	//if msr data available in background attribute containing msr tracks
	private byte[] msr;
	
	/**
	 * Number of unsuccessful background reads tolerated before cached track data is dropped; with
	 * 140 a card swipe stays available through 140 failed polls.
	 */
	private static int MAXMSRCOUNT = 140;
	
	//counter after each unsuccessful msr attempt greace period to avoid reading false msr
	private int msrCount;
	
	//==== STANDARD COMMANDS ===========
	private final byte ENABLE_BACKGROUND_MSR []		= new byte[]{(byte)0xFF,0x03,0x02,0x01,0x00};
	private final byte READ_BACKGROUND_MSR []			= new byte[]{(byte)0xFF,0x03,0x02,0x02,0x00};
	private final byte CANCEL_COMMAND []					= new byte[]{(byte)0xFF,0x0B,0x00,0x00,0x00};
	private final byte NO_TRACK_DATA_AVAILABLE []	= new byte[]{ 0x3B,0x3F,0x34,(byte)0x90,0x00};
	
	//Sequence number for transport layer packets 0-9
	private static int seqNo = 0;
	
	/**
	 * Set for commands that wait on the cardholder; a receive timeout then sends CANCEL_COMMAND
	 * instead of simply giving up.
	 */
	private boolean waitingUserAction = false;
	
	private boolean interruptWaitForEvent = false;
	
	private boolean isTransportLayerInterrupted = false;
	
	
	
	/**
	 * Retrieve the driver Version.
	 */
	public String getVersion() {
		return version;
	}
	

	public CASIPDriver() {
	}
	
	
	/**
	 * Open the reader, on top of the CardReader base implementation we also set the language
	 * capability.
	 * 
	 * @throws STSCardReaderException If the reader can not be opened.
	 */
	public void open() throws STSCardReaderException {
		debugTime("[CASIPDriver-open] Start open\n");
		super.open();
		messageHandler = new STSDisplayMessageLanguage(terminal);	
		readMode = 1;
		msr = null;
		// Start with a full grace period so the first failed polls do not clear the buffer.
		msrCount = MAXMSRCOUNT;
		debugTime("[CASIPDriver-open] Connected to Card Reader\n");
		firstEvent = true;
	}

	

	/**
	 * Return the currently set read mode integer.
	 * 
	 * @return The read mode.
	 */
	public int getReadMode() {
		return readMode;
	}
	
	
	/**
	 * VendorCommand (FFh): Read Background MSR Data (03h 02h 02h) Only one
	 * msr background available if reading successful.
	 * 
	 * @return The reader response to the read command.
	 */
	public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
		if(clearBuffer) {
			msr = null;
		}
		// state false means the connection is not usable; no reader traffic is attempted.
		if( !state )
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		
		// check reading mode
		if(readMode != 1)
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		
		// send read background data command
		byte[] response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		
		// if invalid code enable msr and read again
		if((response.length > 1) && (response[response.length - 2] == (byte)0x8E) && (response[response.length - 1] == (byte)0x0C)) {
			
			// prepare for background reading
			exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
			
			// read data
			response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		}
		
		// Only a 90 00 status resets the grace counter; responses of 11 bytes or less carry no
		// tracks, so nothing is cached.
		if((response.length > 1) && (response[response.length - 2] == (byte)0x90) && (response[response.length - 1] == (byte)0x00)) {
			msrCount = MAXMSRCOUNT;
			if(response.length > 11)
				msr = response;
			else
				msr = null;
		} else {
			//Make a grace period after unsuccessfull reads
			msrCount--;
			// After more than MAXMSRCOUNT consecutive failures the cached swipe is discarded and
			// counting restarts.
			if(msrCount < 0) {
				msrCount = MAXMSRCOUNT;
				msr = null;
			}
		}
		return response;
	}
	
	
	
	/**
	 * Return the requested track (1, 2 or 3).
	 * 
	 * @param trackNo
	 * @return The track data followed by checksum and status bytes.
	 */
	public byte[] getTrack(int trackNo) {
		debugTime("[CASIPDriver-getTrack] Entered function with:" + trackNo + "\n");
		
		if( !state )
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		
		// check track number
		if( (trackNo != 1) && (trackNo != 2) && (trackNo != 3) )
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		
		try {
			byte[] track1 = null;
			byte[] track2 = null;
			byte[] track3 = null;
			
			byte[] response = NO_TRACK_DATA_AVAILABLE;
			
			//If triggered read set us into background mode
			if(!cardInsertionStatusPolling.isEnabled()) {
				// Outside polling mode the cache is cleared and a fresh background read is made,
				// so only data read now is used.
				getBackgroundTracks(true);
			}
			
			if(msr != null)
				debugBytes("MSR:", msr, false);
			
			// check outcome
			if((msr != null) && (msr.length >= 11) && (msr[msr.length - 2] == (byte)0x90) && (msr[msr.length - 1] == (byte)0x00)) {
				
				//0x00 0x00 0x09 1 "36845268" 0x00 0x00 0x17 2 "3682738423017384"
				// Note: total length (ending with 0x00 0x00) < 11 bytes means no tracks
				
				// get track #1
				if(msr[0] != 0x00)
					; // IGNORE track #1
					
				else {
					// Each track block is 0x00, a two byte big-endian length, then the data; e.g.
					// 00 00 09 gives 9 bytes starting at index 3.
					int lengthTK1 = 256 * msr[1] + msr [2];
					if(msr.length > lengthTK1 + 3) {
						track1 = new byte[lengthTK1];
						System.arraycopy(msr, 3, track1, 0, lengthTK1);  // skip 3 header bytes
					}
				}
				
				// get track #2
				int track2StartIndex = 256*msr[1] + msr[2] + 3;
				if(msr[track2StartIndex] != 0x00)
					; // IGNORE track #2
					
				else {
					int lengthTK2 = 256 * msr[track2StartIndex + 1] + msr [track2StartIndex + 2];
					if(msr.length > track2StartIndex + lengthTK2 + 3) {
						track2 = new byte[lengthTK2];
						System.arraycopy(msr, track2StartIndex + 3, track2, 0, lengthTK2);  // skip 3 header bytes
					}
				}
						
				//get track #3
				int track3StartIndex = 256*msr[track2StartIndex + 1] + msr[track2StartIndex+2] + track2StartIndex + 3;
				if(msr[track3StartIndex] != 0x00)
					; // IGNORE track #3
						
				else {
					int lengthTK3 = 256 * msr[track3StartIndex + 1] + msr [track3StartIndex + 2];
					if(msr.length > track3StartIndex + lengthTK3 + 3) {
						track3 = new byte[lengthTK3];
						System.arraycopy(msr, track3StartIndex + 3, track3, 0, lengthTK3);  // skip 3 header bytes
					}
				}
				
				// process outcome
				if(trackNo == 1) {
					if(track1 == null)
						return NO_TRACK_DATA_AVAILABLE;
					
					// Three extra bytes are left for the checksum and the 90 00 status written
					// below.
					response = new byte[track1.length + 3];
					System.arraycopy(track1, 0, response, 0, track1.length);
				}
				else if(trackNo == 2) {
					if(track2 == null)
						return NO_TRACK_DATA_AVAILABLE;
					
					response = new byte[track2.length + 3];
					System.arraycopy(track2, 0, response, 0, track2.length);
					
					// RELEASE DATA
					msr = null;
				}
				else if(trackNo == 3) {
					if(track3 == null)
						return NO_TRACK_DATA_AVAILABLE;
					
					response = new byte[track3.length + 3];
					System.arraycopy(track3, 0, response, 0, track3.length);
				}
				
				//Calculate checksum
				byte checksum =0x0B;
				// The loop starts at index 1 and stops before the last four bytes, i.e. the last
				// track byte and the three appended bytes.
				for (int ix = 1; ix < response.length-4; ix++)	// bypass first 0x00 & last 0x3F (inclusive)
					checksum ^= response[ix]-0x30;	// convert digits into ints 0-9 before summing
				checksum ^= (byte)0x0F;
				// OR with 0x30 forces the result into the ASCII range '0' to '?'.
				checksum |= (byte)0x30;		// convert into ASCII digit	
				response[response.length-3] = checksum;
			
				response[response.length - 2] = (byte)0x90;
				response[response.length - 1] = (byte)0x00;
				
			}
			return response;
			
		} catch (Exception e) {
			// Any exception, including an index past the end of a malformed block, becomes an
			// error response instead of being thrown.
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}
	
	/**
	 * Increment sequence number between 0 and 9
	 */
	private char getSeqNumber() {
		// Wraps after 9, so sequence characters cycle '0'..'9'.
		if(seqNo >= 10)
			seqNo = 0;
		
		char seqNoChar = (char) ('0' + seqNo);
		seqNo++;
		return seqNoChar;
	}
	
	/**
	 * Steps back one so the next getSeqNumber reuses the previous number; a cancel then carries
	 * the same sequence number as the command it cancels. From 0 it wraps to 8, then returns 9 on
	 * the next call.
	 */
	private void decrementSeqNumber() {
		if(seqNo <= 0)
			seqNo = 9;
		
		seqNo--;
	}

	
	/**
	 * For the CAS driver the protocol layer does not need to check the state of the msr 
	 * as it is always in background mode, this simplifies the functionality since we do not 
	 * need to juggle between trigger and background mode. To read the msr data the 
	 * getBackgroundTracks function is called from getTrack.
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {

		if( !state )
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		
		int APDUCode = 0;
		try {
			APDUCode = translator.translateAPDU(command);
		} catch(STSCardReaderException e) {
			return e.getErrorResponse();
		}
	

		// Codes come from STSAPDUTranslator; only the grouping here decides handling.
		switch (APDUCode)  {
		case 0:
			// A reset goes to the reader with the registry reset timeout unless the registry
			// suppresses it, in which case OK is returned without contacting the reader.
			if (!terminal.registry.getTerminalSupressReset()) {
				return transportLayer(command, terminal.registry.getSmartCardReaderResetTimeout());
			}
			return STSSerialPortConstants.RESP_OK;

		case 1:
		case 29:
			return transportLayer(command, timeout);
				 
		case 2:
		case 18:
		case 19:
			// These commands are answered locally with OK and never reach the reader.
			return STSSerialPortConstants.RESP_OK; 
			
		// commands waiting for a user action, cancelled on timeout
		case 17:
		case 35:
		case 301:
		case 302:
		case 308:
			waitingUserAction = true;
			return transportLayer(command, timeout);

		default:
			// Cleared for every other command so a stale flag does not cause a cancel on a later
			// timeout.
			waitingUserAction = false;
			return transportLayer(command, timeout);
		}
	}


	
	
	/*
	 * Sending a packet to the network reader:
	 * Byte range	Field					Descriptor and remark
	 * 
	 * 0			Start byte				There must be an ASCII value 'C' (43h) in this byte
	 * 1			Sequence number			This must be a number from 0 to 9. All bytes have to be sent by ASCII
	 * 2-5			Length of command string. This a four-digit string from 0000 to 0999. The
	 *										parts of the length string must be sent by ASCII	
	 * 6... n		Command string			This is the command string, the reader is supposed to execute.
	 *
	 * Receiving a packet from the network reader:
	 * Byte range	Field					Descriptor and remark
	 * 
	 * 0			Start byte				There must be an ASCII value 'R' (52h) in this byte
	 * 1			Sequence number			Is the same number as the number that was sent before 
	 * 2-5			Length of response		This is a four-digit string from 0000 to 0999.
	 * 6...n		Response string			This is the response string, the reader has generated for the
	 * 										command it has executed.
	 */

	
	/**
	 * 
	 * @param command
	 * @param timeout
	 * @return
	 */
	public synchronized byte[] transportLayer(byte[] command, int timeout) {

		debugBytes("[CASIPDriver-transportLayer] Command in: (" + timeout + ")", command, true);
		try {
			byte[] response = sendReceiveMessage(command,timeout);
			debugBytes("[CASIPDriver-transportLayer] Return :", response, true);
			return response;
		} catch (Exception e) {
			debugTime("[CASIPDriver-transportLayer] Exception :" + e.getMessage());
			if(isDebugOn())
				e.printStackTrace();
			// Errors as well as exceptions become error responses, so callers always get a byte
			// array.
			return new STSCardReaderException(e.toString()).getErrorResponse();
		} catch (Error er) {
			debugTime("[CASIPDriver-transportLayer] Error:" + er.getMessage());
			if(isDebugOn())
				er.printStackTrace();
			return new STSCardReaderException(er.toString()).getErrorResponse();
		}
	}
	

	
	/**
	 * 
	 * @param command
	 * @param timeout
	 * @return
	 * @throws Exception
	 */
	public byte[] sendReceiveMessage(byte[] command,int timeout) throws Exception {

		try {
			debugBytes("[CASIPDriver-sendReceiveMessage] Entered with (Timeout:" + timeout + ") Command:", command, true);
			
			//used for socket reading 
			byte []bigBuffer = new byte[1000];
			
			byte[]request = encodeMessage(command);
			debugBytes("[CASIPDriver-sendReceiveMessage] Sending Command:", request, true);
			
			out.write(request);
			out.flush();

			byte[] dataResponse = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			ByteArrayOutputStream responseArray = new ByteArrayOutputStream();
			int totalRead = 0;
			
			//add the timeout to current time stamp
			long stopReceiveMessageTime = System.currentTimeMillis() + timeout; 
			int expectedLength = 0;
			
			//socket time out ends a blocking read within the transport layer time out
			soc.setSoTimeout(timeout);
			while ((int)(stopReceiveMessageTime - System.currentTimeMillis()) > 0) {

				//Response from socket could be fraction of object required thus potentially
				// a number of packets need to be received

				int dataRead = 0;
				
				try{
					dataRead = in.read(bigBuffer, 0, bigBuffer.length);
				} catch(InterruptedIOException e) {
					debugTime("[CASIPDriver-sendReceiveMessage] Timed out - nothing to read"+ "\n");
					break;
				}
				debugTime("[CASIPDriver-sendReceiveMessage] Read ("+dataRead+") :"+STSPacking.fromPackedByteSpaced(bigBuffer, 0, dataRead)+ "\n");
				totalRead += dataRead;
				if (dataRead == -1){
					debugTime("[CASIPDriver-sendReceiveMessage] dataRead : -1 - Socket ERROR"+ "\n");
					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}
				responseArray.write(bigBuffer, 0, dataRead);

				// Seven bytes cover the 6 byte header plus at least one data byte before the
				// header is parsed.
				if (totalRead >= 7) {

					// check response format
					byte []responseA = responseArray.toByteArray();
					if (responseA[0] != 'R') 
						throw new STSCardReaderException("Expecting R in header"); 

					// check for sequence number discrepancy
					if(responseA[1] != request[1]) {
						debugTime("[CASIPDriver-sendReceiveMessage] ERROR - response sequence number (" + (char)responseA[1] + ") does not match original request sequence number (" + (char)request[1] + ")" + "\n");
						throw new STSCardReaderException("Invalid sequence number in response");
					}

					//Extract length
					byte[] length = new byte[4];
					System.arraycopy(responseA, 2, length, 0, 4);
					// Non-digit length characters throw NumberFormatException, handled by the
					// outer catch as a communication failure.
					expectedLength = Integer.parseInt(new String(length));

					// Bytes beyond the declared length are dropped; a short response keeps looping
					// until the deadline.
					if((totalRead-6) >= expectedLength) {
						dataResponse = new byte[expectedLength];
						System.arraycopy(responseA, 6, dataResponse, 0, dataResponse.length);
						debugBytes("[CASIPDriver-sendReceiveMessage] Return:", dataResponse);
						return dataResponse;
					}
				}
			
			}//End of while
			
			if(waitingUserAction) {
				debugTime("[CASIPDriver-sendReceiveMessage Sending cancel for user action" +"\n");
				// Rewinds so the cancel reuses the timed-out command's sequence number, which the
				// reader then echoes.
				decrementSeqNumber();
				waitingUserAction = false;
				
				//cancel the pending user action on the reader
				return sendReceiveMessage(CANCEL_COMMAND, terminal.registry.getSmartCardReaderTimeoutInt());
							
			} else {
				debugBytes("[CASIPDriver-sendReceiveMessage] Nothing Read - SERIAL_PORT_NOT_RESPONDING" + "\n",STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING, true);
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}
			
		} catch (Exception e) {
			debugTime("[CASIPDriver-sendReceiveMessage] ERROR :"+ e.getMessage() + "\n");
			debugTime("[CASIPDriver-sendReceiveMessage] Try closing / opening port "+"\n");
			try {
				// Any protocol or I/O failure reconnects the socket so the next command starts
				// from a clean stream.
				closeIP();
				openIP(); 
				debugTime("[CASIPDriver-sendReceiveMessage] returning SERIAL_PORT_NOT_RESPONDING"+"\n");
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			}catch(Exception e2) {
				debugTime("[CASIPDriver-sendReceiveMessage] Exception trying to recover close/open :"+ e.getMessage() + "\n");
				throw new STSCardReaderException(e2.toString());
			}
		}
	}
	
	
	/**
	 * Interrupt the pending reader command by sending a cancel
	 */
	public void interruptTransportLayer()
	{
		try {
			debugTime("[CASIPDriver-interruptTransportLayer] Sending ~Cancel"+"\n");
			waitingUserAction = false;
			// The cancel must carry the sequence number of the pending command.
			decrementSeqNumber();
			// Only sent; the reply is left for the blocked receive loop to read.
			byte[] request = encodeMessage(CANCEL_COMMAND);
			out.write(request);
			out.flush();
			
		} catch (Exception e) {
			if(isDebugOn())
				e.printStackTrace();
			debugTime("[CASIPDriver-interruptTransportLayer] Exception:" +e.getMessage()+"\n");
		}
	}
	
	/**
	 * Frame command with start byte 'C', sequence number and four digit length
	 * @param command
	 * @return
	 * @throws Exception
	 */
	private byte[] encodeMessage(byte[] command) throws Exception {

		// Commands shorter than two bytes are refused before a sequence number is consumed.
		if (command.length < 2)
			throw new Exception("[CASIPDriver-encodeMessage] Invalid data");

		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		//Header
		stream.write('C');
		stream.write(getSeqNumber());

		String lengthStr = "".concat(String.valueOf(command.length));
		// Left pads the length to four digits, e.g. length 5 becomes "0005"; lengths over 9999 are
		// written unpadded and exceed the field.
		if(lengthStr.length() < 4)
			stream.write("0000".substring(lengthStr.length()).getBytes());

		stream.write(lengthStr.getBytes());

		//Write command
		stream.write(command);
		
		return stream.toByteArray();
	}
	
}
