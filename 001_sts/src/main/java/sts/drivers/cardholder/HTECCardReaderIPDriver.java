package sts.drivers.cardholder;

import java.awt.event.ActionEvent;
import java.net.SocketException;

import sts.common.STSPacking;
import sts.common.STSPackingException;
import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;

/**
* STS card reader driver implementation for the
*  HTEC card reader that is attached over TCP/IP.
* 
* APDU commands are wrapped in smartNS messages and exchanged
* with the network access server.
*/

public class HTECCardReaderIPDriver extends STSIPSmartPinPadReader {

	// driver version
	private static final String version = "HTECCardReaderIPDriver 1.00 16/05/2005";
	
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	
	// cancel APDU to send to HTEC
	private static final byte[] CANCEL_APDU = {(byte)0xFF,(byte)0x0B,(byte)00,(byte)0x00,(byte)00};
	
	// timeout for the cancel card command		
	private static final int CANCEL_TIMEOUT = 5000;	
	
	// HTEC does a reboot of the smartcard : time to wait in milliseconds
	private static final int REBOOT_TIMEOUT = 15000;
	
	// command to initialise the local mode
	private static final String INITLOCAL_CMD = "17";
	
	// command to send APDU to smartcard and get response
	private static final String EXCHANGEAPDU_CMD = "93";
	
	// valid OK response from smartcard
	private static final String RESP_OK_STR = "9000";
	
	// header for apdu messages
	private static final String HEADER_C = "C";
	
	// srcid (source ID) for messages
	private static final String SRCID = "SCID";
	
	// transaction reference to use
	private static final String TXNREF = "TXNREF";

	// maximum timeout in smartnp messages (units are 1/100ths of a second)
	private static final int SMARTNS_MAX_TIMEOUT = 9999; 	

	/** Smart NS message structure 
	Command Message ->
		Header:
			1 byte header (C)
		Length:
			4 byte combined length of the rest of the message
		Source ID:
			4 byte source ID
		Command
			2 byte command
		Timeout:
			4 byte command response timeout
		TransRef:
			2 byte length, n byte transaction reference field
		Parameters:		
			number of parameters
			Repeat parameters:
				3 byte parameter length 'm'
				m byte parameter data		  			  		

	 Response Message ->
		Header:
			1 byte header (R)
		Length:
			4 byte combined length of the rest of the message
		Source ID:
			4 byte source ID
		Command
			2 byte command ID
		TransRef:
			2 byte length, n byte transaction reference field
		Transaction Result:
			2 byte transaction result
		Status:
			2 byte status
		Parameters:
			4 byte parameter data length
			m bytes parameter data	  		
		errorMsg:
			error message (on error only)
	 */

	// smartNS message sizes	
	private static final int SMARTNS_COMMAND_LEN = 2;
	private static final int SMARTNS_TIMEOUT_LEN = 4;
	private static final int SMARTNS_TXNREF_LENGTH_LEN = 2;
	private static final int SMARTNS_PARAM_LENGTH_LEN = 3;		

	// smartNS command header (C for command or R for response)
	private static final int SMARTNS_HEADER_LEN = 1;
	private static final int SMARTNS_HEADER_IDX = 0;
	private static final int SMARTNS_COMBINED_LENGTH_LEN = 4;
	private static final int SMARTNS_COMBINED_LENGTH_IDX = SMARTNS_HEADER_LEN;
		
	// smartNS response header (C for command or R for response)
	private static final String HEADER_R = "R";
	private static final int SMARTNS_RSP_HEADER_IDX = 0;
	private static final int SMARTNS_RSP_COMLEN_IDX = SMARTNS_RSP_HEADER_IDX+1;
	private static final int SMARTNS_RSP_SRCID_IDX = SMARTNS_RSP_COMLEN_IDX+4;
	private static final int SMARTNS_RSP_CMD_IDX = SMARTNS_RSP_SRCID_IDX+4;
	private static final int SMARTNS_RSP_TRANSREF_LEN_IDX = SMARTNS_RSP_CMD_IDX+2;
	private static final int SMARTNS_RSP_TRANSREF_IDX = SMARTNS_RSP_TRANSREF_LEN_IDX+2;
	/**
	 * These later offsets leave out the variable txnRef text. The parser adds lenTransRef to them
	 * at run time.
	 */
	private static final int SMARTNS_RSP_TRANRESULT_IDX = SMARTNS_RSP_TRANSREF_IDX+2;
	private static final int SMARTNS_RSP_STATUS_IDX = SMARTNS_RSP_TRANRESULT_IDX+2;	
	private static final int SMARTNS_RSP_LEN_PARAM_IDX = SMARTNS_RSP_STATUS_IDX+4;
	// transaction result / status value signalling an error
	private static final int SMARTNS_ERROR = 50;
	/**
	 * Relative offset that the parser adds after the parameter data when extracting the error
	 * message.
	 */
	private static final int SMARTNS_RSP_ERRMSG_IDX = SMARTNS_RSP_LEN_PARAM_IDX+4;
		
