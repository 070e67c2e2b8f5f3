package sts.drivers.cardholder;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Base driver for IF pinpad readers talking over USB, built on STSUSBSmartHybridPinPadReader.
 */

public abstract class IFUSBSmartHybridPinPadReader extends STSUSBSmartHybridPinPadReader {
  //The driver version
  private static final String version = "IFUSBSmartHybridPinPadReader 1.70 01/04/2005";
  private static final int MAX_SEND_ATTEMPTS = 3;
  private static final int RESET_SLEEP_TIME = 5000;
  private static final int AFTER_RESET_SLEEP_TIME = 5000;
  private STSAPDUTranslator translator = new STSAPDUTranslator();
  //a cancel command sent when the USB link is open but the reader gives no response
  private static final byte[] CANCEL = {(byte)0xFF,(byte)0x0B,(byte)0x00,(byte)0x00,(byte)0x00};
  //The Connection object
  protected STSUSBCardReader connectionUSB;
  //The MSR read mode: 0 - background MSR disabled (tracks are read directly from the reader),
  //1 - background MSR enabled (tracks are buffered by the reader). Reset on open and set after a reader reset.
  private int readMode = 0;
  //A buffered copy of a MSR read event
  private byte[] msr;
  //Number of failed background reads after which the buffered MSR data is dropped
  private static int MAXMSRCOUNT = 140;
  private int msrCount;
  //The command to tell the reader to send tracks when they are swiped in background mode
  private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF,0x03,0x02,0x01,0x00};
  private final byte[] READ_BACKGROUND_MSR = {(byte)0xFF,0x03,0x02,0x02,0x00};
  private final byte[] READ_VERSION = {(byte)0xFF,0x00,0x01,0x00,0x00};
  //A buffered copy of the EMV version
  private String emvVersion = null;
  
  /**
   * Gets the version of this driver.
   *
   *@return The version.
   */

  public String getVersion() {return version;}

  /**
   * Opens the Cardholder Reader and resets the MSR read mode and buffer.
   *
   *@exception STSCardReaderException
   */

  public void open() throws STSCardReaderException {
    super.open();
    readMode = 0;
    msr = null;
    // The failed-read countdown starts full on each open.
    msrCount = MAXMSRCOUNT;
  }

  /**
   * Gets the MSR read mode.
   *
   *@return The mode.
   */

  public int getReadMode() {return readMode;}

  /**
   * Reads the tracks buffered by the reader in background MSR mode using the READ_BACKGROUND_MSR command
   * (0xFF 0x03 0x02 0x02). If the reader answers 0x8E 0x0C, background MSR is enabled again with
   * ENABLE_BACKGROUND_MSR (0xFF 0x03 0x02 0x01) and the tracks are read once more. A 0x9000 response longer than
   * 11 bytes is kept as the buffered MSR data for getTrack(2). After MAXMSRCOUNT failed reads the buffered data is
   * dropped. If the caller does not read track 2 after this call, the data is lost.
   *
   *@param clearBuffer If TRUE clears the buffer
   *@return The response from the reader (which holds track bytes when enabled and available)
   */

  public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
    if (clearBuffer) msr = null;
    if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    if (readMode!=1) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

    // 0x8E 0x0C means background MSR is off on the reader, so it is enabled and the read is tried
    // once more.
    if (response.length>1 && response[response.length-2]==(byte)0x8E && response[response.length-1]==(byte)0x0C) {
      // Background MSR is not active - enable it and read again
      exchangeAPDU(ENABLE_BACKGROUND_MSR, globalTimeout);
      response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);
    }

    if (response.length>1 && response[response.length-2]==(byte)0x90 && response[response.length-1]==(byte)0x00) {
      // If response length is longer than 11 bytes then we have read some msr data...
      msrCount = MAXMSRCOUNT;
      // Twelve bytes or more means track data came back; 11 or fewer is status only, so nothing is
      // buffered.
      if (response.length>11) msr = response;
      else msr = null; //Note that the msrCount IS reset on the return of a 0x9000
    } else {
      msrCount--;
      // With MAXMSRCOUNT at 140 the buffered data survives 140 failed reads and is dropped on the
      // 141st.
      if (msrCount<0) {
        msrCount = MAXMSRCOUNT;
        msr = null;
      }
    }
    return response;
  }

  /**
   * Reads a track of card data from the reader (or data buffered locally from a MSR read)
   *
   *@param trackNo An integer indicating which track to read
   *@return The response from the reader (which holds track data when available)
   */

  public synchronized byte[] getTrack(int trackNo) {
    if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    if (trackNo!=2) return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    if (readMode!=1) {
      byte[] command = {(byte)0xFF,0x03,0x02,0x00,0x03,0x00,0x00,(byte)trackNo,0x00};
      response = exchangeAPDU(command, globalTimeout);
      if (response.length<2) return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
      if (response[response.length-2]==(byte)0x90 && response[response.length-1]==(byte)0x00) {
        int ix = 0;
        if (response.length>=5 && response[ix++]==0) {
          // Big-endian two-byte length, e.g. 0x00 0x25 gives 37 track bytes; ix is then 3, where
          // the track bytes start.
          int ln = response[ix++]*256+response[ix++];
          // The track must end before the two status bytes, otherwise a bare OK is returned with
          // no track data.
          if (ix+ln > response.length-2) {
            response  = STSSerialPortConstants.RESP_OK; //not in the right place in response
          } else {
            byte[] temp = response;
            response = new byte[ln+2];
            System.arraycopy(temp,ix,response,0,response.length-2);
            response[response.length-2] = (byte)0x90;
            //the last byte is already 0x00
          }
        } else {
          response = STSSerialPortConstants.RESP_OK;
        }
      }
      // We just pass back the response...
      // That maybe an error...
    }
    else { // Read Mode is enabled for background tracks.
      // If the card insertion polling is not reading the background tracks, read them now
      if (!cardInsertionStatusPolling.isEnabled()) {
        // Clears any buffered data first, so only a fresh read can yield track 2.
        getBackgroundTracks(true);
      }

      response = STSSerialPortConstants.RESP_OK; // set up sensible default

      // Use the entire tracks information if it is available as there
      // are up to three tracks returned in one byte array
      // Parse it to get track 2 and return it as a response byte array
      if (msr!=null && msr.length>=11 && msr[msr.length-2]==(byte)0x90 && msr[msr.length-1]==(byte)0x00) {
        // The first two bytes after the leading byte hold a big-endian length of the block before
        // track 2, and 3 skips those three header bytes; a length byte of 0x80 or more reads as
        // negative because Java bytes are signed.
        int ix = msr[1]*256+msr[2] + 3;  // move to the first track
        // we check for track 2 from ix to just short of the end of the msr... else no data available...
        // If no track 2 data we send back the OK byte array
        if (ix <= msr.length-7 && msr[ix++]==0) {
          int ln = msr[ix++]*256+msr[ix++];
          // have we ln bytes available??
          if ((ix + ln) <= (msr.length-5)) {
            response = new byte[ln+2];
            System.arraycopy(msr,ix,response,0,response.length-2); //response = track2 and 0x9000;
            response[response.length-2] = (byte)0x90;
            //the last byte is already 0x00
          }
        }
      }
    }
    // Kill the buffered copy of a MSR read - if we had a problem, why return yesterdays story:-)
    msr = null;
    //Reformat the IF response to match the legacy reader
    response = reformatIfMsrTrack2(response);
    return response;
  }

  /**
   * Reformats a successful track 2 response to match the legacy reader: the track bytes are framed by a 0x0B start
   * byte, a 0x0F end byte and an LRC, and all of them are turned into ASCII (0x30 added).
   *
   *@param ifMsr A byte array containing the response from the reader
   *@return The reformatted response, or the response unchanged if it is not 0x9000
   */

  private byte[] reformatIfMsrTrack2(byte[] ifMsr) {
    if (ifMsr[ifMsr.length-2]==(byte)0x90&&ifMsr[ifMsr.length-1]==(byte)0x00) {
      // Three extra bytes: start byte, end byte and LRC; e.g. a 37-byte track plus 0x9000 (39
      // bytes) grows to 42.
      response = new byte[ifMsr.length+3];
      System.arraycopy(ifMsr,0,response,1,ifMsr.length);
      response[0] = (byte)0x0B; //STX
      response[response.length-4] = (byte)0x0F; //ETX
      byte lrc = 0;
      // The LRC is the XOR of the start byte, track bytes and end byte, taken before the ASCII
      // conversion below.
      for (int ix=0;ix<response.length-3;ix++) lrc^=response[ix];
      response[response.length-3] = lrc;
      // OR-ing 0x30 turns each value 0x0 to 0xF into ASCII '0' to '?', the LRC included; the final
      // 0x00 status byte is left alone.
      for (int ix=0;ix<response.length-2;ix++)
        response[ix] |= 0x30; //keep value as ASCII number representation of all track data
      // The OR above touched only bytes before this one, so the status byte is rewritten to 0x90
      // to keep the 0x9000 ending clear.
      response[response.length-2] = (byte)0x90; //just to be sure
      return response;
    } else {
      return ifMsr;
    }
  }

  /**
   * Sends an APDU to the reader and returns a response from the reader. Some APDUs are handled locally,
   * the reset reader APDU also reconnects the USB link and enables background MSR.
   *
   *@param command A byte array containing the APDU to send
   *@param timeout The maximum time to wait for a response.
   *@return The response from the reader
   */

  protected byte[] protocolLayer(byte[] command, int timeout) {
    if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    debugBytes("[IFUSBSmartHybridPinPadReader-protocolLayer] Bytes into IFPinPadUSBDriver protocolLayer",command);
    try {
      switch (translator.translateAPDU(command)) {
        case 16:
          //not needed for a pinpad reader
          return STSSerialPortConstants.RESP_OK;
        case 19:
          //do nothing - this is not needed for a pinpad reader
          return STSSerialPortConstants.RESP_OK;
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
          //not needed for a pinpad reader
          return STSSerialPortConstants.RESP_OK;
        case 0:
          //reset reader
          byte[] response;
          // With reset suppressed, the reader is not reset but background MSR is still enabled
          // below.
          if (!terminal.registry.getTerminalSupressReset()) {
            response = transportLayer(command, timeout);
            // A reset that does not answer 0x9000 returns its response straight away, leaving
            // readMode unchanged.
            if (response==null||response.length<=1||response[0]!=(byte)0x90||response[1]!=(byte)0x00) {
              debugTime("[IFUSBSmartHybridPinPadReader-protocolLayer] Did not receive 9000 in response to reset reader\n");
              return response;
            }
            //wait for the reader, then reconnect the USB link
            debugTime("[IFUSBSmartHybridPinPadReader-protocolLayer] Received 9000 in response to reset reader - sleeping "+RESET_SLEEP_TIME+" ms, then closeUSB(), openUSB\n");
            // The reader needs time after a reset before the USB link can be reopened.
            try {Thread.sleep(RESET_SLEEP_TIME);}catch(InterruptedException e){}
            try {
              closeUSB();
              openUSB();
            } catch (STSCardReaderException e) {
              debugTime("[IFUSBSmartHybridPinPadReader-protocolLayer] Could not openUSB link after reset - returning SERIAL_PORT_COMMUNICATIONS_ERROR\n");
              return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            }
          } else {
            response = STSSerialPortConstants.RESP_OK;
          }
          try {Thread.sleep(AFTER_RESET_SLEEP_TIME);}catch(InterruptedException e){}
          byte[] responseMSR = transportLayer(ENABLE_BACKGROUND_MSR,timeout);
          // readMode is 1 only when the reader accepts ENABLE_BACKGROUND_MSR; any other answer
          // falls back to direct track reads.
          readMode = 0;
          if (responseMSR[0]==(byte)0x90 && responseMSR[1]==(byte)0x00) {
            readMode = 1;
          }
          return response;
        case 29:
          return getEMVVersion(timeout);
        case 301:
        case 302:
          byte[] pinResp = transportLayer(command,timeout);
          // 0x8E 0x86 in answer to a PIN command is reported as the reader not responding.
          if (pinResp[0]==(byte)0x8E && pinResp[1]==(byte)0x86) return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
          return pinResp;
        case 6:
          byte[] resp = STSSerialPortConstants.INVALID_PARAMETERS;
          // Up to MAX_SEND_ATTEMPTS tries; a bare 0x9000 (with or without length bytes) counts as
          // an invalid insertion answer and is retried, any other two-byte answer is returned at
          // once.
          for (int ix=0;ix<MAX_SEND_ATTEMPTS;ix++) {
            resp = transportLayer(command,timeout);
            switch (resp.length) {
              case 3: //returns [Length H:0x00][Length L:0x02][0x90][0x00]
                if (resp[1]==(byte)0x90 && resp[2]==(byte)0x00) return resp;
                break;
              case 2: //returns [0x90][0x00]
                if (resp[0]==(byte)0x90 && resp[1]==(byte)0x00) break;
                return resp;
            }
            terminal.logging.log(this, 0, 0,
            "CMD_CARD_INSERTION: invalid card insertion response, resync. and try again("+(ix+1)+") got",resp);
          }
          // After the last try the final answer is returned even when it was invalid.
          return resp;
        case 10:
        case 11:
          response = transportLayer(command,timeout);
          // The first byte of these answers is changed from 0x23 to 0x3B in place.
          if (response[0]==(byte)0x23) response[0] = (byte)0x3B; //map the 0x23 status byte to 0x3B
          return response;
        default:
          //Pass on all other commands to IF USB Driver
          return transportLayer(command,timeout);
      }
    } catch (STSCardReaderException e) {
      return e.getErrorResponse();
    }
  }

  /**
   * Gets the emv version string from the reader and reformats to match what the legacy reader would send.
   *
   *@param timeout An integer of timeout in milliseconds
   *@return The response from the reader (which holds EMV version string when available)
   *In the case of a problem a default byte[] containing a default emv version string
   */

  private byte[] getEMVVersion(int timeout) {
    // Once emvVersion is set the cached string is returned with no reader call.
    if (emvVersion!=null) {
      return emvVersion.getBytes();
    } else {
      byte[] fullVersion = exchangeAPDU(READ_VERSION, timeout);
      if (fullVersion!=null&&fullVersion.length>2&&fullVersion[fullVersion.length-2]==(byte)0x90&&fullVersion[fullVersion.length-1]==(byte)0x00) {
        byte[] emvVersion = new byte[10];
        try {
          // The version text sits at offset 20 of the reader answer; 8 bytes are copied and the
          // last two are overwritten with 0x9000, and a short answer throws and gives the default.
          System.arraycopy(fullVersion,20,emvVersion,0,emvVersion.length);
          emvVersion[8] = (byte)0x90;
          emvVersion[9] = (byte)0x00;
          return emvVersion;
        } catch (Exception e) {
          return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
        }
      } else {
        return STSSerialSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
      }
    }
  }

  /**
   * Sends an APDU to the reader over the USB link and returns the response. A null response is retried up to
   * MAX_SEND_ATTEMPTS times, reconnecting the USB link. If the link is open and PIN cancel control is set, a CANCEL
   * command is sent once instead. If there is still no response, SERIAL_PORT_NOT_RESPONDING is returned when the link
   * is open, otherwise SERIAL_PORT_COMMUNICATIONS_ERROR.
   *
   *@param command A byte array containing the APDU to send
   *@param timeout An integer of timeout in milliseconds
   *@return The response from the reader
   */

  public synchronized byte[] transportLayer(byte[] command, int timeout) {
    boolean trySendingCancel = false;
    byte[] response=null;
    int sendAttempt = 1;
    int status = -1;
    if (!state) return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    try {
      if (connectionUSB==null) {
        debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] ConnectionUSB==null, Calling closeUSB(), openUSB()\n");
        closeUSB();
        openUSB();
        // A fresh link means the next event is treated as the first.
        firstEvent = true;
      }
      do {
        debugBytes("[IFUSBSmartHybridPinPadReader-transportLayer] Bytes into IFPinPadUSBDriver transportLayer",command);
        try {
          response = connectionUSB.exchangeAPDU(command,timeout);
          if (response==null)  {
            status = connectionUSB.getStatus();
            debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Response was null and getStatus():"+status+" - Attempt:"+sendAttempt+" of "+MAX_SEND_ATTEMPTS+"\n");
            switch (status) {
              case 0: //link closed
                debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Link status closed - Going to closeUSB(), openUSB(), exchangeAPDU(.) again\n");
                closeUSB();
                openUSB();
                //retry
                break;
              case 1: //link open
                // CANCEL is sent at most once per call so a silent reader cannot keep the loop
                // resending it.
                if (!trySendingCancel && terminal.pinVerification.getPinCancelControl()!=0) { //avoid loops
                  debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Null response and open USB Link - sending CANCEL\n");
                  command = CANCEL;
                  trySendingCancel = true;
                  break;
                }
                debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Link status open - Going to closeUSB(), openUSB(),exchangeAPDU(.) again\n");
                closeUSB();
                openUSB();
                //retry
                break;
              case 2: //link failed
                debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Link status failed - Going to closeUSB(), openUSB(), exchangeAPDU(.) again\n");
                closeUSB();
                openUSB();
                //retry
                break;
              default:
                debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] No such status result ["+status+"] is defined - check DLL for code\n");
                // An unknown link status stops retrying and the null response is reported after
                // the loop.
                sendAttempt = MAX_SEND_ATTEMPTS+1; //stop retrying
                break;
            }
          } else {
            // Any non-null response ends the loop.
            sendAttempt = MAX_SEND_ATTEMPTS+1;
          }
          sendAttempt++;
        } catch (java.lang.UnsatisfiedLinkError er) {
          debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Exception in loop "+er.getMessage()+" Tryin closeUSB(),openUSB() \n");
          // Exceptions count as an attempt too, so a call that keeps throwing stops after
          // MAX_SEND_ATTEMPTS tries.
          sendAttempt++;
          closeUSB();
          openUSB();
        } catch (java.lang.Exception e) {
          debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Exception in loop "+e.getMessage()+" Tryin closeUSB(),openUSB()\n ");
          sendAttempt++;
          closeUSB();
          openUSB();
        }
      } while (sendAttempt<=MAX_SEND_ATTEMPTS);

      if (response==null) {
        // status holds the last null-response link status, so open-but-silent is reported apart
        // from a lost link.
        if (status==1) {
           debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] After 3 attempts, response is still null - but link is open returning SERIAL_PORT_NOT_RESPONDING");
           return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
        } else {
          debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] After 3 attempts, response is still null - returning SERIAL_PORT_COMMUNICATIONS_ERROR");
          return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        }
      }
    } catch (UnsatisfiedLinkError er) {
      debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] UnsatisfiedLinkError - Can not find DLL\n");
      return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
    } catch (java.lang.Exception e) {
      debugTime("[IFUSBSmartHybridPinPadReader-transportLayer] Exception - "+e.getMessage()+"\n");
      debugBytes("[IFUSBSmartHybridPinPadReader-transportLayer] Exception - Bytes response from IFPinPadUSBDriver protocolLayer",response);
      return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
    }
    debugBytes("[IFUSBSmartHybridPinPadReader-transportLayer] Bytes response from IFPinPadUSBDriver protocolLayer",response);
    return response;
  }

  /**
   * When called this command attempts to abort the USB connection's exchangeAPDU command by calling the
   * connection's abortExchangeAPDU method.
   */

  public void interruptTransportLayer() {
    debugTime("[IFUSBSmartHybridPinPadReader-interruptTransportLayer] In interruptTransportLayer - calling abortExchangeAPDU\n");
    if (connectionUSB!=null) {
      boolean result = connectionUSB.abortExchangeAPDU();
      debugTime("[IFUSBSmartHybridPinPadReader-interruptTransportLayer]result of abortExchangeAPDU:"+result+"\n");
    } else {
      debugTime("[IFUSBSmartHybridPinPadReader-interruptTransportLayer] Can not abortExchangeAPDU - connection is null\n");
    }
  }
}
