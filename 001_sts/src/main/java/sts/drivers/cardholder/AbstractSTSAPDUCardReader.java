package sts.drivers.cardholder;

import sts.common.stsapdu.STSAPDUApplicationSelectionCommand;
import sts.common.stsapdu.STSAPDUApplicationSelectionResponse;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeDisableCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeDisableResponse;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeEnableCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeEnableResponse;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeReadTrackCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeReadTrackResponse;
import sts.common.stsapdu.STSAPDUCancelWaitCommand;
import sts.common.stsapdu.STSAPDUCancelWaitResponse;
import sts.common.stsapdu.STSAPDUCardInsertionDeniedCommand;
import sts.common.stsapdu.STSAPDUCardInsertionDeniedResponse;
import sts.common.stsapdu.STSAPDUCardInsertionPermittedCommand;
import sts.common.stsapdu.STSAPDUCardInsertionPermittedResponse;
import sts.common.stsapdu.STSAPDUCardInsertionStatusCommand;
import sts.common.stsapdu.STSAPDUCardInsertionStatusResponse;
import sts.common.stsapdu.STSAPDUCardReaderInterface;
import sts.common.stsapdu.STSAPDUDisplayControlCommand;
import sts.common.stsapdu.STSAPDUDisplayControlResponse;
import sts.common.stsapdu.STSAPDUDisplayTextCommand;
import sts.common.stsapdu.STSAPDUDisplayTextResponse;
import sts.common.stsapdu.STSAPDUDisplayTextUsingCodeTableCommand;
import sts.common.stsapdu.STSAPDUDisplayTextUsingCodeTableResponse;
import sts.common.stsapdu.STSAPDUEjectCardFrontCommand;
import sts.common.stsapdu.STSAPDUEjectCardFrontResponse;
import sts.common.stsapdu.STSAPDUEjectCardRearCommand;
import sts.common.stsapdu.STSAPDUEjectCardRearResponse;
import sts.common.stsapdu.STSAPDUExchangeISOAPDUCommand;
import sts.common.stsapdu.STSAPDUExchangeISOAPDUResponse;
import sts.common.stsapdu.STSAPDUGenerateBeepCommand;
import sts.common.stsapdu.STSAPDUGenerateBeepResponse;
import sts.common.stsapdu.STSAPDUGetATRCommand;
import sts.common.stsapdu.STSAPDUGetATRResponse;
import sts.common.stsapdu.STSAPDUGetPrinterStatusCommand;
import sts.common.stsapdu.STSAPDUGetPrinterStatusResponse;
import sts.common.stsapdu.STSAPDUKeypadClickCommand;
import sts.common.stsapdu.STSAPDUKeypadClickResponse;
import sts.common.stsapdu.STSAPDUKeypadEncipheredPINCommand;
import sts.common.stsapdu.STSAPDUKeypadEncipheredPINResponse;
import sts.common.stsapdu.STSAPDUKeypadPlaintextPINCommand;
import sts.common.stsapdu.STSAPDUKeypadPlaintextPINResponse;
import sts.common.stsapdu.STSAPDULedControlCommand;
import sts.common.stsapdu.STSAPDULedControlResponse;
import sts.common.stsapdu.STSAPDULockCardInReaderCommand;
import sts.common.stsapdu.STSAPDULockCardInReaderResponse;
import sts.common.stsapdu.STSAPDUMenuSelectionCommand;
import sts.common.stsapdu.STSAPDUMenuSelectionResponse;
import sts.common.stsapdu.STSAPDUNativeCommand;
import sts.common.stsapdu.STSAPDUNativeCommandResponse;
import sts.common.stsapdu.STSAPDUOnlinePINCommand;
import sts.common.stsapdu.STSAPDUOnlinePINResponse;
import sts.common.stsapdu.STSAPDUPSCVerificationCommand;
import sts.common.stsapdu.STSAPDUPSCVerificationResponse;
import sts.common.stsapdu.STSAPDUPaperFeedCommand;
import sts.common.stsapdu.STSAPDUPaperFeedResponse;
import sts.common.stsapdu.STSAPDUPowerDownCardCommand;
import sts.common.stsapdu.STSAPDUPowerDownCardResponse;
import sts.common.stsapdu.STSAPDUPowerDownReaderCommand;
import sts.common.stsapdu.STSAPDUPowerDownReaderResponse;
import sts.common.stsapdu.STSAPDUPowerUpCardCommand;
import sts.common.stsapdu.STSAPDUPowerUpCardResponse;
import sts.common.stsapdu.STSAPDUPowerUpReaderCommand;
import sts.common.stsapdu.STSAPDUPowerUpReaderResponse;
import sts.common.stsapdu.STSAPDUPrintTextCommand;
import sts.common.stsapdu.STSAPDUPrintTextResponse;
import sts.common.stsapdu.STSAPDUProcessMacroCommand;
import sts.common.stsapdu.STSAPDUProcessMacroResponse;
import sts.common.stsapdu.STSAPDUProcessPINMacroCommand;
import sts.common.stsapdu.STSAPDUProcessPINMacroResponse;
import sts.common.stsapdu.STSAPDUReadCapabilitiesCommand;
import sts.common.stsapdu.STSAPDUReadCapabilitiesResponse;
import sts.common.stsapdu.STSAPDUReadDateAndTimeCommand;
import sts.common.stsapdu.STSAPDUReadDateAndTimeResponse;
import sts.common.stsapdu.STSAPDUReadEMVModuleVersionCommand;
import sts.common.stsapdu.STSAPDUReadEMVModuleVersionResponse;
import sts.common.stsapdu.STSAPDUReadKeypadAmountCommand;
import sts.common.stsapdu.STSAPDUReadKeypadAmountResponse;
import sts.common.stsapdu.STSAPDUReadKeypadSecureCommand;
import sts.common.stsapdu.STSAPDUReadKeypadSecureResponse;
import sts.common.stsapdu.STSAPDUReadKeystrokeCommand;
import sts.common.stsapdu.STSAPDUReadKeystrokeResponse;
import sts.common.stsapdu.STSAPDUReadMagneticStripeCommand;
import sts.common.stsapdu.STSAPDUReadMagneticStripeResponse;
import sts.common.stsapdu.STSAPDUReadMainMemoryCommand;
import sts.common.stsapdu.STSAPDUReadMainMemoryResponse;
import sts.common.stsapdu.STSAPDUReadPSCTryCountCommand;
import sts.common.stsapdu.STSAPDUReadPSCTryCountResponse;
import sts.common.stsapdu.STSAPDUReadProtectionMemoryCommand;
import sts.common.stsapdu.STSAPDUReadProtectionMemoryResponse;
import sts.common.stsapdu.STSAPDUReadVersionCommand;
import sts.common.stsapdu.STSAPDUReadVersionResponse;
import sts.common.stsapdu.STSAPDUResetReaderCommand;
import sts.common.stsapdu.STSAPDUResetReaderResponse;
import sts.common.stsapdu.STSAPDUResponse;
import sts.common.stsapdu.STSAPDUSetCardProfileCommand;
import sts.common.stsapdu.STSAPDUSetCardProfileResponse;
import sts.common.stsapdu.STSAPDUSetDateAndTimeCommand;
import sts.common.stsapdu.STSAPDUSetDateAndTimeResponse;
import sts.common.stsapdu.STSAPDUSetPrintFontCommand;
import sts.common.stsapdu.STSAPDUSetPrintFontResponse;
import sts.common.stsapdu.STSAPDUSetPrintFormatCommand;
import sts.common.stsapdu.STSAPDUSetPrintFormatResponse;
import sts.common.stsapdu.STSAPDUSetPrintJustificationCommand;
import sts.common.stsapdu.STSAPDUSetPrintJustificationResponse;
import sts.common.stsapdu.STSAPDUSetTransportProtocolCommand;
import sts.common.stsapdu.STSAPDUSetTransportProtocolResponse;
import sts.common.stsapdu.STSAPDUUnlockCardFromReaderCommand;
import sts.common.stsapdu.STSAPDUUnlockCardFromReaderResponse;
import sts.common.stsapdu.STSAPDUWaitForEventCommand;
import sts.common.stsapdu.STSAPDUWaitForEventResponse;
import sts.common.stsapdu.STSAPDUWaitForInsertionCommand;
import sts.common.stsapdu.STSAPDUWaitForInsertionResponse;
import sts.common.stsapdu.STSAPDUWaitForRemovalCommand;
import sts.common.stsapdu.STSAPDUWaitForRemovalResponse;
import sts.common.stsapdu.STSAPDUWarmResetCardCommand;
import sts.common.stsapdu.STSAPDUWarmResetCardResponse;
import sts.common.stsapdu.STSAPDUWriteMainMemoryCommand;
import sts.common.stsapdu.STSAPDUWriteMainMemoryResponse;
import sts.drivers.common.STSAPDUTranslator;
import sts.logging.application.STSAppLog;

