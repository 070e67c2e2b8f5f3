/*
 * Holds a display message, a line count and a centring flag, which the constructor sets and only
 * getters expose; the field initialisers are always overwritten.
 */
package com.torbetix.wpk.hal.device.driver.impl.vipa.commands;

public class DisplayCommand {

	String message = "";
	int numberofLines = 0;
	boolean centerline = false;

	public String getMessage() {
		return message;
	}

	public int getNumberofLines() {
		return numberofLines;
	}

	public boolean isCenterline() {
		return centerline;
	}

	public DisplayCommand(String msgDesc, int numberofLines, boolean centerline) {
		super();
		this.message = msgDesc;
		this.numberofLines = numberofLines;
		this.centerline = centerline;
	}
}
