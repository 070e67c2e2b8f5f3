/*
 * Fixed field widths, start offsets, header characters, action and mode codes, and error codes
 * shared by both ends of the text protocol; STSIPCommChannel implements the interface to use them
 * unqualified. Each offset follows from the widths before it, giving header 0, combined length 1,
 * source ID 5, command ID 9 and timeout 11.
 */
package sts.msginterface;

/**
   All constants and data needed for both peers of the message interface
   (Server and client)
*/
public interface STSMsgConstants 
{
	public static final String version = "STS Message Constants 1.0 26/11/2004";
	
	public final static char I_HEADER = 'I';
	public final static char T_HEADER = 'T';
	public final static char R_HEADER = 'R';
	public final static char C_HEADER = 'C';
	public final static char E_HEADER = 'E';
	
	public final static int HEADER_LEN = 1;
	public final static int HEADER_IDX = 0;
	public final static int COMBINED_LENGTH_LEN = 4;
	public final static int COMBINED_LENGTH_IDX = 1;
	public final static int SOURCE_ID_LEN = 4;
	public final static int SOURCE_ID_IDX = 5;
	public final static int COMMAND_ID_LEN = 2;
	public final static int COMMAND_ID_IDX = 9;
	public final static int TREFLEN_LEN = 2;
	public final static char YES = 'Y';
	public final static char NO = 'N';
	public final static int IP_LEN_IDX = 15;
	public final static int IP_IDX = 19;
	public final static int RETURN_IP_PORT_LEN = 6;
	public final static int OPERATION_MODE_LEN = 1;
	
	public final static int ERROR_CODE_LEN = 4;
	public final static int VARIABLE_LENGTH_LEN = 4;
	
	public final static int ACTION_CODE_LEN = 1;
	public final static int ACTION_CODE_IDX = 15;
	
	public final static int TIMEOUT_LEN = 4;
	public final static int TIMEOUT_IDX = 11;
	
	public final static int TREFLENC_IDX = 15;
	public final static int TREFC_IDX = 17;
	
	public final static int PARCNT_LEN = 1;
	public final static int PARCNT_MAX = 9;
	public final static int PARLEN_LEN = 3;
	
	public final static int TREFLENR_IDX = 11;
	public final static int TREFR_IDX = 13;
	
	public final static int TREST_LEN = 2;
	public final static int SNSST_LEN = 2;
	public final static int PARMLEN_LEN = 4;
	
	public final static int ERRCDE_LEN = 2;
	public final static int ERRCDEX_LEN = 4;
	public final static int ERRTYP_LEN = 1;
	public final static int ERRSEV_LEN = 1;
	public final static int ERRTIM_LEN = 14;
	public final static int ERRMSGLEN_LEN = 3;
	
	public final static int PARAM_LEN = 0x2000;
	
	public final static int EVENT_ID_LEN = 1;
	public final static int EVENT_STA_LEN = 4;
	
	public final static String STATUS_UPDATE_EVENT = "S";
	
	//Asynch/Synch constants
	public final static char ASYNCHRONOUS = 'A';
	public final static char SYNCHRONOUS  = 'S';
	public final static char REMOVE_CHANNEL_ACTION_CODE = 'G';
	public final static char SHUT_RESTART_ACTION_CODE = 'A';
	public final static char SHUT_STOP_ACTION_CODE = 'R';
	public final static char SYNCHRONOUS_OPMODE  = 'A';
	public final static char ASYNCHRONOUS_OPMODE  = 'S';
	
	public final static char GLOBAL_DATASET_SPECIFIER  = '*';
	public final static String EMPTY_STRING = "";
	
	/**
	 * setErrorMessage truncates longer messages to this many characters.
	 */
	public final static int MAX_ERROR_MSG_LENGTH = 256;
	
	/**
	 * Zero matches the errorCode value that createResponse treats as success.
	 */
	public final static int NO_ERROR = 0;
	/**
	 * ERROR_INTERNAL comes from the createResponse checks; the next two come from the parsers.
	 */
	public final static int ERROR_INTERNAL = 1;
	public final static int ERROR_BAD_PARSE_REQUEST = 2;
	public final static int ERROR_BAD_LENGTH = 3;
        public final static int ERROR_DUPLICATE_CHANNEL = 4;
        public final static int ERROR_NOSUCH_CHANNEL = 5;
	public final static int WAIT_FOR_PROCESS_TO_START = 5000;
}
