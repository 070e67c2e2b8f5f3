/*
 * Routes raw STS command APDUs to the matching method of the card reader handler supplied at
 * construction, and returns the handler's answer as a byte array. Byte 0 must be 0xFF. Byte 1
 * picks a command group, and bytes 2 and/or 3 pick the command within that group. Each branch
 * wraps the whole array in a command object and passes it, with the caller's timeout, to the
 * handler. Unknown sub-codes get an invalid-parameters error response, and exceptions from the
 * handled types become error byte arrays. The handler reference, set once, is the only state.
 */
package sts.drivers.common;

import sts.common.STSConstants;
import sts.common.stsapdu.STSAPDUApplicationSelectionCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeDisableCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeEnableCommand;
import sts.common.stsapdu.STSAPDUBackgroundReadMagneticStripeReadTrackCommand;
import sts.common.stsapdu.STSAPDUCancelWaitCommand;
import sts.common.stsapdu.STSAPDUCardInsertionDeniedCommand;
import sts.common.stsapdu.STSAPDUCardInsertionPermittedCommand;
import sts.common.stsapdu.STSAPDUCardInsertionStatusCommand;
import sts.common.stsapdu.STSAPDUDisplayControlCommand;
import sts.common.stsapdu.STSAPDUDisplayTextCommand;
import sts.common.stsapdu.STSAPDUDisplayTextUsingCodeTableCommand;
import sts.common.stsapdu.STSAPDUEjectCardFrontCommand;
import sts.common.stsapdu.STSAPDUEjectCardRearCommand;
import sts.common.stsapdu.STSAPDUErrorResponse;
import sts.common.stsapdu.STSAPDUExchangeISOAPDUCommand;
import sts.common.stsapdu.STSAPDUGenerateBeepCommand;
import sts.common.stsapdu.STSAPDUGetATRCommand;
import sts.common.stsapdu.STSAPDUGetPrinterStatusCommand;
import sts.common.stsapdu.STSAPDUHandler;
import sts.common.stsapdu.STSAPDUKeypadClickCommand;
import sts.common.stsapdu.STSAPDUKeypadEncipheredPINCommand;
import sts.common.stsapdu.STSAPDUKeypadPlaintextPINCommand;
import sts.common.stsapdu.STSAPDULedControlCommand;
import sts.common.stsapdu.STSAPDULockCardInReaderCommand;
import sts.common.stsapdu.STSAPDUMenuSelectionCommand;
import sts.common.stsapdu.STSAPDUPSCVerificationCommand;
import sts.common.stsapdu.STSAPDUPaperFeedCommand;
import sts.common.stsapdu.STSAPDUPowerDownCardCommand;
import sts.common.stsapdu.STSAPDUPowerDownReaderCommand;
import sts.common.stsapdu.STSAPDUPowerUpCardCommand;
import sts.common.stsapdu.STSAPDUPowerUpReaderCommand;
import sts.common.stsapdu.STSAPDUPrintTextCommand;
import sts.common.stsapdu.STSAPDUPrintTextResponse;
import sts.common.stsapdu.STSAPDUProcessMacroCommand;
import sts.common.stsapdu.STSAPDUProcessPINMacroCommand;
import sts.common.stsapdu.STSAPDUReadCapabilitiesCommand;
import sts.common.stsapdu.STSAPDUReadDateAndTimeCommand;
import sts.common.stsapdu.STSAPDUReadEMVModuleVersionCommand;
import sts.common.stsapdu.STSAPDUReadKeystrokeCommand;
import sts.common.stsapdu.STSAPDUReadMagneticStripeCommand;
import sts.common.stsapdu.STSAPDUReadMainMemoryCommand;
import sts.common.stsapdu.STSAPDUReadPSCTryCountCommand;
import sts.common.stsapdu.STSAPDUReadProtectionMemoryCommand;
import sts.common.stsapdu.STSAPDUReadVersionCommand;
import sts.common.stsapdu.STSAPDUResetReaderCommand;
import sts.common.stsapdu.STSAPDUResponse;
import sts.common.stsapdu.STSAPDUSetCardProfileCommand;
import sts.common.stsapdu.STSAPDUSetDateAndTimeCommand;
import sts.common.stsapdu.STSAPDUSetPrintFontCommand;
import sts.common.stsapdu.STSAPDUSetPrintFormatCommand;
import sts.common.stsapdu.STSAPDUSetPrintJustificationCommand;
import sts.common.stsapdu.STSAPDUSetTransportProtocolCommand;
import sts.common.stsapdu.STSAPDUUnlockCardFromReaderCommand;
import sts.common.stsapdu.STSAPDUWaitForEventCommand;
import sts.common.stsapdu.STSAPDUWaitForInsertionCommand;
import sts.common.stsapdu.STSAPDUWaitForRemovalCommand;
import sts.common.stsapdu.STSAPDUWarmResetCardCommand;
import sts.common.stsapdu.STSAPDUWriteMainMemoryCommand;
import sts.drivers.cardholder.STSCardReaderException;

