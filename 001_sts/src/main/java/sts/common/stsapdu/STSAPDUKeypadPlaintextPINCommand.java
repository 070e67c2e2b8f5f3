package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Keypad Plaintext PIN
 */
public class STSAPDUKeypadPlaintextPINCommand extends UnimplementedSTSAPDUCommand {

  /**
   * Create an instance
   */
  public STSAPDUKeypadPlaintextPINCommand() {
  }

  /**
   * Parse an instance from <code>command</code>
   * 
   * @param command a command
   */
  public STSAPDUKeypadPlaintextPINCommand(ImmutableByteArray command) {
    // Extends UnimplementedSTSAPDUCommand, so it has no fields of its own to build or parse.
    super(command);
  }

  /**
   * Parse an instance from <code>command</code>
   * 
   * @param command a command
   */
  public STSAPDUKeypadPlaintextPINCommand(byte[] command) {
    super(command);
  }

}
