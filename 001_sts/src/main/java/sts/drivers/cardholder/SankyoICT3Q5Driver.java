package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * <p>Title: Sankyo Serial Port Hybrid Smart Card Reader Driver</p>
 * <p>Description: This is the driver for the Sankyo Serial Port Hybrid Smart Card Reader </p>
 *
 * @version 1.00
 */

public class SankyoICT3Q5Driver extends STSSerialHybridCardReader {

    private static final String version = "Sankyo ICT3Q5 Serial Port Hybrid Smart Card Reader 1.00 21/02/2003";

    /**
     * Translates the incoming APDU into one of the command codes below.
     */
    protected STSAPDUTranslator translator = new STSAPDUTranslator();



    /**
     * Set the flag to use the transparent mode protocol
     */
    protected boolean transportProtocol;

    /**
     * The flag indicating if the card is in
     */
    protected boolean insertStatus;

    /**
     * Cached magnetic stripe track 2 data, read when the card is first detected as fully inserted.
     */
    protected byte[] track2;

    /**
     * Port parity
     */
    private final String PORT_PARITY = "Even";

    /**
     * The timeout value for waiting for card insert before we decide to give up.
     */
    protected int iWaitInsertTime = 15000;



    /**
     * Comms selection
     */
    private final boolean use8BitProtocol = true;


/***************************************************************
 *          THE COMMANDS SUPPORTED BY THIS READER              *
 ***************************************************************/

    /**
     * Reset the reader.
     */
    public final int CMD_RESET_READER = 0;



    /**
     * Read the firmware version from the reader.
     */
    public final int CMD_READ_VERSION = 1;


    /**
     * Read the reader capabilities.
     */
    public final int CMD_READ_CAPABILITIES = 2;



    /**
     * Read the time/date from the reader.
     */
    public final int CMD_READ_DATE_TIME = 3;


    /**
     * Set the time/date from the reader.
     */
    public final int CMD_SET_DATE_TIME = 4;



    /**
     * Send a native command
     */
    public final int CMD_NATIVE = 5;



/*****************************************************************************************
 *                      BASIC CARD PROCESSING COMMANDS                                   *
 *****************************************************************************************/

    /**
     * Command used to sense card presence (and teach mode)
     */
    public final int CMD_CARD_INSERTION = 6;

    /**
     * Command used to wait for card insertion
     */
    public final int CMD_WAIT_INSERTION = 7;


    /**
     * Command used to wait for card removal
     */
    public final int CMD_WAIT_REMOVAL = 8;


    /**
     * Command used to Power Down the card.
     */
    public final int CMD_POWER_DOWN = 9;

    /**
     * Command used to Power Up a cold card.
     */
    public final int CMD_POWER_UP = 10;


    /**
     * Command used to Warm Reset the card.
     */
    public final int CMD_WARM_RESET = 11;



    /**
     * Command used to set the card profile into the reader.
     */
    public final int CMD_SET_CARD_PROFILE = 12;


    /**
     * Command used to set the transport layer protocol
     */
    public final int CMD_SET_TRANSPORT_PROTOCOL = 13;


/*****************************************************************************************
 *                      MAGNETIC STRIPE COMMANDS                                         *
 *****************************************************************************************/

    /**
     * The command used to read the magnetic stripe
     */
    public final int CMD_READ_MAG_STRIPE = 14;




/*****************************************************************************************
 *                      BASIC USER INTERFACE COMMANDS                                    *
 *****************************************************************************************/

    /**
     * The command used to print to the display
     */
    public final int CMD_DISPLAY_STRING = 15;


    /**
     * The command used to print to the printer
     */
    public final int CMD_PRINT_STRING = 16;


    /**
     * The command used to read the keypad - Keypad Input
     */
    public final int CMD_READ_KEYPAD = 17;


    /**
     * The command used to operate the beeper
     */
    public final int CMD_BEEP = 18;



    /**
     * Command used to Control the on-board LEDs
     */
    public final int CMD_LED_CONTROL = 19;


/*****************************************************************************************
 *                      CARD EXCHANGE COMMANDS                                           *
 *****************************************************************************************/

    /**
     * Exchange APDU - send whatever APDU has been given to the card
     */
    public final int CMD_APDU = 20;



    /**
     * Card Insertion Prohibit.
     */
    public final int CMD_INSERT_PERMISSION_NO = 21;


    /**
     * Card Insertion Permission.
     */
    public final int CMD_INSERT_PERMISSION_YES = 22;


    /**
     * Eject the card
     */
    public final int CMD_EJECT_CARD = 23;



    /**
     * Retain the card
     */
    public final int CMD_RETAIN_CARD = 24;


/*****************************************************************************************
 *                      SANKYO SPECIFIC USER INTERFACE COMMANDS                          *
 *****************************************************************************************/

    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_DISPLAY_CONTROL = 100;

    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_DISPLAY_OFF = 100;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_DISPLAY_ON = 101;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_DISPLAY_BACK_LIGHTING_OFF = 102;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_DISPLAY_BACK_LIGHTING_ON  = 103;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_DISPLAY_CLEAR_HOME = 104;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_CURSOR_HOME = 105;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_SHOW_CURSOR = 106;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_BLINK_CURSOR = 107;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_BLINK_CHARACTER_AT_CURSOR = 108;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_HIDE_CURSOR = 109;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_CURSOR_LEFT = 110;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_CURSOR_RIGHT = 111;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_CURSOR_TO_START_OF_PREVIOUS_LINE = 112;


