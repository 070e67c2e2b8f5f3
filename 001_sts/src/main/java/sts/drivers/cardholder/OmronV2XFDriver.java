package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
  * Vendor-specific serial port driver for the Omron V2XF series Cardholder
  * card reader
  */

public class OmronV2XFDriver extends STSSerialHybridCardReader {
   
  /**
    * Driver version string.
    */
  private static final String version="Omron V2AF Serial Port Smart Card Reader 1.90 27/09/2006";

  
  /**
    * APDU translator.
    */
  protected STSAPDUTranslator translator = new STSAPDUTranslator();
  
  
  /**
    * Flag set if card insert APDUs using Transport Protocol 1.
    */
  protected boolean transportProtocol;

  
  /**
    * Card insert status. <i>true</i> if card is fully inserted. <i>false</i>
    * if card is not present or only partially inserted.
    */
  protected boolean insertStatus;
  
  
  /**
    * Track 2 data from the last read.
    */
  protected byte[] track2;
  
  
  /**
    * Complete Data read from MSR during last background read. 
    */
  protected byte[] msrData;
  
  
  /**
    * Serial port parity (Even).
    */ 
  private final String PORT_PARITY="Even";
  
  
  /**
    * Capabilities of the reader.
    */
  private static final byte[] CAPABILITIES_V2XF = {0x00,0x03,0x00,0x00,0x00,
		    0x01,0x07,0x00,0x00,0x00,0x00,0x00,0x00,(byte)0x90,0x00};

 
  /**
    * Omron response JDG index.
    */
  private final int JDG=0;
  
  
  /**
    * Omron response RCM index.
    */
  private final int RCM=1;
  
  
  /**
    * Omron response RES index.
    */
  private final int RES=3;
  
  
  /**
    * Omron response RDT index.
    */
  private final int RDT=5;

  
  /**
    * Omron response CMP index.
    */
  private final int CMP=3;
  
  
  /**
    * Omron RESET command.
    */
  private final byte[] INITIAL_RESET_V2XF = new byte[] {'C','0','1'};
  

  /**
    * Omron set insertion permission command.
    */
  private final byte[] INSERTION_PERMISSION = new byte[] {'C',':','0'};
  
  
  /**
    * Omron set insertion prohibition command.
    */
  private final byte[] INSERTION_PROHIBIT = new byte[] {'C',':','1'};

  
  /**
    * Omron set reference standard command.
    */
  private final byte[] REF_STD_EMV = new byte[] {'C','Y','1','0','5'};


  /**
    * Omron read version command.
    */
  private final byte[] READ_VERSION = new byte[] {'C','V','0'};


  /**
    * Omron power on command.
    */
  private final byte[] POWER_UP = new byte[] {'C','E','0','0'}; 


  /**
    * Omron card insertion status command.
    */
  private final byte[] CARD_INSERTION_V2XF = new byte[] {'C','1','1'};


  /**
    * Switch IC parts switch ON.
    */
  private final byte[] ICC_PRESS = new byte[] {'C','C','0'};
  

  /**
    * Switch IC parts switch OFF.
    */
  private final byte[] ICC_RELEASE = new byte[] {'C','C','1'};  
  

  /**
    * Switch reader power on and perform warm reset.
    */
  private final byte[] WARM_RESET = new byte[] {'C','E','1','0'};


  /**
    * Switch off reader power off.
    */
  private final byte[] POWER_DOWN = new byte[] {'C','C','3'}; 
  
  
  /**
    * Omron default disposal.
    */
  private final byte[] RETURN_CARD = new byte[] {'C','3','0'};


  /**
    * Omron RAM collect command (stack).
    */
  private final byte[] RETAIN_CARD = new byte[] {'C','3','1'};
  
  
  /**
    * Omron reinsertion of retained card (if possible).
    */
  private final byte[] REINTAKE_CARD = new byte[] {'C','4','1'};


  /**
    * Read magnetic stripe 1.
    */
  private final byte[] MAG_1 = new byte[] {'C','6','1'}; 

  
  /**
    * Read magnetic stripe 2.
    */
  private final byte[] MAG_2 = new byte[] {'C','6','2'};  
  
  
  /**
    * Read magnetic stripe 3.
    */
  private final byte[] MAG_3 = new byte[] {'C','6','3'};      
    
  
  /**
    * Read magnetic stripes 1, 2, and 3.
    */
  private final byte[] MAG_ALL = new byte[] {'C','6','a','7'};    
 

  /**
    * Switch LED 1 off (and keep off).
    */
  private final byte[] LED1_OFF = new byte[] {'C','P','0','0','1'};  

  
  /**
    * Switch LED 1 on (and keep on).
    */
  private final byte[] LED1_ON = new byte[] {'C','P','1','0','1'}; 

  
  /**
    * Omron APDU transport protocol 0.
    */
  private final byte[] T0_APDU = new byte[] {'C','F','0'}; 

  
  /**
    * Omron APDU transport protocol 1.
    */
  private final byte[] T1_APDU = new byte[] {'C','F','1'}; 


  /**
   * This is the first byte (JDG) of every Omron reply. 'P' means the command was accepted; 'N'
   * means it was refused, with the error code as two ASCII hex digits at RES.
   */
  private final byte OMRON_OK = 'P';
  private final byte OMRON_BAD = 'N';

  
  /**
    * Response when the card is fully inserted.
    */
  private final byte[] RESP_CARD_IN = new byte[] {
	    (byte)0xFF,(byte)0x90,(byte)0x00};

  
  /**
    * Response when the card is only inserted 2 clicks.
    */
  private final byte[] RESP_CARD_PART_IN2 = new byte[] {
		  	(byte)0xE0,(byte)0x90,(byte)0x00};
  

