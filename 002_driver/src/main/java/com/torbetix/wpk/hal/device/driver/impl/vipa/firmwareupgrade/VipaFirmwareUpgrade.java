/*
 * Uploads a component's firmware files to a PIN entry device and keeps upgrade progress in a
 * Properties object, which is written to a meta file so that an interrupted run can resume.
 * Property keys are built from the component name plus a fixed suffix, such as "_firmware_files"
 * or "_firmware_upgrade_status". The upload, the required check and the final version check each
 * soft-reset the device to read its serial number or firmware version. The package checks and the
 * file list read the same folder and file-list properties that drive the upload.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.firmwareupgrade;

import com.torbetix.wpk.common.PropertyLoader;
import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.BinaryStatusCommand;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.DeleteBinaryCommand;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.StreamUploadCommand;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.objects.ResetDevice;
import com.torbetix.wpk.hal.device.driver.objects.ResetDeviceParam;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.io.File;
import java.util.Properties;

/**
 * Implements Firmware Upgrade for Vipa Device.
 */
public class VipaFirmwareUpgrade {

    private static final Logger LOGGER = LoggerFactory.getLogger(VipaFirmwareUpgrade.class);

    /**
     * Shared by every method; upgradeFirmware changes it in place and saves it, and the other
     * methods only read it.
     */
    private final PedConnection pedConnection;
    private final VipaCommands vipaCommands;
    private final Properties properties;

    /**
     * @param pedConnection represents the connectivity with pin entry device
     * @param properties    property info object
     */
    public VipaFirmwareUpgrade(PedConnection pedConnection,
                               Properties properties) {
        this.pedConnection = pedConnection;
        // Built on the same connection as the upload commands; used for soft resets that return
        // the serial and version, and for the final hard reset.
        this.vipaCommands = new VipaCommands(pedConnection);
        this.properties = properties;
    }

    /**
     * @param componentName component name
     * @param retryCount    retry count
     * @param resetDevice   device oriented parameters
     * @param metaFile      meta File
     * @param successFiles  number of files already uploaded
     * @param files         vararg array of File Objects
     * @return boolean value
     */
    public boolean upgradeFirmware(String componentName, int retryCount, ResetDevice resetDevice, File metaFile, int successFiles, File... files) {
        StreamUploadCommand streamUploadCommand = new StreamUploadCommand(pedConnection);
        BinaryStatusCommand binaryStatusCommand = new BinaryStatusCommand(pedConnection);
        DeleteBinaryCommand deleteBinaryCommand = new DeleteBinaryCommand(pedConnection);

        // Uploading starts at successFiles, so files already done are skipped; with 5 files and
        // successFiles 2, indices 2, 3 and 4 are uploaded.
        int fileCount = successFiles;
        // Stays false until a success path sets it, so the finally block saves SUCCESS only for a
        // verified or socket-connected run.
        boolean status = false;

        try {
            while (fileCount < files.length) {
                // Before each file the device is soft-reset to read its serial; a recorded serial
                // that differs stops the upgrade, and a null recorded serial skips the check.
                if (null != resetDevice.getSerialNumber() && !resetDevice.getSerialNumber().equals(vipaCommands.resetDevice(ResetDeviceParam.SOFT_RESET, 0, 0L).getSerialNumber())) {
                    throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorCode(),
                            WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorMessage(),
                            "Device is Changed",
                            "wpk-hal-device-driver : upgradeFirmware()",
                            WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorRecoveryAction());
                }

                // A binary with the same name already on the device is deleted before it is
                // uploaded again.
                if (binaryStatusCommand.getBinaryStatus(files[fileCount].getName()).isFilepresent()) {
                    deleteBinaryCommand.deleteBinary(files[fileCount].getName());
                }

                properties.setProperty(componentName + "_firmware_upgrade_status", "IN_PROGRESS");

                // Progress is saved before each upload; with 5 files at fileCount 2 it records 2
                // succeeded and 3 pending, so a crash here resumes from this file.
                updateProgress(properties, metaFile, componentName, status, fileCount, files.length - fileCount, resetDevice.getSerialNumber());

                // A failed upload returns false at once without advancing fileCount; the finally
                // block then saves the count of files that did finish.
                if (!streamUploadCommand.uploadBytes(files[fileCount], retryCount, (null != resetDevice.getSerialNumber()) ? resetDevice.getSerialNumber() : "")) {
                    return Boolean.FALSE;
                }

                fileCount++;
            }

            // Here fileCount equals files.length, so 0 files are pending, but status is still
            // false, so the saved status remains IN_PROGRESS.
            updateProgress(properties, metaFile, componentName, status, fileCount, files.length - fileCount, resetDevice.getSerialNumber());

            // Runs only after every file is uploaded.
            vipaCommands.resetDevice(ResetDeviceParam.HARD_RESET, 0, 600000L);

            // On a socket connection success is reported after the reset without reading the
            // version back.
            if (PedConnectionType.SOCKET.equals(pedConnection.getConnectionDetail().getPedConnectionType())) {
                LOGGER.info("PED_RESTARTING");
                status = true;
                return Boolean.TRUE;
            }

            // For other connections the upgrade counts only if the device's reported version
            // equals the configured one.
            if (checkFirmwareVersionFromPropertyFile(componentName)) {
                LOGGER.info("FIRMWARE_UPGRADED");
                status = true;
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } finally {
            // Runs on every exit, including thrown exceptions, so the meta file always holds the
            // latest count and status.
            updateProgress(properties, metaFile, componentName, status, fileCount, files.length - fileCount, resetDevice.getSerialNumber());
        }
    }

