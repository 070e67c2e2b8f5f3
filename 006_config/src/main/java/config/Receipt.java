/*
 * Swing panel for the receipt settings: YESEFTConfig.showInstance fills each control from the
 * chosen instance's Configuration, and save reads each one back into it.
 */
package config;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Receipt" tab: printing, the receipt folder and width, sending receipts to ReceiptPort, and
 * the merchant, duplicate and customer-prompt options.
 */
class Receipt extends JPanel {
	JCheckBox printReceipt = new JCheckBox("Print Receipt");
	JTextField jtfPrinter = new JTextField(20);
	JTextField jtfReceiptDir = new JTextField(25);
	/**
	 * On save, text that is not a whole number falls back to 32.
	 */
	JTextField jtfReceiptWidth = new JTextField(5);
	JCheckBox sendReceipt = new JCheckBox("Send Receipt");
	/**
	 * On save, text that is not a whole number falls back to 0.
	 */
	JTextField jtfReceiptPort = new JTextField(9);
	/**
	 * On save, text that is not a whole number falls back to 1.
	 */
	JTextField jtfNextReceiptNumber = new JTextField(9);
	JCheckBox merchantReceipt = new JCheckBox("Print Merchant Receipt");
	JCheckBox custReceiptPrompt = new JCheckBox("Customer Receipt Prompt");
	JCheckBox printDuplicateReceipt = new JCheckBox("Print Duplicate Receipt");

	public Receipt() {
		setLayout(new GridBagLayout());
		// The five text fields each take a labelled row first, then the check boxes go two to a
		// row; the null on the last row leaves column 1 empty.
		YESEFTConfig.addRow(this, 0, "Printer", jtfPrinter);
		YESEFTConfig.addRow(this, 1, "Receipt Directory", jtfReceiptDir);
		YESEFTConfig.addRow(this, 2, "Receipt Width", jtfReceiptWidth);
		YESEFTConfig.addRow(this, 3, "Receipt Port", jtfReceiptPort);
		YESEFTConfig.addRow(this, 4, "Next Receipt Number", jtfNextReceiptNumber);
		YESEFTConfig.addRow(this, 5, printReceipt, sendReceipt);
		YESEFTConfig.addRow(this, 6, merchantReceipt, custReceiptPrompt);
		YESEFTConfig.addRow(this, 7, printDuplicateReceipt, null);
	}
}
