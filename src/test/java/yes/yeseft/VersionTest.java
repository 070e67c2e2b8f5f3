/*
 * Runs Version.main, which writes version.txt in the working folder, and checks its exact text.
 * The file is deleted first so that an old copy cannot pass.
 */
package yes.yeseft;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class VersionTest {

  @Test
  public void mainWritesTheDigitsOnlyVersionToVersionTxt() throws Exception {
    File file = new File("version.txt");
    file.delete();
    Version.main(new String[0]);
    assertEquals("4300", new String(Files.readAllBytes(file.toPath())));
  }
}