    /**
     * @param componentName component name
     * @param resetDevice   device oriented parameters
     * @return boolean value
     */
    public boolean isFirmwareUpgradeRequired(String componentName, ResetDevice resetDevice) {

        // Same device check as in upgradeFirmware: a soft reset gives the current serial, which
        // must match any recorded one.
        if (null != resetDevice.getSerialNumber() && !resetDevice.getSerialNumber().equals(vipaCommands.resetDevice(ResetDeviceParam.SOFT_RESET, 0, 0L).getSerialNumber())) {
            throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorCode(),
                    WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorMessage(),
                    "Device is Changed",
                    "wpk-hal-device-driver : upgradeFirmware()",
                    WpkExceptionMessages.WPK_EXCEPTION_FIRMWARE_UPGRADE_DEVICE_IS_CHANGED.getErrorRecoveryAction());
        }

        String firmwareUpgradeRequired = properties.getProperty(componentName + "_firmware_upgrade_required", "");
        String firmwareVersion = properties.getProperty(componentName + "_firmware_version", "");
        String firmwareUpgradeStatus = properties.getProperty(componentName + "_firmware_upgrade_status", "");

        // Only the text "true", in any case, counts as true; a missing or empty property counts as
        // false.
        boolean isFirmwareUpgradeRequired = Boolean.parseBoolean(firmwareUpgradeRequired);

