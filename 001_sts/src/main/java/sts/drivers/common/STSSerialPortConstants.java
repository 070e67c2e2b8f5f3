package sts.drivers.common;

import sts.common.ImmutableByteArray;

/**
 * This interface contains constants defining serial port responses.
 */
public interface STSSerialPortConstants { 
	/**
	 * Each response status below is two bytes: a class byte followed by a detail byte.
	 */
	public static final String version = "STS Serial Port Constants 1.50 27/06/2008";
	//Two-byte status words of STS command responses.
	public static final byte[] RESP_OK = new byte[]{(byte)0x90,0x00}; 							//OK
	/**
	 * The 0x8e class groups serial port and reader errors, with the detail byte counting up from
	 * 0x00.
	 */
	public static final byte[] SERIAL_PORT_NOT_RESPONDING = new byte[]{(byte)0x8e,0x00};		//NO RESPONSE FROM SERIAL PORT
	public static final byte[] INVALID_OVERALL_COMMAND_LENGTH = new byte[]{(byte)0x8e,0x01};	//INVALID OVERALL COMMAND LENGTH
	public static final byte[] INVALID_TRANSMITTED_DATA_LENGTH = new byte[]{(byte)0x8e,0x02};	//INVALID TRANSMITTED DATA LENGTH
	public static final byte[] INVALID_INSTRUCTION = new byte[]{(byte)0x8e,0x03};				//INVALID INSTRUCTION
	public static final byte[] INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER = new byte[]{(byte)0x8e,0x04};		//INSTRUCTION NOT SUPPORTED BY THIS READER
	public static final byte[] INVALID_PARAMETERS = new byte[]{(byte)0x8e,0x05};				//INVALID PARAMETERS
	public static final byte[] TRANSMITTED_DATA_LENGTH_DOES_NOT_MATCH_LC = new byte[]{(byte)0x8e,0x06};	//TRANSMITTED DATA LENGTH DOES NOT MATCH Lc
	public static final byte[] INVALID_TRANSMITTED_DATA = new byte[]{(byte)0x8e,0x07};			//INVALID TRANSMITTED DATA
	public static final byte[] LAST_TRANSMITTED_BYTE_IS_NOT_0 = new byte[]{(byte)0x8e,0x08};	//LAST TRANSMITTED BYTE IS NOT $00
	public static final byte[] COMMAND_NOT_VALID_AT_THIS_POINT = new byte[]{(byte)0x8e,0x09};	//COMMAND NOT VALID AT THIS POINT
	public static final byte[] TIMEOUT_HAS_EXPIRED = new byte[]{(byte)0x8e,0x0a};				//TIMEOUT HAS EXPIRED
	public static final byte[] COMMAND_WAS_CANCELLED = new byte[]{(byte)0x8e,0x0b};				//COMMAND WAS CANCELLED
	public static final byte[] SET_BACKGROUND_MSR_ERROR = new byte[]{(byte)0x8e,0x0c};			//SET BACKGROUND MSR ERROR
	public static final byte[] NO_BACKGROUND_MSR = new byte[]{(byte)0x8e,0x0d};					//NO BACKGROUND MSR

	/**
	 * Kept apart from the sequence above; 0x0e follows 0x0d in the same class.
	 */
	public static final byte[] FAILED_TO_INITIALISE_SECURE_LINK = new byte[]{(byte)0x8e,0x0e};	//FAILED TO INITIALISE SECURE LINK

	/**
	 * Detail bytes from 0x80 up in the 0x8e class mark driver-level errors rather than command
	 * errors.
	 */
	public static final byte[] NATIVE_ASCII_ERROR_MESSAGE_GIVEN = new byte[]{(byte)0x8e,(byte)0x80};		//NATIVE ASCII ERROR MESSAGE GIVEN

	public static final byte[] SERIAL_PORT_GENERAL_ERROR = new byte[]{(byte)0x8e,(byte)0x81};	//SERIAL PORT GENERAL ERROR
	public static final byte[] SERIAL_PORT_COMMUNICATIONS_ERROR = new byte[]{(byte)0x8e,(byte)0x82};		//SERIAL PORT COMMUNICATIONS ERROR
	public static final byte[] SERIAL_PORT_REJECTED_COMMAND = new byte[]{(byte)0x8e,(byte)0x83};			//SERIAL PORT REJECTED COMMAND
	public static final byte[] CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED = new byte[]{(byte)0x8e,(byte)0x84};		//CARD NOT PRESENT OR NOT FULLY INSERTED
	public static final byte[] CARD_NOT_POWERED_UP = new byte[]{(byte)0x8e,(byte)0x85};						//CARD NOT POWERED UP
	public static final byte[] CARD_INTERFACE_GENERAL_ERROR = new byte[]{(byte)0x8e,(byte)0x86};			//CARD INTERFACE GENERAL ERROR

