package sts.common;

//---------------------------------------------------------------------------
/**
* Constants used in the STS package
*/
//---------------------------------------------------------------------------

public interface STSConstants {
    String version = "STS Constants 2.90 27/08/2009";
// Set compulsory debugging output on/off
    boolean STSDEBUG = true;
// Set alternative (occasional) debugging output on/off
public static final boolean STSDEBUGA = false;

// open must equal true
	boolean STS_CLOSED=false,STS_OPEN=true;
// onLine means on a serial link to a PED that is functioning,
// offLine means on a serial link to a PED that has not functioned yet
	boolean STS_OFFLINE=false,STS_ONLINE=true;

	int STS_SYNC=0,STS_ASYNC=1;

// Transaction progress control
	int TXN_CONTINUE=0,TXN_ABORT=1,TXN_CANCEL=2;
// ATR components
	int EXCP=0,STD=1,FULL=2,PCI=3;
	/**
	 * ATR field positions numbered from zero in the order the bytes arrive; TA1 has no entry, so
	 * TB1 is index 2 here.
	 */
	int TS=0,T0=1,TB1=2,TC1=3,TD1=4,TD2=5;
// Protocol types
	boolean PROTOCOL_T0=false,PROTOCOL_T1=true;
	/**
	 * Command APDU offsets. Lc1 equals Lc and Lc2 equals Din because a two-byte length takes
	 * offsets 4 and 5 and moves the data to offset 6 (Din2).
	 */
	int CLA=0,INS=1,P1=2,P2=3,Lc=4,Din=5,Lc1=4,Lc2=5,Din2=6;
// Return codes - responses to card issuer authorisation requests
	byte [] INITIAL_ARC = { 0, 0 };
	/**
	 * Each code is two ASCII bytes: Y approves and Z declines; digit 1 is offline, 2 referral, 3
	 * the UTGO case. Every user shares these array instances, so their contents must never be
	 * written.
	 */
	byte [] OFFLINE_APPROVED = { (byte)'Y',(byte)'1' };
	byte [] REFERRAL_APPROVED = { (byte)'Y',(byte)'2' };
	byte [] UTGO_OFFLINE_APPROVED = { (byte)'Y',(byte)'3' };
	byte [] OFFLINE_DECLINED = { (byte)'Z',(byte)'1' };
	byte [] REFERRAL_DECLINED = { (byte)'Z',(byte)'2' };
	byte[] UTGO_OFFLINE_DECLINED = { (byte)'Z' , (byte)'3' };

// VISA's registered identifier
	byte [] VISA_RID = {(byte)0xa0, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x03};

// Results of attendant's response to displayed banner
// ATTENDANT_DECLINE means decline whatever happened up to that moment
// ATTENDANT_FORCEONLINE means go online whatever would have
// been done instead
// ATTENDANT_APPROVE means approve online if online not attempted,
// offline if offline not attempted,   whatever has already been attempted
     int ATTENDANT_DECLINE = 0;
     int ATTENDANT_FORCEONLINE = 1;
     int ATTENDANT_APPROVE = 2;
	/**
	 * Numbering starts at 1; no state uses 0.
	 */
	int APPROVED_ONLINE=1,APPROVED_OFFLINE=2,APPROVED_MANUAL=3,DECLINED_ONLINE=4,
	DECLINED_OFFLINE=5,WAITING_MAN_CVM=6,WAITING_MANUAL=7,WAITING_CVM=8,
	CANCELLED=9,
	WAITING_AMOUNT=10, WAITING_MANUAL_CARD=11,WAITING_CASHBACK=12;

// Transaction type and card entry mode flags
	byte [] ISO_GOODSnSERVICES={0x00};
	byte [] ISO_CASHONLY={0x01};
	byte [] ISO_CASHBACK={0x09};
	byte [] ISO_REFUND={0x20};
	/**
	 * Entry-mode values overlap transaction-type values (0x01 is both ISO_CASHONLY and ISO_KEYED,
	 * 0x00 both goods and unknown), so a byte only has meaning together with the field it came
	 * from.
	 */
	byte [] ISO_KEYED={0x1};
	byte [] ISO_STRIPE={0x2};
	byte [] ISO_CHIP={0x5};
	byte [] ISO_UNKNOWN={0x0};

// Card insertion status
	int CARD_OUT=0,CARD_IN=1,CARD_IN_ATR=2,CARD_OUT_MSR=3,CARD_IN_MSR=4,
	CARD_IN_ATR_MSR=5,CARD_HALF_IN_HALF_OUT=6,CARD_HALF_IN_HALF_OUT_MSR=7,
	CARD_JAMMED=8;

// Card acceptor online/offline status
	int READER_ON_LINE=99,READER_OFF_LINE=100,
	READER_UNINITIALISED=101;

// Literals used for language selected in application,cardHolder
	String DANISH="da",ENGLISH="en",FINNISH="fi",FRENCH="fr",GERMAN="de",
	ITALIAN="it",PORTUGUESE="pt",SPANISH="es",WELSH="cy";

// Language to use where not specified
	String DEFAULTLANGUAGECODE=ENGLISH;

