/*
 * Drives a serial card reader with a built-in PIN pad and magnetic stripe reader, on top of the
 * hybrid reader base class whose `state`, `response` and port it uses. Each command first goes
 * through protocolLayer, which turns it into a numeric code and applies per-code handling. It then
 * goes through transportLayer, which wraps it in an STX, DLE-escaped payload, ETX and XOR-checksum
 * frame, sends it, retries and unwraps the reply. Track 2 is read either synchronously or from a
 * background buffer: setup command code 0 selects the mode and open resets it. After repeated
 * no-response results, the port is closed and reopened.
 */
package sts.drivers.cardholder;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 *
 * Warning: The state variable is declared in base class.
 **/



public class ITOSSerialDriver extends STSSerialSmartHybridPinPadReader {

    private static final String version = "ITOS Serial Driver 1.00 23/05/2008";
    public String getVersion() {
        return ITOSSerialDriver.version;
    }

    /**
     * Sent by transportLayer in place of the current command when a read comes back empty while
     * PIN cancel control is non-zero.
     */
    private static final byte[] CANCEL = {(byte) 0xFF, 0x0B, 0, 0, 0};
    /**
     * Sent once, right after setup command code 0 succeeds, before background reading is enabled.
     */
    private static final byte[] SETUP_KEY_CLICK = {(byte) 0xFF, 0x08, 0, 0, 0x04, 0, 0x64, 0x17, 0x70, 0};

    // 0 = synchronous mag stripe reading, 1 = background (asynchronous) reading
    private int readMode = 0;
    /**
     * Background read result kept by getBackgroundTracks and consumed, then cleared, by getTrack;
     * null means nothing buffered.
     */
    private byte[] msr;

    /**
     * Number of failed background reads tolerated before the buffer is dropped.
     */
    private static int  MAXMSRCOUNT = 140;
    /**
     * Counts down on each failed background read and is reset to MAXMSRCOUNT on success, in open
     * and once it drops below zero.
     */
    private int msrCount;

    /**
     * Re-sent by getBackgroundTracks when the buffer read answers with status 8E 0C, then the read
     * is repeated once.
     */
    private final byte[] ENABLE_BACKGROUND_MSR = {(byte) 0xFF, 0x03, 2, 1, 0};
    private final byte[] READ_BACKGROUND_MSR = {(byte) 0xFF, 0x03, 2, 2, 0};
    private final byte[] READ_VERSION = {(byte) 0xFF, 0x00, 1, 0, 0};

    /**
     * Timeout in milliseconds for the CANCEL exchange started from transportLayer.
     */
    private static final int LINKLEVELTIMEOUT = 2000;

    private STSAPDUTranslator translator = new STSAPDUTranslator();
    /**
     * Set by the first good reply to command code 6 after a link loss, which also sets firstEvent;
     * cleared on every not-responding result and on portReboot.
     */
    private boolean synced = false;;
    /**
     * Counts empty reads under PIN cancel control across calls; reset on any decoded reply and
     * after reaching CANCEL_RETRY_COUNT.
     */
    private int cancelCounter = 0;
    private static final int CANCEL_RETRY_COUNT = 3;
    /**
     * Reset to true at the start of each protocolLayer call; codes 17, 301 and 302 clear it so
     * transportLayer sends only once.
     */
    private boolean allowResends = true;
    private static final int MAX_SEND_ATTEMPTS = 3;


    // Initial EMV Version
    private byte[] firmwareVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;


    /**
     * Counts consecutive not-responding results; when a transportLayer call starts with this at
     * REBOOT_PORT_AT_COUNT, the port is rebooted first.
     */
    private int serialPortNotRespCount = 0;
    private static final int REBOOT_PORT_AT_COUNT = 3;


    /**
     * Applied to the port connection only when setup command code 0 is handled.
     */
    private static final  int PORT_DATABITS = 8;
    private static final  int PORT_STOPBITS = 2;
    private static final String PORT_PARITY = "None";


    /**
     * Reopening also puts reading back into synchronous mode until setup command code 0 enables
     * background reading again.
     */
    public void open() throws STSCardReaderException {
        super.open();

        readMode = 0;
        msr =null;

        msrCount = MAXMSRCOUNT;

        Thread.currentThread();
        try {
            // Short pause after opening; an interruption is ignored and open still completes.
            Thread.sleep( 100 );
        } catch (InterruptedException ex) { }

    }    

