package sts.applicationlogic;

import sts.businesslogic.STSBusinessLogic;
import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSEMVTerminal;
import sts.common.STSBerTlv;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;
import sts.common.STSPacking;
import sts.drivers.cardholder.STSSmartCardReader;
import sts.logging.STSLogging;

/**
 * STSEMVApplicationLogic contains the logic necessary to perform the terminal
 * side of EMV Integrated Circuit card transactions. It has access to the
 * smart card reader and to the business logic.
 */
public class STSEMVApplicationLogic extends STSApplicationLogic implements
		STSEMVConstants {

	private boolean terminalOfflineOnly = false;

	private STSEMVTerminal et;

	private STSSmartCardReader scr;

	private STSLogging log;

	private STSBusinessLogic cps;

	private STSBerTlv tlv;

	private String terminalDataset;

	private int tno;

	private byte[] tvr;

	private byte[] tsi;

	private byte[] arc;

	private long amount;

	private void doTerminalRiskManagement() throws STSApplicationLogicException {

			// Each parameter falls back to 0 when it is missing or unreadable, so risk management
			// still completes. With these defaults, the floor-limit check below flags every
			// transaction.
			long floorLimit = 0;
			try {
				floorLimit = STSEMVRegistry.getBerTlv(et.terminalData,
						"9F1B", terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log.log(this, tno, 0,
						"problem with Terminal Floor Limit: " + e.toString());
				floorLimit = 0;
			}

			int targetPercentRandomSelection = 0;
			try {
				targetPercentRandomSelection = (int) STSEMVRegistry
						.getBerTlv(et.terminalData, "DF01",
								terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log.log(this, tno, 0,
						"problem with Target Percent Random Selection: "
								+ e.toString());
				targetPercentRandomSelection = 0;
			}

			long thresholdBiasedRandomSelection = 0;
			try {
				thresholdBiasedRandomSelection = STSEMVRegistry
						.getBerTlv(et.terminalData, "DF02",
								terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log
						.log(this, tno, 0,
								"problem with Threshold Biased Random Selection: "
										+ e.toString());
				thresholdBiasedRandomSelection = 0;
			}

			int maximumBiasedRandomSelection = 0;
			try {
				maximumBiasedRandomSelection = (int) STSEMVRegistry
						.getBerTlv(et.terminalData, "DF03",
								terminalDataset).getValueAsLong();
			} catch (Exception e) {
				log
						.log(this, tno, 0,
								"problem with Maximum Biased Random Selection: "
										+ e.toString());
				maximumBiasedRandomSelection = 0;
			}

			// A failure to reach the exception file is logged and skipped, so the TVR bit stays
			// clear.
			try {
				if (cps.isOnExceptionFile(et.iccData, et.issuerData,
						et.terminalData, cps.getIoefTimeout())) {
					log.log(this, tno, 1,
							"TRM: card is on exception file", STSEMVRegistry
									.getBerTlv(et.iccData, "5A").getValue());
					tvr[0] |= 0x10;
				}
			} catch (STSBusinessLogicException e) {
				log.log(this, tno, 0,
						"TRM: cannot access exception file" + e.toString());
			}

			// The amount already authorised for this PAN (and the PAN sequence number when the
			// card supplies 5F34) is added to the current amount. This makes split purchases count
			// against the floor limit together. A floor limit that is missing or unreadable is 0,
			// so every transaction is then over the limit.
			if (cps.getLastAmountAuthorised(STSEMVRegistry.getBerTlv(
					et.iccData, "5A").getValue(),
					et.iccData.containsKey("5F34") ? STSEMVRegistry
							.getBerTlv(et.iccData, "5F34").getValue() : null,
					cps.getLaaTimeout()) + amount >= floorLimit) {
				log.log(this, tno, 2,
						"TRM: over (or equal to) floor limit");
				tvr[3] |= 0x80;
			} else {
				if (amount >= thresholdBiasedRandomSelection) {
					// treat as biased random
					int randomNumber;
					do {
						// Rounds 0..100 to an integer and retries on 0 or 100, so the number is
						// always between 1 and 99. A percentage of 0 therefore never selects, and
						// 99 or more always does.
						randomNumber = (int) (0.5 + 100 * Math.random());
					} while (randomNumber <= 0 || randomNumber >= 100);
					log.log(this, tno, 2,
							"TRM: Terminal random number is " + randomNumber);

					// Interpolates linearly between the target and maximum percentages. Example:
					// threshold 1000, floor limit 5000, amount 3000 gives a factor of 0.5, so
					// target 20 and maximum 60 yield 40 percent. An amount below the threshold
					// never gets here, and the floor-limit check above keeps the amount (plus the
					// last authorised amount) under the floor limit.
					double interpolationFactor = ((double) (amount - thresholdBiasedRandomSelection))
							/ ((double) (floorLimit - thresholdBiasedRandomSelection));
					double transactionTargetPercent = targetPercentRandomSelection
							+ (maximumBiasedRandomSelection - targetPercentRandomSelection)
							* interpolationFactor;
					if (randomNumber <= transactionTargetPercent) {
						tvr[3] |= 0x10;
						log.log(this, tno, 2,
								"TRM: biased randomly selected for OLA");
					} else {
						log.log(this, tno, 2,
								"TRM: under floor limit and not selected biased randomly");
					}
				} else {
					// treat as normal random
					int randomNumber;
					do {
						randomNumber = (int) (0.5 + 100 * Math.random());
					} while (randomNumber <= 0 || randomNumber >= 100);
					log.log(this, tno, 2,
							"TRM: Terminal random number is " + randomNumber);

					if (randomNumber <= targetPercentRandomSelection) {
						tvr[3] |= 0x10;
						log.log(this, tno, 2,
								"TRM: randomly selected for OLA");
					} else {
						log.log(this, tno, 2,
								"TRM: under floor limit and not selected randomly");
					}
				}
			}

			// velocity checking
			if (et.iccData.containsKey("9F14")
					&& et.iccData.containsKey("9F23")) {

				boolean result = false;
				// -1 marks a counter that could not be read. Any exception or non-9000 status word
				// during either Get Data leaves the counter at -1 instead of aborting.
				int iatc = -1;
				int ilatc = -1;

				byte[] lcol = STSEMVRegistry.getBerTlv(et.iccData, "9F14")
						.getValue();
				int ilcol = 0xFF & lcol[0];

				byte[] ucol = STSEMVRegistry.getBerTlv(et.iccData, "9F23")
						.getValue();
				int iucol = 0xFF & ucol[0];

				// Get Data 9F36 (Application Transaction Counter)
				try {
					byte[] command = new byte[GET_DATA.length];
					System.arraycopy(GET_DATA, 0, command, 0, command.length);
					STSPacking.toPackedByte(command, 2, "9F36", 0, 4);
					log.log(this, tno, 2, "sent Get Data [ATC]",
							command);
					byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
					log.log(this, tno, 2, "got ATC", response);
					if (response[response.length - 2] == (byte) 0x90
							&& response[response.length - 1] == 0) {
						STSBerTlv tlv = new STSBerTlv(response, 0,
								response.length - 2);
						if (tlv.getTag().compareTo("9F36") != 0)
							throw new STSApplicationLogicException(
									"TRM: got Tag '" + tlv.getTag()
											+ "' when expecting '" + "9F36"
											+ "'", false);
						storeIccData(tlv, false);
						byte[] atc = tlv.getValue();
						// The ATC is a 2-byte big-endian unsigned value. For example, bytes 01 2C
						// give 300.
						iatc = (0xFF & atc[1]) + ((0xFF & atc[0]) << 8);
					}
				} catch (Exception e) {
					log.log(this, tno, 0,
							"TRM: Get ATC: " + e.toString());
				}
				// Get Data 9F13 (Last Online Application Transaction Counter
				// Register)
				try {
					byte[] command = new byte[GET_DATA.length];
					System.arraycopy(GET_DATA, 0, command, 0, command.length);
					STSPacking.toPackedByte(command, 2, "9F13", 0, 4);
					log.log(this, tno, 2,
							"sent Get Data [LAST ATC]", command);
					byte[] response = scr.exchangeAPDU(command, scr.getTimeout());
					log.log(this, tno, 2, "got LAST ATC", response);
					if (response[response.length - 2] == (byte) 0x90
							&& response[response.length - 1] == 0) {
						STSBerTlv tlv = new STSBerTlv(response, 0,
								response.length - 2);
						if (tlv.getTag().compareTo("9F13") != 0)
							throw new STSApplicationLogicException(
									"TRM: got Tag '" + tlv.getTag()
											+ "' when expecting '" + "9F13"
											+ "'", false);
						storeIccData(tlv, false);
						byte[] latc = tlv.getValue();
						ilatc = (0xFF & latc[1]) + ((0xFF & latc[0]) << 8);
					}
				} catch (Exception e) {
					log.log(this, tno, 0,
							"TRM: Get Last Online ATC: " + e.toString());
				}

				log
						.log(this, tno, 2,
								"TRM: Application Transaction Counter "
										+ (iatc < 0 ? "is missing" : Integer
												.toString(iatc)));
				log
						.log(this, tno, 2,
								"TRM: Last Online Application Transaction Counter "
										+ (ilatc < 0 ? "is missing"
												: Integer.toString(ilatc)));

				log.log(this, tno, 2,
						"TRM: Lower Consecutive offline limit " + ilcol);
				log.log(this, tno, 2,
						"TRM: Upper Consecutive offline limit " + iucol);

				// A last online ATC of 0 means the card has never been online. It is flagged as a
				// new card, and the offline-limit checks below still run.
				if (ilatc == 0) {
					tvr[1] |= 0x08;
					log.log(this, tno, 1, "TRM: New card");
				}

				if (iatc >= 0 && ilatc >= 0) {
					if (iatc > ilatc) {
						result = true;
						// The upper-limit check is nested inside the lower-limit check. It can
						// only set its bit when the lower limit is also exceeded.
						if ((iatc - ilatc) > ilcol) {
							tvr[3] |= 0x40;
							log
									.log(this, tno, 1,
											"TRM: Lower Consecutive offline limit exceeded");
							if ((iatc - ilatc) > iucol) {
								tvr[3] |= 0x20;
								log
										.log(this, tno, 1,
												"TRM: Upper Consecutive offline limit exceeded");
							}
						}
					} else {
						log.log(this, tno, 2, "TRM: ATC (" + iatc
								+ ") is less than or equal to Last Online ATC ("
								+ ilatc + ")");
					}
				} else {
					tvr[0] |= 0x20;
					log
							.log(this, tno, 0,
									"TRM: ICC data missing required optional data: ATC or Last Online ATC");
				}
				// If either counter is missing, or the ATC does not exceed the last online ATC,
				// both limits are marked exceeded. An unreliable counter therefore never passes
				// velocity checking.
				if (!result) {
					tvr[3] |= 0x40;
					tvr[3] |= 0x20;
					log.log(this, tno, 0,
							"TRM: Velocity Checking failed");
				} else {
					log.log(this, tno, 2,
							"TRM: Velocity Checking complete");
				}
			} else {
				log.log(this, tno, 2,
						"TRM: Velocity Checking not performed");
			}

			log.log(this, tno, 1,
					"Terminal Risk Management complete");
			tsi[0] |= 0x08; // indicate terminal performed TRM

	}

	/**
	 * Returns 12 for decline offline, 10 for go online and 11 for approve offline. ARC is written
	 * only for the two offline outcomes.
	 */
	private int doTerminalActionAnalysis() {

		// check Track 2 Equivalent Data against the PAN and expiration date

		if (et.iccData.containsKey("57")) { // Track 2 Equivalent Data
			try {
				byte[] tk2eq = STSEMVRegistry.getBerTlv(et.iccData, "57")
						.getValue();
				String sTk2eq = STSPacking.fromPackedByte(tk2eq, 0,
						tk2eq.length);
				// The search for the separator starts at index 10, so a separator in the first 10
				// digits is treated as missing. The expiry is taken as the 4 digits right after
				// the separator.
				int endPan = sTk2eq.indexOf('D', 10);
				if (endPan <= 0) {
					log
							.log(this, tno, 0,
									"Track 2 Equivalent Data format problem: missing or badly placed separator 'D': decline offline");
					return 12;
				}
				String sPan1 = sTk2eq.substring(0, endPan);
				String sAexpd1 = sTk2eq.substring(endPan + 1, endPan + 5);

				byte[] pan2 = STSEMVRegistry.getBerTlv(et.iccData, "5A")
						.getValue();
				String sPan2 = STSPacking.fromPackedByte(pan2, 0, pan2.length);
				// The PAN in 5A can be padded with trailing 'F' nibbles. These are removed before
				// comparing it with the Track 2 PAN.
				endPan = sPan2.indexOf('F', 10);
				if (endPan > 0) {
					sPan2 = sPan2.substring(0, endPan);
				}
				byte[] aexpd2 = STSEMVRegistry.getBerTlv(et.iccData, "5F24")
						.getValue();
				// The last byte of the expiration date is dropped, which leaves 4 digits to
				// compare with the Track 2 expiry.
				String sAexpd2 = STSPacking.fromPackedByte(aexpd2, 0,
						aexpd2.length - 1);

				if (sPan1.compareTo(sPan2) != 0) {
					log
							.log(this, tno, 0,
									"PAN does not match Track 2 Equivalent Data: "
											+ sPan1 + "<>" + sPan2
											+ ": decline offline");
					return 12;
				}
				if (sAexpd1.compareTo(sAexpd2) != 0) {
					log
							.log(this, tno, 0,
									"Expiration Date does not match Track 2 Equivalent Data: "
											+ sAexpd1 + "<>" + sAexpd2
											+ ": decline offline");
					return 12;
				}

			} catch (Exception e) {
				log
						.log(this, tno, 0,
								"Track 2 Equivalent Data format problem: "
										+ e.toString() + ": decline offline");
				return 12;
			}
		}

		log.log(this, tno, 2,
				"TAA: Terminal Verification Results", tvr);

		// check denial
		byte[] actionCode = new byte[5];
		if (et.iccData.containsKey("9F0E")) {
			byte[] iac = STSEMVRegistry.getBerTlv(et.iccData, "9F0E")
					.getValue();
			copyActionCode(iac, actionCode);
			log.log(this, tno, 2,
					"TAA: Issuer Action Code - denial", iac);
		} else {
			log.log(this, tno, 2,
					"TAA: Issuer Action Code - denial missing using all '0'");
		}
		if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0E",
				terminalDataset)) != null) {
			byte[] bArray = tlv.getValue();
			log.log(this, tno, 2,
					"TAA: Terminal Action Code - denial", bArray);
			// This assumes the terminal action code is at least 5 bytes long. A shorter one throws
			// ArrayIndexOutOfBoundsException.
			for (int ix = 0; ix < actionCode.length; ix++)
				actionCode[ix] |= bArray[ix];
		} else {
			log.log(this, tno, 2,
					"TAA: Terminal Action Code - denial missing using all '0'");
		}
		for (int ix = 0; ix < actionCode.length; ix++) {
			if ((tvr[ix] & actionCode[ix]) != 0) {
				log.log(this, tno, 1,
						"Terminal Action Analysis complete: decline offline");
				System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
				return 12;
			}
		}

		// check if we can go online, and if not check if we can do offline
		// approval
		if (!terminalOfflineOnly) {
			// check online
			if (et.iccData.containsKey("9F0F")) {
				byte[] iac = STSEMVRegistry.getBerTlv(et.iccData, "9F0F")
						.getValue();
				// For online, missing issuer code bytes are all ones. Any set TVR bit then sends
				// the transaction online, and a short issuer code leaves the trailing bytes at
				// 0xFF.
				for (int ix = 0; ix < actionCode.length; ix++)
					actionCode[ix] = (byte) 0xFF;
				copyActionCode(iac, actionCode);
				log.log(this, tno, 2,
						"TAA: Issuer Action Code - online", iac);
			} else {
				for (int ix = 0; ix < actionCode.length; ix++)
					actionCode[ix] = (byte) 0xFF;
				log
						.log(this, tno, 2,
								"TAA: Issuer Action Code - online missing using all '1'");
			}
			if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0F",
					terminalDataset)) != null) {
				byte[] bArray = tlv.getValue();
				log.log(this, tno, 2,
						"TAA: Terminal Action Code - online", bArray);
				for (int ix = 0; ix < actionCode.length; ix++)
					actionCode[ix] |= bArray[ix];
			} else {
				log
						.log(this, tno, 2,
								"TAA: Terminal Action Code - online missing using all '0'");
			}
			for (int ix = 0; ix < actionCode.length; ix++) {
				if ((tvr[ix] & actionCode[ix]) != 0) {
					log.log(this, tno, 1,
							"Terminal Action Analysis complete: go online");
					return 10;
				}
			}

			// do offline approval
			log
					.log(this, tno, 1,
							"Terminal Action Analysis complete: approve offline");
			System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
			return 11;
		} else {
			// A terminal that is offline only cannot go online. It decides between offline decline
			// and offline approval using the default action codes instead.
			log.log(this, tno, 2, "**OFFLINE ONLY TERMINAL**");
			return doOfflineTerminalActionAnalysis();
		}

	}

	private int doOfflineTerminalActionAnalysis() {

		log.log(this, tno, 2,
				"TAA(offline): Terminal Verification Results", tvr);

		// check default
		byte[] actionCode = new byte[5];
		for (int ix = 0; ix < actionCode.length; ix++)
			actionCode[ix] = (byte) 0xFF;
		if (et.iccData.containsKey("9F0D")) {
			byte[] iac = STSEMVRegistry.getBerTlv(et.iccData, "9F0D")
					.getValue();
			copyActionCode(iac, actionCode);
			log.log(this, tno, 2,
					"TAA(offline): Issuer Action Code - default", iac);
		} else {
			log
					.log(this, tno, 2,
							"TAA(offline): Issuer Action Code - default missing using all '1'");
		}
		if ((tlv = STSEMVRegistry.getBerTlv(et.terminalData, "DF0D",
				terminalDataset)) != null) {
			byte[] bArray = tlv.getValue();
			log.log(this, tno, 2,
					"TAA(offline): Terminal Action Code - default", bArray);
			for (int ix = 0; ix < actionCode.length; ix++)
				actionCode[ix] |= bArray[ix];
		} else {
			log
					.log(this, tno, 2,
							"TAA(offline): Terminal Action Code - default missing using all '0'");
		}
		for (int ix = 0; ix < actionCode.length; ix++) {
			if ((tvr[ix] & actionCode[ix]) != 0) {
				log.log(this, tno, 1,
						"Terminal Action Analysis(offline) complete: decline offline");
				System.arraycopy(STSConstants.OFFLINE_DECLINED, 0, arc, 0, arc.length);
				return 12;
			}
		}

		// do offline approval
		log
				.log(this, tno, 1,
						"Terminal Action Analysis(offline) complete: approve offline");
		System.arraycopy(STSConstants.OFFLINE_APPROVED, 0, arc, 0, arc.length);
		return 11;

	}

	/**
	 * Copies at most actionCode.length bytes and leaves the rest of actionCode untouched. A null
	 * value changes nothing.
	 */
	private static void copyActionCode(byte[] value, byte[] actionCode) {
		if (value != null) {
			System.arraycopy(value, 0, actionCode, 0,
					Math.min(value.length, actionCode.length));
		}
	}

}
