package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
*

 
 GemplusGCR410GBPDriver.java - Instance of sts.drivers.cardholder.STSSerialSmartCardReader

 Driver implementing Gemplus GCR410 Reader - GBP Command Set

*/
public class GemplusGCR410GBPDriver extends STSSerialSmartCardReader{

   private static final String version = "Gemplus GCR410 Serial Port Smart Card Reader 1.60 16/09/2003";

   private STSAPDUTranslator translator = new STSAPDUTranslator();

   protected int iWaitInsertTime;
   protected int iWaitRemoveTime;
   protected boolean         transportProtocol; 

/**
 ---------------------------------------------------------------------------------------------------------

 Internal variables and constants

*/

    private final byte[] CAPABILITIES = {
                                       0x00,(byte)0x81,0x00,0x00,0x7F,(byte)0xFF,0x00,0x00,
                                       0x00,0x00,0x00,0x00,0x00,(byte)0x90,0x00
                                      };

/**
 ---------------------------------------------------------------------------------------------------------

 OROS to Card Protocol values and associated variables

  Control Bytes
*/
   private static final byte[] READ_VERSION = new byte[]         {0x22,0x05,0x3F,(byte)0xF0,0x10};
   private static final byte[] CARD_INSERTION = new byte[]       {0x17};
   private static final byte[] POWER_UP = new byte[]             {0x12};
   private static final byte[] POWER_DOWN = new byte[]           {0x11};
   private static final byte[] SET_CARD_PROFILE = new byte[]     {0x17};
   private static final byte[] GET_ISO = new byte[]              {0x13};
   private static final byte[] PUT_ISO = new byte[]              {0x14};
   private static final byte[] EXCHANGE_APDU = new byte[]        {0x15};
   private        byte[] CONFIGURE_SIO = new byte[]             {0x0A,0x00};
   private static final byte[] FETCH_REST = new byte[]           {0x13,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
/*
  Reader operating baud rate
*/
   private final int DEFAULT_PORT_BAUDRATE = 9600;

/*
  Shortcuts for specific responses and errors

 */
   private static final byte[] RESP_OK                =  new byte[]  { (byte)0x90,(byte)0x00 };
   private static final byte[] RESP_CARD_IN           =  new byte[]  { (byte)0xFF,(byte)0x90,(byte)0x00 };
   private static final byte[] RESP_CARD_OUT          =  new byte[]  { (byte)0x00,(byte)0x90,(byte)0x00 };

    public String getVersion(){
       return( version );
   }

    /**
     * reset() runs after the port opens so that waits and the transfer mode start from their
     * defaults.
     */
    public void open() throws STSCardReaderException {
        super.open();
        reset();
    }
/**

 ---------------------------------------------------------------------------------------------------------

 Procedures supporting generic external interface

*/

    protected byte[] protocolLayer(byte[] command, int timeout){
        boolean extendedResponse = false;
        // Any command on a closed reader returns the general error with no I/O.
        if( state == false ) {
            return( STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR );
        }

/**
 ---------------------------------------------------------------------------------------------------------

  Translate the command

*/
        int APDUCode;

        try {
           APDUCode = translator.translateAPDU( command );
        }
        catch( STSCardReaderException ce ){
           return( ce.getErrorResponse() );
        }

        switch( APDUCode ){

/**
 ---------------------------------------------------------------------------------------------------------

  General Inquiry commands
  Return the version reported by the reader                                             - STS_GET_VERSION
  Return the basic driver capabilities.                                                 - STS_GET_CAPABILITIES

*/

            case 0:                          //  STS_RESET
                         reset();
                         byte[] OROSCommandResponse = transportLayer( null, timeout );
                         // A resync that is not answered with a zero byte means the reader is not
                         // talking at the port's current rate, so the port drops to 9600, the rate
                         // the reader resets to, and the reader is told to switch to the real rate
                         // through CONFIGURE_SIO.
                         if( OROSCommandResponse[0] != 0x00 ){                                 // No resync at the current rate, so reconfigure the reader
                              int PORT_BAUDRATE  = port.connection.getBaudRate();              // Retrieves the current baud rate setting
                              port.connection.setBaudRate(DEFAULT_PORT_BAUDRATE);              // This is the reset baud rate for the reader
                              try{
                               port.updateSerialPortParameters(port.connection);
                              }
                              catch( STSSerialPortException e ){
                                return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                              }
                              OROSCommandResponse = transportLayer( null, timeout );
                              if( OROSCommandResponse[0] != 0x00 ){                            // Command failed
                                   return( OROSResponseProcessing( OROSCommandResponse ) );
                              }
                              // The low bits of the CONFIGURE_SIO rate byte pick the speed, from 7
                              // for 1200 down to 1 for 76800; any other port rate cannot be set on
                              // the reader and the reset is rejected. CONFIGURE_SIO is an instance
                              // array, so the rate bits from an earlier reset are cleared before
                              // the new ones are OR-ed in.
                              CONFIGURE_SIO[1] &= (byte)0xF8;
                              switch( PORT_BAUDRATE ){
                                 case 1200:  CONFIGURE_SIO[1] |= 7; break;
                                 case 2400:  CONFIGURE_SIO[1] |= 6; break;
                                 case 4800:  CONFIGURE_SIO[1] |= 5; break;
                                 case 9600:  CONFIGURE_SIO[1] |= 4; break;
                                 case 19200: CONFIGURE_SIO[1] |= 3; break;
                                 case 38400: CONFIGURE_SIO[1] |= 2; break;
                                 case 76800: CONFIGURE_SIO[1] |= 1; break;
                                     default: return( STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND );
                              }
                              OROSCommandResponse = transportLayer( CONFIGURE_SIO, timeout );
                              // The port goes back to its own rate only after the reader has been
                              // told to change, and a new resync confirms that both sides now
                              // agree.
                              port.connection.setBaudRate( PORT_BAUDRATE );                    // Then back to the real comms rate
                              try{
                               port.updateSerialPortParameters( port.connection );
                              }
                              catch( STSSerialPortException e ){
                                return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                              }
                              OROSCommandResponse = transportLayer( null, timeout );
                              if( OROSCommandResponse[0] != 0x00 ){                            // Command failed
                                   return( OROSResponseProcessing( OROSCommandResponse ) );
                              }
                         }
                         OROSCommandResponse = transportLayer( POWER_DOWN, timeout );
                         // 0xFB is accepted next to success because powering down with no card in
                         // the slot is not a failure for a reset.
                         if( ( OROSCommandResponse[0] == 0x00 ) || ( OROSCommandResponse[0] == (byte)0xFB ) ){
                              byte[] OROSCommandRequest = new byte[2];
                              OROSCommandRequest[0] = SET_CARD_PROFILE[0];
                              OROSCommandRequest[1] = (byte)2;
                              OROSCommandResponse = transportLayer( OROSCommandRequest, timeout );
                              if( OROSCommandResponse[0] == 0x00 ){                            // Command succeeded
                              }
                         }
                         return( OROSResponseProcessing( OROSCommandResponse ) );

            case 1:                                                // STS_GET_VERSION
                         OROSCommandResponse = transportLayer( READ_VERSION, timeout );
                         if( OROSCommandResponse[0] == 0x00 ){                  // Command succeeded
                              return( unpackOROSResponse( OROSCommandResponse ) );
                         }
                         return( OROSResponseProcessing( OROSCommandResponse ) );

            case 2:                                                // STS_GET_CAPABILITIES
                         return( CAPABILITIES );

            case 5:                                                // STS_SEND_DIRECT
                         // command[4] is taken as the length of the raw reader command that
                         // follows from offset 5, read as unsigned so a value up to 255 is
                         // allowed.
                         byte[] OROSCommandRequest = new byte[ command[4] & 0x00FF ];
                         System.arraycopy( command, 5, OROSCommandRequest, 0, OROSCommandRequest.length );
                         OROSCommandResponse = transportLayer( OROSCommandRequest, timeout );
                         // A 0x8E status is returned unchanged; any other reply is passed back
                         // whole, status byte included, with 90 00 appended.
                         if( OROSCommandResponse[0] == (byte)0x8E ){
                              return( OROSCommandResponse );
                         }
                         else{
                              byte[] response = new byte[ OROSCommandResponse.length + 2 ];
                              System.arraycopy( OROSCommandResponse, 0, response, 0, response.length - 2 );
                              response[response.length - 2] = RESP_OK[0];
                              response[response.length - 1] = RESP_OK[1];
                              return( response );
                         }

/**
 ---------------------------------------------------------------------------------------------------------

  Reader Hardware Control Commands
  Ensure that the reader will power down the card.                                      - STS_POWER_DOWN
  Ensure that the reader will power up the card.                                        - STS_POWER_UP_COLD
  Ensure that the reader will power up the card.                                        - STS_POWER_UP_WARM

*/

            case 9:                                               // STS_POWER_DOWN
                         OROSCommandResponse = transportLayer( POWER_DOWN, timeout );
                         return( OROSResponseProcessing( OROSCommandResponse ) );

            case 10:                                              // STS_POWER_UP_COLD
            case 11:                                              // STS_POWER_UP_WARM
                         OROSCommandResponse = transportLayer( POWER_UP, timeout );
                         if( OROSCommandResponse[0] == 0x00 ){                  // Command succeeded
                              return( unpackOROSResponse( OROSCommandResponse ) );
                         }
                         return( OROSResponseProcessing( OROSCommandResponse ) );


/**
 ---------------------------------------------------------------------------------------------------------

  Card Communications Setup Commands
  Set Card Profile Command                                                              - STS_SET_CARD_PROFILE
  Set Card Protocol                                                                     - STS_SET_CARD_PROTOCOL

*/

             case 12:                                             //  STS_SET_CARD_PROFILE
                          if( ( command[3] != 0 ) && ( command[3] != 1 ) ){
                            return( STSSerialPortConstants.INVALID_PARAMETERS );
                          }
                          OROSCommandRequest = new byte[2];
                          OROSCommandRequest[0] = SET_CARD_PROFILE[0];
                          OROSCommandRequest[1] = (byte)2;

                          OROSCommandResponse = transportLayer( OROSCommandRequest, timeout );
                          return( OROSResponseProcessing( OROSCommandResponse ) );

             case 13:                                             // STS_SET_CARD_PROTOCOL
                          if( command[3] == (byte)0x00 ){
                               transportProtocol = false;
                               return( RESP_OK );
                           }
                           else if( command[3] == (byte)0x01 ){
                               transportProtocol = true;
                               return( RESP_OK );
                          }
                          else{
                               return( STSSerialPortConstants.INVALID_PARAMETERS );
                          }

/**
 ------------------------------------------------------------------------------------------------------------------------------------
 Card Access Commands

 Card Insertion Waiting                                                                - STS_CARD_NOW_INSERTED
 Card Removal Waiting                                                                  - STS_CARD_NOW_REMOVED
 Transmit & Receive ISOC Data                                                          - STS_XFR_CARD
 Check for Card Presence                                                               - STS_CHECK_CARD_PRESENCE

*/
             case 6:                                               // STS_CHECK_CARD_PRESENCE
                          OROSCommandResponse = transportLayer( CARD_INSERTION, timeout );
                          if( OROSCommandResponse[0] == 0x00 ){                  // Command succeeded
                              // Bit 0x04 of the status byte following the zero result is the
                              // card-present flag for both the presence check and the two waiting
                              // loops.
                              if( ( (int)OROSCommandResponse[1] & 0x0004 ) != 0 ){
                                return( RESP_CARD_IN );
                              }
                              else{
                                return( RESP_CARD_OUT );
                              }
                          }
                          return( OROSResponseProcessing( OROSCommandResponse ) );

             case 7:                                               // STS_CARD_NOW_INSERTED
                          if( command.length > 5 ){
                            if( command[4] == (byte)0x02 ){
                               // An optional two-byte big-endian wait in milliseconds follows when
                               // command[4] is 2; for example 0x3A 0x98 gives 0x3A * 256 + 0x98 =
                               // 15000, the reset default. The value is kept for later waits
                               // without this field.
                               iWaitInsertTime =  0x00FF & command[5];     // Extract the parameters if exist
                               iWaitInsertTime *= 256;                           // shift the high byte by 8 bits
                               iWaitInsertTime += 0x00FF & command[6];     // and add the low byte
                            }
                          }
                          long timeUp = System.currentTimeMillis() + (long)iWaitInsertTime;
                          // The reader is polled with no pause between calls until the card
                          // appears, the reader reports an error, or the wait time passes.
                          while (true) {
                               if (System.currentTimeMillis() > timeUp) {
                                 return( STSSerialPortConstants.TIMEOUT_HAS_EXPIRED );
                               }
                               OROSCommandResponse = transportLayer( CARD_INSERTION, timeout );
                               if( OROSCommandResponse[0] == 0x00 ){                        // Command succeeded
                                   if( ( (int)OROSCommandResponse[1] & 0x0004 ) != 0 ){
                                       return( RESP_OK );
                                   }
                               }
                               else{
                                 return( OROSResponseProcessing( OROSCommandResponse ) );
                               }
                          }

            case 8:                                                // STS_CARD_NOW_REMOVED
                          if( command.length > 5 ){
                            if( command[4] == (byte)0x02 ){
                               iWaitRemoveTime  =  0x00FF & command[5];    // Extract the parameters if exist
                               iWaitRemoveTime *=  256;                          // shift the high byte by 8 bits
                               iWaitRemoveTime +=  (0x00FF & command[6]);  // and add the low byte
                            }
                          }
                          timeUp = System.currentTimeMillis() + (long)iWaitRemoveTime;
                          while (true) {
                               if (System.currentTimeMillis() > timeUp) {
                                 return( STSSerialPortConstants.TIMEOUT_HAS_EXPIRED );
                               }
                               OROSCommandResponse = transportLayer( CARD_INSERTION, timeout );
                               if( OROSCommandResponse[0] == 0x00 ){                               // Command succeeded
                                   // This is the mirror of the insertion wait: it ends when the
                                   // card-present bit is clear.
                                   if( ( (int)OROSCommandResponse[1] & 0x0004 ) == 0 ){
                                       return( RESP_OK );
                                   }
                               }
                               else{
                                 return( OROSResponseProcessing( OROSCommandResponse ) );
                               }
                          }

             case 20:                                             // STS_XFR_CARD

                          if( transportProtocol == false ){                               // Wrap appropriately
                                                                                          // depending on content
                                 if( command.length < 6 ){
                                       OROSCommandRequest = new byte[6];
                                       System.arraycopy( command, 0, OROSCommandRequest, 1, command.length );
                                       if( ( OROSCommandRequest[5] == (byte)0x00 ) || ( ( OROSCommandRequest[5] & 0x00FF ) > 252 ) ){
                                         extendedResponse = true;
                                       }
                                       OROSCommandRequest[0] = GET_ISO[0];
                                 }
                                 else{
                                       // A longer command is sent with PUT_ISO carrying the header
                                       // plus Lc bytes taken from command[4] read as unsigned; any
                                       // bytes after those are dropped.
                                       OROSCommandRequest = new byte[ ( command[4] & 0xFF ) + 6 ];
                                       System.arraycopy( command, 0, OROSCommandRequest, 1, OROSCommandRequest.length - 1 );
                                       OROSCommandRequest[0] = PUT_ISO[0];
                                 }
                          }
                          else{
                                 // With transportProtocol set the whole APDU goes through
                                 // EXCHANGE_APDU unchanged.
                                 OROSCommandRequest = new byte[ command.length + 1 ];
                                 System.arraycopy( command, 0, OROSCommandRequest, 1, command.length );
                                 OROSCommandRequest[0] = EXCHANGE_APDU[0];
                          }
                          OROSCommandResponse = transportLayer( OROSCommandRequest, timeout );         // With the response, test for data
                          // An empty reply is turned into the not-responding code so that the
                          // index 0 check below always has a byte to read.
                          if( OROSCommandResponse.length == 0 ){
                             OROSCommandResponse = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                          }
                          // Statuses 0x00, 0xE7 and 0xE5 all carry card data after the status
                          // byte, so the status byte is removed and the rest is returned.
                          if( ( OROSCommandResponse[0] == (byte)0x00 ) ||
                              ( OROSCommandResponse[0] == (byte)0xE7 ) ||
                              ( OROSCommandResponse[0] == (byte)0xE5 ) ){                       // This response has data
                              byte[] APDUResponse = new byte[ OROSCommandResponse.length - 1 ];
                              System.arraycopy( OROSCommandResponse, 1, APDUResponse, 0, APDUResponse.length );
                              if( extendedResponse == true ){
                                      // For a long response the rest is fetched with FETCH_REST
                                      // and appended to the first part in APDUResponse; a
                                      // failed fetch returns its error instead.
                                      if( ( ( OROSCommandResponse.length > 255 ) || ( OROSCommandResponse[0] == (byte)0xE5 ) ) ){
                                         OROSCommandRequest = FETCH_REST;
                                         OROSCommandResponse = transportLayer( OROSCommandRequest, timeout );
                                         if( OROSCommandResponse[0] != (byte)0x00 ){                     // Command failed
                                             return( OROSResponseProcessing( OROSCommandResponse ) );
                                         }
                                         byte[] fullResponse = new byte[ APDUResponse.length + OROSCommandResponse.length - 1 ];
                                         System.arraycopy( APDUResponse, 0, fullResponse, 0, APDUResponse.length );
                                         System.arraycopy( OROSCommandResponse, 1, fullResponse, APDUResponse.length, OROSCommandResponse.length - 1 );
                                         APDUResponse = fullResponse;
                                      }
                              }
                              return( APDUResponse );
                          }
                          else{
                              return( OROSResponseProcessing( OROSCommandResponse ) );
                          }
/**
 ---------------------------------------------------------------------------------------------------------

  Command not supported
*/

            default: return( STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER );

         }
   }

/**
 ---------------------------------------------------------------------------------------------------------

 Utility for converting the OROS response into a response carrying the OK status for further
 interpretation at the STS level

*/

    private byte[] unpackOROSResponse( byte[] OROSResponse ){

       // The status byte is dropped and 90 00 appended, so the result is one byte longer than the
       // reply; for 00 3B 65 the result is 3B 65 90 00.
       byte[] response = new byte[ OROSResponse.length + 1 ];
       System.arraycopy( OROSResponse, 1, response, 0, OROSResponse.length - 1 );
       response[response.length - 2] = RESP_OK[0];
       response[response.length - 1] = RESP_OK[1];
       return( response );
    }
/**
 ---------------------------------------------------------------------------------------------------------

 Utility for taking the OROS response and converting into a SmartTerminal standard response. OROS responses either
 carry the normal response, or an error-in-the-upper-byte answer based upon the first byte zero
 or non-zero respectively.

*/

    private byte[] OROSResponseProcessing( byte[] OROSResponse ) {

       if (OROSResponse[0] == 0x00) {  // Success maps to the standard OK response

         return RESP_OK;

       }

       // An error keeps the reader status in the first byte, followed by a two-byte code that
       // starts as the general serial error; the cases below replace the second byte or both.
       byte[] ErrorResponse = new byte[3];
       ErrorResponse[0]=OROSResponse[0];
       ErrorResponse[1]=STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0];
       ErrorResponse[2]=STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1];

