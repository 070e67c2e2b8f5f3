/*
 * Stores three slideshow settings as quoted key=value lines in a text configuration file on the
 * device. When the file exists it is read back, appended to, or patched. When it does not exist, a
 * new file is loaded with an [idle] header and all three lines.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

import com.torbetix.wpk.common.Hex;
import com.torbetix.wpk.hal.device.driver.objects.BinaryStatus;
import com.torbetix.wpk.physical.comm.PedConnection;

import java.util.HashMap;
import java.util.Map;

public class UpdateScreenSaver {

    private PedConnection pedConnection;

    public UpdateScreenSaver(PedConnection pedConnection) {
        this.pedConnection = pedConnection;
    }

    /**
     * When the file exists, its keys are patched in place, and the whole file is reloaded when a stored
     * value changes; otherwise a new file holding all three keys is loaded.
     */
    public boolean updateFileData(String fileName, int slideShowStartTime, int slideshowTimeOut, String slideshowImages) {
        var binaryStatusCommand = new BinaryStatusCommand(pedConnection);
        BinaryStatus binaryStatus = binaryStatusCommand.getBinaryStatus(fileName);
        if (binaryStatus.isFilepresent()) {
            int addedAtEnd = 0;
            boolean rewrite = false;
            VipaCommands.selectFile("idle.msg", pedConnection);
            // The whole file is read using the size reported by the status query.
            byte[] readBinary = VipaCommands.readBinary(binaryStatus.getFilesize(), pedConnection);
            // Stays empty when the read returns nothing, in which case every key is appended.
            String hexData = "";
            if (readBinary.length > 0) {
                hexData = Hex.hexToString(Hex.toString(readBinary));
            }
            // A HashMap gives no fixed order for handling, and therefore appending, the keys. Each
            // key starts with a newline, so it only matches a key that follows a line break.
            Map<String, String> keys = new HashMap<String, String>();
            keys.put("\nSLIDESHOW_FILES", "\"" + slideshowImages + "\"");
            keys.put("\nSLIDESHOW_TIMEOUT", "\"" + slideshowTimeOut + "\"");
            keys.put("\nSLIDESHOW_SHOW_TIMEOUT", "\"" + slideShowStartTime + "\"");
            for (Map.Entry<String, String> data : keys.entrySet()) {
                var key = data.getKey() + "=" + data.getValue();
                var val = data.getValue();
                if (hexData.contains(data.getKey())) {
                    // Key present check now value is fine also
                    if (!hexData.contains(key)) {
                        int indexOfKey = hexData.indexOf(data.getKey());
                        // Offset updation, 1 for =
                        int start = indexOfKey + 1 + data.getKey().length();
                        int end = hexData.indexOf('\n', start);
                        if (end < 0) {
                            end = hexData.length();
                        }
                        hexData = hexData.substring(0, start) + val + hexData.substring(end);
                        rewrite = true;
                    }
                } else {
                    // A missing line is written at the current end of the device file, and the
                    // offset grows with each append. A 100-byte file takes its first 25-character
                    // line at 100 and the next at 125. The line is also added to hexData so a
                    // later full reload keeps it.
                    VipaCommands.updateFile(key.getBytes(), binaryStatus.getFilesize() + addedAtEnd, pedConnection);
                    addedAtEnd += key.length();
                    hexData += key;
                }
            }
            // The file is reloaded in full only when an existing value changed; appended lines are
            // already written.
            if (rewrite) {
                VipaCommands.loadFile(fileName, hexData.getBytes(), false, pedConnection);
            }
            return true;
        }

        // The new file puts the header first and then the three settings in a fixed order, each
        // line ending with a newline.
        String idleFileString = "[idle]" + "\nSLIDESHOW_FILES=" + "\"" + slideshowImages + "\"" + "\n" +
                "SLIDESHOW_TIMEOUT=" + "\"" + slideshowTimeOut + "\"" + "\n" +
                "SLIDESHOW_SHOW_TIMEOUT=" + "\"" + slideShowStartTime + "\"" + "\n";
        VipaCommands.loadFile(fileName, idleFileString.getBytes(), false, pedConnection);
        return true;
    }


}
