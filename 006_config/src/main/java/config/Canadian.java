package config;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The Canadian settings (credit only, cash back question, amount confirmation). The model keeps
 * them only while YESEFTConfig.Candaflag is set; TabbedPane builds this tab but does not show it.
 */
class Canadian extends JPanel {
	JCheckBox creditOnly = new JCheckBox("Credit Only");
	JCheckBox askCashBack = new JCheckBox("Ask Cash Back");
	JCheckBox amountConfirmRequired = new JCheckBox("Amount Confirmation Required");

	public Canadian() {
		setLayout(new GridBagLayout());
		YESEFTConfig.addRow(this, 0, creditOnly, askCashBack);
		// With a null second control, addRow places only the checkbox and leaves the row's second
		// column empty.
		YESEFTConfig.addRow(this, 1, amountConfirmRequired, null);
	}
}
