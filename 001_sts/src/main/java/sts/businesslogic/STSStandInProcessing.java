package sts.businesslogic;

import java.util.Hashtable;

import sts.businesslogic.onlinestandin.PreAuthorisationOnlineStandin;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;

public class STSStandInProcessing implements STSEMVConstants, STSConstants
{
	private static final String version = "STS Stand-In Processing 1.40 10/11/2008";

	//Default Stand-In Action Code
	private final static byte [] SACDEF = {(byte)0xF8, 0x50, (byte)0xA8, 0x20, 0x00};

	//Default Stand-In floor limit
	private final static long STANDINFLOORLIMITDEF = 0;

	//Default action code due to non HOST_Defined SAC
	private final static byte [] SACACTDEF = {0x05, 0x30, 0x35};

	//Default action code due to below floor limit
	private final static byte [] BLWACTDEF = {0x01, 0x30, 0x30};

	//Default action code due to above  floor limit
	private final static byte [] ABVACTDEF = {0x02, 0x30, 0x32};

	/**
	 * These fields hold the state of a single getApproval call, which is overwritten on each call,
	 * so one instance must not be used by concurrent transactions.
	 */
	private STSBerTlv tlv;
	private byte [] sac;
	private byte [] tvr;
	private byte [] act;
	private byte [] actAbove;
	private byte [] actBelow;
	private long standInFloorLimit;
	private long amount;
	private long amountOther;

	private STSEMVTerminal terminal;

	public STSStandInProcessing()
	{
	}

	/**
	 * Initialise the parent terminal object
	 * @param terminal the parent STSEMVTerminalProcessing object
	 */
	public void setParent(STSEMVTerminal terminal)
	{
		this.terminal = terminal;
	}

	public int getApproval(Hashtable iccData,
						   Hashtable issuerData,
						   Hashtable terminalData,
						   int timeout) throws STSBusinessLogicException
	{
		// setParent must be called first, because every step below goes through the terminal.
		if (terminal == null)
		{
			throw new STSBusinessLogicException("Stand-In Processor not initialised");
		}

		// check for pre-authorisation cached response
 		PreAuthorisationOnlineStandin preAuthStandin = new PreAuthorisationOnlineStandin(this.terminal.getLogging(),
			iccData,
			issuerData,
			terminalData);
 		if (preAuthStandin.isStandingIn())
 		{
 			// response found, make the response based on the iccData and issueData
 			preAuthStandin.execute();
 			this.terminal.logging.log(this, 0, 2, "Pre-authorisation stand-in result: " + preAuthStandin.getAuthorisationResult());
			// The cached pre-authorisation answer stands in for the acquirer, so a later
			// doReversal must not send a reversal for it.
			this.terminal.setSuppressReversal(true);
 			return preAuthStandin.getAuthorisationResult();
 		}

 		// Call card payment system and if it returns 9 (i.e. no response from the acquirer) then it means it's OK to stand in

 		// First clear the latch suppressing reversal, it is only set again when standing in
		this.terminal.setSuppressReversal(false);

		int aquirerResponse = this.terminal.cardPaymentSystem.getApproval(iccData, issuerData, terminalData, timeout);

		// Check if we can stand in.
		if (aquirerResponse != 9)
			return aquirerResponse;
		else if (!this.terminal.selectedAid.isStandIn())
			return aquirerResponse;
		else
			this.terminal.setSuppressReversal(true);

		byte[] transactionType = null;

		// Get the transaction type from the terminal
		tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "9C");
		if (tlv == null)
		{
			throw new STSBusinessLogicException("problem getting transaction type");
		}
		transactionType = tlv.getValue();

		// Determine stand-in action code
		String terminalDataset = this.terminal.selectedAid.getDataset();
		tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF0C", terminalDataset, transactionType, false, "Looking up SAC[DF0C]");

		if (tlv == null)
		{
			sac = SACDEF;
		}
		else
		{
			sac = tlv.getValue();
		}

		this.terminal.logging.log(this, 0, 2, "Starting Stand-In Processing with Stand-In Action Code:", sac);

