package sts.drivers.cardholder;

import java.awt.Toolkit;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.comm.UnsupportedCommOperationException;

import sts.businesslogic.enhancedPinVerification;
import sts.common.STSDa;
import sts.common.STSDaException;
import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

public class SafePadTLP224Driver extends STSSerialSmartPinPadReader
{
    private static final String version ="Ingenico Fortronic SafePad Serial Port PIN Pad Smart Card Reader 1.80 16/09/2003";
    //============================================================================================
    // Variables
    //--------------------------------------------------------------------------------------------
    // Private data.
    private STSAPDUTranslator translator = new STSAPDUTranslator();
    private boolean powerOn = false;

    // Protected data.
    protected int iWaitInsertTime;
    protected int iWaitRemoveTime;
    protected int iwaitKeyPress;
    protected boolean protectPowerIndicator = true;

    // Private constants.

    // SAFEPAD/CONEXO instructions
    private final byte[] CAPABILITIES      = {(byte)0x6D,(byte)0x83,(byte)0,        (byte)0,        (byte)0,        (byte)3,(byte)13,(byte)0,        (byte)0,        (byte)0,        (byte)0,        (byte)2, (byte)0, (byte)0x90, (byte)0};
    private final int  STA                 = 0x00;
    private final int  CMP                 = 0x03;
    private final byte[] AFFICHE           = {(byte)0x50};
    private final byte[] AFFICHE_CLRHOME   = {(byte)0x50, (byte)0x01, (byte)0x0C};
    private final byte[] AFFICHE_CURSHOME  = {(byte)0x50, (byte)0x01, (byte)0x14};
    private final byte[] AFFICHE_CURSLEFT  = {(byte)0x50, (byte)0x01, (byte)0x08};
    private final byte[] AFFICHE_CURSRIGHT = {(byte)0x50, (byte)0x01, (byte)0x09};
    private final byte[] AFFICHE_CURSCHLN  = {(byte)0x50, (byte)0x01, (byte)0x0D};
    private final byte[] APDU              = {(byte)0xDC};
    private       byte[] CHANGVITE         = {(byte)0x03, (byte)0x10};
    private final byte[] IDCP8             = {(byte)0x4C};
    private final byte[] LED1_ON           = {(byte)0x50,(byte)0x03,(byte)0x14,(byte)0x08,(byte)0x2A};
    private final byte[] LED1_OFF          = {(byte)0x50,(byte)0x03,(byte)0x14,(byte)0x08,((byte)0x20|(byte)0x0<<1|(byte)0x0)};
    private final byte[] MHT               = {(byte)0x4D};
    private final byte[] MST               = {(byte)0x6E,(byte)0x00,(byte)0x00,(byte)0x00};
    private final byte[] RSTCARTE          = {(byte)0x6F, (byte)0x00};
    private final byte[] READ_VERSION      = {(byte)0x43, (byte)0x56, (byte)0x30};
    private final byte[] SAISIE            = {(byte)0x51,(byte)0x01,(byte)0x04,(byte)0x00};
    private final byte[] SHOW_EMVELINK     = {(byte)0x50,(byte)0x1B,(byte)0x0C,(byte)0x09,(byte)0x09,(byte)0x09,(byte)0x09,(byte)'E',(byte)'m',(byte)'v',(byte)'e',(byte)'l',(byte)'i',(byte)'n',(byte)'k',(byte)0x0D,(byte)0x09,(byte)'S',(byte)'e',(byte)'l',(byte)'f',(byte)'-',(byte)'t',(byte)'e',(byte)'s',(byte)'t',(byte)'.',(byte)'.',(byte)'.'};

    //----------------------------------------------------------
    // SAFEPAD/CONEXO response codes
    private final byte SAFEPAD_OK             = (byte)0x00;

    //----------------------------------------------------------
    // SAFEPAD response serial port response codes, APDU response codes and 2 byte filler for APDU data where data is supplied
    private final byte[] RESP_OK             = {(byte)0x90, (byte)0x00}; // Transaction OK
    private final byte[] RESP_CARD_IN        = {(byte)0xFF,(byte)0x90, (byte)0x00}; // Card IS ON
    private final byte[] RESP_CARD_OUT       = {(byte)0x00,(byte)0x90, (byte)0x00}; // Card IS OFF

    //============================================================================================
    // Constants.
    //--------------------------------------------------------------------------------------------
    // General.
    private final int DEFAULT_PORT_BAUDRATE    =  9600;

    //============================================================================================
    // Public methods.
    //--------------------------------------------------------------------------------------------
    /**
     * @return the version of this reader driver.
     */
    public String getVersion()
    {
        return(version);
    }

    /**
     * Open terminal session and reset the driver state.
     * @exception STSCardReaderException Error.
     */
    public void open() throws STSCardReaderException {
        // The wait times and power flag are reset only after the port session is open.
        super.open();
        reset();
    }

    //============================================================================================
    // Protected methods.
    //--------------------------------------------------------------------------------------------
    // SAFEPAD/CONEXO serial port protocol layer.

    protected byte[] protocolLayer(byte[] command, int timeout)
    {
        //----------------------------------------------------------
        // Ensure the element is powered on.
        if(!state) {
            return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);
        }
        //----------------------------------------------------------
        // Determine the APDU code.
        int APDUCode;

        try {
            // The translator maps the incoming command to an internal operation number used by the
            // switch below. A command it cannot map comes back as its error response.
            APDUCode = translator.translateAPDU(command);
        } catch(STSCardReaderException e) {
            return(e.getErrorResponse());
        }

