/*
 * Drives a PIN pad card reader over a socket, turning each APDU into an ASCII hex text frame and
 * back. protocolLayer asks the translator for a numeric code per command. It then either answers
 * locally, reroutes the command to the display buffer, the event wait loop or a fixed power-off
 * command, or hands it to transportLayer. transportLayer adds two length bytes and calls
 * sendReceiveMessage, which frames the command with encodeMessage, reads until the length in the
 * reply header is met and unpacks the reply with decodeMessage; any exception there closes and
 * reopens the connection. Track 2 data comes either from a direct read or from the buffered
 * background read kept in msr, and is rebuilt with sentinels and an LRC. Display writes update a
 * ten-row text buffer and resend the whole screen each time.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InterruptedIOException;

import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMultiLineMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;

public class ProvencoIPDriver extends STSIPSmartPinPadReader {
    
    /**
     * jbInit is empty, so construction only sets the field defaults; any exception it throws is
     * printed and swallowed.
     */
    public ProvencoIPDriver() {
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private static final String version = "Provency Pin Pad Reader 1.00 03/08/2007";
    private STSAPDUTranslator translator = new STSAPDUTranslator();
    /**
     * 0 makes getTrack read the track directly; 1 makes it use the background buffer. open resets
     * it to 0.
     */
    private int readMode = 0;
    /**
     * Last successful background reply that carried track data (more than 11 bytes), with its
     * trailing 90 00; cleared by getTrack, by clearBuffer and by the failure counter.
     */
    private byte[] msr;
    /**
     * Failed background reads tolerated before a buffered msr is dropped: from 140 the count must
     * fall below zero, so the 141st consecutive failure clears it.
     */
    private static int MAXMSRCOUNT = 140;
    private int msrCount ;
    private final byte[] ENABLE_BACKGROUND_MSR = {(byte) 0xFF, 0x03, 0x02, 0x01, 0x00}; 
    private final byte[] READ_BACKGROUND_MSR = {(byte) 0xFF, 0x03, 0x02, 0x02, 0x00};
    private final byte[] CANCEL_COMMAND = {(byte) 0xFF, 0x0b, 0x00, 0x00, 0x00};
    private final byte[] IF_POWER_OFF = new byte[]{(byte) 0xff,(byte) 0x83,0x22,0x00,0x00,0x00};	
    private String emvVersion = null;
    /**
     * Set by interruptTransportLayer and cleared at the start of each waitForEvent; the wait loop
     * checks it once per poll.
     */
    private boolean interruptWaitForEvent = false;
    /**
     * Kept by cardOn and cardOff so the finally block in waitForEvent restarts insertion polling
     * only while no card is on.
     */
    private boolean cardOn = false;
    
    private static final String newLine = "\n";
    private int availableDisplayLines = 10;
    /**
     * Screen contents by zero-based row; entries may be null until getTextToDisplay stores empty
     * strings in their place.
     */
    private String[] displayedLines = new String[availableDisplayLines];
    
	@Override
    public String getVersion() {
        return version;
    }
	
	@Override
    public void open() throws STSCardReaderException {
        // sendReceiveMessage also calls open to recover from socket errors, so the resets below
        // happen on every reconnect as well, dropping any buffered msr.
        super.open();
        messageHandler = new STSDisplayMultiLineMessageLanguage(terminal);
        readMode = 0;
        msr = null;
        msrCount = MAXMSRCOUNT;

		int sleepTime = 100;
        Thread.currentThread();
		try{Thread.sleep(sleepTime);}catch(InterruptedException ie){}    //Short delay after connecting
		
		debugTime("[ProvencoIIPHybridDriver-open] Connected to Card Reader\n");
        
        firstEvent=true;
    }
	
	@Override
    public int getReadMode() {
        return readMode;
    }
    
	@Override
    public byte[] cardOn() {
        // The flag changes whether or not the parent call succeeds.
        cardOn = true;
        return super.cardOn();
    }
    
	@Override
    public byte[] cardOff() {
        cardOn = false;
        return super.cardOff();  
    }
    
	@Override
    public byte[] displayText(int column, int row, String text, boolean clear) {
        // The current code table sets both the text encoding and the code table byte in the
        // command.
        return displayText(getCurrentCodeTable(),column,row,text,clear);
    }

	/**
	 * Rows are one-based: row 3 lands in displayedLines[2], and row 10 or above is rejected. A
	 * null text returns RESP_OK without touching the buffer or the reader, even when clear is set,
	 * because the null check comes before the clear.
	 */
	public byte[] displayText(int codetable, int column, int row, String text, boolean clear) {

		if (!state) 
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

		if (row >= displayedLines.length)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

		if (text == null) 
			return STSSerialPortConstants.RESP_OK;

		if (clear) {
			displayedLines = new String[availableDisplayLines];
		}


		// Column is one-based: column 4 adds three spaces, and a column of 1 or less adds none.
		// Only the first line of a multi-line text is indented.
		text = padStringForColumn(text,column);
		updateDisplayedLines(text,row);

		// From here text is the full screen: all ten rows joined by newlines.
		text=getTextToDisplay();
		
		// Command layout: FF 05 00 01, a length byte, the code table, two bytes set to 1, the
		// text, then a trailing zero byte. Only the first four preCommand bytes are copied; bytes
		// 4 to 7 are set below. For the text "AB" the command is FF 05 00 01 05 ct 01 01 'A' 'B'
		// 00, 11 bytes, where 05 counts the code table, the two 1 bytes and the two text bytes.
		byte[] preCommand = new byte[]{(byte)0xFF,(byte) 0x05,0x00,0x01,0x00,0x00};
		byte[] command = new byte[preCommand.length+text.length()+3];
		System.arraycopy(preCommand,0,command,0,preCommand.length-2);
		// The copy length is the character count, so this relies on the code table encoding one
		// byte per character.
		System.arraycopy(STSLanguageUtilities.getBytes(text, codetable),0,command,preCommand.length+2,text.length());
		command[4] = (byte) (3 + text.length());
		command[5] = (byte) codetable; 
		command[6] = 1;
		command[7] = 1;

		return exchangeAPDU(command, globalTimeout);
	}
    
    /**
     * Polls the reader's background track buffer and caches a successful reply in msr. clearBuffer
     * drops the cached reply first, even when the call then fails. The raw reply is returned
     * whatever happens to msr.
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {

		if (clearBuffer) 
			msr = null;  
		
		if (!state) {
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}

		if (readMode != 1) {
			return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
    	
		byte []response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
		if (response.length > 1 && response[response.length - 2] == (byte) 0x8e && response[response.length - 1] == (byte) 0x0c) { // background off we need to turn on
			// The reply to the enable command is not checked; only the repeated read decides the
			// outcome.
			response = exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
			response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);			
		}

		// 0x90 0x00 means the read succeeded
		if (response.length > 1 && response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) {
			msrCount = MAXMSRCOUNT;
			// A success of 11 bytes or fewer clears msr, so an empty read also drops older track
			// data.
			if (response.length > 11) // we have track data
				msr = response;
			else
				msr = null;
		} else {
			// On failure an older msr survives: after a success msrCount is 140, 140 failures
			// bring it to 0 with msr kept, and the 141st makes it -1 and clears msr.
			msrCount--;
			if (msrCount < 0) {
				msrCount = MAXMSRCOUNT;
				msr = null;
			}
		}
    	
		return response;
    }

	@Override
    public synchronized byte[] getTrack (int trackNo) {
        byte[] command;
        // Stays RESP_OK when no track is found, which reformatIfMsrTrack2 turns into the empty
        // track.
        byte[] response = STSSerialPortConstants.RESP_OK;

        if (!state) {
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }

        if (trackNo != 2) {
            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }

        if (readMode != 1) {
			// In a direct read the track number is the one data byte of this command.
			command = new byte[]{(byte)0xff, 0x03, 0x02 , 0x00, 0x03, 0x00, 0x00, (byte)trackNo, 0x00};
			response = exchangeAPDU(command, globalTimeout);

			if (response.length < 2) {
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
			}
			if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == (byte) 0x00) { // track recieved
				int ix = 0;
				byte[] temp;
				int ln;
				// The reply must start with a 0 byte followed by a two-byte big-endian length.
				// Otherwise, or if that length runs into the status word, the result is RESP_OK.
				// Example: 00 00 03 a b c 90 00 gives ix 3 and ln 3, and 3+3 is not above 6, so
				// the result is a b c 90 00.
				if (response.length < 5 ||
				response[ix++] != 0) {
					response = STSSerialPortConstants.RESP_OK;
				}
				else {
					ln = response[ix++] * 256 + response[ix++];
					if (ix +  ln > response.length - 2) {
						response = STSSerialPortConstants.RESP_OK;
					}
					else {
						temp = response;
						response = new byte[ln + 2];
						System.arraycopy(temp, ix, response, 0, response.length - 2);
						// The final byte keeps its default 0, which completes the 90 00 status.
						response[response.length - 2] = (byte) 0x90;
					}
				}
			}
		}
		else { // Read Mode Background
			// With polling off nothing else refreshes msr, so a fresh background read is made
			// here, dropping any older buffer first.
			if (!cardInsertionStatusPolling.isEnabled()) { // if polling not enabled we check msr quickly
				getBackgroundTracks(true);
			}
			if (msr != null && msr.length >= 11 && msr[msr.length - 2] == (byte) 0x90 && msr[msr.length - 1] == (byte) 0x00) {
				// msr[1..2] is the length of a first block, which is skipped along with its three
				// header bytes; the track 2 block after it has the same 0, high, low header.
				// Example: msr[1..2] = 00 02 puts ix at 5; msr[5] must be 0, msr[6..7] give ln,
				// and the data starts at 8, which with ln 3 needs msr to be at least 16 bytes.
				int ix = ((msr[1] * 256 + msr[2]) + 3);
				int ln;
				if (ix <= msr.length - 7 && msr[ix++] == 0) {
					ln = msr[ix++] * 256 + msr[ix++] ;
					if (ix +  ln <= msr.length - 5) {
						response = new byte[ln + 2];
						System.arraycopy(msr, ix, response, 0, response.length - 2);
						response[response.length - 2] = (byte) 0x90;
					}
				}

			}
		}

		msr = null;

		// Add sentinels and LRC to successfully read track data
        return reformatIfMsrTrack2(response);
    }

	/**
	 * Rewrites a successful track 2 reply as start sentinel, data, end sentinel and LRC, each
	 * OR-ed with 0x30, then 90 00. The LRC is the XOR of 0x0B, every data byte and 0x0F, taken
	 * before the OR. Example: data 01 02 gives LRC 0B^01^02^0F = 07, so the result is 3B 31 32 3F
	 * 37 90 00.
	 */
	private byte[] reformatIfMsrTrack2(byte []ifMsr) {

		byte []response;

		// Only successful replies are rewritten; a bare OK becomes the empty track ';?4' (3B 3F 34
		// 90 00). Anything else is returned as it is.
		if (ifMsr[ifMsr.length - 2] != (byte) 0x90 || ifMsr[ifMsr.length - 1] != (byte) 0x00) {
			return ifMsr;
		}
		response = new byte[ifMsr.length + 3];
		// Copying to offset 1 leaves room for the start sentinel; the copied 90 and 00 land in the
		// slots that become the end sentinel and the LRC, and the status is rebuilt in the last
		// two bytes.
		System.arraycopy(ifMsr, 0, response, 1, ifMsr.length);

		// add in start and end sentinels
		response[0] = 0x0B;
		response[response.length - 4] = 0x0F;

		// calc and add LRC
		byte lrc = 0;
		for (int ix = 0; ix < response.length - 3; ix++) {
			lrc ^= response[ix];
		}
		response[response.length - 3] = lrc;
		for (int ix = 0; ix < response.length - 2; ix++) {
			response[ix] |= 0x30;	// only valid for track 2
		}
		response[response.length - 2] = (byte) 0x90;

		return response;
	}

	/**
	 * Codes 13, 16, 19 and 200 to 213 get RESP_OK without reaching the reader, code 6 gets 00 90
	 * 00 locally, and codes not listed go straight to transportLayer. If translation fails, the
	 * exception's error response is returned.
	 */
	protected byte[] protocolLayer(byte[] command, int timeout) {
		if (!state)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		int apduCode;
		try{
	 		apduCode  = translator.translateAPDU(command);
		}catch(STSCardReaderException ex){
			return ex.getErrorResponse();
		}
		switch(apduCode) {
		case 0:
			byte[] response;
			// When reset is not suppressed the command is sent and a fixed 5-second pause follows
			// before the reply is returned; the pause runs even if the send failed.
			if (!terminal.registry.getTerminalSupressReset()) {
				response = transportLayer(command,timeout);       
				int sleepTime = 5000;
				Thread.currentThread();
				try{Thread.sleep(sleepTime);}catch(InterruptedException ie){}   
			} else 
				response = STSSerialPortConstants.RESP_OK;
				
				return response;
		
		case 6:           
			return new byte[]{0x00, (byte)0x90, 0x00};

		case 10:
		case 11:
			byte[] resp = transportLayer(command, timeout);

			if (resp[0] == 0x23)
				resp[0] = (byte) 0x3b;

			return resp;
	       
		case 13:
		   return STSSerialPortConstants.RESP_OK;
		   
		case 15:
			// The text runs from byte 7 up to but not including the last byte, so a command of
			// exactly 8 bytes gives empty text; column and row are read as signed bytes. The text
			// is decoded with the platform default charset and then re-encoded with the current
			// code table.
			if(command.length >= 8){
				int column = command[5];
				int row = command[6];
				byte[] text = new byte[command.length - 8];
				System.arraycopy(command, 7, text, 0, text.length);
				return displayText(getCurrentCodeTable(), column, row, new String(text), false);
			}
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;          
		
		case 16: 
			return STSSerialPortConstants.RESP_OK;
			
		case 19:
			return STSSerialPortConstants.RESP_OK;
			
		case 30:
			// The incoming command is not sent; the fixed IF_POWER_OFF command goes in its place.
			return transportLayer(IF_POWER_OFF, timeout);	
	       
		case 22:
			// 22 passes cardIn true and 23 passes false, which picks the p1 byte in
			// getCardStatusCommand.
			return waitForEvent(true, timeout);
		case 23:                
			return waitForEvent(false, timeout);

		case 104: 
			// Clearing rebuilds the buffer empty and sends a blank screen; the empty text at
			// column 1 leaves row 1 empty.
			return displayText(getCurrentCodeTable(), 1, 1, "", true);

		case 301:
		case 302:
		case 306:
		case 309:
			// A 2-second pause comes before each of these commands. A reply of 8E 86 becomes
			// SERIAL_PORT_NOT_RESPONDING. A timeout becomes COMMAND_WAS_CANCELLED when PIN cancel
			// control is non-zero, the same setting that makes sendReceiveMessage send a cancel.
			try{
				Thread.sleep(2000);
			}catch (Exception e){}
			byte[] pinResp = transportLayer(command, timeout);
			if (pinResp[0] == (byte) 0x8e && pinResp[1] == (byte) 0x86)
				return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
			if (pinResp[0] == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[0] && pinResp[1] == STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1] && 
				terminal.pinVerification.getPinCancelControl() != 0)
				return STSSerialPortConstants.COMMAND_WAS_CANCELLED;
			return pinResp;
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
			return STSSerialPortConstants.RESP_OK;
		default:
			return transportLayer(command, timeout);
		}
	}
    
	/**
	 * Polls card status until the reader answers 90 00, the deadline passes or
	 * interruptTransportLayer sets the flag. Insertion polling is stopped for the duration, and
	 * the finally block restarts it only if listeners exist and no card is on.
	 */
	private byte[] waitForEvent(boolean cardIn, int timeout) {
		boolean eventExists = false;
		byte[] response;
		long endTime;

		cardInsertionStatusPolling.stop();
		interruptWaitForEvent = false;

		try {
	        endTime = System.currentTimeMillis()+timeout;
	        
	        while (!eventExists) {
	            
	            long now = System.currentTimeMillis();
	            if(now >= endTime){
					response = STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
					return response;
	            }
	            if(interruptWaitForEvent){
					response = STSSerialPortConstants.COMMAND_WAS_CANCELLED;
					return response;
	            }
	            // Each poll gets the remaining time but never less than globalTimeout, so the wait
	            // can run past its deadline: with timeout 10000 and globalTimeout 3000, a poll
	            // starting at 8500 ms still gets 3000 ms.
	            int nextTimeout = (int)(endTime-now);
	            if(nextTimeout < globalTimeout){
	                nextTimeout = globalTimeout;
	            }
	            
	            byte[] command = getCardStatusCommand(cardIn);
	            response = transportLayer(command, nextTimeout);
	            // A null reply just polls again; the deadline check still ends the loop.
	            if (response==null)
	                continue;

				// Only a two-byte status is accepted; any status other than 90 00 polls again.
				if (response.length != 2) {
					response = STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
					return response;
	            }          
	                
	        	byte sw1 = response[0];
	        	byte sw2 = response[1];
	           
				if (sw1 == (byte) 0x90 && sw2 == (byte) 0x00) 
					eventExists = true;
			}
	        
	        response = STSSerialPortConstants.RESP_OK;
	                
	        return response;
		} finally {
	        if (!(eventListeners.size() <= 0 || cardOn))
	        	cardInsertionStatusPolling.start();
		}
	}
    
	/**
	 * Prefixes the command with its length as two big-endian bytes, so a 5-byte command gains 00
	 * 05. encodeMessage skips these two bytes when building the frame.
	 */
	private byte[] addLenToCommand(byte[] command) {
        byte[] commandWithLen = new byte[command.length+2];
        commandWithLen[0] = (byte)(command.length>>8);
        commandWithLen[1] = (byte)(command.length);
        System.arraycopy(command,0,commandWithLen,2,command.length);
        return commandWithLen;
    }

    @Override
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
        byte[] response = null;
        
        debugBytes("[ProvencoIIPHybridDriver-transportLayer] Command in: (" + timeout + ")",command, true);
        
        try {

           response = sendReceiveMessage(addLenToCommand(command),timeout);
           debugBytes("[ProvencoIIPHybridDriver-transportLayer] Return :",response, true);
                    
            return response;
            
		} catch (Exception ex) {
	            debugTime("[ProvencoIIPHybridDriver-transportLayer] Exception :"+String.valueOf(ex.getMessage()));
			if (isDebugOn()) 
                ex.printStackTrace();
			return new STSCardReaderException(ex.toString()).getErrorResponse(); 
	    } 
    } 
    
	/**
	 * Sends one framed command and reads the framed reply, returning the decoded bytes or an error
	 * array, or throwing. The reply header is one byte plus three ASCII digits giving the payload
	 * length, so the frame is complete once that length plus 4 bytes have arrived.
	 */
	public byte[] sendReceiveMessage(byte[] command, int timeout) throws Exception{

        try {

            debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Entered with (Timeout:" + timeout + ") Command:",command, true);
            byte[] bigBuffer = new byte[1000];
    
            byte[] message = this.encodeMessage(command,timeout);
            debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Sending Command:",message,true);
    
			out.write(message);
			out.flush();
        
            byte[] response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
    
            // Start the receive timer ...
            ByteArrayOutputStream responseArray = new ByteArrayOutputStream();
            
            int totalRead = 0;
            boolean needMoreData = true;
            long stopReceiveMessageTime = System.currentTimeMillis()+timeout;
            int expectedLength = 0;
            boolean cancelSent = false;
            // The socket read timeout equals the whole call timeout, so one silent read can use
            // the full wait. With a timeout of 0 the loop never runs and the call returns
            // SERIAL_PORT_NOT_RESPONDING right after sending.
            soc.setSoTimeout(timeout);
             while ((int)(stopReceiveMessageTime-System.currentTimeMillis())> 0){
                int dataRead = 0;
                if(needMoreData){
                    debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Waiting to read ...\n");
                    // try to read with timeout
                    try {
	                    // Reads up to 1000 bytes at a time; larger replies arrive over several
	                    // reads.
	                    dataRead = in.read(bigBuffer, 0, bigBuffer.length);
                    } catch(InterruptedIOException ex){
                        debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Socket Timed out\n");
						// On a read timeout, if PIN cancel control is 0 or a cancel was already
						// sent the call gives up.
						// Otherwise a cancel is sent and the receive deadline is reset, so the
						// reader can answer the command that is now cancelled.
						int pinCancelControl = (terminal.pinVerification.getPinCancelControl());
						if (pinCancelControl == 0 || cancelSent) {
							debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] SERIAL PORT NOT RESPONDING\n");
							return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
						}
						debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Send CANCEL COMMAND\n");
						out.write(encodeMessage(addLenToCommand(CANCEL_COMMAND), timeout));
                        out.flush();
                        cancelSent = true;
                        stopReceiveMessageTime = System.currentTimeMillis()+timeout;
                        continue;
                    }
                    debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Read ("+ dataRead +") :" + STSPacking.fromPackedByteSpaced(bigBuffer, 0, dataRead)+ "\n");
                    totalRead += dataRead;
                    
                    // A -1 (end of stream) means the reader closed the socket, so the port is
                    // reopened below.
                    if(dataRead == -1){
                        // Socket Error
                        debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] dataRead : -1 - Socket ERROR\n");
                        throw new EOFException("Socket closed by reader");
                    } else {
                        if(dataRead == 0){
                            debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] dataRead : 0\n"); // Wait for another read
                        }
                        responseArray.write(bigBuffer, 0, dataRead);
                        
                        // Try to find the expected length
                        if(responseArray.size()>=4 && expectedLength==0){
                            // Header digits 1 to 3 give the payload length, so 004 gives
                            // expectedLength 8. Non-digits there throw NumberFormatException,
                            // which goes to the reconnect path below.
                            byte[] lengthBytes = new byte[3];
                            System.arraycopy(responseArray.toByteArray(),1,lengthBytes,0,lengthBytes.length);
                            expectedLength = Integer.parseInt(new String(lengthBytes))+4;
                        }
                        // Until the length is known, expectedLength is 0, so more data is
                        // read.
                        if(expectedLength > 0 && totalRead >= expectedLength){
                            response = responseArray.toByteArray();
                            needMoreData = false;
                        }
                        else 
                        	needMoreData = true;                            
                    }           
                }
    
                if(!needMoreData){
                    debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Total Read :",response, true);
					if (response.length > 4)
						return (decodeMessage(response));
                    else {
                        debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Response too short ",response, true);
                        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
                    }					
                }

			}

			if (totalRead > 0) {
                debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Total Read:"+ totalRead + " but expecting:" + expectedLength + " return SERIAL_PORT_GENERAL_ERROR\n", responseArray.toByteArray());
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            } else {
                debugBytes("[ProvencoIIPHybridDriver-sendReceiveMessage] Nothing Read - SERIAL_PORT_NOT_RESPONDING\n", STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING, true);
                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
            
		} catch (Exception ex) {

            // Any exception lands here, including the end of stream above and frames rejected by
            // decodeMessage. The connection is closed and reopened, which also runs the resets in
            // open, and the original exception is then rethrown; if the reopen fails, that failure
            // is thrown instead.
            debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Socket gone down ! ERROR :"+String.valueOf(ex.getMessage()) + "\n");

            // Try to close and re-open the Port
            debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] Try closing / opening port \n");
            try {
                ProvencoIPDriver.this.close();
                ProvencoIPDriver.this.open();
            } catch (Exception ignore) {
                debugTime("[ProvencoIIPHybridDriver-sendReceiveMessage] ERROR trying to recover close/open :"+String.valueOf(ex.getMessage())+"\n");
				throw new STSCardReaderException(ignore.toString());
            }

			throw new STSCardReaderException(ex.toString());
	    } 
    } 
    
	/**
	 * Interrupt any in progress communications.
	 * The CANCEL_COMMAND is sent to the reader to stop the in-progress command.
	 */
    public void interruptTransportLayer(){
        // Not synchronized, so it can write while transportLayer holds the lock and waits for a
        // reply.
        debugTime("[ProvencoIIPHybridDriver-interruptTransportLayer] Entered function\n");
        // Setting the flag stops waitForEvent at its next check. The cancel goes out in the
        // same encodeMessage text frame as every other command.
        interruptWaitForEvent = true;
        try {
            out.write(encodeMessage(this.addLenToCommand(CANCEL_COMMAND), globalTimeout));
            out.flush();
        } catch(Exception ex){
			if (isDebugOn()) 
            	ex.printStackTrace();
        	debugTime("[ProvencoIIPHybridDriver-interruptTransportLayer] Exception:"+String.valueOf(ex.getMessage()));
        }
    }
    
	public byte[] powerOff(){
        return exchangeAPDU(STSIPSmartCardReader.POWER_OFF, globalTimeout);
	}
    
    /**
     * Builds the status poll: p1 is 1 when cardIn is true and 2 otherwise, and globalTimeout is
     * packed into two big-endian bytes, so 5000 ms gives 13 88. Only the low 16 bits of
     * globalTimeout are kept.
     */
    private byte[] getCardStatusCommand(boolean cardIn){
        byte p1 = 0x01;
        if(!cardIn){
            p1 = 0x02;
        }
        return new byte[]{(byte)0xFF,0x01,p1,0x00,0x02,(byte)(globalTimeout>>8),(byte)(globalTimeout&0xFF),0x00};
    }
    
	/**
	 * Builds the outgoing frame: the byte 0x43, the timeout as five ASCII digits, the hex text
	 * length as three digits, then each command byte after the two length bytes as two uppercase
	 * hex digits. Example: length bytes plus FF 0B 00 00 00 with timeout 3000 give 0x43, "03000",
	 * "010", "FF0B000000". Commands under 2 bytes and timeouts outside 0 to 99999 throw.
	 */
	private byte[] encodeMessage(byte[] command, int timeout) throws Exception{
        if(command.length < 2){
            throw new Exception("[ProvencoIIPHybridDriver-encodeMessage] Invalid data");
        }
             
        if(timeout < 0 || timeout > 99999){
            throw new Exception("[ProvencoIIPHybridDriver-encodeMessage] Invalid timeout value");
        }
        
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        
        stream.write(0x43);
        String timeoutStr = "" + timeout;
        if(timeoutStr.length() < 5){
            stream.write("00000".substring(timeoutStr.length()).getBytes());
        }
        stream.write(timeoutStr.getBytes());
        
        ByteArrayOutputStream commandStream = new ByteArrayOutputStream(); 
        // Ignore the first 2 length bytes
        for(int x=2;x<command.length;x++){
            byte byteX = command[x];
            int byteXMSB = ((byteX>>4) & 0x0F);
            int byteXLSB = (byteX & 0x0F);

            commandStream.write(Integer.toHexString(byteXMSB).toUpperCase().getBytes());
            commandStream.write(Integer.toHexString(byteXLSB).toUpperCase().getBytes());
        }
        
        String lengthStr = ""+commandStream.size();
        if(lengthStr.length() < 3){
            stream.write("000".substring(lengthStr.length()).getBytes());
        }
        stream.write(lengthStr.getBytes());
        
        stream.write(commandStream.toByteArray());
    
        return stream.toByteArray();
    }
    
	/**
	 * Reverses the reply frame: the first byte must be 0x52, bytes 1 to 3 give the decimal length
	 * of the hex text, and the total must equal that length plus 4. Each pair of hex digits then
	 * becomes one byte, so 0x52, "004", "9000" decodes to 90 00. Any mismatch throws, which
	 * sendReceiveMessage handles like a socket failure.
	 */
	private byte[] decodeMessage(byte[] response) throws Exception{
        if(response.length < 4 || response[0] != 0x52){
            throw new Exception("[ProvencoIIPHybridDriver-decodeMessage] Invalid response format");
        }
        
        byte[] lengthBytes = new byte[3];
        System.arraycopy(response,1,lengthBytes,0,lengthBytes.length);
        int length = Integer.parseInt(new String(lengthBytes));

        if(response.length != (length+4)){
            throw new Exception("[ProvencoIIPHybridDriver-decodeMessage] Invalid data");
        }
        
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream(); 
        
        for(int x=4;x<response.length;x+=2){
            StringBuffer byteStr = new StringBuffer();
            byteStr.append((char)response[x]);
            byteStr.append((char)response[x+1]);
            responseStream.write(Integer.parseInt(byteStr.toString(),16));
        }
        return responseStream.toByteArray();
    }
    
    private String padStringForColumn(String text, int column){
        
        StringBuffer buffer = new StringBuffer();
        for(int j=1; j<column; j++){
            buffer.append(' ');
        }
        buffer.append(text);
        return buffer.toString(); 
    }
    
    /**
     * Splits text on newlines and replaces whole rows from the one-based row on, so a row is
     * overwritten, not merged at the column. Example: "a\nb" at row 2 sets displayedLines[1] to
     * "a" and [2] to "b". Lines that would fall past the last row are dropped, and a trailing
     * newline sets the next row to empty.
     */
    private void updateDisplayedLines(String text, int row){
        
        int index = 0;
        int end = 0;
        row--;
        while((index < text.length()) && ((end = text.indexOf(newLine,index)) > -1)){
            displayedLines[row] = text.substring(index, end);
            row++;
            index = end + 1;
            if(row >= displayedLines.length)
                return;
        }
        // The remaining text up to the last line
        displayedLines[row] = text.substring(index);
    }
    
    /**
     * Joins all ten rows with nine newlines and no trailing one, writing empty strings back for
     * null rows. Rows never hold newlines themselves, since updateDisplayedLines splits on them.
     */
    private String getTextToDisplay(){

        String textToDisplay = "";
        int i;
        for(i = 0; i < displayedLines.length-1 ; i++){
            if(displayedLines[i] == null)
                displayedLines[i] = "";
            textToDisplay += displayedLines[i]+newLine;
        }
        
        if(displayedLines[i] == null)
            displayedLines[i] = "";
        textToDisplay += displayedLines[i];
            
        return textToDisplay;
    }
    
    private void jbInit() throws Exception
    {
    }

}
