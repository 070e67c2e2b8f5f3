/*
 * Declares the operations a card reader driver offers, with one method for each STS-APDU command,
 * grouped by area from reader control through card movement, magnetic stripe, display, keypad,
 * printer, legacy memory access and macros. Each method takes the typed command object and an int
 * format, and returns the response type that matches that command. Callers therefore pick the
 * operation by method rather than by inspecting INS bytes. Any failure reaches the caller as
 * STSCardReaderException, the single checked exception every method declares.
 */
package sts.common.stsapdu;

import sts.drivers.cardholder.STSCardReaderException;

/**
 * There are no default methods, so implementers must supply every one, and adding a command here
 * forces each implementation to change.
 */
public interface STSAPDUCardReaderInterface {

	// card reader commands
	public STSAPDUResetReaderResponse resetReader(STSAPDUResetReaderCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUPowerUpReaderResponse powerUpReader(STSAPDUPowerUpReaderCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUPowerDownReaderResponse powerDownReader(STSAPDUPowerDownReaderCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUReadVersionResponse readVersion(STSAPDUReadVersionCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUReadEMVModuleVersionResponse readEMVModuleVersion(STSAPDUReadEMVModuleVersionCommand command,
			int format) throws STSCardReaderException;

	public STSAPDUReadCapabilitiesResponse readCapabilities(STSAPDUReadCapabilitiesCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUReadDateAndTimeResponse readDateAndTime(STSAPDUReadDateAndTimeCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUSetDateAndTimeResponse setDateAndTime(STSAPDUSetDateAndTimeCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUNativeCommandResponse nativeCommand(STSAPDUNativeCommand command, int format)
			throws STSCardReaderException;

	/**
	 * The command places its slot number in P2. The response's first byte is the insertion measure
	 * scaled from a percentage to 0 to 255, followed by the OK bytes.
	 */
	public STSAPDUCardInsertionStatusResponse cardInsertionStatus(STSAPDUCardInsertionStatusCommand command,
			int format) throws STSCardReaderException;

	public STSAPDUWaitForInsertionResponse waitForInsertion(STSAPDUWaitForInsertionCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUWaitForRemovalResponse waitForRemoval(STSAPDUWaitForRemovalCommand command, int format)
			throws STSCardReaderException;

	/**
	 * Fixed command with INS 0x01 and P1 0x03, sharing its INS with the card insertion status
	 * command; the reply adds nothing to the standard response.
	 */
	public STSAPDUCardInsertionDeniedResponse cardInsertionDenied(STSAPDUCardInsertionDeniedCommand command,
			int format) throws STSCardReaderException;

	/**
	 * Its command class extends UnimplementedSTSAPDUCommand and defines no header values of its
	 * own, unlike the denied command; the reply is a standard response.
	 */
	public STSAPDUCardInsertionPermittedResponse cardInsertionPermitted(
			STSAPDUCardInsertionPermittedCommand command, int format) throws STSCardReaderException;

	// card movement commands
	public STSAPDUEjectCardFrontResponse ejectCardFront(STSAPDUEjectCardFrontCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUEjectCardRearResponse ejectCardRear(STSAPDUEjectCardRearCommand command, int format)
			throws STSCardReaderException;

	public STSAPDULockCardInReaderResponse lockCardInReader(STSAPDULockCardInReaderCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUUnlockCardFromReaderResponse unlockCardFromReader(STSAPDUUnlockCardFromReaderCommand command,
			int format) throws STSCardReaderException;

	// card communication commands
	public STSAPDUPowerDownCardResponse powerDownCard(STSAPDUPowerDownCardCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUPowerUpCardResponse powerUpCard(STSAPDUPowerUpCardCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUWarmResetCardResponse warmResetCard(STSAPDUWarmResetCardCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUSetCardProfileResponse setCardProfile(STSAPDUSetCardProfileCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUSetTransportProtocolResponse setTransportProtocol(STSAPDUSetTransportProtocolCommand command,
			int format) throws STSCardReaderException;

	// magstripe commands
	public STSAPDUReadMagneticStripeResponse readMagneticStripe(STSAPDUReadMagneticStripeCommand command,
			int format) throws STSCardReaderException;

	/**
	 * The three background magnetic stripe methods send the same INS 0x03 and P1 0x02 and differ
	 * only in P2: 0x01 here, 0x02 for read track and 0x03 for disable.
	 */
	public STSAPDUBackgroundReadMagneticStripeEnableResponse backgroundReadMagneticStripeEnable(
			STSAPDUBackgroundReadMagneticStripeEnableCommand command, int format) throws STSCardReaderException;

	/**
	 * Its reply extends the data-block response base rather than the standard response used by the
	 * enable and disable calls.
	 */
	public STSAPDUBackgroundReadMagneticStripeReadTrackResponse backgroundReadMagneticStripeReadTrack(
			STSAPDUBackgroundReadMagneticStripeReadTrackCommand command, int format) throws STSCardReaderException;

	/**
	 * The reply is a standard response with no extra fields, as for enable.
	 */
	public STSAPDUBackgroundReadMagneticStripeDisableResponse backgroundReadMagneticStripeDisable(
			STSAPDUBackgroundReadMagneticStripeDisableCommand command, int format) throws STSCardReaderException;

	// contact ISO interface
	public STSAPDUExchangeISOAPDUResponse exchangeISOAPDU(STSAPDUExchangeISOAPDUCommand command, int format)
			throws STSCardReaderException;

	// display commands
	public STSAPDUDisplayControlResponse displayControl(STSAPDUDisplayControlCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUDisplayTextResponse displayText(STSAPDUDisplayTextCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUDisplayTextUsingCodeTableResponse displayTextUsingCodeTable(
			STSAPDUDisplayTextUsingCodeTableCommand command, int format) throws STSCardReaderException;

	// keypad commands
	public STSAPDUKeypadClickResponse keypadClick(STSAPDUKeypadClickCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUKeypadPlaintextPINResponse keypadPlaintextPIN(STSAPDUKeypadPlaintextPINCommand command,
			int format) throws STSCardReaderException;

	public STSAPDUKeypadEncipheredPINResponse keypadEncipheredPIN(STSAPDUKeypadEncipheredPINCommand command,
			int format) throws STSCardReaderException;

	public STSAPDUOnlinePINResponse onlinePIN(STSAPDUOnlinePINCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUReadKeystrokeResponse readKeystroke(STSAPDUReadKeystrokeCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUReadKeypadSecureResponse readKeypadSecure(STSAPDUReadKeypadSecureCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUReadKeypadAmountResponse readKeypadAmount(STSAPDUReadKeypadAmountCommand command, int format)
			throws STSCardReaderException;

	// sound commands
	public STSAPDUGenerateBeepResponse generateBeep(STSAPDUGenerateBeepCommand command, int format)
			throws STSCardReaderException;

	// generic IO commands
	public STSAPDULedControlResponse ledControl(STSAPDULedControlCommand command, int format)
			throws STSCardReaderException;

	/**
	 * The command is the fixed header INS 0x0B with P1 and P2 both zero, and its reply is a plain
	 * standard response.
	 */
	public STSAPDUCancelWaitResponse cancelWait(STSAPDUCancelWaitCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUWaitForEventResponse waitForEvent(STSAPDUWaitForEventCommand command, int format)
			throws STSCardReaderException;

	/**
	 * The reply's non-standard form is three bytes: an index byte in the first position and the OK
	 * status bytes after it. The index reads as zero after clearing.
	 */
	public STSAPDUApplicationSelectionResponse applicationSelection(STSAPDUApplicationSelectionCommand command,
			int format) throws STSCardReaderException;

	public STSAPDUMenuSelectionResponse menuSelection(STSAPDUMenuSelectionCommand command, int format)
			throws STSCardReaderException;

	// printer commands
	public STSAPDUGetPrinterStatusResponse getPrinterStatus(STSAPDUGetPrinterStatusCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUSetPrintJustificationResponse setPrintJustification(STSAPDUSetPrintJustificationCommand command,
			int format) throws STSCardReaderException;

	public STSAPDUSetPrintFontResponse setPrintFont(STSAPDUSetPrintFontCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUSetPrintFormatResponse setPrintFormat(STSAPDUSetPrintFormatCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUPrintTextResponse printText(STSAPDUPrintTextCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUPaperFeedResponse paperFeed(STSAPDUPaperFeedCommand command, int format)
			throws STSCardReaderException;

	// legacy commands
	public STSAPDUGetATRResponse getATR(STSAPDUGetATRCommand command, int format) throws STSCardReaderException;

	public STSAPDUReadMainMemoryResponse readMainMemory(STSAPDUReadMainMemoryCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUPSCVerificationResponse pscVerification(STSAPDUPSCVerificationCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUWriteMainMemoryResponse writeMainMemory(STSAPDUWriteMainMemoryCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUReadProtectionMemoryResponse readProtectionMemory(STSAPDUReadProtectionMemoryCommand command,
			int format) throws STSCardReaderException;

	public STSAPDUReadPSCTryCountResponse readPSCTryCount(STSAPDUReadPSCTryCountCommand command, int format)
			throws STSCardReaderException;

	// macro processing
	public STSAPDUProcessMacroResponse processMacro(STSAPDUProcessMacroCommand command, int format)
			throws STSCardReaderException;

	public STSAPDUProcessPINMacroResponse processPINMacro(STSAPDUProcessPINMacroCommand command, int format)
			throws STSCardReaderException;
}
