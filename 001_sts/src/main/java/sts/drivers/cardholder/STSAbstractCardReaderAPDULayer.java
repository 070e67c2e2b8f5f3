package sts.drivers.cardholder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * <b><i> MUST BE EXTENDED BY ALL CARD READER AND PIN PAD DRIVERS </i></b>
 * <p>
 * This class provides the basis for the STS format APDU layer
 * <p>
 * It decodes each STS APDU passed in and dispatches it to the matching method, which the driver implements
 * or leaves reporting the instruction as not supported.
 * <p>
 * Points to note during implementation:
 * <p>
 * 1. If a timeout is given, that timeout is valid only for the specific command in which it is contained.<br>
 * Furthermore the timeout should be used to specify the maximum length of time to wait for any operator input.<br>
 * "Operator input" is any input which is not under control of the miniterminal (and could therefore delay the
 * command for an indefinite amount of time).<br>
 * In the case of where the operator needs to key in a timeout value, the timeout should not be decremented for the length<br>
 * of time that the operator takes to key it in.<br>
 * <p>
 * 2. Where a command has a specific required response time/timeout, the driver should wait until the timeout expires.<br>
 * i.e. the command must not be interrupted so as to return a response.<br>
 * <p>
 * 3. To implement the interrupt, override the interrupt method.  Call the parent method FIRST,<br>
 * then do your own thing:
 * <pre>
 *	  public void interrupt()
 *	  {
 *		  super.interrupt();
 *
 *		  // processing here - resume/cancel etc.
 *	  }
 * </pre>
 *	Use the cancelWait method to resume your waiting code (similar to printing and /or display a message)<br>
 *  the sendAndReceive call must return to reflect the fact it was cancelled.<br>
 *  the protected member variable isInterrupted can be used to determine if the command is to be cancelled,<br>
 *  this is set true by the interrupt method and reset to false by sendAndReceive at the start of each new command<br>
 */
public abstract class STSAbstractCardReaderAPDULayer implements STSCardReaderLayerInterface
{
	private static final String version = "Abstract Smart Card Reader Driver STS APDU Layer 1.30 04/03/2008";
	private static final String DBG_CLASS = "STSAbstractCardReaderAPDULayer";

	/**
	 * This nested class is used by the driver for creating responses to be sent to the showcase device
	 */
	protected static class Response
	{
		/**
		 * List of possible response codes for use in the responseCode field
		 */
		public static final int
			UNDEFINED = 0,

			// success code
			COMMAND_SUCCEEDED = 100,

			// failure codes
			CARD_READER_NOT_RESPONDING = 200,
			INVALID_OVERALL_COMMAND_LENGTH = 201,
			INVALID_TRANSMITTED_DATA_LENGTH = 202,
			INVALID_INSTRUCTION = 203,
			INSTRUCTION_NOT_SUPPORTED_BY_READER = 204,
			INVALID_PARAMETERS = 205,
			TRANSMITTED_DATA_LENGTH_MISMATCH = 206,
			INVALID_TRANSMITTED_DATA = 207,
			LAST_TRANSMITTED_BYTE_NOT_ZERO = 208,
			COMMAND_NOT_VALID_AT_THIS_POINT = 209,
			TIMEOUT_HAS_EXPIRED = 210,
			COMMAND_WAS_CANCELLED = 211,
			BG_MSR_DISABLED_OR_ALREADY_ENABLED = 212,
			NO_BG_MSR_DATA_AVAILABLE = 213,
			RESET_FAILED_TO_SECURE_LINK_TO_PAD = 214,
			NATIVE_ASCII_ERROR_MESSAGE_GIVEN = 215,
			CARD_READER_GENERAL_ERROR = 216,
			CARD_READER_COMMUNICATIONS_ERROR = 217,
			PROBLEM_CONFIGURING_SERIAL_PORT = 218,
			CARD_NOT_PRESENT_OR_FULLY_INSERTED = 219,
			CARD_NOT_POWERED_UP = 220,
			CARD_INTERFACE_GENERAL_ERROR = 221,
			TIMEOUT_WAITING_FOR_PRINTER_RESP = 222,
			PRINTER_OUT_OF_PAPER = 223,
			SLE4442_PSC_INCORRECT = 224,
			SLE4442_MEMORY_CARD_BLOCKED = 225,
			SLE4442_WRITE_DATA_ERROR = 226,
			SLE4442_MEMORY_CARD_ERROR = 227;

		/**
		 * Holds the value of the responseCode to be used in this response
		 */
		public int responseCode = UNDEFINED;

		/**
		 * byte array to hold the bytes to be sent before the final word
		 */
		public byte[] additionalData = new byte[0];

		/**
		 * convert the response into a byte array and return it
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// set up the buffer to have the right size
			byte[] bytes = new byte[additionalData.length + 2];

			// copy the additional data
			System.arraycopy(additionalData, 0, bytes, 0, additionalData.length);

			// set the last two bytes to whatever the success/error code is
			switch (responseCode)
			{
				// Only success and the 8E 80 to 8E 86 codes keep additionalData in front of the
				// status word. All other error codes return the bare two bytes and drop any data.
				case COMMAND_SUCCEEDED:
					bytes[bytes.length - 2] = (byte) 0x90;
					bytes[bytes.length - 1] = (byte) 0x00;
					break;

				case CARD_READER_NOT_RESPONDING:
					return new byte[]{(byte) 0x8e, (byte) 0x00};

				case INVALID_OVERALL_COMMAND_LENGTH:
					return new byte[]{(byte) 0x8e, (byte) 0x01};

				case INVALID_TRANSMITTED_DATA_LENGTH:
					return new byte[]{(byte) 0x8e, (byte) 0x02};

				case INVALID_INSTRUCTION:
					return new byte[]{(byte) 0x8e, (byte) 0x03};

				case INSTRUCTION_NOT_SUPPORTED_BY_READER:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case INVALID_PARAMETERS:
					return new byte[]{(byte) 0x8e, (byte) 0x05};

				case TRANSMITTED_DATA_LENGTH_MISMATCH:
					return new byte[]{(byte) 0x8e, (byte) 0x06};

				case INVALID_TRANSMITTED_DATA:
					return new byte[]{(byte) 0x8e, (byte) 0x07};

				case LAST_TRANSMITTED_BYTE_NOT_ZERO:
					return new byte[]{(byte) 0x8e, (byte) 0x08};

				case COMMAND_NOT_VALID_AT_THIS_POINT:
					return new byte[]{(byte) 0x8e, (byte) 0x09};

				case TIMEOUT_HAS_EXPIRED:
					return new byte[]{(byte) 0x8e, (byte) 0x0a};

				case COMMAND_WAS_CANCELLED:
					return new byte[]{(byte) 0x8e, (byte) 0x0b};

				case BG_MSR_DISABLED_OR_ALREADY_ENABLED:
					return new byte[]{(byte) 0x8e, (byte) 0x0c};

				case NO_BG_MSR_DATA_AVAILABLE:
					return new byte[]{(byte) 0x8e, (byte) 0x0d};

				case RESET_FAILED_TO_SECURE_LINK_TO_PAD:
					return new byte[]{(byte) 0x8e, (byte) 0x0e};

				// With, for example, additionalData "ERR", the result is 45 52 52 8E 80, which
				// carries the text message ahead of the status.
				case NATIVE_ASCII_ERROR_MESSAGE_GIVEN:
					bytes[bytes.length - 2] = (byte) 0x8e;
					bytes[bytes.length - 1] = (byte) 0x80;
					break;

				case CARD_READER_GENERAL_ERROR:
					bytes[bytes.length - 2] = (byte) 0x8e;
					bytes[bytes.length - 1] = (byte) 0x81;
					break;

				case CARD_READER_COMMUNICATIONS_ERROR:
					bytes[bytes.length - 2] = (byte) 0x8e;
					bytes[bytes.length - 1] = (byte) 0x82;
					break;

				case PROBLEM_CONFIGURING_SERIAL_PORT:
					bytes[bytes.length - 2] = (byte) 0x8e;
					bytes[bytes.length - 1] = (byte) 0x83;
					break;

				case CARD_NOT_PRESENT_OR_FULLY_INSERTED:
					bytes[bytes.length - 2] = (byte) 0x8e;
					bytes[bytes.length - 1] = (byte) 0x84;
					break;

				case CARD_NOT_POWERED_UP:
					bytes[bytes.length - 2] = (byte) 0x8e;
					bytes[bytes.length - 1] = (byte) 0x85;
					break;

				case CARD_INTERFACE_GENERAL_ERROR:
					bytes[bytes.length - 2] = (byte) 0x8e;
					bytes[bytes.length - 1] = (byte) 0x86;
					break;

				case TIMEOUT_WAITING_FOR_PRINTER_RESP:
					return new byte[]{(byte) 0xc1, (byte) 0x82};

				case PRINTER_OUT_OF_PAPER:
					return new byte[]{(byte) 0xc4, (byte) 0x00};

				case SLE4442_PSC_INCORRECT:
					return new byte[]{(byte) 0xc2, (byte) 0x00};

				case SLE4442_MEMORY_CARD_BLOCKED:
					return new byte[]{(byte) 0xc2, (byte) 0x01};

				case SLE4442_WRITE_DATA_ERROR:
					return new byte[]{(byte) 0xc2, (byte) 0x02};

				case SLE4442_MEMORY_CARD_ERROR:
					return new byte[]{(byte) 0xc2, (byte) 0x03};

				// UNDEFINED and any subclass-only code that reaches here throw, so a response
				// whose code was never set cannot be sent.
				default:
					throw new STSCardReaderUnexpectedException();
			}

			return bytes;
		}
	}

	/**
	 * This interface defines a list of card profile constants to be used in the layer above and throughout the driver
	 */
	protected static interface CardProfileConstants
	{
		/**
		 * Card profile id to be used when a card profile isn't defined
		 */
		public static final int CARD_PROFILE_UNDEFINED = -1;

		/**
		 * Enum value for saying reset to the reader default profile
		 */
		public static final int CARD_PROFILE_RESET_TO_READER_DEFAULT = 0x00;

		/**
		 * Enum value for the EMV card profile
		 */
		public static final int CARD_PROFILE_EMV = 0x01;

		/**
		 * Enum value for the 7810/Mondex card profile
		 */
		public static final int CARD_PROFILE_MONDEX = 0x02;

		/**
		 * Enum value for the SLE4442 memory card profile
		 */
		public static final int CARD_PROFILE_MEMORY_SLE4442 = 0x03;
	}

	/**
	 * This interface defines a list of display id constants to be used in the layer above and throughout the driver
	 */
	protected static interface ReaderDisplayConstants
	{
		/**
		 * Enum value for the cardholder default display
		 */
		public static final int DISPLAY_CARDHOLDER_DEFAULT = 0x00;

		/**
		 * Enum value for the retailer display
		 */
		public static final int DISPLAY_RETAILER = 0x01;
	}

	/**
	 * This interface defines a list of keypad id constants to be used in the layer above and throughout the driver
	 */
	protected static interface ReaderKeypadConstants
	{
		/**
		 * Enum value for the cardholder default keypad
		 */
		public static final int KEYPAD_CARDHOLDER_DEFAULT = 0x00;

		/**
		 * Enum value for the retailer keypad
		 */
		public static final int KEYPAD_RETAILER = 0x01;
	}

	/**
	 * This interface defines a set of constant bytes for different types of key pressed on keypads
	 */
	protected static interface ReaderCharCodeConstants
	{
		/**
		 * ASCII code for the enter key to be used everywhere
		 */
		public static final byte KEY_ENTER = (byte) 13,

		/**
		 * ASCII code for the cancel key to be used everywhere
		 */
		KEY_CANCEL = (byte) 27,

		/**
		 * ASCII code to be used everywhere signifying cursor left
		 */
		KEY_CURSOR_LEFT = (byte) 0xc1,

		/**
		 * ASCII code to be used everywhere signifying cursor right
		 */
		KEY_CURSOR_RIGHT = (byte) 0xc2,

		/**
		 * ASCII code to be used everywhere signifying cursor up
		 */
		KEY_CURSOR_UP = (byte) 0xc3,

		/**
		 * ASCII code to be used everywhere signifying cursor down
		 */
		KEY_CURSOR_DOWN = (byte) 0xc4;
	}

	/**
	 * This interface defines a list of printing justification constants to be used in the layer above and throughout the driver
	 */
	protected static interface PrintJustificationConstants
	{
		/**
		 * Default/undefined print justification
		 */
		public static final int PRINT_JUSTIFY_UNDEFINED = -1;

		/**
		 * Enum value for the Left justification printing option
		 */
		public static final int PRINT_JUSTIFY_LEFT = 0x00;

		/**
		 * Enum value for the Right justification printing option
		 */
		public static final int PRINT_JUSTIFY_RIGHT = 0x01;

		/**
		 * Enum value for the Centre justification printing option
		 */
		public static final int PRINT_JUSTIFY_CENTRE = 0x02;
	}

	/**
	 * This interface defines a list of printing font constants to be used in the layer above and throughout the driver
	 */
	protected static interface PrintFontConstants
	{
		/**
		 * Default/undefined print font
		 */
		public static final int PRINT_FONT_UNDEFINED = -1;

		/**
		 * Enum value for the standard font printing option
		 */
		public static final int PRINT_FONT_STANDARD = 0x00;

		/**
		 * Enum value for the double-width font printing option
		 */
		public static final int PRINT_FONT_DOUBLE_WIDTH = 0x01;

		/**
		 * Enum value for the double-height font printing option
		 */
		public static final int PRINT_FONT_DOUBLE_HEIGHT = 0x02;

		/**
		 * Enum value for the double-size font printing option
		 */
		public static final int PRINT_FONT_DOUBLE_SIZE = 0x03;

		/**
		 * Enum value for the quadruple-size font printing option
		 */
		public static final int PRINT_FONT_QUADRUPLE_SIZE = 0x04;

		/**
		 * Enum value for the 48 column mode font printing option
		 */
		public static final int PRINT_FONT_48_COLUMN_MODE = 0x05;

		/**
		 * Enum value for the 42 column mode font printing option
		 */
		public static final int PRINT_FONT_42_COLUMN_MODE = 0x05;
	}

	/**
	 * This interface defines a list of printing formatting constants to be used in the layer above and throughout the driver
	 */
	protected static interface PrintFormatConstants
	{
		/**
		 * Default/undefined print format
		 */
		public static final int PRINT_FORMAT_UNDEFINED = -1;

		/**
		 * Enum value for the print normal format
		 */
		public static final int PRINT_FORMAT_NORMAL = 0x00;

		/**
		 * Enum value for the print bold format
		 */
		public static final int PRINT_FORMAT_BOLD = 0x01;
	}

	/**
	 * This interface defines a list of constants for bytes used when defining the crafted text messages
	 */
	protected interface PrintCharCodeConstants
	{
		/**
		 * byte indicating an escape code
		 */
		public static final byte CHAR_ESCAPE = 0x1B,

		/**
		 * byte indicating the justify centre control message
		 */
		CHAR_CTRL_JUSTIFY_CENTRE = 0x17,

		/**
		 * byte indicating the justify right control message
		 */
		CHAR_CTRL_JUSTIFY_RIGHT = 0x18,

		/**
		 * byte indicating the format normal control message
		 */
		CHAR_CTRL_FORMAT_NORMAL = 0x19,

		/**
		 * byte indicating the format bold control message
		 */
		CHAR_CTRL_FORMAT_BOLD = 0x1A,

		/**
		 * byte indicating the font standard control message
		 */
		CHAR_CTRL_FONT_STANDARD = (byte) 0xFF,

		/**
		 * byte indicating the font double width control message
		 */
		CHAR_CTRL_FONT_DOUBLE_WIDTH = 0x1C,

		/**
		 * byte indicating the font double height control message
		 */
		CHAR_CTRL_FONT_DOUBLE_HEIGHT = 0x1D,

		/**
		 * byte indicating the font double size control message
		 */
		CHAR_CTRL_FONT_DOUBLE_SIZE = 0x1E,

		/**
		 * byte indicating the font quadruple size control message
		 */
		CHAR_CTRL_FONT_QUADRUPLE_SIZE = 0x1F,

		/**
		 * byte indicating the font 48 column control message
		 */
		CHAR_CTRL_FONT_48_COLUMN_MODE = 0x20,

		/**
		 * byte indicating the font 42 column control message
		 */
		CHAR_CTRL_FONT_42_COLUMN_MODE = 0x21,

		/**
		 * byte indicating the carriage return control message
		 */
		CHAR_CTRL_CR = 0x0D,

		/**
		 * byte indicating the line feed control message
		 */
		CHAR_CTRL_LF = 0x0A;
	}

	/**
	 * This can be used to hold the information from the readKeypadSecure command
	 */
	protected static class ReadKeypadSecureCommand
	{
		/**
		 * Escape character use for escape codes in strings
		 */
		public static final byte ESCAPE_CHARACTER = 0x1B;

