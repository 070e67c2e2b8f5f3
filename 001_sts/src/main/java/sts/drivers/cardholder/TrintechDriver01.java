package sts.drivers.cardholder;

import sts.businesslogic.STSTerminal;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

public class TrintechDriver01 extends STSSerialSmartHybridPinPadReader
{

    /**
     * The driver version string.
     */
    private static final String version = "Trintech Driver 01 2.00 03/10/2005 ";
    /**
     * Five-byte command frames in this driver start with -1 (0xFF); the frame is wrapped by
     * encodeMessage before it reaches the port.
     */
    private static final byte CANCEL[] = { -1, 11, 0, 0, 0 };
    private static final byte SETUP_KEY_CLICK[] = { -1, 8, 0, 0, 4, 0, 100, 23, 112, 0 };
    // 0 = synchronous, 1 = asynchronous (background) mag stripe reading
    private int readMode = 0;
    /**
     * Last good background read response, kept only when longer than 11 bytes; getTrack clears it
     * after every read so a card is never reported twice.
     */
    private byte msr[];
    /**
     * Number of failed background reads tolerated before the buffered stripe data is dropped; each
     * failure decrements msrCount and a success resets it.
     */
    private static int MAXMSRCOUNT = 140;
    private int msrCount;
    private final byte ENABLE_BACKGROUND_MSR[] = {-1, 3, 2, 1, 0};
    private final byte READ_BACKGROUND_MSR[] = {-1, 3, 2, 2, 0};
    private final byte READ_VERSION[] = {-1, 0, 1, 0, 0};

    /**
     * This is the link level timeout in milliseconds
     */
    private static final int LINKLEVELTIMEOUT = 2000;
    
    private STSAPDUTranslator translator = new STSAPDUTranslator();

    /**
     * Set once a three-byte 0x90 0x00 reply to command code 6 is seen, which raises firstEvent
     * only the first time; cleared whenever the reader stops responding or the port is rebooted.
     */
    private boolean synced = false;
    private int cancelCounter = 0;
    private static final int CANCEL_RETRY_COUNT = 3;
    private boolean allowResends = true;
    private static final int MAX_SEND_ATTEMPTS = 3;

    private byte[] firmwareVersion = STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
    private int serialPortNotRespCount = 0;
    private static final int REBOOT_PORT_AT_COUNT = 3;

    /**
     * Answer this PIN PAD's version.
     *
     * @return                  The driver version string.
     */
    public String getVersion() { return version; }

    /**
     * Open the device, setting flags and stuff for the superclasses.  This should be transparent to all
     * concrete drivers.
     *
     * @throws STSCardReaderException if the device cannot be opened.
     */
    public void open() throws STSCardReaderException
    {
        // The superclass opens the port first; the read mode is then reset to synchronous until an
        // initialisation command succeeds and background reading is enabled again.
        super.open(); 

        readMode = 0;
        msr = null;
        
        msrCount = MAXMSRCOUNT;
        // Short pause so the reader is ready before the first command.
        Thread.currentThread();
        try { Thread.sleep( 100 ); } catch (InterruptedException e) {} //wait for reader
    }

