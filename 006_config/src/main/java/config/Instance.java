/*
 * A Swing panel lists the configured instances in a drop-down, and its one button adds a new
 * instance. The constructor reads YESEFTConfiguration.xml under the home directory, fills the
 * combo box and sets the counters prsntsize, newInstance, xmlport, pinpadport and xmlrecirptport
 * to one less than the instance count. Each press advances those counters. addtoComboBox then
 * names the folder and the combo entry, and addinstancexml writes a new XML entry copied from
 * instance 0 with its own ports and directories. Last, setpropertiesdir points the folder's
 * terminal.properties at itself. setrefernceofyeseftconfig must be called before any press, since
 * actionPerformed and addinstancexml use yeseftConfig without a null check.
 */
package config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

import yes.yeseft.util.CommonUtil;

class Instance extends JPanel implements ActionListener {

    private static final int HOSPITALITY = 2;
    Common c1;
    JLabel jlbInstance;
    JButton jbAddnew;
    JComboBox jcmbInstton;
    JComboBox jcmbInstance;    // drop down menu
    /**
     * Last configuration read from the XML file; addinstancexml reads it again before each add, so
     * edits made since construction are picked up.
     */
    YESEFTConfiguration savedConfig = new YESEFTConfiguration();
    Common common = new Common();
    Configuration myConfig1 = new Configuration();
    Configuration newConfig = new Configuration();
    String str = new String();
    /**
     * Index of the last instance; raised by one before each add, so during addinstancexml it is
     * the slot being written and the combo position of the new entry.
     */
    int newInstance;
    String newFolder;
    int xmlport;
    /**
     * Starts at count minus one, but each add replaces it with one more than the highest receipt
     * port yeseftConfig reports.
     */
    int xmlrecirptport;
    /**
     * Directory and port values of the instance being built. addinstancexml fills them and
     * writeDefault reads them, so they are null or zero until the first add.
     */
    String RecieptDir1;
    String InputDir1;
    int xmlrecirptport1;
    String OutputDir1;
    int xmlport1;
    /**
     * Number suffix of the newest instance folder: count minus one after construction (0 for an
     * empty list), raised on every press even when the cap of 100 refuses the add.
     */
    int prsntsize;
    int pinpadport;
    /**
     * Pinpad port picked for the new instance in addinstancexml.
     */
    int xpinpadport;
    /**
     * Home directory from the environment, or c:/YESEFT when that gives null; every file path in
     * this class is built under it.
     */
    String yesPayhome = null;
    String ChangeValue = "";
    XMLConfigurationWriter writer;
    String classpath;
    YESEFTConfig yeseftConfig;
    JLabel jlbmerchantid;
    String merchantID = null;
    String terminalID = null;
    int numberOfLogFiles = 0;
    String gratuityOption1;
    /**
     * Maxima taken from yeseftConfig around each add; addinstancexml places new ports above them.
     */
    int maxPinpadPort = 0;
    int maxIntraMessagePort = 0;

    public int getMaxIntraMessagePort() {
        return maxIntraMessagePort;
    }

    public void setMaxIntraMessagePort(int maxIntraMessagePort) {
        this.maxIntraMessagePort = maxIntraMessagePort;
    }

    public int getMaxPinpadPort() {
        return maxPinpadPort;
    }

    public void setMaxPinpadPort(int maxPinpadPort) {
        this.maxPinpadPort = maxPinpadPort;
    }

    public void setrefernceofyeseftconfig(YESEFTConfig yeseftconfig) {
        yeseftConfig = yeseftconfig;
    }

