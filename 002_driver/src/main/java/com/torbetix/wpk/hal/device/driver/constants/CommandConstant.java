package com.torbetix.wpk.hal.device.driver.constants;

public class CommandConstant {

	CommandConstant() {
	}

	// a command to guide terminal behavior like NAD and pcb values
	public static final String VIPANADM = "01"; // node address
	public static final String VIPAPCBM = "00";
	public static final String VIPAPCBCHAINED = "01";
	public static final String INS00M = Character.toString('\u0000');
	public static final String INSFFM = Character.toString('\u00FF');

	public static final String INSCAM = Character.toString('\u00CA');
	public static final String INS01M = Character.toString('\u0001');
	public static final String INSD1M = "D1";
	public static final String INSD2M = "D2";

	public static final String INS03 = "03";

	public static final String INSD2M1 = Character.toString('\u00D2');

	public static final String INS60M = Character.toString('`');
	public static final String INS61M = Character.toString('a');
	public static final String INS04 = "04";
	public static final String INSF1 = "F1";

	public static final String INS10M = Character.toString('\u0010');

	public static final String INSB0M = Character.toString('\u00b0');

	public static final String INSD6M = "D6";
	public static final String INSDAM = Character.toString('\u00da');
	public static final String INSA4M = Character.toString('\u00a4');

	public static final String INSE0M = Character.toString('\u00E0');
	public static final String INSE1M = Character.toString('\u00E1');
	public static final String INSE2M = Character.toString('\u00E2');
	public static final String INSE3M = Character.toString('\u00e3');
	public static final String INSD7M = Character.toString('\u00D7');
	public static final String INS00MSTR = "00";
	public static final String INS60MSTR = "60";
	public static final String INS14ME = "14";

	public static final String P00M = Character.toString('\u0000');
	public static final String P100M = "00";
	public static final String P200M = "00";
	public static final String P102M = "02";
	public static final String P01M = Character.toString('\u0001');
	public static final String P0BM = Character.toString('\u000B');
	public static final String P84M = Character.toString('\u0084');
	public static final String P9FM = Character.toString('\u009F');
	public static final String P07M = Character.toString('\u0007');
	public static final String P9BM = Character.toString('\u009B');

	// tag classes related to VIPA
	public static final String UI_CLASSM = "D2";
	public static final String EMV_CLASSM = "DE";
	public static final String TEMPLATE_EO = "E0";
	public static final String TEMPLATE_E1 = "E1";
	public static final String TEMPLATE_E2 = "E2";
	public static final String TEMPLATE_E3 = "E3";
	public static final String TEMPLATE_E4 = "E4";
	public static final String TEMPLATE_E5 = "E5";

	public static final String INSA0M = "A0";

	public static final String CTLS_CLASSM = "C0";
	public static final String P1_01M = "01";
	public static final String CTLS_HOST_DECISION = "C0";
	public static final String FIELD_SEPERATOR = "1C";

	public static final String NADM = "01";
	public static final String PCBM = "00";

	public static final String AUTH_CODE = "89";
	public static final String P20DM = "0D";
	public static final String LENGTH_INDICATOR = "81";
	public static final String INS_D2M = "D2";
	public static final String P100_M = "00";
	public static final String P200_M = "00";
	public static final String P201_M = "01";
	public static final String INSA1M = "A1";

	// Currency conversion constants
	public static final String CURRENCY_PREFIX = "C2";

	// POUND Constants
	public static final String POUND_DELIMITER = "|POUND|";
	public static final String POUND_SYMBOL = "\u00a3";

	// EURO Constants
	public static final String EURO_DELIMITER = "|EURO|";
	public static final String EURO_SYMBOL = "\u20ac";
	public static final String EURO_CODE = "E282AC";

	// YEN Constants
	public static final String YEN_DELIMITER = "|YEN|";
	public static final String YEN_SYMBOL = "\u00A5";

	// TAG CONSTANTS FOR HTML
	public static final String HTML_RESOURCE_TAG_DFAA01 = "DFAA01";

	public static final String HTML_VARIABLE_KEY_DFAA02 = "DFAA02";

	public static final String HTML_VARIABLE_VALUE_DFAA03 = "DFAA03";

	public static final String DISPLAY_HTML_CONSTANT_81 = "81";

	public static final String HTML_RESULT_RETURNED_TAG = "DFAA05";
	
	public static final String CLASS_00 = "00";
	
	public static final String INS_A5 = "A5";
	
	public static final String P1_05 = "05";
	
	public static final String P1_04 = "04";
	
	public static final String P2_81 = "81";
	
	public static final String INS_C0 = "C0";
	
	public static final String INS_AB = "AB";
	
    public static final String INS_AA = "AA";
    
    public static final String P2_80 = "80";
    
    public static final String TEMPLATE_6F = "6F";

	public static final String UNSOLICITED_RESPONSE_PCB = "40";

	public static final String P1_SCA_INDICATOR = "41";
}