    /**
     * Command used Manipulate the Display.
     */
    public final int CMD_CURSOR_TO_START_OF_NEXT_LINE = 113;




    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_PRINTER_CONTROL = 200;

    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_ADVANCE_ONE_LINE= 200;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_LEFT_JUSTIFY_TEXT = 201;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_RIGHT_JUSTIFY_TEXT = 202;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_CENTRE_JUSTIFY_TEXT = 203;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_USE_VERY_SMALL_FONT = 204;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_USE_SMALL_FONT = 205;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_USE_NORMAL_FONT = 206;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_USE_STANDARD_FONT = 207;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_PRINT_UPSIDE_DOWN = 208;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_PRINT_CORRECT_WAY_UP = 209;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_PRINT_GRAPHICS = 210;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_PRINT_TEXT = 211;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_OPERATE_GUILLOTINE = 212;


    /**
     * Command used Manipulate the Printing system.
     */
    public final int CMD_PRINTER_TEST = 213;




    /**
     * Command used Manipulate the Keypad
     */
    public final int CMD_KEYPAD_CONTROL = 300;

    /**
     * Command used Manipulate the Keypad
     */
    public final int CMD_SET_CLICK = 300;


    /**
     * Command used Manipulate the Keypad
     */
    public final int CMD_PLAINTEXT_PIN = 301;


    /**
     * Command used Manipulate the Keypad
     */
    public final int CMD_ENCIPHERED_PIN = 302;





    /**
     * The ICT3Q5 Default Capabilities
     */
    private static final byte[] CAPABILITIES_ICT3Q5 = {
        (byte)   0,
        (byte)-125,
        (byte)   0,
        (byte)   0,
        (byte)   0,
        (byte)   1,
        (byte)   7,
        (byte)   0,
        (byte)   0,
        (byte)   0,
        (byte)   0,
        (byte)   1,
        (byte)   0,
        (byte)-112,
        (byte)   0
    };




    /**
     * Positions in the reader response; E1 and E0 are Error Bytes 1 and 0.
     */
    private final int RCD = 0;
    private final int CM  = 1;
    private final int PM = 2;
    private final int PX = 2;
    private final int E1  = 3;
    private final int E0  = 4;
    private final int ST1  = 3;
    private final int ST0  = 4;
    private final int SE1 = 5;
    private final int SE0 = 6;
    private final int DSTRT  = 5;



    /**
     * Sankyo commands for the transport layer protocol
     */
    private final byte[] INITIAL_RESET_ICT3Q5   = {  0x43,0x30,0x30,0x33,0x32,0x34,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30 };               // "C00324000000000"


    private final byte[] CARD_ENTRY             = { (byte)0x43, (byte)0x32, (byte)0x30 };                           // Used to wait for card entry

    private final byte[] INSERTION_PERMISSION   = { (byte)0x43, (byte)0x3a, (byte)0x32 };                           // Allow card insertion
    private final byte[] INSERTION_PROHIBIT     = { (byte)0x43, (byte)0x3a, (byte)0x31 };                           // Prohibit card insertion

    private final byte[] REF_STD_EMV            = { (byte)0x43, (byte)0x59, (byte)0x31, (byte)0x30, (byte)0x35 };

    private final byte[] READ_VERSION           = { (byte)0x43, (byte)0x41, (byte)0x32 };

    private final byte[] POWER_UP_7_BIT         = { (byte)0x43, (byte)0x49, (byte)0x30, (byte)0x33, (byte)0x30 };
    private final byte[] POWER_UP_8_BIT         = { (byte)0x43, (byte)0x49, (byte)0x30, (byte)0x30 };


    private final byte[] CARD_INSERTION         = { (byte)0x43, (byte)0x31, (byte)0x32 };    // Sense the card insertion status
    private final byte[] ICC_PRESS              = { (byte)0x43, (byte)0x40, (byte)0x30 };    // Press the card
    private final byte[] ICC_RELEASE            = { (byte)0x43, (byte)0x40, (byte)0x32 };    // Release the card

    private final byte[] WARM_RESET             = { (byte)0x43, (byte)0x49, (byte)0x38 };
    private final byte[] POWER_DOWN             = { (byte)0x43, (byte)0x49, (byte)0x31 };


    private final byte[] RETURN_CARD            = { (byte)0x43, (byte)0x33, (byte)0x30 };    // Eject the card
    private final byte[] RETAIN_CARD            = { (byte)0x43, (byte)0x33, (byte)0x31 };    // Retain the card
    private final byte[] RETRIEVE_CARD          = { (byte)0x43, (byte)0x34, (byte)0x30 };


    private final byte[] MAG_1                  = { (byte)0x43, (byte)0x36, (byte)0x31 };    // Read mag-stripe track 1
    private final byte[] MAG_2                  = { (byte)0x43, (byte)0x36, (byte)0x32 };    // Read mag-stripe track 2
    private final byte[] MAG_3                  = { (byte)0x43, (byte)0x36, (byte)0x33 };    // Read mag-stripe track 3
    private final byte[] MAG_ALL                = { (byte)0x43, (byte)0x36, (byte)0x35 };    // Read mag-stripe track 1,2,3



    /**
     * Exchange an APDU with the card.
     */
    private final byte[] APDU                   = { (byte)0x43, (byte)0x49, (byte)0x39 };