    public Instance() {
        yesPayhome = CommonUtil.getYESEFTHomeFromEnv();
        if (yesPayhome == null) {
            yesPayhome = "c:/YESEFT";
        }
        writer = new XMLConfigurationWriter(yesPayhome + "/conf/YESEFTConfiguration.xml");

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        jlbInstance = new JLabel("Select Instance     ");
        prsntsize = 0;
        jlbmerchantid = new JLabel();

        // A read failure is only logged. savedConfig keeps its freshly constructed value and the list
        // is sized from that.
        try {
            FileReader reader = CommonUtil.getFileReader(yesPayhome + "/conf/YESEFTConfiguration.xml");
            savedConfig = YESEFTConfiguration.unmarshal(reader);
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Configuration XML file does not exist; Instance()");
        }

        // Example: instance ids 0, 3 and 12 give Default, EasyVTerminal_03 and EasyVTerminal_12.
        // The combo index equals the list position, which setSelectedIndex(newInstance) later
        // relies on.
        int length = savedConfig.getInstanceConfigurationList().getInstanceConfigurationCount();
        String array[] = null;
        // With no instances the box still shows Default and every counter stays 0, so the first
        // press targets index 1.
        if (length == 0) {
            array = new String[1];
            array[0] = "Default";
        } else {
            array = new String[length];
            array[0] = "Default";
            for (int i = 0; i < savedConfig.getInstanceConfigurationList().getInstanceConfigurationCount(); i++) {
                int instanceId = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(i).getInstanceId();
                if (instanceId == 0) {
                    array[i] = "Default";
                } else if (instanceId < 10) {
                    array[i] = "EasyVTerminal_0" + instanceId;
                } else {
                    array[i] = "EasyVTerminal_" + instanceId;
                }
            }
            // For N instances each counter below becomes N-1, the index of the last entry; a press
            // then raises them to N, the index of the entry being added.
            prsntsize = savedConfig.getInstanceConfigurationList().getInstanceConfigurationCount();
            xmlport = prsntsize;
            xmlport--;

            pinpadport = prsntsize;
            pinpadport--;

            xmlrecirptport = prsntsize;
            xmlrecirptport--;


            newInstance = prsntsize;
            newInstance--;

            prsntsize--;
        }

        jcmbInstance = new JComboBox<String>(array);    // Combo bo for yesEFT ID

        jbAddnew = new JButton("Add New");
        jbAddnew.addActionListener(this);
        jbAddnew.setActionCommand("add");

        // Label, combo box, button and merchant-id label sit left to right in row 0 with the same
        // insets.
        c.insets = new Insets(2, 8, 10, 8);

        c.anchor = GridBagConstraints.LINE_START;
        c.gridx = 0;
        c.gridy = 0;
        add(jlbInstance, c);
        c.gridx = 1;
        add(jcmbInstance, c);
        c.gridx = 2;
        add(jbAddnew, c);
        c.gridx = 3;
        add(jlbmerchantid, c);
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Instance"));
    }

    /**
     * Counts commas and periods but ignores the count. It always returns yesPayhome, whatever the
     * argument.
     */
    public String ChangeSlesh(String chnage) {
        String value = chnage;
        int count;
        int checkcounter = 0;
        if (value != null && !value.trim().equals("")) {
            for (count = 0; count < value.length(); count++) {
                if (value.charAt(count) == ',' || value.charAt(count) == '.') {
                    checkcounter++;
                }
            }
        }
        return yesPayhome;
    }