	// general timeout to use throughout
	private int generalTimeout = 10000;

	/** overriden to display time debug message
	 */
	public void open() throws STSCardReaderException
	{
		// Logged only after super.open() returns, so the message means the connection succeeded.
		super.open();
		debugTime("[HTECCardReaderIPDriver-open] Connected to server OK\n");
	}

	/** return the driver version
	 */
	public String getVersion()
	{
		return version;
	}// getVersion

	/** send an APDU to the card through the smartNS server and return the response
	 */
	protected synchronized byte[] protocolLayer(byte[] commandAPDU, int timeout)
	{
		try
		{
			debugBytes("[HTECCardReaderIPDriver-protocolLayer] (Timeout:"+timeout+") Entered with :",commandAPDU);

			byte[] response = null;

			// parameters
			String[] param = new String[1];

			// format ready for HTEC
			translator.translateAPDU(commandAPDU);

			// build param for command
			param[0] = STSPacking.fromPackedByte(commandAPDU,0,commandAPDU.length);

			// send command and get response
			return transportLayer(HEADER_C,SRCID,
						EXCHANGEAPDU_CMD,timeout,TXNREF,param);

		} catch (STSCardReaderException e)
		{
			if (isDebugOn())
				e.printStackTrace();

			debugTime("[HTECCardReaderIPDriver-protocolLayer] Exception :"+e.getMessage());

			// Errors come back as response bytes so callers of protocolLayer never see an
			// exception.
			return (e.getErrorResponse());
		}
	}

	protected void cardInsertionStatusPolling_ActionPerformed(ActionEvent ev)
	{
		// try to re-establish socket if it has gone down !
		if (!state)
		{
			debugTime("[HTECCardReaderIPDriver-cardInsertionStatusPolling_ActionPerformed] STS_CLOSED ->try to re-establish socketException\n");
			try {
				// Reconnect before polling when the connection is marked down. A failure is only
				// logged, and polling still runs below.
				open();
			} catch (Exception e) {
				debugTime("[HTECCardReaderIPDriver-cardInsertionStatusPolling_ActionPerformed] Could not reestablish socket\n");
			}
		}
		// Runs on every tick, whether or not reconnecting worked.
		super.cardInsertionStatusPolling_ActionPerformed(ev);
	}

