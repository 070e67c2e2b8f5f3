package com.torbetix.wpk.physical.comm.impl;

import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.ACM_PORT;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.LINUX_NAME_AIX;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.LINUX_NAME_LIN;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.LINUX_NAME_NIX;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.LINUX_NAME_NUX;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.OS_NAME;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.OS_NAME_REGULAR_EXPRESSION;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.SERIAL_PORT;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.SERIAL_PORT_ID_ACM;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.SERIAL_PORT_ID_SERIAL;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.SERIAL_PORT_ID_USB;
import static com.torbetix.wpk.physical.comm.constants.ConnectionConstants.SERIAL_PORT_PROP;

import com.fazecast.jSerialComm.SerialPort;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;
import com.torbetix.wpt.commons.logging.Logger;
import com.torbetix.wpt.commons.logging.LoggerFactory;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The Class ConnectionHelper.
 */
public class ConnectionHelper {

    /** LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionHelper.class);

    /**
     * Instantiates a new connection helper.
     */
    public ConnectionHelper() {
        // Default constructor
    }

    /**
     * Method to set serial port id set serial port to get trusted list of
     * serial ports attached to the system.
     */
    public void setSerialPortId() {
        // Returns null when the name fails the pattern check, and the null guard below then skips
        // the property entirely.
        String currentosName = readOsNamefromSystem();

        if (currentosName != null && (currentosName.startsWith(LINUX_NAME_LIN) || currentosName.startsWith(LINUX_NAME_AIX)
                || currentosName.startsWith(LINUX_NAME_NIX) || currentosName.startsWith(LINUX_NAME_NUX))) {
            // The ACM and USB lists each end in a colon, so joining the three lists yields one
            // colon-separated list with no empty entries between groups.
            String serialPortId = SERIAL_PORT_ID_ACM + SERIAL_PORT_ID_USB + SERIAL_PORT_ID_SERIAL;
            // This sets a JVM-wide property, so it affects every serial library lookup made later
            // in the process.
            System.setProperty(SERIAL_PORT_PROP, serialPortId);
        }
    }

    /**
     * Gets the system OS name.
     *
     * @return the name of operating system from system settings
     */
    private String readOsNamefromSystem() {
        String currentOsName = System.getProperty(OS_NAME);
        // The name must match the whole pattern, not just part of it. A null property value makes
        // Pattern.matches throw.
        if(!Pattern.matches(OS_NAME_REGULAR_EXPRESSION, currentOsName)) {
            currentOsName = null;
        }
        return currentOsName;
    }

    /**
     * Is notify message.
     *
     * @param bytLclInBuf
     *            the byt lcl in buf
     * @param readBytes
     *            the number of bytes read
     * @return true, if successful
     */
    public boolean isNotify(final byte[] bytLclInBuf,final int readBytes) {

        boolean isNotifyFlag;
        try {
            switch (readBytes) {
                case 2:
                case 3:
                    // For 2 or 3 bytes, the second byte is checked against four header values, and
                    // any other value marks the buffer as a notification.
                    isNotifyFlag = bytLclInBuf[1] != 0x40 && bytLclInBuf[1] != 0x00 && bytLclInBuf[1] != 0x01
                            && bytLclInBuf[1] != 0x41;
                    break;
                default:
                    if (bytLclInBuf[1] == 0x40 || bytLclInBuf[1] == 0x41 || bytLclInBuf[1] == 0x00 || bytLclInBuf[1] == 0x01) {
                        // A single message has a 4-byte overhead plus the length byte at index 2.
                        // For example, 10 bytes read with a length of 6 counts as exactly one
                        // message.
                        isNotifyFlag = readBytes - 4 == (bytLclInBuf[2] & 0xFF);
                        // When more bytes are read than one message needs, the length bytes of the
                        // chained messages that follow are checked in turn.
                        if (!isNotifyFlag && (readBytes - 4) > (bytLclInBuf[2] & 0xFF)) {
                            // Walk the chained messages, each carrying its length byte
                            int i = (bytLclInBuf[2] & 0xFF);
                            int j = 8;
                            int k = 6;
                            isNotifyFlag = false;
                            // Each step adds one more message's length plus 4 bytes of overhead,
                            // and the length byte being read moves forward by 4 each time.
                            while( (readBytes - (i + j)) >= 0){
                                if((readBytes - (i + j)) == (bytLclInBuf[i + k] & 0xFF)){
                                    isNotifyFlag = true;
                                    break;
                                }
                                else if((readBytes - (i + j)) < (bytLclInBuf[i + k] & 0xFF)){
                                    isNotifyFlag = false;
                                    break;
                                }
                                else{
                                    i += (bytLclInBuf[i + k] & 0xFF);
                                    j += 4;
                                    k += 4;
                                }

                            }
                        }
                    }else{
                        isNotifyFlag = true;
                    }
            }
        } catch (Exception e) { // NOPMD
            // Any failure, including indexing past the end of a short buffer, is treated as a
            // notification rather than passed on to the caller.
            isNotifyFlag = true;
        }
        return isNotifyFlag;
    }

