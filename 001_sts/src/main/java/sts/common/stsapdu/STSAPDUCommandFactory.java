/*
 * Turns raw command APDU bytes into a parsed command object by routing them through an
 * STSAPDUDispatcher whose handler just records what it is given. createCommand passes the bytes to
 * the dispatcher, whichever CommandCreator method the dispatcher invokes stores its command
 * argument in the shared actualCommand field and returns a null response, and createCommand then
 * returns the stored object and clears the field. The dispatcher and the capture field belong to
 * the one lazily created instance, so a captured command means something only inside the
 * createCommand call that produced it.
 */
package sts.common.stsapdu;

import sts.drivers.cardholder.STSCardReaderException;
import sts.drivers.common.STSAPDUDispatcher;

/**
 * A command creator that uses the STSAPDUDispatcher.
 */
public class STSAPDUCommandFactory
{
	/**
	 * Created on the first getInstance call and then kept, so every createCommand call goes
	 * through this one object and therefore through the same dispatcher and the same capture
	 * field.
	 */
	private static STSAPDUCommandFactory instance;
	
	/**
	 * Built once in the constructor around a CommandCreator bound to this instance, so every
	 * dispatch reports back into this object's actualCommand field.
	 */
	private STSAPDUDispatcher stsAPDUDispatcher;
	/**
	 * Holds the command a handler method captured during the current createCommand call. It is
	 * null between calls because createCommand resets it in its finally block, and it is the only
	 * channel from the handler back to createCommand.
	 */
	private STSAPDUCommand actualCommand;
	
	private STSAPDUCommandFactory()
	{
		// CommandCreator is a non-static inner class, so it must be created from an instance and
		// its methods write to that instance's actualCommand; creating it here ties the
		// dispatcher's callbacks to this factory.
		stsAPDUDispatcher = new STSAPDUDispatcher( new CommandCreator() );
	}
	
	/**
	 * Obtain the singleton instance.
	 * 
	 * @return The instance.
	 */
	public static STSAPDUCommandFactory getInstance()
	{
		// The first call builds the factory, and with it the dispatcher; later calls return the
		// same object.
		if ( instance == null )
			instance = new STSAPDUCommandFactory();
			
		return instance;
	}
	
	/**
	 * Create a command STSAPDU.
	 * 
	 * @param commandBytes The raw command APDU to be parsed.
	 * @return The parsed STSAPDUCommand.
	 */
	public STSAPDUCommand createCommand( final byte[] commandBytes )
	{
		// The try/finally pairs each dispatch with a reset of actualCommand, so the field is empty
		// outside a call.
		try
		{
			// Offset 0 makes the dispatcher start at the first byte of commandBytes. A command it
			// builds reaches this factory through a CommandCreator method that stores it in
			// actualCommand; nothing else from this call is kept.
			stsAPDUDispatcher.protocolLayer( commandBytes, 0 );
			// Returns whatever a handler stored during the call above. If no handler method ran,
			// the field still holds the null left by the previous call's finally block, or its
			// initial null, so the result is null. If a handler ran more than once, the command
			// stored last wins.
			return actualCommand;
		}
		finally
		{
			// Runs after the return value has already been evaluated, so the caller still gets the
			// captured command while the field is emptied for the next call. It also runs when
			// protocolLayer throws, so a command stored before the failure is not returned by a
			// later call.
			actualCommand = null;
		}
	}
					