    /**
     * Only track 2 is served; the result is the track bytes followed by 90 00, a fixed no-data
     * reply when there are no track bytes, or an error response.
     */
    public synchronized byte[] getTrack(int trackNo) {
        try{

            if(!state) {
                return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            }

            if(trackNo != 2) {
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            }
            if(readMode != 1) {
                // Synchronous read; it waits 15 seconds longer than globalTimeout to leave time
                // for a card swipe.
                byte[] command = {(byte) 0xFF, 0x03, 0x02, 0, 0x03, 0, 0, (byte) trackNo, 0};
                response = exchangeAPDU(command, globalTimeout + 15000);

                if(response.length < 2) {
                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                }

                if(response[response.length-2] == (byte) 0x90 && response[response.length-1] == 0x00 ) {

                    // extract the track data and append 90 00
                    int ix = 0;
                    // The reply body is 00, a two-byte length and the data. For example, 00 00 03
                    // A B C 90 00 gives ix 3 and ln 3, and 3+3 fits within 6, so the result is A B
                    // C 90 00.
                    if(response.length >= 5 && response[ix++]==(byte) 0x00) {
                        int ln =  response[ix++]*256 + response[ix++];
                        if(ix + ln > response.length - 2) {
                            // A declared length that runs past the status bytes is reported as
                            // success with no data.
                            response = STSSerialPortConstants.RESP_OK;
                        } else {
                            byte[] temp = response;
                            response = new byte[ ln + 2];
                            System.arraycopy( temp, ix, response, 0, response.length - 2);
                            // Only 0x90 is written; the final 0x00 comes from the new array
                            // already being zero-filled.
                            response[response.length - 2] = (byte) 0x90;
                        }
                    } else {
                        response = STSSerialPortConstants.RESP_OK;
                    }
                }

            } else {
                // When polling does not refresh the buffer, a fresh read is made here, discarding
                // any older buffered data.
                if(!cardInsertionStatusPolling.isEnabled()) {
                    getBackgroundTracks(true);
                }
                response = STSSerialPortConstants.RESP_OK;
                if(msr!=null&&msr.length>=11&&msr[msr.length-2]==(byte) 0x90 && msr[msr.length-1]==(byte) 0x00 ) {

                    // skip the leading block, then extract the track data and append 90 00
                    int ix = msr[1]*256 + msr[2] + 3;
                    if(ix <= msr.length - 7 && msr[ix++]==(byte) 0x00) {
                        int ln =  msr[ix++]*256 + msr[ix++];
                        // The track data must end at least five bytes before the end of the
                        // buffer, or the plain OK status is kept.
                        if(ix + ln <= msr.length - 7 + 2) {
                            response = new byte[ ln + 2];
                            System.arraycopy(msr , ix, response, 0, response.length - 2);
                            response[response.length - 2] = (byte) 0x90;
                        }

                    }
                }
            }

            // Clears the buffer so each background swipe is reported only once.
            msr = null;


            // A bare 90 00, meaning no track bytes, is turned into a fixed no-data reply.
            if(response.length == 2 && response[0] == (byte) 0x90 && response[1] == 0x00) {
                byte[] noData = {(byte) 0x3B, (byte) 0x3F, (byte) 0x34,(byte) 0x90, 0x00};
                return noData;
            } else {
                return response;
            }

        } catch(Exception e) {
            msr = null;
            debugTime("[ItosDriver-getTrack] Exception:"+ e.getMessage() +"\n");
            return (new STSCardReaderException(e.toString()).getErrorResponse());
        }

    }