        // True only when the component is flagged and either the device's version differs from the
        // configured one or an earlier run left IN_PROGRESS; for example flagged, both versions
        // "2.0" and status SUCCESS gives false.
        if (isFirmwareUpgradeRequired && (!firmwareVersion.equals(resetDevice.getFirmwareVersion()) || firmwareUpgradeStatus.equals("IN_PROGRESS"))) {
            return Boolean.TRUE;
        } else {
            LOGGER.info("FIRMWARE_UPGRADED_NOT_REQUIRED");
            return Boolean.FALSE;
        }
    }

    /**
     * Here we are validating the firmware package
     * whether all folders, binary files mentioned in the property file are present.
     *
     * @param path represents file system based parameters
     * @return boolean value
     */
    public boolean isFirmwarePackageValid(String path) {

        try {
            String components = properties.getProperty("components", "");
            // Only components flagged as required are checked, and the first one with a missing
            // folder or file makes the whole package invalid.
            for (String componentName : components.split(",")) {
                String firmwareUpgradeRequired = properties.getProperty(componentName + "_firmware_upgrade_required", "");

                if (Boolean.parseBoolean(firmwareUpgradeRequired)) {
                    if (!checkFirmwarePackageFolder(componentName, path) || !checkFirmwareFiles(componentName, path)) {
                        LOGGER.info("FIRMWARE_PACKAGE_INVALID");
                        return Boolean.FALSE;
                    }
                }
            }

            return Boolean.TRUE;
        } catch (Exception ex) {
            LOGGER.error("ERROR_MSG", ex);
            return Boolean.FALSE;
        }
    }

    /**
     * @param componentName component name
     * @param path          file path
     * @return File Objects
     */
    public File[] getFirmwareUpgradeFiles(String componentName, String path) {
        String firmwareFileStr = properties.getProperty(componentName + "_firmware_files", "");
        String firmwarePackageFolder = properties.getProperty(componentName + "_firmware_package_folder", "");
        // Array order follows the comma-separated list, giving one File per name under
        // path/folder/.
        String[] firmwareFileNames = firmwareFileStr.split(",");
        int fileIndex = 0;
        File[] files = new File[firmwareFileNames.length];

        for (String firmwareFileName : firmwareFileNames) {
            File file = new File(path + File.separator + firmwarePackageFolder + File.separator + firmwareFileName);
            files[fileIndex] = file;
            fileIndex++;
        }

        return files;
    }

    /**
     * @return component names
     */
    public String[] getComponents() {
        // Names are split on commas as they are, so spaces next to a comma stay part of the name.
        String components = properties.getProperty("components", "");
        return components.split(",");
    }

    /**
     * @param resetDevice device oriented parameters
     * @return boolean value
     */
    public boolean checkDeviceSerialFromPropertyFile(ResetDevice resetDevice) {
        String deviceSerialNo = properties.getProperty("device_serial_no", "");

        // False only when a non-empty recorded serial differs from the device's; an empty or
        // missing record counts as a match.
        return !(deviceSerialNo != null && !deviceSerialNo.isEmpty() && !deviceSerialNo.equals(resetDevice.getSerialNumber()));
    }

    /**
     * @param properties         property info
     * @param metaFile           meta File Object
     * @param componentName      component name
     * @param status             boolean value
     * @param fileupdateCount    fileUpdate count
     * @param filependingCount   filepending count
     * @param deviceSerialNumber serial number of the device
     */
    private void updateProgress(Properties properties, File metaFile, String componentName, boolean status, int fileupdateCount, int filependingCount, String deviceSerialNumber) {
        // Status and the required flag are always saved as opposites: SUCCESS with false, or
        // IN_PROGRESS with true.
        properties.setProperty(componentName + "_firmware_upgrade_status", status ? "SUCCESS" : "IN_PROGRESS");
        properties.setProperty(componentName + "_firmware_upgrade_required", String.valueOf(!status));
        // Success and failure counts come from the caller; upgradeFirmware passes files done and
        // files still pending.
        properties.setProperty(componentName + "_firmware_upgrade_files_success", String.valueOf(fileupdateCount));
        properties.setProperty(componentName + "_firmware_upgrade_files_failure", String.valueOf(filependingCount));

        properties.setProperty("device_serial_no", deviceSerialNumber);
        // The whole property set is written out on every update, not only the keys changed here.
        PropertyLoader.updatePropertyFile(properties, metaFile);
    }

    /**
     * @param componentName component name
     * @param path          which path
     * @return boolean value
     */
    private boolean checkFirmwarePackageFolder(String componentName, String path) {
        String firmwarePackageFolder = properties.getProperty(componentName + "_firmware_package_folder", "");
        File file = new File(path + File.separator + firmwarePackageFolder);

        // The path must exist and be a directory; a regular file with that name fails the check.
        if (file.exists() && file.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @param componentName component name
     * @param path          file path
     * @return boolean value
     */
    private boolean checkFirmwareFiles(String componentName, String path) {
        String firmwareFileStr = properties.getProperty(componentName + "_firmware_files", "");
        String firmwarePackageFolder = properties.getProperty(componentName + "_firmware_package_folder", "");
        String[] firmwareFileNames = firmwareFileStr.split(",");

        for (String firmwareFileName : firmwareFileNames) {
            File file = new File(path + File.separator + firmwarePackageFolder + File.separator + firmwareFileName);

            // Each listed name must exist as a regular file; the first one that does not returns
            // false.
            if (!file.exists() || !file.isFile()) {
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }

    /**
     * @param componentName component name
     * @return boolean value
     */
    private boolean checkFirmwareVersionFromPropertyFile(String componentName) {
        String firmwareVersion = properties.getProperty(componentName + "_firmware_version", "");

        // A soft reset is used to read the version the device reports now.
        return firmwareVersion.equals(vipaCommands.resetDevice(ResetDeviceParam.SOFT_RESET, 0, 0L).getFirmwareVersion());
    }

}