       switch(OROSResponse[0]) {

/**
 --------------------------------------------------------------------------------------------------------

 Responses that keep the general error class
*/

         case 0x01:
         case 0x02:
         case 0x03:
         case 0x04:
         case 0x12:
         case 0x1B:
                               ErrorResponse[2]=STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
                               break;

         case (byte)0xA3:
         case (byte)0xA5:
         case (byte)0xFF:
         case 0x05:
         case 0x09:
         case 0x17:
         case 0x18:
                               ErrorResponse[2]=STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1];
                               break;
/**
 --------------------------------------------------------------------------------------------------------

 Responses that translate on to other error values

*/
         case (byte)0xA0:
         case (byte)0xA2:
         case (byte)0xA6:
         case 0x10:
         case 0x1D:
                               ErrorResponse[1]=STSSerialPortConstants.POWER_COULD_NOT_BE_APPLIED_TO_CARD[0];
                               ErrorResponse[2]=STSSerialPortConstants.POWER_COULD_NOT_BE_APPLIED_TO_CARD[1];
                               break;

         case (byte)0xA1:
         case (byte)0xA4:
         case (byte)0xE4:
         case (byte)0xE5:
         case (byte)0xE7:
         case 0x11:
         case 0x13:
         case 0x1A:
                               ErrorResponse[2]=STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
                               break;

/**
 --------------------------------------------------------------------------------------------------------

 Responses about the card state

*/
         case (byte)0xF7:
         case (byte)0xFB:
                               ErrorResponse[2]=STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
                               break;

