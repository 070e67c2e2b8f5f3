package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import sts.common.ImmutableByteArray;
import sts.common.STSRuntimeException;

/**
 * Keypad Enciphered PIN
 */
public class STSAPDUKeypadEncipheredPINCommand extends AbstractSTSAPDUCommand {

  /**
   * The constant 0x8 value
   */
  public static final int INS = 0x8;

  /**
   * The constant 0x2 value
   */
  public static final int P2 = 0x2;

  /**
   * The default language code for this command: "en"
   */
  public static final ImmutableByteArray DEFAULT_LANGUAGE_CODE =
      ImmutableByteArray.getInstance(new byte[] { 0x65 /* e */, 0x6e /* n */});

  /**
   * Exponents that can be used with this command.
   * 
   */
  public static class Exponent {

    /**
     * 3 as exponent.
     */
    public static final Exponent THREE = new Exponent(0x3, 0x3, "three");

    /**
     * 2^16+1 or 65537 as exponent.
     */
    public static final Exponent TWO_TO_THE_SIXTEENTH_PLUS_ONE =
        new Exponent(0x10001, 0xff, "two to the sixteenth plus one");

    /**
     * value is the real exponent; code is the single byte sent in the APDU (3 for three, 0xff for
     * 65537).
     */
    private final int value;
    private final int code;
    private final String description;

    private Exponent(int value, int code, String description) {
      this.value = value;
      this.code = code;
      this.description = description;
    }

    /**
     * @return the exponent that this represents as an integer
     */
    public int getValue() {
      return value;
    }

    /**
     * @return the code for the exponent used in the STS APDU
     */
    public int getCode() {
      return code;
    }

    @Override
    public String toString() {
      return description;
    }

    /**
     * @param code the code of an exponent in an STS APDU
     * @return the exponent corresponding to <code>code</code>
     * @throws IllegalArgumentException if <code>code</code> is not one of the supported exponents
     */
    public static Exponent lookupCode(int code) throws IllegalArgumentException {
      // Only the codes 3 and 0xff are accepted; any other code throws.
      if (code == THREE.code) {
        return THREE;
      }
      if (code == TWO_TO_THE_SIXTEENTH_PLUS_ONE.code) {
        return TWO_TO_THE_SIXTEENTH_PLUS_ONE;
      }

      throw new IllegalArgumentException("Invalid exponent code " + code);
    }

    /**
     * @param value the value of an exponent
     * @return the exponent corresponding to <code>value</code>
     * @throws IllegalArgumentException if <code>value</code> is not one of the supported exponents
     */
    public static Exponent lookupValue(int value) throws IllegalArgumentException {
      if (value == THREE.value) {
        return THREE;
      }
      if (value == TWO_TO_THE_SIXTEENTH_PLUS_ONE.value) {
        return TWO_TO_THE_SIXTEENTH_PLUS_ONE;
      }

      // The message says "code" but reports the value that was looked up.
      throw new IllegalArgumentException("Invalid exponent code " + value);
    }
  }

  /**
   * The constant 0x0 value for P1
   */
  public static final int CARDHOLDER_KEYPAD = 0x0;

  /**
   * The constant 0x1 value for P1
   */
  public static final int RETAILER_KEYPAD = 0x1;

  /**
   * The defaults give P1 0, language "en", exponent 3 and an empty modulus until changed or
   * parsed.
   */
  private int keypad = CARDHOLDER_KEYPAD;
  private ImmutableByteArray languageCode = DEFAULT_LANGUAGE_CODE;
  private Exponent exponent = Exponent.THREE;
  private ImmutableByteArray modulus = ImmutableByteArray.EMPTY_ARRAY;

  /**
   * Create an instance
   */
  public STSAPDUKeypadEncipheredPINCommand() {
  }

  /**
   * Parse an instance from <code>commandByteArray</code>
   */
  public STSAPDUKeypadEncipheredPINCommand(ImmutableByteArray commandByteArray) {

    super(commandByteArray);
  }

  /**
   * Parse an instance from <code>commandByteArray</code>
   */
  public STSAPDUKeypadEncipheredPINCommand(byte[] commandByteArray) {
    super(commandByteArray);
  }

