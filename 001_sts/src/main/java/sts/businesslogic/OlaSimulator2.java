package sts.businesslogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;
import sts.logging.STSLoggingException;
import sts.logging.STSTransactionLogging;

/**
 * Business logic simulator for EMVCo test cases.
 * <p>
 * Answers authorisation, referral, reversal and advice requests with
 * fixed issuer data. The trace reference in the terminal data selects
 * forced declines, referrals, unable to go online responses or the issuer
 * scripts of a given test case.
 * <p>
 *
 */

public class OlaSimulator2 implements STSBusinessLogic,
	STSBusinessLogicWithAdvices, STSConstants, STSEMVConstants {

	// version
	private final String version = "EMVCo Test Case Simulator 2 - 1.20 27/06/2008";

	// internal state
	private boolean state = false;

	// parent
	private STSTerminal terminal;

	/**
	 * Returns the version string of this simulator.
	 * <p>
	 *
	 * @return Version string of this simulator.
	 */

	public String getVersion() {
		return this.version;
	}

	/**
	 * Returns the open state of this OlaSimulator business logic instance.
	 *
	 * @return true if open state; false otherwise.
	 */

	public boolean getState() {
		return this.state;
	}

	// data objects
	Random		randno = new Random();
	/**
	 * Shared scratch field reused by doSimulator, doScript and the log methods. Concurrent
	 * requests on one instance would overwrite it.
	 */
	private STSBerTlv	tlv;
	private Properties	hotCards		= null;

	// hot card files
	private static final String	sHotCardDirectory	= "properties";
	private static final String	sHotCardFile		= "hotcard.properties";

	// transacton logging
	private STSTransactionLogging tLog;

	/**
	 * Sets the parent. For storing anything that the business logic code might
	 * need a reference too. A parent of this type may be used for all sorts
	 * of communications.
	 * <p>
	 *
	 * @param terminal The parent STSTerminal instance.
	 */

	public void setParent(STSTerminal terminal) {
		this.terminal = terminal;
	}

	/**
	 * Open.
	 * <p>
	 *
	 * @throws STSBusinessLogicException If unable to open control.
	 */

	public void open()
					throws STSBusinessLogicException {

		FileInputStream		fisPropertyFile		= null;
		File			fPropertyFile		= null;

		try {

			// The hot card file is read from "properties/hotcard.properties", a path relative to
			// the working directory. A missing file makes open fail and leaves the state false.
			this.hotCards	= new Properties();

			fPropertyFile	= new File(OlaSimulator2.sHotCardDirectory,
						OlaSimulator2.sHotCardFile);

			fisPropertyFile	= new FileInputStream(fPropertyFile);

			this.hotCards.load(fisPropertyFile);

			// The transaction log is opened only after the hot card file has loaded, so a logging
			// failure also leaves the control closed.
			this.tLog	= new STSTransactionLogging();
			this.tLog.setParent(this.terminal);
			this.tLog.open();

			this.state	= true;

		} catch (FileNotFoundException fnfe) {

			throw new STSBusinessLogicException(fnfe.toString());

		} catch (IOException ioe) {

			throw new STSBusinessLogicException(ioe.toString());

		} catch (STSLoggingException le) {

			throw new STSBusinessLogicException(le.toString());

		} finally {

			// The stream is closed on every path. A failure to close replaces any exception thrown
			// from the try block.
			try {
				if (fisPropertyFile != null) {
					fisPropertyFile.close();
				}
			} catch (IOException ioe) {
				throw new STSBusinessLogicException("Could not close: "
					+ OlaSimulator2.sHotCardFile + ": "
					+ ioe.toString());
			}
		}
	}

	/**
	 * Close.
	 * <p>
	 */

	public void close() {

		// Requests after close fail the open-state check in isOnExceptionFile. The other entry
		// points do not check the state.
		this.hotCards = null;
		if (this.tLog != null) {
			this.tLog.close();
		}
		this.tLog = null;
		this.state = false;
	}

	// timeouts
	/**
	 * Getting the IO Driver timeout
	 * @return iodriver timeout in ms
	 * 
	 */
	public int getIoefTimeout(){
		return 2000;
	}
	
	/**
	 * Getting the LaaTimeout
	 * @return timeout in ms
	 */
	public int getLaaTimeout(){
		return 2000;
	}
	
	/**
	 * Getting the Application timeout
	 * @return timeout in ms
	 */
	public int getApplTimeout(){
		return 2000;
	}
	
	/**
	 * Getting the Ref Timeout
	 * @return timeout in ms
	 */
	public int getRefTimeout(){
		return 2000;
	}
	
	/**
	 * Getting the PT timeout
	 * @return timeout in ms
	 */
	public int getPtTimeout(){
		return 2000;
	}
	
	/**
	 * Checks to see if business data held by the business logic identifies
	 * the transaction as a hotcard transaction.
	 * <p>
	 * <B>PARAMETERS</B><BR>WARNING. These data structures are owned by the calling thread
	 * and should be treated as READ ONLY.<BR><BR>
	 * <TABLE>
	 * <TR><TH>iccData</TH><TD>ICC card data (personalisation data).</TD></TR>
	 * <TR><TH>issuerData</TH><TD>Issuer extra personalisation data (business logic specific).</TD></TR>
	 * <TR><TH>terminalData</TH><TD>Information passed to the business logic as part of the EMV
	 * transcation (tags 9f02,9f03,82,9C etc.).</TD></TR>
	 * <TR><TH>timeout</TH><TD>Delivered timeout value in milliseconds.</TD></TR>
	 * </TABLE><BR>
	 * <B>RETURN</B><BR>
	 * <B>true</B> if the PAN is listed in the hot card file with a status that
	 * does not start with 'N' or '0', otherwise <B>false</B>.
	 * <BR><BR>
	 * <B>EXCEPTION</B><BR>
	 * If the control has not been opened a <CODE>STSBusinessLogicException</CODE> is raised.
	 * <p>
	 *
	 * @param iccData ICC card data (personalisation data).
	 * @param issuerData Issuer extra personalisation data (business logic specific).
	 * @param terminalData Information passed to the business logic as part of the EMV
	 * transcation.
	 * @param timeout Delivered timeout value in milliseconds.
	 *
	 * @return true if on exception file, otherwise false.
	 *
	 * @throws STSBusinessLogicException if the control has not been opened.
	 *
	 * @see STSBerTlv
	 */

	public boolean isOnExceptionFile(Hashtable iccData, Hashtable issuerData,
	Hashtable terminalData, int timeout)
	throws STSBusinessLogicException {

		// create variables used insice this method.
		String	sPAN, hotCardStatus;
		int	endPAN;
		byte[]	bPAN;

		// check that the open method has been called
		// successfully.
		if (this.state == false) {
			throw new STSBusinessLogicException("Control not opened");
		}

		try {

			// NOT HOT CARD BY DEFAULT

			// Check PAN against stored hot card file
			// If PAN is contained within hot card file then return TRUE
			if (iccData != null && iccData.containsKey("5A")) {
				bPAN		= ((STSBerTlv) iccData.get("5A")).getValue();
				sPAN		= STSPacking.fromPackedByte(bPAN, 0, bPAN.length);
				// Data packed F filled so if PAN length less than
				// 10 bytes then F padding with rest of F terminator
				// check that this is inside an array.
				endPAN		= sPAN.indexOf('F', 10);
				if (endPAN > 0) {
					sPAN	= sPAN.substring(0, endPAN);
				}

				// Hot card keys must match the unpacked PAN exactly, with the F padding already
				// removed.
				if ((hotCardStatus = this.hotCards.getProperty(sPAN)) != null) {
					// if the status does not start with 'N' or '0'
					// then return hotcard = true
					hotCardStatus	=
					hotCardStatus.trim().toUpperCase();
					// An empty status after trim throws StringIndexOutOfBoundsException, which the
					// catch below turns into "not hot".
					if (  (hotCardStatus.charAt(0) != 'N') &  (hotCardStatus.charAt(0) != '0')  ) {
						return true;
					}
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			return false;
		}

		return false;
	}

	/**
	 * Last amount authorised.
	 * <p>
	 * <B>PARAMETERS</B><BR>
	 * <TABLE>
	 * <TR><TH>pan</TH><TD>Primary Account Number identifies issued account.</TD></TR>
	 * <TR><TH>seqno</TH><TD>Sequence number associated with PAN.</TD></TR>
	 * <TR><TH>timeout</TH><TD>Delivered timeout value in milliseconds.</TD></TR>
	 * </TABLE><BR>
	 * <p>
	 *
	 * @param pan The Primary Account Number
	 * @param seqno The Sequence number associated with the PAN. Can be null
	 * @param timeout Delivered timeout value in milliseconds.
	 *
	 * @return A long representing the last amount authorised on the same PAN/PANSN,
	 * as held by the transaction log.
	 *
	 * @see STSBerTlv
	 */

	public long getLastAmountAuthorised(byte[] pan, byte[] seqno, int timeout) {

		// Depends on open having created the transaction log.
		return this.tLog.getLastAmountAuthorised(pan, seqno);
	}

	/**
	 * Request for authorisation for an EMV transaction from the business logic class.
	 * <p>
	 * <B>PARAMETERS</B><BR>
	 * <TABLE>
	 * <TR><TH>iccData</TH><TD>ICC card data (personalisation data).</TD></TR>
	 * <TR><TH>issuerData</TH><TD>Issuer data; the response data objects are added here.</TD></TR>
	 * <TR><TH>terminalData</TH><TD>Information passed to the business logic as part of the EMV
	 * transcation (tags 9f02,9f03,82,9C etc.).</TD></TR>
	 * <TR><TH>timeout</TH><TD>Delivered timeout value in milliseconds.</TD></TR>
	 * </TABLE><BR>
	 * <B>RETURN</B><BR>
	 * One of the code types defined in the table below that identifies the result of the authorisation
	 * request. The business logic adds extra information into the hashtable
	 * <B>issuerData</B> to complete the response. e.g. add Auth Code etc
	 * <p>
	 *
	 * @param iccData ICC card data (personalisation data).
	 * @param issuerData Issuer data that receives the response data objects.
	 * @param terminalData Information passed to the business logic as part of the EMV
	 * transcation.
	 * @param timeout Delivered timeout value in milliseconds.
	 *
	 * @return One of the following values which indicates the response back to the terminal.
	 *
	 * <TABLE>
	 * <TR><TH>Approved					</TH><TD>1</TD></TR>
	 * <TR><TH>Referral					</TH><TD>2</TD></TR>
	 * <TR><TH>Declined					</TH><TD>5</TD></TR>
	 * <TR><TH>Unable to go online			</TH><TD>9</TD></TR>
	 * </TABLE>
	 *
	 * @throws STSBusinessLogicException if an unrecoverable business logic error occured and now
	 * any subsequent operations are not possible for this instance of the business logic control.
	 *
	 * @see STSBerTlv
	 */

	public int getApproval(Hashtable iccData, Hashtable issuerData,
	Hashtable terminalData, int timeout) throws STSBusinessLogicException {

		this.logStart("AUTHORISATION", iccData, terminalData);

		// do logic
		int response	= this.doSimulator(iccData, issuerData, terminalData);

		this.logEnd(response, issuerData);

		// return result
		return response;
	}

	/**
	 * Reversal.
	 * <p>
	 *
	 * @param iccData SP ICC Card data (SP personalisation data).
	 * @param issuerData Issuer extra personalisation data (business logic specific).
	 * @param terminalData Information passed to the business logic as part of the EMV
	 * transcation.
	 * @param timeout Delivered timeout value in milliseconds.
	 *
	 * @return The simulator response code; issuer authentication data and
	 * scripts are removed from the issuer data.
	 *
	 * @throws STSBusinessLogicException if an unrecoverable business logic error occured and now
	 * any subsequent operations are not possible for this instance of the business logic control.
	 */

	public int doReversal(Hashtable iccData, Hashtable issuerData,
	Hashtable terminalData, int timeout) throws STSBusinessLogicException {

		int	response;

		this.logStart("REVERSAL", iccData, terminalData);

		// perform simulator processing
		response	= this.doSimulator(iccData, issuerData, terminalData);
		/*
		 * remove issuer authentication data and scripts
		 */

		// tag 91
		issuerData.remove("91");

		// tags 71 & 72
		issuerData.remove("710");
		issuerData.remove("711");
		issuerData.remove("720");
		issuerData.remove("721");

		this.logEnd(response, issuerData);

		return response;
	}

	/**
	 * Referral.
	 * <p>
	 *
	 * @param iccData ICC card data (personalisation data)
	 * @param issuerData Issuer extra personalisation data (business
	 * logic specific)
	 * @param terminalData Information passed to the business logic as
	 * part of the EMV transcation.
	 * @param timeout Delivered timeout value in milliseconds.
	 *
	 * @return The simulator response code.
	 *
	 * @throws STSBusinessLogicException if an unrecoverable business logic error occured and now
	 * any subsequent operations are not possible for this instance of the business logic control.
	 */

	public int doReferral(Hashtable iccData, Hashtable issuerData,
	Hashtable terminalData, int timeout) throws STSBusinessLogicException {

		int	response;

		this.logStart("REFERRAL", iccData, terminalData);

		// perform simulator processing
		response	= this.doSimulator(iccData, issuerData, terminalData);

		this.logEnd(response, issuerData);

		return response;
	}

	/**
	 * Method called to send any Advice messages.
	 * <p>
	 *
	 * @param iccData ICC Card data (SP personalisation data)
	 * @param issuerData Issuer extra personalisation data (business logic specific)
	 * @param terminalData Information passed to the business logic as part of the EMV
	 * transcation.
	 *
	 * @return The response code where either
	 * SUCCESS (1) meaning send the advice or NOT_SUPPORTED (50).
	 *
	 */

	public int sendAdvice(Hashtable iccData, Hashtable issuerData,
	Hashtable terminalData) {

		this.logStart("ADVICE", iccData, terminalData);

		int response;

		try {

			response	= this.doSimulator(iccData, issuerData, terminalData);

			// Unable to go online (9) and not supported (50) both map to 50. Any other simulator
			// result means the advice is sent (1).
			switch (response) {

			// Unable to go online / not supported
			case 9 :
			case 50 :
				response	= 50;
				break;
			default :
				response	= 1;
			}

		} catch (STSBusinessLogicException ex) {
			response	= 50;
		}

		return response;
	}

	/**
	 * Once the full profile has completed (inclusive of any advices if supported)
	 * then this call is made. It writes the transaction to the transaction log.
	 *
	 * @param iccData ICC card data (personalisation data)
	 * @param issuerData Issuer extra personalisation data (business logic specific)
	 * @param terminalData Information passed to the business logic as part of the EMV
	 * transaction.
	 * @param timeout Delivered timeout value in milliseconds.
	 *
	 * @throws STSBusinessLogicException if an unrecoverable business logic error occured and now
	 * any subsequent operations are not possible for this instance of the business logic control.
	 */

	public void postTransaction(Hashtable iccData, Hashtable issuerData,
	Hashtable terminalData, int timeout) throws STSBusinessLogicException {

		// Uses the transaction log opened in open. Calling this before open, or after close, meets
		// a null log.
		this.tLog.log(iccData, issuerData, terminalData, false);
	}

	/**
	 * Method called once it has decided that the transaction is no longer
	 * alive and requires a BL DummyAtuhcCode to be created by the business logic.
	 * <p>
	 *
	 * @param terminalData 82, 84, 9f02, 9f10, 5f2a
	 *
	 * @return A random 6 digit byte array represented in
	 * raw numeric characters (e.g. '0's '1's in their byte representation
	 * [0x30 & 0x31]).
	 */

	public byte[] getDummyAuthCode(Hashtable terminalData) {

		byte[]	djCode1	= new byte[6];

		this.randno.nextBytes(djCode1);

		for (int ix = 0; ix < djCode1.length; ix++) {
			// Keep the low nibble, map 10 to 15 to 0, then add 0x30 to get an ASCII digit. Digit 0
			// is therefore more likely than the others.
			djCode1[ix]	&= 0x0F;
			if (djCode1[ix] > 9) {
				djCode1[ix]	= 0x00;
			}
			djCode1[ix]	|= (byte) 0x30;
		}

		return djCode1;
	}

	// authorisation
	private final byte[]	arc	= { 0x30, 0x30 };
	private final byte[]	arcr	= { 0x30, 0x31 };
	private final byte[]	arcd	= { 0x30, 0x35 };

	/**
	 * Not final, because doSimulator overwrites its contents for each request.
	 */
	private byte[]		authc	= { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36 };
	private final byte[]	iauthd	= { 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F,
					0x2A, 0x2B };

	// emvco
	// emvco f1 path
	static final byte[]	emvco1	= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x1E, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco2	= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x16, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco3	= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x24, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco4a	= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x24, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco4b	= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x44,
					0x33, 0x22, 0x11, (byte) 0x86, 0x09, (byte) 0x84,
					0x1E, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco5	= {
					0x72, 0x1D, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x24, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC, (byte) 0xDD,
					(byte) 0x86, 0x09, (byte) 0x84, 0x1E, 0x00,
					0x00, 0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco6	= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x8C,
					(byte) 0xD2, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco7	= {
					0x71, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x24, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco8	= {
					0x72, 0x0B, (byte) 0x86, 0x09, (byte) 0x84,
					0x24, 0x00, 0x00, 0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco9	= {
					0x71, 0x11 ,(byte) 0x9F ,0x18, 0x04, 0x11,
					0x22 ,0x33 ,0x44, 0x09, (byte) 0x84 ,0x18,
					0x00 ,0x00, 0x04 ,(byte) 0xAA, (byte) 0xBB ,(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco10	= {
					0x72, 0x11 ,(byte) 0x9F ,0x18 ,0x04 ,0x11,
					0x22, 0x33 ,0x44 ,0x09 ,(byte) 0x84 ,0x18 ,
					0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,(byte) 0xCC ,
					(byte) 0xDD
	};
	static final byte[]	emvco11	= {
					0x72, 0x28 ,(byte) 0x9F ,0x18, 0x04 ,0x11,
					0x22, 0x33, 0x44 ,(byte) 0x86, 0x09, (byte) 0x84,
					0x24, 0x00 ,0x00 ,0x04 ,(byte) 0xAA ,(byte) 0xBB,
					(byte) 0xCC, (byte) 0xDD,
					(byte) 0x86, 0x09, (byte) 0x84, 0x1E, 0x00, 0x00,
					0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD,
					(byte) 0x86, 0x09, (byte) 0x84, 0x16, 0x00, 0x00,
					0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco12	= {
					0x71, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x18, 0x00 ,0x00, 0x04 ,(byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco13	= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x18, 0x00 ,0x00, 0x04 ,(byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco14	= {
					0x72, 0x7E, (byte) 0x86, 0x0D, (byte) 0x84,
					0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0C,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x07,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, (byte) 0x86, 0x09, (byte)
						0x84, 0x16,
					0x00, 0x00, 0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0x86,
					0x09,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco15a= {
					0x71, 0x12, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x24, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco15b= {
					0x71, 0x12, (byte) 0x9F, 0x18, 0x04, 0x44,
					0x33, 0x22, 0x11, (byte) 0x86, 0x09, (byte) 0x84,
					0x16, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco16	= {
					0x72, (byte) 0x89, (byte) 0x86, 0x0D, (byte)
						0x84,
					0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0D,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x08,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, 0x22, (byte) 0x86,
					0x0C,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x07,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0xEE,
					(byte) 0xFF, 0x11, (byte) 0x86, 0x09, (byte)
						0x84, 0x16,
					0x00, 0x00, 0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0x86,
					0x09,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD, (byte) 0x86,
					0x09,
					(byte) 0x84, 0x16, 0x00, 0x00, 0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco17	= {
					0x72, 0x1D, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x09, (byte) 0x84,
					0x61, 0x00, 0x00, 0x04, (byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC, (byte) 0xDD,
					(byte) 0x86, 0x09, (byte) 0x84, 0x16, 0x00, 0x00,
					0x04,
					(byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
					(byte) 0xDD
	};
	static final byte[]	emvco18	= {
					0x72, 0x0C, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x03, (byte) 0x84,
					0x0C, 0x00
	};
	static final byte[]	emvco19a= {
					0x72, 0x0C, (byte) 0x9F, 0x18, 0x04, 0x11,
					0x22, 0x33, 0x44, (byte) 0x86, 0x03, (byte) 0x84,
					0x0C, 0x00
	};
	static final byte[]	emvco19b= {
					0x72, 0x12, (byte) 0x9F, 0x18, 0x04, 0x44,
					0x33, 0x22, 0x11, (byte) 0x86, 0x09, (byte) 0x84,
					0x18, 0x00 ,0x00, 0x04 ,(byte) 0xAA, (byte) 0xBB,
					(byte) 0xCC,
					(byte) 0xDD
	};

	// response code
	private int doSimulator(Hashtable iccData, Hashtable issuerData, Hashtable
	terminalData) throws STSBusinessLogicException {

		// do common ARC, auth code and IAD logic
		try {
			// ARC
			this.tlv	= new STSBerTlv(
					"8A",
					this.arc.length, this.arc);

			if (this.tlv != null) {
				issuerData.put("8A", this.tlv);
			}

			// auth code
			this.randno.nextBytes(this.authc);
			for (int ix = 0; ix < this.authc.length; ix++) {
				this.authc[ix]	&= 0x0F;
				if (this.authc[ix] > 9) {
					this.authc[ix]	= 0x00;
				}
				this.authc[ix]	|= (byte) 0x30;
			}

			this.tlv	= new STSBerTlv(
					"89",
					this.authc.length, this.authc);

			if (this.tlv != null) {
				this.tlv.setFormat(2);
				issuerData.put("89", this.tlv);
			}

			// IAD
			this.tlv	= new STSBerTlv(
					"91",
					this.iauthd.length, this.iauthd);

			if (this.tlv != null) {
				issuerData.put("91", this.tlv);
			}

		} catch (STSBerTlvException e) {
			System.out.println("OLA Simulator APPROVED: " + e.toString());
		}

		/*
		 * Get the trace info
		 */

		this.tlv	= (STSBerTlv) terminalData.get("DF08");
		// With no DF08 in the terminal data, the common ARC, auth code and IAD set above are kept
		// and the result is approved (1).
		if (this.tlv != null) {
			// The trace reference is matched by prefix only and by first match in this chain. The
			// single-letter checks D, R and O come before the test case prefixes, so their order
			// decides the result.
			String	tref	= new String(this.tlv.getValue());
			// remove any spaces and make uppercase
			tref	= tref.trim().toUpperCase();
			// Issuer authentication data survives only when the trace reference starts with "I".
			// Every other reference, including a script test case, has tag 91 removed here.
			if (!tref.startsWith("I")) {
				issuerData.remove("91");
			}
			if (tref.startsWith("D")) {
				// Force decline
				issuerData.remove("8A");
				issuerData.remove("89");
				issuerData.remove("91");
				// ARCD
				try {
					this.tlv	= new STSBerTlv(
							"8A",
							this.arcd.length, this.arcd);
				} catch (STSBerTlvException e) {
					System.out.println("OLA Simulator DECLINED: " + e.toString());
				}
				if (this.tlv != null) {
					issuerData.put("8A", this.tlv);
				}
				return 5;
			} else if (tref.startsWith("R")) {
				// Force referral
				issuerData.remove("8A");
				issuerData.remove("89");
				issuerData.remove("91");
				// ARCR
				try {
					this.tlv	= new STSBerTlv(
							"8A",
							this.arcr.length, this.arcr);
				} catch (STSBerTlvException e) {
					System.out.println("OLA Simulator REFERRED: " + e.toString());
				}
				if (this.tlv != null) {
					issuerData.put("8A", this.tlv);
				}
				return 2;
			} else if (tref.startsWith("O")) {
				// OLA Simulator Force Unable To Go Online
				// and remove all issuer data!
				issuerData.clear();
				return 9;
			} else if (tref.startsWith("2CA.042.00")) {
				this.doScript(tref, OlaSimulator2.emvco1, issuerData);
			} else if (tref.startsWith("2CA.043.00")) {
				this.doScript(tref, OlaSimulator2.emvco1, issuerData);
			} else if (tref.startsWith("2CA.046.00")) {
				this.doScript(tref, OlaSimulator2.emvco2, issuerData);
			} else if (tref.startsWith("2CA.047.00")) {
				this.doScript(tref, OlaSimulator2.emvco2, issuerData);
			} else if (tref.startsWith("2CA.085.00")) {
				this.doScript(tref, OlaSimulator2.emvco3, issuerData);
			} else if (tref.startsWith("2CA.086.00")) {
				this.doScript(tref, OlaSimulator2.emvco3, issuerData);
			} else if (tref.startsWith("2CJ.186.00")) {
				this.doScript(tref, OlaSimulator2.emvco4a, OlaSimulator2.emvco4b,
						issuerData);
			} else if (tref.startsWith("2CJ.187.00")) {
				this.doScript(tref, OlaSimulator2.emvco5, issuerData);
			} else if (tref.startsWith("2CJ.188.00")) {
				this.doScript(tref, OlaSimulator2.emvco6, issuerData);
			} else if (tref.startsWith("2CJ.189.00")) {
				this.doScript(tref, OlaSimulator2.emvco7, issuerData);
			} else if (tref.startsWith("2CJ.190.00")) {
				this.doScript(tref, OlaSimulator2.emvco3, issuerData);
			} else if (tref.startsWith("2CJ.191.00")) {
				this.doScript(tref, OlaSimulator2.emvco3, issuerData);
			} else if (tref.startsWith("2CJ.192.00")) {
				this.doScript(tref, OlaSimulator2.emvco8, issuerData);
			} else if (tref.startsWith("2CJ.193.00")) {
				this.doScript(tref, OlaSimulator2.emvco4a, OlaSimulator2.emvco4b,
						issuerData);
			} else if (tref.startsWith("2CJ.194.00")) {
				this.doScript(tref, OlaSimulator2.emvco9, issuerData);
			} else if (tref.startsWith("2CJ.195.00")) {
				this.doScript(tref, OlaSimulator2.emvco10, issuerData);
			} else if (tref.startsWith("2CJ.196.00")) {
				this.doScript(tref, OlaSimulator2.emvco5, issuerData);
			} else if (tref.startsWith("2CJ.197.00")) {
				this.doScript(tref, OlaSimulator2.emvco11, issuerData);
			} else if (tref.startsWith("2CJ.198.00")) {
				this.doScript(tref, OlaSimulator2.emvco11, issuerData);
			} else if (tref.startsWith("2CJ.199.00")) {
				this.doScript(tref, OlaSimulator2.emvco12, issuerData);
			} else if (tref.startsWith("2CJ.200.00")) {
				this.doScript(tref, OlaSimulator2.emvco13, issuerData);
			} else if (tref.startsWith("2CJ.201.00")) {
				this.doScript(tref, OlaSimulator2.emvco7, issuerData);
			} else if (tref.startsWith("2CM.045.00")) {
				this.doScript(tref, OlaSimulator2.emvco14, issuerData);
			} else if (tref.startsWith("2CM.046.00")) {
				this.doScript(tref, OlaSimulator2.emvco15a, OlaSimulator2.emvco15b,
						issuerData);
			} else if (tref.startsWith("2CM.047.00")) {
				this.doScript(tref, OlaSimulator2.emvco3, issuerData);
			} else if (tref.startsWith("2CM.048.00")) {
				this.doScript(tref, OlaSimulator2.emvco3, issuerData);
			} else if (tref.startsWith("2CM.049.00")) {
				this.doScript(tref, OlaSimulator2.emvco13, issuerData);
			} else if (tref.startsWith("2CM.050.00")) {
				this.doScript(tref, OlaSimulator2.emvco13, issuerData);
			} else if (tref.startsWith("2CM.051.00")) {
				this.doScript(tref, OlaSimulator2.emvco13, issuerData);
			} else if (tref.startsWith("2CO.034.00A")) {
				this.doScript(tref, OlaSimulator2.emvco16, issuerData);
			} else if (tref.startsWith("2CO.034.00.A")) {
				this.doScript(tref, OlaSimulator2.emvco16, issuerData);
			} else if (tref.startsWith("2CO.034.00B")) {
				this.doScript(tref, OlaSimulator2.emvco17, issuerData);
			} else if (tref.startsWith("2CO.034.00.B")) {
				this.doScript(tref, OlaSimulator2.emvco17, issuerData);
			} else if (tref.startsWith("2CO.035.00")) {
				this.doScript(tref, OlaSimulator2.emvco18, issuerData);
			} else if (tref.startsWith("2CO.036.00")) {
				this.doScript(tref, OlaSimulator2.emvco19a, OlaSimulator2.emvco19b,
						issuerData);
			}

		}

		// Every path that does not force a decline, referral or offline result returns approved,
		// whether or not a script was added.
		return 1;
	}

	/**
	 * Parses one script template and stores it under its tag with suffix "0". A parse failure is
	 * only printed and adds nothing.
	 */
	private void doScript(String tref, byte[] script1, Hashtable issuerData) {

		try {
			this.tlv	= new STSBerTlv(script1);
			// The key is the tag followed by "0", so a template with tag 72 is stored under "720"
			// and one with tag 71 under "710". The reversal path and logEnd look for exactly these
			// four keys.
			issuerData.put(this.tlv.getTag() + "0", this.tlv);
		} catch (STSBerTlvException e) {
			// OLA Simulator doScript
			System.out.println("OLA Simulator doScript.1(" + tref + "): "
				+ e.toString());

		}
		return;
	}

	/**
	 * If the first template fails to parse, the second is not tried. If only the second fails, the
	 * first stays in the issuer data.
	 */
	private void doScript(String tref, byte[] script1, byte[] script2,
	Hashtable issuerData) {

		try {
			this.tlv	= new STSBerTlv(script1);
			// The first template always takes suffix "0" and the second suffix "1". Two templates
			// with the same tag therefore land under, for example, "720" and "721" and do not
			// overwrite each other.
			issuerData.put(this.tlv.getTag() + "0", this.tlv);
			this.tlv	= new STSBerTlv(script2);
			issuerData.put(this.tlv.getTag() + "1", this.tlv);
		} catch (STSBerTlvException e) {
			// OLA Simulator doScript
			System.out.println("OLA Simulator doScript.2(" + tref + "): "
				+ e.toString());

		}
		return;
	}

	/**
	 * Writes one line at log level 3 with the ATC, AC, CID, amounts and transaction type that are
	 * present, marking missing ICC or terminal data.
	 */
	private void logStart(String source, Hashtable iccData, Hashtable
	terminalData) {

		StringBuffer	sb	= new StringBuffer("Received "
						+ source + " request (");

		if (iccData != null) {
			// The shared tlv field is reused as scratch space for each tag looked up.
			this.tlv	= (STSBerTlv) iccData.get("9F36");
			if (this.tlv != null) {
				sb.append(" ATC=" +
					STSPacking.fromPackedByte(
						this.tlv.getValue(), 0,
						this.tlv.getLength()));
			}
			this.tlv	= (STSBerTlv) iccData.get("9F26");
			if (this.tlv != null) {
				sb.append(" AC=" +
					STSPacking.fromPackedByte(
						this.tlv.getValue(), 0,
						this.tlv.getLength()));
			}
			this.tlv	= (STSBerTlv) iccData.get("9F27");
			if (this.tlv != null) {
				sb.append(" CID=" +
					STSPacking.fromPackedByte(
						this.tlv.getValue(), 0,
						this.tlv.getLength()));
			}

		} else {
			sb.append(" <no ICC data>");
		}

		if (terminalData != null) {
			this.tlv	= (STSBerTlv) terminalData.get("9F02");
			if (this.tlv != null) {
				sb.append(" AmtAuth=" +
					STSPacking.fromPackedByte(
						this.tlv.getValue(), 0,
						this.tlv.getLength()));
			}
			this.tlv	= (STSBerTlv) terminalData.get("9F03");
			if (this.tlv != null) {
				sb.append(" AmtOthr=" +
					STSPacking.fromPackedByte(
						this.tlv.getValue(), 0,
						this.tlv.getLength()));
			}
			this.tlv	= (STSBerTlv) terminalData.get("9C");
			if (this.tlv != null) {
				sb.append(" TType=" +
					STSPacking.fromPackedByte(
						this.tlv.getValue(), 0,
						this.tlv.getLength()));
			}
			sb.append(")");
		} else {
			sb.append(" <no Terminal data>");
		}

		sb.append(" )");

		// Needs setParent to have been called with a terminal before any request, because the log
		// line is sent through it.
		this.terminal.logging.log(this, 0,
				3, sb.toString());
	}

	/**
	 * Writes one line at log level 3 with the result name, the response tags and a summary of the
	 * scripts present.
	 */
	private void logEnd(int response, Hashtable issuerData) {

		// Code 4 is never produced by doSimulator but can still be labelled here.
		String	sResponse	= "";

		switch (response) {

		case 1 :
			sResponse	= "APPROVED";
			break;
		case 2 :
			sResponse	= "REFERRAL";
			break;
		case 4 :
			sResponse	= "DECLINE (Capture Card)";
			break;
		case 5 :
			sResponse	= "DECLINED";
			break;
		case 9 :
			sResponse	= "UNABLE TO GO ONLINE";
			break;
		default :
			sResponse	= "(" + response + ")";
			break;
		}

		StringBuffer	sb	= new StringBuffer("Sent "
						+ sResponse + " response (");

		if (issuerData != null) {
			this.tlv	= (STSBerTlv) issuerData.get("8A");
			if (this.tlv != null) {
				// The ARC and auth code are ASCII digit bytes, so they are printed as text. The
				// IAD is printed through the packed form.
				sb.append(" Auth Resp Code="
					+ new String(this.tlv.getValue()));
			} else {
				sb.append("<no Auth Resp Code>");
			}
			this.tlv	= (STSBerTlv) issuerData.get("89");
			if (this.tlv != null) {
				sb.append(" Auth Code="
					+ new String(this.tlv.getValue()));
			} else {
				sb.append(" <no Auth Code>");
			}
			this.tlv	= (STSBerTlv) issuerData.get("91");
			if (this.tlv != null) {
				sb.append(" Issuer Auth Data=" +
					STSPacking.fromPackedByte(
						this.tlv.getValue(), 0,
						this.tlv.getLength()));
			} else {
				sb.append(" <no IAD>");
			}
			// Bit mask of the script keys present: before-final-GenAC scripts set the high nibble,
			// after-final-GenAC scripts the low nibble. Mixed sets, e.g. 710 plus 720 giving 0x11,
			// fall to the default "Scripts sent" text.
			byte	scriptCount	= 0;
			/*
			 * bit set values
			 *
			 *      Key    Script                      Bits
			 *      710    1st before final GenAC      0x10
			 *      711    2nd before final GenAC      0x20
			 *      720    1st after final GenAC       0x01
			 *      721    2nd after final GenAC       0x02
			 */
			this.tlv	= (STSBerTlv) issuerData.get("710");
			if (this.tlv != null) {
				scriptCount	|= 0x10;
			}
			this.tlv	= (STSBerTlv) issuerData.get("711");
			if (this.tlv != null) {
				scriptCount	|= 0x20;
			}
			this.tlv	= (STSBerTlv) issuerData.get("720");
			if (this.tlv != null) {
				scriptCount	|= 0x01;
			}
			this.tlv	= (STSBerTlv) issuerData.get("721");
			if (this.tlv != null) {
				scriptCount	|= 0x02;
			}

			switch (scriptCount) {

			case 0 :
				sb.append(" <no Scripts>");
				break;
			case 1 :
				sb.append(" 1 Script after final GenAC");
				break;
			case 2 :
			case 3 :
				sb.append(" 2 Scripts after final GenAC");
				break;
			case 16 :
				sb.append(" 1 Script before final GenAC");
				break;
			case 32 :
			case 48 :
				sb.append(" 2 Scripts before final GenAC");
				break;
			default :
				sb.append(" Scripts sent");
				break;
			}
		} else {
			sb.append(" <no Issuer data>");
		}

		sb.append(" )");

		this.terminal.logging.log(this, 0,
				3, sb.toString());
	}
}