         case (byte)0xF8:
                               ErrorResponse[1]=STSSerialPortConstants.CARD_IS_DRAWING_TOO_MUCH_CURRENT[0];
                               ErrorResponse[2]=STSSerialPortConstants.CARD_IS_DRAWING_TOO_MUCH_CURRENT[1];
                               break;

         // The 0x8E result is two bytes: the status and the next byte from the reader, or the
         // not-responding code when no next byte arrived.
         case (byte)0x8E:
                               ErrorResponse = new byte[2];
                               ErrorResponse[0] = OROSResponse[0];
                               if( OROSResponse.length > 1 ){
                                   ErrorResponse[1] = OROSResponse[1] ;
                               }
                               else{
                                   ErrorResponse[1] = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1];
                               }
                               break;

         case 0x15 :
               ErrorResponse[2]=STSSerialPortConstants.CARD_NOT_POWERED_UP[1];
               break;

         }
         return(ErrorResponse);
    }
/**
 ---------------------------------------------------------------------------------------------------------

 GBP operational variables, timers and constants

*/

      private final byte GBP_NAD_TX        = (byte)'B';
      private final byte GBP_NAD_RX        = (byte)'$';

      private final byte GBP_PCB_I0        = (byte)0x00;
      private final byte GBP_PCB_I1        = (byte)0x40;
      private final byte GBP_PCB_R         = (byte)0x80;
      private final byte GBP_PCB_SREQ      = (byte)0xC0;
      private final byte GBP_PCB_SRSP      = (byte)0xE0;

      private final int NAD = 0x0;
      private final int PCB = 0x1;
      private final int LEN = 0x2;
      private final int DAT = 0x3;

      int EDC;
      private final int comms_tries_max = 3;
      boolean tx_cnt  = false;
      boolean rx_cnt  = false;

      byte[] RESYNC_REQUEST  = new byte[]{GBP_NAD_TX,GBP_PCB_SREQ,(byte)0x00,(byte)0x82};
      byte[] RESYNC_RESPONSE = new byte[]{GBP_NAD_TX,GBP_PCB_SRSP,(byte)0x00,(byte)0xA2};
      byte[] R0_RESPONSE     = new byte[]{GBP_NAD_TX,(byte)0x82,(byte)0x00,(byte)0xC0};
      byte[] R1_RESPONSE     = new byte[]{GBP_NAD_TX,(byte)0x92,(byte)0x00,(byte)0xD0};

