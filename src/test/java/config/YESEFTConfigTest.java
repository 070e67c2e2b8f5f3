/*
 * Exercises the configuration editor and auto-configuration in a temporary YESEFT_HOME. Before
 * each test, shared settings and instance 1 are written to conf/YESEFTConfiguration.xml. Tests
 * then either drive YESEFTConfig's Swing components directly or call its static autoConfigure, and
 * read the results back by unmarshalling that XML through saved(index). Several editor parts are
 * reached through the static tabbpane, so an editor is constructed first. The export test starts a
 * background thread that finds the file chooser and approves a folder, so the dialog is answered
 * without a person.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The configuration editor's jobs on a home folder holding the default instance and instance 1. */
public class YESEFTConfigTest {

	/**
	 * TemporaryFolder gives each test its own empty root and deletes it once the test ends.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	String home;

	@Before
	public void homeWithOneInstance() throws Exception {
		home = folder.getRoot().getPath();
		// A system property is JVM-wide and stays set after a test, so each @Before overwrites it
		// with the new test's folder.
		System.setProperty("YESEFT_HOME", home);
		new File(home, "conf").mkdir();
		new File(home, "properties").mkdir();
		// This home-level terminal.properties holds the pinpad name, and the add-new test later
		// expects the same line in instance 2's terminal.properties.
		Files.write(Paths.get(home, "properties", "terminal.properties"), "pinpad.name=P400-IP\n".getBytes());
		// The shared settings are written first with the one-argument writeConfig, then instance 1
		// with writeConfig(first, 1, null).
		XMLConfigurationWriter writer = new XMLConfigurationWriter(home + "/conf/YESEFTConfiguration.xml");
		Configuration shared = new Configuration();
		shared.setEVTHost("127.0.0.1");
		shared.setEVTPort(9000);
		shared.setDeleteTransAfterMin(30);
		writer.writeConfig(shared);
		Configuration first = new Configuration();
		first.setPort(10001);
		first.setReceiptPort(6001);
		first.setPinPadPort(5001);
		first.setPinpadName("P400-IP");
		first.setPrintMerchantReceipt(true);
		first.setMerchantID("12345");
		first.setTerminalID("22160001");
		first.setReadReceiptPort(6002);
		writer.writeConfig(first, 1, null);
	}

	/**
	 * The file is read afresh on each call, so it sees the last save. index is a position in the
	 * instance list, not an instance id: in the shared-settings test, position 0 holds id 1.
	 */
	private InstanceConfiguration saved(int index) throws Exception {
		try (FileReader reader = new FileReader(home + "/conf/YESEFTConfiguration.xml")) {
			YESEFTConfiguration configuration = YESEFTConfiguration.unmarshal(reader);
			return configuration.getInstanceConfigurationList().getInstanceConfiguration(index);
		}
	}

	@Test
	public void editorShowsAndSavesThePortAndReceiptSettingsOfAnInstance() throws Exception {
		YESEFTConfig editor = new YESEFTConfig();
		// Index 1 selects instance 1, whose saved port and receipt values the fields must then
		// show.
		editor.instance.jcmbInstance.setSelectedIndex(1);
		Receipt receipt = YESEFTConfig.tabbpane.objReceipt;
		assertEquals("10001", YESEFTConfig.tabbpane.objInterfacing.jtfPort.getText());
		assertEquals("6001", receipt.jtfReceiptPort.getText());
		assertTrue(receipt.merchantReceipt.isSelected());

		// Four fields and the language are edited. The save must keep the instance settings
		// written in setup that were not edited, such as the merchant id and the read-receipt
		// port.
		YESEFTConfig.tabbpane.objInterfacing.jtfPort.setText("10011");
		receipt.jtfReceiptPort.setText("6011");
		receipt.sendReceipt.setSelected(true);
		receipt.merchantReceipt.setSelected(false);
		editor.common.jcmbLanguage.setSelectedItem("Spanish");
		editor.jbSave.doClick();

		InstanceConfiguration instance1 = saved(1);
		assertEquals(10011, instance1.getPort());
		assertEquals(6011, instance1.getReceiptPort());
		assertTrue(instance1.getSendReceipt());
		assertFalse(instance1.getPrintMerchantReceipt());
		assertEquals("P400-IP", instance1.getPinpadName());
		assertEquals("12345", instance1.getMerchantID());
		assertEquals("22160001", instance1.getTerminalID());
		assertEquals(6002, instance1.getReadReceiptPort());
		// Choosing Spanish stores language "es" and country "ES".
		assertEquals("es", instance1.getLanguage());
		assertEquals("ES", instance1.getCountry());
		// Switching to the default instance and back refills the combo boxes from the stored
		// values, which must still read Spanish and Spain.
		editor.instance.jcmbInstance.setSelectedIndex(0);
		editor.instance.jcmbInstance.setSelectedIndex(1);
		assertEquals("Spanish", editor.common.jcmbLanguage.getSelectedItem());
		assertEquals("Spain", editor.common.jcmbCountry.getSelectedItem());
	}