        //---------------------------------------------------------
        // Process according to the APDU code.
        switch (APDUCode) {
        //---------------------------------------------------------
        // Change baud rate.
        case 0: {
            // Reset the driver state.
            reset();
            // Read the current baud rate.
            int PORT_BAUDRATE = port.connection.getBaudRate();
            // Start from the base speed code so earlier rate bits do not remain.
            CHANGVITE[1] = (byte)0x10;

            // Process according to baudrate parameter.
            switch (PORT_BAUDRATE) {
            // 1200 bauds
            case 1200:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x01;
                break;
            }
            // 2400 bauds
            case 2400:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x02;
                break;
            }
            // 4800 bauds
            case 4800:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x03;
                break;
            }
            // 9600 bauds
            case 9600:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x04;
                break;
            }
            // 19200 bauds
            case 19200:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x05;
                break;
            }
            // 38400 bauds
            case 38400:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x06;
                break;
            }
            // 57600 bauds
            case 57600:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x07;
                break;
            }
            // 115200 bauds
            case 115200:{
                CHANGVITE[1] = CHANGVITE[1] |= 0x08;
                break;
            }
            // Only the eight listed rates can be signalled to the device. Any other rate is
            // rejected before anything is sent.
            default:{
                return(STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND);
            }
        }

        // The loop may run twice. If no attempt is made, the communications error stands as the
        // result.
        byte[] SAFEPADCommandResponse = STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        // Attempt to change the baud rate up to 2 times.
        for(int ix=0;ix<2;ix++)  {
            // Transmit the change baud rate instruction.
            SAFEPADCommandResponse = transportLayerASCII(CHANGVITE, timeout);

            // If the SAFEPAD/CONEXO rejects the command or infact does not change baud rate then bail out.
            if(SAFEPADCommandResponse[0] == 0x04 || SAFEPADCommandResponse[0] == 0x0a) {
                return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }

            // Change the baud rate.
            port.connection.setBaudRate(PORT_BAUDRATE);
            try {
                port.updateSerialPortParameters(port.connection);
            } catch (STSSerialPortException e) {
                return(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
            }

            // Test/confirm the new baud rate.
            SAFEPADCommandResponse = transportLayer(SHOW_EMVELINK, timeout);

            // If the SAFEPAD/CONEXO responds then bail out.
            if(SAFEPADCommandResponse[0] == (byte)0x00) {
                break;
            }

            // Reset the baud rate of the PC serial port.
            port.connection.setBaudRate(DEFAULT_PORT_BAUDRATE);
            try {
                port.updateSerialPortParameters(port.connection);
            } catch (STSSerialPortException e) {
                return(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);
            }
        }
        //Process the SAFEPAD/CONEXO Command response
        return (SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Get version.
        case 1: {

            // A zero first byte is success. The device reply is then returned with 9000 appended.
            byte[] SAFEPADCommandResponse = transportLayer(READ_VERSION, timeout);

            // If the SAFEPAD/CONEXO responds with an error then bail out.
            if(SAFEPADCommandResponse[0] != (byte)0x00) {
                // Process SAFEPAD/CONEXO Response.
                return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }

            //Un-pack and process the response
            return (unpackSAFEPADResponse(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Get capabilities.
        case 2: {
            // Return hard coded response.
            return(CAPABILITIES);
        }
        //---------------------------------------------------------
        // Transfer blocks.
        case 5: {
            // Transfer to/from the smart card.
            // Pack the APDU instruction into SAFEPAD instruction format
            byte[] SAFEPADCommandRequest = new byte[(command[4] & 0x00FF)];
            System.arraycopy(command, 5, SAFEPADCommandRequest, 0, SAFEPADCommandRequest.length);

            //Transmit SAFEPAD/CONEXO Command
            byte[] SAFEPADCommandResponse = transportLayer(SAFEPADCommandRequest, timeout);
            //Process SAFEPAD/CONEXO Response.
            if (SAFEPADCommandResponse[0] != (byte)0x8E) {
                //Add the '9000' to SAFEPAD/CONEXO response to make APDU response
                byte[] response = new byte[SAFEPADCommandResponse.length+2];
                System.arraycopy(SAFEPADCommandResponse,0,response,0,response.length-2);
                response[response.length-2] = RESP_OK[0];
                response[response.length-1] = RESP_OK[1];
                return(response);
            }
            // A smart card event is passed on as it is.
            return(SAFEPADCommandResponse);
        }
        //---------------------------------------------------------
        // Check for card in.
        case 6: {
            //Transmit SAFEPAD/CONEXO Command
            byte[] SAFEPADCommandResponse = transportLayer(IDCP8, timeout);

            //Process SAFEPAD/CONEXO Response.
            if ((SAFEPADCommandResponse[0] != (byte)0x00) && (SAFEPADCommandResponse[0] != (byte)0xE3)) {
                //Turn off power on led
                transportLayer(LED1_OFF, timeout);
                //"Power off" the terminal.
                powerOn = false;
                return(RESP_CARD_OUT);
            }

            return(RESP_CARD_IN);
        }
        //---------------------------------------------------------
        // Wait for card in.
        case 7: {
            // Wait for card insertion.

            // Take the period to wait for the card to be inserted from the command if supplied.
            if ((command.length > 5) && (command[4] == (byte)0x02)) {
                // The wait time is a big-endian count of milliseconds. For example, 0x3A 0x98
                // gives 15000 ms.
                iWaitInsertTime = (0x0000FFFF & ((0x000000FF & command[5]) * 256 + (0x000000FF & command[6])));
            }

            // Calculate how long to wait.
            long timeUp = System.currentTimeMillis() + iWaitInsertTime;

            // Loop until the card is inserted or the timer has expired.
            while(true) {
                // Timeout.
                if (System.currentTimeMillis() > timeUp) {
                    return(STSSerialPortConstants.TIMEOUT_HAS_EXPIRED);
                }

                // Transmit SAFEPAD Command
                byte[] SAFEPADCommandResponse = transportLayer(IDCP8, timeout);

                // Success - correct byte received
                if ((SAFEPADCommandResponse[0] == (byte)0x00) || (SAFEPADCommandResponse[0] == (byte)0xE3)) {
                    return(RESP_OK);
                }
            }
        }
        //---------------------------------------------------------
        // Wait for card out.
        case 8: {
            // Wait for card removal.

            // Take the period to wait for the card to be removed from the command if supplied.
            if ((command.length > 5) && (command[4] == (byte)0x02)) {
                iWaitRemoveTime = (0x0000FFFF & ((0x000000FF & command[5]) * 256 + (0x000000FF & command[6])));
            }

            // Calculate how long to wait.
            long timeUp = System.currentTimeMillis() + iWaitRemoveTime;

            // Loop until the card is removed or the timer has expired.
            while(true) {
                // Timeout.
                if (System.currentTimeMillis() > timeUp) {
                    return(STSSerialPortConstants.TIMEOUT_HAS_EXPIRED);
                }

                //Transmit SAFEPAD/CONEXO Command
                byte[] SAFEPADCommandResponse = transportLayer(IDCP8, timeout);

                // Success - incorrect byte received.
                if ((SAFEPADCommandResponse[0] != (byte)0x00) && (SAFEPADCommandResponse[0] != (byte)0xe3)) {
                    return(RESP_OK);
                }
            }
        }
        //---------------------------------------------------------
        // Power off the card.
        case 9: {
            //Turn off power on led
            transportLayer(LED1_OFF, timeout);

            // "Power off" the terminal.
            powerOn = false;

            //Send SAFEPAD/CONEXO Command
            byte[] SAFEPADCommandResponse = transportLayer(MHT, timeout);

            // Process SAFEPAD/CONEXO Response.
            return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Power on the card.
        case 10: {
            //Copy the power on instruction
            byte[] SAFEPADCommandRequest = new byte[MST.length];
            System.arraycopy(MST,0,SAFEPADCommandRequest,0,MST.length);

            //Alter the power on time out value
            SAFEPADCommandRequest[1] = (byte)(iWaitInsertTime / 1000);
            // The serial timeout is extended by the card wait so the PC does not give up while the
            // device is still waiting for a card.
            byte[] SAFEPADCommandResponse = transportLayer(SAFEPADCommandRequest, iWaitInsertTime + timeout);

            // Process SAFEPAD/CONEXO response
            if(SAFEPADCommandResponse[0]== (byte)0x00) {
            	//Turn on power on led
                transportLayer(LED1_ON, timeout);
                // "Power on" the terminal.
                powerOn = true;

                //Add the '9000' to SAFEPAD/CONEXO response to make APDU response
                byte[] APDUResponse = new byte[SAFEPADCommandResponse.length-2];
                System.arraycopy(SAFEPADCommandResponse,4,APDUResponse,0,SAFEPADCommandResponse.length-4);
                APDUResponse[APDUResponse.length-2] = RESP_OK[0];
                APDUResponse[APDUResponse.length-1] = RESP_OK[1];
                return(APDUResponse);
            }
            else {
                // Turn off power on led
                transportLayer(LED1_OFF, timeout);
                // "Power off" the terminal.
                powerOn = false;
                // Process SAFEPAD/CONEXO Response.
                return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }
        }
        //---------------------------------------------------------
        // Reset card.
        case 11: {
            // Reset the smart card.
            byte[] SAFEPADCommandResponse = transportLayer(RSTCARTE, timeout);

            // Process the response.
            if(SAFEPADCommandResponse[0] == (byte)0x00) {
                //Add the '9000' to SAFEPAD/CONEXO response to make APDU response
                byte[] APDUResponse = new byte[SAFEPADCommandResponse.length-2];
                System.arraycopy(SAFEPADCommandResponse,4,APDUResponse,0,SAFEPADCommandResponse.length-4);
                APDUResponse[APDUResponse.length-2] = RESP_OK[0];
                APDUResponse[APDUResponse.length-1] = RESP_OK[1];
                return(APDUResponse);
            }
            else {
                //Turn off power on led
                transportLayer(LED1_OFF, timeout);
                // "Power off" the terminal.
                powerOn = false;
                // Process SAFEPAD/CONEXO Response.
                return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }
        }
        //---------------------------------------------------------
        // Display string.
        case 15: {
            // Display a string.

            // The text follows the two AFFICHE header bytes.
            byte[] SAFEPADCommandRequest;
            // The first two bytes of the request are reserved for the AFFICHE header and its
            // length. iy is where the next byte goes.
            int    iy = 2;

            // No cursor positioning if both position bytes are zero.
            if( (command[5] == (byte)0x00) && (command[6] == (byte)0x00)) {
                SAFEPADCommandRequest = new byte[(command[4])];
            }
            // If an offset has been specified, adjust the cursor position.
            else {
                // The extra space holds two line-control bytes and one cursor-right for each
                // column after the first. Byte 5 is therefore used both as a column and as a
                // count.
                SAFEPADCommandRequest = new byte[(command[4]) + (command[5]) + 1];
                // Byte 6 chooses between two line-control sequences: zero uses CURSCHLN twice, and
                // an odd value uses CURSHOME twice. An even non-zero value uses CURSHOME then
                // CURSCHLN.
                if( command[6] == (byte)0x00 ) {
                    SAFEPADCommandRequest[iy] = AFFICHE_CURSCHLN[2];
                    iy++;
                    SAFEPADCommandRequest[iy] = AFFICHE_CURSCHLN[2];
                    iy++;
                }
                else if((command[6] & (byte)0x01) != 0) {
                    SAFEPADCommandRequest[iy] = AFFICHE_CURSHOME[2];
                    iy++;
                    SAFEPADCommandRequest[iy] = AFFICHE_CURSHOME[2];
                    iy++;
                }
                else {
                    SAFEPADCommandRequest[iy] = AFFICHE_CURSHOME[2];
                    iy++;
                    SAFEPADCommandRequest[iy] = AFFICHE_CURSCHLN[2];
                    iy++;
                }
                for (int ix=0; ix<((command[5])-1); ix++)
                SAFEPADCommandRequest[iy++] = AFFICHE_CURSRIGHT[2];
            }

            SAFEPADCommandRequest[STA] = AFFICHE[STA];
            // The second header byte counts everything after the two header bytes.
            SAFEPADCommandRequest[STA + 1] = (byte)(SAFEPADCommandRequest.length - 2);
            // The text length is the field length minus the two position bytes.
            System.arraycopy(command, 7, SAFEPADCommandRequest, iy, (command[4] - 2));

            //Send SAFEPAD Command
            byte[] SAFEPADCommandResponse = transportLayer(SAFEPADCommandRequest, timeout);

            //Process SAFEPAD/CONEXO Response.
            if(SAFEPADCommandResponse[0] != (byte)0x00) {
                //Process SAFEPAD/CONEXO Response.
                return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }

            // Turn the power indicator back on if it is "powered up"
            if( powerOn && protectPowerIndicator) {
                transportLayer(LED1_ON, timeout);
            }
            return(RESP_OK);
        }
        //---------------------------------------------------------
        // Display string of secure Text.
        case 13: {
            // Secure text display is ignored.
            return(RESP_OK);
        }
        //---------------------------------------------------------
        // Read keys.
        case 17: {
            // Get keys.

            // Take the period to wait for a key press from the command if supplied.
            if ((command.length > 5) && (command[4] == (byte)0x02)) {
                iwaitKeyPress = (0x0000FFFF & ((0x000000FF & command[5]) * 256 + (0x000000FF & command[6])));
                // The device counts the key wait in whole seconds. Anything under 1000 ms would
                // become 0, so the minimum is one second.
                if (iwaitKeyPress < 1000) {
                    iwaitKeyPress = 1000;
                }
            }
            // Copy the key entry instruction.
            byte[] SAFEPADCommandRequest = new byte[(SAISIE.length)];
            System.arraycopy(SAISIE,0,SAFEPADCommandRequest,0,SAISIE.length);
            // Index CMP (3) is the seconds byte of the SAISIE template. For example, 15000 ms
            // becomes 15.
            SAFEPADCommandRequest[CMP] = (byte)(iwaitKeyPress / 1000);

            //Send SAFEPAD/CONEXO Command
            byte[] SAFEPADCommandResponse = transportLayer(SAFEPADCommandRequest, iwaitKeyPress + timeout);
            //Process SAFEPAD/CONEXO Response.
            if (SAFEPADCommandResponse[0] == (byte)0x00) {
                byte[] APDUResponse = new byte[3];
                //get the keypress value from SAFEPAD/CONEXO response and add the hard coded APDU bytes onto it
                APDUResponse[0] = SAFEPADCommandResponse[1];
                // Map 'D' to ESC
                if(APDUResponse[0] == 'D') {
                    APDUResponse[0] = 0x1b;
                }
                // Map 'E' to CLEAR
                else if(APDUResponse[0] == 'E') {
                    APDUResponse[0] = (byte)0xc1;
                }
                // Map 'F' to ENTER
                else if(APDUResponse[0] == 'F') {
                    APDUResponse[0] = (byte)0x0d;
                }
                APDUResponse[1] = RESP_OK[0];
                APDUResponse[2] = RESP_OK[1];
                return(APDUResponse);
            }
            //Process SAFEPAD/CONEXO Response.
            return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Sound buzzer.
        case 18: {
            // The Java Beep.
            Toolkit.getDefaultToolkit().beep();

            return(RESP_OK);
        }
        //---------------------------------------------------------
        // Turn the power indicator.
        case 19: {
             // Check for a turn on only.
            if(command[CMP] == (byte)0x80) {
                //Set control byte to ON and send SAFEPAD Command
                byte[] SAFEPADCommandResponse = transportLayer(LED1_ON, timeout);
                //Process SAFEPAD/CONEXO Response.
                return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }
            //Check for a turn off only.
            if(command[CMP] == 0x00) {
                //Set control byte to OFF and send SAFEPAD Command
                byte[] SAFEPADCommandResponse = transportLayer(LED1_OFF, timeout);
                //Process SAFEPAD/CONEXO Response.
                return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }
            // Other operations are not supported.
            return(STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
        }
        //---------------------------------------------------------
        // Send APDU.
        case 20: {
            // Pack the APDU instruction into SAFEPAD/CONEXO instruction format.
            byte[] SAFEPADCommandRequest = new byte[command.length+1];
            SAFEPADCommandRequest[0] = APDU[0];
            System.arraycopy(command,0,SAFEPADCommandRequest,1,command.length);

            // Send SAFEPAD/CONEXO Command
            byte[] SAFEPADCommandResponse = transportLayer(SAFEPADCommandRequest, timeout);

            // A two-byte reply carrying the general error marker is treated as a port-level error
            // and passed up unchanged.
            if (SAFEPADCommandResponse.length == 2 && SAFEPADCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0]) {
                return (SAFEPADCommandResponse);
            } else if (SAFEPADCommandResponse[0] != (byte) 0x00 && SAFEPADCommandResponse[0] != (byte) 0xe7) {
                // Process SAFEPAD Response.
                return (SAFEPADResponseProcessing(SAFEPADCommandResponse));
            }
            //Strip of SAFEPAD response byte
            byte[] APDUResponse = new byte[(SAFEPADCommandResponse.length-1)];
            System.arraycopy(SAFEPADCommandResponse,1,APDUResponse,0,APDUResponse.length);
            return(APDUResponse);
        }
        //---------------------------------------------------------
        // Clear the screen.
        case 104: {

            // Send SAFEPAD Command.
            byte[] SAFEPADCommandResponse = transportLayer(AFFICHE_CLRHOME, timeout);

            // Process SAFEPAD Response.
            return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Set the cursor truly home.
        case 105: {
            // Send SAFEPAD Command.
            byte[] SAFEPADCommandResponse = transportLayer(AFFICHE_CURSHOME, timeout);

            // Process SAFEPAD Response.
            return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Move the cursor left.
        case 110: {
            // Send SAFEPAD Command.
            byte[] SAFEPADCommandResponse = transportLayer(AFFICHE_CURSLEFT, timeout);

            // Process SAFEPAD Response.
            return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Move the cursor right.
        case 111: {
            // Send SAFEPAD Command.
            byte[] SAFEPADCommandResponse = transportLayer(AFFICHE_CURSRIGHT, timeout);

            // Process SAFEPAD Response.
            return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Set the cursor to the end or the last position.
        case 112:
        // Both end-of-line operations send the same instruction.
        case 113: {
            // Send SAFEPAD Command.
            byte[] SAFEPADCommandResponse = transportLayer(AFFICHE_CURSCHLN, timeout);

            // Process SAFEPAD Response.
            return(SAFEPADResponseProcessing(SAFEPADCommandResponse));
        }
        //---------------------------------------------------------
        // Do PIN Unsafe.
        case 301: {
            // Perform an unsafe PIN verification.
            if (command.length != 8) {
                return(STSSerialPortConstants.INVALID_INSTRUCTION);
            }
            byte[] pinData = new byte[2];
            //Load the smart card ICC response
            pinData[0] = command[5];
            pinData[1] = command[6];
            return(doPINUnsafe(pinData,false,timeout));
        }
        //---------------------------------------------------------
        // Do encrypted PIN Unsafe.
        case 302: {
            // Perform an encrypted PIN verification.
            if (command.length < 10) {
                return(STSSerialPortConstants.INVALID_INSTRUCTION);
            }
            byte[] pinData = new byte[command.length - 6];
            //Load the smart card ICC response
            System.arraycopy(command,5,pinData,0,pinData.length);
            return(doPINUnsafe(pinData,true,timeout));
        }
        //---------------------------------------------------------
        // Default.
        default: {
            // Not supported by this reader.
            return(STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);
        }
        }
    }

    //----------------------------------------------------------
    // Protocol layer support methods.
    // A method for turning the SAFEPAD protocol into APDU response values
    private byte[] unpackSAFEPADResponse(byte[] SAFEPADResponse)
    {
        //Adjust the SAFEPAD response for APDU
        byte[] response = new byte[SAFEPADResponse.length + 2];
        System.arraycopy(SAFEPADResponse,0,response,0,SAFEPADResponse.length);
        response[response.length-2] = RESP_OK[0];
        response[response.length-1] = RESP_OK[1];
        return(response);
    }

    /**
     * Turns a device status into a reply. Zero becomes 9000. 0x8E becomes the event byte plus its
     * data byte. Every other status becomes three bytes: the device status followed by the general
     * error code, whose second byte is replaced according to the status group.
     */
    private byte[] SAFEPADResponseProcessing(byte[] SAFEPADResponse)
    {
        // If no error was detected.
        if(SAFEPADResponse[0] == SAFEPAD_OK) {
            // Success.
            return(RESP_OK);
        }

        // Otherwise, an error was detected.
        // Reset the error code to the general error value.
        byte[] ErrorResponse = new byte[3];
        // Statuses that match no group keep the general error's own second byte.
        ErrorResponse[0] = SAFEPADResponse[0];
        ErrorResponse[1] = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0];
        ErrorResponse[2] = STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1];

        // Allocate error codes according to various error codes
        switch (SAFEPADResponse[0])
        {
        //----------------------------------------------------------
        // Smart card event: pass on the event and its data byte.
        case (byte)0x8E:
        {
            ErrorResponse = new byte[2];
            ErrorResponse[0] = SAFEPADResponse[0];
            ErrorResponse[1] = SAFEPADResponse[1];
            break;
        }
        //----------------------------------------------------------
        // Card power on errors.
        case (byte)0xA0:
        case (byte)0xA2:
        case (byte)0xA3:
        case (byte)0xA4:
        case (byte)0xE0:
        case (byte)0xE2:
        case (byte)0xE3:
        case (byte)0xE7:
        {
            ErrorResponse[2] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
            break;
        }
        //----------------------------------------------------------
        // Card not present
        case (byte)0xF7:
        case (byte)0xFB:
        {
            ErrorResponse[2] = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
            break;
        }
        //----------------------------------------------------------
        // Serial communication errors
        case (byte)0xFF:
        {
            ErrorResponse[2] = STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1];
            break;
        }
        //----------------------------------------------------------
        // Rejected commands
        case (byte)0x01:
        case (byte)0x04:
        case (byte)0x0A:
        {
            ErrorResponse[2] = STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
            break;
        }
        //----------------------------------------------------------
        // Timeout
        case (byte)0x22:
        {
            ErrorResponse[2] = STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1];
            break;
        }
        //----------------------------------------------------------
        // Default
        default:
        {
            break;
        }
        }//End-Switch
        return(ErrorResponse);
    }

    private final int comms_tries_max = 3;
    private final byte Tx224_ACK  =  0x68; // 'h'
    private final byte Rx224_ACK  =  0x62; // 'b'
    private final byte Tx224_ACKe =  0x69; // 'i'
    private final byte Rx224_ACKe =  0x63; // 'c'
    private final byte Tx224_NAK  = -0x18;
    private final byte Rx224_NAK  = -0x1e;
    private final byte Tx224_NAKe = -0x17;
    private final byte Rx224_NAKe = -0x1d;
    private final byte F224_STX   =  0x02;
    private final byte F224_ETX   =  0x03;

    /**
     * Sends one framed binary command and returns the unpacked payload, or a two-byte serial error
     * code. The dialogue is tried up to comms_tries_max times; a response that cannot be unpacked
     * counts as a failed try. Synchronized so two callers never interleave frames on the port.
     */
    public synchronized byte[] transportLayer(byte[] SAFEPADCommand, int timeout)
    {
        // Default error - communications error.

        try {
            //----------------------------------------------------------
            // If the element is not powered on abort the command.
            if(!state) {
                return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);
            }

            //----------------------------------------------------------
            // Pack the SAFEPAD command.
            byte[] packedCommand = pack224(SAFEPADCommand);
            if (packedCommand == null)
            return(STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR);

            //----------------------------------------------------------
            // Frame the command.
            // Copy in the packed command.
            byte[] framedCommand = new byte[packedCommand.length + 2];
            System.arraycopy(packedCommand,0,framedCommand,1,packedCommand.length);
            framedCommand[0                  ] = F224_STX;
            framedCommand[framedCommand.length - 1] = F224_ETX;

            //----------------------------------------------------------
            // Attempt the dialogue multiple times.
            for(int comms_tries=0;comms_tries<comms_tries_max;comms_tries++) {

                //------------------------------------------------------
                // If no response is received, fail the dialogue.
                byte[] framedResponse = port.physicalLayer(framedCommand, timeout);
                // An empty read ends the dialogue at once, without using the remaining tries.
                if(framedResponse.length == 0) {
                    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING; // SP error.
                }

                //------------------------------------------------------
                // Start a new transaction on error.
                // If a serial error was detected by the PC.
                if(framedResponse[0] != F224_STX) {
                    //--------------------------------------------------
                    // Return the serial error.
                    if(framedResponse.length == 2
                    && framedResponse[0] ==  STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[0]
                    && framedResponse[1] ==  STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1]) {
                        return(framedResponse);
                    }
                    //--------------------------------------------------
                    // Start a new transaction on all other errors.
                    continue;
                }

                //------------------------------------------------------
                // Start a new transaction on error.
                // If the transmission is correctly terminated.
                if(framedResponse[framedResponse.length-1] == F224_ETX
                && framedResponse.length >= 2) {
                    //--------------------------------------------------
                    // Unpack the response.
                    byte[] responseBody = new byte[(framedResponse.length-2)];
                    System.arraycopy(framedResponse,1,responseBody,0,responseBody.length);
                    byte[] SAFEPADResponse;
                    if((SAFEPADResponse = unpack224(responseBody)) != null) {
                        return(SAFEPADResponse); // Success.
                    }
                }
            }
        } catch(IOException e) {
            return(new STSCardReaderException(e.toString()).getErrorResponse());
        } catch(UnsupportedCommOperationException e) {
            return(new STSCardReaderException(e.toString()).getErrorResponse());
        }

        // Reached when every try produced an unusable frame.
        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
    }

    /**
     * Same dialogue as transportLayer, but the packed command is sent as ASCII hex followed by
     * ETX, with no STX. Only the baud rate change uses this path.
     */
    private byte[] transportLayerASCII(byte[] SAFEPADCommand, int timeout) {
        // Default error - communications error.

        try {
            //----------------------------------------------------------
            // If the element is not powered on abort the command.
            if(!state) {
                return(STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR);
            }

            //----------------------------------------------------------
            // Pack the SAFEPAD command.
            byte[] packedCommand;
            if((packedCommand = pack224(SAFEPADCommand)) == null)  {
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
            }

            //----------------------------------------------------------
            // Convert to ASCII hex characters.
            // Convert to a String.
            String stringCommand = STSPacking.fromPackedByte(packedCommand,0,packedCommand.length);
            // Append the End Of Transmission.
            stringCommand = stringCommand + (char)F224_ETX;
            // Convert to byte array.
            byte[] asciiCommand = stringCommand.getBytes();

            //----------------------------------------------------------
            // Attempt the dialogue multiple times.
            for(int comms_tries=0;comms_tries<comms_tries_max;comms_tries++) {

                //------------------------------------------------------
                // If no response is received, fail the dialogue.
                byte[] asciiResponse = port.physicalLayer(asciiCommand, timeout);
                if(asciiResponse.length == 0) {
                    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                }

                //------------------------------------------------------
                // Start a new transaction on error.
                // If a serial error was detected by the PC
                if(asciiResponse.length == 2
                && asciiResponse[0] ==  STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[0]
                && asciiResponse[1] ==  STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR[1]) {
                    //--------------------------------------------------
                    // Return the serial error.
                    return(asciiResponse);
                }

                //------------------------------------------------------
                // Start a new transaction on error.
                // If the transmission is correctly terminated.
                if(asciiResponse[asciiResponse.length-1] == F224_ETX
                && asciiResponse.length >= 4) {
                    //--------------------------------------------------
                    // Convert the response to binary.
                    byte[] packedResponse = new byte[asciiResponse.length / 2];
                    try {
                        STSPacking.toPackedByte(packedResponse,0,new String(asciiResponse),0,asciiResponse.length-1);
                    }
                    catch(STSPackingException e) {
                        continue;
                    }
                    //--------------------------------------------------
                    // Unpack the response and return the response if valid.
                    byte[] SAFEPADResponse;
                    if((SAFEPADResponse = unpack224(packedResponse)) != null) {
                            return(SAFEPADResponse);
                    }
                }
            }

        } catch(IOException e) {
            return(new STSCardReaderException(e.toString()).getErrorResponse());
        } catch(UnsupportedCommOperationException e) {
            return(new STSCardReaderException(e.toString()).getErrorResponse());
        }
        return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
    }

    /**
     * Wraps a payload in the SafePad link format: an ACK-style type byte, a length field, the
     * payload and a trailing LRC byte. Payloads of up to 254 bytes use the short form, payloads of
     * 255 to 300 bytes use the long form, and anything longer returns null. The caller adds STX
     * and ETX around the result.
     */
    private byte[] pack224(byte[] data)
    {
        //----------------------------------------------------------
        // Prepare.
        byte[] response = null;
        int destPtr = 0;

        //----------------------------------------------------------
        // Determine where to copy the data.
        if(data.length <= 254) {
            // Small packet.
            response = new byte[data.length + 3];
            response[destPtr++] = Tx224_ACK;
            response[destPtr++] = (byte)(data.length);
        } else {
            if(data.length > 300) {
                // Length out of range.
                return null;
            }
            // Large packet.
            response = new byte[data.length + 5];
            response[destPtr++] = Tx224_ACKe;
            response[destPtr++] = 0;
            response[destPtr++] = (byte)(data.length / 256);
            response[destPtr++] = (byte)(data.length % 256);
        }

        //----------------------------------------------------------
        // Copy in data.
        System.arraycopy(data,0,response,destPtr,data.length);

        //----------------------------------------------------------
        // Append the LRC.
        int lrc_byte = response.length - 1;
        // The slot is zeroed first because the loop XORs into it in place. The loop bound stops
        // before the LRC slot, so it never folds itself in.
        response[lrc_byte] = 0;
        for(int ix=0;ix<(response.length-1);ix++) {
            response[lrc_byte] ^= response[ix];
        }

        //----------------------------------------------------------
        // Return.
        return response;
    }

    /**
     * Reverses the receive-side framing once STX and ETX have been stripped. It returns the bare
     * payload, or null when the type byte, the length field or the LRC does not match. A null
     * return makes the transport layers retry.
     */
    private byte[] unpack224(byte[] data)
    {
        //----------------------------------------------------------
        // Prepare.
        byte[] response = null;
        byte lrc = 0x00;

        //----------------------------------------------------------
        // Determine how to handle the data.
        if(data.length > 3
        && data[0] == Rx224_ACK) {
            // Small packet.
            if(data.length - 3 != (0x000000FF & data[1])) {
                // Incorrect length.
                return null;
            }
            // Calculate the LRC.
            for(int ix=0;ix<data.length;ix++) {
                lrc ^= data[ix];
            }
            // Allocate space for the response.
            response = new byte[data.length - 3];
        } else if(data.length > 5
        && data[0] == Rx224_ACKe) {
            // Large packet.
            if(data[1] != 0) {
                // Error.
                return null;
            }
            if(data.length - 5 != ((0x000000FF & data[2]) * 256 + (0x000000FF & data[3]))) {
                // Incorrect length.
                return null;
            }
            // Calculate the LRC.
            for(int ix=0;ix<data.length;ix++) {
                lrc ^= data[ix];
            }
            // Allocate space for the response.
            response = new byte[data.length - 5];
        } else {
            // Unrecognised sequence.
            return null;
        }

        //----------------------------------------------------------
        // Fail if the LRC is incorrect.
        if(lrc != 0) {
            // LRC does not match.
            return null;
        }

        //----------------------------------------------------------
        // Copy out the payload.
        System.arraycopy(data,(data.length-response.length-1),response,0,response.length);

        return response;
    }

    /**
     * Tells the serial port layer whether the bytes received so far make up a complete frame. It
     * answers false only while a frame that has started correctly is still short. Any buffer that
     * cannot be a valid frame answers true, so the read ends and the transport layer sees the
     * error.
     */
    public boolean isNotify(byte[] data, int length)
    {
        //----------------------------------------------------------
        // Determine if a full packet has been received.
        switch (length) {
        //----------------------------------------------------------
        // Empty.
        case 0: {
            return(true);
        }
        //----------------------------------------------------------
        // One byte.
        case 1: {
            // Not the start of a packet.
            if (data[0] != F224_STX) {
                return(true);
            }
            break;
        }
        //----------------------------------------------------------
        // Two, three and four bytes.
        case 2:
        case 3:
        case 4: {
            // Not the start of a packet.
            if (data[0] != F224_STX) {
                return(true);
            }
            // By the second byte a device frame must carry one of the two receive type markers.
            // Anything else ends the read.
            if(data[1] != Rx224_ACK && data[1] != Rx224_ACKe) {
                return(true);
            }
            break;
        }

        //----------------------------------------------------------
        // Default. Five or more bytes.
        default: {
            // Not the start of a packet.
            if (data[0] != F224_STX) {
                return(true);
            }
            // Short packet
            if (data[1] == Rx224_ACK) {
                // We don't have the minimum number of bytes yet so wait.
                if ((length -5) < (0x000000FF & data[2])) {
                    return(false);
                }
                // The packet is complete.
                return(true);
            }
            // Long packet
            else if (data[1] == Rx224_ACKe) {
                // We don't have the minimum number of bytes yet so wait.
                if((length - 7) < ((0x000000FF & data[3])*256 + (0x000000FF & data[4]))) {
                    return(false);
                }
                // The packet is complete.
                return(true);
            }
            // Unrecognised packet type.
            return(true);
        }
        }//End-Switch
        // Reached only for a one-byte STX or a two-to-four-byte prefix that is still valid, where
        // more data is needed.
        return(false);
    }

    /**
     * Clears the card power flag and restores the 15000 ms default for the insert, remove and key
     * waits. It runs when the driver opens and on every baud rate change.
     */
    final void reset() {
        powerOn = false;
        iWaitInsertTime = 15000;
        iWaitRemoveTime = 15000;
        iwaitKeyPress   = 15000;
    }

    /**
     * The terminal's PIN verification setting chooses between the enhanced and basic dialogues.
     * Both return a two-byte status word.
     */
    private byte[] doPINUnsafe(byte[] pinData, boolean enciphered, int timeout) {
        if(terminal.pinVerification instanceof enhancedPinVerification) {
            return(doPINUnsafeEnhanced(pinData, enciphered, timeout));
        } else {
            return(doPINUnsafeBasic(pinData, enciphered, timeout));
        }
    }

    // Random padding for the enciphered PIN block.
    Random randno = new SecureRandom();

    /**
     * Collects a PIN of 4 to 12 keys and sends VERIFY, either plain or as an enciphered block. ix
     * counts the digits entered; each "ix--" cancels the loop's own increment. The card's status
     * word is returned, 8E00 if the pad fails, or FFFF when the PIN is bypassed.
     */
    private byte[] doPINUnsafeEnhanced(byte[] pinData, boolean enciphered, int timeout) {
        //----------------------------------------------------------
        // Prepare.
        // Messages to display.
        final String msgEnterPIN = "ENTER PIN       ";
        final String msgPIN      = "PIN             ";
        // Responses to return.
        final byte[] badPad = {(byte)0x8E,0};
        final byte[] bypassPIN = {(byte)0xFF,(byte)0xFF};
        // Variables.
        StringBuffer PIN = new StringBuffer();
        byte[] response;

        //----------------------------------------------------------
        // Notify the cardholder.
        Toolkit.getDefaultToolkit().beep();
        // This stops the display command from relighting LED1 during entry. Every exit from this
        // method sets the flag back.
        protectPowerIndicator = false;
        response = displayText(1,2,msgEnterPIN,false);
        if(response == null
        || response.length != 2
        || response[0] != (byte)0x90
        || response[1] != 0x00) {
            protectPowerIndicator = true;
            return(badPad);
        }

        //----------------------------------------------------------
        // Receive the PIN.
        for(int ix=0; ; ix++) {
            //----------------------------------------------------------
            // Wait for key.
            response = getKey();
            //----------------------------------------------------------
            // If an error occured, stop with the key response.
            if(response == null
            || response.length  < 2
            || response[response.length - 2] != (byte)0x90
            || response[response.length - 1] != 0x00) {
                break;
            }
            //----------------------------------------------------------
            // If the key is enter.
            else if(response[0] == 0x0D) {
                //------------------------------------------------------
                // Beep if fewer than 4 digits were entered.
                if(ix < 4) {
                    Toolkit.getDefaultToolkit().beep();
                    ix--;
                    continue;
                }
                //------------------------------------------------------
                // Prepare.
                int PINlength = PIN.length();
                // Plain VERIFY template. Byte 5 starts as 0x20 and receives the digit count in its
                // low nibble; bytes 6 to 12 take the packed digits over an FF background.
                byte[] command = {0x00,0x20,0x00,(byte)0x80,0x08,0x20,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
                //------------------------------------------------------
                // Build the command APDU.
                // Insert PIN digits.
                try {
                    STSPacking.toPackedByte(command,6,PIN.toString(),0,PINlength);
                }
                catch(STSPackingException e) {
                    response = bypassPIN;
                    break;
                }
                // Insert final length tag.
                command[5] |= (byte)(PINlength & 0x0F);
                // Padded with 'FF' and ensure the last digit is 'F'.
                if(PINlength%2 != 0) {
                    command[(PINlength/2) + 6] |= 0x0F;
                }
                //------------------------------------------------------
                // Encipher the PIN block when requested.
                if(enciphered) {
                    // Modulus and exponent present.
                    // Build a recovered data block.
                    byte[] recovered = new byte[pinData.length - 3];
                    // The block must hold at least 17 bytes.
                    if(recovered.length < 17) {
                        response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                        break;
                    }
                    // Randomise.
                    randno.nextBytes(recovered);
                    recovered[0] = (byte)0x7F;
                    // Embed the ICC PIN.
                    System.arraycopy(command,5,recovered,1,8);
                    // Request an unpredictable number from the ICC.
                    byte[] getChallenge = {0,(byte)0x84,0,0,0x00};
                    // GET CHALLENGE with Le 0 must return 8 bytes plus the status word, making 10
                    // bytes in total.
                    response = exchangeAPDU(getChallenge,timeout);
                    // Stop with the ICC response on error.
                    if(response[response.length - 2] != (byte)0x90
                    || response[response.length - 1] != 0x00) {
                        break;
                    }
                    // Looks bad if the unpredictable number cannot be obtained.
                    if(response.length!= 10) {
                        response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                        break;
                    }
                    // Embed the ICC unpredictable number.
                    System.arraycopy(response,0,recovered,9,8);
                    // **** Recover the encipherment. ****
                    byte[] modulus = new byte[pinData.length - 3];
                    System.arraycopy(pinData,3,modulus,0,modulus.length);
                    int    exponent;
                    // pinData[2] equal to 3 selects exponent 3; any other value selects 65537.
                    if(pinData[2] == 0x03) {
                        exponent = 0x0003;
                    } else {
                        exponent = 0x00010001;
                    }
                    try {
                        STSDa pek = new STSDa(modulus,exponent);
                        recovered = pek.recover(recovered);
                    }
                    catch(STSDaException e) {
                        response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                        break;
                    }
                    // Construct a command APDU for the enciphered data.
                    byte[] preCommand = {0x00,0x20,0x00,(byte)0x88,0x00};
                    command= new byte[preCommand.length + recovered.length];
                    System.arraycopy(preCommand,0,command,0,preCommand.length);
                    System.arraycopy(recovered ,0,command,preCommand.length,recovered.length);
                    // Enciphered VERIFY uses P2 0x88, with Lc set to the block length.
                    command[4] = (byte)recovered.length;
                }
                //------------------------------------------------------
                // Send the APDU containing the PIN.
                response = exchangeAPDU(command,timeout);
                break;
            }
            //----------------------------------------------------------
            // If the key is CLEAR.
            else if(response[0] == (byte)0xC1) {
                //------------------------------------------------------
                // Do nothing if the length is 0.
                if(ix == 0) {
                    Toolkit.getDefaultToolkit().beep();
                    ix--;
                }
                //------------------------------------------------------
                // Remove the last character.
                else {
                    // Removing a digit blanks its star at column 5 plus its index, then shortens
                    // the buffer to match.
                    ix--;
                    //--------------------------------------------------
                    displayText(5+ix,2," ",false);
                    PIN.setLength(ix);
                    //--------------------------------------------------
                    ix--; // Also allows for ix++ afterwards.
                }
                continue;
            }
            //----------------------------------------------------------
            // If the key is ESC.
            else if(response[0] == 0x1B) {
                //------------------------------------------------------
                // Bypass the PIN if no digits were entered.
                if(ix == 0) {
                    Toolkit.getDefaultToolkit().beep();
                    response = bypassPIN;
                    break;
                }
                //------------------------------------------------------
                // Remove all digits.
                //--------------------------------------------------
                ix = 0;
                PIN.setLength(ix);
                //--------------------------------------------------
                ix--; // Also allows for ix++ afterwards.
                //--------------------------------------------------
                displayText(1,2,msgPIN,false);
            }
            //----------------------------------------------------------
            // For all other keys.
            else {
                //------------------------------------------------------
                // If the length < 12.
                if(ix < 12) {
                    // And no invalid keys are entered.
                    if(     response[0] != '.'
                    &&      response[0] != '*'
                    ) {
                        //--------------------------------------------------
                        // Save the key and display a star.
                        PIN.append((char)response[0]);
                        //--------------------------------------------------
                        if(ix==0) {
                            displayText(1,2,msgPIN,false);
                        }
                        // Stars start at column 5, after the four-letter "PIN " label.
                        displayText(5+ix,2,"*",false);
                        //--------------------------------------------------
                        continue;
                    }
                }
                //------------------------------------------------------
                // Invalid key entered.
                Toolkit.getDefaultToolkit().beep();
                ix--; // Also allows for ix++ afterwards.
            }
        }

        //----------------------------------------------------------
        // Keep only the status word.
        if(response == null || response.length < 2) {
            response = badPad;
        }
        else if(response.length > 2) {
            byte[] temp = new byte[2];
            temp[0] = response[response.length - 2];
            temp[1] = response[response.length - 1];
            response = temp;
        }

        protectPowerIndicator = true;
        return(response);
    }

    /**
     * Same PIN entry as the enhanced dialogue, with its own prompts and stars starting at column
     * 3. After a wrong PIN reported as 63Cx with tries remaining, the buffer and prompt are
     * cleared and entry starts again inside the same call.
     */
    private byte[] doPINUnsafeBasic(byte[] pinData, boolean enciphered, int timeout) {
        //----------------------------------------------------------
        // Prepare.
        // Messages to display.
        final String msgEmvelink = "  - Emvelink - ";
        final String msgXnclEnt  = "CANCEL OR ENTER";
        final String msgEnterPIN = "   ENTER PIN   ";
        final String msgBadPIN   = " INCORRECT PIN ";
        final String msgGoodPIN  = "     PIN OK    ";
        final String msgPseWait  = "  PLEASE WAIT  *";
        final String msgTryAgain = "   TRY AGAIN   ";
        final String msgLastTry  = "    LAST TRY   ";
        // Responses to return.
        final byte[] bypassPIN = {(byte)0xFF,(byte)0xFF};
        final byte[] stuckPIN  = {(byte)0xFF,(byte)0xFE};
        final byte[] badPad    = {(byte)0x8E,0};
        // Variables.
        StringBuffer PIN = new StringBuffer();
        byte[] response;
        // Zero until the first wrong-PIN response. After that it holds the tries the card should
        // report next.
        int pinDecrementChecker = 0;

        //----------------------------------------------------------
        // Notify the cardholder.
        Toolkit.getDefaultToolkit().beep();
        response = displayText(0,0,msgEnterPIN,true);
        if(response == null
        || response.length < 2
        || response[response.length - 2] != (byte)0x90
        || response[response.length - 1] != 0x0) {
            displayText(1,1,msgEmvelink,true);
            displayText(1,2,msgPseWait,false);
            return(badPad);
        }

        //----------------------------------------------------------
        // Receive the PIN, starting again after each incorrect PIN.
        retry:
        for(;;) {
            //------------------------------------------------------
            // Receive PIN digits.
            for(int ix=0; ; ix++) {
                //--------------------------------------------------
                // Wait for key.
                response = getKey();

                //--------------------------------------------------
                // If an error occured, stop with the key response.
                if(response == null
                || response.length  < 2
                || response[response.length - 2] != (byte)0x90
                || response[response.length - 1] != 0x00) {
                    break retry;
                }
                //--------------------------------------------------
                // If the key is enter.
                else if(response[0] == 0x0D) {
                    //------------------------------------------
                    // Beep if fewer than 4 digits were entered.
                    if(ix < 4) {
                        Toolkit.getDefaultToolkit().beep();
                        ix--;
                        continue;
                    }
                    //------------------------------------------
                    displayText(1,2,msgPseWait,false);

                    //--------------------------------------------------
                    // Prepare.
                    int PINlength = PIN.length();
                    byte[] command = {0x00,0x20,0x00,(byte)0x80,0x08,0x20,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};

                    //--------------------------------------------------
                    // Build the command APDU.
                    // Insert PIN digits.
                    try {
                        STSPacking.toPackedByte(command,6,PIN.toString(),0,PINlength);
                    }
                    catch(STSPackingException e) {
                        response = bypassPIN;
                        break retry;
                    }
                    // Insert final length tag.
                    command[5] |= (byte)(PINlength & 0x0F);
                    // Padded with 'FF' and ensure the last digit is 'F'.
                    if(PINlength%2 != 0) {
                        command[(PINlength/2) + 6] |= 0x0F;
                    }

                    //--------------------------------------------------
                    // Encipher the PIN block when requested.
                    if(enciphered) {
                        // Modulus and exponent present.
                        // Build a recovered data block.
                        byte[] recovered = new byte[pinData.length - 3];
                        // The block must hold at least 17 bytes.
                        if(recovered.length < 17) {
                            response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                            break retry;
                        }
                        // Randomise.
                        randno.nextBytes(recovered);
                        recovered[0] = (byte)0x7F;
                        // Embed the ICC PIN.
                        System.arraycopy(command,5,recovered,1,8);
                        // Request an unpredictable number from the ICC.
                        byte[] getChallenge = {0,(byte)0x84,0,0,0x00};
                        response = exchangeAPDU(getChallenge,timeout);

                        // Stop with the ICC response on error.
                        if(response[response.length - 2] != (byte)0x90
                        || response[response.length - 1] != 0x00) {
                            break retry;
                        }
                        // Looks bad if the unpredictable number cannot be obtained.
                        if(response.length!= 10) {
                            response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                            break retry;
                        }
                        // Embed the unpredictable number.
                        System.arraycopy(response,0,recovered,9,8);
                        // **** Recover the encipherment. ****
                        byte[] modulus = new byte[pinData.length-3];
                        System.arraycopy(pinData,3,modulus,0,modulus.length);
                        int    exponent;
                        if(pinData[2] == 0x03) {
                            exponent = 0x0003;
                        } else {
                            exponent = 0x00010001;
                        }
                        try {
                            STSDa pek = new STSDa(modulus,exponent);
                            recovered = pek.recover(recovered);
                        }
                        catch(STSDaException e) {
                            response = STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                            break retry;
                        }
                        // Construct a command APDU for the enciphered data.
                        byte[] preCommand = {0x00,0x20,0x00,(byte)0x88,0x00};
                        command= new byte[preCommand.length + recovered.length];
                        System.arraycopy(preCommand,0,command,0,preCommand.length);
                        System.arraycopy(recovered ,0,command,preCommand.length,recovered.length);
                        command[4] = (byte)recovered.length;
                    }

                    //----------------------------------------------------------
                    response = exchangeAPDU(command,timeout);

                    //------------------------------------------------------
                    // Trap the warning byte situation.
                    if (response != null && response.length >= 2
                    && response[response.length - 2] == 0x63 && (response[response.length - 1] & 0xC0) == 0xC0) {
                        Toolkit.getDefaultToolkit().beep();
                        if((response[response.length - 1] & 0x0F) != 0) {
                            // Handle the case which some cards send back incorrect failed retries status in the response APDU
                            if (pinDecrementChecker == 0) {
                                // First failure, remember the remaining tries.
                                pinDecrementChecker = (response[response.length - 1] & 0x0F);
                            }
                            else {
                                // The remaining tries must go down by one each time.
                                pinDecrementChecker--;
                                if (pinDecrementChecker != (response[response.length - 1] & 0x0F)) {
                                    response = stuckPIN;
                                    break retry;
                                }
                            }
                            // Clear the entered PIN and let the cardholder try again.
                            PIN.setLength(0);
                            displayText(1,1,msgBadPIN,true);
                            if((response[response.length - 1] & 0x0F) ==  1) {
                                displayText(1,2,msgLastTry,false);
                            } else {
                                displayText(1,2,msgTryAgain,false);
                                // The remaining count is written at column 16, after the retry
                                // message.
                                displayText(16,2,new Integer((response[response.length - 1] & 0x0F)).toString(),false);
                            }
                            continue retry;
                        }
                    }
                    break retry;
                }
                //--------------------------------------------------
                // If the key is CLEAR.
                else if(response[0] == (byte)0xC1) {
                    //------------------------------------------
                    // Do nothing if the length is 0.
                    if(ix == 0) {
                        Toolkit.getDefaultToolkit().beep();
                        ix--;
                    }
                    //------------------------------------------
                    // Remove the last character.
                    else {
                        ix--;
                        displayText(3+ix,2," ",false);
                        PIN.setLength(ix);
                        ix--;  // Also allows for ix++ afterwards.
                    }
                    // Once fewer than four digits remain, the ENTER PIN prompt is put back.
                    if(ix<3) {
                        displayText(1,1,msgEnterPIN,false);
                    }
                }
                //--------------------------------------------------
                // If the key is ESC.
                else if(response[0] == 0x1B) {
                    //------------------------------------------
                    // Bypass the PIN if no digits were entered.
                    if(ix == 0) {
                        Toolkit.getDefaultToolkit().beep();
                        response = bypassPIN;
                        break retry;
                    }
                    //------------------------------------------
                    // Remove all digits.
                    ix = 0;
                    displayText(3+ix,2,"            ",false);
                    PIN.setLength(ix);
                    ix--;  // Also allows for ix++ afterwards.
                    if(ix<3) {
                        displayText(1,1,msgEnterPIN,false);
                    }
                }
                //--------------------------------------------------
                // For all other keys.
                else {
                    //------------------------------------------
                    // If the length < 12.
                    if(ix < 12) {
                        // And no invalid keys are entered.
                        if(     response[0] != '.'
                        &&      response[0] != '*'
                        ) {
                            //--------------------------------------
                            // Save the key and display a star.
                            PIN.append((char)response[0]);
                            //--------------------------------------
                            if(ix==0) {
                                displayText(1,1,msgEnterPIN,true);
                            }
                            else if(ix==3) {
                                displayText(1,1,msgXnclEnt,false);
                            }
                            //--------------------------------------
                            displayText(3+ix,2,"*",false);
                            //--------------------------------------
                            continue;
                        }
                    }
                    //------------------------------------------
                    // Invalid key entered.
                    Toolkit.getDefaultToolkit().beep();
                    ix--; // Also allows for ix++ afterwards.
                }
            }
        }

        //----------------------------------------------------------
        // Bypass the PIN if the response is missing or malformed.
        if(response == null || response.length < 2) {
            response = bypassPIN;
        }
        //------------------------------------------------------
        // Notify the cardholder.
        if ((response[response.length-2] == (byte)0x90) && (response[response.length-1] == (byte)0x00)) {
            displayText(1,1,msgGoodPIN,true);
            displayText(1,2,msgPseWait,false);
        } else {
            // 63C0 (no tries left) shows the incorrect PIN message. Any other failure shows the
            // banner.
            if (response[response.length-2] == (byte)0x63 && response[response.length-1] == (byte)0xC0) {
                displayText(1,1,msgBadPIN,true);
            } else {
                displayText(1,1,msgEmvelink,true);
            }
            displayText(1,2,msgPseWait,false);
        }

        //------------------------------------------------------
        // Keep only the status word.
        if(response.length > 2) {
            byte[] temp = new byte[2];
            temp[0] = response[response.length - 2];
            temp[1] = response[response.length - 1];
            response = temp;
        }

        return(response);
    }
}
