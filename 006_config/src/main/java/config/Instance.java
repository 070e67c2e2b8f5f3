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
    YESEFTConfiguration config1 = new YESEFTConfiguration();
    Common common = new Common();
    Configuration myConfig1 = new Configuration();
    Configuration myConfig4 = new Configuration();
    String str = new String();
    int newInstance;
    String newFolder;
    int xmlport;
    int xmlrecirptport;
    String RecieptDir1;
    String InputDir1;
    int xmlrecirptport1;
    String OutputDir1;
    int xmlport1;
    int prsntsize;
    int pinpadport;
    int xpinpadport;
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
        // Falls back to c:/YESEFT when the environment gives no home directory. All config paths
        // below are built from this base.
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

        // A read failure is only logged. config1 keeps its freshly constructed value and the list
        // is sized from that.
        try {
            FileReader reader = CommonUtil.getFileReader(yesPayhome + "/conf/YESEFTConfiguration.xml");
            config1 = YESEFTConfiguration.unmarshal(reader);
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("Configuration XML file does not exist; Instance()");
        }

        // A count of 0 still shows a single "Default" entry. Otherwise there is one entry per
        // stored instance, and index i matches XML index i.
        int length = config1.getInstanceConfigurationList().getInstanceConfigurationCount();
        String array[] = null;
        if (length == 0) {
            array = new String[1];
            array[0] = "Default";
        } else {
            array = new String[length];
            array[0] = "Default";
            for (int i = 0; i < config1.getInstanceConfigurationList().getInstanceConfigurationCount(); i++) {
                int str = config1.getInstanceConfigurationList().getInstanceConfiguration(i).getInstanceId();
                if (str == 0) {
                    // Instance id 0 is shown as "Default". Other ids are zero-padded to two
                    // digits, so 7 becomes "EasyVTerminal_07" and 12 becomes "EasyVTerminal_12".
                    array[i] = "Default";
                } else if (str < 10) {
                    array[i] = "EasyVTerminal_0" + str;
                } else {
                    array[i] = "EasyVTerminal_" + str;
                }
            }
            // All counters start at count - 1, the last existing index. actionPerformed
            // pre-increments them, so the first new instance gets index count.
            prsntsize = config1.getInstanceConfigurationList().getInstanceConfigurationCount();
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
     * The folder and label share the same zero-padded number, so prsntsize 5 gives "INSTANCE_05"
     * and "EasyVTerminal_05". The CopyingFiles constructor runs before the combo entry is added.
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
        // The combo entry is only added below 100, which matches the limit in actionPerformed.
        if (prsntsize < 100) {
            jcmbInstance.addItem(str);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // prsntsize is raised first so addtoComboBox names the new folder and entry after the
        // incremented value. Counts of 100 or more are refused and the counter stays raised.
        prsntsize++;
        if (prsntsize < 100) {
            addtoComboBox();
            newInstance++;
            xmlport++;
            // The receipt port is one above the highest in the XML. It is not derived from the
            // instance index, so gaps left by removed instances are not reused.
            xmlrecirptport = yeseftConfig.getMaxReciptPortFromXML() + 1;
            pinpadport++;
            // Maxima are cached before addinstancexml, which reads them through the getters. They
            // are refreshed after the write so the next addition sees the new instance's ports.
            setMaxIntraMessagePort(yeseftConfig.getMaxIntraMsgPortFromXML());
            setMaxPinpadPort(yeseftConfig.getMaxPinpedPortFromXML());
            addinstancexml();
            setMaxIntraMessagePort(yeseftConfig.getMaxIntraMsgPortFromXML());
            setMaxPinpadPort(yeseftConfig.getMaxPinpedPortFromXML());
            setpropertiesdir(newFolder);

            // newInstance equals the index of the entry just appended, provided the combo list and
            // the XML stayed in step.
            jcmbInstance.setSelectedIndex(newInstance);
            yeseftConfig.setInxml();
        } else {
            JOptionPane.showMessageDialog(null, "cannot add more new instances");
        }
    }

    /**
     * Writes a fixed default configuration at the currently selected combo index. Ports and
     * directories come from fields that addinstancexml fills, so it depends on that having run.
     */
    void writeDefault() {
        myConfig4 = new Configuration();
        myConfig4.setClassPath(classpath);
        myConfig4.setBaseDirectory(yesPayhome);
        myConfig4.setVx670printerFlag(false);

        myConfig4.setPrinter("HP LaserJet 6L");
        myConfig4.setPrintReceiptFlag(true);
        myConfig4.setExtendedDebug(false);
        myConfig4.setTimeout(30);
        myConfig4.setDebug(false);
        myConfig4.setAskGratuity(false);
        myConfig4.setPreConfigGratuity(false);
        myConfig4.setGratuityOption1("0", "0", "0");
        myConfig4.setPort(xmlport1);

        myConfig4.setInputDir(InputDir1);
        myConfig4.setOutputDir(OutputDir1);
        myConfig4.setInterfaceMethod(0);
        myConfig4.setReceiptDir(RecieptDir1);
        myConfig4.setReceiptPort(xmlrecirptport);
        myConfig4.setPinPadPort(xpinpadport);

        myConfig4.setReceiptWidth(32);
        myConfig4.setSendReceipt(false);
        myConfig4.setAvsDetailsMandatory(true);
        myConfig4.setAvsRuleIndex(0);
        myConfig4.setUseAvsRules(false);
        myConfig4.setNextrecieptno(1);
        myConfig4.setEVTHost("127.0.0.1");
        myConfig4.setEVTPort(9000);

        myConfig4.setDeleteTransAfterMin(30);
        myConfig4.setAllowSplit(false);
        myConfig4.setAllowEqualSplit(false);
        myConfig4.setIntraMessageFlag(false);
        myConfig4.setIntraMessagePort(0);
        myConfig4.setAutoUpgrade(true);
        myConfig4.setShowConfirmTxnScreen(false);

        myConfig4.setRemoteTableClosure(false);
        myConfig4.setCashAtTable(false);
        myConfig4.setOptWaiterId(false);
        myConfig4.setAmountConfirmRequired(false);
        myConfig4.setAskCashBack(false);
        myConfig4.setCreditOnly(false);
        myConfig4.setPrintMerchantReceipt(false);
        myConfig4.setReadReceiptFile("E:/YESEFT/ReceiptBackup/");
        myConfig4.setReadReceiptPort(6000);
        myConfig4.setEposReceiptTimeOut(10);
        myConfig4.setNumberOfLogFiles(20);
        writer.writeConfig(myConfig4, jcmbInstance.getSelectedIndex(), null);
    }

    /**
     * Re-reads the XML so the template reflects the latest saved state, then writes a full
     * Configuration for index newInstance. Port fields must be set by actionPerformed before this
     * runs.
     */
    public void addinstancexml() {
        try {
            FileReader reader = CommonUtil.getFileReader(yesPayhome + "/conf/YESEFTConfiguration.xml");
            config1 = YESEFTConfiguration.unmarshal(reader);
            reader.close();
        } catch (Exception ex) {
            System.err.println("Configuration XML file does not exist; creating new configuration...");
        }

        // Every setting not derived below is copied from instance 0. An empty instance list throws
        // here, and so does a failed read that leaves config1 as the empty object it was
        // constructed as.
        Boolean printReceiptFlag = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintReceiptFlag();
        String printer = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrinter();

        int timeout = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getTimeout();

        Boolean debug = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getDebug();
        Boolean askGratuity = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAskGratuity();
        Boolean preConfigGratuity = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPreConfigGratuity();
        String gratuityOption = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getGratuityOption1();

        // The listening port is 10000 + xmlport, so the instance at index 3 listens on 10003.
        xmlport1 = 10000 + xmlport;
        // Other directories of the new instance all point to yesPayhome/newFolder. The template
        // values read from instance 0 just above are overwritten here and not used.
        String templateInputDir = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getInputDir();
        InputDir1 = yesPayhome + "/" + newFolder;
        String templateOutputDir = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getOutputDir();
        OutputDir1 = yesPayhome + "/" + newFolder;
        int interfaceMethod = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getInterfaceMethod();
        String templateReceiptDir = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getReceiptDir();
        RecieptDir1 = yesPayhome + "/" + newFolder;
        int receiptWidth = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getReceiptWidth();
        xmlrecirptport1 = xmlrecirptport;


        Boolean sendReceipt = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getSendReceipt();

        Boolean avsDetailsMandatory = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAvsDetailsMandatory();
        Boolean useAvsRules = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getUseAvsRules();
        int avsRuleIndex = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAvsRuleIndex();

        Boolean extendedDebug = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getExtendedDebug();
        Boolean amtConfReq = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAmountConfirmRequired();
        Boolean askCashBack = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAskCashBack();
        Boolean creditOnly = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCreditOnly();
        String language = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getLanguage();
        String country = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCountry();
        Boolean merchantReceipt = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintMerchantReceipt();
        Boolean presetNoFlag = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPresetNoFlag();
        Boolean printDuplicateReceipt = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintDuplicateReceipt();
        Boolean custReceiptPrompt = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCustRecepitPrompt();
        Boolean allowSplit = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAllowSplit();
        Boolean allowEqualSplit = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAllowEqualSplit();
        int intraMessagePort = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getIntraMessagePort();
        Boolean intraMsgFlag = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getIntraMessageFlag();

        Boolean showConfirmTxnScreen = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getShowConfirmTxnScreen();
        int eposReceiptTimeout = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getEposReceiptTimeOut();
        Boolean remoteTableClosure = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getRemoteTableClosure();
        Boolean cashAtTable = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCashAtTable();
        Boolean optWaiterId = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getOptWaiterId();
        Boolean waiterId = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getWaiterId();

        String comport = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getComport();

        // Intra-message port starts at 8000 + xmlport but is raised above the highest port already
        // in the XML. For example, with xmlport 3 and a stored maximum of 8005, the result is 8006
        // rather than 8003.
        intraMessagePort = 8000 + xmlport;
        if (intraMessagePort <= getMaxIntraMessagePort()) {
            intraMessagePort = getMaxIntraMessagePort() + 1;
        }

        // This 5000-based value is overwritten on the next line. The pinpad port is always one
        // above the highest pinpad port recorded in the XML, as cached by actionPerformed before
        // this call.
        xpinpadport = 5000 + pinpadport;
        xpinpadport = getMaxPinpadPort() + 1;
        int readReceiptPort = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getReadReceiptPort();
        // The read-receipt port read from instance 0 is replaced. It is 6000 + pinpadport, so the
        // third added instance (pinpadport 3) gets 6003.
        readReceiptPort = 6000 + pinpadport;
        String readReceiptDir = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getReadReceiptFile();
        Boolean checkReadReceipt = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCheckReadReceipt();

        myConfig4 = new Configuration();
        myConfig4.setCheckReadReceipt(checkReadReceipt);
        myConfig4.setReadReceiptPort(readReceiptPort);
        myConfig4.setReadReceiptFile(readReceiptDir);

        myConfig4.setTimeout(timeout);

        myConfig4.setSendReceipt(sendReceipt);
        myConfig4.setReceiptPort(xmlrecirptport1);


        myConfig4.setDebug(debug);
        myConfig4.setExtendedDebug(extendedDebug);
        myConfig4.setAskGratuity(askGratuity);
        myConfig4.setPreConfigGratuity(preConfigGratuity);
        // The gratuity option is a comma-separated string. Fewer than three parts makes get(1) or
        // get(2) throw IndexOutOfBoundsException and nothing is written.
        List<String> GratuityListOption = Arrays.asList(gratuityOption.split(","));
        String Gratuity1 = GratuityListOption.get(0);
        String Gratuity2 = GratuityListOption.get(1);
        String Gratuity3 = GratuityListOption.get(2);
        myConfig4.setGratuityOption1(Gratuity1, Gratuity2, Gratuity3);

        myConfig4.setInterfaceMethod(interfaceMethod);
        myConfig4.setPort(xmlport1);
        myConfig4.setReceiptDir(RecieptDir1);
        myConfig4.setReceiptWidth(receiptWidth);
        myConfig4.setUseAvsRules(useAvsRules);
        myConfig4.setAvsDetailsMandatory(avsDetailsMandatory);
        myConfig4.setAvsRuleIndex(avsRuleIndex);
        myConfig4.setNextrecieptno(1);
        myConfig4.setPrintReceiptFlag(printReceiptFlag);
        myConfig4.setPrinter(printer);
        myConfig4.setInputDir(InputDir1);
        myConfig4.setOutputDir(OutputDir1);
        myConfig4.setAmountConfirmRequired(amtConfReq);
        myConfig4.setAskCashBack(askCashBack);
        myConfig4.setCreditOnly(creditOnly);
        myConfig4.setLanguage(language);
        myConfig4.setCountry(country);
        myConfig4.setComport(comport);
        myConfig4.setPrintMerchantReceipt(merchantReceipt);
        myConfig4.setPresetNoFlag(presetNoFlag);
        myConfig4.setPrintDuplicateReceipt(printDuplicateReceipt);
        myConfig4.setCustRecepitPrompt(custReceiptPrompt);
        myConfig4.setAllowSplit(allowSplit);
        myConfig4.setAllowEqualSplit(allowEqualSplit);
        // This call sets Selectedpinpad for the new instance before the checks below. If the two
        // lines are swapped, the checks see the previous selection.
        yeseftConfig.getSelectedpinpad(newInstance);
        // Only pinpads whose name starts with "P400" get an intra-message port. All others store
        // 0.
        if (yeseftConfig.Selectedpinpad.startsWith("P400")) {
            myConfig4.setIntraMessagePort(intraMessagePort);
        } else {
            myConfig4.setIntraMessagePort(0);
        }

        // Only pinpads ending in "IP" or "CHM" get a pinpad port. All others store 0.
        if (yeseftConfig.Selectedpinpad.endsWith("IP") || yeseftConfig.Selectedpinpad.endsWith("CHM")) {
            myConfig4.setPinPadPort(xpinpadport);
        } else {
            myConfig4.setPinPadPort(0);
        }
        myConfig4.setIntraMessageFlag(intraMsgFlag);
        myConfig4.setShowConfirmTxnScreen(showConfirmTxnScreen);
        myConfig4.setRemoteTableClosure(remoteTableClosure);
        myConfig4.setCashAtTable(cashAtTable);
        myConfig4.setOptWaiterId(optWaiterId);
        myConfig4.setWaiterId(waiterId);
        myConfig4.setEposReceiptTimeOut(eposReceiptTimeout);

        writer.writeConfig(myConfig4, newInstance, null);

    }

    /**
     * Points properties.directory in the instance's terminal.properties at its own properties
     * folder.
     */
    public void setpropertiesdir(String newFolder) {

        Properties props = new Properties();

        // A missing or unreadable file is ignored, so the store below then writes a file holding
        // only properties.directory.
        try {
            String properfile = yesPayhome + "/" + newFolder + "/properties/terminal.properties";
            props.load(new FileInputStream(properfile));
        } catch (IOException ex) {
        }

        try {
            String res = yesPayhome + "/" + newFolder + "/properties";
            props.setProperty("properties.directory", res);
            // Replaces the whole file with the loaded properties plus the new key. Write errors
            // are ignored silently.
            props.store(new FileOutputStream(yesPayhome + "/" + newFolder + "/properties/terminal.properties"), null);
        } catch (IOException ex) {
        }
    }
}