	@Test
	public void addNewCreatesTheInstanceFolderAndEntry() throws Exception {
		YESEFTConfig editor = new YESEFTConfig();
		editor.instance.jcmbInstance.setSelectedIndex(1);
		// Add New with instance 1 selected creates instance 2, and every expected port below ends
		// in the new id: 10002, 6002, 5002 and 8002.
		editor.instance.jbAddnew.doClick();

		// Both the entry name and the new folder use the zero-padded id 02.
		assertEquals("EasyVTerminal_02", editor.instance.jcmbInstance.getSelectedItem());
		String terminal = new String(Files.readAllBytes(Paths.get(home, "INSTANCE_02", "properties", "terminal.properties")));
		assertTrue(terminal.contains("pinpad.name=P400-IP"));
		assertTrue(terminal.contains("properties.directory="));
		InstanceConfiguration instance2 = saved(2);
		assertEquals(2, instance2.getInstanceId());
		assertEquals(10002, instance2.getPort());
		assertEquals(6002, instance2.getReceiptPort());
		assertEquals(5002, instance2.getPinPadPort());
		assertEquals(8002, instance2.getIntraMessagePort());
	}

	/**
	 * This template is the default instance, where %1$s is the home folder used for the receipt,
	 * input and output directories.
	 */
	private static final String DEFAULT_INSTANCE = "<InstanceConfiguration><InstanceId>0</InstanceId><MerchantID/><TerminalID/>"
			+ "<ClassPath/><PropertiesDir/><EVTHost/><EVTPort/><DeleteTransAfterMin>30</DeleteTransAfterMin>"
			+ "<AutoUpgrade>true</AutoUpgrade><AllowSplit>false</AllowSplit><AllowEqualSplit>false</AllowEqualSplit>"
			+ "<RemoteTableClosure>false</RemoteTableClosure><CashAtTable>false</CashAtTable>"
			+ "<ShowConfirmTxnScreen>false</ShowConfirmTxnScreen><OptWaiterId>false</OptWaiterId><WaiterId/>"
			+ "<PrintReceiptFlag/><Printer/><Timeout/><Language/><Country/><AskGratuity/><PreConfigureGratuity/>"
			+ "<GratuityOptions/><Debug/><ExtendedDebug/><ReceiptDir>%1$s</ReceiptDir><ReceiptWidth/><SendReceipt/>"
			+ "<ReceiptPort/><InterfaceMethod>1</InterfaceMethod><InputDir>%1$s/in</InputDir><OutputDir>%1$s/out</OutputDir>"
			+ "<Port/><UseAvsRules/><AvsDetailsMandatory/><AvsRuleIndex/><NextReceiptNumber/><PinPadPort/><PresetNoFlag/>"
			+ "<PresetValue/><EposReceipt/><EposReceiptInterface/><EposReceiptDir/><EposReceiptPort/><IntraMessageFlag/>"
			+ "<IntraMessagePort/><PrintDuplicateReceipt/><CustReceiptPrompt/><PrintMerchantReceipt/><NumberOfLogFiles/>"
			+ "<Comport/><IpAddress/><PinpadName/></InstanceConfiguration>";

