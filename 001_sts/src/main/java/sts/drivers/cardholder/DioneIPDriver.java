/*
 * Drives a hybrid PIN pad card reader reached over a TCP socket, turning terminal APDUs into
 * framed pin pad commands and turning the pad's replies back into status-word responses.
 * protocolLayer maps each APDU code to a helper, helpers frame commands with addNAD, and
 * transportLayer hands them to receiveMessage, which reads NAD/PCB/LEN/data/LRC frames, validates
 * them in checkResponse and joins chained replies. Unsolicited frames arriving meanwhile go
 * through processUnsolTag, which updates the card-in flag, ATR, track 2 buffer and last key press
 * that getInsertionStatus, getAnswerToReset, readBackgroundTracks and readKeyPad later read. open
 * must succeed first; it picks a socket from the shared server manager by the reader's serial
 * number, which a static table lets only one driver instance claim.
 */
package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.common.ByteArrayUtils;
import sts.common.STS7816BerTlv;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSDisplayMessageLanguage;
import sts.drivers.common.STSSerialPortConstants;

/**
 * Driver for the Dione pin pad smart card reader operating via an IP connection.
 * The Dione supports mag stripe reading and PIN verification.
 */
public class DioneIPDriver extends STSIPSmartHybridPinPadReader
    implements STSSerialPortConstants, STSIPServerManager.EnhancedSocketMatcher {

    /**
     * Identification of Driver
     */
    private static final String version = "Dione IP Hybrid Pin Pad Smart Card Reader 1.30 06/08/2009";
    
    // APDU translator
    private STSAPDUTranslator translator = new STSAPDUTranslator();

    // default timeout
    private int generalTimeout = 0;

    // default read-only timeout
    private int readOnlyTimeout = 400;

    // full response
    byte[] response;

    // reader capabilities reported to the terminal
    private byte[] capabilities = {0x01,0x6B,0x00,0x00,0x00,0x01,0x0D,0x00,0x16,0x08,0x00,0x00,0x08,
        0x0D,0x1B,0x30,0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39,(byte)0xC3,(byte)0xC4,(byte)0xF1,(byte)0xF2,(byte)0xF3,(byte)0xF4,(byte)0xF5,(byte)0xF6,0x00,0x00,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x30,0x00,(byte)0x90,0x00 };

    // device commands
    private static final byte[] RESET_DEVICE = {(byte)0xD0,0x00,0x00,0x00};
    /**
     * Command header for the display; displayTextLine appends a length byte and the four text
     * lines separated by NEWLINE, and addNAD then frames it like every other command here.
     */
    private static final byte[] DISPLAY = {(byte)0xD2,0x01,0x00,0x01};
    /**
     * Sent by getInsertionStatus at intervals while no card is in, to set up unsolicited card
     * status events from the pad.
     */
    private static final byte[] CARD_STATUS = {(byte)0xD0,0x60,0x0B,0x00};
    /**
     * getOptionData writes this header before each option's one-based index byte.
     */
    private static final byte[] OPTION_ID_TAG = {(byte)0xDF,(byte)0xA2,0x02,0x01};
    /**
     * getOptionData writes this header, then the text length and the option text.
     */
    private static final byte[] OPTION_TEXT_TAG = {(byte)0xDF,(byte)0xA2,0x03};
    /**
     * Sent by appSelResponseProcessing when a choice request got no reply within its timeout.
     */
    private static final byte[] CANCEL_REQUST_CHOICE = {(byte)0xD2,0x03,0x01,0x00};
    /**
     * Sent by readKeyPad before it polls for the unsolicited key-press tag.
     */
    private static final byte[] READ_KEYPRESS_ENABLE = {(byte)0xD0,0x61,0x01,0x00};
    /**
     * Written straight to the socket by interruptTransportLayer without waiting for any reply.
     */
    private static final byte[] ABORT = {(byte)0xD0,(byte)0xFF,0x00,0x00};
    /**
     * Sent by sendStandbyCommand; a RESP_OK reply makes the driver drop the IP connection.
     */
    private static final byte[] STANDBY = {(byte)0xD0,0x62,(byte)0xFF,0x00};
    // nad bytes
    private static final byte NAD_PINPAD=0x01;
    /**
     * Node address used for ISO APDUs passed to the card; checkResponse accepts replies carrying
     * either this or NAD_PINPAD.
     */
    private static final byte NAD_CARD_PINPAD = 0x11;


    // pcb bytes
    private static final byte UNSOLICITED_PCB = 0x40;
    /**
     * PCB of a solicited frame that has more frames following; receiveMessage collects such
     * payloads until a frame with SOLICITED_PCB ends the chain.
     */
    private static final byte SOLICITED_CHAINED_PCB = 0x01;
    /**
     * PCB of a solicited frame that completes a reply; every command built here is sent with it.
     */
    private static final byte SOLICITED_PCB = 0x00;

    // templates
    private static final byte TEMPLATE_E0 = (byte)0xE0;
    private static final byte TEMPLATE_E6 = (byte)0xE6;

    // serial number request
    private static final byte[] SERIAL_NR = {(byte)0xD0,0x62,0x08,0x00};
    /**
     * Key under which the serial number is cached on a managed socket, so only the first driver
     * instance that inspects a socket asks the reader for it.
     */
    private static final String SERIAL_NUMBER_INFO = "sts.drivers.cardholder.serial.number";

    /**
     * Text of the four display lines; each display command resends all of them, so updating one
     * line needs the others kept here. open sets them to empty strings before use.
     */
    private String[] displayedText = new String[4];
    /**
     * Byte placed between the lines of a display command; three of them are added, hence the +3 in
     * displayTextLine.
     */
    private static final byte NEWLINE=0xD;

    // whether card is In pin pad
    private boolean pinpadCardIsIn = false;
    // Dione Card Details
    private byte[] dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
    // no track 2 available
    private byte[] noTrack2Available = {(byte)0x8E,(byte)0x0D};
    // track 2 data obtained by polling
    private byte[] dioneTrack2 = noTrack2Available;
    /**
     * Insertion status returned while processUnsolTag reports a card in the pad: a marker byte
     * then 90 00.
     */
    private byte[] CARD_IN = {(byte)0xFF,(byte)0x90,0x00};
    /**
     * Insertion status returned while no card is in; same shape as CARD_IN with a zero first byte.
     */
    private byte[] CARD_OUT = {0x00,(byte)0x90,0x00};

    // reader request choice
    private static final byte[] REQUEST_CHOICE = {(byte)0xD2,0x03,0x00,0x01};

    // how often to send card status choices
    private static final int POLL_AFTER=20;
    // polls before send command
    private int sendAfterPolls = POLL_AFTER;
    /**
     * Last successful background read kept by getBackgroundTracks and handed out once by getTrack,
     * which then clears it.
     */
    private byte[] msr;
    /**
     * Number of consecutive failed background reads tolerated before msr is discarded.
     */
    private static int MAXMSRCOUNT=140;
    /**
     * Countdown from MAXMSRCOUNT, reset to it on every successful read and on open.
     */
    private int msrCount;
    /**
     * Sent by getBackgroundTracks only when a read reply ends with the status 8E 0C, after which
     * the read is retried once.
     */
    private final byte[] ENABLE_BACKGROUND_MSR = {(byte)0xFF,0x03,0x02,0x01,0x00};
    /**
     * Polled by getBackgroundTracks to fetch stored magnetic stripe data.
     */
    private final byte[] READ_BACKGROUND_MSR = {(byte)0xFF,0x03,0x02,0x02,0x00};
    /**
     * Stored as the track 2 buffer when a track 2 tag is 11 bytes or shorter or arrives while a
     * card is in the pad.
     */
    private byte[] track2DataEmpty = {0x3B,0x3F,0x34,(byte)0x90,0x00};
    /**
     * Set by APDU code 25 and cleared by code 27; code 26 is refused while it is false.
     */
    private boolean backgroundMagEnabled = false;
    // pin pad commands
    private static final byte[] PLAINTEXT_PIN = {(byte)0xDE,(byte)0xD5,(byte)0x01,(byte)0x00};
    /**
     * Chosen by checkPin instead of PLAINTEXT_PIN when the APDU asks for an enciphered PIN; the
     * exponent and modulus TLVs are then added.
     */
    private static final byte[] ENCIPHERED_PIN = {(byte)0xDE,(byte)0xD5,(byte)0x04,(byte)0x00};
    //2^16+1 == 01 00 01
    private static final byte[] TWO_SIXTEEN_PLUS_ONE_EXP = {0x01,0x00,0x01};
    //Exponent
    private static final byte[] TAG_9F2E_EXPONENT = {(byte)0x9F,(byte)0x2E};
    //Modulus
    private static final byte[] TAG_DF0E_MODULUS = {(byte)0xDF,(byte)0x0E};
    //Purchase amount
    private static final byte[] TAG_9F02_AMOUNT = {(byte)0x9F,(byte)0x02};
    // application Lable
    private static final byte[] TAG_50_APPLICATION_LABEL = {(byte)0x50};
    //Currency
    private static final byte[] TAG_5F2A_CURRENCY = {(byte)0x5F,(byte)0x2A};
    // transaction type
    private static final byte TAG_9C_TRANSACTION_TYPE[]={(byte)0x9C};
    //Cancel
    private static final byte[] CANCEL_PIN = {(byte)0xDE,(byte)0xD5,(byte)0x00,(byte)0x00};
    // tvr
    private static final byte TAG_95_TVR[]={(byte)0x95};
    // get error tag
    private static final byte[] GET_TAG_DF68_ERR={0x00, (byte)0xCA, (byte)0xDF, 0x68};
    // get tvr
    private static final byte[] GET_TAG_95_TVR={0x00, (byte)0xCA, 0x00,(byte)0x95};
    // PIN module version
    private static final byte[] EMV_PIN_VERSION={(byte)0xDE,0x01,0x00,0x00};

    /**
     * Polls since card status events were last set up or an unsolicited card status arrived;
     * advanced only while no card is in.
     */
    private int lastSetUpCardStatusMsgCounter=0;
    /**
     * Polls since the last online check or unsolicited card status; advanced only while a card is
     * in.
     */
    private int lastOnLineStatusCounter = 0;
    /**
     * Raised by interruptTransportLayer and checked in receiveMessage's inner loop; cleared at the
     * start of every transportLayer call.
     */
    private boolean interruptTransportLayer = false;
    /**
     * Full successful reply to the reset command, returned for APDU code 1; holds the default
     * until a reset succeeds.
     */
    private byte[] firmwareVersion = STSIPSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;
    /**
     * Version built from the PIN module version reply for APDU code 29; stays at the default while
     * that reply is unusable.
     */
    private byte[] pinEMVVersion = STSIPSmartCardReader.EMV_FIRMWARE_VERSION_DEFAULT;

    /**
     * Key code from the latest unsolicited key-press tag; zero means none seen, so readKeyPad
     * resets it before asking.
     */
    private byte lastKeyPress=0;
    private static final String SSL_SOCKET_INFO="sts.drivers.cardholder.ssl.socket";
    /**
     * Serial number this instance has claimed in serialsInUse, or null.
     */
    private String serialNumber = null;
    /**
     * Serial numbers claimed by all driver instances, stored as both key and value; every access
     * locks the table, so two instances cannot claim the same number.
     */
    private static Hashtable serialsInUse = new Hashtable();
    // bytes received beyond the current frame
    private byte[] additionalData = null;

    public String getVersion() {
        return version;
    }

    /**
     * Returns false only while a block with a recognised PCB looks like an incomplete frame. An
     * empty block gives true; a 2 or 3 byte block gives false for a known PCB; a longer one gives
     * false while it lacks the LEN data bytes after the 3-byte header and LRC. For example, with
     * LEN 05 an 8-byte block gives 8-4=4<5, false, and a 9-byte block gives true. An unknown PCB
     * or any exception, such as data shorter than length, gives true.
     */
    public boolean isNotify(byte[] data, int length) {
        try {
            switch (length) {
                case 0:
                    return true;
                case 3:
                case 2:
                    if ((data[1]==UNSOLICITED_PCB)  || (data[1]==SOLICITED_PCB) || (data[1]==SOLICITED_CHAINED_PCB)) {
                        return false;
                    } else
                        return true;

                default:
                    if ((data[1]==UNSOLICITED_PCB)  || (data[1]==SOLICITED_PCB) || (data[1]==SOLICITED_CHAINED_PCB)) {
                        if (length-4 < (0x00FF & data[2]))
                            return false;
                        else
                            return true;
                    } else return true;
            }
        } catch (Exception e) {
            debugTime("[DioneIPDriver-isNotify] Exception :" + e.getMessage());
            if (isDebugOn()) {
                e.printStackTrace();
            }
            debugBytes("[DioneIPDriver-isNotify] (length:" + length + ") Exception data:", data);
            return true;
        }

    }

    /**
     * Raises the interrupt flag, so a receiveMessage loop under way returns
     * SERIAL_PORT_NOT_RESPONDING at its next check, and writes a framed ABORT without reading a
     * reply. A failed write is only printed.
     */
    public void interruptTransportLayer() {
        debugTime("[DioneIPDriver interruptTransportLayer] Interrupting transport layer - cancel pin\n");
        interruptTransportLayer = true;
        try {
            // cancel any current commands
            sendMessage(soc,in,out,addNAD(NAD_PINPAD,SOLICITED_PCB,ABORT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the card-in flag first, so ATR requests and ISO APDUs report no card until an
     * unsolicited card-in tag sets it again.
     */
    public byte[] powerOff() {
        debugTime("[DioneIPDriver-powerOff] Switching card reader off\n");
        pinpadCardIsIn=false;
        return exchangeAPDU(STSIPSmartCardReader.POWER_OFF,this.globalTimeout);
    }

    /**
     * firstEvent is raised before POWER_ON is exchanged; processUnsolicitedResponse raises it too
     * when the pad reports its own power-on.
     */
    public byte[] powerOn() {
        debugTime("[DioneIPDriver-powerOn] Switching card reader on\n");
        firstEvent = true;
        return exchangeAPDU(STSIPSmartCardReader.POWER_ON,this.globalTimeout);
    }


    /**
     * Open driver
     *
     * @throws STSCardReaderException in case of problems opening the reader
     */
    public void open() throws STSCardReaderException {

        // Empty line texts let displayTextLine join all four lines before any of them has been
        // set.
        displayedText[0]="";
        displayedText[1]="";
        displayedText[2]="";
        displayedText[3]="";
        try {
            // Any failure during opening closes the driver again and is rethrown wrapped in
            // STSCardReaderException.
            internalOpen();
        } catch (Exception e) {
            debugTime("[DioneIPDriver-open] Exception: closing" + e.getMessage());
            close();
            throw new STSCardReaderException("Failed to open driver "+e.toString(),e);
        }
        
    }

    /**
     * Shut down the reader.
     */
    public void close() {
        // Dropping the handler and connection and clearing state makes the state checks in
        // getTrack, getBackgroundTracks and protocolLayer answer SERIAL_PORT_GENERAL_ERROR until
        // the next open.
        messageHandler = null;
        connection = null;
        readerIsOffline();
        state = false;
    }


    /**
     * Opens in a fixed order: refuse if already open or without a terminal, read the timeout and
     * reporting settings, wait for a matching socket, take its streams, then claim the reader's
     * serial number. state is set only after the claim succeeds, so an exception on the way leaves
     * it false. repairConnection reuses this to reconnect.
     */
    public void internalOpen() throws STSRegistryException, IOException, STSCardReaderException {
    	
        if (state) throw new STSCardReaderException("already open");
        if (terminal == null) throw new STSCardReaderException("parent has not been set");

        messageHandler = new STSDisplayMessageLanguage(terminal);
    
        try {
            // A missing or non-numeric registry value leaves globalTimeout at its previous value.
            globalTimeout = Integer.parseInt(terminal.registry.getSmartCardReaderTimeout());
        } catch (STSRegistryException e) {
        } catch (NumberFormatException e) {
        }

        try {
        	// Without a registry value, enhanced insertion reporting is off.
        	enhancedReporting = terminal.registry.getSmartCardInsertionReporting();
        } catch (STSRegistryException e) {
        	enhancedReporting = false;
        }
        
        // This driver is passed as the matcher, so its isMatchingManagedSocket is the test for
        // which socket belongs to it; the wait is twice the reader timeout, and null means no
        // socket matched in time.
        STSIPServerManager.ManagedSocket managedSocket = STSIPServerManager.getManager(terminal.registry.getSmartCardReaderIPPort())
                .getMatchingManagedSocket(this, globalTimeout*2);

        if (managedSocket == null){
        	throw new STSCardReaderException("Timed out while waiting for new connection");
        }
        
        // All later traffic uses these soc, in and out fields.
        soc = getSocketFromManagedSocket(managedSocket);
        in = soc.getInputStream();
        out = new DataOutputStream(soc.getOutputStream());
        
        // check serial number
        String newSerialNumber = getSerialNumberForSocket(soc);
        if (newSerialNumber == null) {
        	throw new STSCardReaderException("Serial number from new socket is null - connection has been lost");
        }
        // setSerialNumber refuses a number another instance already holds, so two drivers cannot
        // share one reader.
        if (!setSerialNumber(newSerialNumber)) {
        	throw new STSCardReaderException("Serial number "+newSerialNumber+" already claimed by another driver");
        }

        debugTime("[DioneIPDriver-open] IP connection from accepted from "+soc.getInetAddress()
                                        .getHostAddress()+getSerialNumberInternal()+"\n");
        // Clears cached reader state so nothing from an earlier connection is reported.
        atr = null;
        eraseMsr = true;
        state = true;
    
        // Background mag stripe buffer starts empty with a full failure countdown.
        msr=null;
        msrCount = MAXMSRCOUNT;

    }

    /**
     * Called with a candidate socket while internalOpen waits. The serial number is read from the
     * reader only if no earlier instance cached it on the managed socket, and a number obtained
     * here is cached for the others. isMatchingSerialNumber then decides, and throws IOException
     * when the number is null or empty.
     */
    public boolean isMatchingManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException {
    	debugTime("[DioneIPDriver-isMatchingManagedSocket] Checking "+managedSocket+"\n");

    	String readerSerialNumber = (String)managedSocket.getInfo(SERIAL_NUMBER_INFO);
    	
    	if (readerSerialNumber == null) {
    		// We are first to check: ask the reader for its serial number
    		readerSerialNumber = getSerialNumberForSocket(getSocketFromManagedSocket(managedSocket));
    		if (readerSerialNumber != null) {
    			managedSocket.setInfo(SERIAL_NUMBER_INFO, readerSerialNumber);
    		}
    	}
    	else {
    		debugTime("[DioneIPDriver-isMatchingManagedSocket] Previous instance got serial number: "+
    				readerSerialNumber+"\n");
    	}
    	 
    	return isMatchingSerialNumber(readerSerialNumber);
    	
    }
    

    /**
     * Always 1, the only mode getBackgroundTracks accepts.
     */
    public int getReadMode() {
        return 1;
    }

    /**
     * Returns track 2 only. The stored data is returned as a copy only when it is at least 11
     * bytes and ends with 90 00, else RESP_OK, and msr is cleared either way so one swipe is
     * reported once.
     */
    public byte[] getTrack(int trackNo) {

        try {
            debugTime("[DioneIPDriver getTrack] Entered function with:"+trackNo+"\n");
            if (!state) return SERIAL_PORT_GENERAL_ERROR;
            if (trackNo!=2) return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

            debugTime("[DioneIPDriver getTrack]:while true;\n");
            // When insertion polling is off, a background read is done now with the buffer cleared
            // first; otherwise msr holds what earlier getBackgroundTracks calls stored and no
            // reader command is sent here.
            if (!cardInsertionStatusPolling.isEnabled()) {
                debugTime("[VerifoneSC500Driver getTrack]:"
                    + "if (!cardInsertionStatusPolling.isEnabled())->getBackgroundTracks \n");
                getBackgroundTracks(true);
            }

            response = RESP_OK;
            if ((msr!=null) && (msr.length>=11)
                && msr[msr.length-2]==(byte)0x90  && msr[msr.length-1]==0x00 ){
                response = new byte[msr.length];
                System.arraycopy(msr,0,response,0,response.length);
            }

            msr=null;
            debugTime("[DioneIPDriver getTrack] returns "+response.length+" bytes\n");
            return response;

        } catch (Exception e) {
            debugTime("[DioneIPDriver getTrack] Exception:" + e.getMessage());
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }


    }


    /**
     * Get the background track data out of the buffer i.e. the magnetic stripe data
     * read when no chip card is present.
     * <p/>
     *
     * @param clearBuffer whether to clear the stored track data first
     * @return track data or error response
     */
    public synchronized byte[] getBackgroundTracks(boolean clearBuffer) {

        // Reads the background magnetic stripe buffer. A reply ending 90 00 resets the failure
        // countdown and is stored in msr only if longer than 11 bytes. Any other reply counts
        // msrCount down; from 140, the 141st consecutive failure drives it to -1, which discards
        // msr and restarts the count. The raw reply is returned in all cases.
        debugTime("[DioneIPDriver getBackgroundTracks] entered function with "+clearBuffer+"\n");
        try {
            // Clearing first means a failed read leaves nothing older for getTrack to return.
            if (clearBuffer) msr=null;

            if (!state) return SERIAL_PORT_GENERAL_ERROR;
            if (getReadMode()!=1) return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

            debugTime("[DioneIPDriver getBackgroundTracks] going to READ_BACKGROUND_MSR ADPU\n");
            response=exchangeAPDU(READ_BACKGROUND_MSR,this.globalTimeout);
            debugTime("[DioneIPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU: "+
            response.length+" bytes\n");
            if (response.length>1 && response[response.length-2]==(byte)0x8E  &&
                response[response.length-1]==(byte)0x0C) {
                exchangeAPDU(ENABLE_BACKGROUND_MSR,this.globalTimeout);
                debugTime("[DioneIPDriver getBackgroundTracks] ENABLED_BACK_MSR, going to READ_BACKGROUND_MSR ADPU\n");
                response=exchangeAPDU(READ_BACKGROUND_MSR,this.globalTimeout);
                debugTime("[DioneIPDriver getBackgroundTracks] result of READ_BACKGROUND_MSR ADPU: "
                        +response.length+" bytes\n");
            }

            if (response.length>1 && response[response.length-2]==(byte)0x90 && response[response.length-1]==0x00){
                msrCount = MAXMSRCOUNT;
                if (response.length>11) {
                    debugTime("[DioneIPDriver getBackgroundTracks] Track2 length > 11 Storing track2 data\n");
                    msr = response;
                }else {
                    debugTime("[DioneIPDriver getBackgroundTracks] Track2 length  < s11  Storing NULL\n");
                    msr=null;
                }

            }else{
                debugTime("[DioneIPDriver getBackgroundTrakcs] decrementing msrcount :"+msrCount +" until 0 before clearing mag buffer\n");
                msrCount--;
                if (msrCount<0){
                    msrCount=MAXMSRCOUNT;
                    debugTime("[DioneIPDriver getBackgroundTrakcs] Reached maximum count storing NULL\n");
                    msr=null;
                }
            }

            return response;

        } catch (Exception e) {
            debugTime("[DioneIPDriver getBackgroundTracks] Exception:" + e.getMessage());
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }

    }


    /**
     * Ordinary commands are not card status setups, so unsolicited frames do not end the wait for
     * their reply.
     */
    public synchronized byte[] transportLayer(byte[] command, int timeout) {
    	return transportLayer(command, timeout, false);
    }
    
    /**
     * Send message and receive response
     */

    protected byte[] sendReceiveMessage(Socket soc, InputStream in, DataOutputStream out, byte[] command, int timeout, boolean onlyRead, boolean isSettingUpCardStatus) throws IOException
    {
    	
    	// Takes the socket and streams as arguments so the serial number can be asked for on a
    	// socket before it is assigned to this driver.
    	debugBytes("[DioneIPDriver-sendReceiveMessage] Entered with "+soc+
    			" (Timeout:"+timeout+") Command:", command, true);
    	
    	sendMessage(soc, in, out, command);
    	return receiveMessage(soc, in, out, command, timeout, onlyRead, isSettingUpCardStatus);
    	
    }

    
    /**
     * Write a raw, already framed command to the card reader.
     *
     * @param command framed command to send
     */
    protected void sendMessage(Socket soc, InputStream in, DataOutputStream out, byte[] command) throws IOException 
    {
    	// An empty command such as NO_DATA writes nothing, so the call then only flushes the
    	// stream.
    	if (out == null) {
    		throw new IOException("No output stream while trying to sendMessage");
    	}
    	
    	out.write(command);
		out.flush();
    	
    }

    /**
     * Reads frames until a complete solicited reply is assembled or the deadline passes. Each
     * header gives the body length and checkResponse validates the frame; unsolicited frames
     * update driver state and the wait continues, and chained frames are collected with the
     * deadline restarted. Bytes beyond a frame are kept in additionalData for the next one.
     * Results: the reply payload, SERIAL_PORT_NOT_RESPONDING on interrupt or silence,
     * SERIAL_PORT_GENERAL_ERROR on bad frames, RESP_OK for read-only polls, or a rethrown
     * IOException.
     */
    protected byte[] receiveMessage(Socket soc, InputStream in, DataOutputStream out, byte[] command, int timeout, boolean onlyRead, boolean isSettingUpCardStatus) throws IOException 
    {
    	if (soc == null || out == null) {
    		throw new IOException("No socket or no output stream while trying to receiveMessage");
    	}
    					
    	try {

    		// A blocking read then fails with a SocketTimeoutException, an IOException handled by
    		// the catch below.
    		soc.setSoTimeout(timeout);
    		// determine whether this is a serial number request
    		boolean isSerialNrRequest = false;
    		if (command != null && command.length >= 7) {
    			isSerialNrRequest = true;
    			for (int i = 0; i < 4; i++) {
    				if (command[i+3] != SERIAL_NR[i]) {
    					isSerialNrRequest = false;
    					break;
    				}
    			}
    		}

    		// just to avoid losing small buffers for no reason - 500msec
    		int PROCESS_TIME=500;
    		// Collects the payloads of chained frames so they come back as one reply.
    		ByteArrayOutputStream solicitedData = new ByteArrayOutputStream();
    		byte[] responseToSolicited = null;
    		byte[] totalResponse = null;
    		// The loop starts reading a new frame only while more than PROCESS_TIME, 500 ms,
    		// remain before this deadline.
    		long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
    		int timeReceiveRemaining = 0;
    		receiveLoop:
    		while ((timeReceiveRemaining = (int)(stopReceiveMessageTime - System.currentTimeMillis())
    				) > PROCESS_TIME) {
    			boolean moreResponseToProcess = true;
    			// if only reading get the whole message back
    			if (onlyRead) {
    				// Zeroing the deadline makes the loop condition fail at its next test, so
    				// read-only mode handles a single waiting frame; readOnlyTimeout then only
    				// feeds the deadline reset of a chained frame.
    				command = NO_DATA;
    				timeout = readOnlyTimeout;
    				stopReceiveMessageTime = 0;
    			}

    			// 3 bytes here must contain nad,pcb and length field
    			response = new byte[3];
    			// Every frame starts with NAD, PCB and LEN, read before the body length is known;
    			// leftover bytes from the previous read are placed into the buffer first.
    			checkAdditionalData(0);
    			// Blocks until the header is read, except in read-only mode with nothing waiting,
    			// where byte 0 is marked 0xFF and the check below returns RESP_OK; valid frames
    			// start with NAD 01 or 11 instead.
    			receiveBytes(in, response, 0, onlyRead);

    			// read buffer was empty
    			if (onlyRead && (response[0]==(byte)0xFF) ) return RESP_OK;

    			// header + data + LRC
    			int expectedLength = (0xFF & response[2]) + 3 + 1;
    			// Example: LEN 05 gives 5 + 3 + 1 = 9 bytes in total.
    			byte[] dataResponse = new byte[expectedLength];
    			System.arraycopy(response,0,dataResponse,0,response.length);
    			// The header is copied in first, so the body is read from offset 3.
    			checkAdditionalData(3);
    			receiveBytes(in, dataResponse, 3, onlyRead);

    			response = dataResponse;
    			totalResponse = response;

    			// Clearing the command means an IOException after the first frame is no longer
    			// taken as a choice-request timeout in the catch block.
    			command = NO_DATA;
    			// keep looking till we find an unsolicited or solicited response
    			while (moreResponseToProcess) {

    				// if this has been cancelled then exit with SERIAL_PORT_NOT_RESPONDING
    				if (interruptTransportLayer) return SERIAL_PORT_NOT_RESPONDING;

    				// Cleared on each pass so the inner loop ends unless checkResponse finds more
    				// bytes behind the current frame; the interrupt flag is tested just above on
    				// each pass.
    				moreResponseToProcess= false;

    				if ((totalResponse==null || totalResponse.length==0) && onlyRead) {
    					return RESP_OK;
    				}
    				ProcessedResponse processedResponse = checkResponse(totalResponse);

    				//debug out the response structure
    				 debugProcessedResponse(processedResponse);

    				if (processedResponse.status == RESPONSE_OK) {

    					debugTime("[DioneIPDriver-sendMessage] RESPONSE OK !\n");

    					// Bytes after this frame's LRC become the next frame to check and are also
    					// kept in additionalData.
    					if (processedResponse.remainingDataInBuffer != null && processedResponse.remainingDataInBuffer.length > 0) {
    						totalResponse = new byte[processedResponse.remainingDataInBuffer.length];
    						System.arraycopy(processedResponse.remainingDataInBuffer,0,totalResponse,0,totalResponse.length);
    						debugTime("[DioneIPDriver-sendMessage] There is more response to process ...\n");
    						moreResponseToProcess = true;
    						additionalData = totalResponse;

    					}
    					// Unsolicited frames only update state. During a card status setup the
    					// first one ends the call with RESP_OK, without waiting for the reply to
    					// CARD_STATUS.
    					if (processedResponse.isUnsolicited ) {

    						debugTime("[DioneIPDriver-sendMessage] Going to process unsolicited message...\n");
    						processUnsolicitedResponse(processedResponse);

    						// if setting up status return RESP_OK even if other command handled
    						if (isSettingUpCardStatus){
    							debugTime("[DioneIPDriver-sendMessage] Result from setting up card status - return RESP_OK\n");
    							return RESP_OK;
    						}

    					} else {
    						debugTime("[DioneIPDriver-sendMessage] Going to process solicited message...\n");

    						// A chained frame's payload is appended to solicitedData and the outer
    						// loop reads the next link with a fresh deadline, so payloads from all
    						// links are joined in order.
    						if (processedResponse.isChained) {
    							debugBytes("[DioneIPDriver-sendMessage] Data forms part of a chain, so storing it :",processedResponse.data);
    							solicitedData.write(processedResponse.data);
    							if (processedResponse.remainingDataInBuffer != null){
    								command = processedResponse.remainingDataInBuffer;
    							} else {
    								command = NO_DATA;
    							}
    							stopReceiveMessageTime = System.currentTimeMillis() + timeout;
    							continue receiveLoop;
    						}

    						// The final frame completes the reply; processSolicitedResponse gives
    						// SERIAL_PORT_GENERAL_ERROR bytes for a payload shorter than 2 bytes.
    						solicitedData.write(processSolicitedResponse(processedResponse));
    						responseToSolicited = solicitedData.toByteArray();
    						// check this is not an aborted response
    						if (responseToSolicited.length == 9 &&
    								responseToSolicited[0]==(byte)'A' &&
    								responseToSolicited[1]==(byte)'B' &&
    								responseToSolicited[2]==(byte)'O' &&
    								responseToSolicited[3]==(byte)'R' &&
    								responseToSolicited[4]==(byte)'T'){
    							debugTime("[DioneIPDriver-sendMessage] Picked up an ABORTED response, moreResponseToProcess:"+moreResponseToProcess+", so keep looking for next response\n");
    							// A 9-byte reply starting with the text ABORT is dropped and the
    							// wait continues for the next reply.
    							responseToSolicited = null;
    						}
    	    			 }
    				}else if (processedResponse.status == NOT_ENOUGH_DATA){
    					debugBytes("[DioneIPDriver-sendMessage] Not enough data....Saving old data:",totalResponse);
    					additionalData = totalResponse;
    				} else {
    					// Bad NAD, PCB or LRC ends reading; since a frame was read, this yields
    					// SERIAL_PORT_GENERAL_ERROR below, or RESP_OK in read-only mode.
    					debugTime("[DioneIPDriver-sendMessage] Some error occured...");
    					break receiveLoop;
    				}
    			}

    			// Frames that produced no solicited reply, such as unsolicited events, send the
    			// outer loop round to read another frame.
    			if (responseToSolicited != null && responseToSolicited.length > 0) {
    				debugBytes("[DioneIPDriver-sendMessage] Returning response to solicited request:", responseToSolicited);
    				return responseToSolicited;
    			} else {
    				debugTime("[DioneIPDriver-sendMessage] Repeat while loop!\n");
    			}
    		}

    		debugTime("[DioneIPDriver-sendMessage] Time is up!\n");
    		// Read-only polls always end successfully; otherwise silence means not responding and
    		// unusable frames mean a general error.
    		if (onlyRead) {
    			debugTime("[DioneIPDriver-sendMessage] Finished checking buffer, return RESP_OK\n");
    			return RESP_OK;
    		} else if (totalResponse==null || totalResponse.length==0) {
    			debugTime("[DioneIPDriver-sendMessage] No response - return SERIAL_PORT_NOT_RESPONDING\n");
    			return SERIAL_PORT_NOT_RESPONDING;
    		} else {
    			debugTime("[DioneIPDriver-sendMessage] response - but garbage\n");
    			return SERIAL_PORT_GENERAL_ERROR;
    		}



    	} catch (IOException e) {
    		// if the command was a request choice then return not responding
    		if (command != null && command.length >= 7) {
    			// Bytes 3 to 6 of a framed command are its header, so comparing them with
    			// REQUEST_CHOICE picks out a choice request; its timeout becomes
    			// SERIAL_PORT_NOT_RESPONDING, which appSelResponseProcessing turns into
    			// TIMEOUT_HAS_EXPIRED. Other IOExceptions are rethrown so transportLayer repairs
    			// the connection.
    			boolean isRequestChoiceCommand = true;
    			for (int i = 0; i < 4; i++) {
    				if (command[i+3] != REQUEST_CHOICE[i]) {
    					isRequestChoiceCommand = false;
    					break;
    				}
    			}

    			if (isRequestChoiceCommand){
    				debugError("[DioneIPDriver-receiveMessage] Request Choice Timeout", e);
    				return SERIAL_PORT_NOT_RESPONDING;
    			}
    		}

    		debugError("[DioneIPDriver-receiveMessage] Exception and isPowerOffCommand=false: failure", e);
    		throw e;
    	} catch (Exception e) {
    		// Non-IO failures become an error response without reconnecting.
    		if (isDebugOn()) e.printStackTrace();
    		return new STSCardReaderException(e.toString()).getErrorResponse();
    	}
    	
    }

    
    /**
     * Send a framed command and wait for its response. If the socket fails the
     * connection is repaired.
     *
     * @return response data or error response
     */
    protected synchronized byte[] transportLayer(byte[] command, int timeout, boolean isSettingUpCardStatus) {

    	// The interrupt flag is cleared first, so an earlier interruptTransportLayer call does not
    	// cancel this command. Replies shorter than 2 bytes become SERIAL_PORT_GENERAL_ERROR. On
    	// any exception the connection is repaired by closing and reopening, which waits for a
    	// matching socket; an IOException then yields SERIAL_PORT_NOT_RESPONDING and other
    	// failures their error response. Synchronized so transportLayer calls of this driver run
    	// one at a time.
    	byte[] response;
    	debugBytes("[DioneIPDriver-transportLayer] Command in: (" + timeout + ")",command,true);
    	interruptTransportLayer = false;
    	try {
    		response = sendReceiveMessage(soc,in,out,command,timeout,false,isSettingUpCardStatus);
    		debugBytes("[DioneIPDriver-transportLayer] Return :", response,true);
    		if ((response != null) && (response.length>=2)){
    			return response;
    		} else{
    			return SERIAL_PORT_GENERAL_ERROR;
    		}

    		
    	} catch (Exception e) {
    		debugError("[DioneIPDriver-transportLayer] Socket gone down ! ",e);
    		
    	    // attempt to reinstate the connection
    		debugTime("[DioneIPDriver-transportLayer] Repairing connection\n");
			
    	    try {
    		    repairConnection();
    	    } catch (Exception npe){
    		   	debugError("[DioneIPDriver-transportLayer] Error while trying to repair connection",e);
    	    }
    	    if (e instanceof IOException){
    	    	return SERIAL_PORT_NOT_RESPONDING;
    	    } else {
    	    	return new STSCardReaderException(e.toString()).getErrorResponse();
    	    } 
    	}
    	
    }


    /**
     * Translate a terminal APDU into the matching reader command.
     *
     * @return response data or error response
     */
    protected synchronized byte[] protocolLayer(byte[] command, int timeout) {

        // Refuses every APDU while the driver is closed, then dispatches on the code the
        // translator assigns; unsupported codes get INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER and
        // any exception an error response.
        try {
            if (!state) return SERIAL_PORT_GENERAL_ERROR;

            int APDUCode;
            try {
                // An APDU the translator cannot map yields its error response instead of a code.
                APDUCode = translator.translateAPDU(command);
            } catch (STSCardReaderException e){
                return e.getErrorResponse();
            }

            switch (APDUCode) {

                // Reset and power-on: after a 6 s pause the timeout is kept as generalTimeout for
                // auxiliary commands sent later, and RESET_DEVICE is sent. A reply longer than 2
                // bytes ending 90 00 is stored as the firmware version and the caller gets
                // RESP_OK; any other reply is passed back as is.
                case 0:
                case 31:
                    debugBytes("\n[DioneIPDriver-protocolLayer] RESET_READER or POWER_ON",command);
                    debugTime("[DioneIPDriver-protocolLayer] Reader Reset\n");
                    // pause for terminal initialization
                    try {
                        Thread.sleep(6000);
                    } catch (Exception e) {
                    }

                    // set up variables
                    this.generalTimeout = timeout;
                    // turn of any running displays and line clear, i.e. reset device
                    byte[] resetResp =  transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,RESET_DEVICE),timeout);
                    if (resetResp.length > 2 && resetResp[resetResp.length - 2] == (byte) 0x90
                            && resetResp[resetResp.length - 1] == (byte) 0x00) {
                        // if ok then return RESP_OK
                        this.firmwareVersion = resetResp;
                        return RESP_OK;
                    } else {
                        return resetResp;
                    }
                // Returns the stored reset reply, or the default until a reset has succeeded.
                case 1:
                    return firmwareVersion;

                // Fixed capability bytes from the field above, whatever the reader answers.
                case 2:
                    return capabilities;

                // Answers from the card-in flag that unsolicited frames maintain.
                case 6:
                    debugBytes("\n[DioneIPDriver-protocolLayer] CARD_INSERTION",command);
                    return getInsertionStatus(timeout);

                // Accepted without sending anything to the reader.
                case 9:
                case 13:
                case 18:
                    debugBytes("\n[DioneIPDriver-protocolLayer] BEEP or POWERDOWN or SET TRANSPORT PROT",command);
                    return RESP_OK;

                // The ATR comes from the last unsolicited ATR tag, not from a new power-up
                // command.
                case 10:
                case 11:
                    debugBytes("\n[DioneIPDriver-protocolLayer] WARM RESET/POWER UP",command);
                    return getAnswerToReset();

                case 14:
                    return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;

                // Byte 5 is a one-based column turned into leading spaces, byte 6 the line, and
                // the text runs from byte 7 to the byte before the last. For example, column 3
                // with text HI gives two spaces then HI.
                case 15:
                    debugBytes("\n[DioneIPDriver-protocolLayer] DISPLAY_STRING",command);
                    StringBuffer text = new StringBuffer();
                    for (int i=1;i<command[5];i++) text.append(" ");
                    text.append(new String(command,7,command.length-8));
                    return displayTextLine(command[6], text.toString(), timeout);

                // A longer APDU carries a big-endian timeout in bytes 5 and 6, for example 01 F4
                // giving 500; if they cannot be read the caller's timeout stays.
                case 17:
                    debugBytes("\n[DioneIPDriver-protocolLayer] READ KEYPAD",command);
                    // a timeout given in the APDU overrides the default
                    if (command.length!=5)
                        try {
                            timeout = ((command[5] & 0xFF) * 256) + (command[6] & 0xFF);
                        } catch (Exception e){
                            debugTime("\n[DioneIPDriver-protocolLayer] READ KEYPAD - error setting timeout" + e.getMessage()+"\n");
                        }
                    return readKeyPad(timeout);
                // ISO APDUs go to the card only while one is in; they are framed with the card NAD
                // and the reply passed back.
                case 20:
                    debugBytes("\n[DioneIPDriver-protocolLayer] ISO APDU",command);
                    if (!this.pinpadCardIsIn) return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
                    return transportLayer(addNAD(NAD_CARD_PINPAD,SOLICITED_PCB,command),timeout);

                // Codes 301 and 302 differ only in whether checkPin builds the enciphered form.
                case 301:
                debugBytes("\n[DioneIPDriver-protocolLayer] PLAIN TEXT PIN",command);
                return checkPin(command,timeout,false);

                case 302:
                debugBytes("\n[DioneIPDriver-protocolLayer] ENCIPHERED TEXT PIN",command);
                return checkPin(command,timeout,true);

                // Enabling only sets the flag and empties the track 2 buffer; track data then
                // arrives as unsolicited tags.
                case 25:
                    debugBytes("\n[DioneIPDriver-protocolLayer] BACKGROUND_READ_MAG_ENABLE",command);
                    backgroundMagEnabled = true;
                    clearMagStripeBuffer();
                    return RESP_OK;

                // Returns and clears the collected track 2 data.
                case 26:
                    debugBytes("\n[DioneIPDriver-protocolLayer] BACKGROUND_READ_MAG_STRIPE",command);
                    if (!this.backgroundMagEnabled) return SET_BACKGROUND_MSR_ERROR;
                    return readBackgroundTracks();

                case 27:
                    debugBytes("\n[DioneIPDriver-protocolLayer] BACKGROUND_READ_MAG_DISABLE",command);
                    clearMagStripeBuffer();
                    backgroundMagEnabled = false;
                    return RESP_OK;

                case 305:
                    debugBytes("\n[DioneIPDriver-protocolLayer] APPLICATION SELECTION",command);
                    return applicationSelection(command,timeout);

                // A version reply longer than 9 bytes ending 90 00 has 4 packed bytes at offset 4
                // converted to text by STSPacking and 90 00 appended; otherwise the previously
                // built value, initially the default, is returned.
                case 29:
                    debugBytes("\n[DioneDriver-protocolLayer] Getting EMV_MODULE_VERSION",command);
                    byte[] versionHash = transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,EMV_PIN_VERSION),timeout);
                    debugBytes("[DioneDriver-protocolLayer] Response to EMV_MODULE_VERSION",versionHash);
                    if (versionHash.length > 9
                            && versionHash[versionHash.length - 2] == (byte)0x90
                            && versionHash[versionHash.length - 1] == (byte)0x00) {
                        String pinEmvVersionAscii = STSPacking.fromPackedByte(versionHash,4,4);
                        debugTime("[DioneIPDriver-protocolLayer] PIN MODULE VERSION:" + pinEmvVersionAscii + "\n");
                        pinEMVVersion = new byte[pinEmvVersionAscii.length()+2];
                        System.arraycopy(pinEmvVersionAscii.getBytes(), 0, pinEMVVersion, 0,
                                pinEmvVersionAscii.getBytes().length);
                        pinEMVVersion[pinEMVVersion.length - 2] = (byte)0x90;
                        pinEMVVersion[pinEMVVersion.length - 1] = (byte)0x00;
                    }

                    return pinEMVVersion;

                // Power off sends the standby command, which also drops the IP connection when the
                // reader answers RESP_OK.
                case 30:
                    debugBytes("\n[DioneIPDriver-protocolLayer] POWER OFF",command);
                    return sendStandbyCommand();

                // Clears all four stored lines and redraws the display.
                case 104:
                    debugBytes("\n[DioneIPDriver-protocolLayer] CMD_DISPLAY_CLEAR_HOME",command);
                    return clearDisplay(timeout);

                default: return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            }

        } catch (Exception e) {
            debugTime("[DioneIPDriver-protocolLayer] Exception:" + e.getMessage());
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }

    }
    /**
     * Re-connect to the Dione reader.
     * @throws STSCardReaderException
     */
    protected void repairConnection() throws STSCardReaderException {
    	// Closes the base class connection and reopens through internalOpen, which waits for a
    	// matching socket. On failure the driver is closed and an exception thrown; in both cases
    	// the finally block sets state to true afterwards.
    	try {
    	    // If the connection is already open then close it completely
    	    super.close();
    	    // Force an open to create new connections
    	    internalOpen();
    	} catch (Exception e) {
    	    debugTime("[STSIPSmartCardReader-repairConnection] Exception: " +e.getMessage()+"\n");
    	    close();
    	    throw new STSCardReaderException("Failed to repair connection "+e.toString(),e );
    	} finally {
    	    state = true;
    	}
    }


    /**
     * Get the key pressed (not buffer)
     *
     * @param timeout timeout in milli-seconds
     * @return response array
     */
    private byte[] readKeyPad(int timeout) {


        // Flushes, clears lastKeyPress, then sends READ_KEYPRESS_ENABLE with generalTimeout. The
        // key arrives as an unsolicited DFA205 tag, so read-only receives are polled every 200 ms
        // until processUnsolTag sets lastKeyPress or the timeout ends. The reply is the key byte
        // followed by 90 00; a timeout gives SERIAL_PORT_NOT_RESPONDING. A key code of zero cannot
        // be told apart from no key.
        try {
            debugTime("[DioneIPDriver-readKeyPad] Entered with timeout:"+timeout+"\n");

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(READ_KEYPRESS_ENABLE);
            sendMessage(soc,in,out,NO_DATA);
            lastKeyPress=0;
            transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,command.toByteArray()),this.generalTimeout);
            long timeNow = System.currentTimeMillis();
            long timeUp = timeNow+timeout;

            // the key press arrives as an unsolicited message
            while (System.currentTimeMillis()<timeUp && lastKeyPress==0){
                receiveMessage(soc,in,out,NO_DATA,this.globalTimeout,true,false);
                if (lastKeyPress!=0){
                    byte[] resp = new byte[3];
                    resp[0] = lastKeyPress;
                    resp[1] =(byte)0x90;
                    resp[2] =(byte)0x00;
                    debugBytes("[DioneIPDriver-readKeyPad] Return :", resp, false);
                    return resp;
                }
                try{
                    Thread.sleep(200);
                }catch(Exception e){}
            }

            debugTime("[DioneIPDriver-readKeyPad] Return Serial port not responding\n");
            return SERIAL_PORT_NOT_RESPONDING;

        } catch (Exception e) {
            debugTime("[DioneIPDriver-readKeyPad] Exception:" + e.getMessage()+"\n");
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }



    }





    /**
     * Get or set current card status: the driver must wait for at least sendAfterPolls polls
     * before setting up card status events or checking the online status again.
     * <p/>
     */
    private synchronized byte[] getInsertionStatus(int timeout) {

    	// Polling entry for card insertion. Most calls only drain unsolicited frames and answer
    	// from the card-in flag. While no card is in, about every sendAfterPolls calls CARD_STATUS
    	// is sent to set up insertion events; while a card is in, a TVR read is sent at the same
    	// interval only to check the reader still answers. Any unsolicited card status resets both
    	// counters.
    	try {
    		debugTime("[DioneIPDriver-getInsertionStatus] Entered"
    				+ " lastSetUpCardStatusMsgCounter:"+lastSetUpCardStatusMsgCounter
    				+ " lastOnLineStatusCounter :"+lastOnLineStatusCounter
    				+ " sendAfterPolls:"+sendAfterPolls+" \n");
    		boolean isCheckingOnlineStatus = false;
    		boolean isSettingUpCardStatus = false;

    		// only set up unsolicited card status events every sendAfterPolls polls
    		if (lastSetUpCardStatusMsgCounter >= sendAfterPolls) {
    			debugTime("[DioneIPDriver=getInsertionStatus] Have not set up solicited insertion events for "+sendAfterPolls+" polls - do it next time just to be careful\n");
    			// Example: with no card and the counter at 20, this poll sends CARD_STATUS and the
    			// counter restarts at 0, then the increment below makes it 1. Setup takes
    			// precedence when both checks are due.
    			isSettingUpCardStatus = true;
    			lastSetUpCardStatusMsgCounter=0;
    		} else if (this.lastOnLineStatusCounter >= sendAfterPolls) {
    			// check on line status, but only every sendAfterPolls polls
    			debugTime("[DioneIPDriver=getInsertionStatus] Have not checked online events for "+sendAfterPolls+" polls - do it next time just to be careful\n");
    			isCheckingOnlineStatus = true;
    			lastOnLineStatusCounter=0;
    		}
    		// get the insertion status
    		if (!this.pinpadCardIsIn) {
    			// Only one counter advances per poll, chosen by the current card-in flag.
    			lastSetUpCardStatusMsgCounter++;
    		} else {
    			lastOnLineStatusCounter++;
    		}

    		if (isSettingUpCardStatus) {
    			debugTime("[DioneIPDriver-getInsertinStatus] Sending CARD_STATUS to set up unsolicited events\n");
    		    // Passing true makes receiveMessage return as soon as an unsolicited frame is
    		    // handled.
    		    byte[] insertResp=transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,CARD_STATUS),timeout, true);
    			debugBytes("[DioneIPDriver-getInsertionStatus] Genuine transport Layer Response:",insertResp,true);

    			//Firstly check if the serial port is responding
    			if (insertResp != null && insertResp.length == 2 &&
    			    insertResp[0] == SERIAL_PORT_NOT_RESPONDING[0] &&
    			    insertResp[1] == SERIAL_PORT_NOT_RESPONDING[1]){
    			    debugTime("[DioneIPDriver-getInsertionStatus] NOT RESPONDING \n");
    			    // sendAfterPolls of 0 makes the next poll repeat the setup at once; a
    			    // responding reader restores the interval of POLL_AFTER.
    			    sendAfterPolls = 0;
    			    return SERIAL_PORT_NOT_RESPONDING;
    			}

    			sendAfterPolls = POLL_AFTER;
    			isSettingUpCardStatus = false;
    		} else if (isCheckingOnlineStatus) {
    			debugTime("[DioneIPDriver-getInsertinStatus] Sending GetTAGTVR just to check reader is online\n");
    			// Only a not-responding reply matters here; the TVR value itself is not used.
    			byte[] resp=transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,GET_TAG_95_TVR),timeout);
				debugBytes("[DioneIPDriver-getInsertionStatus] result of online check",resp,true);

				//Firstly check if the serial port is responding
				if (resp != null && resp.length == 2 &&
				    resp[0] == SERIAL_PORT_NOT_RESPONDING[0] &&
				    resp[1] == SERIAL_PORT_NOT_RESPONDING[1])
				    return SERIAL_PORT_NOT_RESPONDING;

    		} else {
    			//this still works to get the unsolicited messages
    			debugTime("[DioneIPDriver-getInsertionStatus] Checking Serial buffer for unsolicited events\n");
    			// Read-only receive with no command, enough for processUnsolTag to update the
    			// card-in flag.
    			receiveMessage(soc,in,out,NO_DATA,timeout,true, false);
    		}

    		// The answer reflects any frames handled above.
    		if (pinpadCardIsIn){
    			debugTime("[DioneIPDriver-getInsertionStatus] return CARD_IN pin pad\n");
    			return CARD_IN;
    		} else {
    			debugTime("[DioneIPDriver-getInsertionStatus] return CARD_OUT pin pad\n");
    			return CARD_OUT;
    		}
    	} catch (Exception e) {
    		debugTime("[DioneIPDriver-getInsertionStatus] Exception:" + e.getMessage());
    		if (isDebugOn()) e.printStackTrace();
    		return new STSCardReaderException(e.toString()).getErrorResponse();
    	}


    }

    /**
     * Get Answer to Reset received from the pin pad
     *
     * @return atr or card not present error
     */
    private synchronized byte[] getAnswerToReset() {
        // dioneAtr is set by the ATR tag and reset on card removal; without a card the error is
        // returned instead.
        debugTime("[DioneIPDriver getAnswerToReset] Entered function\n");
        if (pinpadCardIsIn) {
            return dioneAtr;
        } else {
            debugTime("[DioneIPDriver getAnswerToReset] Card not in pinpad\n");
            return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
        }
    }


    /**
     * Sets the text into a buffer and then draws the buffer to
     * the display line.
     *
     * @param line    1-4
     * @param str     the text to display
     * @param timeout timeout in milliseconds
     * @return response data or error response
     */
    private byte[] displayTextLine(int line, String str, int timeout) {
        debugTime("[DioneIPDriver-displayTextLine] line:"+line+" String:"+str+" timeout:"+timeout+"\n");
        try {

            if (line > 4) return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            if (line == 0)return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
            displayedText[line - 1] = str;

            int commandLength = displayedText[0].length() + displayedText[1].length() + displayedText[2].length()
                    + displayedText[3].length() + 3;

            ByteArrayOutputStream command = new ByteArrayOutputStream();
            command.write(DISPLAY);
            // The cast keeps only the low 8 bits of the length.
            command.write((byte) commandLength);
            command.write(displayedText[0].getBytes());
            command.write(NEWLINE);
            command.write(displayedText[1].getBytes());
            command.write(NEWLINE);
            command.write(displayedText[2].getBytes());
            command.write(NEWLINE);
            command.write(displayedText[3].getBytes());

            byte[] response =  transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,command.toByteArray()),timeout);
            if (response[response.length-2]==(byte)0x90 && response[response.length-1]==(byte)0x00) {
                return RESP_OK;
            } else
                return response;

        } catch (Exception e) {
            debugTime("[DioneIPDriver displayTextLine] Exception:" + e.getMessage());
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }

    }



    /**
     * Clear display
     *
     * @param timeout timeout may need to change if it is a big display
     * @return response data or error response
     */
    private byte[] clearDisplay(int timeout) {
        debugTime("[DioneIPDriver clearDisplay] Clearing Display\n");
        displayedText[0]=" ";
        displayedText[1]="";
        displayedText[2]="";
        displayedText[3]="";
        return displayTextLine(1,"",timeout);
    }



    /**
     * Return the track 2 data collected from unsolicited pin pad messages
     * and clear the buffer.
     * <p/>
     *
     * @return track data
     */
    private byte[] readBackgroundTracks() {
        // Returns a copy of the track 2 buffer, then resets it, so each swipe is reported once;
        // without a swipe it returns the noTrack2Available bytes, or track2DataEmpty after a short
        // or card-in track tag.
        try {

            byte[] temp = new byte[this.dioneTrack2.length];
            System.arraycopy(this.dioneTrack2,0,temp,0,temp.length);
            clearMagStripeBuffer();
            debugTime("[DioneIPDriver readBackgroundTracks returns "+temp.length+" bytes\n");
            return temp;

        } catch (Exception e) {
            debugTime("[DioneIPDriver readBackgroundTracks] Exception:" + e.getMessage());
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }


    }


    /**
     * Reset track buffer
     */
    private void clearMagStripeBuffer() {
        // Shares the noTrack2Available array itself; readBackgroundTracks copies before returning.
        dioneTrack2 = this.noTrack2Available;
    }

    /**
     * Ask the pin pad to verify the cardholder PIN.
     *
     * @param command    the PIN verification APDU
     * @param timeout    timeout in milliseconds
     * @param enciphered whether the PIN is to be enciphered
     * @return PIN verification result
     */
    private byte[] checkPin(byte[] command, int timeout,boolean enciphered) {

        // Builds an E0 template with application label, currency, amount, transaction type and a
        // zero TVR, plus exponent and modulus when enciphered, and sends it with the PIN command.
        // Afterwards the DF68 error tag and the TVR are always read with generalTimeout. A missing
        // reply leads to CANCEL_PIN and an outcome chosen by the terminal's PIN cancel control; a
        // 3-byte reply ending 90 00 is mapped by its first byte; other cases and any exception
        // give PIN_PAD_FAILURE.
        debugTime("[DioneIPDriver-checkPin] with timeout:"+timeout+ " enciphered:"+enciphered+"\n");


        try{
            // The terminal must be an STSEMVTerminal; otherwise the cast fails and the catch
            // returns PIN_PAD_FAILURE.
            STSEMVTerminal et = (STSEMVTerminal)terminal;
            // Amount, currency, application label (DF27) and transaction type come from the
            // terminal's data as BER-TLV values.
            byte[] amount = STSEMVRegistry.getBerTlv(et.getTerminalData(),"9F02").getValue();
            byte[] currency = STSEMVRegistry.getBerTlv(et.getTerminalData(),"5F2A").getValue();
            byte[] appName = STSEMVRegistry.getBerTlv(et.getTerminalData(),"DF27").getValue();
            byte[] tranType = STSEMVRegistry.getBerTlv(et.getTerminalData(),"9C").getValue();
            // The TVR is sent as five zero bytes; the pad's own TVR is read back after the PIN
            // command.
            byte[] tvr = {0x00,0x00,0x00,0x00,0x00};
            byte[] tvrResp = null;
            // An absent or empty label is replaced by 16 spaces.
            if (appName == null || appName.length==0){
                appName = new byte[16];
                for(int i = 0;i<16;i++){
	            appName[i] = 0x20;
                }
            }

            int PEPKE_LENGTH=1;

            //contruct the command to send to the DIONE

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            //Command
            bos.write(enciphered?ENCIPHERED_PIN:PLAINTEXT_PIN);
            //Command Length to test the length of the data
            int dataLength=0;


            // Each value becomes tag, length, value via concatTLV; dataLength is the sum of their
            // sizes.
            byte []tag50ApplicationLabelTLV = concatTLV(TAG_50_APPLICATION_LABEL, appName);
            byte []tag5F2ACurrencyTLV = concatTLV(TAG_5F2A_CURRENCY, currency);
            byte []tag9F02AmountTLV = concatTLV(TAG_9F02_AMOUNT, amount);
            byte []tag9CTransactionTypeTLV = concatTLV(TAG_9C_TRANSACTION_TYPE, tranType);
            byte []tag95TVRTLV = concatTLV(TAG_95_TVR, tvr);

            //Get the length of the TLV
            dataLength = tag50ApplicationLabelTLV.length+
                tag5F2ACurrencyTLV.length+
                tag9F02AmountTLV.length+
                tag9CTransactionTypeTLV.length +
                tag95TVRTLV.length;

            byte []exponentTLV=null;
            byte []modulusTLV=null;


            if ( enciphered){
                //Encrypted Pin
                debugTime("[DioneIPDriver-checkPin] ENCIPHERED\n");
                byte[] pepke = null;
                // Byte 7 of the APDU selects the exponent: 0xFF stands for 2^16+1, any other value
                // is used as a one-byte exponent.
                if(command[7] == (byte)0xFF){
                    pepke = TWO_SIXTEEN_PLUS_ONE_EXP;
                    debugTime("[DioneIPDriver-checkPin] EXPONENT is 2^16+1\n");
                }else{
                    pepke = new byte[1];
                    pepke[0] = command[7];
                    debugTime("[DioneIPDriver-checkPin] Exponent is NOT 2^16+1 is :"+pepke[0]+"\n");
                }

                // The modulus runs from byte 8 to the byte before the last; for a 137-byte APDU
                // that is 128 bytes, giving a 132-byte TLV of DF 0E 81 80 and the value.
                byte[] modulus = new byte[command.length-9];
                System.arraycopy(command, 8, modulus, 0, modulus.length);
                //DF0E tag->
                debugBytes("[DioneIPDriver-CheckPIN]MODULUS:DF0E tag->",modulus);
                //EXPONENT:9F2E pepke tag->
                debugBytes("[DioneIPDriver-EXPONENT:9F2E pepke tag->",pepke);
                modulusTLV = concatTLV(TAG_DF0E_MODULUS, modulus);
                exponentTLV= concatTLV(TAG_9F2E_EXPONENT, pepke);

                // Command Length to test the length of the data
                dataLength+=exponentTLV.length+modulusTLV.length ;

            } else {
                debugTime("[DioneIPDriver-checkPin] NOT ENCIPHERED\n");
            }


            // The leading length byte covers the E0 tag and its length field: dataLength + 2, or +
            // 3 when dataLength over 127 needs the 81 prefix. For example, a plaintext request
            // with a 16-byte label, 2-byte currency, 6-byte amount and 1-byte type gives
            // 18+5+9+3+7 = 42, so the command continues 2C E0 2A.
            if(dataLength>127){
                // Command Length to test the length of the data
                bos.write((byte)(dataLength+3));
                // template
                bos.write(TEMPLATE_E0);
                // long form length
                bos.write((byte)0x81);
            }else{
	            // Command Length to test the length of the data
                bos.write((byte)(dataLength+2));
                // template
                bos.write(TEMPLATE_E0);
            }

            // The template's own length is written as one byte, keeping its low 8 bits.
            bos.write((byte)dataLength);
            // Exponent and modulus precede the other TLVs in the enciphered form.
            if ( enciphered){
                bos.write(exponentTLV);
                bos.write(modulusTLV);
            }
            bos.write(tag50ApplicationLabelTLV);
            bos.write(tag5F2ACurrencyTLV);
            bos.write(tag9F02AmountTLV);
            bos.write(tag9CTransactionTypeTLV);
            bos.write(tag95TVRTLV);
            // The PIN command uses the caller's timeout; the reads that follow use generalTimeout.
            byte[] pinResponse = transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,bos.toByteArray()),timeout);
            debugTime("[DioneIPDriver-checkPin] Getting any error tag DF68  from reader\n");
            // The DF68 reply is only logged; the TVR reply is used for result 01 below.
            byte[] errorResp = transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,GET_TAG_DF68_ERR),generalTimeout);
                debugBytes("[DioneIPDriver-checkPIN] DF68 Response:",errorResp,true);
            debugTime("[DioneIPDriver-checkPin] Getting TVR response from reader\n");
            tvrResp = transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,GET_TAG_95_TVR),generalTimeout);
            debugBytes("[DioneIPDriver-checkPIN] TVR Response:",tvrResp);
            debugBytes("[DioneIPDriver-checkPin] PIN RESPONSE:",pinResponse);


            // if serial port not responding then cancel this command
            if (pinResponse==SERIAL_PORT_NOT_RESPONDING ||
                pinResponse==SERIAL_PORT_GENERAL_ERROR){

                // send cancel pin to dione
                debugTime("[DioneIPDriver-checkPin] SERIAL_PORT_NOT_RESPONDING -  sending cancel command\n");
                // Reached when the reply is, by identity, one of the failure constants
                // transportLayer and receiveMessage return. A cancel is sent and the stream
                // flushed; if the cancel also gets no answer the pad is treated as failed.
                byte[] pinCancelResponse = transportLayer(addNAD(NAD_PINPAD,SOLICITED_PCB,CANCEL_PIN),generalTimeout);
                debugTime("[DioneIPDriver-CheckPin] **** SPECIAL PROCESSING FOR PIN CANCEL ****\n");
                sendMessage(this.soc,this.in,this.out,NO_DATA);
                debugTime("[DioneIPDriver-CheckPin] **** END SPECIAL PROCESSING FOR PIN CANCEL ****\n");
                if (pinCancelResponse==SERIAL_PORT_NOT_RESPONDING) {
                     debugTime("[DioneIPDriver-checkPin] Serial port is not responding to cancel command - pin pad failutre\n");
                     return STSPinVerification.PIN_PAD_FAILURE;
                }
                //Check whether the cancelation was a cancel or a skip.
                int pinCancelControl=this.terminal.pinVerification.getPinCancelControl();
                debugTime("[DioneIPDriver checkPIN] PinCancelControl:"+pinCancelControl+"\n");
                // Cancel control 1 maps to cancelled, 2 to skipped and any other value to a
                // timeout.
                if (pinCancelControl==1) {
                    debugTime("[DioneIPDriver checkPIN] return PIN TRANSACTION CANCELLED\n");
                    return STSPinVerification.PIN_TRANSACTION_CANCELLED;
                } else if (pinCancelControl==2){
                    debugTime("[DioneIPDriver checkPIN] return PIN SKIPPED\n");
                    return STSPinVerification.PIN_SKIPPED;
                }else {
                    debugTime("[DioneIPDriver checkPIN] return PIN TIMEOUT\n");
                    return STSPinVerification.PIN_TIME_OUT;
                }
            }

            // A usable reply is exactly a result byte plus 90 00.
            if (pinResponse.length!=3 || pinResponse[pinResponse.length-2]!=(byte)0x90  || pinResponse[pinResponse.length-1]!=0x00){
                debugTime("[DioneIPDriver-checkPin] Unknown PIN Response - return PIN_PAD_FAILURE\n");
                return STSPinVerification.PIN_PAD_FAILURE;
            }else {
                switch (pinResponse[0]) {
                    // Result 01 is resolved from the TVR: a 7-byte reply ending 90 00 whose byte 2
                    // has bit 0x20 set gives PIN_TRY_LIMIT_EXCEEDED; anything else gives
                    // PIN_PAD_FAILURE.
                    case 0x01:
                        // more details from the tvr return
                        if (tvrResp==null || tvrResp.length!=7 ||
                            tvrResp[5]!=(byte)0x90  || tvrResp[6]!=0x00) {
                            debugTime("[DioneIPDriver-checkPIN] Invalid TVR Response - Pin pad failure\n");
                            return STSPinVerification.PIN_PAD_FAILURE;
                        } else {
                            debugTime("[DioneIPDriver-checkPin] Checking TVR for PIN_TRY_LIMIT_EXCEEDED or PIN PAD FAILURE\n");
                            if ((tvrResp[2] & 0x20) == 0x20){
                                debugTime("[DioneIPDriver-checkPin] PIN_TRY_LIMIT_EXCEEDED \n");
                                return STSPinVerification.PIN_TRY_LIMIT_EXCEEDED ;
                            } else {
                                debugTime("[DioneIPDriver-checkPin] PIN_PAD_FAILURE \n");
                                return STSPinVerification.PIN_PAD_FAILURE;
                            }
                        }

                    case 0x02:
                        debugTime("[DioneIPDriver-checkPin] PIN OK \n");
                        return STSPinVerification.PIN_OK;
                    // Result 05 is passed on as status word 6A 81.
                    case 0x05:
                    {
                        debugTime("[DioneIPDriver-checkPin] NON EMV card -return 6A81\n");
                        byte []temp={(byte)0x6A,(byte)0x81};
                        return (temp);
                    }
                    case 0x08:{
                        debugTime("[DioneIPDriver-checkPin] USER Cancelled \n");
                        return STSPinVerification.PIN_TRANSACTION_CANCELLED;
                    }

                    default:{
                        debugTime("[DioneIPDriver-checkPin] Error - Dione returned :"+ (0x00FF & pinResponse[0]) + "\n");
                        return STSPinVerification.PIN_PAD_FAILURE;
                    }
                }
            }
        }catch (Exception e){
            debugTime("[DioneIPDriver-checkPin] Exception :"+e.getMessage());
            if (isDebugOn()) e.printStackTrace();
            return STSPinVerification.PIN_PAD_FAILURE;
        }



    }


    /**
     * Builds tag, length, value. Values up to 127 bytes use a one-byte length; longer ones use 81
     * followed by the length, whose (byte) cast keeps only the low 8 bits. Example: a 5-byte value
     * under tag 95 gives 95 05 followed by the five bytes.
     */
    private byte[] concatTLV(byte[] tag, byte[] value){

        //Tag Length
        byte[] tagLength;


        if (value.length>127){
            tagLength = new byte[2];
            tagLength[0] = (byte)0x81;
            tagLength[1] = (byte)value.length;

        }else{
            tagLength = new byte[1] ;
            tagLength[0] = (byte)value.length;
        }

        int conCatLength = (tag.length+value.length+tagLength.length);
        byte[] conCat = new byte[conCatLength];
        System.arraycopy(tag, 0, conCat, 0, tag.length);
        System.arraycopy(tagLength, 0, conCat, tag.length, tagLength.length);
        System.arraycopy(value, 0, conCat, tag.length+tagLength.length,value.length);
        return conCat;
    }

    /**
     * Menu selection (not buffer).
     *
     * @param command the application selection APDU
     * @param timeout timeout in milliseconds
     * @return selected item or error response
     */
    private byte[] applicationSelection(byte[] command ,int timeout) {

        // Options start at byte 19 of the APDU, so shorter APDUs are invalid, and more than 8
        // options are refused. They are sent as one REQUEST_CHOICE command with a one-byte length,
        // and the reply is mapped by appSelResponseProcessing.
        try {

            debugTime("[DioneIPDriver-applicationSelection] Entered with timeout:"+timeout+"\n");

            if (command.length<19 ) return INVALID_INSTRUCTION;

            Vector aidList = getAIDList(command);

            if (aidList.size()>8) return INVALID_INSTRUCTION;

            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] optionData = getOptionData(aidList);

            request.write(REQUEST_CHOICE);
            // write(int) sends only the low 8 bits of the option data length.
            request.write(optionData.length);
            request.write(optionData);

            byte[] selectionResponse = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, request.toByteArray()),timeout);
            return appSelResponseProcessing(selectionResponse);
        } catch (Exception e) {
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }

    }

    /**
     * Get all the comma separated options; an escaped comma stays part of the option.
     *
     * @param command
     * @return
     */
    private Vector getAIDList(byte[] command) {

        // Splits the APDU from byte 19 on commas. A comma preceded by a backslash does not split;
        // the search resumes after it, and the backslash is dropped when the item is copied. For
        // example A\,B,C yields A,B and C. A trailing comma adds no empty item, an APDU of exactly
        // 19 bytes gives an empty list, and any exception gives null.
        try {
            debugBytes("[DioneIPDriver-getAIDList] Entered with ", command);
            Vector result = new Vector();
            int start, comma;
            start=19;
            int i = start;

            while (start < command.length) {

                comma = indexOf(command, i, ',');

                if (comma == -1) {

                    comma = command.length;

                }

                // check for escaped comma
                if (comma < command.length && comma > 0 && command[comma - 1] == '\\') {

                    // The next search starts after the escaped comma while start stays put, so the
                    // item keeps growing.
                    i = comma + 1;
                    continue;

                }

                ByteArrayOutputStream item = new ByteArrayOutputStream();
                int length = 0;

                for (int j = start; j < comma; j++) {

                    // A backslash directly before a comma inside the item is left out.
                    if ((j + 1) < comma
                            && command[j] == '\\'
                            && command[j + 1] == ',') {
                    } else {

                        item.write(command[j]);
                        length++;
                    }
                }
                result.addElement(item);

                // update start/index locations
                start = comma + 1;
                // The next item begins after the separator.
                i = start;
            }

            return result;
        } catch (Exception e) {
            debugTime("DioneDriver-getAidList] Exception:" + e.getMessage() + "\n");
            if (isDebugOn())e.printStackTrace();
            return null;
        }
    }

    /**
     * Utility method to return the index of a character in a byte array.
     *
     * @param data
     * @param pos
     * @param val
     * @return
     */
    private int indexOf(byte[] data, int pos, char val) {

        // Linear search from pos, comparing each byte with the char as a number; returns -1 when
        // not found or when an index error is caught.
        try {
            for (int i = pos; i < data.length; i++) {
                if (data[i] == val) {
                    return i;
                }
            }
            return -1;
        } catch (Exception e) {
            if (isDebugOn())e.printStackTrace();
            return -1;
        }
    }

    /**
     * Build options.
     *
     * @param aidList
     * @return
     * @throws IOException
     */
    private byte[] getOptionData(Vector aidList) throws IOException {

        // For each option writes OPTION_ID_TAG with its one-based position, then OPTION_TEXT_TAG
        // with the text length and text; appSelResponseProcessing converts that position back. Two
        // options get positions 1 and 2.
        try {

            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] itemText;
            Enumeration e = aidList.elements();
            int itemIndex = 1;

            while (e.hasMoreElements()) {
                ByteArrayOutputStream item = (ByteArrayOutputStream) e.nextElement();
                itemText = item.toByteArray();
                request.write(OPTION_ID_TAG);
                request.write(itemIndex++);
                request.write(OPTION_TEXT_TAG);
                request.write(itemText.length);
                request.write(itemText);
            }

            return request.toByteArray();
        } catch (Exception e) {
            if (isDebugOn()) e.printStackTrace();
            return new STSCardReaderException(e.toString()).getErrorResponse();
        }

    }

    /**
     * Process Application Selection as a notify
     *
     * @param response - data to process
     * @return response to send back to terminal
     */
    private byte[] appSelResponseProcessing(byte[] response) {
        // Maps the choice reply. No answer: CANCEL_REQUST_CHOICE is sent and TIMEOUT_HAS_EXPIRED
        // returned. A bare 90 00 means the choice was cancelled, other 2-byte status words pass
        // through, and a 7-byte DF A2 reply carries the chosen one-based position in byte 4,
        // returned zero-based with 90 00, so position 3 gives 02 90 00. Anything else is a card
        // interface error.
        try {
              debugBytes("[DioneIPDriver-appSelResponseProcessing] Entered with ", response);

            // Identity comparison with the constant receiveMessage returns on a choice-request
            // timeout.
            if (response == SERIAL_PORT_NOT_RESPONDING) {
                // send cancel request choice - unsolicited message received later which is ignored
                debugTime("[DioneIPDriver-appSelResponseProcessing] Timeout - so send CANCEL_REQUEST_CHOICE\n");
                transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, CANCEL_REQUST_CHOICE),generalTimeout);
                debugBytes("[DioneIPDriver-appSelResponseProcessing] CANCEL_REQUEST_CHOICE sent - return TIMEOUT",TIMEOUT_HAS_EXPIRED);
                return TIMEOUT_HAS_EXPIRED;
            } else if (response.length < 2) {
                debugTime("[DioneIPDriver-appSelResponseProcessing] length<2 - return CARD_INTERFACE_GENERAL_ERROR\n");
                return CARD_INTERFACE_GENERAL_ERROR;
            } else if (response.length == 2) {
                if (response[0] == (byte) 0x90 && response[1] == (byte) 0x00) {
                //Command was cancelled
                    debugTime("[DioneIPDriver-appSelResponsePRocessing] Response =90 00, ->Command was Cancelled\n");
                    return COMMAND_WAS_CANCELLED;
                } else {
                    debugBytes("[DioneIPDriver-appSelResponseProcessing] Returning ", response);
                    return response;
                }
            } else if (response.length == 7
                && response[0] == (byte) 0xDF
                && response[1] == (byte) 0xA2) {
                byte[] result = new byte[3];
                result[0] = (byte)(response[4]-1);
                result[1] = (byte) 0x90;
                result[2] = (byte) 0x00;
                debugBytes("[DioneIPDriver-appselResponseProcessing] Got result return:",result);
                return result;
            } else {
                //response to command we didn't send!
                debugTime(new String(response));
                debugTime("[DioneIPDriver-appSelResponseProcessing] return CARD_INTERFACE_GENERAL_ERROR\n" );
                return CARD_INTERFACE_GENERAL_ERROR;
            }
        } catch (Exception e) {
                debugTime("[DioneIPDriver-appSelResponseProcessing] Exception occured:"+e.getMessage()+"\n");
                if (isDebugOn()) e.printStackTrace();
                return new STSCardReaderException(e.toString()).getErrorResponse();
        }
    }

    /**
     * Sends the standby command.
     */
    public byte[] sendStandbyCommand() {
            // Uses generalTimeout as set by the last reset. When the reply matches RESP_OK the
            // reader is reported offline and the IP connection closed.
            debugTime("[DioneIPDriver-sendStandbyCommand]");
            byte[] response = transportLayer(addNAD(NAD_PINPAD, SOLICITED_PCB, STANDBY),generalTimeout);

            debugBytes("[DioneIPDriver-sendStandbyCommand] Received ",response);
            // drop the IP connection once the reader is on standby
            if (ByteArrayUtils.check(response, RESP_OK)) {
                debugTime("[DioneIPDriver-sendStandbyCommand] RESP_OK - dropping IP connection");
                readerIsOffline();
                closeIP();
            }

            return response;
    }

    /**
     * Offsets within a frame: node address, protocol control byte, payload length, then payload;
     * the LRC follows the payload.
     */
    private static final int NAD = 0;
    private static final int PCB = 1;
    private static final int LEN = 2;
    private static final int DAT = 3;

    /**
     * Status values for ProcessedResponse; 0 means not yet set.
     */
    private int NOT_ENOUGH_DATA=1;
    private int NEED_RESEND_REQUEST=2;
    private int RESPONSE_OK=3;
    /**
     * Empty payload; sending it writes nothing, and receiveMessage uses it to mean no pending
     * command.
     */
    private static final byte [] NO_DATA={};

    /**
     * @param nad       node address byte
     * @param solicited pcb byte
     * @param command   apdu or basic command
     * @return byte array with appended correct lrc
     */
    private byte[] addNAD(byte nad, byte solicited, byte[] command) {

        // Frames a command as NAD, PCB, length, payload and an LRC that XORs all preceding bytes.
        // Example: RESET_DEVICE to the pin pad gives 01 00 04 D0 00 00 00 D5, since 01^00^04^D0 =
        // D5. The length byte keeps only the low 8 bits of the payload size, and a null command
        // makes the method return null.
        try {
            debugBytes("[DioneIPDriver-addNAD] Entered with nad:"+nad+" Command:",command);
            byte lrc = 0x00;
            byte[] fullCommand = new byte[command.length + 4];
            fullCommand[0] = nad;
            fullCommand[1] = solicited;
            fullCommand[2] = (byte) command.length;

            // add length plus 4 bytes and calc lrc
            for (int i = 0; i < fullCommand.length - 1; i++) {
                // From index 3 onwards the payload is copied in; every byte enters the XOR as it
                // is placed.
                if (i > 2) {
                    fullCommand[i] = command[i - 3];
                }
                lrc = (byte) (lrc ^ fullCommand[i]);
            }

            fullCommand[fullCommand.length - 1] = lrc;

            debugBytes("[DioneIPDriver-addNAD] Returned :", fullCommand);
            return fullCommand;
        }catch (Exception e){
            debugTime("[DioneIPDriver-addNAD] Exception occured:"+e.getMessage()+" return null");
            if (isDebugOn()) e.printStackTrace();
            return null;
        }

    }

    /**
     * Read bytes until the buffer is full.
     * When only reading, returns immediately with 0xFF in the first byte if nothing is available.
     * @param in
     * @param buffer
     * @throws IOException
     */
    private void receiveBytes(InputStream in, byte[] buffer, int offset, boolean onlyRead)
        throws IOException {


        // Fills buffer from offset to its end, looping because one read may return fewer bytes. In
        // read-only mode with nothing available it returns at once, marking byte 0 with 0xFF
        // instead of reading. End of stream raises an IOException, as does a read that outlasts
        // the socket timeout.
        if(onlyRead && in.available()==0){
            // nothing in buffer, so return immediately
            debugTime("[DioneIPDriver-receiveBytes] Buffer Empty\n");
            buffer[0]=(byte)0xFF;
            return;
        }

        debugTime("[DioneIPDriver-receiveBytes] Reading up to "+buffer.length+" bytes starting at offset="+offset+"\n");
        while (offset < buffer.length) {

            int remainingBytes = buffer.length-offset;
            debugTime("[DioneIPDriver-receiveBytes] Waiting for "+remainingBytes+ " bytes\n");
            int readThisTime = in.read(buffer,offset,remainingBytes);
            debugBytes("[DioneIPDriver-receiveBytes] Read "+readThisTime+" bytes: ", buffer,true);
            if (readThisTime >= 0) offset += readThisTime;
            else throw new IOException("Socket disconnected while expecting "+remainingBytes+" more bytes");

        }
        debugBytes("[DioneIPDriver-receiveBytes] Finished with "+offset+" bytes read:",buffer,true);

    }

    /**
     * If there is additional data from a previous response then shift it over.
     * @param offset
     */
    private void checkAdditionalData(int offset) {

    	// Places leftover bytes from an earlier read into response at offset, at most
    	// response.length of them, and replaces additionalData with an array shorter by the count
    	// used. Nothing happens when there is no leftover.
    	if (additionalData!= null && additionalData.length>0){
            debugBytes("[DioneIPDriver-sendMessage] Adding additional data to response:",additionalData);

            int copyLength = 0;

            if (response.length>additionalData.length){
            	copyLength=additionalData.length;
            }else{
                copyLength=response.length;
            }

            System.arraycopy(additionalData,0,response,offset,copyLength);

            // now erase from additional
            byte []tempAdditionalData=new byte[additionalData.length-copyLength];
            System.arraycopy(tempAdditionalData,0,additionalData,0,tempAdditionalData.length);
            additionalData=tempAdditionalData;

          }
    }


    /**
     * Return the data of a solicited response.
     *
     * @param response processed response
     * @return data portion of packet excluding LRC;
     */
    private byte[] processSolicitedResponse(ProcessedResponse response) {

        // Returns the frame payload, the bytes between header and LRC; payloads shorter than 2
        // bytes, which cannot hold a status word, become SERIAL_PORT_GENERAL_ERROR, and an
        // exception gives null.
        try {

            debugBytes("[DioneIPDriver-processSolicitedResponse] Entered with data:", response.data);
            if (response.data == null || response.data.length < 2) {
                return SERIAL_PORT_GENERAL_ERROR;
            }
            return response.data;
        } catch (Exception e) {
        	if (isDebugOn()) e.printStackTrace();
            debugTime("[DioneIPDriver-processSolicitedResponse] Exception:"+ e.getMessage());
    	}
        return null;
    }

    /**
     * Process the tags of an unsolicited response.
     *
     * @param response processed response
     */

    private void processUnsolicitedResponse(ProcessedResponse response) {

        // Handles only payloads of at least 2 bytes ending 90 00. A fixed E6 byte pattern marks
        // the pad's own power-on and raises firstEvent. The payload without its status word is
        // parsed as BER-TLV, and each tag that STS7816BerTlv yields from first and next goes to
        // processUnsolTag. Exceptions are logged and the frame dropped.
        try {
                debugBytes("[DioneIPDriver-processUnsolicitedResponse] Entered with data:", response.data,true);
                if (response.data == null || response.data.length < 2) {
                    debugTime("[DioneIPDriver-processUnsolicitedResponse] Unsolicited data is null or <2 in length - return \n");
                    return ;
                }
                if (response.data[response.data.length-2] != (byte)0x90
                    || response.data[response.data.length-1] != (byte)0x00) {
                    debugTime("[DioneIPDriver-processUnsolicitedResponse] Unsolicited data is not 9000 - return\n");
                    return ;
                }
                // if power on
                if ((response.data[0] == (byte)0xE6)
                    && (response.data[2] == (byte)0xC3)
                    && (response.data[3] == (byte)0x01)
                    && (response.data[4] == (byte)0x01)
                    && (response.data[5] == (byte)0xC4)
                    && (response.data[6] == (byte)0x11)
                    && (response.data[7] == (byte)0x44)
                    && (response.data[8] == (byte)0x65)
                    && (response.data[9] == (byte)0x76)){

                    debugTime("[DioneIPDriver-processUnsolicitedResponse] Unsolicited data - READER POWER ON\n");
                    firstEvent=true;
                 }
                 // create TLV and cycle through the tags
                STS7816BerTlv tag = new STS7816BerTlv(response.data,0,response.data.length-2);

                STS7816BerTlv tagInternal = tag.getFirstSTSBerTLV();

                processUnsolTag(tagInternal, response);

                while((tagInternal = tag.getNextSTSBerTLV()) != null){
                    processUnsolTag(tagInternal, response);
                }

        }   catch (Exception e){
        	if (isDebugOn()) e.printStackTrace();
            debugTime("[DioneIPDriver-processUnsolicitedResponse] Exception:"+e.getMessage());
        }

    }

    /**
     * Updates driver state from one tag, compared case-insensitively. Tag 48 with bit 0 of its
     * first byte set means a card is in; otherwise the flag clears and the ATR reverts to the
     * power error; both reset the poll counters. Tag 63 stores the ATR, tag 5F22 the track 2 data,
     * and DFA205 the key pressed.
     */
    private void processUnsolTag(STS7816BerTlv tag, ProcessedResponse response){

        String TAG_48_CARD_INSERTION = "48";
        String TAG_63_ATR = "63";
        String TAG_5F22_TRACK2 = "5F22";
        String TAG_DFA205_READ_KEYPRESS="DFA205";
        //unsolicited card status message
        byte TAG_48_VALUE_CARD_IN = 1;
    //if card is in pin pad flag set (value == 1)
    if (tag.getTag().toUpperCase().compareTo(TAG_48_CARD_INSERTION) == 0) {
        if ((tag.getValue()[0]&TAG_48_VALUE_CARD_IN) == TAG_48_VALUE_CARD_IN) {
        	this.pinpadCardIsIn = true;
        	debugTime("[DioneIPDriver-processUnsolTag] Card is "+"** IN ** pin pad \n");
        	// A card entering the pad discards any track 2 data collected before.
        	this.clearMagStripeBuffer();
        	debugTime("[DioneIPDriver-processUnsolTag] Card is IN \n");
        } else {
            debugTime("[DioneIPDriver-processUnsolTag] Card is "+"** OUT ** pin pad \n");
            this.pinpadCardIsIn = false;
            this.dioneAtr = POWER_COULD_NOT_BE_APPLIED_TO_CARD;
        }
        // A status just received means getInsertionStatus need not set up events or check the
        // reader for another full interval.
        lastSetUpCardStatusMsgCounter = 0;
        lastOnLineStatusCounter = 0;
    }

    if (tag.getTag().toUpperCase().compareTo(TAG_63_ATR) == 0) {
        debugBytes("[DioneIPDriver-processUnsolTag] ATR :", tag.getValue());
        // An ATR already ending 90 00 is kept as is; otherwise 90 00 is appended, so callers
        // always get a status word. A value shorter than 2 bytes throws and is caught by
        // processUnsolicitedResponse.
        byte[] atrValue = tag.getValue();
        // keep the status word if present, otherwise append 90 00
        if ( atrValue[atrValue.length-2] == (byte)0x90  &&  atrValue[atrValue.length-1] == (byte)0x00) {
            this.dioneAtr = new byte[atrValue.length ];
            System.arraycopy(atrValue,0,dioneAtr,0,atrValue.length);
        } else {
            this.dioneAtr = new byte[atrValue.length + 2];
            System.arraycopy(atrValue, 0, this.dioneAtr, 0, atrValue.length);
            this.dioneAtr[this.dioneAtr.length - 2] = (byte) 0x90;
            this.dioneAtr[this.dioneAtr.length - 1] = (byte) 0x00;
        }
    }

    // Track 2 counts only when longer than 11 bytes and no card is in the pad; it is then stored
    // with 90 00 appended, otherwise track2DataEmpty replaces any earlier data.
    if (tag.getTag().toUpperCase().compareTo(TAG_5F22_TRACK2) == 0) {
        //Only add mag stripe data is card is not IN the pin pad
        if (tag.getValue().length > 11 && !this.pinpadCardIsIn) {
            this.dioneTrack2 = new byte[tag.getValue().length + 2];
            System.arraycopy(tag.getValue(), 0, this.dioneTrack2, 0, tag.getValue().length);
            this.dioneTrack2[this.dioneTrack2.length - 2] = (byte) 0x90;
            this.dioneTrack2[this.dioneTrack2.length - 1] = (byte) 0x00;
            debugTime("[DioneIPDriver-processUnsolTag] Track2 from pinpad: " + this.dioneTrack2.length + " bytes\n");
        } else {
            this.dioneTrack2 = this.track2DataEmpty;
            debugBytes("[DioneIPDriver-processUnsolTag] Track2 : NO DATA", this.dioneTrack2);
        }

    }

            if (tag.getTag().toUpperCase().compareTo(TAG_DFA205_READ_KEYPRESS) == 0) {
                debugBytes("[DioneIPDriver-processUnsolTag] Read keypress:", tag.getValue());
                // readKeyPad watches this field for a non-zero value.
                lastKeyPress = tag.getValue()[0];
            }

    }

    /**
     * Result of checkResponse for one frame: status, direction and chaining from the PCB, the NAD,
     * the payload without header and LRC, and any bytes received after the LRC. status stays 0
     * until checkResponse sets it.
     */
    class ProcessedResponse {
        boolean isChained = false;
        boolean isUnsolicited = false;
        byte nad = 0;
        byte[] data;
        byte[] remainingDataInBuffer;
        int status=0;

    }

    /**
     * Checks the responses received from the pin pad and returns its status as either solicited
     * or unsolicited
     * @param response
     * @return
     */
    private ProcessedResponse checkResponse(byte[] response) {

    	// Checks one frame at the start of a buffer. Under 4 bytes, or fewer than LEN + 4, gives
    	// NOT_ENOUGH_DATA; a NAD other than 01 or 11, an unknown PCB or a wrong LRC gives
    	// NEED_RESEND_REQUEST. PCB 00 is solicited, 01 solicited and chained, 40 unsolicited.
    	// Example: 01 00 02 90 00 93 passes, since 01^00^02^90^00 = 93, and yields payload 90 00.
    	// An exception gives null.
    	debugBytes("[DioneIPDriver-checkResponse] Entered with:",response);
	try {
    	    ProcessedResponse processedResponse = new ProcessedResponse();

    	//at least 4 bytes in the response
    	if ((response == null) || (response.length < 4)) {
                processedResponse.status=NOT_ENOUGH_DATA;
                return processedResponse;
    	}
    	//does not contain acceptable nad
    	if (response[0] != NAD_PINPAD && response[0] != NAD_CARD_PINPAD) {
    		debugTime("[DioneIPDriver-checkResponse] Byte 0 should be NAD_PINPAD(01) or NAD_CARDDIRECT(11) - return NEED_RESEND_REQUEST\n");
                processedResponse.status=NEED_RESEND_REQUEST;
                return processedResponse;
        }
        processedResponse.nad=response[0];
    	if (response[1] == SOLICITED_PCB) {
    	    processedResponse.isUnsolicited = false;
    	} else if (response[1] == SOLICITED_CHAINED_PCB) {
    	    //if this is a chained response
    	    debugTime("[DioneIPDriver-checkResponse] Chained PCB....\n");
    	    processedResponse.isUnsolicited = false;
    	    processedResponse.isChained = true;
    	} else if (response[1] == UNSOLICITED_PCB) {
    			    processedResponse.isUnsolicited = true;
    	} else {
    	    debugTime("[DioneIPDriver-checkResponse] Byte 1 should be PCB - return NEED_RESEND_REQUEST\n");
    	    processedResponse.status=NEED_RESEND_REQUEST;
    	    return processedResponse;
    	}

    	int expectedDataLength = (response[2] & 0x00FF);
    	if (response.length < expectedDataLength+3+1){
    	    debugTime("[DioneIPDriver-checkResponse] Received Data Length:"
                    +response.length+"< (NAD_PCB_LEN+<Expected Data>+LRC:"+(expectedDataLength+3+1)+"\n");
                    processedResponse.status=NOT_ENOUGH_DATA;
                    return processedResponse;
    	}

    	// Both sides are sign-extended bytes, so the comparison with the computed byte stays
    	// consistent for values above 7F.
    	int receivedLRC = (int) response[3 + expectedDataLength];
    	int responseLength = expectedDataLength + 3 + 1;
    	byte lrc = 0x00;
    	for (int i = 0; i < responseLength - 1; i++) {
    		lrc = (byte) (lrc ^ response[i]);
    	}


    	if (lrc != receivedLRC) {
    	    debugTime("DioneDriver-checkResponse] LRC Mismatch - Calculated:"+(0x00FF&lrc)+" Recieved:"+(0x00FF&receivedLRC)+"\n");
    	    processedResponse.status=NEED_RESEND_REQUEST;
    	    return processedResponse;
    	}

    	processedResponse.status=RESPONSE_OK;
    	processedResponse.data=new byte[expectedDataLength];
    	System.arraycopy(response,3,processedResponse.data,0,processedResponse.data.length);


    	// Bytes after the LRC, for example a second frame that arrived in the same read.
    	int lengthRemainingData =  response.length - (expectedDataLength + 3 + 1);
    	if (lengthRemainingData > 0){
    	    	processedResponse.remainingDataInBuffer=new byte[lengthRemainingData];
    		System.arraycopy(response,expectedDataLength + 3 + 1,processedResponse.remainingDataInBuffer,0,processedResponse.remainingDataInBuffer.length);
    	}

    	return processedResponse;

    	} catch (Exception e) {
    		debugTime("[DioneIPDriver-checkResponse] Exception :"+e.getMessage());
    		if (isDebugOn()) e.printStackTrace();
    	}
	
    	return null;

    }

    /**
     * Debugs information stored in processedResponse object nicely for readability of code
     * @param processedResponse
     */
    private void debugProcessedResponse(ProcessedResponse processedResponse) {

        // Builds the text only when debugging is on.
        try {
            // only build the message when debugging
            if (isDebugOn()) {

            String status;
            if (processedResponse.status==NOT_ENOUGH_DATA) {
                status = "NOT_ENOUGH_DATA";
            } else if (processedResponse.status==NEED_RESEND_REQUEST) {
                status = "NEED_RESEND_REQUEST";
            } else if (processedResponse.status==RESPONSE_OK) {
                status = "RESPONSE_OK";
            } else {
                status = "UNKOWN STATUS !";
            }
            String data;
            if (processedResponse.data==null || processedResponse.data.length==0){
                data = "[DATA is null / 0 length]";
            } else {
                data = "[Data is :"+debugBytesString(processedResponse.data,false)+"]";
            }

            String remainingData;
            if (processedResponse.remainingDataInBuffer==null || processedResponse.remainingDataInBuffer.length==0){
                remainingData = "[REMAINING DATA IN BUFFER is null / 0 length]";
            } else {
                remainingData = "[REAMAINING DATA IN BUFFER is :"+debugBytesString(processedResponse.remainingDataInBuffer,false)+"]";
            }
            debugTime("[DioneIPDriver-debugProcessedResponse] "+
                    "[isUnsolicited:"+processedResponse.isUnsolicited+"]"+
                    "[nad:"+(processedResponse.nad&0xFF)+"]"+
                    " [Status:"+status+"]"+
                    data +
                    remainingData+"\n");
    	    }
        }catch (Exception e){
            debugTime("[DioneIPDriver-debugProcessedResponse] Exception :"+e.getMessage());
            if (isDebugOn()) e.printStackTrace();
        }
    }

    /**
     * Attempt to claim the specified unique serial number for this driver
     * Returns true if successfully exclusively claimed, false if number put aside
     * for another driver
     */
    private boolean setSerialNumber(String number) {
    	
    	// Locks the shared table, releases any number this instance held, then claims the new one
    	// unless another instance has it. On refusal the instance is left holding no number and
    	// false is returned; a null number only releases and returns true.
    	synchronized(serialsInUse) {
    		
    		if (serialNumber != null) {
    			serialsInUse.remove(serialNumber);
    		}
    		
    		serialNumber = number;
    		
    		if (serialNumber != null) {
    			if (serialsInUse.containsKey(number)) {
    				serialNumber = null;
    				return false;
    			}
    			
    			serialsInUse.put(serialNumber, serialNumber);
    		}
    		
    		return true;
    	}
    	
    }
    
    /**
     * Get the serial number previously discovered on this socket, or null
     * if not known
     */
    private String getSerialNumberInternal() {
    	return serialNumber;
    }
    
    /**
     * Attempt to get the serial number for the given socket.
     */
    private String getSerialNumberForSocket(Socket socket) {
    	// Sends SERIAL_NR on the given socket through fresh streams and takes the 8 bytes ending
    	// just before the last two, e.g. bytes 2 to 9 of a 12-byte reply, decoded with the
    	// platform charset. A reply under 10 bytes or any exception leaves the fixed default
    	// string, so the result is never null. The exchange runs through receiveMessage and so
    	// uses this instance's response and additionalData fields.
    	String serialNrStr="00000000";
		try {
		    byte[] serialNrRsp = sendReceiveMessage(socket,socket.getInputStream(),new DataOutputStream(socket.getOutputStream()),addNAD(NAD_PINPAD,
			SOLICITED_PCB,SERIAL_NR),globalTimeout, false, false);
		    debugBytes("[DioneIPDriver-getSerialNumberForSocket] Serial Nr Bytes Returned:", serialNrRsp);
		    if (serialNrRsp.length>=10){
		        byte[] serialNr=new byte[8];
		        System.arraycopy(serialNrRsp, serialNrRsp.length - 10, serialNr, 0, 8);
		        serialNrStr=new String(serialNr);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		debugTime("[DioneIPDriver-getSerialNumberForSocket] Serial Nr Returned:"+"\n");
		
		return serialNrStr;
    }
    
    /**
     * Get the plain socket to use for communicating via the given ManagedSocket
     */
    private Socket getSocketFromManagedSocket(STSIPServerManager.ManagedSocket managedSocket) throws IOException {

		// Returns the managed socket's plain socket; callers take the streams from it.
		debugTime("[DioneIPDriver-getSocketFromManagedSocket] Using plain socket\n");

		return managedSocket.getSocket();
    	
    }
    
    /**
     * Determine whether we are able to take control of the given serial number
     */
    private boolean isMatchingSerialNumber(String readerSerialNumber) throws IOException {

    	// A null or empty serial number raises an IOException. An instance that already holds a
    	// number matches only that same reader; otherwise the socket matches if no instance has
    	// claimed the number. The claim itself happens later, in internalOpen through
    	// setSerialNumber.
    	debugTime("[DioneIPDriver-isMatchingSerialNumber] Checking "+readerSerialNumber+"\n");
    	
    	if (readerSerialNumber == null || "".equals(readerSerialNumber)) {
        	debugTime("[DioneIPDriver-isMatchingSocket] No match: serial number was null\n");
    		throw new IOException("Socket returned no serial number for Verifone Vx610 IP Driver");
    	}

    	if (getSerialNumberInternal() != null) {
    		// I already have a serial number
    		if (getSerialNumberInternal().equals(readerSerialNumber)) {
            	debugTime("[DioneIPDriver-isMatchingSocket] Match: serial number "+getSerialNumberInternal()+" matches\n");
        		return true;
    		}
    		else {
            	debugTime("[DioneIPDriver-isMatchingSocket] No match: driver serial number "+getSerialNumberInternal()+" does not match reader "+readerSerialNumber+"\n");
    			return false;
    		}
    	}
    	
    	// Check hashtable of serial numbers in use
    	if (isSerialNumberInUse(readerSerialNumber)) {
        	debugTime("[DioneIPDriver-isMatchingSocket] No match: another driver has already claimed serial number "+
        			readerSerialNumber+"\n");
    		return false;
    	}
    	
    	debugTime("[DioneIPDriver-isMatchingSocket] Match: serial number "+readerSerialNumber+" is unclaimed\n");
    	return true;
    	
    }
    
    /**
     * Returns true if this serial number is already claimed by the driver
     */
    private static boolean isSerialNumberInUse(String number) {

    	// A null number counts as in use, so it is never matched.
    	if (number == null) {
    		return true;
    	}
    	synchronized(serialsInUse) {
    		return serialsInUse.containsKey(number);
    	}
    	
    }

}
