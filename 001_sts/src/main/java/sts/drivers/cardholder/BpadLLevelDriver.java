package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import sts.businesslogic.STSPinVerification;
import sts.businesslogic.STSTerminal;
import sts.common.ByteArrayUtils;
import sts.common.STSBerTlv;
import sts.common.Versioned;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.commandbuffering.STSMultiCommandEvaluator;

import symantec.itools.util.Timer;

/**
 * Driver for the B-Pad PIN Pad/EMV Card Reader device, talking to it with the L-Level protocol.
 * Magnetic stripe reading is delegated to a separate driver.
 */
public class BpadLLevelDriver extends STSSerialSmartHybridPinPadReader implements Versioned
{
//--------------------------------------------------------------------------------------------------------------------------------------------------
  private final static String  version = "B-PAD L-Level Driver 1.60 06/08/2009";

  private final static int        SLEEP_TIMER = 60000; // 60 seconds
  private        long             timer  = 0;
  protected      Timer            sleepTimer = new Timer(SLEEP_TIMER, false);
  protected      cardInsertionStatusListener   cardInsertionStatusListenerX = new cardInsertionStatusListener();

  // GENERAL CONTROL BYTES
  private final static byte    STX         = (byte) 0x02;   // Start of text
  private final static byte    ETX         = (byte) 0x03;   // End of text
  private final static byte    ACK         = (byte) 0x06;
  private final static byte[]  ACKDATA     = { ACK };
  // POSITIONS OF THE EXPECTED RETURNS
  private final static int     STXPOS      = 0;
  private final static int     SEQPOS      = 1;
  private final static int     LEN1POS     = 2;
  private final static int     LEN2POS     = 3;
  private final static int     DVRHEAD1POS = 4;
  private final static int     DVRDATA1POS = 12;
  private final static int     DATALEN1POS = 16;
  private final static int     RSV1POS     = 20;
  private final static int     SC_CONTROLLER = 61;
  private final static int     CE_TERMINAL = 70;
  private final static int     DATASTARTPOS= 24;
  private final static byte[]  NO_DATA  = new byte[0];
  // BPAD SEQUENCE NUMBER CHECK RETURNS
  private final static int     SEQUENCE_NUM_SAME         = 1;
  private final static int     SEQUENCE_NUM_OK           = 2;
  private final static int     SEQUENCE_NUM_ANNUL        = 3;
  // HANDSHAKE
  private long                 waitToSendTimer         = 0;
  private final static int     WAIT_TO_SEND_INTERVAL         = 1000;
  private final static int     WAIT_TO_SEND_CHARACTER_TIMEOUT= 0;

  private final static int     LINKLEVELTIMEOUT = 1000;
  private final static int     SENDATTEMPTS     = 3;
  private final static int     RECEIVEATTEMPTS  = 3;

  private STSAPDUTranslator    translator = new STSAPDUTranslator();

  // MESSAGE HANDLING
  private boolean              linkLevelNotify  = false;
  private byte                 txSeqCounter     = 0;

  // DATA RECEPTION
  // CHECKING SEQUENCE NUM OF INCOMING MESSAGES
  private byte                 rxSeqCounter     = (byte) 0xFF; // so that the first received sequence number is treated as new


  private boolean              doingUserInterAction = false;
  private boolean              sentCancel           = false;
  private int                  generalTimeout       = 0;

  // B-PAD COMMANDS
  private static final byte[]  CANCEL      = { (byte) 0xff, (byte) 0x0B,  0x00, 0x00, 0x00};
  private static final byte[]  READ_VERSION     = { (byte) 0xFF, (byte) 0x00,  0x01, 0x00,  0x00};
  private static final byte[]  DISPLAY_ON  = { (byte) 0xFF, (byte) 0x04,  0x00, 0x01,  0x00};

  private static final byte[] DEFAULT_PIN_LANG = {(byte) 0x65,(byte) 0x6E};
  private               int  MAX_PIN_TIMEOUT       = 60000;

  private               int  numericKeyPress;
  private BpadLLevelMsrDriver msrDriver;

  private STSMultiCommandEvaluator commandEvaluator = new STSMultiCommandEvaluator(this);
  private Timer displayRefreshTimer = null;

  private static final int     MAX_DISPLAY_ROWS = 4;
  private byte[][] currentScreen = new byte[MAX_DISPLAY_ROWS][];

//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Sets the Parent STS Terminal object in the B-Pad driver.
   *
   * @param parent Parent STSTerminal object.
   * @see STSTerminal
   */
  public void setParent(STSTerminal parent)
  {
    super.setParent(parent);
    msrDriver = new BpadLLevelMsrDriver(parent,
                                        cardInsertionStatusPolling);

  }
//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * A method to get the version of the B-Pad Driver.
   *
   * @return The version of the reader driver.
   *
   */
  public String getVersion()
  {
    return version;
  }

//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * A method that is called immediately after the constructor, this will open the reader.
   *
   * @exception STSCardReaderException If the driver is unable to open the reader this will be thrown.
   */
  public       void     open
         ()
         throws STSCardReaderException

  {
   super.open(); // always call the parent open
   wakeUp();
   // setup sleep timer
   SleepListener sleepListener = new SleepListener();
   sleepTimer.addActionListener(sleepListener);
   sleepTimer.start();

   // refresh time
   int displayRefreshTime = terminal.registry.getCardHolderDisplayRefreshTime();
   if (displayRefreshTime > 0)
   {
     debugTime("[Bpad-open] enabling refresh timer: " + displayRefreshTime + "ms\n");
     displayRefreshTimer = new Timer(displayRefreshTime, true);
     DisplayRefreshListener refreshListener = new DisplayRefreshListener();
     displayRefreshTimer.addActionListener(refreshListener);
     displayRefreshTimer.start();
   }

  } // end of open
//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * This method opens the Magnetic Stripe Reader, unless the registry configures no magnetic stripe reader.
   *
   * @exception STSCardReaderException If the driver is unable to open the reader this will be thrown.
   */
  public       void     openMsr
         ()
         throws STSCardReaderException
  {

    debugTime("[Bpad-openMsr] Going to open mag stripe reader\n");
    // first check if we should open the magnetic stripe reader, or whether it is a 'dummy' driver
    String magStripeClass = "";
    try
    {
      magStripeClass  = terminal.registry.getMagStripeReaderClass();
    }
    catch (Exception e)
    {
      throw new STSCardReaderException("Registry Exception:" + e.getMessage());
    }

    if (magStripeClass.trim().compareTo("sts.drivers.cardholder.noMagStripeReader")==0)
    {
      debugTime("[Bpad-openMsr] Not driving Magnetic Stripe Reader\n");
    }
    else
    {
      try
      {
        msrDriver.openMsr();
        debugTime("[Bpad-openMsr] Both ports opened ok\n");
      }
      catch (STSCardReaderException ex)
      {
        debugTime("[Bpad-openMsr] Problem opening MSR\n");
        throw ex;
      }
    }
   } // end of openMsr
//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * This method closes the B-PAD reader.
   */
  public void  close()
  {
    if (displayRefreshTimer!=null)
    {
      displayRefreshTimer.stop();
      displayRefreshTimer = null;
    }
    super.close();
  } // end of close()
//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * This method closes the Magnetic Stripe Reader.
   */
  public void  closeMsr()
  {
    msrDriver.closeMsr();
  } // end of closeMsr
//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * This method returns the open/closed state of the Magnetic Stripe Reader.
   *
   * @return true if open, false if not.
   */
  public       boolean  getMsrState  ()
  {
    return msrDriver.getState();
  }

//--------------------------------------------------------------------------------------------------------------------------------------------------
  protected synchronized byte[] protocolLayer
           (byte[] command, int timeout)
  {
    debug("\n\n");
    debugBytes("[Bpad-ProtocolLayer] ----------> Entered :",command,true);

    // This flag is cleared on every entry so that a nested or plain exchange never sends a CANCEL;
    // only the user-interaction cases set it again.
    doingUserInterAction = false; // set so that if we get a timeout we won't try to send a cancel in this function
                                  // it is only set by a higher layer function

    if (! state)
    {
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }
    // STOP refresh timer during any exchange
    if (displayRefreshTimer!=null)
      displayRefreshTimer.stop();

    byte[] response = protocolLayerInternal(command, timeout);

    // (RE)START
    if (displayRefreshTimer!=null)
      displayRefreshTimer.restart();

    return response;
  }