	/**
	 * Implements each STSAPDUHandler callback the same way: record the command object, ignore P2,
	 * and return null instead of a response. Nothing is sent to a reader here; the handler exists
	 * so that the dispatcher's parsing result can be caught.
	 */
	private class CommandCreator implements STSAPDUHandler
	{
		public STSAPDUResetReaderResponse resetReader( STSAPDUResetReaderCommand command, int P2 )
				throws STSCardReaderException
		{
			// The argument is the object the dispatcher built from the bytes. Storing it is all
			// this handler does, and the null return means no response object is produced.
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUPowerUpReaderResponse powerUpReader( STSAPDUPowerUpReaderCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUPowerDownReaderResponse powerDownReader( STSAPDUPowerDownReaderCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadVersionResponse readVersion( STSAPDUReadVersionCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadEMVModuleVersionResponse readEMVModuleVersion( STSAPDUReadEMVModuleVersionCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadCapabilitiesResponse readCapabilities( STSAPDUReadCapabilitiesCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadDateAndTimeResponse readDateAndTime( STSAPDUReadDateAndTimeCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUSetDateAndTimeResponse setDateAndTime( STSAPDUSetDateAndTimeCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUNativeCommandResponse nativeCommand( STSAPDUNativeCommand command, int P2 )
				throws STSCardReaderException
		{
			// The caller of createCommand sees this object only as an STSAPDUCommand and must
			// check its runtime type, for example with instanceof STSAPDUNativeCommand, to use it
			// as the specific command.
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUCardInsertionStatusResponse cardInsertionStatus( STSAPDUCardInsertionStatusCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUWaitForInsertionResponse waitForInsertion( STSAPDUWaitForInsertionCommand command, int P2 )
				throws STSCardReaderException
		{
			// Capturing waits for nothing; the method returns at once, whatever the command's name
			// suggests, because it only records the object.
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUWaitForRemovalResponse waitForRemoval( STSAPDUWaitForRemovalCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUCardInsertionDeniedResponse cardInsertionDenied( STSAPDUCardInsertionDeniedCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUCardInsertionPermittedResponse cardInsertionPermitted( STSAPDUCardInsertionPermittedCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
	//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUEjectCardFrontResponse ejectCardFront( STSAPDUEjectCardFrontCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
	//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUEjectCardRearResponse ejectCardRear( STSAPDUEjectCardRearCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDULockCardInReaderResponse lockCardInReader( STSAPDULockCardInReaderCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}

	//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUUnlockCardFromReaderResponse unlockCardFromReader( STSAPDUUnlockCardFromReaderCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUPowerDownCardResponse powerDownCard( STSAPDUPowerDownCardCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUPowerUpCardResponse powerUpCard( STSAPDUPowerUpCardCommand command, int P2 )
				throws STSCardReaderException
		{
			// This body never throws STSCardReaderException. The throws clause has to match the
			// handler interface's method, because an implementing method cannot add checked
			// exceptions of its own.
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUWarmResetCardResponse warmResetCard( STSAPDUWarmResetCardCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUSetCardProfileResponse setCardProfile( STSAPDUSetCardProfileCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUSetTransportProtocolResponse setTransportProtocol( STSAPDUSetTransportProtocolCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadMagneticStripeResponse readMagneticStripe( STSAPDUReadMagneticStripeCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUBackgroundReadMagneticStripeEnableResponse backgroundReadMagneticStripeEnable( STSAPDUBackgroundReadMagneticStripeEnableCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUBackgroundReadMagneticStripeReadTrackResponse backgroundReadMagneticStripeReadTrack( STSAPDUBackgroundReadMagneticStripeReadTrackCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUBackgroundReadMagneticStripeDisableResponse backgroundReadMagneticStripeDisable( STSAPDUBackgroundReadMagneticStripeDisableCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUExchangeISOAPDUResponse exchangeISOAPDU( STSAPDUExchangeISOAPDUCommand command, int P2 )
				throws STSCardReaderException
		{
			// P2 is received here but dropped; whatever value the dispatcher passes, only the
			// command object reaches createCommand's caller.
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUDisplayControlResponse displayControl( STSAPDUDisplayControlCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUDisplayTextResponse displayText( STSAPDUDisplayTextCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
	//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUDisplayTextUsingCodeTableResponse displayTextUsingCodeTable( STSAPDUDisplayTextUsingCodeTableCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
	
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUKeypadClickResponse keypadClick( STSAPDUKeypadClickCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUKeypadPlaintextPINResponse keypadPlaintextPIN( STSAPDUKeypadPlaintextPINCommand command, int P2 )
				throws STSCardReaderException
		{
			// The command object is held only until createCommand's finally block clears the
			// field, so the factory keeps no reference to it afterwards.
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUKeypadEncipheredPINResponse keypadEncipheredPIN( STSAPDUKeypadEncipheredPINCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUOnlinePINResponse onlinePIN( STSAPDUOnlinePINCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadKeystrokeResponse readKeystroke( STSAPDUReadKeystrokeCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadKeypadSecureResponse readKeypadSecure( STSAPDUReadKeypadSecureCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUReadKeypadAmountResponse readKeypadAmount( STSAPDUReadKeypadAmountCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
	
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUGenerateBeepResponse generateBeep( STSAPDUGenerateBeepCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDULedControlResponse ledControl( STSAPDULedControlCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUCancelWaitResponse cancelWait( STSAPDUCancelWaitCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			// The order in which these methods appear has no effect; what counts is which one the
			// dispatcher calls.
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUWaitForEventResponse waitForEvent( STSAPDUWaitForEventCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUApplicationSelectionResponse applicationSelection( STSAPDUApplicationSelectionCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUMenuSelectionResponse menuSelection( STSAPDUMenuSelectionCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUGetPrinterStatusResponse getPrinterStatus( STSAPDUGetPrinterStatusCommand command, int P2 )
				throws STSCardReaderException
		{
			// The null result is what the dispatcher receives back. createCommand never looks at
			// it and reads actualCommand instead.
			actualCommand = command;
			return null;
		}
		
//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUSetPrintJustificationResponse setPrintJustification( STSAPDUSetPrintJustificationCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
	//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUSetPrintFontResponse setPrintFont( STSAPDUSetPrintFontCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
	
	//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUSetPrintFormatResponse setPrintFormat( STSAPDUSetPrintFormatCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
	
	//--------------------------------------------------------------------------------------------------
	          
		public STSAPDUPrintTextResponse printText( STSAPDUPrintTextCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}
		
	//--------------------------------------------------------------------------------------------------
	          
	    public STSAPDUPaperFeedResponse paperFeed( STSAPDUPaperFeedCommand command, int P2 )
				throws STSCardReaderException
	    {
	        actualCommand = command;
	        return null;
	    }

	    //--------------------------------------------------------------------------------------------------
	    
	    public STSAPDUGetATRResponse getATR( STSAPDUGetATRCommand command, int P2 )
				throws STSCardReaderException
		{
			// A method here that returned null without assigning actualCommand would make
			// createCommand return null for that command type, so any added callback must also
			// store its command.
			actualCommand = command;
			return null;
		}

	    //--------------------------------------------------------------------------------------------------

		public STSAPDUReadMainMemoryResponse readMainMemory( STSAPDUReadMainMemoryCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}

		//--------------------------------------------------------------------------------------------------
		
		public STSAPDUPSCVerificationResponse pscVerification( STSAPDUPSCVerificationCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}

		//--------------------------------------------------------------------------------------------------
		
		public STSAPDUWriteMainMemoryResponse writeMainMemory( STSAPDUWriteMainMemoryCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}

		//--------------------------------------------------------------------------------------------------
		
		public STSAPDUReadProtectionMemoryResponse readProtectionMemory( STSAPDUReadProtectionMemoryCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}

		//--------------------------------------------------------------------------------------------------
		
		public STSAPDUReadPSCTryCountResponse readPSCTryCount( STSAPDUReadPSCTryCountCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}

		//--------------------------------------------------------------------------------------------------

		public STSAPDUProcessMacroResponse processMacro( STSAPDUProcessMacroCommand command, int P2 )
				throws STSCardReaderException
		{
			actualCommand = command;
			return null;
		}

		//--------------------------------------------------------------------------------------------------

		public STSAPDUProcessPINMacroResponse processPINMacro( STSAPDUProcessPINMacroCommand command, int P2 )
				throws STSCardReaderException
		{
			// Like every other callback, this overwrites any command already stored earlier in the
			// same createCommand call.
			actualCommand = command;
			return null;
		}
	}
				

}