/**
 * Entry point to the STS APDU Card Reader Class. 
 * Calls the individual APDU Response Command functions using the instance variable stsAPDUCardReader.
 **/

public class STSAPDUDispatcher implements STSConstants,STSSerialPortConstants {
	/** Specified STSAPDU Card Reader model which implements the APDU Command functions is intialised in the constrcutor*/	
	private STSAPDUHandler stsAPDUCardReader; 

	/**	Public constructor. 
	@param stsAPDUHandler Specify the STSAPDU Card Reader which implements the APDU Command functions. **/
	public STSAPDUDispatcher (STSAPDUHandler stsAPDUHandler){
		// The handler is stored as given with no null check; with null, every branch that reaches
		// a handler call throws a NullPointerException, which neither catch in protocolLayer
		// handles.
		stsAPDUCardReader=stsAPDUHandler;
	}

	/**	This is the main entry point of this class. Calls are made to the individual command functions of the card reader.
	@param commandByteArray A byte array containing the STS Command APDU for a STS command
	@param timeout Timeout for the command (e.g. to wait for a card to be inserted)
	@return This function returns a byte array containing the APDU STS Response for the command passed in. **/
	public byte[] protocolLayer(byte[] commandByteArray, int timeout){	
		// Every switch branch either assigns this or throws, so it is definitely assigned by the
		// null check after the try block.
		STSAPDUResponse response;
		try{
			// The cast matters because Java bytes are signed: 0xFF as an int literal is 255, while
			// the stored byte reads as -1. Without the cast, the comparison would never match and
			// every command would be rejected.
			if(commandByteArray[0]!=(byte)0xFF)
				throw new STSCardReaderException(INVALID_INSTRUCTION);
			// Byte 1 selects the command group. The case (byte)0x82 needs its cast because 130 is
			// outside the byte range (-128 to 127) and is not a valid byte case label. The array
			// is indexed without a length check, so it must hold at least as many bytes as the
			// chosen branch reads (up to index 3).
			switch(commandByteArray[1]){				
				case 0x01:
					response = callCardPhysicalCommand(commandByteArray, timeout);
					break;
				case 0x02:
					response = callCardElectricalCommand(commandByteArray, timeout);
					break;
				case 0x03:
					response = callCardInterfaceCommand(commandByteArray, timeout);
					break;
				case 0x04:
					// Display control is a single-command group, so bytes 2 and 3 are not examined
					// here and the whole array goes to the handler.
					response = stsAPDUCardReader.displayControl(new STSAPDUDisplayControlCommand(commandByteArray), timeout);
					break;
				case 0x05:
					response = callDisplayCommand(commandByteArray, timeout);
					break;
				case 0x06:
					response = callPrinterControlCommand(commandByteArray, timeout);
					break;
				case 0x07:
					response = callPrintTextCommand(commandByteArray, timeout);
					break;
				case 0x08:
					response = callKeypadCommand(commandByteArray, timeout);
					break;
				case 0x09:
					response = callReadKeypadCommand(commandByteArray, timeout);
					break;
				case 0x0A:
					response = callStatusAndWarningCommand(commandByteArray, timeout);
					break;
				case 0x0B:
					// Cancel-wait and wait-for-event (0x0C) are also single-command groups that
					// bypass any sub-dispatch.
					response = stsAPDUCardReader.cancelWait(new STSAPDUCancelWaitCommand(commandByteArray), timeout);
					break;
				case 0x0C:
					response = stsAPDUCardReader.waitForEvent(new STSAPDUWaitForEventCommand(commandByteArray), timeout);
					break;
				case 0x0D:
					response = callControlCommand(commandByteArray, timeout);
					break;
				case 0x0E:
					response = callPrinterCommand(commandByteArray, timeout);
					break;
				// Group 0x00 covers the reader-level commands. Its position among the cases has no
				// effect on matching.
				case 0x00:
					response = callReaderCommand(commandByteArray, timeout);
					break;
				case (byte)0x82:
					response = callMemoryCardCommand(commandByteArray, timeout);
					break;
				case 0x7F:
					response = callOnlinePINAndSecureCryptographicCommand(commandByteArray, timeout);
					break;
				default:
					throw new STSCardReaderException(INVALID_INSTRUCTION);
			}	
		}
		catch(STSCardReaderException ex){
			// The exception already carries its own STS error response bytes, so they are returned
			// directly and no response object is built.
			return ex.getErrorResponse();
		}
		catch(IllegalArgumentException ex){
			// The IllegalArgumentException's toString text becomes the error message of a new
			// STSCardReaderException. The caller therefore still receives an error byte array
			// instead of an exception.
			STSCardReaderException exToReturn=new STSCardReaderException(ex.toString());
							return exToReturn.getErrorResponse();
		}
		// A handler method may return null. That case is reported as a generic "not handled" error
		// so the caller never gets a null array. The sub-dispatchers below never return null
		// themselves; they only pass on what the handler returned.
		if(response!=null)
			return response.getByteArray();
		else{
			STSCardReaderException exToReturn=new STSCardReaderException("STS-APDU Command not handled");
			return exToReturn.getErrorResponse();
		}

	}
	