  private byte[] protocolLayerInternal(byte[] command, int timeout)
  {
    byte[] responseSC = null;
    byte[] responseMAG = null;
    try
    {
      int APDUCode = translator.translateAPDU(command);
      wakeUp();
      sleepTimer.restart(); // restart 'go to sleep' timer


      switch(APDUCode)
      {
        case 0: // reset reader
        {
          clearDisplayCache();
          responseSC = transportLayer(command,timeout);
          // The reset timeout is kept as generalTimeout and used later for the DISPLAY_ON and
          // CANCEL commands.
          generalTimeout = timeout;
          // Only a 9000 reader reset goes on to reset the MSR; any other reply is returned as it
          // is, and the MSR is left alone.
          if ((responseSC != null) && (responseSC.length == 2) &&
              (responseSC[0] == STSSerialPortConstants.RESP_OK[0]) &&
              (responseSC[1] == STSSerialPortConstants.RESP_OK[1]))
          {
            debugTime("[Bpad-protocolLayer] Waiting 1000ms after reser reader command for reader to settle\n");
            try
            {
              Thread.sleep(1000);
            }
            catch (InterruptedException ie)
            {}
            firstEvent = true;
            byte[] stsResp = msrDriver.resetReader();
            // a mag stripe reader that does not support the reset is not an error
            if (ByteArrayUtils.check(stsResp, STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER))
            {
              debugBytes("[Bpad-protocolLayer] Reset MSR returned :", stsResp);
              stsResp = STSSerialPortConstants.RESP_OK;
            }
            debugBytes("[Bpad-protocolLayer] Returning :", stsResp);
            return stsResp;
          }
          debugTime("[Bpad-prtocolLayer] ERROR Could not reset Smart Card Reader\n");
          return responseSC;
        }

        case 1:
        case 2:
        case 6:
        case 9:
        case 10:
        case 11:
        case 18:
        case 20:
        case 32:
        case 100:
        case 101:
          // just send
          return transportLayer(command,timeout);

        case 13: // set transport protocol
          debugTime("[Bpad-protocolLayer] Set Transport protocol - Returning 9000 - No C/R Interaction\n");
          return STSSerialPortConstants.RESP_OK;

        case 14:
          return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

        case 15: // display message
          return handleDisplayCommand(command, timeout);

        case 17:
          break; // sent below as a user interaction

        case 19:
          return transportLayer(command,timeout);

        case 25:
         return msrDriver.apduEnableBackgroundTracks(timeout);

        case 26:
         return    msrDriver.apduReadBackgroundTracks(timeout);

        case 27:
         return msrDriver.apduDisableBackgroundTracks(timeout);

        case 29: // get version
        {
          byte[] respEMVVer = transportLayer(command,timeout);
           // When the pad rejects the version command with invalid-parameter status, the pad's own
           // READ_VERSION command is sent instead; any other reply falls through and the command
           // is sent a second time as a user interaction.
           if ((respEMVVer != null) && (respEMVVer.length > 1) &&
             (respEMVVer[respEMVVer.length-2] == STSSerialPortConstants.INVALID_PARAMETERS[0])&&
             (respEMVVer[respEMVVer.length-1] == STSSerialPortConstants.INVALID_PARAMETERS[1]))
          {
            return transportLayer(READ_VERSION,timeout);
          }
          break;
        }

        case 36:  // combined command, call the combined command processing code
          return handleCombinedAPDU(command, timeout);

        case 104:
          clearDisplayCache();
          return transportLayer(command,timeout);

        case 301:
        case 302:
        {
          // Check PIN language code
          if(!isPINLanguageOK(command[5],command[6]))
          {
            command[5] = DEFAULT_PIN_LANG[0];
            command[6] = DEFAULT_PIN_LANG[1];
          }
          // PIN entry timeouts are capped at MAX_PIN_TIMEOUT (60000 ms).
          if (timeout > MAX_PIN_TIMEOUT)
          {
            timeout = MAX_PIN_TIMEOUT;
          }

          doingUserInterAction = true;
          sentCancel           = false;
          return transportLayer(command, timeout);
        }
        case 306: // online PIN macro
        {
          byte[] dspResponse = exchangeAPDU(DISPLAY_ON, generalTimeout);  // turn on display since PIN Macros don't
				  if ( (dspResponse == null ) ||
					     (dspResponse.length !=2)   ||
						   (dspResponse[0]!=STSSerialPortConstants.RESP_OK[0]) ||
							 (dspResponse[1]!=STSSerialPortConstants.RESP_OK[1])
             ) throw new STSCardReaderException("Could not turn on display of B-PAD for online PIN");

          if (timeout > MAX_PIN_TIMEOUT)
          {
            timeout = MAX_PIN_TIMEOUT;
          }
          doingUserInterAction = true;
          sentCancel           = false;
          byte[] pinResp = processPINMacro(command,timeout);

          return pinResp;
        }
        case 307:
         return processMacro(command,timeout);

        case 308: // menu selection
        {
          byte[] pinResp = exchangeAPDU(DISPLAY_ON, generalTimeout);  // turn on display before the selection
				  if ( (pinResp == null ) ||
					     (pinResp.length !=2)   ||
						   (pinResp[0]!=STSSerialPortConstants.RESP_OK[0]) ||
							 (pinResp[1]!=STSSerialPortConstants.RESP_OK[1])
             ) throw new STSCardReaderException("Could not turn on display of B-PAD for Menu Selection");

          doingUserInterAction = true;
          sentCancel           = false;;
          byte[] comRsp = transportLayer(command, timeout);
          // B-PAD returns the selection as an ascii digit, convert it to its numeric value
          if ((comRsp.length == 3) &&
              (comRsp[1]==STSSerialPortConstants.RESP_OK[0]) &&
              (comRsp[2]==STSSerialPortConstants.RESP_OK[1]))
          { // got response AND response was OK
            comRsp[0] = (byte)(comRsp[0]-'0');
          }
          return comRsp;
        }
        default:
          debugBytes("[Bpad-protocolLayer] Command is not supported and has NOT been sent to reader",command);
          return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;   // 8E04
      } // end of switch
      // Reached only for case 17 and for case 29 when its first reply was not an invalid-parameter
      // status.
      doingUserInterAction = true;
      sentCancel           = false;;
      return transportLayer(command,timeout);
    }
    catch(Exception e)
    {
      if (isDebugOn())
      {
        debugTime("[Bpad-protocolLayer]  ERROR :" + e.getMessage() + "\n");
        e.printStackTrace();
      }
      return new STSCardReaderException(e.toString()).getErrorResponse();
    }
  } // end of protocolLayerInternal


  private byte[] handleCombinedAPDU(byte[] command, int timeout)
  {
    debugTime("[Bpad-handleCombinedAPDU] STARTING COMBINED COMMAND");
    debugBytes("[Bpad-handleCombinedAPDU] Command: ", command);
    STSAPDU APDUIn = new STSAPDU(command, true);

    byte[] response =  (commandEvaluator.evaluateCombinedCommand(APDUIn, timeout)).getAPDU();

    debugBytes("[Bpad-handleCombinedAPDU] response: ", response);
    debugTime("[Bpad-handleCombinedAPDU] COMBINED COMMAND COMPLETE");

    return response;
  }

  private byte[] handleDisplayCommand(byte[] command, int timeout)
  {
    debugBytes("[BpadLLevelDriver-handleDisplayCommand] Splitting command into lines", command);
    // the string part of the command is always at the end, and the newline will always be marked with a hex a i.e. 0a
    // we want to extract to 0a, preserving the other information on the beginning of the string (size,position,etc.)

    int row = command[6];
    int column = command[5];
    int start = 7; // start at 7 because the first 7 bytes are the command header, length, column and row
    int end = start;
    boolean hadNewlines = false;

    // The last byte is the null terminator and is never scanned, so the final line ends before it.
    while (start < command.length - 1 && end < command.length - 1)
    {
      // Lines are cut at 0x0A, and each is sent as its own display command; the first failing line
      // stops the rest.
      if (command[end] == 0xA)
      {
        hadNewlines = true;

        // display message, up to but not including newline, start at row x
        byte[] response = displayMessage(column, row, command, start, end - start, timeout);
        if (!ByteArrayUtils.check(response,STSSerialPortConstants.RESP_OK))
        {
          return response;
        }
        row++;
        start = end + 1;
      }
      end++;
    }

    if (hadNewlines)
    {
      // display last line
      if (start < end)
      {
        return displayMessage(column, row, command, start, end - start, timeout);
      }
      else
      {
        // ends with newline - don't bother displaying anything
        return STSSerialPortConstants.RESP_OK;
      }
    }
    else
    {
      // if there are no newlines, just display the message
      debugTime("[BpadLLevelDriver-handleDisplayCommand] No newlines found - displaying original message");
      cacheDisplayCommand(command, timeout);
      return transportLayer(command,timeout);
    }
  }

