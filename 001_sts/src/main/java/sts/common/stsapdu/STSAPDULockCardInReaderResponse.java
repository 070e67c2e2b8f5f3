package sts.common.stsapdu;

import sts.common.ImmutableByteArray;

/**
 * Lock Card in Reader Response
 */
public class STSAPDULockCardInReaderResponse extends STSAPDUStandardResponse {

  /**
   * Create an instance
   */
  public STSAPDULockCardInReaderResponse() {
  }

  /**
   * Parse an instance from <code>responseByteArray</code>
   * 
   * @param responseByteArray a response
   */
  public STSAPDULockCardInReaderResponse(ImmutableByteArray responseByteArray) {

    // Carries only the standard status; no data is returned.
    super(responseByteArray);
  }


}
