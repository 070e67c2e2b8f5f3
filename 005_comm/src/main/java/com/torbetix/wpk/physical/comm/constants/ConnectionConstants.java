package com.torbetix.wpk.physical.comm.constants;

/**
 * The Class ConnectionConstants.
 */
public class ConnectionConstants {

    /**
     * This is the system property key used to read the operating system name, not the name itself.
     */
    public static final String OS_NAME = "os.name";
    /**
     * The Constant SERIAL_PORT_ID_ACM.
     */
    public static final String SERIAL_PORT_ID_ACM = "/dev/ttyACM0" + ":" + "/dev/ttyACM1" + ":" + "/dev/ttyACM2" + ":"
            + "/dev/ttyACM3" + ":" + "/dev/ttyACM4" + ":" + "/dev/ttyACM5" + ":";

    /**
     * The Constant SERIAL_PORT_ID_USB.
     */
    public static final String SERIAL_PORT_ID_USB = "/dev/ttyUSB0" + ":" + "/dev/ttyUSB1" + ":" + "/dev/ttyUSB2" + ":"
            + "/dev/ttyUSB3" + ":" + "/dev/ttyUSB4" + ":" + "/dev/ttyUSB5" + ":";

    /**
     * The Constant SERIAL_PORT_ID_SERIAL.
     */
    public static final String SERIAL_PORT_ID_SERIAL = "/dev/ttyS0:/dev/ttyS1:/dev/ttyS2:/dev/ttyS3:"
            + "/dev/ttyS4:/dev/ttyS5:/dev/ttyS6:/dev/ttyS7:/dev/ttyS8:/dev/ttyS9:/dev/ttyS10:/dev/ttyS11:" +
            "/dev/ttyS12:/dev/ttyS13:/dev/ttyS14:/dev/ttyS15";

    /**
     * The Constant LINUX_NAME_LIN.
     */
    public static final String LINUX_NAME_LIN = "Lin";

    /**
     * The Constant LINUX_NAME_NUX.
     */
    public static final String LINUX_NAME_NUX = "nux";

    /**
     * The Constant LINUX_NAME_NIX.
     */
    public static final String LINUX_NAME_NIX = "nix";

    /**
     * The Constant LINUX_NAME_AIX.
     */
    public static final String LINUX_NAME_AIX = "aix";

    /**
     * The Constant SERIAL_PORT_PROP.
     */
    public static final String SERIAL_PORT_PROP = "gnu.io.rxtx.SerialPorts";

    /**
     * The Constant COMM_DRIVER_NAME_LIN.
     */
    public static final String COMM_DRIVER_NAME_LIN = "gnu.io.RXTXCommDriver";

    /**
     * The Constant OS_NAME_REGULAR_EXPRESSION.
     */
    public static final String OS_NAME_REGULAR_EXPRESSION = ".*(" + LINUX_NAME_LIN + "|" + LINUX_NAME_NUX + "|"
            + LINUX_NAME_NIX + "|" + LINUX_NAME_AIX + ").*";

    /**
     * The Constant UNUSED_PORT_NAME.
     */
    public static final String UNUSED_PORT_NAME = "LPT1";

    /**
     * The Constant UNUSED_PORT_NAME_WINDOWS.
     */
    public static final String UNUSED_PORT_NAME_WINDOWS = "LPT1";

    /**
     * The Constant WRITE_EXECUTOR_TIMEOUT.
     */
    public static final int WRITE_EXECUTOR_TIMEOUT = 2;

    /**
     * The Constant SERIAL_PORT.
     */
    public static final String SERIAL_PORT = "/dev/ttyS";

    /**
     * The Constant ACM_PORT.
     */
    public static final String ACM_PORT = "/dev/ttyACM";

    /**
     * The Constant USB_PORT.
     */
    public static final String USB_PORT = "ttyUSB";

    /**
     * The Constant INVALID_PORT.
     */
    public static final String INVALID_PORT = "/dev/lp";

    /**
     * The Constant ACM_PATH.
     */
    public static final String ACM_PATH = "ttyACM";

    /**
     * The common properties location constants.
     */
    public static final String COMMON_PROPERTIES_DIR = "/properties";
    /**
     * Both names begin with a slash so they can be appended directly to a base directory path.
     */
    public static final String COMMON_PROPERTIES_FILE = "/terminal.properties";
    /**
     * This is a fixed absolute Windows-style path, so it is used as given and does not depend on
     * any base directory.
     */
    public static final String COMMON_PROP_FILE_PATH = "C:/YESEFT/properties/terminal.properties";

    /**
     * Instantiates a new connection constants.
     */
    private ConnectionConstants() {

    }

}