  private byte[] displayMessage(int column, int row, byte[] command, int offset, int length, int timeout)
  {
    ByteArrayOutputStream newCommand = new ByteArrayOutputStream();

    // write first four bytes of original command
    newCommand.write(command, 0, 4);
    // Byte 4 becomes the new length: the text length plus the column and row bytes. It is written
    // as a single byte, so lines of more than 253 bytes do not fit.
    newCommand.write(length + 2); // write actual size: +2 because we need to write column and row which were not in the original
    newCommand.write(column);
    newCommand.write(row);
    newCommand.write(command, offset, length); // copy the message itself
    newCommand.write(0); // terminate with null, as required by the protocol

    //create new array from output stream
    byte[] commandToSend = newCommand.toByteArray();
    cacheDisplayCommand(commandToSend, timeout);

    debugBytes("[BpadLLevelDriver-displayMessage]  Sending", commandToSend);
    byte[] response = transportLayer(commandToSend,timeout);
    debugBytes("[BpadLLevelDriver-displayMessage] Response", response);
    return response;
  }

  private void cacheDisplayCommand(byte[] command, int timeout)
  {
    // Only rows 1 to 4 are cached, one command per row; a later command for a row replaces the
    // earlier one, and commands for other rows are sent but never redrawn.
    if (command.length > 6)
    {    
      int row = command[6] & 0xFF;
  
      if (row >= 1 && row <= currentScreen.length)
      {
        currentScreen[row - 1] = command;
      }
    }
  }
  
  private void clearDisplayCache()
  {
    for (int i=0;i<currentScreen.length;i++)
    {
      currentScreen[i] = null;
    }
  }


 /**
  * This method will process known (supported) macros.
  */
  private byte[]  processMacro
         (byte[] command, int timeout)
   {
     try
     {
       byte[] response = STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
       debugBytes("[Bpad-processPINMacro] processMacro Entered with :",command);
       if (command != null)
       {
         switch(command[6])
         {
           case (byte) 0xFF: // ff is the macro command code
           {
             if (command.length <9)
             {
               debugTime("[Bpad-processMacro] Command length too short (" + command.length+ ")\n");
               return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
             }
             // The macro data runs from offset 8 up to the byte before the last.
             byte[] dataMacro = new byte[command.length-9];
             System.arraycopy(command,8,dataMacro,0,dataMacro.length);

             int d2 = command[7];
             ByteArrayOutputStream bpadMacroCommand = new ByteArrayOutputStream();

             switch (d2)
             {
               // 01 and 02 are split MAC commands
               case 1:
               case 2:
                 {
                   if (d2==1)
                   {
                     // For split MAC, byte 6 is rewritten into the mode byte, 1 for macro 1 and 0
                     // for macro 2, before splitting.
                     command[6] = (byte) 0x01;
                   }
                   else
                   {
                     command[6] = (byte) 0x00;
                   }
                   command[7] = (byte) 0x00;
                   Vector splitAPDU = splitMACAPDUCommand(command);
                   for (int i=0; i<splitAPDU.size(); i++)
                   {
                     ByteArrayOutputStream commandPacket = (ByteArrayOutputStream) splitAPDU.elementAt(i);
                     debugBytes("[Bpad-processMacro] Sending " + (i+1) + " of " + splitAPDU.size(),commandPacket.toByteArray());
                     response =  transportLayer(commandPacket.toByteArray(), timeout);
                     // Each chunk must end in 9000 with at least one data byte before it; the
                     // first chunk that fails ends the sequence and its reply is returned.
                     if ((response != null) && (response.length >2)&&
                       (response[response.length-2] == STSSerialPortConstants.RESP_OK[0]) &&
                       (response[response.length-1] == STSSerialPortConstants.RESP_OK[1])
                     )
                     {
                       // normal exit -moving onto next
                     }
                     else
                     {
                       debugBytes("[Bpad-processMacro] Error processing split APDU:" + i + "\n",commandPacket.toByteArray());
                       return response;
                     }
                   }
                   return response;
                 }

               case 0x03:                                                                        // 03 and 04 are TAK and PEK key loads
               case 0x04:
                 bpadMacroCommand.write((byte) 0xFF); // convert macro to an ESCAPE command on B-PAD
                 bpadMacroCommand.write((byte) 0x08);      // escape command code
                 bpadMacroCommand.write((byte) 0x00);      // NO DATA PRECEDING
                 if (d2==3)
                 {
                   debugTime("[Bpad-processMacro] Macro Load TAK\n");
                   bpadMacroCommand.write((byte) 0x08); // TAK
                 }
                 else
                 {
                   debugTime("[Bpad-processMacro] Macro Load PEK\n");
                   bpadMacroCommand.write((byte) 0x09); // PEK
                 }
                 // Only the low byte of the data length is written, so key data must stay under
                 // 256 bytes.
                 bpadMacroCommand.write((byte)(dataMacro.length));
                 bpadMacroCommand.write(dataMacro);
                 bpadMacroCommand.write((byte) 0x00); // end of data
                 debugBytes("[Bpad-processPINMacro] processMacro sending to TL :",bpadMacroCommand.toByteArray());
                 return transportLayer(bpadMacroCommand.toByteArray(), timeout);

               default:
                 debugTime("[Bpad-processMacro] Unkown macro number FF [" + d2+ "]\n");
                 return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
             } // end of case for d2
           }
           default:
             return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
         }
       }
       return response;
     }
     catch(Exception e)
     {
       debugTime("[Bpad-processMacro] ERROR Exception:" + e.getMessage() + "\n");
       if (isDebugOn())
       {
         e.printStackTrace();
       }
       return (new STSCardReaderException(e.toString()).getErrorResponse());
     }
   } // end of processMacro
//--------------------------------------------------------------------------------------------------------------------------------------------------
 /**
  * This method will process known (supported) PIN macros.
  */
  private byte[]  processPINMacro
         (byte[] command, int timeout)
   {
     try
     {
       debugBytes("[Bpad-processPINMacro] processPINMacro Entered with :", command);
       if (command != null)
       {

         switch(command[8])
           {
            case (byte) 0xFF:
              {
               if (command.length <11)
               {
                 debugTime("[Bpad-processPINMacro] Command length too short (" + command.length+ ")\n");
                 return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
               }
               // PIN macro data runs from offset 10 up to the byte before the last; bytes 6 and 7
               // hold the language code.
               byte[] dataMacro = new byte[command.length-11];
               System.arraycopy(command,10,dataMacro,0,dataMacro.length);

               int m2 = command[9];
               ByteArrayOutputStream bpadMacroCommand = new ByteArrayOutputStream();
               bpadMacroCommand.write((byte) 0xFF); // convert macro to an ESCAPE command on B-PAD
               bpadMacroCommand.write((byte) 0x08);      // escape command code
               bpadMacroCommand.write((byte) 0x00);      // NO DATA PRECEDING

               switch (m2)
               {
                 case 0x00:
                   debugTime("[Bpad-processPINMacro] DUKPT PIN\n");
                   bpadMacroCommand.write((byte) 0x04); // dukpt1 pin macro
                   break;

                 case 0x01:
                   debugTime("[Bpad-processPINMacro] ms PIN\n");
                   bpadMacroCommand.write((byte) 0x06); // ms pin macro
                   break;

                 default:
                   debugBytes("[Bpad-processPINMacro] Unknown PIN macro",command);
                   return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER; // unknown pin macro
               }


               // The length adds the two language bytes written ahead of the data.
               bpadMacroCommand.write((byte)(dataMacro.length+2));
               if (!isPINLanguageOK(command[6],command[7]))
               {
                 command[6] = DEFAULT_PIN_LANG[0];
                 command[7] = DEFAULT_PIN_LANG[1];
               }
               bpadMacroCommand.write(command[6]);
               bpadMacroCommand.write(command[7]);
               bpadMacroCommand.write(dataMacro);
               bpadMacroCommand.write((byte) 0x00); // end of data
               debugBytes("[Bpad-processPINMacro] processPINMacro Sending to transportLayer :", bpadMacroCommand.toByteArray());
               return transportLayer(bpadMacroCommand.toByteArray(), timeout);
              } // end of ff processing
            default:
              return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
           }
        }
       return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
     }
     catch(Exception e)
     {
       debugTime("[Bpad-processPINMacro] ERROR Exception:" + e.getMessage() + "\n");
       if (isDebugOn())
       {
         e.printStackTrace();
       }
       return (new STSCardReaderException(e.toString()).getErrorResponse());
     }
   } // end of processPINMacro

