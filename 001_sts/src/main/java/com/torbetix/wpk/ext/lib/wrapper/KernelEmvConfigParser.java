/*
 * Builds an EmvConfiguration for contact EMV from three files. The terminal EMV data and language
 * properties are loaded and given to an STSEMVRegistry, which then opens the terminal file. The
 * registry's terminal TLVs, application list and terminal keys are copied into kernel objects in
 * maps keyed by tag, AID name and RID key index. The raw data properties are kept too. I/O and
 * registry failures are logged and rethrown as WpkKernelException with separate codes.
 */
package com.torbetix.wpk.ext.lib.wrapper;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.objects.CapKey;
import com.torbetix.wpk.common.objects.EmvAid;
import com.torbetix.wpk.common.objects.EmvConfiguration;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import sts.common.STSBerTlv;
import sts.common.STSEMVRegistry;
import sts.common.STSRegistryException;

/**
 * Parser for EMV terminal configuration file
 *
 */
public class KernelEmvConfigParser {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelEmvConfigParser.class);

	/**
	 * The method reads the terminal file, the language file and the terminal
	 * EMV data file. Using these files it will prepare a configuration list of
	 * Tlv, Aid and Keys
	 * 
	 * @param terminalFile
	 * @param languageFile
	 * @param terminalEmv
	 * @return list of Tlv, Aid and Keys
	 */
	@SneakyThrows
	public EmvConfiguration parseEmvConfiguration(String terminalFile, String languageFile, String terminalEmv) {

		EmvConfiguration emvConfiguration = new EmvConfiguration();

		// Both streams are closed on exit; a missing file or a failed load raises IOException and
		// maps to the file-not-found code.
		try (FileInputStream terminalEmvStream = new FileInputStream(terminalEmv);
				FileInputStream languageStream = new FileInputStream(languageFile)) {

			STSEMVRegistry emvRegistry = new STSEMVRegistry();

			Properties propTermEvt = new Properties();
			propTermEvt.load(terminalEmvStream);

			Properties properties = new Properties();
			properties.load(languageStream);

			// Both property sets are given to the registry before open, the order this method
			// keeps.
			emvRegistry.setLanguageProperties(properties);
			emvRegistry.setEmvDataProperties(propTermEvt);

			emvRegistry.open(terminalFile);

			Hashtable<String, STSBerTlv> terminalData = emvRegistry.getEmvTerminal();
			// The table is passed to readPersistentEmvTerminalData before copying, so whatever
			// that call places in it reaches the configuration.
			emvRegistry.readPersistentEmvTerminalData(terminalData);
			// Each entry becomes a KernelTlv with name, value, format and min/max length;
			// Collectors.toMap throws IllegalStateException on a repeated tag.
			emvConfiguration.setKernelTlv(terminalData.entrySet().stream().map(entry -> {
				STSBerTlv berTlv = entry.getValue();
				return new KernelTlv(entry.getKey(), berTlv.getName(), berTlv.getValue(), berTlv.getFormat(),
						berTlv.getLengthMin(), berTlv.getLengthMax());
			}).collect(Collectors.toMap(KernelTlv::getTag, kernelTlv -> kernelTlv)));

			// Null entries and AIDs that are null or empty are dropped. The third field is the
			// first ten characters of the AID's hex text, so shorter text makes substring throw.
			// Two AIDs with the same name make toMap throw IllegalStateException, which neither
			// catch below handles.
			emvConfiguration
					.setEmvAid(emvRegistry.getEmvApplicationList().stream().filter(Objects::nonNull)
							.filter(stsAid -> stsAid.getAid() != null && stsAid.getAid().length > 0)
							.map(aid -> new EmvAid(aid.getName(), aid.getAidString(),
									Hex.toString(aid.getAid()).substring(0, 10), aid.getTerminalPriority(),
									aid.getTerminalOrder(), aid.getDataset(), aid.isFullAidMatch(),
									aid.isRefundOffline(), aid.isStandIn()))
							.collect(Collectors.toMap(EmvAid::getAidName, emvAid -> emvAid)));

			// Keys are mapped by RID key index; a repeated index also makes toMap throw.
			emvConfiguration.setCapKey(emvRegistry.getEmvTerminalKeys().values().stream()
					.map(key -> new CapKey(key.getRIDKeyIndex(), key.getName(), key.getModulusLength(),
							key.getModulus(), key.getExponent(), key.getAlgorithm(), key.getChecksum()))
					.collect(Collectors.toMap(CapKey::getRKeyIndex, capKey -> capKey)));

			emvConfiguration.setTerminalEmvFile(propTermEvt);

		} catch (IOException ex) {
			// Both handlers log, then rethrow with the cause attached; only the code, message and
			// recovery action differ.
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

		// Reached only when every step succeeded.
		return emvConfiguration;
	}

}
