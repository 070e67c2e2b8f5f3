/*
 * Checks a new instance configuration file against per-field rules, and logs how it differs from
 * the configuration already in place. validateAutoXmlFileSchema drives the work. It has
 * validateXmlShema turn both YESEFTConfiguration.xml and AutoConfig.xml into lists of AutoInstance
 * objects, then walks the new list applying a long chain of tag checks that call the small regex
 * validators and log through the message helpers. Only when no check failed does it hand both
 * lists to compareAutoConfigXmlFile, which logs each changed value as an EDIT line. Index 0 of a
 * list is treated as the default instance holding global settings, and later indexes are terminals
 * numbered in file order. HashSets filled during the one pass catch duplicate ids, ports and
 * directories across instances, and a flag read from the default instance governs a later check on
 * the terminals.
 */
package config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

import yes.util.Hex;
import yes.yeseft.util.CommonUtil;

/**
 * Holds no state besides the logger, so one object can validate repeatedly; each call builds its
 * own lists and uniqueness sets.
 */
public class ValidateAutoXmlFile {
	/**
	 * Progress lines, errors and EDIT notices are all written at error level through this logger;
	 * only the entry and exit lines of validateXmlShema use debug.
	 */
	Logger logger = ConfigLogger.getLogger();

	/**
	 * Returns true only when AutoConfig.xml parses to at least one instance, every tag check below
	 * passes and the comparison with YESEFTConfiguration.xml succeeds. The argument is the
	 * installation root, and the two files are read from its conf and autoconf subfolders. Checks
	 * do not stop at the first failure: a failing check logs a line, clears isXmlFileValid and
	 * adds one to errorCount, so a single run reports every problem and a total.
	 */
	public boolean validateAutoXmlFileSchema(String yespayPath) {
		logger.error("Start Validating AutoXmlFile");
		boolean isXmlFileValid = true;
		// Shared between iterations: set while index 0 is checked, and read by the WaiterId check
		// of each later instance.
		boolean optWaiterIdFlag = false;
		// The current configuration is parsed only to feed compareAutoConfigXmlFile at the end; it
		// is not itself checked tag by tag. A parse failure of either file yields an empty list
		// rather than an exception.
		List<AutoInstance> yesEftInstanceList = validateXmlShema(yespayPath + "/conf/YESEFTConfiguration.xml");
		List<AutoInstance> autoInstanceList = validateXmlShema(yespayPath + "/autoconf/AutoConfig.xml");
		// These sets live across the whole loop, so an add that returns false means an earlier
		// instance already used the same value for that tag.
		Set<String> isIntraMsgPortUnique = new HashSet<>();
		Set<String> isTerminalIdUnique = new HashSet<>();
		Set<String> isPinpadPortUnique = new HashSet<>();
		Set<String> isReceiptDirUnique = new HashSet<>();
		Set<String> isEposReceiptPortUnique = new HashSet<>();
		Set<String> isEposReceiptDirUnique = new HashSet<>();
		Set<String> isReceiptPortUnique = new HashSet<>();
		Set<String> isComportUnique = new HashSet<>();
		// Holds keys built from IP address, a hyphen and port, used only for CHM pinpads.
		Set<String> isIpPinpadPortUnique = new HashSet<String>();
		// Counts logged errors only for the closing summary line; the return value depends on
		// isXmlFileValid, not on this count.
		int errorCount = 0;
		logger.error("AutoInstanceList size " + autoInstanceList.size());
		// An empty list, which validateXmlShema returns on a missing root tag, a misplaced field
		// tag or a read error, fails the whole validation; the loop then does nothing and the
		// comparison is skipped.
		if (autoInstanceList.isEmpty())
			isXmlFileValid = false;
		// The list index doubles as the instance number: index 0 is validated as the default
		// instance, which must leave terminal tags blank and carry the global settings, and each
		// higher index as one terminal whose InstanceId must equal that index.
		for (int i = 0; i < autoInstanceList.size(); i++) {
			// These per-instance values are reset for each entry, filled by earlier checks in this
			// body and read by later ones, so the order of the checks matters: PinpadName must
			// come before IpAddress, the ports, printer and message tags; AskGratuity before
			// PreConfigureGratuity before GratuityOptions; and IpAddress before the CHM port
			// check.
			String isAskGratuity = null;
			String isPreConfigureGratuity = null;
			String pinPadName = null;
			String intraMessageFlag = null;
			String ipAddress = null;
			// Only logs which instance is being checked; the terminal line prints the loop index
			// as INSTANCEID, not the value found in the file.
			if (i == 0)
				logger.error(
						"Tags Validation for DEFAULT INSTANCEID = " + autoInstanceList.get(i).getInstanceId());
			else {
				logger.error("Tags Validation for MID = " + autoInstanceList.get(i).getMerchantID() + ", TID = "
						+ autoInstanceList.get(i).getTerminalID() + ", and INSTANCEID = " + i);
			}
			// A null getter result means the tag never appeared inside this InstanceConfiguration
			// and is reported as a missing tag; most tags below use the same null test before
			// their value is trimmed or matched.
			if (autoInstanceList.get(i).getInstanceId() != null) {
				// InstanceId may not be blank in any instance; the default one must hold exactly
				// "0".
				if (validateBlankValue(autoInstanceList.get(i).getInstanceId())) {
					isXmlFileValid = false;
					errorCount++;
					showMustNotBeBlnkErrorMsg("InstanceId", i);
				} else {
					if (i == 0) {
						if (!autoInstanceList.get(i).getInstanceId().trim().equals("0")) {
							isXmlFileValid = false;
							errorCount++;
							logger.error("ERROR: InstanceId must be zero at default instance");
						}
					} else if (isInstanceIdValid(autoInstanceList.get(i).getInstanceId())) {
						if (i != Integer.parseInt(autoInstanceList.get(i).getInstanceId())) {
							isXmlFileValid = false;
							errorCount++;
							logger.error(
									"ERROR: InstanceId must be unique, incremental order and in range of 1-99 at Instance  = "
											+ i);
						}
					} else {
						isXmlFileValid = false;
						errorCount++;
						logger.error(
								"ERROR: InstanceId is invalid, it must be in the range from 1 to 99 at Instance = "
										+ i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("InstanceId", i);
			}
			// The default instance must leave MerchantID empty; a terminal needs 1 to 15 digits,
			// so a fifteen-digit number passes while a sixteen-digit or lettered value fails.
			if (autoInstanceList.get(i).getMerchantID() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getMerchantID())) {
						isXmlFileValid = false;
						showMustBeBlnkErrorMsg("MerchantID", i);
						errorCount++;
					}
				} else {
					if (!validateBlankValue(autoInstanceList.get(i).getMerchantID())) {
						if (!isMerchantIdValid(autoInstanceList.get(i).getMerchantID())) {
							isXmlFileValid = false;
							logger.error(
									"ERROR: MerchantId is invalid, it must be a number of 1 to 15 digits at instance = "
											+ i);
							errorCount++;
						}
					} else {
						isXmlFileValid = false;
						showMustNotBeBlnkErrorMsg("MerchantID", i);
						errorCount++;
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("MerchantID", i);
			}
			// TerminalID must be exactly eight digits for a terminal and is added to
			// isTerminalIdUnique only after the format check, so a malformed id is reported as
			// invalid and never as a duplicate.
			if (autoInstanceList.get(i).getTerminalID() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getTerminalID())) {
						isXmlFileValid = false;
						showMustBeBlnkErrorMsg("TerminalID", i);
						errorCount++;
					}
				} else {
					if (!validateBlankValue(autoInstanceList.get(i).getTerminalID())) {
						if (isTerminalIdValid(autoInstanceList.get(i).getTerminalID())) {

							// Set.add returns false when an earlier terminal in the file already
							// used this id.
							if (!isTerminalIdUnique.add(autoInstanceList.get(i).getTerminalID())) {
								isXmlFileValid = false;
								logger.error("ERROR : Terminal " + autoInstanceList.get(i).getTerminalID()
										+ " already exist use another terminal id at instance=" + i);
								errorCount++;
							}
						} else {
							isXmlFileValid = false;
							logger.error(
									"ERROR: TerminalId is invalid, it must be 8 digit number at instance = " + i);
							errorCount++;
						}
					} else {
						isXmlFileValid = false;
						showMustNotBeBlnkErrorMsg("TerminalID", i);
						errorCount++;
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("TerminalID", i);
			}
			// The global block runs only for index 0 when its InstanceId is "0", so a default
			// instance with another id skips these checks; terminals never reach it, and their
			// values for these tags are not checked.
			if (autoInstanceList.get(i).getInstanceId() != null) {
				if (autoInstanceList.get(i).getInstanceId().trim().equals("0")) {
					if (i == 0) {
						// ClassPath, PropertiesDir, EVTHost and EVTPort must be present but empty
						// in the default instance.
						if (autoInstanceList.get(i).getClassPath() != null) {
							if (!validateBlankValue(autoInstanceList.get(i).getClassPath())) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeBlnkErrorMsg("ClassPath", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("ClassPath", i);
						}
						if (autoInstanceList.get(i).getPropertiesDir() != null) {
							if (!validateBlankValue(autoInstanceList.get(i).getPropertiesDir())) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeBlnkErrorMsg("PropertiesDir", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("PropertiesDir", i);
						}
						if (autoInstanceList.get(i).getEvtHost() != null) {
							if (!validateBlankValue(autoInstanceList.get(i).getEvtHost())) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeBlnkErrorMsg("EVTHost", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("EVTHost", i);
						}
						if (autoInstanceList.get(i).getEvtPort() != null) {
							if (!validateBlankValue(autoInstanceList.get(i).getEvtPort())) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeBlnkErrorMsg("EVTPort", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("EVTPort", i);
						}
						if (autoInstanceList.get(i).getDeleteTransAfterMin() != null) {
							if (validateBlankValue(autoInstanceList.get(i).getDeleteTransAfterMin())) {
								isXmlFileValid = false;
								errorCount++;
								showMustNotBeBlnkErrorMsg("DeleteTransAfterMin", i);
							} else {
								// checkDeleteTransactionFromList accepts exactly two digits with a
								// value up to 60, so "45" passes while "5" and "75" fail.
								if (!checkDeleteTransactionFromList(
										autoInstanceList.get(i).getDeleteTransAfterMin())) {
									isXmlFileValid = false;
									errorCount++;
									logger.error(
											"ERROR: Delete Transaction After Timeout is invalid its range between 10 to 60 at instance = "
													+ i);
								}
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("DeleteTransAfterMin", i);
						}

						// AutoUpgrade has a single accepted value: only the exact text "true"
						// after trimming passes.
						if (autoInstanceList.get(i).getAutoUpgrade() != null) {
							if (!autoInstanceList.get(i).getAutoUpgrade().trim().equals("true")) {
								isXmlFileValid = false;
								errorCount++;
								logger.error("ERROR: AutoUpgrade must be true at instance=" + i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("AutoUpgrade", i);
						}
						// The split, table and confirmation switches that follow accept only the
						// strings "true" or "false" after trimming; case matters, so "True" fails.
						if (autoInstanceList.get(i).getAllowSplit() != null) {
							if (!validateBooleanValue((autoInstanceList.get(i).getAllowSplit().trim()))) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeTureOrFalseErrorMsg("AllowSplit", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("AllowSplit", i);
						}
						if (autoInstanceList.get(i).getAllowEqualSplit() != null) {
							if (!validateBooleanValue((autoInstanceList.get(i).getAllowEqualSplit().trim()))) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeTureOrFalseErrorMsg("AllowEqualSplit", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("AllowEqualSplit", i);
						}
						if (autoInstanceList.get(i).getRemoteTableClosure() != null) {
							if (!validateBooleanValue((autoInstanceList.get(i).getRemoteTableClosure().trim()))) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeTureOrFalseErrorMsg("RemoteTableClosure", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("RemoteTableClosure", i);
						}
						if (autoInstanceList.get(i).getCashAtTable() != null) {
							if (!validateBooleanValue((autoInstanceList.get(i).getCashAtTable().trim()))) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeTureOrFalseErrorMsg("CashAtTable", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("CashAtTable", i);
						}
						if (autoInstanceList.get(i).getShowConfirmTxnScreen() != null) {
							if (!validateBooleanValue((autoInstanceList.get(i).getShowConfirmTxnScreen().trim()))) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeTureOrFalseErrorMsg("ShowConfirmTxnScreen", i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("ShowConfirmTxnScreen", i);
						}
						if (autoInstanceList.get(i).getOptWaiterId() != null) {
							if (!validateBooleanValue((autoInstanceList.get(i).getOptWaiterId().trim()))) {
								isXmlFileValid = false;
								errorCount++;
								showMustBeTureOrFalseErrorMsg("OptWaiterId", i);
							} else {
								// Only an accepted value of exactly "true" sets the flag; a
								// missing, invalid or "false" OptWaiterId leaves it false, which
								// then makes each terminal with WaiterId true fail.
								if (autoInstanceList.get(i).getOptWaiterId().trim().equals("true"))
									optWaiterIdFlag = true;
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMissingTagErrorMsg("OptWaiterId", i);
						}
					}
				}
			}

			// The default instance must have no pinpad. For a terminal the name must be one of the
			// five names in validatePinpadName; only then is pinPadName set, so an empty or
			// unknown name leaves it null and the later pinpad-dependent checks for this instance
			// are skipped rather than failed again.
			if (autoInstanceList.get(i).getPinpadName() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPinpadName())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PinpadName", i);
					}
				} else {

					if (validateBlankValue(autoInstanceList.get(i).getPinpadName())) {
						isXmlFileValid = false;
						errorCount++;
						showMustNotBeBlnkErrorMsg("PinpadName", i);
					} else if (validatePinpadName(autoInstanceList.get(i).getPinpadName())) {
						pinPadName = autoInstanceList.get(i).getPinpadName();
					} else {
						isXmlFileValid = false;
						errorCount++;
						showInValidErrorMsg("PinpadName", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("PinpadName", i);
			}
			if (autoInstanceList.get(i).getIpAddress() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getIpAddress())) {
						errorCount++;
						isXmlFileValid = false;
						showMustBeBlnkErrorMsg("IpAddress", i);
					}
				} else {
					// IpAddress is judged only when a valid pinpad name was found: the CHM model
					// needs a dotted IPv4 address, and the other models must leave the tag empty.
					if (pinPadName != null && !validateBlankValue(pinPadName)) {
						boolean isValidIpAddress = true;
						if (pinPadName != null && pinPadName.trim().equals("P400-CHM")) {
							if (validateBlankValue(autoInstanceList.get(i).getIpAddress())) {
								isXmlFileValid = false;
								errorCount++;
								showMustNotBeBlnkErrorMsg("IpAddress", i);
							} else {
								if (!validateIp(autoInstanceList.get(i).getIpAddress())) {
									isXmlFileValid = false;
									errorCount++;
									showInValidErrorMsg("IpAddress", i);
								}
						}
						// The stored value feeds the per-IP uniqueness key in the PinPadPort check
						// below; for non-CHM pinpads ipAddress stays null.
						if (isValidIpAddress)
							ipAddress = autoInstanceList.get(i).getIpAddress();
						} else {
							// For the other four pinpad models any text in IpAddress is an error.
							if (!validateBlankValue(autoInstanceList.get(i).getIpAddress())) {
								logger.error("ERROR: IpAddress must be blank for pinPad " + pinPadName
										+ " at instance = " + i);
								isXmlFileValid = false;
								errorCount++;
							}
						}
					}
				}
			} else {
				errorCount++;
				isXmlFileValid = false;
				showMissingTagErrorMsg("IpAddress", i);
			}
			// PinPadPort depends on the pinpad family: IP and CHM models need a 4-5 digit port,
			// USB and serial models must leave it empty, and with no valid pinpad name nothing is
			// checked.
			if (autoInstanceList.get(i).getPinPadPort() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPinPadPort())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PinPadPort", i);
					}
				} else {

					if (pinPadName != null && (pinPadName.equals("V240m-IP") || pinPadName.equals("P400-IP")
							|| pinPadName.equals("P400-CHM"))) {
						if (!validateBlankValue(autoInstanceList.get(i).getPinPadPort())) {
							if (validatePort(autoInstanceList.get(i).getPinPadPort())) {
								// Plain IP pinpads must use a port no other plain IP pinpad in the
								// file uses; the CHM branch below uses the IP-and-port key instead
								// and skips the check when ipAddress is null.
								if (!((pinPadName.equals("P400-CHM")))) {
									if (!isPinpadPortUnique.add(autoInstanceList.get(i).getPinPadPort())) {
										isXmlFileValid = false;
										errorCount++;
										logger.error("ERROR: PinPadPort "
												+ autoInstanceList.get(i).getPinPadPort().trim()
												+ " already exist use another PinPadPort at instance = " + i);
								}
							} else if (pinPadName.equals("P400-CHM")) {
								// CHM pinpads share a port range, so uniqueness is per IP address
								if (ipAddress != null && !isIpPinpadPortUnique.add(ipAddress + "-"
										+ autoInstanceList.get(i).getPinPadPort())) {
									// Example: two CHM instances at the same IP with port 5000
									// produce the same key and the second fails, while port 5000
									// at two different IPs passes.
									isXmlFileValid = false;
									errorCount++;
									logger.error("ERROR: PinPadPort "
											+ autoInstanceList.get(i).getPinPadPort().trim()
											+ " already exist in IPAddress " + ipAddress
											+ " use another PinPadPort at instance = " + i);
								}
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showInValidErrorMsg("PinPadPort", i);
						}
					} else {
						// Reached when an IP or CHM pinpad has an empty PinPadPort.
						isXmlFileValid = false;
						errorCount++;
						showMustNotBeBlnkErrorMsg("PinPadPort", i);
					}
				} else if (pinPadName != null
							&& (pinPadName.equals("V240m-USB") || pinPadName.equals("P400-USB/SERIAL"))) {
					// For the two USB/serial models any PinPadPort text is an error; their
					// connection is checked through Comport further down.
					if (!validateBlankValue(autoInstanceList.get(i).getPinPadPort())) {
						isXmlFileValid = false;
						errorCount++;
						logger.error("ERROR: PinPadPort must be blank for V240-USB or P400-USB/SERIAL at instance = "
								+ i);
					}
				}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("PinPadPort", i);
			}
			// P400 models need true or false here and V240m models need it empty; an instance
			// without a valid pinpad name has no rule. The Printer check below reads this flag
			// straight from the instance.
			if (autoInstanceList.get(i).getPrintReceiptFlag() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPrintReceiptFlag().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PrintReceiptFlag", i);
					}
				} else {
					if (pinPadName != null && pinPadName.startsWith("P400")) {
						if (!validateBooleanValue((autoInstanceList.get(i).getPrintReceiptFlag()))) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeTureOrFalseErrorMsg("PrintReceiptFlag", i);
						}
					}
				// This sits outside the P400 branch but cannot overlap it, since no accepted
				// pinpad name starts with both prefixes.
				if (pinPadName != null && pinPadName.startsWith("V240m")) {
					if (!validateBlankValue(autoInstanceList.get(i).getPrintReceiptFlag())) {
						logger.error("ERROR: PrintReceiptFlag must be blank for pinpad V240m at instance = " + i);
					isXmlFileValid = false;
					errorCount++;
				}
				}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("PrintReceiptFlag", i);
			}
			if (autoInstanceList.get(i).getPrinter() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPrinter())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("Printer", i);
					}
				} else {
					// For P400 models Printer follows PrintReceiptFlag: "true" requires a printer,
					// "false" requires it empty, and any other flag text, already reported above,
					// imposes nothing. V240m models must leave Printer empty.
					if (pinPadName != null && pinPadName.startsWith("P400") && autoInstanceList.get(i).getPrintReceiptFlag() != null) {
						if (autoInstanceList.get(i).getPrintReceiptFlag().trim().equals("true")) {
							if (validateBlankValue(autoInstanceList.get(i).getPrinter())) {
								isXmlFileValid = false;
								errorCount++;
								showMustNotBeBlnkErrorMsg("Printer", i);
							}
						} else if (autoInstanceList.get(i).getPrintReceiptFlag().trim().equals("false")) {
							if (!validateBlankValue(autoInstanceList.get(i).getPrinter())) {
								logger.error("ERROR: Printer must be blank because PrintReceiptFlag is false at instance = " + i);
							isXmlFileValid = false;
							errorCount++;
							}
						}
					} else if (pinPadName != null && pinPadName.startsWith("V240m")) {
						if (!validateBlankValue(autoInstanceList.get(i).getPrinter())) {
							logger.error("ERROR: Printer must be blank for pin pad V240m at instance = " + i);
						isXmlFileValid = false;
						errorCount++;
					}
				}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("Printer", i);
			}
			if (autoInstanceList.get(i).getTimeout() != null) {
				if (i == 0) {
					if (!validateBlankValue((autoInstanceList.get(i).getTimeout()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("Timeout", i);
					}
				} else {
					if (validateBlankValue((autoInstanceList.get(i).getTimeout()))) {
						isXmlFileValid = false;
						showMustNotBeBlnkErrorMsg("Timeout", i);
						errorCount++;
					} else {
						// validateTimeOut accepts exactly two digits from 10 to 60, so "30" passes
						// but "9", "09" and "61" fail.
						if (!validateTimeOut((autoInstanceList.get(i).getTimeout()))) {
							isXmlFileValid = false;
							logger.error("ERROR: Timeout is invalid its range between 10 to 60 at instance=" + i);
							errorCount++;
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("Timeout", i);
			}
			// Language, and below it Country, ReceiptWidth and NextReceiptNumber, must be present
			// but empty in every instance, the default included.
			if (autoInstanceList.get(i).getLanguage() != null) {
				if (!validateBlankValue((autoInstanceList.get(i).getLanguage()))) {
					isXmlFileValid = false;
					errorCount++;
					showMustBeBlnkErrorMsg("Language", i);
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("Language", i);
			}
			if (autoInstanceList.get(i).getCountry() != null) {
				if (!validateBlankValue((autoInstanceList.get(i).getCountry()))) {
					isXmlFileValid = false;
					errorCount++;
					showMustBeBlnkErrorMsg("Country", i);
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("Country", i);
			}
			// AskGratuity is kept in isAskGratuity only when it is a valid boolean, so the two
			// gratuity checks that follow work only from an accepted value.
			if (autoInstanceList.get(i).getAskGratuity() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getAskGratuity())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("AskGratuity", i);
					}
				} else {

					if (validateBooleanValue((autoInstanceList.get(i).getAskGratuity().trim()))) {
						isAskGratuity = autoInstanceList.get(i).getAskGratuity().trim();
					} else {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("AskGratuity", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("AskGratuity", i);
			}
			if (autoInstanceList.get(i).getPreConfigureGratuity() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPreConfigureGratuity())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PreConfigureGratuity", i);
					}
				} else {
					// Three cases: AskGratuity and PreConfigureGratuity both true stores "true",
					// so GratuityOptions gets the full check; AskGratuity false with
					// PreConfigureGratuity true is an error; any other valid pair leaves
					// isPreConfigureGratuity null, which sends GratuityOptions to the all-zero
					// rule.
					if (validateBooleanValue((autoInstanceList.get(i).getPreConfigureGratuity().trim()))) {
						if (isAskGratuity != null && isAskGratuity.trim().equals("true") && 
								autoInstanceList.get(i).getPreConfigureGratuity().trim().equals("true")) {
									isPreConfigureGratuity = autoInstanceList.get(i).getPreConfigureGratuity();
						} else if (isAskGratuity != null && isAskGratuity.trim().equals("false") &&
								!autoInstanceList.get(i).getPreConfigureGratuity().trim().equals("false")) {
									isPreConfigureGratuity = "false";
									isXmlFileValid = false;
									errorCount++;
									logger.error(
											"ERROR: PreConfigureGratuity must be false because AskGratuity is false at instance = "
													+ i);
						}
					} else {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("PreConfigureGratuity", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("PreConfigureGratuity", i);
			}
			if (autoInstanceList.get(i).getGratuityOptions() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getGratuityOptions())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("GratuityOptions", i);
					}
				} else {
					// With preconfigured gratuity on, GratuityOptions must be one to three
					// ascending percentages checked by isGratuityOptionVaild, which logs its own
					// reason; otherwise the text must read exactly "0,0,0".
					if (isPreConfigureGratuity != null
							&& isPreConfigureGratuity.trim().equals("true")) {
						if (!isGratuityOptionVaild(autoInstanceList.get(i).getGratuityOptions(), i)) {
							isXmlFileValid = false;
							errorCount++;
						}
					} else if (!isDefaultGratuityOptionVaild(autoInstanceList.get(i).getGratuityOptions())) {
							isXmlFileValid = false;
							errorCount++;
							logger.error(
									"ERROR: GratuityOptions must be '0,0,0' because AskGratuity/PreConfigureGratuity is false  at instance = "
											+ i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("GratuityOptions", i);
			}
			// Debug and ExtendedDebug must be empty in the default instance and true or false in
			// each terminal.
			if (autoInstanceList.get(i).getDebug() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getDebug())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("Debug", i);
					}
				} else {
					if (!validateBooleanValue((autoInstanceList.get(i).getDebug()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("Debug", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("Debug", i);
			}
			if (autoInstanceList.get(i).getExtendedDebug() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getExtendedDebug())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("ExtendedDebug", i);
					}
				} else {
					if (!validateBooleanValue((autoInstanceList.get(i).getExtendedDebug()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("ExtendedDebug", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("ExtendedDebug", i);
			}
			// ReceiptDir is required in every instance, the default included, and each must differ
			// from all earlier ones; the comparison uses the exact stored text.
			if (autoInstanceList.get(i).getReceiptDir() != null) {
				if (validateBlankValue(autoInstanceList.get(i).getReceiptDir())) {
					isXmlFileValid = false;
					errorCount++;
					showMustNotBeBlnkErrorMsg("ReceiptDir", i);
				} else if (!isReceiptDirUnique.add(autoInstanceList.get(i).getReceiptDir())) {
					isXmlFileValid = false;
					errorCount++;
					logger.error("ERROR: ReceiptDir already exist use another receiptDir at instance = " + i);
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("ReceiptDir", i);
			}
			if (autoInstanceList.get(i).getReceiptWidth() != null) {
				if (!validateBlankValue((autoInstanceList.get(i).getReceiptWidth()))) {
					isXmlFileValid = false;
					errorCount++;
					showMustBeBlnkErrorMsg("ReceiptWidth", i);
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("ReceiptWidth", i);
			}
			// SendReceipt must be boolean for terminals and decides below whether ReceiptPort is
			// required.
			if (autoInstanceList.get(i).getSendReceipt() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getSendReceipt())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("SendReceipt", i);
					}
				} else {
					if (!validateBooleanValue((autoInstanceList.get(i).getSendReceipt()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("SendReceipt", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("SendReceipt", i);
			}
			// When SendReceipt is "true", ReceiptPort must be a 4-5 digit port not used by an
			// earlier instance's receipt port; when it is "false", ReceiptPort must be empty. Any
			// other SendReceipt text, already reported above, leaves ReceiptPort unchecked.
			if (autoInstanceList.get(i).getReceiptPort() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getReceiptPort())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("ReceiptPort", i);
					}
				} else if (autoInstanceList.get(i).getSendReceipt() != null) {
					if (autoInstanceList.get(i).getSendReceipt().trim().equals("true")) {
						if (validateBlankValue(autoInstanceList.get(i).getReceiptPort())) {
							isXmlFileValid = false;
							errorCount++;
							logger.error(
									"ERROR: ReceiptPort must not be blank because SendReceipt is true at instance = "
											+ i);
						} else if (!validatePort(autoInstanceList.get(i).getReceiptPort())) {
							isXmlFileValid = false;
							errorCount++;
							showInValidErrorMsg("ReceiptPort", i);
						} else if (!isReceiptPortUnique
								.add(autoInstanceList.get(i).getReceiptPort().trim())) {
							logger.error("ERROR: ReceiptPort value must be unique at instance = " + i);
							isXmlFileValid = false;
							errorCount++;
						}
					} else if (!validateBlankValue(autoInstanceList.get(i).getReceiptPort())) {
						if (autoInstanceList.get(i).getSendReceipt().trim().equals("false")) {
							isXmlFileValid = false;
							errorCount++;
							logger.error(
									"ERROR: ReceiptPort must be blank because SendReceipt is false at instance = "
											+ i);
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("ReceiptPort", i);
			}
			// InterfaceMethod is a global setting: the default instance must hold the single
			// character "0" or "1", and terminals must leave it empty. The value chosen here
			// decides the InputDir, OutputDir and Port rules that follow.
			if (autoInstanceList.get(i).getInterfaceMethod() != null) {
				if (i == 0) {
					if (validateBlankValue(autoInstanceList.get(i).getInterfaceMethod().trim())) {
						showMustNotBeBlnkErrorMsg("InterfaceMethod", i);
						isXmlFileValid = false;
						errorCount++;
					} else {
						if (!((autoInstanceList.get(i).getInterfaceMethod().trim()).matches("[01]{1}"))) {
							logger.error("ERROR: InterfaceMethod must be 0 or 1 at instance = " + i);
							isXmlFileValid = false;
							errorCount++;
						}
					}
				} else {
					if (!validateBlankValue(autoInstanceList.get(i).getInterfaceMethod().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("InterfaceMethod", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("InterfaceMethod", i);
			}
			if (autoInstanceList.get(i).getInputDir() != null) {
				if (i == 0) {
					// With method "1" the default instance needs input and output directories;
					// with "0" they must be empty; any other method value, already reported,
					// leaves them unchecked. Terminals must always leave them empty.
					if (autoInstanceList.get(i).getInterfaceMethod() != null && autoInstanceList.get(i).getInterfaceMethod().trim().equals("1")) {
						if (validateBlankValue(autoInstanceList.get(i).getInputDir().trim())) {
							showMustNotBeBlnkErrorMsg("InputDir", i);
							isXmlFileValid = false;
							errorCount++;
						}
					} else if (autoInstanceList.get(i).getInterfaceMethod() != null && autoInstanceList.get(i).getInterfaceMethod().trim().equals("0")) {
						if (!validateBlankValue(autoInstanceList.get(i).getInputDir().trim())) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeBlnkErrorMsg("InputDir", i);
						}
					}
				} else {
					if (!validateBlankValue(autoInstanceList.get(i).getInputDir().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("InputDir", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("InputDir", i);
			}
			if (autoInstanceList.get(i).getOutputDir() != null) {
				if (i == 0) {
					if (autoInstanceList.get(i).getInterfaceMethod() != null && autoInstanceList.get(i).getInterfaceMethod().trim().equals("1")) {
						if (validateBlankValue(autoInstanceList.get(i).getOutputDir().trim())) {
							showMustNotBeBlnkErrorMsg("OutputDir", i);
							isXmlFileValid = false;
							errorCount++;
						}
					} else if (autoInstanceList.get(i).getInterfaceMethod() != null && autoInstanceList.get(i).getInterfaceMethod().trim().equals("0")) {
						if (!validateBlankValue(autoInstanceList.get(i).getOutputDir().trim())) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeBlnkErrorMsg("OutputDir", i);
						}
					}
				} else {
					if (!validateBlankValue(autoInstanceList.get(i).getOutputDir().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("OutputDir", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("OutputDir", i);
			}
			if (autoInstanceList.get(i).getPort() != null) {
				if (i == 0) {
					// Port mirrors the directory rule the other way round: method "0" needs a 4-5
					// digit Port and method "1" needs it empty.
					if (autoInstanceList.get(i).getInterfaceMethod() != null && autoInstanceList.get(i).getInterfaceMethod().trim().equals("0")) {
						if (validateBlankValue(autoInstanceList.get(i).getPort().trim())) {
							showMustNotBeBlnkErrorMsg("Port", i);
							isXmlFileValid = false;
							errorCount++;
						} else {
							if (!validatePort(autoInstanceList.get(i).getPort().trim())) {
								isXmlFileValid = false;
								errorCount++;
								showInValidErrorMsg("Port", i);
							}
						}
					} else if (autoInstanceList.get(i).getInterfaceMethod() != null && autoInstanceList.get(i).getInterfaceMethod().trim().equals("1")) {
						if (!validateBlankValue(autoInstanceList.get(i).getPort().trim())) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeBlnkErrorMsg("Port", i);
						}
					}
				} else {
					if (!validateBlankValue(autoInstanceList.get(i).getPort().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("Port", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("Port", i);
			}
			// The AVS tags are empty for the default instance and boolean for terminals;
			// UseAvsRules then decides whether AvsRuleIndex is needed.
			if (autoInstanceList.get(i).getAvsDetailsMandatory() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getAvsDetailsMandatory())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("AvsDetailsMandatory", i);
					}
				} else {
					if (!validateBooleanValue((autoInstanceList.get(i).getAvsDetailsMandatory().trim()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("AvsDetailsMandatory", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("AvsDetailsMandatory", i);
			}
			if (autoInstanceList.get(i).getUseAvsRules() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getUseAvsRules())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("UseAvsRules", i);
					}
				} else {
					if (!validateBooleanValue((autoInstanceList.get(i).getUseAvsRules().trim()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("UseAvsRules", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("UseAvsRules", i);
			}
			if (autoInstanceList.get(i).getAvsRuleIndex() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getAvsRuleIndex())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("AvsRuleIndex", i);
					}
				} else {
					// UseAvsRules "true" needs a single digit from 0 to 5 in AvsRuleIndex, and
					// "false" needs it empty; an invalid UseAvsRules leaves the index unchecked.
					if (autoInstanceList.get(i).getUseAvsRules() != null
							&& autoInstanceList.get(i).getUseAvsRules().trim().equals("true")) {
						if (validateBlankValue((autoInstanceList.get(i).getAvsRuleIndex().trim()))) {
							isXmlFileValid = false;
							errorCount++;
							showMustNotBeBlnkErrorMsg("AvsRuleIndex", i);
						} else if (!validateAVSIndex((autoInstanceList.get(i).getAvsRuleIndex().trim()))) {
							isXmlFileValid = false;
							errorCount++;
							logger.error("ERROR: AvsRuleIndex is invalid its range between 0 to 5 at instance = " + i);
						}
					}
					else if (autoInstanceList.get(i).getUseAvsRules() != null
							&& autoInstanceList.get(i).getUseAvsRules().trim().equals("false")) {
						if (!validateBlankValue((autoInstanceList.get(i).getAvsRuleIndex()))) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeBlnkErrorMsg("AvsRuleIndex", i);
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("AvsRuleIndex", i);
			}
			if (autoInstanceList.get(i).getNextReceiptNumber() != null) {
				if (!validateBlankValue(autoInstanceList.get(i).getNextReceiptNumber())) {
					isXmlFileValid = false;
					errorCount++;
					showMustBeBlnkErrorMsg("NextReceiptNumber", i);
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("NextReceiptNumber", i);
			}
			// An empty PresetNoFlag gets the same true/false message as a wrong value, because
			// either way a boolean is required.
			if (autoInstanceList.get(i).getPresetNoFlag() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPresetNoFlag())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PresetNoFlag", i);
					}
				} else {
					if (validateBlankValue(autoInstanceList.get(i).getPresetNoFlag().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("PresetNoFlag", i);
					} else if (!validateBooleanValue((autoInstanceList.get(i).getPresetNoFlag()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("PresetNoFlag", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("PresetNoFlag", i);
			}
			if (autoInstanceList.get(i).getEposReceipt() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getEposReceipt())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("EposReceipt", i);
					}
				} else {
					if (!validateBooleanValue((autoInstanceList.get(i).getEposReceipt()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("EposReceipt", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("EposReceipt", i);
			}
			// With EposReceipt "false" the interface must be empty, and with "true" it must be
			// true or false. The log messages for the directory and port below call the interface
			// value "true" socket mode and "false" file mode.
			if (autoInstanceList.get(i).getEposReceiptInterface() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getEposReceiptInterface())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("EposReceiptInterface", i);
					}
				} else {
					// When EposReceipt is neither "true" nor "false", its error was logged above
					// and the interface is not checked.
					if (autoInstanceList.get(i).getEposReceipt() != null && autoInstanceList.get(i).getEposReceipt().trim().equals("false")) {
						if (!validateBlankValue(autoInstanceList.get(i).getEposReceiptInterface())) {
							isXmlFileValid = false;
							errorCount++;
							logger.error(
									"ERROR: EposReceiptInterface value must be blank because EposReceipt is false  at instance = "
											+ i);
						}
					} else if (autoInstanceList.get(i).getEposReceipt() != null && autoInstanceList.get(i).getEposReceipt().trim().equals("true")) {
						if (validateBlankValue(autoInstanceList.get(i).getEposReceiptInterface().trim())) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeTureOrFalseErrorMsg("EposReceiptInterface", i);
						} else if (!validateBooleanValue((autoInstanceList.get(i).getEposReceiptInterface().trim()))) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeTureOrFalseErrorMsg("EposReceiptInterface", i);
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("EposReceiptInterface", i);
			}
			// EposReceiptDir is judged only when it and both EposReceipt tags were found; the
			// default instance needs it empty. File mode (EposReceipt true, interface false) needs
			// a directory not used by an earlier instance; socket mode or EposReceipt false needs
			// it empty. When only the directory tag is missing, the else branch reports it; when
			// an EposReceipt tag is missing, that tag was already reported and the directory is
			// not.
			if (autoInstanceList.get(i).getEposReceiptDir() != null && autoInstanceList.get(i).getEposReceipt() != null
					&& autoInstanceList.get(i).getEposReceiptInterface() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getEposReceiptDir())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("EposReceiptDir", i);
					}
				} else {
					if (autoInstanceList.get(i).getEposReceipt().trim().equals("true")
							&& autoInstanceList.get(i).getEposReceiptInterface().equals("false")) {
						if (validateBlankValue(autoInstanceList.get(i).getEposReceiptDir().trim())) {
							showMustNotBeBlnkErrorMsg("EposReceiptDir", i);
							isXmlFileValid = false;
							errorCount++;
						} else if (!isEposReceiptDirUnique
								.add(autoInstanceList.get(i).getEposReceiptDir().trim())) {
							logger.error("ERROR: EposReceiptDir value must be unique at instance = " + i);
							isXmlFileValid = false;
							errorCount++;
						}
					} else if (autoInstanceList.get(i).getEposReceipt().trim().equals("false")
							|| (autoInstanceList.get(i).getEposReceipt().trim().equals("true")
									&& autoInstanceList.get(i).getEposReceiptInterface().trim().equals("true"))) {
						if (!validateBlankValue(autoInstanceList.get(i).getEposReceiptDir().trim())) {
							if (autoInstanceList.get(i).getEposReceipt().trim().equals("false")) {
								isXmlFileValid = false;
								errorCount++;
								logger.error(
										"ERROR: EposReceiptDir value must be blank because EposReceipt is false  at instance = "
												+ i);
							} else if (autoInstanceList.get(i).getEposReceipt().trim().equals("true")
									&& autoInstanceList.get(i).getEposReceiptInterface().trim().equals("true")) {
								isXmlFileValid = false;
								errorCount++;
								logger.error(
										"ERROR: EposReceiptDir value must be blank becase EposReceiptInterface is set in socket mode at instance = "
												+ i);
							}
						}
					}
				}
			} else if (autoInstanceList.get(i).getEposReceipt() != null
					&& autoInstanceList.get(i).getEposReceiptInterface() != null) {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("EposReceiptDir", i);
			}
			// EposReceiptPort mirrors the directory: socket mode (both flags "true") needs a port
			// not used earlier and made of 4-5 digits, while file mode or EposReceipt false needs
			// it empty.
			if (autoInstanceList.get(i).getEposReceiptPort() != null
					&& autoInstanceList.get(i).getEposReceiptInterface() != null
					&& autoInstanceList.get(i).getEposReceipt() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getEposReceiptPort().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("EposReceiptPort", i);
					}
				} else {
					if (autoInstanceList.get(i).getEposReceipt().equals("true")
							&& autoInstanceList.get(i).getEposReceiptInterface().equals("true")) {
						if (validateBlankValue(autoInstanceList.get(i).getEposReceiptPort().trim())) {
							showMustNotBeBlnkErrorMsg("EposReceiptPort", i);
							isXmlFileValid = false;
							errorCount++;
						} else if (!isEposReceiptPortUnique
								.add(autoInstanceList.get(i).getEposReceiptPort().trim())) {
							logger.error("ERROR: EposReceiptPort value must be unique at instance = " + i);
							isXmlFileValid = false;
							errorCount++;
						} else if (!validatePort(autoInstanceList.get(i).getEposReceiptPort().trim())) {
							logger.error(
									"ERROR: EposReceiptPort value must be an integer of 4-5 digit at instance = " + i);
							isXmlFileValid = false;
							errorCount++;
						}
					} else if (autoInstanceList.get(i).getEposReceipt().trim().equals("false")
							|| (autoInstanceList.get(i).getEposReceipt().trim().equals("true")
									&& autoInstanceList.get(i).getEposReceiptInterface().trim().equals("false"))) {

						if (!validateBlankValue(autoInstanceList.get(i).getEposReceiptPort().trim())) {
							if (autoInstanceList.get(i).getEposReceipt().trim().equals("false")) {
								isXmlFileValid = false;
								errorCount++;
								logger.error(
										"ERROR: EposReceiptPort value must be blank because EposReceipt is false  at instance =  "
												+ i);
							} else if (autoInstanceList.get(i).getEposReceipt().trim().equals("true")
									&& autoInstanceList.get(i).getEposReceiptInterface().trim().equals("false")) {
								isXmlFileValid = false;
								errorCount++;
								logger.error(
										"ERROR: EposReceiptPort value must be blank becase EposReceiptInterface is set in file mode at instance = "
												+ i);
							}
						}
					}
				}
			} else if (autoInstanceList.get(i).getEposReceiptInterface() != null
					&& autoInstanceList.get(i).getEposReceipt() != null) {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("EposReceiptPort", i);
			}
			// IntraMessageFlag must be exactly "false" for V240m pinpads and any boolean for P400
			// pinpads, where the accepted value is kept in intraMessageFlag for the port check
			// below.
			if (autoInstanceList.get(i).getIntraMessageFlag() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getIntraMessageFlag().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("IntraMessageFlag", i);
					}
				} else {
					if (pinPadName != null && ((pinPadName.startsWith("V240m")))) {
						if (!autoInstanceList.get(i).getIntraMessageFlag().trim().equals("false")) {
							isXmlFileValid = false;
							errorCount++;
							logger.error(
									"ERROR: IntraMessageFlag must be false for pin pad " + pinPadName + " at instance = " + i);
						}
					} else if (pinPadName != null && ((pinPadName.startsWith("P400")))) {
						if (validateBooleanValue(autoInstanceList.get(i).getIntraMessageFlag().trim())) {
							intraMessageFlag = autoInstanceList.get(i).getIntraMessageFlag().trim();
						} else {
								isXmlFileValid = false;
								errorCount++;
								showMustBeTureOrFalseErrorMsg("IntraMessageFlag", i);
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("IntraMessageFlag", i);
			}
			if (autoInstanceList.get(i).getIntraMessagePort() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getIntraMessagePort().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("IntraMessagePort", i);
					}
				} else {
					// V240m models must leave IntraMessagePort empty, matching their fixed false
					// IntraMessageFlag.
					if (pinPadName != null && ((pinPadName.startsWith("V240m")))) {
						if (!validateBlankValue(autoInstanceList.get(i).getIntraMessagePort().trim())) {
							isXmlFileValid = false;
							errorCount++;
							logger.error("ERROR: IntraMessagePort must be blank for pinpad V240m");
						}
					} else if (pinPadName != null && ((pinPadName.startsWith("P400")))) {
						// A P400 with intra messaging on needs a 4-5 digit port not used by any
						// earlier instance; with it off the port must be empty; with an invalid
						// flag the port is not checked.
						if (intraMessageFlag != null && intraMessageFlag.trim().equals("true")) {
							if (!validateBlankValue(autoInstanceList.get(i).getIntraMessagePort().trim())) {
								if (!validatePort(autoInstanceList.get(i).getIntraMessagePort().trim())) {
									isXmlFileValid = false;
									errorCount++;
									showInValidErrorMsg("IntraMessagePort", i);
								} else if (!isIntraMsgPortUnique
										.add(autoInstanceList.get(i).getIntraMessagePort().trim())) {
									isXmlFileValid = false;
									errorCount++;
									logger.error("ERROR: IntraMessagePort "
											+ autoInstanceList.get(i).getIntraMessagePort().trim()
											+ " already exist use another port at instance = " + i);
								}
							} else {
								isXmlFileValid = false;
								errorCount++;
								logger.error(
										"ERROR: IntraMessagePort must not be blank if intraMessageFlag is true at instance = "
												+ i);
							}
						} else if (intraMessageFlag != null && intraMessageFlag.trim().equals("false")) {
							if (!validateBlankValue(autoInstanceList.get(i).getIntraMessagePort())) {
								isXmlFileValid = false;
								errorCount++;
								logger.error(
										"ERROR: IntraMessagePort must  be blank if intraMessageFlag is false at instance = "
												+ i);
							}
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("IntraMessagePort", i);
			}
			if (autoInstanceList.get(i).getPrintDuplicateReceipt() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPrintDuplicateReceipt())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PrintDuplicateReceipt", i);
					}
				} else {
					// An empty value and a non-boolean value produce the same true/false message.
					if (validateBlankValue(autoInstanceList.get(i).getPrintDuplicateReceipt().trim())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("PrintDuplicateReceipt", i);
					} else if (!validateBooleanValue((autoInstanceList.get(i).getPrintDuplicateReceipt().trim()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("PrintDuplicateReceipt", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("PrintDuplicateReceipt", i);
			}
			if (autoInstanceList.get(i).getCustRecepitPrompt() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getCustRecepitPrompt())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("CustReceiptPrompt", i);
					}
				} else {
					// CustReceiptPrompt is the reverse of PrintReceiptFlag: P400 models must leave
					// it empty and V240m models need true or false.
					if (pinPadName != null && pinPadName.startsWith("P400")) {
						if (!validateBlankValue(autoInstanceList.get(i).getCustRecepitPrompt())) {
							isXmlFileValid = false;
							errorCount++;
							logger.error("ERROR: CustReceiptPrompt must be blank for pinpad P400 at instance=" + i);
						}
					} else if (pinPadName != null && pinPadName.startsWith("V240m")) {
						if (validateBlankValue(autoInstanceList.get(i).getCustRecepitPrompt())) {
							isXmlFileValid = false;
							errorCount++;
							logger.error("ERROR: CustReceiptPrompt must not be blank for pinpad V240m at instance=" + i);
						} else if (!validateBooleanValue((autoInstanceList.get(i).getCustRecepitPrompt()))) {
							isXmlFileValid = false;
							errorCount++;
							showMustBeTureOrFalseErrorMsg("CustReceiptPrompt", i);
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("CustReceiptPrompt", i);
			}
			if (autoInstanceList.get(i).getPrintMerchantReceipt() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPrintMerchantReceipt())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PrintMerchantReceipt", i);
					}
				} else {
					// PrintMerchantReceipt has no pinpad dependency: each terminal needs true or
					// false.
					if (!validateBooleanValue((autoInstanceList.get(i).getPrintMerchantReceipt()))) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeTureOrFalseErrorMsg("PrintMerchantReceipt", i);
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("PrintMerchantReceipt", i);
			}
			if (autoInstanceList.get(i).getNumberOfLogFiles() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getNumberOfLogFiles())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("NumberOfLogFiles", i);
					}
				} else {
					if (validateBlankValue(autoInstanceList.get(i).getNumberOfLogFiles())) {
						isXmlFileValid = false;
						showMustNotBeBlnkErrorMsg("NumberOfLogFiles", i);
						errorCount++;
					} else {
						// validateNuberOfLogs takes two or three digits with a value of at least
						// 20, so "20" and "999" pass while "19" and "1000" fail.
						if (!validateNuberOfLogs(autoInstanceList.get(i).getNumberOfLogFiles())) {
							isXmlFileValid = false;
							logger.error("ERROR: NumberOfLogFiles is invalid its range between 20 to 999 at instance=" + i);
							errorCount++;
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("NumberOfLogFiles", i);
			}
			// Terminals must give WaiterId a non-blank true or false.
			if (autoInstanceList.get(i).getWaiterId() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getWaiterId())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("WaiterId", i);
					}
				} else {
					if (!validateBlankValue(autoInstanceList.get(i).getWaiterId())) {
						if (validateBooleanValue(autoInstanceList.get(i).getWaiterId())) {
							// WaiterId true is allowed only when the default instance's
							// OptWaiterId was true; this works because index 0 is checked before
							// any terminal in the same loop.
							if (optWaiterIdFlag == false && autoInstanceList.get(i).getWaiterId().trim().equals("true")) {
								isXmlFileValid = false;
								errorCount++;
								logger.error("ERROR: WaiterId tag must be false at instance-" + i);
							}
						} else {
							isXmlFileValid = false;
							errorCount++;
							showMustBeTureOrFalseErrorMsg("WaiterId", i);
						}
					} else {
						isXmlFileValid = false;
						errorCount++;
						showMustNotBeBlnkErrorMsg("WaiterId", i);
					}
				}
			} else {
				errorCount++;
				isXmlFileValid = false;
				showMissingTagErrorMsg("WaiterId", i);
			}
			if (autoInstanceList.get(i).getComport() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getComport())) {
						errorCount++;
						isXmlFileValid = false;
						showMustBeBlnkErrorMsg("Comport", i);
					}
				} else {
					if (pinPadName != null && !validateBlankValue(pinPadName)) {
						// USB and serial pinpads need a COM port such as "COM3" not shared with an
						// earlier USB or serial instance; the other valid pinpads must leave
						// Comport empty.
						if (pinPadName.trim().equals("V240m-USB") || pinPadName.trim().equals("P400-USB/SERIAL")) {
							if (!validateBlankValue(autoInstanceList.get(i).getComport())) {
								if (validateComport(autoInstanceList.get(i).getComport())) {
									// Uniqueness is recorded only for well-formed COM names.
									if (!isComportUnique.add(autoInstanceList.get(i).getComport())) {
										isXmlFileValid = false;
										errorCount++;
										logger.error("ERROR: Comport "
												+ autoInstanceList.get(i).getComport().trim()
												+ " already exist use another Comport at instance = " + i);
								}
							} else {
								isXmlFileValid = false;
								errorCount++;
								showInValidErrorMsg("Comport", i);
							}
							} else {
								isXmlFileValid = false;
								errorCount++;
								showMustNotBeBlnkErrorMsg("Comport", i);
							}
						} else {
							if (!validateBlankValue(autoInstanceList.get(i).getComport())) {
							errorCount++;
							isXmlFileValid = false;
							showMustBeBlnkErrorMsg("Comport", i);
						}
						}
					}
				}
			} else {
				isXmlFileValid = false;
				errorCount++;
				showMissingTagErrorMsg("Comport", i);
			}
			// PresetValue is checked only when PresetNoFlag exists: a true flag needs one to ten
			// letters or digits, a false flag needs it empty. If the flag tag is absent, its own
			// missing-tag error was already logged and a missing PresetValue is not reported.
			if (autoInstanceList.get(i).getPresetNoFlag() != null && autoInstanceList.get(i).getPresetValue() != null) {
				if (i == 0) {
					if (!validateBlankValue(autoInstanceList.get(i).getPresetValue())) {
						isXmlFileValid = false;
						errorCount++;
						showMustBeBlnkErrorMsg("PresetValue", i);
					}
				} else {
					// Only "true" and "false" flags lead anywhere; an invalid flag, reported
					// earlier, leaves PresetValue unchecked.
					if (autoInstanceList.get(i).getPresetNoFlag().trim().equals("true")
							&& validateBlankValue(autoInstanceList.get(i).getPresetValue())) {
						isXmlFileValid = false;
						errorCount++;
						showMustNotBeBlnkErrorMsg("PresetValue", i);
					} else if (autoInstanceList.get(i).getPresetNoFlag().trim().equals("true")
							&& !validatePresetValue(autoInstanceList.get(i).getPresetValue())) {
						isXmlFileValid = false;
						errorCount++;
						logger.error(
								"ERROR : Preset is invalid, value must be alphanumeric with maximum length 10 at instance = "
										+ i);
					} else if (autoInstanceList.get(i).getPresetNoFlag().trim().equals("false")
							&& !validateBlankValue(autoInstanceList.get(i).getPresetValue())) {
						isXmlFileValid = false;
						errorCount++;
						logger.error("ERROR: PresetValue must be blank because PresetNoFlag is false at instance = "
								+ i);
					}
				}
			} else if (autoInstanceList.get(i).getPresetNoFlag() != null) {
				errorCount++;
				isXmlFileValid = false;
				showMissingTagErrorMsg("PresetValue", i);
			}
		} // for
		// The comparison runs only on a fully valid file, and its result replaces the flag, so an
		// instance id mismatch or an exception there still makes the method return false.
		if (isXmlFileValid) {
			isXmlFileValid = compareAutoConfigXmlFile(autoInstanceList, yesEftInstanceList);
		}
		// The error total and end marker are logged even when the file was rejected early as
		// empty.
		logger.error("Total number of Errors = " + errorCount);
		logger.error("End Validating AutoXmlFile");
		return isXmlFileValid;
	}

	/**
	 * Validates up to three gratuity percentages in three stages: the shape must match a pattern
	 * chosen by the number of comma-separated parts, checkRange must accept every nonzero part,
	 * and the nonzero parts must be strictly ascending with no repeats. Zero parts act as unused
	 * slots and are skipped by the range, order and repeat checks, so "0,10,20" passes. The index
	 * i is used only in log messages.
	 */
	private boolean isGratuityOptionVaild(String gratuityOption, int i) {
		// split drops trailing empty strings, but the pattern is later matched against the
		// original text, so "5,10," splits into two parts yet fails the two-part pattern.
		String[] gratuitySize = gratuityOption.split(",");
		Pattern pattern = null;
		if (gratuitySize.length == 1) {
			// A single value must not start with a zero, so "5", "10" and "125" match, but "0"
			// does not.
			pattern = Pattern.compile("^[1-9][0-9]{0,2}");
		}
		// Two parts: an all-zero pair is rejected at once; otherwise the first part may have up to
		// three digits and the second up to two.
		if (gratuitySize.length == 2) {
			if (gratuitySize[0].trim().equals("0") && gratuitySize[1].trim().equals("0")) {
				showInvalidGratuityMsg(i);
				return false;
			} else {
				pattern = Pattern.compile("^[0-9]{1,3}(,[0-9]{1,2})");
			}
		}

		// Three parts: an all-zero triple is rejected at once; otherwise the pattern allows up to
		// three digits in the outer parts and up to two in the middle one.
		if (gratuitySize.length == 3) {
			if (gratuitySize[0].trim().equals("0") && gratuitySize[1].trim().equals("0")
					&& gratuitySize[2].trim().equals("0")) {
				showInvalidGratuityMsg(i);
				return false;
			} else {
				pattern = Pattern.compile("^[0-9]{1,3}(,[0-9]{1,2})(,[0-9]{1,3})");
			}
		}
		// Holds the nonzero values seen so far, to detect repeats.
		Set<String> isgratuityOptUnique = new HashSet<>();
		boolean isOptionValid = true;
		// Any part count other than one to three leaves pattern null and lands in the general
		// invalid branch below.
		if (pattern != null && pattern.matcher(gratuityOption).matches()) {
			List<String> gratuityListOption = Arrays.asList(gratuityOption.split(","));
			// The pattern just matched admits only digits and commas, so each part parses with
			// parseInt below without error.
			if (checkRange(gratuityListOption, i)) {
				for (int j = 0; j < gratuityListOption.size(); j++) {
					// Compares each value with every later one, skipping zeros on either side.
					// Example: "10,5,20" fails because 10 > 5, and "10,0,5" also fails because the
					// zero is skipped and 10 > 5; "5,10,15" passes.
					for (int k = j + 1; k <= gratuityListOption.size() - 1; k++) {
						if (Integer.parseInt(gratuityListOption.get(j)) != 0 && Integer
								.parseInt(gratuityListOption.get(j)) > Integer.parseInt(gratuityListOption.get(k))
								&& Integer.parseInt(gratuityListOption.get(k)) != 0) {
							logger.error("ERROR: GratuityOption values must be in ascending order at instance = " + i);
							return false;
						}
					}
					// Repeats are found by string, so "5,5,10" passes the order test, since 5 > 5
					// is false, and fails here on the second 5.
					if (!gratuityListOption.get(j).equals("0")) {
						if (!isgratuityOptUnique.add(gratuityListOption.get(j))) {
							logger.error("ERROR: GratuityOption is invalid same value not acceptable at instance = "
									+ i);
							return false;
						}
					}
				}
			} else {
				// checkRange has already logged the range error for this case.
				isOptionValid = false;
			}
		} else {
			// Covers a pattern mismatch and an unsupported part count alike.
			isOptionValid = false;
			showInvalidGratuityMsg(i);

		}
		// This is false when checkRange fails; checkRange logs its own error and the order checks
		// are then skipped.
		return isOptionValid;
	}

	/**
	 * The rule when preconfigured gratuity is off: the text must be exactly "0,0,0", with no
	 * spaces or extra digits.
	 */
	private boolean isDefaultGratuityOptionVaild(String gratuityOption) {
		Pattern pattern = Pattern.compile("^[0]{1}(,[0]{1})(,[0]{1})");
		boolean isValidVal = false;
		if (pattern.matcher(gratuityOption).matches()) {
			isValidVal = true;
		}
		return isValidVal;
	}

	/**
	 * Returns false at the first nonzero part that is not a whole number from 1 to 100, after
	 * logging it; otherwise true. The pattern accepts "100" or one to two digits without a leading
	 * zero, so "7" and "99" pass while "101" and "07" fail.
	 */
	private boolean checkRange(List<String> gratuityListOption, int i) {
		boolean isValidRange = false;
		Pattern pattern = Pattern.compile("(100)|[1-9]\\d?");
		for (int j = 0; j < gratuityListOption.size(); j++) {
			if (!gratuityListOption.get(j).equals("0")) {
				if (pattern.matcher(gratuityListOption.get(j)).matches()) {
					isValidRange = true;
				} else {
					isValidRange = false;
					logger.error("ERROR: GratuityOptions is invalid.Enter Values between 1 to 100 at instance-" + i);
					break;
				}
			}
			// Reached for zero parts and accepted parts alike, so a list holding only zeros also
			// counts as in range.
			isValidRange = true;
		}
		return isValidRange;
	}

	/**
	 * Accepts any four or five digits, for example "1024" or "50000"; "80" and "123456" fail.
	 */
	private boolean validatePort(String port) {
		boolean isValidVal = false;
		if (port.matches("[0-9]{4,5}")) {
			isValidVal = true;
		}
		return isValidVal;
	}

	/**
	 * Accepts one to ten ASCII letters or digits; spaces, punctuation and an empty string fail.
	 */
	private boolean validatePresetValue(String presetValue) {
		String alphaNumericRegex = "^[a-zA-Z0-9]+$";
		boolean isValidVal = false;
		if (presetValue != null && presetValue.length() <= 10) {
			if (presetValue.matches(alphaNumericRegex)) {
				isValidVal = true;
			}

		}

		return isValidVal;
	}

	/**
	 * Treats a string as blank when it is empty after trimming or begins with a newline, so "  "
	 * and "\nabc" are blank while " a" is not. The value must not be null; call sites test for
	 * null first.
	 */
	private boolean validateBlankValue(String val) {
		boolean isValidVal = false;

		if (val.trim().isEmpty() || val.startsWith("\n")) {
			isValidVal = true;
		}
		return isValidVal;
	}

	/**
	 * Only the exact lowercase words true and false, ignoring surrounding whitespace, count as
	 * booleans.
	 */
	private boolean validateBooleanValue(String val) {
		boolean isValidVal = false;
		if (val.trim().equals("true") || val.trim().equals("false")) {
			isValidVal = true;
		}
		return isValidVal;
	}

	/**
	 * Returns "merchantId,terminalId" read from the terminal properties of instance inst, or an
	 * empty string when the file is absent, cannot be read or lacks either value. Instance 0 reads
	 * the properties folder directly under the home directory; others read INSTANCE_nn padded to
	 * two digits, so instance 7 uses INSTANCE_07 and instance 12 uses INSTANCE_12.
	 */
	public String getMidTidFromProperties(int inst) {
		String instanceFolder;
		StringBuilder result = new StringBuilder("");
		// Falls back to c:/YESEFT when CommonUtil gives no home directory from the environment.
		String yesPayhome = CommonUtil.getYESEFTHomeFromEnv() != null ? CommonUtil.getYESEFTHomeFromEnv()
				: "c:/YESEFT";

		if (inst < 10)
			instanceFolder = "INSTANCE_0" + inst;
		else
			instanceFolder = "INSTANCE_" + inst;
		String terminalFileName;
		// Both paths end in properties/terminal.emv.properties under the chosen folder.
		if (inst == 0)
			terminalFileName = yesPayhome + "/properties/terminal.emv.properties";
		else
			terminalFileName = yesPayhome + "/" + instanceFolder + "/properties/terminal.emv.properties";

		// Without the file the result stays empty and nothing is logged.
		if (CommonUtil.getFile(terminalFileName).exists()) {
			readMidTid(terminalFileName, result);
		}
		return result.toString();
	}

	/**
	 * Loads the two properties into mid and tid; if loading throws, the error is logged and both
	 * stay empty, so unmaskMidTid appends nothing. A missing key gives null, which unmaskMidTid
	 * also treats as absent.
	 */
	private void readMidTid(String terminalFileName, StringBuilder result) {
		String mid = "";
		String tid = "";
		// try-with-resources closes the stream whether or not loading succeeds.
		try (FileInputStream fileInputStream = new FileInputStream(terminalFileName)) {
			Properties terminalEmvCodes = new Properties();
			terminalEmvCodes.load(fileInputStream);
			mid = terminalEmvCodes.getProperty("terminal.tag.9F16.value");
			tid = terminalEmvCodes.getProperty("terminal.tag.9F1C.value");
		} catch (IOException e) {
			logger.error("Unable to read properties file",e);
		}
		unmaskMidTid(result, mid, tid);
	}

	/**
	 * Appends nothing unless both values are non-blank. Each value is passed through
	 * Hex.fromString and the bytes become a String with the platform default charset; the merchant
	 * id then loses its leading '0' characters. Example: if the converted merchant id is
	 * "000012345", the result gains "12345," followed by the converted terminal id.
	 */
	private void unmaskMidTid(StringBuilder result, String mid, String tid) {
		if (mid != null && !mid.trim().equals("") && tid != null && !tid.trim().equals("")) {
			byte[] midByteArray = Hex.fromString(mid);
			byte[] tidByteArray = Hex.fromString(tid);
			mid = new String(midByteArray);
			tid = new String(tidByteArray);
			char[] chars = mid.toCharArray();
			// strip the leading zero padding of the merchant id
			int index = 0;
			// Stops at the first non-zero character or at the end, so index ends equal to the
			// count of leading zeros.
			while (index < mid.length() && chars[index] == '0')
				index++;
			// When every character is '0', substring(index) with index equal to the length gives
			// an empty string, leaving just the comma and the terminal id in the result.
			mid = index == 0 ? mid : mid.substring(index);
			result.append(mid);
			result.append(',');
			result.append(tid);
		}
	}

	/**
	 * Exactly two digits with a value of at most 60; parseInt cannot fail here because the pattern
	 * admits only digits.
	 */
	private boolean checkDeleteTransactionFromList(String time) {
		boolean isValidVal = false;
		if (time.matches("[0-9]{2,2}")) {
			if (Integer.parseInt(time) < 61) {
				isValidVal = true;
			}
		}
		return isValidVal;
	}

	/**
	 * A single character from 0 to 5; "6" and "10" fail.
	 */
	private boolean validateAVSIndex(String avsIndex) {
		boolean isAvsIndexValid = false;
		if (avsIndex.matches("[0-5]{1,1}")) {
			isAvsIndexValid = true;
		}
		return isAvsIndexValid;
	}

	/**
	 * Exactly two digits between 10 and 60 inclusive.
	 */
	private boolean validateTimeOut(String timeOut) {
		boolean isTimeoutValid = false;
		if (timeOut.matches("[0-9]{2,2}")) {
			if (Integer.parseInt(timeOut) >= 10 && Integer.parseInt(timeOut) <= 60) {
				isTimeoutValid = true;
			}
		}
		return isTimeoutValid;
	}

	/**
	 * Two or three digits from 20 up; 999 is the largest three-digit number, so the pattern
	 * already enforces the upper bound.
	 */
	private boolean validateNuberOfLogs(String numberOfLogs) {
		boolean islogValid = false;
		if (numberOfLogs.matches("[0-9]{2,3}")) {
			if (Integer.parseInt(numberOfLogs) >= 20 && Integer.parseInt(numberOfLogs) <= 999) {
				islogValid = true;
			}
		}
		return islogValid;
	}

	/**
	 * One to fifteen digits, leading zeros allowed.
	 */
	private boolean isMerchantIdValid(String mid) {
		boolean isMidValid = false;
		if (mid.matches("[0-9]{1,15}")) {
			isMidValid = true;
		}
		return isMidValid;
	}

	/**
	 * Exactly eight digits, for example "12345678".
	 */
	private boolean isTerminalIdValid(String tid) {
		boolean isTidValid = false;
		if (tid.matches("[0-9]{8,8}")) {
			isTidValid = true;
		}
		return isTidValid;
	}

	/**
	 * Accepts 1 to 99, with an optional leading zero for one-digit ids: "1", "01" and "99" pass;
	 * "0", "00" and "100" fail. Index 0 is held to its own rule in the caller.
	 */
	private boolean isInstanceIdValid(String instanceId) {
		boolean isInstIdValid = false;
		if (instanceId.matches("^(0?[1-9]|[1-9][0-9])$")) {
			isInstIdValid = true;
		}
		return isInstIdValid;
	}

	/**
	 * Matches a dotted IPv4 address of four parts from 0 to 255; each part may carry a leading 0
	 * or 1 before one or two digits, so "010" is an accepted part while "256" and a three-part
	 * address fail.
	 */
	public boolean validateIp(String ip) {
		String ipAddressPatern = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\."
				+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		Pattern pattern = Pattern.compile(ipAddressPatern);
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches();
	}

	/**
	 * Uppercase COM followed by one or two digits, so "COM1" and "COM12" pass and "com1" or
	 * "COM123" fail.
	 */
	public boolean validateComport(String comport) {
		String comportPatern = "^COM[0-9]{1,2}$";
		Pattern pattern = Pattern.compile(comportPatern);
		Matcher matcher = pattern.matcher(comport);
		return matcher.matches();
	}

	/**
	 * Compares the trimmed name against the five accepted models; callers then match on the stored
	 * text, which the parser has already trimmed.
	 */
	private boolean validatePinpadName(String pinpadName) {
		boolean isPinpadValid = false;
		if (pinpadName.trim().equals("V240m-IP"))
			isPinpadValid = true;

		if (pinpadName.trim().equals("V240m-USB"))
			isPinpadValid = true;

		if (pinpadName.trim().equals("P400-IP"))
			isPinpadValid = true;

		if (pinpadName.trim().equals("P400-USB/SERIAL"))
			isPinpadValid = true;

		if (pinpadName.trim().equals("P400-CHM"))
			isPinpadValid = true;

		return isPinpadValid;
	}

	/**
	 * These helpers only format log lines; they neither count errors nor change the validity flag,
	 * which callers do themselves.
	 */
	private void showMissingTagErrorMsg(String tagName, int i) {
		logger.error("ERROR: Tag " + tagName + " not found at Instance = " + i);
	}

	private void showMustNotBeBlnkErrorMsg(String tagName, int i) {
		logger.error("ERROR: " + tagName + " must not be blank at Instance = " + i);
	}

	private void showMustBeBlnkErrorMsg(String tagName, int i) {
		logger.error("ERROR: " + tagName + " must be blank at Instance = " + i);
	}

	private void showMustBeTureOrFalseErrorMsg(String tagName, int i) {
		logger.error("ERROR: " + tagName + " flag must be true/false at instance = " + i);
	}

	private void showInValidErrorMsg(String tagName, int i) {
		logger.error("ERROR: " + tagName + " is invalid at instance = " + i);
	}

	/**
	 * Used only by the comparison; the EDIT prefix marks a value change rather than a failure.
	 */
	private void showUpdatedTagMsg(String tagName, String previousVal, String updatedVal, int i) {
		logger.error("EDIT: " + tagName + " is updated from " + previousVal + " to " + updatedVal + " at instance = "
				+ i);
	}

	private void showInvalidGratuityMsg(int i) {
		logger.error("ERROR: GratuityOptions is invalid.Enter only whole numbers between 1 to 100 at instance = " + i);
	}

	/**
	 * Logs the differences between the current configuration (yesEftConfig) and the new one
	 * (autoConfig) instance by instance, and returns true unless an instance id differs or
	 * something throws. Only positions present in both lists are compared, so new instances
	 * appended to AutoConfig.xml are accepted without a report. Changes are logged, never
	 * rejected.
	 */
	private boolean compareAutoConfigXmlFile(List<AutoInstance> autoConfig, List<AutoInstance> yesEftConfig) {
		try {
			// When the current file has no instances, or more instances than the new one, nothing
			// is compared and the method returns true.
			if (yesEftConfig.size() <= autoConfig.size() && !yesEftConfig.isEmpty()) {
				for (int i = 0; i < yesEftConfig.size(); i++) {
					// Positions are matched by index, so the instance ids must agree exactly as
					// text at each index; the first disagreement stops the comparison with false.
					if (yesEftConfig.get(i).getInstanceId().equals(autoConfig.get(i).getInstanceId())) {
						// Index 0 compares the global settings; each other index compares the
						// terminal settings.
						if (i == 0) {
							if (!yesEftConfig.get(i).getDeleteTransAfterMin()
									.equals(autoConfig.get(i).getDeleteTransAfterMin())) {
								showUpdatedTagMsg("DeleteTransAfterMin",
										yesEftConfig.get(i).getDeleteTransAfterMin(),
										autoConfig.get(i).getDeleteTransAfterMin(), i);
							}
							if (!yesEftConfig.get(i).getAllowSplit().equals(autoConfig.get(i).getAllowSplit())) {
								showUpdatedTagMsg("AllowSplit", yesEftConfig.get(i).getAllowSplit(),
										autoConfig.get(i).getAllowSplit(), i);
							}
							if (!yesEftConfig.get(i).getAllowEqualSplit()
									.equals(autoConfig.get(i).getAllowEqualSplit())) {
								showUpdatedTagMsg("AllowEqualSplit", yesEftConfig.get(i).getAllowEqualSplit(),
										autoConfig.get(i).getAllowEqualSplit(), i);
							}
							if (!yesEftConfig.get(i).getRemoteTableClosure()
									.equals(autoConfig.get(i).getRemoteTableClosure())) {
								showUpdatedTagMsg("RemoteTableClosure", yesEftConfig.get(i).getRemoteTableClosure(),
										autoConfig.get(i).getRemoteTableClosure(), i);
							}
							if (!yesEftConfig.get(i).getCashAtTable().equals(autoConfig.get(i).getCashAtTable())) {
								showUpdatedTagMsg("CashAtTable", yesEftConfig.get(i).getCashAtTable(),
										autoConfig.get(i).getCashAtTable(), i);
							}
							if (!yesEftConfig.get(i).getShowConfirmTxnScreen()
									.equals(autoConfig.get(i).getShowConfirmTxnScreen())) {
								showUpdatedTagMsg("ShowConfirmTxnScreen",
										yesEftConfig.get(i).getShowConfirmTxnScreen(),
										autoConfig.get(i).getShowConfirmTxnScreen(), i);
							}
							if (!yesEftConfig.get(i).getOptWaiterId().equals(autoConfig.get(i).getOptWaiterId())) {
								showUpdatedTagMsg("OptWaiterId", yesEftConfig.get(i).getOptWaiterId(),
										autoConfig.get(i).getOptWaiterId(), i);
							}
							// An empty new InterfaceMethod is not reported as a change.
							if (!autoConfig.get(i).getInterfaceMethod().trim().equals(""))
								if (!yesEftConfig.get(i).getInterfaceMethod().trim()
										.equals(autoConfig.get(i).getInterfaceMethod().trim())) {
									showUpdatedTagMsg("InterfaceMethod", yesEftConfig.get(i).getInterfaceMethod(),
											autoConfig.get(i).getInterfaceMethod(), i);
								}
							// A port of "0" in the current file and an empty new port count as
							// equal; otherwise a difference is logged with the word blank shown
							// for an empty side. Example: "0" to "5000" logs "Port is updated from
							// blank to 5000".
							if (!(yesEftConfig.get(i).getPort().trim().equals("0")
									&& autoConfig.get(i).getPort().trim().equals(""))) {
								if (!yesEftConfig.get(i).getPort().trim()
										.equals(autoConfig.get(i).getPort().trim())) {
									if (yesEftConfig.get(i).getPort().isEmpty()
											|| yesEftConfig.get(i).getPort().trim().equals("0")) {
										showUpdatedTagMsg("Port", "blank", autoConfig.get(i).getPort(), i);
									} else if (autoConfig.get(i).getPort().isEmpty()) {
										showUpdatedTagMsg("Port", yesEftConfig.get(i).getPort(), "blank", i);
									} else {
										showUpdatedTagMsg("Port", yesEftConfig.get(i).getPort(),
												autoConfig.get(i).getPort(), i);
									}
								}
							}
							if (!yesEftConfig.get(i).getInputDir().trim()
									.equals(autoConfig.get(i).getInputDir().trim())) {
								if (yesEftConfig.get(i).getInputDir().isEmpty()) {
									showUpdatedTagMsg("InputDir", "blank", autoConfig.get(i).getInputDir(), i);
								} else if (autoConfig.get(i).getInputDir().isEmpty()) {
									showUpdatedTagMsg("InputDir", yesEftConfig.get(i).getInputDir(), "blank", i);
								} else {
									showUpdatedTagMsg("InputDir", yesEftConfig.get(i).getInputDir(),
											autoConfig.get(i).getInputDir(), i);
								}
							}

							if (!yesEftConfig.get(i).getOutputDir().trim()
									.equals(autoConfig.get(i).getOutputDir().trim())) {
								if (yesEftConfig.get(i).getOutputDir().isEmpty()) {
									showUpdatedTagMsg("OutputDir", "blank", autoConfig.get(i).getOutputDir(), i);
								} else if (autoConfig.get(i).getOutputDir().isEmpty()) {
									showUpdatedTagMsg("OutputDir", yesEftConfig.get(i).getOutputDir(), "blank", i);
								} else {
									showUpdatedTagMsg("OutputDir", yesEftConfig.get(i).getOutputDir(),
											autoConfig.get(i).getOutputDir(), i);
								}
							}
						} else {
							// Terminal comparisons trim both sides, so surrounding spaces never
							// count as a change.
							if (!yesEftConfig.get(i).getMerchantID().trim()
									.equals(autoConfig.get(i).getMerchantID().trim())) {
								showUpdatedTagMsg("MerchantID", yesEftConfig.get(i).getMerchantID(),
										autoConfig.get(i).getMerchantID(), i);
							}
							if (!yesEftConfig.get(i).getTerminalID().trim()
									.equals(autoConfig.get(i).getTerminalID().trim())) {
								showUpdatedTagMsg("TerminalID", yesEftConfig.get(i).getTerminalID(),
										autoConfig.get(i).getTerminalID(), i);
							}
							if (!yesEftConfig.get(i).getUseAvsRules().trim()
									.equals(autoConfig.get(i).getUseAvsRules().trim())) {
								showUpdatedTagMsg("UseAvsRules", yesEftConfig.get(i).getUseAvsRules(),
										autoConfig.get(i).getUseAvsRules(), i);
							}
							if (!yesEftConfig.get(i).getAvsDetailsMandatory().trim()
									.equals(autoConfig.get(i).getAvsDetailsMandatory().trim())) {
								showUpdatedTagMsg("AvsDetailsMandatory",
										yesEftConfig.get(i).getAvsDetailsMandatory(),
										autoConfig.get(i).getAvsDetailsMandatory(), i);
							}
							// AvsRuleIndex "0" in the current file and an empty new value count as
							// unchanged.
							if (!(yesEftConfig.get(i).getAvsRuleIndex().trim().equals("0")
									&& autoConfig.get(i).getAvsRuleIndex().trim().equals(""))) {
								if (!yesEftConfig.get(i).getAvsRuleIndex().trim()
										.equals(autoConfig.get(i).getAvsRuleIndex().trim())) {
									showUpdatedTagMsg("AvsRuleIndex", yesEftConfig.get(i).getAvsRuleIndex(),
											autoConfig.get(i).getAvsRuleIndex(), i);
								}
							}
							if (!yesEftConfig.get(i).getPinpadName().trim()
									.equals(autoConfig.get(i).getPinpadName().trim())) {
								showUpdatedTagMsg("PinpadName", yesEftConfig.get(i).getPinpadName(),
										autoConfig.get(i).getPinpadName(), i);
							}
							if (!yesEftConfig.get(i).getTimeout().trim()
									.equals(autoConfig.get(i).getTimeout().trim())) {
								showUpdatedTagMsg("Timeout", yesEftConfig.get(i).getTimeout(),
										autoConfig.get(i).getTimeout(), i);
							}
							if (!yesEftConfig.get(i).getNumberOfLogFiles().trim()
									.equals(autoConfig.get(i).getNumberOfLogFiles().trim())) {
								showUpdatedTagMsg("NumberOfLogFiles", yesEftConfig.get(i).getNumberOfLogFiles(),
										autoConfig.get(i).getNumberOfLogFiles(), i);
							}
							if (!yesEftConfig.get(i).getDebug().trim()
									.equals(autoConfig.get(i).getDebug().trim())) {
								showUpdatedTagMsg("Debug", yesEftConfig.get(i).getDebug(),
										autoConfig.get(i).getDebug(), i);
							}
							if (!yesEftConfig.get(i).getExtendedDebug().trim()
									.equals(autoConfig.get(i).getExtendedDebug().trim())) {
								showUpdatedTagMsg("ExtendedDebug", yesEftConfig.get(i).getExtendedDebug(),
										autoConfig.get(i).getExtendedDebug(), i);
							}
							// The same zero-versus-empty rule as Port applies here, and again to
							// IntraMessagePort and ReceiptPort below.
							if (!(yesEftConfig.get(i).getPinPadPort().trim().equals("0")
									&& autoConfig.get(i).getPinPadPort().trim().equals(""))) {
								if (!yesEftConfig.get(i).getPinPadPort().trim()
										.equals(autoConfig.get(i).getPinPadPort().trim())) {
									if ((yesEftConfig.get(i).getPinPadPort().isEmpty()
											|| yesEftConfig.get(i).getPinPadPort().equals("0"))) {
										showUpdatedTagMsg("PinPadPort", "blank",
												autoConfig.get(i).getPinPadPort(), i);
									} else if ((autoConfig.get(i).getPinPadPort().isEmpty())) {
										showUpdatedTagMsg("PinPadPort", yesEftConfig.get(i).getPinPadPort(),
												"blank", i);
									} else {
										showUpdatedTagMsg("PinPadPort", yesEftConfig.get(i).getPinPadPort(),
												autoConfig.get(i).getPinPadPort(), i);
									}
								}
							}
							if (!yesEftConfig.get(i).getIpAddress().trim()
									.equals(autoConfig.get(i).getIpAddress().trim())) {
								if (yesEftConfig.get(i).getIpAddress().isEmpty()) {
									showUpdatedTagMsg("IpAddress", "blank", autoConfig.get(i).getIpAddress(), i);
								} else if (autoConfig.get(i).getIpAddress().isEmpty()) {
									showUpdatedTagMsg("IpAddress", yesEftConfig.get(i).getIpAddress(), "blank", i);
								} else {
									showUpdatedTagMsg("IpAddress", yesEftConfig.get(i).getIpAddress(),
											autoConfig.get(i).getIpAddress(), i);
								}
							}
							if (!yesEftConfig.get(i).getComport().trim()
									.equals(autoConfig.get(i).getComport().trim())) {
								if (yesEftConfig.get(i).getComport().isEmpty()) {
									showUpdatedTagMsg("Comport", "blank", autoConfig.get(i).getComport(), i);
								} else if (autoConfig.get(i).getComport().isEmpty()) {
									showUpdatedTagMsg("Comport", yesEftConfig.get(i).getComport(), "blank", i);
								} else {
									showUpdatedTagMsg("Comport", yesEftConfig.get(i).getComport(),
											autoConfig.get(i).getComport(), i);
								}
							}
							if (!yesEftConfig.get(i).getIntraMessageFlag().trim()
									.equals(autoConfig.get(i).getIntraMessageFlag().trim())) {
								showUpdatedTagMsg("IntraMessageFlag",
										yesEftConfig.get(i).getIntraMessageFlag(),
										autoConfig.get(i).getIntraMessageFlag(), i);
							}
							if (!(yesEftConfig.get(i).getIntraMessagePort().trim().equals("0")
									&& autoConfig.get(i).getIntraMessagePort().trim().equals(""))) {
								if (!yesEftConfig.get(i).getIntraMessagePort().trim()
										.equals(autoConfig.get(i).getIntraMessagePort().trim())) {
									if ((yesEftConfig.get(i).getIntraMessagePort().isEmpty()
											|| yesEftConfig.get(i).getIntraMessagePort().equals("0"))) {
										showUpdatedTagMsg("IntraMessagePort", "blank",
												autoConfig.get(i).getIntraMessagePort(), i);
									} else if ((autoConfig.get(i).getIntraMessagePort().isEmpty())) {
										showUpdatedTagMsg("IntraMessagePort",
												yesEftConfig.get(i).getIntraMessagePort(), "blank", i);
									} else {
										showUpdatedTagMsg("IntraMessagePort",
												yesEftConfig.get(i).getIntraMessagePort(),
												autoConfig.get(i).getIntraMessagePort(), i);
									}
								}
							}
							if (!yesEftConfig.get(i).getAskGratuity().trim()
									.equals(autoConfig.get(i).getAskGratuity().trim())) {
								showUpdatedTagMsg("AskGratuity", yesEftConfig.get(i).getAskGratuity(),
										autoConfig.get(i).getAskGratuity(), i);
							}

							if (!yesEftConfig.get(i).getPreConfigureGratuity().trim()
									.equals(autoConfig.get(i).getPreConfigureGratuity().trim())) {
								showUpdatedTagMsg("PreConfigureGratuity",
										yesEftConfig.get(i).getPreConfigureGratuity(),
										autoConfig.get(i).getPreConfigureGratuity(), i);
							}
							if (!yesEftConfig.get(i).getGratuityOptions().trim()
									.equals(autoConfig.get(i).getGratuityOptions().trim())) {
								showUpdatedTagMsg("GratuityOptions", yesEftConfig.get(i).getGratuityOptions(),
										autoConfig.get(i).getGratuityOptions(), i);
							}
							if (!yesEftConfig.get(i).getWaiterId().trim()
									.equals(autoConfig.get(i).getWaiterId().trim())) {
								showUpdatedTagMsg("WaiterId", yesEftConfig.get(i).getWaiterId(),
										autoConfig.get(i).getWaiterId(), i);
							}
							if (!yesEftConfig.get(i).getReceiptDir().trim()
									.equals(autoConfig.get(i).getReceiptDir().trim())) {
								showUpdatedTagMsg("ReceiptDir", yesEftConfig.get(i).getReceiptDir(),
										autoConfig.get(i).getReceiptDir(), i);
							}

							if (!yesEftConfig.get(i).getPrintMerchantReceipt().trim()
									.equals(autoConfig.get(i).getPrintMerchantReceipt().trim())) {
								showUpdatedTagMsg("PrintMerchantReceipt",
										yesEftConfig.get(i).getPrintMerchantReceipt(),
										autoConfig.get(i).getPrintMerchantReceipt(), i);
							}
							// CustReceiptPrompt belongs to V240m models, so the report depends on
							// the pinpad family on each side: a change within V240m logs both
							// values, and a switch between families logs the value against blank.
							if (yesEftConfig.get(i).getPinpadName().trim().startsWith("V240m")
									&& autoConfig.get(i).getPinpadName().startsWith("V240m")) {
								if (!yesEftConfig.get(i).getCustRecepitPrompt().trim()
										.equals(autoConfig.get(i).getCustRecepitPrompt().trim())) {
									showUpdatedTagMsg("CustReceiptPrompt",
											yesEftConfig.get(i).getCustRecepitPrompt(),
											autoConfig.get(i).getCustRecepitPrompt(), i);
								}
							} else if (yesEftConfig.get(i).getPinpadName().trim().startsWith("V240m")
									&& autoConfig.get(i).getPinpadName().startsWith("P400")) {
								showUpdatedTagMsg("CustReceiptPrompt",
										yesEftConfig.get(i).getCustRecepitPrompt(), "blank", i);
							} else if (yesEftConfig.get(i).getPinpadName().trim().startsWith("P400")
									&& autoConfig.get(i).getPinpadName().startsWith("V240m")) {
								showUpdatedTagMsg("CustReceiptPrompt", "blank",
										autoConfig.get(i).getCustRecepitPrompt(), i);
							}
							// PrintReceiptFlag and Printer belong to P400 models: within P400 both
							// are compared, and on a family switch the flag is logged against
							// blank, plus the printer when the new flag is "true".
							if (yesEftConfig.get(i).getPinpadName().trim().startsWith("P400")
									&& autoConfig.get(i).getPinpadName().startsWith("P400")) {
								if (!yesEftConfig.get(i).getPrintReceiptFlag().trim()
										.equals(autoConfig.get(i).getPrintReceiptFlag().trim())) {
									showUpdatedTagMsg("PrintReceiptFlag",
											yesEftConfig.get(i).getPrintReceiptFlag(),
											autoConfig.get(i).getPrintReceiptFlag(), i);
								}
								if (!yesEftConfig.get(i).getPrinter().trim()
										.equals(autoConfig.get(i).getPrinter().trim())) {
									if ((yesEftConfig.get(i).getPrinter().isEmpty())) {
										showUpdatedTagMsg("Printer", "blank", autoConfig.get(i).getPrinter(), i);
									} else if (((autoConfig.get(i).getPrinter().isEmpty()))) {
										showUpdatedTagMsg("Printer", yesEftConfig.get(i).getPrinter(), "blank", i);
									} else {
										showUpdatedTagMsg("Printer", yesEftConfig.get(i).getPrinter(),
												autoConfig.get(i).getPrinter(), i);
									}
								}
							} else if (yesEftConfig.get(i).getPinpadName().trim().startsWith("V240m")
									&& autoConfig.get(i).getPinpadName().startsWith("P400")) {
								showUpdatedTagMsg("PrintReceiptFlag", "blank",
										autoConfig.get(i).getPrintReceiptFlag(), i);
								if (autoConfig.get(i).getPrintReceiptFlag().equals("true"))
									showUpdatedTagMsg("Printer", "blank", autoConfig.get(i).getPrinter(), i);
							} else if (yesEftConfig.get(i).getPinpadName().trim().startsWith("P400")
									&& autoConfig.get(i).getPinpadName().startsWith("V240m")) {
								showUpdatedTagMsg("PrintReceiptFlag", yesEftConfig.get(i).getPrintReceiptFlag(),
										"blank", i);
								if (autoConfig.get(i).getPrintReceiptFlag().equals("true"))
									showUpdatedTagMsg("Printer", yesEftConfig.get(i).getPrinter(), "blank", i);
							}
							if (!yesEftConfig.get(i).getSendReceipt().trim()
									.equals(autoConfig.get(i).getSendReceipt().trim())) {
								showUpdatedTagMsg("SendReceipt", yesEftConfig.get(i).getSendReceipt(),
										autoConfig.get(i).getSendReceipt(), i);
							}
							if (!(yesEftConfig.get(i).getReceiptPort().trim().equals("0")
									&& autoConfig.get(i).getReceiptPort().trim().equals(""))) {
								if (!yesEftConfig.get(i).getReceiptPort().trim()
										.equals(autoConfig.get(i).getReceiptPort().trim())) {
									if (yesEftConfig.get(i).getReceiptPort().isEmpty()
											|| yesEftConfig.get(i).getReceiptPort().trim().equals("0")) {
										showUpdatedTagMsg("ReceiptPort", "blank",
												autoConfig.get(i).getReceiptPort(), i);
									} else if (autoConfig.get(i).getReceiptPort().isEmpty()) {
										showUpdatedTagMsg("ReceiptPort", yesEftConfig.get(i).getReceiptPort(),
												"blank", i);
									} else {
										showUpdatedTagMsg("ReceiptPort", yesEftConfig.get(i).getReceiptPort(),
												autoConfig.get(i).getReceiptPort(), i);
									}
								}
							}

							if (!yesEftConfig.get(i).getPresetNoFlag().trim()
									.equals(autoConfig.get(i).getPresetNoFlag().trim())) {
								showUpdatedTagMsg("PresetNoFlag", yesEftConfig.get(i).getPresetNoFlag(),
										autoConfig.get(i).getPresetNoFlag(), i);
							}
							// PresetValue differences are logged with blank shown for an empty
							// side; PresetNoFlag above is compared as plain text.
							if (!yesEftConfig.get(i).getPresetValue().trim()
									.equals(autoConfig.get(i).getPresetValue().trim())) {
								if (yesEftConfig.get(i).getPresetValue().isEmpty()) {
									showUpdatedTagMsg("PresetValue", "blank", autoConfig.get(i).getPresetValue(),
											i);
								} else if (autoConfig.get(i).getPresetValue().isEmpty()) {
									showUpdatedTagMsg("PresetValue", yesEftConfig.get(i).getPresetValue(), "blank",
											i);
								} else {
									showUpdatedTagMsg("PresetValue", yesEftConfig.get(i).getPresetValue(),
											autoConfig.get(i).getPresetValue(), i);
								}
							}
						}
					} else {
						// An instance id mismatch is the only explicit failure of the comparison.
						logger.error("ERROR: InstanceId not match");
						return false;
					}
				}
			}
		} catch (Exception e) {
			// Any exception thrown while comparing, such as one from calling a method on a null
			// value, is logged with its message and makes the result false.
			logger.error("Exception: While comparing the xml file " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Parses a configuration file with StAX into one AutoInstance per InstanceConfiguration
	 * element, in file order. The root must be YESEFTConfiguration and its first child
	 * InstanceConfigurationList, otherwise an empty list is returned. Recognised field tags copy
	 * their text into the current instance; unknown elements are ignored, and tags that never
	 * appear leave their field unset. A field tag met outside an InstanceConfiguration, or any
	 * read error, empties the list.
	 */
	public List<AutoInstance> validateXmlShema(String fileName) {
		logger.debug("Inside ValidateXmlShema");
		List<AutoInstance> autoInstancesList = new ArrayList<>();
		AutoInstance autoInstance = null;
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		// Turning off DTD and external entity support stops the parser from loading outside
		// content named in the file.
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);

		try (InputStream in = new FileInputStream(fileName)) {
			XMLStreamReader streamReader = xmlInputFactory.createXMLStreamReader(in);
			// nextTag skips whitespace and comments to the root start tag and throws if other
			// content comes first, which the catch below turns into an empty list.
			streamReader.nextTag();
			// Only the first two start tags are inspected by name; everything under the list is
			// handled by the loop.
			if (streamReader.getLocalName().equals("YESEFTConfiguration")) {
				streamReader.nextTag();
				if (streamReader.getLocalName().equals("InstanceConfigurationList")) {
					boolean isInstConfigValid = true;
					int instanceCounter = 0;
					// The loop ends at the end of the document, or once a field tag appears with
					// no open InstanceConfiguration.
					while (streamReader.hasNext() && isInstConfigValid) {
						// Only start and end events are looked at; text, comments and whitespace
						// between tags pass through next() unread.
						if (streamReader.getEventType() == XMLStreamReader.START_ELEMENT) {
							switch (streamReader.getLocalName()) {
							// Starting a new instance here discards any unfinished one;
							// instanceCounter only labels the error log line.
							case "InstanceConfiguration":
								instanceCounter++;
								autoInstance = new AutoInstance();
								break;
							// Each field case reads the element's whole text with getElementText,
							// which leaves the reader on that element's end tag; next() at the
							// bottom of the loop then moves past it. ClassPath and PropertiesDir
							// keep their text untrimmed; the other fields are trimmed before they
							// are stored.
							case "ClassPath":
								if (autoInstance != null)
									autoInstance.setClassPath(streamReader.getElementText());
								else
									isInstConfigValid = false;
								break;
							case "PropertiesDir":
								if (autoInstance != null)
									autoInstance.setPropertiesDir(streamReader.getElementText());
								else
									isInstConfigValid = false;
								break;
							case "PrintReceiptFlag":
								if (autoInstance != null)
									autoInstance.setPrintReceiptFlag(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							// InstanceId is trimmed here, so validation and comparison see "1"
							// even if the file has spaces around it.
							case "InstanceId":
								if (autoInstance != null)
									autoInstance.setInstanceId(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "Printer":
								if (autoInstance != null)
									autoInstance.setPrinter(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "EVTPort":
								if (autoInstance != null)
									autoInstance.setEvtPort(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "DeleteTransAfterMin":
								if (autoInstance != null)
									autoInstance.setDeleteTransAfterMin(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "EVTHost":
								if (autoInstance != null)
									autoInstance.setEvtHost(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "Timeout":
								if (autoInstance != null)
									autoInstance.setTimeout(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "Language":
								if (autoInstance != null)
									autoInstance.setLanguage(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "Country":
								if (autoInstance != null)
									autoInstance.setCountry(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "PreConfigureGratuity":
								if (autoInstance != null)
									autoInstance.setPreConfigureGratuity(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "GratuityOptions":
								if (autoInstance != null)
									autoInstance.setGratuityOptions(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "Debug":
								if (autoInstance != null)
									autoInstance.setDebug(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "ExtendedDebug":
								if (autoInstance != null)
									autoInstance.setExtendedDebug(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "ReceiptDir":
								if (autoInstance != null)
									autoInstance.setReceiptDir(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "ReceiptWidth":
								if (autoInstance != null)
									autoInstance.setReceiptWidth(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "SendReceipt":
								if (autoInstance != null)
									autoInstance.setSendReceipt(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "ReceiptPort":
								if (autoInstance != null)
									autoInstance.setReceiptPort(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "InterfaceMethod":
								if (autoInstance != null)
									autoInstance.setInterfaceMethod(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "InputDir":
								if (autoInstance != null)
									autoInstance.setInputDir(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "OutputDir":
								if (autoInstance != null)
									autoInstance.setOutputDir(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "IntraMessagePort":
								if (autoInstance != null) {
									autoInstance.setIntraMessagePort(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "Port":
								if (autoInstance != null) {
									autoInstance.setPort(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "UseAvsRules":
								if (autoInstance != null) {
									autoInstance.setUseAvsRules(streamReader.getElementText().trim());
								} else {
									isInstConfigValid = false;
								}
								break;
							case "AskGratuity":
								if (autoInstance != null) {
									autoInstance.setAskGratuity(streamReader.getElementText().trim());
								} else {
									isInstConfigValid = false;
								}
								break;
							case "AvsDetailsMandatory":
								if (autoInstance != null)
									autoInstance.setAvsDetailsMandatory(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "AvsRuleIndex":
								if (autoInstance != null)
									autoInstance.setAvsRuleIndex(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "NextReceiptNumber":
								if (autoInstance != null) {
									autoInstance.setNextReceiptNumber(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "AutoUpgrade":
								if (autoInstance != null) {
									autoInstance.setAutoUpgrade(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "AllowSplit":
								if (autoInstance != null)
									autoInstance.setAllowSplit(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "AllowEqualSplit":
								if (autoInstance != null) {
									autoInstance.setAllowEqualSplit(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "RemoteTableClosure":
								if (autoInstance != null) {
									autoInstance.setRemoteTableClosure(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "CashAtTable":
								if (autoInstance != null)
									autoInstance.setCashAtTable(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "ShowConfirmTxnScreen":
								if (autoInstance != null) {
									autoInstance.setShowConfirmTxnScreen(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							// The switch matches exact local names, so case and spelling must
							// agree with the file or the tag is silently ignored and later
							// reported as missing.
							case "PinPadPort":
								if (autoInstance != null) {
									autoInstance.setPinPadPort(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "PresetNoFlag":
								if (autoInstance != null) {
									autoInstance.setPresetNoFlag(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "EposReceipt":
								if (autoInstance != null) {
									autoInstance.setEposReceipt(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "IntraMessageFlag":
								if (autoInstance != null) {
									autoInstance.setIntraMessageFlag(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "EposReceiptDir":
								if (autoInstance != null) {
									autoInstance.setEposReceiptDir(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "EposReceiptPort":
								if (autoInstance != null) {
									autoInstance.setEposReceiptPort(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "EposReceiptInterface":
								if (autoInstance != null) {
									autoInstance.setEposReceiptInterface(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "PrintDuplicateReceipt":
								if (autoInstance != null)
									autoInstance.setPrintDuplicateReceipt(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "CustReceiptPrompt":
								if (autoInstance != null)
									autoInstance.setCustRecepitPrompt(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "PrintMerchantReceipt":
								if (autoInstance != null)
									autoInstance.setPrintMerchantReceipt(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "NumberOfLogFiles":
								if (autoInstance != null)
									autoInstance.setNumberOfLogFiles(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "OptWaiterId":
								if (autoInstance != null)
									autoInstance.setOptWaiterId(streamReader.getElementText().trim());
								else
									isInstConfigValid = false;
								break;
							case "WaiterId":
								if (autoInstance != null) {
									autoInstance.setWaiterId(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "Comport":
								if (autoInstance != null) {
									autoInstance.setComport(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "PresetValue":
								if (autoInstance != null) {
									autoInstance.setPresetValue(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "IpAddress":
								if (autoInstance != null) {
									autoInstance.setIpAddress(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							// MerchantID and TerminalID are read for every instance, the default
							// included, where the validator requires them empty.
							case "MerchantID":
								if (autoInstance != null) {
									autoInstance.setMerchantID(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "TerminalID":
								if (autoInstance != null) {
									autoInstance.setTerminalID(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							case "PinpadName":
								if (autoInstance != null) {
									autoInstance.setPinpadName(streamReader.getElementText().trim());
								} else
									isInstConfigValid = false;
								break;
							}
						}
						// Closing an InstanceConfiguration stores the finished instance; an
						// instance without this end tag is never added.
						if (streamReader.getEventType() == XMLStreamReader.END_ELEMENT)
							if (streamReader.getLocalName().equals("InstanceConfiguration")) {
								autoInstancesList.add(autoInstance);
								autoInstance = null;
							}

						// Once a field tag is found outside an instance, everything collected so
						// far is dropped and the loop stops on its next test, so the caller sees
						// an empty list.
						if (!isInstConfigValid) {
							logger.error("InstanceConfiguration tag is missing in Instance-" + instanceCounter);
							autoInstancesList.clear();
						}
						// Advances one event; field cases have already consumed their text, so the
						// next event is whatever follows the field's end tag.
						streamReader.next();
					}
				} else {
					logger.error("InstanceConfigurationList tag not found");
				}
			} else {
				logger.error("YESEFTConfiguration tag not found");
			}
		} catch (XMLStreamException | IOException e) {
			// A malformed, missing or unreadable file drops any instances already read, so a
			// partial file is never validated.
			autoInstancesList.clear();
			logger.error("Exception while reading xml file ",e);
		}
		logger.debug("Exit from ValidateXmlShema");
		return autoInstancesList;
	}

	/**
	 * Renames AutoConfig.xml in the given folder to AutoConfig followed by a time stamp and .xml.
	 * The folder path is joined to the file names without a separator, so it must already end with
	 * one. File.renameTo reports failure by returning false, which is only logged.
	 */
	protected void renameAutoConfigFile(String autoConfigXMLPath) {
		File sourceFile = new File(autoConfigXMLPath + "AutoConfig.xml");
		File destinationeFile = new File(
				autoConfigXMLPath + "AutoConfig" + getCurrentLocalDateTimeStamp() + ".xml");
		if (sourceFile.renameTo(destinationeFile))
			logger.error("File rename successfully");
		else
			logger.error("File rename failed");
	}

	private String getCurrentLocalDateTimeStamp() {
		// Formats the current local time as two-digit day, month and year, a hyphen, then hour on
		// the 12-hour clock, minutes and seconds, giving thirteen characters.
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddMMyy-hhmmss"));
	}
}
