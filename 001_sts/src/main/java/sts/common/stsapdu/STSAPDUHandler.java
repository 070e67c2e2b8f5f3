/*
 * Declares the full set of STS APDU operations that a host-side handler must serve, with one
 * method per operation. Every method takes the typed command object for its operation plus an int
 * timeout. It returns the matching typed response class and may fail with STSCardReaderException.
 * The operations cover reader control, card insertion and ejection, card power and protocol,
 * magnetic stripe reading, display, keypad, LEDs and beeps, printing, card memory access and
 * macros.
 */
package sts.common.stsapdu;

import sts.drivers.cardholder.STSCardReaderException;

/**
 * Interface for all handlers of STS APDUs from host, whether they are parsed into commands or not.
 */
public interface STSAPDUHandler {

  /**
   * Each operation pairs a command class with a response class of the same stem, such as
   * ResetReaderCommand with ResetReaderResponse. Adding an operation therefore means adding both
   * classes and a method here, and every implementation must then provide that method.
   */
  public STSAPDUResetReaderResponse resetReader(STSAPDUResetReaderCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUPowerUpReaderResponse powerUpReader(STSAPDUPowerUpReaderCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUPowerDownReaderResponse powerDownReader(STSAPDUPowerDownReaderCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUReadVersionResponse readVersion(STSAPDUReadVersionCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUReadEMVModuleVersionResponse readEMVModuleVersion(
      STSAPDUReadEMVModuleVersionCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUReadCapabilitiesResponse readCapabilities(STSAPDUReadCapabilitiesCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUReadDateAndTimeResponse readDateAndTime(STSAPDUReadDateAndTimeCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUSetDateAndTimeResponse setDateAndTime(STSAPDUSetDateAndTimeCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUNativeCommandResponse nativeCommand(STSAPDUNativeCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUCardInsertionStatusResponse cardInsertionStatus(
      STSAPDUCardInsertionStatusCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUWaitForInsertionResponse waitForInsertion(STSAPDUWaitForInsertionCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUWaitForRemovalResponse waitForRemoval(STSAPDUWaitForRemovalCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUCardInsertionDeniedResponse cardInsertionDenied(
      STSAPDUCardInsertionDeniedCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUCardInsertionPermittedResponse cardInsertionPermitted(
      STSAPDUCardInsertionPermittedCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUEjectCardFrontResponse ejectCardFront(STSAPDUEjectCardFrontCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUEjectCardRearResponse ejectCardRear(STSAPDUEjectCardRearCommand command, int timeout)
      throws STSCardReaderException;

  /**
   * The command carries no parameters: it always encodes INS 0x1, P1 0x5 and P2 0x0, values fixed
   * by its class.
   */
  public STSAPDULockCardInReaderResponse lockCardInReader(STSAPDULockCardInReaderCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUUnlockCardFromReaderResponse unlockCardFromReader(
      STSAPDUUnlockCardFromReaderCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUPowerDownCardResponse powerDownCard(STSAPDUPowerDownCardCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUPowerUpCardResponse powerUpCard(STSAPDUPowerUpCardCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUWarmResetCardResponse warmResetCard(STSAPDUWarmResetCardCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUSetCardProfileResponse setCardProfile(STSAPDUSetCardProfileCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUSetTransportProtocolResponse setTransportProtocol(
      STSAPDUSetTransportProtocolCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUReadMagneticStripeResponse readMagneticStripe(
      STSAPDUReadMagneticStripeCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUBackgroundReadMagneticStripeEnableResponse backgroundReadMagneticStripeEnable(
      STSAPDUBackgroundReadMagneticStripeEnableCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUBackgroundReadMagneticStripeReadTrackResponse backgroundReadMagneticStripeReadTrack(
      STSAPDUBackgroundReadMagneticStripeReadTrackCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUBackgroundReadMagneticStripeDisableResponse backgroundReadMagneticStripeDisable(
      STSAPDUBackgroundReadMagneticStripeDisableCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUExchangeISOAPDUResponse exchangeISOAPDU(STSAPDUExchangeISOAPDUCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUDisplayControlResponse displayControl(STSAPDUDisplayControlCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUDisplayTextResponse displayText(STSAPDUDisplayTextCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUDisplayTextUsingCodeTableResponse displayTextUsingCodeTable(
      STSAPDUDisplayTextUsingCodeTableCommand command, int timeout) throws STSCardReaderException;

  /**
   * The command's payload holds the duration and then the frequency, two bytes each. They are
   * written only when both have been set to non-negative values; if either is left at -1, the
   * payload is empty. Parsing accepts only a zero- or four-byte payload. This command shares INS
   * 0xa with ledControl and differs from it in P1, which is 0 here.
   */
  public STSAPDUKeypadClickResponse keypadClick(STSAPDUKeypadClickCommand command, int timeout)
      throws STSCardReaderException;

  /**
   * Its response extends STSAPDUAbstractKeypadPINResponse, the same base as the
   * keypadEncipheredPIN response, so both PIN entry operations return the same shape of result.
   */
  public STSAPDUKeypadPlaintextPINResponse keypadPlaintextPIN(
      STSAPDUKeypadPlaintextPINCommand command, int timeout) throws STSCardReaderException;

  /**
   * The command's P1 selects the keypad, 0 for cardholder and 1 for retailer. Its payload is a
   * two-byte language code, one exponent code byte (0x3 for exponent 3, 0xff for 65537) and then
   * the RSA modulus bytes. For example, the defaults with a 128-byte modulus give "en", 0x03 and
   * the modulus, 131 bytes in all. Parsing reports payloads under four bytes and unknown exponent
   * codes as InvalidMessageException.
   */
  public STSAPDUKeypadEncipheredPINResponse keypadEncipheredPIN(
      STSAPDUKeypadEncipheredPINCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUReadKeystrokeResponse readKeystroke(STSAPDUReadKeystrokeCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUReadKeypadSecureResponse readKeypadSecure(STSAPDUReadKeypadSecureCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUReadKeypadAmountResponse readKeypadAmount(STSAPDUReadKeypadAmountCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUGenerateBeepResponse generateBeep(STSAPDUGenerateBeepCommand command, int timeout)
      throws STSCardReaderException;

  /**
   * The command sends no payload. P2 carries the LED id in its low seven bits and the on flag in
   * the top bit, so LED 5 switched on gives 5 | 0x80 = 0x85, and LED 5 switched off gives 0x05. An
   * id above 127 is masked to its low seven bits when set, so 130 becomes 2.
   */
  public STSAPDULedControlResponse ledControl(STSAPDULedControlCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUCancelWaitResponse cancelWait(STSAPDUCancelWaitCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUWaitForEventResponse waitForEvent(STSAPDUWaitForEventCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUApplicationSelectionResponse applicationSelection(
      STSAPDUApplicationSelectionCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUMenuSelectionResponse menuSelection(STSAPDUMenuSelectionCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUGetPrinterStatusResponse getPrinterStatus(STSAPDUGetPrinterStatusCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUSetPrintJustificationResponse setPrintJustification(
      STSAPDUSetPrintJustificationCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUSetPrintFontResponse setPrintFont(STSAPDUSetPrintFontCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUSetPrintFormatResponse setPrintFormat(STSAPDUSetPrintFormatCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUPrintTextResponse printText(STSAPDUPrintTextCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUPaperFeedResponse paperFeed(STSAPDUPaperFeedCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUGetATRResponse getATR(STSAPDUGetATRCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUReadMainMemoryResponse readMainMemory(STSAPDUReadMainMemoryCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUPSCVerificationResponse pscVerification(STSAPDUPSCVerificationCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUWriteMainMemoryResponse writeMainMemory(STSAPDUWriteMainMemoryCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUReadProtectionMemoryResponse readProtectionMemory(
      STSAPDUReadProtectionMemoryCommand command, int timeout) throws STSCardReaderException;

  public STSAPDUReadPSCTryCountResponse readPSCTryCount(STSAPDUReadPSCTryCountCommand command,
      int timeout) throws STSCardReaderException;

  public STSAPDUProcessMacroResponse processMacro(STSAPDUProcessMacroCommand command, int timeout)
      throws STSCardReaderException;

  public STSAPDUProcessPINMacroResponse processPINMacro(STSAPDUProcessPINMacroCommand command,
      int timeout) throws STSCardReaderException;

}
