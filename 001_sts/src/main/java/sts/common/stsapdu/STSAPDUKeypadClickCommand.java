package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * Keypad Click
 */
public class STSAPDUKeypadClickCommand extends AbstractSTSAPDUCommand {

  /**
   * The constant 0xa value
   */
  public static final int INS = 0xa;

  /**
   * The constant 0x0 value
   */
  public static final int P1 = 0;

  /**
   * The constant 0x0 value
   */
  public static final int P2 = 0;

  /**
   * Constant indicating <code>duration</code> or <code>frequency</code> has not been set
   */
  public static final int NOT_SET = -1;

  /**
   * NOT_SET in either field means the command is sent with an empty payload.
   */
  private int frequency = NOT_SET;
  private int duration = NOT_SET;

  /**
   * Creates an instance
   */
  public STSAPDUKeypadClickCommand() {
  }

  /**
   * @param commandByteArray a valid command
   */
  public STSAPDUKeypadClickCommand(ImmutableByteArray commandByteArray) {
    super(commandByteArray);
  }

  /**
   * @param commandByteArray a valid command
   */
  public STSAPDUKeypadClickCommand(byte[] commandByteArray) {
    super(commandByteArray);
  }

  /**
   * @return the duration of the beep
   */
  public int getDuration() {
    accessorCalled();

    return duration;
  }

  /**
   * @return the frequency of the beep
   */
  public int getFrequency() {
    accessorCalled();

    return frequency;
  }

  /**
   * @param duration the duration of the beep
   */
  public void setDuration(int duration) {
    mutatorCalled();

    this.duration = duration;
  }

  /**
   * @param frequency the frequency of the beep
   */
  public void setFrequency(int frequency) {
    mutatorCalled();

    this.frequency = frequency;
  }

  @Override
  protected void clearParsedContent() {
    duration = NOT_SET;
    frequency = NOT_SET;
  }

  @Override
  protected String getName() {
    // Returns the name "Generate Beep" even though this class is Keypad Click; that text appears
    // in parse error messages.
    return "Generate Beep";
  }

  @Override
  protected int createIns() {
    return INS;
  }

  @Override
  protected int createP1() {
    return P1;
  }

  @Override
  protected int createP2() {
    return P2;
  }

  @Override
  protected void createPayload(ByteArrayOutputStream buffer) {
    // Both values must be set, or the payload is left empty; a single set value is dropped
    // silently.
    if (duration >= 0 && frequency >= 0) {
      // Each value is written as two bytes, so only 0-65535 survive; duration is written first.
      ImmutableByteArray.getInstanceFromInt(duration, 2).writeInto(buffer);
      ImmutableByteArray.getInstanceFromInt(frequency, 2).writeInto(buffer);
    }
  }

  @Override
  protected void parseIns(int ins) throws InvalidMessageException {
    parseFixedIns(INS, ins);
  }

  @Override
  protected void parseP1(int p1) throws InvalidMessageException {
    parseFixedP1(P1, p1);
  }

  @Override
  protected void parseP2(int p2) throws InvalidMessageException {
    parseFixedP2(P2, p2);
  }

  @Override
  protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
    switch (payload.length()) {
      case 0:
        frequency = NOT_SET;
        duration = NOT_SET;
        break;
      case 4:
        // Reads duration from the first two bytes and frequency from the last two, matching
        // createPayload.
        duration = payload.left(2).intValue();
        frequency = payload.region(2, 2).intValue();
        break;
      default:
        // A payload of any length other than 0 or 4 bytes is rejected.
        throw new InvalidMessageException(getName() + " payload must be zero or four bytes");

    }
  }

}