		// Get TVR from the terminal
		tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "95");
		if (tlv == null)
		{
			throw new STSBusinessLogicException("missing TVR");
		}
		tvr = tlv.getValue();

		// Determine stand-in action from data
		act = null;

		// The loop runs over the TVR length and indexes sac with the same index, so a SAC shorter
		// than the TVR throws ArrayIndexOutOfBoundsException. The first TVR bit set in both arrays
		// picks the SAC action, and floor limit analysis is skipped.
		for (int ix = 0; ix < tvr.length; ix++)
		{
			if ((tvr[ix] & sac[ix]) != 0x00)
			{
				this.terminal.logging.log(this, 0, 2, "Stand-In Action triggered by TVR:", tvr);
				// Determine Stand-In Action Code
				tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1C", terminalDataset, transactionType, false, "Looking up SAC Action [DF1C]");

				if (tlv == null)
				{
					act = SACACTDEF;
				}
				else
				{
					act = tlv.getValue();
				}
				break;
			}
		}

		// perform floor limit analysis if no SAC matched the TVR
		if (act == null)
		{
			// Determine amount logic

			// Determine Stand-In floor limit
			tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1B", terminalDataset, transactionType, false, "Looking up secondary floor Limit [DF1B]");

			if (tlv == null)
			{
				standInFloorLimit = STANDINFLOORLIMITDEF;
			}
			else
			{
				try
				{
					standInFloorLimit = tlv.getValueAsLong();
				}
				catch (STSBerTlvException e)
				{
					throw new STSBusinessLogicException("problem processing secondary floor limit value" + e.toString());
				}
			}
			this.terminal.logging.log(this, 0, 2, "Continuing Stand-In Processing with secondary floor limit: " + standInFloorLimit);

			// Get transaction amount from the terminal
			tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "9F02");
			if (tlv == null)
			{
				throw new STSBusinessLogicException("missing transaction amount");
			}
			try
			{
				amount = tlv.getValueAsLong();
			}
			catch (STSBerTlvException e)
			{
				throw new STSBusinessLogicException("problem processing transaction amount value" + e.toString());
			}


			// Cashback gets no transaction-type level above and below codes here; it resolves its
			// goods and cashback codes separately below against the goods and cashback transaction
			// types.
			if (transactionType[0] != ISO_CASHBACK[0])
			{
				// Determine Stand-In action due to floor limit
				tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1E", terminalDataset, transactionType, false, "Looking up Above floor limit action code [DF1E]");

				if (tlv == null)
				{
					actAbove = ABVACTDEF;
				}
				else
				{
					actAbove = tlv.getValue();
				}
				tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1D", terminalDataset, transactionType, false, "Looking up Below floor limit action code [DF1D]");

				if (tlv == null)
				{
					actBelow = BLWACTDEF;
				}
				else
				{
					actBelow = tlv.getValue();
				}
			}

			// Now do the logic for default transaction types
			if ((transactionType[0] != ISO_REFUND[0]) && (transactionType[0] != ISO_CASHBACK[0]))
			{
				// Equality counts as above the limit. With the default limit of 0, every
				// non-negative amount selects the above floor limit action.
				if ((amount >= standInFloorLimit))
				{
					// select above floor limit action code
					act = actAbove;
					this.terminal.logging.log(this, 0, 2, "Stand-In Action above or equal to floor limit triggered by (transaction amount:"
							+ amount + " >= floorlimit:" + standInFloorLimit+") - Action code:", act);
				}
				else
				{
					// select below floor limit action code
					act = actBelow;
					this.terminal.logging.log(this, 0, 2, "Stand-In Action below floor limit triggered by (transaction amount:"
							+ amount + " < floorlimit:" + standInFloorLimit+") - Action code:", act);
				}
			}
			else //'Treat REFUND above floor limits as below unless a REFUND specific above floor limit action code is set
		 		if(transactionType[0] == ISO_REFUND[0])
		 		{
		 			// A refund at or over the limit only gets an above action if DF1E matches the
		 			// refund transaction type exactly (mustMatchTxnType true). Otherwise it falls
		 			// back to the below floor limit action.
		 			if ((amount >= standInFloorLimit))
		 			{
		 				tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1E", terminalDataset, transactionType, true, "Looking up Above floor limit actin code  [DF1E] for REFUND transaction");
		 				if (tlv == null)
		 				{
		 					act = actBelow;
		 					this.terminal.logging.log(this, 0, 2, "Stand-In Action for REFUND - Treat as below stand-in floor limit even though (transaction amount:"
		 							+ amount + " >= floorlimit:" + standInFloorLimit+") - Action code:", act);
		 				}
		 				else
		 				{
		 					act = tlv.getValue();
		 					this.terminal.logging.log(this, 0, 2, "Stand-In Action for REFUND above or equal to floor limit triggered by (transaction amount:"
		 							+ amount + " >= floorlimit:" + standInFloorLimit+") - Action code:", act);
		 				}
		 			}
		 			else
		 			{
		 				// select below floor limit action code
		 				act = actBelow;
		 				this.terminal.logging.log(this, 0, 2, "Stand-In Action for REFUND below floor limit triggered by (transaction amount:"
		 						+ amount + " < floorlimit:" + standInFloorLimit+") - Action code:", act);
		 			}
		 		}
				else
					if (transactionType[0] == ISO_CASHBACK[0])
					{
						//Analyse Goods portion on same way as GOODS, then analyse Cashback portion and select most rigorous action
						long standInFloorLimitGoods = 0;
						//Determine Stand-In floor limit for GOODS portion
						tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1B", terminalDataset, ISO_GOODSnSERVICES, false, "Looking up Goods transaction secondary floor limit [DF1B]");
						if (tlv == null)
						{
							standInFloorLimitGoods = STANDINFLOORLIMITDEF;
						}
						else
						{
							try
							{
								standInFloorLimitGoods = tlv.getValueAsLong();
							}
							catch (STSBerTlvException e)
							{
								throw new STSBusinessLogicException("problem processing Goods transaction secondary floor limit value" + e.toString());
							}
						}

						byte[] actionAmount; //GOODS action code
						if ((amount >= standInFloorLimitGoods))
						{
							// select above floor limit action code
							tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1E", terminalDataset, ISO_GOODSnSERVICES, false, "Looking up above floor limit action code for Goods transaction [DF1E]");
							if (tlv == null)
							{
								actionAmount = ABVACTDEF;
							}
							else
								actionAmount = tlv.getValue();

							this.terminal.logging.log(this, 0, 2, "Stand-In Action for CASHBACK, triggered by (transaction amount:"
									+ amount + " >= goods floorlimit:" + standInFloorLimitGoods+") - Action code due to amount:", actionAmount);
						}
						else
						{
							// select below floor limit action code
							tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1D", terminalDataset, ISO_GOODSnSERVICES, false, "Looking up below floor limit action code  for Goods transaction [DF1D]");
							if (tlv == null)
							{
								actionAmount = BLWACTDEF;
							}
							else
								actionAmount = tlv.getValue();

							this.terminal.logging.log(this, 0, 2, "Stand-In Action for CASHBACK, triggered by (transaction amount:"
									+ amount + " < goods floorlimit:" + standInFloorLimitGoods+") - Action code due to amount:", actionAmount);
						}

						//Analyse Cashback portion
						//Determine Stand-In Cashback floor limit
						long standInCashbackFloorLimit = 0;
						boolean hasCashbackLimit = false;

						byte[] actionCashback; //CASHBACK (CASHBACK, ACTION)

						//Determine Stand-In floor limit - Note special handling when no floor limit set
						tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1B", terminalDataset, ISO_CASHBACK, true, "Looking up Cashback floor limit [DF1B]");
						if (tlv == null)
						{
							// No limit set - therefore cashback floor limit is presumed not relavant
							this.terminal.logging.log(this, 0, 2, "No stand-in cashback floor limit set");
						}
						else
						{
							// process dataset specific floor limit
							try
							{
								standInCashbackFloorLimit = tlv.getValueAsLong();
								hasCashbackLimit = true;
								this.terminal.logging.log(this, 0, 2, "Stand-in cashback floor limit set at :" + standInCashbackFloorLimit);
							}
							catch (STSBerTlvException e)
							{
								throw new STSBusinessLogicException("problem processing cashback floor limit value" + e.toString());
							}

						}

						if (hasCashbackLimit)
						{
							// Get cashback amount from the terminal
							tlv = STSEMVRegistry.getBerTlv(this.terminal.terminalData, "9F03");
							if (tlv == null)
							{
								throw new STSBusinessLogicException("missing cashback amount");
							}
							try
							{
								amountOther = tlv.getValueAsLong();
							}
							catch (STSBerTlvException e)
							{
								throw new STSBusinessLogicException("problem processing transaction cashback value" + e.toString());
							}

							if ((amountOther >= standInCashbackFloorLimit))
							{
								// select above floor limit action code
								tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1E", terminalDataset, ISO_CASHBACK, false, "Looking up above floor limit action code for Cashback transaction [DF1E]");
								if (tlv == null)
								{
									actionCashback = ABVACTDEF;
								}
								else
									actionCashback = tlv.getValue();

								this.terminal.logging.log(this, 0, 2, "Stand-In Action for CASHBACK, triggered by (cashback amount:"
										+ amountOther + " >= cashback floorlimit:" + standInCashbackFloorLimit+") - Action code due to cashback:", actionCashback);
							}
							else
							{
								// select below floor limit action code
								tlv = this.getTlvByTagDatasetTranstype(this.terminal.terminalData, "DF1D", terminalDataset, ISO_CASHBACK, false, "Looking up BLW_ACT for Cashback Txn[DF1D]");
								if (tlv == null)
								{
									actionCashback = BLWACTDEF;
								}
								else
									actionCashback = tlv.getValue();

								this.terminal.logging.log(this, 0, 2, "Stand-In Action for CASHBACK, triggered by (cashback amount:"
										+ amountOther + " < cashback floorlimit:" + standInCashbackFloorLimit+") - Action code due to cashback :", actionCashback);
							}

							//Determine most rigorous action (higher action byte wins, equal keeps the goods action)
							int actionAmountByte1 = (int)actionAmount[0];
							int actionCashbackByte1 = (int)actionCashback[0];
							if (actionAmountByte1 == 9) // action 9 is ranked as 0
								actionAmountByte1 = 0;
							if (actionCashbackByte1 == 9)
								actionCashbackByte1 = 0;
							if ((actionAmountByte1) > (actionCashbackByte1))
							{
								act = actionAmount;
								this.terminal.logging.log(this, 0, 2, "Stand-In Action for CASHBACK (action due to amount:"
										+ (actionAmountByte1) + " more rigorous than action due to cashback:"
										+ (actionCashbackByte1) + ") - Selected goods action code: ", act);
							}
							else
								if (actionAmountByte1 == actionCashbackByte1)
								{
									act = actionAmount;
									this.terminal.logging.log(this, 0, 2, "Stand-In Action for CASHBACK (action due to amount:"
											+ (actionAmountByte1) + " equals action due to cashback:"
											+ (actionCashbackByte1) + ") - Selected goods action code: ", act);
								}
								else
								{
									act = actionCashback;
									this.terminal.logging.log(this, 0, 2, "Stand-In Action for CASHBACK (action due to cashback:"
											+ (actionCashbackByte1) + " more rigorous than action due to amount:"
											+ (actionAmountByte1) + ") - Selected cashback action code: ", act);
								}
						}
						else
							act = actionAmount;
					}
					else
					{
						// Only the refund and cashback branches reach here, so in practice this
						// guard does not fire for the transaction types handled above.
						throw new STSBusinessLogicException("problem - this transaction type has not been processed "
								+ STSPacking.fromPackedByte(transactionType, 0, transactionType.length));
					}

		}

		// prepare response
		try
		{
			// The whole action array goes into tag 8A, and its first byte becomes the return
			// value.
			tlv = new STSBerTlv("8A", 2, act, 1);
		}
		catch (STSBerTlvException e)
		{
			throw new STSBusinessLogicException("problem creating Authorisation Response Code: " + e.toString());
		}

		// set up the issuerData for returning
		issuerData.remove("8A");
		if (tlv != null)
		{
			issuerData.put("8A", tlv);
		}
		return act[0]; // return the action byte
	}

	public int doReversal(Hashtable iccData,
						   Hashtable issuerData,
						   Hashtable terminalData,
						   int timeout) throws STSBusinessLogicException
	{
		if (terminal == null)
		{
			throw new STSBusinessLogicException("Stand-In Processor not initialised");
		}

		// Only do reversal if it has not been suppressed
		if (!this.terminal.isSuppressReversal())
		{
			return this.terminal.cardPaymentSystem.doReversal(iccData, issuerData, terminalData, timeout);
		}
		else
		{
			this.terminal.logging.log(this, 0, 2, "Stand-In Processor suppressed reversal");
			// A suppressed reversal reports 1 to the caller, so it looks the same as a reversal
			// that was sent and succeeded.
			return 1; // reversal suppressed, report it as done
		}
	}

    /**
     * Gets TLV for the best match based on tag, dataset and transaction type
     * @param table hash table of tag data
     * @param tag Tag value
     * @param dataset Dataset value
     * @param transType Transaction Type value
     * @param mustMatchTxnType - true, txnValue must be matched, false, return matching shorter values
     * @param message Message to be logged with the lookup result
     * @return STSBerTlv Returns the matching STSBerTlv or null if no match
     */
    private STSBerTlv getTlvByTagDatasetTranstype(Hashtable table, String tag, String dataset, byte[] transType, boolean mustMatchTxnType, String message)
    {
        STSBerTlv returnTlv = null;

        // Only the first byte of the transaction type forms the key, written in brackets, for
        // example "[00]".
        String transTypeStr = "[" + STSPacking.fromPackedByte(transType, 0, 1) + "]";

        // Lookup order runs from most specific to least: tag.dataset.[type], then tag.[type], then
        // tag.dataset, then tag alone. The first hit wins.
        if (transTypeStr != null && dataset != null)
        {

            // Match based on tag, dataset and Transaction Type
            returnTlv = STSEMVRegistry.getBerTlv(table, tag + "." + dataset + "." + transTypeStr);

            if (returnTlv != null)
            {
                this.terminal.logging.log(this, 0, 2, message + " - Matched on Tag, Dataset and Transaction type - (" + tag + "." + dataset + "." + transTypeStr + ") ", returnTlv.getValue());
            }
        }


        if (returnTlv == null && transTypeStr != null)
        {

            // Match based on tag and Transaction Type
            returnTlv = STSEMVRegistry.getBerTlv(table, tag + "."  + transTypeStr);

            if (returnTlv != null)
            {
                this.terminal.logging.log(this, 0, 2, message + " - Matched on Tag and Transaction Type "+" - (" + tag + "." + transTypeStr + ") ", returnTlv.getValue());
            }
        }
        
        // When the transaction type must match, the dataset-only and tag-only fallbacks are
        // skipped, so null here means there was no type-specific entry.
        if ( (mustMatchTxnType) && (returnTlv==null))
        	return null;

        if (returnTlv == null && dataset != null)
        {

            // Match based on tag and Dataset
            returnTlv = STSEMVRegistry.getBerTlv(table, tag + "." + dataset);

            if (returnTlv != null)
            {
                this.terminal.logging.log(this, 0, 2, message + " - Matched on Tag and Dataset "+" - (" + tag + "." + dataset + ") ", returnTlv.getValue());
            }
        }

        if (returnTlv == null)
        {

            // Match based on tag
            returnTlv = STSEMVRegistry.getBerTlv(table, tag);

            if (returnTlv != null)
            {
                this.terminal.logging.log(this, 0, 2, message + " Matched on Tag - (" + tag + ") ", returnTlv.getValue());
            }
        }

        if (returnTlv == null)
        {
            // No match
            this.terminal.logging.log(this, 0, 2, message + " - No Match for (Tag:" + tag + " Dataset:" + dataset + " TranType:" + transTypeStr + ")");
        }

        return returnTlv;
    }
}