	/**
	 * Byte 2 picks a subgroup and byte 3 the command within it. Subgroup 0x02 (read capabilities)
	 * ignores byte 3. For example, FF 00 01 01 reaches readEMVModuleVersion, while FF 00 01 05
	 * matches no case and falls to the error at the end.
	 */
	private STSAPDUResponse callReaderCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		if (commandByteArray[2]==0x00){
			switch (commandByteArray[3]){
				case 0x00:
					STSAPDUResetReaderCommand resetReaderCommand=new STSAPDUResetReaderCommand(commandByteArray);
					return stsAPDUCardReader.resetReader(resetReaderCommand, timeout);
				case 0x01:
					STSAPDUPowerUpReaderCommand powerUpReaderCommand=new STSAPDUPowerUpReaderCommand(commandByteArray);
					return stsAPDUCardReader.powerUpReader(powerUpReaderCommand, timeout);
				case 0x02:
					STSAPDUPowerDownReaderCommand powerDownReaderCommand=new STSAPDUPowerDownReaderCommand(commandByteArray);
					return stsAPDUCardReader.powerDownReader(powerDownReaderCommand, timeout);
			}
		}
		if (commandByteArray[2]==0x01){
			switch (commandByteArray[3]){
				case 0x00:
					STSAPDUReadVersionCommand readVersionCommand=new STSAPDUReadVersionCommand(commandByteArray);
					return stsAPDUCardReader.readVersion(readVersionCommand, timeout);
				case 0x01:
					STSAPDUReadEMVModuleVersionCommand readEMVModuleVersionCommand=new STSAPDUReadEMVModuleVersionCommand(commandByteArray);
					return stsAPDUCardReader.readEMVModuleVersion(readEMVModuleVersionCommand, timeout);
			}
		}
		if (commandByteArray[2]==0x02){
			STSAPDUReadCapabilitiesCommand readCapabilitiesCommand=new STSAPDUReadCapabilitiesCommand(commandByteArray);
			return stsAPDUCardReader.readCapabilities(readCapabilitiesCommand, timeout);			
		}
		