    /**
     * Reads the reader's background buffer, updating msr and msrCount, and returns the raw reply;
     * it only works when background mode is on.
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
        if(clearBuffer) {
            msr = null;
        }

        if(!state) {
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }

        if(readMode != 1) {
            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }

        response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

        if(response.length > 1 && response[response.length-2] == (byte) 0x8E && response[response.length-1] == 0x0C) {
            exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
            response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
        }

        if(response.length > 1 && response[response.length-2] == (byte) 0x90 && response[response.length-1] == 0x00) {
            msrCount = MAXMSRCOUNT;
            // Only replies longer than 11 bytes are kept, since getTrack needs at least that many
            // to parse a track block.
            if(response.length>11) {
                msr = response;
            } else {
                msr = null;
            }
        } else {
            msrCount--;
            // Starting from 140, the 141st consecutive failure drops the buffer and restarts the
            // count.
            if(msrCount < 0) {
                msrCount = MAXMSRCOUNT;
                msr = null;
            }
        }
        return response;
    }
    public int getReadMode() {
        return readMode;
    }

    /**
     * Returns a state or translation error at once; otherwise applies the per-code handling below
     * and sends through transportLayer.
     */
    protected byte[] protocolLayer(byte[] command, int timeout) {
        byte[] response = null;

        if(!state) {
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }

        int APDUCode;
        try {
            APDUCode = translator.translateAPDU(command);
        } catch (STSCardReaderException e) {
            return e.getErrorResponse();
        }

        allowResends = true;


        switch(APDUCode) {
            case 0:
                // configure the port, then set key click and background mag stripe reading
                port.connection.setDatabits(PORT_DATABITS);
                port.connection.setStopbits(getPortStopbits());
                port.connection.setParity(PORT_PARITY);
                try {
                    port.updateSerialPortParameters(port.connection);
                }
                catch (STSSerialPortException e) {
                    return (new STSCardReaderException(e.toString()).getErrorResponse());
                }

                response = transportLayer(command, timeout);
                // Key click and background reading are set up only if the setup command itself
                // answered 90 00.
                if(response[0] == (byte) 0x90 && response[1] == 0x00) {
                    
                    transportLayer(SETUP_KEY_CLICK, timeout);
                    byte[] enbBckMagResponse = transportLayer(ENABLE_BACKGROUND_MSR, timeout);
                    // Stays synchronous unless enabling background reading answers 90 00.
                    readMode = 0;
                    if(enbBckMagResponse[0] == (byte) 0x90 && enbBckMagResponse[1] == 0x00) {
                        debugTime("[ItosDriver-protocolLayer] Setting readMode to Asyncronous for mag stripe reading\n");
                        readMode = 1;
                    }
                }
                return response;

            case 6:
                response = transportLayer(command, timeout);
                // Only a three-byte reply with 90 00 in its last two bytes counts as the first
                // good response after a link loss.
                if(response.length==3 && response[1] == (byte) 0x90 && response[2] == (byte) 0x00 && !synced) {
                    // first successful response since the link was lost
                    firstEvent = true;
                    synced = true;
                }
                return response;

            case 17:
            case 301:
            case 302:
                allowResends = false;
                break;

            case 29:
                return getEMVVersion(timeout);
        }
        return transportLayer(command, timeout);                    

    }

    /**
     * Subclasses may override this to change the stop bits used when command code 0 reconfigures
     * the port.
     */
    protected int getPortStopbits(){
        return PORT_STOPBITS;
    }
     
    /**
     * Returns the 32 bytes at offset 64 of the full version reply, followed by 90 00, or the
     * default firmware version when the reply fails or is too short.
     */
    private byte[] getEMVVersion(int timeout) {
        final int EMV_VERSION_OFFSET = 64;
        final int EMV_VERSION_LENGTH = 32;
        
        byte[] fullVersion = exchangeAPDU(READ_VERSION, timeout);
        if(fullVersion != null && fullVersion.length > 2 &&
            fullVersion[fullVersion.length -2] == (byte) 0x90 && 
            fullVersion[fullVersion.length -1] == 0x00) {
            byte[] emvVersion = new byte[EMV_VERSION_LENGTH+2];
            try {
                // Copies 34 bytes, so the reply must be at least 98 bytes long; the last two
                // copied bytes are then replaced by the status.
                System.arraycopy(fullVersion, EMV_VERSION_OFFSET, emvVersion, 0, emvVersion.length);
                emvVersion[EMV_VERSION_LENGTH] = (byte) 0x90;
                emvVersion[EMV_VERSION_LENGTH+1] = 0x00;
                return emvVersion;
            } catch(Exception e) {
                return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
            }
        } else {
           return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
        }
    }

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte DLE = 0x10;

    private static final byte[] NO_DATA = new byte[0];

