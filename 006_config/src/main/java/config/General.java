/*
 * Builds a Swing settings tab for a card terminal setup: pin pad model, com ports, card timeout,
 * gratuity presets, debug flags, log file count and a config export button. The constructor
 * creates the controls, wires listeners that show, hide, enable or clear other controls from the
 * current selection, and lays them out on one GridBagLayout through a single reused constraints
 * object. Com port names come from getIdentifierWindowsComm and are deduplicated before they fill
 * two combos. The export listener reads the home directory's configuration through
 * ValidateAutoXmlFile, blanks the fields that do not apply to each instance, and writes the result
 * with JAXB into a chosen folder.
 */
package config;

import com.torbetix.wpk.common.wpkenum.PedIdentifier;
import com.torbetix.wpk.logic.helpercmd.HelperCommands;
import com.torbetix.wpk.logic.integration.KernelInterface;
import com.torbetix.wpk.logic.integration.PaymentKernelIntegration;
import com.torbetix.wpk.physical.comm.PedConnectionType;
import com.torbetix.wpk.physical.comm.objects.DeviceConnectionDetail;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

import yes.yeseft.util.CommonUtil;

/**
 * Panel that is also its own KeyListener: keyTyped is attached to the pin pad port field and the
 * log file count field, so both accept digit keys only; the other two key methods are empty
 * because the interface requires them.
 */
class General extends JPanel implements KeyListener {
	JCheckBox enable, debug, ask, preConfigGratuity, extendedDubeg, combined, referral;

	JPanel labelcard, labelchkcard;
	JTextField text1, text3, text4, percentage1, percentage2, percentage3;
	JLabel pinpad, Comport, ComPort1, Cardreader, jlblReferral, pinpadport,
			pinpadip, ipaddress, percent1, percent2, percent3, jlCashBackGratuity, numberOfLogFiles;
	JTextField txnpinpadport, txnpinpadip, txnipaddress;
	/**
	 * Read once, when txnipaddress is created; a null value gives that field empty text.
	 */
	String defaultipaddress;
	ButtonGroup Radiobuttons;
	/**
	 * The three are put in one ButtonGroup, so selecting one deselects the other two; all start
	 * disabled and unselected.
	 */
	AbstractButton r1, r2, r3;
	JComboBox jcbPinpad, Jcmcomport, Jcmcomport1, jcCashBackGratuity;
	/**
	 * Read by the pin pad listener in the two USB or serial branches: any nonzero value shows the
	 * primary com port label and combo, and zero hides them.
	 */
	int checkInstance;
	JCheckBox displaymid, acceptsignature, ssl;
	JButton btnExport;
	JPanel CdReader, AmountUnit, panel, CashBackGratuity1;
	JTextField jtNumberOfLogFiles;
	
	/**
	 * Used only when the JAXB export fails; the failure is logged, not shown to the user.
	 */
	Logger logger = ConfigLogger.getLogger();

