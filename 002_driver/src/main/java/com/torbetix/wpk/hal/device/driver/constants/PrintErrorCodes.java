/*
 * Holds two-character string codes for print outcomes; the private constructor means the class
 * only serves its static constants and is never instantiated.
 */
package com.torbetix.wpk.hal.device.driver.constants;

public class PrintErrorCodes {

	private PrintErrorCodes() {
	}

	public static final String NO_ERROR = "00";
	public static final String PAPER_JAM_OR_HEAD_OPEN = "01";
	public static final String NO_PRINTER_AVAILABLE = "02";
	public static final String PRINTING_FAILURE = "03";

	// Unsupported value
	public static final String UNSUPPORTED = "02";
	public static final String PRINTING_ERROR = "8C";

}
