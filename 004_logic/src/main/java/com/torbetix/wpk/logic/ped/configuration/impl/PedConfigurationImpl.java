/*
 * Pushes a full configuration to a PED through a HAL wrapper and runs firmware upgrades through
 * the same wrapper. configureDevice first installs the caller's message bundle and reads device
 * info. It then loads the keyed-input message mapping and sends application settings, languages,
 * logo, screensaver, whitelist, HTML, EMV and CTLS data. Next it selects a display language,
 * hard-resets the device, and caches the currency code and contactless limit into the shared
 * TerminalInfo. Driver, wrapper and comm exceptions from either operation are rethrown as
 * WpkKernelException, so callers handle one exception type.
 */
package com.torbetix.wpk.logic.ped.configuration.impl;

import com.torbetix.wpk.common.DeviceKeyedInputMessageIndexMapping;
import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.common.exception.WpkKernelException;
import com.torbetix.wpk.common.objects.EmvConfigurationTags;
import com.torbetix.wpk.common.objects.KernelTlv;
import com.torbetix.wpk.common.objects.TerminalInfo;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.hal.device.wrapper.HalWrapper;
import com.torbetix.wpk.hal.device.wrapper.exception.WpkDeviceWrapperException;
import com.torbetix.wpk.hal.device.wrapper.factories.HardwareAbstractionFactory;
import com.torbetix.wpk.hal.device.wrapper.objects.ApplicationSettingsWrapper;
import com.torbetix.wpk.hal.device.wrapper.objects.CtlsConfigurationWrapperParam;
import com.torbetix.wpk.hal.device.wrapper.objects.EmvConfigurationWrapperParam;
import com.torbetix.wpk.logic.helpercmd.impl.HelperCommandsImpl;
import com.torbetix.wpk.logic.helpercmd.objects.DeviceInfo;
import com.torbetix.wpk.logic.ped.configuration.PedConfiguration;
import com.torbetix.wpk.logic.ped.configuration.objects.DeviceConfiguration;
import com.torbetix.wpk.logic.ped.configuration.objects.DeviceConfigurationResult;
import com.torbetix.wpk.logic.ped.configuration.objects.HtmlFiles;
import com.torbetix.wpk.logic.ped.configuration.objects.LogicMapper;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpk.physical.comm.exception.WpkPhysicalCommException;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;
import com.torbetix.wpt.commons.logging.WpLoggerContext;
import com.torbetix.wpt.commons.logging.aspect.annotation.Loggable;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/**
 * WPK Logic API -  Device configuration implementation
 *
 * PED Configuration implementation will implement all API related to PED configuration
 */
public class PedConfigurationImpl implements PedConfiguration {

    /**
     * PED connection instance
     */
    private final PedConnection pedConnection;

    /**
     * Current terminal info reference
     */
    private final TerminalInfo terminalInfo;

    /**
     * EMV configuration tags
     */
    private final EmvConfigurationTags emvConfigurationTags;

    /**
     * LogicMapper reference
     */
    private final LogicMapper mapper;

    /**
     * HAL wrapper reference
     */
    private final HalWrapper halWrapper;

    /**
     * Helper commands implementation reference
     */
    private final HelperCommandsImpl helperCommandsImpl;

    /**
     * Device info instance
     */
    private DeviceInfo deviceInfo = null;

    /**
     * Static LOGGER for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PedConfigurationImpl.class);

    /**
     * PedConfigurationImpl constructor
     * @param pedConnection PED connection reference
     * @param terminalInfo Terminal info reference
     */
    public PedConfigurationImpl(final PedConnection pedConnection, final TerminalInfo terminalInfo) {
        // The same TerminalInfo is handed to the HAL wrapper and helper commands here, and
        // configureDevice later mutates it (message bundle, serial number, EMV tags), so those
        // collaborators see those changes through the shared reference.
        this.terminalInfo = terminalInfo;
        mapper = new LogicMapper();
        halWrapper = (new HardwareAbstractionFactory()).getHalWrapper(pedConnection, terminalInfo);
        helperCommandsImpl = new HelperCommandsImpl(pedConnection, terminalInfo);
        emvConfigurationTags = new EmvConfigurationTags();
        this.pedConnection = pedConnection;
    }