    /**
     * Reads a track's data and pipes back an ISO response.  In asynchronous mode the data is
     * taken from the background mag stripe buffer.
     *
     * @param trackNo               The track number to read from.
     *
     * @return                      The read data followed by a status word.
     */
    public byte[] getTrack(int trackNo)
    {
        try
        {
            if ( !state ) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

            if ( trackNo != 2 ) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
         
            if (  readMode != 1 )
            {
                // Synchronous track read; the timeout is the global timeout plus 15 seconds to
                // give the cardholder time to swipe.
                byte command[] = { -1,3,2,0,3,0,0,(byte)trackNo,0 };
                response = exchangeAPDU( command,globalTimeout+15*1000 );

                if ( response.length < 2 ) return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                if ( response[ response.length -2 ] == -112 && response[ response.length -1 ] == 0 )
                {
                    int ix = 0;

                    // The first byte is a status byte that must be 0, followed by a two-byte
                    // big-endian length, e.g. 0x00 0x01 0x0A gives 266 data bytes. The bytes are
                    // signed, so a length byte of 0x80 or more gives a negative value.
                    if ( response.length >= 5 && response[ix++] == 0 ) // Skip XORstat
                    {
                        int ln = response[ix++] * 256 + response[ix++];
                        // A length running past the status word is treated as no data rather than
                        // as an error.
                        if ( ix + ln > response.length - 2 )
                            response = STSSerialPortConstants.RESP_OK;
                        else
                        {
                            byte temp[] = response;
                            response = new byte[ ln + 2 ];
                            System.arraycopy( temp,ix,response,0,response.length-2 );
                            // Only the 0x90 is written; the new array already ends in 0, so the
                            // status reads 0x90 0x00.
                            response[response.length-2] = -112;
                        }
                    }
                    else
                        response = STSSerialPortConstants.RESP_OK;
                }
            }
            else
            {
                // While card insertion polling is on, the polling thread fills msr; otherwise
                // fetch the background buffer now.
                if ( !cardInsertionStatusPolling.isEnabled() )
                   getBackgroundTracks( true );

                response = STSSerialPortConstants.RESP_OK;
                if ( msr != null && msr.length >= 11 && msr[ msr.length - 2 ] == -112 && msr[ msr.length - 1 ] == 0 )
                {
                    // The two bytes after the leading status byte give the length of the first
                    // block; adding 3 skips that header, so the track 2 block starts right after
                    // the first block.
                    int ix = msr[ 1 ] * 256 + msr[ 2 ] + 3; // Skip XORstat

                    // The block must leave room for its status byte, its two length bytes and the
                    // trailing status word, and its status byte must be 0.
                    if ( ix <= msr.length - 7 && msr[ix++] == 0 )
                    {

                        int ln = msr[ix++] * 256 + msr[ix++];
                        if ( ix + ln <= msr.length - 5 )
                        {
                            response = new byte [ ln + 2 ];
                            System.arraycopy( msr,ix,response,0,response.length-2 );
                            response[ response.length - 2 ] = -112;
                        }
                    }

                }
            }

            // The buffered stripe is consumed by a single read, whatever the outcome.
            msr = null;
            
            // A bare 0x90 0x00 means no track data; it is replaced by a fixed short reply so
            // callers always receive data before the status word.
            if ( response.length == 2 && response[ 0 ] == -112 && response[ 1 ] == 0 )
            {
                byte noData[] = { ( byte ) 0x3b, ( byte ) 0x3f, ( byte ) 0x34, ( byte ) 0x90, 0 };
                return noData;
            }

            return response;
        }
        catch ( Exception e )
        {
            // The buffer is also dropped on failure so stale data is never returned later.
            msr = null;
            debugTime( "[TrintechDriver-getTrack] Exception:" +e.getMessage()+"\n" );
            return new STSCardReaderException( e.toString() ).getErrorResponse();
        }
    }

    /**
     * Fetch the background tracks.
     *
     * @return                  The reader's response to the background read command.
     */
    public synchronized byte[] getBackgroundTracks( boolean clearBuffer )
    {
        if ( clearBuffer ) msr = null;
        if ( !state ) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        if ( readMode != 1 ) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        response = exchangeAPDU( READ_BACKGROUND_MSR,globalTimeout );

        // Status 0x8E 0x0C on a background read makes the driver re-enable background reading and
        // read once more.
        if ( response.length > 1 && response[response.length - 2] == -114 && response[response.length - 1] == 0x0C )
        {
            exchangeAPDU( ENABLE_BACKGROUND_MSR,globalTimeout );
            response = exchangeAPDU( READ_BACKGROUND_MSR,globalTimeout );
        }


        if ( response.length > 1 && response[response.length - 2] == -112 && response[response.length - 1] == 0 )
        {
            msrCount = MAXMSRCOUNT;
            // Replies of 11 bytes or fewer are taken as an empty buffer.
            if ( response.length > 11 ) msr = response;
            else msr = null;
        }
        else
        {
            msrCount --;
            // After MAXMSRCOUNT + 1 consecutive failures the buffered data is discarded and the
            // count starts again.
            if ( msrCount < 0 )
            {
                msrCount = MAXMSRCOUNT;
                msr = null;
            }
        }

        return response;
    }

