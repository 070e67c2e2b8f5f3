/*
 * Classifies a command byte array, read in ISO 7816 header order (CLA, INS, P1, P2, then a length
 * byte), as one of the integer command codes declared below. If the first byte is not 0xFF, the
 * array is reported as CMD_APDU and nothing else is checked. If the first byte is 0xFF, nested
 * switches read INS, then P1, then P2, and most branches also check the length byte and the array
 * length. A combination with no matching branch throws STSCardReaderException with
 * INVALID_INSTRUCTION, INVALID_PARAMETERS or INVALID_TRANSMITTED_DATA_LENGTH. The class holds no
 * mutable state, so each translateAPDU result depends only on its argument.
 */
package sts.drivers.common;

import sts.common.STSConstants;
import sts.drivers.cardholder.STSCardReaderException;

/**
 *
 * <p><b>Descrizione della classe STSAPDUTranslator.java</b></p>
 * Classe che implementa il Translator degli APDU tra Smart Card RS232 e PC\SC
 **/
public class STSAPDUTranslator implements STSConstants, STSSerialPortConstants {

	/**
	 * Versione del traduttore di APDU
	 */
	private static final String version = "STS APDU Translator 2.70 25/06/2009";

    /**
     * Codes 0 to 36 each name a command that translateAPDU can return. Each is selected by the INS
     * byte and, for most of them, by P1 and P2 as well.
     */
    public static final int CMD_RESET_READER = 0;
    public static final int CMD_READ_VERSION = 1;
    public static final int CMD_READ_CAPABILITIES = 2;
    public static final int CMD_READ_DATE_TIME = 3;
    public static final int CMD_SET_DATE_TIME = 4;
    /**
     * CMD_NATIVE comes from INS 0x00, P1 0x04, P2 0x00. It needs at least 6 bytes and a non-zero
     * length byte, so a native command always carries data.
     */
    public static final int CMD_NATIVE = 5;
    public static final int CMD_CARD_INSERTION = 6;
    public static final int CMD_WAIT_INSERTION = 7;
    public static final int CMD_WAIT_REMOVAL = 8;
    public static final int CMD_POWER_DOWN = 9;
    public static final int CMD_POWER_UP = 10;
    public static final int CMD_WARM_RESET = 11;
    public static final int CMD_SET_CARD_PROFILE = 12;
    public static final int CMD_SET_TRANSPORT_PROTOCOL = 13;
    public static final int CMD_READ_MAG_STRIPE = 14;
    public static final int CMD_DISPLAY_STRING = 15;
    public static final int CMD_PRINT_STRING = 16;
    public static final int CMD_READ_KEYPAD = 17;
    public static final int CMD_BEEP = 18;
    public static final int CMD_LED_CONTROL = 19;
    /**
     * CMD_APDU is returned for every array whose first byte is not 0xFF, whatever its other bytes
     * or its length.
     */
    public static final int CMD_APDU = 20;
    public static final int CMD_INSERT_PERMISSION_NO = 21;
    public static final int CMD_INSERT_PERMISSION_YES = 22;
    public static final int CMD_EJECT_CARD = 23;
    public static final int CMD_RETAIN_CARD = 24;
    public static final int CMD_BACKGROUND_READ_MAG_ENABLE = 25;
    public static final int CMD_BACKGROUND_READ_MAG_STRIPE = 26;
    public static final int CMD_BACKGROUND_READ_MAG_DISABLE = 27;
    public static final int CMD_SECURE_APDU = 28;
    public static final int CMD_READ_EMV_MODULE_VERSION = 29;
    /**
     * These power codes come from INS 0x00 with P1 0x00 and P2 0x02 or 0x01. CMD_POWER_DOWN and
     * CMD_POWER_UP are different values that come from INS 0x02.
     */
    public static final int CMD_POWER_OFF = 30;
    public static final int CMD_POWER_ON = 31;
    public static final int CMD_DISPLAY_STRING_CODETABLE = 32;
    public static final int CMD_CARD_LOCK = 33;
    public static final int CMD_CARD_UNLOCK = 34;
    public static final int CMD_READ_KEYPAD_WITH_DEFAULT = 35;

    /**
	Constant APDU commands
    */
    public static final int CMD_COMBINED_APDU = 36;

