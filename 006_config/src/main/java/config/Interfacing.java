package config;

import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Interfacing" tab: how the POS reaches the instance, over a socket on Port or through
 * request and response files in InputDir and OutputDir. The method's index is the stored value
 * (0 socket, 1 file).
 */
class Interfacing extends JPanel {
	/**
	 * The position is the stored value, so a new method has to go at the end.
	 */
	JComboBox<String> jcbInterfaceMethod = new JComboBox<String>(new String[] { "Socket", "File" });
	/**
	 * On save, text that isn't an integer is stored as 10000.
	 */
	JTextField jtfPort = new JTextField(9);
	JTextField jtfInputDir = new JTextField(25);
	JTextField jtfOutputDir = new JTextField(25);

	public Interfacing() {
		setLayout(new GridBagLayout());
		YESEFTConfig.addRow(this, 0, "Interface Method", jcbInterfaceMethod);
		YESEFTConfig.addRow(this, 1, "Port", jtfPort);
		YESEFTConfig.addRow(this, 2, "Input Directory", jtfInputDir);
		YESEFTConfig.addRow(this, 3, "Output Directory", jtfOutputDir);
	}
}