    /**
     * Answer this PIN PAD's mag card reader mode.
     *
     * @return                  The read mode.
     */
    public int getReadMode() { return readMode; }

    /**
     * Oversee sending of protocol messages wrapping them inside transport layer messages as
     * necessary.
     *
     * @param   command         byte[] command to send
     * @param   timeout         time to wait for underlying layers to respond in ms.
     * @return  byte[] response from other node after it received the command
     */

    protected byte[] protocolLayer( byte[] command,int timeout )
    {
        byte response[] = null;

        if ( !state ) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        int APDUCode;
        try
        {
            APDUCode = translator.translateAPDU( command );
        }
        catch (STSCardReaderException e)
        {
            return e.getErrorResponse();
        }
        // Resends are allowed by default and turned off below only for command codes that must be
        // sent once.
        allowResends = true;
        switch ( APDUCode )
        {
            case 0:
                response = transportLayer( command,timeout );
                // After a successful code 0 command, key click is set up and background reading is
                // enabled. readMode becomes 1 only if the enable command is acknowledged with 0x90
                // 0x00.
                if ( response[0] == ( byte ) 0x90 && response[1] == ( byte ) 0x00 )
                {
                    transportLayer( SETUP_KEY_CLICK, timeout );
                    byte enbBckMagResponse[] = transportLayer( ENABLE_BACKGROUND_MSR,timeout );
                    readMode = 0;
                    if ( ( enbBckMagResponse[ 0 ] == ( byte ) 0x90 ) && ( enbBckMagResponse[ 1 ] == ( byte ) 0x00 ) )
                    {
                        debugTime( "[TrintechDriver-protocolLayer] Setting readMode to Asyncronous for mag stripe reading\n" );
                        readMode = 1;
                    }
                }
                break;
            case 6:
                response = transportLayer( command,timeout );
                // The reply counts as a successful sync only if it is exactly three bytes ending
                // in 0x90 0x00.
                if ( response.length == 3 && ( response[ 1 ] == ( byte ) 0x90 ) && ( response[ 2 ] == ( byte ) 0x00 ) && !synced )
                {
                    firstEvent = true;
                    synced = true;
                }
                break;
            case 17:
            case 301:
            case 302:
                // these commands must not be resent
                allowResends = false;
                response = transportLayer( command,timeout );
                break;
            case 29:
                // Answered from the reader's version block rather than passed through.
                return getEMVVersion(timeout);
            default:
                response = transportLayer( command,timeout );
        }
        return response;
    }

    /**
     * Read the EMV version from the Trintech reader.
     *
     *
     * @return                  The version, cleaned up to a constant size, the first 32 bytes are the version string
     *                          and the 33rd/34th are a status code if all was well.
     */
    private byte[] getEMVVersion(int timeout)
    {
        byte[] fullVersion = exchangeAPDU(READ_VERSION, timeout);
                
        if (fullVersion != null && fullVersion.length > 2
            && fullVersion[fullVersion.length - 2] == ( byte ) 0x90
            && fullVersion[fullVersion.length - 1] == ( byte ) 0x00)
        {
            byte[] emvVersion = new byte[34];
            try
            {
                // Takes 34 bytes starting at offset 64 of the version reply and then overwrites
                // the last two with 0x90 0x00. A reply shorter than 98 bytes throws here and gives
                // the default version.
                System.arraycopy(fullVersion, 64, emvVersion, 0, emvVersion.length);
                emvVersion[32] = ( byte ) 0x90;
                emvVersion[33] = ( byte ) 0x00;
                return emvVersion;
            }
            catch(Exception e)
            {
                return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
            }
             
        }
        
        return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
    }

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte DLE = 0x10;
    private static final byte[] NO_DATA = new byte[0];

