/*
 * Holds one display request: message text, line count and a centring flag, all set by the only
 * constructor and read through getters. This means the field defaults are always overwritten,
 * though package-private access lets same-package code change them afterwards.
 */
package com.torbetix.wpk.hal.device.wrapper.impl;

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
	
	
	public DisplayCommand( String message, int numberofLines,boolean centerline) {
		super();
		this.message = message;
		this.numberofLines = numberofLines;
		this.centerline = centerline;
	}
	
}