    private final byte[] RECV_MORE_APDU        = { (byte)0x43, (byte)0x49, (byte)0x37 };    // Fetch the next part of the response



    /**
     * SANKYO Response codes:
     */
    private final byte SANKYO_OK                = 0x50;
    private final byte SANKYO_BAD               = 0x4e;

    private final byte RESP_COMPLETE            = 0x34;
    private final byte MORE_RESP_DATA           = 0x35;
    private final byte RESP_ABORT               = 0x3f;



    /**
     * Standard Response codes:
     */
    private final byte[] RESP_OK                = { (byte)0x90,(byte)0x00 };
    private final byte[] RESP_CARD_IN           = { (byte)0xff,(byte)0x90,(byte)0x00 };
    private final byte[] RESP_CARD_PART_IN2     = { (byte)0xe0,(byte)0x90,(byte)0x00 };
    private final byte[] RESP_CARD_PART_IN1     = { (byte)0xa0,(byte)0x90,(byte)0x00 };
    private final byte[] RESP_CARD_PART_IN0     = { (byte)0x50,(byte)0x90,(byte)0x00 };
    private final byte[] RESP_CARD_OUT          = { (byte)0x00,(byte)0x90,(byte)0x00 };


    private final byte INSERT_SW1               = 0x10;




    /**
     * return the version String.
     * @return
     */
    public String getVersion() {
        return version;
    }


    /**
     * Open the serial port.
     *
     * @throws STSCardReaderException if the port cannot be opened.
     */
    public void open() throws STSCardReaderException {

        super.open();

    }








/*****************************************************************************************************
 *                          PROTOCOL CODE STARTS HERE                                                *
 *****************************************************************************************************/