    /**
     * Send a command to the transport layer to deliver for this message, including
     * any intermediate problems such as physical transport framing and resends
     * as necessary.  Again, the timeout period is suggested only, some lower level
     * as such physical, have higher precidence for timing out.
     *
     * @param   command         Message
     * @param   timeout         Try this time
     * @return  byte[] Response
     */
    public synchronized byte[] transportLayer( byte command[],int timeout )
    {
        byte[] response = null;
        byte[] sendData = null;
        byte[] previousData = null;
        int sendAttempts = 0;

        try
        {
            
            // After REBOOT_PORT_AT_COUNT no-response results in a row, the port is closed and
            // reopened before the next send.
            if (serialPortNotRespCount >= REBOOT_PORT_AT_COUNT)
            {
                
                debugTime( "[TrintechDriver01-transportLayer] Going to portReboot due to :" + serialPortNotRespCount + " SERIAL_PORT_NOT_RESPONDING\n" );                
                serialPortNotRespCount = 0;
                portReboot();
            }
            int timeReceiveRemaining = 0;
            int PROCESS_TIME = 500;
            int maxSendAttempt = MAX_SEND_ATTEMPTS;

            if (!allowResends)
            {
                maxSendAttempt = 1;
            }

            // A single attempt when resends are off; otherwise up to MAX_SEND_ATTEMPTS, with the
            // same encoded frame sent each time.
            for (int i = 1; i <=maxSendAttempt ; i++)
            {
                debugTime("[TrintechDriver01-transportLayer] Send attempts :" + i + " of " + maxSendAttempt + "\n");
                response = null;
                previousData = null;
                sendData = encodeMessage(command);
                long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
                
                // Calculated right after stopReceiveMessageTime, so this is nearly the whole
                // timeout; a timeout of 500 ms or less sends nothing and ends as not responding.
                timeReceiveRemaining = (int) (stopReceiveMessageTime - System.currentTimeMillis());
                //if there is more than PROCESS_TIME ms remaining for sending and receiving a message then try to process
                if (timeReceiveRemaining > PROCESS_TIME)
                {
                    if (response != null)
                    {
                        previousData = response;
                    }
                    
                    debugBytes("[TrintechDriver01-transportLayer] (Timeout:" + timeout + ") Request ",sendData, true);
                    //By construction sendData is always != null
                    boolean sendOnly = (sendData == null || sendData.length == 0) ? false : true;
                    response = port.physicalLayerAdvanced( sendData,timeout , false, sendOnly );
                    // Cleared after sending, so nothing from this attempt is sent again within it.
                    sendData = NO_DATA;                  
                    debugBytes("[TrintechDriver01-transportLayer] Response",response,true);
                    // No response within the timeout
                    if (response.length == 0)
                    {
                        int pinCancelControl = this.terminal.pinVerification.getPinCancelControl();
                    	STSTerminal terminal = this.terminal;
						// While a PIN cancel is pending, a silent reader gets another CANCEL
						// instead of a resend. After CANCEL_RETRY_COUNT silent replies the link is
						// reported as not responding.
						if ( (pinCancelControl) != 0 )
                        {
							// We are cancelling something but not waiting for a response from an authorisation server
	                        this.cancelCounter++;
	                        if (this.cancelCounter >= CANCEL_RETRY_COUNT)
	                        {
	                            // Tried to cancel too many times - must be dead.
	                            this.cancelCounter = 0;
	                            synced = false;
	                            
	                            debugTime("[TrintechDriver01-transportLayer] cancelCounter==CANCEL_RETRY_COUNTER return SERIAL_PORT_NOT_RESPONDING cnt:"+ serialPortNotRespCount +"\n");
	                            synced = false;
	                            serialPortNotRespCount++;
	                            return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
	                        }
	                        // Send another cancel.
	                        return transportLayer( CANCEL,LINKLEVELTIMEOUT );
						}
                        // otherwise just retry
						debugTime( "[TrintechDriver01-transportLayer] Time out - SP not responding - try RESEND request\n" );
                    }       
                    else
                    {
                      
                        // Prepend any data kept from a previous read
                        if ( previousData != null )
                        {
                            byte[] temp = new byte[ response.length + previousData.length ];
                            System.arraycopy( previousData, 0, temp, 0, previousData.length );
                            System.arraycopy( response, 0, temp, previousData.length, response.length );
                            response = temp;
                            debugBytes("[TrintechDriver01-transportLayer] PrevData+Response",response);
                        }

                        int idxSTX = getSTX( response );
                        int idxETX = getETX( response );
                        
                        debugTime("[TrintechDriver01-transportLayer] idxSTX :" + idxSTX + " idxETX : " + idxETX + "\n" );
                        // we have a message
                        if ( idxSTX != -1 && idxETX != -1 && idxSTX < idxETX && idxETX < response.length - 1 )
                        {
                            // extract message
                            byte[] encodedMessage = new byte[ idxETX - idxSTX + 2 ];

                            for (int ix = idxSTX; ix < (idxETX + 2) ; ix++ )
                            {
                                encodedMessage[ ix - idxSTX ] = response[ ix ];
                            }

                            // decode message
                            byte[] decodedMessage = decodeMessage( encodedMessage );
                            if (decodedMessage != null)
                            {
                                // great, we got a message the pos likes!
                                debugBytes("[TrintechDriver01-transportLayer] Decoded Message:", decodedMessage );
                                // a message without a status word is invalid
                                if ( decodedMessage.length < 2 )
                                {
                                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                                }
                                // A good frame resets both failure counters.
                                cancelCounter = 0;
                                serialPortNotRespCount = 0;
                                return decodedMessage;
                            }
                            else
                            {
                                // we have bad checksmuses
                                debugTime( "[TrintechDriver01-transportLayer] Bad checksum - try RESEND request\n" );
                            }
                        }
                        else
                        {
                            // we have bad framming
                            debugTime( "[TrintechDriver01-transportLayer] BAD ETX or STX - try RESEND request\n" );
                        } // end if message found
                    } // end if response
                } // end if ProcessTime
            } // end for
            
            // Some bytes but no valid frame counts as a communication error; total silence counts
            // toward a port reboot.
            if (response != null && response.length != 0) //Where there was a response from the reader return SERIAL_PORT_COMMUNICATIONS_ERROR
            {
                debugTime( "[TrintechDriver01-transportLayer] returning SERIAL_PORT_COMMUNICATIONS_ERROR\n" );
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            }
            else //Where there was no response from the reader
            {
                debugTime( "[TrintechDriver01-transportLayer] returning SERIAL_PORT_NOT_RESPONDING : Cnt:"+ serialPortNotRespCount +"\n" );
                synced = false;
                serialPortNotRespCount++;
                return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
        }
        catch ( Exception e )
        {
            debugTime( "[TrintechDriver-transportLayer] Exception:" +e.getMessage()+"\n" );
            return new STSCardReaderException( e.toString() ).getErrorResponse();
        }
    }

    /**
     * Determine whether or not the response is a notification message.
     *
     * @param data                  Response data
     * @param length                Length to evaluate
     *
     * @return                      True if the response should be treated as a asynchronous notification
     */
    public boolean isNotify( byte[] data,int length )
    {
        try
        {
            // initial checks
            if ( length == 0 )
                return true;

            // search from the back to find the ETX
            for (int ix = (length - 1); ix >= 0; ix-- )
            {
                // found ETX. This may not be the actual ETX (data contains ETX char)
                if ( data[ix] == ETX && ix < length - 1 )
                {
                    // check if previous chars are DLE chars
                    int conseqDLE = 0;
                    for (int innerLoop = ix-1; innerLoop >= 0; innerLoop-- )
                    {
                        if ( data[ innerLoop ] == DLE )
                            // count continous DLE. If n DLE are before this ETX it is an actual ETX if n is even
                            conseqDLE++;
                        else
                            // end of sequences of DLE
                            break;
                    }

                    // The ETX is a real frame end only when an even number of DLEs precede it,
                    // since an odd count means the last DLE escapes it.
                    if ( isEven( conseqDLE ) == true )
                        return true;
                    else return false;


                }
            }
            return false;
        }
        catch ( Exception e )
        {
            debugTime( "[TrintechDriver-isNotify] Exception:" +e.getMessage()+"\n" );
            // On any failure the data is treated as a notification.
            return true;
        }

    }

    /**
     * Interrupt a pending exchange on the physical layer.
     */
    public void interruptTransportLayer()
    {
        try {
            port.interruptPhysicalLayer();
        }
        catch (Exception e)
        {
            debugTime( "[TrintechDriver01-interruptTransportLayer] Exception :" +e.getMessage()+"\n" );
        }
        catch (Error er)
        {
            debugTime( "[TrintechDriver01-interruptTransportLayer] Error :" +er.getMessage()+"\n" );
        }

    }

    private byte[] encodeMessage( byte[] message )
    {
        byte encodedMessage[] = null;
        byte LRC = 0;
        int totalSpecialChars = 0;
        // Index 0 is reserved for STX.
        int encodedIdx = 1;

        for (int ix = 0; ix < message.length; ix++ )
        {
            // calculate LRC
            LRC ^= message[ix];

            // Every STX, ETX or DLE data byte is sent with a DLE before it, so each one adds a
            // byte to the frame.
            if ( message[ix] == STX || message[ix] == ETX || message[ix] == DLE )
                totalSpecialChars++;
        }

        // include the actual ETX inside the checksum
        LRC ^= ETX;

        // allocate memory for encoded message
        encodedMessage = new byte[ 1 + message.length + totalSpecialChars + 1 + 1 ]; // STX, Msg, ETX, LRC

        // copy STX
        encodedMessage[ 0 ] = STX;

        // copy the data
        for (int ix = 0; ix < message.length; ix++ )
        {
            if ( message[ ix ] == STX || message[ ix ] == ETX || message[ ix ] == DLE )
            {
                encodedMessage[ encodedIdx ] = DLE;
                encodedIdx++;
            }
            encodedMessage[ encodedIdx ] = message[ ix ];
            encodedIdx++;
        }

        // copy ETX
        encodedMessage[ encodedIdx ] = ETX;
        encodedIdx++;

        // copy LRC
        encodedMessage[ encodedIdx ] = LRC;

        return encodedMessage;
    }

    private byte[] decodeMessage( byte[] message )
    {
        int origMessLen = message.length;
        int countDLE = 0;
        int LRC = 0;

        // check for format errors
        if ( origMessLen < 4 || message[ 0 ] != STX || message[ origMessLen - 2 ] != ETX )
        {
            debug("[TrintechDriver01-decodeMessage] Message format bad - length:"+origMessLen+"\n");
            return null;
        }

        // calculate number of DLEs within the data
        for (int ix = 1; ix < ( origMessLen - 2 ); ix++ )
        {
            // A DLE escapes the byte after it, so that byte is skipped and only the DLE itself is
            // counted for removal.
            if ( DLE == message[ ix ] )
            {
                ix++; // move to next char
                countDLE++;
            }
        }

        // allocate memory for decoded message
        byte[] decodedMessage = new byte[ origMessLen - countDLE - 3 ]; // remove STX, ETX, Checksum + # of DLEs

        // remove DLEs, STX, ETX and checksum
        int decodeIdx = 0;
        for (int ix = 1; ix < ( origMessLen - 2 ); ix++ )
        {
            if ( DLE == message[ ix ] )
            {
                ix++;
            }

            decodedMessage[ decodeIdx ] = message[ ix ];

            // calculate LRC
            LRC ^= message[ ix ];

            // increment decoded message index
            decodeIdx++;
        }

        // include the actual ETX inside the checksum
        LRC ^= ETX;

        // check LRC and return decoded message
        if ( LRC == message[ origMessLen - 1 ] ) return decodedMessage;
        else
        {
        	debugTime( "TrintechDriver01-decodeMessage] Invalid checksum " + LRC + " and " + message[ origMessLen - 1] + "\n" );
            return null;
        }
    }

    // searches from the end for an STX char which is not escaped by DLE chars
    private int getSTX( byte[] message )
    {
        // The search runs from the end, so the last valid STX in a buffer of joined reads is used.
        for (int counter = message.length-1; counter >= 0; counter-- )
        {
            // found a start char
            if ( message[counter] == STX )
            {
                // special case. Need to check previous three chars
                if ( ( counter > 1 ) && // three chars check is possible
                     ( message[ counter-1 ] == DLE ) && // only if the previous char is a DLE and the ETX char
                     ( message[ counter-2 ] == ETX ) ) // begins a message framming sequence
                {
                    // check the number of preceding DLE chars to the suspected ETX
                    int conseqDLE = 0;
                    for (int innerLoop = counter - 3; innerLoop >= 0; innerLoop-- )
                    {
                        if ( message[ innerLoop ] == DLE )
                            // count continous DLE. If n DLE are before this STX
                            // it is an actual STX if n is even
                            conseqDLE++;
                        else
                            // end of sequences of DLE
                            break;
                    }

                    if ( isEven( conseqDLE ) == true )
                        // therefore it is a valid STX
                        return counter;
                }

                else

                // word boundary check
                if ( ( counter > 1 ) && // two char check is possible
                     ( message[ counter-1 ] == ETX ) && // only if the previous char is an ETX
                     ( message[ counter-2 ] != DLE ) ) // which is not escaped by a DLE
                {
                    // this STX is not taken as a start
                }

                // check the number of preceding DLE chars to the suspected STX
                else
                {
                    int conseqDLE = 0;
                    for (int innerLoop = counter - 1; innerLoop >= 0; innerLoop-- )
                    {
                        if ( message[ innerLoop ] == DLE )
                            // count continous DLE. If n DLE are before this STX
                            // it is an actual STX if n is even
                            conseqDLE++;
                        else
                            // end of sequences of DLE
                            break;
                    }

                    if ( isEven( conseqDLE ) == true )
                        // therefore it is a valid STX
                        return counter;
                }
            }
        }
        return -1;
    }

    // searches from the end for an ETX char which is not escaped by DLE chars
    private int getETX( byte[] message )
    {
        for (int counter = message.length-1; counter >= 0; counter-- )
        {
            if ( message[ counter ] == ETX )
            {
                // special case. Need to check previous two chars
                if ( ( counter > 0 ) && // two char check needed
                     ( message[ counter-1 ] == ETX ) ) // only if the previous char is also an ETX
                {
                    int conseqDLE = 0;
                    for (int innerLoop = counter - 2; innerLoop >= 0; innerLoop-- )
                    {
                        if ( message[ innerLoop ] == DLE )
                            // count continous DLE. If n DLE are before the previous ETX
                            // this is an actual ETX if n is ODD
                            conseqDLE++;
                        else
                            // end of sequences of DLE
                            break;
                    }

                    if ( isEven( conseqDLE ) == false )
                        // found a valid ETX
                        return counter;
                }
                else
                {
                    // count the number of preceding DLE chars to the suspected ETX
                    int conseqDLE = 0;
                    for (int innerLoop = counter - 1; innerLoop >= 0; innerLoop-- )
                    {
                        if ( message[ innerLoop ] == DLE )
                            // count continous DLE. If n DLE are before this ETX
                            // it is an actual ETX if n is even
                            conseqDLE++;
                        else
                            // end of sequences of DLE
                            break;
                    }

                    if ( isEven( conseqDLE ) == true )
                        // found a valid ETX
                        return counter;
                }
            }
        }
        return -1;
    }

    // checks whether a number is even or not
    private boolean isEven( int value )
    {
        if ( ( value % 2 ) == 0 ) return true;
        else return false;
    }

    /**
     * Close and reopen the port.
     */
    public void portReboot() 
    {
        try 
        {
          // Cleared before closing, so the reader is synced again after it reopens.
          synced = false;           
          debugTime("[TrintechDriver01-portReboot] - Doing Close\n");
          close();
          // Pause between close and reopen to let the port settle.
          Thread.sleep(1000);
          
          debugTime("[TrintechDriver01-portReboot] - Doing Open\n");
          open();
        }
        catch(Exception e)
        {
            debugTime( "[TrintechDriver01-portReboot] Exception :" +e.getMessage()+"\n" );
        }
        catch(Error e)
        {
            debugTime( "[TrintechDriver01-portRebboot] Error:" +e.getMessage()+"\n" );
        }
        
    }
    
} // end of class