  /**
   * Sets the <code>languageCode</code> from <code>language</code>.
   * 
   * @param language a two character string. Note the caller must ensure the string is in ASCII
   *        (proper international characters, like Chinese, Japanese, etc. are not currently
   *        supported)
   * @throws IllegalArgumentException if <code>language</code> cannot be encoded in ascii to exactly
   *         2 bytes
   * 
   */
  public void setLanguage(String language) {
    try {
      // Accepts any string that encodes to two UTF-8 bytes; one non-ASCII letter such as "é"
      // passes as a single character.
      byte bytes[] = language.getBytes("UTF-8");
      if (bytes.length != DEFAULT_LANGUAGE_CODE.length()) {
        throw new IllegalArgumentException("Not a valid ascii language code: it doesn't encode"
            + " to two bytes in UTF-8");
      }
      // mutatorCalled runs only after the length check passes, so a rejected language leaves the
      // state untouched.
      mutatorCalled();
      languageCode = ImmutableByteArray.getInstance(bytes);
    } catch (UnsupportedEncodingException e) {
      throw new STSRuntimeException("Unexpectedly cannot convert in UTF-8", e);
    }
  }

  /**
   * @param exponent the exponent to be used in the PIN enciphering
   * @throws NullPointerException if <code>exponent</code> is <code>null</code>
   */
  public void setExponent(Exponent exponent) {
    if (exponent == null) {
      throw new NullPointerException("Exponent is null");
    }

    mutatorCalled();
    this.exponent = exponent;
  }

  /**
   * @param modulus the RSA modulus
   * @throws NullPointerException if <code>modulus</code> is <code>null</code>
   */
  public void setModulus(ImmutableByteArray modulus) {
    if (modulus == null) {
      throw new NullPointerException("Modulus is null");

    }
    mutatorCalled();

    this.modulus = modulus;

  }

  /**
   * @return the two character ascii language code
   */
  public String getLanguage() {
    try {
      accessorCalled();
      // Bytes set by parsing are decoded without a check, so invalid UTF-8 comes back as
      // replacement characters.
      return new String(languageCode.getArray(), "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new STSRuntimeException("Unexpectedly can't encode in UTF-8", e);
    }
  }

  /**
   * @return the language code bytes
   */
  public ImmutableByteArray getLanguagebytes() {
    accessorCalled();

    return languageCode;
  }

  /**
   * @return the exponent to be used in the PIN enciphering
   */
  public Exponent getExponent() {
    accessorCalled();

    return exponent;
  }

  /**
   * @return the modulus to be used in the PIN enciphering
   */
  public ImmutableByteArray getModulus() {
    accessorCalled();

    return modulus;
  }

  @Override
  protected void clearParsedContent() {
    keypad = CARDHOLDER_KEYPAD;
    languageCode = DEFAULT_LANGUAGE_CODE;
    exponent = Exponent.THREE;
    modulus = ImmutableByteArray.EMPTY_ARRAY;
  }

  @Override
  protected String getName() {
    return "Keypad Enciphered PIN";
  }

  @Override
  protected int createIns() {
    return INS;
  }

  @Override
  protected int createP1() {
    return keypad;
  }

  @Override
  protected int createP2() {
    return P2;
  }

  @Override
  protected void createPayload(ByteArrayOutputStream buffer) {
    // Payload layout: 2 language bytes, 1 exponent code, then the modulus to the end, e.g. "en",
    // 0x03 and 128 modulus bytes make 131 bytes.
    languageCode.writeInto(buffer);
    buffer.write(exponent.getCode());
    modulus.writeInto(buffer);
  }

  @Override
  protected void parseIns(int ins) throws InvalidMessageException {
    parseFixedIns(INS, ins);
  }

  @Override
  protected void parseP1(int p1) throws InvalidMessageException {
    // Any P1 is accepted, not only CARDHOLDER_KEYPAD or RETAILER_KEYPAD.
    keypad = p1;
  }

  @Override
  protected void parseP2(int p2) throws InvalidMessageException {
    parseFixedP2(P2, p2);
  }

  @Override
  protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
    try {
      // Requires at least a one-byte modulus after the 3 header bytes.
      if (payload.length() < 4) {
        throw new InvalidMessageException(getName()
            + " command must contain language code, exponent code and modulus");
      }

      languageCode = payload.region(0, 2);
      // An unknown exponent code throws IllegalArgumentException, which is rethrown below as
      // InvalidMessageException.
      exponent = Exponent.lookupCode(payload.get(2));
      // The modulus has no length prefix and takes every byte from offset 3 onward.
      modulus = payload.region(3);
    } catch (IllegalArgumentException e) {
      // Unknown exponent codes and bad regions are reported as invalid messages
      throw new InvalidMessageException(e.getMessage(), e);
    }
  }

}
