package sts.businesslogic.postprocessing;

import sts.applicationlogic.util.CVMResult;

/**
 * Performs logic to determine if a signature check is required or has
 * already been completed.
 */
public class SignatureChecker {
  private CVMResult cvmResult = null;
  private boolean signatureChecked = false;

  /**
   * Sets the appropriate CVM to use.
   *
   * @param result the Cardholder Verification Method result object that has
   *               been matched
   */
  public void setCVMResult(CVMResult result) {
    // Passing null turns the signature requirement off.
    cvmResult = result;
  }

  /**
   * Returns whether or not a signature check needs to be performed.
   *
   * @return true if a signature check is required, false otherwise
   */
  public boolean isSignatureCheckRequired() {
    // without a CVM result no signature check is required
    if (cvmResult == null) return false;
    // Once setSignatureChecked has been called this stays false for the life of the object,
    // whatever CVM result is set later.
    return (cvmResult.getMethod().requiresSignatureCheck() && !signatureChecked);
  }

  /**
   * Notifies the Signature Checker that the signature on the card has been
   * checked.
   */
  public void setSignatureChecked() {
    signatureChecked = true;
  }
}