/**
 ---------------------------------------------------------------------------------------------------------

 GBP Transport Layer

 Wraps the OROS command in a GBP block, sends it and returns the data of the
 response block once its length and BCC have been checked

*/

    public synchronized byte[] transportLayer( byte[] OROSCommand, int timeout ){

       int iy;
       byte bx;

       byte[] GBPCommand;

       try {
/*
 Control code used if there is a command to send
 otherwise we have a reset need.
*/
            if( OROSCommand != null ){
               GBPCommand = new byte[ OROSCommand.length + 4 ];
               // EDC points at the last byte, which holds the BCC: the XOR of NAD, PCB, LEN and
               // every data byte. For a one-byte command 0x12 sent as I0 the block is 'B', 0x00,
               // 0x01, 0x12 and the BCC is 0x42 ^ 0x00 ^ 0x01 ^ 0x12 = 0x51.
               EDC = GBPCommand.length - 1;
               GBPCommand[NAD] = GBP_NAD_TX;

               bx = GBPCommand[NAD];        // Start the BCC with the NAD
               GBPCommand[EDC] = bx;

               // tx_cnt toggles on every block built, so consecutive commands go out with PCB 0x00
               // then 0x40; a resync clears it so the next command is numbered 0 again.
               if( tx_cnt == true ){
                  tx_cnt = false;
                  GBPCommand[PCB] = GBP_PCB_I1;
               }
               else{
                  tx_cnt = true;
                  GBPCommand[PCB] = GBP_PCB_I0;
               }
               bx = GBPCommand[PCB];             // Calculate the BCC as we go
               GBPCommand[EDC] ^= bx;

               // LEN is one byte, so a command longer than 255 bytes is sent with a truncated
               // length field.
               GBPCommand[LEN] = (byte)OROSCommand.length;
               bx = GBPCommand[LEN];
               GBPCommand[EDC] ^= bx;

               iy = DAT;
               for( int ix = 0; ix < OROSCommand.length; ix++ ){
                  GBPCommand[iy] = OROSCommand[ix];
                  bx = GBPCommand[iy++];
                  GBPCommand[EDC] ^= bx;   // Tally the byte into the BCC
               }
            }
            else{                                   // If no command then send a reset request
               // A null command sends the fixed resync request and clears both sequence bits,
               // which is how protocolLayer resets the link.
               GBPCommand = RESYNC_REQUEST;
               tx_cnt = false;
               rx_cnt = false;
            }
            byte[] GBPResponse;
            int comms_tries = 0;

/*
  Response Intake on valid command or exactly as sent reset request
*/
            while( comms_tries < comms_tries_max ){
               GBPResponse = port.physicalLayer( GBPCommand, timeout );
                     if( GBPResponse.length == 0 ){
                       return( STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING );
                     }
                     if( GBPResponse.length < 4 ){
                       return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                     }
                     if( GBPResponse[NAD] != GBP_NAD_RX ){
                        return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                     }
                     // Only the top three PCB bits choose the block kind here: 0x00 and 0x40 are
                     // I-blocks with the two sequence values, 0x80 an R-block, 0xC0 a resync
                     // request and 0xE0 a resync response.
                     bx = (byte)(GBPResponse[PCB] & 0xE0);       // Screen off message type portion of PCB
                     if( bx == (byte)0x00 ){
                        // Two I-blocks in a row with the same sequence bit mean a duplicate or
                        // lost block, so rx_cnt must alternate 0x00, 0x40, 0x00 and a repeat is
                        // rejected rather than passed up.
                        if( rx_cnt ){
                          return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                        }
                        rx_cnt = true;
                     }
                     else if( bx == (byte)0x40 ){
                            if( !rx_cnt ){
                          return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                        }
                        rx_cnt = false;
                     }
                     else if( bx == (byte)0x80 ){
                                // An R-block whose 0x10 bit disagrees with the last I-block
                                // sequence (tx_cnt) swaps the outgoing block for the matching
                                // R-block, and the loop resends it on the next try; otherwise the
                                // same command block is resent.
                                if( ( GBPResponse[PCB] & 0x10 ) == (byte)0x00 ){
                               if( !tx_cnt ){
                                  GBPCommand = R1_RESPONSE;
                               }
                        }
                        else{
                               if( tx_cnt ){
                                 GBPCommand = R0_RESPONSE;
                               }
                        }
                     }
                     else if( bx == (byte)0xC0 ){
               // A resync request from the reader clears both sequence bits before the fixed
               // RESYNC_RESPONSE goes back, so the next I-block sent is numbered 0 on both sides.
               tx_cnt = false;
               tx_cnt = false;
               rx_cnt = false;
               tx_cnt = false;
                        port.physicalLayer( RESYNC_RESPONSE, port.connection.getInterCharacterTimeout() );
                     }
                     else if( bx == (byte)0xE0 ){
                       // A resync response ends the exchange with a one-byte zero, which
                       // protocolLayer reads as success when it checks OROSCommandResponse[0]
                       // against 0x00.
                       return( new byte[]{0} );
                     }
                     else {
                       return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                     }
                     if( ( bx == (byte)0x00 ) || ( bx == (byte)0x40 ) ){     // Information block: check and unpack the data
                        if( GBPResponse.length < 5 ){
                          return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                        }
                        // The block is NAD, PCB, LEN, data and BCC, so LEN must equal the total
                        // length less four; a five-byte block therefore carries one data byte.
                        if( ( GBPResponse[LEN] & 0x00FF ) != GBPResponse.length - 4 ){
                          return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                        }
                        byte[] OROSResponse = new byte[ GBPResponse.length - 4 ];
                        EDC = GBPResponse.length - 1;
                        bx = GBPResponse[NAD];
                        bx ^= GBPResponse[PCB];
                        bx ^= GBPResponse[LEN];
                        iy = DAT;
                        for( int ix = 0; ix < OROSResponse.length; ix++ ){
                           OROSResponse[ix] = GBPResponse[iy];
                           bx ^= GBPResponse[iy++];   // Tally the byte into the BCC
                        }
                        // The BCC is the XOR of every byte before it, so a single corrupted byte
                        // makes it fail.
                        if( bx != GBPResponse[EDC] ){
                          return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );
                        }
                        return( OROSResponse );
                     }
                  // Only R-blocks and resync requests fall through to here, so at most
                  // comms_tries_max (3) blocks are sent before a communications error is returned.
                  comms_tries++;
            }
      }catch( IOException e ) {
         return( new STSCardReaderException( e.toString() ).getErrorResponse() );
      }
      catch( UnsupportedCommOperationException e ) {
         return( new STSCardReaderException( e.toString() ).getErrorResponse() );
      }
                  return( STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR );

    }