	int DEFAULT_CODE_TABLE_INDEX = 1;
	/**
	 * -1 is never a valid array index, so it cannot be mistaken for a real table.
	 */
	int UNSPECIFIED_CODE_TABLE_INDEX = -1;

// Default lines for displays
	int BANNER_PLEASEWAIT			= 0;
	int BANNER_TESTING			= 1;
	int BANNER_INSERTCARD		= 2;
	int BANNER_REMOVECARD		= 3;

	int _INSERTCARD			= 4;
	int _REMOVECARD			= 5;
	int _PLEASEWAIT			= 6;
	int APPLICATION_PROMPT			= 7;
	int PROCERROR_PLEASEWAIT		= 8;
	int AMOUNT_				= 9;
	int _NOTACCEPTED			= 10;
	int PINOK_PLEASEWAIT			= 11;
	int BADPIN_PLEASEWAIT			= 12;
	int TRYAGAIN_				= 13;
	int LASTTRY_				= 14;
	int _LASTTRY			= 15;
	int _CANCELLED		= 16;
	int PINLOCKED_CALLISSUER		= 17;
	int REFUND_				= 18;
	int APPLICATION_NAME_ONLY		= 19;
	int LANGUAGE_PROMPT			= 20;
	int LANGUAGE_ONLY			= 21;
	int TRY_APPLICATION_AGAIN		= 22;
	int PRE_APPLICATION_NAME		= 23;
	int POST_APPLICATION_NAME		= 24;
	int _ENTERPIN		= 25;
	int BLANK1				= 26;
	int BLANK2				= 27;
	int BLANK3				= 28;
	int BLANK4				= 29;
	int APPNAME_AMOUNT_			= 30;
	int APPNAME_REFUND_			= 31;
	int ACCOUNT_TYPE_PROMPT			= 32;
	int TRY_ACCOUNT_TYPE_AGAIN		= 33;
	int CONFIRM_AMOUNT_PROMPT		= 34;

	/**
	 * Key and status messages start at 50, leaving 35 to 49 unassigned after the display lines
	 * above.
	 */
	int ENTER				= 50;
	int PIN					= 51;
	int CLEAR_TO_CANCEL			= 52;
	int CLEAR_TO_CORRECT			= 53;
	int ENTER_TO_ACCEPT			= 54;
	int PIN_PAD_MISSING_IMAGES		= 55;
	int LOST_COMMS				= 60;

// Debugging banner messages
int _PLEASEWAIT_APPLICATION_SELECTED = 70;
int _NO_APPLICATION_SELECTED = 71;
int _INVALID_LANGUAGE_KEYPRESS	= 72;
int _BEFORE_APPLICATION_PROMPT	= 73;
int _INVALID_APPLICATION_KEYPRESS = 74;
int _DELAY_BEFORE_PIN = 75;
int _INVALID_ACCOUNT_TYPE_KEYPRESS = 76;
int DEBUG_BEFORE_TRANSACTION	= 78;
int _BEFORE_PIN			= 79;

// Messages for Hostlink

int _HOSTLINK_BEFORE_PIN		= 401;
/**
 * Hostlink uses the 400s and WIC the 300s, keeping both groups clear of the identifiers below 100.
 */
int HOSTLINK_BILL_COMPLETE		= 402;
int HOSTLINK_PAYMENT_DECLINED	= 403;
int HOSTLINK_PAYMENT_CANCELLED	= 404;

// Messages for WIC OPT
int			_NOTWICCARD					=301;
int			_OUTOFSTATE					=302;
int			RETURNTOCLINIC				=303;
int			BADWICPIN_PLEASEWAIT        =304;
int			WICPINTRYLIM_PLEASEWAIT     =305;
int			WICABORTED					=306;
int			WICCARDHOLDERPROMPT			=307;
int			WICCARDHOLDERACCEPT_WAIT	=308;
int			WICCARDHOLDERREJECT			=309;
// Message used while updating card under WIC
int			_UPDATINGCARD				=310;

}