	// PRINTER ERRORS
	public static final byte[] PRINTER_OUT_OF_PAPER = new byte[]{(byte)0xc4,0x00};							//		PRINTER OUT OF PAPER

	// UNKNOWN
	public static final byte[] CANCELLED_BY_USER = new byte[]{(byte)0xff,(byte)0xff};			//		CANCELLED BY USER
	
	// VEND COMMAND CONTROLLER ERRORS
	public static final byte[] POWER_COULD_NOT_BE_APPLIED_TO_CARD = new byte[]{(byte)0x82,0x00};			//POWER COULD NOT BE APPLIED TO CARD
	/**
	 * The 0x82 class holds card power errors from the vend command controller.
	 */
	public static final byte[] CARD_IS_DRAWING_TOO_MUCH_CURRENT = new byte[]{(byte)0x82,0x01};				//CARD IS DRAWING TOO MUCH CURRENT

	/**
	 * Each constant below wraps the byte array of the same name, so the two forms always hold the
	 * same status.
	 */
	public static final ImmutableByteArray RESP_OK_IBA = ImmutableByteArray.getInstance(RESP_OK); 							//OK
	public static final ImmutableByteArray SERIAL_PORT_NOT_RESPONDING_IBA = ImmutableByteArray.getInstance(SERIAL_PORT_NOT_RESPONDING);		//NO RESPONSE FROM SERIAL PORT
	public static final ImmutableByteArray INVALID_OVERALL_COMMAND_LENGTH_IBA = ImmutableByteArray.getInstance(INVALID_OVERALL_COMMAND_LENGTH);	//INVALID OVERALL COMMAND LENGTH
	public static final ImmutableByteArray INVALID_TRANSMITTED_DATA_LENGTH_IBA = ImmutableByteArray.getInstance(INVALID_TRANSMITTED_DATA_LENGTH);	//INVALID TRANSMITTED DATA LENGTH
	public static final ImmutableByteArray INVALID_INSTRUCTION_IBA = ImmutableByteArray.getInstance(INVALID_INSTRUCTION);				//INVALID INSTRUCTION
	public static final ImmutableByteArray INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER_IBA = ImmutableByteArray.getInstance(INSTRUCTION_NOT_SUPPORTED_BY_THIS_READER);		//INSTRUCTION NOT SUPPORTED BY THIS READER
	public static final ImmutableByteArray INVALID_PARAMETERS_IBA = ImmutableByteArray.getInstance(INVALID_PARAMETERS);				//INVALID PARAMETERS
	public static final ImmutableByteArray TRANSMITTED_DATA_LENGTH_DOES_NOT_MATCH_LC_IBA = ImmutableByteArray.getInstance(TRANSMITTED_DATA_LENGTH_DOES_NOT_MATCH_LC);	//TRANSMITTED DATA LENGTH DOES NOT MATCH Lc
	public static final ImmutableByteArray INVALID_TRANSMITTED_DATA_IBA = ImmutableByteArray.getInstance(INVALID_TRANSMITTED_DATA);			//INVALID TRANSMITTED DATA
	public static final ImmutableByteArray LAST_TRANSMITTED_BYTE_IS_NOT_0_IBA = ImmutableByteArray.getInstance(LAST_TRANSMITTED_BYTE_IS_NOT_0);	//LAST TRANSMITTED BYTE IS NOT $00
	public static final ImmutableByteArray COMMAND_NOT_VALID_AT_THIS_POINT_IBA = ImmutableByteArray.getInstance(COMMAND_NOT_VALID_AT_THIS_POINT);	//COMMAND NOT VALID AT THIS POINT
	public static final ImmutableByteArray TIMEOUT_HAS_EXPIRED_IBA = ImmutableByteArray.getInstance(TIMEOUT_HAS_EXPIRED);				//TIMEOUT HAS EXPIRED
	public static final ImmutableByteArray COMMAND_WAS_CANCELLED_IBA = ImmutableByteArray.getInstance(COMMAND_WAS_CANCELLED);				//COMMAND WAS CANCELLED
	public static final ImmutableByteArray SET_BACKGROUND_MSR_ERROR_IBA = ImmutableByteArray.getInstance(SET_BACKGROUND_MSR_ERROR);			//SET BACKGROUND MSR ERROR
	public static final ImmutableByteArray NO_BACKGROUND_MSR_IBA = ImmutableByteArray.getInstance(NO_BACKGROUND_MSR);					//NO BACKGROUND MSR