    /**
     * Get current device info
     *
     * @return Current device info
     */
    public DeviceInfo getDeviceInfo() {
        // Stays null until configureDevice has run past its device-info query; each call replaces
        // it, even when later configuration steps fail.
        return this.deviceInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Loggable
    public DeviceConfigurationResult configureDevice(final DeviceConfiguration deviceConfiguration) {

        // Runs before the try block, so a missing bundle is thrown unlogged and before any
        // correlation id is set; a null configuration passes this check and fails inside the try
        // instead.
        if (null != deviceConfiguration && null != deviceConfiguration.getAppsetting()
                && null == deviceConfiguration.getAppsetting().getBundle()) {
            throw new WpkKernelException(
                    WpkExceptionMessages.WPK_EXCEPTION_RESOURCE_BUNDLE_NOT_LOADED_PROPERLY.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_RESOURCE_BUNDLE_NOT_LOADED_PROPERLY.getErrorMessage(), "",
                    "wpk-logic : configureDevice()",
                    WpkExceptionMessages.WPK_EXCEPTION_RESOURCE_BUNDLE_NOT_LOADED_PROPERLY.getErrorRecoveryAction());
        } else if (null != deviceConfiguration && null != deviceConfiguration.getAppsetting()) {
            // The bundle goes into the shared TerminalInfo message bundle before any device
            // command runs.
            terminalInfo.getMessageBundle().setBundle(deviceConfiguration.getAppsetting().getBundle());
        }

        final DeviceConfigurationResult configurationResult = new DeviceConfigurationResult();
        // Catch order matters: WpkKernelException is caught before the generic Exception so kernel
        // errors raised here, such as the missing mapping file, are rethrown unchanged rather than
        // re-wrapped as a PED configuration failure.
        try {
            // Get Device Information
            deviceInfo = helperCommandsImpl.getDeviceInfo();

            // The serial number is copied only when device info came back; otherwise TerminalInfo
            // keeps its previous serial.
            if (null != deviceInfo) {
                terminalInfo.setSerialNumber(deviceInfo.getSerialNumber());
            }
            // Generate the correlation id and add this to the WpLoggerContext
            WpLoggerContext.setParam("correlationId", UUID.randomUUID().toString());
            // Message index files are required: without them the method stops here, before any
            // settings reach the device.
            if (deviceConfiguration.getDeviceMessageIndexFiles() != null) {
                DeviceKeyedInputMessageIndexMapping.loadMapping(
                        deviceConfiguration.getDeviceMessageIndexFiles().getMessageDefinitionFile(),
                        deviceConfiguration.getDeviceMessageIndexFiles().getMessageMappingFile());
            } else {
                throw new WpkKernelException(
                        WpkExceptionMessages.WPK_EXCEPTION_MESSAGE_MAPPING_FILE_INVALID.getErrorCode(),
                        WpkExceptionMessages.WPK_EXCEPTION_MESSAGE_MAPPING_FILE_INVALID.getErrorMessage(), "",
                        "wpk-logic : configureDevice()",
                        WpkExceptionMessages.WPK_EXCEPTION_MESSAGE_MAPPING_FILE_INVALID.getErrorRecoveryAction());
            }
            // Configure Front end Application setting
            final ApplicationSettingsWrapper applicationSettingsWrapper =
                    mapper.deviceConfigMapper(deviceConfiguration);

            // Application settings go first; every later load step in this block talks to the
            // device through the same wrapper, and any failure aborts the remaining steps.
            halWrapper.configureApplicationSetting(applicationSettingsWrapper);

            // Load Multi Languages
            halWrapper.loadMultiLanguageFile(deviceConfiguration.getMultiLanguageFileParam());

            // Load Image logo
            halWrapper.loadImageLogo(deviceConfiguration.getLogoPath());

            // Load Screen saver
            halWrapper.loadScreenSaver(deviceConfiguration.getScreensaverSetting());

            // Load merchant white list
            if (null != deviceConfiguration.getMerchantWhitelistFile() && deviceConfiguration
                    .getMerchantWhitelistFile().exists() && deviceConfiguration.getMerchantWhitelistFile().isFile()) {
                // The whitelist is read fully into memory and sent under its bare file name; a
                // missing path or a directory is skipped silently rather than treated as an error.
                final byte[] fileContent = Files.readAllBytes(deviceConfiguration.getMerchantWhitelistFile().toPath());
                halWrapper.updateFile("", deviceConfiguration.getMerchantWhitelistFile().getName(), fileContent);
            }

            // Load HTML files to the terminal
            if (null != deviceConfiguration.getHtmlFiles() && !deviceConfiguration.getHtmlFiles().isEmpty()) {
                // A null or empty list sends nothing, and null entries inside the list are skipped
                // individually.
                for (final HtmlFiles htmlFile : deviceConfiguration.getHtmlFiles()) {
                    if (null != htmlFile) {
                        halWrapper.loadHtmlFiles(htmlFile.getHtmlFile(), htmlFile.getSupportedFiles(),
                                htmlFile.getFileType());
                    }
                }
            }

            // EMV Configuration Parameters
            final EmvConfigurationWrapperParam emvConfigurationWrapperParam =
                    mapper.mapEmvConfig(deviceConfiguration, terminalInfo);

            // CTLS Configuration Parameters
            final CtlsConfigurationWrapperParam ctlsConfigurationParam =
                    mapper.mapCtlsConfig(deviceConfiguration, terminalInfo);

            // Load EMV Configuration
            halWrapper.loadEmvConfiguration(emvConfigurationWrapperParam);

            // Load CTLS Configuration
            halWrapper.loadCtlsConfiguration(ctlsConfigurationParam, emvConfigurationWrapperParam);

            // Called only after both EMV and CTLS loads returned, so TerminalInfo is updated only
            // from configuration the device accepted.
            setRequiredConfiguration(emvConfigurationWrapperParam, ctlsConfigurationParam);

            // Select display language, done after all other configuration steps
            if (deviceConfiguration.getMultiLanguageFileParam() != null
                    && deviceConfiguration.getMultiLanguageFileParam().isLanguageFileInjected()
                    && !PedConnectionType.SOCKET.equals(pedConnection.getConnectionDetail().getPedConnectionType())) {
                // Language selection runs only when a language file was injected and the
                // connection is not SOCKET; the code is upper-cased before sending, so "en" is
                // sent as "EN".
                LOGGER.info("LANGUAGE_CHANGED",
                        () -> deviceConfiguration.getMultiLanguageFileParam().getLanguageName());
                halWrapper.selectDisplayLanguage(
                        deviceConfiguration.getMultiLanguageFileParam().getLanguageCode().toUpperCase());
            }

            // Do a reset
            halWrapper.resetDevice(ResetDeviceParam.HARD_RESET);
            // Reaching this point means the hard reset returned without throwing.
            LOGGER.info("CONFIGURATION_SUCCESS");
            // Every failure path throws, so any result this method returns has had setResult(true)
            // called.
            configurationResult.setResult(true);
        } catch (final WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
            LOGGER.error("ERROR_MSG", e);
            // The correlation id is removed only on failure paths; after a successful run it stays
            // in the logger context until the next call overwrites it.
            WpLoggerContext.removeParam("correlationId");
            // Copies code, message, reason, source, recovery action and cause from the lower-layer
            // exception, so callers see the device error details under the kernel exception type.
            throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(),
                    e.getAppErrorSource(), e.getAppErrorRecoveryAction(), e.getThrowable());
        } catch (final WpkKernelException wpk) {
            LOGGER.error("ERROR_MSG", wpk);
            WpLoggerContext.removeParam("correlationId");
            throw wpk;
        } catch (final Exception ex) {
            // Any other exception, including I/O errors from reading the whitelist, is reported
            // under the generic PED configuration error with the original as cause.
            LOGGER.error("ERROR_MSG", ex);
            WpLoggerContext.removeParam("correlationId");
            throw new WpkKernelException(WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorMessage(), "",
                    "wpk-logic : configureDevice()",
                    WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorRecoveryAction(), ex);
        }
        return configurationResult;
    }

