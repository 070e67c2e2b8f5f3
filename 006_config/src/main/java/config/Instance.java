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
    String yesPayhome1 = null;
    String ChangeValue = "";
    XMLConfigurationWriter writer;
    String classpath;
    YESEFTConfig yeseftconfig3;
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
        yeseftconfig3 = yeseftconfig;
    }

    public Instance() {
        // Falls back to c:/YESEFT when the environment gives no home directory. All config paths
        // below are built from this base.
        yesPayhome1 = CommonUtil.getYESEFTHomeFromEnv();
        if (yesPayhome1 == null) {
            yesPayhome1 = "c:/YESEFT";
        }
        writer = new XMLConfigurationWriter(yesPayhome1 + "/conf/YESEFTConfiguration.xml");

        setLayout(new GridBagLayout());

        GridBagConstraints c = new GridBagConstraints();

        jlbInstance = new JLabel("Select Instance     ");
        prsntsize = 0;
        jlbmerchantid = new JLabel();

        // A read failure is only logged. config1 keeps its freshly constructed value and the list
        // is sized from that.
        try {
            FileReader reader = CommonUtil.getFileReader(yesPayhome1 + "/conf/YESEFTConfiguration.xml");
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
     * Counts commas and periods but ignores the count. It always returns yesPayhome1, whatever the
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
        return yesPayhome1;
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
            xmlrecirptport = yeseftconfig3.getMaxReciptPortFromXML() + 1;
            pinpadport++;
            // Maxima are cached before addinstancexml, which reads them through the getters. They
            // are refreshed after the write so the next addition sees the new instance's ports.
            setMaxIntraMessagePort(yeseftconfig3.getMaxIntraMsgPortFromXML());
            setMaxPinpadPort(yeseftconfig3.getMaxPinpedPortFromXML());
            addinstancexml();
            setMaxIntraMessagePort(yeseftconfig3.getMaxIntraMsgPortFromXML());
            setMaxPinpadPort(yeseftconfig3.getMaxPinpedPortFromXML());
            setpropertiesdir(newFolder);

            // newInstance equals the index of the entry just appended, provided the combo list and
            // the XML stayed in step.
            jcmbInstance.setSelectedIndex(newInstance);
            yeseftconfig3.setInxml();
        } else {
            JOptionPane.showMessageDialog(null, "cannot add more new instances");
        }
    }

    /**
     * Writes a fixed default configuration at the currently selected combo index. Ports and
     * directories come from fields that addinstancexml fills, so it depends on that having run.
     */
    void writeDefault() {
        String LogoFile12 = yesPayhome1 + "/yespay_logo.jpg";
        myConfig4 = new Configuration();
        myConfig4.setClassPath(classpath);
        myConfig4.setBaseDirectory(yesPayhome1);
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
            FileReader reader = CommonUtil.getFileReader(yesPayhome1 + "/conf/YESEFTConfiguration.xml");
            config1 = YESEFTConfiguration.unmarshal(reader);
            reader.close();
        } catch (Exception ex) {
            System.err.println("Configuration XML file does not exist; creating new configuration...");
        }

        String LogoFile12 = yesPayhome1 + "/yespay_logo.jpg";
        // Every setting not derived below is copied from instance 0. An empty instance list throws
        // here, and so does a failed read that leaves config1 as the empty object it was
        // constructed as.
        Boolean PrintReciept12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintReceiptFlag();
        String printer12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrinter();

        int Timeout12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getTimeout();

        Boolean Mode12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getDebug();
        Boolean Ask12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAskGratuity();
        Boolean preConfigGratuity12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPreConfigGratuity();
        String GratuityOptionOne12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getGratuityOption1();
        Boolean ReferralWarning12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getReferralWarning();

        // The listening port is 10000 + xmlport, so the instance at index 3 listens on 10003.
        xmlport1 = 10000 + xmlport;
        // Other directories of the new instance all point to yesPayhome1/newFolder. The template
        // values read from instance 0 just above are overwritten here and not used.
        String InputDir12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getInputDir();
        InputDir1 = yesPayhome1 + "/" + newFolder;
        String OutputDir12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getOutputDir();
        OutputDir1 = yesPayhome1 + "/" + newFolder;
        int InterfaceMathod12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getInterfaceMethod();
        String RecieptDir12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getReceiptDir();
        RecieptDir1 = yesPayhome1 + "/" + newFolder;
        int RecieptWidth12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getReceiptWidth();
        xmlrecirptport1 = xmlrecirptport;


        Boolean sendReciept12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getSendReceipt();

        int deletetransaftermin12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getDeleteTransAfterMin();
        Boolean Details12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAvsDetailsMandatory();
        Boolean UseAvs12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getUseAvsRules();
        int RuleIndex12 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAvsRuleIndex();

        Boolean extendedDebug = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getExtendedDebug();
        Boolean amtConfReq = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAmountConfirmRequired();
        Boolean askCashBack = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAskCashBack();
        Boolean creditOnly = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCreditOnly();
        String language = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getLanguage();
        String country = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCountry();
        Boolean merchantReceipt = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintMerchantReceipt();
        Boolean presetNoFlag3 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPresetNoFlag();
        Boolean printDuplicateReceipt3 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getPrintDuplicateReceipt();
        Boolean custReceiptPrompt3 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCustRecepitPrompt();
        Boolean allowSplitf = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAllowSplit();
        Boolean allowEqualSplitf = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getAllowEqualSplit();
        int intraMessagePort = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getIntraMessagePort();
        Boolean intraMsgFlag = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getIntraMessageFlag();

        Boolean showConformf = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getShowConfirmTxnScreen();
        int eposReceiptTimeout = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getEposReceiptTimeOut();
        Boolean remoteTableClosure = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getRemoteTableClosure();
        Boolean cashAtTable = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getCashAtTable();
        Boolean optWaiterId = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getOptWaiterId();
        Boolean waiterId = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getWaiterId();

        String comport1 = config1.getInstanceConfigurationList().getInstanceConfiguration(0).getComport();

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

        myConfig4.setTimeout(Timeout12);

        myConfig4.setSendReceipt(sendReciept12);
        myConfig4.setReceiptPort(xmlrecirptport1);


        myConfig4.setDebug(Mode12);
        myConfig4.setExtendedDebug(extendedDebug);
        myConfig4.setAskGratuity(Ask12);
        myConfig4.setPreConfigGratuity(preConfigGratuity12);
        // The gratuity option is a comma-separated string. Fewer than three parts makes get(1) or
        // get(2) throw IndexOutOfBoundsException and nothing is written.
        List<String> GratuityListOption = Arrays.asList(GratuityOptionOne12.split(","));
        String Gratuity1 = GratuityListOption.get(0);
        String Gratuity2 = GratuityListOption.get(1);
        String Gratuity3 = GratuityListOption.get(2);
        myConfig4.setGratuityOption1(Gratuity1, Gratuity2, Gratuity3);

        myConfig4.setInterfaceMethod(InterfaceMathod12);
        myConfig4.setPort(xmlport1);
        myConfig4.setReceiptDir(RecieptDir1);
        myConfig4.setReceiptWidth(RecieptWidth12);
        myConfig4.setUseAvsRules(UseAvs12);
        myConfig4.setAvsDetailsMandatory(Details12);
        myConfig4.setAvsRuleIndex(RuleIndex12);
        myConfig4.setNextrecieptno(1);
        myConfig4.setPrintReceiptFlag(PrintReciept12);
        myConfig4.setPrinter(printer12);
        myConfig4.setInputDir(InputDir1);
        myConfig4.setOutputDir(OutputDir1);
        myConfig4.setAmountConfirmRequired(amtConfReq);
        myConfig4.setAskCashBack(askCashBack);
        myConfig4.setCreditOnly(creditOnly);
        myConfig4.setLanguage(language);
        myConfig4.setCountry(country);
        myConfig4.setComport(comport1);
        myConfig4.setPrintMerchantReceipt(merchantReceipt);
        myConfig4.setPresetNoFlag(presetNoFlag3);
        myConfig4.setPrintDuplicateReceipt(printDuplicateReceipt3);
        myConfig4.setCustRecepitPrompt(custReceiptPrompt3);
        myConfig4.setAllowSplit(allowSplitf);
        myConfig4.setAllowEqualSplit(allowEqualSplitf);
        // This call sets Selectedpinpad for the new instance before the checks below. If the two
        // lines are swapped, the checks see the previous selection.
        yeseftconfig3.getSelectedpinpad(newInstance);
        // Only pinpads whose name starts with "P400" get an intra-message port. All others store
        // 0.
        if (yeseftconfig3.Selectedpinpad.startsWith("P400")) {
            myConfig4.setIntraMessagePort(intraMessagePort);
        } else {
            myConfig4.setIntraMessagePort(0);
        }

        // Only pinpads ending in "IP" or "CHM" get a pinpad port. All others store 0.
        if (yeseftconfig3.Selectedpinpad.endsWith("IP") || yeseftconfig3.Selectedpinpad.endsWith("CHM")) {
            myConfig4.setPinPadPort(xpinpadport);
        } else {
            myConfig4.setPinPadPort(0);
        }
        myConfig4.setIntraMessageFlag(intraMsgFlag);
        myConfig4.setShowConfirmTxnScreen(showConformf);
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
            String properfile = yesPayhome1 + "/" + newFolder + "/properties/terminal.properties";
            props.load(new FileInputStream(properfile));
        } catch (IOException ex) {
        }

        try {
            String res = yesPayhome1 + "/" + newFolder + "/properties";
            props.setProperty("properties.directory", res);
            // Replaces the whole file with the loaded properties plus the new key. Write errors
            // are ignored silently.
            props.store(new FileOutputStream(yesPayhome1 + "/" + newFolder + "/properties/terminal.properties"), null);
        } catch (IOException ex) {
        }
    }
}
