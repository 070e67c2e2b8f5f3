package sts.drivers.cardholder;

/**
 * Bluetooth variant of the ITOS serial driver.
 */

public class ITOSBluetoothDriver extends ITOSSerialDriver {

  //The driver version
  private static final String version = "ITOS Bluetooth Driver 1.00 18/06/2008";

  /**
   * Gets the version of this driver.
   *
   *@return The version.
   */

  public String getVersion() {return version;}

  /**
   * Uses one stop bit.
   *@return the stop bits
   */

  protected int getPortStopbits() {
    // The Bluetooth link uses one stop bit, overriding the serial driver's setting.
    return 1;
  }
}
