package sts.common.stsapdu;

import java.io.ByteArrayOutputStream;

import sts.common.ImmutableByteArray;

/**
 * LED Control
 */
public class STSAPDULedControlCommand extends AbstractSTSAPDUCommand {

  /**
   * The constant 0xa value
   */
  public static final int INS = 0xa;

  /**
   * The constant 0x1 value
   */
  public static final int P1 = 1;

  /**
   * P2 packs the on flag in bit 7 and the LED id in bits 0-6.
   */
  private static final int ON = 0b10000000;
  private static final int ID = 0b01111111;

  private int led = 0;
  private boolean on = false;

  /**
   * Creates an instance
   */
  public STSAPDULedControlCommand() {
  }

  /**
   * Parse an instance from <code>command</code>
   * 
   * @param command a valid LED Control command
   */
  public STSAPDULedControlCommand(ImmutableByteArray command) {
    super(command);
  }

  /**
   * Parse an instance from <code>command</code>
   * 
   * @param command a valid LED Control command
   */
  public STSAPDULedControlCommand(byte[] command) {
    super(command);
  }

  /**
   * @return the id of the LED to be controlled
   */
  public int getLed() {
    accessorCalled();
    return led;
  }

  /**
   * @param led the id of the LED to be controlled (0-127)
   */
  public void setLed(int led) {
    mutatorCalled();
    // The id is masked to 7 bits, e.g. setLed(130) stores 2.
    this.led = led & ID;
  }

  /**
   * @return <code>true</code> means turn the LED on, <code>false</code> turn it off
   */
  public boolean isSwitchOn() {
    // Calls mutatorCalled although it only reads the value.
    mutatorCalled();
    return on;
  }

  /**
   * Sets the LED to be turned on when the command is executed
   */
  public void setSwitchOn() {
    mutatorCalled();
    this.on = true;
  }

  /**
   * Sets the LED to be turned off when the command is executed
   */
  public void setSwitchOff() {
    mutatorCalled();
    this.on = false;
  }

  /**
   * @param on <code>true</code> to turn the LED on, <code>false</code> to turn it off
   */
  public void setSwitch(boolean on) {
    mutatorCalled();
    this.on = on;
  }

  @Override
  protected void clearParsedContent() {
    // Resets only the LED id; a previously parsed on flag survives the clear.
    led = 0;
  }

  @Override
  protected String getName() {
    return "LED Control";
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
    // E.g. LED 5 switched on gives P2 0x85; switched off gives 0x05.
    return led | (on ? ON : 0);
  }

  @Override
  protected void createPayload(ByteArrayOutputStream buffer) {
    // Nothing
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
    led = p2 & ID;
    on = (p2 & ON) == ON;
  }

  @Override
  protected void parsePayload(ImmutableByteArray payload) throws InvalidMessageException {
    parseNoPayload(payload);
  }

}