    /**
     * Update serial port parameters.
     *
     * @param serialPort the serial port
     * @param deviceConnectionDetail the device connection detail
     */
    public synchronized void updateSerialPortParameters(final SerialPort serialPort,
            final DeviceConnectionDetail deviceConnectionDetail) {
        // The current settings are saved first so the detail object can be reset to match the port
        // if applying the new settings fails.
        int oldBaudRate = serialPort.getBaudRate();
        int oldDatabits = serialPort.getNumDataBits();
        int oldStopbits = serialPort.getNumStopBits();
        int oldParity = serialPort.getParity();

        try
        {
            serialPort.setComPortParameters(Integer.parseInt(deviceConnectionDetail.getBaudRate()),
                    deviceConnectionDetail.getDatabits(), deviceConnectionDetail.getStopbits(),
                    deviceConnectionDetail.getParity());
        }
        catch(Exception e)
        {
            // This restores the detail object, not the port, so it reflects the settings still
            // active on the port.
            deviceConnectionDetail.setBaudRate(String.valueOf(oldBaudRate));
            deviceConnectionDetail.setDatabits(oldDatabits);
            deviceConnectionDetail.setStopbits(oldStopbits);
            deviceConnectionDetail.setParity(oldParity);
        }

        try
        {
            // The in and out flow control flags are combined with a bitwise OR into one value.
            serialPort.setFlowControl(deviceConnectionDetail.getFlowControlIn()
                    | deviceConnectionDetail.getFlowControlOut());
        } catch (final Exception ex) { // NOPMD
            LOGGER.error("ERROR_MSG", ex, () -> "Some error occurred in updateSerialPortParameters()");
        }
    }
    /**
     * It iterates the list of comport & checks if user defined port available in list.
     * It also considers worst case , where a configurable software is available to check the list of comport available in system
     * It compares the user defined port with worst case port and if yes connects to worst com port
     * @param comPorts
     * @param portName
     * @param userSelectedPortName
     */
    public String itreateSerialPort(final List<String> comPorts,String portName, final String userSelectedPortName) {

        for (String port : comPorts) {
            // An exact match always wins. Since this test does not depend on the loop variable, it
            // is effectively decided on the first iteration.
            if (comPorts.contains(userSelectedPortName)) {
                portName = userSelectedPortName;
                break;
            }else if((port.startsWith(SERIAL_PORT) && userSelectedPortName.startsWith(SERIAL_PORT)) || (port.startsWith(ACM_PORT) && userSelectedPortName.startsWith(ACM_PORT))) {
                portName = port;
                break;
            }else if(comPorts.toString().contains(ACM_PORT)) {
                for(int i=0; i<comPorts.size();i++) {
                    if(comPorts.get(i).startsWith(ACM_PORT)) {
                        portName = comPorts.get(i);
                        break;
                    }
                }
                break;
            }else {
                portName = port;
                break;
            }
        }
        // An empty list skips the loop, so the portName passed in is returned unchanged.
        return portName;
    }
}
