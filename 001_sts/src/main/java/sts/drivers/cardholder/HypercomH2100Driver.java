package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSPinVerification;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSSmartNSConstants;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
 * Driver for the Hypercom H2100 PIN pad, driven over a serial port.
 */

public class HypercomH2100Driver extends STSSerialSmartHybridPinPadReader implements STSEMVConstants, STSSmartNSConstants {

	// Version string
    private static final String version = "HypercomH2100Driver 2.00 27/06/2008";  
    
    // Port/Protocol timeout values
	
	private static final int WAIT_TO_SEND_CHARACTER_TIMEOUT = 110; 
	
	// how many attempts to do when sending a message to the reader
	private static final int SENDATTEMPTS = 3; 
    
	// link level timeout
	private static final int LINKLEVELTIMEOUT = 2000; 
	
	// minimum data length
	private static final int MIN_DATA_LEN = 12; 
	
	// minimum message length
	private static final int MIN_MESSAGE_LEN = 15; 
	
	// we require a mimum time out for the DAR command
	private static final int DAR_EXTRA_TIMEOUT  = 30000;
	
	/** the firmware vrsion of the card connected to the serial port, set from a DAR command */
	private String firmwareVersion = null;
	
	/**
	 * Firmware version that has EMV engine.
	 */
	private byte[] firmwareEMVVersion = EMV_FIRMWARE_VERSION_DEFAULT;
	
	// what we use to translate APDU's
	private STSAPDUTranslator translator		   = new STSAPDUTranslator();
	
	// last time we sent something to the port
	private long waitToSendTimer   = 0;
	// minimum gap in ms between two messages sent to the reader
	private static final int WAIT_TO_SEND_DELAY  = 100;
	
	// magnetic stripe buffer
	private byte[] msr;
	
	// magnetic stripe buffer size
	private static int MAXMSRCOUNT = 140; 
	// magenetic stripe buffer count
	private int msrCount;
	
	// track2 data empty data
	private byte[] track2DataEmpty = new byte[] {0x3B, 0x3F, 0x34, (byte)0x90,0x00};
	
	private byte[] track2Data = track2DataEmpty;
	
	// are we reading the magnetic stripe persistently?
	private boolean backgroundMagEnabled = false;
	
	/*** SERIAL PORT DATA ***/
	/*** this data sets up the serial port with the required values ***/

	// Port properties for all methods used to connect to the STS Dll
	private static final int PORT_DATABITS = 8;
	private static final int PORT_STOPBITS = 1;
	private final String PORT_PARITY = "Even";

    // STS Response to a no data
    private static final byte[] NO_DATA = new byte[] { };  

    // status bytes	
	
	/** message status - we failed abort - action aborted */
	private static final byte MSG_STATUS_ABORT = 0x7F;
	
	/** application status - we failed cancel - application cancelled */
	private static final byte APP_STATUS_CANCEL = (byte) 0x81;

	// Link level protocol constants used throughout
	private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte DLE = 0x10;

    
	// msg codes
    private static final byte[] DAR = new byte[] { 0x44,0x41,0x52}; // Display Assign Request (control)
    private static final byte[] END = new byte[] { 0x45,0x4E,0x44}; // END - Response from Hypercom to DAR
    private static final byte[] DEV = new byte[] { 0x44,0x45,0x56}; //Device info message sent to reader
    private static final byte[] DER = new byte[] { 0x44,0x45,0x52}; //Device info reply /return from reader
	private static final byte[] SYS = new byte[] { 0x53,0x59,0x53}; // Broadcast status

    // power on reset msg
    private static final byte[] POW = new byte[] { 0x50,0x4F,0x57}; 
    
    // ota app id for EMV
	private static final byte[] OTA_APPID_FOR_EMV = new byte[] { (byte)0xF0,(byte)0x46,(byte)0x05,(byte)0x00,(byte)0x00};

	// used to tell reader whether EMV will be used in this device or not
	private static final byte EMV_IN_EPOS = 0x30;
	
	// used telt reader whether MAG will be used in this device or not
	private static final byte MAG_IN_EPOS = 0x30;
	
	// telt the reader to store unsolicited read responses 
	private static final byte UNSOLICITED_CARD_READ_STORED = 0x53;
	
	// select a four line display
	private static final byte FOUR_LINE_DISPLAY = 0x14;

	// response codes
	private static final int MSG_CODE_LEN = 3;
	
	// status codes
	// msg status code - OK
	private static final byte STATUS_OK = 0x30;
	// app status code - OK
	private static final byte APPLICATION_OK = 0x30;
	// app status code - MAG DATA AVAIL
	private static final byte MAG_DATA_AVAILABLE = 0x31;
	// app status code - warning
	private static final byte WARNING = 0x32;
	// app status code - card not present (H2100)
	private static final byte CARD_NOT_PRESENT = (byte) 0x96;

	// data sent if card out
	private static final byte[] CARD_OUT_OK = new byte[] { 0x00, (byte)0x90, 0x00 };

	// data sent if card in OK
	private static final byte[] CARD_IN_OK = new byte[] { (byte)0xFF, (byte)0x90, 0x00 };

	// data send if card half in out
	private static final byte[] CARD_HALF_IN_OUT_OK = new byte[] { (byte)0xF0, (byte)0x90, 0x00 };
	
	// private data - Define Character
	private static final byte[] DEFINE_CHARACTER = new byte[] {(byte)67,(byte)124,(byte)6,(byte)9,(byte)8,(byte)28,(byte)8,(byte)8,(byte)31,(byte)0};

	// the size of the display for the EPS
	private static final byte DISPLAY_WIDTH = 20;
	
	// Control codes/device codes
	private static final byte CLEAR_MAG_STRIPE = 'C';
	private static final byte DISPLAY_TEXT = 'D';
	private static final byte IS_CARD_PRESENT = 'P';
	private static final byte PIN_PAD_DEVICE  = '2';
	private static final byte CARD_READER_DEVICE = '1';
	private static final byte POWER_DOWN_CARD = 'T';
	private static final byte EJECT_CARD = 'X';
	private static final byte DATA_TO_CHIP = 'D';
	private static final byte ATR = 'A';
	private static final byte MSR = 'M';
	private static final byte VERIFY = 'V';
	private static final byte ENABLE_INSERT = 'E';
	private static final byte INSERT_ENABLED  = 1;
	private static final byte INSERT_DISABLED  = 0;
	private static final byte APPLICATION_SELECTION = 'A';
	
	// message codes
	private static final byte NO_3DESKEY_SYNC = (byte)0x95;
	
	// app status codes
	private static final byte BAD_CARD = (byte)0x83;

	// PinPad data
	// will pin pad beep or not
	private static final byte PIN_BEEP_ENABLED          = 1;

	// are we waiting to receive the transport level timeout to expire?
	private boolean interruptTransportLayer = false;
	
	// are we synced with the reader
	private boolean synced = false;
	
	// do we need to send a DAR
	private boolean firstDarSend = true;
	
	// what is the general timeout when we send a DAR - used for reseting after exceptions.
	private int generalTimeout = 0;
	
	// are we in external transport layer or otherwise?
	private boolean externalTransLayer = false;
	
	// how many times in a row the serial port did not respond
	private int serialPortNotRespCnt = 0;
	
	// how many times did the serial port respond null before we reboot the port
	private final int REBOOT_PORT_AT_CNT = 2;
	
	
	private boolean cardOut = true;
	
	/**
	 * The driver version string reported to the caller.
	 */
	public String getVersion() {		
		return version;
	}

	/**
	 * Maps a translated APDU type to the reader command. Each branch returns an STS status array,
	 * or data followed by 90 00. externalTransLayer is cleared because this path sends DAR/DEV
	 * pairs, which can be checked.
	 */
	protected synchronized byte[] protocolLayer(byte[] command, int timeout) {
		externalTransLayer = false;
		debugTime("...............\n");
		byte[] response = null;
		
		if (!state) return SERIAL_PORT_GENERAL_ERROR;
        
        // get the TYPE of command 
        int APDUCode;
		try {
			APDUCode = translator.translateAPDU(command);
		} catch (STSCardReaderException e1) {
			return e1.getErrorResponse();
		} 
		
		switch (APDUCode) {
				// perform a reset
				case 0:
					port.connection.setDatabits(PORT_DATABITS);
					port.connection.setStopbits(PORT_STOPBITS);
					port.connection.setParity(PORT_PARITY);
					try {
						debugTime("[HypercomH2100Driver-protocolLayer] Reset Reader - Updating flow control RTSCTS IN / OUT\n");
						port.updateSerialPortParameters(port.connection);
					} catch (STSSerialPortException e) {
						return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
					}
					response = sendDAR(timeout + DAR_EXTRA_TIMEOUT);
					// Saved for later DAR re-syncs and display clears, which have no caller
					// timeout of their own.
					generalTimeout = timeout; 
					if (response == RESP_OK) {
						// wait for the reader to settle
						debugTime("[HypercomH2100Driver-protocolLayer] Waiting 1000ms after reser reader command for reader to settle\n");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {							
						}
					}
					// The custom character is defined again after every reset, whether or not the
					// DAR succeeded.
					setUpPoundSign(timeout);
				break;

				// get the firmware version
				case 1:
				case 2:
					response = getHypercomFirmwareVersion();
				break;

				// get status of card reader
				case 6:
					response = getInsertionStatus(timeout);
				break;
				
				// power down the card
				case 9:
					powerDownCard(timeout);
					response = RESP_OK;
				break;
				
				// powerUp card
				case 10:
				case 11:
					response = commandATR(timeout);
				break;

				case 13:
					response = RESP_OK;
				break;

				// read the magnetic stripe
				case 14:
					response = readMagStripe(timeout);
				break;
				
				case 15:
					
					// display line 0-3 @ X being str at ISO buffer
					// this message on the H2100 driver will set up the line pos and print 
					// the string at the indicated line
					StringBuffer text = new StringBuffer();
					// set up the line length
					for (int i=1; i<command[5]; i++) text.append(" ");
					text.append(new String(command,7, command.length-8));
					response = displayTextLine(command[6], text.toString(), timeout+2000);
				break;
								
				case 18:
				case 19:
					response = RESP_OK;
				break;

				// send the APDU to the chip
				case 20:
					response = commandAPDU(command,timeout);
				break;

				case 21:
				case 22:
					response = insertPermission(command, timeout);
				break;

				case 23:
					response = ejectCard(timeout);
				break;

				case 29:
					response = getEMVVersion();
				break;
				
				case 104:
					response = clearDisplay(timeout);
				break;
					
				// lets set up the pin packet to verify the pin with
				case 301:				
				case 302:
					response = doPin(command,timeout);
				break;
				
				case 305:
					response=applicationSelection(command,timeout);
					// The reader screen is cleared after a selection, whatever the outcome.
					clearDisplay(generalTimeout);
				break;
					
				default:	 
					debugBytes(	"[HypercomH2100Driver-protocolLayer] Command is not supported and has NOT been sent to reader", command);
					return INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
			}
			
			return response;
	}


	public int getReadMode() {
		return 0;
	}
	