  private boolean isPINLanguageOK(byte lang1, byte lang2)
   {
     try
     {
        STSBerTlv  supportedLanguagesTlv = (STSBerTlv) terminal.getTerminalData().get("DF34");

        byte[]       supportedLanguages;

        if (supportedLanguagesTlv == null)
          return false;
        supportedLanguages = supportedLanguagesTlv.getValue();
        // DF34 holds two-byte language codes back to back; a trailing odd byte is never compared.
        // A missing tag or any exception counts as not supported.
        for (int j = 0; j <= supportedLanguages.length-2; j += 2)
        {
          if ( (lang1 == supportedLanguages[j]) &&
               (lang2 == supportedLanguages[j+1]) )
          {
            return true;
          }
        }
       } catch(Exception e)
       {
         debugTime("[Bpad-checkLanguage] ERROR Exception:" + e.getMessage() + "\n");
         if (isDebugOn())
         {
           e.printStackTrace();
         }
       }
     return false;
   }


  // Splits the MAC data into several MAC APDUs of at most MAX_DATA_MAC bytes each
  private Vector splitMACAPDUCommand(byte[] commandIn) throws Exception
  {
    Vector commandByteVec = new Vector();
    int MAX_DATA_MAC = 246;

    byte[] macData = new byte[commandIn.length-9];
    System.arraycopy(commandIn,8,macData,0,macData.length);
    debugBytes("[Bpad-splitMACAPDUCommand] Todal MAC Data:",macData);
    // Integer division plus 0.5 then rounding always gives one more than the whole-chunk count:
    // 245 bytes gives 1 command, 300 gives 2, and exactly 246 gives 2, the second with no data.
    int numberCommands = (int) Math.round(((macData.length / MAX_DATA_MAC) + 0.5));
    for (int i = 0; i < numberCommands; i++)
    {
      int startPos = (i * MAX_DATA_MAC);
      int endPos   = (startPos + MAX_DATA_MAC);
      if(endPos > macData.length)
      {
        endPos = macData.length;
      }

      byte[] macDataThisTime = new byte[endPos-startPos];

      System.arraycopy(macData,startPos,macDataThisTime,0,macDataThisTime.length);
      ByteArrayOutputStream macCommand = new ByteArrayOutputStream();
      macCommand.write((byte) 0xFF);                      // STS APDU code
      macCommand.write((byte) 0x7F);
      macCommand.write((byte) 0x00);
      macCommand.write((byte) 0x01);                      // There is always one parameter
      // Parameter length is big-endian here: the chunk length plus the mode and sequence bytes.
      macCommand.write((byte) ((macDataThisTime.length + 2) >> 8));  // Parameter Length
      macCommand.write((byte) (macDataThisTime.length + 2));         // we add two for the mode and sequence bytes
      macCommand.write(commandIn[6]);                     // mode byte
                                                          // Next if First Byte =  0x00 , otherwise 0x01
      if (i == 0)
      {
        macCommand.write((byte) 0x00);
      }
      else
      {
        macCommand.write((byte) 0x01);
      }
      macCommand.write(macDataThisTime);
      macCommand.write((byte) 0x00);
      byte[] endCommand = macCommand.toByteArray();
      debugBytes("[Bpad-splitMACAPDUCommand] Adding APDU:",endCommand);
      commandByteVec.addElement(macCommand);
    }
    return commandByteVec;
  }

//--------------------------------------------------------------------------------------------------------------------------------------------------
 /**
  * The getTrack method.
  * <p>
  * This method is used to return a card track read by the magnetic stripe reader driver.
  *
  * @param track The track to get.
  * @return Byte array containing the track returned.
  */
  public       byte[]   getTrack
        (int track)
  {
    return msrDriver.getTrack(track);
  } // end of getTrack
//--------------------------------------------------------------------------------------------------------------------------------------------------
 /**
  * The getBackgroundTracks method.
  * <p>
  * This method is used to get any data read when the reader was in background listening mode.
  *
  * @param clearBuffer If set to true the background buffer will be cleared.
  *
  * @return Byte array containing the tracks returned.
  */
 public    synchronized  byte[]   getBackgroundTracks
        (boolean clearBuffer)
 {
  return msrDriver.getBackgroundTracks(clearBuffer);
 } // end of getBackgroundTracks
//--------------------------------------------------------------------------------------------------------------------------------------------------
 /**
  * Gets the track read mode that the reader is currently in.
  *
  * @return The track read mode that the reader is currently in.
  */
  public int getReadMode()
  {
    return msrDriver.getReadMode();
  }

//--------------------------------------------------------------------------------------------------------------------------------------------------
  public synchronized byte[] transportLayer(byte[] command,int timeout)
  {
    int        sendAttempt     = 1;
    int        maxSendAttempt  = SENDATTEMPTS;
    byte[]     response        = null;
    byte[]     additionalData  = null;

    debug("\n");
    debugBytes("[Bpad-transportLayer] Entered with REQUEST :",command);

    try
      {
        // brief check to protect DISPLAY MESSAGE with STRING pass through
        if (!terminal.registry.getDisplayBlockedWord())
        {
          if ((command.length  > 8) &&
              (command[0]      == (byte) 0xFF)&&
              (command[1]      == (byte) 0x05)&&
              (command[2]      == (byte) 0x00)&&
              (command[3]      == (byte) 0x00))
          { // this is a display message
             // The display text runs from offset 7 to the byte before the last, leaving out the
             // trailing null terminator.
             byte[] text = new byte[command.length-8];
             System.arraycopy(command,7,text,0,text.length);
             String textStr = new String(text);
             debugTime("[Bpad-transportLayer] Validating String:" +textStr + "\n");
             if (!isAllowedList(terminal.registry.getDisplayBlockedWordList(),textStr))
             {
               debugTime("[Bpad-transportLayer] Found a Blocked word:" + textStr + "\n");
               // NOT ALLOWED - so check for the menu selection string possibilities
               boolean wordInPropertiesFile = false;
               Properties langProp = terminal.registry.getLanguageProperties();
               for (Enumeration e = langProp.propertyNames (); e.hasMoreElements ();)
               {
                 // For each language entry in the language properties
                 String key     = (String) e.nextElement();
                 String value   = langProp.getProperty(key);
                 if (value == null) continue;
                 debugTime("[Bpad-transportLayer] Comaring :" + value + " with +" + textStr + "\n");
                 if (value.trim().compareTo(textStr.trim())==0)
                 {  // we have found the text in the language properties file therefore it is ok
                    wordInPropertiesFile = true;
                    break;
                 }
               }
               if (!wordInPropertiesFile)
               {
                 debugTime("[Bpad-transportLayer] Blocked word is not language properties\n");
                 // A blocked text is refused with 8E04 and never reaches the pad.
                 return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
               }
               else
               {
                 debugTime("[Bpad-transportLayer] Blocked word is in language properties\n");
               }
             }
          }

        }

        // send attempt
        do
        {
          linkLevelNotify = true;
          debugTime("[Bpad-transportLayer] Sending attempt :" + sendAttempt + " of " + maxSendAttempt + "\n");
          additionalData  = sendMessage(command);
          if (additionalData == null)
          {
            debugTime("[Bpad-transportLayer] Error - Null received from sendMessage - send again\n");
            sendAttempt++;
          }
          else
          {
             // The transmit sequence number only advances once the pad has ACKed the frame, so a
             // frame that got no ACK is resent with the same number.
             txSeqCounter++;
             // From here isNotify must wait for a whole frame rather than a single ACK byte.
             linkLevelNotify = false;
            response = receiveMessage(additionalData,timeout);
            if ((response == null) ||(response.length < 2) ||
              ((response[0]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]) && (response[1]==STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[1])) ||
              ((response[0]==STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) && (response[1]==STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1]))
              )
            {
              debugBytes("[Bpad-transportLayer] ERROR - SERIAL_PORT_NOT_RESONDING / GENERAL ERROR - resend",response);
              sendAttempt++;
            }
            else
            {
              debugBytes("[Bpad-transportLayer] Return",response);
              // Every non-error reply passes through the key-press filter before being returned.
              return checkKeyRespAllowed(command ,response);
            }
          }
        } while ((sendAttempt <= maxSendAttempt) && !(doingUserInterAction));   // only retry if NOT doing user interaction
        if ( (response == null)||(response.length < 2) )
        {
          response = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }
        debugBytes("[Bpad-transportLayer] Left with RESPONSE :",response);
        return checkKeyRespAllowed(command,response);
      }
    catch(Exception e)
    {
      debugTime("[Bpad-transportLayer] ERROR Exception:" + e.getMessage() + "\n");
      if (isDebugOn())
      {
        e.printStackTrace();
      }
      return (new STSCardReaderException(e.toString()).getErrorResponse());
    }
  } //- end of transportLayer
