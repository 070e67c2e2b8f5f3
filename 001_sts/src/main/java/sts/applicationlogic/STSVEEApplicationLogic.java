package sts.applicationlogic;

import java.util.Calendar;
import java.util.Hashtable;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSDate;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * This class performs the processing for a Visa Easy Entry transaction.
 * The records read from the card are stored as BER-TLVs in the iccData Hashtable
 * of the terminal. A tag may be stored only once, except for a few tags whose
 * values may be replaced.
 * <p>
 * <b>Notes on data</b>
 * <br>DF00 is added to the Terminal data holding the Terminal data set of the selected AID.
 * <br>DF07 holds the transaction result and DF09 the transaction state on exit.
 */
public class STSVEEApplicationLogic extends STSApplicationLogic implements STSEMVConstants
{
	private static final String version = "STS Visa Easy Entry Application Logic 1.70 07/12/2001";
	/**
	* Easy Entry TRM result: go online.
	*/
	private final int GOONLINE = 10;
	/**
	* Easy Entry TRM result: approve.
	*/
	private final int APPROVE = 11;
	/**
	* Easy Entry TRM result: decline.
	*/
	private final int DECLINE = 12;
	/**
	* Acquirer result: referral.
	*/
	private final int REFER = 13;
	private STSEMVTerminal et;
	private STSEMVRegistry reg;
	private STSSmartCardReader scr;
	private STSLogging log;
	private STSBusinessLogic cps;
	private STSEMVTransaction tr;
	private Calendar transactionTime;
	private boolean terminalOfflineOnly = false;
	private static final int CVM_NOW = 1;
	private static final int CVM_LATER = 2;
	/**
	 * Static, so all instances share it. doApplicationLogic clears it on entry, and its finally
	 * block reads it to decide between powering the card off and leaving it for another AID.
	 */
	private static boolean endVeeNow = false;
	private byte[] opmode;
	private STSBerTlv tlv;
	private String terminalDataset; //the AID related Terminal data set
	private int tno; //the STSEMVTransaction transaction number
	private byte[] arc;//authorisation response code from issuer or terminal
	private byte[] trslt; //returned transaction result
	private long amount; //the auth amount
	private long floorLimit; //the floor limit applicable to this AID
	private long cashBack; //the cash back amount
	private int targetPercentRandomSelection; //percent random selection target
	private long thresholdBiasedRandomSelection; //threshold value for biased random selection
	private int maximumBiasedRandomSelection; //maximum percent target for biased random selection
	private byte[] trstate; //transaction state

	/**
	* Constructor.
	* Should not be called unless subclassing.
	* @throws STSApplicationLogicException
	*/
	public STSVEEApplicationLogic() throws STSApplicationLogicException
	{
	}