	/**
	 * Wraps the status of the secure link failure; keep it paired with the byte array above.
	 */
	public static final ImmutableByteArray FAILED_TO_INITIALISE_SECURE_LINK_IBA = ImmutableByteArray.getInstance(FAILED_TO_INITIALISE_SECURE_LINK);	//FAILED TO INITIALISE SECURE LINK

	public static final ImmutableByteArray NATIVE_ASCII_ERROR_MESSAGE_GIVEN_IBA = ImmutableByteArray.getInstance(NATIVE_ASCII_ERROR_MESSAGE_GIVEN);		//NATIVE ASCII ERROR MESSAGE GIVEN

	public static final ImmutableByteArray SERIAL_PORT_GENERAL_ERROR_IBA = ImmutableByteArray.getInstance(SERIAL_PORT_GENERAL_ERROR);	//SERIAL PORT GENERAL ERROR
	public static final ImmutableByteArray SERIAL_PORT_COMMUNICATIONS_ERROR_IBA = ImmutableByteArray.getInstance(SERIAL_PORT_COMMUNICATIONS_ERROR);		//SERIAL PORT COMMUNICATIONS ERROR
	public static final ImmutableByteArray SERIAL_PORT_REJECTED_COMMAND_IBA = ImmutableByteArray.getInstance(SERIAL_PORT_REJECTED_COMMAND);			//SERIAL PORT REJECTED COMMAND
	public static final ImmutableByteArray CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED_IBA = ImmutableByteArray.getInstance(CARD_NOT_PRESENT_OR_NOT_FULLY_INSERTED);		//CARD NOT PRESENT OR NOT FULLY INSERTED
	public static final ImmutableByteArray CARD_NOT_POWERED_UP_IBA = ImmutableByteArray.getInstance(CARD_NOT_POWERED_UP);						//CARD NOT POWERED UP
	public static final ImmutableByteArray CARD_INTERFACE_GENERAL_ERROR_IBA = ImmutableByteArray.getInstance(CARD_INTERFACE_GENERAL_ERROR);			//CARD INTERFACE GENERAL ERROR
 
	// PRINTER ERRORS
	public static final ImmutableByteArray PRINTER_OUT_OF_PAPER_IBA = ImmutableByteArray.getInstance(PRINTER_OUT_OF_PAPER);							//		PRINTER OUT OF PAPER
	
	// UNKNOWN
	public static final ImmutableByteArray CANCELLED_BY_USER_IBA = ImmutableByteArray.getInstance(CANCELLED_BY_USER);				//		CANCELLED BY USER
	
	// VEND COMMAND CONTROLLER ERRORS
	public static final ImmutableByteArray POWER_COULD_NOT_BE_APPLIED_TO_CARD_IBA = ImmutableByteArray.getInstance(POWER_COULD_NOT_BE_APPLIED_TO_CARD);			//POWER COULD NOT BE APPLIED TO CARD
	/**
	 * Compare responses against these wrappers when an immutable value is needed, since the raw
	 * arrays can be altered by any caller.
	 */
	public static final ImmutableByteArray CARD_IS_DRAWING_TOO_MUCH_CURRENT_IBA = ImmutableByteArray.getInstance(CARD_IS_DRAWING_TOO_MUCH_CURRENT);				//CARD IS DRAWING TOO MUCH CURRENT
	
	//The following ascii strings indicate error cases.
	public static final String ERROR_OPENING_IO_STREAMS = "Error opening i/o streams";
	
	//The following ascii strings indicate unsupported settings
	public static final String UNSUPPORTED_PARAMETER = "Unsupported parameter";
	/**
	 * These plain strings serve as exception messages rather than response status bytes.
	 */
	public static final String UNSUPPORTED_FLOW_CONTROL = "Unsupported flow control";
	public static final String TOO_MANY_LISTENERS_ADDED = "Too many listeners added";
	

}
