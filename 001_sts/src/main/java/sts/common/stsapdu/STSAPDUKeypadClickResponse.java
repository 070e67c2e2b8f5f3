package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Keypad Click Response
 */
public class STSAPDUKeypadClickResponse extends STSAPDUStandardResponse {

  /**
   * Create an instance
   */
  public STSAPDUKeypadClickResponse() {
  }

  /**
   * Parse an instance from <code>responseByteArray</code>
   * 
   * @param responseByteArray a response
   */
  public STSAPDUKeypadClickResponse(ImmutableByteArray responseByteArray) {

    // Carries only the standard status; keypad click returns no data.
    super(responseByteArray);
  }

}
