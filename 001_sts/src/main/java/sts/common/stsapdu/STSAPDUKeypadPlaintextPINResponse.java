package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Keypad Plaintext PIN Response
 */
public class STSAPDUKeypadPlaintextPINResponse extends STSAPDUAbstractKeypadPINResponse {

  /**
   * Create an instance
   */
  public STSAPDUKeypadPlaintextPINResponse() {
  }

  /**
   * Parse an instance from <code>responseByteArray</code>
   * 
   * @param responseByteArray a response
   */
  public STSAPDUKeypadPlaintextPINResponse(ImmutableByteArray responseByteArray) {

    // Parsed by the shared keypad PIN response base, like the enciphered form.
    super(responseByteArray);
  }

  /**
   * Parse an instance from <code>responseByteArray</code>
   * 
   * @param responseByteArray a response
   */
  public STSAPDUKeypadPlaintextPINResponse(byte[] responseByteArray) {

    super(responseByteArray);
  }

}