	/**
	 * %1$s is the home folder, %2$d is the instance id, used in the terminal id and the INSTANCE_0
	 * folder name, and %3$d is the pinpad port. For example, id 2 gives TerminalID 22160002 and
	 * ReceiptDir home/INSTANCE_02.
	 */
	private static final String INSTANCE = "<InstanceConfiguration><InstanceId>%2$d</InstanceId><MerchantID>12345</MerchantID>"
			+ "<TerminalID>2216000%2$d</TerminalID><WaiterId>false</WaiterId><PrintReceiptFlag>true</PrintReceiptFlag>"
			+ "<Printer>V240m Printer</Printer><Timeout>30</Timeout><Language/><Country/><AskGratuity>false</AskGratuity>"
			+ "<PreConfigureGratuity>false</PreConfigureGratuity><GratuityOptions>0,0,0</GratuityOptions><Debug>false</Debug>"
			+ "<ExtendedDebug>false</ExtendedDebug><ReceiptDir>%1$s/INSTANCE_0%2$d</ReceiptDir><ReceiptWidth/>"
			+ "<SendReceipt>false</SendReceipt><ReceiptPort/><InterfaceMethod/><InputDir/><OutputDir/><Port/>"
			+ "<UseAvsRules>false</UseAvsRules><AvsDetailsMandatory>false</AvsDetailsMandatory><AvsRuleIndex/>"
			+ "<NextReceiptNumber/><PinPadPort>%3$d</PinPadPort><PresetNoFlag>false</PresetNoFlag><PresetValue/>"
			+ "<EposReceipt>false</EposReceipt><EposReceiptInterface/><EposReceiptDir/><EposReceiptPort/>"
			+ "<IntraMessageFlag>false</IntraMessageFlag><IntraMessagePort/><PrintDuplicateReceipt>false</PrintDuplicateReceipt>"
			+ "<CustReceiptPrompt/><PrintMerchantReceipt>true</PrintMerchantReceipt><NumberOfLogFiles>20</NumberOfLogFiles>"
			+ "<Comport/><IpAddress/><PinpadName>P400-IP</PinpadName></InstanceConfiguration>";

	/** AutoConfig.xml with the default instance and instances 1 and 2 on the given pinpad ports. */
	private File autoConfig(int pinPadPort1, int pinPadPort2) throws Exception {
		// autoconf holds AutoConfig.xml, and the success test expects exactly one entry to remain
		// here once that file is removed.
		new File(home, "autoconf").mkdir();
		String xml = "<YESEFTConfiguration><InstanceConfigurationList>" + String.format(DEFAULT_INSTANCE, home)
				+ String.format(INSTANCE, home, 1, pinPadPort1) + String.format(INSTANCE, home, 2, pinPadPort2)
				+ "</InstanceConfigurationList></YESEFTConfiguration>";
		return Files.write(Paths.get(home, "autoconf", "AutoConfig.xml"), xml.getBytes()).toFile();
	}

	@Test
	public void autoConfigurationWritesTheInstancesOfAutoConfigXml() throws Exception {
		File autoConfig = autoConfig(5001, 5002);

		// On success, instance 2 is in the main XML, its terminal.emv.properties contains the
		// expected terminal tag line, and AutoConfig.xml no longer exists.
		assertTrue(YESEFTConfig.autoConfigure(home));

		InstanceConfiguration instance2 = saved(2);
		assertEquals(2, instance2.getInstanceId());
		assertEquals(5002, instance2.getPinPadPort());
		assertEquals("22160002", instance2.getTerminalID());
		String emv = new String(Files.readAllBytes(Paths.get(home, "INSTANCE_02", "properties", "terminal.emv.properties")));
		assertTrue(emv.contains("terminal.tag.9F1C.value=3232313630303032"));
		assertFalse(autoConfig.exists());
		assertEquals(1, new File(home, "autoconf").list().length);
	}

