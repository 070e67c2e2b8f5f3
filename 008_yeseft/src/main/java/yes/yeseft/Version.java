/*
 * Supplies the build version as a compact string and a dotted string, and its main writes the
 * compact form to version.txt.
 */
package yes.yeseft;

import java.io.FileOutputStream;

public class Version {
  
  public static String version = "4300"; ///4.3.00
  
  public static String getVersion() { return(version); }
  
  public static String getEVTVersion() { return("4.3.00"); }
  
  /**
   * Any exception while opening or writing is caught and dropped, so main ends normally.
   */
  public static void main(String[] argv) { try (FileOutputStream fos = new FileOutputStream("version.txt")) { fos.write(getVersion().getBytes()); } catch (Exception exception) {} }
  
}