    /**
     * The protocol layer used for sending the message to the hybrid serial port smartcard reader.
     * The APDU is translated into a command code and the matching reader command is sent.
     * <p>
     * @param command
     * @param timeout The timeout for listening for a response.
     * @return The response from the reader, or an error response.
     */
    protected byte[] protocolLayer(byte[] command, int timeout) {


        if (!state)
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

        int APDUCode;

        try {
            APDUCode = translator.translateAPDU(command);
        }
        catch (STSCardReaderException e) {
            return e.getErrorResponse();
        }

        switch (APDUCode) {

/****************************************************************************************************
 *                                VENDOR SPECIFIC INSTRUCTIONS                                      *
 ****************************************************************************************************/
        case CMD_NATIVE:            // Send a native command
            {
                // Byte 4 is read unsigned as the length of the native command, and it must not run
                // past the end of the APDU; a 5-byte APDU with Lc 0 passes and sends an empty
                // command.
                if ((command.length < 5)||((command[4]&0xff) > command.length - 5))
                    return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

                byte[] SankyoCommand = new byte[command[4]&0xff];

                // Build the command word.
                System.arraycopy(command, 5, SankyoCommand, 0, SankyoCommand.length);

                byte[] SankyoResponse = transportLayer(SankyoCommand, timeout);

                // Only the first byte is compared with the not-responding code; any other reply,
                // error replies included, comes back whole with 90 00 added.
                if (SankyoResponse[0] != STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING[0]) {
                    byte[] response = new byte[SankyoResponse.length + 2];

                    System.arraycopy(SankyoResponse, 0, response, 0, SankyoResponse.length);
                    response[response.length - 2] = RESP_OK[0];
                    response[response.length - 1] = RESP_OK[1];

                    return response;
                }
                else {
                    return SankyoResponse;
                }

            }


/****************************************************************************************************
 *                                    READER INFORMATION COMMANDS                                   *
 ****************************************************************************************************/


        /**
         * Initial reset: reapply the port settings, then send "C00324000000000".
         */


            case CMD_RESET_READER:      // Reset the reader
            {
                // The baud rate is read back and written again unchanged, so only parity, stop
                // bits and data bits are actually forced before the reset is sent.
                int PORT_BAUDRATE = port.connection.getBaudRate();

                port.connection.setBaudRate(PORT_BAUDRATE);
                port.connection.setParity(PORT_PARITY);
                port.connection.setStopbits(1);
                port.connection.setDatabits(8);


                try {
                    port.updateSerialPortParameters(port.connection);
                }
                catch (STSSerialPortException e) {
                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
                }

                byte[] SankyoResponse = transportLayer(INITIAL_RESET_ICT3Q5, timeout);

                return SankyoResponseProcessing(SankyoResponse);
            }



            case CMD_READ_VERSION:
            {
                byte[] SankyoResponse = transportLayer(READ_VERSION, timeout);

                if ((SankyoResponse.length > 0)&&(SankyoResponse[0] == SANKYO_OK))
                    return unpackSANKYOResponse(SankyoResponse);
                else
                    return SankyoResponseProcessing(SankyoResponse);
            }




            case CMD_READ_CAPABILITIES:
                return CAPABILITIES_ICT3Q5;





            // Printer, PIN, date and time, profile, click and some display codes are refused
            // outright with no traffic to the reader.
            case CMD_ADVANCE_ONE_LINE:

            case CMD_LEFT_JUSTIFY_TEXT:

            case CMD_RIGHT_JUSTIFY_TEXT:

            case CMD_CENTRE_JUSTIFY_TEXT:

            case CMD_USE_VERY_SMALL_FONT:

            case CMD_USE_SMALL_FONT:

            case CMD_USE_NORMAL_FONT:

            case CMD_USE_STANDARD_FONT:

            case CMD_PRINT_UPSIDE_DOWN:

            case CMD_PRINT_CORRECT_WAY_UP:

            case CMD_PRINT_GRAPHICS:

            case CMD_PRINT_TEXT:

            case CMD_OPERATE_GUILLOTINE:

            case CMD_PRINTER_TEST:

            case CMD_DISPLAY_BACK_LIGHTING_ON:

            case CMD_DISPLAY_BACK_LIGHTING_OFF:

            case CMD_PLAINTEXT_PIN:

            case CMD_ENCIPHERED_PIN:

            case CMD_SHOW_CURSOR:
            case CMD_HIDE_CURSOR:
            case CMD_SET_DATE_TIME:
            case CMD_READ_DATE_TIME:
            case CMD_SET_CARD_PROFILE:
            case CMD_SET_CLICK:
            case CMD_CURSOR_HOME:
            case CMD_DISPLAY_CLEAR_HOME:
            case CMD_CURSOR_TO_START_OF_PREVIOUS_LINE:
            case CMD_CURSOR_TO_START_OF_NEXT_LINE:
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;







/****************************************************************************************************
 *                                      SMART CARD COMMANDS                                         *
 ****************************************************************************************************/

        case CMD_SET_TRANSPORT_PROTOCOL:            // Set the transport protocol
                // The transport protocol is fixed by use8BitProtocol, so this request is answered
                // OK without changing anything.
                return RESP_OK;



        case CMD_APDU:                                 // Exchange APDU - send whatever APDU has been given to the card
            return doExchangeAPDU(command, timeout);




        case CMD_WARM_RESET:
            return doAtrProcessing(transportLayer(WARM_RESET, timeout), timeout);




        // The reply to the retrieve command is ignored. The insertion check runs before power-up
        // so that the card is pressed and track 2 is cached on first detection.
        case CMD_POWER_UP:
            transportLayer(RETRIEVE_CARD, timeout);

            doCardInICT3Q5(timeout);


            return doAtrProcessing(transportLayer(POWER_UP_8_BIT, timeout),timeout);




        // Both replies are ignored, so power-down always reports OK, and it also returns the card.
        case CMD_POWER_DOWN:
            {
                byte[] SankyoResponse = transportLayer(POWER_DOWN, timeout);

                SankyoResponse = transportLayer(RETURN_CARD,timeout);


                return RESP_OK;
            }


        case CMD_INSERT_PERMISSION_NO:       // Card Insertion Prohibit.
            {
                byte[] SankyoResponse = transportLayer(INSERTION_PROHIBIT, timeout);

                return SankyoResponseProcessing(SankyoResponse);
            }


        case CMD_INSERT_PERMISSION_YES:       // Card Insertion Permission.
            {
                byte[] SankyoResponse = transportLayer(INSERTION_PERMISSION, timeout);

                return SankyoResponseProcessing(SankyoResponse);
            }




        // The card is released before it is returned; only the return command's reply is reported.
        case CMD_EJECT_CARD:                    // Eject the card
            {
                transportLayer(ICC_RELEASE, timeout);

                byte[] SankyoResponse = transportLayer(RETURN_CARD,timeout);


                return SankyoResponseProcessing(SankyoResponse);
            }

        case CMD_RETAIN_CARD:                    // Retain the card

            {
                transportLayer(ICC_RELEASE, timeout);

                byte[] SankyoResponse = transportLayer(RETAIN_CARD, timeout);

                return SankyoResponseProcessing(SankyoResponse);
            }





        case CMD_CARD_INSERTION:
            return doCardInICT3Q5(timeout);









        case CMD_WAIT_INSERTION:
        {
            if (command.length > 5) {
                if ((command[4] == 2)&&(command.length > 6)) {
                    // The wait time comes from two big-endian data bytes, used only when Lc is 2;
                    // 0x3A 0x98 gives 15000. The value is kept and reused by later calls that
                    // carry no data.
                    iWaitInsertTime = ((command[5] & 0xff) * 256 + (command[6] & 0xff));
                }
            }

            // Only a third of the stored wait time is passed to the transport layer, so the
            // default 15000 becomes 5000 per try.
            byte[] SankyoResponse = transportLayer(CARD_ENTRY, (iWaitInsertTime / 3));

            // This is an identity test: it holds only when the transport layer returned the shared
            // SERIAL_PORT_NOT_RESPONDING array itself, which it does after three silent tries.
            if (SankyoResponse == STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING) {
                // Abort the Command
                // Ignore the response from sending the <DLE><EOT> bytes.

                try {
                    // The reply to the abort is not checked, and any failure is ignored, so the
                    // caller always gets TIMEOUT_HAS_EXPIRED.
                    port.physicalLayer(DLE_EOT, timeout);
                }
                catch (Exception e) {
                }

                return STSSerialPortConstants.TIMEOUT_HAS_EXPIRED;
            }

            return SankyoResponseProcessing(SankyoResponse);
        }








        case CMD_READ_MAG_STRIPE:
            // Only a 9-byte APDU with Lc 3 and track number 2 at index 7 is served, and it returns
            // the track 2 cached at insertion rather than reading the stripe again.
            if ((command.length == 9)&&(command[4] == 3)&&(command[7] == 2))
                return track2;
            else
                return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;


        case CMD_WAIT_REMOVAL:
        case CMD_READ_KEYPAD:

        case CMD_DISPLAY_STRING:
        case CMD_PRINT_STRING:

        case CMD_DISPLAY_OFF:
        case CMD_DISPLAY_ON:
        case CMD_LED_CONTROL:


        case CMD_BEEP:
            return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;



        }



        return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
    }