/**
 ---------------------------------------------------------------------------------------------------------

 GBP Transport Layer

 Decides whether the bytes received so far should be passed on for processing

*/

    public boolean isNotify( byte[] data, int length ){

/*
 If we don't have at least four bytes here the response can
 never be a valid response so we must be being notified.
 Otherwise check if the entire message has been received.
*/

       switch( length ){

          // A partial block is passed on for processing as soon as it can no longer be a valid
          // reply, so the caller can stop reading early.
          case 0:              // Zero length data so just return notification
                 return(true);
          case 1:              // If single byte only then no chance of block being received yet
                 if( data[0] != GBP_NAD_RX ){
                    return(true);  // No match with the RX NAD so notify
                 }
                 break;
          // With two or three bytes the PCB is known, so an I-block whose sequence bit repeats the
          // previous one is passed on at once.
          case 2:              // If only two or three bytes, then only the NAD and PCB can be checked.
          case 3:

                 if( data[0] != GBP_NAD_RX ){           // NAD Mimatch so notify

                    return(true);

                 }
/*
 Account for possible PCB mismatches

 Here only deal with enough bytes for the PCB and if the data is not an exact match then notify
*/
                 if( ( (data[PCB] & 0xE0) == (byte)0x00 ) && ( rx_cnt == true ) ){
                     return(true);
                 }
                 if( ( (data[PCB] & 0xE0) == (byte)0x40    ) && ( rx_cnt == false ) ){
                     return(true);
                 }
                 break;

          default:
/*
  If NAD mismatch then automatically NOTIFY
*/
                 if( data[0] != GBP_NAD_RX ){
                    return(true);
                 }
/*
 Account for possible PCB mismatches

 Here we have enough bytes now to check if in sync
 If a turn mismatch occurs return true
*/
                 if( ( (data[PCB] & 0xE0) == (byte)0x00 ) && ( rx_cnt == true ) ){
                      return(true);
                 }
                 if( ( (data[PCB] & 0xE0) == (byte)0x40 ) && ( rx_cnt == false ) ){
                      return(true);
                 }
/*
   Once the length field shows that the entire message has been received, notify
*/
                 if( length - 0x04 >= (data[LEN] & 0x00FF) ){
                      return(true);
                 }
      }
/*
  Otherwise return false so that the validity of the rest of the protocol elements can be confirmed
  by the other protocol layers.
*/
             return(false);
    }
/**
 ---------------------------------------------------------------------------------------------------------
 Reset the variables controlling card and reader functionality
*/
       final void reset(){
       // Both card waits default to 15000 ms, and card transfers return to the GET_ISO and PUT_ISO
       // wrapping.
       iWaitInsertTime = 15000;
       iWaitRemoveTime = 15000;
       transportProtocol = false;
    }
}