//------------------------------------------------------------------------------
//
// AbstractSTSAPDUCardReader
//
/**
* The AbstractSTSAPDUCardReader class defines methods for objects which
* communicate with a card.
*
*/
//
//------------------------------------------------------------------------------
public abstract class AbstractSTSAPDUCardReader
    extends
        STSSerialSmartPinPadReader
    implements
        STSAPDUCardReaderInterface
{
  /**
   * The logger is named after this class. The class is resolved once through classForName and
   * cached in the static cardReaderClass, so later instances reuse it. This initializer runs for
   * every instance before the constructor body. If the class cannot be found, a
   * NoClassDefFoundError is thrown from construction.
   */
  private STSAppLog log = STSAppLog.getLogger
      (cardReaderClass == null ?
           (cardReaderClass = classForName(
               "sts.drivers.cardholder.AbstractSTSAPDUCardReader")) :
           cardReaderClass);
  /**
   * Starts as null and is filled on first use by the log initializer above. Nothing else in this
   * class assigns it.
   */
  static Class cardReaderClass;

  public AbstractSTSAPDUCardReader()
  {
    super();
  }

  // If the STSCardReaderException should occur, then method
  // will generate a special STS-APDU response.
  // The special STS-APDU response will contain a status/error message that
  // corresponds to the error code specified by the STSCardReaderException.

  protected synchronized byte[] protocolLayer
      (byte[] commandByteArray, int timeout)
  {
    log.debug("protocolLayer", "ENTERED WITH", commandByteArray);

    // A fresh translator is created per call, so no translation state carries over between
    // commands.
    STSAPDUTranslator translator = new STSAPDUTranslator();

    STSAPDUResponse stsAPDUResponse = null;
    // Assigned before use; the initial 0 only matters if the code is changed so that translation
    // can fall through without assigning.
    int stsAPDUCommandCode = 0;

    try
    {
      // Maps the raw bytes to the numeric command code the switch dispatches on. A command the
      // translator rejects never reaches a handler.
      stsAPDUCommandCode =
            translator.translateAPDU( commandByteArray );
    }
    catch(STSCardReaderException Ex)
    {
      // Problem has occurred when STS-APDU
      // transferred to the driver was translated

      log.debug("protocolLayer", "Invalid STS-APDU Command:", commandByteArray);

      // An untranslatable command is answered with an error response rather than an exception, so
      // callers always get bytes back.
      return Ex.getErrorResponse();
    }

    String stsAPDUCommandName;

    try
    {
      // Codes 16, 28 and 303 have no case, and neither does any code not listed here. They fall to
      // default and end as the "not handled" error response below.
      switch( stsAPDUCommandCode )
      {
        case 0:

          // Reset is answered locally with success. The abstract resetReader method is never
          // called from here, so a subclass's resetReader has no effect on this path.
          stsAPDUCommandName = "resetReader";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);

          // Answer with a standard successful response without
          // involving the reader
          stsAPDUResponse = new STSAPDUResetReaderResponse();
          ((STSAPDUResetReaderResponse)stsAPDUResponse).setSuccessful();

          break;

        case 1:

          stsAPDUCommandName = "readVersion";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          // Every case builds the typed command object from the same raw bytes. A constructor that
          // rejects the bytes with IllegalArgumentException is turned into an error response by
          // the catch below.
          stsAPDUResponse =
              readVersion( new STSAPDUReadVersionCommand(commandByteArray),
                           timeout );
          break;

        case 2:

          stsAPDUCommandName = "readCapabilities";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              readCapabilities(
              new STSAPDUReadCapabilitiesCommand(commandByteArray),
              timeout );
          break;

        case 3:

          stsAPDUCommandName = "readDateAndTime";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              readDateAndTime(new
              STSAPDUReadDateAndTimeCommand(commandByteArray),
              timeout );
          break;

        case 4:

          stsAPDUCommandName = "setDateAndTime";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              setDateAndTime(
              new STSAPDUSetDateAndTimeCommand(commandByteArray),
              timeout );
          break;

        case 5:

          // The abstract class's nativeCommand default answers "instruction not supported"; only a
          // subclass override makes this useful.
          stsAPDUCommandName = "nativeCommand";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              nativeCommand( new STSAPDUNativeCommand(commandByteArray),
              timeout );
          break;

        case 6:

          stsAPDUCommandName = "cardInsertionStatus";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              cardInsertionStatus(
              new STSAPDUCardInsertionStatusCommand(commandByteArray),
              timeout );
          break;

        case 7:

          stsAPDUCommandName = "waitForInsertion";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              waitForInsertion(
              new STSAPDUWaitForInsertionCommand(commandByteArray),
              timeout );
          break;

        case 8:

          stsAPDUCommandName = "waitForRemoval";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              waitForRemoval( new STSAPDUWaitForRemovalCommand(commandByteArray),
              timeout );
          break;

        case 9:
          stsAPDUCommandName = "powerDownCard";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              powerDownCard( new STSAPDUPowerDownCardCommand(commandByteArray),
              timeout );
          break;

        case 10:
          stsAPDUCommandName = "powerUpCard";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              powerUpCard( new STSAPDUPowerUpCardCommand(commandByteArray),
              timeout );
          break;

        case 11:
          stsAPDUCommandName = "warmResetCard";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              warmResetCard( new STSAPDUWarmResetCardCommand(commandByteArray),
              timeout );
          break;

        case 12:
          stsAPDUCommandName = "setCardProfile";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              setCardProfile(new STSAPDUSetCardProfileCommand(commandByteArray),
                             timeout);
          break;

        case 13:
          stsAPDUCommandName = "setTransportProtocol";
          // The default setTransportProtocol reports success without doing anything, so this case
          // succeeds unless a subclass overrides it.
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              setTransportProtocol(new
              STSAPDUSetTransportProtocolCommand(commandByteArray),
              timeout);
          break;

        case 14:
          stsAPDUCommandName = "readMagneticStripe";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              readMagneticStripe(new
              STSAPDUReadMagneticStripeCommand(commandByteArray),
              timeout);
          break;

        case 15:
          stsAPDUCommandName = "displayText";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              displayText(new STSAPDUDisplayTextCommand(commandByteArray),
              timeout);
          break;

        case 17:
          stsAPDUCommandName = "readKeystroke";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              readKeystroke(new STSAPDUReadKeystrokeCommand(commandByteArray),
              timeout);
          break;

        case 18:
          stsAPDUCommandName = "generateBeep";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              generateBeep(new STSAPDUGenerateBeepCommand(commandByteArray),
              timeout);
          break;

        case 19:
          stsAPDUCommandName = "ledControl";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              ledControl(new STSAPDULedControlCommand(commandByteArray),
              timeout);
          break;

        case 20:
          stsAPDUCommandName = "exchangeISOAPDU";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              exchangeISOAPDU(
              new STSAPDUExchangeISOAPDUCommand(commandByteArray),
              timeout);
          break;

        case 21:
          stsAPDUCommandName = "cardInsertionDenied";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              cardInsertionDenied(
              new STSAPDUCardInsertionDeniedCommand(commandByteArray),
              timeout);
          break;

        case 22:
          stsAPDUCommandName = "cardInsertionPermitted";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              cardInsertionPermitted(
              new STSAPDUCardInsertionPermittedCommand(commandByteArray),
              timeout);
          break;

        case 23:
          stsAPDUCommandName = "ejectCardFront";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              ejectCardFront(new STSAPDUEjectCardFrontCommand(commandByteArray),
              timeout);
          break;

        case 24:
          stsAPDUCommandName = "ejectCardRear";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              ejectCardRear(new STSAPDUEjectCardRearCommand(commandByteArray),
              timeout);
          break;

        case 25:
          stsAPDUCommandName = "backgroundReadMagneticStripeEnable";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              backgroundReadMagneticStripeEnable(
              new STSAPDUBackgroundReadMagneticStripeEnableCommand(commandByteArray),
              timeout);
          break;

        case 26:
          stsAPDUCommandName = "backgroundReadMagneticStripeReadTrack";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              backgroundReadMagneticStripeReadTrack(
              new STSAPDUBackgroundReadMagneticStripeReadTrackCommand(commandByteArray),
              timeout);
          break;

        case 27:
          stsAPDUCommandName = "backgroundReadMagneticStripeDisable";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              backgroundReadMagneticStripeDisable(
              new STSAPDUBackgroundReadMagneticStripeDisableCommand(commandByteArray),
              timeout);
          break;

        case 29:
          stsAPDUCommandName = "readEMVModuleVersion";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              readEMVModuleVersion(new
              STSAPDUReadEMVModuleVersionCommand(commandByteArray),
              timeout);
          break;

        case 30:
          stsAPDUCommandName = "powerDownReader";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              powerDownReader(new STSAPDUPowerDownReaderCommand(commandByteArray),
              timeout);
          break;

        case 31:
          stsAPDUCommandName = "powerUpReader";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              powerUpReader(new STSAPDUPowerUpReaderCommand(commandByteArray),
              timeout);
          break;

        case 32:
          stsAPDUCommandName = "displayTextUsingCodeTable";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              displayTextUsingCodeTable(new STSAPDUDisplayTextUsingCodeTableCommand(
              commandByteArray),
                                        timeout);
          break;

        case 33:
          stsAPDUCommandName = "lockCardInReader";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              lockCardInReader(new STSAPDULockCardInReaderCommand(
              commandByteArray),
                               timeout);
          break;

        case 34:
          stsAPDUCommandName = "unlockCardFromReader";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              unlockCardFromReader(new STSAPDUUnlockCardFromReaderCommand(
              commandByteArray),
                                   timeout);
          break;

        // Display Control Commands
        case 100:
        // Codes 100 to 113 all go to the one displayControl handler. The command object built from
        // the same bytes is what tells them apart, so a handler must not assume a single code.
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:

          stsAPDUCommandName = "displayControl";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              displayControl(new STSAPDUDisplayControlCommand(commandByteArray),
              timeout);
          break;

        // STS-APDU Extensions

        case 300:
          stsAPDUCommandName = "keypadClick";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              keypadClick( new STSAPDUKeypadClickCommand(commandByteArray),
              timeout );
          break;

        case 301:
          stsAPDUCommandName = "keypadPlaintextPIN";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              keypadPlaintextPIN( new STSAPDUKeypadPlaintextPINCommand(commandByteArray),
              timeout );
          break;

        case 302:
          stsAPDUCommandName = "keypadEncipheredPIN";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              keypadEncipheredPIN( new STSAPDUKeypadEncipheredPINCommand(commandByteArray),
              timeout );
          break;

        case 304:
          stsAPDUCommandName = "waitForEvent";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              waitForEvent( new STSAPDUWaitForEventCommand(commandByteArray),
              timeout );
          break;

        case 305:
          stsAPDUCommandName = "applicationSelection";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              applicationSelection( new STSAPDUApplicationSelectionCommand(commandByteArray),
              timeout );
          break;

        case 306:
          // The log name here is "onlinePIN", but the handler called is processPINMacro with a
          // ProcessPINMacro command. The onlinePIN method is not reached from this dispatch. Log
          // entries for code 306 therefore name a different method from the one that ran.
          stsAPDUCommandName = "onlinePIN";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              processPINMacro( new STSAPDUProcessPINMacroCommand(commandByteArray),
              timeout );
          break;

        case 307:
          stsAPDUCommandName = "processMacro";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              processMacro( new STSAPDUProcessMacroCommand(commandByteArray),
              timeout );
          break;

        case 308:
          stsAPDUCommandName = "menuSelection";
          log.debug("protocolLayer", stsAPDUCommandName, commandByteArray);
          stsAPDUResponse =
              menuSelection( new STSAPDUMenuSelectionCommand(commandByteArray),
              timeout );
          break;

        default:
          // A null response is the signal for the "not handled" branch after the switch. Any case
          // that leaves stsAPDUResponse null is reported the same way.
          stsAPDUCommandName = "Unknown";
          stsAPDUResponse = null;

      } // end switch

    } // end try statement

    catch( STSCardReaderException Ex )
    {
      // getErrorResponse is called twice, once for the log and once for the return. Both calls
      // must yield the same bytes for the log to match what is sent back.
      log.debug("protocolLayer", "STSCardReaderException Returns:", Ex.getErrorResponse());
      return Ex.getErrorResponse();
    }

    catch (IllegalArgumentException e) {
        // IllegalArgumentException from a command constructor or handler is wrapped so the caller
        // gets the same error-response format as for reader exceptions. The exception's toString
        // becomes the message.
        STSCardReaderException ex = new STSCardReaderException(e.toString());
        return ex.getErrorResponse();
    }

    // Reached only when the switch finished without an exception.
    if( stsAPDUResponse != null )
    {
      // The log label includes the command name chosen in the switch, so unknown codes never reach
      // this line with a name.
      log.debug("protocolLayer", String.valueOf(String.valueOf((new StringBuffer(" Returns (").append(stsAPDUCommandName).append("):")))), new byte[0]);
      return stsAPDUResponse.getByteArray();
    }

    else
    {
      // Also covers a handler that returned null, not only unknown codes.
      STSCardReaderException Ex = new STSCardReaderException(
              "STS-APDU Command not handled");

      log.debug("protocolLayer", "STS-APDU Command not handled - Returns: ", Ex.getErrorResponse());
      return Ex.getErrorResponse();
    }
  }

  /**
   * Default for every optional operation below: build the matching response and mark it
   * "instruction not supported by this reader", instead of throwing. A concrete driver overrides
   * only the operations its hardware supports. Callers then see a normal response carrying the
   * status rather than an exception.
   */
  public STSAPDUApplicationSelectionResponse applicationSelection(
          STSAPDUApplicationSelectionCommand stsAPDUCommand, int timeout) throws STSCardReaderException
  {
    STSAPDUApplicationSelectionResponse response =
           new STSAPDUApplicationSelectionResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUBackgroundReadMagneticStripeDisableResponse
      backgroundReadMagneticStripeDisable
      (STSAPDUBackgroundReadMagneticStripeDisableCommand command,
       int timeout)
      throws
          STSCardReaderException
  {
    STSAPDUBackgroundReadMagneticStripeDisableResponse response =
        new STSAPDUBackgroundReadMagneticStripeDisableResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUBackgroundReadMagneticStripeEnableResponse
      backgroundReadMagneticStripeEnable
      (STSAPDUBackgroundReadMagneticStripeEnableCommand command,
       int timeout)
      throws
          STSCardReaderException
  {
    STSAPDUBackgroundReadMagneticStripeEnableResponse response =
        new STSAPDUBackgroundReadMagneticStripeEnableResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUBackgroundReadMagneticStripeReadTrackResponse
      backgroundReadMagneticStripeReadTrack
      (STSAPDUBackgroundReadMagneticStripeReadTrackCommand
       command, int timeout)
      throws
          STSCardReaderException
  {
    STSAPDUBackgroundReadMagneticStripeReadTrackResponse response =
        new STSAPDUBackgroundReadMagneticStripeReadTrackResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUCardInsertionDeniedResponse cardInsertionDenied
      (STSAPDUCardInsertionDeniedCommand stsAPDUCommand,
       int timeout)
      throws
          STSCardReaderException
  {
    STSAPDUCardInsertionDeniedResponse response =
        new STSAPDUCardInsertionDeniedResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUCardInsertionPermittedResponse cardInsertionPermitted
      (STSAPDUCardInsertionPermittedCommand stsAPDUCommand,
       int timeout)
      throws
          STSCardReaderException
  {
    STSAPDUCardInsertionPermittedResponse response =
        new STSAPDUCardInsertionPermittedResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUDisplayControlResponse displayControl
      ( STSAPDUDisplayControlCommand stsAPDUCommand,
       int timeout )
      throws STSCardReaderException
  {
    STSAPDUDisplayControlResponse response =
        new STSAPDUDisplayControlResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUEjectCardFrontResponse ejectCardFront
      ( STSAPDUEjectCardFrontCommand stsAPDUCommand,
       int timeout )
      throws STSCardReaderException
  {
    STSAPDUEjectCardFrontResponse response =
        new STSAPDUEjectCardFrontResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUEjectCardRearResponse ejectCardRear(STSAPDUEjectCardRearCommand
      stsAPDUCommand,
      int timeout)
      throws STSCardReaderException
  {
    STSAPDUEjectCardRearResponse response =
        new STSAPDUEjectCardRearResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  /**
   * Not dispatched by protocolLayer; reachable only by direct calls through the interface.
   */
  public STSAPDUGetATRResponse getATR
      ( STSAPDUGetATRCommand stsAPDUCommand,
       int timeout )
      throws STSCardReaderException
  {
    STSAPDUGetATRResponse response =
        new STSAPDUGetATRResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  /**
   * Not dispatched by protocolLayer; reachable only by direct calls.
   */
  public STSAPDUGetPrinterStatusResponse getPrinterStatus
      ( STSAPDUGetPrinterStatusCommand stsAPDUCommand,
       int timeout )
      throws STSCardReaderException
  {
    STSAPDUGetPrinterStatusResponse response =
        new STSAPDUGetPrinterStatusResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUKeypadClickResponse keypadClick
    ( STSAPDUKeypadClickCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUKeypadClickResponse response =
       new STSAPDUKeypadClickResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDULedControlResponse ledControl
      ( STSAPDULedControlCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDULedControlResponse response =
        new STSAPDULedControlResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDULockCardInReaderResponse lockCardInReader
      ( STSAPDULockCardInReaderCommand stsAPDUCommand,
       int timeout )
      throws STSCardReaderException
  {
    STSAPDULockCardInReaderResponse response =
        new STSAPDULockCardInReaderResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUNativeCommandResponse nativeCommand
      ( STSAPDUNativeCommand stsAPDUCommand,
        int timeout)
      throws STSCardReaderException
  {
    STSAPDUNativeCommandResponse response =
        new STSAPDUNativeCommandResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }


  /**
   * Unlike its siblings this default is synchronized, although it touches no shared state. It is
   * not reached from protocolLayer, which sends code 306 to processPINMacro.
   */
  public synchronized STSAPDUOnlinePINResponse onlinePIN
    ( STSAPDUOnlinePINCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUOnlinePINResponse response =
       new STSAPDUOnlinePINResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  /**
   * Printer-related defaults (paperFeed, printText, setPrint*) have no case in protocolLayer and
   * are reached only by direct calls.
   */
  public STSAPDUPaperFeedResponse paperFeed
      ( STSAPDUPaperFeedCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUPaperFeedResponse response =
        new STSAPDUPaperFeedResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUPowerDownReaderResponse powerDownReader
      ( STSAPDUPowerDownReaderCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUPowerDownReaderResponse response =
        new STSAPDUPowerDownReaderResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUPowerUpReaderResponse powerUpReader
      ( STSAPDUPowerUpReaderCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUPowerUpReaderResponse response =
        new STSAPDUPowerUpReaderResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUPrintTextResponse printText
      ( STSAPDUPrintTextCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUPrintTextResponse response =
        new STSAPDUPrintTextResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUProcessMacroResponse processMacro(
          STSAPDUProcessMacroCommand stsAPDUCommand,
          int timeout )
      throws STSCardReaderException
  {
    STSAPDUProcessMacroResponse response =
        new STSAPDUProcessMacroResponse();

    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUProcessPINMacroResponse processPINMacro(
          STSAPDUProcessPINMacroCommand stsAPDUCommand,
          int timeout )
      throws STSCardReaderException
  {
    STSAPDUProcessPINMacroResponse response =
        new STSAPDUProcessPINMacroResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  /**
   * Not dispatched by protocolLayer.
   */
  public STSAPDUPSCVerificationResponse pscVerification(
          STSAPDUPSCVerificationCommand stsAPDUCommand, int timeout)
      throws STSCardReaderException
  {
    STSAPDUPSCVerificationResponse response = new STSAPDUPSCVerificationResponse();

    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUReadDateAndTimeResponse readDateAndTime
      ( STSAPDUReadDateAndTimeCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUReadDateAndTimeResponse response =
        new STSAPDUReadDateAndTimeResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUReadKeypadAmountResponse readKeypadAmount
      ( STSAPDUReadKeypadAmountCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUReadKeypadAmountResponse response =
        new STSAPDUReadKeypadAmountResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUReadKeypadSecureResponse readKeypadSecure
      ( STSAPDUReadKeypadSecureCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUReadKeypadSecureResponse response =
        new STSAPDUReadKeypadSecureResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUReadMagneticStripeResponse readMagneticStripe
      ( STSAPDUReadMagneticStripeCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUReadMagneticStripeResponse response =
        new STSAPDUReadMagneticStripeResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  /**
   * Memory and PSC operations (readMainMemory, readPSCTryCount, readProtectionMemory,
   * writeMainMemory) have no case in protocolLayer.
   */
  public STSAPDUReadMainMemoryResponse readMainMemory
      ( STSAPDUReadMainMemoryCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUReadMainMemoryResponse response =
        new STSAPDUReadMainMemoryResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUReadPSCTryCountResponse readPSCTryCount
      ( STSAPDUReadPSCTryCountCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUReadPSCTryCountResponse response =
        new STSAPDUReadPSCTryCountResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUReadProtectionMemoryResponse readProtectionMemory
      ( STSAPDUReadProtectionMemoryCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUReadProtectionMemoryResponse response =
        new STSAPDUReadProtectionMemoryResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUSetCardProfileResponse setCardProfile
      ( STSAPDUSetCardProfileCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUSetCardProfileResponse response =
        new STSAPDUSetCardProfileResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUSetDateAndTimeResponse setDateAndTime
      ( STSAPDUSetDateAndTimeCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUSetDateAndTimeResponse response =
        new STSAPDUSetDateAndTimeResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUSetPrintFontResponse setPrintFont
      ( STSAPDUSetPrintFontCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUSetPrintFontResponse response =
        new STSAPDUSetPrintFontResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUSetPrintFormatResponse setPrintFormat
      ( STSAPDUSetPrintFormatCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUSetPrintFormatResponse response =
        new STSAPDUSetPrintFormatResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUSetPrintJustificationResponse setPrintJustification
      ( STSAPDUSetPrintJustificationCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUSetPrintJustificationResponse response =
        new STSAPDUSetPrintJustificationResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }


  public STSAPDUSetTransportProtocolResponse setTransportProtocol
      (
      STSAPDUSetTransportProtocolCommand stsAPDUCommand,
       int timeout )
       throws STSCardReaderException
  {
    // The only optional operation whose default reports success. Code that relies on a protocol
    // switch actually happening needs a subclass override.
    STSAPDUSetTransportProtocolResponse response =
        new STSAPDUSetTransportProtocolResponse();

    // Emulate setting of transport protocol: report success without
    // changing anything.

    response.setSuccessful();

    return response;
  }


  public STSAPDUUnlockCardFromReaderResponse unlockCardFromReader
      ( STSAPDUUnlockCardFromReaderCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUUnlockCardFromReaderResponse response =
        new STSAPDUUnlockCardFromReaderResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUWaitForEventResponse waitForEvent
      ( STSAPDUWaitForEventCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUWaitForEventResponse response =
        new STSAPDUWaitForEventResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUWaitForInsertionResponse waitForInsertion
      ( STSAPDUWaitForInsertionCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUWaitForInsertionResponse response =
        new STSAPDUWaitForInsertionResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUWaitForRemovalResponse waitForRemoval
      ( STSAPDUWaitForRemovalCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUWaitForRemovalResponse response =
        new STSAPDUWaitForRemovalResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  public STSAPDUWriteMainMemoryResponse writeMainMemory
      ( STSAPDUWriteMainMemoryCommand stsAPDUCommand,
        int timeout )
      throws STSCardReaderException
  {
    STSAPDUWriteMainMemoryResponse response =
        new STSAPDUWriteMainMemoryResponse();
    response.setInstructionNotSupportedByThisReaderError();

    return response;
  }

  // Left to the concrete drivers:

  public abstract STSAPDUMenuSelectionResponse menuSelection(STSAPDUMenuSelectionCommand
      stsAPDUCommand, int timeout)
      throws STSCardReaderException;

  /**
   * Not called from protocolLayer. Because protocolLayer holds the instance lock for a whole wait,
   * an override that is itself synchronized would block until that wait ends.
   */
  public abstract STSAPDUCancelWaitResponse cancelWait( STSAPDUCancelWaitCommand stsAPDUCommand,
                               int timeout )
                   throws STSCardReaderException;

  public abstract STSAPDUGenerateBeepResponse generateBeep( STSAPDUGenerateBeepCommand stsAPDUCommand,
                               int timeout )
                   throws STSCardReaderException;

  public abstract  STSAPDUReadKeystrokeResponse readKeystroke( STSAPDUReadKeystrokeCommand stsAPDUCommand,
                               int timeout )
                   throws STSCardReaderException;
  public abstract STSAPDUKeypadEncipheredPINResponse keypadEncipheredPIN(STSAPDUKeypadEncipheredPINCommand stsAPDUCommand,int timeout)
   throws STSCardReaderException;


  public abstract STSAPDUKeypadPlaintextPINResponse keypadPlaintextPIN( STSAPDUKeypadPlaintextPINCommand stsAPDUCommand,
                               int timeout )
                   throws STSCardReaderException;
  public abstract STSAPDUDisplayTextUsingCodeTableResponse displayTextUsingCodeTable( STSAPDUDisplayTextUsingCodeTableCommand stsAPDUCommand,
                               int timeout )
                   throws STSCardReaderException;
  public abstract STSAPDUDisplayTextResponse displayText( STSAPDUDisplayTextCommand stsAPDUCommand,
                               int timeout )
                   throws STSCardReaderException;

  public abstract STSAPDUExchangeISOAPDUResponse exchangeISOAPDU(STSAPDUExchangeISOAPDUCommand stsAPDUCommand,
                               int timeout)
                   throws STSCardReaderException;
  public abstract STSAPDUWarmResetCardResponse warmResetCard( STSAPDUWarmResetCardCommand stsAPDUCommand,
                               int timeout)
                  throws STSCardReaderException;
  public abstract STSAPDUPowerUpCardResponse powerUpCard( STSAPDUPowerUpCardCommand stsAPDUCommand,
                               int timeout)
                  throws STSCardReaderException;
  public abstract STSAPDUPowerDownCardResponse powerDownCard( STSAPDUPowerDownCardCommand stsAPDUCommand,
                               int timeout)
                  throws STSCardReaderException;
  public abstract STSAPDUCardInsertionStatusResponse cardInsertionStatus(STSAPDUCardInsertionStatusCommand stsAPDUCommand,
                               int timeout)
                  throws STSCardReaderException;
  public abstract STSAPDUReadCapabilitiesResponse readCapabilities(STSAPDUReadCapabilitiesCommand stsAPDUCommand,
                               int timeout)
                  throws STSCardReaderException;
  public abstract STSAPDUReadEMVModuleVersionResponse readEMVModuleVersion(
        STSAPDUReadEMVModuleVersionCommand stsAPDUCommand,  int timeout)
                  throws STSCardReaderException;
  public abstract STSAPDUReadVersionResponse readVersion(STSAPDUReadVersionCommand stsAPDUCommand,
                               int timeout)
                  throws STSCardReaderException;


  /**
   * Required, but protocolLayer answers code 0 itself without calling this method.
   */
  public abstract STSAPDUResetReaderResponse resetReader( STSAPDUResetReaderCommand stsAPDUCommand,
                               int timeout )
                   throws STSCardReaderException;

  // Resolves the class used to create the logger

  static Class classForName(String s) {
      try {
          return Class.forName(s);
      }
      catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }
}