    /**
     * If we've got an OK response, strip the first 5 bytes and return the rest.
     * @param SankyoResponse
     * @return
     */
    private byte[] unpackSANKYOResponse(byte[] SankyoResponse) {
        // A reply shorter than the 5-byte header is treated as success with no data.
        if (SankyoResponse.length < 5)
            return RESP_OK;


        byte[] response = new byte[SankyoResponse.length - 5];

        System.arraycopy(SankyoResponse, 5, response, 0, SankyoResponse.length - 5);

        return response;
    }




    /**
     * Processes the response from the ICT3Q5 reader
     * @param SankyoResponse
     * @return
     */
    private byte[] SankyoResponseProcessing(byte[] SankyoResponse) {
        // Error replies are 4 bytes: the reader's two ASCII error digits, then a status word whose
        // second byte is chosen by the error code below.
        byte[] errorResponse = {0, 0, STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0], STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1]} ;



        if (SankyoResponse.length <= 0) {
            return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
        }


        switch (SankyoResponse[0]) {

            // A reply starting with 0x8E is returned unchanged to the caller.
            case (byte) 0x8e:   // Passed back unchanged

                return SankyoResponse;

            case SANKYO_OK:     // Receive OK

                return RESP_OK;

            case SANKYO_BAD:    // Receive NG, the error code is in bytes E1 and E0 (2 ASCII hex digits)

                // A negative reply must reach index 4 for both error digits to be read.
                if (SankyoResponse.length <= 4) {
                    return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
                }


                // Bit register
                byte bx;

                // Byte register
                byte b;


                // The two ASCII hex digits E1 and E0 are folded into one byte: "3B" gives 0x3B.
                // Lower-case digits and non-hex bytes are not converted.
                b = SankyoResponse[E1];

                if ((b >= 0x30)&&(b <= 0x39))
                    b -= 0x30;
                else
                    if ((b >= 0x41)&&(b <= 0x46))
                        b -= 0x37;

                bx = b;


                bx <<= 4;

        
                b = SankyoResponse[E0];

                if ((b >= 0x30)&&(b <= 0x39))
                    b -= 0x30;
                else
                    if ((b >= 0x41)&&(b <= 0x46))
                        b -= 0x37;

                // Only the low digit is masked; the high nibble comes from E1 as it was, and this
                // lets results such as 0xB0 occur.
                b &= 0x0f;

                b |= bx;

                errorResponse[0] = SankyoResponse[E1];                 // Error byte w/ prefix byte set to 0x00
                errorResponse[1] = SankyoResponse[E0];                 // Error byte w/ prefix byte set to 0x00


                // Codes not listed here leave the general serial-port error word in bytes 2 and 3.
                switch (b) {

                    case 0x02:
                        errorResponse[3] = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];                // Card not present or not fully inserted
                        break;


                    case (byte) 0xb0:
                    case 0x32:
                    case 0x41:
                        errorResponse[3] = STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];                    // Command rejected
                        break;


                    case 0x00:
                    case 0x01:
                    case 0x04:
                    case 0x05:
                    case 0x0a:
                    case 0x0b:
                    case 0x0c:
                    case 0x0d:
                    case 0x0e:
                    case 0x0f:
                    case 0x10:
                    case 0x11:
                    case 0x12:
                    case 0x13:
                    case 0x14:
                    case 0x15:
                    case 0x16:
                    case 0x17:
                    case 0x18:
                    case 0x1e:
                    case 0x1f:
                    case 0x28:
                    case 0x29:
                    case 0x2b:
                    case 0x2d:
                    case 0x3c:
                    case 0x3d:
                    case 0x3e:
                    case 0x3f:
                    case 0x40:
                    case 0x42:
                    case 0x45:
                        errorResponse[3] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1]; // Generic response for card errors
                        break;
                }

                return errorResponse;                   // Return the error response.

        }


        return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
    }



    private void readTrack2(int timeout) {
        byte[] SankyoResponse = transportLayer(MAG_2, timeout);

        if ((SankyoResponse.length > 0)&&(SankyoResponse[0] == SANKYO_OK)) {
            // An OK reply with no text past the header caches a bare 90 00 as track 2.
            if (SankyoResponse.length < 5)
                track2 = RESP_OK;
            else {
                // The buffer grows by 5 bytes around the stripe text: start sentinel, end
                // sentinel, LRC and a 2-byte status word. Fifteen stripe bytes past the header
                // give 22 bytes.
                byte[] response = new byte[SankyoResponse.length - 5 + 2 + 3];
                byte lrc;
                int ix;

                // The stripe text is placed from index 1, leaving index 0 for the start sentinel.
                System.arraycopy(SankyoResponse,5,response, 1, SankyoResponse.length - 5);

                // Start sentinel
                response[0] = ';';
                lrc = ';';


                // End sentinel
                response[response.length - 4] = '?';


                // The LRC is the XOR of the start sentinel, the text and the end sentinel; with
                // ';' as the seed, the loop starts at index 1 so the sentinel is not counted
                // twice.
                for (ix = 1; ix < response.length -3; ix++)
                    lrc ^= response[ix];

                // LRC
                response[response.length - 3] = lrc;
                // Append the status word
                response[response.length - 2] = RESP_OK[0];
                response[response.length - 1] = RESP_OK[1];

                track2 = response;
            }
        }
        else eraseTrack2();


    }




    private synchronized void eraseTrack2() {
        track2 = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
    }





    private boolean isCardFullyIn() {
        return insertStatus;
    }


    private synchronized void setCardIn(boolean status) {
        insertStatus = status;
    }





    private synchronized byte[] doCardInICT3Q5(int timeout) {
        byte[] SankyoResponse = transportLayer(CARD_INSERTION, timeout);


        // The status reply needs at least 7 bytes, because index 6 holds the sensor bits tested
        // below.
        if ((SankyoResponse.length > 6)&&(SankyoResponse[0] == SANKYO_OK)) {
            // Status bytes '0' '2' at ST1/ST0 mean a fully inserted card.
            if ((SankyoResponse[3] == 0x30)&&(SankyoResponse[4] == 0x32)) {

                // Track 2 is read and the card pressed only on the first detection after a
                // card-out state, so repeated polling does not re-read the stripe or press the
                // card again.
                if (!isCardFullyIn()) {
                     readTrack2(timeout);
                     transportLayer(ICC_PRESS, timeout);
                     setCardIn(true);
                }
                return RESP_CARD_IN;
            }
            else {
                // Once the card leaves full insertion, the cached track 2 is replaced with the
                // not-inserted response, so a stale track is never returned.
                if (isCardFullyIn()) {
                     eraseTrack2();
                     setCardIn(false);
                }


                // The masks are tested in order and the first match wins, so with two bits set,
                // e.g. 0x44 and 0x48, the deeper PART_IN2 result is given.
                if ((SankyoResponse[6]&0x44) == 0x44) return RESP_CARD_PART_IN2;
                if ((SankyoResponse[6]&0x42) == 0x42) return RESP_CARD_PART_IN2;
                if ((SankyoResponse[6]&0x41) == 0x41) return RESP_CARD_PART_IN2;
                if ((SankyoResponse[6]&0x48) == 0x48) return RESP_CARD_PART_IN1;
                if ((SankyoResponse[6]&0x50) == 0x50) return RESP_CARD_PART_IN0;          // Card Partially inserted as indicated by the status reply packet

                return RESP_CARD_OUT;                                                                        // Card is out
            }
        }
        else
            return SankyoResponseProcessing(SankyoResponse);

    }


    /**
     * Processes the ATR through the Sankyo reply method.
     */
    private byte[] doAtrProcessing(byte[] SankyoResponse, int timeout) {

        if ((SankyoResponse.length > 0)&&(SankyoResponse[0] == SANKYO_OK))
            return unpackSANKYOResponse(SankyoResponse);
        else
            return SankyoResponseProcessing(SankyoResponse);
    }


    private byte[] doExchangeAPDU(byte[] command, int timeout) {

        // The 3-byte exchange command is put in front of the whole APDU as it is given.
        byte[] exchangeCommand = new byte[command.length + 3];

        System.arraycopy(APDU, 0, exchangeCommand, 0, APDU.length);
        System.arraycopy(command, 0, exchangeCommand, 3, command.length);

        byte[] exchangeResponse = transportLayer(exchangeCommand, timeout);

        // An OK reply must be at least 5 bytes long for the copies below, since the header before
        // the APDU data is taken to be 5 bytes.
        if ((exchangeResponse.length > 0)&&(exchangeResponse[0] == SANKYO_OK)) {

            if (exchangeResponse[PX] == MORE_RESP_DATA) {
                // Recover the buffer
                byte[] responseAPDU = new byte[exchangeResponse.length - 5];
                System.arraycopy(exchangeResponse,5, responseAPDU, 0, exchangeResponse.length - 5);

                // Further parts are fetched until a part is marked complete. Each part has its
                // 5-byte header stripped, and each reply must again be at least 5 bytes long.
                while (exchangeResponse[PX] != RESP_COMPLETE) {
                    exchangeResponse = transportLayer(RECV_MORE_APDU, timeout);
                    byte[] temp = new byte[responseAPDU.length + exchangeResponse.length - 5];

                    System.arraycopy(responseAPDU, 0, temp, 0, responseAPDU.length);
                    System.arraycopy(exchangeResponse,5, temp, responseAPDU.length, exchangeResponse.length - 5);

                    responseAPDU = temp;
                }

                return responseAPDU;
            }
            else {
                // A reader abort is reported as a card interface error rather than passing on a
                // partial response.
                if (exchangeResponse[PX] == RESP_ABORT)
                    return STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR;
                else {
                    byte[] responseAPDU = new byte[exchangeResponse.length - 5];
                    System.arraycopy(exchangeResponse,5, responseAPDU, 0, exchangeResponse.length - 5);

                    return responseAPDU;
                }
            }
        }
        else
            return SankyoResponseProcessing(exchangeResponse);
    }




