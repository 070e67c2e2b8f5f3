/*
 * Reports the message interface version string through Versioned's getVersion.
 */
package sts.msginterface;

import sts.common.Versioned;

public class STSMsgInterfaceVersion implements Versioned {

  public static String version = "SmartNS Msg Interface 2.6 28/07/2009";

  public String getVersion() {
    return STSMsgInterfaceVersion.version;
  }

}
