package sts.msginterface;

import java.io.FileOutputStream;

/**
 * Class that parses the request message sent by the client and creates the response.
 */

public class STSIPCommChannel implements STSMsgConstants
{
	private static final String version = "STSIPCommChannel 1.10 09/12/2007";
	private char   header      = ' ';
	/**
	 * These defaults have exactly SOURCE_ID_LEN and COMMAND_ID_LEN characters, so createResponse
	 * passes its length checks even when no parse reached these fields, for example after a failed
	 * header check.
	 */
	private String sourceID    = "????";
	private String commandID   = "??";
	private String errorMsg    = null;
	private int  errorCode     = 0;
	private int  timeout       = 0;
	private String IPAddress  = null;
	private int  port          = 0;
	private char  opMode       = ' ';
	private char  actionCode   = ' ';
	/**
	 * Value of the four-character length field; a parse accepts it only when it equals the request
	 * length minus the five header and length characters.
	 */
	private int   combinedLength = 0;

	private FileOutputStream debugFileOutputStream = null;

	/**
	 * Receives every trace; close sets it to null, after which createResponse and both parse
	 * methods fail on their first debugTime call with a NullPointerException.
	 */
	private STSMsgServer server;

	/**
	 * A channel without a message server (main) traces to the console.
	 */
	STSIPCommChannel()
	{
		// The anonymous server ignores events and prints traces with no added newline, so each
		// trace string carries its own \n.
		this(new STSMsgServer()
		{
			public void sendEvent(String msg) {}
			protected void debugTime(String msg) { System.out.print(msg); }
		});
	}

	STSIPCommChannel(STSMsgServer server)
	 {
		this.server = server;
	 }

	public void close()
	{
		server = null;
	}


	/**
	 * Builds R, a total length of COMBINED_LENGTH_LEN characters, the source ID and the command
	 * ID; when errorCode is nonzero it adds the error code, the message length and the message.
	 * Example: source SRCD, command CD, errorCode 2 and message Bad give totalLength 4+2+4+4+3 =
	 * 17. With errorCode 0 the total is 6 and any message is dropped. Throws ERROR_INTERNAL when a
	 * stored ID is null or has the wrong width.
	 */
	public String createResponse() throws STSMessageException, STSIPCommChannelException
	{
		server.debugTime("[STSIPCommChannel-createResponse] Entered " +
				 "with - sourceID:" +sourceID +
				" commandID:" +commandID +
				" errorCode:" +errorCode +
				" errorMsg:" +errorMsg + "\n");

		if (sourceID == null)
			throw new STSIPCommChannelException("createResponse sourceID can not be null", STSMsgConstants.ERROR_INTERNAL, true);

		if (sourceID.length() != SOURCE_ID_LEN)
			throw new STSIPCommChannelException("createResponse sourceID length must be "
			+SOURCE_ID_LEN +" not :" +sourceID.length() , STSMsgConstants.ERROR_INTERNAL, true);

		if (commandID == null)
			throw new STSIPCommChannelException("createResponse commandID can not be null", STSMsgConstants.ERROR_INTERNAL, true);

		if (commandID.length() != COMMAND_ID_LEN)
			throw new STSIPCommChannelException("createResponse commandID length must be "
			+COMMAND_ID_LEN +" not :" +commandID.length() , STSMsgConstants.ERROR_INTERNAL, true);

		StringBuffer response = new StringBuffer();
		// The total counts only the fields after the header and the length field itself, matching
		// how the parsers compare combinedLength.
		int totalLength = SOURCE_ID_LEN + COMMAND_ID_LEN;
		int errorMsgLength = 0;

		if (errorMsg != null) //Save the length in a temp variable so to not calculate it twice below
			errorMsgLength = errorMsg.length();

		if (errorCode !=0)  //It's an error response
			totalLength += ERROR_CODE_LEN + VARIABLE_LENGTH_LEN + errorMsgLength;

		response.append("R");
		response.append( STSMsgUtils.intToAscii(totalLength, COMBINED_LENGTH_LEN) );
		response.append(sourceID);
		response.append(commandID);

		if (errorCode !=0)  //It's an error response
		{
			response.append( STSMsgUtils.intToAscii(errorCode, ERROR_CODE_LEN) );
			response.append( STSMsgUtils.intToAscii(errorMsgLength, VARIABLE_LENGTH_LEN) );
			// A nonzero code with a null message still writes a zero length field and no text.
			if (errorMsg != null)
				response.append( errorMsg );
		}

		server.debugTime("[STSIPCommChannel-createResponse] Returned :"  +response.toString() +"\n");
		return response.toString();
	}

