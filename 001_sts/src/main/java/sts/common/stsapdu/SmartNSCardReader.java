/*
 * Declares one operation per reader command. Each takes a typed command object and an int timeout
 * and returns the matching typed response, or throws STSCardReaderException. The operations cover
 * reader power, version and clock queries, card insertion, ejection and power control, magnetic
 * stripe reading, keypad and display, printing, memory card access and macros. The timeout
 * argument is separate from anything the command encodes itself. No generic send method is
 * declared, so adding a command type here means adding a method that every implementing class must
 * provide.
 */
package sts.common.stsapdu;

import sts.drivers.cardholder.STSCardReaderException;

public interface SmartNSCardReader {

    public STSAPDUResetReaderResponse resetReader(STSAPDUResetReaderCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUPowerUpReaderResponse powerUpReader(STSAPDUPowerUpReaderCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUPowerDownReaderResponse powerDownReader(STSAPDUPowerDownReaderCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUReadVersionResponse readVersion(STSAPDUReadVersionCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUReadEMVModuleVersionResponse readEMVModuleVersion(STSAPDUReadEMVModuleVersionCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUReadCapabilitiesResponse readCapabilities(STSAPDUReadCapabilitiesCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUReadDateAndTimeResponse readDateAndTime(STSAPDUReadDateAndTimeCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUSetDateAndTimeResponse setDateAndTime(STSAPDUSetDateAndTimeCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUNativeCommandResponse nativeCommand(STSAPDUNativeCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUCardInsertionStatusResponse cardInsertionStatus(STSAPDUCardInsertionStatusCommand command, int timeout)
            throws STSCardReaderException;

    /**
     * STSAPDUWaitForInsertionCommand carries its own optional timeout in its payload, apart from
     * this call's timeout argument, and encodes it only when it is positive.
     */
    public STSAPDUWaitForInsertionResponse waitForInsertion(STSAPDUWaitForInsertionCommand command, int timeout) throws STSCardReaderException;

    /**
     * As with insertion, a command timeout of 0 or NO_TIMEOUT is sent with no payload, and only
     * lengths 0 and 2 parse.
     */
    public STSAPDUWaitForRemovalResponse waitForRemoval(STSAPDUWaitForRemovalCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUCardInsertionDeniedResponse cardInsertionDenied(STSAPDUCardInsertionDeniedCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUCardInsertionPermittedResponse cardInsertionPermitted(STSAPDUCardInsertionPermittedCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUEjectCardFrontResponse ejectCardFront(STSAPDUEjectCardFrontCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUEjectCardRearResponse ejectCardRear(STSAPDUEjectCardRearCommand command, int timeout) throws STSCardReaderException;

    public STSAPDULockCardInReaderResponse lockCardInReader(STSAPDULockCardInReaderCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUUnlockCardFromReaderResponse unlockCardFromReader(STSAPDUUnlockCardFromReaderCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUPowerDownCardResponse powerDownCard(STSAPDUPowerDownCardCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUPowerUpCardResponse powerUpCard(STSAPDUPowerUpCardCommand command, int timeout) throws STSCardReaderException;

    /**
     * The response's data block is the card's ATR, which getATR returns.
     */
    public STSAPDUWarmResetCardResponse warmResetCard(STSAPDUWarmResetCardCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUSetCardProfileResponse setCardProfile(STSAPDUSetCardProfileCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUSetTransportProtocolResponse setTransportProtocol(STSAPDUSetTransportProtocolCommand command, int timeout)
            throws STSCardReaderException;

    /**
     * STSAPDUWaitForEventResponse embeds this response type for a swipe event, built from the
     * bytes after the event code.
     */
    public STSAPDUReadMagneticStripeResponse readMagneticStripe(STSAPDUReadMagneticStripeCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUBackgroundReadMagneticStripeEnableResponse backgroundReadMagneticStripeEnable(
            STSAPDUBackgroundReadMagneticStripeEnableCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUBackgroundReadMagneticStripeReadTrackResponse backgroundReadMagneticStripeReadTrack(
            STSAPDUBackgroundReadMagneticStripeReadTrackCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUBackgroundReadMagneticStripeDisableResponse backgroundReadMagneticStripeDisable(
            STSAPDUBackgroundReadMagneticStripeDisableCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUExchangeISOAPDUResponse exchangeISOAPDU(STSAPDUExchangeISOAPDUCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUDisplayControlResponse displayControl(STSAPDUDisplayControlCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUDisplayTextResponse displayText(STSAPDUDisplayTextCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUDisplayTextUsingCodeTableResponse displayTextUsingCodeTable(STSAPDUDisplayTextUsingCodeTableCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUKeypadClickResponse keypadClick(STSAPDUKeypadClickCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUKeypadPlaintextPINResponse keypadPlaintextPIN(STSAPDUKeypadPlaintextPINCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUKeypadEncipheredPINResponse keypadEncipheredPIN(STSAPDUKeypadEncipheredPINCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUOnlinePINResponse onlinePIN(STSAPDUOnlinePINCommand command, int timeout) throws STSCardReaderException;

    /**
     * STSAPDUWaitForEventResponse embeds this response type for a key press event, built from the
     * bytes after the event code.
     */
    public STSAPDUReadKeystrokeResponse readKeystroke(STSAPDUReadKeystrokeCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUReadKeypadSecureResponse readKeypadSecure(STSAPDUReadKeypadSecureCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUReadKeypadAmountResponse readKeypadAmount(STSAPDUReadKeypadAmountCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUGenerateBeepResponse generateBeep(STSAPDUGenerateBeepCommand command, int timeout) throws STSCardReaderException;

    public STSAPDULedControlResponse ledControl(STSAPDULedControlCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUCancelWaitResponse cancelWait(STSAPDUCancelWaitCommand command, int timeout) throws STSCardReaderException;

    /**
     * The response holds one event, either insertion, swipe or key press. Alternatively, the whole
     * reply can equal the invalid-parameters, timeout-expired or command-cancelled constant, which
     * its is...Error methods test.
     */
    public STSAPDUWaitForEventResponse waitForEvent(STSAPDUWaitForEventCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUApplicationSelectionResponse applicationSelection(STSAPDUApplicationSelectionCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUMenuSelectionResponse menuSelection(STSAPDUMenuSelectionCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUGetPrinterStatusResponse getPrinterStatus(STSAPDUGetPrinterStatusCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUSetPrintJustificationResponse setPrintJustification(STSAPDUSetPrintJustificationCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUSetPrintFontResponse setPrintFont(STSAPDUSetPrintFontCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUSetPrintFormatResponse setPrintFormat(STSAPDUSetPrintFormatCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUPrintTextResponse printText(STSAPDUPrintTextCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUPaperFeedResponse paperFeed(STSAPDUPaperFeedCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUGetATRResponse getATR(STSAPDUGetATRCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUReadMainMemoryResponse readMainMemory(STSAPDUReadMainMemoryCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUPSCVerificationResponse pscVerification(STSAPDUPSCVerificationCommand command, int timeout) throws STSCardReaderException;

    /**
     * The command's payload is a start byte, a two-byte data length and then the data, and a start
     * above 255 keeps only its low byte.
     */
    public STSAPDUWriteMainMemoryResponse writeMainMemory(STSAPDUWriteMainMemoryCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUReadProtectionMemoryResponse readProtectionMemory(STSAPDUReadProtectionMemoryCommand command, int timeout)
            throws STSCardReaderException;

    public STSAPDUReadPSCTryCountResponse readPSCTryCount(STSAPDUReadPSCTryCountCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUProcessMacroResponse processMacro(STSAPDUProcessMacroCommand command, int timeout) throws STSCardReaderException;

    public STSAPDUProcessPINMacroResponse processPINMacro(STSAPDUProcessPINMacroCommand command, int timeout) throws STSCardReaderException;
    
}
