/*
 * Turns APDU-style requests into commands for a smart card reader on a serial port, and turns the
 * reader's replies back into responses that end in status bytes. protocolLayer gets a numeric code
 * from the translator, builds the reader command for that code and passes it to transportLayer.
 * transportLayer wraps the command in a DLE STX … DLE ETX frame with an XOR check byte, waits for
 * DLE ACK, then polls with DLE ENQ and unwraps the reply. Replies are judged by their first byte:
 * failures go through OMRONErrorProcessing and successes are sliced or unpacked. The T=0/T=1
 * choice persists in transportProtocol between calls.
 */
package sts.drivers.cardholder;

import java.io.IOException;

import javax.comm.UnsupportedCommOperationException;

import sts.drivers.common.STSAPDUTranslator;
import sts.drivers.common.STSSerialPortConstants;
import sts.drivers.common.STSSerialPortException;

/**
* This driver allows the use of Omron readers based on the OTP4-BF protocol.
*/
public class OmronV4BFDriver extends STSSerialSmartCardReader {
	
	private static final String version = "Omron V4BF Serial Port Smart Card Reader 1.30 16/09/2003";
	private STSAPDUTranslator translator = new STSAPDUTranslator();
	
	protected int iWaitInsertTime;
    protected int iWaitRemoveTime;
    /**
     * False means T=0 and true means T=1 for code 20 exchanges; it starts false and only code 13
     * changes it.
     */
    protected boolean transportProtocol;
	
    public String getVersion(){
		return OmronV4BFDriver.version;
	}
 
	 // ********* Defines for the Capabilities *********
	 
	private final byte[] CAPABILITIES = {
							0x00,	/* 0: protocol layer version */
							(byte) 0x83,	/* 1: capabilities 1 */
							0x00,	/* 2: capabilities 2 */
							0x00,	/* 3: reserved */
							0x00,	/* 4: reserved */
							0x01, 	/* 5: capabilities 3 */
							0x07, 	/* 6: capabilities 4 */
							0x00, 	/* 7: reserved */
							0x00,  /* 8: reserved */
							0x00, 	/* 9: reserved */
							0x00, 	/* 10: reserved */
							0x01, 	/* 11: capabilities 5 */
							0x00,	/* 12: capabilities 6 */
							(byte) 0x90,	/* 13: size EEPROM */
							0x00	/* 14: size EEPROM */};
	
	 // ********* Defines and arrays for the RDT-CMPs *********

	private final int JDG = 0;
	private final int RCM = 1;
	private final int RES = 3;
	private final int RDT = 5;
	
	private final int CMP = 3; 	// this defines the position of the command within the command string
	
	 // ********* Now the COM command bytes *********
	private final byte[] INITIAL_RESET = {0x43, 0x30, 0x30};
	private final byte[] READ_VERSION = {0x43, 0x56, 0x30};
	
	private final byte[] CARD_INSERTION = {0x43, 0x31, 0x31};
	private final byte[] POWER_UP = {0x43, 0x43, 0x32};
	private final byte[] WARM_RESET = {0x43, 0x43, 0x39};
	private final byte[] POWER_DOWN = {0x43, 0x43, 0x33};
	private final byte[] RETURN_CARD = {0x43, 0x33, 0x30};
	
	 // ********* Now the RCP command bytes *********

	private final byte[] LED1_OFF = {0x43, 0x50, 0x30, 0x30, 0x31};
	private final byte[] LED2_OFF = {0x43, 0x50, 0x30, 0x30, 0x32};
	private final byte[] LEDs12_OFF = {0x43, 0x50, 0x30, 0x30, 0x31, 0x30, 0x32};
	private final byte[] LED1_ON = {0x43, 0x50, 0x31, 0x30, 0x31};
	private final byte[] LED2_ON = {0x43, 0x50, 0x31, 0x30, 0x32};
	private final byte[] LEDs12_ON = {0x43, 0x50, 0x31, 0x30, 0x31, 0x30, 0x32};
	
