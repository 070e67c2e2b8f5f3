package config;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Intra Message" tab: whether the instance opens its intra-message port, and the port.
 */
class IntraMessageTab extends JPanel {
	JCheckBox intraMessageFlag = new JCheckBox("Intra Message");
	/**
	 * A non-integer entry is saved as port 0; getMaxIntraMsgPortFromXML reads the highest saved
	 * port.
	 */
	JTextField jtfIntraMessagePort = new JTextField(9);

	public IntraMessageTab() {
		setLayout(new GridBagLayout());
		YESEFTConfig.addRow(this, 0, intraMessageFlag, null);
		YESEFTConfig.addRow(this, 1, "Intra Message Port", jtfIntraMessagePort);
	}
}