//--------------------------------------------------------------------------------------------------------------------------------------------------
  // Checks if a numeric key press is allowed - returns INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER if it isn't, otherwise the response
  private byte[] checkKeyRespAllowed(byte[] command, byte[] response)
  {
    if (command == null || response == null)
    {
      debugTime("[Bpad-checkKeyRespAllowed] command or response null - SERIAL PORT GENERAL ERROR\n");
      return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }
    // Only a key-press command (FF 09 00 00) with a 3-byte reply of key, 90, 00 is counted; all
    // other traffic leaves the counter untouched.
    if ((command.length >= 5) &&
          // only keypresses have |0xFF 0x09 0x00 0x00|
      (command[0] == (byte) 0xFF) &&
      (command[1] == (byte) 0x09) &&
      (command[2] == (byte) 0x00) &&
      (command[3] == (byte) 0x00) &&

      (response.length == 3)&&
       // only returns from keypresses are |<value><0x90><0x00>|
      (response[1] == (byte) 0x90) &&
      (response[2] == (byte) 0x00))
    {
      byte keyPress = response[0];
      debugTime("[Bpad-checkKeyRespAllowed] Key pressed:" + keyPress + "\n");
      // Digits 0x30 to 0x39 raise the run count, and any other key resets it to 0, so three
      // numeric key presses in a row are let through and the fourth one gets 8E04.
      if ((keyPress >= 0x30) && (keyPress <=0x39))
      { // this is a numeric key press increment the counter
        debugTime("[Bpad-checkKeyRespAllowed] Numeric key pressed :"+keyPress+" numericKeyPress count:"+this.numericKeyPress+"\n");
        this.numericKeyPress++;
        if (numericKeyPress >= 4)
        {
          debugTime("[Bpad-checkKeyRespAllowed] Not allowing a fourth numeric key press - return 8E04\n");
          return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
        }
      }
      else
      {
        debugTime("[Bpad-checkKeyRespAllowed] Non Numeric  pressed :"+keyPress+"\n");
        this.numericKeyPress = 0;
      }
    }
    return response;
  }

//--------------------------------------------------------------------------------------------------------------------------------------------------
  // Returns a byte array if a) there is no response - returns null, timeout
  //                              b) if no response field is present returns null byte array
  //                              c) if a response is present returns that data (i.e. stripped off the ACK)
  // The additionalData will be added again by the receiveMessage method
  private byte[] sendMessage
         (byte[] message)
  {
    try
    {
      boolean someDataReturned = false;

      // Frame layout: STX, sequence, 2-byte length, 8-byte driver header, 4-byte driver data,
      // 4-byte data length, 4 reserved bytes, then the message from offset 24, then ETX and BCC. A
      // 5-byte message gives a 31-byte frame.
      byte[]  LLMessage = new byte[DATASTARTPOS+message.length+1+1];  // preamble, message, etx, bcc
      byte    bcc = 0;
      int     ix=0;

      LLMessage[STXPOS]                = STX;
      LLMessage[SEQPOS]                = txSeqCounter;
      // The outer length counts everything after the two length bytes up to the data end, low byte
      // first: 8 header + 4 driver data + 4 data length + 4 reserved + message, so a 5-byte
      // message gives 25 (0x19, 0x00).
      LLMessage[LEN1POS]               = (byte) (message.length + 8 + 4 + 4 + 4 ); // len of following bytes
      LLMessage[LEN2POS]               = (byte) ((message.length + 8 + 4+ 4 + 4 ) >> 8); // len of following bytes

      LLMessage[DVRHEAD1POS]           = SC_CONTROLLER;
      LLMessage[DVRHEAD1POS+1]         = CE_TERMINAL;
      LLMessage[DVRHEAD1POS+2]         = (byte)  0x00;
      LLMessage[DVRHEAD1POS+3]         = (byte)  0x00;
      LLMessage[DVRHEAD1POS+4]         = (byte)  0x00;
      LLMessage[DVRHEAD1POS+5]         = (byte)  0x00;
      // The inner length excludes the 8-byte driver header, so a 5-byte message gives 17.
      LLMessage[DVRHEAD1POS+6]         = (byte)   (message.length+ 4 + 4 + 4 ); // len of following bytes
      LLMessage[DVRHEAD1POS+7]         = (byte)  ((message.length+ 4 + 4+ 4 ) >> 8); // len of following bytes

      LLMessage[DVRDATA1POS]           = (byte)0x00;
      LLMessage[DVRDATA1POS+1]         = (byte)0x02;
      LLMessage[DVRDATA1POS+2]         = (byte)0x00;
      LLMessage[DVRDATA1POS+3]         = (byte)0x00;

      LLMessage[RSV1POS]               = (byte)0x00;
      LLMessage[RSV1POS+1]             = (byte)0x00;
      LLMessage[RSV1POS+2]             = (byte)0x00;
      LLMessage[RSV1POS+3]             = (byte)0x00;

      // The data length is written little-endian over four bytes, after the driver data block even
      // though that block comes earlier in the frame.
      LLMessage[DATALEN1POS]           = (byte)   (message.length); // len of following bytes
      LLMessage[DATALEN1POS+1]         = (byte)  ((message.length) >> 8); // len of following bytes
      LLMessage[DATALEN1POS+2]         = (byte)  ((message.length) >> 16); // len of following bytes
      LLMessage[DATALEN1POS+3]         = (byte)  ((message.length) >> 24); // len of following bytes

      // Calulate bcc - standard BCC for data and header, but IGNORE STX
      for ( ix = 1; ix < DATASTARTPOS; ix++ ) // xor bytes between STX and BCC
      {
        bcc    ^= LLMessage[ix];
      }
      // the data field
      for ( ix = 0; ix < message.length; ix++ ) // xor bytes between STX and BCC
      {
        bcc    ^= message[ix];
        LLMessage[ix+DATASTARTPOS]=message[ix];
      }
      LLMessage[DATASTARTPOS+message.length]   = ETX;
      bcc ^= ETX;
      LLMessage[DATASTARTPOS+message.length+1] = bcc;


      byte[] CLResponse = NO_DATA;

      debugBytes("[Bpad-sendMessage] Request:",LLMessage);
      // Each try waits for an ACK for at most LINKLEVELTIMEOUT ms; after the first failed try DTR
      // is toggled to wake the pad before the next send.
      for (int  sendAttempts = 0; sendAttempts < RECEIVEATTEMPTS; sendAttempts++) // number of times we are willing to resend
      {
        debugBytes("[Bpad-sendMessage] Request (timeout:"+LINKLEVELTIMEOUT +") (Attempt:"+sendAttempts+" of "+(RECEIVEATTEMPTS-1)+")" ,LLMessage);
        waitToSend(WAIT_TO_SEND_CHARACTER_TIMEOUT);
        waitToSendStartClock();
        CLResponse = port.physicalLayer(    // try and send it on. We write and read for so long so we may time out and perhaps resend
          LLMessage,
          LINKLEVELTIMEOUT);
        debugBytes("[Bpad-sendMessage] Response:",CLResponse);

        // Bytes after a leading ACK can already be the start of the reply frame, so they are
        // handed back as additional data rather than dropped.
        if ( (CLResponse == null) ||
          (CLResponse.length <=0) ||          // no response bytes at all
          (CLResponse[0] != (byte)0x06) ||  // if we don't have an ACK as the first byte as expected
          (CLResponse.length <=0) )          // no response field at all
        {
          debugTime("[Bpad-sendMessage] WARNING Could not find ACK in response.\n");
          if (sendAttempts > 0)
          {
            debugTime("[Bpad-sendMessage] setDTR(false)/true - waking up in loop\n");
            port.setDTR(false);
            port.setDTR(true);
          }
          waitToSend(LINKLEVELTIMEOUT);
          continue;
        }
        else
        { // we have at least an ACK back
           someDataReturned = true;
          if (CLResponse.length > 1)
          { // we have additional data returned other than an ACK
            byte[] additionalData = new byte[CLResponse.length-1];
            System.arraycopy(CLResponse,1,additionalData,0,additionalData.length);
            debugBytes("[Bpad-sendMessage] Found ACK -  returning additional data:",additionalData);
            // The caller feeds these bytes into receiveMessage, which treats them as the first
            // part of the response buffer.
            return additionalData;
          }
          debugTime("[Bpad-sendMessage] Found ACK - No addition data to return\n");
          return NO_DATA;
        }
      }
      // Both branches return null; transportLayer counts a null as a failed send attempt.
      if (someDataReturned)
      {
        debugTime("[Bpad-sendMessage] ERROR response - but garbage - return null\n");
        return null;
      }
      debugTime("[Bpad-sendMessage] ERROR No response - return null\n");
      return null;
    }

    catch(Exception e)
    {
      debugTime("[BpadLLevelDriver-checkResponse] ERROR return nullException :"+e.getMessage());
      if (isDebugOn())
      {
        e.printStackTrace();
      }
      return null;
    }
  } //- end of sendMessage
