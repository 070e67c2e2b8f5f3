package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.hal.device.driver.configenum.ContactlessConfigurationFiles;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.objects.CtlsConfigurationDriverParam;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

/**
 * Builds contactless configuration data from the EMV and contactless parameters and pushes it to
 * the PED as files.
 */
public class CtlsConfigurationFileLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CtlsConfigurationFileLoader.class);
    private final EmvConfigurationDriverParam emvConfiguration;
    private final CtlsConfigurationDriverParam ctlsConfigurationDriverParam;

    PedConnection pedConnection = null;

    /**
     * Constructor to initialize attributes.
     * 
     * @param emvConfig
     *            the EmvConfigurationDriverParam {@link EmvConfigurationDriverParam}
     * @param ctlsConfigurationDriverParam
     *            the CtlsConfigurationDriverParam {@link CtlsConfigurationDriverParam}
     * @param pedConn
     *            the PedConnection
     * 
     * 
     */
    public CtlsConfigurationFileLoader(final EmvConfigurationDriverParam emvConfig,
            final CtlsConfigurationDriverParam ctlsConfigurationDriverParam, final PedConnection pedConn) {

        this.emvConfiguration = emvConfig;
        this.ctlsConfigurationDriverParam = ctlsConfigurationDriverParam;
        this.pedConnection = pedConn;

    }

    /**
     * Load Capk into the PED.
     * 
     * @return the true if CAPK data loaded into the device , otherwise false
     * 
     * 
     */
    public boolean loadCapkFiles() {
        boolean result = false;
        // A new CAPK loader is created per call; the result is whatever its injection reports.
        VerifoneCapkFileLoader capkLoader = new VerifoneCapkFileLoader(this.emvConfiguration, pedConnection);
        result = capkLoader.injectCapkFileintoPed();
        return result;

    }

    /**
     * Load the contactless EMV configuration file into the device.
     * 
     * @return the true if the file data loaded into the device , otherwise false
     * 
     * 
     */
    public boolean loadContlEmvFile() {
        boolean result = false;
        VerifoneContlEmvData verifoneContlEmvData =
                new VerifoneContlEmvData(this.emvConfiguration, this.ctlsConfigurationDriverParam);
        // The data string is converted with the platform default charset in updateFileData, so
        // non-ASCII content depends on the JVM's encoding.
        String data = verifoneContlEmvData.prepareContlEmvData();
        result = updateFileData(ContactlessConfigurationFiles.CFG_CONTLEMV.getFileName(), data);
        return result;
    }

    /**
     * Sends the data with the boolean flag set to false and logs the full file content after the
     * load, whether or not the load succeeded.
     */
    private boolean updateFileData(String fileName, String dataFile) {

        // A null data string from the preparer would throw here before anything is sent.
        final boolean fileOperartionResult = VipaCommands.loadFile(fileName, dataFile.getBytes(), false, pedConnection);
        LOGGER.info("FILE_DATA", ()-> fileName, ()-> dataFile.toString());
        return fileOperartionResult;
    }
}