	/** transport layer functionality
	 *
	 *	param has already been formatted correctly
	 *	response must be just the string bytes converted to a byte array
	 */
	private byte[] transportLayer(String header,String srcID,String cmdID,int timeout,String txnRef,String[] params)
	{
		try 
		{
			String resultNS = "";

			// debug the parameters
			{
				String debugParam = "";
				if (params != null && params.length != 0)
					for (int i=0;i<params.length;i++)
						debugParam = "(Param["+i+"]:"+params[i]+")";

				debugTime("[HTECCardReaderIPDriver-transportLayer] Entered with header:"+header
							+" | srcID:"+srcID+
							" | timeout:"+timeout+
							" |txnRef:"+txnRef+" |"+
							debugParam+"\n");
			}

			String commandNS = buildSmartNSCommand(header,srcID,cmdID,timeout,txnRef,params);

			debugTime("[HTECCardReaderIPDriver-transportLayer] smartNS Command :"+commandNS+"\n");
		
			// The raw millisecond timeout bounds the local receive, while the command itself
			// carries the hundredths value.
			String responseNS = sendReceiveMessage(commandNS,timeout);

			debugTime("[HTECCardReaderIPDriver-transportLayer] smartNS Response :"+responseNS+"\n");

			resultNS = parseSmartNSResponse(responseNS,header,srcID,cmdID,txnRef);

			// Empty parameter data is treated as the success status word, so callers always get at
			// least two bytes.
			if(resultNS.length() == 0)
				resultNS = RESP_OK_STR;

			debugTime("[HTECCardReaderIPDriver-transportLayer] smartNS Result :"+resultNS+"\n");
			
			// The result is hex text, two characters per byte. For example "9000" becomes
			// {0x90,0x00}.
			byte[] resultByte = new byte[resultNS.length()/2];

			try
			{
				STSPacking.toPackedByte(resultByte,0,resultNS,0,resultNS.length());

			} catch (STSPackingException e)
			{
				// not success - so string not in correct format

				// message as a string - must be our error message
				byte[] message = resultNS.getBytes();

				// fill byte array
				resultByte = new byte[message.length+2];

				// Text that will not pack as hex is returned as its raw bytes followed by the
				// status word 8E80.
				System.arraycopy(message,0,resultByte,0,message.length);

				// add error (8E80)
				resultByte[resultByte.length-2] = (byte)0x8E;
				resultByte[resultByte.length-1] = (byte)0x80;
			}
		
			// Every failure path in this method returns error response bytes rather than throwing.
			return (resultByte);
			
		} catch (Exception e)
		{
			debugTime("[HTECCardReaderIPDriver-transportLayer] Exception :"+e.getMessage()+"\n");

			// The stack trace is printed only in debug mode. The caller still receives an error
			// response.
			if (isDebugOn())
				e.printStackTrace();

			// general error
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}


	/** Function to send message as a string and retrieve response
	 * 
	 * @param command - command to send
	 * @param timeout - maximum time to wait for response
	 * @return response from the device
	 * @throws Exception - if no valid response
	 */
	public String sendReceiveMessage(String command, int timeout)
	throws Exception
	{
		try
		{
			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] Entered with (Timeout:"+timeout+") Command:"+command+"\n");

			// buffer to read
			byte[] bigBuffer = new byte[1000];

			// send the command
			out.writeBytes(command); 

			// ensure it is written out
			out.flush();

			// retain the received data
			StringBuffer totalRead = new StringBuffer();

			// The header is parsed only once. After that expectedLength stays fixed for this
			// response.
			boolean haveReceivedHeader = false; // start as false - then when we see the length we set to true.
			boolean needMoreData = true; // true at start of loop, false when have exact number bytes for a message				

			// calculate message timeout
			long stopReceiveMessageTime = System.currentTimeMillis() + timeout;
			// Recomputed on every pass so the whole receive, not each read, is bounded by the
			// timeout in milliseconds.
			int timeReceiveRemaining = 0;

			// expected message length - kept once the header has been received
			int expectedLength = 0;

			// timeout within receive
			while((timeReceiveRemaining = (int)(stopReceiveMessageTime - System.currentTimeMillis())) > 0)
			{
				// reset the number read in this loop
				int dataRead = 0;

				// read more bytes from the socket
				if (needMoreData == true)
				{
					dataRead = in.read(bigBuffer,0,bigBuffer.length);

					// At end of stream nothing is appended and the loop keeps retrying until the
					// deadline passes, then the timeout exception is thrown.
					if (dataRead == -1)
						continue;

					// convert what we read to a string for easier processing
					String readThisLoop = new String(bigBuffer,0,dataRead);

					// Append data to total data
					totalRead.append(readThisLoop);						
				}

				// The combined length can only be parsed once the header and all 4 length digits
				// (5 characters) are buffered. Non-digits there make asciiToInt throw, and the
				// outer catch reports that as an STSCardReaderException.
				if (haveReceivedHeader == false && totalRead.toString().length() >= 5)
				{
					// set to true if we now have enough for the message
					haveReceivedHeader = true;

					debugTime("[HTECCardReaderDriver-sendReceiveMessage] Received HEADER:"+totalRead.toString().substring(0, 1)
								+" COMBINED_LENGTH:"+totalRead.toString().substring(1,5)+"\n");

					// when received combined length - set combined length here.
					expectedLength = asciiToInt(totalRead.toString().substring(1,5));
				}

				// When we have an expectedLength from above and we have the "1 + LLLL + commandlength"
				// characters in the string of everything - we have a message.
				if (haveReceivedHeader == true && totalRead.toString().length() >= (expectedLength + 1 + 4))
				{
					// extract the message
					String smartNSresponse = totalRead.toString().substring(0, (expectedLength + 1 + 4));
					// Return exactly one frame: the 1 header character, the 4 length digits and
					// expectedLength body characters. For example "R0025…" gives 30 characters.
					// Any bytes read past the frame are discarded with the local buffer.
					return smartNSresponse;
				}

				// if reached here, do not have a message - need to read more bytes.
				needMoreData = true;
			}

			// should have had response before now
			throw new STSCardReaderException("Timed out listening in on socket");

		} catch (SocketException e)
		{
			// Socketexception will be closed socket exceptions - it means it is no longer connected 
			// We need to re-open the connection or nothing else will work

			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] Socket gone down ! ERROR :"+e.getMessage()+"\n");
			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] Try closing / opening port "+"\n");
			try
			{
				// close and open the smart pin pad
				close();
				// Reconnect so that later commands can work. The current command still fails: the
				// exception below is thrown even when reopening succeeds.
				open();

			} catch (Exception e2)
			{
				debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] ERROR trying to recover close/open :"+e.getMessage()+"\n");
				// If reopening fails, the reopen error is reported instead of the original socket
				// error.
				throw new STSCardReaderException(e2.toString());				
			}
			throw new STSCardReaderException(e.toString());													

		}	catch (Exception e)
		{
			debugTime("[HTECCardReaderIPDriver-sendReceiveMessage] ERROR :"+e.getMessage()+"\n");

			if (isDebugOn()) e.printStackTrace();
			throw new STSCardReaderException(e.toString());												
		}
	} // sendReceiveMessage

	/** not used by this driver
	 */
	public byte[] transportLayer(byte[] apduCommand, int timeout)
	{
		// we do not use this interface - we are over IP and use the 
		//sendReceiveMessage interface to talk directly to the network access server
		// so return general error
		return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
	}

	// no interrupt implemented
	public void interruptTransportLayer()
	{
		debugTime("[HTECCardReaderIPDriver-interruptTransportLayer] Entered function\n");
		
		// we employ simple timeouts - so no interrupt functionality currently implemented
	}

	/** build the smartNS command
	 * 
	 * @param header - header (C or R)
	 * @param srcID - source ID
	 * @param cmdID - command ID to use
	 * @param timeout - command timeout value
	 * @param txnRef - transaction reference to use
	 * @param params - parameters for command.
	 * @return Control/Command "send" string to smartNS to access the given command ID
	 * @throws STSCardReaderException - if params cannot be added to command
	 */
	private String buildSmartNSCommand(String header,String srcID,String cmdID,int timeout,
									   String txnRef,String[] params) throws STSCardReaderException
	{
		try
		{
			// timeout is sent in 1/100ths of a second
			timeout = (timeout/10);

			// cannot have a timeout greater than the maximum (9999)
			if (timeout > SMARTNS_MAX_TIMEOUT)
				timeout = SMARTNS_MAX_TIMEOUT;
	
			// timeout is now in hundredths, capped at 9999. For example 10000 ms becomes 1000, and
			// anything from 99990 ms up is sent as 9999.
			StringBuffer buf = new StringBuffer();

			// start off with header - and empty space for length
			buf.append(header +"LLLL"+
			// source ID
			srcID+
			// command ID : pad it to 2 Ascii characters
			padString(cmdID,SMARTNS_COMMAND_LEN,'0')+
			// timeout 
			intToAscii(timeout,SMARTNS_TIMEOUT_LEN)+
			// transaction ref length
			intToAscii(txnRef.length(),SMARTNS_TXNREF_LENGTH_LEN)+
			// txnRef 
			txnRef);

			// If there are parameters, add them
			if (params != null && params.length != 0)
			{
				// add number of parameters
				buf.append(params.length);

				// add the parameters
				for (int i=0; i < params.length; i++)
				{
					// param length
					buf.append(intToAscii(params[i].length(),SMARTNS_PARAM_LENGTH_LEN));
	
					// param
					buf.append(params[i]);
				}
			}

			// Calculate the length of the message
			int leng = buf.toString().length() - (SMARTNS_HEADER_LEN + SMARTNS_COMBINED_LENGTH_LEN);
	
			// Change LLLL to appropriate length - pass number of bytes to read to replace LLLL at 
			//offset of SMARTNS_HEADER_LEN.
			String totalLen = intToAscii(leng,SMARTNS_COMBINED_LENGTH_LEN);
	
			// Overwrite the "LLLL" placeholder with the body length, counted after the header and
			// the length field. With no params, "C"+"LLLL"+"SCID"+"93"+"1000"+"06"+"TXNREF" is 23
			// characters, so LLLL becomes "0018".
			replace(buf,SMARTNS_HEADER_LEN,(SMARTNS_HEADER_LEN+SMARTNS_COMBINED_LENGTH_LEN),totalLen);		

			// Params, when present, add a count digit string and then, for each param, a 3-digit
			// length followed by its text. All of these are included in the length written above.
			return buf.toString();

		} catch (Exception e)
		{
			// Error building command - presumably bad param
			String msg = "Exception building smartNS command:"+e.getMessage();

			debugTime("[HTECCardReaderIPDriver-buildSmartNSCommand] "+msg+"\n");

			if (isDebugOn())
				e.printStackTrace();

			// Any failure while building, such as a null txnRef or param, is reported as one
			// STSCardReaderException.
			throw new STSCardReaderException(msg);
		}
	}

	/** Parse an smartNS response
	 * 
	 * @param response - smartNS response from the smart card
	 * @param header - expected header
	 * @param srcID - expected source ID
	 * @param cmdID - expected command ID
	 * @param txnRef - expected transaction reference
	 * @return - result of command
	 */
	private String parseSmartNSResponse(String response,String header,String srcID,String cmdID,String txnRef) throws STSCardReaderException
	{
		// wrap parse in a try/catch - if it is not the correct format an exception will be thrown.
		try
		{
			String result = null;

			// the response is ascii - so it is parsed as a java.lang.String

			if (HEADER_R.equals(response.substring(0, SMARTNS_HEADER_LEN)) == false)
				throw new STSCardReaderException("does not start with "+HEADER_R);
		
			// Fixed offsets: header 0, length 1, source ID 5, command 9, txnRef length 11, txnRef
			// 13.
			if (srcID.equals(response.substring(SMARTNS_RSP_SRCID_IDX, SMARTNS_RSP_SRCID_IDX+4)) == false)
				throw new STSCardReaderException("does not have source ID:"+srcID);

			// The command ID in the response must match the one sent, so a reply to a different
			// command is rejected.
			if (cmdID.equals(response.substring(SMARTNS_RSP_CMD_IDX, SMARTNS_RSP_CMD_IDX+2)) == false)
				throw new STSCardReaderException("does not have commmand ID:"+cmdID);

			// length of transaction ref
			int lenTransRef = 0;

			// convert length of transaction ref from string
			try 
			{
				// not validating that len is correct here - checked when compared against string
				lenTransRef = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_LEN_IDX,(SMARTNS_RSP_TRANSREF_LEN_IDX+SMARTNS_TXNREF_LENGTH_LEN)));

			} catch (NumberFormatException e)
			{
				throw new STSCardReaderException("does not have valid length of txnref entry for length of txnref");
			}

			// The txnRef length read from the response sets the substring size. A wrong length
			// makes this comparison fail rather than misreading later fields.
			if (txnRef.equals(response.substring(SMARTNS_RSP_TRANSREF_IDX,SMARTNS_RSP_TRANSREF_IDX+lenTransRef)) == false)
				throw new STSCardReaderException("does not have txnRef:"+txnRef);

			int transResult = -1;

			// convert transaction result 
			try 
			{
				// Fields after the txnRef are located by adding lenTransRef to the fixed offsets.
				transResult = Integer.parseInt(response.substring(SMARTNS_RSP_TRANSREF_IDX+lenTransRef,SMARTNS_RSP_TRANSREF_IDX+lenTransRef+2));

			} catch (NumberFormatException e)
			{
				throw new STSCardReaderException("does not have valid entry for transaction result");
			}

			// convert status
			int smartNSStatus = -1;
			
			try 
			{
				smartNSStatus = Integer.parseInt(response.substring(SMARTNS_RSP_TRANRESULT_IDX+lenTransRef,SMARTNS_RSP_TRANRESULT_IDX+lenTransRef+2));

			} catch (NumberFormatException e)
			{
				throw new STSCardReaderException("does not have valid entry for status result");
			}

			// convert parameter field length
			int retParaLen = -1;
			
			try 
			{
				retParaLen = Integer.parseInt(response.substring(SMARTNS_RSP_STATUS_IDX+lenTransRef,SMARTNS_RSP_STATUS_IDX+lenTransRef+SMARTNS_PARAM_LENGTH_LEN+1));

			} catch (NumberFormatException e)
			{
				throw new STSCardReaderException("does not have valid entry for length of parameter field");
			}

			// extract the returned parameter data
			result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX+lenTransRef,SMARTNS_RSP_LEN_PARAM_IDX+lenTransRef+retParaLen);

			// ERROR can occur in two places - in transaction result and in status
			if (transResult == SMARTNS_ERROR || smartNSStatus == SMARTNS_ERROR)
			{
				// retrieve the error message from the response.
				result = response.substring(SMARTNS_RSP_LEN_PARAM_IDX+lenTransRef+retParaLen+SMARTNS_RSP_ERRMSG_IDX,response.length());

				// append the "8E82" error code
				result = result+"8E82";
			}

			// On a transaction-result or status error this is the error text with "8E82" appended.
			// transportLayer then tries to pack it as hex.
			return result;

		} catch (Exception e)
		{
			if (isDebugOn()) e.printStackTrace();

			// Exception during parsing
			String msg = "Exception parsing response :("+response+") :"+e.getMessage();

			debugTime("[HTECCardReaderIPDriver-parseSmartNSResponse] "+msg+"\n");

			// Any format problem, including a response too short for a substring, is reported with
			// the whole response in the message.
			throw new STSCardReaderException(msg);
		}
	}

	/**
	 * Replace part of a string-buffer with a string
	 * @param buffer string-buffer to modify 
	 * @param start  start character to operate on
	 * @param end	 end character to finish when operating
	 * @param str	 string use to replace of string buffer
	 * @throws StringIndexOutOfBoundsException - start exceeds end of string buffer
	 */
	private static void replace(StringBuffer buffer,int start,int end,String str)
	throws StringIndexOutOfBoundsException
	{
		// check start and end are valid
		if (start < 0) 						throw new StringIndexOutOfBoundsException("start is negative");
		// start equal to the buffer length is allowed, so the replacement is appended.
		if (start > buffer.length()) 		throw new StringIndexOutOfBoundsException("start exceeds length");
		if (start > end) 					throw new StringIndexOutOfBoundsException("start exceeds end");
	
		// go through buffer
		int iy = 0;

		// Writes end-start characters from str, appending past the buffer end. str must be at
		// least that long or charAt throws.
		for(int ix=start; ix<end; ix++){
			if (ix >= buffer.length()) 	
				buffer.append(str.charAt(iy++));
			else
				buffer.setCharAt(ix,str.charAt(iy++));
		}
	} // replace


	/** Converts an integer to a string in ascii format
	 * 
	 * @param number - integer to convert to string
	 * @param returnSize - size of the returned string - if returned string is less than this
	 *  it is left padded with zeros, if larger it is not modified. 
	 * @return ascii encoded string containing the integer passed in
	 */
	private static String intToAscii(int number,int returnSize)
	{
		String numberStr = Integer.toString(number);
		StringBuffer strBuf = new StringBuffer(numberStr);

		// Only left-pads. A number longer than returnSize is not truncated, so a body length over
		// 9999 would yield 5 digits and shift every later field.
		for(int i=0;i<returnSize-numberStr.length();i++){
			strBuf.insert(0,'0');
		}
		return strBuf.toString();
	} // intToAscii


	/** Pad a string to be the given length
	 * 
	 * @param padMe - string to pad
	 * @param returnSize - size of string to return
	 * @param padder - character to pad with if length is less than returnSize 
	 * @return padded string
	 */
	private static String padString(String padMe,int returnSize,char padder)
	{
		StringBuffer strBuf = new StringBuffer(padMe);
		// Like intToAscii, a longer string is left as is. A command ID of more than 2 characters
		// would shift the fields after it.
		for(int i=0;i<returnSize-padMe.length();i++){
			strBuf.insert(0,padder);
		}
		return strBuf.toString();
	} // padString

	/** Converts an string in ascii format to an integer 
	 * 
	 * @param ascii - string containing ascii integer
	 * 
	 * @return integer value of string containing an ascii integer
	 */
	private int asciiToInt(String ascii) {
		// Throws NumberFormatException for any non-digit text, including an empty string.
		return Integer.parseInt(ascii);
	} // AsciiToInt

} // HTECCardReaderIPDriver
