package sts.applicationlogic;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSCandidateListProcessing;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSAid;
import sts.common.STSAidException;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.common.STSRegistryException;
import sts.drivers.cardholder.STSCardHolderDisplay;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * <b>Purpose:</b> EMV Application Selection.
 *
 * <b>Description:</b> Builds the Candidate List either from the card's Payment
 * System Directory or from the terminal's list of AIDs, lets the cardholder or
 * the terminal choose an application and performs the final selection.
 */

public class STSEMVApplicationSelection extends STSApplicationSelection
		implements STSEMVConstants {

	// ------------------------------------------------------------------------
	// STATIC DATA
	// ------------------------------------------------------------------------

	/**
	 * A string containing version information.
	 */
	private static final String version = "STS EMV Application Selection 2.10 20/04/2005";

	// ------------------------------------------------------------------------
	// INSTANCE DATA
	// ------------------------------------------------------------------------

	/**
	 * Current Context.
	 */
	private Vector currentContext = new Vector();

	/**
	 * The Candidate List solely for holding details of applications that have
	 * matched the Terminal Application List.
	 */
	private Vector candidateList = null;

	/**
	 * Icc data relating to Applications that have matched the Terminal
	 * Application List
	 */
	private Hashtable iccData = new Hashtable();

	/**
	 * Whether a single candidate may be selected automatically.
	 */
	private boolean autoSelectOne;

	/**
	 * A preferred language(s) byte array determined from the Dedicated or
	 * Application File Control Information (FCI)
	 */
	private byte[] languagePreference = null;

	/**
	 * The Issuer Code Table Index determined from the Dedicated Application
	 * File Control Information (FCI)
	 */
	private int issuerCodeTableIndex = -1;

	private Thread t;

	/**
	 * Object containing methods for the manipulation and removal of applications
	 * from the Candidate List in a variety of ways
	 */

	private STSCandidateListProcessing candListProcessing = null;

	// ------------------------------------------------------------------------

	/** parent EMV Terminal */
	private STSEMVTerminal et;

	/** parent EMV Registry */
	private STSEMVRegistry reg;

	/** smart card reader */
	private STSSmartCardReader scr;

	/** card holder display */
	private STSCardHolderDisplay dsp;

	/** logging object */
	private STSLogging log;

	/** parent Card Payment System */
	private STSBusinessLogic cps;

	/** parent transaction */
	private STSEMVTransaction tr;

	/** whether transaction timing is recorded */
	private boolean STSTIMING = false;

	// ------------------------------------------------------------------------
	// TAG LISTS
	// ------------------------------------------------------------------------

	// for Select PSE

	/**
	 * The list of tags to keep from a Select PSE response
	 */
	private static final String[] SELECT_PSE_TAGS = { "84", "88", "5F2D",
			"9F11", "BF0C" };

	// for Select Directory Definition File

	/**
	 * The list of tags to keep from a Select DDF response
	 */
	private static final String[] SELECT_DDF_TAGS = { "84", "88", "BF0C" };

	// for Select Directory Entry

	/**
	 * The list of tags to store from within an ADF FCI Proprietary Template
	 * response, and also to store from within a 'Directory Entry' response in a
	 * Directory Record
	 */
	private static final String[] SELECT_ADF_TAGS = { "84", "50", "87", "9F38",
			"5F2D", "9F11", "9F12", "BF0C" };

	// for Read Record

	/**
	 * The list of tags to store from records read from a SFI
	 */
	private static final String[] READ_ALL_TAGS = { "9D", "73", "4F", "50",
			"9F12", "87", "73" };

	/**
	 * The list of tags to store from a response where only a DDF is expected
	 */
	private static final String[] READ_DDF_TAGS = { "9D", "73" };

	/**
	 * The list of tags to store from a response where only an ADF is expected
	 */
	private static final String[] READ_ADF_TAGS = { "4F", "50", "9F12", "87",
			"73" };

	// ------------------------------------------------------------------------

	/**
	 * Empty marker interface.
	 */
	interface Marker {
	}

	// ------------------------------------------------------------------------
	// INNER CLASS
	// ------------------------------------------------------------------------

	/**
	 * Structure representing a single file for use in Application Selection via
	 * Payment System Directory. <P>
	 *
	 */
	private class Context {

		/**
		 * Indentifies the context as PSE or DDF
		 */
		boolean isPsd = false;

		/**
		 * DF name of the file.
		 */
		byte[] dfName;

		/**
		 * The SFI of the current context.
		 */
		byte sfi = 0;

		/**
		 * The current record in the dfName.
		 */
		int recordNo = 1;

		/**
		 * Record of the current context.
		 */
		STSBerTlv record = null;
	}

	// ----
	// CONSTRUCTORS
	// ----

	public STSEMVApplicationSelection() throws STSApplicationSelectionException {
	}

	/**
	 * Constructor
	 * 
	 * @param transaction the parent transaction
	 */
	public STSEMVApplicationSelection(STSEMVTransaction transaction)
			throws STSApplicationSelectionException {
		super(transaction);
		tr = transaction;
		et = transaction.terminal;
		reg = transaction.terminal.emvRegistry;
		STSTIMING = reg.getShowTransactionTiming();
		cps = transaction.terminal.cardPaymentSystem;
		dsp = transaction.terminal.cardHolderDisplay;
		scr = transaction.terminal.smartCardReader;
		log = transaction.terminal.logging;
		candListProcessing = new STSCandidateListProcessing();
		candListProcessing.setParent(et);
	}

	/**
	 * Get the version of this Class.
	 *
	 * @return the version of this Class
	 */
	public static String getVersion() {
		return version;
	}

	// ----
	// PUBLIC
	// ----

	/**
	 * Do Application Selection for EMV Transaction
	 *
	 * @throws STSApplicationSelectionException
	 *             upon an error
	 */

	// Methods implemented
	// 1. doApplicationSelection
	// 2. getIccAid
	// 3. storeIccData
	// 4. getTagStorageAction
	// 5. doAtr
	// 6. doBuildCandidateList
	// 7. doBuildCandidateListUsingPsd
	// 8. getNextIccAidFromContext
	// 9. getNextIccAidFromRecord
	// 10. selectContext
	// 11. doBuildCandidateListUsingAids
	// 12. insertIccAid
	// 13. logCandidateList
	// 14. doChooseApplication
	// 15. doSelectApplication
	// 16. cleanIccDataForSelect
	// 17. addIccData
	// 18. checkIccData
	// 19. doStatusWordResponse
	// 20. makePrint
	public void doApplicationSelection() throws STSApplicationSelectionException {
		// Cleared on every start and re-start so that values from an earlier card or attempt are
		// not shown. checkIccData sets them again from the new FCIs.
		languagePreference = null;
		issuerCodeTableIndex = -1;
		log.log(this, 0,
				1,
				(candidateList == null) ?
				"Started" :
				"Re-started");

		if (STSTIMING) {
			tr.transactionTiming = new long[16];
			tr.transactionTiming[0] = System.currentTimeMillis();
		}
		
		// Initialising Application Selection

		
		et.iccData = null;
		et.issuerData = null;

		try {

			// An empty or missing terminal application list ends with an abort and the card
			// powered off (finally block).
			if ((et.applicationList != null) && (!et.applicationList
					.isEmpty())) {
				// when terminal has an application list
				if (candidateList == null) {
					et.selectedAid = null;

					// Application Selection Processing

					doAtr();

					// Preliminary Application Selection

					candidateList = doBuildCandidateList(et.applicationList);
					
					// Application Selection Business Logic
					// After the list is built but prior to displaying its
					// contents, entries are removed from the candidate list
					// where an AID in an excluded AID list is found
					try {
						// An excluded-AID failure only logs, so the unfiltered list is used.
						candListProcessing
								.doRemoveIfAidPresent(candidateList);
					}
					catch (STSBusinessLogicException e) {
						//A failure in this processing is not critical
						log.log(this, 0, 0,
								"Candidate List Processing - "
										+ "doRemoveIfAidPresent : "
										+ e.toString());
					}
					autoSelectOne = reg.isAppselAutoOne();
				}
				else {
					// re-started so remember the last AID that was tried,
					// and remove it from the candidate list
					if (!candidateList
							.removeElement(et.selectedAid)) {
						et.selectedAid = null;
						throw new STSApplicationSelectionException(
								"internal error: could not remove current AID from candidate list #1");
					}
					
					et.selectedAid = null;
					
					if (!candidateList.isEmpty()) {
						dsp
								.displayMessage(13);
						dsp.beep();
						try {
							Thread.sleep(2000);
						}
						catch (InterruptedException ex_) {
						}
					}
				}

				// Log the Candidate List

				logCandidateList(candidateList);

				while (!candidateList.isEmpty()) {
					
					if (STSTIMING) {
						tr.transactionTiming[2]
								= System.currentTimeMillis();
					}

					// Cardholder Application Selection

					STSAid selectedApplication;
					selectedApplication = doChooseApplication(candidateList,
							et);
					
					if (STSTIMING) {
						tr.transactionTiming[3]
								= System.currentTimeMillis();
					}

					// doChooseApplication may empty the list, for example after a cancel or
					// confirmation handling, which ends selection with no AID.
					if (candidateList.isEmpty()) {
						// card confirmation, or the cardholder aborted
						// re-started, or the cardholder cancelled
						break;
					}
					
					// Auto-selection of a single candidate applies only to the first choice. After
					// a failed final select the cardholder must choose explicitly.
					autoSelectOne = false;

					// Final Application Selection

					try {
						et.iccData = doSelectApplication(selectedApplication);
						if (et.iccData != null) {

							et.selectedAid = selectedApplication;

							// Merge order sets precedence. Final Select FCI data wins, then the
							// directory entry data, then PSE/DDF data. addIccData never overwrites
							// existing tags.
							addIccData(et.iccData, et.selectedAid.iccData);
							addIccData(et.iccData, iccData);

							// If the card gave no label, the terminal name is used for tag 50. If
							// it gave no AID tag, the AID from the selected entry is used for 4F.
							if (!et.iccData.containsKey("50")) {
								try {
									byte value[]
											= et.selectedAid.getName().getBytes();
									STSBerTlv tlv
											= new STSBerTlv("50",
											value.length,
											value);
									storeIccData(
											et.iccData,
											tlv,
											false,
											null,
											null);
								}
								catch (STSBerTlvException ex_) {
								}
							}
							if (!et.iccData.containsKey("4F")) {
								try {
									byte value[]
											= et.selectedAid.getAid();
									STSBerTlv tlv
											= new STSBerTlv("4F",
											value.length,
											value);
									storeIccData(
											et.iccData,
											tlv,
											false,
											null,
											null);
								}
								catch (STSBerTlvException ex) {
								}
							}

							return;
						}
					}
					catch (Exception e) {
						if ((e instanceof STSApplicationSelectionException)
								&& ((STSApplicationSelectionException) e).isAbort()) {
							throw (STSApplicationSelectionException) e;
						}
						log.log(this, 0, 1, 
								"Final Selection: " + e.toString());
					}

					if (reg.isAppselByCardHolder()) {
						// Cardholder Try Again
						if (selectedApplication != null) {
							log.log(this,
									0,
									1,
										"Final Selection failed for: "
											+ selectedApplication.getAidString()
											+ "("
											+ selectedApplication.getLabel()
											+ ")");
							if (!candidateList
									.removeElement(selectedApplication)) {
								throw new STSApplicationSelectionException(
										"internal error: could not remove current AID from candidate list #2");
							}
							logCandidateList(candidateList);
							if (!candidateList.isEmpty()) {
								dsp
										.displayMessage(10);
								dsp
										.displayMessage(13);
								dsp.beep();
								try {
									Thread.sleep(2000);
								}
								catch (InterruptedException ex_) {
								}
							}
						}
						else {
							// cardholder had no more applications to try
							log.log(this,
									0, 1,
									"Final Selection failed for: no selection (null)");
							break;
						}
					}
					else {
						// Re-Try Application Selection
						// remove first

						candidateList.removeElementAt(0);
					}
				}
			}
			else {
				et.selectedAid = null; 
				throw new STSApplicationSelectionException(
						"Terminal data missing Application List");
			}
		}
		catch (STSApplicationSelectionException e) {
			log.log(this,
					0,
					0,
					"!ABORTED! " + e.toString());
			throw e;
		}
		finally {
			if (STSTIMING) {
				tr.transactionTiming[1] = System.currentTimeMillis();
			}

			// Runs on every exit path, including exceptions. With no selected AID the card is
			// powered off.
			if (et.selectedAid == null) {
				scr.cardOff();

				log.log(this,
						0, 0,
						"Application Selection Complete: no AID was selected");
			}
			else {
				log.log(this, 0,
						1,
						"Application Selection Complete: selected AID",
						et.selectedAid.getAid());
			}
		}

		// Application Selection Complete
	}

	/**
	 * Builds an AID from the FCI returned when selecting an application.
	 */
	private STSAid getIccAid(byte[] fci)
			throws STSApplicationSelectionException {

		STSAid aid;
		STSBerTlv tlv;
		Hashtable tempIccData = new Hashtable();

		try {

			// The last two bytes of the response are the status word and are excluded from the TLV
			// parse.
			tlv = new STSBerTlv(fci, 0, fci.length - 2);

			if (tlv.getTag().compareTo("6F") != 0) {
				throw new STSApplicationSelectionException(
						"getting Application Details from ADF FCI template: FCI Template Tag='"
								+ tlv.getTag()
								+ "' not '"
								+ "6F"
								+ "'", true);
			}
			storeIccData(tempIccData, tlv, false, null, SELECT_ADF_TAGS);
			checkIccData(tempIccData, false, false);

			aid = new STSAid(((STSBerTlv) tempIccData
					.get("84"))
					.getValue());

			if (tempIccData.containsKey("87")) {
				// The priority is kept as an unsigned 0..255 value, including the confirmation
				// bit.
				aid.setPriority(0xff & ((STSBerTlv) tempIccData
						.get("87")).getValue()[0]);
			}
			if (tempIccData.containsKey("50")) {
				aid.setLabel(new String(((STSBerTlv) tempIccData
						.get("50")).getValue()));
			}
			if (tempIccData.containsKey("9F12")) {
				aid.setPreferredName(new String(
						((STSBerTlv) tempIccData
								.get("9F12")).getValue()));
			}

			return aid;
		}
		catch (STSAidException e) {
			log.log(this,
					0, 0,
					"getting Application Details from ADF FCI template: "
						+ e.toString());
			return null;
		}
		catch (STSBerTlvException e) {
			log.log(this,
					0, 0,
					"getting Application Details from ADF FCI template: "
						+ e.toString());
			return null;
		}
		catch (STSApplicationSelectionException e) {
			// Non-abort errors make this entry unusable but let selection continue with null.
			// Abort errors are rethrown.
			if (!e.isAbort()) {
				log.log(this,
						0, 0,
						"getting Application Details from ADF FCI template: "
								+ e.toString());
				return null;
			}
			throw new STSApplicationSelectionException(
					"getting Application Details from ADF FCI template: "
							+ e.toString());
		}
	}

	/**
	 * Store ICC data, but only tags that are expected
	 */
	private void storeIccData(
			Hashtable iccData,
			STSBerTlv tlv,
			boolean overwrite,
			String templateTag,
			String[] tagList)
			throws STSApplicationSelectionException, STSBerTlvException {

		String tag = tlv.getTag();
		int tagAction = getTagStorageAction(tlv, tagList);

		if (tagAction == 0) {
			// ignore this tag, or else sub-elements in it
			log.log(this, 0,
					2, 
					"storeIccData(): not storing Tag '"
						+ tag
						+ "': not expected");
			return;
		}
		if (overwrite) {
			// With overwrite set, an existing value is replaced. Without it, a repeated tag other
			// than the four text tags below raises an exception.
			iccData.remove(tag);
		}

		try {
			if ((tag.compareTo("50") == 0)
					|| (tag.compareTo("9F12") == 0)
					|| (tag.compareTo("5F2D") == 0)
					|| (tag.compareTo("9F11") == 0)) {
				// These text tags are validated before storing. A duplicate of one of them
				// replaces the earlier value silently, with no duplicate exception.
				if (!reg.checkEmv311BerTlv(tlv, templateTag, true)) {
					log.log(this,
							0, 2,
							"storeIccData(): not storing Tag '"
								+ tag
								+ "': not recognised or bad format");
					return;
				}
			}
			else if (iccData.containsKey(tag)) {
				throw new STSApplicationSelectionException(
						"ICC data already contains Tag '" + tag + "'");
			}
		}
		catch (STSRegistryException e) {
			log.log(this,
					0, 2,
					"storeIccData(): not storing Tag '"
						+ tag
						+ "': "
						+ e.toString());
			return;
		}

		// The parent is stored before its children are walked. A child failing validation removes
		// only that child's entry.
		iccData.put(tag, tlv); // success so store tag

		if (tlv.isConstructed()) {
			STSBerTlv subtlv;

			if ((subtlv = tlv.getFirstSTSBerTLV()) != null) {
				// Sub-elements are checked against their parent tag as template. If the parent
				// matched the list as a constructed tag (action 2), its whole content is stored
				// unfiltered.
				storeIccData(iccData, subtlv, overwrite, tlv.getTag(),
						(tagAction == 2) ? null : tagList);
			}
			while ((subtlv = tlv.getNextSTSBerTLV()) != null) {
				storeIccData(iccData, subtlv, overwrite, tlv.getTag(),
						(tagAction == 2) ? null : tagList);
			}
		}

		// The final check covers the tag in its template context after its children are stored,
		// and can remove it again.
		try {
			if (!reg.checkEmv311BerTlv(tlv, templateTag, true)) {
				log.log(this,
						0, 2,
						"storeIccData(): not storing Tag '"
							+ tag
							+ "': not recognised or bad format");
				iccData.remove(tag);
			}
		}
		catch (STSRegistryException e) {
			// Any registry error is rethrown, but the tag is removed from the map only when the
			// error is an abort.
			if (e.isAbort()) {
				log.log(this,
						0, 2,
						"storeIccData(): not storing Tag '"
							+ tag
							+ "': "
							+ e.toString());
				iccData.remove(tag);
			}
			throw new STSApplicationSelectionException(e.toString());
		}
	}

	/**
	 * Decides how a tag is stored: 0 skip it, 1 store it, 2 store it and
	 * store all of its sub-elements without filtering.
	 */
	private int getTagStorageAction(STSBerTlv tlv, String[] tagList) {
		if (tlv == null) {
			return 0;
		}
		else if ((tagList == null) || (tagList.length == 0)) {
			// if either one is null this means to store everything and
			// process all values and constructed elements below this.
			return 1;
		}
		else if ((tlv != null)
				&& (tagList != null)
				&& (tagList.length != 0)) {
			String tag = tlv.getTag();
			int tagLength = tag.length();
			for (int ix = 0; ix < tagList.length; ix++) {
				if ((tagList[ix].length() == tagLength)
						&& (tagList[ix].compareTo(tag) == 0)) {
					// tag matches one in tag list
					if (tlv.isConstructed()) {
						// need to store this but also process sub-elements
						return 2;
					}
					else {
						// at a value, and it doesnt matter if any
						// sub-elements exist.
						return 1;
					}
				}
			}
			// the tag didn't match any in the tag list but if it is constructed
			// we need to find sub-elements that might be there.
			if (tlv.isConstructed()) {
				// A constructed tag that is not in the list is still stored (action 1), so that
				// its children can be searched against the list.
				return 1;
			}
			return 0;
		}
		//this should never happen
		return 1;
	}

	/**
	 * Do ATR and set the protocol according to the cards ATR.
	 *
	 * @throws STSApplicationSelectionException
	 *             upon an error
	 */
	private void doAtr() throws STSApplicationSelectionException {

		// ATR and Protocol Selection

		byte[] atr;
		byte[] response;

		atr = scr.cardOn();
		log.log(this, 0,
				2,
				"got <Cold Reset> ATR",
				atr);

		doStatusWordResponse(atr);

		int atrCase = 1;

		// Classifies the card by the high nibble of the ATR's second byte: 0x6_ is handled as T=0
		// and 0xE_ as T=1. Any other value falls back to T=0.
		if ((atr[1] & 0xf0) == 0x60) {
			// Case 2: T=0
			atrCase = 2;
		}
		else {
			if ((atr[1] & 0xf0) == 0xE0) {
				// Case 3: no pps block; T=1
				atrCase = 3;
			}
		}

		// Protocol Parameter Selection
		switch (atrCase) {
			case 2: // Case 2: T=0
				{
					response = scr.setProtocolT0();
					doStatusWordResponse(response);
					if ((response[response.length - 2] == (byte) 0x90)
							&& (response[response.length - 1] == (byte) 0x00)) {
						log.log(this,
								0,
								2,
								"Protocol T=0 selected");
					}
					else {
						throw new STSApplicationSelectionException(
								"failed to select T=0 protocol");
					}
				}
				break;
			case 3: // Case 3: T=1
				{
					response = scr.setProtocolT1();
					doStatusWordResponse(response);
					if ((response[response.length - 2] == (byte) 0x90)
							&& (response[response.length - 1] == (byte) 0x00)) {
						log.log(this,
								0,
								2,
								"Protocol T=1 selected");
					}
					else {
						throw new STSApplicationSelectionException(
								"failed to select T=1 protocol");
					}
				}
				break;
			default:
				// Case 1: no pps block; T=0
				{
					response = scr.setProtocolT0();
					doStatusWordResponse(response);
					if ((response[response.length - 2] == (byte) 0x90)
							&& (response[response.length - 1] == (byte) 0x00)) {
						log.log(this,
								0,
								2,
								"Protocol T=0 selected");
					}
					else {
						throw new STSApplicationSelectionException(
								"failed to select T=0 protocol");
					}
				}
				break;
		}
	}

	/**
	 * Builds the Candidate List, by Payment System Directory if supported,
	 * otherwise by the list of AIDs.
	 */
	private Vector doBuildCandidateList(Vector terminalApplicationList)
			throws STSApplicationSelectionException {

		if (reg.isASbyPsdSupported()) {
			// support by file definition(s), so try the Payment System Directory
			return doBuildCandidateListUsingPsd(et.applicationList);
		}
		else {
			// no support by file definition, so go and match AIDs in a list
			return doBuildCandidateListUsingAids(et.applicationList);
		}
	}

	/**
	 * Builds the Candidate List using the Payment System Directory, falling
	 * back to the list of AIDs on failure.
	 */
	private Vector doBuildCandidateListUsingPsd(Vector terminalApplicationList)
			throws STSApplicationSelectionException {

		log.log(this,
				0,
				1, 
				"Application Selection by Payment System Directory...");

		Vector candidateList = new Vector();
		// Initial value 0xFFFF is never a success code, so a failed Select cannot be mistaken for
		// 9000.
		byte[] statusWord = { (byte) 0xff, (byte) 0xff };
		Context pseContext = new Context();

		pseContext.dfName = new byte[PAYMENTSYSTEMSENVIRONMENT.length];
		pseContext.isPsd = true;

		System.arraycopy(PAYMENTSYSTEMSENVIRONMENT,
				0,
				pseContext.dfName,
				0,
				pseContext.dfName.length);

		currentContext.addElement(pseContext);

		try {
			// SELECT (PSE)
			statusWord = selectContext(
					(Context) currentContext.lastElement(),
					SELECT_PSE_TAGS);
		}
		catch (STSApplicationSelectionException e) {
			if (!e.isAbort()) {
				log.log(this,
						0, 0, 
						"doBuildCandidateListUsingPsd(): "
							+ e.toString());
				// continue
				return doBuildCandidateListUsingAids(et.applicationList);
			}
			throw new STSApplicationSelectionException(
					"doBuildCandidateListUsingPsd(): " + e.toString());
		}
		catch (STSBerTlvException e) {
			log.log(this,
					0, 0, 
					"doBuildCandidateListUsingPsd(): "
						+ e.toString());
			// continue
			return doBuildCandidateListUsingAids(et.applicationList);
		}
		catch (STSRegistryException e) {
			log.log(this,
					0, 0, 
					"doBuildCandidateListUsingPsd(): "
						+ e.toString());
			// continue
			return doBuildCandidateListUsingAids(et.applicationList);
		}

		if ((statusWord[0] == (byte) 0x6a)
				&& (statusWord[1] == (byte) 0x82)) {
			log.log(this,
					0, 1, 
					"6A82 File not found");
			return doBuildCandidateListUsingAids(et.applicationList); // continue
		}
		else if ((statusWord[0] == (byte) 0x90)
				&& (statusWord[1] == (byte) 0x00)) {
			// status word normal
		}
		else {
			log.log(this,
					0, 0, 
					"Status Word '"
						+ STSPacking.fromPackedByte(
						statusWord,
						statusWord.length - 2,
						2)
						+ "' not unexpected");
			return doBuildCandidateListUsingAids(et.applicationList); // continue
		}

		try {

			STSAid iccAid;

			if ((iccAid = getNextIccAidFromContext((Context) currentContext
					.lastElement())) != null) {
				search:
				do {
					for (Enumeration terminalApplication
							= terminalApplicationList.elements();
							terminalApplication.hasMoreElements(); ) {
						STSAid terminalAid = (STSAid) terminalApplication
								.nextElement();
						// When a full match is required, the compared length is the ICC AID
						// length. A shorter terminal AID then fails regionMatches, because the
						// terminal string is too short, so only exact matches pass. Otherwise the
						// terminal AID acts as a prefix, e.g. a 5-byte terminal AID compares the
						// first 10 hex characters.
						if (terminalAid
								.getAidString()
								.regionMatches(
								0,
								iccAid.getAidString(),
								0,
								terminalAid
								.isFullAidMatch() ?
								2 * iccAid.
								getLength()
								: 2 * terminalAid
								.getLength())) {
							// AIDs match
							insertIccAid(candidateList, iccAid, terminalAid);
							// Each directory entry is added at most once, matched against the
							// first suitable terminal AID.
							break;
						}
					}

					// get next iccAid, if there isn't one then
					// we need to try the previous directory level,
					// or quit.
					if ((iccAid = getNextIccAidFromContext((Context) currentContext
							.lastElement())) == null) {
						// Pops finished directories off the stack and re-selects the parent, then
						// continues reading from its saved record number. When the stack empties
						// the search is complete.
						do {
							currentContext.removeElementAt(currentContext
									.size() - 1);
							if (currentContext.isEmpty()) {
								break search;
							}
							Context previousContext = (Context) currentContext
									.lastElement();
							log.log(this,
									0,
									1,
									"Resuming previous directory '"
										+ makePrint(previousContext.dfName)
										+ "'...");
							if ((statusWord = selectContext(
									previousContext,
									previousContext.isPsd ? SELECT_PSE_TAGS
									: SELECT_DDF_TAGS))[0] != (byte) 0x90
									|| statusWord[1] != (byte) 0x00) {
								log.log(this,
										0,
										0, 
										"Status Word '"
										+ STSPacking.fromPackedByte(
										statusWord,
										statusWord.
										length - 2,
										2)
										+ "' not unexpected");
								return doBuildCandidateListUsingAids(et.applicationList); // continue
							}
						}
						while ((iccAid = getNextIccAidFromContext((Context) currentContext
								.lastElement())) == null);
					}
				}
				while (true);

				if (candidateList.isEmpty()) {
					log.log(this,
							0, 1, 
							"doBuildCandidateListUsingPsd(): no suitable directory entries");
					return doBuildCandidateListUsingAids(et.applicationList); // continue
				}
			}
			else {
				return doBuildCandidateListUsingAids(et.applicationList); // continue
			}
		}
		catch (STSApplicationSelectionException e) {
			log.log(this,
					0, 0, 
					"doBuildCandidateListUsingPsd(): "
						+ e.toString());
			// continue
			return doBuildCandidateListUsingAids(et.applicationList);
		}
		catch (STSAidException e) {
			log.log(this,
					0, 0, 
					"doBuildCandidateListUsingPsd(): "
						+ e.toString());
			// continue
			return doBuildCandidateListUsingAids(et.applicationList);
		}
		catch (STSBerTlvException e) {
			log.log(this,
					0, 0, 
					"doBuildCandidateListUsingPsd(): "
						+ e.toString());
			// continue
			return doBuildCandidateListUsingAids(et.applicationList);
		}
		catch (STSRegistryException e) {
			log.log(this,
					0, 0, 
					"doBuildCandidateListUsingPsd(): "
						+ e.toString());
			// continue
			return doBuildCandidateListUsingAids(et.applicationList);
		}

		return candidateList;
	}

	/**
	 * Gets the next ICC AID from the directory of the given context, reading
	 * further records as needed.
	 */
	private STSAid getNextIccAidFromContext(Context context)
			throws STSRegistryException, STSAidException, STSBerTlvException,
			STSApplicationSelectionException {

		STSAid aid;
		boolean found;

		while (true) {

			// is the current context empty
			if ((context.record == null)
					|| ((aid = getNextIccAidFromRecord(context.record)) == null)) {

				// read the next record in current context

				byte[] response;
				byte[] command = new byte[READ_RECORD.length];

				System.arraycopy(READ_RECORD,
						0,
						command,
						0,
						READ_RECORD.length);

				command[2] = (byte) context.recordNo; // p1
				// The low bits 0x04 mean P1 holds a record number, and the upper bits carry the
				// SFI already shifted by selectContext. The log below shifts it back by 3 to show
				// the plain SFI.
				command[3] = (byte) (context.sfi | 0x04); // p2

				log.log(this, 0, 2, 
						"sent Read Record", command);
				response = scr.exchangeAPDU(command, scr.getTimeout());
				log.log(this,
						0,
						2,
						"got SFI="
							+ ((context.sfi >> 3) & 0x1f)
							+ " record "
							+ context.recordNo + ":",
						response);

				doStatusWordResponse(response);
				if ((response[response.length - 2] == (byte) 0x6a)
						&& (response[response.length - 1] == (byte) 0x83)) {
					log.log(this,
							0,
							1,
							"6A83 Record not found");
					return null;
				}
				else if ((response[response.length - 2] == (byte) 0x90)
						&& (response[response.length - 1] == (byte) 0x00)) {
					// response normal
				}
				else {
					throw new STSApplicationSelectionException(
							STSPacking.fromPackedByte(
							response,
							response.length - 2,
							2)
							+ " Status Word unknown",
							true);
				}

				// The record number is advanced only after a 9000 response, so a 6A83 leaves it
				// pointing at the missing record.
				context.record = new STSBerTlv(
						response,
						0,
						response.length - 2);
				context.recordNo++;

				if (context.record == null) {
					throw new STSApplicationSelectionException(
							"getNextIccAidFromContext(): Directory Record is null");
				}
				else if (context.record.getTag()
						.compareTo("70") != 0) {
					throw new STSApplicationSelectionException(
							"getNextIccAidFromContext(): Directory Record Tag='"
									+ context.record.getTag()
									+ "' not '" + "70" + "'");
				}
				else if (context.record.getLength() < 9) {
					throw new STSApplicationSelectionException(
							"getNextIccAidFromContext(): Directory Record Tag='"
									+ context.record.getTag()
									+ "' Length="
									+ context.record.getLength()
									+ " is below permissible minimum of 9");
				}
				//check the record contains an application template
				STSBerTlv tlv
						= new STSBerTlv(response, 0, response.length - 2);
				STSBerTlv subtlv;
				found = false;
				// Scans a separate parse of the same response so that the iteration position of
				// context.record is not advanced. getNextIccAidFromRecord relies on that position
				// to walk entries one by one.
				while ((subtlv = tlv.getNextSTSBerTLV()) != null) {
					if (subtlv.getTag().compareTo("61") == 0) {
						found = true;
						break;
					}
				}

				if (!found) {
					throw new STSApplicationSelectionException(
							"getNextIccAidFromContext(): Directory record contains no directory entries");
				}
			}
			else {
				return aid;
			}
		}

	}

	private STSAid getNextIccAidFromRecord(STSBerTlv tlv)
			throws STSRegistryException, STSAidException, STSBerTlvException,
			STSApplicationSelectionException {

		// try to find a DDF, or if unsuccessful, a directory entry

		STSBerTlv subtlv;
		Hashtable tempIccData = null;

		// Resumes from the record's iterator position, so repeated calls return successive entries
		// of tag 61. Returns null once the record is exhausted, and the caller then reads the next
		// record.
		while ((subtlv = tlv.getNextSTSBerTLV()) != null) {
			if (subtlv.getTag().compareTo("61") != 0) {
				continue;
			}
			else {
				tempIccData = new Hashtable();
				// First stores with the combined tag list only to find out whether the entry is a
				// DDF (9D) or an ADF (4F). The entry is then re-stored with the narrower list into
				// a fresh table.
				storeIccData(tempIccData, subtlv, false, tlv.getTag(),
						READ_ALL_TAGS);

				// go get the DDF purported to be at that point.
				if (tempIccData.containsKey("9D")) {
					tempIccData = new Hashtable();
					storeIccData(tempIccData, subtlv, false, tlv.getTag(),
							READ_DDF_TAGS);

					Context newContext = new Context();

					newContext.dfName = new byte[((STSBerTlv) tempIccData
							.get("9D")).getLength()];
					System.arraycopy(
							((STSBerTlv) tempIccData.get("9D")).getValue(),
							0,
							newContext.dfName,
							0,
							newContext.dfName.length);
					log.log(this,
							0,
							1,
							"got DDF Name '" + makePrint(newContext.dfName)
								+ "'");
					log.log(this,
							0,
							1,
								"Saving directory '"
									+ makePrint(
											((Context) currentContext.lastElement()).dfName)
									+ "' resumption information");
					// Pushes the new DDF so that its entries are read next. The parent context
					// keeps its record number and can be resumed once the DDF is exhausted.
					currentContext.addElement(newContext);

					byte[] statusWord;
					if ((statusWord = selectContext(
							(Context) currentContext.lastElement(),
							SELECT_DDF_TAGS))[0] == (byte) 0x90
							&& statusWord[1] == (byte) 0x00) {
						// Recurses into the child directory. If it holds no AIDs this returns
						// null, which the caller treats as the end of the current context.
						return getNextIccAidFromContext(newContext);
					}
					else {
						throw new STSApplicationSelectionException(
								"getNextIccAidFromRecord(): Select of DDF Directory Entry failed");
					}
				}
				else if (tempIccData.containsKey("4F")) {
					STSAid aid;

					tempIccData = new Hashtable();
					storeIccData(tempIccData, subtlv, false, tlv.getTag(),
							READ_ADF_TAGS);

					if (!tempIccData.containsKey("50")) {
						throw new STSApplicationSelectionException(
								"getNextIccAidFromRecord(): ADF Directory entry missing mandatory data: Application Label",
								true);
					}

					aid = new STSAid(((STSBerTlv) tempIccData
							.get("4F")).getValue());
					aid.setLabel(new String(((STSBerTlv) tempIccData
							.get("50")).getValue()));

					if (tempIccData.containsKey("87")) {
						int temp = ((STSBerTlv) tempIccData.get("87"))
								.getValue()[0]
								& 0xff;
						// Masking here is redundant because temp is already 0..255. Bit 8
						// (confirmation required) is kept intact in the stored priority.
						aid.setPriority(0xff & temp);
					}
					if (tempIccData.containsKey("9F12")) {
						aid.setPreferredName(new String(
								((STSBerTlv) tempIccData.get("9F12")).
								getValue()));
					}

					aid.iccData = tempIccData;

					return aid;
				}
				else {
					throw new STSApplicationSelectionException(
							"getNextIccAidFromRecord(): Directory Entry neither ADF nor DDF",
							true);
				}
			}
		}
		return null;
	}

	/**
	 * Selects the directory file of the given context and returns the status
	 * word.
	 */
	private byte[] selectContext(Context context, String[] tagList)
			throws STSApplicationSelectionException, STSBerTlvException,
			STSRegistryException {

		byte[] response, command;
		command = new byte[SELECT.length + context.dfName.length];
		System
				.arraycopy(SELECT, 0, command, 0, SELECT.length);
		System.arraycopy(
				context.dfName,
				0,
				command,
				5,
				context.dfName.length);
		command[4] = (byte) context.dfName.length;
		log.log(this, 0, 2, 
				"sent Select", command);
		response = scr.exchangeAPDU(command, scr.getTimeout());
		log.log(this,
				0, 2,
				"Select '" + makePrint(context.dfName) + "' got FCI",
				response);
		doStatusWordResponse(response);

		if ((response[response.length - 2] == (byte) 0x90)
				&& (response[response.length - 1] == (byte) 0x00)) {

			// process response and find and set sfi, language preference
			// and issuer code table index

			STSBerTlv tlv;
			byte[] sfi;

			tlv = new STSBerTlv(response, 0, response.length - 2);

			if (tlv.getTag().compareTo("6F") != 0) {
				throw new STSApplicationSelectionException(
						"selectContext(): FCI Template Tag='"
								+ tlv.getTag()
								+ "' not '" + "6F" + "'");
			}
			// Clears the FCI tags from the previous Select before this one is stored, so that
			// stale 84/88 values cannot be checked against the new DF. Other tags such as language
			// preference carry over.
			cleanIccDataForSelect(iccData, context.isPsd);
			storeIccData(iccData, tlv, false, null, tagList);

			// Missing mandatory PSE/DDF objects are passed as non-abort (psd = true), so the
			// caller can fall back to the list of AIDs.
			checkIccData(iccData, true, true);

			// The DF name returned in 84 must equal the name that was selected, both in length and
			// in content.
			if ((context.dfName.length != ((STSBerTlv) iccData
					.get("84")).getLength())
					|| (new String(context.dfName).compareTo(new String(
					((STSBerTlv) iccData
					.get("84")).getValue())) != 0)) {
				throw new STSApplicationSelectionException(
						"Select '"
								+ new String(context.dfName)
								+ "' DF name mismatch: '"
								+ new String(
										((STSBerTlv) iccData
										.get("84")).getValue())
								+ "'");
			}

			sfi = ((STSBerTlv) iccData
					.get("88")).getValue();
			// The check sees the signed byte, so a value of 0x80 or above reads as negative and is
			// rejected.
			if (sfi[0] < 1 || sfi[0] > 10) {
				throw new STSApplicationSelectionException("PSE SFI=" + STSPacking
						.fromPackedByte(sfi,
						0,
						1) + " out of range (1-10)");
			}
			// Shifts the SFI into bits 8-4 of the Read Record P2 byte, e.g. SFI 1 becomes 0x08,
			// and P2 is later formed as 0x08 | 0x04 = 0x0C. The range check above keeps the shift
			// within a byte.
			sfi[0] <<= 3;
			// The first Select of a context records its SFI. Re-selecting the same directory when
			// it is resumed must return the same SFI, or the saved record position would point
			// into a different file.
			if (context.sfi == 0) {
				context.sfi = sfi[0];
			}
			else if (sfi[0] != context.sfi) {
				throw new STSApplicationSelectionException(
						"New SFI="
								+ sfi[0]
								+ " does not match saved SFI "
								+ context.sfi);
			}
		}

		return new byte[] {response[response.length - 2],
				response[response.length - 1]};
	}

	/**
	 * Builds the Candidate List by selecting each AID in the terminal's list.
	 */
	private Vector doBuildCandidateListUsingAids(Vector terminalApplicationList)
			throws STSApplicationSelectionException {

		boolean firstSelect = true;
		boolean addtoCandidateList = false;
		Vector duplicateCheck = new Vector();

		log.log(this,
				0, 1, 
				"Application Selection Using List of AIDs...");

		// Build Candidate List

		Vector candidateList = new Vector();

		nextAid:
		for (Enumeration terminalApplication = terminalApplicationList
				.elements();
				terminalApplication.hasMoreElements(); ) {

			STSAid iccAid = null;
			STSAid terminalAid = (STSAid) terminalApplication.nextElement();
			int terminalAidLength = terminalAid.getLength();
			byte[] response, command = new byte[SELECT.length
					+ terminalAidLength];
			System.arraycopy(SELECT, 0, command, 0, SELECT.length);
			System.arraycopy(
					terminalAid.getAid(),
					0,
					command,
					5,
					terminalAidLength);
			command[4] = (byte) terminalAidLength;

			do {
				log.log(this, 0,
						2,
						"sent Select",
						command);
				response = scr.exchangeAPDU(command, scr.getTimeout());
				log.log(this,
						0, 2, 
						"AID '" + terminalAid.getAidString() + "' got FCI",
						response);

				// A 6A81 response to a Select Next (P2 = 0x02) means the card cannot list further
				// applications for this AID. The loop moves on to the next terminal AID instead of
				// letting doStatusWordResponse abort.
				if ((command[3] == 0x02)
						&& (response[response.length - 2] == (byte) 0x6a)
						&& (response[response.length - 1] == (byte) 0x81)) {
					log.log(this,
							0, 0, 
							"got '6A81' Select Next not supported by this card continuing with next AID");
					break;
				}
				else if (firstSelect) {
					firstSelect = false;
				}
				else if ((response[response.length - 2] == (byte) 0x6a)
						&& (response[response.length - 1] == (byte) 0x81)) {
					break;
				}

				doStatusWordResponse(response);

				if ((response[response.length - 2] == (byte) 0x90)
						&& (response[response.length - 1] == (byte) 0x00)) {
					// response is normal so add app to candidate list
					addtoCandidateList = true;
				}
				else if ((response[response.length - 2] == (byte) 0x62)
						&& (response[response.length - 1] == (byte) 0x83)) {
					// application blocked but not important enough to require
					// an exception
					log.log(this,
							0, 2, 
							"got '6283' Application Blocked not added to Candidate List");
					tr.setBlockedApplicationDetected(true);
					addtoCandidateList = false;
				}
				else {
					break;
				}

				// The FCI must parse into an AID before any comparison. A malformed FCI ends the
				// current terminal AID but not the whole list.
				if ((iccAid = getIccAid(response)) == null) {
					break;
				}

				// check if the card repeats a DF name

				for (int ix = 0; ix < duplicateCheck.size(); ix++) {
					if (((String) duplicateCheck.elementAt(ix))
							.compareTo(iccAid.getAidString()) == 0) {
						log.log(this,
								0, 0, 
								"DF name '"
									+ iccAid.getAidString()
									+ "' has already been returned by the card continuing with next AID");
						// continue with the next terminal AID
						continue nextAid;
					}
				}

				// add value just found into duplicateCheck vector
				duplicateCheck.addElement(iccAid.getAidString());
				if (terminalAid.getLength() == iccAid.getLength()) {

					if (terminalAid.getAidString()
							.compareTo(iccAid.getAidString()) != 0) {
						log.log(this,
								0, 0,
								"AID from terminal<>DF name from Icc: '"
									+ terminalAid.getAidString()
									+ "'<>'"
									+ iccAid.getAidString()
									+ "'");
						break;
					}
					// When the card reports 6283 (application blocked), the DF name is still
					// checked and recorded, but the application is not added.
					if (addtoCandidateList) {
						insertIccAid(candidateList, iccAid, terminalAid);
					}
					break;
				}
				else if (terminalAid.isFullAidMatch()) {
					log.log(this,
							0,
							0,
							"this AID must match DF name in full: '"
								+ terminalAid.getAidString()
								+ "'<>'"
								+ iccAid.getAidString()
								+ "'");
					break;
				}
				else if (terminalAid.getLength() > iccAid.getLength()) {
					log.log(this,
							0, 0, 
							"length of AID from terminal is longer than DF name from Icc: "
								+ terminalAid.getLength()
								+ ">"
								+ iccAid.getLength());
					break;
				}
				else {
					// AID from the Terminal may be truncated so check if it
					// matches the first n hex characters
					if (terminalAid
							.getAidString()
							.regionMatches(
									0,
									iccAid.getAidString(),
									0,
									2 * terminalAid.getLength())) {
						if (addtoCandidateList) {
							insertIccAid(candidateList, iccAid, terminalAid);
						}
						log.log(this,
								0,
								1,
								"length of AID from terminal is shorter than DF name from Icc: "
								+ terminalAid.getLength()
										+ "<"
										+ iccAid.getLength()
										+ " checking for next AID...");
						// The terminal AID is a partial match, so the next pass repeats the same
						// Select with P2 = 0x02 (Select Next) to find other applications that
						// share this prefix. Command[3] is not reset for the next terminal AID,
						// because a new command array is built for each one.
						command[3] = 0x02; // p2
					}
					else {
						log.log(this,
								0,
								0,
								"AID from terminal<>first part of DF name from Icc: '"
									+ terminalAid.getAidString()
									+ "'<>'"
									+ iccAid.getAidString()
									+ "'");
						break;
					}
				}
			}
			while (true);
		}

		return candidateList;
	}

	/**
	 * Inserts an application into the Candidate List in priority order.
	 *
	 * @param iccAid
	 *            has just been verified as a real entity on the card and so now
	 *            its various fields and data are added to it.
	 */
	private void insertIccAid(
			Vector candidateList,
			STSAid iccAid,
			STSAid terminalAid) {
		// Insert Application Into Candidate List

		if (iccAid == null || candidateList == null) {
			return;
		}
		if (terminalAid != null) {
			iccAid.setName(terminalAid.getName());
			iccAid.setTerminalPriority(terminalAid.getTerminalPriority());
			iccAid.setDataset(terminalAid.getDataset());
			iccAid.setStandIn(terminalAid.isStandIn());
			iccAid.setRefundOffline(terminalAid.isRefundOffline());
			iccAid.setCVMRequired(terminalAid.isCVMRequired());
			iccAid.setRemoveIfAidPresent(terminalAid
					.getRemoveIfAidPresent());
		}

		log.log(this,
				0, 1, 
				"Adding AID '"
					+ iccAid.getAidString()
					+ "' to Candidate List...");
		log.log(this,
				0, 2, 
				"Terminal Name " + iccAid.getName());
		log.log(this,
				0, 2, 
				"Terminal Priority Indicator",
				new byte[] {(byte) iccAid.getTerminalPriority()});
		log.log(this,
				0, 2, 
				"Terminal Dataset " + iccAid.getDataset());
		log.log(this,
				0, 2, 
				"Icc Label '" + iccAid.getLabel() + "'");
		log.log(this,
				0, 2, 
				"Icc Preferred Name '" + iccAid.getPreferredName() + "'");
		log.log(this,
				0,
				2,
				"Icc Priority Indicator",
				new byte[] {(byte) iccAid.getPriority()});

		int terminalPriority = iccAid.getTerminalPriority();

		if (terminalPriority == 0) {
			terminalPriority = 0x00ff;
		}

		// The ICC priority is ranked on bits 7-1 only, since bit 8 marks that cardholder
		// confirmation is required. A zero value or zero terminal priority means "none" and
		// becomes 0xFF, so it sorts after every set value.
		int priority = iccAid.getPriority() & 0x007f;

		if (priority == 0) {
			priority = 0x00ff;
		}

		// Packs the two priorities into one key with the ICC priority in the high byte and the
		// terminal priority as the tie-breaker. For example ICC 0x01 and terminal 0x00 gives
		// 0x01FF, and ICC 0x02 and terminal 0x01 gives 0x0201, so the first one sorts earlier.
		priority <<= 8;
		priority += terminalPriority;

		int ix;

		for (ix = 0; ix < candidateList.size(); ix++) {
			int elementTerminalPriority
					= ((STSAid) candidateList
					.elementAt(ix)).getTerminalPriority();
			if (elementTerminalPriority == 0) {
				elementTerminalPriority = 0x00ff;
			}
			int elementPriority = 0x007f
					& ((STSAid) candidateList
					.elementAt(ix)).getPriority();
			if (elementPriority == 0) {
				elementPriority = 0x00ff;
			}
			elementPriority <<= 8;
			elementPriority += elementTerminalPriority;

			// The strict comparison puts an entry after existing entries of equal priority, so
			// equal applications keep the order in which they were found.
			if (priority < elementPriority) {
				break;
			}
		}

		candidateList.insertElementAt(iccAid, ix);
	}

	/**
	 * The Candidate List in priority order to the log.
	 */
	private void logCandidateList(Vector candidateList) {
		if (candidateList.isEmpty()) {
			log.log(this, 0, 1, 
					"Candidate List is empty");
		}
		else {
			log.log(this,
					0, 1,
					"Issuer Code Table Index " +
							( (issuerCodeTableIndex < 0) ? "is missing" :
								Integer.toString(issuerCodeTableIndex)) );
			log.log(this,
					0, 1,
					"Language Preference " +
							( (languagePreference == null) ? "is missing" :
							makePrint(languagePreference)) );
			log.log(this, 0, 1, 
					"Candidate List in priority order...");
			for (int ix = 0; ix < candidateList.size(); ix++) {
				STSAid aid = (STSAid) candidateList.elementAt(ix);
				log.log(this,
						0, 1, 
						"#"
							+ (ix + 1)
							+ " AID '"
							+ aid.getAidString()
							+ "' "
							+ aid.getName()
							+ " label='"
							+ aid.getLabel()
							+ "' preferred name='"
							+ aid.getPreferredName()
							+ "' icc & terminal priorities",
						new byte[] {(byte) aid.getPriority(),
						(byte) aid.getTerminalPriority()});
			}
		}
	}

	/**
	 * Chooses an application from the Candidate List.
	 */
	private STSAid doChooseApplication(Vector candidateList, 
			STSEMVTerminal terminal)
			throws STSApplicationSelectionException {

		if (reg.isAppselByCardHolder()) {

			// Call Cardholder Selection Routine

			if (autoSelectOne && (candidateList.size() < 2)) {
				STSAid selectedAid = (STSAid) candidateList
						.firstElement();
				if ((selectedAid.getPriority()
						& 0x80) == 0x00) {
					// No Confirmation Required, so display only
					et.cardHolderSelection.displayChoice(
							candidateList, 
							languagePreference,
							issuerCodeTableIndex);
					return selectedAid;
				}
				return (STSAid) et.cardHolderSelection
						.getCardholderChoice(
						candidateList,
						languagePreference, issuerCodeTableIndex,
						reg.getCardHolderSelectionTimeout());
			}
			else {
				return (STSAid) et.cardHolderSelection
						.getCardholderChoice(
						candidateList,
						languagePreference, issuerCodeTableIndex,
						reg.getCardHolderSelectionTimeout());
			}
		}
		else {
			// Automatic Application Selection and/or Cardholder
			// Confirmation
			STSAid selectedAid = (STSAid) candidateList.firstElement();

			// Automatic choice always takes the highest-priority candidate. When confirmation is
			// required but not supported, it returns null, which the caller handles by dropping
			// that candidate.
			if ((selectedAid.getPriority()
					& 0x80) == 0x00) {
				// No Confirmation Required, so display only

				et.cardHolderSelection.displayChoice(
						candidateList, 
						languagePreference, 
						issuerCodeTableIndex);
				return selectedAid;
			}
			else if (reg.isAppselConfirm()) {
				return (STSAid) et.cardHolderSelection.
						getCardholderConfirmation(
						selectedAid, languagePreference,
						issuerCodeTableIndex,
						reg.getCardHolderSelectionTimeout());
			}
			else {
				log.log(this, 0,
						2, 
						"AID '"
							+ selectedAid.getAidString()
							+ "' cardholder confirmation required");
				return null;
			}
		}
	}

	/**
	 * The selected Application is selected on the ICC.
	 *
	 * @param selectedApplication
	 *            the application chosen for final selection
	 */
	private Hashtable doSelectApplication(STSAid selectedApplication)
			throws STSApplicationSelectionException {

		// A null choice (no confirmation) gives null, which the caller treats as a failed final
		// select.
		if (selectedApplication == null) {
			return null;
		}

		try {
			byte[] response, command;
			int selectedApplicationLength = selectedApplication.getLength();
			command = new byte[SELECT.length
					+ selectedApplicationLength];
			System.arraycopy(SELECT, 0, command, 0, SELECT.length);
			System.arraycopy(selectedApplication.getAid(),
					0,
					command,
					5,
					selectedApplicationLength);
			command[4] = (byte) selectedApplicationLength;
			log.log(this, 0,
					2, 
					"sent Select", command);
			response = scr.exchangeAPDU(command, scr.getTimeout());
			log.log(this,
					0,
					2,
					"Final Select AID '"
							+ selectedApplication.getAidString()
							+ "' got FCI",
					response);

			if ((response[response.length - 2] == (byte) 0x90)
					&& (response[response.length - 1] == (byte) 0x00)) {
				// continue
			}
			else if ((response[response.length - 2] == (byte) 0x62)
					&& (response[response.length - 1] == (byte) 0x83)) {
				// application blocked but not important enough to
				// require an exception
				log.log(this,
						0, 2, 
						"got '6283' Application Blocked need to try another if available");
				tr.setBlockedApplicationDetected(true);
				return null;
			}
			else {
				// Any other status word is a non-fatal failure of this candidate, not an abort.
				return null; // try another application if available
			}

			Hashtable iccData = new Hashtable();
			STSBerTlv tlv = new STSBerTlv(response, 0, response.length - 2);
			if (tlv.getTag().compareTo("6F") != 0) {
				throw new STSApplicationSelectionException(
						"doSelectApplication(): FCI Template Tag='"
								+ tlv.getTag()
								+ "' not '"
								+ "6F"
								+ "'", true);
			}
			storeIccData(iccData, tlv, false, null, SELECT_ADF_TAGS);
			checkIccData(iccData, false, false);

			// Uses the same DF-name equality rule as selectContext, comparing against the AID that
			// was actually selected.
			if ((selectedApplication.getLength() != ((STSBerTlv) iccData
					.get("84")).getLength())
					|| (new String(selectedApplication.getAid())
							.compareTo(new String(((STSBerTlv) iccData
							.get("84")).getValue())) != 0)) {
				throw new STSApplicationSelectionException(
						"Final Select '"
								+ selectedApplication.getAidString()
								+ "' DF name mismatch: '"
								+ STSPacking.fromPackedByte(
								((STSBerTlv) iccData
								.get("84")).getValue(),
								0,
								((STSBerTlv) iccData
								.get("84")).getLength())
								+ "'");
			}

			return iccData;
		}
		catch (STSBerTlvException e) {
			log.log(this,
					0,
					0,
					"Final Selection: " + e.toString());
			return null; // try another application if available
		}
		catch (STSApplicationSelectionException e) {
			if (!e.isAbort()) {
				log.log(this,
						0,
						0,
						"Final Selection: " + e.toString());
				return null; 
				// try another application if available
			}
			throw e;
		}
	}

	/**
	 * Clean stuff out before we select a new file in a new context. Must be done
	 * in case to override any values that may exist in responses when there are
	 * several files we want data from a tag from.
	 */
	private void cleanIccDataForSelect(Hashtable data, boolean psd) {
		if (data != null) {
			data.remove("6F");
			data.remove("84");
			data.remove("A5");
			data.remove("88");
			data.remove("BF0C");
		}
	}

	/**
	 * Merge two Hashtables of tags.
	 */
	private void addIccData(Hashtable mainIccData, Hashtable addIccData) {
		if (mainIccData == null || addIccData == null) {
			return;
		}

		for (Enumeration allAddIccData = addIccData.elements();
				allAddIccData.hasMoreElements(); ) {
			STSBerTlv tlv = (STSBerTlv) allAddIccData.nextElement();
			String tag = tlv.getTag();
			// Existing tags are kept and additions fill only the gaps, so the call order decides
			// precedence.
			if (!mainIccData.containsKey(tag)) {
				// tags already present take precedence
				mainIccData.put(tag, tlv);
			}
		}
	}

	/**
	 * Checks that the mandatory FCI objects are present and picks up the
	 * Issuer Code Table Index and Language Preference.
	 */
	protected void checkIccData(
			Hashtable data,
			boolean notAdfTemplate,
			boolean psd)
			throws STSBerTlvException, STSApplicationSelectionException {

		if (!data.containsKey("6F")) {
			throw new STSApplicationSelectionException(
					"missing mandatory object: FCI Template",
					!psd);
		}

		if (!data.containsKey("84")) {
			throw new STSApplicationSelectionException(
					"missing mandatory object: DF NAME",
					!psd);
		}

		if (!data.containsKey("A5")) {
			throw new STSApplicationSelectionException(
					"missing mandatory object: FCI Proprietary Template",
					!psd);
		}

		// The SFI is mandatory only in directory (PSE/DDF) FCIs, not in ADF FCIs.
		if (notAdfTemplate && !data.containsKey("88")) {
			throw new STSApplicationSelectionException(
					"missing mandatory object: SFI",
					!psd);
		}

		if (data.containsKey("9F11")) {
			issuerCodeTableIndex
					= (int) ((STSBerTlv) data
					.get("9F11")).getValueAsLong();
		}

		if (data.containsKey("5F2D")) {
			byte langPref[]
					= ((STSBerTlv) data.get("5F2D")).getValue();
			// The language preference is lowercased so that it compares case-insensitively. Later
			// Selects overwrite it and the issuer code table index, so the most recent FCI that
			// carries them wins.
			this.languagePreference
					= (new String(langPref)).toLowerCase().getBytes();
		}
	}

	/**
	 * Throws on status words that signal a card or reader error.
	 */
	private void doStatusWordResponse(byte[] response)
			throws STSApplicationSelectionException {

		if (response.length < 2) {
			throw new STSApplicationSelectionException(
					"Status Word response too short");
		}

		// Only card or reader failures throw here. Normal card status words such as 6A82, 6A83 and
		// 6283 pass through for the caller to handle.
		switch (response[response.length - 2]) {
			case (byte) 0x6a:
				switch (response[response.length - 1]) {
					case (byte) 0x81:
						throw new STSApplicationSelectionException(
								"6A81 Card blocked/Function not supported",
								true);
					default:
						break;
				}
				break;
			// Every 82xx and 8Exx status is an abort. The nested switches always throw, so there
			// is no fall-through into the next case.
			case (byte) 0x82:
				switch (response[response.length - 1]) {
					case (byte) 0x00:
						throw new STSApplicationSelectionException(
								"8200 Power could not be applied to card",
								true);
					case (byte) 0x01:
						throw new STSApplicationSelectionException(
								"8201 Card is drawing too much current",
								true);

					default:
						throw new STSApplicationSelectionException(
								STSPacking.fromPackedByte(
								response,
								response.length - 2,
								2) + " Unknown card error", true);
				}
			case (byte) 0x8e:
				switch (response[response.length - 1]) {
					case (byte) 0x80:
						throw new STSApplicationSelectionException(
								"8E80 Native ASCII error message given by reader",
								true);
					case (byte) 0x81:
						throw new STSApplicationSelectionException(
								"8E81 Card reader general error",
								true);
					case (byte) 0x82:
						throw new STSApplicationSelectionException(
								"8E82 Card reader communications error",
								true);
					case (byte) 0x83:
						throw new STSApplicationSelectionException(
								"8E83 Card reader rejected command",
								true);
					case (byte) 0x84:
						throw new STSApplicationSelectionException(
								"8E84 Card not present or not fully inserted",
								true);
					case (byte) 0x85:
						throw new STSApplicationSelectionException(
								"8E85 Card not powered up",
								true);
					case (byte) 0x86:
						throw new STSApplicationSelectionException(
								"8E86 Card interface general error",
								true);
					case (byte) 0x00:
						throw new STSApplicationSelectionException(
								"8E00 Card reader not responding",
								true);
					case (byte) 0x01:
						throw new STSApplicationSelectionException(
								"8E01 Invalid overall command length",
								true);
					case (byte) 0x02:
						throw new STSApplicationSelectionException(
								"8E02 Invalid transmitted data length",
								true);
					case (byte) 0x03:
						throw new STSApplicationSelectionException(
								"8E03 Invalid instruction",
								true);
					case (byte) 0x04:
						throw new STSApplicationSelectionException(
								"8E04 Instruction not supported by this reader",
								true);
					case (byte) 0x05:
						throw new STSApplicationSelectionException(
								"8E05 Invalid parameters",
								true);
					case (byte) 0x06:
						throw new STSApplicationSelectionException(
								"8E06 Transmitted data length does not match Lc",
								true);
					case (byte) 0x07:
						throw new STSApplicationSelectionException(
								"8E07 Invalid transmitted data",
								true);
					case (byte) 0x08:
						throw new STSApplicationSelectionException(
								"8E08 Last transmitted byte is not '00'",
								true);
					case (byte) 0x09:
						throw new STSApplicationSelectionException(
								"8E09 Command not valid at this point",
								true);
					case (byte) 0x0a:
						throw new STSApplicationSelectionException(
								"8E0A Timeout has expired",
								true);
					case (byte) 0x0b:
						throw new STSApplicationSelectionException(
								"8E0B Command Cancelled",
								true);
					case (byte) 0x0c:
						throw new STSApplicationSelectionException(
								"8E0C Background command error",
								true);
					default:
						throw new STSApplicationSelectionException(
								STSPacking.fromPackedByte(
								response,
								response.length - 2, 2)
										+ " Unknown card interface error",
								true);
				}
			default:
				break;
		}
	}

	// ----
	// INTERNAL
	// ----

	/**
	 * Creates a string that doesn't have any unprintable characters in it by
	 * replacing them as needed with HH hex format.
	 *
	 * @param source bytes to make print
	 */
	private String makePrint(byte[] source) {
		String printable = "";
		if ((source == null) || (source.length == 0)) {
			return printable;
		}
		else {
			for (int ix = 0; ix < source.length; ix++) {
				// If any byte is outside printable ASCII, the whole value is shown as hex, not
				// just that byte.
				if (source[ix] < 0x20 || source[ix] > 0x7e) {
					printable = STSPacking.fromPackedByte(source, 0,
							source.length);
					break;
				}
			}
			if (printable.length() == 0) {
				printable = new String(source);
			}
			return printable;
		}
	}
}
