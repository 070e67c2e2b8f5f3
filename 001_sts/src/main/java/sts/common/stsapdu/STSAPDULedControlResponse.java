package sts.common.stsapdu;

/**
 * LED Control Response
 */
public class STSAPDULedControlResponse extends STSAPDUStandardResponse {

  /**
   * Create an instance
   */
  public STSAPDULedControlResponse() {
  }

  /**
   * Parse an instance from <code>responseByteArray</code>
   * 
   * @param responseByteArray a response
   */
  public STSAPDULedControlResponse(byte[] responseByteArray) {
    // Carries only the standard status; no data is returned.
    super(responseByteArray);
  }


}