		/**
		 * The array of initial prompts for the command
		 */
		public byte[][] initialPrompt = new byte[0][0];

		/**
		 * The array of reminder prompts for the command
		 */
		public byte[][] reminderPrompt = new byte[0][0];

		/**
		 * The display row on which to echo the input
		 */
		public int echoRow = 0;

		/**
		 * A flag indicating whether the reader shall use its default timeout/the last specified one
		 */
		public boolean useDefaultOrMostRecentTimeout = false;

		/**
		 * A flag indicating whether the reader shall use an infinite timeout
		 */
		public boolean useInfiniteTimeout = false;

		/**
		 * The timeout value
		 */
		public int timeout = 0;

		/**
		 * Construct the command from the data part of the STS APDU
		 */
		public ReadKeypadSecureCommand(byte[] stsAPDUData)
		{
			// Parsing happens in the constructor, so a malformed data part fails construction with
			// IllegalArgumentException from checkAvailable rather than with an STS exception.
			parseSTSAPDUData(stsAPDUData);
		}

		/**
		 * Check that the given number of bytes is available from the index on
		 */
		private static void checkAvailable(byte[] rawBytes, int index, int count)
		{
			// The check is written as a subtraction so that a large count cannot overflow the sum
			// of index and count. A negative count is also rejected.
			if (count < 0 || rawBytes.length - index < count)
			{
				throw new IllegalArgumentException();
			}
		}

		/**
		 * Get a string of text for the value of the id passed in.
		 */
		public String getAuthorisedString(byte textId) throws STSCardReaderException
		{
			// The ids are not contiguous: there are gaps after 0x09, 0x13 and 0x26. Any id outside
			// this table throws STSCardReaderUnexpectedException.
			switch (textId)
			{
				case 0x01:
					return "AMOUNT";

				case 0x02:
					return "ENTER NEW TOTAL";

				case 0x03:
					return "TOTAL";

				case 0x04:
					return "AMOUNT AGAIN";

				case 0x05:
					return "ENTER";

				case 0x06:
					return "ADD";

				case 0x07:
					return "INPUT";

				case 0x08:
					return "CALL YOUR BANK";

				case 0x09:
					return "BALANCE";

				case 0x10:
					return "TIP";

				case 0x11:
					return "GRATUITY";

				case 0x12:
					return "SERVICE";

				case 0x13:
					return "DONATION";

				case 0x20:
					return "WAITER ID";

				case 0x21:
					return "WAITER LOGON";

				case 0x22:
					return "TABLE NUMBER";

				case 0x23:
					return "BILL NUMBER";

				case 0x24:
					return "LOCATION REF";

				case 0x25:
					return "TAB NUMBER";

				case 0x26:
					return "OPERATOR ID";

				case 0x30:
					return "PAN";

				case 0x31:
					return "CARD NUMBER";

				case 0x32:
					return "EXPIRY DATE";

				case 0x33:
					return "START DATE";

				case 0x34:
					return "AS MMYY";

				case 0x35:
					return "ISSUE NUMBER";

				case 0x36:
					return "CVV/CVC";

				case 0x37:
					return "SPLIT BY";

				case 0x38:
					return "NO. OF PARTIES";

				case 0x39:
					return "TO PAY";

				case 0x3A:
					return "AUTH CODE";

				case 0x3B:
					return "CASHBACK";

				case 0x3C:
					return "DUE";

				case 0x3D:
					return "MAXIMUM";

				case 0x3E:
					return "MINIMUM";

				case 0x3F:
					return "MULTIPLES OF";

				case 0x40:
					return "FORMAT";

				case 0x41:
					return "DATE";

				case 0x42:
					return "INCORRECT";

				case 0x43:
					return "ID INCORRECT";

				case 0x44:
					return "NO. INCORRECT";

				case 0x45:
					return "BILL NOT FOUND";

				case 0x46:
					return "CASH";

				case 0x47:
					return "CARD";

				case 0x48:
					return "CHEQUE";

				case 0x49:
					return "VOUCHER";

				case 0x4A:
					return "PAYMENT";

				case 0x4B:
					return "REFUND";

				case 0x4C:
					return "VOUCHER NUMBER";

				default:
					throw new STSCardReaderUnexpectedException();
			}
		}
		/**
		 * The data part is laid out as: number of initial prompts, then a length byte and text for
		 * each prompt; number of reminder prompts, then a length byte and text for each; one echo
		 * row byte; and an optional two-byte timeout, most significant byte first. For example, 01
		 * 02 'A' 'B' 00 03 00 1E gives one initial prompt "AB", no reminders, echo row 3 and
		 * timeout 30.
		 */
		public void parseSTSAPDUData(byte[] rawBytes)
		{
			// index for use in reading the data
			int rawBytesIndex = 0;

			// get number of initial prompts
			checkAvailable(rawBytes, rawBytesIndex, 1);
			// Counts and lengths are unsigned bytes, so each list holds 0 to 255 entries and each
			// prompt 0 to 255 bytes. A count of zero leaves an empty array, not null.
			int numInitialPrompts = rawBytes[rawBytesIndex++] & 0xff;

			// construct the elements
			initialPrompt = new byte[numInitialPrompts][];

			for (int i = 0; i < numInitialPrompts; i++)
			{
				// get the current prompt length
				checkAvailable(rawBytes, rawBytesIndex, 1);
				int currentPromptLength = rawBytes[rawBytesIndex++] & 0xff;

				// create the array for the current string
				initialPrompt[i] = new byte[currentPromptLength];

				// copy the bytes into the array
				checkAvailable(rawBytes, rawBytesIndex, currentPromptLength);
				System.arraycopy(rawBytes, rawBytesIndex, initialPrompt[i], 0, currentPromptLength);

				// update the index
				rawBytesIndex += currentPromptLength;
			}

			// get number of reminder prompts
			checkAvailable(rawBytes, rawBytesIndex, 1);
			int numReminderPrompts = rawBytes[rawBytesIndex++] & 0xff;

			// construct the elements
			reminderPrompt = new byte[numReminderPrompts][];

			for (int i = 0; i < numReminderPrompts; i++)
			{
				// get the current prompt length
				checkAvailable(rawBytes, rawBytesIndex, 1);
				int currentPromptLength = rawBytes[rawBytesIndex++] & 0xff;

				// create the array for the current string
				reminderPrompt[i] = new byte[currentPromptLength];

				// copy the bytes into the array
				checkAvailable(rawBytes, rawBytesIndex, currentPromptLength);
				System.arraycopy(rawBytes, rawBytesIndex, reminderPrompt[i], 0, currentPromptLength);

				// update the index
				rawBytesIndex += currentPromptLength;
			}

			// get the echo row
			checkAvailable(rawBytes, rawBytesIndex, 1);
			echoRow = rawBytes[rawBytesIndex++] & 0xff;

			// check to see if we have timeout data
			if (rawBytesIndex < rawBytes.length)
			{
				// we have timeout data get the timeout values
				// get the timeout
				checkAvailable(rawBytes, rawBytesIndex, 2);
				timeout = (rawBytes[rawBytesIndex++] & 0xff) << 8;
				timeout += rawBytes[rawBytesIndex++] & 0xff;
			}
			else
			{
				// no timeout data is present
				timeout = 0;
			}

			// set the boolean values accordingly
			useDefaultOrMostRecentTimeout = timeout == 0;
			// Zero selects the default or most recent timeout. 0xFFFF is flagged as infinite, as in
			// the other waits, while every other value is used as given.
			useInfiniteTimeout = timeout == 0xFFFF;

		}
	}

	/**
	 * This can be used in the case of a string with a specific code table
	 */
	protected static class CodetableString
	{
		/**
		 * The id of the codetable for the string
		 */
		public byte codetable = (byte) 0xFF;

		/**
		 * The string to display
		 */
		public byte[] string = new byte[0];
	}

	/**
	 * Constants defining the field indexes for the short 4 APDU field header
	 */
	protected static final int
		CLA_INDEX			=	0,
		INS_INDEX			=	1,
		P1_INDEX			=	2,
		P2_INDEX			=	3;

	/**
	 * Constant defining the field index for the short Lc APDU field index
	 */
	protected static final int
		Lc_INDEX			=	4;

	/**
	 * Constant defining the field index for the start of short data APDU
	 */
	protected static final int
		Din_INDEX			=	5;

	/**
	 * Constants defining the field index for the long L1 APDU field
	 */
	protected static final int
		L1_INDEX_LONG		=	4,
		L2_INDEX_LONG		=	5,
		Din_INDEX_LONG		=	6;

	// values for the sts pos device APDUs
	protected static final int
		STS_APDU_UNDEFINED				=	0x0000,

		// 1. Reader management
		RDR_RESET_READER				=	0x03E9,
		RDR_POWER_UP_READER				=	0x03EA,
		RDR_POWER_DOWN_READER			=	0x03EB,
		RDR_READ_VERSION				=	0x03EC,
		RDR_READ_EMV_MODULE_VERSION		=	0x03ED,
		RDR_READ_CAPABILITIES			=	0x03EE,
		RDR_READ_DATE_AND_TIME			=	0x03EF,
		RDR_SET_DATE_AND_TIME			=	0x03F0,
		RDR_NATIVE_COMMAND				=	0x03F1,

		// 2. Card presence control
		CPC_CARD_INSERTION_STATUS		=	0x07D1,
		CPC_WAIT_FOR_INSERTION			=	0x07D2,
		CPC_WAIT_FOR_REMOVAL			=	0x07D3,
		CPC_CARD_INSERTION_DENIED		=	0x07D4,
		CPC_CARD_INSERTION_PERMITTED	=	0x07D5,
		CPC_EJECT_CARD_FRONT			=	0x07D6,
		CPC_EJECT_CARD_REAR				=	0x07D7,
		CPC_LOCK_CARD_IN_READER			=	0x07D8,
		CPC_UNLOCK_CARD_FROM_READER		=	0x07D9,

		// 3. Contact electrical control
		CEC_POWER_DOWN_CARD				=	0x0BB9,
		CEC_POWER_UP_CARD				=	0x0BBA,
		CEC_WARM_RESET_CARD				=	0x0BBB,

		// 4. Contact interface control
		CIC_SET_CARD_PROFILE							=	0x0FA1,
		CIC_SET_TRANSPORT_PROTOCOL						=	0x0FA2,
		CIC_READ_MAG_STRIPE								=	0x0FA3,
		CIC_BACKGROUND_READ_MAG_STRIPE_ENABLE			=	0x0FA4,
		CIC_BACKGROUND_READ_MAG_STRIPE_READ_TRACK		=	0x0FA5,
		CIC_BACKGROUND_READ_MAG_STRIPE_DISABLE			=	0x0FA6,
		CIC_EXCHANGE_APDU								=	0x0FA7,

		// 5. Display control
		DSP_DISPLAY_CONTROL					=	0x1389,
		DSP_DISPLAY_TEXT					=	0x138A,
		DSP_DISPLAY_TEXT_USING_CODE_TABLE	=	0x138B,

		// 6. Numeric keypad control
		KPD_KEYPAD_CLICK						=	0x1771,
		KPD_KEYPAD_PLAINTEXT_PIN				=	0x1772,
		KPD_KEYPAD_ENCIPHERED_PIN				=	0x1773,
		KPD_READ_KEYSTROKE						=	0x1774,
		KPD_READ_KEYPAD_SECURE					=	0x1775,
		KPD_READ_KEYPAD_AMOUNT					=	0x1776,

		// 7. Status and warning
		STW_GENERATE_BEEP				=	0x1B59,
		STW_LED_CONTROL					=	0x1B5A,

		// 8. Card terminal communication
		CTR_CANCEL_WAIT					=	0x1F41,
		CTR_WAIT_FOR_EVENT				=	0x1F42,
		CTR_APPLICATION_SELECTION		=	0x1F43,
		CTR_MENU_SELECTION				=	0x1F44,

		// 9. Printing
		PRT_GET_PRINTER_STATUS			=	0x2329,
		PRT_SET_PRINT_JUSTIFICATION		=	0x232A,
		PRT_SET_PRINT_FONT				=	0x232B,
		PRT_SET_PRINT_FORMAT			=	0x232C,
		PRT_PRINT_TEXT					=	0x232D,
		PRT_PAPER_FEED					=	0x232E,

		// 10. Memory card controller
		MCC_GET_ATR						=	0x2711,
		MCC_READ_MAIN_MEMORY			=	0x2712,
		MCC_PSC_VERIFICATION			=	0x2713,
		MCC_WRITE_MAIN_MEMORY			=	0x2714,
		MCC_READ_PROTECTION_MEMORY		=	0x2715,
		MCC_READ_PSC_TRY_COUNT			=	0x2716,

		// 11. On-board security controller
		OSC_PROCESS_MACRO				=	0x2AF9,
		OSC_PROCESS_PIN_MACRO			=	0x2AFA;

	// this is true if the current command has been cancelled
	protected boolean isInterrupted = false;

	/**
	 * This is the driver logger which will automatically print if active
	 */
	protected DriverLogger driverLogger;

	/**
	 * @see STSCardReaderLayerInterface#getVersion()
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * @see STSCardReaderLayerInterface#setLayerAbove(sts.drivers.cardholder.STSCardReaderLayerInterface)
	 */
	public synchronized void setLayerAbove(STSCardReaderLayerInterface layerAbove)
	{
		// this can't be done as there is no layer above this one
		throw new IllegalStateException("Attempted to set the driver layer above the STS APDU layer");
	}

	/**
	 * @see STSCardReaderLayerInterface#setLayerBelow(sts.drivers.cardholder.STSCardReaderLayerInterface)
	 */
	public synchronized void setLayerBelow(STSCardReaderLayerInterface layerBelow)
	{
		// save the layer below
		this.layerBelow = layerBelow;
	}

	/**
	 * Always return true
	 */
	public boolean isMessageComplete(byte[] message, int length) throws STSCardReaderException
	{
		// The message is never treated as partial at this layer.
		return true;
	}

	/**
	 * This is the layer below this one
	 */
	protected STSCardReaderLayerInterface layerBelow;

	/**
	 * This method provides a way of interrupting the driver. It has to be overridden if further action is required.
	 * <p>
	 * IE. Call the parent method (this one) FIRST when overriding
	 */
	public void interrupt()
	{
		// This method is not synchronized, so it can run on another thread while sendAndReceive
		// holds the lock. Only the flag and the lower layer are touched, so subclasses that call
		// this first must not block on the instance lock either.
		if (driverLogger != null) driverLogger.debugTime(DBG_CLASS + "-interrupt]|CALLED (void)");

		// set this boolean to cause a cancelled message to be sent by the card reader
		isInterrupted = true;

		// pass the interruption down to lower layers
		layerBelow.interrupt();

		if (driverLogger != null) driverLogger.debugTime(DBG_CLASS + "-interrupt]|RETURNED (void)");
	}

	/**
	 * This method sends an APDU to the card reader, it returns when the send is complete
	 */
	public synchronized void send(byte[] higherMsg) throws STSCardReaderException
	{
		// call the sendAndReceive method, specify no timeout (zero)
		sendAndReceive(higherMsg, 0, false);
	}

	/**
	 * This method receives a response by passing an empty message to sendAndReceive
	 */
	public synchronized byte[] receive(int timeout, boolean readBuffer) throws STSCardReaderException
	{
		// call the sendAndReceive method, pass a zero length message to pick up the response
		return sendAndReceive(new byte[0], timeout, readBuffer);
	}

	/**
	 * This method sends the APDU passed in and receives a response.<br>
	 * The timeout is passed to the card reader module for use as necessary.<br>
	 * The flag isInterrupted is set to true if the operation has to be cancelled (most likely by a user
	 * cancelling an operation by having pressed cancel). This should be checked during waits or for any other processing which
	 * takes a long time (such as writing to a printer) in order to respond to any interrupts.<br>
	 * When returning from the method all sending and receiving must be complete, as this can be used to determine when
	 * the printout is complete.
	 */
	public synchronized byte[] sendAndReceive(byte[] higherMsg, int timeout, boolean readBuffer) throws STSCardReaderException
	{
		if (driverLogger != null) driverLogger.debugBytes(DBG_CLASS + "-sendAndReceive]|ENTERED (timeout = " + timeout + "; message bytes to follow)",
			higherMsg, true);

		// reset the interrupt flag
		isInterrupted = false;

		// the buffer to be returned
		byte[] higherResp = new byte[0];

		// this variable contains the value of the STS APDU message
		int stsAPDUCode = decodeSTSAPDUCommand(higherMsg);

		// then let the subclass process the STS APDU directly if it wants to
		byte[] stsDirectResp = processSTSAPDU(stsAPDUCode, higherMsg, timeout);

		// is direct response null?
		if (stsDirectResp != null)
		{
			// use the direct response
			higherResp = stsDirectResp;
		}
		else
		{
			// process the APDU in the usual way
			higherResp = dispatchSTSAPDU(stsAPDUCode, higherMsg, timeout);
		}

		// check to see if the command was interrupted
		if (isInterrupted)
		{
			// interrupt was signalled, terminate any wait state in the reader
			cancelWait();

			// compile the response with cancelled status code
			Response cancelledResp = new Response();
			cancelledResp.responseCode = Response.COMMAND_WAS_CANCELLED;
			higherResp = cancelledResp.getBytes();
		}

		if (driverLogger != null) driverLogger.debugBytes(DBG_CLASS + "-sendAndReceive]|RETURNED (response bytes to follow)", higherResp, true);

		return higherResp;
	}