	/**
	 * Shows up to 10 numbered options under a 20-character prompt and returns the chosen index,
	 * zero-based, followed by 90 00.
	 */
	private byte[] applicationSelection(byte[] command,int timeout){
		try{
			debugBytes("[HypercomH2100Driver-applicationSelection] Entered with ("+timeout+"):",command,true);
			ApplicationPacket sendPacket, receivedPacket;
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
			hypercomCommandStream.write(PIN_PAD_DEVICE);
			hypercomCommandStream.write(APPLICATION_SELECTION);
			
			String prompt=null;
			try{
				prompt = this.terminal.registry.getCardHolderDisplayFirstPagePrompt();
			}catch(Exception e){
				debugTime("[HypercomH2100Driver-applicationSelection] Could not get FirstPagePrompt:"+e.getMessage()+"\n");
			}
			if(prompt==null || prompt.length()<1){
				prompt="Select....";
			}
			
			hypercomCommandStream.write(padText(prompt,20).getBytes());
			
			Vector list = getAIDList(command);
			// More than 10 options, or a list that failed to parse, is refused without contacting
			// the reader.
			if(list==null || list.size()>10){
				debugTime("[HypercomH2100Driver-applicationSelection] AID list is null or >10\n");
				return INVALID_INSTRUCTION;
			}
			// one numbered line per option
			for(int i=1;i<=list.size();i++){
				hypercomCommandStream.write((byte)i);
				String currentAid = (String)list.elementAt(i-1);
				hypercomCommandStream.write(padText(currentAid,20).getBytes());
			}
			 
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
 			
			byte [] temp=getSTSResponse(receivedPacket);
			if(temp == RESP_OK){
				// check the response is OK
				if (receivedPacket.dataField ==null || receivedPacket.dataField.length<=2 || 
						receivedPacket.dataField[0]!=PIN_PAD_DEVICE || 
						receivedPacket.dataField[1]!=APPLICATION_SELECTION) {
					// we have invalid data 
					debugBytes("[HypercomH2100Driver-ApplicatinSelection] return INVALID_TRANSMITTED_DATA :", receivedPacket.dataField);
					return INVALID_TRANSMITTED_DATA;

				}	
				byte[] retTemp = new byte[3];
				
				// selected option index, zero based
				retTemp[0] = (byte)((receivedPacket.dataField[2] & 0x000000FF) -1); 
				retTemp[1] = (byte)0x90;
				retTemp[2] = 0;
  
				debugBytes("[HypercomH2100Driver-ApplicatinSelection] returns :",retTemp);
				return retTemp;
			}
			else if( temp == SERIAL_PORT_NOT_RESPONDING ){
				
				debugTime("[HypercomH2100Driver-ApplicatinSelection] TIMEOUT \n");
				// On time-out, sync is treated as kept and no DAR is forced. The screen is then
				// cleared and TIMEOUT_HAS_EXPIRED is returned instead of the port error.
				synced = true;
				firstDarSend  = true;
				// clear the display
				temp=clearDisplay(generalTimeout);
				temp = TIMEOUT_HAS_EXPIRED;
				
			}
				debugBytes("[HypercomH2100Driver-ApplicatinSelection] STSRespCode!=RESP_OK return  :",temp);
				return temp;
			
		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-applicationSelection] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			return SERIAL_PORT_GENERAL_ERROR;
		}
	
	}
	
	/**
	 * Splits the option names that start at byte 19 on commas. A backslash before a comma keeps
	 * the comma as part of the name: A,B\,C gives "A" and "B,C". The final byte of the command is
	 * never part of a name. Any exception gives null.
	 */
	private Vector getAIDList(byte[] command){
		// lets get all the AID's
		int startPos = 19; // this is where the rest of the data begins from	    	 
		// finds the next , character which is the delimeter for an AID, an escaped \, is not a delimeter
		int searchPos = startPos;
		Vector result = new Vector();
		try{
			while(startPos<command.length-1){
				
				int endPos = indexOf(command,searchPos,',');
				if(endPos ==  -1){
					endPos=command.length-1;
				}
				// we have to dodge that \,
				if(endPos<command.length-1 && endPos>0 && command[endPos-1]=='\\'){
					searchPos=endPos+1;
					continue;
				}
				
				StringBuffer item = new StringBuffer();
				int ix = 0;
				for(int iy=startPos;iy < endPos;iy++){
					if(iy+1<endPos && command[iy]=='\\' && command[iy+1]==','){
						// we are escaping this comma
						continue; 
					}
					item.append(((char)command[iy]));
					ix++;
				}
				debugTime("[HypercomH2100Driver-getAIDList] Adding:"+item.toString()+"\n");
				result.addElement(item.toString()); 
				startPos = endPos+1;				
				searchPos=startPos;
			}
			
			return result;
		}catch(Exception e){
			debugBytes("[HypercomH2100Driver-getAIDList] Exception :"+e.getMessage()+" with :",command);
		}
		return null;		
	}
	 
	// builds the numbered option lines, 20 characters each, from a list of option texts
	private byte[] getOptionData(Vector aidList) throws IOException{
		try{
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			int index = 1;			
			Enumeration e = aidList.elements();
			while(e.hasMoreElements()){				
				byte[] itemText = ((ByteArrayOutputStream)e.nextElement()).toByteArray();	    			
				// A trailing NUL is shown as a space.
				if (itemText[itemText.length-1]==0){
					itemText[itemText.length-1]=' ';
				}
				if(itemText.length > 20 ){					
					byte[] truncatedItemText = new byte[20];
					System.arraycopy(itemText,0,truncatedItemText,0,16);
					request.write((byte)index++);
					request.write(truncatedItemText);
				}else{                       
					request.write((byte)index++);
					request.write(itemText);                      	
					for (int ix = itemText.length;ix < 20;ix++) request.write(' ');
				}
			}
			return request.toByteArray();
			
		}catch(Exception e){
			debugTime("[HypercomH2100Driver-getOptionData] Exception:"+e.getMessage()+"\n");
		}
		return null;
		
	}
	
	// this function will pad the text with spaces up to size, or cut it to size
	private String padText(String text, int size){
		
		StringBuffer textBuf=null;
		try{
			if(text==null){
				text = "";
			}
			//greater than size then we have to cut!
			if(text.length()>size){			
				return text.substring(0,size);
			}
			
			textBuf = new StringBuffer(text);
			for(int i=text.length();i<size;i++){
				textBuf.append(' ');
			}
		}catch(Exception e){
			if(isDebugOn()) 
				e.printStackTrace();
			debugTime("[HypercomH2100Driver-indexOf] Exception:"+e.getMessage()+" returning null\n");
			return null;
		}
		return textBuf.toString();
	}
	
	private int indexOf(byte[] command, int pos, char val){
		try{
			for(int ix=pos;ix< command.length;ix++){
				if (command[ix]==val) return ix;
			}
		}catch(Exception e){
			if(isDebugOn()) 
				e.printStackTrace();
			debugTime("[HypercomH2100Driver-indexOf] Exception:"+e.getMessage()+" returning -1\n");
		}
		return -1;
	}

	// here we get the internal PIN for a particular account
	private byte[] doPin(byte[] pinDataAPDU, int timeout) {
		try{	
			
			boolean enciphered=false;
			
			debugBytes("[HypercomH2100Driver-doPin] (timeout:"+timeout+") pinDataAPDU:",pinDataAPDU);
			
			ApplicationPacket sendPacket,receivedPacket;
			
			// get the data from byte 8 to end for the enciphered PIN
			byte exponent = 0;
			byte[] modulus = null;
			
			debugTime("[HypercomH2100Driver-doPin] Create Command Stream\n");
						
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
			hypercomCommandStream.write(PIN_PAD_DEVICE);
			
			// pin verification now
			hypercomCommandStream.write(VERIFY);           	
			
			hypercomCommandStream.write(CARD_READER_DEVICE);
			
			if (pinDataAPDU[3] == (byte)0x01) {
				// plain text verification
				hypercomCommandStream.write(0x50);							
			}else {
				// enciphered pin verification
				hypercomCommandStream.write(ENABLE_INSERT);
				exponent = pinDataAPDU[7];
				
				modulus = new byte [pinDataAPDU.length-9];

				// an exponent of 255 is sent as 1
				if (exponent == (byte)0xFF){
					exponent = 0x01;
				}
				System.arraycopy(pinDataAPDU,8, modulus,0 , modulus.length);

				debugTime("[HypercomH2100Driver-doPin] Exponent:"+exponent+"\n");
				debugBytes("[HypercomH2100Driver-doPin Modulus:",modulus);
				
				enciphered = true;					
			}
			
			hypercomCommandStream.write(0x31);
			hypercomCommandStream.write(0x31);
			hypercomCommandStream.write(0x00);
			
			// verify if it is the first try for pin verification
			int pinTriesLeft = -1;
			boolean firstAttempt = true;
			
			STSEMVTerminal emvTerminal = (STSEMVTerminal)terminal;
			
			// trying to get the pin tries left data DF30 from terminal data
			try
			{
				STSBerTlv pinTriesLeftTag = (STSBerTlv)emvTerminal.getTerminalData().get("DF30");
				
				if(pinTriesLeftTag != null) 
				{
					byte[] resPinTries = pinTriesLeftTag.getValue();
					// Only a one-byte DF30 is used. Otherwise tries-left stays -1, and that never
					// selects the last-try marker.
					if(resPinTries.length == 1)
					{
						pinTriesLeft = resPinTries[0] & 0x000000FF;
					}
				}
			}
			catch (Exception e) 
			{
				debugTime("[Hypercom2100Driver-doPin] Could not obtain PIN TRIES LEFT - "+e.getMessage()+"\n");
			}
			
			// trying to get the first PIN try flag DF29 from terminal data
			try
			{
				STSBerTlv firstPinTryTag = (STSBerTlv)emvTerminal.getTerminalData().get("DF29");
				
				byte[] result = firstPinTryTag.getValue();
				// is this the first attempt at entering the pin 
				if(result[0] == 0x01)
				{
					firstAttempt = false;
				}
			}
			catch (Exception e) 
			{
				debugTime("[STSSerialSmartHybridPinPadReaderProtocol-doPin] Could not obtain FIRST PIN TRY - "+e.getMessage()+"\n");
			}
			
			debugTime("[STSSerialSmartHybridPinPadReaderProtocol-doPin] First Try:"+((firstAttempt)?"y":"n")+" Tries left:"+pinTriesLeft+"\n");
			
			// last try sends 3
			if (firstAttempt)
			{
				if(pinTriesLeft == 1) 
				{						
					hypercomCommandStream.write(0x33);
				}
				else
				{
					hypercomCommandStream.write(0x31); // First Try
				}
			}
			else
			{
				if(pinTriesLeft == 1) 
				{						
					hypercomCommandStream.write(0x33);
				}
				else
				{
					hypercomCommandStream.write(0x32);
				}
			}
			
			String amount = getPinAmountMessage();
			// Without an amount line, no PIN request is sent.
			if (amount == null ){
				debugTime("[HypercomH2100Driver-doPin] Error getting amount information\n");
				return STSPinVerification.PIN_PAD_FAILURE;
			}
			
			// lets put the 20 chars in there
			debugTime("[HypercomH2100Driver-doPin] Create Line 1\n");
			if (amount.length() >  DISPLAY_WIDTH){
				amount = amount.substring(0,DISPLAY_WIDTH);
			}else{
				for(int i=amount.length();i<DISPLAY_WIDTH;i++){
					amount += " ";
				}
			}
			// this is the 20 chars we display on line1
			debugTime("[HypercomH2100Driver-doPin] Write line 1 to stream\n");
			hypercomCommandStream.write(amount.getBytes());
			
			// the 2nd line will be set to ""
			amount = "";

			// lets put this on line 3
			String line3Msg = this.terminal.registry.getLangString(this.terminal.getCardHolderDisplay().getLanguage(),"hypercom.pin.line3");
			// lets put this on line 4
			String line4Msg = this.terminal.registry.getLangString(this.terminal.getCardHolderDisplay().getLanguage(),"hypercom.pin.line4");

			if (line3Msg==null) line3Msg="";
			if (line4Msg==null) line4Msg="";

			// get this for line 3
			if (line3Msg.length() >  DISPLAY_WIDTH){
				line3Msg = line3Msg.substring(0,DISPLAY_WIDTH);
			}else{
				for(int i=line3Msg.length();i<DISPLAY_WIDTH;i++){
					line3Msg += " ";
				}
			}
			
			// get this for line 4
			if (line4Msg.length() >  DISPLAY_WIDTH){
				line4Msg = line4Msg.substring(0,DISPLAY_WIDTH);
			}else{
				for(int i=line4Msg.length();i<DISPLAY_WIDTH;i++){
					line4Msg += " ";
				}
			}
			
			debugTime("[HypercomH2100Driver-doPin] Write blanks to screen\n");
			hypercomCommandStream.write(amount.getBytes());
			
			hypercomCommandStream.write(line3Msg.getBytes());
			hypercomCommandStream.write(line4Msg.getBytes());
			
			hypercomCommandStream.write((byte)0x01);
			// end of hypercom text
			
			// lets add in the PIN info if enciphered
			if (enciphered) {
				hypercomCommandStream.write((byte)modulus.length);
				hypercomCommandStream.write(exponent);
				hypercomCommandStream.write(modulus);                       	
			}
			
			debugTime("[HypercomH2100Driver-doPin] Create new Packet\n");
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
			
			debugTime("[HypercomH2100Driver-doPin] New Packet created -ready to send \n");
			
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);

			// On time-out the pin cancel control decides the result: 1 cancels, 2 skips the PIN,
			// anything else reports a time-out. synced stays true so the next status poll does not
			// force a DAR.
			if (temp == SERIAL_PORT_NOT_RESPONDING ){
				
				// set firstDarSend so that no DAR is sent before the next command
				synced = true; // this is set because when we return to getInsertion status with a not responding, it will time out AGAIN unelss we ignore status from EPS
				firstDarSend = true;
				debugTime("[HypercomH2100Driver-doPin] PIN Cancelled / Bypassed / Timeout by EPS - so SEND DEV command to clear reader\n");
				
				// we have to clear the line of the screen
				temp = displayTextLine(3," ",timeout);
				
				int pinCancelControl = this.terminal.pinVerification.getPinCancelControl();

				// 1 - cancel the PIN entry, 2 - skip the pin
				if (pinCancelControl == 1){
					debugTime("[HypercomH2100Driver-doPin] return TIMEOUT_HAS_CANCELLED\n");
					return STSPinVerification.PIN_TRANSACTION_CANCELLED;
				}else if(pinCancelControl == 2){
					debugTime("[HypercomH2100Driver-doPin] return PIN TRAN SKIPPED\n");
					return STSPinVerification.PIN_SKIPPED;
				}
				debugTime("[HypercomH2100Driver-doPin] return TIMEOUT_HAS_EXPIRED\n");
				return TIMEOUT_HAS_EXPIRED;
				
			}else if((temp != RESP_OK) && (temp != STSPinVerification.PIN_PAD_FAILURE_3DES_MISMATCH)){			
				// we have invalid data or some other error
				debugBytes("[HypercomH2100-doPin] STSRespcode!=RESPOK - returning:",temp);
				return temp;
				
			}else if (receivedPacket.dataField.length<4 || 
					receivedPacket.dataField[0]!=PIN_PAD_DEVICE || 
					receivedPacket.dataField[1]!=VERIFY) {
				debugBytes("[HypercomH2100Driver-doPin] Invalid transmitted data:", receivedPacket.dataField);
				// we have invalid data 
				return INVALID_TRANSMITTED_DATA_LENGTH;
			}

			// lets check the result
			if (receivedPacket.dataField[2] == CARD_READER_DEVICE && receivedPacket.dataField[3] == '7') {
				// 3DES key mismatch
				debugBytes("[HypercomH2100Driver-doPin] 3DES Mismatch - return PIN_PAD_FAILURE_3DES_MISMATCH :",receivedPacket.dataField);
				return STSPinVerification.PIN_PAD_FAILURE;
				
			}else if (receivedPacket.dataField[2] == CARD_READER_DEVICE && receivedPacket.dataField[3] == '0') {
				// card error
				debugBytes("[HypercomH2100Driver-doPin] Card Error / Not present return: CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED", receivedPacket.dataField);
				return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
				
			}else if (receivedPacket.dataField[2] == APPLICATION_OK && receivedPacket.dataField[3] == APPLICATION_OK) {
				// we are ok!
				debugBytes("[HypercomH2100Driver-doPin] PIN OK return PIN_OK",receivedPacket.dataField);
				return STSPinVerification.PIN_OK;
				
			}else if (receivedPacket.dataField[2] == APPLICATION_OK && receivedPacket.dataField[3] == 0x34) {
				// pin enter cancelled
				debugBytes("[HypercomH2100Driver-doPin] Cancelled by user return : PIN_TRANSACTION_CANCELLED",receivedPacket.dataField);
				return STSPinVerification.PIN_TRANSACTION_CANCELLED;
				
			}else if ((receivedPacket.dataField[2] == APPLICATION_OK && receivedPacket.dataField[3] == 0x35) ||
					  (receivedPacket.dataField[2] == APPLICATION_OK && receivedPacket.dataField[3] == 0x36)) {

				if(receivedPacket.dataField.length<6){					
					debugBytes("[HypercomH2100Driver-doPin] Error with data field", receivedPacket.dataField);
					
					return INVALID_TRANSMITTED_DATA_LENGTH;
				}else{
					// return the two status bytes from the reader
					byte[] ret = new byte[2];
					ret[0] = receivedPacket.dataField[4] ;
					ret[1] = receivedPacket.dataField[5] ;
					debugBytes("[HypercomH2100Driver-doPin] - retunrning",ret);
					
					return ret;
				}
			}else if (receivedPacket.dataField[2] == APPLICATION_OK && receivedPacket.dataField[3] == 0x34) {
				
				// pin enter cancelled
				debugBytes("[HypercomH2100Driver-doPin] Cancelled by user return : PIN_TRANSACTION_CANCELLED",receivedPacket.dataField);

				return STSPinVerification.PIN_TRANSACTION_CANCELLED;
			}else if (receivedPacket.dataField[2] == APPLICATION_OK && (receivedPacket.dataField[3] == 0x37||receivedPacket.dataField[3] ==0x38)) {
			
				debugBytes("[HypercomH2100Driver-doPin] Bad response from VERIFY command - PIN PAD FAILURE",receivedPacket.dataField);
				return STSPinVerification.PIN_PAD_FAILURE;
			}else { 
				debugBytes("[HypercomH2100Driver-doPin] return PIN_PAD_FAILURE:",STSPinVerification.PIN_PAD_FAILURE);  
				return STSPinVerification.PIN_PAD_FAILURE;
			} 

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-doPin] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return SERIAL_PORT_GENERAL_ERROR;
		}
	}	
	
	/**
	 * Builds the amount line: the language prompt ("18" for a refund, "01" otherwise) followed by
	 * the 9F02 amount with two decimals. For example, 000000001234 gives "12.34" and 000000000005
	 * gives "0.05". Any failure gives null.
	 */
	private String getPinAmountMessage(){
		try{
			debugTime("[HypercomH2100Driver-getPinAmountMessage] Entered function\n");
			int messageId = 0x09;
			// get the amount authorised from the EMV terminal
			STSEMVTerminal emvTerminal = (STSEMVTerminal)terminal;
			String amountMsg = STSPacking.fromPackedByte(STSEMVRegistry.getBerTlv(emvTerminal.getTerminalData(), "9F02").getValue(), 0,  STSEMVRegistry.getBerTlv(emvTerminal.getTerminalData(), "9F02").getLength());
			debugTime("[HypercomH2100Driver-getPinAmountMessage] Amount_Authd:"+amountMsg+"\n");
			
			// lets get the transaction type if its a refund or whatever
			STSBerTlv tlv =(STSEMVRegistry.getBerTlv(emvTerminal.getTerminalData(), "9C"));
			
			// put this in here in case it doesn't exist.
			byte[] transactionType = STSConstants.ISO_GOODSnSERVICES;
			if (tlv != null){
			 // set the transaction type
			 transactionType =tlv.getValue();
			}
			
			if (transactionType[0] == STSConstants.ISO_REFUND[0]){
				messageId = 0x12;
			}else{
				messageId = 0x09;
			}
			
			// lets remove the lead 0's
			int leadingZeroes = 0;
			// Leading zeros are removed, but the last three digits are always kept, so the result
			// has at least "0.0x".
			for(int ix=0;ix < amountMsg.length()-3;ix++){
				if (amountMsg.charAt(ix)=='0'){
					leadingZeroes++;
				}else{
					break;
				}
			}
			if(leadingZeroes!=0){
				amountMsg = amountMsg.substring(leadingZeroes,amountMsg.length());
			}								
			
			// lets set up the return result
			StringBuffer sbResult = new StringBuffer("0.00");
			// get the last byte as we assuming there is no decimal point in the amount
			int ix = amountMsg.length() - 1;
			// set the decimal point
			int iy = sbResult.length()-1;
			// Digits are written right to left over "0.00", skipping the point. Digits beyond four
			// are put in front.
			for(;ix>=0;ix--){
				if (iy<0)
					sbResult.insert(0,amountMsg.charAt(ix));
				else{
					if(sbResult.charAt(iy)=='.'){
						iy--; // skip the .
					}
					sbResult.setCharAt(iy,amountMsg.charAt(ix));
					iy--;
				}				
			}
			
			if (messageId == 0x12)
				amountMsg = this.terminal.registry.getLangString(this.terminal.getCardHolderDisplay().getLanguage(),"18");
			else	
				amountMsg = this.terminal.registry.getLangString(this.terminal.getCardHolderDisplay().getLanguage(),"01");
			if (amountMsg == null) amountMsg = "";
			amountMsg += sbResult.toString();
			debugTime("[HypercomH2100Driver-getPinAmountMessage] Left function\n");
			
			return amountMsg;
		}catch(Exception e){
			debugTime("[HypercomH2100-getPinAmountMessage] Exception e:"+e.getMessage()+"\n");
		}
		return null;
	}

	
	
	/**
	 * Reads track 2 and wraps it as 3B data 3F 00 90 00. A reply of four bytes or fewer gives 3B
	 * 3F 34 90 00.
	 */
	private byte[] readMagStripe(int timeout){
		ApplicationPacket sendPacket,receivedPacket;
		try{

			debugTime("[HypercomH2100Driver-readMagStripe] Entered function\n");
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);		
			hypercomCommandStream.write(MSR);
			hypercomCommandStream.write(STX);
			hypercomCommandStream.write(ETX);
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);
			
			// The reader's stored stripe is cleared after every read, even a failed one, so the
			// same swipe is not returned twice.
			clearMagStripe(timeout);
			
			if (temp ==RESP_OK ) {
				// check the response is correct
				if (receivedPacket.dataField ==null || receivedPacket.dataField.length<2 || 
						receivedPacket.dataField[1]!=MSR || receivedPacket.dataField[0]!=CARD_READER_DEVICE) {
					// we have invalid data
					debugBytes("[HypercomH2100Driver-readMagStripe] Data field is not correct format", receivedPacket.dataField);
					
					
					return temp;
				}	
				receivedPacket.debugPacket();

				if (receivedPacket.dataField.length>4 ) {
					// The track bytes start at data-field byte 4. For example, a 10-byte data
					// field gives 6 track bytes in an 11-byte result.
					byte[] magTemp = new byte[(receivedPacket.dataField.length-4)+5]; // extra 5 for header
					System.arraycopy(receivedPacket.dataField,4,magTemp,1,receivedPacket.dataField.length-4);
					magTemp[0] = 0x3B;
					magTemp[magTemp.length-4] = 0x3F;
					magTemp[magTemp.length-3] = 0x00;
					magTemp[magTemp.length-2] = (byte)0x90;
					magTemp[magTemp.length-1] = 0x00;
					
					debugBytes("[HypercomH2100Driver-readMagStripe] READ TRACK2 OK - return:", magTemp);

					
					return magTemp;
				}
				byte[] noData = new byte[] { 0x3B, 0x3F, 0x34, (byte)0x90,0x00 };
				
				debugBytes("[HypercomH2100Driver-readMagStripe] Mag stripe not long enough for Track2 - Return NODATA", noData);
				return noData;
			}
			return temp;
		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-readMagStripe] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return new STSCardReaderException(e.toString()).getErrorResponse() ;
		}
	}

		
	private byte[] clearMagStripe(int timeout){
		ApplicationPacket sendPacket,receivedPacket;
		try{
			debugTime("[HypercomH2100Driver-clearMagStripe] Entered function\n");
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);		
			hypercomCommandStream.write(CLEAR_MAG_STRIPE);
			
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);
			debugBytes("[HypercomH2100Driver-clearMagStripe] Left with :", temp, true);
			return RESP_OK;

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-clearMagStripe] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return new STSCardReaderException(e.toString()).getErrorResponse() ;
		}
	}

	private byte[] setUpPoundSign(int timeout) {
		ApplicationPacket sendPacket,receivedPacket;	
		try{
			debugTime("[HypercomH2100Driver-setUpPoundSign] Entered function\n");

			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			//special character
			hypercomCommandStream.write(PIN_PAD_DEVICE);
			hypercomCommandStream.write(DEFINE_CHARACTER);
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       

			byte [] temp=getSTSResponse(receivedPacket);
			debugBytes("[HypercomH2100Driver-setUpPoundSign] Left with :", temp, true);
			return RESP_OK;

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-setUpPoundSign] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return new STSCardReaderException(e.toString()).getErrorResponse() ;
		}
	}	

	private byte[] commandAPDU(byte[] command, int timeout) {
		
		ApplicationPacket sendPacket,receivedPacket;
		try{
			debugBytes("[HypercomH2100Driver-commandAPDU] ISO APDU:", command, false);

			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			
			//D
			hypercomCommandStream.write(DATA_TO_CHIP);
			
			//add the APDU in
			hypercomCommandStream.write(command);
			
    		sendPacket = new ApplicationPacket();
    		sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
				
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);
			if (temp == RESP_OK) {
				// check the response is correct
				if (receivedPacket.dataField ==null || receivedPacket.dataField.length<2 || 
						receivedPacket.dataField[1]!=DATA_TO_CHIP || receivedPacket.dataField[0]!=CARD_READER_DEVICE) {
					// we have invalid data
					debugBytes("[HypercomH2100Driver-commandAPDU] Data field is not correct format:", receivedPacket.dataField);
					
					
					return INVALID_TRANSMITTED_DATA;
				}else if (receivedPacket.dataField[2]==(byte)0x30){
					// no card
					return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
				}
				
				// The reader echoes '1' 'D' in front of the card response. What follows must hold
				// at least the two status bytes.
				int length = receivedPacket.dataField.length-2;
				if (length<2) {
					debugBytes("[HypercomH2100Driver-commandAPDU] Data field is not correct format, APDU to small", receivedPacket.dataField);
					
					return INVALID_TRANSMITTED_DATA;
				}
        		
				byte[] retTemp = new byte[length];
				System.arraycopy(receivedPacket.dataField,2,retTemp,0,retTemp.length);
					
				debugBytes("[HypercomH2100Driver-commandAPDU] returning:",retTemp);

				return retTemp;
			}
			debugBytes("[HypercomH2100Driver-commandAPDU] Data field is not correct format", receivedPacket.dataField);
			
			return temp;
		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-commandAPDU] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return new STSCardReaderException(e.toString()).getErrorResponse() ;
		}
	}
	
	/**
	 * Get Hypercom PinPad firmware version. 
	 */
	private byte[] getHypercomFirmwareVersion(){
		// firmwareVersion is set only by a successful DAR. Before that, the null causes an
		// exception and the default version is returned.
		try{
			// Each byte of a StringBuffer is converted into the byte array
			byte[] resp = new byte[firmwareVersion.length()+2];
			
			// Set a firmware version into byte array except last(empty) two bytes.
			System.arraycopy(firmwareVersion.getBytes(), 0, resp, 0, firmwareVersion.length());
			
			// Set the last two bytes as '9000'
			resp[resp.length - 2] = (byte)0x90;
			resp[resp.length - 1] = (byte)0x00;
			
			return resp;

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-getHypercomFirmwareVersion] Exception:"+e.getMessage()+" still return 8E04\n");
			return EMV_FIRMWARE_VERSION_DEFAULT;
		}
	}
	
	/**
	 * Get the PIN module part of the Hypercom PinPad firmware version. 
	 */
	private byte[] getEMVVersion(){
		try{
			// get only the series of PIN version
			String pinVersion = parseVersionForPIN(firmwareVersion);
			// Each byte of a StringBuffer is converted into the byte array
			byte[] resp = new byte[pinVersion.length()+2];
			
			// Set a firmware version into byte array except last(empty) two bytes.
			System.arraycopy(pinVersion.getBytes(), 0, resp, 0, pinVersion.length());
			
			// Set the last two bytes as '9000'
			resp[resp.length - 2] = (byte)0x90;
			resp[resp.length - 1] = (byte)0x00;
			
			return resp;

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-getEMVVersion] Exception:"+e.getMessage()+" still return 8E04\n");
			return EMV_FIRMWARE_VERSION_DEFAULT;
		}
	}
	
	/**
	 * Returns the text from the last "<PIN>" up to the next '<', or to the end. For example,
	 * "<A>1<PIN>2.0<B>x" gives "<PIN>2.0". A null input or no "<PIN>" gives null.
	 */
	private String parseVersionForPIN(String version){
		int startIdx = 0;
		
		int endIdx = 0;
		String module = null;
		String searchString = "<PIN>";
		try{
			// get the position for <PIN>
			startIdx = version.lastIndexOf(searchString);
			// get the rest of the string
			String remainingStr = version.substring(startIdx);
			// search for the next < module
			endIdx = remainingStr.indexOf("<", 1);
			// if there is no other module version after this one take the rest
			if(endIdx != -1)
				module = remainingStr.substring(0, endIdx);
			else
				module = remainingStr;
			
			return module;				
		}catch(Exception e){
			return null;
		}
	}
	
	private byte[] ejectCard(int timeout) {
		ApplicationPacket sendPacket,receivedPacket;
		try{
			debugTime("[HypercomH2100Driver-ejectCard] Entered eject card\n");
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);		
			hypercomCommandStream.write(EJECT_CARD);
			
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);
			
			debugBytes("[HypercomH2100Driver-ejectCard] Left with :", temp, true);
			return temp;

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-ejectCard] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}	
	
	private byte[] powerDownCard(int timeout) {
		ApplicationPacket sendPacket,receivedPacket;
		try{
			debugTime("[HypercomH2100Driver-powerDownCard] Entered function\n");
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);		
			hypercomCommandStream.write(POWER_DOWN_CARD);
			
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);
			
			debugBytes("[HypercomH2100Driver-powerDownCard] Left with :", temp, true);
			return temp;

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-powerDownCard] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}	

	private byte[] insertPermission(byte[] command, int timeout) {

		ApplicationPacket sendPacket,receivedPacket;			
		debugBytes("[HypercomH2100Driver-insertPermission] Entered with:", command);
		
		try{
			// byte 3 holds the desired state
			if (command == null || command.length<5 ) {
				debugBytes("[HypercomH2100Driver-insertPermission] Invalid INSTRUCTION",command);
				
				return INVALID_INSTRUCTION;
			}
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);  
			hypercomCommandStream.write(ENABLE_INSERT);				

			
			// state
			if (command[3] == 0x00){
				hypercomCommandStream.write((byte)0x00);
			}else if (command[3] == 0x01){
				hypercomCommandStream.write((byte)0x01);
			}else{
				// fault
				debugTime("[HypercomH2100Driver-insertPermission] return INVALID_INSTRUCTION\n");
				
				return INVALID_INSTRUCTION;
			}							
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);
			
			// A not-present report is the normal answer when no card is inserted, so the call
			// counts as successful.
			if (temp == CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED ){
				// the reader reports this even if there is no card, so treat it as OK
				debugTime("[HypercomH2100Driver-insertPermission] card not present, return RESP_OK\n");
				return RESP_OK;
			}
			
			debugBytes("[HypercomH2100Driver-insertPermission] Left with :", temp, true);
			return temp;

		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-insertPermission] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}
	
	private byte[] getInsertionStatus(int timeout) {
		ApplicationPacket sendPacket,receivedPacket;
		try{
			debugTime("[HypercomH2100Driver - getInsertionStatus] Entered function\n");
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();

			hypercomCommandStream.write(CARD_READER_DEVICE);
			hypercomCommandStream.write(IS_CARD_PRESENT);
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivedPacket);
			
			if (temp == RESP_OK) {
				
				// The first good status after sync was lost sets firstEvent, so the insertion
				// state is reported again from scratch.
				if (!synced) {
					// we have to tell the smart card reader we have lost the inserted and need to reset somehow
					firstEvent = true;
					synced = true;
				}
				  
				if (receivedPacket.dataField ==null || receivedPacket.dataField.length<3 || 
						receivedPacket.dataField[0]!=CARD_READER_DEVICE || receivedPacket.dataField[1]!=IS_CARD_PRESENT ) {
					// we have invalid data 
					debugBytes("[HypercomH2100Driver-getInsertionStatus] Data field is not correct format", receivedPacket.dataField);
					
					return INVALID_TRANSMITTED_DATA;
				}
				
				// 0 = card is out, 1 = card in OK, 2,3,4 = card half in out, 5 = card position error
				if (receivedPacket.dataField[2]==(byte)0x30){
					debugBytes("[HypercomH2100Driver-getInsertionStatus] CARD OUT, return ", CARD_OUT_OK);
					cardOut = true;
					return CARD_OUT_OK;
				}else if (receivedPacket.dataField[2]==(byte)0x31){
					debugBytes("[HypercomH2100Driver-getInsertionStatus] CARD IN, return ", CARD_IN_OK);
					cardOut = false;
					return CARD_IN_OK;
				}else if(receivedPacket.dataField[2]==(byte)0x32 || receivedPacket.dataField[2]==(byte)0x33 || receivedPacket.dataField[2]==(byte)0x34){
					debugBytes("[HypercomH2100Driver-getInsertionStatus] CARD half IN/OUT, return ", CARD_HALF_IN_OUT_OK);
					cardOut = true;
					return CARD_HALF_IN_OUT_OK;
				}
				else if(receivedPacket.dataField[2]==(byte)0x35){
					debugBytes("[HypercomH2100Driver-getInsertionStatus] CARD Position Error so sending CARD HALF IN OUT", CARD_HALF_IN_OUT_OK);
					cardOut = true;
					return CARD_HALF_IN_OUT_OK;
				}
				// we have invalid data
				debugBytes("[HypercomH2100Driver-getInsertionStatus] Data field is not correct format", receivedPacket.dataField);
				
				
				return INVALID_TRANSMITTED_DATA;
			}
			debugBytes("[HypercomH2100Driver-getInsertionStatus] Left with :", temp, true);
			return temp;
		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-getInsertionStatus] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}	

	private byte[] commandATR(int timeout){
		debugTime("[HypercomH2100Driver-commandATR] Entered function\n");
		ApplicationPacket sendPacket,receivedPacket;
		try{
			// build the command string
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
			hypercomCommandStream.write(CARD_READER_DEVICE);
			
			//A
			hypercomCommandStream.write(ATR);
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandStream.toByteArray());
 			receivedPacket=transportLayer(sendPacket,timeout);
		       

			byte [] temp=getSTSResponse(receivedPacket);
			if (temp == RESP_OK) {
				// check the response is correct
				if (receivedPacket.dataField ==null || receivedPacket.dataField.length<3 || 
						receivedPacket.dataField[0]!=CARD_READER_DEVICE || receivedPacket.dataField[1]!=ATR) {
					// we have invalid data 
					debugBytes("[HypercomH2100Driver-commandATR] Data field is not correct format", receivedPacket.dataField);
					
					return INVALID_TRANSMITTED_DATA;
				}

				// A single 0x00 after the echo means the card gave no ATR.
				if (receivedPacket.dataField[2]==0x00 && receivedPacket.dataField.length==3){
					// no ATR from the card
					return POWER_COULD_NOT_BE_APPLIED_TO_CARD;
				}
				// copy the ATR from the data field
				byte[] tempATR = new byte[receivedPacket.dataField.length];
				System.arraycopy(receivedPacket.dataField,2,tempATR,0,tempATR.length-2);
					
				// always ends with 9000
				tempATR[tempATR.length-2] = (byte)0x90;
				tempATR[tempATR.length-1] = 0x00;
					
				debugBytes("[HypercomH2100Driver-commandATR] returning ATR :",tempATR,true);
				
				return tempATR;
				
			}
			debugBytes("[HypercomH2100Driver-commandATR] Left with :", temp, true);
			return temp;
		}catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-commandATR] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	
	private byte[] displayTextLine(int line, String str, int timeout) {
//       '2' | 'D' | 0x00 | 0x00 | line | text
		ApplicationPacket sendPacket,receivePacket;
		
		try{
			debugTime("[HypercomH2100-displayTextLine] Line:"+line+" STR:"+str+" Timeout:"+timeout+"\n");
			str = padText(str,20);
		
			// build the display command
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
			hypercomCommandStream.write(PIN_PAD_DEVICE);
			hypercomCommandStream.write(DISPLAY_TEXT);
			hypercomCommandStream.write(0x00);
			hypercomCommandStream.write(0x00);
			hypercomCommandStream.write(line);
			
			// lets put the 20 chars in there
			hypercomCommandStream.write(str.getBytes());		
			byte[] hypercomCommandRequest = hypercomCommandStream.toByteArray();
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandRequest);
 			receivePacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivePacket);
			debugBytes("[HypercomH2100-displayTextLine] Returned with :",temp,false);
			return temp;			
		}catch(Exception e){
			
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100-displayTextLine] Exception: "+e.getMessage()+"\n");
			return new STSCardReaderException(e.toString()).getErrorResponse() ;
		}
		
	}
	
	private byte[] displayText(String[] strArray, int timeout) {
//       '2' | 'D' | 0x00 | 0x00 | (line | text)...
		ApplicationPacket sendPacket,receivePacket;
		
		try{
			debugTime("[HypercomH2100-displayText] Entered with arrays :"+strArray.length);
			
			// build the display command
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
			hypercomCommandStream.write(PIN_PAD_DEVICE);
			hypercomCommandStream.write(DISPLAY_TEXT);
			hypercomCommandStream.write(0x00);
			hypercomCommandStream.write(0x00);
			for(int i=0;i < strArray.length;i++){
				// Display lines are numbered from 1 and follow the array order. Text is sent as
				// given, with no padding.
				hypercomCommandStream.write(i+1); // line
				hypercomCommandStream.write(strArray[i].getBytes());
				debugTime("[HypercomH2100-displayText] Going to display :("+strArray[i].length()+")"+strArray[i]+"\n");
			}
				
			byte[] hypercomCommandRequest = hypercomCommandStream.toByteArray();
			
			sendPacket = new ApplicationPacket();
			sendPacket.createSendPacket(DEV,getSTAN(),hypercomCommandRequest);
 			receivePacket=transportLayer(sendPacket,timeout);
		       
			byte [] temp=getSTSResponse(receivePacket);
			debugBytes("[HypercomH2100-displayText] Returned with :",temp,false);
			return temp;			
		}catch(Exception e){
			
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100-displayText] Exception: "+e.getMessage()+"\n");
			return new STSCardReaderException(e.toString()).getErrorResponse() ;
		}
		
	}		
	
	private byte[] clearDisplay(int timeout){
		// Four 20-space lines fill the whole four-line display.
		String[] clearArray = new String[] { "                    ","                    ","                    ","                    "};
		return displayText(clearArray,timeout);	
	}
	/**
	 * Opens the session. The payload is a 14-digit timestamp, the OTA app id, two '0' flags, the
	 * unsolicited-read mode and the display type, plus 0x03 and a timeout in seconds when
	 * auto-eject is on. The END reply's data is kept as the firmware version.
	 */
	private byte[] sendDAR(int timeout) {
		ApplicationPacket sendPacket;
		ApplicationPacket receivedPacket;
		
		try {	
			debugTime("[HypercomH2100Driver-sendDAR] Entered Funciton\n");
		
			// send the stream
			sendPacket = new ApplicationPacket();
			ByteArrayOutputStream hypercomCommandStream = new ByteArrayOutputStream();
						
			// put the date stamp in first! 14 chars
			String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			for (int i = 0;i < 14;i++){
				hypercomCommandStream.write(dateString.charAt(i));
			}
			
			// put the application ID for OTA system
			hypercomCommandStream.write(OTA_APPID_FOR_EMV);
			
			hypercomCommandStream.write('0');

			hypercomCommandStream.write('0');
			// get in unsolicited
			hypercomCommandStream.write(UNSOLICITED_CARD_READ_STORED);
			
			// get the display type
			hypercomCommandStream.write(FOUR_LINE_DISPLAY);
			
			// auto eject
			if (terminal.registry.isSmartCardReaderAutoEject()){
				hypercomCommandStream.write(0x03);
				// set up the timeout in seconds
				int autoEjectTimeout = terminal.registry.getSmartCardReaderAutoEjectTimeout();
				// The auto-eject timeout goes out as a single byte, so values above 255 wrap
				// around.
				byte autoTime = (byte)autoEjectTimeout;
				
				debugTime("[HypercomH2100Driver-sendDAR] Setting autoEjectTimeout:"+(autoTime & 0x000000FF)+" seconds\n");
				hypercomCommandStream.write((byte)autoEjectTimeout);
			}
			
			byte[] hypercomCommandRequest = hypercomCommandStream.toByteArray();
				
			sendPacket.createSendPacket(DAR, getSTAN(), hypercomCommandRequest);
	
 			receivedPacket=transportLayer(sendPacket,timeout);		       

 			byte [] temp=getSTSResponse(receivedPacket);
			// save the firmware version of device in data field
			if (temp == RESP_OK && receivedPacket.dataField != null && receivedPacket.dataField.length >0) {
				firmwareVersion = new String(receivedPacket.dataField);
			}
 			
 			debugBytes("[HypercomH2100Driver-sendDAR] Left with :", temp , true);
 			return temp;
			
		} catch (Exception e) {
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-sendDAR] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	/**
	 * Maps a received packet to an STS code. User abort is checked first, then 3DES loss of sync,
	 * then the app status. The app status counts only when the message status is OK or warning;
	 * any other message status gives SERIAL_PORT_GENERAL_ERROR.
	 */
	private byte[] getSTSResponse(ApplicationPacket receivedPacket){

	   try{
	       if (receivedPacket==null || receivedPacket.STSRespCode == null){
		   debugTime("[HypercomH2100Driver-getSTSResponse] An exception must have occured -  Returning SERIAL_PORT_GENERAL_ERROR\n");
	   	   return SERIAL_PORT_GENERAL_ERROR;
	       }else if (receivedPacket.STSRespCode != RESP_OK ){
	      // either something is wrong or we timed out 
	    	   debugBytes("[HypercomH2100Driver-getSTSResponse] Received Packet responde !RESP_OK, Returning ", receivedPacket.STSRespCode);
	      return receivedPacket.STSRespCode;
	       }

	       if (receivedPacket.msgStatus == MSG_STATUS_ABORT && receivedPacket.appStatus == APP_STATUS_CANCEL){

				debugTime("[HypercomH2100Driver-getSTSResponse] Cancelled by user return PIN_TRANSACTION_CANCELLED\n");
				return STSPinVerification.PIN_TRANSACTION_CANCELLED;
	       }
			
	       if (receivedPacket.appStatus == NO_3DESKEY_SYNC){
	    	   // we have a 3DES key mismatch error
				debugTime("[HypercomH2100Driver-getSTSResponse] Error with 3DES key syncing between devices\n");
				return STSPinVerification.PIN_PAD_FAILURE_3DES_MISMATCH;
	       }

	       if ((receivedPacket.msgStatus == STATUS_OK)||(receivedPacket.msgStatus == WARNING)){
	      // the packet did not time out, check the application status
	       switch(receivedPacket.appStatus){
	      		// A bad-card status still gives RESP_OK. The caller then judges the data field.
	      		case BAD_CARD:
	      			debugTime("[HypercomH2100Driver-getSTSResponse] BAD CARD - RESP_OK:"+(receivedPacket.appStatus & 0x000000FF)+"\n");
	      			return RESP_OK;
	      		case APPLICATION_OK:
	      		case MAG_DATA_AVAILABLE: 
					debugTime("[HypercomH2100Driver-getSTSResponse] APP_OK / MAG AVAILABLE  -RESP_OK:"+(receivedPacket.appStatus & 0x000000FF)+"\n");
					return RESP_OK;
					
	      		case CARD_NOT_PRESENT: 
	      			debugTime("[HypercomH2100Driver-getSTSResponse] Card out-CARD_NOT_PRESENT_OR_FULLY_INSERTED:"+(receivedPacket.appStatus & 0x000000FF)+"\n");
	      			return CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED;
		
	      		default: 
	      			// the unexpected occured and we just have to return serial port general error
	      			debugTime("[HypercomH2100Driver-getSTSResponse] Default SERIAL_PORT_GENERAL_ERROR :"+(receivedPacket.appStatus & 0x000000FF)+"\n");
	      			return SERIAL_PORT_GENERAL_ERROR;
	       	}
	       }
	   }catch(Exception e){
			if(isDebugOn())e.printStackTrace();
			debugTime("[HypercomH2100Driver-getSTSResponse] Exception:"+e.getMessage()+" returning SERIAL_PORT_GENERAL_ERROR\n");
	   }
	   return SERIAL_PORT_GENERAL_ERROR;
	}
	
	
	
	/**
	 * -1 is the no-STAN value, and createSendPacket accepts it.
	 */
	private byte getSTAN(){
		// no STAN in use
		return -1;
	}

	
	
 	class ApplicationPacket {
 	 	
		// message elements
 		public byte[] msgCode;
 		public byte stan;
		public byte stanInt;
 		public byte[] eposID;
 		public byte msgStatus;
 		public byte appStatus;

 		public byte[] dataFieldLengthAscii;
 		public int dataFieldLengthInt;

 		public byte[] packetDelimited;
		public byte[] packetUnDelimited;
 		public byte[] dataField;

 		public byte bcc;

 		// returned data fom STS
 		public boolean isValid = false;

 		public String errorString;

 		public byte[] STSRespCode;
 		
 		public int lrcPos; // where the reader expects the LRC is
		
		// message element positions
		private static final int MSGCODE_POS = 0;   //00-02
		private static final int STAN_POS = 3;      //03
		private static final int EPOSID_POS = 4;   //04-09
		private static final int MSGSTATUS_POS = 10;  //10
		private static final int APPSTATUS_POS = 11;  //11
		private static final int DATAFIELDLEN_POS = 12; //12-14
		private static final int DATAFIELD_POS = 15;    //15-
		
 		// message element lenghts
 		private static final int MSGCODE_LEN = 3;
 		private static final int EPOSID_LEN  = 6;
 		private static final int DATAFIELDLENGTHASCII_LEN = 3;
 		

		// the constant eposID that we send
		private byte[] eposDeviceId = new byte[] { 0x45,0x50,0x4F,0x53,0x30,0x31};

		
		/**
		 * Parses a raw receive buffer into the fields. isValid is false when there is no good
		 * frame, the three-digit ASCII length does not parse, or the length differs from the bytes
		 * actually received.
		 */
		private void createReceivePacket(byte[] delimitedDataIn){
			try{			
				this.packetDelimited = decodeData(delimitedDataIn);
				if (this.packetDelimited == null){
					debugTime("[ApplicationPacket-createReceivePacket] Packet is not valid \n");
								
					
					isValid = false;
					return;
				}
				
				// assign the bcc of the undelimited data
				this.bcc = packetDelimited[packetDelimited.length-1];

				// get unwrapped data bytes.
				this.packetUnDelimited = decodeMessage(packetDelimited);			
				
				// assign message code
				this.msgCode = new byte[MSGCODE_LEN];
				System.arraycopy(packetUnDelimited, MSGCODE_POS, msgCode, 0, msgCode.length);

				// get the STAN or response code
				this.stan = packetUnDelimited[STAN_POS];
				
				// -1 is the no-STAN value from getSTAN. Any other STAN is an ASCII digit, so
				// '0'..'9' maps to 0..9.
				if (stan == -1)
				{
					stanInt = -1;
				}
				else {
					stanInt = (byte) (stan - 0x30);
		      		}    	    		

				// assign msg_id as a string
				this.eposID = new byte[EPOSID_LEN];
				System.arraycopy(packetUnDelimited, EPOSID_POS, eposID, 0, eposID.length);

				// assing the msg status response
				this.msgStatus = packetUnDelimited[MSGSTATUS_POS];			
				this.appStatus = packetUnDelimited[APPSTATUS_POS];
				
				// get the Data FieldLength
				if (packetUnDelimited.length >=  DATAFIELD_POS+1){
					this.dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];
					System.arraycopy(packetUnDelimited,DATAFIELDLEN_POS,dataFieldLengthAscii,0,dataFieldLengthAscii.length);
					
					try{
						this.dataFieldLengthInt = Integer.parseInt(new String(this.dataFieldLengthAscii));					
					}catch (NumberFormatException e){
						this.errorString = "[ApplicationPacket-createReceivePacket] Unable to parse number :() "+debugBytesString(dataFieldLengthAscii,true);
						
						debugTime(errorString+"\n");
						
						isValid = false;
						return;
					}

					int actualDataBytesReceived = packetUnDelimited.length-DATAFIELD_POS;
					
					debugTime("[ApplicationPacket-createReceivePacket] Expected data length:"+this.dataFieldLengthInt+" actual data length:"+actualDataBytesReceived+"\n");

					if (actualDataBytesReceived != dataFieldLengthInt){
						this.errorString = "[ApplicationPacket-createReceivePacket] Mismatch between expected data :"+dataFieldLengthInt+" and actual data length:"+actualDataBytesReceived;
						debugTime(errorString+"\n");
						
						isValid = false;
						return;
					}
					
					// A declared length of "000" leaves dataField null. Callers test for null
					// before they index it.
					if (this.dataFieldLengthInt > 0){					
						this.dataField = new byte[dataFieldLengthInt];
						System.arraycopy(packetUnDelimited, DATAFIELD_POS, dataField, 0, dataField.length);
					}else{
						// leave the data field null
						debugTime("[ApplicationPacket-createReceivePacket] No data field in packet.\n");
					}
				}else{
					debugTime("[ApplicationPacket-createReceivePacket] No data field expected\n");
				}	
											
				isValid = true;
				return;
				
			}catch(Exception e){
				this.errorString =  "[ApplicationPacket-createReceivePacket] Exception :"+e.getMessage();
				
				if(isDebugOn()) e.printStackTrace();
				debugTime(this.errorString+"\n");

				isValid = false; 
				return;
			}
		}

		/**
		 * Builds an outgoing packet: message code(3) STAN(1) EPOS id(6) msg status(1) app
		 * status(1), and when there is data, ASCII length(3) and data. Failures set isValid to
		 * false and errorString; they do not throw.
		 */
		private void createSendPacket(byte[] msgCodeIn, byte stanIn, byte[] dataFieldIn){
			try{	
				
				if (msgCodeIn == null){					
					isValid = false;
					this.errorString =  "[ApplicationPacket - createSendPacket] Can not set message code with null / 0 length value";					
					return;
					
				}else if (msgCodeIn.length != MSGCODE_LEN){
					isValid = false;
					this.errorString = "[ApplicationPacket - createSendPacket] Message code must be "+MSGCODE_LEN+" bytes long ! not:"+debugBytesString(msgCodeIn,true);
					
					return;
				}
				
				
				this.msgCode = new byte[MSGCODE_LEN];
				System.arraycopy(msgCodeIn, 0, msgCode, 0, msgCode.length);

				// Only -1 or an ASCII digit is accepted as STAN.
				if (stanIn==-1 || (stanIn>=0x30 && stanIn<=0x39)){
					this.stan = stanIn;
					
					if (this.stan == -1)
					{
						this.stanInt = -1;
					}
					else {
						this.stanInt = (byte) (stan - 0x30);
			      		}    	    		

				}else{					
					isValid = false;
					this.errorString =  "[ApplicationPacket - createSendPacket] Invalid STAN :" + stanIn;					
					return;
				}
	
				if (dataFieldIn != null && dataFieldIn.length>0){	
					// have got data to send

					if (dataFieldIn.length > 999){
						// can not have data field of this size						
						isValid = false;
						errorString = "[ApplicationPacket-createSendPacket] Can not set length>999, length is :"+dataFieldIn.length;
						return;
					}
					
					this.dataField = new byte[dataFieldIn.length];
					System.arraycopy(dataFieldIn,0, dataField, 0 , dataField.length );
					
					// get the dataField Length as integer					
					this.dataFieldLengthInt = dataField.length;
					// get the DataField in an array
					String lengthString = new DecimalFormat("000").format(dataFieldIn.length);					
					this.dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];
					this.dataFieldLengthAscii[0] = (byte)lengthString.charAt(0);						
					this.dataFieldLengthAscii[1] = (byte)lengthString.charAt(1);	
					this.dataFieldLengthAscii[2] = (byte)lengthString.charAt(2);
					
				}else{
					// data lengths are null
					this.dataFieldLengthInt = 0;
					this.dataFieldLengthAscii = null;
				}
				
				this.msgStatus = STATUS_OK;
				this.appStatus = APPLICATION_OK;								
				
				// assign msg_id as a string
				this.eposID = new byte[eposDeviceId.length];
				System.arraycopy(eposDeviceId, 0, this.eposID , 0, eposID.length);

				// assign packet
				int packetLength = msgCode.length+1+eposID.length+1+1;
				if (dataFieldLengthInt != 0) {
					packetLength+=dataFieldLengthInt+dataFieldLengthAscii.length;
				}
				
				// put the data in the correct sequence
				this.packetUnDelimited = new byte[packetLength];
				System.arraycopy(msgCode, 0, this.packetUnDelimited , 0, msgCode.length);
				this.packetUnDelimited[STAN_POS] = stan;
				System.arraycopy(eposID, 0, this.packetUnDelimited , EPOSID_POS, eposID.length);
				this.packetUnDelimited[MSGSTATUS_POS] = msgStatus;
				this.packetUnDelimited[APPSTATUS_POS]=appStatus;
				
				if (dataFieldLengthInt != 0) {
					System.arraycopy(dataFieldLengthAscii, 0, this.packetUnDelimited, DATAFIELDLEN_POS, dataFieldLengthAscii.length);
					System.arraycopy(dataField, 0, this.packetUnDelimited, DATAFIELD_POS, dataField.length);
				}
				// encode the data.				
				this.packetDelimited  = encodeMessage(this.packetUnDelimited);
				
				// get the BCC				
				this.bcc = this.packetDelimited[this.packetDelimited.length-1];
				this.isValid = true;
				
			}catch(Exception e){
				this.isValid = false;
				if(isDebugOn()) e.printStackTrace();
				
				this.errorString =  "[ApplicationPacket-createSendPacket) Exception :"+e.getMessage();
				debugTime(this.errorString+"\n");
			}
		}
		
		// this function verifies the length of the fields and raises an exception if they are not correct
		private void createSendPacket(byte[] command) throws STSCardReaderException{
	
			debugBytes("[ApplicationPacket-createSendPacket-Ext] Entered with :",command,true);
			
			String errorMsg = "UNKNOWN";
			int recDataLength;
			
			try{							
				// assign message code
				errorMsg = "MSG_CODE";
				this.msgCode = new byte[MSGCODE_LEN];
				System.arraycopy(command, 0, msgCode, 0, MSGCODE_LEN);
				
				errorMsg = "STAN";
				this.stan = command[MSGCODE_LEN];
				
				errorMsg = "EPOS";
				this.eposID = new byte[EPOSID_LEN];				
				System.arraycopy(command, MSGCODE_LEN+1, eposID, 0, EPOSID_LEN);
				
				errorMsg = "MSG STATUS";
				this.msgStatus = command[MSGCODE_LEN+1+EPOSID_LEN];
				
				errorMsg = "APP STATUS";
				this.appStatus = command[MSGCODE_LEN+1+EPOSID_LEN+1];

				// here we have to verify the size of data field
				errorMsg = "DATA LENGTH";
				this.dataFieldLengthAscii = new byte[DATAFIELDLENGTHASCII_LEN];
				System.arraycopy(command, MSGCODE_LEN+1+EPOSID_LEN+1+1, dataFieldLengthAscii, 0, DATAFIELDLENGTHASCII_LEN);
			
				errorMsg = "DATA LENGTH Int";
				this.dataFieldLengthInt = Integer.parseInt(new String(this.dataFieldLengthAscii));
								
				// The header here is 3 + 6 + 1 + 1 + 1 + 3 = 15 bytes. Whatever follows must match
				// the declared length exactly.
				recDataLength = command.length-(MSGCODE_LEN+EPOSID_LEN + 1 + 1+1+DATAFIELDLENGTHASCII_LEN);
				if (recDataLength != this.dataFieldLengthInt){
					errorMsg = "Length Mismatch expected:"+this.dataFieldLengthInt+" Actual:"+recDataLength;
					throw new STSCardReaderException(errorMsg);
				}
								
				errorMsg = "DATA";
				this.dataField = new byte[recDataLength];
				System.arraycopy(command, MSGCODE_LEN+EPOSID_LEN + 1 + 1+1+DATAFIELDLENGTHASCII_LEN, dataField, 0, dataField.length);
				
				errorMsg = "UNDELIMITED DATA";
				this.packetUnDelimited = new byte[command.length];
				System.arraycopy(command, 0, packetUnDelimited, 0, command.length);
				
				// encode the data.				
				this.packetDelimited  = encodeMessage(this.packetUnDelimited);
				
				// get the BCC				
				this.bcc = this.packetDelimited[this.packetDelimited.length-1];
				this.isValid = true;
								
			} catch (Exception e) {
				this.isValid = false;
				if(isDebugOn()) e.printStackTrace();
			
				this.errorString =  "[ApplicationPacket-createSendPacket) Exception @"+errorMsg+":"+e.getMessage();
				debugTime(this.errorString+"\n");
				
				throw new STSCardReaderException(this.errorString);				
				
			}
		}
		
		/**
		 * Builds the wire frame: STX, the message with a DLE put in front of every ETX or DLE
		 * byte, then ETX and the LRC. The LRC is the XOR of the unescaped message bytes only, not
		 * of STX, the DLEs or ETX. For example, message 41 03 becomes 02 41 10 03 03 42, where the
		 * LRC is 0x41 ^ 0x03 = 0x42. An empty or null message gives null.
		 */
		private byte[] encodeMessage(byte[] message){
			try{
				byte[] encodedMessage = null;
				byte LRC = 0;				
								
				int totalSpecialChars=0;
				int encodedIdx=1; // position 0 holds the STX
				if(message ==null || message.length==0) return null;
								
				for(int ix=0; ix< message.length; ix++){
					LRC ^= message[ix];
					if ((message[ix] == ETX) || (message[ix] == DLE)) {
						totalSpecialChars++;
					}
				}								
				// The frame size is one STX, the message, one DLE per special byte, one ETX and
				// one LRC. For the example above that is 1 + 2 + 1 + 1 + 1 = 6 bytes.
				encodedMessage = new byte[1 + message.length +totalSpecialChars+ 1 + 1];
				encodedMessage[0] = STX;

				for(int ix=0; ix< message.length;ix++){

					// Wrap DLE and ETX Control Codes
					if (message[ix] == ETX || message[ix] == DLE) {
						encodedMessage[encodedIdx] = DLE;
						encodedIdx++;
					}
									
					encodedMessage[encodedIdx] = message[ix];
					encodedIdx++;
				}

				encodedMessage[encodedIdx] = ETX;
				encodedMessage[encodedIdx+1] = LRC;
				
				debugBytes("[HypercomH2100Driver-encodeMessage] Adding STX/DLEs/ETX/LRC returns :",encodedMessage,true);
				
				return encodedMessage;		
			}catch(Exception e){
				if(isDebugOn()) e.printStackTrace();
				debugBytes("[HypercomH2100Driver-encodeMessage] Exception  (return null):"+e.getMessage()+" with:",message);
			}
			return null;
		}

		// strips the STX, the DLEs, the ETX and the LRC from a delimited message
		private byte[] decodeMessage(byte[] message){
			try{
				if (message == null) {
					debugTime("[HypercomH2100Driver-decodeMessage] Message was null-return null \n");
					return null;
				}
				
				int origMessLen = message.length;
				int countDLE = 0;
	
				// check for a DLE counter
				if ((origMessLen >= 4) && (message[0] == STX) && (message[origMessLen-2] == ETX)) {
					// A DLE always escapes the byte after it, so that byte is skipped. An escaped
					// DLE is therefore counted once, not twice.
					for (int ix=1; ix < origMessLen-2 ; ix++) {
						if (DLE == message[ix]) {
							ix++;
							countDLE++;
						}
					}
					
					// -3: one for the STX, one for the ETX and one for the LRC
					byte[] decodedMessage = new byte[origMessLen-countDLE-3];
				
					// copy the data without the DLEs or STX or LRC
					int decodeIdx = 0;									
					for (int ix=1; ix < origMessLen-2; ix++) {
						if (DLE == message[ix]) {
							ix++;
						}
						decodedMessage[decodeIdx]= message[ix];
						decodeIdx++;
					}					
					return decodedMessage;
				}else{
					debugTime("[HypercomH2100Driver-decodeMessage] Message format bad - length:"+origMessLen+" - return null\n");
					return null;
				}
			}catch(Exception e){
				if(isDebugOn()) e.printStackTrace();
				debugBytes("[HypercomH2100Driver-decodeMessage] Exception  (return null):"+e.getMessage()+" with:",message);
			}
			return null;
		}
		
		// descriptor: get where the ETX is located and sets a value in lrcPos where the LRC is expected
		// input : a byte[] containing the data returned from the reader
		// returns: -1 if not found else the position of the ETX
		private int getETX(byte[] message)
		{
			int lastETX = -1;
			int count2 = 0;
			debugTime("[HypercomH2100Driver-getETX] Entered getETX\n");
						
			lrcPos = -1;
			
			try{
				if (message==null) debugTime("[HypercomH2100Driver-getETX] message is null - return -1\n");
				
				/** Quickly search the array backwards for the ETX */
				for (int counter = message.length-1; counter >= 0; counter--)
				{
					count2 = 0;
					
					if(message[counter] == ETX)
					{
						// Two ETX bytes in a row: the first may be escaped data and the second the
						// frame end. That reading holds only when an odd number of DLEs comes
						// before the pair, so only then is the later ETX taken.
						if(counter > 0 && message[counter-1] == ETX)
						{
							// count how many DLE's precede it
							for(int n = counter-2; n >= 0 && message[n] == DLE; n--)
							{
								count2++;
							}
							
							// an odd number of DLEs means the first ETX is escaped data
							if ((count2 % 2) != 0) 
							{
								lastETX = counter;
								lrcPos=lastETX+1;
								debugTime("[HypercomH2100Driver-getETX] Setting lrcPos to :"+lrcPos+"\n");
								return counter;
							}
						}
						else 
						{
							// count how many DLE's precede it
							for(int n = counter-1; n >= 0 && message[n] == DLE; n--)
							{
								count2++;
							}
							
							// an even number of DLEs means this ETX is not escaped
							if ((count2 % 2) == 0) 
							{
								lastETX = counter;
								lrcPos=lastETX+1;
								
								debugTime("[HypercomH2100Driver-getETX] Setting lrcPos to :"+lrcPos+"\n");
								return counter;
							}
						}
					}
				}
							
				return -1;
			}catch(Exception e){
				if(isDebugOn()) e.printStackTrace();
				debugBytes("[HypercomH2100Driver-getETX] Exception  (return -1):"+e.getMessage()+" with:",message);
				
			}
			return -1;
		}
		
		// this function strips off anything before the STX, anyting after the LRC
		private byte[] decodeData(byte[] message){						
			try{
				debugBytes("[HypercomH2100Driver-decodeData] Trying to decode message :", message, true);
				byte bccCalc = 0;
				byte bccRec = 0;
				int etxPtr = -1;
				
				if (message != null && message.length >= MIN_MESSAGE_LEN ){
					
					etxPtr = getETX(message);
					
					if (etxPtr==-1 || etxPtr==message.length-1){
						debugTime("[HypercomH21-decodeData] ETX too near end of message position is :"+etxPtr+" returning NULL\n");
				
						return null;
					}
					
				}else{
					if (message==null) debugTime("[HypercomH2100Driver-decodeData] Message is NULL - return null\n");
					if (message!=null) debugTime("[HypercomH2100Driver-decodeData] Message length too short ("+message.length+") is  < ("+MIN_MESSAGE_LEN+") - return null\n");
					return null;
				}
				
				debugTime("[HypercomH21-decodeData] Found ETX position is :"+etxPtr+"\n");
				
				bccRec = message[etxPtr+1];
				
				// lets go through the bytes and get the bcc
				for(int i=etxPtr-1;i>=0;i--){
					if (message[i]==DLE || message[i]==ETX) {
						bccCalc = (byte)(bccCalc ^ (message[i]));
						i--;
					}else if(message[i]==STX){
						// A 0x02 byte counts as the frame start only when the running XOR equals
						// the received LRC. Otherwise it is data: it is folded into the XOR and
						// the search goes on further back.
						if (bccCalc==bccRec){
							debugTime("[HypercomH2100Driver-decodeData] Found STX at :"+ +i+" Calculated BCC:"+bccCalc+"("+(bccCalc & 0x000000FF)+") "+" matches received BCC:"+bccRec+"("+(bccRec & 0x000000FF)+")\n");
							byte[] temp = new byte[etxPtr-i+2];
							System.arraycopy(message,i,temp,0,temp.length);
							// do the padding with 0's
							for (int clearIdx=0;clearIdx<=etxPtr+1;clearIdx++){
								message[clearIdx]=0;
							}
							
							debugBytes("[HypercomH2100Driver-decodeData] original message now padded with 0 to :",message);
							debugBytes("[HypercomH2100Driver-decodeData] Found VALID data - return :",temp);
							return temp;
						}else{
							debugTime("[HypercomH2100Driver-decodeData] Assuming STS found  at :"+ +i+" to be DATA and NOT STX as calculated BCC:"+bccCalc+"("+(bccCalc & 0x000000FF)+") "+"!= received BCC:"+bccRec+"("+(bccRec & 0x000000FF)+") - contine search\n");
							bccCalc = (byte)(bccCalc ^(message[i]));
						}
					}else{
						bccCalc = (byte)(bccCalc ^(message[i]));
					}
				}
				
				debugTime("[HypercomH2100Driver-decodeData] No more bytes left to search for STX - return null\n");
								
				return null;
			}catch(Exception e){
				if(isDebugOn()) e.printStackTrace();
				debugBytes("[HypercomH2100Driver-decodeData] Exception  (return null):"+e.getMessage()+" with:",message);
			}
			return null;			
		}
		
		
		/**
		 * Checks that the response type answers the request: END for DAR, DER for DEV. Any other
		 * pair fails. A mismatch of the command letter inside a DER data field is only logged and
		 * does not fail the pairing.
		 */
		private boolean doesPairUp(byte[] requestMessageCode, byte[] dataFieldRequest){
			boolean paired = false;
			
			String responseString = null;
			String requestString = null;
			
			// A request with no data field never pairs. A DAR sent without data would fail here
			// too.
			if (requestMessageCode == null || requestMessageCode.length==0 || dataFieldRequest == null || dataFieldRequest.length==0){
				debugTime("[HypercomH2100Driver-doesPairUp] Either request / response is null/0 length - so doesn't pair up\n");
								
				return false;
			}
			
			try{				
				if (msgCode==null || msgCode.length==0){
					debugTime("[HypercomH2100Driver-doesPairUp] Either response / request Message Code is null/0 length - so doesn't pair up\n");
					
					return false;
				}
				
				if (requestMessageCode == null || requestMessageCode.length ==0){
					debugTime("[HypercomH2100Driver-doesPairUp] Either response / request Message Code is null/0 length - so doesn't pair up\n");
					
					return false;
				}
				
				
				responseString = new String(this.msgCode);
				requestString = new String(requestMessageCode);
				
				if (responseString.equalsIgnoreCase(new String(END)) && requestString.equalsIgnoreCase(new String(DAR))){
					paired = true;
				}
				
				if (responseString.equalsIgnoreCase(new String(DER)) && requestString.equalsIgnoreCase(new String(DEV))){
					paired = true;
				}

				if (paired == true){
					debugTime("[HypercomH2100Driver-doesPairUp] Request:"+requestString+" pairs OK with Response:"+responseString+"\n");
										
					// command level check in the data field; a mismatch is only logged
					if(this.dataField != null && this.dataField.length > 1 && dataFieldRequest.length > 1 &&
					   responseString.equalsIgnoreCase(new String(DER))){
							if (this.dataField[1] != dataFieldRequest[1]){
			   					debugTime("[HypercomH2100-doesPairUp] Command level check - Response:"+(char)this.dataField[1]+" does not pair with Request:"+((char)dataFieldRequest[1])+" in data field\n");
							}
					}
										
				}else{
					debugTime("[HypercomH2100Driver-doesPairUp] WARNING! Request:"+requestString+" does NOT pair with Response:"+responseString+"\n");
				}
			}catch(Exception e){
				if(isDebugOn()) e.printStackTrace();
				debugTime("[HypercomH2100Driver-doesPairUp] Exception:"+e.getMessage()+"\n");
				
			}
			return paired;
		}
		private String makePrintable(byte in){
			try{
				// Bytes outside 0x20..0x7F are shown as hex only, so control bytes are not printed
				// raw into the log.
				if(in < 0x20 || in > 0x7F) return "0x"+Integer.toHexString(in & 0x000000FF)+" ";				
				return "0x"+Integer.toHexString(in & 0x000000FF)+"("+((char)in)+") ";
				
			}catch(Exception e){
				return "0x"+Integer.toHexString(in & 0x000000FF)+" ";				
				
			}
		}
		
		
		private void debugPacket(){
			if (!isDebugOn()) return;
			try{
				StringBuffer responseStr = new StringBuffer();

				if (isValid){
					responseStr.append("** VALID ** ");
				}else{
					responseStr.append("** NOT VALID ** ");
				}

				// lets write out the data in this packet
				responseStr.append("[MSG.CODE:"+debugBytesString(msgCode,true)+"] ");
				responseStr.append("[STAN:"+stanInt+"("+makePrintable(stan)+")]");
				responseStr.append("[EPOS_ID:"+debugBytesString(eposID,true)+"] ");
				responseStr.append("[MSG STATUS:"+makePrintable(msgStatus)+"] ");
				responseStr.append("[APP STATUS:"+makePrintable(appStatus)+"] ");
				responseStr.append("[DATA LENGTH:"+debugBytesString(dataFieldLengthAscii,true)+" (int:"+dataFieldLengthInt+") ]");
				responseStr.append("[DATA FIELD:"+debugBytesString(dataField,true)+"] ");

				responseStr.append("[BCC:"+makePrintable(bcc)+")] ");

				responseStr.append("[STS RESP CODE:"+debugBytesString(STSRespCode,false)+"] ");				
				debugTime("[HypercomH2100Driver-debugPacket]"+responseStr.toString()+"\n");
				
			}catch(Exception e){
				if(isDebugOn()) e.printStackTrace();
				debugTime("[HypercomH2100Driver-debugPacket] Exception :"+e.getMessage()+"\n");
			}
		}
 	}

	/**
	 * Entry point for callers that supply a complete unframed message. On status 90 00 it returns
	 * the reply's unframed bytes, header included; otherwise it returns the status code. It sets
	 * externalTransLayer so that reply pairing is skipped.
	 */
	public synchronized byte[] transportLayer(byte[] command, int timeout) {
		externalTransLayer  = true;
		debugBytes("[HypercomH2100Driver-transportLayer-External] Timeout:"+ timeout +" Command:",command, true);
		ApplicationPacket receivedPacket;
		ApplicationPacket sendPacket = new ApplicationPacket();
		try{
			
			
			sendPacket.createSendPacket(command);
			
			receivedPacket = transportLayer(sendPacket, timeout);
			if (receivedPacket==null){
				debugTime("[HypercomH2100Driver-transportLayer-External]Error Received null ApplicationPacket\n");
				// we have an exception
				return SERIAL_PORT_GENERAL_ERROR;
			}else if ((receivedPacket.STSRespCode != null) && (receivedPacket.STSRespCode.length>1)){
				if ((receivedPacket.STSRespCode[0]   == (byte)0x90) && (receivedPacket.STSRespCode[1]   == 0x00)){
					debugBytes("[HypercomH2100Driver-transportLayer-External] Received good response:",receivedPacket.packetUnDelimited,true);
					return receivedPacket.packetUnDelimited;
				}
				debugBytes("[HypercomH2100Driver-transaportLayer-External] Received bad response:",receivedPacket.STSRespCode);
				return receivedPacket.STSRespCode;
				
			}else{
				debugTime("[HypercomH2100Driver-transportLayer-External] Error with received packet\n");
				return SERIAL_PORT_GENERAL_ERROR;
			}
		}catch(Exception e){
			debugTime("[HypercomH2100Driver-transportLayer-External] Exception:"+e.getMessage()+"\n");
			return new STSCardReaderException(e.getMessage()).getErrorResponse();
		}	
	}

	
	/**
	 * Wraps sendMessage with re-synchronisation and retries. It returns null only when an
	 * exception is thrown.
	 */
	private synchronized ApplicationPacket transportLayer(ApplicationPacket sendPacket,int timeout){		
		
		ApplicationPacket receivedPacket = null;

		try {
			/** Check if we need to reset the reader because sync with the reader has been lost */ 
			if (!firstDarSend) {
				debugTime("[HypercomH2100Driver-transportLayer] Need to send DAR as sync has been lost:\n");
				
				firstDarSend  =true;
				// Re-sync uses the timeout saved by the last reset command, plus
				// DAR_EXTRA_TIMEOUT.
				byte[] response = sendDAR(generalTimeout + DAR_EXTRA_TIMEOUT);  
				if(response == RESP_OK){
					// we should wait here a certain time for the reader to settle
					debugTime("[HypercomH2100Driver-transportlLayer] Waiting 1000ms after reser reader command for reader to settle\n");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {							
					}
				    setUpPoundSign(generalTimeout);
				    firstDarSend = true;
				}else if(response == SERIAL_PORT_NOT_RESPONDING){
					receivedPacket = new ApplicationPacket();
					receivedPacket.STSRespCode =SERIAL_PORT_NOT_RESPONDING;
					return receivedPacket;
				}
			}	
			
			// retry sending while we get a general error
			int maxSendAttempt = SENDATTEMPTS;
			// A retry happens only while sendMessage returns the SERIAL_PORT_GENERAL_ERROR array
			// itself. Any other result, including not-responding, is returned at once.
			for(int sendAttempt = 1;sendAttempt <= maxSendAttempt;sendAttempt++){
				sendPacket.debugPacket();
				debugTime("[HypercomH2100Driver-transportLayer] Sending attempt :"+sendAttempt+" of "+maxSendAttempt+"\n");
				
				receivedPacket=sendMessage(sendPacket, timeout);
				
				if (receivedPacket.STSRespCode != SERIAL_PORT_GENERAL_ERROR){
					if (receivedPacket.STSRespCode.length>1 && receivedPacket.STSRespCode[0] == SERIAL_PORT_NOT_RESPONDING[0] && receivedPacket.STSRespCode[1] == SERIAL_PORT_NOT_RESPONDING[1]){
						// Pin pad didn't respond - so check if we need to reboot it
						debugTime("[HypercomH2100Driver-transportLayer] SERIAL PORT NOT RESPONDING : cnt:"+serialPortNotRespCnt+"\n");
						
						serialPortNotRespCnt++;
						// The port is closed and reopened after REBOOT_PORT_AT_CNT (2)
						// not-responding results in a row. Any other answer resets the count.
						if (serialPortNotRespCnt == REBOOT_PORT_AT_CNT){
							// lets reboot reader port here
							portReboot();
							serialPortNotRespCnt = 0;
						}
					}else{
						// got a response - so reset counter
						serialPortNotRespCnt = 0;
					}
					return receivedPacket;
				}
			}
			return receivedPacket;
		}catch(Exception e1){
			 
			debugTime("[HypercomH2100Driver-transportLayer] Exception :"+e1.getMessage()+"\n");
			if(isDebugOn()) e1.printStackTrace();
		}
	return null;
	}
	
	/**
	 * Sends one framed packet and collects the reply until a valid frame arrives or the time runs
	 * out. The physical layer is called with remaining - PROCESS_TIME, and the loop stops once 500
	 * ms or less remain.
	 */
	private ApplicationPacket sendMessage(ApplicationPacket sendPacket, int timeout){
		
		try {
			boolean newCommand = true;
		
			// subtracted from the remaining time so that the loop ends within the timeout
			final int PROCESS_TIME = 500;
			
			// flag to say that the serial port was responding at least before we keep trying to receive valid data
			boolean serialPortResponding = false;

			ApplicationPacket receivedPacket =new ApplicationPacket();
			byte[] sendData = sendPacket.packetDelimited;
			byte[] CLResponse = null;

			int timeReceiveRemaining = 0;
			// the time by which we must have received the response
			long stopReceiveMessageTime = System.currentTimeMillis()+(long)timeout;
			
			// lets go while timer is > PROCESS_TIME
			while((timeReceiveRemaining=(int)(stopReceiveMessageTime-System.currentTimeMillis())) > PROCESS_TIME) {

				if (CLResponse == null || CLResponse.length == 0){
					// we have to send data
					sendData = sendPacket.packetDelimited;
					if (sendData != null && sendData.length > 0) {
						// keep the minimum gap between messages to the reader
						waitToSend(WAIT_TO_SEND_DELAY);
					}
					// The 100 ms gap is measured from here. The clock restarts before every write
					// to the port.
					waitToSendStartClock();
					
					debugBytes("[HypercomH2100Driver-sendMessage] (Try to receive for:"+timeReceiveRemaining+" ms) with REQUEST:",sendData, true);
					
					CLResponse = port.physicalLayerAdvanced(sendData, (timeReceiveRemaining-PROCESS_TIME), false, newCommand);
					
					newCommand = false;

					// Set from another thread by interruptTransportLayer. It is checked right
					// after the port call returns, reported as SERIAL_PORT_NOT_RESPONDING, and
					// cleared so the next command is not cut short.
					if (interruptTransportLayer){
						interruptTransportLayer = false;
						debugTime("[HypercomH2100Driver-sendMessage] Interrupt Transport Layer - setting STSRespCode to SERIAL_PORT_NOT_RESPONDING\n");						
						receivedPacket.STSRespCode = SERIAL_PORT_NOT_RESPONDING;
						return receivedPacket;
					}
					
					debugBytes("[HypercomH2100Driver-sendMessage] Received:",CLResponse, true);

					// clear the sendData as we have now sent the data - ensures that we don't keep sending
					sendData = NO_DATA;
					
				}else{					
					// Any bytes at all mean the reader is alive. At time-out this decides between
					// NOT_RESPONDING and GENERAL_ERROR.
					serialPortResponding = true;
					receivedPacket.createReceivePacket(CLResponse);

					// The pairing check is skipped for packets coming through the public byte[]
					// transportLayer, because those carry arbitrary message codes.
					if (receivedPacket.isValid == true && !externalTransLayer){	// check if this data doesn't pair up with what we sent
						if (receivedPacket.doesPairUp(sendPacket.msgCode,sendPacket.dataField) == false){
							debugTime("[HypercomH2100Driver-sendMessage] Data does NOT Pair up - setting  to INVALID\n");							
							
							receivedPacket.STSRespCode = SERIAL_PORT_GENERAL_ERROR;

							// is there data after the LRC
							if(CLResponse.length > receivedPacket.lrcPos+1){
								
								if(receivedPacket.lrcPos==-1){
									debugTime("[HypercomH2100Driver-sendMessage] Error valid packet byt lrcPos==-1; return null\n");

									return null;
								}
								byte[] temp = new byte[CLResponse.length-receivedPacket.lrcPos-1];
								System.arraycopy(CLResponse,receivedPacket.lrcPos+1,temp,0,temp.length);
								debugBytes("[HypercomH2100Driver-sendMessage]pair mismatch and data found after LRC, keep this:",CLResponse);

								
							}else{
								// nothing left after the LRC
								debugTime("[HypercomH2100Driver-sendMessage] pair mismatch and no extra data - setting CLResponse - null\n");
								
								CLResponse = null;
							}
							receivedPacket.isValid=false;
							receivedPacket=new ApplicationPacket();					
						}
					}
					
					// A partial or broken frame is kept and the next bytes are appended to it.
					// That way a reply split over several reads can still be decoded.
					if (receivedPacket.isValid == false) {
						debugTime("[HypercomH2100Driver-sendMessage] Data received was not VALID\n");						
						receivedPacket.debugPacket();
						
						// keep what we have and receive more data to add to it
						byte[] oldCLResponse = null;
						if ( CLResponse != null && CLResponse.length > 0){
							oldCLResponse = new byte[CLResponse.length];
							// copy this for later
							System.arraycopy(CLResponse,0,oldCLResponse,0,oldCLResponse.length);
							debugBytes("[HypercomH2100Driver-sendMessage] Keeping copy of old data",oldCLResponse,true);
						}						
						debugBytes("[HypercomH2100Driver-sendMessage] Have invalid data , Try to receive for:"+ timeReceiveRemaining +" ms) with REQUEST:",sendData,true);

						CLResponse = port.physicalLayerAdvanced(sendData, (timeReceiveRemaining-PROCESS_TIME), false, false);
						
						if (interruptTransportLayer){
							interruptTransportLayer = false;
							debugTime("[HypercomH2100Driver-sendMessage] Interrupt Transport Layer - setting STSRespCode to SERIAL_PORT_NOT_RESPONDING\n");						
							receivedPacket.STSRespCode = SERIAL_PORT_NOT_RESPONDING;
							return receivedPacket;
						}
						
						// if nothing was received restore the old response, else append the new data to it
						if (CLResponse != null && CLResponse.length > 0){
							// If the new read returned nothing, the old bytes are kept, so a later
							// read can still complete them.
							if (oldCLResponse != null && oldCLResponse.length != 0){
								debugTime("[HypercomH2100Driver-sendMessage] Adding received data to old data\n");

								byte[] temp = new byte[CLResponse.length + oldCLResponse.length];
								System.arraycopy(oldCLResponse, 0,temp,0,oldCLResponse.length);
								System.arraycopy(CLResponse, 0,temp,oldCLResponse.length,CLResponse.length);
								CLResponse = temp;
							}
						}else{
							debugTime("[HypercomH2100Driver-sendMessage] No Reponse, setting response back to old response\n");							
							CLResponse = oldCLResponse;
						}
							
						debugBytes("[HypercomH2100Driver-sendMessage] Response:",CLResponse,true);																		
					}else{
						debugTime("[HypercomH2100Driver-sendMessage] Got VALID DATA \n");
						
						receivedPacket.STSRespCode = RESP_OK;
						receivedPacket.debugPacket();							
						return receivedPacket;
					}
				}				
			}

			// we ran out of time
			if(!serialPortResponding){
				receivedPacket.STSRespCode = SERIAL_PORT_NOT_RESPONDING;
				debugTime("[Hypercom2100Driver transport layer] Setting synced=false\n");
				
				synced=false;
				
				firstDarSend = false;
										
				debugTime("[HypercomH2100Driver-sendMessage] returning STSRespCode-SERIAL_PORT_NOT_RESONDING\n");
				
			} else {
				debugTime("[HypercomH2100Driver-sendMessage] returning STSRespCode-SERIAL_PORT_GENERAL_ERROR\n");
				
				receivedPacket.STSRespCode = SERIAL_PORT_GENERAL_ERROR;
			}
			
			return receivedPacket;
	
		} catch (Exception e) {
			String errorString = "[ApplicationPacket-sendMessage] Exception :"+e.getMessage();
			if(isDebugOn()) e.printStackTrace();
			debugTime(errorString+"\n");
			
		}
		
		return null;
		
	}

	/**
	 * Reports whether the received bytes end in a complete frame, meaning an ETX just before the
	 * last byte that is not escaped. An empty buffer or an exception counts as complete.
	 */
	public boolean isNotify(byte[] data, int length) {
		try{
			if (length == 0) {
				debugTime("[HypercomH2100Driver-isNotify] length==0 - return true");
				
				return true;
			}
			
			int conseqDLE;	
			for(int ix=length-1;ix>=1;ix--){
				conseqDLE = 0;					
				if(data[ix-1]==ETX && ix > 1){
					// we have got an ETX
					// lets work out if it is escaped or not
					for(int innerLoop = ix-2; innerLoop>=0; innerLoop--){
						if(data[innerLoop] != DLE)
							break;
						conseqDLE++;						
					}
					// An even run of DLEs before the ETX means the ETX itself is not escaped.
					if (isEven(conseqDLE))		// there is an even number of DLE
						return true;
					else
						return false;
				}
			}
	
			return false;
		}catch (Exception e){
			if(isDebugOn()) {
				e.printStackTrace();
				debugTime("[HypercomH2100Driver-isNotify] Exception:"+e.getMessage()+" return true\n");
				
			}
			return true;
		}
	}


	/**
	 * Sets the flag first, so sendMessage can see it as soon as the port call returns, and then
	 * breaks the blocking read.
	 */
	public void interruptTransportLayer() {
		debugTime("[HypercomH2100Driver-interruptTransportLayer] Entered function\n");
		
		interruptTransportLayer = true;
		try{
			// tell it to interput the physical layer
			port.interruptPhysicalLayer();			 				
		}catch(Exception e){
			debugTime("[HypercomH2100Driver-interruptTransportLayer Exception :"+e.getMessage()+"\n");
			
		}catch(Error er){			
			debugTime("[HypercomH2100Driver-interruptTransportLayer] Error :"+er.getMessage()+"\n");
			
		}
	}	
	
	/**
	 * Closes and reopens the port and sets the port settings again. The 1 s pause lets the port
	 * settle. synced is cleared first so the next status is treated as new.
	 */
	public void portReboot(){
		try{		
			synced = false;
			
			debugTime("[HypercomH2100Driver-portReboot] - Doing Close\n");
			
			this.close();
			// lets sleep 1000ms
			Thread.sleep(1000);
			debugTime("[[HypercomH2100Driver-portReboot] - Doing Open\n");
			
			this.open();
			
			// lets set up the port parameters
			port.connection.setDatabits(PORT_DATABITS);
			port.connection.setStopbits(PORT_STOPBITS);
			port.connection.setParity(PORT_PARITY);			 
			debugTime("[HypercomH2100Driver-portReboot]  Updating serial port params\n");

			port.updateSerialPortParameters(port.connection);
		}catch(Exception e){
			debugTime("[[HypercomH2100Driver-portReboot] Exception :"+e.getMessage()+"\n");
			
		}catch(Error e){
			debugTime("[[HypercomH2100Driver-portRebboot] Error:"+e.getMessage()+"\n");
			
		}
	}
		
	/**
	 * Sleeps only for what is left of the gap since waitToSendStartClock. For example, 30 ms after
	 * the last send with a 100 ms gap, it sleeps 70 ms.
	 */
	private void waitToSend(int wait) {
		long timeNow = System.currentTimeMillis();
		long timeDiff = timeNow-waitToSendTimer;
		
		if (timeDiff < wait) {
			try {
				debugTime("[HypercomH2100Driver-waitToSend] Waiting "+(wait-timeDiff)+"\n");
				Thread.sleep(wait-timeDiff);
			} catch (InterruptedException e) {
				
			}
		}
	}
	
	private long waitToSendStartClock() {				
		waitToSendTimer = System.currentTimeMillis();
		debugTime("[HypercomH2100Driver-waitToSendStartClock] Clock reset\n");
		
		return waitToSendTimer;
	}

	/**
	 * Integer division drops the half for odd values, so 3/2 gives 1 while 1.5 does not equal it.
	 * Even values give equal results.
	 */
	private boolean isEven(int value){
		float asFloat = value;
	
		if ((asFloat/2) == (value/2))
			return true;
		else
			return false;
	}
	
}
