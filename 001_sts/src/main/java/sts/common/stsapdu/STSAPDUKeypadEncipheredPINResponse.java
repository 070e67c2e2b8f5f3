package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Keypad Enciphered PIN Response
 */
public class STSAPDUKeypadEncipheredPINResponse extends STSAPDUAbstractKeypadPINResponse {

  /**
   * Create an instance
   */
  public STSAPDUKeypadEncipheredPINResponse() {
  }

  /**
   * Parse an instance from <code>responseByteArray</code>
   * 
   * @param responseByteArray a response
   */
  public STSAPDUKeypadEncipheredPINResponse(ImmutableByteArray responseByteArray) {

    // PIN result parsing is inherited from STSAPDUAbstractKeypadPINResponse, shared with the
    // plaintext form.
    super(responseByteArray);
  }

  /**
   * Parse an instance from <code>responseByteArray</code>
   * 
   * @param responseByteArray a response
   */
  public STSAPDUKeypadEncipheredPINResponse(byte[] responseByteArray) {

    // Byte-array form of the same parse.
    super(responseByteArray);
  }

}
