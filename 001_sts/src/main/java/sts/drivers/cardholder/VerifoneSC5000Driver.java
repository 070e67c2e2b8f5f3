/*
 * Drives a serial PIN pad that has a chip card slot, a magnetic stripe reader, a display and a
 * keypad. It turns translated APDU instructions into framed request messages and maps the pad's
 * replies back to byte arrays that end in a two-byte status. protocolLayer dispatches on the code
 * from STSAPDUTranslator to helper methods. Each helper builds a request of a 4-byte header, a
 * 3-byte big-endian payload length and the payload, then sends it through transportLayer.
 * transportLayer appends a CRC16, runs the ACK/NAK handshake in sendMessage and receiveMessage,
 * and checks that the reply carries the request's header bytes; on failure it retries, switches
 * the pad's program or reboots the port. State shared across calls includes the cached display
 * lines, the font flag, the stored track 2 data, the sync flag, and waitingCustomerAction, which
 * limits receive retries and enables a cancel while the cardholder is being prompted.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Checksum;

import javax.comm.UnsupportedCommOperationException;

import sts.businesslogic.STSPinVerification;
import sts.common.STSEMVConstants;
import sts.common.STSLanguageUtilities;
import sts.common.STSPacking;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * The methods that drive the serial link (protocolLayer, transportLayer, transportLayerSelectApp,
 * getBackgroundTracks) are synchronized on the driver, so one request and its reply run at a time.
 * The locks are reentrant, which lets transportLayer call itself for retries.
 * interruptTransportLayer is not synchronized, so another thread can flag a wait to stop.
 */
public class VerifoneSC5000Driver extends STSSerialSmartHybridPinPadReader implements STSEMVConstants {

  private static final String version = "Verifone Pin Pad Hybrid Reader SC5000 2.50 27/08/2009";

  /**
   * Maps each incoming APDU to the integer code that protocolLayer switches on; a translation
   * failure is reported through the exception's error response.
   */
  private STSAPDUTranslator translator = new STSAPDUTranslator();

  /**
   * Serial framing applied again to the port connection on every reader reset and after
   * portReboot: 8 data bits, 1 stop bit and no parity.
   */
  private static final int PORT_DATABITS = 8;
  private static final int PORT_STOPBITS = 1;
  private final String PORT_PARITY = "None";

  /**
   * Fixed leading bytes of the capabilities reply; doReadCapabilities copies them first, then
   * appends the tagged value taken from the probe reply, one zero byte and RESP_OK.
   */
  private static final byte[] CAPABILITIES = {(byte) 0xd4, 0, 0, 0, 0, 3, 0x11, 0, 0, 0, 0, 0, 0, (byte) 0x90, 0};
  /**
   * Request frames such as these follow one layout: a 4-byte header, a 3-byte big-endian payload
   * length, then the payload. So RESET and the other frames ending in 0, 0, 0 carry no payload,
   * while CARD_DATA_GET_ATR and CARD_DATA_GET_TRACK2 carry a one-byte payload.
   */
  private static final byte[] RESET = {0x52, 0x51, 0x52, 0x53, 0, 0, 0};
  private static final byte[] CARD_DATA_GET_ATR = {0x52, 0x51, 0x43, 0x44, 0, 0, 0x01, 0x08};
  private static final byte[] CARD_DATA_GET_TRACK2 = {0x52, 0x51, 0x43, 0x44, 0, 0, 0x01, 0x02};
  /**
   * Header-only constants: the builders append the 3-byte length and the payload at run time.
   */
  private static final byte[] EXCHANGE_DATA = {0x52, 0x51, 0x45, 0x4d};
  private static final byte[] APPL_SELECTION = {0x52, 0x51, 0x4d, 0x55};
  private static final byte[] CONFIRM_COMMAND = {0x52, 0x51, 0x43, 0x4d};
  private static final byte[] CANCEL_COMMAND = {0x52, 0x51, 0x43, 0x41, 0, 0, 0};
  private static final byte[] CARD_STATUS = {0x52, 0x51, 0x43, 0x53, 0, 0, 0};
  private static final byte[] DISPLAY_MESSAGE = {0x52, 0x51, 0x44, 0x4d};
  private static final byte[] PROBE = {0x52, 0x51, 0x50, 0x42, 0, 0, 0};
  private static final byte[] BACKLIGHT_ON = {0x52, 0x51, 0x42, 0x4c, 0, 0, 0x01, 0x01};
  /**
   * Sent only by transportLayerSelectApp, with a one-byte XOR check instead of the CRC16 trailer,
   * when the pad stops acknowledging normal requests.
   */
  private static final byte[] SELECT_APDU_APP = {(byte) 0x02, 0x50, 0x30, 0x30, 0x30, 0x32, (byte) 0x03};
  private static final byte[] BEEP = {0x52, 0x51, 0x42, 0x50, 0, 0, 0};
  private static final byte[] ENC_PIN_VER = {0x52, 0x51, 0x50, 0x4c, 0, 0, 0};
  /**
   * Tag of the title entry in the menu payloads built by readKeyPad and getAIDPayload; the option
   * entries after it use two-byte tags of 0x30 followed by a digit.
   */
  private static final byte[] MENU_HEADER_TAG = {'M', 'H'};
  private static final byte[] NEWLINE = {92, 110, 108};
  
  //APDU Atrributes
  private static final byte CARD_SWIPED = 0x01;
  /**
   * Bits tested in the card status byte, which is byte 7 of a card status reply. CARD_SWIPED and
   * CARD_HAS_TRACK2 together make getCardStatus fetch track 2.
   */
  private static final byte CARD_HAS_TRACK2 = 0x04;
  //Card status masks
  private static final byte CARD_IN_ICC_SLOT = 0x10;
  /**
   * CARD_IN_ICC_SLOT alone means a card is seated but has no ATR; when CARD_HAS_ATR is also set,
   * getAnswerToReset fetches the ATR.
   */
  private static final byte CARD_HAS_ATR = 0x20;
  
  //Track2 data when no data is avialable
  private byte[] track2DataEmpty = {(byte) 0x3b, (byte) 0x3f, (byte) 0x34, (byte) 0x90, (byte) 0x00};
  private byte[] noTrack2Available = {(byte) 0x8e, 13};
 
  /**
   * Starts as track2DataEmpty. getCardStatus replaces it with real track data after a swipe, or
   * with track2DataEmpty if the track read fails. clearMagStripeBuffer sets it to
   * noTrack2Available. readBackgroundTracks hands out a copy and then clears it.
   */
  private byte[] track2Data = track2DataEmpty;
  /**
   * Set by code 25 and cleared by code 27; code 26 answers SET_BACKGROUND_MSR_ERROR while this is
   * false.
   */
  private boolean backgroundMagEnabled = false;
  
  //Timeout for loading exchangable key modulus & exponent into PIN pad
  private int timeoutLoadKey = 2000;
  
  
  //Responses
  private static final byte[] RESP_CARD_IN = {(byte) 0xff, (byte) 0x90, (byte) 0x00};
  /**
   * Card status results from getCardStatus: the first byte is 0xff when a card is in the chip slot
   * and 0x00 otherwise, followed in both cases by 90 00.
   */
  private static final byte[] RESP_CARD_OUT = {(byte) 0x00, (byte) 0x90, (byte) 0x00};
  /**
   * Returned by sC5000ResponseProcessing for menu selection replies whose last byte is 0x32 or
   * 0x34 respectively.
   */
  private static final byte[] APP_SEL_TIMEOUT = {(byte) 0x8e, 0x0a};
  private static final byte[] CANCELED_BY_USER = {(byte) 0xff, (byte) 0xff};
  private static final byte CARD_IN_SLOT_NO_ATR = 0x10;
  
  //PIN stuff
  private static final byte[] LOAD_PIN_KEY = {'R', 'Q', 'L', 'K'};
  /**
   * LOAD_PIN_KEY and GET_PIN are the request headers used by sendKey and checkPIN. The two-byte
   * tags after them mark the fields inside those payloads: exponent and modulus for the key, and
   * plaintext or enciphered mode for the PIN request.
   */
  private static final byte[] GET_PIN = {'R', 'Q', 'G', 'P'};
  private static final byte[] EXPONENT_TAG = {'E', 'X'};
  private static final byte[] MODULUS_TAG = {'K', 'Y'};
  private static final byte[] PLAINTEXT_TAG = {'P', 'P'};
  private static final byte[] ENCYPHERED_TAG = {'E', 'P'};
  /**
   * Four-byte big-endian public exponents for the key load. sendKey picks EXPONENT_2 or EXPONENT_3
   * when byte 2 of the key data is 2 or 3, and EXPONENT_FF for any other value.
   */
  private static final byte[] EXPONENT_2 = {0x00, 0x00, 0x00, 0x02};
  private static final byte[] EXPONENT_3 = {0x00, 0x00, 0x00, 0x03};
  private static final byte[] EXPONENT_FF = {0x00, 0x01, 0x00, 0x01};
  
  //local variables
  private FileWriter fileWriter = null;
  
  //Timeout Informaton
  private int WAIT_BEFORE_SEND = 30;
  /**
   * Time of the latest write to the pad, set by endWaitToSend; waitToSend sleeps until
   * WAIT_BEFORE_SEND milliseconds have passed since then.
   */
  private long ackTimer = 0;
  private int LARGE_FONT_TIMEOUT = 1000;

  //Display Information
  private boolean smallFonts = true;
  /**
   * Cache of the two display lines exactly as last sent, including any font prefix. Both entries
   * start null; the reset code, clearDisplay and getCardStatus fill them with strings.
   */
  private String[] displayedText = new String[2];
  
  //Status Information
  private byte cardStatus = 0;
  /**
   * True while the pad waits for the cardholder (PIN, menu or key confirm). While it is set,
   * receiveMessage makes one attempt, a receive timeout does not reboot the port, and
   * sendCancelIfRequired actually sends a cancel.
   */
  private boolean waitingCustomerAction = false;
  /**
   * Set by interruptTransportLayer() and cleared at the start of every transportLayer call;
   * sendMessage and receiveMessage return null once they see it.
   */
  private boolean interruptTransportLayer = false;
  
  //getTrack Info
  private byte[] msr;
  /**
   * msr holds the last good background track 2 reply, ending in 90 00; getTrack hands out a copy
   * and clears it. msrCount counts down failed reads before a stale value is dropped.
   */
  private static int MAXMSRCOUNT = 140;
  private int msrCount;        //counter of how many times didn't read track 2


