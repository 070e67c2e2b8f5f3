/*
 * Builds the instance-properties panel, a JTabbedPane of seven settings tabs, each with an Alt
 * mnemonic that matches the underlined letter in its HTML title. Before the upgrade tab is
 * created, it reads version.txt from the product home into YESEFTConfig.VersionForCountry, which
 * SoftwareUpgrade then shows in its label. main shows the panel alone in a frame that exits the
 * program on close.
 */
package config;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EtchedBorder;

import yes.yeseft.Version;
import yes.yeseft.util.CommonUtil;

public class TabbedPane extends JPanel   {
	General objGeneral;
	Interfacing objInterfacing ;
	Receipt objReceipt;
	AVSRules objAVS;
	Hospitality objHospitality;
	SoftwareUpgrade objSoftwareUpgrade;
	IntraMessageTab objIntraMessageTab;
	Canadian objCanadian;
	JTabbedPane tabpane = new JTabbedPane();
	
	public TabbedPane() {
		objGeneral=new General();
		objInterfacing=new Interfacing();
		objReceipt=new Receipt();
		objAVS=new AVSRules();
		objHospitality=new Hospitality();
		// This must run before new SoftwareUpgrade(), whose constructor copies VersionForCountry
		// into its label.
		softwareUpgradeVersion();
		objSoftwareUpgrade=new SoftwareUpgrade();
		objIntraMessageTab=new IntraMessageTab();
		objCanadian=new Canadian();
		
		String generalHeading = "<html><u>G</u>eneral</html>";	
		tabpane.addTab(  generalHeading, objGeneral );
		// Mnemonic indices follow the order of addTab calls, so inserting a tab shifts every later
		// index.
		tabpane.setMnemonicAt( 0, KeyEvent.VK_G);
		String interfacingHeading = "<html><u>I</u>nterfacing</html>";
		tabpane.addTab( interfacingHeading ,objInterfacing);
		tabpane.setMnemonicAt( 1, KeyEvent.VK_I);
		String receiptHeading = "<html><u>R</u>eceipt</html>";
		tabpane.addTab(receiptHeading ,objReceipt);
		tabpane.setMnemonicAt( 2, KeyEvent.VK_R);
		String avsRules = "<html>A<u>V</u>S Rules</html>";
		tabpane.addTab(avsRules ,objAVS);
		tabpane.setMnemonicAt( 3, KeyEvent.VK_V);
		String hospitalityHeading = "<html><u>H</u>ospitality</html>";	
		tabpane.addTab(hospitalityHeading ,objHospitality);
		tabpane.setMnemonicAt(4,KeyEvent.VK_H);
		
		String swUpgrade = "<html>Software <u>U</u>pgrade</html>";	
		tabpane.addTab(swUpgrade ,objSoftwareUpgrade);
		tabpane.setMnemonicAt(5,KeyEvent.VK_U);
		
		String intraMessageHeading = "<html>Intra <u>M</u>essage</html>";	
		tabpane.addTab(intraMessageHeading ,objIntraMessageTab);
		tabpane.setMnemonicAt(6,KeyEvent.VK_M);
		add(tabpane);
		setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Instance Properties"));
		
	}
	
	public static void main(String[] args)  {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE );
		JComponent cpane =new TabbedPane();
		cpane.setOpaque(true);
		    frame.setContentPane(cpane);
		    frame.pack( );
		    frame.setVisible( true );
		}
	
	private  void softwareUpgradeVersion(){
		String VersionFromDB = "";
		FileInputStream fstream = null;
		String dirName = "";
		try{
			dirName = CommonUtil.getYESEFTHomeFromEnv();
			if(dirName == null) {
				// With no home directory from the environment, c:/YESEFT is used.
				dirName ="c:/YESEFT";
			}
			File versionFile=CommonUtil.getFile(dirName+"/version.txt");
			// A missing version file is created empty, so the version read below becomes an empty
			// string instead of raising an IOException.
			if(!versionFile.exists()) {
					versionFile.createNewFile();
			}
			Version versionObj = new Version();
			fstream = new FileInputStream(dirName+"/version.txt");
			// The whole content is used as the version exactly as read, including any trailing
			// newline.
			byte[] in= new byte[fstream.available()];
			int x= fstream.read(in);
			VersionFromDB = new String(in);
			YESEFTConfig.VersionForCountry = VersionFromDB;
			System.out.println("VersionForCountry :: "+YESEFTConfig.VersionForCountry);
		}
		catch(IOException ioException ){
			// Any IOException, including a failure to create the file, falls back to the built-in
			// version from Version.getVersion().
			YESEFTConfig.VersionForCountry = yes.yeseft.Version.getVersion();
			ioException.printStackTrace();
		}
		finally{
			try
			{
				if(fstream != null)
					fstream.close();
			}
			catch(IOException e)
			{				
			}
		}
	}
}