    /**
     * Builds the folder name and combo label from prsntsize, zero-padded below 10: 7 gives
     * INSTANCE_07 and EasyVTerminal_07, and 23 gives INSTANCE_23 and EasyVTerminal_23.
     * CopyingFiles gets the folder name before setpropertiesdir reads that folder.
     */
    public void addtoComboBox() {
        if (prsntsize < 10) {
            newFolder = "INSTANCE_0" + prsntsize;
        } else {
            newFolder = "INSTANCE_" + prsntsize;
        }

        CopyingFiles cn = new CopyingFiles(newFolder);
        if (prsntsize < 10) {
            str = "EasyVTerminal_0" + prsntsize;
        } else {
            str = "EasyVTerminal_" + prsntsize;
        }
        // The item is appended only below 100, the same cap actionPerformed applies.
        if (prsntsize < 100) {
            jcmbInstance.addItem(str);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Raised before the cap check, so the value stays raised even when the press is refused.
        // Example: with 3 instances a press gives prsntsize, newInstance, xmlport and pinpadport
        // 3, folder INSTANCE_03 and XML port 10003.
        prsntsize++;
        if (prsntsize < 100) {
            addtoComboBox();
            newInstance++;
            xmlport++;
            // The receipt port does not use the counter; it is one above the highest receipt port
            // yeseftConfig reports.
            xmlrecirptport = yeseftConfig.getMaxReciptPortFromXML() + 1;
            pinpadport++;
            // These maxima must be set before addinstancexml, which compares the new intra-message
            // and pinpad ports against them. They are fetched again once the new entry is written.
            setMaxIntraMessagePort(yeseftConfig.getMaxIntraMsgPortFromXML());
            setMaxPinpadPort(yeseftConfig.getMaxPinpedPortFromXML());
            addinstancexml();
            setMaxIntraMessagePort(yeseftConfig.getMaxIntraMsgPortFromXML());
            setMaxPinpadPort(yeseftConfig.getMaxPinpedPortFromXML());
            // Must run after addtoComboBox, which sets newFolder and constructs CopyingFiles with
            // it.
            setpropertiesdir(newFolder);

            // newInstance equals the index of the item just appended, so this selects the new
            // entry.
            jcmbInstance.setSelectedIndex(newInstance);
            yeseftConfig.setInxml();
        } else {
            JOptionPane.showMessageDialog(null, "cannot add more new instances");
        }
    }

    /**
     * Writes a config with fixed defaults into the slot of the selected combo entry. Ports and
     * directories come from the fields that addinstancexml last set, plus xmlrecirptport. Before
     * the first add the directory fields are null and xmlport1 and xpinpadport are 0.
     */
    void writeDefault() {
        newConfig = new Configuration();
        newConfig.setClassPath(classpath);
        newConfig.setBaseDirectory(yesPayhome);
        newConfig.setVx670printerFlag(false);

        newConfig.setPrinter("HP LaserJet 6L");
        newConfig.setPrintReceiptFlag(true);
        newConfig.setExtendedDebug(false);
        newConfig.setTimeout(30);
        newConfig.setDebug(false);
        newConfig.setAskGratuity(false);
        newConfig.setPreConfigGratuity(false);
        newConfig.setGratuityOption1("0", "0", "0");
        newConfig.setPort(xmlport1);

        newConfig.setInputDir(InputDir1);
        newConfig.setOutputDir(OutputDir1);
        newConfig.setInterfaceMethod(0);
        newConfig.setReceiptDir(RecieptDir1);
        newConfig.setReceiptPort(xmlrecirptport);
        newConfig.setPinPadPort(xpinpadport);

        newConfig.setReceiptWidth(32);
        newConfig.setSendReceipt(false);
        newConfig.setAvsDetailsMandatory(true);
        newConfig.setAvsRuleIndex(0);
        newConfig.setUseAvsRules(false);
        newConfig.setNextrecieptno(1);
        newConfig.setEVTHost("127.0.0.1");
        newConfig.setEVTPort(9000);

        newConfig.setDeleteTransAfterMin(30);
        newConfig.setAllowSplit(false);
        newConfig.setAllowEqualSplit(false);
        newConfig.setIntraMessageFlag(false);
        newConfig.setIntraMessagePort(0);
        newConfig.setAutoUpgrade(true);
        newConfig.setShowConfirmTxnScreen(false);

        newConfig.setRemoteTableClosure(false);
        newConfig.setCashAtTable(false);
        newConfig.setOptWaiterId(false);
        newConfig.setAmountConfirmRequired(false);
        newConfig.setAskCashBack(false);
        newConfig.setCreditOnly(false);
        newConfig.setPrintMerchantReceipt(false);
        newConfig.setReadReceiptFile("E:/YESEFT/ReceiptBackup/");
        newConfig.setReadReceiptPort(6000);
        newConfig.setEposReceiptTimeOut(10);
        newConfig.setNumberOfLogFiles(20);
        writer.writeConfig(newConfig, jcmbInstance.getSelectedIndex(), null);
    }

    /**
     * Builds the new instance from instance 0 of a freshly read file, gives it its own directories
     * and ports, and writes it at index newInstance. It depends on the counters and maxima that
     * actionPerformed sets just before the call.
     */
    public void addinstancexml() {
        try {
            FileReader reader = CommonUtil.getFileReader(yesPayhome + "/conf/YESEFTConfiguration.xml");
            savedConfig = YESEFTConfiguration.unmarshal(reader);
            reader.close();
        } catch (Exception ex) {
            // When the read fails, the savedConfig loaded earlier stays in use, because the
            // assignment above is never reached.
            System.err.println("Configuration XML file does not exist; creating new configuration...");
        }

        // Every setting not derived below is copied from instance 0. An empty instance list throws
        // here, and so does a failed read that leaves savedConfig as the empty object it was
        // constructed as.
        Boolean printReceiptFlag = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintReceiptFlag();
        String printer = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getPrinter();

        int timeout = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getTimeout();

        Boolean debug = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getDebug();
        Boolean askGratuity = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getAskGratuity();
        Boolean preConfigGratuity = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getPreConfigGratuity();
        String gratuityOption = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getGratuityOption1();

        // The XML port is 10000 plus the counter: xmlport 3 gives 10003.
        xmlport1 = 10000 + xmlport;
        // Other directories of the new instance all point to yesPayhome/newFolder. The template
        // values read from instance 0 just above are overwritten here and not used.
        String templateInputDir = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getInputDir();
        InputDir1 = yesPayhome + "/" + newFolder;
        String templateOutputDir = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getOutputDir();
        OutputDir1 = yesPayhome + "/" + newFolder;
        int interfaceMethod = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getInterfaceMethod();
        String templateReceiptDir = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getReceiptDir();
        RecieptDir1 = yesPayhome + "/" + newFolder;
        int receiptWidth = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getReceiptWidth();
        xmlrecirptport1 = xmlrecirptport;


        Boolean sendReceipt = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getSendReceipt();

        Boolean avsDetailsMandatory = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getAvsDetailsMandatory();
        Boolean useAvsRules = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getUseAvsRules();
        int avsRuleIndex = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getAvsRuleIndex();

        Boolean extendedDebug = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getExtendedDebug();
        Boolean amtConfReq = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getAmountConfirmRequired();
        Boolean askCashBack = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getAskCashBack();
        Boolean creditOnly = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getCreditOnly();
        String language = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getLanguage();
        String country = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getCountry();
        Boolean merchantReceipt = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintMerchantReceipt();
        Boolean presetNoFlag = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getPresetNoFlag();
        Boolean printDuplicateReceipt = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintDuplicateReceipt();
        Boolean custReceiptPrompt = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getCustRecepitPrompt();
        Boolean allowSplit = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getAllowSplit();
        Boolean allowEqualSplit = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getAllowEqualSplit();
        int intraMessagePort = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getIntraMessagePort();
        Boolean intraMsgFlag = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getIntraMessageFlag();

        Boolean showConfirmTxnScreen = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getShowConfirmTxnScreen();
        int eposReceiptTimeout = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getEposReceiptTimeOut();
        Boolean remoteTableClosure = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getRemoteTableClosure();
        Boolean cashAtTable = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getCashAtTable();
        Boolean optWaiterId = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getOptWaiterId();
        Boolean waiterId = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getWaiterId();

        String comport = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getComport();

        // 8000 + xmlport is used only when it is above the known maximum. For xmlport 3, a maximum
        // of 8005 gives 8006 and a maximum of 8001 gives 8003.
        intraMessagePort = 8000 + xmlport;
        if (intraMessagePort <= getMaxIntraMessagePort()) {
            intraMessagePort = getMaxIntraMessagePort() + 1;
        }

        // The value that stays is getMaxPinpadPort() + 1: a maximum of 5004 gives 5005.
        xpinpadport = 5000 + pinpadport;
        xpinpadport = getMaxPinpadPort() + 1;
        int readReceiptPort = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getReadReceiptPort();
        // The read-receipt port comes from the counter, not from instance 0: pinpadport 3 gives
        // 6003.
        readReceiptPort = 6000 + pinpadport;
        String readReceiptDir = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getReadReceiptFile();
        Boolean checkReadReceipt = savedConfig.getInstanceConfigurationList().getInstanceConfiguration(0).getCheckReadReceipt();

        newConfig = new Configuration();
        newConfig.setCheckReadReceipt(checkReadReceipt);
        newConfig.setReadReceiptPort(readReceiptPort);
        newConfig.setReadReceiptFile(readReceiptDir);

        newConfig.setTimeout(timeout);

        newConfig.setSendReceipt(sendReceipt);
        newConfig.setReceiptPort(xmlrecirptport1);


        newConfig.setDebug(debug);
        newConfig.setExtendedDebug(extendedDebug);
        newConfig.setAskGratuity(askGratuity);
        newConfig.setPreConfigGratuity(preConfigGratuity);
        // The gratuity string of instance 0 needs at least three comma-separated parts, or get(1)
        // or get(2) throws; "5,10,15" yields 5, 10 and 15. A null string throws on split.
        List<String> GratuityListOption = Arrays.asList(gratuityOption.split(","));
        String Gratuity1 = GratuityListOption.get(0);
        String Gratuity2 = GratuityListOption.get(1);
        String Gratuity3 = GratuityListOption.get(2);
        newConfig.setGratuityOption1(Gratuity1, Gratuity2, Gratuity3);

        newConfig.setInterfaceMethod(interfaceMethod);
        newConfig.setPort(xmlport1);
        newConfig.setReceiptDir(RecieptDir1);
        newConfig.setReceiptWidth(receiptWidth);
        newConfig.setUseAvsRules(useAvsRules);
        newConfig.setAvsDetailsMandatory(avsDetailsMandatory);
        newConfig.setAvsRuleIndex(avsRuleIndex);
        newConfig.setNextrecieptno(1);
        newConfig.setPrintReceiptFlag(printReceiptFlag);
        newConfig.setPrinter(printer);
        newConfig.setInputDir(InputDir1);
        newConfig.setOutputDir(OutputDir1);
        newConfig.setAmountConfirmRequired(amtConfReq);
        newConfig.setAskCashBack(askCashBack);
        newConfig.setCreditOnly(creditOnly);
        newConfig.setLanguage(language);
        newConfig.setCountry(country);
        newConfig.setComport(comport);
        newConfig.setPrintMerchantReceipt(merchantReceipt);
        newConfig.setPresetNoFlag(presetNoFlag);
        newConfig.setPrintDuplicateReceipt(printDuplicateReceipt);
        newConfig.setCustRecepitPrompt(custReceiptPrompt);
        newConfig.setAllowSplit(allowSplit);
        newConfig.setAllowEqualSplit(allowEqualSplit);
        // Selectedpinpad is read right after this call for the new index.
        yeseftConfig.getSelectedpinpad(newInstance);
        // The intra-message port is kept only when the pinpad name starts with P400; any other
        // pinpad gets 0.
        if (yeseftConfig.Selectedpinpad.startsWith("P400")) {
            newConfig.setIntraMessagePort(intraMessagePort);
        } else {
            newConfig.setIntraMessagePort(0);
        }

        // A pinpad port is set only when the name ends in IP or CHM; other pinpads get 0.
        if (yeseftConfig.Selectedpinpad.endsWith("IP") || yeseftConfig.Selectedpinpad.endsWith("CHM")) {
            newConfig.setPinPadPort(xpinpadport);
        } else {
            newConfig.setPinPadPort(0);
        }
        newConfig.setIntraMessageFlag(intraMsgFlag);
        newConfig.setShowConfirmTxnScreen(showConfirmTxnScreen);
        newConfig.setRemoteTableClosure(remoteTableClosure);
        newConfig.setCashAtTable(cashAtTable);
        newConfig.setOptWaiterId(optWaiterId);
        newConfig.setWaiterId(waiterId);
        newConfig.setEposReceiptTimeOut(eposReceiptTimeout);

        // Written at index newInstance, the same position the combo entry was appended at.
        writer.writeConfig(newConfig, newInstance, null);

    }

    /**
     * Sets properties.directory in the folder's terminal.properties to that folder's properties
     * directory and keeps any other keys that load. With home c:/YESEFT and INSTANCE_03 the value
     * is c:/YESEFT/INSTANCE_03/properties. If the load fails, props stays empty, so the stored
     * file holds only this key. Write failures are swallowed as well.
     */
    public void setpropertiesdir(String newFolder) {

        Properties props = new Properties();

        try {
            String properfile = yesPayhome + "/" + newFolder + "/properties/terminal.properties";
            props.load(new FileInputStream(properfile));
        } catch (IOException ex) {
        }

        try {
            String res = yesPayhome + "/" + newFolder + "/properties";
            props.setProperty("properties.directory", res);
            props.store(new FileOutputStream(yesPayhome + "/" + newFolder + "/properties/terminal.properties"), null);
        } catch (IOException ex) {
        }
    }
}
