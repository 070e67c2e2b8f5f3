/*
 * Configures a PED through the payment kernel and checks what reaches it, reading its received
 * files and firmware version back through `ped`. configureDevice writes the whitelist, card
 * application, EMV and contactless files, and upgradeFirmware sends an image and records its
 * status in the metadata file. A revoked key is left out, and a second configuration replaces an
 * earlier timeout. Each test builds its settings in a new temporary directory with
 * configuration(dir) and reaches PedConfiguration through pedConfiguration(ped), which connects a
 * kernel and runs the helper commands first.
 */
package com.torbetix.wpk.logic.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbetix.wpk.common.wpkenum.CountryCode;
import com.torbetix.wpk.logic.ped.configuration.PedConfiguration;
import com.torbetix.wpk.logic.ped.configuration.objects.ApplicationSetting;
import com.torbetix.wpk.logic.ped.configuration.objects.DeviceConfiguration;
import com.torbetix.wpk.logic.ped.configuration.objects.DeviceMessageIndexFiles;
import com.torbetix.wpk.logic.ped.configuration.objects.EmvConfigurationLogic;
import java.io.File;
import java.nio.file.Files;
import java.util.ListResourceBundle;
import java.util.Properties;
import org.junit.Test;
import stubs.ped.PedStandIn;

public class PedConfigurationJobTest {

