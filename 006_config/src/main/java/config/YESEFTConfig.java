/*
 * Swing editor for the instance configuration file. The constructor builds the Common and Instance
 * panels, the shared tabs and the Save and Exit buttons, then loads the file through setInxml.
 * Choosing an instance, Save and Exit all reach actionPerformed. showInstance copies a
 * Configuration built by selected() into the controls, and save copies the controls back over a
 * freshly selected Configuration, writes it with XMLConfigurationWriter and reloads. The xml field
 * holds the file as last read and is shared by selected and save, while the pinpad and max-port
 * lookups reread the file on every call.
 */
package config;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.function.ToIntFunction;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import yes.yeseft.util.CommonUtil;

/**
 * The configuration editor of <home>/conf/YESEFTConfiguration.xml. The Common and Instance panels
 * sit above the tabs; choosing an instance shows its values (and the shared ones of instance 0),
 * and Save writes them back through XMLConfigurationWriter. At start, <home>/autoconf/AutoConfig.xml,
 * when present, is checked and applied first.
 */
public class YESEFTConfig extends JPanel implements ActionListener {

	/**
	 * Static, so each new editor replaces it; showInstance and save reach every tab only through
	 * this field.
	 */
	public static TabbedPane tabbpane;
	/** The editor is the hospitality configurator: its lists are the hospitality ones. */
	public static boolean Hospitalityflag = true;
	public static boolean USAflag = false;
	public static boolean Candaflag = false;
	/** The hospitality pinpads (V240m, P400) are P2PE terminals. */
	public static boolean isP2PE = true;
	public static boolean tranreultmandatory = false;
	public static String VersionForCountry = "";

	/**
	 * Written as a side effect of getSelectedpinpad; it is never left null there.
	 */
	public String Selectedpinpad = "";

	String yesPayhome;
	String configFile;
	/**
	 * Replaced by setInxml after each load or save; selected and save work from this copy, not
	 * from the file.
	 */
	YESEFTConfiguration xml = new YESEFTConfiguration();
	Common common;
	Instance instance;
	JButton jbSave = new JButton("Save");
	JButton jbExit = new JButton("Exit");