	public General() {
		
		CommonUtil.getOsName();
		setLayout(new GridBagLayout());
		// the left column's controls sit up to 120 px left of their cells (negative insets below):
		// this margin keeps them inside the tab, where they would be cut at x 0
		setBorder(BorderFactory.createEmptyBorder(0, 120, 0, 0));

		// Shared by every add call below. GridBagLayout keeps its own copy of the constraints at
		// each add, so changing c, even through c.insets.set, affects only components added later,
		// and any field not reset, such as ipady, carries over to them.
		GridBagConstraints c = new GridBagConstraints();

		debug = new JCheckBox("Debug Mode", false);

		ask = new JCheckBox("Ask Gratuity", false);
		// Stays disabled unless Ask Gratuity is selected; the listener below keeps the two in
		// step.
		preConfigGratuity = new JCheckBox("Define Preset Gratuity Options",
				false);
		preConfigGratuity.setEnabled(false);
		// Deselecting Ask Gratuity also unticks the preset box, which fires that box's own
		// listener and so disables and empties the three percentage fields; selecting it only
		// enables the preset box.
		ask.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent askobject) {
				if (askobject.getStateChange() == ItemEvent.SELECTED) {
					preConfigGratuity.setEnabled(true);

				} else if (askobject.getStateChange() == ItemEvent.DESELECTED) {
					preConfigGratuity.setEnabled(false);
					preConfigGratuity.setSelected(false);
				}
				// Revalidate and repaint so the changed enabled state shows at once.
				validate();
				repaint();
			}
		});
		// Three-column percentage fields, disabled and empty until preset gratuity options are
		// turned on.
		percentage1 = new JTextField("", 3);
		percentage1.setEnabled(false);
		percentage2 = new JTextField("", 3);
		percentage2.setEnabled(false);
		percentage3 = new JTextField("", 3);
		percentage3.setEnabled(false);
		// Both directions clear the three fields, so turning presets off and on again always
		// starts from empty values, never from the last entries.
		preConfigGratuity.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					percentage1.setEnabled(true);
					percentage1.setText("");
					percentage2.setEnabled(true);
					percentage2.setText("");
					percentage3.setEnabled(true);
					percentage3.setText("");
				} else if (e.getStateChange() == ItemEvent.DESELECTED) {
					percentage1.setEnabled(false);
					percentage1.setText("");
					percentage2.setEnabled(false);
					percentage2.setText("");
					percentage3.setEnabled(false);
					percentage3.setText("");
					
				}
				validate();
				repaint();
			}
		});
		
		// Starts selected; the pin pad listener shows it only in the IP address branch and hides
		// it for every other choice.
		ssl = new JCheckBox("SSL", true);

		extendedDubeg = new JCheckBox("Extended Debug", false);

		
		acceptsignature = new JCheckBox("Auto Accept Signature", false);
		

		pinpad = new JLabel("Pin Pad");
		
		// The first entry is selected when the combo is built, but the action listener is attached
		// later, so no branch runs at start-up; until the user picks an entry, visibility comes
		// from the setVisible calls in this constructor.
		String[] pinpad1 = new String[] {"No Card Reader","Vx810-IP", "Vx810 for CHASE-US-DEBIT",
				"Vx810 for FDMS-US-DEBIT", "Vx810 for Elavon",
				"Verifone sc5000", "VX810 ContactLess", "Dione xtreme",
				"Dione secura", "Dione xplorer", "Dione secura UPT", "Sagem",
				"Trintech smart 5000", "Verifone VX670", "Ingenico 3300",
				"Dione secura UPT No MagStripe", "Verifone Vx810",
				"Vx810 for Chase", "Vx810 for FDMS", 
				"Vx810 for Moneris","VX820-XPI-UK", "VX820-XPI-UK-CTLS" ,"Vx700-UK","Vx820-XPI-CHASE"};
				
		jcbPinpad = new JComboBox(pinpad1);
		
		labelcard = new JPanel();
		labelcard.setLayout(new GridLayout(2, 1));
		JLabel label1 = new JLabel("Card Inactivity Timeout");
		JLabel label2 = new JLabel("(In Seconds)");

		Comport = new JLabel("Comport");
		btnExport = new JButton("Export Config File");

		String[] newarray = null;
		// Port names from the payment kernel with a blank entry at the front, or an empty array if
		// the lookup failed.
		newarray = getIdentifierWindowsComm();

		// Remove duplicate comports

		Set mySet = new HashSet();
		for (int i = 0; i < newarray.length; i++) {
			mySet.add(newarray[i]);
		}
		Iterator it = mySet.iterator();

		// Copies the set into an array of exactly its size; i tracks the next free slot.
		String[] newarray2 = new String[mySet.size()];
		int i = 0;
		while (it.hasNext()) {
			newarray2[i] = ((String) it.next());
			i++;
		}

		// Both port combos are built from the same array, but each JComboBox gets its own model,
		// so choosing a port in one leaves the other unchanged.
		Jcmcomport = new JComboBox(newarray2);
		Jcmcomport.setVisible(true);
		labelcard.add(label1);
		labelcard.add(label2);

		CdReader = new JPanel();
		CdReader.setLayout(new GridLayout(2, 1));
		ComPort1 = new JLabel("Com Port");
		ComPort1.setVisible(false);
		ComPort1.setEnabled(false);
		Cardreader = new JLabel("[Card Reader]");
		Cardreader.setVisible(false);
		Cardreader.setEnabled(false);
		Jcmcomport1 = new JComboBox(newarray2);
		CdReader.add(ComPort1);
		CdReader.add(Cardreader);

		// Card inactivity timeout in seconds, prefilled with 30.
		text1 = new JTextField("30", 13);
		text3 = new JTextField(9);
		text4 = new JTextField(9);

		// Three-row grid with a 12 px vertical gap; only the Debug Mode box is put in it.
		JPanel p1 = new JPanel();
		p1.setLayout(new GridLayout(3, 1, 0, 12));
		p1.add(debug);

		new GridBagConstraints();

		Radiobuttons = new ButtonGroup();
		jlblReferral = new JLabel("<html>Referral<br>Mode<br></html>");
		jlblReferral.setEnabled(false);
		displaymid = new JCheckBox("Display Merchant ID");
		displaymid.setEnabled(false);
		Radiobuttons = new ButtonGroup();
		r1 = new JRadioButton("Allow blank AuthCode");
		r1.setEnabled(false);
		Radiobuttons.add(r1);

		r2 = new JRadioButton("Warning on no AuthCode");
		r2.setEnabled(false);
		Radiobuttons.add(r2);
		r2.setSelected(false);

		r3 = new JRadioButton("Disallow on no AuthCode");
		r3.setEnabled(false);
		Radiobuttons.add(r3);
		
		pinpadip = new JLabel("IP Address");
		pinpadip.setVisible(false);
		pinpadport = new JLabel("Pin Pad Port");
		pinpadport.setVisible(false);
		ipaddress = new JLabel("<html>Pin Pad<br>(IP-Address)<br></html>");
		ipaddress.setVisible(false);
		// Pin pad port field, hidden until a branch that needs a port shows it; the panel's
		// keyTyped limits it to digits.
		txnpinpadport = new JTextField("", 9);
		txnpinpadport.setSize(9, 9);
		txnpinpadport.setVisible(false);
		txnpinpadport.addKeyListener((KeyListener) this);
		
		// Visible from the start with a placeholder address; updateIpAddressText replaces its
		// text.
		txnpinpadip = new JTextField("0.0.0.0", 9);
		txnpinpadip.setSize(9, 9);
		txnpinpadip.setVisible(true);
		
		txnipaddress = new JTextField(defaultipaddress, 7);
		txnipaddress.setVisible(false);
		
		// Two-by-two grid filled row by row: port label and field in the first row, IP label and
		// field in the second, with 9 px column and 2 px row gaps.
		JPanel pinPadPortPanel = new JPanel();
		
		pinPadPortPanel.setSize(30, 20);
		pinPadPortPanel.setLayout(new GridLayout(2, 2, 9, 2));
		pinPadPortPanel.add(pinpadport);
		pinPadPortPanel.add(txnpinpadport);
		pinPadPortPanel.add(pinpadip);
		pinPadPortPanel.add(txnpinpadip);
		
		// An empty GridBagLayout panel, placed later at column 1, row 3.
		JPanel main = new JPanel();
		main.setLayout(new GridBagLayout());
		new GridBagConstraints();
		jlCashBackGratuity = new JLabel("<html>CashBack &<br>Gratuity(In Resp.)<br></html>");
		// Two choices; several pin pad branches disable this combo and its label and turn the
		// label grey.
		String[] CashBackGratuity = new String[] { "Minor", "Major"};
		jcCashBackGratuity = new JComboBox(CashBackGratuity);
		jcCashBackGratuity.setVisible(true);
		jlCashBackGratuity.setVisible(true);
		
		// The label starts disabled; its field gets the same digit-only key filter as the pin pad
		// port field.
		numberOfLogFiles = new JLabel("<html>NumberOfLogFiles<br>[20-999] <br></html>");
		numberOfLogFiles.setEnabled(false);
		numberOfLogFiles.setBackground(Color.red);
		jtNumberOfLogFiles = new JTextField("", 5);
		jtNumberOfLogFiles.setVisible(true);
		jtNumberOfLogFiles.addKeyListener(this);

		// Compares the selected text with each named entry in turn and runs the first branch that
		// matches; each branch sets visibility or enabled state for the port, IP, SSL and cash
		// back controls. A null selection, or a name no branch tests, such as the third entry in
		// the list, falls through to the last branch.
		jcbPinpad.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object item = jcbPinpad.getSelectedItem();
				String select = (String)item;

				// Only branch that shows the second port combo together with its com port and card
				// reader labels, alongside the primary port controls.
				if (select != null && "Sagem".equals(select)) {
					ssl.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Jcmcomport.setVisible(true);
					Comport.setVisible(true);
					ComPort1.setVisible(true);
					Cardreader.setVisible(true);
					Jcmcomport1.setVisible(true);
					Cardreader.setEnabled(true);
					ComPort1.setEnabled(true);
					jcCashBackGratuity.setEnabled(true);
					jlCashBackGratuity.setEnabled(true);
				}else if (select != null && "No Card Reader".equals(select)) {
					ssl.setVisible(false);
					Jcmcomport1.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Comport.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					Jcmcomport.setVisible(false);
					pinpadport.setVisible(false);
					txnpinpadport.setVisible(false);
					jcCashBackGratuity.setEnabled(true);
					jlCashBackGratuity.setEnabled(true);
				} else if (select != null && "Verifone VX670".equals(select)) {
					ssl.setVisible(false);
					pinpadport.setVisible(true);
					txnpinpadport.setVisible(true);
					Jcmcomport1.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Comport.setVisible(false);
					Jcmcomport.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					jcCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setForeground(Color.GRAY);
				}
				else if (select != null && "Vx810-IP".equals(select)) {
					ssl.setVisible(true);
					pinpadport.setVisible(true);
					txnpinpadport.setVisible(true);
					Jcmcomport1.setVisible(false);
					Comport.setVisible(false);
					Jcmcomport.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					txnipaddress.setVisible(true);
					ipaddress.setVisible(true);
					jcCashBackGratuity.setEnabled(true);
					jlCashBackGratuity.setEnabled(true);
				}
				else if (select != null && "V240m-IP".equals(select)) {
					ssl.setVisible(false);
					pinpadport.setVisible(true);
					txnpinpadport.setVisible(true);
					Jcmcomport1.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Comport.setVisible(false);
					Jcmcomport.setVisible(false);
					pinpadip.setVisible(false);
					txnpinpadip.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					jcCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setForeground(Color.GRAY);
				}
				else if (select != null && "V240m-USB".equals(select)) {
					ssl.setVisible(false);
					pinpadport.setVisible(false);
					txnpinpadport.setVisible(false);
					Jcmcomport1.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					pinpadip.setVisible(false);
					txnpinpadip.setVisible(false);
					if(checkInstance != 0){
					Comport.setVisible(true);
					Jcmcomport.setVisible(true);
					}else{
						Comport.setVisible(false);
						Jcmcomport.setVisible(false);
					}
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					jcCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setForeground(Color.GRAY);
				}
				else if (select != null && "P400-IP".equals(select)) {
					ssl.setVisible(false);
					pinpadport.setVisible(true);
					txnpinpadport.setVisible(true);
					Jcmcomport1.setVisible(false);
					pinpadip.setVisible(false);
					txnpinpadip.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Comport.setVisible(false);
					Jcmcomport.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					jcCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setForeground(Color.GRAY);
				}
				
				else if (select != null && "P400-USB/SERIAL".equals(select)) {
					ssl.setVisible(false);
					pinpadport.setVisible(false);
					txnpinpadport.setVisible(false);
					Jcmcomport1.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					pinpadip.setVisible(false);
					txnpinpadip.setVisible(false);
					if(checkInstance != 0){
						Comport.setVisible(true);
						Jcmcomport.setVisible(true);
						}else{
							Comport.setVisible(false);
							Jcmcomport.setVisible(false);
						}
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					jcCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setForeground(Color.GRAY);
				}
				
				else if (select != null && "P400-CHM".equals(select)) {
					ssl.setVisible(false);
					pinpadport.setVisible(true);
					txnpinpadport.setVisible(true);
					Jcmcomport1.setVisible(false);
					pinpadip.setVisible(true);
					txnpinpadip.setVisible(true);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Comport.setVisible(false);
					Jcmcomport.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					jcCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setEnabled(false);
					jlCashBackGratuity.setForeground(Color.GRAY);
				}
				
				else if ((select != null && "Verifone VX670".equals(select))||(select != null && "Verifone VX680".equals(select))) {
					ssl.setVisible(false);
					pinpadport.setVisible(true);
					txnpinpadport.setVisible(true);
					Jcmcomport1.setVisible(false);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Comport.setVisible(false);
					Jcmcomport.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					jcCashBackGratuity.setEnabled(true);
					jlCashBackGratuity.setEnabled(true);
				}
				else {
					ssl.setVisible(false);
					Jcmcomport.setVisible(true);
					Comport.setVisible(true);
					ipaddress.setVisible(false);
					txnipaddress.setVisible(false);
					Jcmcomport1.setVisible(false);
					ComPort1.setVisible(false);
					Cardreader.setVisible(false);
					pinpadport.setVisible(false);
					txnpinpadport.setVisible(false);
					jcCashBackGratuity.setEnabled(true);
					jlCashBackGratuity.setEnabled(true);
				}
			}
		});
		// Asks for a destination folder, rebuilds the instance list from the source configuration,
		// blanks fields that do not apply, and writes it under the fixed file name below into that
		// folder.
		btnExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String choosertitle = "Please select destination folder";
				JFileChooser chooser = new JFileChooser();
				// Browsing starts in the working directory, and only folders can be picked.
				chooser.setCurrentDirectory(new java.io.File("."));
				chooser.setDialogTitle(choosertitle);
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				
				chooser.addChoosableFileFilter(new FileNameExtensionFilter(
					    "*.xml", "xml"));
			
			// When the home variable is unset, the source file is read from under "c:/YESEFT". The
			// conf path is joined with forward slashes, which every platform reads.
			String yesPayhome = CommonUtil.getYESEFTHomeFromEnv() != null ? CommonUtil.getYESEFTHomeFromEnv(): "c:/YESEFT";		

				
				// With the accept-all filter removed, the xml filter is the only one listed.
				chooser.setAcceptAllFileFilterUsed(false);
				String dest;
				boolean isCopyRequired = true;
				// Cancel, or a folder that does not exist, leaves isCopyRequired false and nothing
				// is written; otherwise dest becomes the folder plus the fixed file name, so
				// picking /tmp/out gives /tmp/out/ followed by that name.
				if (chooser.showSaveDialog(new JPanel()) == JFileChooser.APPROVE_OPTION) {
					dest = chooser.getSelectedFile().toString();
					if (Files.notExists(Paths.get(dest),
							LinkOption.NOFOLLOW_LINKS)) {
						JOptionPane.showMessageDialog(new JPanel(),
								"Destination directory does not exist", "",
								JOptionPane.INFORMATION_MESSAGE);
						isCopyRequired = false;
					
					}
					dest=dest+"/YESEFTConfiguration.xml";					
				} else {
					isCopyRequired = false;
					dest="";
				}
				if(isCopyRequired){
					
					ValidateAutoXmlFile validateAutoXmlFile=new ValidateAutoXmlFile();
					// Parses and checks the source file in the home directory's conf folder; the
					// loop below edits these instances in place before they are written.
					List<AutoInstance> instanceList=validateAutoXmlFile.validateXmlShema(yesPayhome+"/conf/YESEFTConfiguration.xml");
					
					for(AutoInstance instance:instanceList){
						
						// Instance id "0", after trimming spaces, marks the default instance:
						// nearly every field is blanked, keeping fields such as its id, port and
						// interface method, and its input and output folders stay only when its
						// interface method is not "0".
						if(instance.getInstanceId().trim().equals("0")){
							//Removing the parameters of the default instance
							instance.setClassPath("");
							instance.setAvsRuleIndex("");
							instance.setNumberOfLogFiles("");
							instance.setPropertiesDir("");
							instance.setEvtHost("");
							instance.setEvtPort("");
							instance.setCountry("");
							instance.setLanguage("");
							instance.setPresetNoFlag("");
							instance.setWaiterId("");
							instance.setIpAddress("");
							instance.setComport("");
							instance.setPrintReceiptFlag("");
							instance.setPrinter("");
							instance.setTimeout("");
							instance.setAskGratuity("");
							instance.setPreConfigureGratuity("");
							instance.setGratuityOptions("");
							instance.setDebug("");
							instance.setExtendedDebug("");
							instance.setReceiptWidth("");
							instance.setIntraMessageFlag("");
							instance.setIntraMessagePort("");
							instance.setSendReceipt("");
							instance.setReceiptPort("");
							instance.setPinpadName("");
							instance.setPinPadPort("");
							instance.setCustRecepitPrompt("");
							instance.setPrintMerchantReceipt("");
							instance.setMerchantID("");
							instance.setTerminalID("");
							instance.setNextReceiptNumber("");
							instance.setPresetNoFlag("");
							instance.setPresetValue("");
							instance.setEposReceipt("");
							instance.setEposReceiptInterface("");
							instance.setEposReceiptDir("");
							instance.setEposReceiptPort("");
							instance.setPrintDuplicateReceipt("");
							instance.setUseAvsRules("");
							instance.setAvsDetailsMandatory("");
							
							//removing dir parameter if method is 0
							if(instance.getInterfaceMethod().trim().equals("0")){
								instance.setInputDir("");
							}
							if(instance.getInterfaceMethod().trim().equals("0")){
								instance.setOutputDir("");
							}
						}else{
							//removing autoIP specific parameters and empty values
							instance.setReceiptWidth("");
							instance.setCountry("");
							instance.setLanguage("");
							instance.setInterfaceMethod("");
							instance.setInputDir("");
							instance.setOutputDir("");
							instance.setPort("");
							instance.setNextReceiptNumber("");
							// The pin pad port survives only when the trimmed pin pad name
							// contains "IP" or "CHM"; a name with neither loses it.
							if(!instance.getPinpadName().trim().contains("IP") && !instance.getPinpadName().trim().contains("CHM")){
								instance.setPinPadPort("");
							}
							// For names with this prefix, the printer and intra-message port are
							// dropped when their flags are "false", and the customer receipt
							// prompt is always dropped.
							if(instance.getPinpadName().startsWith("P400")){
								if(instance.getPrintReceiptFlag().trim().equals("false")){
									instance.setPrinter("");	
								}
								if(instance.getIntraMessageFlag().trim().equals("false")){
									instance.setIntraMessagePort("");	
								}
								
								instance.setCustRecepitPrompt("");
							}
							// Names with this prefix drop the print flag, printer, intra-message
							// port and IP address whatever their values.
							if(instance.getPinpadName().startsWith("V240m")){
								
								instance.setPrintReceiptFlag("");
								instance.setPrinter("");
								instance.setIntraMessagePort("");
								instance.setIpAddress("");
							}
							// EPOS rules for "true" and "false": receipt "true" with interface
							// "true" keeps the port and drops the folder; receipt "true" with
							// interface "false" keeps the folder and drops the port; receipt
							// "false" drops folder, port and interface.
							if(instance.getEposReceipt().trim().equals("false") || instance.getEposReceiptInterface().trim().equals("true") ){
								instance.setEposReceiptDir("");
							}
							if(instance.getEposReceipt().trim().equals("false") || instance.getEposReceiptInterface().trim().equals("false") ){
								instance.setEposReceiptPort("");
							}
							if(instance.getEposReceipt().trim().equals("false")){
								instance.setEposReceiptInterface("");
							}
							// The receipt port and the AVS rule index are each kept only when
							// their flag is not "false".
							if(instance.getSendReceipt().trim().equals("false")){
								instance.setReceiptPort("");
							}
							
							if(instance.getUseAvsRules().trim().equals("false")){
								instance.setAvsRuleIndex("");
							}
							// When the merchant or terminal id is blank, both are refilled from
							// the properties file for this numeric instance id. The result must
							// read "mid,tid", for example " M1 , T1 " giving M1 and T1; an empty
							// result leaves both as they were. A non-numeric id makes parseInt
							// throw, which the JAXB catch below does not cover.
							if(instance.getMerchantID().trim().equals("") || instance.getTerminalID().trim().equals("")){
								//getting terminal id and merchant id from properties file
								String midTid=validateAutoXmlFile.getMidTidFromProperties(Integer.parseInt(instance.getInstanceId()));
								if(!midTid.equals("")){
									String[] midTidArr=midTid.split(",");
									String mid=midTidArr[0].trim();
									String tid=midTidArr[1].trim();
									instance.setMerchantID(mid);
									instance.setTerminalID(tid);
								}
							}
						}
					}
					
					//Create and Write to new xml file
					AutoInstanceList autoInstanceList=new AutoInstanceList();
					autoInstanceList.setAutoInstanceList(instanceList);

					YESEFTConfigurationUpdated y=new YESEFTConfigurationUpdated();
					y.setAutoInstanceList(autoInstanceList);
					try {
						// Formatted output indents the file; marshal creates or overwrites the
						// file at dest, and a JAXB failure is only logged.
						JAXBContext jaxbContext = JAXBContext.newInstance(YESEFTConfigurationUpdated.class);
						Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
						jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
						jaxbMarshaller.marshal(y, new File(dest));
					} catch (JAXBException e1) {
						logger.error("Error occured while exporting the file");
					}
					
				}
			}
		});
		// ask is placed here with default constraints and added again further down; adding a
		// component already in this panel moves it, so only the later cell at column 0, row 3
		// counts.
		add(ask, c);
		c.anchor = GridBagConstraints.LINE_START;
		// ipady 10 is never reset below, so every component added after this is padded 10 px
		// taller.
		c.insets = new Insets(15, -120, 2, 0);
		c.ipady = 10;

		c.gridx = 0;
		c.gridy = 0;
		add(pinpad, c);

		c.gridx = 0;
		c.gridy = 1;
		add(labelcard, c);

		c.insets = new Insets(2, 10, 2, 10);
		c.gridx = 1;
		c.gridy = 0;
		add(jcbPinpad, c);
		
		// Mutates the Insets inside c; components already added keep theirs because the layout
		// holds its own copy.
		c.insets.set(2, 2, 2, 2);
		c.gridx = 2;
		c.gridy = 0;
		add(acceptsignature, c);
		// The second com port combo goes into the same cell, column 2 row 0, as the signature box,
		// so the two share that cell.
		c.insets.set(2, 10, 2, 10);
		add(Jcmcomport1, c);
		
		// Log file label at column 3 and its field at column 6, both in row 1.
		c.gridx = 3;
		c.gridy = 1;
		add(numberOfLogFiles, c);
		c.gridx = 6;
		c.gridy = 1;
		add(jtNumberOfLogFiles, c);
		
		c.gridx = 0;
		c.gridy = 3;
		c.insets = new Insets(15, -120, 2, 0);
		add(ask, c);
		c.gridx = 0;
		c.gridy = 4;
		c.insets = new Insets(0, -120, 0, 0);
		add(preConfigGratuity, c);
		c.gridx = 0;
		c.gridy = 5;
		JPanel p11 = new JPanel();
		
		percent1 = new JLabel("%");
		percent2 = new JLabel("%");
		percent3 = new JLabel("%");
		
		p11.add(percentage1);
		p11.add(percent1);
		p11.add(percentage2);
		p11.add(percent2);
		p11.add(percentage3);
		p11.add(percent3);
		// p11 and the address label share column 0, row 5.
		add(p11, c);
		add(ipaddress, c);

		c.gridx = 3;
		c.gridy = 1;
		// The address field shares column 3, row 1 with the log file label; the negative left
		// inset shifts it 90 px to the left of that cell.
		c.insets.set(-4, -90, -4, 5);
		add(txnipaddress, c);
		
		c.insets = new Insets(2, 10, 2, 10);
		c.gridx = 3;
		c.gridy = 0;
		add(Comport, c);
		c.gridx = 6;
		c.gridy = 0;
		add(Jcmcomport, c);

		c.gridx = 1;
		c.gridy = 1;
		c.insets.set(2, 10, 2, 10);
		add(text1, c);

		c.gridx = 1;
		c.gridy = 2;
		add(extendedDubeg, c);

		c.gridx = 5;
		c.gridy = 2;
		add(ssl, c);
		
		c.gridx = 3;
		c.gridy = 2;
		add(btnExport, c);

		c.insets.set(20, -50, 2, 10);
		c.gridx = 4;
		c.gridy = 3;
		c.insets.set(2, 10, 2, 10);
		c.gridx = 1;
		c.gridy = 3;
		add(main, c);

		// The debug panel spans two columns and three rows from column 0, row 2.
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		c.gridheight = 3;
		c.insets = new Insets(15, -120, 2, 0);
		add(p1, c);
		// Ten columns by four rows from column 2, row 3; as this is the last add, these span
		// values affect nothing else.
		c.gridwidth = 10;
		c.gridheight = 4;
		c.insets = new Insets(42, -160, 10, 20);
		c.gridy = 3;
		c.gridx = 2;
		add(pinPadPortPanel, c);

	}

	/**
	 * Copies from to to, replacing any existing target, then shows the returned target path in a
	 * dialog; if the copy throws IOException, the exception reaches the caller and no dialog is
	 * shown.
	 */
	public void copyFile(String from, String to) throws IOException {
		
		Path src = Paths.get(from);
		Path dest = Paths.get(to);
		
		Path finalPath = Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
		
		String successMessage = "File exported successfully" + "\n" + "Location: " + "\n" + finalPath.toString();
		
		JOptionPane.showMessageDialog(new JPanel(),successMessage,"Confirmation",JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Counts the entries directly under yesPayHome whose names begin with "INSTANCE_", files and
	 * folders alike: for INSTANCE_1, INSTANCE_2 and conf the result is 2.
	 */
	public int instanceCount(String yesPayHome){
		File f = new File(yesPayHome);
		  FilenameFilter filter = new FilenameFilter() {
		 
		      public boolean accept(File dir, String name) {
		         return name.startsWith("INSTANCE_");
		      }
		    };

		  String[] children = f.list(filter);

		  // list() returns null when the directory cannot be read
		  return children == null ? 0 : children.length;
	}
	/**
	 * Runs for each character typed into the two fields it is registered on; anything outside '0'
	 * to '9' is consumed, so the field does not insert it, and a beep signals the rejection.
	 */
	public void keyTyped(KeyEvent e) {
		e.getKeyChar();
		char c = e.getKeyChar();
		if (!((c >= '0') && (c <= '9'))) {
			
			    // Only digits are accepted
			   getToolkit().beep();
			   e.consume();
		}

	}

	public void keyPressed(KeyEvent e) {

	}

	/**
	 * Replaces the IP field's text with the caller's value; nothing here checks its format.
	 */
	public void updateIpAddressText(String updatedIpAddress) {
		txnpinpadip.setText(updatedIpAddress);
	}

	public void keyReleased(KeyEvent e) {

	}

	/**
	 * Builds a serial connection detail with blank strings and a fixed device identifier only to
	 * reach the kernel's helper commands, then returns their com port names with a blank entry
	 * first. Any exception prints its stack trace and returns an empty array, which leaves both
	 * port combos empty.
	 */
	public String[] getIdentifierWindowsComm() {
		
		String[] comportList = new String[0];
		
		try {

			DeviceConnectionDetail deviceConnectionDetail = new DeviceConnectionDetail(
					"", "", "", PedIdentifier.VERIFONE_P400,
					PedConnectionType.SERIAL, "", "");

			PaymentKernelIntegration paymentKernalIntegration = new PaymentKernelIntegration(
					deviceConnectionDetail);

			HelperCommands helperCommand = paymentKernalIntegration.getPaymentKernelInterface(KernelInterface.HELPERCOMMANDS).getHelperCommands();

			List<String> arrPortList = helperCommand.getCommPorts();
			
			//adding one blank value to load the comport value in configurator by default.
			
			arrPortList.add(0, "");
			
			// Copies the list into an array of the same length, with n holding the next index; for
			// ports COM1 and COM2 the array is "", COM1, COM2.
			comportList = new String[ arrPortList.size()];
			
			int n = 0;
			  
			for (String port : arrPortList) {
				String comport = port;
				
				comportList[n] = comport;
				n++;
			}
			
			return comportList;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return comportList;
	}
	

}
