package com.torbetix.wpk.hal.device.driver.impl.vipa.config;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.common.wpkenum.TimeOut;
import com.torbetix.wpk.hal.device.driver.impl.vipa.commands.VipaCommands;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.util.Map;

/**
 *
 * This class is to update new Configuration data to existing file
 *
 *
 */

public abstract class UpdateConfiguration {

    /**
     * Subclasses use this connection for every select, read and update they send.
     */
    PedConnection pedConnection = null;

    /**
     * Constructs a new instance using this parameters.
     * @param pedConnection is PedConnection.
     */
    public UpdateConfiguration(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
    }

    public abstract boolean updateFileData(String fileName);

    /**
     * This method updates existing configuration data
     *
     * @param map Map of key and value.
     * @param fileName String of file name.
     * @return True if the file was selected.
     */
    public boolean updateExistingConfiguration(Map<String,String> map ,String fileName){

        // Only select is checked. Size, read and the updates are not, so true means the file was
        // selected, not that every value was written.
        boolean selectResult = false;
        //To select file
        selectResult = selectFile(fileName);
        if (!selectResult) {
            return false;
        }

        //Read file size
        int fileSize = readFileSize(fileName);

        //read file data
        StringBuilder fileContent = readFileData(fileSize);

        //Update configuration; a changed value is written by loading the whole patched file
        String patchedContent = updateConfiguration(map, fileSize, fileContent.toString());
        if (patchedContent != null) {
            VipaCommands.loadFile(fileName, patchedContent.getBytes(), false, pedConnection);
        }

        // The order matters: the read runs against the file just selected, and the size read here
        // is where new entries are appended.
        return selectResult;


    }

    /**
     * This method provides selectFile result.
     * @param fileName String of file name.
     * @return True if file is selected.
     */
    public boolean selectFile(String fileName){
       return  VipaCommands.selectFile(fileName, pedConnection);
    }

    /**
     * This method provides configuration data file size.
     * @param fileName String of file name
     * @return Size of configuration file
     */
    public int readFileSize(String fileName){
     return VipaCommands.readFileSize(fileName, pedConnection);

    }

    /**
     * This method provides configuration data from file
     * @param fileSize integer file size of file.
     * @return Actual data of configuration data file.
     */
    public StringBuilder readFileData(int fileSize){
        byte[] terminalFileContent = VipaCommands.readBinary(fileSize, pedConnection);
        // The bytes are turned to hex text and back to a string, so fileContent matches the file
        // byte for byte and indexOf gives byte offsets.
        return new StringBuilder(Hex.hexToString(Hex.toString(terminalFileContent)));

    }

    /**
     * This method update new configuration data to data file.
     * @param map Map of key and value.
     * @param fileSize integer size of configuration data file.
     * @param fileContent Actual file data as String.
     * @return the whole patched file when a stored value changed, else null.
     */
    public String updateConfiguration(Map<String,String> map,int fileSize,String fileContent){
        // addedAtEnd keeps count of bytes already appended, so each new entry is written after the
        // one before and none overwrite each other.
        int addedAtEnd = 0;
        String content = fileContent;
        boolean rewrite = false;

        for (Map.Entry<String, String> entry : map.entrySet()) {
            int timeOut = 0;
            String newElement;
            String value;
            if(entry.getKey().equals(TimeOut.PIN_TIMEOUT.name()) || entry.getKey().equals(TimeOut.APPLICATION_SELECTION_TIMEOUT.name())){
                // Integer division drops the remainder, so 1500 ms becomes 1. A value that is not
                // a number throws NumberFormatException.
                timeOut = Integer.parseInt(entry.getValue()) / 1000;
                newElement = entry.getKey() + "=" + timeOut;
                value = String.valueOf(timeOut);
            }else{
                newElement = entry.getKey() + "=" + entry.getValue();
                value = entry.getValue();
            }

            if (fileContent.contains(entry.getKey())) {
                int index = content.indexOf(entry.getKey());

                // The offset jumps over the key and one "=" to the first character of the
                // value. For "KEYBOARD_BEEPER=0" found at 40, 40+1+15 gives 56.
                index = index + 1 + entry.getKey().length();
                int end = index;
                while (end < content.length() && content.charAt(end) != '\n' && content.charAt(end) != '\r') {
                    end++;
                }
                // A value already set as wanted is skipped, so running this again sends no write
                // for it. The whole old value is compared, so "30" replaces "300".
                if (!content.substring(index, end).equals(value)) {
                    // The old value, up to the end of its line, is replaced in the content, which
                    // is then loaded whole, so a value of another length keeps the next line.
                    content = content.substring(0, index) + value + content.substring(end);
                    rewrite = true;
                }
            } else {


                //New element in the end of file
                String appended = "\n" + newElement;
                VipaCommands.updateFile(appended.getBytes(), fileSize + addedAtEnd, pedConnection);
                // length() counts characters, which equals the bytes written only while the entry
                // is ASCII.
                addedAtEnd = addedAtEnd + appended.length();
                content = content + appended;
            }
        }
        return rewrite ? content : null;
    }

}