  /**
    * Response when the card is only inserted 1 click.
    */
  private final byte[] RESP_CARD_PART_IN1 = new byte[] {
		  	(byte)0xA0,(byte)0x90,(byte)0x00}; 
  
  
  /**
    * Response when the card is at the skim position.
    */
  private final byte[] RESP_CARD_PART_IN0 = new byte[] {
            (byte)0x50,(byte)0x90,(byte)0x00}; 

  
  /**
    * Response when the card is not present.
    */
  private final byte[] RESP_CARD_OUT = new byte[] {
		  (byte)0x00,(byte)0x90,(byte)0x00};
  

  /**
    * Gets the name and version of the driver.
    */
  public String getVersion() {

    return version;

  }


  public void open() throws STSCardReaderException {

    super.open();

  }


  /**
    * Protocol layer for this card reader.
    *
    * @param command Full STS command transmitted from the POS
    * @param timeout Suggested read timeout
    */
  protected byte[] protocolLayer(byte[] command, int timeout) {

    // show incoming command from the POS on debug
    debugBytes("[OmronV2XFDriver-protocolLayer]"
      +" timeout="+String.valueOf(timeout),command);

      
    // fail to respond if state unknown
    if (!state) {
 
        // With state false, nothing is sent to the reader.
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }

    // get STS APDU code from the request
    int APDUCode;

    try {

      // A request the translator rejects returns the error response carried by the exception.
      APDUCode=translator.translateAPDU(command);

    } catch (STSCardReaderException e) {

      // fail by returning the appropriate response
      return e.getErrorResponse();

    }
    
    // switch according to STS APDU code
    switch (APDUCode) {

      case 1: // CMD_READ_VERSION

	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_READ_VERSION"+"\n");
	  
	// transport this to the Omron as standard
	byte[] OmronResponse=transportLayer(READ_VERSION,timeout);
			      
        if (OmronResponse.length>0&&OmronResponse[0]==OMRON_OK) {

          return unpackOMRONResponse(OmronResponse);
      
        } else {
      
          return OmronResponseProcessing(OmronResponse);
      
        }

      case 19: // CMD_LED_CONTROL
      
        debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_LED_CONTROL"+"\n");
          
        // Offset 3 carries the LED setting: 0x00 is off and 0x80 is on. Other values are refused
        // without a command to the reader.
        switch (command[3]) {
        
          case 0x00:
          
            OmronResponse=transportLayer(LED1_OFF,timeout);
          
            break;
            
          // The cast is needed because 0x80 is negative as a byte.
          case (byte)0x80:
          
            OmronResponse=transportLayer(LED1_ON,timeout);
          
            break;
            
          default:
          
            // indicate unsupported value
            return STSSerialPortConstants.
	      INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
          
        }
        
        // processing 'OMRON' response permitted status bytes
        // or returning appropriate error message
        return OmronResponseProcessing(OmronResponse);
        
      // The protocol is taken from the ATR in doAtrProcessing, so this request changes nothing.
      case 13: // CMD_SET_TRANSPORT_PROTOCOL

	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_SET_TRANSPORT_PROTOCOL"+"\n");
	  
        // the protocol is not set here, just return RESP_OK
        return STSSerialPortConstants.RESP_OK;
        
        
      
      case 20: // CMD_APDU
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_APDU"+"\n");
          
        // create the responding apdu command
        byte[] OmronCommand;

        // transportProtocol is set only by a successful ATR, so CF0 is used until one occurs.
        if (!transportProtocol) {

          // The whole STS command follows the three-byte prefix, not only its body.
          OmronCommand=new byte[command.length+3];
          
          OmronCommand[0]=T0_APDU[0];
          OmronCommand[1]=T0_APDU[1];
          OmronCommand[2]=T0_APDU[2];

        } else {

          OmronCommand=new byte[command.length+3];
          
          OmronCommand[0]=T1_APDU[0];
          OmronCommand[1]=T1_APDU[1];
          OmronCommand[2]=T1_APDU[2];

        }

        // copy in the apdu
        System.arraycopy(command,0,OmronCommand,3,command.length);
        
        // transport this to the Omron
        OmronResponse=transportLayer(OmronCommand,timeout);
        
        if (OmronResponse.length>0&&OmronResponse[0]==OMRON_OK) {
        
          // copy in the Omron response framing less the command bytes, and return
          byte[] response=new byte[OmronResponse.length-5];
          
          // Strips the five header bytes. Unlike READ_VERSION, no RESP_OK is appended.
          System.arraycopy(OmronResponse,5,response,0,response.length);
          
          return response;        
          
        } else {
        
          return OmronResponseProcessing(OmronResponse);
        
        }
        
        
      case 6: // CMD_CARD_INSERTION
      
         debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_CARD_INSERTION"+"\n");

          return doCardInV2XF(timeout);
      
        
      case 21: // CMD_INSERT_PERMISSION_NO
      
        debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_INSERT_PERMISSION_NO"+"\n");
          
          OmronResponse=transportLayer(INSERTION_PROHIBIT,timeout);
          
        // process the Omron response as standard
        return OmronResponseProcessing(OmronResponse);

        
      case 22: // CMD_INSERT_PERMISSION_YES
      
        debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_INSERT_PERMISSION_YES"+"\n");
          
          OmronResponse=transportLayer(INSERTION_PERMISSION,timeout);
          
        // process the Omron response as standard
        return OmronResponseProcessing(OmronResponse);   
        
        
      case 2: // CMD_READ_CAPABILITIES
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_READ_CAPABILITIES"+"\n");
	  
	// just indicate capabilities without obtaining them from the reader
	return CAPABILITIES_V2XF;      
	
        
      case 10: // CMD_POWER_UP
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_POWER_UP"+"\n");
          
        OmronResponse=doCardInV2XF(timeout);
      
        // doCardInV2XF returns three bytes for every insertion state, so all three are compared. A
        // two-byte result is an error status already formed, and the four-byte native error from
        // OmronResponseProcessing falls to default.
        switch (OmronResponse.length) {
      
          case 3: //fully inserted
	  
            if (OmronResponse[0]==RESP_CARD_IN[0]
              &&OmronResponse[1]==RESP_CARD_IN[1]
              &&OmronResponse[2]==RESP_CARD_IN[2]) {
              
              // card is fully in, so power it up
              OmronResponse=transportLayer(POWER_UP, timeout); 
              
              // do ATR processing
              return doAtrProcessing(OmronResponse,timeout); 
              
            } else {

              // card inserted partly or pulled out again
              return STSSerialPortConstants.
		CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;

            }
            
            
          case 2:

	    // general serial port error already handled - return it
	    return OmronResponse;
            
          default:
          
	    return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }

        
      case 11: // CMD_WARM_RESET
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_WARM_RESET"+"\n");
          
          
        OmronResponse = transportLayer(WARM_RESET, timeout); 
        
        // do ATR processing
        return doAtrProcessing(OmronResponse, timeout);  
        
        
      case 23: // CMD_EJECT_CARD
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_EJECT_CARD"+"\n");
          
        // set there is now no card inserted
        setCardOutMSR();
        
        // Contacts are released before the card is returned, and the release reply is ignored.
        // insertStatus stays set until a later insertion poll sees the card gone.
        transportLayer(ICC_RELEASE,timeout);

          
        OmronResponse = transportLayer(RETURN_CARD,timeout);
        
        
        // process the Omron response as standard
        return OmronResponseProcessing(OmronResponse);   
        
        
      // The reader's reply is ignored and RESP_OK is always returned.
      case 9: // CMD_POWER_DOWN
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_POWER_DOWN"+"\n");
	  
	// execute
        transportLayer(POWER_DOWN,timeout);

	// return OK
	return STSSerialPortConstants.RESP_OK;
        
      // Only a 9-byte request with 0x03 at offset 4 and 0x02 at offset 7 is served. It returns the
      // stored track 2 and clears all stored tracks, so a second read returns RESP_OK alone.
      case 14: // CMD_READ_MAG_STRIPE
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_READ_MAG_STRIPE"+"\n");
          
        // only support track 2
        
	if (command.length!=9||command[4]!=0x03||command[7]!=0x02) {
        
		return STSSerialPortConstants.
		INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			
        }

        // background read tracks are already obtained
        return eraseTrack2();
      
      // Returns the buffer filled at insertion and clears it; no command is sent.
      case 26: // CMD_BACKGROUND_READ_MAG_STRIPE
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_BACKGROUND_READ_MAG_STRIPE"+"\n");
          
        // background read tracks are already obtained
        return eraseMSR();

      case 24: // CMD_RETAIN_CARD
      
	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_RETAIN_CARD"+"\n");
          
        // set there is now no card inserted
        setCardOutMSR();
        
        // if the card is still there...
        if (terminal.smartCardReader.isCardIn()) {

          // This branch depends on the terminal's card detection, not on insertStatus.
          transportLayer(ICC_RELEASE,timeout);
          OmronResponse = transportLayer(RETAIN_CARD,timeout);
        
          // process the Omron response as standard
          return OmronResponseProcessing(OmronResponse);  
          
        } else {
        
          OmronResponse=transportLayer(REINTAKE_CARD,timeout);
          
          // process the Omron response as standard
          return OmronResponseProcessing(OmronResponse);   
        
        }

      case 0: // RESET_READER

	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" RESET_READER"+"\n");

        // reapply the serial port settings with even parity
        int baudRate=port.connection.getBaudRate();

        // The current baud rate is written back unchanged, and updateSerialPortParameters applies
        // it together with Even parity.
        port.connection.setBaudRate(baudRate);

        port.connection.setParity(PORT_PARITY);

        try {

          port.updateSerialPortParameters(port.connection);

        } catch (STSSerialPortException e) {

          // A failed port update ends the reset before any command reaches the reader.
          return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

        }

        // reset the reader, then select the EMV reference standard
        OmronResponse=transportLayer(INITIAL_RESET_V2XF,timeout+9000);

        // The reset's own reply is overwritten, so only the REF_STD_EMV reply decides the result.
        // The reset gets 9000 more than the caller's timeout.
        OmronResponse=transportLayer(REF_STD_EMV,timeout);

        if (OmronResponse.length>0&&OmronResponse[0]==OMRON_OK) {

          // Clearing insertStatus makes the next full insertion read the stripe again.
          setCardIn(false);

          setCardOutMSR();

          return STSSerialPortConstants.RESP_OK;

        }

        return OmronResponseProcessing(OmronResponse);

      case 5: // CMD_NATIVE

	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" CMD_NATIVE"+"\n");