	 // ********* Now the FRT command bytes *********

	private final byte[] T0_APDU = {0x43, 0x46, 0x30};
	private final byte[] T1_APDU = {0x43, 0x46, 0x31};
	
	/**
	 * Applied, together with the unchanged baud rate, during the code 0 reset before any reset
	 * command is sent.
	 */
	private final String PORT_PARITY = "Even";
	
	 // ********* Now the OMRON OK response code *********

	private final byte[] OMRON_OK = {0x50, 0x00, 0x00, 0x00, 0x00};
	
	 // ********* Now some return codes *********

	private final byte[] RESP_OK = {(byte) 0x90, 0x00};
	/**
	 * Card-presence answers for code 6: a first byte of FF, 7F or 00 for fully inserted, partly
	 * inserted or absent, followed by 90 00.
	 */
	private final byte[] RESP_CARD_IN = {(byte) 0xFF, (byte) 0x90, 0x00};
	private final byte[] RESP_CARD_PART_IN = {(byte) 0x7F, (byte) 0x90, 0x00};
	private final byte[] RESP_CARD_OUT = {(byte) 0x00, (byte) 0x90, 0x00};

	public void open() throws STSCardReaderException
	{
		super.open();
	}

	/**
	 * Always returns a byte array: reader data ending in 90 00 on success, or an error array from
	 * STSSerialPortConstants or OMRONErrorProcessing. Only the first byte of each reader reply is
	 * compared with OMRON_OK.
	 */
	protected byte[] protocolLayer(byte[] command, int timeout)
	{
		byte[] OMRONCommandRequest = null;
		byte[] OMRONCommandResponse;
		byte[] APDUResponse;
		int PORT_BAUDRATE;
		int APDUCode;
		
		// While state is false the request ends here with a general error, before translation or
		// any port traffic.
		if (!state)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;

		try
		{
			// If the translator throws, the exception's error response goes back to the caller
			// unchanged.
			APDUCode = translator.translateAPDU(command);
		}
		catch (STSCardReaderException e)
		{
			return e.getErrorResponse();
		}
		
		switch (APDUCode)
		{
			case 0:	// reset and initialise the reader
				// The current baud rate is written back as is, so parity is the only setting that
				// changes when the port parameters are refreshed.
				PORT_BAUDRATE = port.connection.getBaudRate ();
				// A null command makes transportLayer return OMRON_OK without touching the port,
				// so this first check always passes.
				OMRONCommandResponse = transportLayer(null, timeout);
				if (OMRONCommandResponse[0] == OMRON_OK[0])
				{
					port.connection.setBaudRate(PORT_BAUDRATE);
					port.connection.setParity(PORT_PARITY);
					try
					{
						port.updateSerialPortParameters(port.connection);
					}
					catch (STSSerialPortException e)
					{
						return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
					}
					// Each step runs only if the previous reply starts with the OK byte; the reply
					// that failed is the one passed to OMRONErrorProcessing below.
					OMRONCommandResponse = transportLayer(INITIAL_RESET, timeout);
					if (OMRONCommandResponse[0] == OMRON_OK[0])
					{
						OMRONCommandResponse = transportLayer(LED1_OFF, timeout);
						if (OMRONCommandResponse[0] == OMRON_OK[0])
						{
							OMRONCommandResponse = transportLayer(LED2_ON, timeout);
							if (OMRONCommandResponse[0] == OMRON_OK[0])
								return RESP_OK; // reader initialised
						}
					}
				}	
				return OMRONErrorProcessing(OMRONCommandResponse);
			case 2:	// capabilities
				return CAPABILITIES;
			case 5:	// raw OMRON command embedded in the APDU data
				// command[4] is read as an unsigned length for the embedded reader command that
				// starts at offset 5 (e.g. 0x83 gives 131). The command must hold at least 5 plus
				// that many bytes.
				OMRONCommandRequest = new byte[command[4] & 0x00FF];
				System.arraycopy(command, 5, OMRONCommandRequest, 0, OMRONCommandRequest.length);
				OMRONCommandResponse = transportLayer(OMRONCommandRequest, timeout);
				// Any reply not starting with 0x8E is returned whole, header included, with 90 00
				// appended. A 0x8E reply is passed back as is, the same way OMRONErrorProcessing
				// treats it.
				if (OMRONCommandResponse[0] != (byte) 0x8E)
				{
					byte[] response = new byte[OMRONCommandResponse.length+2];
					System.arraycopy(OMRONCommandResponse, 0, response, 0, response.length-2);
					response[response.length-2] = RESP_OK[0];
					response[response.length-1] = RESP_OK[1];
					return response;
				}
				return OMRONCommandResponse;	
			case 1:	// reader version
				OMRONCommandResponse = transportLayer(READ_VERSION, timeout);
				if (OMRONCommandResponse[0] != OMRON_OK[0])
					return OMRONErrorProcessing(OMRONCommandResponse);
				return unpackOMRONResponse(OMRONCommandResponse);
			case 6:	// card presence
				OMRONCommandResponse = transportLayer(CARD_INSERTION, timeout);
				if (OMRONCommandResponse[0] != OMRON_OK[0])
					return OMRONErrorProcessing(OMRONCommandResponse);	
				// byte 7 set: card fully inserted; byte 5 set: card partially inserted
				if (OMRONCommandResponse.length < 8)
					return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				// Byte 7 is checked before byte 5, so a reply with both set to '1' (0x31) reports
				// full insertion.
				if (OMRONCommandResponse[7] == 0x31)
					return RESP_CARD_IN;
				if (OMRONCommandResponse[5] == 0x31)
					return RESP_CARD_PART_IN;
				return RESP_CARD_OUT;		
			case 9:	// power down and return the card
				// None of the three replies is checked, so this code returns 90 00 whatever the
				// reader answered.
				OMRONCommandResponse = transportLayer(POWER_DOWN, timeout);
				OMRONCommandResponse = transportLayer(LED1_OFF, timeout);
				OMRONCommandResponse = transportLayer(RETURN_CARD, timeout);
				return RESP_OK;
			case 10:	// power up the card
				OMRONCommandResponse = transportLayer(POWER_UP, timeout);
				if (OMRONCommandResponse[0] != OMRON_OK[0])
					return OMRONErrorProcessing(OMRONCommandResponse);
				// The power-up reply is unpacked before LED 1 is switched on. The LED reply is
				// discarded, so it cannot change the result.
				APDUResponse = unpackOMRONResponse(OMRONCommandResponse);
				OMRONCommandResponse = transportLayer(LED1_ON, timeout);
				return APDUResponse;
 			case 11:	// warm reset
 				OMRONCommandResponse = transportLayer(WARM_RESET, timeout);
				if (OMRONCommandResponse[0] != OMRON_OK[0])
					return OMRONErrorProcessing(OMRONCommandResponse);
 				return unpackOMRONResponse(OMRONCommandResponse);
			case 13:	// select T=0 or T=1
				// Any value other than 0 or 1 leaves transportProtocol unchanged.
				if (command[3] == 0)
				{
					transportProtocol = false;
					return RESP_OK;
				}
				else if (command[3] == 1)
				{
					transportProtocol = true;
					return RESP_OK;
				}
				return STSSerialPortConstants.INVALID_PARAMETERS;
			case 19:	// LEDs
				// 0x80, 0x81 and 0x82 switch LED 1, LED 2 or both on; 0x00, 0x01 and 0x02 switch
				// them off. Other values return before any port traffic.
				switch (command[3])
				{
					case (byte) 0x80:
						OMRONCommandResponse = transportLayer(LED1_ON, timeout);
						break;
					case (byte) 0x81:
						OMRONCommandResponse = transportLayer(LED2_ON, timeout);
						break;
					case (byte) 0x82:
						OMRONCommandResponse = transportLayer(LEDs12_ON, timeout);
						break;
					case 0x00:
						OMRONCommandResponse = transportLayer(LED1_OFF, timeout);
						break;
					case 0x01:
						OMRONCommandResponse = transportLayer(LED2_OFF, timeout);
						break;
					case 0x02:
						OMRONCommandResponse = transportLayer(LEDs12_OFF, timeout);
						break;
					default:
						return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
				}
				if (OMRONCommandResponse[0] == OMRON_OK[0])
					return RESP_OK;
				return OMRONErrorProcessing(OMRONCommandResponse);
			case 20:	// APDU exchange with the card using the selected protocol
				if (!transportProtocol)
				{
					// The whole APDU follows the three-byte T=0 or T=1 prefix, so a 5-byte APDU
					// becomes an 8-byte reader command.
					OMRONCommandRequest = new byte[command.length+3];
					OMRONCommandRequest[0] = T0_APDU[0];
					OMRONCommandRequest[1] = T0_APDU[1];
					OMRONCommandRequest[2] = T0_APDU[2];
				}
				else
				{
					OMRONCommandRequest = new byte[command.length+3];
					OMRONCommandRequest[0] = T1_APDU[0];
					OMRONCommandRequest[1] = T1_APDU[1];
					OMRONCommandRequest[2] = T1_APDU[2];
				}
				for (int ix = 0, iy = 3; ix < command.length; ix++, iy++)
					OMRONCommandRequest[iy] = command[ix];
				OMRONCommandResponse = transportLayer(OMRONCommandRequest, timeout);
				// A two-byte reply that begins like SERIAL_PORT_GENERAL_ERROR is handed back
				// directly rather than through OMRONErrorProcessing.
				if (OMRONCommandResponse.length == 2 && OMRONCommandResponse[0] == STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0])
					return OMRONCommandResponse;
				if (OMRONCommandResponse[0] != OMRON_OK[0])
					return OMRONErrorProcessing(OMRONCommandResponse);
				// The 5-byte reader header is dropped and no status is appended; e.g. a 9-byte
				// reply yields its last 4 bytes.
				byte[] result = new byte[OMRONCommandResponse.length-5];
				for (int ix = 0, iy = 5; ix < result.length; ix++, iy++)
					result[ix] = OMRONCommandResponse[iy];
				return result;
			default:
				return STSSerialPortConstants.INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER;
		}
	}

	/**
	 * Drops the 5-byte header and appends 90 00. A 7-byte reply gives 2 data bytes plus 90 00, a
	 * 5-byte reply gives only 90 00, and anything shorter gives null.
	 */
	private byte[] unpackOMRONResponse(byte[] OMRONResponse)
	{
		if (OMRONResponse.length < 5)
			return null;
		byte[] response = new byte[OMRONResponse.length-5+2];
		System.arraycopy(OMRONResponse, 5, response, 0, OMRONResponse.length-5);
		response[response.length-2] = RESP_OK[0];
		response[response.length-1] = RESP_OK[1];
		return response;
	}
	

	/**
	 * Replies under 2 bytes, or with an unknown first byte, give the general error. A 0x8E reply
	 * is returned unchanged. A 0x4E reply of at least 5 bytes gives a four-byte array.
	 */
	private byte[] OMRONErrorProcessing(byte[] OMRONResponse)
	{
	byte errCode;
	// Bytes 0 and 1 receive the two raw error-code characters. Bytes 2 and 3 start as the general
	// error, and byte 3 is replaced when the decoded code is in a known group.
	byte[] errorResponse = {0, 0, STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[0], STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR[1]};
	
		if (OMRONResponse.length < 2)
			return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		switch (OMRONResponse[0])
		{
			case (byte) 0x8E:
				return OMRONResponse;
			case (byte) 0x4E:	/* error */
				if (OMRONResponse.length < 5)
					return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
				byte bx;
				// the error code comes as two hexadecimal ASCII digits
				errCode = errorResponse[0] = OMRONResponse[3];
				// Digits 0-9 and A-F become their values and are joined into one byte. For
				// example, '1','4' gives 0x14 (card not present), and '8','2' gives 0x82 (card
				// interface error).
				if (errCode >= 0x30 && errCode <= 0x39)
					errCode -= 0x30;
				else if (errCode >= 0x41 && errCode <= 0x46)
					errCode -= 0x37;
				bx = errCode;
				bx <<= 4;
				errCode = errorResponse[1] = OMRONResponse[4];
				if (errCode >= 0x30 && errCode <= 0x39)
					errCode -= 0x30;
				else if (errCode >= 0x41 && errCode <= 0x46)
					errCode -= 0x37;
				errCode = (byte) (bx | (errCode & 0x0F));
				// Codes outside these lists keep the general error's second byte.
				switch (errCode)
				{
					case 0:
					case 1:
					case 2:
					case 4:
					case 0x19:
						errorResponse[3] = STSSerialPortConstants.SERIAL_PORT_REJECTED_COMMAND[1];
						break;
					case (byte) 0x14:
						errorResponse[3] = STSSerialPortConstants.CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED[1];
						break;
					case (byte) 0x82:
					case (byte) 0x84:
					case (byte) 0x85:
					case (byte) 0x86:
					case (byte) 0x87:
					case (byte) 0x88:
					case (byte) 0x89:
					case (byte) 0x8A:
					case 0x40:
					case 0x41:
					case 0x42:
					case 0x43:
					case 0x44:
					case 0x45:
					case 0x49:
						errorResponse[3] = STSSerialPortConstants.CARD_INTERFACE_GENERAL_ERROR[1];
						break;
				}
				return errorResponse;
			default:
				return STSSerialPortConstants.SERIAL_PORT_GENERAL_ERROR;
		}
	}

	// ********* Defines the transport layer *********
	
	private final int TXT = 2;
	/**
	 * Wait passed to physicalLayer for the DLE ACK after a frame; the caller's timeout is used
	 * only for the DLE ENQ polls.
	 */
	private final int WAIT_DLEACK = 100;

	/**
	 * Attempt limit shared by the send loop and the poll loop.
	 */
	private final int comms_tries_max = 4;
	private final byte DLE = 0x10;
	private final byte STX = 0x02;
	private final byte ETX = 0x03;
	private final byte ACK = 0x06;
	private final byte[] DLE_ENQ = {0x10, 0x05};
	private final byte[] DLE_EOT = {0x10, 0x04};
	
	/**
	 * Synchronized, so the frame and polls of one call on this object are not interleaved with
	 * another call's.
	 */
	public synchronized byte[] transportLayer (byte[] OMRONCommand, int timeout)
	{
		int ix, BCC;
		int iy, comms_tries;
		byte[] OMRONResponse, OTPResponse, OTPCommand;
		
		try
		{
			if (OMRONCommand == null)
				return OMRON_OK;
			// Each payload DLE is sent twice, so the frame is 5 framing bytes (DLE STX, DLE ETX,
			// check byte) plus the payload plus one per DLE.
			for (ix = 0, iy = 0; ix < OMRONCommand.length; ix++)
				if (OMRONCommand[ix] == 0x10)
					iy++;
			OTPCommand = new byte[5 + OMRONCommand.length+iy];
			BCC = OTPCommand.length-1;
			OTPCommand[BCC-2] = DLE;
			OTPCommand[0] = DLE;
			OTPCommand[1] = STX;
			// The check byte starts as ETX and is XORed with each payload byte, not the doubled
			// DLEs. For example, payload 43 30 30 gives 03^43^30^30 = 0x40 and the frame 10 02 43
			// 30 30 10 03 40.
			OTPCommand[BCC] = ETX;
			OTPCommand[BCC-1] = ETX;
			for (ix = 0, iy = TXT; ix < OMRONCommand.length; ix++)
			{
				OTPCommand[iy] = OMRONCommand[ix];
				OTPCommand[BCC] ^= OTPCommand[iy++];
				if (OMRONCommand[ix] == 0x10)
					OTPCommand[iy++] = DLE;
			}
			// The frame is resent until DLE ACK arrives. An empty reply on the fourth try means
			// not responding; four non-ACK replies mean a communications error.
			for (comms_tries = 0; comms_tries < comms_tries_max; comms_tries++)
			{
				OTPResponse = port.physicalLayer(OTPCommand, WAIT_DLEACK);
				if (OTPResponse.length == 0)
				{
					if (comms_tries >= (comms_tries_max-1))
						return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				}
				else if (OTPResponse.length == 2 && OTPResponse[0] == DLE && OTPResponse[1] == ACK)
					break;
			}
			if (comms_tries >= comms_tries_max)
				return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;	// maximum number of communication retries reached
			for (comms_tries = 0; comms_tries < comms_tries_max; comms_tries++)
			{
				// An empty reply to DLE ENQ ends the call at once. A short, badly framed or
				// wrongly checked reply leads to another poll.
				OTPResponse = port.physicalLayer(DLE_ENQ, timeout);
				if (OTPResponse.length == 0)
					return STSSerialPortConstants.SERIAL_PORT_NOT_RESPONDING;
				else if (OTPResponse.length >= 10 && OTPResponse[0] == DLE && OTPResponse[1] == STX)
				{
					// The reply has at least 10 bytes and starts with DLE STX; its last three must
					// be DLE ETX and the check byte.
					BCC = OTPResponse.length-1;
					if (OTPResponse[BCC-2] == DLE && OTPResponse[BCC-1] == ETX)
					{
						// DLEs between the markers come in pairs, so half their count is the
						// number of extra bytes. For example, a 12-byte frame with one doubled DLE
						// holds a 12 - 5 - 1 = 6 byte payload.
						for (ix = 2, iy = 0; ix < OTPResponse.length-3; ix++)
							if (OTPResponse[ix] == DLE)
								iy++;  
						OMRONResponse = new byte[OTPResponse.length - 5 - (iy/2)];
						byte bx = ETX;
						for (ix = 0, iy = TXT; ix < OMRONResponse.length; ix++)
						{
							OMRONResponse[ix] = OTPResponse[iy];
							bx ^= OTPResponse[iy++];
							if (OMRONResponse[ix] == DLE)
								iy++;	// we lose the 2nd DLE
						}
						// The check is recomputed from ETX over the unescaped payload, the same
						// way the outgoing check byte is built.
						if (bx == OTPResponse[BCC])
							return OMRONResponse;
					}
				}
			}
			return STSSerialPortConstants.SERIAL_PORT_COMMUNICATIONS_ERROR;
		}
		catch (IOException e)
		{
			// Port exceptions are returned as the error response of a new STSCardReaderException
			// instead of being thrown.
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
		catch (UnsupportedCommOperationException e)
		{
			return new STSCardReaderException(e.toString()).getErrorResponse();
		}
	}

	
	/**
	 * Returns false for a lone DLE, or for a DLE STX buffer of 9 bytes or fewer, or one not ending
	 * in DLE ETX plus one byte. Returns true otherwise. For example, 10 06 returns true and 10 02
	 * 43 returns false.
	 */
	public boolean isNotify(byte[] data, int length)
	{
		switch (length)
		{
			case 0:
				return true;
			case 1:
				if (data[0] == DLE)
					return false;
				return true;
			default:
				if (data[0] != DLE)
					return true;
				if (data[1] != STX)
					return true;
				if (length <= 9 || data[length-3] != DLE || data[length-2] != 0x03)
					return false;
				return true;
		}
	}
}