    /**
     * Set required configuration to terminal information
     *
     * @param emvConfigurationWrapperParam  EMV configuration parameter
     * @param ctlsConfigurationWrapperParam CTLS configuration parameter
     */
    private void setRequiredConfiguration(final EmvConfigurationWrapperParam emvConfigurationWrapperParam,
                                          final CtlsConfigurationWrapperParam ctlsConfigurationWrapperParam) {

        // Reads the EMV TLV under key "5F2A" and stores its hex rendering as the currency code in
        // the reused tags object.
        KernelTlv kernelTlv = emvConfigurationWrapperParam.getKernelTlv().get(("5F2A"));
        final String currencyCode = Hex.toString(kernelTlv.getValue());
        if (null != currencyCode) {
            emvConfigurationTags.setCurrencyCode(currencyCode);
        }

        // The contactless limit comes from the CTLS TLV under "DF65", converted through
        // Hex.hexToDecimal and divided by 100.0; for example, if hexToDecimal returns 10000,
        // ctlsAmount is 100.0 and the stored limit is "100.0".
        double ctlsAmount = 0.0;
        String ctlsLimit = null;
        kernelTlv = ctlsConfigurationWrapperParam.getKernelTlv().get(("DF65"));
        ctlsLimit = Hex.toString(kernelTlv.getValue());
        ctlsAmount = Hex.hexToDecimal(ctlsLimit) / 100.0;

        // A zero amount leaves the overall CTLS limit untouched, so the tags object keeps any
        // limit set by an earlier configureDevice call on this instance.
        if (ctlsAmount != 0) {
            ctlsLimit = Double.toString(ctlsAmount);
            emvConfigurationTags.setOverallCtlsLimit(ctlsLimit);
        }

        if (null != emvConfigurationTags) {
            // The same EmvConfigurationTags instance is installed on every call, so values not
            // overwritten this time carry over from previous configurations.
            terminalInfo.setEmvConfigurationTags(emvConfigurationTags);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Loggable
    public boolean upgradeFirmware(final int numberOfRetries, final File firmwareMetaFile) {

        // Validation runs outside the try block, so a missing or non-regular meta file is thrown
        // without being logged.
        if (null == firmwareMetaFile || !firmwareMetaFile.exists() || !firmwareMetaFile.isFile()) {
            throw new WpkKernelException(
                    WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_META_FILE_NOT_FOUND.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_META_FILE_NOT_FOUND.getErrorMessage(),
                    "Firmware Upgrade Meta File not found or invalid", "wpk-logic : upgradeFirmware()",
                    WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_META_FILE_NOT_FOUND.getErrorRecoveryAction());
        }

        try {
            // The retry count is passed through unchecked, and the boolean outcome comes straight
            // from the HAL wrapper.
            return halWrapper.upgradeFirmware(numberOfRetries, firmwareMetaFile);
        } catch (final WpkDeviceDriverException | WpkDeviceWrapperException | WpkPhysicalCommException e) {
            LOGGER.error("ERROR_MSG", e);
            // Lower-layer errors are converted the same way as in configureDevice, keeping their
            // original code and recovery action.
            throw new WpkKernelException(e.getAppErrorCode(), e.getAppErrorMessage(), e.getAppErrorReason(),
                    e.getAppErrorSource(), e.getAppErrorRecoveryAction(), e.getThrowable());
        } catch (final WpkKernelException wpk) {
            LOGGER.error("ERROR_MSG", wpk);
            throw wpk;
        } catch (final Exception ex) {
            LOGGER.error("ERROR_MSG", ex);
            // Unexpected exceptions become the firmware-upgrade-failed kernel exception, with the
            // original kept as cause.
            throw new WpkKernelException(WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_FAILED.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_FAILED.getErrorMessage(),
                    "Firmware Upgrade Failed", "wpk-logic : upgradeFirmware()",
                    WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_FAILED.getErrorRecoveryAction(), ex);
        }
    }
}
// end class