    /**
     * The base 100 is added to P2 for INS 0x04 and equals CMD_DISPLAY_OFF. P2 0x00 therefore gives
     * display off, and P2 0x0D gives 113, which is CMD_CURSOR_TO_START_OF_NEXT_LINE.
     */
    public static final int CMD_DISPLAY_CONTROL = 100;
    public static final int CMD_DISPLAY_OFF = 100;
    public static final int CMD_DISPLAY_ON = 101;
    public static final int CMD_DISPLAY_BACK_LIGHTING_OFF = 102;
    public static final int CMD_DISPLAY_BACK_LIGHTING_ON = 103;
    public static final int CMD_DISPLAY_CLEAR_HOME = 104;
    public static final int CMD_CURSOR_HOME = 105;
    public static final int CMD_SHOW_CURSOR = 106;
    public static final int CMD_BLINK_CURSOR = 107;
    public static final int CMD_BLINK_CHARACTER_AT_CURSOR = 108;
    public static final int CMD_HIDE_CURSOR = 109;
    public static final int CMD_CURSOR_LEFT = 110;
    public static final int CMD_CURSOR_RIGHT = 111;
    public static final int CMD_CURSOR_TO_START_OF_PREVIOUS_LINE = 112;
    public static final int CMD_CURSOR_TO_START_OF_NEXT_LINE = 113;

    // Printer
    public static final int CMD_PRINTER_CONTROL = 200;
    /**
     * CMD_ADVANCE_ONE_LINE shares the value 200 with CMD_PRINTER_CONTROL, the base added to P2 for
     * INS 0x06. P2 0x0C gives 212, which is CMD_OPERATE_GUILLOTINE.
     */
    public static final int CMD_ADVANCE_ONE_LINE = 200;
    public static final int CMD_LEFT_JUSTIFY_TEXT = 201;
    public static final int CMD_RIGHT_JUSTIFY_TEXT = 202;
    public static final int CMD_CENTRE_JUSTIFY_TEXT = 203;
    public static final int CMD_USE_VERY_SMALL_FONT = 204;
    public static final int CMD_USE_SMALL_FONT = 205;
    public static final int CMD_USE_NORMAL_FONT = 206;
    public static final int CMD_USE_STANDARD_FONT = 207;
    public static final int CMD_PRINT_UPSIDE_DOWN = 208;
    public static final int CMD_PRINT_CORRECT_WAY_UP = 209;
    public static final int CMD_PRINT_GRAPHICS = 210;
    public static final int CMD_PRINT_TEXT = 211;
    public static final int CMD_OPERATE_GUILLOTINE = 212;
	// Test of printer
    public static final int CMD_PRINTER_TEST = 213;

    /**
     * translateAPDU returns this value as the literal 220 in two cases: INS 0x0E, and INS 0x0D
     * with a P1 other than 0x00 or 0x01.
     */
    public static final int CMD_PRINTER = 220;

    // Keypad Control
    public static final int CMD_KEYPAD_CONTROL = 300;
    /**
     * CMD_SET_CLICK shares 300 with CMD_KEYPAD_CONTROL. Unlike the display and printer codes, the
     * keypad codes for INS 0x08 are chosen one by one per P2 rather than added to a base. For
     * example, P2 0x03 returns 309, not 303.
     */
    public static final int CMD_SET_CLICK = 300;
    public static final int CMD_PLAINTEXT_PIN = 301;
    public static final int CMD_ENCIPHERED_PIN = 302;
    /**
     * CMD_WAIT_FOR_EVENT comes from INS 0x0C. Application and menu selection come from INS 0x0D
     * with P1 0x00 and 0x01. Online PIN and execute macro come from INS 0x7F.
     */
    public static final int CMD_WAIT_FOR_EVENT = 304;
    public static final int CMD_APPLICATION_SELECTION = 305;
    public static final int CMD_ONLINE_PIN = 306;
    public static final int CMD_EXECUTE_MACRO = 307;
    public static final int CMD_MENU_SELECTION = 308;
    public static final int CMD_ENCIPHERED_PIN_WITH_CHALLENGE = 309;

    /**
     * Metodo che ritorna la versione del traduttore di APDU
     * @return String
     */
    public static String getVersion() {
    	// Static, so the version text can be read without creating a translator.
    	return version;
    }