	public YESEFTConfig() {
		yesPayhome = home();
		configFile = yesPayhome + "/conf/YESEFTConfiguration.xml";
		// Must exist before setInxml at the end of the constructor, because showInstance reads
		// every tab through it.
		tabbpane = new TabbedPane();
		common = new Common();
		instance = new Instance();
		instance.setrefernceofyeseftconfig(this);
		// Selecting an instance fires actionPerformed, which falls through to showInstance because
		// the source is neither button.
		instance.jcmbInstance.addActionListener(this);
		jbSave.addActionListener(this);
		jbExit.addActionListener(this);

		JPanel top = new JPanel(new BorderLayout());
		top.add(common, BorderLayout.NORTH);
		top.add(instance, BorderLayout.SOUTH);
		JPanel buttons = new JPanel();
		buttons.add(jbSave);
		buttons.add(jbExit);
		setLayout(new BorderLayout());
		add(top, BorderLayout.NORTH);
		add(tabbpane, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		// Must stay last: it fills controls in every panel built above.
		setInxml();
	}

	/**
	 * Same fallback as ConfigLogger and CopyingFiles when the environment gives no home.
	 */
	static String home() {
		String home = CommonUtil.getYESEFTHomeFromEnv();
		return home == null ? "c:/YESEFT" : home;
	}

	public static void main(String[] args) {
		String home = home();
		// A missing AutoConfig.xml is not an error. The file is applied before the editor is
		// built, so the editor then loads the already-updated configuration.
		if (new File(home + "/autoconf/AutoConfig.xml").exists() && !autoConfigure(home)) {
			JOptionPane.showMessageDialog(null,
					"AutoConfig.xml is not valid and was not applied. The errors are listed in " + home
							+ "/logs/YESEFTConfig.log",
					"Auto Configuration", JOptionPane.ERROR_MESSAGE);
		}
		JFrame frame = new JFrame("YESEFT Configuration");
		// Closing the window ends the program without saving, the same as Exit.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(new YESEFTConfig());
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Checks <home>/autoconf/AutoConfig.xml and, when it is valid, writes its instances into the
	 * configuration and renames it with the time it was applied. Returns false when it is refused.
	 */
	static boolean autoConfigure(String home) {
		// A schema failure returns false before the file is opened. A read or apply failure is
		// logged and also returns false. In both cases the file is not renamed, so it is checked
		// again at the next start.
		ValidateAutoXmlFile validator = new ValidateAutoXmlFile();
		if (!validator.validateAutoXmlFileSchema(home)) {
			return false;
		}
		try (FileReader reader = CommonUtil.getFileReader(home + "/autoconf/AutoConfig.xml")) {
			// AutoConfig.xml is read with the same root element and generated Castor mapping as
			// the main file.
			new AutoConfiguration(home, YESEFTConfiguration.unmarshal(reader)).setAutomaticConfiguration();
		} catch (Exception e) {
			ConfigLogger.getLogger().error("Error in reading AutoConfig.xml", e);
			return false;
		}
		validator.renameAutoConfigFile(home + "/autoconf/");
		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources are compared by identity; anything other than the two buttons is taken as an
		// instance change.
		if (e.getSource() == jbSave) {
			save();
		} else if (e.getSource() == jbExit) {
			// Edits that have not been saved are dropped.
			System.exit(0);
		} else {
			showInstance();
		}
	}

	/** Reads the configuration file again and shows the chosen instance's values. */
	public void setInxml() {
		// When the file can't be read, xml becomes an empty configuration, so selected finds no
		// instances.
		xml = readXml();
		showInstance();
	}

	/**
	 * Any exception is logged and turned into an empty YESEFTConfiguration rather than propagated;
	 * the caller can't tell a missing file from an empty one. This includes a missing file,
	 * malformed XML or a mapping failure.
	 */
	private YESEFTConfiguration readXml() {
		try (FileReader reader = CommonUtil.getFileReader(configFile)) {
			return YESEFTConfiguration.unmarshal(reader);
		} catch (Exception e) {
			ConfigLogger.getLogger().error("Error in reading " + configFile + ": " + e);
			return new YESEFTConfiguration();
		}
	}

	/** The configuration of the chosen instance, over instance 0 for the shared settings. */
	private Configuration selected() {
		InstanceConfigurationList list = xml.getInstanceConfigurationList();
		// The combo position is used directly as a list position, so the combo items must be in
		// the file's order.
		int index = instance.jcmbInstance.getSelectedIndex();
		Configuration configuration = new Configuration();
		// A position outside the list returns a Configuration with neither entry set. This covers
		// -1 (no selection) and a new instance not yet in the file. For position 0, both roles
		// point at the same entry.
		if (index >= 0 && index < list.getInstanceConfigurationCount()) {
			configuration.setDefaultInstanceConfig(list.getInstanceConfiguration(0));
			configuration.setInstanceConfig(list.getInstanceConfiguration(index));
		}
		return configuration;
	}

	void showInstance() {
		Configuration c = selected();
		General general = tabbpane.objGeneral;
		general.checkInstance = instance.jcmbInstance.getSelectedIndex();
		// The field's current text is passed as the default, so with no stored class path the
		// shown text stays.
		common.jtfClasspath.setText(c.getClassPath(common.jtfClasspath.getText()));
		common.jtfBasedir.setText(c.getBaseDirectory(yesPayhome));
		// the file keeps codes ("en", "GB"); the Common lists show their English names
		common.jcmbLanguage.setSelectedItem(new Locale(c.getLanguage("en")).getDisplayLanguage(Locale.ENGLISH));
		// With the defaults, "en" shows as English and "GB" as United Kingdom. A name missing from
		// a non-editable combo leaves its selection unchanged.
		common.jcmbCountry.setSelectedItem(new Locale("", c.getCountry("GB")).getDisplayCountry(Locale.ENGLISH));
		general.jcbPinpad.setSelectedItem(c.getPinpadName(""));
		general.Jcmcomport.setSelectedItem(c.getComport(""));
		general.text1.setText("" + c.getTimeout(30));
		general.debug.setSelected(c.getDebug(false));
		general.extendedDubeg.setSelected(c.getExtendedDebug(false));
		general.ask.setSelected(c.askGratuity(false));
		general.preConfigGratuity.setSelected(c.preConfigGratuity(false));
		// The padding makes the split yield at least three parts. For example, "10,15" becomes
		// "10,15,0,0", which shows 10, 15 and 0.
		String[] gratuity = (c.gratuityOption1("0,0,0") + ",0,0").split(",");
		general.percentage1.setText(gratuity[0]);
		general.percentage2.setText(gratuity[1]);
		general.percentage3.setText(gratuity[2]);
		general.jtNumberOfLogFiles.setText("" + c.getNumberOfLogFiles(20));
		general.txnpinpadport.setText("" + c.getPinPadPort(0));
		general.txnpinpadip.setText(c.getIPAddress(""));

		Interfacing interfacing = tabbpane.objInterfacing;
		// The stored value is used as the combo index: 0 for socket, 1 for file. Swing's
		// setSelectedIndex throws IllegalArgumentException for any index below -1 or at or beyond
		// the item count.
		interfacing.jcbInterfaceMethod.setSelectedIndex(c.getInterfacingMethod(0));
		interfacing.jtfPort.setText("" + c.getRequestPort(10000));
		interfacing.jtfInputDir.setText(c.getInputDir(yesPayhome));
		interfacing.jtfOutputDir.setText(c.getOutputDir(yesPayhome));

		Receipt receipt = tabbpane.objReceipt;
		receipt.printReceipt.setSelected(c.getPrintReceiptFlag(false));
		receipt.jtfPrinter.setText(c.getPrinter("HP LaserJet 6L"));
		receipt.jtfReceiptDir.setText(c.getReceiptDir(yesPayhome));
		receipt.jtfReceiptWidth.setText("" + c.getReceiptWidth(32));
		receipt.sendReceipt.setSelected(c.getSendReceipt(false));
		receipt.jtfReceiptPort.setText("" + c.getReceiptPort(0));
		receipt.jtfNextReceiptNumber.setText("" + c.getNextrecieptno(1));
		receipt.merchantReceipt.setSelected(c.getPrintMerchantReceipt(false));
		receipt.custReceiptPrompt.setSelected(c.getCustRecepitPrompt(false));
		receipt.printDuplicateReceipt.setSelected(c.getPrintDuplicateReceipt(false));

		AVSRules avs = tabbpane.objAVS;
		avs.useAvsRules.setSelected(c.getUseAvsRules(false));
		avs.avsDetailsMandatory.setSelected(c.getAvsDetailsMandatory(true));
		// Selected by text, so a stored 3 selects the item "3". save stores the index, which
		// equals the text for items 0 to 5.
		avs.jcbAvsRuleIndex.setSelectedItem("" + c.getAvsRuleIndex(0));

		Hospitality hospitality = tabbpane.objHospitality;
		hospitality.jtfEVTHost.setText(c.getEVTHost("127.0.0.1"));
		hospitality.jtfEVTPort.setText("" + c.getEVTPort(9000));
		hospitality.jtfDeleteTransAfterMin.setText("" + c.getDeleteTransAfterMin(30));
		hospitality.allowSplit.setSelected(c.getAllowSplit(false));
		hospitality.allowEqualSplit.setSelected(c.getAllowEqualSplit(false));
		hospitality.remoteTableClosure.setSelected(c.getRemoteTableClosure(false));
		hospitality.cashAtTable.setSelected(c.getCashAtTable(false));
		hospitality.showConfirmTxnScreen.setSelected(c.getShowConfirmTxnScreen(false));
		hospitality.optWaiterId.setSelected(c.getOptWaiterId(false));
		hospitality.waiterId.setSelected(c.getWaiterId(false));
		hospitality.presetNoFlag.setSelected(c.getPresetNoFlag(false));
		hospitality.jtfPresetValue.setText(c.getPresetValue(""));

		tabbpane.objIntraMessageTab.intraMessageFlag.setSelected(c.getIntraMessageFlag(false));
		tabbpane.objIntraMessageTab.jtfIntraMessagePort.setText("" + c.getIntraMessagePort(0));
		tabbpane.objCanadian.creditOnly.setSelected(c.getCreditOnly(false));
		tabbpane.objCanadian.askCashBack.setSelected(c.getAskCashBack(false));
		tabbpane.objCanadian.amountConfirmRequired.setSelected(c.getAmountConfirmRequired(false));
		tabbpane.objSoftwareUpgrade.Auto.setSelected(c.getAutoUpgrade(true));
	}

	/** Writes the shown values into the chosen instance of the configuration file. */
	void save() {
		// the shown values go over the instance's stored ones, so what no tab shows is kept
		Configuration c = selected();
		General general = tabbpane.objGeneral;
		c.setClassPath(common.jtfClasspath.getText());
		c.setBaseDirectory(common.jtfBasedir.getText());
		// Every available locale is scanned for one whose English language and country names match
		// both combos. The last match wins; with no match, the stored language and country stay.
		// Example: English and United Kingdom match en_GB, storing "en" and "GB".
		for (Locale locale : Locale.getAvailableLocales()) {
			if (locale.getDisplayLanguage(Locale.ENGLISH).equals(common.jcmbLanguage.getSelectedItem())
					&& locale.getDisplayCountry(Locale.ENGLISH).equals(common.jcmbCountry.getSelectedItem())) {
				c.setLanguage(locale.getLanguage());
				c.setCountry(locale.getCountry());
			}
		}
		// The selected item is cast as it stands; with nothing selected, null is passed on.
		c.setPinpadName((String) general.jcbPinpad.getSelectedItem());
		c.setComport((String) general.Jcmcomport.getSelectedItem());
		// Each number field falls back to the same default showInstance uses when its text is not
		// an integer.
		c.setTimeout(number(general.text1, 30));
		c.setDebug(general.debug.isSelected());
		c.setExtendedDebug(general.extendedDubeg.isSelected());
		c.setAskGratuity(general.ask.isSelected());
		c.setPreConfigGratuity(general.preConfigGratuity.isSelected());
		c.setGratuityOption1(general.percentage1.getText(), general.percentage2.getText(),
				general.percentage3.getText());
		c.setNumberOfLogFiles(number(general.jtNumberOfLogFiles, 20));
		c.setPinPadPort(number(general.txnpinpadport, 0));
		c.setIPAddress(general.txnpinpadip.getText());

		Interfacing interfacing = tabbpane.objInterfacing;
		// The position is stored: 0 for socket, 1 for file.
		c.setInterfaceMethod(interfacing.jcbInterfaceMethod.getSelectedIndex());
		c.setPort(number(interfacing.jtfPort, 10000));
		c.setInputDir(interfacing.jtfInputDir.getText());
		c.setOutputDir(interfacing.jtfOutputDir.getText());

		Receipt receipt = tabbpane.objReceipt;
		c.setPrintReceiptFlag(receipt.printReceipt.isSelected());
		c.setPrinter(receipt.jtfPrinter.getText());
		c.setReceiptDir(receipt.jtfReceiptDir.getText());
		c.setReceiptWidth(number(receipt.jtfReceiptWidth, 32));
		c.setSendReceipt(receipt.sendReceipt.isSelected());
		c.setReceiptPort(number(receipt.jtfReceiptPort, 0));
		c.setNextrecieptno(number(receipt.jtfNextReceiptNumber, 1));
		c.setPrintMerchantReceipt(receipt.merchantReceipt.isSelected());
		c.setCustRecepitPrompt(receipt.custReceiptPrompt.isSelected());
		c.setPrintDuplicateReceipt(receipt.printDuplicateReceipt.isSelected());

		AVSRules avs = tabbpane.objAVS;
		c.setUseAvsRules(avs.useAvsRules.isSelected());
		c.setAvsDetailsMandatory(avs.avsDetailsMandatory.isSelected());
		// The index, not the item text, is stored; the two agree because the items run 0 to 5.
		c.setAvsRuleIndex(avs.jcbAvsRuleIndex.getSelectedIndex());

		Hospitality hospitality = tabbpane.objHospitality;
		c.setEVTHost(hospitality.jtfEVTHost.getText());
		c.setEVTPort(number(hospitality.jtfEVTPort, 9000));
		c.setDeleteTransAfterMin(number(hospitality.jtfDeleteTransAfterMin, 30));
		c.setAllowSplit(hospitality.allowSplit.isSelected());
		c.setAllowEqualSplit(hospitality.allowEqualSplit.isSelected());
		c.setRemoteTableClosure(hospitality.remoteTableClosure.isSelected());
		c.setCashAtTable(hospitality.cashAtTable.isSelected());
		c.setShowConfirmTxnScreen(hospitality.showConfirmTxnScreen.isSelected());
		c.setOptWaiterId(hospitality.optWaiterId.isSelected());
		c.setWaiterId(hospitality.waiterId.isSelected());
		c.setPresetNoFlag(hospitality.presetNoFlag.isSelected());
		c.setPresetValue(hospitality.jtfPresetValue.getText());

		c.setIntraMessageFlag(tabbpane.objIntraMessageTab.intraMessageFlag.isSelected());
		c.setIntraMessagePort(number(tabbpane.objIntraMessageTab.jtfIntraMessagePort, 0));
		c.setCreditOnly(tabbpane.objCanadian.creditOnly.isSelected());
		c.setAskCashBack(tabbpane.objCanadian.askCashBack.isSelected());
		c.setAmountConfirmRequired(tabbpane.objCanadian.amountConfirmRequired.isSelected());
		c.setAutoUpgrade(tabbpane.objSoftwareUpgrade.Auto.isSelected());

		int index = instance.jcmbInstance.getSelectedIndex();
		InstanceConfigurationList list = xml.getInstanceConfigurationList();
		// A position beyond the file's list is a new instance and uses its position as its id;
		// existing entries keep their stored InstanceId, which need not equal the position.
		// Example: with three entries, choosing position 3 writes instance 3.
		int instanceId = index < list.getInstanceConfigurationCount() ? list.getInstanceConfiguration(index).getInstanceId() : index;
		// The waiter ID check box goes to the writer as its own argument, besides being in c.
		new XMLConfigurationWriter(configFile).writeConfig(c, instanceId, hospitality.waiterId.isSelected());
		// the Instance panel adds new instances through its own writer: it starts from the saved file
		instance.writer = new XMLConfigurationWriter(configFile);
		// Reloads so that xml and the controls match what is now in the file.
		setInxml();
	}

	/**
	 * The text is trimmed before parsing. " 42 " gives 42 and "-1" gives -1, while "", "42.5" or a
	 * value beyond int range throws NumberFormatException and returns the default.
	 */
	private static int number(JTextField field, int defaultValue) {
		try {
			return Integer.parseInt(field.getText().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Sets Selectedpinpad to the pinpad of the instance, or to the chosen one for a new instance. */
	public String getSelectedpinpad(int instanceId) {
		// Starts from the General tab's choice. Any file entry with the given id and a non-empty
		// pinpad name then overrides it, the last such entry winning.
		Selectedpinpad = (String) tabbpane.objGeneral.jcbPinpad.getSelectedItem();
		InstanceConfigurationList list = readXml().getInstanceConfigurationList();
		for (int i = 0; i < list.getInstanceConfigurationCount(); i++) {
			InstanceConfiguration config = list.getInstanceConfiguration(i);
			if (config.getInstanceId() == instanceId && config.getPinpadName() != null
					&& !config.getPinpadName().equals("")) {
				Selectedpinpad = config.getPinpadName();
			}
		}
		if (Selectedpinpad == null) {
			Selectedpinpad = "";
		}
		return Selectedpinpad;
	}

	public int getMaxReciptPortFromXML() {
		return maxFromXml(InstanceConfiguration::getReceiptPort);
	}

	public int getMaxIntraMsgPortFromXML() {
		return maxFromXml(InstanceConfiguration::getIntraMessagePort);
	}

	public int getMaxPinpedPortFromXML() {
		return maxFromXml(InstanceConfiguration::getPinPadPort);
	}

	/**
	 * Rereads the file on each call and returns the largest value over all entries, or 0. Because
	 * max starts at 0, an empty or unreadable file gives 0, and negative values never count.
	 * Example: receipt ports 9001 and 9003 give 9003.
	 */
	private int maxFromXml(ToIntFunction<InstanceConfiguration> port) {
		int max = 0;
		InstanceConfigurationList list = readXml().getInstanceConfigurationList();
		for (int i = 0; i < list.getInstanceConfigurationCount(); i++) {
			max = Math.max(max, port.applyAsInt(list.getInstanceConfiguration(i)));
		}
		return max;
	}

	/** Lays out one row of a tab: a label or a control, then a control. */
	static void addRow(JPanel panel, int row, Object first, JComponent second) {
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.LINE_START;
		c.insets = new Insets(4, 10, 4, 10);
		c.gridy = row;
		c.gridx = 0;
		// first must be a JComponent or a String; any other type fails the cast with
		// ClassCastException. Each row sits at gridy = row with column 0 then 1, left-aligned,
		// 4-pixel vertical and 10-pixel side insets.
		panel.add(first instanceof JComponent ? (JComponent) first : new JLabel((String) first), c);
		if (second != null) {
			c.gridx = 1;
			panel.add(second, c);
		}
	}
}