/************************************************************************************************************************
 *                                                                                                                      *
 *                                      THE TRANSPORT LAYER PROTOCOL                                                    *
 *                                                                                                                      *
 ************************************************************************************************************************/





    private final int TXT    = 2;



    private final int WAIT_ACK              = 300;



/*********************************************************************
 *                      TRANSPORT LAYER DEFINITIONS                  *
 *********************************************************************/
    private final int comms_tries_max =          3;


    final private byte DLE =                     (byte)0x10;
    final private byte STX =                     (byte)0x02;
    final private byte ETX =                     (byte)0x03;
    final private byte ACK =                     (byte)0x06;
    final private byte NACK =                    (byte)0x15;


    final private byte STX_8BIT =                (byte)0xf2;




    final private byte[] ENQ =                   { (byte)0x05 };
    final private byte[] DLE_ENQ =               { (byte)0x10,(byte)0x05 };
    final private byte[] DLE_EOT =               { (byte)0x10,(byte)0x04 };




/*************************************************************************************************************
 *                                                                                                           *
 *                              SANKYO TRANSPORT LAYER BASIC MESSAGE FORMAT                                  *
 *                                                                                                           *
 *  8-Bit:  STX_8BIT  LEN_MSB LEN_LSB [Command Text] CRC_MSB CRC_LSB                                         *
 *                                                                                                           *
 *  7-Bit:  STX  [Command Text]  ETX                                                                         *
 *                                                                                                           *
 *************************************************************************************************************/



    /**
     * Sends a command to the reader and returns the reader's response text.
     * @param SankyoCommand      The command to be sent to the reader.
     * @param timeout            The timeout for listening for a response.
     * @return                   The response as sent by the reader to the host.
     */
    public synchronized byte[] transportLayer(byte[] SankyoCommand, int timeout) {
        // use8BitProtocol is a final true, so the 7-bit path is never taken by this method.
        if (use8BitProtocol)
            return transportLayer8Bit(SankyoCommand, timeout);
        else
            return transportLayer7Bit(SankyoCommand,timeout);
    }






    /**
     * Wraps a command in the 8-bit frame, resends it up to comms_tries_max times on silence or
     * NACK, and returns only the command text of the reply. Transport failures come back as the
     * error constants rather than as exceptions.
     */
    public synchronized byte[] transportLayer8Bit(byte[] SankyoCommand, int timeout) {
        int comms_tries;

        byte[] OTPResponse = null;

        try {

            // Five bytes are added to the command: STX_8BIT, two length bytes and two CRC bytes.
            byte[] OTPCommand = new byte[SankyoCommand.length + 5];

            OTPCommand[0] = STX_8BIT;

            // The length goes out big-endian in two bytes, so a command must be shorter than 65536
            // bytes; a 15-byte command gives 0x00 0x0F.
            OTPCommand[1] = (byte)(SankyoCommand.length >> 8);
            OTPCommand[2] = (byte)SankyoCommand.length;

            System.arraycopy(SankyoCommand, 0, OTPCommand, 3, SankyoCommand.length);

            // The CRC covers STX_8BIT, both length bytes and the command text, and not the CRC
            // bytes themselves; a 3-byte command makes a 6-byte CRC input and an 8-byte packet.
            int crc = GetCRC(OTPCommand,SankyoCommand.length + 3);

            OTPCommand[SankyoCommand.length + 3] = (byte)((crc >> 8)&0xff);
            OTPCommand[SankyoCommand.length + 4] = (byte)((crc & 0xff));



            // Send the packet, retrying on silence or NACK.
            for (comms_tries = 0; comms_tries < comms_tries_max; comms_tries++) {

                // Send the actual packet to the ICT3Q5
                OTPResponse = port.physicalLayer(OTPCommand, timeout);


                // An empty reply is retried, and only an empty reply on the last of the three
                // tries reports the reader as not responding.
                if (OTPResponse.length == 0) {
                    //  Card Reader failed to respond
                    if (comms_tries >= (comms_tries_max - 1))
                        return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                }
                else {
                    // Any first byte other than NACK ends the retries; the framing is checked only
                    // after the loop.
                    if (OTPResponse[0] != NACK)
                        break;
                }
            }





            // The counter only reaches comms_tries_max when every try was answered with NACK,
            // because silence on the last try has already returned SERIAL_PORT_NOT_RESPONDING.
            if (comms_tries >= comms_tries_max)
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;


            if (OTPResponse != null) {
                // A reply shorter than 6 bytes cannot hold the lead byte, STX_8BIT, the two length
                // bytes and the two CRC bytes, and index 1 must be STX_8BIT for the frame to be
                // read.
                if ((OTPResponse.length < 6)||(OTPResponse[1] != STX_8BIT))
                    return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;

                byte[] SankyoResponse = new byte[OTPResponse.length - 6];

                // The 8-bit reply holds one leading byte before STX_8BIT, then two length bytes,
                // the text and two CRC bytes, so the text starts at offset 4 and the reply is 6
                // bytes longer than the text; a 4-byte text gives a 10-byte reply.
                for (int ix = 0, iy = 4; ix < SankyoResponse.length; ix++)
                    SankyoResponse[ix] = OTPResponse[iy++];

                return SankyoResponse;
            }
            else
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        }


        // Handle an IOException
        catch (IOException e) {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }


        // Handle an UnsupportedCommOperationException.
        catch (UnsupportedCommOperationException e) {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }



    /**
     * Sends a command using the 7-bit STX/ETX protocol and polls for the response with ENQ.
     * @param SankyoCommand      The command to be sent to the reader.
     * @param timeout            The timeout for listening for a response.
     * @return                   The response as sent by the reader to the host.
     */
    public synchronized byte[] transportLayer7Bit(byte[] SankyoCommand, int timeout) {
        // The 7-bit exchange has two phases: the framed command must be answered by a lone ACK
        // within WAIT_ACK, and the reply is then requested with ENQ.
        int comms_tries;


        try {
            // Two bytes are added to the command: STX in front and ETX after it.
            byte[] OTPCommand = new byte[SankyoCommand.length + 2];

            OTPCommand[0] = STX;

            System.arraycopy(SankyoCommand, 0, OTPCommand, 1, SankyoCommand.length);

            OTPCommand[SankyoCommand.length + 1] = ETX;

            for (comms_tries = 0; comms_tries < comms_tries_max; comms_tries++) {

                // Send the packet and wait for an ACK from the ICT3Q5
                byte[] OTPResponse = port.physicalLayer(OTPCommand, WAIT_ACK);


                if (OTPResponse.length == 0) {
                    //  Card Reader failed to respond
                    if (comms_tries >= (comms_tries_max - 1))
                        return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                }
                else if ((OTPResponse.length == 1)&&(OTPResponse[0] == ACK)) {
                    break;
                }
            }


            if (comms_tries >= comms_tries_max)
                return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;



            for (comms_tries = 0; comms_tries < comms_tries_max; comms_tries++) {

                byte[] OTPResponse = port.physicalLayer(ENQ, timeout);


                // Unlike the first phase, silence after ENQ ends the exchange at once without
                // retrying.
                if (OTPResponse.length == 0) {
                    //  Card Reader failed to respond
                    return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
                }
                else if ((OTPResponse.length >= 2)&&(OTPResponse[0] == STX)&&(OTPResponse[OTPResponse.length - 1] == ETX)) {

                    byte[] SankyoResponse = new byte[OTPResponse.length - 2];

                    for (int ix = 0, iy = 1; ix < SankyoResponse.length ; ix++)
                        SankyoResponse[ix] = OTPResponse[iy++];

                    return SankyoResponse;
                }
            }


            return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
        }


        // Handle an IOException
        catch (IOException e) {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }


        // Handle an UnsupportedCommOperationException.
        catch (UnsupportedCommOperationException e) {
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }





    /********************************************************
     * CRC-16/CCITT, polynomial 0x1021                      *
     * x^16 + x^12 + x^5 + 1, computed bit by bit          *
     ********************************************************/
    private static final short INIT = (short)0;

    /**
     * 4129 is 0x1021, the polynomial named in the heading above.
     */
    private static final short POLINOMIAL =         4129;

    /**
     * Feeds one byte into the CRC, most significant bit first.
     ***/
    private int calc_crc(int crc, int ch) {

        // Moving the byte into bits 8..15 lines its top bit up with bit 15 of the CRC, so the
        // register is fed most significant bit first.
        ch <<= 8;

        for (int i=8;i>0;i--)
        {
            if (((ch ^ crc) & 0x8000) > 0)
            {
                // crc is an int and is never masked inside the loop, so bits above 15 build up;
                // only bit 15 is tested, and GetCRC masks the result to 16 bits at the end.
                crc = (crc << 1) ^ POLINOMIAL;
            }
            else
            {
                crc <<= 1;
            }
            ch <<= 1;
        }
        return crc;
    }


    private int GetCRC(byte[] data, int length) {
        // The register starts at 0, the same value as INIT.
        int crc = 0;
        int ch;

        for (int i=0;i<length;i++) {
            // Bytes are sign-extended here; the extra high bits shift above bit 15 and never reach
            // the bit-15 test, so a byte such as 0xF2 gives the same CRC as its unsigned value.
            ch = data[i];
            crc = calc_crc(crc, ch);
        }

        return(crc & 0xffff);
    }





    /**
     * Tells the port layer whether a buffer read so far counts as a whole reply: empty, a lone
     * NACK, a second byte other than STX_8BIT, or a full 8-bit frame.
     */
    public boolean isNotify(byte[] data, int length) {
        switch (length) {
            case 0:
                return true;
            case 1:
                if (data[0] == 0x15)
                    return true;
                break;
            // When index 1 is STX_8BIT, a two-byte buffer falls through to the default case; with
            // fewer than 6 bytes it is not yet complete.
            case 2:
                if (data[1] != STX_8BIT)
                    return true;

            default:
                if (length >= 6) {
                    // The length is read from indices 2 and 3, which sit after the lead byte and
                    // STX_8BIT, so the total is textLen + 6; a text of 0x00 0x0A is complete at 16
                    // bytes.
                    int textLen = (data[2] & 0xff) * 256;
                    textLen += (data[3] & 0xff);            // Add the two length bytes together

                    if (length >= textLen + 6)
                        return true;
                }
                break;
        }

        return false;
    }

/*****************************************************************************
 *                                                                           *
 *                                   DEBUGGING                               *
 *                                                                           *
 *****************************************************************************/



    private String translateResponseToString(byte[] msg) {
        StringBuffer res = new StringBuffer();

        for (int i = 0; i < msg.length; i++) {
            res.append(" ");

            if (msg[i] < 0x20)
                res.append("0x".concat(String.valueOf(String.valueOf(Integer.toHexString((int)msg[i]&0xff)))));
            else
                res.append(String.valueOf(String.valueOf(new StringBuffer("\'").append((char)(msg[i]&0xff)).append("\'"))));
        }
        return res.toString();
    }

}
