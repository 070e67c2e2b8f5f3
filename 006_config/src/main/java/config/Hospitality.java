package config;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Hospitality" tab: the EVT interface server's host and port and the table settings shared
 * by all instances (kept in instance 0), and the waiter ID and preset number of this instance.
 */
class Hospitality extends JPanel {
	JTextField jtfEVTHost = new JTextField(15);
	/**
	 * On save, text that isn't an integer is stored as 9000, the port shown when none is stored.
	 */
	JTextField jtfEVTPort = new JTextField(9);
	/**
	 * On save, text that isn't an integer is stored as 30.
	 */
	JTextField jtfDeleteTransAfterMin = new JTextField(5);
	JCheckBox allowSplit = new JCheckBox("Allow Split");
	JCheckBox allowEqualSplit = new JCheckBox("Allow Equal Split");
	JCheckBox remoteTableClosure = new JCheckBox("Remote Table Closure");
	JCheckBox cashAtTable = new JCheckBox("Cash At Table");
	JCheckBox showConfirmTxnScreen = new JCheckBox("Show Confirm Transaction Screen");
	JCheckBox optWaiterId = new JCheckBox("Waiter ID Option");
	/**
	 * Save also passes this state to writeConfig as newWaiterIdStatus, apart from the
	 * Configuration.
	 */
	JCheckBox waiterId = new JCheckBox("Waiter ID");
	JCheckBox presetNoFlag = new JCheckBox("Preset Number");
	JTextField jtfPresetValue = new JTextField(10);

	public Hospitality() {
		setLayout(new GridBagLayout());
		YESEFTConfig.addRow(this, 0, "EVT Host", jtfEVTHost);
		YESEFTConfig.addRow(this, 1, "EVT Port", jtfEVTPort);
		YESEFTConfig.addRow(this, 2, "Delete Transactions After (min)", jtfDeleteTransAfterMin);
		YESEFTConfig.addRow(this, 3, allowSplit, allowEqualSplit);
		YESEFTConfig.addRow(this, 4, remoteTableClosure, cashAtTable);
		YESEFTConfig.addRow(this, 5, showConfirmTxnScreen, optWaiterId);
		YESEFTConfig.addRow(this, 6, waiterId, presetNoFlag);
		YESEFTConfig.addRow(this, 7, "Preset Value", jtfPresetValue);
	}
}