        // the native Omron command follows its length byte
        if (command.length<5||(command[4]&0xFF)>command.length-5) {

          // command[4] is the length of the native command that starts at offset 5, and it must
          // fit in the request. An 8-byte request with length 3 copies offsets 5 to 7.
          return STSSerialPortConstants.
            INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        }

        // The & 0xFF reads the length as 0 to 255.
        OmronCommand=new byte[command[4]&0xFF];

        System.arraycopy(command,5,OmronCommand,0,OmronCommand.length);

        OmronResponse=transportLayer(OmronCommand,timeout);

        // append RESP_OK status bytes unless the reader did not respond
        if (OmronResponse[0]!=STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]) {

          // Only a reply whose first byte equals SERIAL_PORT_NOT_RESPONDING[0] is returned
          // unchanged. Any other reply, 'P'/'N' header included, gets RESP_OK appended.
          byte[] response=new byte[OmronResponse.length+2];

          System.arraycopy(OmronResponse,0,response,0,OmronResponse.length);

          response[response.length-2]=STSSerialPortConstants.RESP_OK[0];
          response[response.length-1]=STSSerialPortConstants.RESP_OK[1];

          return response;

        }

        return OmronResponse;
      
      default:
      
      	debugTime("[OmronV2XFDriver-protocolLayer]"
	  +" Instruction not supported\n");
	  // indicate unsupported instruction
	return STSSerialPortConstants.
	  INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    
    }
    
  }

  
  /**
    * Unpackages an Omron response.
    *
    * @param OmronResponse a data response including Omron status bytes which must be removed
    */
  private byte[] unpackOMRONResponse(byte[] OmronResponse) {

    // the Omron response may be too short, in which case just return RESP_OK
    if (OmronResponse.length<5) {
    
      // A 'P' reply shorter than five bytes has no data, so RESP_OK alone is returned.
      return STSSerialPortConstants.RESP_OK;
      
    } else {

      // copy in the Omron response framing less the command bytes, and add RESP_OK ISO
      byte[] response=new byte[OmronResponse.length-5+2];
          
      // An 8-byte reply yields 3 data bytes plus RESP_OK, 5 bytes in all.
      System.arraycopy(OmronResponse,5,response,0,OmronResponse.length-5);
          
      response[response.length-2]=STSSerialPortConstants.RESP_OK[0];
      response[response.length-1]=STSSerialPortConstants.RESP_OK[1];
    
      return response;
      
    }
      
  }
  
  
  /**
    * Interprets Omron responses from Omron IOCP commands and translates these to STS driver responses.
    *
    * @param OmronResponse response from the Omron
    * @return STS driver response
    */
  private byte[] OmronResponseProcessing(byte[] OmronResponse) {
  
    // for debugging
    debugBytes("[OmronV2XFDriver-OmronResponseProcessing]",OmronResponse);

    // initialises the error response to driver general error (not a native response)
    byte[] errorResponse=new byte[] {0x00,0x00,
    
      STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0],
      
      STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1]};
  
    // an empty response gives a general error (not a native response)
    if (OmronResponse.length<=0) {
    
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      
    }
    
    // first check for STS error code - an exception would have already occurred 
    //in the transport layer but process differently
    switch (OmronResponse[JDG])
    {
      // STS error response
      case (byte)0x8E:
      
	debugTime("[OmronV2XFDriver-OmronResponseProcessing] STS error code\n");

	// this has already been through the exception processing in the 
	//transport layer so just return it
	return OmronResponse;

      // A 'P' reply maps to RESP_OK and any data after the header is dropped, so paths that need
      // the data unpack it before this is called.
      case OMRON_OK:
      
	debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
	  +" OMRON_OK\n");
	
	// just return OK if everything went well
	return STSSerialPortConstants.RESP_OK;
    
      case OMRON_BAD:
      
	debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
    	  +" OMRON_BAD\n");
          
        // interpret the error code and convert

        // if incoming line too short, return general serial port error (not a native response)
        if (OmronResponse.length<RDT) {
       
	  debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
	    +" OMRON_BAD"
	    +" - OmronResponse.length<RDT\n");
            
          // RES and RES+1 are indices 3 and 4, so a reply shorter than RDT (5) has no error code
          // to read.
          return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }

        // the error code is two ASCII hex digits; the raw digits are kept
        // in the error response
	byte errCode=errorResponse[0]=OmronResponse[RES];

	// check for number or uppercase letter and convert to the nibble value
	if (errCode>='0'
	  &&errCode<='9') {

	    errCode-='0';
	
	} else if (errCode>='A'
	  &&errCode<='F') {

	    // 'A' (0x41) minus 0x37 gives 0x0A. Lowercase and other characters are not converted, and
	    // only their low four bits are used.
	    errCode-=0x37;
	
	}

	// shift the high nibble into position
	byte bx=errCode;

        // The compound shift casts back to byte, so only the low four bits of the first digit
        // survive, moved into the high nibble.
        bx<<=4;

	// The second digit is at RES+1. For example, '1','4' combine to 0x14.
	errCode=errorResponse[1]=OmronResponse[RES+1];

	// check for number or uppercase letter and convert to the nibble value
	if (errCode>='0'
	  &&errCode<='9') {

	    errCode-='0';
	
	} else if (errCode>='A'
	  &&errCode<='F') {

	    errCode-=0x37;
	
	}

        // get the whole byte
	errCode=(byte)((errCode&0x0F)|bx);

        debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
    		  +" OMRON_BAD"
		  +" - errCode="+Integer.toString(errCode,16)+"\n");

        // map the Omron error code to a driver error
        switch (errCode) {
        
      	  // These labels fall through to one handler.
      	  case 0x00: // Command parameter field length is out of specified range
	    
      	  case 0x01: // Syntax error
	    
      	  case 0x02: // No command
	    
	  case 0x04: // Command parameter is illegal
	    
      	  case 0x19: // C_TLV format error (including when length field is not set)
	    
            debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
    		  +" OMRON_BAD"
		  +" - SERIAL_PORT_REJECTED_COMMAND\n");
                            
	    // rejected command
            errorResponse[3]=STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
            
	    break;

          case 0x14: // Card not present
	    
            debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
    		  +" OMRON_BAD"
		  +" - CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED\n");
                            
	    // card not present
            errorResponse[3]=STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
            
	    break;
          
          case 0x40: // T=0: Parity Error, T=1: LRC or CRC Error
	    
	  case 0x41: // Abnormal slave address or Slave ID
	    
	  case 0x42: // Synchronization fail or serial/parallel mode synchronization fail
	    
	  case 0x43: // T=1, S(IFS) Illegal format
	    
	  case 0x44: // Transmission error - T=1: Redundancy Byte(LRC or CRC) fail
	    
	  case 0x45: // FIDI related Protocol turn-around fail
	    
	  case 0x49: // Card General Error
	    
	  // The casts are needed because errCode is a byte and codes above 0x7F are negative.
	  case (byte)0x82: // CL Parity error
	    
	  case (byte)0x84: // CL UART reception abort
	    
	  case (byte)0x85: // CL UART transmission abort
	    
	  case (byte)0x86: // CL bit modulation error
	    
	  case (byte)0x87: // CL bit demodulation error

	  case (byte)0x88:

	  case (byte)0x89:

	  case (byte)0x8A:
	    
        
            debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
    		  +" OMRON_BAD"
		  +" - CARD_INTERFACE_GENERAL_ERROR\n");
                            
	    // card interface errors
            errorResponse[3]=STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
            
	    break;

          default:

            break;
	
        }
	
	debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
  	  +" OMRON_BAD"
	  +" - Unknown error\n");
            
	// The native error is four bytes: the two raw ASCII digits of the Omron code,
	// SERIAL_PORT_GENERAL_ERROR[0], then the category byte. Only byte 3 changes per code, and an
	// unmapped code keeps the general error.
	return errorResponse;
            
      default:
          
        debugTime("[OmronV2XFDriver-OmronResponseProcessing]"
	    +" Unknown error type\n");
        
        // Covers any first byte other than 0x8E, 'P' or 'N'.
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
            

    }
  
  }


  /**
    * Reads all tracks from the magnetic stripe of the active card and
    * saves them for background read.
    *
    * @param timeout Timeout value
    */
  private void readMSR(int timeout) {

    // for debugging
    debugTime("[OmronV2XFDriver-readMSR]"
      +" timeout="+timeout+"\n");

    // read the track data
    byte[] omronResponse=transportLayer(MAG_ALL,timeout);

    // check the response status first
    if (omronResponse.length>0&&omronResponse[JDG]==OMRON_OK) {
    
      // var data to get the information on the tracks
      int totalTrackLength=0;
      // The MAG_ALL reply layout is a two-character status per track at 6, 8 and 10, then three
      // ASCII-digit lengths at 12, 15 and 18, then the tracks back to back from 21.
      int[] trackLength=new int[3];
      byte[] trackStatus=new byte[3];

      
      // go through each of the three tracks...
      for (int i=0;i<3;i++) {
      
	// save original length
	int length=translateTrackLength(omronResponse,12+i*3);
        
	// store the track length
	trackLength[i]=length;
	
	// translate the status
	trackStatus[i]=translateTrackStatus(omronResponse,6+i*2,length);
        
        
        // increment the total length
        totalTrackLength+=length;
        
      }
      
      
      // declare a new byte array size to the right size to accommodate incoming Omron data
      msrData=new byte[11+totalTrackLength];
      
      
      // number of bytes through in array
      int write=0;
      
      // number of bytes through at read
      int read=21;
      
      // go through each of the three tracks...
      for (int i=0;i<3;i++) {
      
      	// do track 2
	if (i==1) {
      
	  // Track 2 is taken from the same bytes before read advances. It is stored framed with ';',
	  // '?', an LRC and RESP_OK.
	  track2=extractTrack(omronResponse,read,trackLength[i]);
	
	}

	// copy in the i-th track status (0 for OK, 1 for ER, 2 for no data)
	msrData[write++]=trackStatus[i];
      	 
	// copy in the length of the i-th track
	msrData[write++]=(byte)(trackLength[i]>>8);
        
	// The length is stored big-endian in two bytes, so 37 becomes 0x00, 0x25.
	msrData[write++]=(byte)(trackLength[i]);
      	 
	// copy in all the track data
        System.arraycopy(omronResponse,read,msrData,write,trackLength[i]);
		

        read+=trackLength[i];
        write+=trackLength[i];
      
	
      }
      
      // add RESP_OK status bytes at the end of the background read data
      msrData[write++]=STSSerialPortConstants.RESP_OK[0];
      // msrData holds a status byte, two length bytes and the data for each track, then these two
      // bytes. Lengths 0, 37 and 0 give 11+37 = 48 bytes.
      msrData[write++]=STSSerialPortConstants.RESP_OK[1];
      
      
    } else {

      // card read failed, just clear the track data
      eraseMSR();
     
    }
  
  }
  

  /**
    * Deletes all tracks from the last read.
    *
    * @return Track data from last read
    */
  private byte[] eraseMSR() {

    // для дебагинга
    debugTime("[OmronV2XFDriver-eraseMSR]\n");
      
    // get last tracks
    byte[] result=msrData;
    
    // обнулить
    msrData=STSSerialPortConstants.RESP_OK; 

    // After an erase, both buffers read back as RESP_OK alone until the next first full insertion
    // fills them.
    track2=STSSerialPortConstants.RESP_OK; 

    // return last tracks
    return result;
  }
 
  
  /**
    * Indicate no more card tracks available.
    */ 
  private void setCardOutMSR() {
   
    debugTime("[OmronV2XFDriver-setCardOutMSR]\n");
      
    // effectively kill it
    msrData=STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;  
	
    // Until the next full insertion, both buffers return the card-not-present status instead of
    // old track data.
    track2=STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED; 
	
  }
  
  
  /**
    * Extracts a single track with status signalling and LRC for sending to POS on
    * a card read.
    *
    * @param response Omron response for an MSR track (sent with status bytes)
    * @param offset Offset in the response buffer where the track starts
    * @param length Length of the track data
    * @return Track data framed and appended with <i>OK</i> status bytes
    */
  private byte[] extractTrack(byte[] response, int offset, int length) {
  
    // create the response - 3 byte frame (one each for ;,?,and LRC) + 2 byte status words
    byte[] output=new byte[length+5];
      
      
    // create the top and bottom framing
    output[0]=';';
		    
    System.arraycopy(response,offset,output,1,length);
		    
    output[length+1]='?';
      
    // create the LRC and copy in this data point
    int lrc=0;
		    
    // The LRC covers ';' through '?' inclusive. An empty track gives ';','?' and LRC 0x3B^0x3F =
    // 0x04, five bytes in all.
    for (int ix=0;ix<length+2;ix++) {
		      
      lrc^=(int)output[ix];
      
    }
		    
    output[length+2]=(byte)lrc;
      
    // copy in the status words
    output[length+3]=STSSerialPortConstants.RESP_OK[0];
		    
    output[length+4]=STSSerialPortConstants.RESP_OK[1];

    return output;

  }
  
  /**
    * Translates a track status from Omron format into driver format
    *
    * @param response Omron response for an MSR track (sent with status bytes)
    * @param offset Offset in response buffer where status starts
    * @param trackLength length of this track - 0 signifies no data
    * @return Track status
    */
  private byte translateTrackStatus(byte[] response, int offset, int trackLength) {

    // if the status word are 0x30,0x30 it is ok
    if (response[offset]=='0'&&response[offset+1]=='0') {
    
      // A "00" status counts as OK even when the track length is zero.
      return 0x00;
    
    }
    
    // if the track length is 0 then there was no data
    if (trackLength==0) {
    
      // Only a non-"00" status with zero length gets 2.
      return 0x02;
    
    }
    
    // else there was an error
    return 0x01;
  
  }
  
  /**
    * Translates track length from Omron format into an integer.
    *
    * @param response Omron response for an MSR track (length field)
    * @param offset Offset in response buffer where length representation starts
    * @return Track length
    */
  private int translateTrackLength(byte[] response, int offset) {
  
    // the length is three ASCII decimal digits
    return ((response[offset]-'0')*100)+((response[offset+1]-'0')*10)+((response[offset+2]-'0')*1);
  
  }
  
  /**
    * Reads all track 2 from the magnetic stripe and saves it for MSR read.
    *
    * @param timeout Timeout value
    */
  private void readTrack2(int timeout) {

    // command the Omron to read the track 2 data
    byte[] OmronResponse=transportLayer(MAG_2,timeout);

    // the Omron response may be in error, in which case just clear the track data
    if (OmronResponse.length<=0||OmronResponse[0]!=OMRON_OK) {
    
      eraseTrack2(); 
      
    } else {

      if (OmronResponse.length<=5) {

      	// A 'P' reply with nothing after the header leaves track2 as RESP_OK alone.
      	track2=STSSerialPortConstants.RESP_OK; 

      } else {

        // create the response - 3 byte frame (one each for ;,?,and LRC) + 2 byte status words
        byte[] response=new byte[OmronResponse.length-5+2+3];
		  
        // copy in the track data after the Omron status bytes
        System.arraycopy(OmronResponse,5,response,1,OmronResponse.length-5);

        // create the top and bottom framing
        response[0]=';';
		    
        response[response.length-4]='?';

        // create the LRC and copy in this data point
	byte lrc=';';
		    
        // The LRC starts from ';' and runs up to '?' inclusive, matching extractTrack.
        for (int ix=1;ix<response.length-3;ix++) {
		      
          lrc^=response[ix];
      
        }
      
        response[response.length-3]=lrc;

        // copy in the status words
	response[response.length-2]=STSSerialPortConstants.RESP_OK[0];
		    
        response[response.length-1]=STSSerialPortConstants.RESP_OK[1];

	track2=response; 

      }

    }

  }

  
  /**
    * Retrieves track 2 and deletes all tracks obtained
    * from the last background read.
    *
    * @return Track 2 data from the last read
    */
  private synchronized byte[] eraseTrack2() {

    // for debugging
    debugTime("[OmronV2XFDriver-eraseTrack2]\n");
      
    // get last track2
    byte[] result=track2;
      
    // clear the track2
    eraseMSR();

    // Track 2 and the background buffer are cleared together, so a later background read gets only
    // RESP_OK.
    return result;

  }
  
  
  /**
    * Indicates whether card is fully inserted. Returns <i>true</i> if card is
    * fully inserted. Returns <i>false</i> if no card, or card is only partially
    * inserted.
    *
    * @return true if card is fully inserted.
    */  
  private boolean isCardFullyIn() {
  
    return insertStatus;
  
  }
  
  
  /**
    * Sets the card fully inserted status.
    *
    * @param status <i>true</i> if a card is now fully inserted. <i>false</i>
    * if there is no card or if a card is only partly inserted.
    */  
  private synchronized void setCardIn(boolean status) {
  
    insertStatus=status;
  
  }
  
  
  /**
    * Handles a card read request from the POS or the background
    * @param timeout Card read timeout.
    */
  private synchronized byte[] doCardInV2XF(int timeout) {

    // command an IC detection
    byte[] OmronResponse=transportLayer(CARD_INSERTION_V2XF,timeout);
      
    // Tracks are read and contacts pressed only on the change to fully inserted, guarded by
    // insertStatus, so repeated polls do not reread the stripe. Removal clears them only if the
    // card had been fully in.
    if (OmronResponse.length>0&&OmronResponse[JDG]==OMRON_OK) {
    
      // parse the OMRON response
      if (OmronResponse.length<=8) {

        // The sensor flags are read up to index 8, so a 'P' reply of 8 bytes or fewer is refused.
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
      
      } else if (OmronResponse[8]=='1') {

        // fully inserted
        
        // if card was not already in...
        if (!isCardFullyIn()) {

          // read the background track data
          readMSR(timeout);
          
          // press the IC contacts onto the card
          transportLayer(ICC_PRESS,timeout);
          
          // set card fully in
          setCardIn(true); 
          
        }
      
        // return full insert response
        return RESP_CARD_IN;
          
      } else if (OmronResponse[7]=='1') {

        // Reached only when index 8 is not '1'. A partial insertion leaves insertStatus and the
        // stored tracks unchanged.
        return RESP_CARD_PART_IN2;
      
      } else if (OmronResponse[5]=='1') {

        return RESP_CARD_PART_IN0;
      
      } else {

        // card has gone - was it ever there?
        if (isCardFullyIn()) {
        
          // clear the background data
          setCardOutMSR();
          
          // set card not fully in (removed)
          setCardIn(false); 
          
        }
      
      
        return RESP_CARD_OUT;
      
      }
    
    } else {
    
      return OmronResponseProcessing(OmronResponse);
    
    }

  }
  
  
  /**
    * Handle card ATR.
    *
    * @param OmronResponse card ATR from a warm or fresh power up
    * @param timeout Transport timeout value
    */  
  private byte[] doAtrProcessing(byte[] OmronResponse,int timeout) {

    // check that the Omron reset was ok before it continues
    if (OmronResponse.length>0&&OmronResponse[JDG]==OMRON_OK) {

      // unpack the OMRON response to get at the real data
      OmronResponse=unpackOMRONResponse(OmronResponse);	 
    
      // set the transport layer protocol here
      if (OmronResponse[0]=='0') {
      
        // The first unpacked byte selects the protocol: '0' makes CMD_APDU send CF0, and '1' makes
        // it send CF1.
        transportProtocol=false;
	
      } else if (OmronResponse[0]=='1') {
        
	transportProtocol=true;
	
      } else {

	// Any other byte fails and leaves transportProtocol as it was.
	return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;

      }

      // copy in the ATR
      byte[] APDUResponse=new byte[OmronResponse.length-1]; 
                 
      // The returned ATR drops the protocol byte but keeps the RESP_OK appended by
      // unpackOMRONResponse.
      System.arraycopy(OmronResponse,1,APDUResponse,0,APDUResponse.length);
      
      // switch the LED on
      transportLayer(LED1_ON,timeout);
      
      return APDUResponse;

    } else {

      // card ATR error - alas no way to turn on the LED
      return OmronResponseProcessing(OmronResponse);

    }

  }
  

  /**
    * Returns driver specific mode of card reading.
    */
  public int getReadMode() {

    return 1;

  }


  /**
    * Returns data from MSR as read in the background
    */
  public byte[] getBackgroundTracks(boolean clearBuffer) {

    // for debugging
    if (clearBuffer) {

      debugTime("[OmronV2XFDriver-getBackgroundTracks]"
          +" Clear buffer first\n");

    } else {

      debugTime("[OmronV2XFDriver-getBackgroundTracks]"
          +" Do not clear buffer\n");

    }

    if (!state) {

      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

    } else {

      if (clearBuffer) {

        // The buffer is handed over and reset to RESP_OK.
        return eraseMSR();

      } else {

        // Without clearBuffer the same array stays stored and is returned again. msrData has no
        // initializer, so before any reset, insertion or erase this is null.
        return msrData;

      }

    }

  }


  private final int TXT=2;
  private final int WAIT_DLEACK=100;     // time allowed for DLE/ACK to be generated by Omron
  private final int comms_tries_max=3;    // total tries allowed
  private final byte DLE=0x10;     // Omron control characters
  private final byte STX=0x02;
  private final byte ETX=0x03;
  private final byte ACK=0x06;
  private final byte[] DLE_ENQ=new byte[] {DLE,0x05};
  private final byte[] DLE_EOT=new byte[] {DLE,0x04};

  /** 
   * Transport layer for this card reader.
   * @param OmronCommand Omron command to frame and send
   * @param timeout Response timeout
   * @return the unframed Omron response or an error response
   */
  
  public synchronized byte[] transportLayer(byte[] OmronCommand, int timeout) {


 
    // дебаг
    debugBytes("[OmronV2XFDriver-transportLayer]"
            +" timeout="+String.valueOf(timeout),OmronCommand);
  
    // for generating BCC and loops
    int BCC;
    int ix,iy;
    

    try {

      // сосчитать число байтов, которые надо удвоить
      iy=0;
      
      for (ix=0;ix<OmronCommand.length;ix++) {
        
        if (OmronCommand[ix]==DLE) {
        
          iy++;
          
        }
        
      }

      // используя число удвоений создать буфер отправки, добавив к нему байты framing
      byte[] OTPCommand=new byte[OmronCommand.length+2+2+1+iy];

      // индекс BCC
      BCC=OTPCommand.length-1;
      
      // framing команды
      OTPCommand[BCC-2]=DLE;
      
      OTPCommand[0]=DLE;
      
      OTPCommand[1]=STX;
      
      // The BCC slot is seeded with ETX, and the copy loop XORs each command byte into it, so BCC
      // = ETX ^ all unstuffed bytes. For "C01" that is 0x03^0x43^0x30^0x31 = 0x41.
      OTPCommand[BCC]=ETX;
      
      OTPCommand[BCC-1]=ETX;

      // копировать в команду остальную часть
      for (ix=0,iy=2;ix<OmronCommand.length;ix++) {
        
        OTPCommand[iy]=OmronCommand[ix];
        
        // The XOR is taken before the stuffing DLE is written, so a doubled DLE counts once in the
        // BCC; the receive side uses the same rule.
        OTPCommand[BCC]^=OTPCommand[iy++];
        
        if (OmronCommand[ix]==DLE) {
        
          OTPCommand[iy++]=DLE;
          
        }
        
      }

      // попробовать несколько раз, используя функцию физического уровня, чтобы получить DLE/ACK
      int comms_tries;
      
      for (comms_tries=0;comms_tries<comms_tries_max;comms_tries++) {

        // попробовать отправить команду с тайм-аутом 'WAIT_DLEACK' для получения 'ack'
        debugTime("[OmronV2XFDriver-transportLayer]"
          +" Send attempt "+(comms_tries+1)+"\n");
          
        byte[] OTPResponse=port.physicalLayer(OTPCommand,WAIT_DLEACK);

        debugBytes("[OmronV2XFDriver-transportLayer]"
          +" DLE/ACK ",OTPResponse);

        // Only an exact two-byte DLE ACK counts as acceptance. Anything else, including no reply,
        // resends the whole frame, up to comms_tries_max sends of WAIT_DLEACK each.
        if (0!=OTPResponse.length && OTPResponse.length == 2 && OTPResponse[0] == DLE && OTPResponse[1] == ACK){
            break;
        }

      } 

      // если не получен DLE/ACK, то вернуть ошибку связи
      if (comms_tries>=comms_tries_max) {

	debugTime(
	      "[OmronV2XFDriver-transportLayer]"
	      +" No DLE/ACK, returning SERIAL_PORT_NOT_RESPONDING\n"
	    );

        // comms_tries reaches comms_tries_max only when no send got DLE ACK.
        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

      }

      // try a few times here using the physical layer function to get the OTP data response
      for (comms_tries=0;comms_tries<comms_tries_max;comms_tries++) {

        // try send the command with 'timeout' wait for response
        debugTime("[OmronV2XFDriver-transportLayer]"
          +" Receive attempt "+(comms_tries+1)+"\n");
          
        // DLE ENQ asks the reader for its data reply; here the caller's timeout applies, not
        // WAIT_DLEACK.
        byte[] OTPResponse=port.physicalLayer(DLE_ENQ,timeout);

        debugBytes("[OmronV2XFDriver-transportLayer]"
          +" Response ",OTPResponse);

        // if no response, then return 'not responding response'
        if (OTPResponse.length==0) {

	  debugTime(
	    "[OmronV2XFDriver-transportLayer]"
	    +" No response, returning SERIAL_PORT_NOT_RESPONDING\n"
	  );

          // An empty read ends the exchange at once. A misframed or BCC-failing reply is polled
          // again instead.
          return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;

        }
        
        // if the response does not have STX ETX framing and does not have a valid
        // length, then try again
        if (OTPResponse.length<10
          ||OTPResponse[0]!=DLE
          ||OTPResponse[1]!=STX
          ||OTPResponse[OTPResponse.length-3]!=DLE
          ||OTPResponse[OTPResponse.length-2]!=ETX){ 

          // Ten bytes is the five framing bytes plus the five-byte Omron header (JDG, RCM, RES),
          // so anything shorter cannot be parsed.
          continue;
        
        }
        
        BCC=OTPResponse.length-1;
        
        // compute the number of fewer bytes - go through the response
        iy=0;
      
        // take away from the total another net 1 byte less per DLE pair
        for (ix=2;ix<OTPResponse.length-3;ix++) {

          // Every DLE between STX and the closing DLE is counted, and a stuffed pair counts as
          // two, so iy/2 is the number of pairs removed. A 12-byte frame with one DLE pair
          // unframes to 12-5-1 = 6 bytes.
          if (OTPResponse[ix]==DLE) {

            iy++;

          }

        }



        // unframe the message
        byte[] OmronResponse=new byte[OTPResponse.length-5-iy/2];
        // Seeded with ETX to match the transmit BCC rule.
        byte bx=0x03;
      
        // copy in the rest and generate the BCC at the same time
        for (ix=0,iy=2;ix<OmronResponse.length;ix++) {

          OmronResponse[ix]=OTPResponse[iy];

          bx^=OTPResponse[iy++];
          
          if (OmronResponse[ix]==DLE) {
          
            // After a DLE is copied, its stuffed twin is skipped and kept out of the BCC.
            iy++;
            
          }
          
        }
        
        // compare the generated BCC
        if (bx==OTPResponse[BCC]) {

          // return the unframed response
          debugBytes("[OmronV2XFDriver-transportLayer]"
            +" Response content ",OmronResponse);

          return OmronResponse;
        
        }

      }
      
      // Reached after comms_tries_max polls that were all misframed or failed the BCC.
      debugTime(
        "[OmronV2XFDriver-transportLayer]"
        +" No response, returning SERIAL_PORT_COMMUNICATIONS_ERROR\n"
      );      
      
      return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

    } catch (IOException e) {

      // convert this to a card reader error and get out the response as needed
      return new STSCardReaderException(e.toString()).getErrorResponse();
    
    } catch (UnsupportedCommOperationException e) {
        
        // I/O and comm-mode failures come back as the error response of an STSCardReaderException
        // instead of being thrown.
        return new STSCardReaderException(e.toString()).getErrorResponse();
        
    }

  }

  /**
    * Returns <i>true</i> if the array given contains a card reader initiated data transfer (this is
    * in the case in ASYNC readers).
    */
public boolean isNotify(byte[] data,int length) { 
    // Returns false only while data may be an unfinished Omron frame: a lone DLE, or DLE STX that
    // does not yet end in DLE ETX plus a BCC byte with more than 9 bytes. 0x10, 0x02 and 0x03 are
    // DLE, STX and ETX.
    switch (length) {
      case 0: 
        return true;       
      case 1:
        if (data[0] != 0x10) return true;
        break;
      default:
        if (data[0] != 0x10) {
          return true;
        } else {
          // A DLE followed by anything but STX, such as DLE ACK, is not taken as a frame start.
          if (data[1] != 0x02) {
            return true;
          } else {
              // complete frame: DLE STX ... DLE ETX BCC
              if (length > 9 && data[length-3] == 0x10 && data[length-2] == 0x03) {
              // The bound of more than 9 mirrors transportLayer's minimum of 10 bytes for a framed
              // reply.
              return true;
              }
          } 
        }
      break;
    }
    return false;
}
}