//--------------------------------------------------------------------------------------------------------------------------------------------------
  private byte[] receiveMessage
    (byte[] additionalData, int timeout) throws Exception
  {
    try
    {
      debugBytes("[BpadLLEvelDriver-receiveMessage] ("+timeout+") Entered with:",additionalData);

      boolean someDataReturned = false;
      int PROCESS_TIME = 500;

      ProcessedResponse processedResponse = null;
      byte[] CLResponse  = null;
      byte[] received    = null;

      if (additionalData == null)
      {
        CLResponse = NO_DATA;
      }
      else
      {
        CLResponse = additionalData;   // more than one message may be returned on the level receive message
      }
      // The receive deadline is fixed once here, so every partial read, ACK resend and discarded
      // frame uses up the same timeout.
      long stopReceiveMessageTime = (System.currentTimeMillis()) + timeout; // for timeout
      int timeReceiveRemaining  = 0;

      // The loop stops while PROCESS_TIME (500 ms) is still left, and each read asks for the
      // remaining time minus that margin, so the caller gets an answer before its own timeout
      // ends.
      while( (timeReceiveRemaining = (int) (stopReceiveMessageTime - System.currentTimeMillis()))> PROCESS_TIME) // Within a time window to timeout correctly
      {
        if ((CLResponse == null) || (CLResponse.length==0))
        {
          debugTime("[Bpad-ReceiveMessage] (Try to receive for:"+(timeReceiveRemaining-PROCESS_TIME)+" ms)\n");
          CLResponse = port.physicalLayerAdvanced(NO_DATA,timeReceiveRemaining-PROCESS_TIME,false,false);
          debugBytes("[Bpad-ReceiveMessage] Received:",CLResponse);
          // An empty read during a PIN or menu interaction sends a single CANCEL to the pad;
          // sentCancel stops the nested transportLayer call from sending another.
          if (((CLResponse == null) || (CLResponse.length==0)) &&
              (doingUserInterAction) && (!sentCancel))
          {
            debugTime("[Bpad-transportLayer] WARNING SERIAL_PORT_NOT_RESPONDING - Doing PIN So send Cancel\n");
            sentCancel = true;
            // The nested call resets no flags here, so doingUserInterAction stays set and the
            // CANCEL itself is not resent.
            response = transportLayer(CANCEL, generalTimeout); // recursive call
            if ((response != null)&& (response.length!=0))
            {
              debugBytes("[Bpad-transportLayer] Returning response to Cancel:",response);
              // Cancel control 1 always reports a cancelled PIN; otherwise an 8E0B reply to the
              // cancel is reported as a PIN timeout unless the control is 2.
              int ix = terminal.pinVerification.getPinCancelControl();
              if(ix == 1)
                response = STSPinVerification.PIN_TRANSACTION_CANCELLED;
              else if((response[0] == (byte) 0x8E) && (response[1] == (byte) 0x0B))
              {
                if(ix!=2)
                {
                  response = STSPinVerification.PIN_TIME_OUT;
                }
              }
              return response;
            }
            else
            {
              debugTime("[Bpad-transportLayer] ERROR No response to CANCEL - return SERIAL_PORT_NOT_RESPONDING\n" );
              return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
            }
          }
        }
        else
        {
          someDataReturned = true;
          // A short frame from the last read is put in front of the new bytes, so a frame split
          // over several reads is checked as a whole.
          if (received != null) // we have some data left over from a previous read
          {
            debugBytes("[Bpad-ReceiveMessage] Appending previous data:",received);
            debugBytes("[Bpad-receivedMessage] To recently received data:",CLResponse);
            byte[] temp = new byte[received.length+CLResponse.length];
            System.arraycopy(received, 0, temp, 0,received.length);
            System.arraycopy(CLResponse, 0, temp, received.length,CLResponse.length);
            received = null;
            CLResponse = temp;
          }
          processedResponse = checkResponse(CLResponse);

          if (processedResponse==null)
          {
            debugTime("[Bpad-ReceiveMessage] WARNING checkResponse returned null data - clear buffer and continue waiting\n");
            // An exception inside checkResponse makes the whole buffer be dropped while the loop
            // keeps waiting.
            CLResponse = null;
            continue;
          }

          debugProcessedResponse(processedResponse);

          if (processedResponse.status == NEED_RESEND_REQUEST)
          {
            debugTime("[Bpad-ReceiveMessage] WARNING checkResponse returned NEED_RESEND_REQUEST - clear buffer and continue waiting\n");
            // A bad frame is dropped and not NAKed, so the pad resends it once no ACK comes.
            CLResponse = null;
            continue;
          }

          if (processedResponse.status ==  NOT_ENOUGH_DATA)
          {
            debugTime("[Bpad-ReceiveMessage] WARNING checkResponse returned NEED_MORE_DATA, append buffer and continue waiting\n");
            received = new byte[CLResponse.length];
            System.arraycopy(CLResponse, 0, received, 0,received.length);
            CLResponse = null;
          }

          // This is only reached for RESPONSE_OK; a NOT_ENOUGH_DATA buffer is kept in received for
          // the next read.
          if (processedResponse.status == RESPONSE_OK) // we have a (partially) good response
          {
            CLResponse = null;
            // data framing is good - ACK the message coming back, if we have a NEW sequence number
            int seqNumResult = sequenceNumberCheck(rxSeqCounter,processedResponse.seq);
            debugTime("[Bpad-receiveMessage] Current rxSeqNumber:" + rxSeqCounter + "("+(rxSeqCounter & 0xFF) +")\n");
            // A new sequence number is ACKed and stored; a repeated one means the pad missed the
            // last ACK, so it is ACKed again and its data dropped.
            if (seqNumResult == SEQUENCE_NUM_OK)
            {
              waitToSend(WAIT_TO_SEND_CHARACTER_TIMEOUT);
              waitToSendStartClock();
              debugTime("[Bpad-ReceiveMessage] (Timeout:"+LINKLEVELTIMEOUT+") Sending ACK\n");
              port.physicalLayerWriteOnly(ACKDATA,LINKLEVELTIMEOUT);
              debugTime("[Bpad-receiveMessage] Updating rxSeqNumber:"+(processedResponse.seq)+"("+(processedResponse.seq & 0xFF)+")\n");
              rxSeqCounter = processedResponse.seq;
              if ((processedResponse.remainingDataInBuffer!=null) && (processedResponse.remainingDataInBuffer.length>0))
              {
                debugBytes("[Bpad-ReceiveMessage] There is remaining data in buffer:",processedResponse.remainingDataInBuffer);
                // Bytes after a good frame are checked at once as the next frame, without a new
                // port read.
                CLResponse = processedResponse.remainingDataInBuffer;
                continue;
              }
              else
              {
                return processedResponse.data;
              }
            }
            else // SEQ number same - e.g. dropped ACK to the Bpad, resend ACK
            {
              debugTime("[Bpad-ReceiveMessage] Sequence number SAME "+
                        "(rxCount:"+rxSeqCounter+" SEQ received:"+processedResponse.seq+")\n");
              waitToSend(WAIT_TO_SEND_CHARACTER_TIMEOUT);
              waitToSendStartClock();
              debugTime("[Bpad-ReceiveMessage] (Timeout:"+LINKLEVELTIMEOUT+") Sending ACK\n");
              port.physicalLayerWriteOnly(ACKDATA,LINKLEVELTIMEOUT); // ACK the string again
              debugTime("[Bpad-ReceiveMessage] Continuing to see if there is another message in buffer\n");
              continue;
            }
          }
        }
      }
      // If any bytes arrived but no good frame was built before the deadline, a general error is
      // returned; if nothing arrived at all, not-responding is returned.
      if (someDataReturned)
      {
        debugTime("[Bpad-receiveMessage] ERROR response - but garbage - SERIAL_PORT_GENERAL_ERROR\n");
        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
       }
      else
      {
         debugTime("[Bpad-receiveMessage] ERROR No response - return SERIAL_PORT_NOT_RESPONDING\n");
         return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
      }
    }
    catch(Exception e)
    {
      debugTime("[BpadLLevelDriver-checkResponse] ERROR Exception :"+e.getMessage());
      if (isDebugOn())
      {
        e.printStackTrace();
      }
      return null;
    }
  } // end of receiveMessage

  private int NOT_ENOUGH_DATA  = 1;
  private int NEED_RESEND_REQUEST = 2;
  private int RESPONSE_OK   = 3;

  class ProcessedResponse
  {
    byte   seq = 0;
    int    lenData;
    byte[] data;
    byte[] remainingDataInBuffer;
    int    status = 0;
  }

  private ProcessedResponse checkResponse(byte[] response)
  {
    try
    {
      debugBytes("[BpadLLevelDriver-checkResponse] Entered with :",response);
      ProcessedResponse processedResponse = new ProcessedResponse();

      // The smallest frame is 26 bytes: the 24-byte header plus ETX and BCC with no data.
      if (response.length < (DATASTARTPOS+1+1)) // header+etx+bcc
      {
        debugTime("[BpadLLevelDriver-checkResponse] response.length " + response.length + " < minimum 26 -NOT ENOUGH DATA\n");
        processedResponse.status = NOT_ENOUGH_DATA;
        return processedResponse;
      }

      if (response[STXPOS] != STX)
      {
        debugTime("[BpadLLevelDriver-checkResponse] Byte 0 not STX - return NEED_RESEND_REQUEST\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }
      // Replies carry the two header address bytes swapped compared with what sendMessage sends,
      // and driver-data byte 0x01 where requests use 0x00.
      if  ((response[DVRHEAD1POS  ] !=(byte) (CE_TERMINAL     ))||
         (response[DVRHEAD1POS+1] !=(byte) (SC_CONTROLLER   ))  )
      {
        debugTime("[BpadLLevelDriver-checkResponse] Error with DVRHEAD  - return NEED_RESEND_REQUEST\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }
      if (response[DVRDATA1POS] !=0x01)
      {
        debugTime("[BpadLLevelDriver-checkResponse] Error with DVRDATA - return NEED_RESEND_REQUEST\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }

      int expectedPacketLen = 0;
      expectedPacketLen |= ((((short) response[LEN1POS]) & 0xFF));
      expectedPacketLen |= ((((short) response[LEN2POS])<<8) & 0xFF00);

      // Data length is the packet length minus 20 header bytes, so a packet length of 20 means no
      // data.
      int expectedDataLen = expectedPacketLen - (4+4+4+4+4);

      // The range check holds data to at most 257 bytes; outside it the frame is treated as
      // corrupt and resent.
      if ((expectedPacketLen > 277)||(expectedPacketLen < 20))
      {
        debugTime("[BpadLLevelDriver-checkResponse] Expected Packet LEN :" + expectedPacketLen + " is <20 || >277 - return NEED_RESEND_REQUEST\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }
      // A whole frame is STX + SEQ + 2 length bytes + packet length + ETX + BCC, so packet length
      // 25 needs 31 bytes.
      if (response.length < (1+1+ 2 + expectedPacketLen +1+1))
      {
        debugTime("[BpadLLevelDriver-checkResponse] Actual  Packet LEN "+response.length+" is < expected Packet Lenth "+(1+1+ 2 + expectedPacketLen +1+1)+" - NOT_ENOUGH_DATA\n");
        processedResponse.status = NOT_ENOUGH_DATA;
        return processedResponse;
      }

      int etxPos = 1+1+2+expectedPacketLen;
      byte bccCalc = 0;
      // The XOR runs from SEQ up to and including ETX, the same range sendMessage uses.
      for (int i =1; i <= etxPos; i++)
      {
        bccCalc^= response[i];
      }
      byte receivedBcc = response[etxPos+1];

      if (bccCalc != receivedBcc)
      {
        debugTime("[BpadLLevelDrive-checkResponse] BCC MISMATCH - Calculated BCC:"+(bccCalc & 0xFF)+" != Received BCC:"+(receivedBcc & 0xFF)+
                  " (etx pos:"+etxPos+", bcc pos:"+(etxPos+1)+") - NEED_SEND_REQUEST\n");
        processedResponse.status = NEED_RESEND_REQUEST;
        return processedResponse;
      }

      processedResponse.seq = response[SEQPOS];
      processedResponse.data = new byte[expectedDataLen];

      System.arraycopy(response,DATASTARTPOS,processedResponse.data,0,processedResponse.data.length);
      processedResponse.lenData = expectedDataLen;

      // This equals the full frame length checked above, so anything after it belongs to a
      // following frame.
      int stxToBccLength = DATASTARTPOS+expectedDataLen+1+1;  // 1 for Etx, 1 for BCC
      if (response.length > stxToBccLength)
      {
        processedResponse.remainingDataInBuffer = new byte[response.length-stxToBccLength];
        debugTime("[BpadLLevelDriver-checkResponse] Remaining data in buffer start at position :" + stxToBccLength+ "\n");
        System.arraycopy(response, stxToBccLength, processedResponse.remainingDataInBuffer,0,processedResponse.remainingDataInBuffer.length);
        debugBytes("[BpadLLevelDriver-checkResponse] Remaining data is :", processedResponse.remainingDataInBuffer);
      }
      processedResponse.status = RESPONSE_OK;
      debugTime("[BpadLLevelDriver-checkResponse] RESPONSE OK\n");
      return processedResponse;
    }
    catch(Exception e)
    {
      debugTime("[BpadLLevelDriver-checkResponse] Exception :"+e.getMessage());
      if (isDebugOn())
      {
        e.printStackTrace();
      }
      return null;
    }
  } //- end of checkResponse
//--------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Checks whether enough data has been received to stop waiting for the port.
   * @return true if enough data has been received, false if not.
   */
  public boolean isNotify
       (byte[] data, int length)
  {
    try
    {
      debugBytes("[Bpad-isNotify] Entered with ("+length+"):",data,0,length);

      // A zero length ends the wait straight away.
      if (length == 0)
      {
        debugTime("[Bpad-isNotify] length==0 - return true");
        return true;
      }

      // While waiting for the link-level ACK, the first byte decides; otherwise the wait ends once
      // the length field says a whole frame is in.
      if (linkLevelNotify)
      { // data coming back on Link Level Receive should be the ACK
        if (data[0] == ACK)
        {
          debugTime("[Bpad-isNotify] on ACK  - return true\n");
          return true;
        }
      }
      else
      { // data coming back can have an LVL1 message in it
        if (length > LEN2POS)
        {
          int expectedPacketLen = 0;
          expectedPacketLen |= ((((short) data[LEN1POS]) & 0xFF));
          expectedPacketLen |= ((((short) data[LEN2POS])<<8) & 0xFF00 );
          debugTime("[Bpad-IsNotify] on data length:"+length+">LEN2POS "+LEN2POS+" Expected packet length:"+expectedPacketLen+"\n");
          if (length >= (1+1+ 2 + expectedPacketLen +1+1)) // stx + seq + 2 len bytes +expectedLength(inc data) + etx + bcc
          {
            debugTime("[Bpad-IsNotify] Got enough data - return true\n");
            return(true);
          }
        }
      }
      return false; // no enough data - we will time out
    }
    catch(Exception e)
    {
      if (isDebugOn())
        e.printStackTrace();
      debugTime("[Bpad-isNotify] Exception:"+e.getMessage()+" return true\n");
      // Any exception ends the wait, so the port read cannot hang on a bad buffer.
      return true;
    }
  }

//--------------------------------------------------------------------------------------------------------------------------------------------------
  private void  waitToSend(int wait)
  {
    long timeNow  = (System.currentTimeMillis());
    long timeDiff = (timeNow-waitToSendTimer);
    // This makes sure at least wait ms pass after the last waitToSendStartClock before the next
    // send; with the 0 ms interval used for single characters, no wait ever happens.
    if (timeDiff < wait)
    {
      try
      {
        debugTime("[Bpad-waitToSend] Waiting "+(wait-timeDiff)+"\n");
        Thread.sleep(  wait - timeDiff );
      }
      catch (InterruptedException e)
      {}
    }
  }
//---------------------------------------------------------------------------------------------
  private long waitToSendStartClock()
  {
    waitToSendTimer = (System.currentTimeMillis());
    debugTime("[Bpad-waitToSendStartClock] Clock reset\n");
    return(waitToSendTimer);
  }

//---------------------------------------------------------------------------------------------
  private static int sequenceNumberCheck(byte lastNumber,byte currentNumber)
  {
    // Only an exact repeat of the last received number counts as a duplicate; any other value,
    // including one that jumps ahead, is taken as new.
    if (lastNumber == currentNumber)
    {
		  return SEQUENCE_NUM_SAME;
    }
		return SEQUENCE_NUM_OK;
   }

  private void  debugProcessedResponse
                 (ProcessedResponse processedResponse)
  {
     try
     {
      if (!isDebugOn())
      {
        return; // don't do any overhead of string processing
      }
      String status = "";
      if (processedResponse.status == NOT_ENOUGH_DATA)
      {
        status = "NOT_ENOUGH_DATA";
      }
      else
      {
        if (processedResponse.status == NEED_RESEND_REQUEST)
        {
          status = "NEED_RESEND_REQUEST";
        }
        else
        {
          if (processedResponse.status == RESPONSE_OK)
          {
            status = "RESPONSE_OK";
          }
          else
          {
            status = ("UNKOWN STATUS !");
          }
        }
      }
      if ((processedResponse.data == null) || (processedResponse.data.length == 0))
      {
        status += ("[DATA is null / 0 length]");
      }
      else
      {
        status += ("[Data is :" + debugBytesString(processedResponse.data,false)+"]");
      }
      if ((processedResponse.remainingDataInBuffer == null) || (processedResponse.remainingDataInBuffer.length == 0))
      {
        status += ("[REMAINING DATA IN BUFFER is null / 0 length]");
      }
      else
      {
        status += ("[REAMAINING DATA IN BUFFER is :" + debugBytesString(processedResponse.remainingDataInBuffer,false)+"]");
      }
     }
    catch(Exception e)
    {
      debugTime("[BpadLLevelDriver-debugProcessedResponse] Exception :"+e.getMessage());
      if (isDebugOn())
      {
        e.printStackTrace();
      }
    }
  }

//--------------------------------------------------------------------------------------------------------------------
private void wakeUp()
{
  try
  {
    debugTime("[Bpad-wakeUP]  wakeup\n");
    // DTR is pulsed low then high only when it is low, which is how goToSleep leaves it.
    if (port.isDTR()==false)
    {
      debugTime("[Bpad-wakeUP]  setDTR(false), setDTR(true)\n");
      port.setDTR(false);
      port.setDTR(true);
    }
    msrDriver.wakeUp();
  }
  catch(Exception e)
  {
    debugTime("[Bpad-wakeUp] Exception :"+e.getMessage());
  }
}

//--------------------------------------------------------------------------------------------------------------------
private void goToSleep()
{
  try
  {
    debugTime("[Bpad-goToSleep] Go To Sleep SC Controller\n");
    port.setDTR(true);
    port.setDTR(false);
    msrDriver.goToSleep();
  }
  catch(Exception e)
  {
    debugTime("[Bpad-goToSleep] Exception e:"+e.getMessage());
  }
}

//--------------------------------------------------------------------------------------------------------------------
  protected class SleepListener implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      debugTime("[Bpad-Sleeplistener] actionPerformed ->goToSleepI()\n");
      synchronized (BpadLLevelDriver.this)
      {
        goToSleep();
      }
    }
  }
//--------------------------------------------------------------------------------------------------------------------------------------------------
  private void refreshDisplay()
  {
    try
    {
      // Cached rows are redrawn in order through transportLayer with globalTimeout; each one
      // restarts the sleep timer so the screen stays awake while it is refreshed.
      for (int row=0;row < currentScreen.length;row++)
      {
        if (currentScreen[row] != null)
        {
          sleepTimer.restart(); // restart 'go to sleep' timer
          wakeUp();
          transportLayer(currentScreen[row],globalTimeout);
        }
      }
    }
    catch (Exception e)
    {
      debugError("[Bpad-refreshDisplay] Exception",e);
    }
  }
  
  //==========================================================
  /**
    Periodically redraws the cached display contents.
  */
  private class DisplayRefreshListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      debugTime("[Bpad-DisplayRefreshListener] actionPerformed ->refresh display\n");
      refreshDisplay(); // redraw the cached screen
    }
  }
  
  //--------------------------------------------------------------------------------------------------------------------
  // BPAD string matching
  //--------------------------------------------------------------------------------------------------------------------
  private boolean isBannedWord(String banned, String testMessage, int start)
  {
    int j = 0; // position in the string

    // Only letters and digits are compared, so other characters inside a word are skipped: "1-2-3"
    // matches the banned word "123".
    for (int i = start; i < testMessage.length();i++)
    {
      if (isCharacterDigit(testMessage.charAt(i)))
      {
        // This match ignores case only because isAllowedList upper-cases both strings beforehand.
        if (testMessage.charAt(i) != banned.charAt(j))
          return false;
        else
          j++;

        if (j>=banned.length())
        {
          // end of the banned word reached ok
          if (i+1 < testMessage.length() && isCharacterDigit(testMessage.charAt(i+1)))
          {
            // the next character is a digit which is continuous so not a match
            return false;
          }
          else
          {
            // the word is terminated so must be banned!
            return true;
          }
        }
      }
    }

    return false;
  }

  //--------------------------------------------------------------------------------------------------------------------
  private boolean isAllowed(String banned, String testMessage)
  {
    // An empty banned word or empty text always counts as allowed.
    if (banned == null || banned.length() == 0 || testMessage == null || testMessage.length() == 0)
    {
      return true;
    }

    for (int i = 0; i < testMessage.length(); i++)
    {
      // A match may only begin at the start of the text or after a character that is not a letter
      // or digit, so "X123" does not match "123".
      if (i == 0 || !isCharacterDigit(testMessage.charAt(i-1)))
      {
        if (isBannedWord(banned, testMessage, i))
        {
          return false;
        }
      }
    }

    return true;
  }

  //--------------------------------------------------------------------------------------------------------------------
  private boolean isAllowedList(String notAllowedList, String testMessage)
  {
    notAllowedList = notAllowedList.toUpperCase();
    testMessage = testMessage.toUpperCase();
    StringTokenizer banned = new StringTokenizer(notAllowedList, ",");

    while(banned.hasMoreTokens())
    {
      if (!isAllowed((String)banned.nextElement(),testMessage))
        return false;
    }

    return true;
  }

  //--------------------------------------------------------------------------------------------------------------------
  private boolean isCharacterDigit(char testChar)
  {
    // Only the low byte of the char is kept, so a non-ASCII char whose low byte falls in an ASCII
    // letter or digit range also counts.
    int testCharInt = testChar & 0xFF;

    if (
         (testCharInt >= 48 && testCharInt <= 57) || // 0-9
         (testCharInt >= 97 && testCharInt <= 122) || // a-z
         (testCharInt >= 65 && testCharInt <= 90) // A-Z
     )
      return true;
    return false;
  }
}
