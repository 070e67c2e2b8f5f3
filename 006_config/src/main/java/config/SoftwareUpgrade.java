/*
 * Lays out a settings panel with an auto-upgrade checkbox, a run-upgrade button and a label
 * showing YESEFTConfig.VersionForCountry; both controls are disabled, so the panel only displays
 * the version.
 */
package config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

class SoftwareUpgrade extends JPanel{
	JPanel Upgrade=new JPanel();
	JCheckBox Auto=new JCheckBox("Auto Upgrade");
	JButton Runupgrade;
	JLabel version  ;

	public SoftwareUpgrade(){
		Auto.setEnabled(false);
		Runupgrade=new JButton("RunUpgradenow");
		// The version is read once, at construction, so VersionForCountry must be set before this
		// panel is built.
		version = new JLabel("Current Version: " + YESEFTConfig.VersionForCountry);
		setLayout(new GridBagLayout ());
		GridBagConstraints c = new GridBagConstraints ();
		c.anchor= GridBagConstraints.LINE_START ;
		c.insets.set (2, -100, 2, 10);
		c.ipady = 10 ;
		c. gridx = 0 ;
		c.gridy= 0;
		c. gridx = 0 ;
		// The gridy 0 settings above are overwritten before any component is added, so row 0 stays
		// empty.
		c.gridy= 1;
		c.insets.set (2, -100, 2, 10);
		c.ipady = 10 ;
		add(Auto,c);
		c. gridx = 0 ;
		c.gridy= 2;
		c.insets.set (20, -100, 2,20);
		c.ipady = 10 ;
		add(Runupgrade,c);
		c. gridx = 2 ;
		c.gridy= 2;
		c.insets=new Insets(2, 200, 0, 0);
		add(version,c);
		Runupgrade.setEnabled(false);
		}
	
}