	@Test
	public void autoConfigurationRefusesTwoInstancesOnOnePinPadPort() throws Exception {
		// Both instances use pinpad port 5001. autoConfigure must return false, log the clash for
		// instance 2, keep AutoConfig.xml and create no INSTANCE_02 folder.
		File autoConfig = autoConfig(5001, 5001);
		StringWriter log = new StringWriter();
		// The appender captures log text to search, and it is never removed, so it stays attached
		// for the rest of the JVM.
		ConfigLogger.getLogger().addAppender(new WriterAppender(new SimpleLayout(), log));

		assertFalse(YESEFTConfig.autoConfigure(home));

		assertTrue(log.toString().contains("PinPadPort 5001 already exist use another PinPadPort at instance = 2"));
		assertTrue(autoConfig.exists());
		assertFalse(new File(home, "INSTANCE_02").exists());
	}

	@Test
	public void autoConfigurationRefusesAnInstanceWithoutPrintReceiptFlag() throws Exception {
		File autoConfig = autoConfig(5001, 5002);
		String xml = new String(Files.readAllBytes(autoConfig.toPath()));
		// The default template only has an empty <PrintReceiptFlag/>, so the first match removed
		// here is instance 1's flag.
		Files.write(autoConfig.toPath(), xml.replaceFirst("<PrintReceiptFlag>true</PrintReceiptFlag>", "").getBytes());

		assertFalse(YESEFTConfig.autoConfigure(home));

		assertTrue(autoConfig.exists());
	}

	@Test
	public void savingTheSharedSettingsKeepsTheInstanceListedFirst() throws Exception {
		// a file without the shared settings, as the export writes it
		Path file = Paths.get(home, "conf", "YESEFTConfiguration.xml");
		String xml = new String(Files.readAllBytes(file));
		// (?s) lets .*? span lines, and the lazy match removes only the first
		// InstanceConfiguration element, which leaves instance 1 first in the list.
		Files.write(file, xml.replaceFirst("(?s)<InstanceConfiguration>.*?</InstanceConfiguration>", "").getBytes());

		// Writing empty shared settings must not take position 0 away from instance 1 or clear its
		// values.
		new XMLConfigurationWriter(file.toString()).writeConfig(new Configuration());

		InstanceConfiguration instance1 = saved(0);
		assertEquals(1, instance1.getInstanceId());
		assertEquals("12345", instance1.getMerchantID());
		assertEquals("P400-IP", instance1.getPinpadName());
	}

	/** The export asks for the folder in a file chooser, so it needs a display. */
	@Test(timeout = 60000)
	public void exportWritesTheConfigurationWithoutTheSharedSettings() throws Exception {
		// With no display the test is skipped rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		YESEFTConfig editor = new YESEFTConfig();
		File target = folder.newFolder("export");
		// Polls every 100 ms for a showing window that holds a JFileChooser. On the event thread
		// it selects the target folder and approves it, then stops polling. It is started before
		// the click that opens the chooser.
		new Thread(() -> {
			while (true) {
				for (Window window : Window.getWindows()) {
					JFileChooser chooser = window.isShowing() ? chooser(window) : null;
					if (chooser != null) {
						SwingUtilities.invokeLater(() -> {
							chooser.setSelectedFile(target);
							chooser.approveSelection();
						});
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
		// The click runs the export, and the thread above answers the file chooser it opens.
		YESEFTConfig.tabbpane.objGeneral.btnExport.doClick();

		// The exported file must keep instance data such as the merchant id, and it must have an
		// empty Port and no 10001, which was instance 1's port.
		String exported = new String(Files.readAllBytes(new File(target, "YESEFTConfiguration.xml").toPath()));
		assertTrue(exported.contains("<MerchantID>12345</MerchantID>"));
		assertTrue(exported.contains("<Port></Port>"));
		assertFalse(exported.contains("10001"));
	}

	/**
	 * Searches the component tree depth-first for the first JFileChooser. A branch that holds one
	 * is searched twice, once to test it and once to return it.
	 */
	private static JFileChooser chooser(Container container) {
		for (Component component : container.getComponents()) {
			if (component instanceof JFileChooser) {
				return (JFileChooser) component;
			}
			if (component instanceof Container && chooser((Container) component) != null) {
				return chooser((Container) component);
			}
		}
		return null;
	}
}