	/**
	 * This method calls the applicable method based on the STS APDU code. If a method isn't overridden
	 * its default implementation reports the instruction as not supported.
	 */
	protected byte[] dispatchSTSAPDU(int stsAPDUCode, byte[] higherMsg, int timeout) throws STSCardReaderException
	{
		// create a SimpleDateformatter for the relevant commands
		SimpleDateFormat formatter;

		// call the method defined in the parameters
		switch (stsAPDUCode)
		{
			// -------------------------------------------------------------------------------------------------------------------
			case RDR_RESET_READER:
				// resetReader must return a Response whose code has been set, because getBytes
				// throws on UNDEFINED.
				return resetReader(timeout).getBytes();

			case RDR_POWER_UP_READER:
				return powerUpReader(timeout).getBytes();

			case RDR_POWER_DOWN_READER:
				return powerDownReader(timeout).getBytes();

			case RDR_READ_VERSION:
				return readVersion(timeout).getBytes();

			case RDR_READ_EMV_MODULE_VERSION:
				return readEMVModuleVersion(timeout).getBytes();

			case RDR_READ_CAPABILITIES:
				return readCapabilities(timeout).getBytes();

			case RDR_READ_DATE_AND_TIME:
				return readDateTime(timeout).getBytes();

			// The data part is 14 ASCII digits in the form yyyyMMddkkmmss. Hours use kk, which
			// runs from 1 to 24. For example, "20080304123000" is 12:30:00 on 4 March 2008.
			case RDR_SET_DATE_AND_TIME:
				// the date/time string must be present in full
				checkMessageData(higherMsg, Din_INDEX, 14);

				// extract the date/time string
				formatter = new SimpleDateFormat("yyyyMMddkkmmss");

				// The text is decoded with the platform default charset. A parse failure surfaces
				// as IllegalArgumentException, not as an STS exception.
				try
				{
					// get the date extracted
					Date dateToSet = formatter.parse(new String(higherMsg, 5, 14));

					// set the date and return the response
					return setDateTime(dateToSet, timeout).getBytes();
				}
				catch (ParseException e)
				{
					// the data couldn't be parsed
					throw new IllegalArgumentException();
				}

			case RDR_NATIVE_COMMAND:
				// the command data must be present in full
				checkMessageData(higherMsg, 0, Din_INDEX);
				// Lc is one unsigned byte, so a native command carries at most 255 bytes. The Lc
				// byte is checked to exist before it is read.
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] & 0xff);

				// create a buffer to pass to the call
				byte[] nativeCmd = new byte[higherMsg[Lc_INDEX] & 0xff];

				// fill it with the correct bytes
				System.arraycopy(higherMsg, Din_INDEX, nativeCmd, 0, nativeCmd.length);

				// send the command and return the response
				return processNativeAPDU(nativeCmd, timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case CPC_CARD_INSERTION_STATUS:
				return getCardInsertionStatus(timeout).getBytes();

			case CPC_WAIT_FOR_INSERTION:
				// the Lc byte and any timeout bytes it announces must be present
				checkMessageData(higherMsg, 0, Din_INDEX);
				// Lc is tested as either zero or non-zero. Any non-zero Lc is read as exactly two
				// timeout bytes, and extra data bytes are ignored.
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] == 0 ? 0 : 2);

				// does the higherMsg specify to use a timeout?
				if (higherMsg[Lc_INDEX] == 0)
				{
					// use the last specified timeout / the default
					return waitForCardInsertion(true, false, 0, timeout).getBytes();
				}
				else
				{
					// check to see if the deviceTimeout is infinite or not
					int deviceTimeout = ((higherMsg[5] & 0xff) << 8) + (higherMsg[6] & 0xff);

					// 0xFFFF means wait indefinitely and is passed with the infinite flag set. Any
					// other value, for example 00 3C = 60, is passed through as the device
					// timeout.
					if (deviceTimeout == 0xFFFF)
					{
						return waitForCardInsertion(false, true, 0xFFFF, timeout).getBytes();
					}
					else
					{
						// use a specified timeout
						return waitForCardInsertion(false, false, deviceTimeout, timeout).getBytes();
					}
				}