  /**
   * The parent folders are created first, so a name with a subfolder also works; Files.writeString
   * replaces any earlier content of the file.
   */
  static File write(File dir, String name, String text) throws Exception {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  /** The settings a site gives configureDevice: application settings, message files, EMV and contactless data. */
  static DeviceConfiguration configuration(File dir) throws Exception {
    ApplicationSetting settings = new ApplicationSetting();
    // The first test expects this value to show up in CARDAPP.CFG as PIN_TIMEOUT=30.
    settings.setPinTimeOut("30000");
    settings.setApplicationTimeOut("20000");
    settings.setCountry(CountryCode.UNITED_KINGDOM);
    settings.setBundle(new ListResourceBundle() {
      protected Object[][] getContents() {
        return new Object[][] {{"removeCard", "REMOVE CARD"}};
      }
    });
    // Index 0 is the message definition file and index 1 the mapping file, as the two setters
    // below take them.
    File[] messages = PaymentKernelIntegrationTest.messageIndexFiles();
    DeviceMessageIndexFiles messageFiles = new DeviceMessageIndexFiles();
    messageFiles.setMessageDefinitionFile(messages[0]);
    messageFiles.setMessageMappingFile(messages[1]);
    // Property-name prefixes: every entry for the application or the key starts with its
    // identifier.
    String aid = "terminal.aid.A0000000031010.";
    String key = "terminal.key.A00000000399.";
    String modulus = "C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F";
    // The checksum is computed from the key's own fields so that it agrees with them: identifier,
    // modulus and exponent, 12 + 64 + 2 = 78 characters, are packed into the 39-byte buffer, and
    // the hash is given 8 * 39 = 312 as its length.
    byte[] checked = new byte[39];
    sts.common.STSPacking.toPackedByte(checked, 0, "A00000000399" + modulus + "03", 0, 78);
    String checksum = com.torbetix.wpk.common.Hex.toString(sts.common.STSDa.getHash(checked, 8 * 39));
    EmvConfigurationLogic emv = new EmvConfigurationLogic();
    emv.setTerminalProperties(write(dir, "terminal.properties", "adjust.timezone=no\nlanguage.file=NONE\n"));
    emv.setLanguageFile(write(dir, "language.properties", "language=en\n"));
    // One application and one public key; the key's length of 32 is the byte count of the 64-digit
    // modulus.
    emv.setTerminalEmvProerpties(write(dir, "terminal.emv.properties", "terminal.tag.5F2A.value=0826\nterminal.tag.9F01.value=000000123456\n"
        + "terminal.tag.9F1A.value=0826\nterminal.tag.DF0A.value=0302\n" + aid + "name=VISA CREDIT\n" + aid + "priority=1\n"
        + aid + "order=1\n" + key + "modulus=" + modulus + "\n" + key + "length=32\n" + key + "exponent=3\n"
        + key + "algorithm=1\n" + key + "checksum=" + checksum + "\n"));
    // The contactless file names the same application; the first test looks for its identifier in
    // CONTLEMV.CFG.
    emv.setTerminalCtlsProperties(write(dir, "terminal.ctls.properties", "terminal.tag.DF65.value=00004500\n"
        + aid + "name=VISA CREDIT\n" + aid + "priority=1\n" + aid + "order=1\n" + aid + "dataset=V\n"));
    DeviceConfiguration configuration = new DeviceConfiguration();
    configuration.setAppsetting(settings);
    configuration.setDeviceMessageIndexFiles(messageFiles);
    configuration.setEmvConfig(emv);
    configuration.setMerchantWhitelistFile(write(dir, "WHITELIST.DAT", "476173\n"));
    return configuration;
  }

  @Test(timeout = 60000)
  public void configurationLandsInThePedFileStoreAndFirmwareStreamsIn() throws Exception {
    // A new temporary directory per test keeps one test's files from leaking into another.
    File dir = Files.createTempDirectory("ped").toFile();
    try (PedStandIn ped = new PedStandIn(0).start()) {
      PedConfiguration configuration = pedConfiguration(ped);

      // isResult tells whether the configuration as a whole succeeded; the checks after it show
      // where each input landed on the PED.
      assertTrue(configuration.configureDevice(configuration(dir)).isResult());
      assertEquals("476173\n", new String(ped.files().get("WHITELIST.DAT")));
      assertTrue(new String(ped.files().get("CARDAPP.CFG")).contains("PIN_TIMEOUT=30"));
      assertTrue(ped.files().containsKey("TCDOL.CFG"));
      assertTrue(ped.files().containsKey("ICCDATA.DAT"));
      assertFalse(new String(ped.files().get("ICCDATA.DAT")).contains("=null"));
      assertTrue(new String(ped.files().get("CONTLEMV.CFG")).contains("A0000000031010"));

      // The fixed seed gives the same 3000 bytes on every run; the folder and file name must agree
      // with os_firmware_package_folder and os_firmware_files in the metadata below.
      byte[] image = new byte[3000];
      new java.util.Random(7).nextBytes(image);
      new File(dir, "os").mkdir();
      Files.write(new File(dir, "os/dl.os-7.1.0.tgz").toPath(), image);
      File meta = write(dir, "firmware.properties", "components=os\nos_firmware_upgrade_required=true\n"
          + "os_firmware_version=7.1.0\nos_firmware_package_folder=os\nos_firmware_files=dl.os-7.1.0.tgz\n");
      // upgradeFirmware writes its progress back into the metadata file, so the file is loaded
      // again below to read os_firmware_upgrade_status.
      assertTrue(configuration.upgradeFirmware(2, meta));
      assertEquals("7.1.0", ped.firmwareVersion);
      assertTrue(java.util.Arrays.equals(image, ped.files().get("dl.os-7.1.0.tgz")));
      Properties progress = new Properties();
      progress.load(new java.io.FileReader(meta));
      assertEquals("SUCCESS", progress.getProperty("os_firmware_upgrade_status"));
    }
  }

  @Test(timeout = 60000)
  public void aRevokedKeyIsLeftOutAndTheOtherKeysLoad() throws Exception {
    File dir = Files.createTempDirectory("ped").toFile();
    try (PedStandIn ped = new PedStandIn(0).start()) {
      DeviceConfiguration settings = configuration(dir);
      // The appended line marks a second key, ending in 92, as revoked; the assertions expect key
      // files named as the first ten digits of the identifier, a dot, then the last two.
      Files.writeString(new File(dir, "terminal.emv.properties").toPath(), "terminal.key.A00000000392.revoked=yes\n",
          java.nio.file.StandardOpenOption.APPEND);

      assertTrue(pedConfiguration(ped).configureDevice(settings).isResult());
      assertTrue(ped.files().containsKey("A000000003.99"));
      assertFalse(ped.files().containsKey("A000000003.92"));
    }
  }

  @Test(timeout = 60000)
  public void aShorterTimeoutReplacesTheOneOnThePed() throws Exception {
    File dir = Files.createTempDirectory("ped").toFile();
    try (PedStandIn ped = new PedStandIn(0).start()) {
      PedConfiguration configuration = pedConfiguration(ped);
      DeviceConfiguration settings = configuration(dir);
      // The first configuration, with a timeout ten times longer, is not checked; only the second,
      // with 30000, must succeed and win.
      settings.getAppsetting().setPinTimeOut("300000");
      configuration.configureDevice(settings);
      settings.getAppsetting().setPinTimeOut("30000");

      assertTrue(configuration.configureDevice(settings).isResult());
      // The trailing newline matters: without it a leftover PIN_TIMEOUT=300 would also contain
      // PIN_TIMEOUT=30.
      assertTrue(new String(ped.files().get("CARDAPP.CFG")).contains("PIN_TIMEOUT=30\n"));
    }
  }

  /** The PED configuration of a kernel connected to the stand-in, as the helper commands leave it. */
  private static PedConfiguration pedConfiguration(PedStandIn ped) throws Exception {
    // The helper commands run before the PED configuration is fetched, so it sees the kernel in
    // the state those commands leave.
    PaymentKernelIntegration kernel = PaymentKernelIntegrationTest.kernel(ped);
    PaymentKernelIntegrationTest.helperCommands(kernel);
    return kernel.getPaymentKernelInterface(KernelInterface.PEDCONFIGURATION).getPedConfiguration();
  }
}
