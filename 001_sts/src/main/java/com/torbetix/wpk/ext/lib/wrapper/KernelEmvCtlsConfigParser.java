/*
 * Builds a CtlsConfiguration for contactless from the terminal file, language properties and
 * contactless data properties, using an STSEMVRegistry in the same way as the contact parser. It
 * copies terminal TLVs straight from the opened registry without the persistent-data read, builds
 * the AID map, and stores neither keys nor raw properties. Failures become WpkKernelException.
 */
package com.torbetix.wpk.ext.lib.wrapper;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.objects.CtlsConfiguration;
import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import sts.common.STSBerTlv;
import sts.common.STSEMVRegistry;
import sts.common.STSRegistryException;

/**
 * Parser for EMV Contactless terminal configuration file
 *
 */
public class KernelEmvCtlsConfigParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelEmvCtlsConfigParser.class);

	/**
	 * The method reads the terminal file, the language file and the terminal
	 * contactless data file. Using these files it will prepare a configuration
	 * list of Tlv and Aid
	 * 
	 * @param terminalFile
	 * @param languageFile
	 * @param terminalCtls
	 * @return list of Tlv and Aid
	 */
	@SneakyThrows
	public CtlsConfiguration parseCtlsConfiguration(String terminalFile, String languageFile, String terminalCtls) {

		CtlsConfiguration ctlsConfiguration = new CtlsConfiguration();

		// Both streams are closed on exit; a missing or unreadable file gives IOException and the
		// file-not-found code.
		try (FileInputStream terminalCtlsStream = new FileInputStream(terminalCtls);
				FileInputStream languageStream = new FileInputStream(languageFile)) {
			Properties languageProperties = new Properties();
			languageProperties.load(languageStream);
			STSEMVRegistry emvRegistry = new STSEMVRegistry();

			Properties propTermEvt = new Properties();
			propTermEvt.load(terminalCtlsStream);
			emvRegistry.setLanguageProperties(languageProperties);
			emvRegistry.setEmvDataProperties(propTermEvt);
			// open runs only after both property sets are set on the registry.
			emvRegistry.open(terminalFile);

			// The table is used as open left it; each entry becomes a KernelTlv keyed by tag, and
			// a repeated tag makes toMap throw IllegalStateException.
			ctlsConfiguration.setKernelTlv(emvRegistry.getEmvTerminal().entrySet().stream().map(entry -> {
				STSBerTlv berTlv = entry.getValue();
				return new KernelTlv(entry.getKey(), berTlv.getName(), berTlv.getValue(), berTlv.getFormat(),
						berTlv.getLengthMin(), berTlv.getLengthMax());
			}).collect(Collectors.toMap(KernelTlv::getTag, kernelTlv -> kernelTlv)));

			// Empty or null AIDs are dropped; the hex text must still be at least ten characters
			// for substring, and duplicate AID names make toMap throw an exception that is not
			// caught here.
			ctlsConfiguration
					.setEmvAid(emvRegistry.getEmvApplicationList().stream().filter(Objects::nonNull)
							.filter(stsAid -> stsAid.getAid() != null && stsAid.getAid().length > 0)
							.map(aid -> new EmvAid(aid.getName(), aid.getAidString(),
									Hex.toString(aid.getAid()).substring(0, 10), aid.getTerminalPriority(),
									aid.getTerminalOrder(), aid.getDataset(), aid.isFullAidMatch(),
									aid.isRefundOffline(), aid.isStandIn()))
							.collect(Collectors.toMap(EmvAid::getAidName, emvAid -> emvAid)));

		} catch (IOException ex) {
			// IOException and STSRegistryException are logged and rethrown with the cause and
			// distinct error codes.
			LOGGER.error("ERROR_MSG", ex);
			throw new WpkKernelException(
					WpkExceptionMessages.WPK_EXCEPTION_TERMINAL_CONFIGURATION_FILE_NOT_FOUND.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_TERMINAL_CONFIGURATION_FILE_NOT_FOUND.getErrorMessage(),
					ex.toString(), "wpk-ext-lib-wrapper : parseEmvConfiguration()",
					WpkExceptionMessages.WPK_EXCEPTION_TERMINAL_CONFIGURATION_FILE_NOT_FOUND.getErrorRecoveryAction(),
					ex);
		} catch (STSRegistryException ex) {
			LOGGER.error("ERROR_MSG", ex);
			throw new WpkKernelException(
					WpkExceptionMessages.WPK_EXCEPTION_TERMINAL_CONFIGURATION_FILE_LOADING_FAILED.getErrorCode(),
					WpkExceptionMessages.WPK_EXCEPTION_TERMINAL_CONFIGURATION_FILE_LOADING_FAILED.getErrorMessage(),
					ex.toString(), "wpk-ext-lib-wrapper : parseEmvConfiguration()",
					WpkExceptionMessages.WPK_EXCEPTION_TERMINAL_CONFIGURATION_FILE_LOADING_FAILED.getErrorRecoveryAction(),
					ex);
		}
		// Returned only when every step succeeded.
		return ctlsConfiguration;
	}
}