    /**
     * Metodo che definisce il tipo di driver presente in base a quanto ritorno
     * la reader.
     * @param apduCommand APDU RS232
     * @return comando asCCID
     * @throws STSCardReaderException
     */
    public int translateAPDU(final byte[] apduCommand) throws STSCardReaderException {
        // Every branch below either assigns this variable or throws, which is what makes the final
        // return compile. A new case must do one of the two.
        int returnValue;

        // Only the class byte is read on this path, so a one-byte non-0xFF array already yields
        // CMD_APDU. An empty array throws ArrayIndexOutOfBoundsException here, and a null one
        // throws NullPointerException.
        if (apduCommand[0] != (byte) 0xFF) {
            returnValue = CMD_APDU;
        } else {
            // Case labels are cast to byte because Java bytes are signed. Without the cast, a
            // label like 0xF0 would be the int 240 and could never equal a byte value.
            switch (apduCommand[1]) {
                case (byte) 0x00: {
                    switch (apduCommand[2]) {
                        case (byte) 0x00: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // The length rule used throughout accepts any byte 4 when the
                                    // array is exactly 5 bytes long, and otherwise requires byte 4
                                    // to be zero. For example, FF 00 00 00 05 is accepted, FF 00
                                    // 00 00 01 AA is rejected, and FF 00 00 00 00 AA is accepted.
                                    // A 4-byte array reaches apduCommand[4] and throws
                                    // ArrayIndexOutOfBoundsException.
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_RESET_READER;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
                                    }
                                }
                                break;
                                // Power on and power off do not read the length byte, so FF 00 00
                                // 01 with no fifth byte still gives CMD_POWER_ON.
                                case (byte) 0x01: {
                                    returnValue = CMD_POWER_ON;
                                }
                                break;
                                case (byte) 0x02: {
                                    returnValue = CMD_POWER_OFF;
                                }
                                break;
                                // An unknown P2 under a known INS and P1 is reported as
                                // INVALID_PARAMETERS. Only an unknown INS gives
                                // INVALID_INSTRUCTION.
                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x01: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // The reader version (P2 0x00) and the EMV module version (P2
                                    // 0x01) share P1 0x01, and both follow the 5-byte-or-zero
                                    // length rule.
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_READ_VERSION;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;
                                case (byte) 0x01: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_READ_EMV_MODULE_VERSION;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x02: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_READ_CAPABILITIES;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x03: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_READ_DATE_TIME;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
								}
                                }
                                break;
                                case (byte) 0x01: {
                                    // Setting the date and time needs at least 6 bytes and a
                                    // length byte of exactly 0x0E, that is 14. The array length is
                                    // not compared with 14, so FF 00 03 01 0E 00 (6 bytes) is
                                    // accepted.
                                    if (apduCommand.length >= 6 && apduCommand[4] == 0x0E) {
                                        returnValue = CMD_SET_DATE_TIME;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x04: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // The test is only that the byte is not zero, so a negative
                                    // signed byte also passes. For example, 0xFF (-1) is accepted.
                                    if (apduCommand.length >= 6 && apduCommand[4] != 0x00) {
                                        returnValue = CMD_NATIVE;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;

                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x01: {
                    switch (apduCommand[2]) {
                        case (byte) 0x00: {
                            // Card insertion does not read P2. FF 01 00 7A 00 returns
                            // CMD_CARD_INSERTION for any P2.
                            if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                returnValue = CMD_CARD_INSERTION;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;
                        case (byte) 0x01: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // Waiting for insertion or removal also accepts a length byte
                                    // of 0x02 on longer arrays. For example, FF 01 01 00 02 00 00
                                    // is accepted, while a length byte of 0x01 on a 6-byte array
                                    // is rejected.
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00 || apduCommand[4] == 0x02) {
                                        returnValue = CMD_WAIT_INSERTION;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x02: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00 || apduCommand[4] == 0x02) {
                                        returnValue = CMD_WAIT_REMOVAL;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x03: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // Card insertion permission: P2 0x00 gives
                                    // CMD_INSERT_PERMISSION_NO and P2 0x01 gives
                                    // CMD_INSERT_PERMISSION_YES, each with the standard length
                                    // rule.
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_INSERT_PERMISSION_NO;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;
                                case (byte) 0x01: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_INSERT_PERMISSION_YES;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x04: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // P1 0x04 chooses between ejecting (P2 0x00) and retaining (P2
                                    // 0x01) the card.
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_EJECT_CARD;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;
                                case (byte) 0x01: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_RETAIN_CARD;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
						break;

						case (byte) 0x05: {
                            switch (apduCommand[3]) {
								case (byte) 0x00: {
                                    // P1 0x05 chooses between locking (P2 0x00) and unlocking (P2
                                    // 0x01) the card, under the same length rule.
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_CARD_LOCK;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

								case (byte) 0x01: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_CARD_UNLOCK;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
							}
						}
						break;

						default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x02: {
                    switch (apduCommand[2]) {
                        case (byte) 0x00: {
                            // For INS 0x02, only P1 selects the command, so FF 02 01 99 00 returns
                            // CMD_POWER_UP whatever P2 holds.
                            if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                returnValue = CMD_POWER_DOWN;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;
                        case (byte) 0x01: {
                            if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                returnValue = CMD_POWER_UP;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;
                        case (byte) 0x02: {
                            if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                returnValue = CMD_WARM_RESET;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;

                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x03: {
                    switch (apduCommand[2]) {
                        case (byte) 0x00: {
                            // The mask accepts P2 from 0x00 to 0x1F. For example, P2 0x25 & 0xE0
                            // is 0x20, which throws INVALID_PARAMETERS. Because the byte is
                            // sign-extended, P2 0x80 gives a non-zero result and is rejected as
                            // well.
                            if ((apduCommand[3] & (byte) 0xE0) == 0x00) {
                                if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                    returnValue = CMD_SET_CARD_PROFILE;
                                } else {
									throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
								}
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
							}
                        }
                        break;
                        case (byte) 0x01: {
                            // Only P2 0x00 and 0x01 are accepted for the transport protocol. Any
                            // other value throws INVALID_PARAMETERS before the length is checked.
                            if (apduCommand[3] == 0x00 || apduCommand[3] == 0x01) {
                                if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                    returnValue = CMD_SET_TRANSPORT_PROTOCOL;
                                } else {
									throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
								}
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
							}
                        }
                        break;
                        case (byte) 0x02: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // This comparison is on a signed byte, so only length bytes
                                    // 0x03 to 0x7F pass. A length byte of 0x80 is -128 and is
                                    // rejected as an invalid length.
                                    if (apduCommand.length >= 6 && apduCommand[4] >= 0x03) {
                                        returnValue = CMD_READ_MAG_STRIPE;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;
                                case (byte) 0x01: {
                                    // P2 0x01, 0x02 and 0x03 enable, read and disable background
                                    // magnetic stripe reading, each under the 5-byte-or-zero rule.
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_BACKGROUND_READ_MAG_ENABLE;
                                    } else {
                                        throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
                                    }
                                }
                                break;
                                case (byte) 0x02: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_BACKGROUND_READ_MAG_STRIPE;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;
                                case (byte) 0x03: {
                                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                        returnValue = CMD_BACKGROUND_READ_MAG_DISABLE;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;

                        // Secure Apdu
                        case (byte) 0x03: {
                            /*
                            Per il momento il comando lo consideriamo tale, non dobbiamo moddificarlo.
                            */
                            returnValue = CMD_SECURE_APDU;
                        }
                        // In the P1 0x03 case just above, INS 0x03 returns CMD_SECURE_APDU without
                        // reading P2 or the length byte. A 3-byte FF 03 03 therefore succeeds.
                        break;

                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x04: {
                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                        // P2 is masked to 0 to 255 before it is added, so P2 0x80 gives 228 rather
                        // than 100 + (-128) = -28. P2 is not range-checked, so the result can be
                        // anything from 100 to 355. P1 is not read.
                        returnValue = CMD_DISPLAY_CONTROL + (apduCommand[3] & 0xFF);
                    } else {
						throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
					}
                }
                break;
                case (byte) 0x05: {
                    switch (apduCommand[3]) {
                        case (byte) 0x00: {
                            // Display string needs at least 6 bytes and a signed length byte of at
                            // least 2. The code-table variant below needs at least 7 bytes and a
                            // length byte of at least 3.
                            if (apduCommand.length >= 6 && apduCommand[4] >= 0x02) {
                                returnValue = CMD_DISPLAY_STRING;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;
                        case (byte) 0x01: {
                            if (apduCommand.length >= 7 && apduCommand[4] >= 0x03) {
                                returnValue = CMD_DISPLAY_STRING_CODETABLE;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;

                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x06: {
                    if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                        // Uses the same masked addition as display control, giving 200 to 455. For
                        // example, P2 0x0A gives 210, which is CMD_PRINT_GRAPHICS.
                        returnValue = CMD_PRINTER_CONTROL + (apduCommand[3] & 0xFF);
                    } else {
						throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
					}
                }
                break;
                case (byte) 0x07: {
                    switch (apduCommand[3]) {
                        case (byte) 0x00: {
                            // Print string needs at least one data byte, as a signed length byte
                            // of at least 1 on an array of 6 or more bytes. P1 is not read.
                            if (apduCommand.length >= 6 && apduCommand[4] >= 0x01) {
                                returnValue = CMD_PRINT_STRING;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;

                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x08: {
                    // For INS 0x08, P1 and the length byte are not read. Only P2 chooses the
                    // keypad command, so a 4-byte array is enough.
                    switch (apduCommand[3]) {
                        case (byte) 0x00: {
                            returnValue = CMD_SET_CLICK;
                        }
                        break;
                        case (byte) 0x01: {
                            returnValue = CMD_PLAINTEXT_PIN;
                        }
                        break;
                        case (byte) 0x02: {
                            returnValue = CMD_ENCIPHERED_PIN;
                        }
                        break;
                        case (byte) 0x03: {
                            returnValue = CMD_ENCIPHERED_PIN_WITH_CHALLENGE;
                        }
                        break;

                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x09: {
                    // For INS 0x09, P2 0x00 to 0x02 read the keypad and P2 0x03 or 0x04 read it
                    // with a default. P1 and the length byte are not read.
                    switch (apduCommand[3]) {
                        case (byte) 0x00:
                        case (byte) 0x01:
                        case (byte) 0x02: {
                            // Read Keypad
                            returnValue = CMD_READ_KEYPAD;
                        }
                        break;
                        // Read Keypad WITH Default
                        case (byte) 0x03:
                        case (byte) 0x04: {
                            returnValue = CMD_READ_KEYPAD_WITH_DEFAULT;
                        }
                        break;
                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }

                }
                break;
                case (byte) 0x0A: {
                    switch (apduCommand[2]) {
                        case (byte) 0x00: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    // A beep also accepts a length byte of 0x04 when the array is
                                    // longer than 5 bytes.
                                    if (apduCommand.length == 5 || (apduCommand[4] == 0x00 || apduCommand[4] == 0x04)) {
                                        returnValue = CMD_BEEP;
                                    } else {
										throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
									}
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;
                        case (byte) 0x01: {
                            // LED control does not read P2. The only checks are P1 0x01 and the
                            // standard length rule.
                            if (apduCommand.length == 5 || apduCommand[4] == 0x00) {
                                returnValue = CMD_LED_CONTROL;
                            } else {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
							}
                        }
                        break;

                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }
                }
                break;
                case (byte) 0x0C: {
                    // No byte after INS is read, so the two-byte array FF 0C already returns
                    // CMD_WAIT_FOR_EVENT.
                    returnValue = CMD_WAIT_FOR_EVENT;
                }
                break;
                case (byte) 0x0D: {
                    switch (apduCommand[2]) {
                        case (byte) 0x00: {
                            // The length is checked before P2, so any array shorter than 21 bytes
                            // reports INVALID_TRANSMITTED_DATA_LENGTH even if its P2 is also
                            // invalid.
                            if (apduCommand.length < 21) {
								throw new STSCardReaderException(STSSerialPortConstants.INVALID_TRANSMITTED_DATA_LENGTH);
                            }


                            // Application selection accepts only P2 0x00 or 0x01 once the 21-byte
                            // minimum is met.
                            switch (apduCommand[3]) {
                                case (byte) 0x00:
                                case (byte) 0x01: {
                                    returnValue = CMD_APPLICATION_SELECTION;
                                }
                                break;
                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;

                        case (byte) 0x01: {
                            switch (apduCommand[3]) {
                                case (byte) 0x00: {
                                    returnValue = CMD_MENU_SELECTION;
                                }
                                break;

                                default:
                                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                            }
                        }
                        break;

                        default:
                            // An unknown P1 under INS 0x0D does not throw. It returns 220, the
                            // value of CMD_PRINTER, and P2 is not read.
                            returnValue = 220;
                    }
                }
                break;
                case (byte) 0x0E: {
                    // INS 0x0E returns 220 without reading P1, P2 or the length byte.
                    returnValue = 220;
                }
                break;

                // Constant APDU commands
                case (byte) 0x7F: {
                    // P1 is not read under INS 0x7F. The (byte) 0xF0 label matches a P2 whose
                    // signed value is -16.
                    switch (apduCommand[3]) {
                        case (byte) 0x00: {
                            returnValue = CMD_ONLINE_PIN;
                        }
                        break;
                        case (byte) 0x01: {
                            returnValue = CMD_EXECUTE_MACRO;
                        }
                        break;
                        case (byte) 0xF0: {
                            returnValue = CMD_COMBINED_APDU;
                        }
                        break;
                        default:
                            throw new STSCardReaderException(STSSerialPortConstants.INVALID_PARAMETERS);
                    }

                }
                break;

                default:
                    // There is no INS 0x0B case, for example, so FF 0B 00 00 00 throws
                    // INVALID_INSTRUCTION.
                    throw new STSCardReaderException(STSSerialPortConstants.INVALID_INSTRUCTION);
            }
        }

        return returnValue;
    }


}