	/**
	 * Zero marks a success response; any other value makes createResponse append the error fields.
	 */
	public void setErrorCode(int code)
	{
		this.errorCode = code;
	}

	/**
	 * A 300-character message keeps its first 256 characters; null is stored as is and counts as
	 * length 0 in createResponse.
	 */
	public void setErrorMessage(String message)
	{
		if (message != null && message.length() > MAX_ERROR_MSG_LENGTH)
			errorMsg = message.substring(0, MAX_ERROR_MSG_LENGTH);
		else
			errorMsg = message;
	}

	//debug
	public String debugChannel()
	{
		return "[HEADER:"   + header +
		"] [SOURCEID:" + sourceID +
		"] [COMMANDID:" + commandID +
		"] [TIMEOUT:" + timeout +
		"] [IPADD:" + IPAddress +
		"] [PORT:" + port +
		"] [OPMODE:" + opMode +
		"] [ACTIONCODE:" + actionCode + "]";
	}


	/**
	 * Layout: header, combined length at 1, source ID at 5, command ID at 9, timeout at 11 and one
	 * action code at 15, so the minimum is 1+4+4+2+4+1 = 16. Characters after the action code are
	 * accepted as long as the combined length counts them. The action code must be G, A or R. Any
	 * other runtime exception, such as from a null or empty request, is wrapped as
	 * ERROR_BAD_PARSE_REQUEST.
	 */
	public void parseRequestT (String request) throws STSIPCommChannelException
	{
		final int COMMAND_T_MIN_LENGTH = HEADER_LEN + COMBINED_LENGTH_LEN + SOURCE_ID_LEN + COMMAND_ID_LEN + TIMEOUT_LEN + ACTION_CODE_LEN;

		server.debugTime("[STSIPCommChannel-parseRequestT] request:"  +request +"\n");

		try
		{
			if (request.charAt(0) != T_HEADER)
				throw new STSIPCommChannelException("Request must start with " +T_HEADER, STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);

			// The header is recorded before the remaining checks, so a later failure leaves it,
			// and any fields already parsed, set from this request.
			header = T_HEADER;

			if (request.length() < COMMAND_T_MIN_LENGTH)
				throw new STSIPCommChannelException("Request length too short, must be at least " +COMMAND_T_MIN_LENGTH, STSMsgConstants.ERROR_BAD_LENGTH, true);

			try
			{
				combinedLength = STSMsgUtils.asciiToInt( request.substring(COMBINED_LENGTH_IDX, (COMBINED_LENGTH_IDX + COMBINED_LENGTH_LEN)) );
			}
			catch (STSMessageException e)
			{
				throw new STSIPCommChannelException("Can not parse 'combined length of following fields ':" +request.substring(COMBINED_LENGTH_IDX, (COMBINED_LENGTH_IDX + COMBINED_LENGTH_LEN)), STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
			}

			//The first 5 characters are the header and the combined length
			if (combinedLength != request.length()-(HEADER_LEN  + COMBINED_LENGTH_LEN))
				throw new STSIPCommChannelException("Request length (" +(request.length()-(HEADER_LEN  + COMBINED_LENGTH_LEN)) +") mismatch  with 'combined length of following fields' (" +combinedLength +")", STSMsgConstants.ERROR_BAD_LENGTH, true);

			sourceID  = request.substring(SOURCE_ID_IDX,  (SOURCE_ID_IDX  + SOURCE_ID_LEN));
			// The end index 5+4+2 = 11 equals COMMAND_ID_IDX + COMMAND_ID_LEN, so both parsers
			// take the same two characters.
			commandID = request.substring(COMMAND_ID_IDX, (SOURCE_ID_IDX  + SOURCE_ID_LEN + COMMAND_ID_LEN));

			try
			{
				timeout =   STSMsgUtils.asciiToInt(request.substring(TIMEOUT_IDX,  (TIMEOUT_IDX  + TIMEOUT_LEN)));
			}
			catch (STSMessageException e)
			{
				throw new STSIPCommChannelException("Can not parse 'timeout field'" +request.substring(TIMEOUT_IDX,  (TIMEOUT_IDX  + TIMEOUT_LEN)), STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
			}

			actionCode  = request.charAt(ACTION_CODE_IDX);

			if (actionCode != REMOVE_CHANNEL_ACTION_CODE &&
			actionCode != SHUT_RESTART_ACTION_CODE &&
			actionCode != SHUT_STOP_ACTION_CODE )
			{
				throw new STSIPCommChannelException("Unknown action code (" +request.charAt(ACTION_CODE_IDX) +")", STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
			}
		}
		catch (STSIPCommChannelException e)
		{
			// Rethrows the channel's own exceptions unchanged so their specific error codes
			// survive the generic catch below.
			throw e;
		}
		catch (Exception e)
		{
			throw new STSIPCommChannelException("Error parsing request:" +request +" " +e.getMessage(), STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
		}
	}

	public void parseRequestI (String request) throws STSIPCommChannelException
	{
		final int COMMAND_I_MIN_LENGTH = HEADER_LEN + COMBINED_LENGTH_LEN + SOURCE_ID_LEN + COMMAND_ID_LEN + TIMEOUT_LEN + VARIABLE_LENGTH_LEN + RETURN_IP_PORT_LEN + OPERATION_MODE_LEN ;

		server.debugTime("[STSIPCommChannel-parseRequestI] request:"  +request +"\n");

		try
		{
			if (request.charAt(0) != I_HEADER)
				throw new STSIPCommChannelException("Request must start with " +I_HEADER, STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);

			header = I_HEADER;

			if (request.length() < COMMAND_I_MIN_LENGTH)
				throw new STSIPCommChannelException("Request length too short, must be at least " +COMMAND_I_MIN_LENGTH, STSMsgConstants.ERROR_BAD_LENGTH, true);

			try
			{
				combinedLength = STSMsgUtils.asciiToInt( request.substring(COMBINED_LENGTH_IDX, (COMBINED_LENGTH_IDX + COMBINED_LENGTH_LEN)) );
			}
			catch (STSMessageException e)
			{
				throw new STSIPCommChannelException("Can not parse 'combined length of following fields ':" +request.substring(COMBINED_LENGTH_IDX, (COMBINED_LENGTH_IDX + COMBINED_LENGTH_LEN)), STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
			}

			//The first 5 characters are the header and the combined length
			if (combinedLength !=  request.length() - (HEADER_LEN  + COMBINED_LENGTH_LEN))
				throw new STSIPCommChannelException("Request length (" + (request.length() -(HEADER_LEN  + COMBINED_LENGTH_LEN)) +") mismatch  with 'combined length of following fields' (" +combinedLength +")", STSMsgConstants.ERROR_BAD_LENGTH, true);

			sourceID  = request.substring(SOURCE_ID_IDX,  (SOURCE_ID_IDX  + SOURCE_ID_LEN));
			commandID = request.substring(COMMAND_ID_IDX, (COMMAND_ID_IDX + COMMAND_ID_LEN));

			try
			{
				timeout =   STSMsgUtils.asciiToInt(request.substring(TIMEOUT_IDX,  (TIMEOUT_IDX  + TIMEOUT_LEN)));
			}
			catch (STSMessageException e)
			{
				throw new STSIPCommChannelException("Can not parse 'timeout field'" +request.substring(TIMEOUT_IDX,  (TIMEOUT_IDX  + TIMEOUT_LEN)), STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
			}

			int receivedLengthIPField = 0;
			try
			{
				receivedLengthIPField =   STSMsgUtils.asciiToInt(request.substring(IP_LEN_IDX,  (IP_LEN_IDX  + VARIABLE_LENGTH_LEN)));
			}
			catch (STSMessageException e)
			{
				throw new STSIPCommChannelException("Can not parse 'IP length field'" +request.substring(IP_LEN_IDX,  (IP_LEN_IDX  + VARIABLE_LENGTH_LEN)), STSMsgConstants.ERROR_BAD_LENGTH, true);
			}

			// Subtracts 26 in all (1+4+4+2+4+4+6+1), the width of every fixed field, leaving the
			// length of the IP text.
			int expectedLengthIPField =  request.length() -1 -
				COMBINED_LENGTH_LEN -
				COMBINED_LENGTH_LEN -
				COMMAND_ID_LEN -
				TIMEOUT_LEN -
				VARIABLE_LENGTH_LEN -
				RETURN_IP_PORT_LEN -
				OPERATION_MODE_LEN;

			// Passing this check also fixes the port's position, ending it one character before
			// the operation mode read from the end.
			if (receivedLengthIPField != expectedLengthIPField)
			{
				throw new STSIPCommChannelException("Expected length of 'Return IP Address' ("
					+expectedLengthIPField
					+") mismatch  with received length '("
					+receivedLengthIPField
					+")", STSMsgConstants.ERROR_BAD_LENGTH, true);
			}

			IPAddress =  request.substring(IP_IDX,  (IP_IDX  + receivedLengthIPField));

			try
			{
				port =   STSMsgUtils.asciiToInt(request.substring(IP_IDX  + receivedLengthIPField,   IP_IDX  + receivedLengthIPField + RETURN_IP_PORT_LEN));
			}
			catch (STSMessageException e)
			{
				throw new STSIPCommChannelException("Can not parse 'port' number" +request.substring(IP_IDX  + receivedLengthIPField,   IP_IDX  + receivedLengthIPField + RETURN_IP_PORT_LEN), STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
			}

			// Read from the end instead of a fixed index; the length checks above guarantee it
			// directly follows the port.
			opMode  = request.charAt(request.length() - OPERATION_MODE_LEN);

			if (opMode != SYNCHRONOUS_OPMODE &&
			opMode != ASYNCHRONOUS_OPMODE)
			{
				throw new STSIPCommChannelException("Unknown operation mode (" +request.charAt(request.length() - OPERATION_MODE_LEN) +")", STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
			}
		}
		catch (STSIPCommChannelException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new STSIPCommChannelException("Error parsing request:" +request +" " +e.getMessage(), STSMsgConstants.ERROR_BAD_PARSE_REQUEST, true);
		}
	}

	/**
	 * Holds a parsed value only after a successful parseRequestT; otherwise it is the blank
	 * default or a value left by an earlier request.
	 */
	public char getActionCode()
	{
		return actionCode;
	}

	/**
	 * Holds a parsed value only after a successful parseRequestI; otherwise it is the blank
	 * default or a value left by an earlier request.
	 */
	public char getOperationMode()
	{
		return opMode;
	}

	/**
	 * Parses the smallest valid T request, 16 characters with 11 after the header and length
	 * field, source SRCD, command CD, timeout 0000 and action G, then traces the parsed fields.
	 */
	public static void main(String[] args)
	{
		STSIPCommChannel ch = new STSIPCommChannel();
		try
		{
			String in = "T0011SRCDCD0000G";
			ch.parseRequestT(in);
			ch.server.debugTime(ch.debugChannel() + "\n");
		}
		catch (Exception e)
		{
			System.out.println("e.:" + e.getMessage());
		}

	}
}
