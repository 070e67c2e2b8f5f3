package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.hal.device.driver.configenum.DynamicConfigurationFiles;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.hal.device.driver.objects.EmvConfigurationDriverParam;
import com.torbetix.wpk.physical.comm.PedConnection;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.function.Supplier;

/**
 *
 * This class is to load Configuration Files to Terminal
 *
 *
 */

public class TerminalEmvFileLoader extends UpdateConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(TerminalEmvFileLoader.class);
    /**
     * Both fields are instance state, so one loader should not be shared by calls that run at the
     * same time.
     */
    EmvConfigurationDriverParam emvConfiguration = null;
    /**
     * dataFile is replaced by each loadTerminalEmvFile call and read by updateFileData, so
     * updateFileData called alone sends whatever was prepared last.
     */
    StringBuilder dataFile = new StringBuilder();

    /**
     * Constructs a new instance using this parameters.
     * @param emvConfig is EmvConfigurationDriverParam.
     * @param pedConn is PedConnection.
     */
    public TerminalEmvFileLoader(EmvConfigurationDriverParam emvConfig,PedConnection pedConn) {
        super(pedConn);
         this.emvConfiguration = emvConfig;
        this.pedConnection = pedConn;
    }

    /**
     * This method load Terminal EMV configuration file to Terminal.
     * @param files DynamicConfigurationFiles to load.
     * @return True if file is successfully loaded at Terminal.
     */
    public boolean loadTerminalEmvFile(DynamicConfigurationFiles files){
        // Enum values without a case return true without sending anything.
        boolean finalResult = true;

        switch (files){
            case CFG_ICCKEYS:
                VerifoneIccKeys iccKeys = new VerifoneIccKeys(emvConfiguration);
                dataFile = iccKeys.prepareIccKeysData();
                finalResult = updateFileData(DynamicConfigurationFiles.CFG_ICCKEYS.getFileName());
                break;
            case CFG_ICCDATA:
                VerifoneIccData iccDataFile = new VerifoneIccData(emvConfiguration);
                dataFile = iccDataFile.prepareIccData();
                finalResult = updateFileData(DynamicConfigurationFiles.CFG_ICCDATA.getFileName());
                break;
           default:
               break;

        }
        return finalResult;
     }

    /**
     * This method update data to the file successfully.
     * @param fileName string of file to load
     * @return True if file is successfully loaded at Terminal.
     */
    @Override
    public boolean updateFileData(String fileName) {
       // The bytes are sent as they are, with no select or read first, and the terminal file is
       // replaced by this content.
       boolean fileOperartionResult = VipaCommands.loadFile(fileName,dataFile.toString().getBytes(),false,pedConnection);
        if(!fileOperartionResult){
            LOGGER.info("UPDATE_FILE_FAILED",new Supplier[]{()->fileName});
            return  fileOperartionResult;
           }
        // The lambda below needs an effectively final local, and dataFile is a mutable field.
        StringBuilder loadedData = dataFile;
        LOGGER.info("FILE_DATA",new Supplier[]{() -> fileName,() -> loadedData.toString()});
           return fileOperartionResult;
    }

}
