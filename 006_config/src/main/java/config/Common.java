/*
 * Builds the "Common" settings panel. It has classpath and base directory fields that default from
 * the home directory read from the environment, a fixed environment label, and linked language and
 * country combo boxes whose starting lists depend on the static YESEFTConfig.Hospitalityflag. Two
 * listeners keep the lists in step: in Hospitalityflag mode a language choice narrows the country
 * list, and outside it a country choice rebuilds the pinpad, signature, cash back, log file and
 * language controls on the General tab reached through YESEFTConfig.tabbpane. The constructor and
 * the country listener both reach into that tab pane, so it and its General, Receipt and
 * SoftwareUpgrade panels must exist before this panel is built or a country selection fires.
 */
package config;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

import yes.yeseft.util.CommonUtil;

class Common extends JPanel{

	/**
	 * Label for the classpath field; unlike the other components it is public, so code outside the
	 * package can reach it.
	 */
	public JLabel jlbClasspath;
	JLabel jlbBasedir, jlbEnvir, jlbLanguage,jlbCountry;
	/**
	 * Created already selected (the true argument), so its state is on until other code changes
	 * it.
	 */
	JCheckBox jcbsend; 
	JTextField jtfClasspath, jtfBasedir;	
	/**
	 * Holds the environment as fixed label text rather than a choice; the pinpad and language
	 * rules below compare its getText() against Standalone, Hospitality-Standalone and
	 * Hospitality, and since it is built with Hospitality those checks match unless other code
	 * sets another text.
	 */
	JLabel jcmbEnvir;
	JComboBox jcmbLanguage,jcmbCountry;
	boolean chk1=false;
	/**
	 * Home directory used to default both path fields; the constructor replaces the null before
	 * any field is built.
	 */
	String yesPayhome = null;

