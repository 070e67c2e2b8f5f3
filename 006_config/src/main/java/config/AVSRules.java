package config;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * The "AVS Rules" tab: whether address verification rules apply, whether the address details
 * are mandatory, and which rule (0 to 5) is used.
 */
class AVSRules extends JPanel {
	JCheckBox useAvsRules = new JCheckBox("Use AVS Rules");
	JCheckBox avsDetailsMandatory = new JCheckBox("AVS Details Mandatory");
	/**
	 * Each item's text is its own index: save stores the index and showInstance selects by text,
	 * so the two must stay equal.
	 */
	JComboBox<String> jcbAvsRuleIndex = new JComboBox<String>(new String[] { "0", "1", "2", "3", "4", "5" });

	public AVSRules() {
		setLayout(new GridBagLayout());
		YESEFTConfig.addRow(this, 0, useAvsRules, avsDetailsMandatory);
		YESEFTConfig.addRow(this, 1, "AVS Rule Index", jcbAvsRuleIndex);
	}
}