	/**
	* Argument contructor.
	* This constructor is used for normal instantiation.
	* @param transaction the STSEMVTransaction
	* @throws STSApplicationLogicException
	*/
	public STSVEEApplicationLogic( STSEMVTransaction transaction ) throws STSApplicationLogicException
	{
		super( transaction );
		tr = transaction;
		et = transaction.terminal;
		reg = transaction.terminal.emvRegistry;
		cps = transaction.terminal.cardPaymentSystem;
		scr = transaction.terminal.smartCardReader;
		log = transaction.terminal.logging;
		//perform startup processing
		transactionTime = Calendar.getInstance();
		try
		{
			//create an STSBerTlv in the Terminal data containing the Terminal dataset for this AID
			terminalDataset = et.selectedAid.getDataset();
			et.terminalData.put( "DF00", new STSBerTlv( "DF00", terminalDataset.length(), terminalDataset.getBytes() ) );
			//set the values for the matched AID and dataset
			STSBerTlv tlvOld = STSEMVRegistry.getBerTlv( et.terminalData, "9F06" );
			// The new 9F06 takes its name, format and length bounds from the existing registry
			// entry, which it then replaces.
			STSBerTlv tlvNew = new STSBerTlv( "9F06", et.selectedAid.getLength(), new byte[et.selectedAid.getLength()] );
			tlvNew.setName( tlvOld.getName() );
			tlvNew.setFormat( tlvOld.getFormat() );
			tlvNew.setExcludefromDol( tlvOld.isExcludefromDol() );
			tlvNew.setLengthMax( tlvOld.getLengthMax() );
			tlvNew.setLengthMin( tlvOld.getLengthMin() );
			// The value can only be written while read-write. The length check below runs after
			// the copy, against bounds taken from the old entry.
			tlvNew.setReadWrite();
			System.arraycopy( et.selectedAid.getAid(), 0, tlvNew.getValue(), 0, tlvNew.getLength() );
			tlvNew.setReadOnly();
			if ( tlvNew.getLength() < tlvNew.getLengthMin() || tlvNew.getLength() > tlvNew.getLengthMax() )
				throw new STSApplicationLogicException( "Application ID length: " + tlvNew.getLength() + " out of bounds: " +
					tlvNew.getLengthMin() + "-" + tlvNew.getLengthMax(), true );
			et.terminalData.remove( "9F06" );
			et.terminalData.put( "9F06", tlvNew );
			//update run time Terminal Data, Transaction Date, Transaction Time, and Transaction Sequence Counter
			STSBerTlv tlv = STSEMVRegistry.getBerTlv( et.terminalData, "9A" );
			tlv.setReadWrite();
			tlv.setValue( STSDate.getDateAsLong( transactionTime ) );//YYMMDD format
			tlv.setReadOnly();
			tlv = STSEMVRegistry.getBerTlv( et.terminalData, "9F21" );
			tlv.setReadWrite();
			tlv.setValue( STSDate.getTimeAsLong( transactionTime ) );//HHMMSS format
			tlv.setReadOnly();
			tlv = STSEMVRegistry.getBerTlv( et.terminalData, "9F41" );
			tlv.setReadWrite();
			byte[] transactionNoBytes = tlv.getValue();
			//a counter with all bytes set to 99 is reset to zero
			for ( int ix = 0; ix < transactionNoBytes.length && transactionNoBytes[ix] ==
				(byte) 0x99; ix++ )
			{
				if ( ix >= transactionNoBytes.length - 1 )//all bytes are 99
				{
					for ( int iy = 0; iy < transactionNoBytes.length; iy++ )
						transactionNoBytes[iy] = 0;
				}
			}
			tno = (int) tlv.getValueAsLong();
			tno++;
			// The incremented number is written back into 9F41, so the next transaction continues
			// from it.
			tlv.setValue( tno );
			tlv.setReadOnly();
			//check if Offline only Terminal
			byte ttype = ( ( STSEMVRegistry.getBerTlv( et.terminalData, "9F35", terminalDataset ).getValue() )[0] );
			if ( ttype == (byte) 0x13 || ttype == (byte) 0x23 || ttype == (byte) 0x16 || ttype == (byte) 0x26 ||
				ttype == (byte) 0x36 )//offline only terminal types
			{
				terminalOfflineOnly = true;
			}
			else
			{
				terminalOfflineOnly = false;
			}
			//set the default transaction result in DF07
			tlv = STSEMVRegistry.getBerTlv( et.terminalData, "DF07" );
			// Left read-write because trslt is its value array and is updated throughout the
			// transaction to give the result in DF07.
			tlv.setReadWrite();
			trslt = tlv.getValue();
			trslt[0] = 5;
			//build out arc, add the contents of the supplied INITIAL_ARC
			tlv = STSEMVRegistry.getBerTlv( et.terminalData, "8A" );
			tlv.setReadWrite();
			arc = tlv.getValue();
			// Copies arc.length bytes, so INITIAL_ARC must be at least as long as the 8A value.
			System.arraycopy( STSConstants.INITIAL_ARC, 0, arc, 0, arc.length );
			//get the floor limit
			floorLimit = ( STSEMVRegistry.getBerTlv( et.terminalData, "9F1B", terminalDataset ).getValueAsLong() );
			//get the target % for random selection to be online
			targetPercentRandomSelection = (int)STSEMVRegistry.getBerTlv( et.terminalData, "DF01", terminalDataset ).getValueAsLong();
			//get the threshold to bias targetPercentRandomSelection
			thresholdBiasedRandomSelection = STSEMVRegistry.getBerTlv( et.terminalData, "DF02", terminalDataset ).getValueAsLong();
			//get the maximum value of percent random selection
			maximumBiasedRandomSelection = (int)STSEMVRegistry.getBerTlv( et.terminalData, "DF03", terminalDataset ).getValueAsLong();
			//get the amount value
			amount = STSEMVRegistry.getBerTlv( et.terminalData, "9F02" ).getValueAsLong();
			//get the cashback value
			cashBack = STSEMVRegistry.getBerTlv( et.terminalData, "9F03" ).getValueAsLong();
			//get the Operating Mode
			tlv = STSEMVRegistry.getBerTlv( et.terminalData, "DF0A", terminalDataset );
			// DF0A is optional in the dataset; OPMD_DEFAULT applies when it is absent.
			if ( tlv == null )//set to default
				opmode = OPMD_DEFAULT;
			else
				opmode = tlv.getValue();
			//if it is a special cashback amount,
			//it is better to make the cashback part of the amount
			if ( ( opmode[0] & 0x80 ) != 0 )//if special cashback
				amount += cashBack;
			//otherwise the cashback must not exceed the amount
			else if ( cashBack > amount )
			{
				// Without special cashback, a cashback larger than the amount aborts construction.
				throw new STSApplicationLogicException( "cashback exceeds transaction amount: " +
					cashBack + ">" + amount, true );
			}
			//the Issuer Script Results data object must be present
			if ( STSEMVRegistry.getBerTlv( et.terminalData, "DF04" ) == null )
				throw new NullPointerException( "ISR" );
			//set the initial transaction state in DF09
			tlv = STSEMVRegistry.getBerTlv( et.terminalData, "DF09" );
			// Left read-write for the same reason: trstate is set in the finally block of
			// doApplicationLogic.
			tlv.setReadWrite();
			trstate = tlv.getValue();
			trstate[0] = 0;
		}
		catch ( NullPointerException npe )//if mandatory Terminal data cannot be found
		{
			// Every NullPointerException in the block lands here, including a required tag absent
			// from terminalData, a 9F06 entry that cannot be found, and the one thrown for a
			// missing DF04.
			throw new STSApplicationLogicException( "mandatory Terminal data is missing", true );
		}
		catch ( STSBerTlvException e )//if mandatory Terminal data cannot be converted
		{
			throw new STSApplicationLogicException( "mandatory Terminal data would not convert: " +
				e.toString(), true );
		}
	}
	//public methods
	/**
	* Return the package version.
	* @return version
	*/
	public static String getVersion()
	{
		return version;
	}
	/**
	* Perform the Visa Easy Entry Application Logic for this Application.
	* <p>After processing, the transaction result is indicated in DF07 and
	* the state of the transaction in DF09.
	* @throws STSApplicationLogicException
	*/
	public void doApplicationLogic() throws STSApplicationLogicException
	{
		endVeeNow = false;
		log.log( this, tno, 1,
			"starting Visa Easy Entry transaction " + tno );//DEBUG
		try
		{
			//Initial processing:
			et.issuerData = new Hashtable();
			//get card DFName
			STSBerTlv tlvDfname = STSEMVRegistry.getBerTlv( et.iccData, "84" );
			if ( tlvDfname == null )
				throw new STSApplicationLogicException( "application missing RID", false );
			//by convention the first 5 bytes of the DFName is the RID
			byte[] rid = new byte[5];
			System.arraycopy( tlvDfname.getValue(), 0, rid, 0, rid.length );
			//Easy Entry processing:
			doInitiateApplication( rid );
			doReadEasyEntryData();
			//Process depending on Easy Entry TRM response
			//GOONLINE the transaction is to go online
			//APPROVE the transaction will be approved offline
			//DECLINE the card was on the exception file: the transaction will be declined offline
			int trmr = doEasyEntryTRM();
			switch ( trmr )
			{
				case GOONLINE:
					// Code 9 means Unable To Go Online, which leads to an offline approval.
					if ( terminalOfflineOnly )//offline only terminal Unable To Go Online processing
						doProcessAcquirerReponse( 9 );
					else
					{
						try
						{
							//make the authorisation request online
							doProcessAcquirerReponse( cps.getApproval( et.iccData, et.issuerData, et.terminalData, cps.getApplTimeout() ) );
						}
						catch ( STSBusinessLogicException e )//if an Authorisation System Failure
						{
							log.log( this, tno, 0,
								"Authorisation System Failure: " + e.toString() );
							doProcessAcquirerReponse( 9 );
						}
					}
					break;
				case APPROVE:
					System.arraycopy( STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length );//offline approval arc
					log.log( this, tno, 2,
						"Authorisation Response Code: '" + new String( arc ) + "' OFFLINE APPROVED" );
					trslt[0] = 2;
					break;
				case DECLINE:
					System.arraycopy( STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length );//offline decline arc
					log.log( this, tno, 2,
						"Authorisation Response Code: '" + new String( arc ) + "' OFFLINE DECLINED" );
					trslt[0] = 5;
					break;
				default:
					throw new STSApplicationLogicException( "Easy Entry TRM: unexpected response", true );
			}
			// Reached only when the TRM outcome was fully handled. A non-abort exception skips
			// this, so the finally block records state 10 and leaves the card powered for another
			// AID.
			endVeeNow = true;
		}
		//catch STSApplicationLogicException
		catch ( STSApplicationLogicException e )//if exception from Easy Entry processing
		{
			if ( e.isAbort() )//abort the transaction
			{
				// Set so the finally block powers the card off; trslt 5 then maps to state 11
				// before the exception is rethrown.
				endVeeNow = true;
				trslt[0] = 5;
				log.log( this, tno, 0,
					"!TRANSACTION ABORTED! " + e.toString() );
				throw e;
			}
			else
				log.log( this, tno, 0,
					"processing terminated: " + e.toString() );
		}
		finally
		{
			if ( endVeeNow )//not inserting the card again
			{
				scr.cardOff();
				//set tr_state and write messages
				switch ( trslt[0] )
				{
					case 1:
					case 2:
						trstate[0] = 6;
						log.log( this, tno, 1,
							"Exiting for external CVM" );
						break;
					case 3:
						trstate[0] = 8;
						log.log( this, tno, 1,
							"Exiting for external CVM and referral" );
						break;
					default:
						trstate[0] = 11;
						log.log( this, tno, 1,
							"Completed" );
						break;
				}
			}
			else
			{
				trstate[0] = 10;
				log.log( this, tno, 1,
					"Exiting to try another AID" );
			}
		}
	}
	/**
	* Method to handle the various Acquirer responses received.
	* @param authResponseCode the acquirer response, or 9 if unable to go online
	* @return int 11 - APPROVE 12 - DECLINE 13 - REFER
	*/
	private int doProcessAcquirerReponse( int authResponseCode )
	{
		//take the authorisation response code returned by the issuer, if any
		if ( et.issuerData.containsKey( "8A" ) )
		{
			// The issuer's 8A replaces the terminal's arc, so it must be at least as long. This
			// local arc hides the field.
			byte[] arc = STSEMVRegistry.getBerTlv( et.issuerData, "8A" ).getValue();
			System.arraycopy( arc, 0, this.arc, 0, this.arc.length );
		}
		switch ( authResponseCode )
		{
			case 1:
				log.log( this, tno, 1,
					"Acquirer response: '" + new String( arc ) + "' ONLINE APPROVED (" +
					authResponseCode + ")" );
				trslt[0] = 1;
				return APPROVE;
			case 2:
				// The registry setting decides whether a referral declines (result 5) or is
				// referred (result 3).
				if ( reg.isDeclineReferrals() )
				{
					log.log( this, tno, 1,
						"Acquirer response: '" + new String( arc ) + "' REFERRAL (" +
						authResponseCode + ") [Default Action: Decline]" );
					trslt[0] = 5;
					return DECLINE;
				}
				else
				{
					log.log( this, tno, 1,
						"Acquirer response: '" + new String( arc ) + "' REFERRAL (" +
						authResponseCode + ") [Default Action: Approve]" );
					trslt[0] = 3;
					return REFER;
				}
			case 5:
				log.log( this, tno, 1,
					"Acquirer response: '" + new String( arc ) + "' ONLINE DECLINED (" +
					authResponseCode + ")" );
				trslt[0] = 4;
				return DECLINE;
			// Capture card is recorded as an online decline, result 4.
			case 4:
				log.log( this, tno, 1,
					"Acquirer response: '" + new String( arc ) + "' CAPTURE CARD (" +
					authResponseCode + ")" );
				trslt[0] = 4;
				return DECLINE;
			// Unable To Go Online overwrites any issuer arc with UTGO_OFFLINE_APPROVED and
			// approves offline.
			case 9:
				if ( terminalOfflineOnly )
					log.log( this, tno, 1,
						"**OFFLINE ONLY TERMINAL**" );
				else
					log.log( this, tno, 1,
						"Acquirer response: " + "UNABLE TO GO ONLINE (" + authResponseCode + ")" );
				//set actual result and return value for Unable To Go Online
				System.arraycopy( STSConstants.UTGO_OFFLINE_APPROVED, 0, arc, 0, arc.length );
				log.log( this, tno, 2,
					"Authorisation Response Code: '" + new String( arc ) + "'" );
				trslt[0] = 2;
				return APPROVE;
			// Any other code is treated as an online decline.
			default://unknown Acquirer code
				log.log( this, tno, 1,
					"Acquirer response: '" + new String( arc ) + "' UNKNOWN (" + authResponseCode + ")" );
				trslt[0] = 4;
				return DECLINE;
		}
	}
	/**
	* Store a BerTlv in the iccData Hashtable.
	* Recursively store all BerTlvs in a Constructed BerTlv tree.
	* If overwrite is true, existing data objects with the same tag are replaced.
	* @param tlv The BerTlv to store, may be an STSBerTlv tree.
	* @param overwrite Set if all data objects can be replaced.
	* @throws STSApplicationLogicException
	* @throws STSRegistryException
	* @throws STSBerTlvException
	*/
	private void storeIccData( STSBerTlv tlv, boolean overwrite )
		throws STSRegistryException, STSApplicationLogicException, STSBerTlvException
	{
		if ( !tlv.isConstructed() )//primitive data object
		{
			// Data objects the registry does not accept are skipped without error.
			if ( reg.checkEmv311BerTlv( tlv, null, false ) )//no exception if locate fails
			{
				String tag = tlv.getTag();
				// With overwrite set, the old entry is removed first, so the duplicate check below
				// never fires.
				if ( overwrite )
					et.iccData.remove( tag );
				//these tags may be stored again, replacing the previous value
				if ( et.iccData.containsKey( tag ) && tag.compareTo( "9F26" ) != 0 &&
					tag.compareTo( "9F36" ) != 0 && tag.compareTo( "9F27" ) != 0 &&
					tag.compareTo( "9F10" ) != 0 && tag.compareTo( "9F13" ) != 0 &&
					tag.compareTo( "9F17" ) != 0 )
					throw new STSApplicationLogicException( "ICC data already contains Tag '" + tag + "'", true );
				// For example, a second 5F20 in a later record aborts the transaction, while a
				// second 9F36 replaces the first.
				et.iccData.put( tag, tlv );
			}
		}
		else
		{
			//store nested TLVs
			STSBerTlv childTlv = tlv.getFirstSTSBerTLV();
			// Each child is checked against its parent's tag before it is stored.
			if ( childTlv != null && reg.checkEmv311BerTlv( childTlv, tlv.getTag(), false ) )//no exception if locate fails
				storeIccData( childTlv, overwrite );
			while ( ( childTlv = tlv.getNextSTSBerTLV() ) != null )
			{
				if ( reg.checkEmv311BerTlv( childTlv, tlv.getTag(), false ) )//no exception if locate fails
					storeIccData( childTlv, overwrite );
			}
		}
	}
	/**
	* Initiate application processing for specific card.
	* Send Get Processing Options to the card and check that the card and terminal support
	* Visa Easy Entry Payment.
	* @param rid the RID of the AID
	* @throws STSApplicationLogicException
	*/
	private void doInitiateApplication( byte[] rid ) throws STSApplicationLogicException
	{
		//check iccData
		if ( et.iccData != null && !et.iccData.isEmpty() )
		{
			//send Get Processing Options
			log.log( this, tno, 2,
				"sent Get Processing Options", GET_PROCESSING_OPTIONS );//DEBUG
			byte[] response = scr.exchangeAPDU( STSEMVConstants.GET_PROCESSING_OPTIONS, scr.getTimeout() );
			log.log( this, tno, 2,
				"got response to Get Processing Options", response );//DEBUG
			//check for Visa Easy Entry Payment
			if ( reg.isEasyEntrySupported() )
			{
				// Easy Entry requires the card to reject Get Processing Options with 6D00 or 6E00;
				// any other status word, 9000 included, aborts. The response must hold at least
				// two bytes here.
				if ( response[response.length - 1] == (byte) 0x00 &&
					( response[response.length - 2] == (byte) 0x6D || response[response.length - 2] == (byte) 0x6E ) )
				{//the card does not support Get Processing Options: instruction code or class not supported
					//check that the card is a Visa card
					for ( int ix = 0; ix < STSConstants.VISA_RID.length; ix++ )
					{
						if ( rid[ix] != STSConstants.VISA_RID[ix] )
							throw new STSApplicationLogicException( "Visa Easy Entry: not a Visa application", true );
					}
				}
				else
					throw new STSApplicationLogicException( "Visa Easy Entry: incorrect status word " +
						STSPacking.fromPackedByteSpaced( response, response.length - 2, 2 ), true );
			}
			else
				throw new STSApplicationLogicException( "Visa Easy Entry: application not supported", true );
		}
		else
			throw new STSApplicationLogicException( "initial Icc data is missing: application not selected", true );
	}
	/**
	* Read the ICC Easy Entry processing data.
	* Records of SFI 1 are read starting from record 1 until a record is not found.
	* Each record should be a constructed object tagged '70'.
	* The records are recursively interpreted and stored in the iccData Hashtable.
	* <br>Mandatory objects tested are Track 2 Equivalent Data (57), Cardholder Name (5F20)
	* & Track 1 Discretionary Data (9F1F)
	* @throws STSApplicationLogicException
	*/
	private void doReadEasyEntryData() throws STSApplicationLogicException
	{
		log.log( this, tno, 2,
			"starting Read Easy Entry Data" );//DEBUG
		try
		{
			byte[] command = new byte[READ_RECORD.length];
			System.arraycopy( READ_RECORD, 0, command, 0, READ_RECORD.length );
			byte sfi = 0x08;//read SFI1
			int recordNo = 1;
			// Read Record P2 holds the SFI in bits 8-4 and 100 in bits 3-1, meaning P1 is a record
			// number; for SFI 1 this gives 0x0C.
			command[3] = (byte) ( sfi | 0x04 );
			// P1 is one byte, so at most records 1 to 255 are read.
			while ( recordNo < 256 )
			{
				command[2] = (byte) recordNo;
				log.log( this, tno, 2,
					"sent Read Record", command );//DEBUG
				byte[] response = scr.exchangeAPDU( command, scr.getTimeout() );
				log.log( this, tno, 2,
					"got SFI=" + ( ( sfi >> 3 ) & 0x1F ) + " record " + recordNo + ":", response );//DEBUG
				// 6A83 is tested before doStatusWordResponse, which would abort on it. On record 1
				// it means the mandatory record is absent; on a later record it ends the read. The
				// response is assumed to hold at least the two status bytes.
				if ( response[response.length - 2] == (byte) 0x6A && response[response.length - 1] == (byte) 0x83 )//record not found
				{
					if ( recordNo == 1 )
						throw new STSApplicationLogicException( "ICC data missing mandatory object: SFI=1 record 1", true );
					else
					{
						log.log( this, 0, 1,
							"6A83 Record not found" );//DEBUG
						break;
					}
				}
				else
					doStatusWordResponse( response );
				//successful response
				if ( response[response.length - 2] == (byte) 0x90 &&
					response[response.length - 1] == (byte) 0x00 )
				{
					//record OK, interpret it starting with the first tlv
					STSBerTlv tlv = new STSBerTlv( response, 0, response.length - 2 ); //the response contains a single TLV
					// A record not tagged 70 is a non-abort failure, so the transaction leaves
					// with state 10 to try another AID.
					if ( tlv.getTag().compareTo( "70" ) != 0 )
					{
						throw new STSApplicationLogicException( "SFI=" + ( ( sfi >> 3 ) & 0x1F ) +
							" record " + recordNo + " got Tag of '" + tlv.getTag() + "' instead of '" +
							"70" + "'", false );
					}
					//recursively store the STSBerTlv tree
					storeIccData( tlv, false );
					//next record
					recordNo++;
				}
				else//cannot interpret the received status word
					throw new STSApplicationLogicException( STSPacking.fromPackedByte( response, response.length - 2, 2 ) + " Status Word unknown", true );
			}
			//check all mandatory data has been found
			if ( !et.iccData.containsKey( "57" ) )
				throw new STSApplicationLogicException( "ICC data missing mandatory object: Track 2 Equivalent Data", true );
			if ( !et.iccData.containsKey( "5F20" ) )
				throw new STSApplicationLogicException( "ICC data missing mandatory object: Cardholder Name", true );
			if ( !et.iccData.containsKey( "9F1F" ) )
				throw new STSApplicationLogicException( "ICC data missing mandatory object: Track 1 Discretionary Data", true );
		}
		catch ( STSBerTlvException e )
		{
			// Parse and registry errors are also non-abort, so another AID may be tried.
			throw new STSApplicationLogicException( "Read Easy Entry Data: " +
				e.toString(), false );
		}
		catch ( STSRegistryException e )
		{
			throw new STSApplicationLogicException( "Read Easy Entry Data: " +
				e.toString(), false );
		}
		finally
		{
			log.log( this, tno, 1,
				"Read Easy Entry Data complete" );//DEBUG
		}
	}
	/**
	* An implementation of Terminal Risk Management for Easy Entry.
	* A card on the Exception File is declined.
	* Otherwise Floor Limit checking and Random (Transaction) Selection checks are performed.
	* For Biased Random Selection, a floor limit, a target percentage and a maximum percentage must be set.
	* The target percentage is the percentage of transactions that should go online.
	* The amount is compared to the floor limit.  If equal or greater, the transaction should goto
	* online authorisation.  If lower, the amount is compared to the threshold value.
	* If the amount is greater than or equal to the threshold value,
	* the target percentage is increased linearly towards the maximum percentage as the
	* transaction amount increases to the floor limit.
	* A random number between 1 and 99 inclusive is compared to the calculated target percentage.
	* If the random number is less than or equal to the target percentage, the transaction should go online.
	* @return int 10 - GOONLINE 11 - APPROVE 12 - DECLINE
	*/
	private int doEasyEntryTRM()
	{
		log.log( this, tno, 2,
			"starting Easy Entry TRM" );//DEBUG
		// If none of the checks below triggers, the transaction is approved offline.
		int response = APPROVE;//default response: approve offline
		//decline if card on the exception file
		try
		{
			if ( cps.isOnExceptionFile( et.iccData, et.issuerData, et.terminalData, cps.getIoefTimeout() ) )
				response = DECLINE;
		}
		catch ( STSBusinessLogicException e )//if the exception file cannot be accessed
		{
			// A failure to reach the exception file is only logged, and the card is treated as not
			// being on it.
			log.log( this, tno, 0,
				"TRM: cannot access exception file" + e.toString() );
		}
		if ( response == DECLINE )
		{
			STSBerTlv tlvPan = STSEMVRegistry.getBerTlv( et.iccData, "5A" );
			if ( tlvPan != null )
				log.log( this, tno, 1,
					"TRM: card is on exception file", tlvPan.getValue() );//DEBUG
			else
				log.log( this, tno, 1,
					"TRM: card is on exception file" );//DEBUG
		}
		else if ( amount >= floorLimit )
		{
			//transaction >= floor limit
			log.log( this, tno, 2,
				"TRM: over (or equal to) floor limit" );//DEBUG
			response = GOONLINE;
		}
		else if ( amount >= thresholdBiasedRandomSelection )
		{
			//biased random selection
			//a zero value is not acceptable
			int randomNumber;
			do
			{
				// Rounding 100 * Math.random() gives 0 to 100, with 0 and 100 each covering half
				// the width of the other values; rejecting both leaves 1 to 99 with equal
				// probability.
				randomNumber = (int) ( 0.5 + 100 * Math.random() );
			} while ( randomNumber <= 0 || randomNumber >= 100 );
			log.log( this, tno, 2,
				"TRM: Terminal random number is " + randomNumber );//DEBUG
			// This branch runs only when threshold <= amount < floorLimit, so the divisor is
			// positive and the factor lies in [0, 1). Example: threshold 2000, floor limit 10000
			// and amount 6000 give 0.5; with target 10 and maximum 50 the transaction target is 30
			// percent.
			double interpolationFactor = ( ( (double) amount ) - thresholdBiasedRandomSelection ) /
				( ( (double) floorLimit ) - thresholdBiasedRandomSelection );
			//assume maximumBiasedRandomSelection > targetPercentRandomSelection
			double transactionTargetPercent = targetPercentRandomSelection + ( maximumBiasedRandomSelection -
				targetPercentRandomSelection ) * interpolationFactor;
			// With a target of 30, the numbers 1 to 30 go online, which is 30 of the 99 possible
			// values.
			if ( randomNumber <= transactionTargetPercent )
			{
				log.log( this, tno, 2,
					"TRM: biased randomly selected for OLA" );//DEBUG
				response = GOONLINE;
			}
			else
				log.log( this, tno, 2,
					"TRM: under floor limit and not selected biased randomly" );//DEBUG
		}
		else
		{
			//no biased random selection
			//generate a random number in the range 1 to 99
			//a zero value is not acceptable
			int randomNumber;
			do
			{
				randomNumber = (int) ( 0.5 + 100 * Math.random() );
			} while ( randomNumber <= 0 || randomNumber >= 100 );
			log.log( this, tno, 2,
				"TRM: Terminal random number is " + randomNumber );//DEBUG
			// A target of 0 never selects online here; a target of 99 or more always does.
			if ( randomNumber <= targetPercentRandomSelection )
			{
				log.log( this, tno, 2,
					"TRM: randomly selected for OLA" );//DEBUG
				response = GOONLINE;
			}
			else
				log.log( this, tno, 2,
					"TRM: under floor limit and not selected randomly" );//DEBUG
		}
		log.log( this, tno, 1,
			"Terminal Risk Management complete" );//DEBUG
		return response;
	}
	/**
	* Check the response.
	* Check the length of the response (at least 2 bytes).
	* Check the Status Words: either found or severity of errors returned.
	* Status words 62xx and 63xx allow processing to continue.
	* The last 2 bytes of the response are taken as the Status Words.
	* @param response Response from the card (or card reader).
	* @throws STSApplicationLogicException
	*/
	private void doStatusWordResponse( byte[] response ) throws STSApplicationLogicException
	{
		if ( response.length < 2 )//ensure response long enough
			throw new STSApplicationLogicException( "Status Word response too short", true );
		if ( response[response.length - 2] == (byte) 0x90 &&
			response[response.length - 1] == (byte) 0x00 )//normal end
			return;
		switch ( response[response.length - 2] )
		{
			case (byte) 0x82:
				switch ( response[response.length - 1] )
				{
					case (byte) 0x00:
						throw new STSApplicationLogicException( "8200 Power could not be applied to card", true );
					case (byte) 0x01:
						throw new STSApplicationLogicException( "8201 Card is drawing too much current", true );
				}
				// An 82, 8E, 6A, 69, 6E, 6D or 67 status byte with an unlisted second byte falls
				// through to the unknown status word throw.
				break;
			// 62xx and 63xx are warnings and return without error.
			case (byte) 0x62:
				return;
			case (byte) 0x63:
				return;
			case (byte) 0x8E:
				switch ( response[response.length - 1] )
				{
					case (byte) 0x00:
						throw new STSApplicationLogicException( "8E00 Card reader not responding", true );
					case (byte) 0x01:
						// 8E01 to 8E09 are non-abort, which lets another AID be tried; the other
						// reader errors abort.
						throw new STSApplicationLogicException( "8E01 Invalid overall command length", false );
					case (byte) 0x02:
						throw new STSApplicationLogicException( "8E02 Invalid transmitted data length", false );
					case (byte) 0x03:
						throw new STSApplicationLogicException( "8E03 Invalid instruction", false );
					case (byte) 0x04:
						throw new STSApplicationLogicException( "8E04 Instruction not supported by this reader", false );
					case (byte) 0x05:
						throw new STSApplicationLogicException( "8E05 Invalid parameters", false );
					case (byte) 0x06:
						throw new STSApplicationLogicException( "8E06 Transmitted data length does not match Lc", false );
					case (byte) 0x07:
						throw new STSApplicationLogicException( "8E07 Invalid transmitted data", false );
					case (byte) 0x08:
						throw new STSApplicationLogicException( "8E08 Last transmitted byte is not '00'", false );
					case (byte) 0x09:
						throw new STSApplicationLogicException( "8E09 Command not valid at this point", false );
					case (byte) 0x0A:
						throw new STSApplicationLogicException( "8E0A Timeout has expired", true );
					case (byte) 0x80:
						throw new STSApplicationLogicException( "8E80 Native ASCII error message given by reader", true );
					case (byte) 0x81:
						throw new STSApplicationLogicException( "8E81 Card reader general error", true );
					case (byte) 0x82:
						throw new STSApplicationLogicException( "8E82 Card reader communications error", true );
					case (byte) 0x83:
						throw new STSApplicationLogicException( "8E83 Card reader rejected command", true );
					case (byte) 0x84:
						throw new STSApplicationLogicException( "8E84 Card not present or not fully inserted", true );
					case (byte) 0x85:
						throw new STSApplicationLogicException( "8E85 Card not powered up", true );
					case (byte) 0x86:
						throw new STSApplicationLogicException( "8E86 Card interface general error", true );
				}
				break;
			case (byte) 0x6A:
				switch ( response[response.length - 1] )
				{
					case (byte) 0x81:
						throw new STSApplicationLogicException( "6A81 Wrong parameter(s) P1 P2; function not supported", true );
					case (byte) 0x82:
						throw new STSApplicationLogicException( "6A82 Wrong parameter(s) P1 P2; file not found", true );
					case (byte) 0x83:
						throw new STSApplicationLogicException( "6A83 Wrong parameter(s) P1 P2; record not found", true );
					case (byte) 0x86:
						throw new STSApplicationLogicException( "6A86 Incorrect parameters P1 P2", true );
					case (byte) 0x88:
						throw new STSApplicationLogicException( "6A88 Data object not found", true );
				}
				break;
			case (byte) 0x69:
				switch ( response[response.length - 1] )
				{
					case (byte) 0x82:
						throw new STSApplicationLogicException( "6982 Security status not satisfied", true );
					case (byte) 0x83:
						throw new STSApplicationLogicException( "6983 Command not allowed; authentication method blocked", true );
					case (byte) 0x84:
						throw new STSApplicationLogicException( "6984 Command not allowed; reference data invalidated", true );
					case (byte) 0x85:
						throw new STSApplicationLogicException( "6985 Command not allowed; conditions of use not satisfied", true );
				}
				break;
			case (byte) 0x6E:
				switch ( response[response.length - 1] )
				{
					case (byte) 0x00:
						throw new STSApplicationLogicException( "6E00 Class not supported", true );
				}
				break;
			case (byte) 0x6D:
				switch ( response[response.length - 1] )
				{
					case (byte) 0x00:
						throw new STSApplicationLogicException( "6D00 instruction code not supported or invalid", true );
				}
				break;
			case (byte) 0x67:
				switch ( response[response.length - 1] )
				{
					case (byte) 0x00:
						throw new STSApplicationLogicException( "6700 Wrong length (Lc incorrect or Le not present)", true );
				}
		}
		//all cases should either be specifically accepted or thrown
		throw new STSApplicationLogicException( STSPacking.fromPackedByte( response, response.length - 2, 2 ) + " Status Word unknown", true );
	}
}
