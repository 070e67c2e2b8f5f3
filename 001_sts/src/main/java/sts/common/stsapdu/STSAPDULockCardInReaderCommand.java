package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Lock Card in Reader
 */
public class STSAPDULockCardInReaderCommand extends AbstractSTSAPDUFixedCommand {

  /**
   * The constant 0x1 value.
   */
  public static final int INS = 0x1;

  /**
   * The constant 0x5 value.
   */
  public static final int P1 = 0x5;

  /**
   * The constant 0x0 value.
   */
  public static final int P2 = 0x0;

  /**
   * Create an instance
   */
  public STSAPDULockCardInReaderCommand() {
  }

  /**
   * Parse an instance from <code>message</code>
   * 
   * @param message a command
   */
  public STSAPDULockCardInReaderCommand(ImmutableByteArray message) {
    // A fixed command: INS 1, P1 5, P2 0 and no payload are all checked by the parent class.
    super(message);
  }

  /**
   * Parse an instance from <code>message</code>
   * 
   * @param message a command
   */
  public STSAPDULockCardInReaderCommand(byte[] message) {
    super(message);
  }

  @Override
  protected String getName() {
    return "Lock Card In Reader";
  }

  @Override
  protected int getIns() {
    // Same INS as other reader commands; P1 5 selects lock.
    return INS;
  }

  @Override
  protected int getP1() {
    return P1;
  }

  @Override
  protected int getP2() {
    return P2;
  }
}
