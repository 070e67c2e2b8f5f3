/*
 * Writes a fixed set of five configuration files to the terminal over a PedConnection, one after
 * another. getConfigurationFileList fixes the names and their order. loadConfigurationDataFiles
 * builds each file's text with a matching builder class and passes it to loadFileintoTerminal,
 * which sends it with VipaCommands.loadFile. The first file the terminal rejects stops the run
 * with an exception, so files before it stay loaded and files after it are not sent.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.exception.WpkExceptionMessages;
import com.torbetix.wpk.hal.device.driver.exception.WpkDeviceDriverException;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * This class is to load Configuration Files to Terminal
 *
 *
 */
public class TerminalConfigurationDataLoader {

    /**
     * A new list is built on each call, and its order is the order in which the files are sent:
     * TCDOL.CFG first, CTDOL.CFG last.
     */
    private  List<String> getConfigurationFileList(){
        List<String> configFiles=new LinkedList<>();
        configFiles.add("TCDOL.CFG");
        configFiles.add("ARQCDOL.CFG");
        configFiles.add("AACDOL.CFG");
        configFiles.add("TRMDOL.CFG");
        configFiles.add("CTDOL.CFG");

        return configFiles;

    }

    /**
     *
     * This method load Configuration to Terminal.
     * @param pedConnection PedConnection from Physical channel.
     */
    public void loadConfigurationDataFiles(PedConnection pedConnection) {
        List<String> configFiles = getConfigurationFileList();
        boolean result = false;
        StringBuilder configData = null;
        for (String fileNamefromList : configFiles) {
            Optional<String> fileName = Optional.ofNullable(fileNamefromList);
        if(fileName.isPresent())
        {
            // Each case maps one file name to its builder; only the CTDOL.CFG builder is given the
            // connection, while the other four build their text without the terminal.
            switch (fileName.get()) {
                case "TCDOL.CFG":
                    VerifoneTcDol tcDol = new VerifoneTcDol();
                    configData = tcDol.getConfigurationData();
                    break;
                case "ARQCDOL.CFG":
                    VerifoneArqcDol arqcDol = new VerifoneArqcDol();
                    configData = arqcDol.getConfigurationData();
                    break;
                case "AACDOL.CFG":
                    VerifoneAacDol aacDol = new VerifoneAacDol();
                    configData = aacDol.getConfigurationData();
                    break;
                case "TRMDOL.CFG":
                    VerifoneTrmDol trmDol = new VerifoneTrmDol();
                    configData = trmDol.getConfigurationData();
                    break;
                case "CTDOL.CFG":
                    VerifoneCtDol ctDol = new VerifoneCtDol(pedConnection);
                    configData = ctDol.getConfigurationData();
                    break;

                default:

                    break;
            }
        }
            if (fileName.isPresent()) {
                // A false result becomes a WpkDeviceDriverException carrying the PED configuration
                // error code and the file name, so callers never see the boolean. If the third
                // file fails, the first two stay loaded and the last two are never sent.
                result = loadFileintoTerminal(fileName.get(), configData, pedConnection);
                if (!result) {
                    throw new WpkDeviceDriverException(WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorCode(),
                                               WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorMessage(),
                                                    "Unable to Load file : " + fileName.get(),
                                                    "wpk-hal-device-driver : configureApplicationSetting()",
                                                    WpkExceptionMessages.WPK_EXCEPTION_PED_CONFIGURATION.getErrorRecoveryAction());
                }
            }
        }
    }

    /**
     * This method load Specific Configuration file to Terminal.
     * @param fileName String of file name.
     * @param fileData StringBuilder fileData to load.
     * @param pedConnection PedConnection from physical channel.
     * @return True if Configuration file is loaded to Terminal.
     */
    public boolean loadFileintoTerminal(String fileName,StringBuilder fileData,PedConnection pedConnection)
    {
        // fileData must not be null, since toString is called on it; the text becomes bytes in the
        // platform's default charset before the load.
        return  VipaCommands.loadFile(fileName, fileData.toString().getBytes(), false,pedConnection);

    }
}
