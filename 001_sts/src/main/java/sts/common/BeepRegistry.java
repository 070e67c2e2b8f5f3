/*
 * Declares only boolean queries, each telling whether one beep option is switched on, grouped by
 * the stage of interaction it covers; it holds no state or logic of its own, so every answer comes
 * from the implementing class.
 */
package sts.common;

/**
 * Expresses the set of all registry entries pertaining to beep options.
 *
 */
public interface BeepRegistry {
  public boolean isBeepWhenApplicationSelectedSet();
  public boolean isBeepWhenNoApplicationSelectedSet();

  public boolean isBeepAtLanguageSelectionSet();
  public boolean isBeepUponLanguageSelectionInvalidKeypressSet();

  public boolean isBeepBeforeApplicationSelectionSet();
  public boolean isBeepUponApplicationSelectionInvalidKeypressSet();
  public boolean isBeepIfApplicationSelectionTryAgainSet();

  /**
   * None of the queries takes an argument, so each answer can depend only on the implementing
   * object's own settings rather than on the caller's context.
   */
  public boolean isBeepBeforePinVerificationSet();
  public boolean isBeepBeforePinVerificationDelaySet();
  public boolean isBeepBeforeHostlinkPinVerificationSet();

  public boolean isBeepBeforeAccountSelectionSet();
  public boolean isBeepIfAccountSelectionTryAgainSet();
  public boolean isBeepUponAccountSelectionInvalidKeypressSet();

  public boolean isBeepWhenHostlinkBillCompleteSet();
  public boolean isBeepIfHostlinkPaymentDeclinedSet();
  public boolean isBeepIfHostlinkPaymentCancelledSet();

  public boolean isBeepIfAtRemoveCardPromptSet();
  public boolean isBeepAtProcessingErrorSet();
  public boolean isBeepIfCardNotAcceptedSet();
  public boolean isBeepIfIncorrectPinSet();
  public boolean isBeepIfTransactionCancelledSet();
  public boolean isBeepIfPinLockedCallIssuerSet();
  public boolean isBeepIfUnknownMessageSet();
  public boolean isBeepBeforeTransactionDebugSet();
}