  //read background tracks information
  private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF, 0x03, 0x02, 0x01, 0};
  /**
   * Frames passed to exchangeAPDU by getBackgroundTracks to read background track data and, when
   * the pad reports it is off, to enable it.
   */
  private final byte[] READ_BACKGROUND_MSR = {(byte)0xFF, 0x03, 0x02, 0x02, 0};
  
  //Sync status - set once the reader has answered a card status poll
  private boolean synced = false;
 
  /**
   * Bytes 2 and 3 of the request in progress, compared with the same bytes of the reply once it
   * arrives.
   */
  private byte[] requestHeader = null;
  
  /**
   * False until the first PIN request after an ATR read (codes 10 and 11 clear it). That first
   * request records the amount line; later requests reuse it and pause 2 seconds.
   */
  private boolean sameTransaction = false;
  private String amountDuringPin = "";
  
  //Key responses - SC5000 returns 0x31 for ENTER / 0x32 for CANCEL
  private byte[] ENTER_PRESSED = {0x0d, (byte) 0x90, (byte) 0x00};
  /**
   * Returned by sC5000ResponseProcessing instead of RESP_OK for a successful key confirm reply,
   * chosen by byte 8 of that reply.
   */
  private byte[] CANCEL_PRESSED = {0x1b, (byte) 0x90, (byte) 0x00};
  
  /**
   * Bytes still missing from a frame header, as last set by checkResponse through sendMessage or
   * receiveMessage; isNotify uses it to decide when enough input has arrived.
   */
  private int stillExpected = 0;
  
  
  public String getVersion()  {
  	return version;
  }
  
  /**
   * After the inherited open, the registry's delay before send replaces the 30 ms default only
   * when it is 0 or more; -1 or any negative value keeps the default.
   */
  public void open() throws STSCardReaderException {
  	super.open();
  	
  	
  	int smartCardReaderDelayBeforeSend = terminal.registry.getSmartCardReaderDelayBeforeSend();
  	if (smartCardReaderDelayBeforeSend != -1 &&
  		terminal.registry.getSmartCardReaderDelayBeforeSend() >= 0) {
  			WAIT_BEFORE_SEND = terminal.registry.getSmartCardReaderDelayBeforeSend();
  	}
  }
  
  
  /**
   * Runs one translated instruction and returns a byte array ending in a two-byte status: either
   * data with 90 00 appended or one of the STSSerialPortConstants error arrays. Any exception
   * escaping a case becomes an STSCardReaderException error response instead of being thrown.
   */
  protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
    try {

      debug("\n\n\n");
      debugBytes("[VerifoneSC5000-protocolLayer] --------> Entered Protocol Layer with :\n", command, true);
      
      // Each command starts with reset retries off and a fresh header-mismatch budget; only case 0
      // turns reset retries on.
      doingReset = false;
      badHeaderCount = 0;
      
      // A driver whose state is false answers with a general error without touching the port.
      if (!state) {
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      }

      int APDUCode;

      try {
        APDUCode = translator.translateAPDU(command);
      }
      catch (STSCardReaderException e) {
    	return e.getErrorResponse();
      }
      
     
      // Codes not listed here fall to default and are reported as not supported; codes 13 and 19
      // succeed without talking to the pad.
      switch (APDUCode) {
        case 0:
        	debugTime("[Verifone SC5000Driver protocolLayer] Reader Reset\n");
        	// Set before RESET is sent, so transportLayer counts attempts and retries a failed
        	// RESET up to MAX_RESET_ATTEMPTS times. It is cleared right after, so later commands
        	// do not retry.
        	doingReset = true;
        	
    		port.connection.setDatabits(PORT_DATABITS);
    		port.connection.setStopbits(PORT_STOPBITS);
    		port.connection.setParity(PORT_PARITY);
  			try {
  				// If the port parameters cannot be applied, the reset ends with a communications
  				// error before anything is sent.
  				port.updateSerialPortParameters(port.connection);
  			} catch (STSSerialPortException e) {
  				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
  			}
  			
        	byte[] response;
        	
        	// The reset gets 2000 ms more than the caller's timeout.
        	response = transportLayer(RESET, timeout + 2000);
        	
        	
        	doingReset = false;
        	
        	// After a reset the screen no longer matches the cache. The cached lines are emptied
        	// so displayTextLine does not skip the next line as unchanged, and smallFonts makes
        	// that line carry the font prefix again.
        	displayedText[0] = "";
        	displayedText[1] = "";
        	smallFonts = true;
          	return sC5000ResponseProcessing(response);

        case 1:
          // Returns the probe payload with 90 00 appended; for example, a 6-byte payload gives 8
          // bytes. A failed status is passed on, and an empty payload gives a general error.
          byte[] resp = transportLayer(PROBE, timeout);
          byte[] probeStatus = sC5000ResponseProcessing(resp);
          if (probeStatus != STSSerialPortConstants.RESP_OK) {
            return probeStatus;
          }
          byte[] data = extractSC5000Data(resp);
          if (data != null && data.length > 0) {
            byte[] retData = new byte[data.length + 2];
            System.arraycopy(data, 0, retData, 0, data.length);
            retData[retData.length - 2] = (byte) 0x90;
            retData[retData.length - 1] = 0x00;
            return retData;
          }
          return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        
        case 2:
          return doReadCapabilities(timeout);
    	
    	case 5: 
    		
    		// Pass-through: command[4], read unsigned, is the length of the native frame that
    		// starts at index 5; for example, 0x0A copies bytes 5 to 14. The reply goes back
    		// without status processing, with its CRC already stripped by transportLayer.
    		byte[] nativeRequest = new byte[command[4] & 0xff];
    		System.arraycopy(command, 5, nativeRequest, 0, nativeRequest.length);
      		
      		return transportLayer(nativeRequest, timeout);
      		
    	case 6:	
    		byte[] tempResp = getCardStatus(timeout);
            // Only a three-byte status reply ending in 90 00 counts as good. The first such reply
            // while synced is false sets firstEvent and synced and turns on the backlight; the
            // backlight reply is ignored.
            if (tempResp.length == 3 && tempResp[1] == (byte)0x90 && tempResp[2] == 0x00 && synced==false) {

            	// turn backlight on, but only on the first good status after a (re)connection,
            	// i.e. while not yet synced
            	
            	debugTime("[VerifoneSC5000-protocolLayer] WARNING - setting firstEvent true, [synced=true]\n");
            	firstEvent = true;
            	synced = true;
            	transportLayer(BACKLIGHT_ON, timeout + 2000);
            }
            
    		return tempResp;
        case 10:
          case 11:
          	// Reading the ATR starts a new transaction, so the next PIN request stores the amount
          	// line again and is sent without the 2 second pause.
          	sameTransaction = false;
  
          return getAnswerToReset(timeout);

        case 13:
          return STSSerialPortConstants.RESP_OK;
        
        case 14:
          return  STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        case 15:
          // Leading spaces position the text at the requested column
          StringBuffer text = new StringBuffer();
          // command[5] is a 1-based column: column 3 adds 2 spaces, and a column of 0 or 1 adds
          // none.
          for (int i = 1; i < command[5]; i++) {
            text.append(" ");
          }
          // The text runs from index 7 up to, but not including, the last byte of the command;
          // command[6] names the display line.
          text.append(new String(command, 7, command.length - 8));
          return displayTextLine(command[6], text.toString(), timeout);

        case 17:
          return readKeyPad(timeout);

        case 18:
      	  resp = transportLayer(BEEP, timeout);
          return sC5000ResponseProcessing(resp);

        case 19:
          return STSSerialPortConstants.RESP_OK;

        case 20:
          return doExchangeAPDU(command, timeout);
      
        case 25:
          // Enabling clears the stored track, so a swipe from before the enable is not reported by
          // code 26.
          backgroundMagEnabled = true;
          clearMagStripeBuffer();
          return STSSerialPortConstants.RESP_OK;
        case 26:
          // Code 26 hands out the stored track and clears it, but only while background reading is
          // enabled.
          if (!backgroundMagEnabled) return STSSerialPortConstants.SET_BACKGROUND_MSR_ERROR;
          else return readBackgroundTracks();

        case 27:
          clearMagStripeBuffer();
          backgroundMagEnabled = false;
          return STSSerialPortConstants.RESP_OK;
          
        case 29:
        	// Returns the reply payload with 90 00 appended, in the same way case 1 handles the
        	// probe.
        	resp = transportLayer(ENC_PIN_VER, timeout);
        	byte[] emvVerStatus = sC5000ResponseProcessing(resp);
        	if (emvVerStatus != STSSerialPortConstants.RESP_OK) {
        	  return emvVerStatus;
        	}
        	byte[] emvVerResp = extractSC5000Data(resp);
            if (emvVerResp != null && emvVerResp.length > 0) {
              byte[] retEmvData = new byte[emvVerResp.length + 2];
              System.arraycopy(emvVerResp, 0, retEmvData, 0, emvVerResp.length);
              retEmvData[retEmvData.length - 2] = (byte) 0x90;
              retEmvData[retEmvData.length - 1] = 0x00;
              return retEmvData;
            }
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            
        case 301:
        case 302:
           // Both PIN codes go to doPin. Whether a key is loaded and the PIN is enciphered depends
           // only on the length of the data in the command.
           return doPin(command, timeout);

        case 305:
        	return applicationSelection( command,  timeout);
        
        case 104:
        	return clearDisplay( timeout);
        	
        default:
          return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-protocolLayer] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }

  /**
   * @return one of the format types
   */
  public int getReadMode() {
    // Fixed at 1; getBackgroundTracks refuses to read when the mode is anything else.
    return 1;
  }
  
  
  /**
   * Runs one PIN entry. It keeps the amount line per transaction, strips the APDU framing, takes
   * the localized prompt and calls checkPIN. The terminal's PIN cancel control can then override
   * the result.
   */
  protected byte[] doPin(byte[] pinDataAPDU, int timeout) {
	    try {
	        // On a repeated PIN request within the same transaction, pause before sending it
		    if(sameTransaction==false){
		    	//Store the possible amount during PIN entry
		    	sameTransaction = true;
		    	amountDuringPin = displayedText[0];	
		    }
		    else{
		    	try{
		    		// Later requests in the same transaction wait 2 seconds before the pad is
		    		// asked again; an interrupted sleep is ignored.
		    		Thread.sleep(2000);
		    	}catch(Exception e){}
		    }
	    	
	    	
	   		debugTime("[Verifone SC5000Driver doPin] pinDataAPDU:" + STSPacking.fromPackedByteSpaced(pinDataAPDU, 0, pinDataAPDU.length) + " Timeout:" + timeout + "\n");
			
			// Drops the 5-byte APDU header and the final byte: a 10-byte APDU gives 4 bytes of PIN
			// data, from indexes 5 to 8. A command shorter than 6 bytes throws and ends in the
			// catch below.
			byte[] pinData = new byte[pinDataAPDU.length - 6];
			System.arraycopy(pinDataAPDU, 5, pinData, 0, pinData.length);
	
			debugTime("[Verifone SC5000Driver doPin] pinData:" + STSPacking.fromPackedByteSpaced(pinData, 0, pinData.length) + "\n");
		
		    // The prompt is entry 09 of the language table for the cardholder display's current
		    // language, followed by one space.
		    String promptMsg = terminal.registry.getLangString(terminal.getCardHolderDisplay().getLanguage(), "09");
		    promptMsg += " ";
		    		    		    
		    byte[] response = checkPIN(pinData, amountDuringPin, promptMsg);
	    	
	    	int pinCancelControl = terminal.pinVerification.getPinCancelControl();
	    	
	    	debugTime("[VerifoneSC5000Driver doPIN] checkPIN returns :"+STSPacking.fromPackedByte(response,0,response.length)+" getPinCancelControl:"+pinCancelControl+"\n");
	    	// A cancel control of 1 turns any result into a cancelled transaction. Otherwise, a
	    	// result starting 8E 0B becomes PIN_TIME_OUT unless the control is 2.
	    	if (pinCancelControl == 1) {
	    		response = STSPinVerification.PIN_TRANSACTION_CANCELLED;
	    	} else if (response[0] == (byte)0x8e && response[1] == 0x0b && pinCancelControl != 2) {
	    		response = STSPinVerification.PIN_TIME_OUT;
	    	} 
	    	
	    	return response;
		}
		catch (Exception e) {
		  if (isDebugOn()) {
			  debugTime("[Verifone-doPin] ERROR :" + e.getMessage() + "\n");
			  e.printStackTrace();
			}
			STSCardReaderException e1 = new STSCardReaderException(e.toString());
			return e1.getErrorResponse();
		}	
	}

  /**
   * Builds the capabilities from the fixed table plus the TS entry of the reader's probe response.
   * 
   * @return rc byte array of attributes & capabilities of the reader  
   */
  private byte[] doReadCapabilities(int timeout) {
    try {
      ByteArrayOutputStream capabilities = new ByteArrayOutputStream();

      capabilities.write(CAPABILITIES);
      
      byte[] vx610response = transportLayer(PROBE, timeout);
      byte[] stsResponse = sC5000ResponseProcessing(vx610response);
      // Compares contents rather than identity, so any status equal to RESP_OK passes; any other
      // status is returned as it is.
      if (stsResponse[0] == STSSerialPortConstants.RESP_OK[0] && stsResponse[1] == STSSerialPortConstants.RESP_OK[1]) {

	      // Walk the tag / length / value entries after the 7 byte header
	      int terminalTag0;
	      int terminalTag1;
	      int len;
	      
	      // The reply carries the 4-byte header and 3-byte length before its entries, so the first
	      // tag is at index 7. Each entry is a 2-byte tag, a 2-byte big-endian length and the
	      // value.
	      int index = 7;
	      // Stops when a whole 4-byte entry header would not fit before the two result bytes at
	      // the end of the reply; if no tag matches, nothing from the probe is added.
	      while (index + 4 <= vx610response.length - 2) {
	        terminalTag0 = vx610response[index];
	        terminalTag1 = vx610response[index + 1];
	        len = (vx610response[index + 2] & 0xff) * 256 + (vx610response[index + 3] & 0xff);
	        
	        if (terminalTag0 == 0x54 && terminalTag1 == 0x53) {
	          capabilities.write(vx610response, index + 4, len);
	          break;
	        }
	        // Moves to the next entry: an entry at index 7 with length 3 puts the next tag at
	        // index 14.
	        index += (4 + len);
	      }
	      capabilities.write(0);
	      capabilities.write(STSSerialPortConstants.RESP_OK);
	      return capabilities.toByteArray();
	   }
      return stsResponse;
    }
    catch (IOException neverHappens) {
      return STSSerialPortConstants.INVALID_PARAMETERS;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      // An entry length that points past the end of the reply lands here and becomes a general
      // error.
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }
  }

  /**
   * Loads the PIN key into the PIN pad when one is supplied, then asks the cardholder for the PIN.
   * 
   * @param pinData key data (exponent selector and modulus) when longer than 2 bytes
   * @return rc PIN block from the PIN pad or an error response
   */
  
  private byte[] checkPIN(byte[] pinData, String amountMsg, String promptMsg) {
    try {
      debugTime("[VerifoneSC5000Driver checkPIN] amountMsg:" + amountMsg + "\n");
      debugTime("[VerifoneSC5000Driver checkPIN] after \\sf\\nl amountMsg:" + amountMsg + "\n");
      byte[] response = null;		
      
      // A key is only loaded when pinData carries more than two bytes
      if (pinData.length > 2) {
		// The key load timeout comes from the registry's smart card reader timeout; a value that
		// cannot be parsed falls back to timeoutLoadKey, 2000 ms.
		int timeout = 0;
		try{
			timeout = Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
		}catch(Exception e){
			timeout = timeoutLoadKey;
		}
		
		
		debugTime ("[VerifoneSC5000Driver checkPIN] -data:" + STSPacking.fromPackedByteSpaced(pinData, 0, pinData.length) + " amountMsg:" + amountMsg + " promptMsg:" + promptMsg + "\n");
		debugTime ("[VerifoneSC5000Driver checkPIN] sendKey with timeout:" + timeout + "\n");
					   			
	    byte[] resp = sendKey(pinData,timeout);
	    
	    debugTime ("[VerifoneSC5000Driver checkPin] : sendKey response"+STSPacking.fromPackedByte(resp, 0, resp.length)+"\n");
	    
	    
	    // The key load reply must end with the two ASCII zero digits the pad uses for success; any
	    // other ending stops before the PIN request.
	    if (resp == null || resp.length < 2 || resp[resp.length - 2] != 0x30 || resp[resp.length - 1] != 0x30) {
    		debugTime ("[VerifoneSC5000Driver checkPin] Got bad response to sendKey returning CARD_INTERFACE_GENERAL_ERROR\n");
	    	
	    	return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
	    }
      }
   
   	 //Calculate the total lengths of the load & display sections of the command
      int dspMsgLength = amountMsg.length() + promptMsg.length() + 3;
      // The display part holds the amount, the 3-byte separator and the prompt; the payload adds
      // the 2-byte tag and 2-byte length. A 5-character amount and a 4-character prompt give 12
      // and 16. Both values are counted from the string lengths.
      int payloadLength = dspMsgLength + 4;

      //Construct the PIN command
      ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
      commandStream.write(GET_PIN);
      // 3-byte big-endian payload length; for example, 16 is written as 00 00 10.
      commandStream.write((byte) (payloadLength / 0x10000));
      commandStream.write((byte) (payloadLength / 0x100));
      commandStream.write((byte) (payloadLength % 0x100));
      // The PIN is requested enciphered exactly when a key was loaded above, that is, when pinData
      // is longer than 2 bytes.
      if (pinData.length > 2) {
        commandStream.write(ENCYPHERED_TAG);
      }
      else {
        commandStream.write(PLAINTEXT_TAG);
      }
      // The display length is a 2-byte field, high byte first.
      commandStream.write((byte) (dspMsgLength / 0x100));
      commandStream.write((byte) (dspMsgLength % 0x100));
      commandStream.write(STSLanguageUtilities.getSafeBytes(amountMsg));
      commandStream.write(NEWLINE);
      commandStream.write(STSLanguageUtilities.getSafeBytes(promptMsg));
      
      // The PIN entry waits for the registry's PIN verification timeout, not the caller's timeout.
      int pinTimeout = terminal.registry.getPinVerificationTimeout();
      byte[] command = commandStream.toByteArray();
      
	  debugTime("[VerifoneSC5000Driver checkPIN] sending to transportLayer (timeout:" + pinTimeout + ") :" + STSPacking.fromPackedByteSpaced(command, 0, command.length) + "\n");
		  
      // If an interrupt was flagged and no transport call has cleared it since, the PIN request is
      // not sent and is handled like an unanswered one.
      if (interruptTransportLayer) {
        response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
	  }
      else {
        // The flag limits receiveMessage to one attempt and keeps a receive timeout from rebooting
        // the port. smallFonts is set so the next display line sent carries the font prefix.
        waitingCustomerAction = true;
        smallFonts = true;
        
        response = transportLayer(command, pinTimeout);
      }
	
      debugTime("[VerifoneSC5000Driver checkPin] transportLayer returns:"+STSPacking.fromPackedByteSpaced(response,0,response.length)+"\n");
	  // Compared by identity with the constant transportLayer returns when the pad does not
	  // answer. The pending request is cancelled, and the result depends on whether the terminal's
	  // cancel control is non-zero.
	  if (response == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
		// No answer: cancel the PIN request on the pad
		debugTime("[VerifoneSC5000Driver checkPin] WARNING SERIAL_PORT_NOT_RESPONDNG sendCancelifRequired\n");
		sendCancelIfRequired();	
    	waitingCustomerAction = false;
    	if (terminal.pinVerification.getPinCancelControl() != 0) {
    		return STSSerialPortConstants.COMMAND_WAS_CANCELLED;
    	} else {
    		return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
    	}
	  }

	  waitingCustomerAction = false;
	  
	  debugBytes("[VerifoneSC5000Driver checkPin] Respone from pin pad:",response,true);
      
	  // A reply needs at least the 4-byte header, the 3-byte length and the 2 result digits.
	  if (response == null || response.length < 9) {
		return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
	  }
		
	  /**
	   * Get the three bytes of length
	   */
      int respLen = (response[4] & 0xff) * 0x10000 + (response[5] & 0xff) * 0x100 + (response[6] & 0xff);
      
	  // The result digits follow the payload, so the reply must hold 9 + respLen bytes. With
	  // respLen 8 it needs 17 bytes: the payload is bytes 7 to 14 and the digits are bytes 15 and
	  // 16.
	  if (response.length < 9 + respLen) {
	    return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	  }
				
	  byte[] payLoad = new byte[respLen];
	  System.arraycopy(response, 7, payLoad, 0, respLen);
		  
	  // The two result bytes are ASCII digits read as a decimal number; for example, '0' '5' gives
	  // 5.
	  int respCode = (response[7 + respLen] - 0x30) * 10 + (response[8 + respLen] - 0x30);
		
	  debugBytes("[VerifonseSC5000 checkPin] respCode:" + respCode + " payLoad:", payLoad, true);
	  
	  // Codes 0 and 4 return the pad's payload as the PIN result. Codes 5, 6, 7 and 9 map to
	  // cancelled, skipped, card missing and pad failure. Code 1 and any other code give a card
	  // interface error.
	  switch (respCode) {
	    case 0:
	    	return payLoad;
	    case 1:
	    	return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
	    case 4:
	      	return payLoad;
	    case 5:
	      	return STSPinVerification.PIN_TRANSACTION_CANCELLED;
	    case 6:
	      	return STSPinVerification.PIN_SKIPPED;  
	    case 7:
	      	return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
	    case 9:
	      	return STSPinVerification.PIN_PAD_FAILURE;
	  }
	  return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;

	}
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-checkPIN] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }  finally {
       // The flag is cleared on every exit, including exceptions.
       waitingCustomerAction = false;
    }
  }
  
  /**
   * Loads the public key from the PIN data into the pad: byte 2 selects the exponent and
   * everything from byte 3 on is the modulus, while bytes 0 and 1 are not sent. Returns the raw
   * reply for checkPIN to inspect.
   */
  private byte[] sendKey(byte[] command, int timeout) {

	  debugTime("[VerifoneSC5000Driver sendKey] Entered with:"+STSPacking.fromPackedByteSpaced(command, 0, command.length)+"\n");
    try {
        int modulusLength = command.length - 3;
        // Besides the modulus, the payload holds the exponent entry (2-byte tag, 2-byte length,
        // 4-byte value) and the modulus tag with its 2-byte length, 12 bytes in all. So 131 bytes
        // of key data give a 128-byte modulus and a 140-byte payload.
        int payloadLength = modulusLength + 12;

        debugTime("[VerifoneSC5000Driver sendKey] modulusLength:"+modulusLength+"\n");
        debugTime("[VerifoneSC5000Driver sendKey] payloadLength:"+payloadLength+"\n");
	  
	  //Construct the Load PIN Key command
        ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
        commandStream.write(LOAD_PIN_KEY);
        commandStream.write((byte) (payloadLength / 0x10000));
        commandStream.write((byte) (payloadLength / 0x100));
        commandStream.write((byte) (payloadLength % 0x100));
        commandStream.write(EXPONENT_TAG);
        // The exponent length is fixed at 4 bytes.
        commandStream.write(0x00);
        commandStream.write(0x04);
	  
        switch (command[2]) {
	    	case 2: 
	    		commandStream.write(EXPONENT_2);
	    		break;
	    	case 3: 
	    		commandStream.write(EXPONENT_3);
	    		break;
	    	default:
	    		commandStream.write(EXPONENT_FF);
	    	  	break;
        }
	  
        commandStream.write(MODULUS_TAG);
        // Modulus length as 2 bytes, high byte first.
        commandStream.write((modulusLength / 0x100) & 0xff);
        commandStream.write((modulusLength % 0x100) & 0xff);
        commandStream.write(command, 3, modulusLength);

        byte[] keyCommand = commandStream.toByteArray();
	  
        debugTime("[VerifoneSC5000Driver sendKey] :Command "+ STSPacking.fromPackedByteSpaced(keyCommand, 0, keyCommand.length) + "\n");
	  
        byte[] response = transportLayer(keyCommand, timeout);
        
        debugTime("[VerifoneSC5000Driver sendKey] :Response:"+STSPacking.fromPackedByteSpaced(response, 0, response.length)+"\n");
	  
        return response;

	}
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-sendKey] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }

 
  /**
   * This function gets the track information
   */
  
  private byte[] readBackgroundTracks() {
	  // Returns a copy of the stored track 2 and then clears the store, so each swipe is reported
	  // once and a second call gets noTrack2Available.
	  try {
		byte[] temp = new byte[track2Data.length];
		System.arraycopy(track2Data, 0, temp, 0, temp.length);
		clearMagStripeBuffer();
		
		debugTime("[VerifoneSC5000Driver readBackgroundTracks returns:"+STSPacking.fromPackedByteSpaced(temp, 0, temp.length)+"\n");

		return temp;
	}
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-readBackgroundTracks] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }

  
  /**
   * Marks the store empty; used on enable, on disable and after each background read.
   */
  private void clearMagStripeBuffer() {
    track2Data = noTrack2Available;
  }
  
  /**
   * Returns the stored background track 2 reply when a good one is held, and RESP_OK when none is.
   * Gives errors when state is false or the track is not 2. The stored reply is cleared on every
   * call that gets past those checks.
   */
  public byte[] getTrack(int trackNo) {
	    try {
	        debugTime("[VerifoneSC5000Driver getTrack] Entered function with:"+trackNo+"\n");	  
		    if (!state) {
		      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		    }

		    if (trackNo != 2) {
		      return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		    }

		while (true) {
		    	debugTime("[VerifoneSC5000Driver getTrack]:while true;\n");

		    	  // With card insertion polling off, nothing else refreshes msr, so a background
		    	  // read is made here first after dropping any earlier value.
		    	  if (!cardInsertionStatusPolling.isEnabled()) {
		    		  debugTime("[VerifoneSC500Driver getTrack]:if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");

		    		  getBackgroundTracks(true);	  
		    	  }
		    	  
		    	  response = STSSerialPortConstants.RESP_OK;
		    	  // Only a reply of at least 11 bytes ending in 90 00 counts as a track; anything
		    	  // else leaves RESP_OK as the answer.
		    	  if (msr != null && msr.length >= 11 && msr[msr.length - 2] == (byte) 0x90 && msr[msr.length - 1] == 0x00) {
		    		  response = new byte[msr.length];
		    		  System.arraycopy(msr, 0, response, 0, response.length);
		    	  }
	    	
				  msr = null;

			      debugTime("[VerifoneSC5000Driver getTrack] returns:"+STSPacking.fromPackedByte(response, 0, response.length)+"\n");	  
			      return response;
		    }
	    }
		catch (Exception e) {
	      if (isDebugOn()) {
	        debugTime("[VerifoneSC5000Driver-getTrack] ERROR :" + e.getMessage() + "\n");
	        e.printStackTrace();
	      }
	      STSCardReaderException e1 = new STSCardReaderException(e.toString());
	      return e1.getErrorResponse();
	    }
	  }
  
  /**
   * This function gets the track information
   */
  
  public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {
	  // Reads background track 2 from the pad, keeps a good result in msr and returns the pad's
	  // reply; clearBuffer drops any held value first.
	  try {
		  debugTime("[VerifoneSC5000Driver getBackgroundTracks] entered function with "+clearBuffer+"\n");
		  
		  if (clearBuffer) msr = null;
		  
		    if (!state) {
		      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		    }

			if (getReadMode() != 1) {
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
	        }
	    	debugTime("[VerifoneSC5000Driver getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");

	        response = exchangeAPDU( READ_BACKGROUND_MSR, globalTimeout);
	        	    
	        debugTime("[VerifoneSC5000Driver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" + STSPacking.fromPackedByteSpaced(response, 0, response.length) + "\n");

	        // A reply ending 8E 0C makes the driver enable background reading and read once more.
	        if( response.length > 1 && response[response.length-2] == (byte)0x8E && response[response.length-1] == (byte)0x0C) {	   
	        	
	        	exchangeAPDU( ENABLE_BACKGROUND_MSR, globalTimeout);
	    
	        	debugTime("[VerifoneSC5000Driver getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
	        	
	        	response = exchangeAPDU(READ_BACKGROUND_MSR, globalTimeout);

	        	debugTime("[VerifoneSC5000Driver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU:" + STSPacking.fromPackedByteSpaced(response, 0, response.length) + "\n");
	        }
	    	
	        //Got Track2 data, store in internal msr
	    	if( response.length > 1 && response[response.length-2] == (byte)0x90 && response[response.length-1] == 0x00) {	   
	    	    // A good read refills the failure budget. Replies longer than 11 bytes are kept,
	    	    // and shorter ones count as no track.
	    	    msrCount = MAXMSRCOUNT;
	    	    if(response.length > 11) {
	    	    	debugTime("[VerifoneSC5000Driver getBackgroundTracks] Track2 length > 11 Storing track2 data\n");
	    	    	msr = response; 
	    		} else {
	    			debugTime("[VerifoneSC5000Driver getBackgroundTracks] Track2 length  < s11  Storing NULL\n");
	    			msr = null;
	    		}
	 		} else {
	 			//Count down failed reads; clear the stored track once the count runs out
	 			debugTime("[VerifoneSC5000Driver getBackgroundTrakcs] decrementing msrcount :"+msrCount+" until 0 before clearing mag buffer\n");
	 			// Each failed read spends one count. Starting from MAXMSRCOUNT, the held track is
	 			// dropped on the 141st failure in a row and the budget is refilled. msrCount
	 			// starts at 0, so before any good read the first failure already drops it.
	 			msrCount--;
	    	    if (msrCount < 0) {    
	    	    	msrCount = MAXMSRCOUNT;
	    	    	debugTime("[VerifoneSC5000Driver getBackgroundTrakcs] Reached maximum count storing NULL\n");
				    msr = null;
	    	    }
	    	}
		    return response;
	      
	    } catch (Exception e) {
	      if (isDebugOn()) {
	        debugTime("[VerifoneSC5000Driver-getBackgroundTracks] ERROR :" + e.getMessage() + "\n");
	        e.printStackTrace();
	      }
	      STSCardReaderException e1 = new STSCardReaderException(e.toString());
	      return e1.getErrorResponse();
	    }
  
	    
	  }

  /**
   * This function sends an APDU to the card via the exchange data command
   */
  
  private byte[] doExchangeAPDU(byte[] command, int timeout) {
    // Wraps the whole APDU as the payload of one exchange request and returns the reply payload or
    // an error status.
    try {
      int commandLength = command.length;
      //Construct the Exchange Data command
      ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
      commandStream.write(EXCHANGE_DATA);
      // For example, a 13-byte APDU gets the length bytes 00 00 0D.
      commandStream.write((byte) (commandLength / 0x10000));
      commandStream.write((byte) (commandLength / 0x100));
      commandStream.write((byte) (commandLength % 0x100));
      commandStream.write(command);
      byte[] sC5000Response = transportLayer(commandStream.toByteArray(), timeout);
      return extractSC5000Data(sC5000Response);
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-doExchangeAPDU] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }
  
  
  /**
   * Returns the ATR of the card in the slot, or an error when there is no card or no ATR.
   */

  private byte[] getAnswerToReset(int timeout) {
    try {
    debugTime("[VerifoneSC5000Driver getAnswerToReset] Entered function timeout:"+timeout+"\n");
    byte[] response;

	  // The card status comes first; its status byte is the first payload byte, at index 7.
	  byte[] sC5000response = transportLayer(CARD_STATUS, timeout);
	  response = sC5000ResponseProcessing(sC5000response);
    
	  if (response != STSSerialPortConstants.RESP_OK) return response;

	  //Is there a card in the slot?
	  cardStatus = sC5000response[7];
	  // The ATR bit is tested before the slot bit, so a card reporting an ATR takes this branch
	  // whatever the slot bit says.
	  if ((cardStatus & CARD_HAS_ATR) == CARD_HAS_ATR){
		  //Get the ATR
	      
		  debugTime("[VerifoneSC5000Driver getAnswerToReset]CARD IN SLOT AND ATR -> Send APDU for ATR\n");
		  byte[] atrResponse = transportLayer(CARD_DATA_GET_ATR, timeout);
		  response = sC5000ResponseProcessing(atrResponse);
		  if (response == STSSerialPortConstants.RESP_OK) {
			  // The ATR starts at index 11, after the header, the length and 4 leading payload
			  // bytes. The last two copied bytes are the result digits, which are overwritten with
			  // 90 00, so a 25-byte reply gives 12 ATR bytes plus 90 00.
			  byte[] atr = new byte[atrResponse.length - 11];
			  System.arraycopy(atrResponse, 11, atr, 0, atr.length);
			  atr[atr.length - 2] = (byte) 0x90;
			  atr[atr.length - 1] = 0x00;
		      
			  debugTime("[VerifoneSC5000Driver getAnswerToReset] returning ATR:"+STSPacking.fromPackedByte(atr, 0, atr.length)+"\n");
	
			  return atr;
		  }
		  debugTime("[VerifoneSC5000Driver getAnswerToReset] Error response :"+STSPacking.fromPackedByte(response, 0, response.length)+"\n");

		  return response;
	  }
	  else if ((cardStatus & CARD_IN_ICC_SLOT) == CARD_IN_ICC_SLOT){
		  // A card is seated but gave no ATR.
		  debugTime("[VerifoneSC5000Driver getAnswerToReset] No ATR \n");

		  return  STSSerialPortConstants.POWER_COULD_NOT_BE_APPLIED_TO_CARD;
	  }
	  else{
		  debugTime("[VerifoneSC5000Driver-getAnswerToReset] CARD NOT IN SLOT\n");
	
		  return STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
  		}
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneSC5000Driver-getAnswerToReset] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
    
  }


  /**
   * Polls the reader for the card status, picking up track 2 data after a swipe.
   */

  private byte[] getCardStatus(int timeout) {
    // Polls the card status. After a swipe with track 2 it reads and stores the track, resets the
    // pad and puts the two display lines back. It then reports only whether a card is in the chip
    // slot.
    try {
      boolean cardin = false;
      
      debugTime("[VerifoneSC5000Driver getCardStatus] Entered function\n"); 
      
      byte[] sC5000response = transportLayer(CARD_STATUS, timeout);
      byte[] response = sC5000ResponseProcessing(sC5000response);

      if (response != STSSerialPortConstants.RESP_OK) {
        return response;
      }

      // Byte 7 is the first payload byte of the status reply; it is kept in cardStatus.
      cardStatus = sC5000response[7];

      if ((cardStatus & CARD_SWIPED) == CARD_SWIPED) {
    
      	  debugTime("[VerifoneSC5000Driver getCardStatus] ***************** CARD SWIPED ***********************\n"); 

        if ((cardStatus & CARD_HAS_TRACK2) == CARD_HAS_TRACK2) {
      	  debugTime("[VerifoneSC5000Driver getCardStatus] ***************** CARD HAS TRACK 2 ***********************\n"); 

          byte[] sc5000Response = transportLayer(CARD_DATA_GET_TRACK2, timeout);

          byte[] resp = sC5000ResponseProcessing(sc5000Response);
          if (resp == STSSerialPortConstants.RESP_OK) {
        	//Track2 length is only 1 byte, hence the precaution of checking for T2
            if (sc5000Response[7] == 0x54 && sc5000Response[8] == 0x32) {

            	// The track length is the single byte at index 10, after the tag bytes at 7 and 8.
            	int length = (int)sc5000Response[10];
            	debugTime("[VerifoneSC5000Driver getCardStatus] Length of track 2 data:"+length+"\n"); 
            	 
              //Extract Track2 from the response ignoring the length (11) bytes before the data and add the two
              //terminator bytes.
              track2Data = new byte[length + 2];
              // Copies length + 2 bytes from index 11, so the two result digits after the track
              // are copied too and then overwritten with 90 00; a 37-byte track gives a 39-byte
              // array.
              System.arraycopy(sc5000Response, 11, track2Data, 0, track2Data.length);
              track2Data[track2Data.length - 2] = (byte) 0x90;
              track2Data[track2Data.length - 1] = 0x00;
              
              debugTime("[VerifoneSC5000Driver getCardStatus] track 2 data:"+STSPacking.fromPackedByteSpaced(track2Data, 0, track2Data.length)+"\n"); 
            }
          }else{
        	  
        	  debugTime("[VerifoneSC5000Driver getCardStatus] Bad response to get track2 data:" + STSPacking.fromPackedByteSpaced(resp, 0, resp.length) + "\n");
        	  
          	//If a problem occurred reading Track 2 set the buffer
          	track2Data = track2DataEmpty;
          }
          
          
          // Save the text on the cardholder display so it can be shown again after the reset
          String tempLine1 = new String(displayedText[0]);
          // The lines are saved before the reset and sent again afterwards; the cache is emptied
          // so displayTextLine does not skip them as unchanged.
          String tempLine2 = new String(displayedText[1]);

          // The reset's reply is not checked.
          transportLayer(RESET, timeout);
          
          smallFonts = true;
          displayedText[0] = "";
          displayedText[1] = "";

          // Redisplay the saved text
          displayTextLine(1, tempLine1, timeout);
          displayTextLine(2, tempLine2, timeout);
          
        } else { 
      	  debugTime("[VerifoneSC5000Driver getCardStatus] ***************** CARD does NOT have TRACK 2 ***********************\n"); 
        }
      }

      // The slot bit alone decides the result, so a swipe with no card in the slot reports card
      // out.
      if ((cardStatus & CARD_IN_ICC_SLOT) == CARD_IN_ICC_SLOT) {
    	  
    	  debugTime("[VerifoneSC5000Driver getCardStatus] Returns CARD IN\n");
    	  
    	  return RESP_CARD_IN;
      }
      else {

    	  debugTime("[VerifoneSC5000Driver getCardStatus] Returns CARD OUT\n");
    	  
    	  return RESP_CARD_OUT;
      }
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneSC5000Driver-getCardStatus] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }

  private byte[] displayTextLine(int line, String str, int timeout) {

    // While smallFonts is set, the text gets the \lf prefix. A successful send clears the flag, so
    // only the first line after a reset or prompt carries it.
    if ( smallFonts ) {
    	debugTime("[VerifoneSC5000Driver - displayTextLine] Changing from small to large fonts by adding \\lf\n");
    	str = "\\lf" + str;
    }
    	
    debugTime("*********  DISPLAY TEXT LINE**********:line:"+line+"str:"+str+"\n");
    try {

      if (line > 2) {
        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }
      if (line == 0) {
        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
      }

      //Don't bother with the command if the text is the same
      if (displayedText[line - 1].equals(str)) return STSSerialPortConstants.RESP_OK;

      displayedText[line - 1] = str;

      byte[] displayBytes0 = STSLanguageUtilities.getSafeBytes(displayedText[0]);
      byte[] displayBytes1 = STSLanguageUtilities.getSafeBytes(displayedText[1]);

      int commandLength = displayBytes0.length + displayBytes1.length + 3;
      ByteArrayOutputStream command = new ByteArrayOutputStream();
      command.write(DISPLAY_MESSAGE);
      command.write((byte) (commandLength / 0x10000));
      command.write((byte) (commandLength / 0x100));
      command.write((byte) (commandLength % 0x100));
      command.write(displayBytes0);
      command.write(NEWLINE);
      command.write(displayBytes1);
      byte[] response = transportLayer(command.toByteArray(), timeout);
      byte[] sc5000resp = sC5000ResponseProcessing(response);
      // Identity comparison with RESP_OK, which sC5000ResponseProcessing returns as the constant
      // itself.
      if (sc5000resp == STSSerialPortConstants.RESP_OK) {
    	  smallFonts = false;
      }
      return sc5000resp;
    } catch (IOException e) {
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }
  
  /**
   * Blanks the screen with a display request whose only payload is the 3-byte separator, hence the
   * length bytes 0, 0, 3.
   */
  private byte[] clearDisplay(int timeout) {
	  debugTime("[VerifoneSC5000 - clearDisplay] Entered function\n");
  		try {
  			// The cache is set to what the blank screen is taken to show; displayTextLine compares
  			// against it before sending.
  			displayedText[0] = "                ";
  			displayedText[1] = "";
  			ByteArrayOutputStream command = new ByteArrayOutputStream();
  			command.write(DISPLAY_MESSAGE);
  			command.write((byte) (0 / 0x10000));
  			command.write((byte) (0 / 0x100));
  			command.write((byte) (3 % 0x100));
  			command.write(NEWLINE);
  			byte[] response = transportLayer(command.toByteArray(), timeout);
  			return sC5000ResponseProcessing(response);
  		} catch (IOException e) {
  			STSCardReaderException e1 = new STSCardReaderException(e.toString());
  			return e1.getErrorResponse();
  		}
  }


  /**
   * Offers up to three applications as a menu on the pad and returns the chosen entry as a
   * zero-based index followed by 90 00.
   */
  private byte[] applicationSelection(byte[] command, int timeout) {
	  try {
	
		  // Commands shorter than 19 bytes cannot hold the timeout and the list, which starts at
		  // index 19.
		  if (command.length < 19) {
			  return STSSerialPortConstants.INVALID_INSTRUCTION;
		  }

		  //Extract the list of Application Identifiers
		  Vector aidList = getAIDList(command);
		  // More than three entries are refused before anything is sent.
		  if (aidList.size() > 3) {
			  return STSSerialPortConstants.INVALID_INSTRUCTION;
		  }

		  byte[] payload = getAIDPayload(aidList);

		  //Contruct the APDU Application select APDU
		  ByteArrayOutputStream request = new ByteArrayOutputStream();
		  request.write(APPL_SELECTION);
		  request.write((byte) (payload.length / 0x10000));
		  request.write((byte) (payload.length / 0x100));
		  request.write((byte) (payload.length % 0x100));
		  request.write(payload);
		    
		  // Bytes 6 to 9 give the menu timeout in big-endian order; for example, 00 00 75 30 is
		  // 30000 ms.
		  int appSelTimeout = (command[6] & 0xff) * 0x1000000 + 
		 					  (command[7] & 0xff) * 0x10000 + 
		 					  (command[8] & 0xff) * 0x100 + 
		 					  (command[9] & 0xff);
		  
		  // While the cardholder chooses, receiveMessage makes one attempt, and a receive timeout
		  // leads to a cancel instead of a port reboot.
		  waitingCustomerAction = true;
	
		  byte[] response = transportLayer(request.toByteArray(), appSelTimeout);  
	    
		  // Identity comparison with the no-answer constant from transportLayer; the open menu is
		  // cancelled and the caller gets TIMEOUT_HAS_EXPIRED.
		  if (response == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
			  
			  // No answer from the keypad: cancel the selection
			  
			  debugTime("[VerifoneSC5000Driver-applicationSelection] WARNING - SERIAL_PORT_NOT_RESPONDING sendCancelIfRequired\n");
			  sendCancelIfRequired();
			  waitingCustomerAction = false;
			  return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
		  }
	    
		  waitingCustomerAction = false;
		  return appSelResponseProcessing(response);
	  } catch (IOException e) {
		  return new STSCardReaderException(e.toString()).getErrorResponse();
	  } finally {
	    waitingCustomerAction = false;
	  }
  }
  
  /**
   * Asks the cardholder to confirm. It shows the current display text as the menu title with two
   * options from the registry and returns ENTER_PRESSED, CANCEL_PRESSED or an error.
   */
  private byte[] readKeyPad(int timeout) {
	  String text = terminal.registry.getSmartCardReaderMenuReadKeyPressPrompt();
	  
	  String[] option = new String[3];
	    
	  StringTokenizer st = new StringTokenizer(text,"|");
	  
	  // The registry prompt must split on | into exactly two options; otherwise the built-in pair
	  // is used.
	  if (st.countTokens() != 2) {
		  text = "YES ?|NO ?";
		  st = new StringTokenizer(text,"|");
	  }
	  
	  // Fills options 1 and 2 only; slot 0 holds the title.
	  for (int i = 1; i < option.length; i++) {
	    option[i] = st.nextToken().trim();

	    //Options are limited to 10 characters
	    if (option[i].length() > 10) {
	      // Options longer than 10 characters are cut to 10.
	      option[i] = option[i].substring(0,10);
	    }
	  }
	  // The title is both cached lines joined with the \sf and \nl markers, with every \lf marker
	  // removed.
	  option[0] = "\\sf" + displayedText[0] + "\\nl" + displayedText[1];
	  option[0] = removeFromStr(option[0], "\\lf");
	  try {
	    //Construct list
	    ByteArrayOutputStream payload = new ByteArrayOutputStream();
	    // Entry 0 uses MENU_HEADER_TAG, and entries 1 and 2 use the tags 0x30 0x31 and 0x30 0x32;
	    // each entry has a 2-byte length and then its text.
	    for (int i = 0; i < option.length; i++) {
	      if (i == 0) {
	        payload.write(MENU_HEADER_TAG);
	      } else {
	        payload.write(0x30);
	        payload.write(0x30 + i);
	      }
	      byte[] optionBytes = STSLanguageUtilities.getSafeBytes(option[i]);
	      payload.write(optionBytes.length / 0x100);
	      payload.write(optionBytes.length % 0x100);
	      payload.write(optionBytes);
	    }

	    ByteArrayOutputStream request = new ByteArrayOutputStream();
	    byte[] payloadB = payload.toByteArray();
	    request.write(CONFIRM_COMMAND);
	    request.write((byte) (payloadB.length / 0x10000));
	    request.write((byte) (payloadB.length / 0x100));
	    request.write((byte) (payloadB.length % 0x100));
	    request.write(payloadB);
	    
	    // smallFonts is set so the next line sent after the prompt carries the prefix again.
	    smallFonts = true;
	    waitingCustomerAction = true;
	    	  
	    debugBytes("[VerifoneSC5000Driver-readKeyPad] (timeout:" + timeout + " )+Command:",request.toByteArray(),true);
	    byte[] response = transportLayer(request.toByteArray(), timeout);
		debugBytes("[VerifoneSC5000Driver-readKeyPad] Response:",response,true); 
	    
		// With no answer, the pending confirm is cancelled; sendCancelIfRequired also clears
		// waitingCustomerAction.
		if(response == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING){
			debugTime("[VerifoneSC5000Driver-readKeyPress] WARNING - SERIAL_PORT_NOT_RESPONDING sendCancelIfRequired\n");
			sendCancelIfRequired();
			return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
		}
		
		waitingCustomerAction = false;  	
	    byte[] resp = sC5000ResponseProcessing(response);
	    debugBytes("[VerifoneSC5000Driver-readKeyPad] Resp:",resp,true); 
	    return resp;
	  } 
	  catch (Exception e) { 
	    if (isDebugOn()) {
	      debugTime("[VerifoneSC5000-readKeyPad] ERROR :" + e.getMessage() + "\n");
	      e.printStackTrace();
	    }
	    STSCardReaderException e1 = new STSCardReaderException(e.toString());
	    return e1.getErrorResponse();
	  }
	}
  
  
  /**
   * Removes every occurrence of removePattern by rebuilding the string without its first
   * occurrence until indexOf finds none. Removing "ab" from "xabyabz" gives "xyabz", then "xyz"; a
   * third pass copies it unchanged and stops.
   */
  public String removeFromStr(String original,String removePattern){
	  String returnStr = "";
	  int index=0;
	  while(index!=-1){
		  returnStr="";
		  index = original.indexOf(removePattern);
		  for(int i=0;i<original.length();i++){
			  if(i == index )	{  
				  i += removePattern.length();
			  }
			  if(i<original.length())returnStr += original.charAt(i);
		  }
		  original = returnStr;
	  }
	  return returnStr;
  }
  
  private byte[] appSelResponseProcessing(byte[] sC5000Response) {
	    
	  // Turns a menu reply into the selected index. After the status check, the payload must be
	  // exactly 2 bytes, the second of which is the chosen entry's digit.
	  byte[] resp = sC5000ResponseProcessing(sC5000Response);
	  if (resp != STSSerialPortConstants.RESP_OK) {
		  return resp;
	  }
	  int respLen = (sC5000Response[4] & 0xff) * 0x10000 + (sC5000Response[5] & 0xff) * 0x100 + (sC5000Response[6] & 0xff);
		  
	  // The reply must hold the header, the length and the whole declared payload.
	  if (sC5000Response.length < 7 + respLen) {
		  return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	  }

	  if (respLen != 2) {
		  return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
	  }
	    
	  //Convert the selected menu entry ('1', '2', ...) into a 0-based index
	  byte[] appSelResponse = new byte[3];
	  // '1' becomes 0 and '3' becomes 2, matching the tags getAIDPayload numbered from 0x31.
	  appSelResponse[0] = (byte) (sC5000Response[8] - 0x31);
	  appSelResponse[1] = (byte) 0x90;
	  appSelResponse[2] = 0x00;
	  return appSelResponse;
  }
  
  /**
   * Builds the selection menu: a title entry, then one entry per application in list order, each
   * with a 2-byte tag and a 2-byte length before its bytes.
   */
  private byte[] getAIDPayload(Vector aidList) throws IOException {
	  ByteArrayOutputStream payload = new ByteArrayOutputStream();
	  // The title comes from the registry's select prompt, trimmed; an empty title becomes SELECT.
	  String menuHeader = terminal.registry.getCardHolderDisplaySelectPrompt().trim();
		
	  if (menuHeader == null || menuHeader.length() == 0) {
		  menuHeader = "SELECT";
	  }

	  // Titles are cut to 6 characters.
	  if (menuHeader.length() > 6) {
		  menuHeader = menuHeader.substring(0, 6);
	  }

	  // Menu layout: MH tag, 2 byte length, title, then per entry "0n" tag, 2 byte length, text
	  
	  payload.write(MENU_HEADER_TAG);
	  payload.write(menuHeader.length() / 0x100);
	  payload.write(menuHeader.length() % 0x100);
	  payload.write(STSLanguageUtilities.getSafeBytes(menuHeader));

	  int aidIndex = 0;
	  Enumeration e = aidList.elements();
	  while (e.hasMoreElements()) {
		  byte[] item = ((ByteArrayOutputStream) e.nextElement()).toByteArray();
	    
		  payload.write(0x30);
		  // Entry tags count up from 0x30 0x31, so three applications get the tags '01', '02' and
		  // '03'.
		  payload.write(0x31 + aidIndex);
		  payload.write(item.length/0x100);
		  payload.write(item.length%0x100);
		  payload.write(item);
	    
		  aidIndex++;
	  }
	  return payload.toByteArray();
  }

  /**
   * Splits the command bytes from index 19 up to, but not including, the last byte into entries at
   * each comma. A comma preceded by a backslash stays in the entry and the backslash is dropped.
   * For example, AB\,C,D followed by the final byte gives the entries AB,C and D.
   */
  private Vector getAIDList(byte[] command) {
    //Extract the comma separated AIDs from the command ("\," is an escaped comma)
    Vector result = new Vector();

    int startPos = 19;
    int searchPos = startPos;
    while (startPos < command.length - 1) {
      int endPos = indexOf(command, searchPos, ',');
      // When no comma follows, the entry runs up to the last byte, which never becomes part of an
      // entry.
      if (endPos == -1) endPos = command.length - 1;

      // An escaped comma does not end the entry; the search resumes after it while startPos stays
      // put.
      if (endPos < command.length - 1 && endPos > 0 &&  command[endPos - 1] == (byte) 0x5c) {
        searchPos = endPos + 1;
        continue;
      }

      ByteArrayOutputStream item = new ByteArrayOutputStream();
      int keptBytes = 0;
      for (int pos = startPos; pos < endPos; pos++) {
        // Only the backslash of a backslash-comma pair is dropped; the comma itself is written on
        // the next pass.
        if (pos + 1 < endPos &&  command[pos] == (byte) 0x5c &&  command[pos + 1] == (byte) 0x2c) {
        } else {
          item.write(command[pos]);
          keptBytes++;
        }
      }
      result.addElement(item);
      startPos = endPos + 1;
      searchPos = startPos;
    }
    return result;
  }

  /**
   * Linear search for val from pos; returns -1 when it is absent. Bytes are compared after sign
   * extension, which matches for ASCII values such as the comma.
   */
  private int indexOf(byte[] data, int pos, char val) {
    for (int i = pos; i < data.length; i++) {
      if (data[i] == val) return i;
    }
    return  -1;
  }


  /**
   * Returns the reply payload, bytes 7 onward for the declared length, or the status from
   * sC5000ResponseProcessing when the reply is not a success. A reply shorter than its declared
   * length gives a general error.
   */
  private byte[] extractSC5000Data(byte[] sC5000Response) {
    try {
      byte[] resp = sC5000ResponseProcessing(sC5000Response);
      if (resp != STSSerialPortConstants.RESP_OK) return resp;
      
      // 3-byte big-endian length from indexes 4 to 6; for example, 00 01 02 is 258.
      int respLen = (sC5000Response[4] & 0xff) * 0x10000 + (sC5000Response[5] & 0xff) * 0x100 + (sC5000Response[6] & 0xff);
      if (sC5000Response.length < 7 + respLen) {
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      }
      if (sC5000Response.length == 0) return STSSerialPortConstants.RESP_OK;

      resp = new byte[respLen];
      System.arraycopy(sC5000Response, 7, resp, 0, respLen);

      debugBytes("[VerifoneSC5000-extractSC5000Data] Returns:", resp, true);
      return resp;
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[VerifoneSC5000-extractSC5000Data] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }

  /**
   * Maps a response coming back from the SC5000 to the status expected by the caller
   *
   */

  private byte[] sC5000ResponseProcessing(byte[] sC5000Response) {
    try {

      debugBytes("[VerifoneSC5000Driver sC5000ResponseProcessing] Input :",sC5000Response,true);
      
      // No reply, or the pad's 8E 00 problem reply, maps to SERIAL_PORT_NOT_RESPONDING. Callers
      // compare the returned constants by identity, so these arrays are returned as they are.
      if (sC5000Response == null) {
        return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
      }
  
      // Anything shorter than 9 bytes cannot hold the header, the length and the two result
      // digits.
      if (sC5000Response.length < 9) {
    	  
    	//SC5000 Applet returns 8E 00 when there is a problem
    	if (sC5000Response.length == 2 && sC5000Response[0] == (byte) 0x8E && sC5000Response[1] == 0x00) {
    		debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns :8E 00\n");
    		return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
    	}
    	else {
    		debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns : SERIAL_PORT_GENERAL_ERROR\n");
    		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
      }

      // If the response ends with 0x30 0x30 then there has been no error. 
      if (sC5000Response[sC5000Response.length - 2] == 0x30 && sC5000Response[sC5000Response.length - 1] == 0x30) {
    	
    	// Special case for the key press in readKeyPad (CM response)
    	if (sC5000Response[2] == 0x43 && sC5000Response[3] == 0x4d) {
    		
    		// A successful key confirm reply is reported as ENTER_PRESSED or CANCEL_PRESSED; any
    		// other byte gives a general error.
    		if (sC5000Response[8] == 0x31)	return ENTER_PRESSED;
    		else if (sC5000Response[8] == 0x32)	return CANCEL_PRESSED;
    		
    		else return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    	}
    	
    	else {
    		debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns RESP_OK\n");
    		return STSSerialPortConstants.RESP_OK;
    	}
	  }
	  else if (sC5000Response[2] == 0x4d && sC5000Response[3] == 0x55) {  
		  // Application selection (MU) responses have their own error codes
	    
		  switch (sC5000Response[sC5000Response.length - 1]) {
		    // Menu replies: 0x31 means rejected, 0x32 gives APP_SEL_TIMEOUT, 0x33 invalid
		    // instruction and 0x34 CANCELED_BY_USER. Any other last byte falls through to a
		    // general error.
		    case 0x31:
		      return STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND;
		    case 0x32:
	          debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns TIMEOUT_HAS_EXPIRED\n");
		      return APP_SEL_TIMEOUT;
		    case 0x33:
		      debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns INVALID_INSTRUCTION\n");
		      return STSSerialPortConstants.INVALID_INSTRUCTION;
		    case 0x34:
		      debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns CANCELED_BY_USER\n");
		      return CANCELED_BY_USER;
		  }
	  }
	  else if (sC5000Response[sC5000Response.length - 2] == 0x30 && sC5000Response[sC5000Response.length - 1] == 0x30){  
		debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns RESP_OK\n");
		return STSSerialPortConstants.RESP_OK;
	  }
	  else {
      //Last byte of the response holds the error code
      switch(sC5000Response[sC5000Response.length - 1]) {
	      // For other replies, 0x31 means rejected and 0x32 or 0x33 a card interface error; any
	      // other code ends in a general error.
	      case 0x31:
	    	  debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns SERIAL_PORT_REJECTED_COMMAND\n");
		      return STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND;
	      case 0x32:
	      case 0x33:
	    	  debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns CARD_INTERFACE_GENERAL_ERROR\n");
		      return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
      }
    }
	debugTime("[VerifoneSC5000Driver sC5000ResponseProcessing] Returns : SERIAL_PORT_GENERAL_ERROR\n");
	  return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-sC5000ResponseProcessing] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }

  //Link level settings
  
  private static final int LINKLEVELTIMEOUT = 500;
  /**
   * sendMessage writes a request at most SENDATTEMPTS times and waits LINKLEVELTIMEOUT ms each
   * time for an ACK; ACK and NAK writes use the same timeout.
   */
  private static final int SENDATTEMPTS = 4;
  private static final int RECEIVEATTEMPTS = 6;
  
  /**
   * Single-byte link replies: ACK accepts a frame and NAK asks for it again.
   */
  private static final byte ACK = (byte) 0x06;
  private static final byte NAK = (byte) 0x15;
  
  /**
   * Passing NO_DATA makes physicalLayerAdvanced only read; it is also the empty start of a partial
   * frame in receiveMessage.
   */
  private static final byte[] NO_DATA = new byte[0];
  private static final byte[] NAK_DATA = {NAK};
  private static final byte[] ACK_DATA = {ACK};
  
  /**
   * Counts RESET sends within one reset command; any transport call made while no reset is in
   * progress sets it back to 0.
   */
  private int resetAttempt = 0;
  private int MAX_RESET_ATTEMPTS = 3;
  /**
   * receiveMessage listens at most MAX_RECEIVE_ATTEMPTS times, and each attempt without a valid
   * frame ends in a NAK.
   */
  private int MAX_RECEIVE_ATTEMPTS = 4;
  
  /**
   * A reply whose header differs from the request's is retried until badHeaderCount reaches
   * MAX_BAD_HEADER_COUNT.
   */
  private int MAX_BAD_HEADER_COUNT = 3;
  /**
   * Pause before the second and later RESET sends.
   */
  private int RESET_SLEEP_PERIOD = 1000;
  
  /**
   * True only while case 0 of protocolLayer sends RESET; transportLayer then retries failed sends.
   */
  boolean doingReset = false;
  
  private boolean linkLevelNotify = true;

  /**
   * Header mismatches in the current command; protocolLayer sets it to 0 at the start of each
   * call.
   */
  private int badHeaderCount = 0;
  
  
  /**
   * Sleeps just long enough for WAIT_BEFORE_SEND ms to pass after the last write: with 30 ms and a
   * write 12 ms ago, it sleeps 18 ms.
   */
  private void waitToSend() {
  
	  long timeNow = System.currentTimeMillis();
	  long timeDiff = timeNow - ackTimer;
	  
	  if (timeDiff < WAIT_BEFORE_SEND) {
		  try {
			  //Keep a minimum gap after the last exchange with the SC5000
			  debugTime("Waiting "+(WAIT_BEFORE_SEND - timeDiff)+"\n");
			  Thread.sleep(WAIT_BEFORE_SEND - timeDiff);
		  } catch (InterruptedException e) {
		  }
	  }	
  }
  
  /**
   * Called after every write to the pad, including ACKs and NAKs, so the gap is measured from the
   * latest one.
   */
  private void endWaitToSend() {
	  //Update ack timer for WAIT_BEFORE_SEND calculation
	  ackTimer = System.currentTimeMillis();  
  }
  
  /**
   * Closes the port, waits 1 second, reopens it and applies the serial settings again. Any
   * Exception or Error is only logged, so callers carry on either way.
   */
  public void portReboot() {

	// Close & reopen the serial port
	  
	try {
		  
		// Clearing synced lets the next good card status turn the backlight on and set firstEvent
		// again.
		synced = false;
		
		debugTime("[VerifoneSC5000-portReboot] - Doing Close\n");

		this.close();
	
		Thread.sleep(1000);
		
		debugTime("[VerifoneSC5000-portReboot] - Doing Open\n");
		
		// open also reads the send delay from the registry again.
		this.open();

		port.connection.setDatabits(PORT_DATABITS);
		port.connection.setStopbits(PORT_STOPBITS);
		port.connection.setParity(PORT_PARITY);
	    debugTime("[VerifoneSC5000-portReboot]  Updating serial port params\n");
		port.updateSerialPortParameters(port.connection);
		
	}
	catch (Exception e) {
		debugTime("[VerifoneSC5000-portReboot] Exception :" + e.getMessage() + "\n");
	}
	catch (Error e) {
		debugTime("[VerifoneSC5000-portRebboot] Error:"+e.getMessage()+"\n");
	}
	
 }    
    
  /**
   * Sends one request and returns the pad's reply without its CRC, or an error status. A reply is
   * accepted only if its bytes 2 and 3 match the request's, except after a cancel request.
   */
  public synchronized byte[] transportLayer(byte[] command, int timeout) {
    try {

      debug("\n");
      debugTime("[VerifoneSC5000Driver-transportLayer] -------------> Entered Transport Layer\n");
      
      debugBytes("[VerifoneSC5000Driver-transportLayer] Entered with (timeout:"+timeout+"):",command,true);
	  byte[] response;

	  // During a reset, each call counts an attempt and waits RESET_SLEEP_PERIOD from the second
	  // attempt on. The first send goes at once, the second and third after 1 second each, and a
	  // third failure ends the retries because 3 is not below MAX_RESET_ATTEMPTS.
	  if (doingReset) {
		  resetAttempt++;
		  if (resetAttempt > 1) {
			  debugTime("[VerifoneSC5000Driver-transportLayer] Something wrong when sending RESET - so give reader 1 seconds before trying again\n");
			  
			  try {
				  Thread.sleep(RESET_SLEEP_PERIOD);
			  }
			  catch (Exception e) {}
		  }
	  } else {
		  resetAttempt = 0;
	  }
	  
 	
	// Saved for the header check once the reply arrives.
	requestHeader = getCommandHeader(command);
	
	byte[] selectFirmwareRsp = null;
	
	// A new transport call clears any earlier interrupt, so an interrupt only affects the exchange
	// in progress.
	interruptTransportLayer = false;
				
	ResponseResults results = sendMessage(command);
	

	// No ACK came for the request.
	if (results == null) {
		debugTime("[VerifoneSC5000-transportLayer] COMMS ERROR No ACK ever received - try sending commmand to switch to APDU app\n");
		
		// When the terminal's PIN cancel control is non-zero, no answer is reported at once,
		// without the program switch or a port reboot.
		if (terminal.pinVerification.getPinCancelControl() != 0) 	{
			
			debugTime("[VerifoneSC5000-transportLayer] PIN entry - SERIAL_PORT NOT RESPONDING\n");
			debugTime("[VerifoneSC5000Driver-transportLayer]<-------------Left Transport Layer\n");
			return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
		}

		// Sends SELECT_APDU_APP with 2000 ms extra. A reply whose first byte is ACK counts as
		// success, and the pad is then reset through a nested transport call.
		selectFirmwareRsp = transportLayerSelectApp(SELECT_APDU_APP, timeout + 2000);
		
		if (selectFirmwareRsp != null && selectFirmwareRsp.length > 0 && selectFirmwareRsp[0] == ACK) {

			debugTime("[VerifoneSC5000Driver transport Layer] **** Switched to APDU EMV level 1 program - OK ***** [synced=false] \n");
			
			byte[] resetResp = transportLayer(RESET, timeout +2000);
			synced = false;
			
			// During a reset, that nested RESET reply answers the caller's own RESET, so it is
			// returned.
			if (doingReset) {
				debugBytes("[VerifoneSC5000Driver transportLayer] Doing reset so o.k. to return result",resetResp);
				debugTime("[VerifoneSC5000Driver-transportLayer]<-------------Left Transport Layer\n");
				return resetResp;
			}
		}

		if (!waitingCustomerAction) {
			debugTime("[VerifoneSC5000Driver transport layer] COMMS ERROR Setting  [synced=false]\n");
			synced = false;
		}
		// While resetting the reader, retry up to MAX_RESET_ATTEMPTS times
		if (doingReset && resetAttempt < MAX_RESET_ATTEMPTS) {
			// During a reset, a send failure is retried through a recursive call while attempts
			// remain.
			debugTime("[VerifoneSC5000Driver-transportLayer]SERIAL_PORT_NOT_RESONDING - but Special processing for RESET_READER, try another :"+(MAX_RESET_ATTEMPTS - resetAttempt)+" attempts...\n");
			return transportLayer(command, timeout);
		}
	
		// Otherwise the port is rebooted before no answer is reported.
		portReboot();
		return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
	}			     
	
	
	debugTime("[VerifoneSC5000-transportLayer] GOT ACK - so now receive main response\n");
	
	// results may carry data that arrived together with the ACK; receiveMessage uses it first.
	response = receiveMessage(results, timeout);
	
	if (response == null) {
		
		// With no prompt in progress, a silent pad after the ACK reboots the port and clears
		// synced. While a prompt is active, neither happens before no answer is reported.
		if (!waitingCustomerAction) {
			debugTime("[VerifoneSC5000-transportLayer] COMMS ERROR - No response after ACK from reader [Synced=false]\n");
			portReboot();
			
			synced = false;
		}
		
		if (doingReset && resetAttempt < MAX_RESET_ATTEMPTS) {
			debugTime("[VerifoneSC5000Driver-transportLayer]Receive response is null - but Special processing for RESET_READER, try another :"+(MAX_RESET_ATTEMPTS - resetAttempt)+" attempts...\n");

			return transportLayer(command, timeout);

		}
    
		debugTime("[VerifoneSC5000-transportLayer] ERROR - Serial Port Not Responding (A)\n");
		debugTime("[VerifoneSC5000-transportLayer] <---------------Left Transport Layer\n");
        return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
	} 
	
	
	  
	/**
	 * 
	 * check that command & resp values are all good
	 * 
	 * */
	
	
	if (response.length < 2) {
		// A reply under 2 bytes clears synced and is handled like no answer, with the same reset
		// retries.
		debugBytes("Serial port not responding :",response,true);
		
		debugTime("[VerifoneSC5000-transportLayer] COMMS ERROR - Bad response after ACK from reader [Synced=false]\n");
		debugTime("[VerifoneSC5000Driver transport layer] B.Setting synced=false\n");
		synced = false;
		if (doingReset && resetAttempt < MAX_RESET_ATTEMPTS) {
			debugTime("[VerifoneSC5000Driver-transportLayer]response < 2 - but Special processing for RESET_READER, try another :"+(MAX_RESET_ATTEMPTS - resetAttempt)+" attempts...\n");

			return transportLayer(command, timeout);
		}
		debugTime("[VerifoneSC5000-transportLayer] ERROR - Serial Port Not Responding (B)\n");
		debugTime("[VerifoneSC5000-transportLayer] <---------------Left Transport Layer\n");
		return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
	}
	
	byte[] responseHeader = getCommandHeader(response);
	// The cancel header is worked out so that a reply to CANCEL_COMMAND is accepted without
	// matching.
	byte[] cancelHeader = getCommandHeader(CANCEL_COMMAND);

	// If either header could not be read, no check is made and the reply is returned.
	if (requestHeader == null || requestHeader.length != 2 ||
		responseHeader == null || responseHeader.length != 2) {
	
	    debugBytes("[VerifoneSC5000Driver-transportLayer] ERROR - can't try to match headers - response header:",responseHeader);
	    debugBytes("[VerifoneSC5000Driver-transportLayer] ERROR - can't try to match headers - request header:",requestHeader);
		
	} else if ((requestHeader[0] != cancelHeader[0] || requestHeader[1] != cancelHeader[1])
				&& (requestHeader[0] != responseHeader[0] || requestHeader[1] != responseHeader[1]) ){
		//If we sent a CANCEL COMMAND we can't validate the request header
		badHeaderCount++;
		// A mismatched reply, such as one answering another request, is counted and the request is
		// sent again. The third mismatch in one command gives a general error, so at most two
		// resends happen.
		debugBytes("[VerifoneSC5000Driver-transportLayer] ERROR Request Header doesn't match response - request:",requestHeader,true);
		debugBytes("[VerifoneSC5000Driver-transportLayer] ERROR Response Header doesn't match request - response:",responseHeader,true);
		
		//Try the request again a couple of times first to make sure
		if (badHeaderCount < MAX_BAD_HEADER_COUNT) {
			debugBytes("[VerifoneSC5000Driver-transportLayer] ERROR - so going to transportLayer(command) again:",command);
			return transportLayer(command, timeout);
		}
		debugTime("[VerifoneSC5000Driver-transportLayer] ERROR - so return SERIAL_PORT_GENERAL_ERROR\n");
		debugTime("[VerifoneSC5000-transportLayer] <---------------Left Transport Layer\n");
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	} else if ((requestHeader[0] == cancelHeader[0] && requestHeader[1] == cancelHeader[1])) {
		debugTime("[VerifoneSC5000Driver-transportLayer] WARNING - Not going to try to match request/response header after CANCEL command\n");
	} 
	
	debugBytes("[VerifoneSC5000Driver-transportLayer] Returns:",response,true);
	debugTime("[VerifoneSC5000Driver-transportLayer] <--------------- Left Transport Layer\n");
	return response;
    
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-transportLayer] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
	  debugTime("[VerifoneSC5000Driver-transportLayer] COMMS ERROR after Exception\n");
	  debugTime("[VerifoneSC5000Driver-transportLayer] <--------------- Left Transport Layer\n");
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }
  
  /**
   * Sends a command framed with a trailing LRC byte, without the link level handshake.
   */
  
  public synchronized byte[] transportLayerSelectApp(byte[] command, int timeout) {
    // Writes the message with its one-byte XOR check straight to the port and returns whatever the
    // port reads back within a fixed 3000 ms. There is no ACK exchange, header check or CRC16.
    try {
      debugBytes("[VerifoneSC5000Driver transportLayerSelectApp] Entered with (timeout:"+timeout+") command :",command,true);

      //Send the LRC Version of select Command
      byte[] LLMessage = addCRC(command); 
      byte[] CLResponse = port.physicalLayer(LLMessage, 3000);
      
      debugTime("[VerifoneSC5000Driver transportLayerSelectApp] Returning :"+STSPacking.fromPackedByteSpaced(CLResponse, 0, CLResponse.length)+"\n");
  
      return CLResponse;
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-transportLayerSelectApp] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      STSCardReaderException e1 = new STSCardReaderException(e.toString());
      return e1.getErrorResponse();
    }
  }

  
  /**
   * Writes the CRC16-framed request and waits for the pad's ACK, up to SENDATTEMPTS times. A NAK
   * or a data frame leads to another write, and an ACK returns the parsed results. An interrupt or
   * an exception returns null.
   */
  private ResponseResults sendMessage(byte[] message) throws UnsupportedCommOperationException, IOException {
    try {
	  ResponseResults results = null;
	  int sendAttempts = 0;
       
	  //Construct the CRC command to write
	  byte[] LLMessage = addCRCC(message); 
	  byte[] CLResponse;

	  for (sendAttempts = 0; sendAttempts < SENDATTEMPTS; sendAttempts++) {
		
		results = null;
		// Each write keeps the minimum gap after the last write to the pad.
		waitToSend();
		
		debugBytes("[VerifoneSC5000Driver sendMessage] (Attempt:"+sendAttempts+", Tiemeout:"+LINKLEVELTIMEOUT+" send Request : ",LLMessage,true);
		CLResponse = port.physicalLayer(LLMessage, LINKLEVELTIMEOUT);
		endWaitToSend();
		
		if (interruptTransportLayer) {
			debugTime("[VerifoneSC5000Driver sendMessage] InterruptTransportLayer ... return null\n");
			return null;
		}
		debugBytes("[VerifoneSC5000Driver sendMessage] Got Response :",CLResponse,true);
		
		if (CLResponse != null && CLResponse.length > 0) {
		
			results = checkResponse(CLResponse);
			stillExpected = results.stillExpected;
			
			if (results.isAck) {
				debugTime("[VerifoneSC5000-sendMessag] Found ACK - returning ResponseResults\n");
				return results;
			}
			
			if (results.isNak) {
				debugTime("[VerifoneSC5000Driver-sendMessage] Found NAK - try sending request again\n");
				continue;
			}
			
			if (results.isData) {
				//we've got a response to another command - so ACK it and 'resend' original command - eventually we should find the right ack!
				debugTime("[VerifoneSC5000Driver-sendMessage] ERROR Data which is not NAK / ACK found - assume to be from previous request so ACK it and resend request\n");
				// A data frame here is a reply to an earlier request. It is acknowledged so the
				// pad stops sending it, and the request is written again.
				port.physicalLayerWriteOnly(ACK_DATA,LINKLEVELTIMEOUT);
				endWaitToSend();
				continue;
			}
		}
		
		debugTime("[VerifoneSC5000Driver-sendMessage] COMMS ERROR No ACK Found in response to send command\n");
		results = null;
	}
  	
	return results;
    }
    catch (Exception e) {
      if (isDebugOn()) {
        debugTime("[Verifone-sendMessage] ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      debugTime("[VerifoneSC5000Driver-sendMessage] COMMS ERROR after Exception\n");
      return null;
    }
  }

  /**
   * Main processing of the message. Reply with ACK if we get sucessful receive. 
   */
  private  byte[] receiveMessage(ResponseResults results, int timeout)  {

	// Collects one CRC-valid reply frame and acknowledges it with ACK. Each attempt listens until
	// timeout ms from its start, and an attempt that ends without a valid frame sends NAK. Returns
	// the frame without its CRC, or null after the last attempt, on interrupt or on exception.
	try {
		// Each attempt stops listening 500 ms before its deadline, so with 2000 ms the pad gets
		// about 1500 ms, and a timeout of 500 ms or less goes straight to the NAK.
		int PROCESS_TIME = 500;
				
		//Get the bytes : if null try again			
		for (int receiveAttempt = 1 ; receiveAttempt <= MAX_RECEIVE_ATTEMPTS; receiveAttempt++) {
			
			//While waiting for the customer only one attempt is made
			if (waitingCustomerAction){
				// While a cardholder prompt is active, the loop jumps to the final attempt, so the
				// whole timeout is spent once.
				receiveAttempt = MAX_RECEIVE_ATTEMPTS;
			}
			
			byte[] recResponse = null;
			long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
			int timeReceiveRemaining = 0;
			byte[] totalResponse = null;
			byte[] additionalData = NO_DATA;
			ResponseResults receiveResults = null;
			
			debugTime("[VerifoneSC5000Driver-ReceiveMessage] Attempt:"+receiveAttempt+" of :"+MAX_RECEIVE_ATTEMPTS+"\n");
			
			
			while ((timeReceiveRemaining = (int) (stopReceiveMessageTime-System.currentTimeMillis())) > PROCESS_TIME) {
			
				//if we have data remaining from sendMessage (i.e. received response in same packet as ACK) - use it,otherwise try to receive some
	
				if (results != null &&  results.remainingData != null && results.remainingData.length != 0) {					
					// Bytes that came with the ACK are parsed first, and only once.
					totalResponse = results.remainingData;
					debugBytes("[VerifoneSC5000Driver receiveMessage] response received in sendMessage piggybacked onto ACK :",totalResponse,true);
					results = null;
				} else {

					debugTime("[VerifoneSC5000Driver-ReceiveMessage] (Try to receive for:"+(timeReceiveRemaining - PROCESS_TIME)+" ms)\n");
					// Reads for the remaining time less PROCESS_TIME.
					recResponse = port.physicalLayerAdvanced(NO_DATA,timeReceiveRemaining - PROCESS_TIME,false,false);
					debugBytes("[VerifoneSC5000Driver receiveMessage]  Received :",recResponse,true);

					if (recResponse == null || recResponse.length <= 0) {
					    if (interruptTransportLayer) {
						  debugTime("[VerifoneSC5000Driver-receiveMessage] Interrupt Transport Layer - return  null;\n");
						  return null;
						}
						continue;
					}

					// New bytes are appended to any partial frame kept from earlier reads.
					totalResponse = new byte[additionalData.length + recResponse.length];
					System.arraycopy(additionalData, 0, totalResponse, 0, additionalData.length);
					System.arraycopy(recResponse, 0, totalResponse, additionalData.length, recResponse.length);
				}
  				    	
				if (totalResponse == null || totalResponse.length == 0) {
					debugTime("[VerifoneSC5000Driver - receiveMessage] Received Nothing ->keep listening\n");
					continue;
				}
				
				// A frame with a bad CRC sets neither flag below, so it is neither kept nor
				// acknowledged and the loop keeps listening.
				ResponseResults responseResults = checkResponse(totalResponse);
				stillExpected = responseResults.stillExpected;
				
				// An incomplete frame is kept in additionalData and the loop reads more.
				if (responseResults.notEnoughData) {
					additionalData = responseResults.remainingData;
					debugTime("[VerifoneSC5000Driver-receiveMessage] Not enough Data ->Keep listening\n");
						continue;
				}
				
				if (responseResults.isValidData) {
					//Good data received, send ack and return response
					debugBytes("[VerifoneSC5000Driver receiveMessage] GOOD DATA Received so = sending ACK  : ", ACK_DATA,true);
					port.physicalLayerWriteOnly(ACK_DATA,LINKLEVELTIMEOUT);
					
					endWaitToSend();
					return responseResults.response;	
				}
			}

			//Did not receive data in time send nak and continue
			debugBytes("[VerifoneSC5000Driver receiveMessage] WARNING Did not receive anything send NAK  : ", NAK_DATA,true);
			// The NAK asks the pad to send its reply again during the next attempt.
			port.physicalLayerWriteOnly(NAK_DATA,LINKLEVELTIMEOUT);
			endWaitToSend();
				
		}

		//Did not receive data in any attempt so return null
    	debugTime("[VerifoneSC5000Driver-receiveMessage] COMMS ERROR - returning null\n");
		return null;
  	 }
  	 catch (Exception e) {
       if (isDebugOn()) {
         debugTime("[VerifoneSC5000Driver receiveMessage] Exception:" + e.getMessage() + "\n");
         e.printStackTrace();
       }
       //Did not receive any data in time so return null
       debugTime("[VerifoneSC5000Driver-receiveMessage] COMMS ERROR Exception - returning null\n");
       return null;
     }
  			
  }

  /**
   * Outcome of parsing received bytes. The flags say whether an ACK or NAK led, whether an RP
   * frame was seen, whether its CRC checked and whether more bytes are needed. response is the
   * frame without its CRC, remainingData holds the bytes still to parse or the partial frame, and
   * stillExpected is the number of bytes missing from a short header.
   */
  class ResponseResults {
	  boolean isAck = false;
	  boolean isNak = false;
	  boolean isData = false;
	  boolean isValidData = false;
	  boolean hasRemainingData = false;
	  boolean notEnoughData = false;
	  	  
	  byte[] response = null;
	  byte[] responseHeader = null;
	  byte[] remainingData = null;
	  int stillExpected = 0;
  }
  
  /**
   * Parses the start of a buffer. A leading ACK or NAK is reported with the rest left in
   * remainingData for a later call; otherwise it looks for one complete frame and checks its CRC16
   * trailer. Returns null only if parsing throws.
   */
  public ResponseResults checkResponse(byte[] dataIn) { 		
	  try {
		  debugBytes("[VerifoneSC5000-checkResponse] Entered with :",dataIn,true); 
		  ResponseResults results = new ResponseResults();
		  int processFrom = 0;
		  
		  //Is data is invalid?
		  if (dataIn == null || dataIn.length < 1) {
			  debugTime("[VerifoneSC5000-chekResponse] dataIn is null / 0 length - return\n"); 
			  return results;
		  }
		  		  
		  //Is first byte ACK/NAK?
		  if (dataIn[0] == ACK) {
			  debugTime("[VerifoneSC5000-checkResponse] Found ACK\n"); 
			  processFrom = 1;
			  results.isAck = true;
		  }
		  if (dataIn[0] == NAK) {
			  debugTime("[VerifoneSC5000-checkResponse] Found NAK\n"); 
			  processFrom = 1;
			  results.isNak = true;
		  }
		  if (dataIn.length == 1 && (dataIn[0] == ACK || dataIn[0] == NAK)) {
			  //No more data to check just ACK/NAK - can return
			  debugTime("[VerifoneSC5000-checkResponse] No more data to check - return\n"); 
			  return results;
		  }
		  // An ACK or NAK followed by more bytes returns before those bytes are parsed;
		  // receiveMessage parses them on its next pass.
		  if (processFrom == 1) {
			  //place any more data in remainingData
			  results.hasRemainingData = true;
			  results.remainingData = new byte[dataIn.length - 1];
			  System.arraycopy(dataIn, 1, results.remainingData, 0, results.remainingData.length);
			  debugBytes("[VerifoneSC5000-checkResponse] Setting hasRemainingData before RETURN to :", results.remainingData);
			  return results;
		  }
		  

		  debugTime("[VerifoneSC5000-checkResponse] NO ACK/NAK found - check if data is a RESPONSE\n"); 
		
		  //Data should start with RP
		  //If all data not in yet - return
		  if (dataIn.length < 11) {
			  // Fewer than 11 bytes cannot hold even an empty frame: 7 header and length bytes, 2
			  // result digits and 2 CRC bytes. stillExpected says how many are missing; for
			  // example, 4 bytes received leave 7 expected.
			  debugBytes("[Verifone-checkResponse] Data is too short (<11) notEnoughData :",dataIn);
		  
			  //This tells lower layer we don't have all data yet
			  results.notEnoughData = true;
			  results.remainingData = dataIn;
			  results.stillExpected = 11 - dataIn.length;
			  return results;
		  }
		  
		  if (dataIn[0] == 0x52 && dataIn[1] == 0x50) {
			  results.isData = true; //RP
			  // The frame length is the payload length plus 11, so a payload of 3 bytes needs 14
			  // bytes in all.
			  int respLen = (dataIn[4] & 0xff) * 0x10000 + (dataIn[5] & 0xff) * 0x100 + (dataIn[6] & 0xff);
			  debugTime("[Verifone-checkResponse] Data starts with RP and expected length is :"+(respLen + 11)+"\n");

			  //All data not in yet - return - lower layer reads more
			  int packetLength = respLen + 11;
			  if (dataIn.length < packetLength) {
				  debugTime("[Verifone-checkResponse] Expected Data is :"+packetLength+" > Actual data is :"+dataIn.length+" - Need more data - returning\n");
			  	  results.notEnoughData = true;
				  results.remainingData = new byte[dataIn.length];
				  System.arraycopy(dataIn, 0, results.remainingData, 0, results.remainingData.length);
				  return results;
			  }
	    			
			  //Check CRC
			  lrcGen.reset();
			  // The CRC covers everything except its own 2 bytes. For a 14-byte frame it covers
			  // bytes 0 to 11 and is compared, high byte first, with bytes 12 and 13.
			  lrcGen.update(dataIn, 0, packetLength - 2);
				
			  long crc = lrcGen.getValue();
			  if (dataIn[packetLength - 2] == (byte) ((crc >> 8) & 0xff) && dataIn[packetLength - 1] == (byte) (crc & 0xff)) {
				  //good data find body of response & extract it
				  results.response = new byte[packetLength - 2];
				  // response keeps the frame without its CRC, which is the form callers parse:
				  // header, length, payload and result digits.
				  System.arraycopy(dataIn, 0, results.response, 0, results.response.length);
				  
				  results.responseHeader = new byte[2];	    			
				  System.arraycopy(dataIn, 2, results.responseHeader, 0, results.responseHeader.length);
	    			
				  debugBytes("[Verifone-checkResponse] Valid CRC - GOOD DATA is :", results.response,true);
				  results.isValidData = true;
			
				  //Check if there is more data - strip out the response from the remaining data
				  int remDataLen = dataIn.length - packetLength;
				  // Bytes after the frame are handed back in remainingData.
				  if (remDataLen > 0) {
					  results.hasRemainingData = true;
					  results.remainingData = new byte[remDataLen];
					  System.arraycopy(dataIn, packetLength, results.remainingData, 0, results.remainingData.length);
					  debugBytes("[Verifone-checkResponse] remainingData data is:", results.remainingData,true);
				  } 
			  } else {
				  debugTime("[Verifone-checkResponse] BAD packet - bad CRC - returning\n");
			  }
			    return results;						
		  } else {
			  //bad data
			  debugTime("[Verifone-checkResponse] Data does not start RP - return\n");
		  }
		  // A buffer that does not start with the RP bytes gives results with no flag set.
		  return results;						
	  } catch (Exception e) {
		  if (isDebugOn()) {
			  debugTime("[Verifone-checkRespose] ERROR :" + e.getMessage() + "\n");
		      e.printStackTrace();
		  }
		  return null;
	  }	    		
   }
  
  /**
   * Appends the CRC16 of the whole message, high byte first, in the same order checkResponse
   * expects on replies.
   */
  private byte[] addCRCC(byte[] message) {
	  byte[] LLMessage = new byte[message.length + 2];
	  System.arraycopy(message, 0, LLMessage, 0, message.length);
	  
	  //Calculate the CRC value over the whole message
	  lrcGen.reset();
	  lrcGen.update(message, 0, message.length);
	  
	  long crc = lrcGen.getValue();
	  LLMessage[message.length] = (byte) ((crc >> 8) & 0xff);
	  LLMessage[message.length + 1] = (byte) (crc & 0xff);
	    return LLMessage;
  }
	  
  /**
   * Appends a one-byte XOR of every byte except the first, so a 7-byte message becomes 8 bytes.
   */
  private byte[] addCRC(byte[] message) {
	  byte LRC = 0;
	  byte[] LLMessage = new byte[message.length + 1];
	  System.arraycopy(message, 0, LLMessage, 0, message.length);
	  
	  for (int ix = 1;ix < message.length;ix++) {
		  LRC ^= message[ix];
	  }
	  
	  LLMessage[LLMessage.length - 1] = LRC;
	  return LLMessage;
  }
  
  private boolean isMatch(byte[] request, byte[] response) {
	try {
	  if (request[0] == response[0] && request[1] == response[1]) return true;
	} catch (Exception e) {
	}
	return false;
  }
  
  
  /**
   * Cancels a pending cardholder prompt. Only when waitingCustomerAction is set does it write the
   * CRC16-framed CANCEL_COMMAND directly, listen up to 2000 ms for the answer and send an ACK. The
   * flag is cleared on every exit.
   */
  private void sendCancelIfRequired() {
	try {
	  if (waitingCustomerAction) {
		debugTime("[sendCancelIfRequired] Sending CANCEL COMMAND\n");

		port.physicalLayer(addCRCC(CANCEL_COMMAND),LINKLEVELTIMEOUT);
		// The flag is still set here, so receiveMessage makes a single attempt; its result is not
		// used.
		receiveMessage(null,2000);
		port.physicalLayerWriteOnly(ACK_DATA,LINKLEVELTIMEOUT);
		endWaitToSend();
		debugTime("[sendCancelIfRequired] Returnings\n");
	  }
	  } catch (Exception e) {
		  if (isDebugOn()) {
			  debugTime("[Verifone-sendCancelIfRequired] ERROR :" + e.getMessage() + "\n");
		      e.printStackTrace();
		  }
	  } finally {
		  waitingCustomerAction = false;
	  }
  }
	   
  /**
   * Used on both requests and replies; transportLayer skips the header check when this returns
   * null.
   */
  private byte[] getCommandHeader(byte[] command) {
	//Header is the two bytes after the leading "RQ"/"RP"; null when the command is too short
	try{
	  byte[] header = new byte[2];
	  if (command != null && command.length >= 4) {
		  System.arraycopy(command, 2, header, 0, header.length);
		  return header;
	  }
	  return null;
	} catch (Exception e){
		debugTime("[VerifoneSC5000-getCommandHeader] ERROR :"+e.getMessage()+"\n");
		if (isDebugOn()) {
			e.printStackTrace();
		}
		return null;
	}
  }

 
  /**
   * Tells whether the bytes read so far are enough to hand on: none at all, a leading ACK or NAK,
   * at least stillExpected bytes, or a whole frame by its length field. An exception, such as a
   * buffer too short to hold the length field, also answers true.
   */
  public boolean isNotify(byte[] data, int length) {
	  
	  try {
		  //Check for an empty response which should cause a notify
		  if (length == 0) return true;
		  
		  if (data[0] == ACK || data[0] == NAK) return true;
		  int respLen = (data[4] & 0xff) * 0x10000 + (data[5] & 0xff) * 0x100 + (data[6] & 0xff);
		  
		  //If we are waiting for a certain amount of data
		  if (stillExpected > 0 && length >= stillExpected) return true;
		  
		  // A frame with a 5-byte payload is complete at 16 bytes.
		  if (length >= respLen + 11) return true;
		  return false;

	  } catch (Exception e) {
		  if (isDebugOn()) {
			  debugTime("*[VerifoneSC5000-isNotify] COMMS ERROR :"+e.getMessage()+"\n");
			  e.printStackTrace();
		  }
		  return true;
	  }
	  
  }
  
  /**
   * Not synchronized, so another thread can call it while transportLayer holds the lock. The flag
   * makes sendMessage and receiveMessage return null, and the port is told to stop its current
   * read.
   */
  public void interruptTransportLayer() {
	  debugTime("[VerifoneSC5000Driver interruptTransportLayer] Interrupting transport layer\n");
	  interruptTransportLayer = true;
	  port.interruptPhysicalLayer();
  }
  
  /**
   * One shared CRC16 instance, reset before every frame it checks or builds.
   */
  private CRC16 lrcGen =  new CRC16(0xA001);
  
  
  /**
   * Table driven CRC16 used for the link level checksum
   */
  private class CRC16 implements Checksum
  	{
  		/**
  		 * Running 16-bit CRC value, starting at 0.
  		 */
  		private int crc = 0;
  		/**
  		 * The CRC of each of the 256 byte values, built once in the constructor.
  		 */
  		private char[] tbl = new char[256];

  		/**
  		 * Shifts the 8 bits of b in least significant bit first, XORing in poly whenever the low
  		 * bit of crc and the current bit of b differ; this is the bitwise reflected CRC that the
  		 * table caches.
  		 */
  		private char docrc(int crc,int b,int poly)
  	{
  	  for(int i=0;i<8;++i)
  	  {
  		int xor=(crc&1) ^ (b&1);
  		crc>>=1;
  		if(xor!=0) crc^=poly;
  		b>>=1;
  	  }
  	  return (char)crc;
  	}
  	
  		/**
  		 * Masks the polynomial to 16 bits; the driver passes 0xA001.
  		 */
  		public CRC16(int poly)
  		{
  			poly&=0xffff;
  			for(int i=0;i<256;++i)
  			{
  				tbl[i]=docrc(0,i,poly);
  	  }
  	}

  		public synchronized void update(int b)
  		{
  	  // Table step: index by the low byte of crc XOR the input byte, then XOR with crc shifted
  	  // down 8 bits.
  	  crc = (int)tbl[(crc ^ b) & 0xFF] ^ (crc >> 8);
         
  		}

  		public synchronized void update(byte[] b,int off,int len)
  		{
  			int crc=this.crc;
  			while(len-->0)
  			{
            // The same step over a range; the & 0xFF undoes the sign extension of negative bytes.
            crc = (int)tbl[(crc ^ b[off++]) & 0xFF] ^ (crc >> 8);
  	  }
  			this.crc=crc;
  		}

  		public synchronized long getValue()
  		{
  			return (long)crc;
  		}

  		public synchronized void reset()
  		{
  			// Must run before each new frame, as checkResponse and addCRCC do, since the value
  			// otherwise carries over.
  			crc=0;
  		}
  	}
  	

}