			case CPC_WAIT_FOR_REMOVAL:
				// the Lc byte and any timeout bytes it announces must be present
				checkMessageData(higherMsg, 0, Din_INDEX);
				// Same Lc rule as wait for insertion: zero means default timeout, otherwise two
				// timeout bytes must follow.
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] == 0 ? 0 : 2);

				// does the higherMsg specify to use a timeout?
				if (higherMsg[Lc_INDEX] == 0)
				{
					// use the last specified timeout / the default
					return waitForCardRemoval(true, false, 0, timeout).getBytes();
				}
				else
				{
					// check to see if the deviceTimeout is infinite or not
					int deviceTimeout = ((higherMsg[5] & 0xff) << 8) + (higherMsg[6] & 0xff);

					if (deviceTimeout == 0xFFFF)
					{
						return waitForCardRemoval(false, true, 0xFFFF, timeout).getBytes();
					}
					else
					{
						// use a specified timeout
						return waitForCardRemoval(false, false, deviceTimeout, timeout).getBytes();
					}
				}

			case CPC_CARD_INSERTION_DENIED:
				return denyCardInsertion(timeout).getBytes();

			case CPC_CARD_INSERTION_PERMITTED:
				return permitCardInsertion(timeout).getBytes();

			case CPC_EJECT_CARD_FRONT:
				return ejectCardFront(timeout).getBytes();

			case CPC_EJECT_CARD_REAR:
				return ejectCardRear(timeout).getBytes();

			case CPC_LOCK_CARD_IN_READER:
				return lockCardInReader(timeout).getBytes();

			case CPC_UNLOCK_CARD_FROM_READER:
				return unlockCardFromReader(timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case CEC_POWER_DOWN_CARD:
				return powerDownCard(timeout).getBytes();

			case CEC_POWER_UP_CARD:
				return powerUpCard(timeout).getBytes();

			case CEC_WARM_RESET_CARD:
				return warmResetCard(timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case CIC_SET_CARD_PROFILE:
				// The profile id is taken from P2 with no Lc or data. The CardProfileConstants
				// values are the expected ids.
				return setCardProfile(higherMsg[P2_INDEX] & 0xff, timeout).getBytes();

			case CIC_SET_TRANSPORT_PROTOCOL:
				return setTransportProtocol(higherMsg[P2_INDEX] & 0xff, timeout).getBytes();

			case CIC_READ_MAG_STRIPE:
				// the Lc byte and any timeout bytes it announces must be present
				checkMessageData(higherMsg, 0, Din_INDEX);
				// Same timeout encoding as the card presence waits. 0xFFFF is infinite, and Lc of
				// zero means default or most recent.
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] == 0 ? 0 : 2);

				// does the higherMsg specify to use a timeout?
				if (higherMsg[Lc_INDEX] == 0)
				{
					// use the last specified timeout / the default
					return readMagneticStripe(true, false, 0, timeout).getBytes();
				}
				else
				{
					// check to see if the deviceTimeout is infinite or not
					int deviceTimeout = ((higherMsg[5] & 0xff) << 8) + (higherMsg[6] & 0xff);

					if (deviceTimeout == 0xFFFF)
					{
						return readMagneticStripe(false, true, 0xFFFF, timeout).getBytes();
					}
					else
					{
						// use a specified timeout
						return readMagneticStripe(false, false, deviceTimeout, timeout).getBytes();
					}
				}

			case CIC_BACKGROUND_READ_MAG_STRIPE_ENABLE:
				return enableBackgroundReadMagStripe(timeout).getBytes();

			case CIC_BACKGROUND_READ_MAG_STRIPE_READ_TRACK:
				return backgroundReadMagStripe(timeout).getBytes();

			case CIC_BACKGROUND_READ_MAG_STRIPE_DISABLE:
				return disableBackgroundReadMagStripe(timeout).getBytes();

			case CIC_EXCHANGE_APDU:
				// The whole message, including a non-STS class byte, is handed to the driver
				// unparsed, and its return is used as the reply without a Response wrapper.
				return processISOCardAPDU(higherMsg, timeout);

			// -------------------------------------------------------------------------------------------------------------------
			case DSP_DISPLAY_CONTROL:
				// get the reader display id
				int readerDisplayId = higherMsg[P1_INDEX] & 0xff;

				// switch on the display control byte
				switch (higherMsg[P2_INDEX] & 0xff)
				{
					case 0x00: // Display off
						return setDisplayOn(readerDisplayId, false, timeout).getBytes();

					case 0x01: // Display on
						return setDisplayOn(readerDisplayId, true, timeout).getBytes();

					case 0x02: // Display backlight off
						return setDisplayBacklightOn(readerDisplayId, false, timeout).getBytes();

					case 0x03: // Display backlight on
						return setDisplayBacklightOn(readerDisplayId, true, timeout).getBytes();

					case 0x04: // Clear the display
						return clearDisplay(readerDisplayId, timeout).getBytes();

					case 0x05: // Move cursor to home position
						return displayCursorGoHome(readerDisplayId, timeout).getBytes();

					case 0x06: // Display cursor on
						return showDisplayCursor(readerDisplayId, true, timeout).getBytes();

					case 0x07: // Display cursor on, blinking character cell
						return blinkDisplayCursor(readerDisplayId, timeout).getBytes();

					case 0x08: // Display cursor on, blinking underline
						return blinkCharacterAtDisplayCursor(readerDisplayId, timeout).getBytes();

					case 0x09: // Display cursor off
						return showDisplayCursor(readerDisplayId, false, timeout).getBytes();

					case 0x0a: // Move cursor left one position
						return displayCursorGoLeft(readerDisplayId, timeout).getBytes();

					case 0x0b: // Move cursor right one position
						return displayCursorGoRight(readerDisplayId, timeout).getBytes();

					case 0x0c: // Move cursor to start of previous line
						return displayCursorGoStartPreviousLine(readerDisplayId, timeout).getBytes();

					case 0x0d: // Move cursor to start of next line
						return displayCursorGoStartNextLine(readerDisplayId, timeout).getBytes();

					default:
						throw new STSCardReaderUnexpectedException();
				}

			case DSP_DISPLAY_TEXT:
				// the row, column and text must be present in full
				checkMessageData(higherMsg, 0, Din_INDEX);
				// The data part is row at 5, column at 6, then the text. The text length is Lc
				// minus those two bytes. For example, Lc 7 gives 5 text bytes starting at offset
				// 7. An Lc below 2 gives a negative length, which checkMessageData rejects.
				checkMessageData(higherMsg, 7, (higherMsg[Lc_INDEX] & 0xff) - 2);

				return displayText(higherMsg[P1_INDEX] & 0xff, new String(higherMsg, 7, (higherMsg[Lc_INDEX] & 0xff) - 2), higherMsg[5] & 0xff, higherMsg[6] & 0xff, timeout).getBytes();

			case DSP_DISPLAY_TEXT_USING_CODE_TABLE:
				// the row, column, code table and text must be present in full
				checkMessageData(higherMsg, 0, Din_INDEX);
				// Code table data holds row, column and code table id at 5, 6 and 7, followed by
				// Lc minus 3 text bytes starting at 8.
				checkMessageData(higherMsg, 8, (higherMsg[Lc_INDEX] & 0xff) - 3);

				// create the buffer for the message bytes
				byte[] stringBytes = new byte[(higherMsg[Lc_INDEX] & 0xff) - 3];

				// copy across the string bytes
				System.arraycopy(higherMsg, 8, stringBytes, 0, stringBytes.length);

				// send the data to be displayed
				return displayTextUsingCodeTable(higherMsg[P1_INDEX] & 0xff, stringBytes, higherMsg[5] & 0xff, higherMsg[6] & 0xff, higherMsg[7] & 0xff, timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case KPD_KEYPAD_CLICK:
				checkMessageData(higherMsg, Din_INDEX, 4);
				// Duration is bytes 5 to 6 and frequency bytes 7 to 8, both most significant byte
				// first. For example, 00 32 03 E8 gives a duration of 50 and a frequency of 1000.
				return setKeypadClickConfiguration(higherMsg[P1_INDEX] & 0xff, ((higherMsg[Din_INDEX] & 0xff) << 8) + (higherMsg[6] & 0xff), ((higherMsg[7] & 0xff) << 8) + (higherMsg[8] & 0xff), timeout).getBytes();

			case KPD_KEYPAD_PLAINTEXT_PIN:
				checkMessageData(higherMsg, Din_INDEX, 2);
				// The two data bytes are the language code. The keypad id comes from P1.
				return verifyPlaintextPIN(higherMsg[P1_INDEX] & 0xff, new String(higherMsg, Din_INDEX, 2), timeout).getBytes();

			// The layout is language code at 5 to 6, exponent selector at 7, and modulus from 8 up
			// to but not including the final byte. With a 73-byte message the modulus is 64 bytes.
			case KPD_KEYPAD_ENCIPHERED_PIN:
				// the language code, exponent and final byte must be present
				checkMessageData(higherMsg, 0, 9);

				// this is to contain the public key exponent
				int exponent;

				// check to see if the exponent is 3
				if ((higherMsg[7] & 0xff) == 3)
				{
					// Only a selector byte of 3 picks exponent 3. Every other value, not just one
					// particular code, picks 65537.
					exponent = 3;
				}
				else
				{
					exponent = 65537;
				}

				// public key modulus
				byte[] modulus = new byte[higherMsg.length - 9];
				System.arraycopy(higherMsg, 8, modulus, 0, modulus.length);

				return verifyEncipheredPIN(higherMsg[P1_INDEX] & 0xff, new String(higherMsg, Din_INDEX, 2), exponent, modulus, timeout).getBytes();

			case KPD_READ_KEYSTROKE:
				// get the reader keypad id
				int readerKeypadId = higherMsg[P1_INDEX] & 0xff;

				// the Lc byte and any timeout bytes it announces must be present
				checkMessageData(higherMsg, 0, Din_INDEX);
				// Same timeout encoding as the other waits. The keypad id in P1 is read before the
				// length check, which is safe because the header has already been validated.
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] == 0 ? 0 : 2);

				// does the higherMsg specify to use a timeout?
				if (higherMsg[Lc_INDEX] == 0)
				{
					// use the last specified timeout / the default
					return readKeystroke(readerKeypadId, true, false, 0, timeout).getBytes();
				}
				else
				{
					// check to see if the deviceTimeout is infinite or not
					int deviceTimeout = ((higherMsg[5] & 0xff) << 8) + (higherMsg[6] & 0xff);

					if (deviceTimeout == 0xFFFF)
					{
						// use an infinite timeout
						return readKeystroke(readerKeypadId, false, true, 0xFFFF, timeout).getBytes();
					}
					else
					{
						// use a specified timeout
						return readKeystroke(readerKeypadId, false, false, deviceTimeout, timeout).getBytes();
					}
				}

			case KPD_READ_KEYPAD_SECURE:
				// the data elements must be present in full
				checkMessageData(higherMsg, 0, Din_INDEX);
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] & 0xff);

				// create a buffer for the data elements
				byte[] dataPart = new byte[higherMsg[Lc_INDEX] & 0xff];
				System.arraycopy(higherMsg, Din_INDEX, dataPart, 0, dataPart.length);

				// P1 is the keypad id. Construction may throw IllegalArgumentException if the
				// prompt data is inconsistent with its own length bytes.
				return readKeypadSecure(higherMsg[P1_INDEX] & 0xff, new ReadKeypadSecureCommand(dataPart), timeout).getBytes();

			case KPD_READ_KEYPAD_AMOUNT:
				// the data elements must be present in full
				checkMessageData(higherMsg, 0, Din_INDEX);
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] & 0xff);

				// create a buffer for the data elements
				dataPart = new byte[higherMsg[Lc_INDEX] & 0xff];
				System.arraycopy(higherMsg, Din_INDEX, dataPart, 0, dataPart.length);

				// Amount entry reuses the secure-read data layout and parser. Only the driver
				// method and response type differ.
				return readKeypadAmount(higherMsg[P1_INDEX] & 0xff, new ReadKeypadSecureCommand(dataPart), timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case STW_GENERATE_BEEP:

				// the data announced by the Lc field must be present in full
				checkMessageData(higherMsg, 0, Din_INDEX);
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] & 0xff);

				// two cases depending on the size of the Lc field
				if ((higherMsg[Lc_INDEX] & 0xff) == 4)
				{
					return generateBeep(false, ((higherMsg[5] & 0xff) << 8) + (higherMsg[6] & 0xff), ((higherMsg[7] & 0xff) << 8) + (higherMsg[8] & 0xff), timeout).getBytes();
				}
				else if ((higherMsg[Lc_INDEX] & 0xff) == 0)
				{
					return generateBeep(true, 0x0000, 0x0000, timeout).getBytes();
				}
				else
				{
					// this is an unexpected combination
					throw new STSCardReaderUnexpectedException();
				}

			case STW_LED_CONTROL:
				// P2 packs the LED id in bits 0 to 6 and the on/off state in bit 7. For example,
				// 0x83 turns LED 3 on and 0x03 turns it off.
				return setLEDorBinaryIndicator(higherMsg[P2_INDEX] & 0x7f, ((higherMsg[P2_INDEX] >> 7) & 0x01) == 1, timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case CTR_CANCEL_WAIT:
				// cancel wait is not dispatched here
				throw new STSCardReaderUnexpectedException();

			case CTR_WAIT_FOR_EVENT:

				// flag to say whether default or most recent duration and frequency shall be used
				boolean useDefaultDurationAndFrequency;

				// the duration value
				int duration = 0;

				// the frequency value
				int frequency = 0;

				// the Lc byte and any duration and frequency bytes it announces must be present
				checkMessageData(higherMsg, 0, Din_INDEX);
				// Lc of zero means default duration and frequency. Any other Lc must be followed
				// by four bytes: duration and then frequency, each most significant byte first.
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] == 0 ? 0 : 4);

				// is the Lc field set to zero ?
				useDefaultDurationAndFrequency = (higherMsg[Lc_INDEX] == 0);

				if (!useDefaultDurationAndFrequency)
				{
					// extract the two-byte values from the higherMsg
					duration = (((higherMsg[5] & 0xff) << 8) + (higherMsg[6] & 0xff));
					frequency = (((higherMsg[7] & 0xff) << 8) + (higherMsg[8] & 0xff));
				}

				// switch on the event code and return the result
				switch (higherMsg[P2_INDEX] & 0xff)
				{
					case 0x01:
						return waitForEvent(true, false, false, useDefaultDurationAndFrequency, duration, frequency, timeout).getBytes();

					case 0x02:
						return waitForEvent(false, true, false, useDefaultDurationAndFrequency, duration, frequency, timeout).getBytes();

					case 0x03:
						return waitForEvent(true, true, false, useDefaultDurationAndFrequency, duration, frequency, timeout).getBytes();

					case 0x04:
						return waitForEvent(false, false, true, useDefaultDurationAndFrequency, duration, frequency, timeout).getBytes();

					case 0x05:
						return waitForEvent(true, false, true, useDefaultDurationAndFrequency, duration, frequency, timeout).getBytes();

					case 0x06:
						return waitForEvent(false, true, true, useDefaultDurationAndFrequency, duration, frequency, timeout).getBytes();

					case 0x07:
						return waitForEvent(true, true, true, useDefaultDurationAndFrequency, duration, frequency, timeout).getBytes();

					default:
						// an unexpected code has been received
						throw new STSCardReaderUnexpectedException();
				}

			case CTR_APPLICATION_SELECTION:
				// extract the information from the higherMsg
				boolean isMultiPageSelection;

				// the page number for which the list of AIDs is to be displayed
				int pageNumber;

				// the value of the device timeout
				long deviceTimeout;

				// for the language code preference list
				String[] languagePreferenceList;

				// for the identifier of the code table to be used to translate the characters in the application labels
				int codeTable;

				// the AID strings to select from
				byte[][] aidStringsInBytes;

				// Only P2 equal to 1 selects multi-page. Every other value is treated as single
				// page.
				if ((higherMsg[P2_INDEX] & 0xff) == 1)
				{
					// this is multi page
					isMultiPageSelection = true;
				}
				else
				{
					// this is single page
					isMultiPageSelection = false;
				}

				// the page number, timeout, language codes and code table must be present
				checkMessageData(higherMsg, Din_INDEX, 14);

				// set the index for the higher message
				int higherMsgIndex = 5;

				pageNumber = higherMsg[higherMsgIndex++] & 0xff;

				// construct the device timeout from four bytes, most significant first
				deviceTimeout = ((long) (higherMsg[higherMsgIndex++] & 0xff)) << 24;
				deviceTimeout += (long) ((higherMsg[higherMsgIndex++] & 0xff) << 16);
				deviceTimeout += (long) ((higherMsg[higherMsgIndex++] & 0xff) << 8);
				deviceTimeout += (long) (higherMsg[higherMsgIndex++] & 0xff);

				// collect up to four language codes
				Vector langPrefArrayList = new Vector();

				// extract the information
				for (int i = 0; i < 4; i++)
				{
					// check to see if the string is not all zeroes
					if (higherMsg[higherMsgIndex] != 0 || higherMsg[higherMsgIndex + 1] != 0)
					{
						// Language codes are decoded with the platform default charset.
						langPrefArrayList.addElement(new String(higherMsg, higherMsgIndex, 2));
					}

					higherMsgIndex += 2;
				}

				// transfer the vector element to a string array
				languagePreferenceList = new String[langPrefArrayList.size()];
				langPrefArrayList.copyInto(languagePreferenceList);

				// for the codetable
				codeTable = higherMsg[higherMsgIndex++] & 0xff;

				// split the AID strings at unescaped 0x2C separators
				Vector aidStringsArrayList = new Vector();
				ByteArrayOutputStream currentBytes = new ByteArrayOutputStream();
				boolean isNextCharEscaped = false;

				// go through each byte in turn, up to but not including the final byte
				while (higherMsgIndex < higherMsg.length - 1)
				{
					// A 0x5C not followed by 0x2C is kept literally. If the following byte is
					// itself 0x5C, that byte starts a new escape, so 5C 5C 2C keeps one 0x5C and
					// then a literal 0x2C.
					if (isNextCharEscaped)
					{
						// this byte must be treated differently
						if (higherMsg[higherMsgIndex] == (byte) 0x2C)
						{
							// previous byte was a 0x5C, so this is an escaped 0x2C
							currentBytes.write(0x2C);
							isNextCharEscaped = false;
						}
						else
						{
							// previous byte was a 0x5C which is kept as it is
							currentBytes.write(0x5C);

							// set the flag for the next byte
							isNextCharEscaped = (higherMsg[higherMsgIndex] == (byte) 0x5C);
							if (!isNextCharEscaped)
							{
								currentBytes.write(higherMsg[higherMsgIndex]);
							}
						}
					}
					else if (higherMsg[higherMsgIndex] == (byte) 0x5C)
					{
						// this byte is escaping the next one, set the flag and don't write this char
						isNextCharEscaped = true;
					}
					else if (higherMsg[higherMsgIndex] == (byte) 0x2C)
					{
						// this is a separator for the next block, therefore add this block to the list and restart the byte array outputstream
						aidStringsArrayList.addElement(currentBytes);
						// Consecutive separators produce an empty AID entry, but an empty final
						// segment is dropped by the size test below.
						currentBytes = new ByteArrayOutputStream();
					}
					else
					{
						// this byte has no special meaning so just add it to the outputstream
						currentBytes.write(higherMsg[higherMsgIndex]);
					}

					// go the next higherMsg index
					higherMsgIndex++;
				}

				// a trailing 0x5C is kept as it is
				if (isNextCharEscaped)
				{
					currentBytes.write(0x5C);
				}

				// if after this the current data outputstream has dangling elements add it in
				if (currentBytes.size() > 0)
				{
					aidStringsArrayList.addElement(currentBytes);
				}

				// copy the vector back to an array
				ByteArrayOutputStream[] byteStreams = new ByteArrayOutputStream[aidStringsArrayList.size()];
				aidStringsArrayList.copyInto(byteStreams);

				// convert the array to bytes
				aidStringsInBytes = new byte[byteStreams.length][];

				for (int i = 0; i < aidStringsInBytes.length; i++)
				{
					aidStringsInBytes[i] = byteStreams[i].toByteArray();
				}

				// The device timeout is passed as a long, unlike the int timeouts of the other
				// waits.
				return applicationSelection(isMultiPageSelection, pageNumber, deviceTimeout, languagePreferenceList, codeTable, aidStringsInBytes, timeout).getBytes();

			case CTR_MENU_SELECTION:

				// this is to hold the menu header string
				CodetableString menuHeader;

				// this is to hold the menu options
				CodetableString[] menuOptions;

				// set the index to first display byte
				higherMsgIndex = 5;

				// get the header info
				menuHeader = new CodetableString();
				checkMessageData(higherMsg, higherMsgIndex, 2);
				menuHeader.codetable = higherMsg[higherMsgIndex++];
				menuHeader.string = new byte[higherMsg[higherMsgIndex++] & 0xff];
				checkMessageData(higherMsg, higherMsgIndex, menuHeader.string.length);
				System.arraycopy(higherMsg, higherMsgIndex, menuHeader.string, 0, menuHeader.string.length);
				higherMsgIndex += menuHeader.string.length;

				// get the number of menu options
				checkMessageData(higherMsg, higherMsgIndex, 1);
				// The option count is an unsigned byte, so there are 0 to 255 options. Bytes after
				// the last option are ignored.
				menuOptions = new CodetableString[higherMsg[higherMsgIndex++] & 0xff];

				for (int i = 0; i < menuOptions.length; i++)
				{
					// get the info for this menu option
					menuOptions[i] = new CodetableString();
					checkMessageData(higherMsg, higherMsgIndex, 2);
					menuOptions[i].codetable = higherMsg[higherMsgIndex++];
					menuOptions[i].string = new byte[higherMsg[higherMsgIndex++] & 0xff];
					checkMessageData(higherMsg, higherMsgIndex, menuOptions[i].string.length);
					System.arraycopy(higherMsg, higherMsgIndex, menuOptions[i].string, 0, menuOptions[i].string.length);

					higherMsgIndex += menuOptions[i].string.length;
				}

				// Strings are passed as raw bytes together with their code table byte. No charset
				// conversion takes place here.
				return menuSelection(menuHeader, menuOptions, timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case PRT_GET_PRINTER_STATUS:
				return getPrinterStatus(timeout).getBytes();

			case PRT_SET_PRINT_JUSTIFICATION:
				return setPrintJustification(higherMsg[P2_INDEX] & 0xff, timeout).getBytes();

			case PRT_SET_PRINT_FONT:
				return setPrintFont(higherMsg[P2_INDEX] & 0xff, timeout).getBytes();

			case PRT_SET_PRINT_FORMAT:
				return setPrintFormat(higherMsg[P2_INDEX] & 0xff, timeout).getBytes();

			case PRT_PRINT_TEXT:
				// the text must be present in full
				checkMessageData(higherMsg, 0, Din_INDEX);
				checkMessageData(higherMsg, Din_INDEX, higherMsg[Lc_INDEX] & 0xff);

				// get the number of bytes to extract from higherMsg
				byte[] toPrint = new byte[higherMsg[Lc_INDEX] & 0xff];

				// copy the bytes across
				System.arraycopy(higherMsg, Din_INDEX, toPrint, 0, toPrint.length);

				// send the message to print
				return printText(toPrint, timeout).getBytes();

			case PRT_PAPER_FEED:
				// has the P2 byte got a value of FF
				int numHalfLines = higherMsg[P2_INDEX] & 0xff;

				// P2 of 0xFF requests maximum feed, passed as zero lines with the flag set. Any
				// other P2 is a count of half lines, 0 to 254.
				if (numHalfLines == 0xff)
				{
					// maximum paper feed
					return printerPaperFeed(0, true, timeout).getBytes();
				}
				else
				{
					return printerPaperFeed(numHalfLines, false, timeout).getBytes();
				}

			// -------------------------------------------------------------------------------------------------------------------
			case MCC_GET_ATR:
				return getMemoryCardATR(timeout).getBytes();

			case MCC_READ_MAIN_MEMORY:
				// The message must hold at least 9 bytes: the long length at 4 to 5, the address
				// at 6, and the byte count at 7 to 8. For example, 20 00 10 reads 16 bytes from
				// address 0x20.
				checkMessageData(higherMsg, 0, Lc_INDEX + 5);
				return readMemoryCardBlock(higherMsg[Lc_INDEX + 2] & 0xff, ((higherMsg[Lc_INDEX + 3] & 0xff) << 8) + (higherMsg[Lc_INDEX + 4] & 0xff), timeout).getBytes();

			case MCC_PSC_VERIFICATION:
				// get the psc
				checkMessageData(higherMsg, Lc_INDEX + 2, 3);
				byte[] psc = new byte[3];
				System.arraycopy(higherMsg, Lc_INDEX + 2, psc, 0, psc.length);

				return verifyMemoryCardPSC(psc, timeout).getBytes();

			case MCC_WRITE_MAIN_MEMORY:
				// create the data to write
				checkMessageData(higherMsg, 0, Lc_INDEX + 5);
				// The write length comes from bytes 7 to 8 rather than from the long Lc, and
				// exactly that many data bytes must follow from offset 9.
				byte[] toWrite = new byte[((higherMsg[Lc_INDEX + 3] & 0xff) << 8) + (higherMsg[Lc_INDEX + 4] & 0xff)];
				checkMessageData(higherMsg, Lc_INDEX + 5, toWrite.length);
				System.arraycopy(higherMsg, Lc_INDEX + 5, toWrite, 0, toWrite.length);

				return writeMemoryCardBlock(higherMsg[Lc_INDEX + 2] & 0xff, toWrite, timeout).getBytes();

			case MCC_READ_PROTECTION_MEMORY:
				return readMemoryCardProtection(timeout).getBytes();

			case MCC_READ_PSC_TRY_COUNT:
				return readMemoryCardPSCTryCount(timeout).getBytes();

			// -------------------------------------------------------------------------------------------------------------------
			case OSC_PROCESS_MACRO:
				// get the macro id
				checkMessageData(higherMsg, 0, Lc_INDEX + 4);
				int macroId = ((higherMsg[Lc_INDEX + 2] & 0xff) << 8) + (higherMsg[Lc_INDEX + 3] & 0xff);

				// the data length excludes the two macro id bytes
				checkMessageData(higherMsg, Lc_INDEX + 4, ((higherMsg[Lc_INDEX] & 0xff) << 8) + (higherMsg[Lc_INDEX + 1] & 0xff) - 2);
				byte[] macroData = new byte[((higherMsg[Lc_INDEX] & 0xff) << 8) + (higherMsg[Lc_INDEX + 1] & 0xff) - 2];

				// copy the data
				System.arraycopy(higherMsg, Lc_INDEX + 4, macroData, 0, macroData.length);

				// check whether this is one of the predefined macros
				switch (macroId)
				{
					// These four ids go to dedicated methods. Any other id, including the rest of
					// the 0xFFxx range, falls to processMacro.
					case 0xFF01:
						// calculate a DUKPT MAC
						return macroCalculateDUKPTMAC(macroData, timeout).getBytes();

					case 0xFF02:
						// calculate a master/session MAC
						return macroCalculateMasterSessionMAC(macroData, timeout).getBytes();

					case 0xFF03:
						// load TAK
						return macroLoadTAK(macroData, timeout).getBytes();

					case 0xFF04:
						// load PEK
						return macroLoadPEK(macroData, timeout).getBytes();

					default:
						// process as any other macro
						return processMacro(macroId, macroData, timeout).getBytes();
				}

			case OSC_PROCESS_PIN_MACRO:
				// this is the id of the keypad to use in for the process pin macro
				int readerKeypadId2 = higherMsg[P1_INDEX] & 0xff;

				// get the macro id
				checkMessageData(higherMsg, 0, Lc_INDEX + 6);
				// The macroId variable is reused from the process macro case for the same reason.
				macroId = ((higherMsg[Lc_INDEX + 2] & 0xff) << 8) + (higherMsg[Lc_INDEX + 3] & 0xff);

				// get the language code
				String languageCode = new String(higherMsg, Lc_INDEX + 4, 2);

				// the data length excludes the macro id and language code bytes
				checkMessageData(higherMsg, Lc_INDEX + 6, ((higherMsg[Lc_INDEX] & 0xff) << 8) + (higherMsg[Lc_INDEX + 1] & 0xff) - 4);
				macroData = new byte[((higherMsg[Lc_INDEX] & 0xff) << 8) + (higherMsg[Lc_INDEX + 1] & 0xff) - 4];

				// copy the data
				System.arraycopy(higherMsg, Lc_INDEX + 6, macroData, 0, macroData.length);

				// switch on the macroId
				switch (macroId)
				{
					// PIN macro ids differ from plain macro ids: here 0xFF00 and 0xFF01 are the
					// PIN entry variants.
					case 0xFF00:
						// macro does pin entry with DUKPT
						return macroPINEntryDUKPT(readerKeypadId2, languageCode, macroData, timeout).getBytes();

					case 0xFF01:
						// macro does pin entry with master/session
						return macroPINEntryMasterSession(readerKeypadId2, languageCode, macroData, timeout).getBytes();

					default:
						// process as any other pin macro
						return processPINMacro(readerKeypadId2, macroId, languageCode, macroData, timeout).getBytes();
				}

			// -------------------------------------------------------------------------------------------------------------------
			default:
				// includes STS_APDU_UNDEFINED
				throw new STSCardReaderUnexpectedException();
		}

	}

	/**
	 * This method lets a subclass handle an STS APDU directly.<br>
	 * A null return means the APDU is dispatched in the usual way.
	 */
	protected byte[] processSTSAPDU(int stsAPDUCode, byte[] stsAPDUMessage, int timeout) throws STSCardReaderException
	{
		// Returning null means "not handled", so an override can intercept selected codes and
		// leave the rest to dispatchSTSAPDU.
		return null;
	}

	/**
	 * This method checks that the given number of bytes lies within the message from the offset on
	 */
	private static void checkMessageData(byte[] message, int offset, int length) throws STSCardReaderException
	{
		// Subtracting instead of adding avoids int overflow when the length is large. Failure is
		// reported as STSCardReaderUnexpectedException, unlike the IllegalArgumentException from
		// ReadKeypadSecureCommand.
		if (offset < 0 || length < 0 || message.length - offset < length)
		{
			throw new STSCardReaderUnexpectedException();
		}
	}

	/**
	 * This method decodes the APDU command contained in the message<br>
	 * It returns a value which is used in the sendAndReceive command to call the correct method
	 */
	protected static int decodeSTSAPDUCommand(byte[] stsAPDUMessage) throws STSCardReaderException
	{
		// an empty message has no command
		if (stsAPDUMessage.length == 0)
		{
			// An empty message has no header to decode. It maps to STS_APDU_UNDEFINED, which
			// dispatchSTSAPDU rejects unless processSTSAPDU handles it first. This is the path
			// receive() takes.
			return STS_APDU_UNDEFINED;
		}

		// Any message whose class byte is not 0xFF goes to the card unchanged as an ISO APDU, so
		// this test must stay ahead of the header length check. A short card APDU of one to three
		// bytes is therefore never rejected at this point.
		if (stsAPDUMessage[CLA_INDEX] != (byte) 0xFF)
		{
			// this is not an STS command, so it is an APDU to be exchanged with the card
			return CIC_EXCHANGE_APDU;
		}

		// an STS command carries at least the four header bytes
		checkMessageData(stsAPDUMessage, 0, Lc_INDEX);

		// now check the values of the elements including the class byte in turn
		switch (stsAPDUMessage[INS_INDEX])
		{
			// The instruction byte selects the group, and P1/P2 select the command. Unmatched
			// combinations fall through to the throw at the end.
			case (byte) 0x00:
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Reset reader **********
					return RDR_RESET_READER;
				}
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Power up reader **********
					return RDR_POWER_UP_READER;
				}
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x02)
				{// ******* Power down reader **********
					return RDR_POWER_DOWN_READER;
				}
				if (stsAPDUMessage[2] == (byte) 0x01 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Read version **********
					return RDR_READ_VERSION;
				}
				if (stsAPDUMessage[2] == (byte) 0x01 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Read EMV Module version **********
					return RDR_READ_EMV_MODULE_VERSION;
				}
				if (stsAPDUMessage[2] == (byte) 0x02 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Read capabilities **********
					return RDR_READ_CAPABILITIES;
				}
				if (stsAPDUMessage[2] == (byte) 0x03 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Read date time **********
					return RDR_READ_DATE_AND_TIME;
				}
				if (stsAPDUMessage[2] == (byte) 0x03 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Set date and time **********
					return RDR_SET_DATE_AND_TIME;
				}
				if (stsAPDUMessage[2] == (byte) 0x04 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Native APDU **********
					return RDR_NATIVE_COMMAND;
				}
				break;

			case (byte) 0x01: // Card presence control
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Card insertion status **********
					return CPC_CARD_INSERTION_STATUS;
				}
				if (stsAPDUMessage[2] == (byte) 0x01 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Wait for card insertion **********
					return CPC_WAIT_FOR_INSERTION;
				}
				if (stsAPDUMessage[2] == (byte) 0x02 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Wait for card removal **********
					return CPC_WAIT_FOR_REMOVAL;
				}
				if (stsAPDUMessage[2] == (byte) 0x03 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Card insertion denied **********
					return CPC_CARD_INSERTION_DENIED;
				}
				if (stsAPDUMessage[2] == (byte) 0x03 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Card insertion permitted **********
					return CPC_CARD_INSERTION_PERMITTED;
				}
				if (stsAPDUMessage[2] == (byte) 0x04 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Eject card front **********
					return CPC_EJECT_CARD_FRONT;
				}
				if (stsAPDUMessage[2] == (byte) 0x04 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Eject card rear **********
					return CPC_EJECT_CARD_REAR;
				}
				if (stsAPDUMessage[2] == (byte) 0x05 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Lock card in reader **********
					return CPC_LOCK_CARD_IN_READER;
				}
				if (stsAPDUMessage[2] == (byte) 0x05 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Unlock card from reader **********
					return CPC_UNLOCK_CARD_FROM_READER;
				}
				break;

			case (byte) 0x02: // Contact electrical control
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Power down card **********
					return CEC_POWER_DOWN_CARD;
				}
				if (stsAPDUMessage[2] == (byte) 0x01 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Power up card **********
					return CEC_POWER_UP_CARD;
				}
				if (stsAPDUMessage[2] == (byte) 0x02 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Warm reset card **********
					return CEC_WARM_RESET_CARD;
				}
				break;

			case (byte) 0x03: // Contact interface control
				// Set card profile and set transport protocol match on P1 alone because P2 carries
				// the id.
				if (stsAPDUMessage[2] == (byte) 0x00)
				{// ******* Set card profile **********
					return CIC_SET_CARD_PROFILE;
				}
				if (stsAPDUMessage[2] == (byte) 0x01)
				{// ******* Set transport protocol **********
					return CIC_SET_TRANSPORT_PROTOCOL;
				}
				if (stsAPDUMessage[2] == (byte) 0x02 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Read magnetic stripe **********
					return CIC_READ_MAG_STRIPE;
				}
				if (stsAPDUMessage[2] == (byte) 0x02 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Background read mag stripe enable **********
					return CIC_BACKGROUND_READ_MAG_STRIPE_ENABLE;
				}
				if (stsAPDUMessage[2] == (byte) 0x02 && stsAPDUMessage[3] == (byte) 0x02)
				{// ******* Background read mag stripe track **********
					return CIC_BACKGROUND_READ_MAG_STRIPE_READ_TRACK;
				}
				if (stsAPDUMessage[2] == (byte) 0x02 && stsAPDUMessage[3] == (byte) 0x03)
				{// ******* Background read mag stripe disable **********
					return CIC_BACKGROUND_READ_MAG_STRIPE_DISABLE;
				}
				break;

			// Every P1/P2 pair is accepted for display control. The operation is validated later
			// in dispatch.
			case (byte) 0x04: // Display control
				return DSP_DISPLAY_CONTROL;

			case (byte) 0x05:
				if (stsAPDUMessage[3] == 0x00)
				{// ******* Display text **********
					return DSP_DISPLAY_TEXT;
				}

				if (stsAPDUMessage[3] == 0x01)
				{// ******* Display text using code table **********
					return DSP_DISPLAY_TEXT_USING_CODE_TABLE;
				}
				break;

			case (byte) 0x08: // Numeric keypad control
				if (stsAPDUMessage[3] == 0x00)
				{// ******* Keypad Click **********
					return KPD_KEYPAD_CLICK;
				}
				if (stsAPDUMessage[3] == 0x01)
				{// ******* Keypad Plaintext pin **********
					return KPD_KEYPAD_PLAINTEXT_PIN;
				}
				if (stsAPDUMessage[3] == 0x02)
				{// ******* Keypad Enciphered pin **********
					return KPD_KEYPAD_ENCIPHERED_PIN;
				}
				break;

			case (byte) 0x09: // Numeric keypad control
				if (stsAPDUMessage[3] == 0x00)
				{// ******* Keypad read keystroke **********
					return KPD_READ_KEYSTROKE;
				}
				if (stsAPDUMessage[3] == 0x01)
				{// ******* Keypad read keypad secure **********
					return KPD_READ_KEYPAD_SECURE;
				}
				if (stsAPDUMessage[3] == 0x02)
				{// ******* Keypad read keypad amount **********
					return KPD_READ_KEYPAD_AMOUNT;
				}
				break;

			case (byte) 0x0a: // Status and warning
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Generate beep **********
					return STW_GENERATE_BEEP;
				}
				// Any P2 is accepted because it carries the LED id and state.
				if (stsAPDUMessage[2] == (byte) 0x01)
				{// ******* Set LED or binary indicator **********
					return STW_LED_CONTROL;
				}
				break;

			case (byte) 0x0b: // Card terminal communication
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Cancel wait **********
					return CTR_CANCEL_WAIT;
				}
				break;

			case (byte) 0x0c: // Card terminal communication
				// P2 is not checked here because it is the event mask.
				if (stsAPDUMessage[2] == (byte) 0x00)
				{// ******* Wait for event **********
					return CTR_WAIT_FOR_EVENT;
				}
				break;

			case (byte) 0x0d: // Card terminal communication
				// Application selection accepts any P2 because P2 is the multi-page flag. This
				// check comes first, so P1 = 0 never reaches menu selection.
				if (stsAPDUMessage[2] == (byte) 0x00)
				{// ******* Application selection **********
					return CTR_APPLICATION_SELECTION;
				}
				if (stsAPDUMessage[2] == (byte) 0x01 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Menu selection **********
					return CTR_MENU_SELECTION;
				}
				break;

			case (byte) 0x0e: // Printing
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Get printer status **********
					return PRT_GET_PRINTER_STATUS;
				}
				// These match on P1 only because P2 carries the justification, font or format
				// value, or the feed length.
				if (stsAPDUMessage[2] == 0x01)
				{// ******* Set print justification **********
					return PRT_SET_PRINT_JUSTIFICATION;
				}
				if (stsAPDUMessage[2] == 0x02)
				{// ******* Set print font **********
					return PRT_SET_PRINT_FONT;
				}
				if (stsAPDUMessage[2] == 0x03)
				{// ******* Set print format **********
					return PRT_SET_PRINT_FORMAT;
				}
				if (stsAPDUMessage[2] == 0x10 && stsAPDUMessage[3] == 0x00)
				{// ******* Print text **********
					return PRT_PRINT_TEXT;
				}
				if (stsAPDUMessage[2] == 0x20)
				{// ******* Paper feed **********
					return PRT_PAPER_FEED;
				}
				break;

			case (byte) 0x7f: // On-board security controller
				// The process macro check must stay ahead of the P2 = 0 test. Any other P1 with P2
				// = 0 is a PIN macro, and P1 is the keypad id.
				if (stsAPDUMessage[2] == (byte) 0x00 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Process macro **********
					return OSC_PROCESS_MACRO;
				}

				// P1 is not checked because it holds the keypad id.
				if (stsAPDUMessage[3] == 0x00)
				{// ******* Process pin macro **********
					return OSC_PROCESS_PIN_MACRO;
				}
				break;

			case (byte) 0x82: // Memory card controller
				if (stsAPDUMessage[2] == (byte) 0xb0 && stsAPDUMessage[3] == (byte) 0x00)
				{// ******* Get ATR **********
					return MCC_GET_ATR;
				}
				if (stsAPDUMessage[2] == (byte) 0xb0 && stsAPDUMessage[3] == (byte) 0x01)
				{// ******* Read main memory **********
					return MCC_READ_MAIN_MEMORY;
				}
				if (stsAPDUMessage[2] == (byte) 0xb0 && stsAPDUMessage[3] == (byte) 0x02)
				{// ******* PSC Verification **********
					return MCC_PSC_VERIFICATION;
				}
				if (stsAPDUMessage[2] == (byte) 0xb0 && stsAPDUMessage[3] == (byte) 0x03)
				{// ******* Write main memory **********
					return MCC_WRITE_MAIN_MEMORY;
				}
				if (stsAPDUMessage[2] == (byte) 0xb0 && stsAPDUMessage[3] == (byte) 0x04)
				{// ******* Read protection memory **********
					return MCC_READ_PROTECTION_MEMORY;
				}
				if (stsAPDUMessage[2] == (byte) 0xb0 && stsAPDUMessage[3] == (byte) 0x05)
				{// ******* Read PSC try count **********
					return MCC_READ_PSC_TRY_COUNT;
				}
				break;
		}

		// the command was not recognised
		throw new STSCardReaderUnexpectedException();
	}

	/**
	 * This method resets the reader
	 * These are the mandatory methods of the layer below
	 */
	protected abstract Response resetReader(int timeout) throws STSCardReaderException;

	// optional methods

	/**
	 * This method powers up the reader, default implementation not available
	 */
	protected Response powerUpReader(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		// This is the pattern every optional command follows: the caller receives 8E 04 unless a
		// subclass overrides the method.
		return response;
	}

	/**
	 * This method powers down the reader, default implementation not available
	 */
	protected Response powerDownReader(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method sends APDUs to the card reader module to read the STS solution version string
	 * These are the mandatory methods of the layer below
	 */
	protected abstract ReadVersionResponse readVersion(int timeout) throws STSCardReaderException;

	/**
	 * This method sends APDUs to the card reader module to read the STS solution EMV Module version string
	 * These are the mandatory methods of the layer below
	 */
	protected abstract ReadEMVModuleVersionResponse readEMVModuleVersion(int timeout) throws STSCardReaderException;

	/**
	 * This method asks the reader what it's capabilities are
	 * These are the mandatory methods of the layer below
	 */
	protected abstract ReadCapabilitiesResponse readCapabilities(int timeout) throws STSCardReaderException;

	/**
	 * This nested class implements the response for readVersion
	 * This is returned from the read version methods
	 */
	protected static class ReadVersionResponse extends Response
	{
		/**
		 * variable to hold the version details
		 */
		public String versionDetails = "";

		/**
		 * get the lines as an array of bytes
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// The version text is encoded with the platform default charset, and only on success.
			// Error replies carry no text.
			if (responseCode == Response.COMMAND_SUCCEEDED)
			{
				// assign the string as the additional data
				additionalData = versionDetails.getBytes();
			}

			// send the data back to the super method
			return super.getBytes();
		}
	}

	/**
	 * This nested class implements the response for readEMVModuleVersion
	 * This is returned from the read EMV Module version methods
	 */
	protected static class ReadEMVModuleVersionResponse extends Response
	{
		/**
		 * variable to hold the EMV module version details
		 */
		public String emvModuleVersionDetails = "";

		/**
		 * get the lines as an array of bytes
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			if (responseCode == Response.COMMAND_SUCCEEDED)
			{
				// assign the string as the additional data
				additionalData = emvModuleVersionDetails.getBytes();
			}

			// send the data back to the super method
			return super.getBytes();
		}
	}

	/**
	 * This nested class implements the response for readCapabilities
	 * This is returned from the read capabilities methods
	 */
	protected static class ReadCapabilitiesResponse extends Response implements CardProfileConstants, ReaderDisplayConstants, ReaderKeypadConstants
	{
		/**
		 * These are possible values for the communicationMethod field
		 */
		public static final int
			COMMS_UNDEFINED		= -1,
			COMMS_BY_RS232		= 0,
			COMMS_BY_USB		= 1,
			COMMS_BY_ETHERNET	= 16,
			COMMS_BY_BLUETOOTH	= 17;

		/**
		 * Boolean to say that if present the reader is portable
		 */
		public boolean isPortable = false;

		/**
		 * Enum value to say what the communication method is, by default this will be undefined.
		 */
		public int communicationMethod = COMMS_UNDEFINED;

		/**
		 * Boolean to say whether the reader has an electronic serial number
		 */
		public boolean isElectronicSerialNoPresent = false;

		/**
		 * Boolean to say whether the reader has LED/BinaryIndicators
		 */
		public boolean isLEDsBinaryIndicatorsPresent = false;

		/**
		 * Boolean to say whether the reader has a beeper
		 */
		public boolean isBeeperPresent = false;

		/**
		 * Boolean to say whether the reader has a keypad
		 */
		public boolean isKeypadPresent = false;

		/**
		 * Boolean to say whether the reader has a printer
		 */
		public boolean isPrinterPresent = false;

		/**
		 * Boolean to say whether the reader has a display
		 */
		public boolean isDisplayPresent = false;

		/**
		 * Boolean to say whether the reader supports date & time
		 */
		public boolean isDateTimeSupported = false;

		/**
		 * Boolean to say whether the reader supports magnetic stripe cards
		 */
		public boolean isMagneticStripeSupported = false;

		/**
		 * Boolean to say whether the reader supports smart cards
		 */
		public boolean isSmartCardSupported = false;

		/**
		 * one for each of the 32 card profiles, by default none are supported
		 */
		public boolean[] supportedCardProfiles = new boolean[32];

		/**
		 * boolean is true if the reader is able to retrieve a card
		 */
		public boolean isMSCardCaptureAvailable = false;

		/**
		 * is true if the reader requires a separate action to inserting the card to scan it
		 */
		public boolean isMSSeparateSwipeAction = false;

		/**
		 * is true if a swipe action will take place when the card is removed from the reader
		 */
		public boolean isMSCardReadOnRemovalInSlot = false;

		/**
		 * is true if a swipe action will take place when the card is inserted into the reader
		 */
		public boolean isMSCardReadOnInsertionInSlot = false;

		/**
		 * is true if a motorised magnetic stripe reader is present
		 */
		public boolean isMSMotorisedReaderPresent = false;

		/**
		 * is true if the reader module can read magnetic stripe cards
		 */
		public boolean isMSCardsCanBeRead = false;

		/**
		 * True if the date/time can be displayed
		 */
		public boolean isDTCanBeDisplayed = false;

		/**
		 * True if the date/time can be set
		 */
		public boolean isDTCanBeSet = false;

		/**
		 * True if the date/time can be read
		 */
		public boolean isDTCanBeRead = false;

		/**
		 * inner class to hold the properties of a single display
		 */
		public static class DisplayProperties
		{
			/**
			 * number of columns and rows of each display
			 */
			public int numDisplayColumns = 0, numDisplayRows = 0;
		}

		/**
		 * This can be used to hold the properties of all of the displays available
		 */
		public DisplayProperties[] displaysProperties = new DisplayProperties[0];

		/**
		 * inner class to hold the properties of a single printer
		 */
		public static class PrinterProperties
		{
			/**
			 * the number of characters to a line
			 */
			public int charactersToLine = 0;
		}

		/**
		 * this can be used to hold the properties of all the printers available
		 */
		public PrinterProperties[] printersProperties = new PrinterProperties[0];

		/**
		 * inner class to hold the properties of a single keypad
		 */
		public static class KeypadProperties
		{
			/**
			 * all the key codes available on the keypad
			 */
			public String allAvailableKeyCodes = "";
		}

		/**
		 * this can be used for a keypad module with multiple keypads
		 */
		public KeypadProperties[] keypadsProperties = new KeypadProperties[0];

		/**
		 * number of available LEDs
		 */
		public int maximumLEDs = 0;

		/**
		 * the electronic serial number
		 */
		public String electronicSerialNumber = "";

		/**
		 * get the lines as an array of bytes
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// if the command succeeded then construct the data, otherwise don't
			if (responseCode == Response.COMMAND_SUCCEEDED)
			{
				// The layout is: two general capability bytes, four profile bytes, one magnetic
				// stripe byte, one date/time byte, then zero-terminated display pairs, printer
				// widths and keypad codes, one LED count byte, and a zero-terminated serial
				// number.
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

				// work out the first two bytes
				int generalCapabilitiesBytes = ((isPortable ? 1 : 0) << 12);
				// Bit 12 is portable, bits 9 to 11 are the communication method, and bits 0 to 8
				// are the presence flags. For example, a display (bit 3) plus smart card (bit 0)
				// over USB gives 0x0209.
				generalCapabilitiesBytes += ((isElectronicSerialNoPresent ? 1 : 0) << 8);
				generalCapabilitiesBytes += ((isLEDsBinaryIndicatorsPresent ? 1 : 0) << 7);
				generalCapabilitiesBytes += ((isBeeperPresent ? 1 : 0) << 6);
				generalCapabilitiesBytes += ((isKeypadPresent ? 1 : 0) << 5);
				generalCapabilitiesBytes += ((isPrinterPresent ? 1 : 0) << 4);
				generalCapabilitiesBytes += ((isDisplayPresent ? 1 : 0) << 3);
				generalCapabilitiesBytes += ((isDateTimeSupported ? 1 : 0) << 2);
				generalCapabilitiesBytes += ((isMagneticStripeSupported ? 1 : 0) << 1);
				generalCapabilitiesBytes += ((isSmartCardSupported ? 1 : 0) << 0);

				// construct the remaining bits
				switch (communicationMethod)
				{
					// The values 16 and 17 shift to bit 13, within the 16-bit field. For example,
					// Bluetooth adds 0x2200.
					case COMMS_BY_RS232:
					case COMMS_BY_USB:
					case COMMS_BY_ETHERNET:
					case COMMS_BY_BLUETOOTH:
						// store in the value
						generalCapabilitiesBytes += (communicationMethod << 9);

						// write the lsb of the value first and the msb of the value
						byteArray.write(generalCapabilitiesBytes & 0x00ff);
						// Unlike the other multi-byte fields, these two bytes are written least
						// significant first. The example 0x0209 goes out as 09 02.
						byteArray.write(generalCapabilitiesBytes >> 8);
						break;

					// The communication method must be one of the four defined values. The default
					// of -1 throws, so drivers must set it before success.
					default:
						throw new STSCardReaderUnexpectedException();
				}

				// exactly 32 card profiles are expected
				if (supportedCardProfiles.length != 32)
				{
					// The array is public and replaceable, so its length is checked before it is
					// packed into exactly 32 bits.
					throw new STSCardReaderUnexpectedException();
				}

				// this is to hold the bytes
				long cardProfilesBytes = 0;

				// start from the most significant bit
				for (int i = supportedCardProfiles.length - 1; i >= 0; i--)
				{
					// shift the byte one to the left
					cardProfilesBytes <<= 1;
					// Profile i ends up in bit i. With only EMV (index 1) supported, the four
					// bytes are 00 00 00 02.
					cardProfilesBytes += supportedCardProfiles[i] ? 1 : 0;
				}

				// write the card profile bytes
				byteArray.write((int) ((cardProfilesBytes >> 24) & 0xFF));
				byteArray.write((int) ((cardProfilesBytes >> 16) & 0xFF));
				byteArray.write((int) ((cardProfilesBytes >> 8) & 0xFF));
				byteArray.write((int) ((cardProfilesBytes) & 0xFF));

				// write the card properties
				byteArray.write(((isMSCardCaptureAvailable ? 1 : 0) << 6) +
					((isMSSeparateSwipeAction ? 1 : 0) << 4) +
					((isMSCardReadOnRemovalInSlot ? 1 : 0) << 3) +
					((isMSCardReadOnInsertionInSlot ? 1 : 0) << 2) +
					((isMSMotorisedReaderPresent ? 1 : 0) << 1) +
					((isMSCardsCanBeRead ? 1 : 0) << 0));

				// write the date/time read and write capabilities
				byteArray.write(((isDTCanBeDisplayed ? 1 : 0) << 2) +
					((isDTCanBeSet ? 1 : 0) << 1) +
					((isDTCanBeRead ? 1 : 0) << 0));

				// write the details for the displays
				for (int i = 0; i < displaysProperties.length; i++)
				{
					// ByteArrayOutputStream.write keeps only the low eight bits. A display with
					// zero columns would also read as the terminator.
					byteArray.write(displaysProperties[i].numDisplayColumns);
					byteArray.write(displaysProperties[i].numDisplayRows);
				}

				// write a terminator to show that there are no more displays
				byteArray.write(0x00);

				// write the details for the printers
				for (int i = 0; i < printersProperties.length; i++)
				{
					byteArray.write(printersProperties[i].charactersToLine);
				}

				// write a terminator to show that there are no more printers
				byteArray.write(0x00);

				// write the details for the keypads
				try
				{
					// Key codes are written with no separator between keypads. Only one terminator
					// follows all of them.
					for (int i = 0; i < keypadsProperties.length; i++)
					{
						// write the bytes needed
						byteArray.write(keypadsProperties[i].allAvailableKeyCodes.getBytes());
					}
				}
				catch (IOException e)
				{
					throw new STSCardReaderUnexpectedException(e);
				}

				// write a terminator to show that there are no more keypads
				byteArray.write(0x00);

				// save the number of leds to the buffer
				byteArray.write(maximumLEDs);

				// write the electronic serial number
				try
				{
					// write the bytes needed
					byteArray.write(electronicSerialNumber.getBytes());
				}
				catch (IOException e)
				{
					throw new STSCardReaderUnexpectedException(e);
				}

				// write a zero indicating the end of the serial number
				byteArray.write(0x00);

				// save the byteArray toByteArray() to the super class additionalData
				additionalData = byteArray.toByteArray();
			}

			// send the data back to the super method
			return super.getBytes();
		}
	}

	/**
	 * This nested  class is used for creating response specifically for read date time methods
	 */
	protected static class ReadDateTimeResponse extends Response
	{
		/**
		 * This is the date/ time
		 */
		public Date dateTime = null;

		/**
		 * get the dateTime
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// A null date on success is encoded as a single zero byte instead of the 14-digit
			// string.
			if (responseCode == COMMAND_SUCCEEDED)
			{
				// check to see if the date object is null
				if (dateTime == null)
				{
					// the date object is null reflecting the fact that there is no date data available in the
					// reader, this is represented by returning a byte array containing just a zero
					additionalData = new byte[]{0};
				}
				else
				{
					// create a simple date formatter
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmss");

					// get the date, then convert it to a byte array
					additionalData = formatter.format(dateTime).getBytes();
				}
			}

			// send the data back to the super method
			return super.getBytes();
		}
	}

	/**
	 * This method asks the reader for it's date and time
	 * By default the instruction is reported as not supported
	 */
	protected ReadDateTimeResponse readDateTime(int timeout) throws STSCardReaderException
	{
		ReadDateTimeResponse response = new ReadDateTimeResponse();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method sets the reader's date and time, if response code is command succeeded, then the operation succeeded
	 * By default the instruction is reported as not supported
	 */
	protected Response setDateTime(Date dateToSet, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method sends the native APDU specified.
	 * By default the instruction is reported as not supported
	 */
	protected Response processNativeAPDU(byte[] nativeAPDU, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	// CARD PRESENCE CONTROL methods

	/**
	 * This method requests the reader report whether a card is fully inserted into the reader.
	 * These are the mandatory methods of the layer below
	 */
	protected abstract GetCardInsertionStatusResponse getCardInsertionStatus(int timeout) throws STSCardReaderException;

	/**
	 * This class encapsulates the response from card insertion status requests
	 */
	protected static class GetCardInsertionStatusResponse extends Response
	{
		/**
		 * This is the percentage of the card inserted, set to -1 by default
		 */
		public int percentInserted = -1;

		/**
		 * This method returns the data ready to encode it into the response
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// The percentage is scaled to 0 to 255. For example, 100 becomes 255 and 50 becomes
			// 127.
			if (responseCode == COMMAND_SUCCEEDED)
			{
				// scale the percentage inserted to the 256 values of a byte
				additionalData = new byte[]{(byte) (255 * percentInserted / 100)};
			}

			return super.getBytes();
		}
	}

	/**
	 * This method waits for the card to be inserted into the reader, once inserted a response is given, or a timeout occurs.
	 * If the timeout occurs a response with a timeout message status code is given.
	 * By default the instruction is reported as not supported
	 */
	protected Response waitForCardInsertion(boolean useDefaultOrMostRecentTimeout, boolean useInfiniteTimeout, int deviceTimeout, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method waits for the card to be removed from the reader, once removed a response is given, or a timeout occurs.
	 * If the timeout occurs a response with a timeout message status code is given.
	 * By default the instruction is reported as not supported
	 */
	protected Response waitForCardRemoval(boolean useDefaultOrMostRecentTimeout, boolean useInfiniteTimeout, int deviceTimeout, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method stops cards from being inserted into the reader
	 * By default the instruction is reported as not supported
	 */
	protected Response denyCardInsertion(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method allows cards to be inserted into the reader
	 * By default the instruction is reported as not supported
	 */
	protected Response permitCardInsertion(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method ejects the card from the front
	 * By default the instruction is reported as not supported
	 */
	protected Response ejectCardFront(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method ejects the card from the rear
	 * By default the instruction is reported as not supported
	 */
	protected Response ejectCardRear(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method locks the card inside the reader
	 * By default the instruction is reported as not supported
	 */
	protected Response lockCardInReader(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method unlocks the card inside the reader
	 * By default the instruction is reported as not supported
	 */
	protected Response unlockCardFromReader(int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method turns off power to the smart card
	 * <b>These are the mandatory methods of the layer below</b>
	 */
	protected abstract Response powerDownCard(int timeout) throws STSCardReaderException;

	// CONTACT ELECTRICAL CONTROL methods

	/**
	 * This method powers up the smart card
	 * These are the mandatory methods of the layer below
	 */
	protected abstract PowerUpCardResponse powerUpCard(int timeout) throws STSCardReaderException;

	/**
	 * This method warm resets the smart card
	 * These are the mandatory methods of the layer below
	 */
	protected abstract Response warmResetCard(int timeout) throws STSCardReaderException;

	/**
	 * This class represents the response from power up card requests
	 */
	protected static class PowerUpCardResponse extends Response
	{
		/**
		 * This is the list of the possible additional code for electrical problems with the card
		 */
		public static final int POWER_COULD_NOT_BE_APPLIED_TO_CARD = 500,
			CARD_DRAWING_TOO_MUCH_CURRENT = 501;

		/**
		 * get the bytes
		 * this method needs to be overridden as different status words are required than could be set using this super class
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// this is a temporary byte array containing the data and the last two bytes
			byte[] bytes = new byte[additionalData.length + 2];

			// copy the additional data
			System.arraycopy(additionalData, 0, bytes, 0, additionalData.length);

			// set the last two bytes to whatever the success/error code is
			switch (responseCode)
			{
				// These two codes keep additionalData ahead of an 82 xx status word. Every other
				// code falls back to the base encoding.
				case POWER_COULD_NOT_BE_APPLIED_TO_CARD:
					bytes[bytes.length - 2] = (byte) 0x82;
					bytes[bytes.length - 1] = (byte) 0x00;
					break;

				case CARD_DRAWING_TOO_MUCH_CURRENT:
					bytes[bytes.length - 2] = (byte) 0x82;
					bytes[bytes.length - 1] = (byte) 0x01;
					break;

				default:
					return super.getBytes();
			}

			return bytes;
		}
	}

	/**
	 * This method sets the card profile
	 * By default the instruction is reported as not supported
	 */
	protected Response setCardProfile(int cardProfileId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method sets the transport protocol
	 * These are the mandatory methods of the layer below
	 */
	protected abstract Response setTransportProtocol(int transportProtocolId, int timeout) throws STSCardReaderException;

	// CONTACT INTERFACE CONTROL methods

	/**
	 * This class represents the response from magnetic stripe read commands
	 */
	protected static class ReadMagneticStripeResponse extends Response
	{
		/**
		 * These are the possible values for the status field
		 */
		public static final int STATUS_UNDEFINED = -1,
			STATUS_READ_SUCCEEDED = 0,
			STATUS_READ_ERROR = 1,
			STATUS_DATA_NOT_FOUND = 2,
			STATUS_TRACK_NOT_SUPPORTED = 3;

		/**
		 * This is the class which contains the data for a single track (the default status is undefined)
		 */
		public static class TrackData
		{
			/**
			 * This is the status of the track
			 */
			public int status = STATUS_UNDEFINED;

			/**
			 * This is the data
			 */
			public byte[] trackData = new byte[0];
		}

		/**
		 * This contains the data from all the tracks which were read
		 */
		public TrackData[] tracks = new TrackData[0];

		/**
		 * get the bytes
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// this must only be constructed if the command succeeded
			if (responseCode == Response.COMMAND_SUCCEEDED)
			{
				// this is for the data bytes required
				additionalData = getDataBytes();
			}

			// send the data back to the super method
			return super.getBytes();
		}

		/**
		 * This method constructs the data for the track(s).
		 * It is also used to construct the wait for event response
		 */
		public byte[] getDataBytes() throws STSCardReaderException
		{
			// this stream will be written to for each track
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			// go through all the tracks
			for (int trackI = 0; trackI < tracks.length; trackI++)
			{
				// switch on the status for the data
				switch (tracks[trackI].status)
				{
					// Each track is a status byte followed by a two-byte length, most significant
					// byte first, and then the data. Five bytes of data give 00 00 05 and then the
					// data, and the 65535 limit keeps the length within two bytes.
					case ReadMagneticStripeResponse.STATUS_READ_SUCCEEDED:
						// write the status as a byte, write the two data size bytes, and then write the actual bytes required
						byteStream.write(0x00);

						// check to see if the data fits within the boundaries
						if (tracks[trackI].trackData.length > 65535)
							throw new STSCardReaderUnexpectedException();

						byteStream.write((byte) ((tracks[trackI].trackData.length >> 8) & 0xff));
						byteStream.write((byte) (tracks[trackI].trackData.length & 0xff));

						try
						{
							// write the bytes themselves
							byteStream.write(tracks[trackI].trackData);
						}
						catch (IOException e)
						{
							throw new STSCardReaderUnexpectedException(e);
						}
						break;

					// Error tracks carry their status code and a zero length with no data. For
					// example, data not found is 02 00 00.
					case ReadMagneticStripeResponse.STATUS_READ_ERROR:
					case ReadMagneticStripeResponse.STATUS_DATA_NOT_FOUND:
					case ReadMagneticStripeResponse.STATUS_TRACK_NOT_SUPPORTED:
						// this is an error code, therefore we just write the error code and a two zero bytes
						byteStream.write((byte) tracks[trackI].status);
						byteStream.write(0x00);
						byteStream.write(0x00);
						break;

					// Every track must have its status set. The default of -1 throws.
					default:
						// the status was undefined
						throw new STSCardReaderUnexpectedException();
				}
			}

			// finally return the data
			return byteStream.toByteArray();
		}
	}

	/**
	 * This method reads the tracks of a magnetic stripe card
	 * <b>By default the instruction is reported as not supported</b>
	 */
	protected ReadMagneticStripeResponse readMagneticStripe(boolean useDefaultOrMostRecentTimeout, boolean useInfiniteTimeout, int deviceTimeout, int timeout) throws STSCardReaderException
	{
		ReadMagneticStripeResponse response = new ReadMagneticStripeResponse();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method is used to enable the background read of data from a magnetic stripe card
	 * These are the mandatory methods of the layer below
	 */
	protected abstract EnableBackgroundReadMagStripeResponse enableBackgroundReadMagStripe(int timeout) throws STSCardReaderException;

	/**
	 * This method is used to perform the background reading of the specified track
	 * These are the mandatory methods of the layer below
	 */
	protected abstract BackgroundReadMagStripeResponse backgroundReadMagStripe(int timeout) throws STSCardReaderException;

	/**
	 * This method disables the background reading of data from a magnetic stripe card
	 * These are the mandatory methods of the layer below
	 */
	protected abstract DisableBackgroundReadMagStripeResponse disableBackgroundReadMagStripe(int timeout) throws STSCardReaderException;

	/**
	 * This method sends APDUs to the card reader module
	 * in an attempt to process the APDU input in reference to a smart card
	 * <b>These are the mandatory methods of the layer below</b>
	 */
	protected abstract byte[] processISOCardAPDU(byte[] isoCardAPDU, int timeout) throws STSCardReaderException;

	/**
	 * This class represents the response from the enable background read mag stripe commands
	 */
	protected static class EnableBackgroundReadMagStripeResponse extends Response
	{
		/**
		 * This is the list of additional code values for the enable background read status values
		 */
		public static final int MAGNETIC_CARD_NOT_AVAILABLE_ON_READER = 500,
			COMMAND_NOT_CURRENTLY_VALID = 501,
			BACKGROUND_READ_ALREADY_ENABLED = 502;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// just return the bytes relating to the responses actual status
			switch (responseCode)
			{
				// The extra codes reuse base status words: 500 shares 8E 04 with "not supported"
				// and 502 shares 8E 0C with the background read status.
				case MAGNETIC_CARD_NOT_AVAILABLE_ON_READER:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case COMMAND_NOT_CURRENTLY_VALID:
					return new byte[]{(byte) 0x8e, (byte) 0x09};

				case BACKGROUND_READ_ALREADY_ENABLED:
					return new byte[]{(byte) 0x8e, (byte) 0x0C};

				default:
					// Codes from the base class, including success, are encoded by
					// Response.getBytes.
					return super.getBytes();
			}
		}
	}

	/**
	 * This class represents the response from background read mag stripe commands
	 */
	protected static class BackgroundReadMagStripeResponse extends Response
	{
		/**
		 * This is the list of additional code values for the background read status values
		 */
		public static final int MORE_THAN_THREE_TRACKS_REQUESTED = 500,
			MAGNETIC_CARD_NOT_AVAILABLE_ON_READER = 501,
			ONE_OR_MORE_TRACKS_NOT_READABLE = 502,
			COMMAND_NOT_CURRENTLY_VALID = 503,
			BACKGROUND_READ_DISABLED = 504,
			NO_MAGNETIC_DATA_AVAILABLE = 505;

		/**
		 * These are the possible values for the status field
		 */
		public static final int STATUS_UNDEFINED = -1,
			STATUS_READ_SUCCEEDED = 0,
			STATUS_READ_ERROR = 1,
			STATUS_DATA_NOT_FOUND = 2,
			STATUS_TRACK_NOT_SUPPORTED = 3;

		/**
		 * This is the class which contains the data for a single track (the default status is undefined)
		 */
		public static class TrackData
		{
			/**
			 * This is the status of the track
			 */
			public int status = STATUS_UNDEFINED;

			/**
			 * This is the data
			 */
			public byte[] trackData = new byte[0];
		}

		/**
		 * This contains the data from all the tracks which were read
		 */
		public TrackData[] tracks = new TrackData[0];

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case COMMAND_SUCCEEDED:

					// this stream will be written to for each track
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

					// go through all the tracks
					for (int trackI = 0; trackI < tracks.length; trackI++)
					{
						// switch on the status for the data
						switch (tracks[trackI].status)
						{
							// The status constants are taken from ReadMagneticStripeResponse and
							// have the same values as this class's own, so the track encoding
							// matches a normal read.
							case ReadMagneticStripeResponse.STATUS_READ_SUCCEEDED:
								// write the status as a byte, write the two data size bytes, and then write the actual bytes required
								byteStream.write(0x00);

								// check to see if the data fits within the boundaries
								if (tracks[trackI].trackData.length > 65535)
									throw new STSCardReaderUnexpectedException();

								byteStream.write((byte) ((tracks[trackI].trackData.length >> 8) & 0xff));
								byteStream.write((byte) (tracks[trackI].trackData.length & 0xff));

								try
								{
									// write the bytes themselves
									byteStream.write(tracks[trackI].trackData);
								}
								catch (IOException e)
								{
									throw new STSCardReaderUnexpectedException(e);
								}
								break;

							case ReadMagneticStripeResponse.STATUS_READ_ERROR:
							case ReadMagneticStripeResponse.STATUS_DATA_NOT_FOUND:
							case ReadMagneticStripeResponse.STATUS_TRACK_NOT_SUPPORTED:
								// this is an error code, therefore we just write the error code and a two zero bytes
								byteStream.write((byte) tracks[trackI].status);
								byteStream.write(0x00);
								byteStream.write(0x00);
								break;

							default:
								// the status was undefined
								throw new STSCardReaderUnexpectedException();
						}
					}

					// save the byte stream bytes
					additionalData = byteStream.toByteArray();

					// Track data sits ahead of 90 00 only on success. All listed error codes
					// return just the status word.
					return super.getBytes();

				case MORE_THAN_THREE_TRACKS_REQUESTED:
					return new byte[]{(byte) 0x8e, (byte) 0x02};

				case MAGNETIC_CARD_NOT_AVAILABLE_ON_READER:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case ONE_OR_MORE_TRACKS_NOT_READABLE:
					return new byte[]{(byte) 0x8e, (byte) 0x05};

				case COMMAND_NOT_CURRENTLY_VALID:
					return new byte[]{(byte) 0x8e, (byte) 0x09};

				case BACKGROUND_READ_DISABLED:
					return new byte[]{(byte) 0x8e, (byte) 0x0C};

				case NO_MAGNETIC_DATA_AVAILABLE:
					return new byte[]{(byte) 0x8e, (byte) 0x0D};

				default:
					return super.getBytes();
			}
		}
	}

	/**
	 * This class represents the response from disable background read mag stripe commands
	 */
	protected static class DisableBackgroundReadMagStripeResponse extends Response
	{
		/**
		 * This is the list of additional code values for the disable background read status values
		 */
		public static final int MAGNETIC_CARD_NOT_AVAILABLE_ON_READER = 500,
			COMMAND_NOT_CURRENTLY_VALID = 501,
			BACKGROUND_READ_ALREADY_DISABLED = 502;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// switch on the responsecode and construct the response accordingly
			switch (responseCode)
			{
				case MAGNETIC_CARD_NOT_AVAILABLE_ON_READER:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case COMMAND_NOT_CURRENTLY_VALID:
					return new byte[]{(byte) 0x8e, (byte) 0x09};

				case BACKGROUND_READ_ALREADY_DISABLED:
					return new byte[]{(byte) 0x8e, (byte) 0x0C};

				default:
					return super.getBytes();
			}
		}
	}

	// DISPLAY CONTROL methods

	/**
	 * This method toggles the display on or off
	 * By default the instruction is reported as not supported
	 */
	protected Response setDisplayOn(int readerDisplayId, boolean isDisplayOn, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method toggles the display's backlight on or off
	 * By default the instruction is reported as not supported
	 */
	protected Response setDisplayBacklightOn(int readerDisplayId, boolean isLightOn, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method clears the current display
	 * By default the instruction is reported as not supported
	 */
	protected Response clearDisplay(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method moves the cursor on the specified display to the home position
	 * By default the instruction is reported as not supported
	 */
	protected Response displayCursorGoHome(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method toggles showing a cursor on a display
	 * By default the instruction is reported as not supported
	 */
	protected Response showDisplayCursor(int readerDisplayId, boolean isShowing, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method makes the cursor at a specified display blink
	 * By default the instruction is reported as not supported
	 */
	protected Response blinkDisplayCursor(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method makes the character at the cursor a specified display blink
	 * By default the instruction is reported as not supported
	 */
	protected Response blinkCharacterAtDisplayCursor(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method moves the cursor left one position
	 * By default the instruction is reported as not supported
	 */
	protected Response displayCursorGoLeft(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method moves the cursor right one position
	 * By default the instruction is reported as not supported
	 */
	protected Response displayCursorGoRight(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method moves the cursor to the start of the previous line.
	 * By default the instruction is reported as not supported
	 */
	protected Response displayCursorGoStartPreviousLine(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method moves the cursor to the start of the next line.
	 * By default the instruction is reported as not supported
	 */
	protected Response displayCursorGoStartNextLine(int readerDisplayId, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method displays a specified string at the defined position on the display.
	 * These are the mandatory methods of the layer below
	 */
	protected abstract Response displayText(int readerDisplayId, String text, int displayRow, int displayColumn, int timeout) throws STSCardReaderException;

	/**
	 * This method displays a specified string at the defined position on the display (using code table).
	 * These are the mandatory methods of the layer below
	 */
	protected abstract Response displayTextUsingCodeTable(int readerDisplayId, byte[] text, int displayRow, int displayColumn, int codeTable, int timeout) throws STSCardReaderException;

	// NUMERIC KEYPAD CONTROL methods

	/**
	 * This method configures the duration and frequency of the keypad click sounded when keys are pressed
	 * By default the instruction is reported as not supported
	 */
	protected Response setKeypadClickConfiguration(int readerKeypadId, int keyClickDuration, int keyClickFrequency, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This class represents the response from verify plaintext PIN commands
	 */
	protected static class VerifyPlaintextPINResponse extends Response
	{
		/**
		 * This is the list of additional code values for the verify plaintext PIN status values
		 */
		public static final int PIN_VERIFICATION_FAILED = 500,
			PIN_TRY_LIMIT_EXCEEDED_AUTH_BLOCKED = 501,
			PIN_TRY_LIMIT_EXCEEDED_REF_DATA_INVALID = 502,
			PIN_PAD_FAILURE = 503,
			VERIFICATION_METHOD_NOT_SUPPORTED = 504,
			PIN_VERIFICATION_ABORTED = 505;

		/**
		 * This is the number of retries remaining
		 */
		public int retriesRemaining = -1;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case PIN_VERIFICATION_FAILED:

					// The retry count must fit in the low nibble of the status word. For example,
					// 3 retries remaining gives 63 C3.
					if (retriesRemaining < 0 || retriesRemaining > 15)
					{
						throw new STSCardReaderUnexpectedException();
					}

					// The masking is redundant after the range check but keeps the nibble
					// explicit.
					return new byte[]{(byte) 0x63, (byte) (0xC0 + (retriesRemaining & 0xf))};

				case PIN_TRY_LIMIT_EXCEEDED_AUTH_BLOCKED:
					return new byte[]{(byte) 0x69, (byte) 0x83};

				case PIN_TRY_LIMIT_EXCEEDED_REF_DATA_INVALID:
					return new byte[]{(byte) 0x69, (byte) 0x84};

				case PIN_PAD_FAILURE:
					return new byte[]{(byte) 0x8e, (byte) 0x00};

				case VERIFICATION_METHOD_NOT_SUPPORTED:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case PIN_VERIFICATION_ABORTED:
					// Aborted is reported as FF FF, the same word used for user cancellation
					// elsewhere.
					return new byte[]{(byte) 0xff, (byte) 0xff};

				default:
					return super.getBytes();
			}
		}
	}

	/**
	 * This method verifies a plaintext PIN on an ICC (smart card).<br>
	 * It prompts the cardholder to enter a PIN, then sends it to the card reader for transmission to the ICC.<br>
	 * PIN verification is performed by the ICC
	 * These are the mandatory methods of the layer below
	 */
	protected abstract VerifyPlaintextPINResponse verifyPlaintextPIN(int readerKeypadId, String languageCode, int timeout) throws STSCardReaderException;

	/**
	 * This class represents the response from verify enciphered PIN commands
	 */
	protected static class VerifyEncipheredPINResponse extends Response
	{
		/**
		 * This is the list of additional code values for the verify enciphered PIN status values
		 */
		public static final int PIN_VERIFICATION_FAILED = 500,
			PIN_TRY_LIMIT_EXCEEDED_AUTH_BLOCKED = 501,
			PIN_TRY_LIMIT_EXCEEDED_REF_DATA_INVALID = 502,
			PIN_PAD_FAILED_OR_GET_CHAL_RESP_INVALID = 503,
			VERIFICATION_METHOD_NOT_SUPPORTED = 504,
			PIN_VERIFICATION_ABORTED = 505;

		/**
		 * This is the number of retries remaining
		 */
		public int retriesRemaining = -1;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case PIN_VERIFICATION_FAILED:

					if (retriesRemaining < 0 || retriesRemaining > 15)
					{
						throw new STSCardReaderUnexpectedException();
					}

					return new byte[]{(byte) 0x63, (byte) (0xC0 + (retriesRemaining & 0xf))};

				case PIN_TRY_LIMIT_EXCEEDED_AUTH_BLOCKED:
					return new byte[]{(byte) 0x69, (byte) 0x83};

				case PIN_TRY_LIMIT_EXCEEDED_REF_DATA_INVALID:
					return new byte[]{(byte) 0x69, (byte) 0x84};

				case PIN_PAD_FAILED_OR_GET_CHAL_RESP_INVALID:
					return new byte[]{(byte) 0x8e, (byte) 0x00};

				case VERIFICATION_METHOD_NOT_SUPPORTED:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case PIN_VERIFICATION_ABORTED:
					return new byte[]{(byte) 0xff, (byte) 0xff};

				default:
					return super.getBytes();
			}
		}
	}

	/**
	 * This method verifies an enciphered PIN on an ICC (smart card), using the given public key exponent and modulus.
	 * These are the mandatory methods of the layer below
	 */
	protected abstract VerifyEncipheredPINResponse verifyEncipheredPIN(int readerKeypadId, String languageCode, int exponent, byte[] modulus, int timeout) throws STSCardReaderException;

	/**
	 * This class represents the response from read keystroke commands
	 */
	protected static class ReadKeystrokeResponse extends Response implements ReaderCharCodeConstants
	{
		/**
		 * This holds the byte of the key which was pressed
		 */
		public byte keystroke = 0x00;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			if (responseCode == Response.COMMAND_SUCCEEDED)
			{
				// set the additional data bytes to be one of the bytes returned
				additionalData = getDataBytes();
			}

			// send the data back to the super method
			return super.getBytes();
		}

		/**
		 * This method constructs the data bytes for this response. It is also used in the wait for event response
		 */
		public byte[] getDataBytes() throws STSCardReaderException
		{
			// A single byte, also used as the payload of a key-pressed event.
			return new byte[]{keystroke};
		}
	}

	/**
	 * This method reads a single keystroke from the keypad
	 * These are the mandatory methods of the layer below
	 */
	protected abstract ReadKeystrokeResponse readKeystroke(int readerKeypadId, boolean useDefaultOrMostRecentTimeout, boolean useInfiniteTimeout, int deviceTimeout, int timeout) throws STSCardReaderException;

	/**
	 * This class represents the response from the read keypad secure commands
	 */
	protected static class ReadKeypadSecureResponse extends Response implements ReaderCharCodeConstants
	{
		/**
		 * This is the list of additional code values for the read keypad secure status values
		 */
		public static final int COMMAND_CANCELLED_BY_USER = 500;

		/**
		 * This holds the keystrokes presses
		 */
		public byte[] keysPressed = new byte[0];

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case Response.COMMAND_SUCCEEDED:
					// The keys are returned as-is ahead of 90 00. The array is shared, not copied.
					additionalData = keysPressed;
					return super.getBytes();

				case COMMAND_CANCELLED_BY_USER:
					return new byte[]{(byte) 0xff, (byte) 0xff};

				default:
					return super.getBytes();
			}
		}
	}

	/**
	 * This method reads a keypad secure.
	 * By default the instruction is reported as not supported
	 */
	protected ReadKeypadSecureResponse readKeypadSecure(int readerKeypadId, ReadKeypadSecureCommand secureReadCmd, int timeout) throws STSCardReaderException
	{
		ReadKeypadSecureResponse response = new ReadKeypadSecureResponse();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This class represents the response from the read keypad amount commands
	 */
	protected static class ReadKeypadAmountResponse extends Response
	{
		/**
		 * This is the list of additional code values for the read keypad amount status values
		 */
		public static final int COMMAND_CANCELLED_BY_USER = 500;

		/**
		 * This holds the keystrokes presses
		 */
		public byte[] numericKeysPressed = new byte[0];

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case Response.COMMAND_SUCCEEDED:
					additionalData = numericKeysPressed;
					return super.getBytes();

				case ReadKeypadAmountResponse.COMMAND_CANCELLED_BY_USER:
					return new byte[]{(byte) 0xff, (byte) 0xff};

				default:
					return super.getBytes();
			}
		}
	}

	/**
	 * This method reads a keypad because an amount is expected to be entered.
	 * By default the instruction is reported as not supported
	 */
	protected ReadKeypadAmountResponse readKeypadAmount(int readerKeypadId, ReadKeypadSecureCommand secureReadCmd, int timeout) throws STSCardReaderException
	{
		ReadKeypadAmountResponse response = new ReadKeypadAmountResponse();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	// STATUS-WARNING methods

	/**
	 * This method generates a beep on the beeper
	 * These are the mandatory methods of the layer below
	 */
	protected abstract Response generateBeep(boolean useDefaultDurationAndFrequency, int duration, int frequency, int timeout) throws STSCardReaderException;

	/**
	 * This method toggles an LED on or off
	 * By default the instruction is reported as not supported
	 */
	protected Response setLEDorBinaryIndicator(int ledId, boolean isLEDOn, int timeout) throws STSCardReaderException
	{
		Response response = new Response();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method is used to force the reader to terminate the wait state
	 * These are the mandatory methods of the layer below
	 */
	protected abstract void cancelWait() throws STSCardReaderException;

	/**
	 * This class represents the response from the wait for event commands
	 */
	protected static class WaitForEventResponse extends Response
	{
		/**
		 * This is the list of additional code values for the wait for event status values
		 */
		public static final int ALL_REQUESTED_EVENTS_UNAVAILABLE = 500;

		/**
		 * These are the possible values for the event ids
		 */
		public static final int EVENT_UNDEFINED = -1,
			EVENT_CARD_INSERTED_IN_SMART_READER = 1,
			EVENT_MAGNETIC_CARD_SWIPED = 2,
			EVENT_KEY_PRESSED = 4;

		/**
		 * This is the id of the event which triggered the response to be sent
		 */
		public int eventId = EVENT_UNDEFINED;

		/**
		 * This contains the response if it was a magnetic card swiped event
		 */
		public ReadMagneticStripeResponse magneticCardResponse;

		/**
		 * This contains the response if it was a key pressed event
		 */
		public ReadKeystrokeResponse keystrokeResponse;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case Response.COMMAND_SUCCEEDED:

					// switch on the event which occurred
					switch (eventId)
					{
						// The event id is sent as the first byte. Swipe and key events append the
						// corresponding response's data bytes, and card insertion sends the id
						// alone.
						case EVENT_CARD_INSERTED_IN_SMART_READER:

							// set the additional data to the event id only
							additionalData = new byte[]{(byte) eventId};

							// return the bytes
							return super.getBytes();

						case EVENT_MAGNETIC_CARD_SWIPED:

							// this contains details of what card was scanned
							byte[] eventData = magneticCardResponse.getDataBytes();

							// get the event data bytes and use it to construct the additionalData bytes
							additionalData = new byte[eventData.length + 1];
							additionalData[0] = (byte) eventId;

							// copy the array
							System.arraycopy(eventData, 0, additionalData, 1, eventData.length);

							// return the bytes
							return super.getBytes();

						case EVENT_KEY_PRESSED:

							// this contains details of which key was pressed
							eventData = keystrokeResponse.getDataBytes();

							// get the event data bytes and use it to construct the additionalData bytes
							additionalData = new byte[eventData.length + 1];
							additionalData[0] = (byte) eventId;

							// copy the array
							System.arraycopy(eventData, 0, additionalData, 1, eventData.length);

							// return the bytes
							return super.getBytes();

						default:
							// unexpected event id encountered
							throw new STSCardReaderUnexpectedException();
					}

				// 500 maps to 8E 05, the same word as INVALID_PARAMETERS.
				case ALL_REQUESTED_EVENTS_UNAVAILABLE:
					return new byte[]{(byte) 0x8e, (byte) 0x05};

				default:
					return super.getBytes();
			}
		}
	}

	/**
	 * This method waits for an event to occur
	 * By default the instruction is reported as not supported
	 */
	protected WaitForEventResponse waitForEvent(boolean waitForCardInsertedInSmartReader, boolean waitForMagneticSwipe, boolean waitForNonNumericKeyPress, boolean useDefaultDurationAndFrequency, int duration, int frequency, int timeout) throws STSCardReaderException
	{
		WaitForEventResponse response = new WaitForEventResponse();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	// CARD TERMINAL COMMUNICATION methods

	/**
	 * This class implements the application selection response
	 */
	protected static class ApplicationSelectionResponse extends Response
	{
		/**
		 * These are further possible values for the response in addition to those listed in the core class
		 */
		public static final int
			// this can be used if the card goes away during the selection process
			CARD_NOT_PRESENT_OR_FULLY_INSERTED = 0x01F4,

			// the cancel key was pressed
			COMMAND_CANCELLED_BY_USER = 0x1F5;

		/**
		 * This contains the index of the result of the selection, by default it is -1 as a negative index can't otherwise occur
		 */
		public int indexOfAIDSelection = -1;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case COMMAND_SUCCEEDED:
					// Only the low eight bits of the index are sent, so the index must be 0 to
					// 255.
					additionalData = new byte[]{(byte) indexOfAIDSelection};
					return super.getBytes();

				case CARD_NOT_PRESENT_OR_FULLY_INSERTED:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case COMMAND_CANCELLED_BY_USER:
					return new byte[]{(byte) 0xff, (byte) 0xff};

				default:
					// use the standard response codes
					return super.getBytes();
			}
		}
	}

	/**
	 * This method is used to select an application from the AIDs given.
	 * By default the instruction is reported as not supported
	 */
	protected ApplicationSelectionResponse applicationSelection(boolean isMultiPageSelection, int pageNumber, long deviceTimeout, String[] languagePreferenceList, int codeTable, byte[][] aidStringsInBytes, int timeout) throws STSCardReaderException
	{
		ApplicationSelectionResponse response = new ApplicationSelectionResponse();
		response.responseCode = Response.INSTRUCTION_NOT_SUPPORTED_BY_READER;
		return response;
	}

	/**
	 * This method is used to display a menu
	 * These are the mandatory methods of the layer below
	 */
	protected abstract MenuSelectionResponse menuSelection(CodetableString menuHeader, CodetableString[] menuOptions, int timeout) throws STSCardReaderException;

	// PRINT methods

	protected abstract GetPrinterStatusResponse getPrinterStatus(int timeout) throws STSCardReaderException;

	protected abstract Response setPrintJustification(int printJustification, int timeout) throws STSCardReaderException;

	protected abstract Response setPrintFont(int printFont, int timeout) throws STSCardReaderException;

	protected abstract Response setPrintFormat(int printFormat, int timeout) throws STSCardReaderException;

	protected abstract Response printText(byte[] text, int timeout) throws STSCardReaderException;

	protected abstract Response printerPaperFeed(int numLines, boolean isMaximumFeed, int timeout) throws STSCardReaderException;

	// MEMORY card CONTROLLER methods

	protected abstract Response getMemoryCardATR(int timeout) throws STSCardReaderException;

	protected abstract Response readMemoryCardBlock(int memoryAddress, int numBytes, int timeout) throws STSCardReaderException;

	protected abstract VerifyMemoryCardPSCResponse verifyMemoryCardPSC(byte[] psc, int timeout) throws STSCardReaderException;

	protected abstract Response writeMemoryCardBlock(int memoryAddress, byte[] data, int timeout) throws STSCardReaderException;

	protected abstract Response readMemoryCardProtection(int timeout) throws STSCardReaderException;

	protected abstract ReadMemoryCardPSCTryCountResponse readMemoryCardPSCTryCount(int timeout) throws STSCardReaderException;

	// ON BOARD SECURITY CONTROLLER methods

	protected abstract ProcessMacroResponse processMacro(int macroId, byte[] macroData, int timeout) throws STSCardReaderException;

	protected abstract ProcessMacroResponse macroCalculateDUKPTMAC(byte[] macroData, int timeout) throws STSCardReaderException;

	protected abstract ProcessMacroResponse macroCalculateMasterSessionMAC(byte[] macroData, int timeout) throws STSCardReaderException;

	protected abstract ProcessMacroResponse macroLoadTAK(byte[] macroData, int timeout) throws STSCardReaderException;

	protected abstract ProcessMacroResponse macroLoadPEK(byte[] macroData, int timeout) throws STSCardReaderException;

	protected abstract ProcessPINMacroResponse processPINMacro(int readerKeypadId, int macroId, String languageCode, byte[] macroData, int timeout) throws STSCardReaderException;

	protected abstract ProcessPINMacroResponse macroPINEntryDUKPT(int readerKeypadId, String languageCode, byte[] macroData, int timeout) throws STSCardReaderException;

	protected abstract ProcessPINMacroResponse macroPINEntryMasterSession(int readerKeypadId, String languageCode, byte[] macroData, int timeout) throws STSCardReaderException;

	// RESPONSE CLASSES FOR ALL METHODS

	/**
	 * This class implements the menu selection response
	 */
	protected static class MenuSelectionResponse extends Response
	{
		/**
		 * These are further possible values for the response in addition to those listed in the core class
		 */
		public static final int
			// one or more of the code tables required to be used in the command is not supported.
			CODE_TABLE_NOT_SUPPORTED_BY_READER = 0x01F4,

			// the cancel key was pressed
			COMMAND_CANCELLED_BY_USER = 0x1F5;

		/**
		 * This contains the index of the result of the selection, by default it is -1 as a negative index can't otherwise occur
		 */
		public int selectedMenuOption = -1;

		/**
		 * Get the bytes to return, this though differ for each method so must be overridden
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			switch (responseCode)
			{
				case Response.COMMAND_SUCCEEDED:
					// The option index is held zero-based but sent one-based. For example, the
					// first option, index 0, is sent as 01.
					additionalData = new byte[]{(byte) (selectedMenuOption + 1)};
					return super.getBytes();

				case CODE_TABLE_NOT_SUPPORTED_BY_READER:
					return new byte[]{(byte) 0x8e, (byte) 0x04};

				case COMMAND_CANCELLED_BY_USER:
					return new byte[]{(byte) 0xff, (byte) 0xff};

				default:
					// use the standard response codes
					return super.getBytes();
			}
		}
	}

	/**
	 * This is the response sent from the get printer status command
	 */
	protected static class GetPrinterStatusResponse extends Response
			implements
			PrintJustificationConstants,
			PrintFontConstants,
			PrintFormatConstants
	{
		/**
		 * These are the possible values for the paper detect status
		 */
		public static final int
			PAPER_DETECT_UNDEFINED = -1,
			PAPER_DETECT_PRINTER_IS_LOADED = 0x00,
			PAPER_DETECT_OUT_OF_PAPER = 0x01,
			PAPER_DETECT_IS_UNAVAILABLE = 0x02;

		/**
		 * This is the status of the paper detection
		 */
		public int paperDetectStatus = PAPER_DETECT_UNDEFINED;

		public int defaultPrintJustification = PRINT_JUSTIFY_UNDEFINED;
		public int defaultPrintFont = PRINT_FONT_UNDEFINED;
		public int defaultPrintFormat = PRINT_FORMAT_UNDEFINED;

		/**
		 * Construct the data to be returned
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// this must only be constructed if the command succeeded
			if (responseCode == Response.COMMAND_SUCCEEDED)
			{
				// construct the data
				additionalData = new byte[]{
					(byte) paperDetectStatus, // paper detect
					(byte) defaultPrintJustification, // default print justification
					(byte) defaultPrintFont, // default print font
					(byte) defaultPrintFormat}; // default print format
			}

			return super.getBytes();
		}
	}

	/**
	 * This is the response sent from verify memory card PSC command
	 */
	protected static class VerifyMemoryCardPSCResponse extends Response
	{
		/**
		 * Number of remaining retries
		 */
		public int retriesRemaining = -1;

		/**
		 * Construct the data to be returned
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// An incorrect PSC reply carries the remaining retries as a leading byte ahead of C2
			// 00. Other codes use the base encoding.
			if (responseCode == SLE4442_PSC_INCORRECT)
			{
				// For example, 2 retries left gives 02 C2 00.
				return new byte[]{(byte) retriesRemaining, (byte) 0xc2, 0x00};
			}
			else
			{
				// use the standard response codes
				return super.getBytes();
			}
		}
	}

	/**
	 * This is the response from the read memory card PSC retry count command
	 */
	protected static class ReadMemoryCardPSCTryCountResponse extends Response
	{
		/**
		 * Number of remaining retries
		 */
		public int retriesRemaining = -1;

		/**
		 * Construct the data to be returned
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			if (responseCode == Response.COMMAND_SUCCEEDED)
			{
				// construct the data
				additionalData = new byte[]{(byte) retriesRemaining};
			}

			return super.getBytes();
		}
	}

	/**
	 * This class is the response sent after certain macros have been called
	 */
	protected static class ProcessMacroResponse extends Response
	{
		/**
		 * This is a possible value in addition to the values defined in the core class
		 */
		public static final int MACRO_PROCESSING_ERROR = 500;

		/**
		 * Construct the small fixed amount of data and return the result
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// this is a temporary byte array containing the data and the last two bytes
			byte[] bytes = new byte[additionalData.length + 2];

			// copy the additional data
			System.arraycopy(additionalData, 0, bytes, 0, additionalData.length);

			// set the last two bytes to whatever the success/error code is
			switch (responseCode)
			{
				// Only this code keeps additionalData ahead of 8E 80. The rest defer to the base
				// class.
				case MACRO_PROCESSING_ERROR:
					bytes[bytes.length - 2] = (byte) 0x8E;
					bytes[bytes.length - 1] = (byte) 0x80;
					break;

				default:
					// use the standard response codes
					return super.getBytes();
			}

			return bytes;
		}
	}

	/**
	 * This class is the response sent after certain macros have been called
	 */
	protected static class ProcessPINMacroResponse extends Response
	{
		/**
		 * These are possible values in addition to the values defined in the core class
		 */
		public static final int
			MACRO_PROCESSING_ERROR = 500,
			TOO_MANY_PIN_ATTEMPTS_IN_INTERVAL = 501,
			PIN_VERIFICATION_ABORTED = 502;

		/**
		 * Construct the small fixed amount of data and return the result
		 */
		public byte[] getBytes() throws STSCardReaderException
		{
			// this is a temporary byte array containing the data and the last two bytes
			byte[] bytes = new byte[additionalData.length + 2];

			// copy the additional data
			System.arraycopy(additionalData, 0, bytes, 0, additionalData.length);

			// set the last two bytes to whatever the success/error code is
			switch (responseCode)
			{
				case MACRO_PROCESSING_ERROR:
					bytes[bytes.length - 2] = (byte) 0x8E;
					bytes[bytes.length - 1] = (byte) 0x80;
					break;

				// These two codes drop any additionalData and return only the status word.
				case TOO_MANY_PIN_ATTEMPTS_IN_INTERVAL:
					return new byte[]{(byte) 0x8e, (byte) 0x0f};

				case PIN_VERIFICATION_ABORTED:
					return new byte[]{(byte) 0xff, (byte) 0xff};

				default:
					// use the standard response codes
					return super.getBytes();
			}

			return bytes;
		}
	}
}