		if (commandByteArray[2]==0x03){
			switch (commandByteArray[3]){
				case 0x00:
					STSAPDUReadDateAndTimeCommand readDateAndTimeCommand=new STSAPDUReadDateAndTimeCommand(commandByteArray);
					return stsAPDUCardReader.readDateAndTime(readDateAndTimeCommand, timeout);
				case 0x01:
					STSAPDUSetDateAndTimeCommand setDateAndTimeCommand=new STSAPDUSetDateAndTimeCommand(commandByteArray);
					return stsAPDUCardReader.setDateAndTime(setDateAndTimeCommand, timeout);
			}
		}
		// Reached when byte 2 is not 0x00 to 0x03, or when a matched subgroup's switch has no case
		// for byte 3. Those inner switches have no default, so control drops out to here.
		STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
		errorResponse.setInvalidParametersError();
		return errorResponse;		
	}
	
	/**
	 * Byte 2 values 0 to 2 select a command on their own. Values 3 to 5 each name a pair of
	 * opposite actions chosen by byte 3: 0 or 1. For example, FF 01 04 01 reaches ejectCardRear,
	 * and FF 01 05 00 reaches lockCardInReader.
	 */
	private STSAPDUResponse callCardPhysicalCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[2]){
			case 0:
				return stsAPDUCardReader.cardInsertionStatus(new STSAPDUCardInsertionStatusCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.waitForInsertion(new STSAPDUWaitForInsertionCommand(commandByteArray), timeout);
			case 2:
				return stsAPDUCardReader.waitForRemoval(new STSAPDUWaitForRemovalCommand(commandByteArray), timeout);
			default:
				// Only one of these three byte-2 tests can hold. A byte 3 other than 0 or 1 skips
				// every return and falls through to the error below.
				if (commandByteArray[2]==3){
					if (commandByteArray[3]==0)
						return stsAPDUCardReader.cardInsertionDenied(new STSAPDUCardInsertionDeniedCommand(commandByteArray), timeout);
					else if (commandByteArray[3]==1)
						return stsAPDUCardReader.cardInsertionPermitted(new STSAPDUCardInsertionPermittedCommand(commandByteArray), timeout);
				}
				if (commandByteArray[2]==4){
					if (commandByteArray[3]==0)
						return stsAPDUCardReader.ejectCardFront(new STSAPDUEjectCardFrontCommand(commandByteArray), timeout);
					else if (commandByteArray[3]==1)
						return stsAPDUCardReader.ejectCardRear(new STSAPDUEjectCardRearCommand(commandByteArray), timeout);
				}
				if (commandByteArray[2]==5){
					if (commandByteArray[3]==0)
						return stsAPDUCardReader.lockCardInReader(new STSAPDULockCardInReaderCommand(commandByteArray), timeout);
					else if (commandByteArray[3]==1)
						return stsAPDUCardReader.unlockCardFromReader(new STSAPDUUnlockCardFromReaderCommand(commandByteArray), timeout);
				}
				// Covers byte 2 outside 0 to 5, and subgroups 3 to 5 whose byte 3 is neither 0 nor
				// 1.
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}		
	}

	/**
	 * Byte 2 alone selects power down (0), power up (1) or warm reset (2) of the card. Byte 3 is
	 * not consulted.
	 */
	private STSAPDUResponse callCardElectricalCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[2]){
			case 0:
				return stsAPDUCardReader.powerDownCard(new STSAPDUPowerDownCardCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.powerUpCard(new STSAPDUPowerUpCardCommand(commandByteArray), timeout);
			case 2:
				return stsAPDUCardReader.warmResetCard(new STSAPDUWarmResetCardCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}	
	}
	
	/**
	 * Byte 2 values 0, 1 and 3 map directly to a command. Value 2 is handled in the default branch
	 * because its magnetic stripe commands also need byte 3. For example, FF 03 02 03 disables
	 * background magnetic stripe reading.
	 */
	private STSAPDUResponse callCardInterfaceCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[2]){
			case 0:
				return stsAPDUCardReader.setCardProfile(new STSAPDUSetCardProfileCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.setTransportProtocol(new STSAPDUSetTransportProtocolCommand(commandByteArray), timeout);
			case 3:
				return stsAPDUCardReader.exchangeISOAPDU(new STSAPDUExchangeISOAPDUCommand(commandByteArray), timeout);
			default:
				if (commandByteArray[2]==0x02){
					switch (commandByteArray[3]){
						case 0:
							STSAPDUReadMagneticStripeCommand readMagneticStripeCommand=new STSAPDUReadMagneticStripeCommand(commandByteArray);
							return stsAPDUCardReader.readMagneticStripe(readMagneticStripeCommand, timeout);
						case 1:
							STSAPDUBackgroundReadMagneticStripeEnableCommand backgroundReadMagneticStripeEnable=new STSAPDUBackgroundReadMagneticStripeEnableCommand(commandByteArray);
							return stsAPDUCardReader.backgroundReadMagneticStripeEnable(backgroundReadMagneticStripeEnable, timeout);
						case 2:
							STSAPDUBackgroundReadMagneticStripeReadTrackCommand backgroundReadMagneticStripeReadTrackCommand=new STSAPDUBackgroundReadMagneticStripeReadTrackCommand(commandByteArray);
							return stsAPDUCardReader.backgroundReadMagneticStripeReadTrack(backgroundReadMagneticStripeReadTrackCommand, timeout);
						case 3:
							STSAPDUBackgroundReadMagneticStripeDisableCommand backgroundReadMagneticStripeDisableCommand=new STSAPDUBackgroundReadMagneticStripeDisableCommand(commandByteArray);
							return stsAPDUCardReader.backgroundReadMagneticStripeDisable(backgroundReadMagneticStripeDisableCommand, timeout);
					}
				}
				// Reached for byte 2 above 3, and for byte 2 equal to 0x02 with a byte 3 outside 0
				// to 3.
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}	
	}
	
	/**
	 * Only byte 3 is examined here; any byte 2 value is accepted. FF 05 xx 01 reaches the
	 * code-table variant of text display.
	 */
	private STSAPDUResponse callDisplayCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[3]){
			case 0:
				return stsAPDUCardReader.displayText(new STSAPDUDisplayTextCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.displayTextUsingCodeTable(new STSAPDUDisplayTextUsingCodeTableCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}				
	}
	
	/**
	 * Groups 0x06 and 0x07 never reach the handler. Both always answer with a print-text response
	 * flagged as an instruction this reader does not support, whatever the remaining bytes.
	 * Printing reaches the handler only through group 0x0E.
	 */
	private STSAPDUResponse callPrinterControlCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		STSAPDUPrintTextResponse response = new STSAPDUPrintTextResponse();
		response.setInstructionNotSupportedByThisReaderError();
		return response;
	}
	
	/**
	 * Same fixed not-supported answer as printer control. The array and timeout are unused.
	 */
	private STSAPDUResponse callPrintTextCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		STSAPDUPrintTextResponse response = new STSAPDUPrintTextResponse();
		response.setInstructionNotSupportedByThisReaderError();
		return response;
	}
	
	/**
	 * Byte 3 selects keypad click (0), plaintext PIN entry (1) or enciphered PIN entry (2). Byte 2
	 * is not checked.
	 */
	private STSAPDUResponse callKeypadCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[3]){
			case 0:
				return stsAPDUCardReader.keypadClick(new STSAPDUKeypadClickCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.keypadPlaintextPIN(new STSAPDUKeypadPlaintextPINCommand(commandByteArray), timeout);
			case 2:
				return stsAPDUCardReader.keypadEncipheredPIN(new STSAPDUKeypadEncipheredPINCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}
		
	}

	/**
	 * Only byte 3 equal to 0 is accepted, and it reads one keystroke. Any other value yields the
	 * invalid-parameters response.
	 */
	private STSAPDUResponse callReadKeypadCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[3]){
			case 0:
				return stsAPDUCardReader.readKeystroke(new STSAPDUReadKeystrokeCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}
		
	}

	/**
	 * Byte 2 selects beep (0) or LED control (1). Byte 3 is left for the command object to
	 * interpret.
	 */
	private STSAPDUResponse callStatusAndWarningCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[2]){
			case 0:
				return stsAPDUCardReader.generateBeep(new STSAPDUGenerateBeepCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.ledControl(new STSAPDULedControlCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}
		
	}

	/**
	 * Byte 2 picks application selection (0) or menu selection (1). Other values get the
	 * invalid-parameters response.
	 */
	private STSAPDUResponse callControlCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[2]){
			case 0:
				return stsAPDUCardReader.applicationSelection(new STSAPDUApplicationSelectionCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.menuSelection(new STSAPDUMenuSelectionCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}		
	}

	/**
	 * The byte 2 codes are not contiguous: 0x00 to 0x03 cover status and print settings, 0x10
	 * prints text, and 0x20 feeds paper. For example, FF 0E 10 xx reaches printText, while FF 0E
	 * 04 xx is rejected.
	 */
	private STSAPDUResponse callPrinterCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[2]){
			case (byte)0x00:
				return stsAPDUCardReader.getPrinterStatus(new STSAPDUGetPrinterStatusCommand(commandByteArray), timeout);
			case (byte)0x01:
				return stsAPDUCardReader.setPrintJustification(new STSAPDUSetPrintJustificationCommand(commandByteArray), timeout);
			case (byte)0x02:
				return stsAPDUCardReader.setPrintFont(new STSAPDUSetPrintFontCommand(commandByteArray), timeout);
			case (byte)0x03:
				return stsAPDUCardReader.setPrintFormat(new STSAPDUSetPrintFormatCommand(commandByteArray), timeout);
			case (byte)0x10:
				return stsAPDUCardReader.printText(new STSAPDUPrintTextCommand(commandByteArray), timeout);
			case (byte)0x20:
				return stsAPDUCardReader.paperFeed(new STSAPDUPaperFeedCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}		
	}

	/**
	 * Memory card commands are keyed on byte 3 only, from 0 (get ATR) to 5 (read PSC try count).
	 * Main memory is written with 3 and read with 1.
	 */
	private STSAPDUResponse callMemoryCardCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[3]){
			case 0:
				return stsAPDUCardReader.getATR(new STSAPDUGetATRCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.readMainMemory(new STSAPDUReadMainMemoryCommand(commandByteArray), timeout);
			case 2:
				return stsAPDUCardReader.pscVerification(new STSAPDUPSCVerificationCommand(commandByteArray), timeout);
			case 3:
				return stsAPDUCardReader.writeMainMemory(new STSAPDUWriteMainMemoryCommand(commandByteArray), timeout);
			case 4:
				return stsAPDUCardReader.readProtectionMemory(new STSAPDUReadProtectionMemoryCommand(commandByteArray), timeout);
			case 5:
				return stsAPDUCardReader.readPSCTryCount(new STSAPDUReadPSCTryCountCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}		
	}
	
	/**
	 * Byte 3 chooses between the PIN macro (0) and the general macro (1). Byte 2 is ignored.
	 */
	private STSAPDUResponse callOnlinePINAndSecureCryptographicCommand(byte[] commandByteArray, int timeout)
		throws STSCardReaderException{
		switch(commandByteArray[3]){
			case 0:
				return stsAPDUCardReader.processPINMacro(new STSAPDUProcessPINMacroCommand(commandByteArray), timeout);
			case 1:
				return stsAPDUCardReader.processMacro(new STSAPDUProcessMacroCommand(commandByteArray), timeout);
			default:
				STSAPDUErrorResponse errorResponse=new STSAPDUErrorResponse();
				errorResponse.setInvalidParametersError();
				return errorResponse;
		}		
	}
			
	

	}