	public Common() {
		
		// Falls back to the current directory when the environment gives no home, so the path
		// fields never start with the text null.
		yesPayhome = CommonUtil.getYESEFTHomeFromEnv();
		  if( yesPayhome  == null) {
			  yesPayhome = ".";
		  }
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		jlbClasspath = new JLabel("Classpath");
		jlbBasedir = new JLabel("Base Directory");
		jlbEnvir = new JLabel("Environment");
		jlbLanguage = new JLabel("Language");        
		jlbCountry = new JLabel("Country");
   		jcmbEnvir = new JLabel("Hospitality");
		jcbsend = new JCheckBox("Always send Transaction Result", true );     
		// Example: with no home set, yesPayhome is "." and the field shows ./yespay-cps-2.1.6.jar;
		// with home /opt/x it shows /opt/x/yespay-cps-2.1.6.jar. The 20 is the column width, not a
		// length limit.
		jtfClasspath = new JTextField(yesPayhome+"/yespay-cps-2.1.6.jar", 20); 
		jtfBasedir = new JTextField(yesPayhome, 20); 
		/**
		 * <p>Contents in Language drop Down list is different for each Country
		 * based on what languages it supports. If you are adding a new Country,
		 * make changes to Country and Language drop down in such a way that
		 * Country drop down item matches the corresponding item in Language
		 * drop down list, so on selection of the Country item, corresponding
		 * language item can be loaded in language drop down */
		
		if(YESEFTConfig.Hospitalityflag) {
	        // These two arrays are index-aligned: English pairs with United Kingdom and Spanish
	        // with Spain, which is the mapping the language listener enforces.
	        String jcmbLanguageData[] = { "English", "Spanish"};
	        jcmbLanguage = new JComboBox( jcmbLanguageData);       
	        String jcmbCountryData[] = { "United Kingdom", "Spain"};
	        jcmbCountry = new JComboBox( jcmbCountryData);  
		}else{
	        // Outside Hospitalityflag mode these long lists are only starting values; the country
	        // listener replaces the language list with the languages of the chosen country.
	        String jcmbLanguageData[] = { "English", "French", "Swedish", "German","Dutch", "Flemish", "Danish","Finnish", "Czech" , "Hungarian" , "Norwegian" , "Polish"};
	        jcmbLanguage = new JComboBox( jcmbLanguageData);     
	        String jcmbCountryData[] = { "Canada", "United Kingdom", "United States", "France", "Ireland", "Sweden", "Poland", "Czech", "Hungary", "Norway","Germany", "Netherlands", "Finland", "Belgium", "Austria", "Switzerland"};
	        jcmbCountry = new JComboBox( jcmbCountryData);  
		}
        
        
        
		// Swing combo boxes fire ActionEvents when items are removed or when the first item is
		// added to an empty list, not only on user clicks, so this listener also runs whenever
		// other code refills jcmbLanguage.
		jcmbLanguage.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent ae) {
				//Restrict the country list to the selected language
				if((String)jcmbLanguage.getSelectedItem() != null) {
					// Acts only in Hospitalityflag mode, while the country listener acts only
					// outside it, so refilling one combo from the other's listener never triggers
					// a reply back and no event loop forms.
					if(YESEFTConfig.Hospitalityflag) {
						// Example: picking English clears the country list and leaves United
						// Kingdom as its only, selected entry; picking Spanish leaves only Spain.
						if( ((String)jcmbLanguage.getSelectedItem()).equals("English") ) {
							jcmbCountry.removeAllItems();
				        	jcmbCountry.addItem("United Kingdom");
						}
						if( ((String)jcmbLanguage.getSelectedItem()).equals("Spanish") ) {
							jcmbCountry.removeAllItems();
				        	jcmbCountry.addItem("Spain");
						}
					}
				}
			}
		});
		
		/**
		 * <p>Contents in Pinpad drop Down list is different for each Country.
		 * If you are adding a new Country, make changes to Country and Pinpad
		 * drop down in such a way that Pinpad drop down items matches the
		 * corresponding country */ 
		jcmbCountry.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent ae) {
				//For updating pinpad configuration
				if((String)jcmbCountry.getSelectedItem() != null) {
					// Cash back and gratuity are disabled on every country change; only the United
					// Kingdom branch turns them back on, so a new country stays disabled unless
					// its branch enables them.
					if(!YESEFTConfig.Hospitalityflag) {
						/* To disable Cash Back and Gratuity for unsupported combinations of country and principal */
						YESEFTConfig.tabbpane.objGeneral.jcCashBackGratuity.setEnabled(false);
						YESEFTConfig.tabbpane.objGeneral.jlCashBackGratuity.setEnabled(false);
				        // Each country is tested with a separate if, not else-if; at most one
				        // country name matches, but the environment check further down is
				        // independent and can also run, and whichever block runs last decides the
				        // final pinpad list.
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Canada") ) {
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	// Signature acceptance is shown and preselected for Canada; the United
				        	// Kingdom branch and the environment block hide and clear it instead.
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
							// The log file count controls are disabled here and in most branches;
							// only United Kingdom enables them, and Czech, Hungary, Norway,
							// Germany, Netherlands, Finland, Austria, Belgium and Switzerland
							// leave them as the previous country set them.
							YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(false);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("No Card Reader");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Chase");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for FDMS");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Moneris");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Global");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Chase");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820-XPI-Moneris");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820-XPI-Chase");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820-XPI-Chase-CTLS"); // Vx820 for Chase with CTLS enabled
				        	// The language list is rebuilt last; its first added item, English,
				        	// becomes the selected language.
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("English");
				        	jcmbLanguage.addItem("French");
				        	
				        }
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Spain") ) {
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Verifone VX670");
							YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(false);
				        }				
				        // United Kingdom is the one branch that re-enables cash back, gratuity and
				        // the log file count controls and hides signature acceptance; it leaves a
				        // single pinpad entry and English as the only language.
				        if( ((String)jcmbCountry.getSelectedItem()).equals("United Kingdom") ) {
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(false);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(false);
							/*
							 * To enable the cash back and gratuity when supported combination of country and
							 * principal selected
							 */
							YESEFTConfig.tabbpane.objGeneral.jcCashBackGratuity.setEnabled(true);
							YESEFTConfig.tabbpane.objGeneral.jlCashBackGratuity.setEnabled(true);	     
							YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(true);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(true);
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("iPP350-UK");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("English");
				            
				        }
				        // Runs after Canada, Spain and United Kingdom and before the remaining
				        // countries. Example: with the label at Hospitality and United Kingdom
				        // chosen, the UK branch enables cash back, then this block disables it
				        // again, grays its label and swaps the single UK pinpad for the P2PE or
				        // two-entry list; for United States the later branch clears this list and
				        // installs its own.
				        if( jcmbEnvir.getText().equals("Standalone")||jcmbEnvir.getText().equals("Hospitality-Standalone")||jcmbEnvir.getText().equals("Hospitality")) {
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(false);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(false);
				        	YESEFTConfig.tabbpane.objGeneral.jcCashBackGratuity.setEnabled(false);
				        	YESEFTConfig.tabbpane.objGeneral.jlCashBackGratuity.setEnabled(false);
				        	YESEFTConfig.tabbpane.objGeneral.jlCashBackGratuity.setForeground(Color.GRAY);
				        	// isP2PE is a static flag read at event time, so a change to it takes
				        	// effect at the next country change.
				        	if(YESEFTConfig.isP2PE){
			                    YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("V240m-IP");
			                    YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("V240m-USB");
			                    YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("P400-IP");
			                    YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("P400-USB/SERIAL");
			                    YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("P400-CHM");
			                    YESEFTConfig.tabbpane.objSoftwareUpgrade.Auto.setSelected(true); //automatic software upgrade is forced for P2PE terminals
			                    YESEFTConfig.tabbpane.objSoftwareUpgrade.Auto.setEnabled(false);
				        	}else {
				        		YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("iWL250-IP");
								YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("iWL250-IP-CTLS");
							}
				        }
				        // United States shows and preselects signature acceptance, disables the
				        // log file count controls and offers English only.
				        if( ((String)jcmbCountry.getSelectedItem()).equals("United States") ) {
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("No Card Reader");
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for CHASE-US-DEBIT");
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for FDMS-US-DEBIT");
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for TORBETIX-US");
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for CHASE-US");
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for FDMS-US");
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for FDMS-US-CTLS");
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for CHASE-US-CTLS");
			                jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("English");
				        }
				        // France, Ireland, Sweden and Poland share the same three-entry pinpad
				        // list and disable the log file count controls; they differ only in the
				        // language list, where the first item added becomes selected (French for
				        // France, English for Ireland).
				        if( ((String)jcmbCountry.getSelectedItem()).equals("France") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("French");
				        	jcmbLanguage.addItem("English");
				        }
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Ireland") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
							YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("English");
				        }
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Sweden") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
							YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("Swedish");
				        	jcmbLanguage.addItem("English");
				        }
				        
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Poland") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
							YESEFTConfig.tabbpane.objGeneral.numberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jtNumberOfLogFiles.setEnabled(false);
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
			                YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("Polish");
				        	jcmbLanguage.addItem("English");
				        }				        
				        
				        // From Czech onward the branches set signature, the three-entry pinpad
				        // list and the languages, but do not touch the log file count controls.
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Czech") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("Czech");
				        	jcmbLanguage.addItem("English");				        	
				        }
				        
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Hungary") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("Hungarian");
				        	jcmbLanguage.addItem("English");				        	
				        }
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Norway") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("Norwegian");
				        	jcmbLanguage.addItem("English");				        	
				        }
				        
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Germany") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("German");
				        	jcmbLanguage.addItem("English");				        	
				        }
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Netherlands") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("Dutch");
				        	jcmbLanguage.addItem("English");				        	
				        }
				        
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Finland") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("Finnish");
				        	jcmbLanguage.addItem("English");				        	
				        }
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Austria") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("German");
				        	jcmbLanguage.addItem("English");				        	
				        }
				        // Belgium and Switzerland offer no English: Belgium lists French then
				        // Flemish, Switzerland French then German, so French ends up selected for
				        // both.
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Belgium") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("French");
				        	jcmbLanguage.addItem("Flemish");
				        }
				        if( ((String)jcmbCountry.getSelectedItem()).equals("Switzerland") ) {
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setVisible(true);
				        	YESEFTConfig.tabbpane.objGeneral.acceptsignature.setSelected(true);
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
				        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx810 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx820 for Elavon");
							YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("Vx700 for Elavon");
				        	jcmbLanguage.removeAllItems();
				        	jcmbLanguage.addItem("French");
				        	jcmbLanguage.addItem("German");
				        }
			        }
				}
		    }
		});
        
		// Runs once at construction, after both listeners are attached. The label was just built
		// with Hospitality, so this always matches here and replaces the starting language,
		// country and pinpad lists whatever Hospitalityflag is.
		if( jcmbEnvir.getText().equals("Standalone")||jcmbEnvir.getText().equals("Hospitality-Standalone")||jcmbEnvir.getText().equals("Hospitality")) {
			jcmbLanguage.removeAllItems();
			jcmbLanguage.addItem("English");
			jcmbLanguage.addItem("Spanish");
			
        	// Adding United Kingdom fires the country listener; outside Hospitalityflag mode it
        	// runs the UK branch and the environment block, which cuts the language list down to
        	// English alone, so the English and Spanish pair set just above survives only in
        	// Hospitalityflag mode.
        	jcmbCountry.removeAllItems();
        	jcmbCountry.addItem("United Kingdom");	
        	// Whatever the listener left, the pinpad list ends as these five terminal types
        	// regardless of isP2PE, and cash back is disabled and grayed.
        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.removeAllItems();
        	
        	YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("V240m-IP");
            YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("V240m-USB");
            YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("P400-IP");
            YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("P400-USB/SERIAL");
            YESEFTConfig.tabbpane.objGeneral.jcbPinpad.addItem("P400-CHM");
	      	YESEFTConfig.tabbpane.objGeneral.jcCashBackGratuity.setEnabled(false);
        	YESEFTConfig.tabbpane.objGeneral.jlCashBackGratuity.setEnabled(false);
        	YESEFTConfig.tabbpane.objGeneral.jlCashBackGratuity.setForeground(Color.GRAY);
        	
        	// The merchant receipt option on the Receipt tab starts selected and enabled.
        	YESEFTConfig.tabbpane.objReceipt.merchantReceipt.setSelected(true);
        	YESEFTConfig.tabbpane.objReceipt.merchantReceipt.setEnabled(true);
        }
		
		// One constraints object is reused for every add; GridBagLayout copies the constraints
		// when a component is added, so only the values set just before each add matter. Insets
		// give 20 pixels left and right, and ipady adds 10 pixels of height to each cell.
		c.insets = new Insets(2, 20, 2, 20);
		c.anchor = GridBagConstraints.LINE_START;
		c.ipady = 10;
        c.gridx = 0;
        c.gridy = 0;
        add(jlbClasspath, c);
        c.gridy = 1;
        add(jlbBasedir, c);
        c.gridy = 2;
  	    // gridwidth stays 2 until it is reset before the classpath field, so the country label,
  	    // country combo and base directory field each span two columns.
  	    c.gridwidth = 2;
        c.gridy = 3;
        c.gridwidth = 2;
        // Country sits on row 3, below the environment and language rows of the right-hand block.
        c.gridx = 3;
        c.gridy = 3;
        add(jlbCountry, c);        
        c.gridx = 4;
        c.gridy = 3;
        add(jcmbCountry, c); 
		
        // The base directory field goes to column 1, row 1, still spanning two columns; the
        // classpath field above it on row 0 gets one.
        c.gridx = 1;
        c.gridy = 1; 
        add(jtfBasedir, c);
        c.gridy = 0;  
        c.gridwidth = 1;      
        add(jtfClasspath, c);
        
        // Labels in column 3 and values in column 4 form the right-hand block: environment on row
        // 0, language on row 1, country on row 3.
        c.gridwidth = 1;
        c.gridx = 3;
        c.gridy = 0;
        add(jlbEnvir, c);
        c.gridx = 3;
        c.gridy = 1;
        add(jlbLanguage, c);
        c.gridy = 2;
        
        c.gridx = 4;
        c.gridy = 0;
        add(jcmbEnvir, c);
        c.gridx = 4;
        c.gridy = 1;
        add(jcmbLanguage, c);
        c.gridy = 2;
        
         
        // The titled etched border names the group on screen.
        setBorder (BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), "Common"));  
	}
}