    /**
     * Sends one command frame and waits for a framed reply, trying again up to MAX_SEND_ATTEMPTS
     * times on timeouts, bad framing or bad checksums; returns the decoded payload or a serial
     * error response.
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
        byte[] response = null;
        byte[] sendData = null;
        byte[] previousData = null;
        int sendAttempts = 0;
        try {

            // A reboot is triggered here, before sending, once the previous calls have reached the
            // not-responding limit.
            if(serialPortNotRespCount >= REBOOT_PORT_AT_COUNT) {
                    debugTime("[ItosDriver01-transportLayer] Going to portReboot due to :"+ serialPortNotRespCount+" SERIAL_PORT_NOT_RESPONDING\n");
                    serialPortNotRespCount = 0;
                    portReboot();
            }


            int timeReceiveRemaining = 0;
            final int PROCESS_TIME = 500;

            int maxSendAttempt = MAX_SEND_ATTEMPTS;

            if(!allowResends) {
                maxSendAttempt = 1;
            }

            for(int i = 1; i <= maxSendAttempt; i++) {
                debugTime("[ItosDriver01-transportLayer] Send attempts :"+ i+" of " + maxSendAttempt+ "\n");
                response = null;
                previousData = null;
                // The frame is rebuilt on every attempt because sendData is replaced with NO_DATA
                // after each write.
                sendData = encodeMessage(command);
                long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
                timeReceiveRemaining = (int)(stopReceiveMessageTime - System.currentTimeMillis());

                if(timeReceiveRemaining > PROCESS_TIME) {
                    if(response != null) {
                        previousData = response;
                    }
                    debugBytes("[ItosDriver01-transportLayer] (Timeout:"+ timeout +") Request ",sendData , true);

                    // The last argument is true only when there are bytes to write.
                    response = port.physicalLayerAdvanced(sendData, timeout, false, (sendData == null || sendData.length == 0)? false:true);
                    sendData = NO_DATA;

                    debugBytes("[ItosDriver01-transportLayer] Response",response , true);

                    if(response.length == 0) {
                        // Under PIN cancel control, an empty read sends CANCEL instead of
                        // resending, and that exchange's result is returned; the third such read
                        // in a row gives not-responding.
                        if(terminal.pinVerification.getPinCancelControl() != 0) {
                            cancelCounter++;
                            if(cancelCounter >= CANCEL_RETRY_COUNT){
                                cancelCounter = 0;
                                synced = false;
                                debugTime("[ItosDriver01-transportLayer] cancelCounter==CANCEL_RETRY_COUNTER return SERIAL_PORT_NOT_RESPONDING cnt:"+serialPortNotRespCount+"\n");
                                synced = false;
                                serialPortNotRespCount++;
                                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                            }
                            return transportLayer(CANCEL, LINKLEVELTIMEOUT);
                        } else {
                            debugTime("[ItosDriver01-transportLayer] Time out - SP not responding - try RESEND request\n");
                        }
                    } else {
                        if(previousData != null) {
                            byte[] temp = new byte[response.length + previousData.length];
                            System.arraycopy(previousData, 0, temp, 0, previousData.length);
                            System.arraycopy(response, 0, temp, previousData.length, response.length );
                            response = temp;
                            debugBytes("[ItosDriver01-transportLayer] PrevData+Response",response );
                        }
                        int idxSTX = getSTX(response);
                        int idxETX = getETX(response);
                        debugTime("[ItosDriver01-transportLayer] idxSTX :"+idxSTX+" idxETX : "+idxETX+"\n");
                        // The ETX must be followed by at least one byte, the LRC. For example, 02
                        // 90 00 03 93 gives STX at 0 and ETX at 3, and a four-byte frame plus LRC
                        // is copied.
                        if (idxSTX != -1 && idxETX != -1 && idxSTX < idxETX && idxETX < response.length - 1) {
                            byte[] encodedMessage = new byte[idxETX - idxSTX+2];
                            for(int ix = idxSTX; ix < idxETX+2 ; ix++) {
                                encodedMessage[ix -idxSTX] = response[ix];
                            }
                            byte[] decodedMessage = null;
                            decodedMessage = decodeMessage(encodedMessage);
                            if (decodedMessage != null) {
                                debugBytes("[ItosDriver01-transportLayer] Decoded Message:",decodedMessage);

                                // A payload shorter than two bytes cannot hold a status word.
                                if(decodedMessage.length < 2) {
                                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                                } else {
                                    cancelCounter = 0;
                                    serialPortNotRespCount = 0;
                                        return decodedMessage;
                                }
                            } else {
                                debugTime("[ItosDriver01-transportLayer] Bad checksum - try RESEND request\n");
                            }
                        } else {
                            debugTime("[ItosDriver01-transportLayer] BAD ETX or STX - try RESEND request\n");
                        }
                    }
                }
            }
            // No bytes at all on the last attempt counts toward a port reboot; bytes that never
            // formed a valid frame give a communications error instead.
            if(response == null || response.length == 0) {
                    debugTime("[ItosDriver01-transportLayer] returning SERIAL_PORT_NOT_RESPONDING : Cnt:"+serialPortNotRespCount+"\n");
                    synced = false;
                    serialPortNotRespCount++;
                    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            } else {
                debugTime("[ItosDriver01-transportLayer] returning SERIAL_PORT_COMMUNICATIONS_ERROR\n");
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            }
        } catch(Exception e) {
            debugTime("[ItosDriver-transportLayer] Exception:"+ e.getMessage() +"\n");
            return (new STSCardReaderException(e.toString()).getErrorResponse());
        }

    }



    /**
     * Tells the reader whether the bytes so far hold a finished frame: an ETX not escaped by DLE
     * with at least one byte after it. Empty input and exceptions return true.
     */
    public boolean isNotify(byte[] data, int length) {
        try{
            if(length == 0) {
               return true;
            }

            // Only the ETX closest to the end decides; an odd run of DLEs before it means it is
            // escaped, so the frame is incomplete.
            for(int ix = length - 1; ix >=0; ix--) {
                if(data[ix] == ETX && ix < length -1) {
                    //ETX is followed by at least one byte (the LRC)
                    int conseqDLE = 0;
                    for(int innerLoop = ix -1 ; innerLoop >=0  && data[innerLoop] == DLE; innerLoop--) {
                        conseqDLE++;
                    }
                    if(isEven(conseqDLE)) {
                        //unprotected ETX
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
         } catch(Exception e) {
            debugTime("[ItosDriver-isNotify] Exception:"+ e.getMessage() +"\n");
            return true;
        }
    }

	
	public void interruptTransportLayer() {
		try {
	        port.interruptPhysicalLayer();
		} catch(Exception e) {
			debugTime("[ItosDriver01-interruptTransportLayer] Exception :" + e.getMessage() + "\n");
		} catch (Error er) {
			debugTime("[ItosDriver01-interruptTransportLayer] Error :" + er.getMessage() + "\n");
		}
    }

    /**
     * Builds STX, payload with a DLE before every STX, ETX or DLE byte, ETX, then an LRC that XORs
     * every payload byte and ETX. For example, 02 becomes 02 10 02 03 01, since 02 XOR 03 is 01.
     */
    private byte[] encodeMessage(byte[] message) {
        byte[] encodedMessage = null;
        byte LRC = 0;
        int totalSpecialChars = 0;
        int encodedIdx = 1;
        //Calculate LRC and count special characters
        for(int ix = 0; ix < message.length; ix++) {
            LRC ^= message[ix];
            if((message[ix] == STX || message[ix] == ETX ||message[ix] == DLE)) {
                totalSpecialChars++;
            }
        }
        //include ETX to LRC calculation
        LRC ^= ETX;
        //Final message length+STX+ESC deductors + ETX + LRC
        encodedMessage = new byte[1 + message.length + totalSpecialChars + 1 + 1];
        encodedMessage[0] = STX;
        for(int ix = 0; ix < message.length; ix++) {
            if(message[ix] == STX || message[ix] == ETX || message[ix] == DLE) {
                encodedMessage[encodedIdx] = DLE;
                encodedIdx++;
            }
            encodedMessage[encodedIdx] = message[ix];
            encodedIdx++;
        }
        encodedMessage[encodedIdx] = ETX;
        //append LRC
        encodedMessage[encodedIdx + 1] = LRC;

        return encodedMessage;

    }

    /**
     * Reverses encodeMessage: it drops each DLE escape, recomputes the LRC over the unescaped
     * bytes and ETX, and returns null on a bad layout or a checksum mismatch. For example, 02 10
     * 02 03 01 decodes to 02.
     */
    private byte[] decodeMessage(byte[] message) {
        int origMessLen = message.length;
        int countDLE  = 0;
        int LRC = 0;
        if(origMessLen >= 4 && message[0] == STX && message[origMessLen - 2] == ETX) {
            //count escape characters
            for(int ix = 1; ix < origMessLen - 2; ix++) {
                if(DLE == message[ix]) {
                    ix++;
                    countDLE++;
                }
            }

            // Removes STX, ETX, LRC and one byte per DLE escape.
            byte[] decodedMessage = new byte[origMessLen - countDLE - 3];
            int decodeIdx = 0;
            for(int ix = 1; ix < origMessLen - 2; ix++) {
                if(DLE == message[ix]) {
                    ix++;
                }
                decodedMessage[decodeIdx] = message[ix];
                LRC ^= message[ix];
                decodeIdx++;
            }
            //Add ETX to LRC calculation
            LRC ^= ETX;
            if(LRC != message[origMessLen -1]) {
                debugTime("ItosDriver01-decodeMessage] Invalid checksum "+ LRC+" and "+  message[origMessLen -1] + "\n");
                return null;
            }

            return decodedMessage;
        } else {
            debug("[ItosDriver01-decodeMessage] Message format bad - length:"+origMessLen+"\n");
            return null;
        }
        
    }
    
    /**
     * Scans from the end for the last STX that starts a frame, returning -1 if none does. An STX
     * right after an unescaped ETX is treated as that frame's LRC unless a DLE (also the LRC) lies
     * between them.
     */
    private int getSTX(byte[] message){
        for(int counter = message.length - 1; counter >=0; counter--) {
            int conseqDLE  = 0;
            if(message[counter] == STX) {
                if(counter > 1 && message[counter -1] == DLE 
                    && message[counter -2] == ETX) {
                    for(int innerLoop = counter -3; innerLoop >=0  && message[innerLoop] == DLE; innerLoop--) {
                        conseqDLE++;
                    }
                    if(isEven(conseqDLE)) {
                        return counter;
                    }
                } else if(counter > 1 && message[counter -1] == ETX
                    && message[counter -2] != DLE) {
                    //do nothing -- invalid format
                } else {
                    conseqDLE  = 0;
                    for(int innerLoop = counter -1 ; innerLoop >=0  && message[innerLoop] == DLE; innerLoop--) {
                        conseqDLE++;
                    }
                    if(isEven(conseqDLE)) {
                        return counter;
                    }
                }
            }
        }
        return -1;
    }
           
    /**
     * Scans from the end for the last unescaped ETX. When two ETX bytes are adjacent, the later
     * one is taken as the terminator only if the earlier is escaped; otherwise it is treated as
     * the LRC and scanning continues.
     */
    private int getETX(byte[] message){
        for(int counter = message.length - 1; counter >=0; counter--) {
            int conseqDLE  = 0;
            if(message[counter] == ETX) {
                if(counter > 0 && message[counter -1] == ETX) {
                        for(int innerLoop = counter -2; innerLoop >=0  && message[innerLoop] == DLE; innerLoop--) {
                            conseqDLE++;
                        }
                        if(!isEven(conseqDLE)) {
                            return counter;
                        }                    
                } else {
                    conseqDLE  = 0;
                    for(int innerLoop = counter -1; innerLoop >=0  && message[innerLoop] == DLE; innerLoop--) {
                        conseqDLE++;
                    }
                    if(isEven(conseqDLE)) {
                        return counter;
                    }
                }
            }
        }
        return -1;
    }

    private boolean isEven(int a) {
        return a%2==0;
    }

    /**
     * Close and open are separated by a one-second pause; any failure is only logged, so the
     * driver may be left closed.
     */
    public void portReboot() {
        try {
            synced = false;
            debugTime("[ItosDriver01-portReboot] - Doing Close\n");
            this.close();
            Thread.sleep(1000);
            debugTime("[ItosDriver01-portReboot] - Doing Open\n");
            this.open();
        }
        catch( Exception e ) {
            debugTime("[ItosDriver01-portReboot] Exception :" + e.getMessage() + "\n");
        }
        catch( Error e ) {
            debugTime("[ItosDriver01-portRebboot] Error:" + e.getMessage() + "\n");
        }

    }

}
