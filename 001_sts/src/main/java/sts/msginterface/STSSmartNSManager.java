package sts.msginterface;

import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Vector;

import jpos.EMVELINK;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import sts.businesslogic.STSBusinessLogicException;
import sts.businesslogic.STSEMVAPACSDataAccess1;
import sts.businesslogic.STSEMVTerminal;
import sts.businesslogic.STSEmvelinkError;
import sts.businesslogic.STSEmvelinkServer;
import sts.common.STSAid;
import sts.common.STSPacking;

/**
*
* This class instantiates a STSEmvelinkServer and forwards commands to it to carry out the emvelink transactions.
* @version STSSmartNSCommand 2.10 06/08/2009
*
*/
public class STSSmartNSManager implements STSMsgConstants
{
	private	final static String	version	= "STSSmartNSCommand 2.10 06/08/2009";

	private STSMsgServer		parent;					// message server
	private STSEmvelinkServer	emvelinkServer = new STSEmvelinkServer();	// Emvelink server
	public MsgServerStatusUpdateListener statusUpdateListener	= new MsgServerStatusUpdateListener();

	private static final int EMVELINKSERVER_OFF			= 0;	// EMVELINK off
	private static final int EMVELINKSERVER_ON_LOCAL		= 1;	// EMVELINK local
	private static final int EMVELINKSERVER_ON_SERVER	= 2;	//	EMVELINK server

	private int	emvelinkServerState = EMVELINKSERVER_OFF;				// current EMVELINK state

	String sourceId = "????"; 									// ID of message source application

	/**
	* Private constructor does nothing.
	*/
	private STSSmartNSManager() {
	}

	/**
	* Constructor sets parent STSMsgServer.
	* @param	parent		parent server
	*/
	STSSmartNSManager(STSMsgServer parent)
	{
		this.parent = parent;
	}

	/**
	* Initialise the EMV Link library in local mode if requested.
	* @param autoInitLocal - true if the lib needs to be automatically initialised in local mode; false otherwise
	* @param terminalProperties - name of the properties file; to be used only if autoInitLocal is true
	* @param cardReaderPolling - true if the events should be generated; false otherwise; to be used only if autoInitLocal is true
	*/
	public void init(boolean autoInitLocal, String terminalProperties, boolean cardReaderPolling)
	{
		if (autoInitLocal)
		{
			// A return value of 50 means failure, the same value used as the failure result and
			// status in the responses below.
			if (emvelinkServer.initLocal(this, terminalProperties) == 50)
				System.out.println("Unable to initLocal() - " + emvelinkServer.getErrorCode() + " " + emvelinkServer.getErrorMessage());
			else if (cardReaderPolling == false)
			{
				emvelinkServer.setCardEvents(false);
				// With zero beeps and a zero interval, this only shows the message.
				displayLostComms(0,0);		// Stop card reader polling and display POS Lost Communications message
			}
		}
	}

	/**
	* Issue the required beeps
	* @param noBeeps - number of beeps to be issued
	* @param beepInterval - interval between beeps
	*/
	public static void beep(int noBeeps, int beepInterval)
	{
		// Exceptions from the beep or from sleep are swallowed, so an interrupt only cuts the
		// current wait short and the loop goes on.
		for (int i=0; i < noBeeps; i++)
		{
			try
			{
				Toolkit.getDefaultToolkit().beep();
				Thread.sleep(beepInterval);
			}
			catch(Exception e)
			{
			}
		}
	}


	/**
	* Display the Lost Communications message
	* @param noBeeps - number of beeps to be issued
	* @param beepInterval - interval between beeps
	*/
	public void displayLostComms(int noBeeps, int beepInterval)
	{
		emvelinkServer.displayMessage(60);
		beep(noBeeps, beepInterval);
	}

	/**
	* Execute a command and return response.
	* @param	command		command
	* @return				response
	*/
	public String doCommand(String command)
	{
		parent.debugTime("[STSmartNSCommand-doCommand] Entered with: "+command+"\n");
		STSCommandMessage cmd;						// command and parameters
		STSResponseMessage rsp;						// response and error info
		int cmdId = -1;								// positive if command is known

		// This is a local copy, so the error reply can name the source even if parsing fails
		// before this.sourceId is updated.
		String sourceId = "????";					// source ID of this command

		try
		{
			cmd = new STSCommandMessage(command);	// parse input
			// The field holds the most recent source, and status events are tagged with it.
			this.sourceId = sourceId = cmd.getSourceId();
			rsp = new STSResponseMessage(cmd.getResponseInfo());

			try
			{
				cmdId = Integer.parseInt(cmd.getCommandID());
			}
			catch(NumberFormatException nfe)
			{
				throw new STSMessageException("illegal command: '"+cmd.getCommandID()+"'");
			}

			// Cancel does not go through the synchronized doNonCancelCommand, so it can run while
			// another command is still waiting on the server, for example during PIN entry.
			if (cmdId == 28) return doCancelCommand(cmd, rsp);
			else return doNonCancelCommand(cmd, rsp, cmdId);
		}
		catch(STSMessageException me)				// general parse/command exception
		{											// transaction is not in progress
			try
			{
				parent.debugTime("[STSmartNSCommand-doCommand] Exit with exception: "+me.toString()+"\n");

				rsp = new STSResponseMessage();		// create the response

				rsp.setSourceId(sourceId);
				// If parsing stopped before a command ID was read, the reply reports "??".
				rsp.setCommandId(cmdId > 0? STSMsgUtils.toASCII(cmdId, 2) : "??");
				rsp.setTransactionReference("<unknown>");
				rsp.setTransactionResult(50);
				rsp.setStatus(50);

				STSEmvelinkError temp = new STSEmvelinkError(0, 0, 3, me.toString());
				rsp.setErrorCode(temp.getCode());
				rsp.setErrorType(temp.getType());
				rsp.setErrorSeverity(temp.getSeverity());
				rsp.setErrorTimeStamp(temp.getTimeStamp());
				rsp.setErrorMessage(temp.getMessage());

				return rsp.getMessage();
			}
			catch(Exception e)					// should not happen
			{
				parent.debugTime("[STSmartNSCommand-dCommand] Exit with error: "+e.toString()+"\n");

				// A null return means no reply is sent.
				return null;					// server will not reply to command
			}
		}
	}

	/**
	* doCancelCommand request to Emvelink REST Server or Terminal and returns response on cancel command.
	* @param	cmd		command to process
	* @param	rsp		holds response
	* @return				response code
	* @throws	STSMessageException
	*/
	public String doCancelCommand(STSCommandMessage cmd, STSResponseMessage rsp) throws STSMessageException
	{
		// A missing or blank parameter 1 is treated as false.
		emvelinkServer.cancelPin(cmd.getParameterCount() == 0
			|| cmd.getParameter(1).length() == 0? false : cmd.isParameter(1));

		rsp.setTransactionResult(emvelinkServer.getTransactionResult());
		rsp.setStatus(emvelinkServer.getStatus());

		if (emvelinkServer.getTransactionResult() == 50
		|| emvelinkServer.getStatus() == 50)
		{
			rsp.setErrorCode(emvelinkServer.getErrorCode());
			rsp.setErrorType(emvelinkServer.getErrorType());
			rsp.setErrorSeverity(emvelinkServer.getErrorSeverity());
			rsp.setErrorTimeStamp(emvelinkServer.getErrorTimeStamp());
			rsp.setErrorMessage(emvelinkServer.getErrorMessage());
		}

		parent.debugTime("[STSmartNSCommand-doCancelCommand] Exit with: "+rsp.toString()+"\n");
		return rsp.getMessage();
	}

	/**
	* doNonCancelCommand request to Emvelink REST Server or Terminal and returns response.
	* @param	cmd		command to process
	* @param	rsp		holds response
	* @param	cmdId	command id
	* @return				response code
	* @throws	STSMessageException
	*/
	public synchronized String doNonCancelCommand(STSCommandMessage cmd, STSResponseMessage rsp, int cmdId) throws STSMessageException
	{
		// In server mode each command runs in the context of the source that sent it, so several
		// client applications can share one server.
		if (emvelinkServerState == EMVELINKSERVER_ON_SERVER)
			emvelinkServer.setContext(cmd.getSourceId());

		switch(cmdId)
		{
		case 10:
		break;
		case 11:	// Get EMVELINK version
			rsp.setParameter(emvelinkServer.getVersion());
			break;
		case 12:	// Initialise behaviour
			{
			if (emvelinkServerState != EMVELINKSERVER_ON_SERVER && emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
				throw new STSMessageException("Cannot set behaviour until server or local mode session has been started");

			switch(cmd.getParameterCount())	// process parameters
			{
			// The cases fall through on purpose: with N parameters, every parameter from N down to
			// 2 is applied, highest first. A blank parameter leaves its setting unchanged.
			default:	// do true/false parameters

				if (cmd.getParameter(4).length() != 0)
					emvelinkServer.setPinProgressReporting(cmd.isParameter(4));

			case 3:

				if (cmd.getParameter(3).length() != 0)
					emvelinkServer.setCardHolderSelectionReporting(cmd.isParameter(3));

			case 2:

				// Close-context-after-use is only applied in server mode; in local mode this
				// parameter is ignored.
				if (cmd.getParameter(2).length() != 0 && emvelinkServerState == EMVELINKSERVER_ON_SERVER)
					emvelinkServer.setCloseContextAfterUse(cmd.isParameter(2));

			case 1:
			case 0:
			}

			// Parameter 1 is handled outside the fall-through because it adds or removes the
			// status listener, and that only happens in local mode.
			if (cmd.getParameterCount() != 0 && cmd.getParameter(1).length() != 0 && emvelinkServerState == EMVELINKSERVER_ON_LOCAL)
				if(cmd.isParameter(1))
					emvelinkServer.addStatusUpdateListener(statusUpdateListener);
				else
					emvelinkServer.removeStatusUpdateListener(statusUpdateListener);
			}
			break;
		case 13:   // Get the server extended version information
			final int validParameterCount = 1;

			if (cmd.getParameterCount() != validParameterCount)
				throw new STSMessageException("Invalid number of parameters passed with command 13. Cannot retrieve extended version information unless "+validParameterCount+" parameter is passed.");

			int parameter1 = -1;

			try {
				parameter1 = Integer.parseInt(cmd.getParameter(1));
			} catch (Exception e) {
				throw new STSMessageException("Invalid parameter value for parameter #1. Parameter should be in range [0-4]");
			}

			switch (parameter1)
			{
        		case 0: //	0 = Return the library EMV build checksum
        			rsp.setParameter(emvelinkServer.getEMVBuildChecksum());
        			break;
        		case 1: //	1 = Return the library EMV build report
        			rsp.setParameter(emvelinkServer.getEMVBuildReport());
        			break;
        		case 2: //	2 = Return the SmartNS component version and build information
        			rsp.setParameter(emvelinkServer.getSmartNSReleaseVersion());
        			break;
        		case 3: //	3 = Return the Firmware EMV checksum
					if (emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
						throw new STSMessageException("Cannot get firmware checksum when running in non-local mode.");

        			rsp.setParameter(emvelinkServer.getEmvelink().getSmartCardReader().getEMVFirmwareChecksum());
        			break;
        		case 4: //	4 = Return the Firmware EMV library version
					if (emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
						throw new STSMessageException("Cannot get firmware version when running in non-local mode.");

					byte[] response = emvelinkServer.getEmvelink().terminal.getSmartCardReader().getEMVFirmwareVersion();

					if (response != null)
						rsp.setParameter(new String(response));
					else
						throw new STSMessageException("Null response returned when getting EMV Firmware Version.");

					break;
        		// Case 5 works, but the range given in the error messages says [0-4].
        		case 5: //	5 = Return version of SmartNS, Firmware and EMV Firmware
					byte[] firmwareVersion = emvelinkServer.getEmvelink().getSmartCardReaderFirmwareVersion();
					byte[] firmwareVersionEMV = emvelinkServer.getEmvelink().getSmartCardReaderEMVFirmwareVersion();
					byte[] temp;
					String firmwareVersionStr = "[Firmware Version:", firmwareVersionEMVStr = "[EMV Firmware Version:";

					// A reader reply counts only if it ends with the status bytes 0x90 0x00. Those
					// two bytes are stripped and the rest is shown as text; for example, a 7-byte
					// reply gives a 5-character version.
					if (firmwareVersion != null && firmwareVersion.length >= 2 && firmwareVersion[firmwareVersion.length-2] == (byte)0x90 && firmwareVersion[firmwareVersion.length-1] == (byte)0x00)
					{
						temp = new byte[firmwareVersion.length-2];
                        System.arraycopy(firmwareVersion, 0, temp, 0, temp.length);
                        firmwareVersionStr += (new String(temp) + "]");
					}
					else firmwareVersionStr += "Not available]";

					if (firmwareVersionEMV != null && firmwareVersionEMV.length >= 2 && firmwareVersionEMV[firmwareVersionEMV.length-2] == (byte)0x90 && firmwareVersionEMV[firmwareVersionEMV.length-1] == (byte)0x00)
					{
						temp = new byte[firmwareVersionEMV.length-2];
                        System.arraycopy(firmwareVersionEMV, 0, temp, 0, temp.length);
                        firmwareVersionEMVStr += (new String(temp) + "]");
					}
					else firmwareVersionEMVStr += "Not available]";

        			rsp.setParameter(emvelinkServer.getSmartNSReleaseVersion() +
        					firmwareVersionStr +
        					firmwareVersionEMVStr);
        			break;
        		default:
        			throw new STSMessageException("Invalid parameter value for parameter #1. Parameter should be in range [0-4]");
			}
			break;
		case 15:	// Initialise - remote
			if (cmd.getParameterCount() == 0 || cmd.getParameter(1).length() == 0)
				emvelinkServer.init(this);
			else
				emvelinkServer.init(this, cmd.getParameter(1));

			// The state is set after init returns normally; if init throws, the previous state is
			// kept.
			emvelinkServerState = EMVELINKSERVER_ON_SERVER;
			break;
		case 17:	// Initialise - local
			if (cmd.getParameterCount() == 0 || cmd.getParameter(1).length() == 0)
				emvelinkServer.initLocal(this);
			else
				emvelinkServer.initLocal(this, cmd.getParameter(1));

			emvelinkServerState = EMVELINKSERVER_ON_LOCAL;
			break;
		case 19:	// Free
			// Teardown must match the mode in use: in local mode the listener is removed, and in
			// server mode close-after-use is turned off before the free.
			if (emvelinkServerState == EMVELINKSERVER_ON_LOCAL)
				emvelinkServer.removeStatusUpdateListener(statusUpdateListener);
			else
				emvelinkServer.setCloseContextAfterUse(false);

			emvelinkServer.setCardHolderSelectionReporting(false);

			emvelinkServer.free(cmd.getParameterCount() == 0 || cmd.getParameter(1).length() == 0?
				false : cmd.isParameter(1));
			// The state goes to off only after free returns normally.
			emvelinkServerState = EMVELINKSERVER_OFF;
			break;
		case 20:	// Start transaction
			if (cmd.getParameterCount() >= 1)
			{
				// A true first parameter ends any current transaction before starting a new one.
				if (cmd.isParameter(1))
					// end a previous transaction, if there is one
					emvelinkServer.endTransaction();
			}

			// start transaction with the transaction help attributes
			emvelinkServer.startTransaction();
			break;
		case 25:	// Continue transaction
			emvelinkServer.continueTransaction();
			break;
		case 29:	// End transaction
			emvelinkServer.endTransaction();
			break;
		case 30:
			throw new STSMessageException("Command id=30 awaiting implementation");
		case 38:
			throw new STSMessageException("Command id=38 awaiting implementation");
		case 39:
			throw new STSMessageException("Command id=39 awaiting implementation");
		case 40:	// Set transaction attributes
			switch(cmd.getParameterCount())	// process parameters
			{
			// This fall-through applies parameters 6 down to 1, and blank ones are skipped.
			// Parameters past 6 are ignored. The transaction reference below is set every time,
			// even with no parameters.
			default:

				if (cmd.getParameter(6).length() != 0)
					emvelinkServer.setMerchantSuspicious(cmd.isParameter(6));

			case 5:

				if (cmd.getParameter(5).length() != 0)
					emvelinkServer.setCurrencyExponent(cmd.getParameterAsInt(5));

			case 4:

				if (cmd.getParameter(4).length() != 0)
					emvelinkServer.setCurrencyCode(cmd.getParameterAsInt(4));

			case 3:

				if (cmd.getParameter(3).length() != 0)
					emvelinkServer.setAmountOther(cmd.getParameterAsLong(3));

			case 2:

				if (cmd.getParameter(2).length() != 0)
					emvelinkServer.setAmount(cmd.getParameterAsLong(2));

			case 1:

				if (cmd.getParameter(1).length() != 0)
					emvelinkServer.setTransactionType(cmd.getParameterAsInt(1));

			case 0:
			}

			emvelinkServer.setTransactionReference(cmd.getTransactionReference());
			break;
		case 41:	// Send terminal tags
			String tlvList = null;
			String dataset = null;
			boolean overwrite = false;

			switch(cmd.getParameterCount())	// process parameters
			{
			default:

				if (cmd.getParameter(3).length() != 0)
					overwrite = cmd.isParameter(3);

			case 2:

				String s = cmd.getParameter(2);

				switch(s.length())
				{
				default:
					dataset = cmd.getParameter(2);
					break;
				case 0:
					break;
				case 1:
					// A single '*' means the empty dataset name, which differs from leaving
					// dataset null when parameter 2 is blank; any other one-character value is
					// used as the name itself.
					if(s.charAt(0) != '*')
						dataset = cmd.getParameter(2);
					else
						dataset = "";
				}

			case 1:

				tlvList = cmd.getParameter(1);

			case 0:
			}

			rsp.setParameter(emvelinkServer.setTerminalTags(tlvList, dataset, overwrite));
			break;
		case 42:	// Update tags
			rsp.setParameter(emvelinkServer.setTags(cmd.getParameter(1)));
			break;
		case 43:	// Set transaction amounts and type
			switch(cmd.getParameterCount())	// process parameters
			{
			default:

				if (cmd.getParameter(3).length() != 0)
					emvelinkServer.setAmountOther(cmd.getParameterAsLong(3));

			case 2:

				if (cmd.getParameter(2).length() != 0)
					emvelinkServer.setAmount(cmd.getParameterAsLong(2));

			case 1:

				if (cmd.getParameter(1).length() != 0)
					emvelinkServer.setTransactionType(cmd.getParameterAsInt(1));

			case 0:
			}
			break;
		case 45:	// Get PAN and CSN
			int csn = emvelinkServer.getCardSequenceNumber();
			String pan = emvelinkServer.getCardNumber();
			// A negative card sequence number means there is none, so only the card number is
			// returned.
			rsp.setParameter(pan + (csn < 0? "" : ","+csn));
			break;
		case 46:	// Get EMV tags
			tlvList = null;
			dataset = null;

			switch(cmd.getParameterCount())	// process parameters
			{
			default:

				String s = cmd.getParameter(2);

				switch(s.length())
				{
				default:
					dataset = cmd.getParameter(2);
					break;
				case 0:
					break;
				case 1:
					// Same rule as command 41: "*" selects the empty dataset, a blank parameter
					// leaves dataset null, and anything else is passed through as the dataset
					// name.
					if(s.charAt(0) != '*')
						dataset = cmd.getParameter(2);
					else
						dataset = "";
				}

			case 1:

				tlvList = cmd.getParameter(1);

			case 0:
			}

			rsp.setParameter(emvelinkServer.getTags(tlvList, dataset));
			break;
		case 50:	// Application choice
		{
			String aidString = null;

			if (cmd.getParameterCount() > 0 && cmd.getParameter(1).length() > 0)
				aidString = cmd.getParameter(1);

			STSAid aid = null;
			Vector candidateList = emvelinkServer.getCandidateList();

			if (aidString != null)
			{
				int ix = 0;

				// The loop leaves aid on the last element it looked at, so the check on ix below
				// is what tells "found" apart from "not found".
				for ( ; ix < candidateList.size(); ++ix)
				{
					aid = (STSAid)candidateList.elementAt(ix);

					if (aid.getAidString().compareTo(aidString) == 0)
						break;
				}

				if (ix >= candidateList.size())
					throw new STSMessageException("Command id=50 AID="+aidString+" not found in original candidate application list");
			}
			else
				// no AID given: clear the candidate list
				candidateList.removeAllElements();


			emvelinkServer.setApplicationChoice(aid);
		}
		break;
		case 51:	// Browse application choice
		{
			// The old list is copied first because removeAllElements below clears the same Vector
			// the server returns, and the new list is checked against the copy.
			Vector oldCandidateList = new Vector();
			Vector candidateList = emvelinkServer.getCandidateList();

			{	// copy the original candidate application list
				Enumeration enumr = candidateList.elements();

				while(enumr.hasMoreElements())
					oldCandidateList.addElement(enumr.nextElement());
			}

			candidateList.removeAllElements();
			String newCandidateAIDs = cmd.getParameter(1);
			int ix = 0;							// original begin index in new candidate list
			STSAid	aid;
			String	aidString;

			// Parameter 1 is split on commas. Each AID must already be in the old list, and the
			// new list keeps the order given. An empty segment, as in "A,,B", stops parsing there,
			// so later AIDs are dropped. If any AID is not found, an exception is thrown and the
			// candidate list is left partly rebuilt.
			for(;;)
			{
				int iy = newCandidateAIDs.indexOf(',', ix);

				if (iy == -1)
					iy = newCandidateAIDs.length();

				if (ix >= iy)					// build up new candidate application list - end
					break;

				aidString = newCandidateAIDs.substring(ix, iy);
				int iz = 0;							// index in original candidate list

				for (;iz < oldCandidateList.size(); ++iz)
				{
					aid = (STSAid)oldCandidateList.elementAt(iz);

					if (aid.getAidString().compareTo(aidString) == 0)
					{
						candidateList.addElement(aid);
						break;
					}
				}

				if (iz >= oldCandidateList.size())
					throw new STSMessageException("Command id=51 AID="+aidString+" not found in original candidate application list");

				ix = iy + 1;					// next new AID to process
			}
		}
		break;
		case 52:	// Set the PIN progress
		{
			if (emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
				throw new STSMessageException("Cannot set the PIN progress unless in local mode.");

			if (cmd.getParameterCount() < 1)
				throw new STSMessageException("Invalid number of parameters passed with command 52. Cannot set the PIN progress unless at least 1 parameter is passed.");

			int k = -1;

			try {
				k = Integer.parseInt(cmd.getParameter(1));
			} catch (Exception e) {
				throw new STSMessageException("Invalid parameter value for parameter #1. Parameter should be a digit.");
			}

			rsp.setParameter(emvelinkServer.setPinProgress(k));
		}
		break;
		case 53:	// Set the PIN progress to complete
		{
			if (emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
				throw new STSMessageException("Cannot set the PIN progress to complete unless in local mode.");

			if (cmd.getParameterCount() < 1)
				throw new STSMessageException("Invalid number of parameters passed with command 53. Cannot set the PIN progress to complete unless at least 1 parameter is passed.");

			int j = -1;

			try {
				j = Integer.parseInt(cmd.getParameter(1));
			} catch (Exception e) {
				throw new STSMessageException("Invalid parameter value for parameter #1. Parameter should be a digit.");
			}

			rsp.setParameter(emvelinkServer.setPinComplete(j));
		}
		break;
		case 55:	// Get application choice string
		{
			STSAid aid = (STSAid)emvelinkServer.getApplicationChoice();

			if(aid != null)
				rsp.setParameter(aid.getAidString()+","+
						aid.getLabel()+","+
						STSPacking.fromPackedByte(STSEMVTerminal.getPreferredNameBytes(aid)
							, 0, STSEMVTerminal.getPreferredNameBytes(aid).length));
		}
		break;
		case 56:	// Get candidate application list string
		{
			Vector candidateList = emvelinkServer.getCandidateList();
			STSAid aid;
			StringBuffer sb = new StringBuffer();

			for (int ix=0;ix < candidateList.size();++ix)
			{
				aid = (STSAid)candidateList.elementAt(ix);

				sb.append(aid.getAidString()+","+
						aid.getLabel()+","+
						STSPacking.fromPackedByte(STSEMVTerminal.getPreferredNameBytes(aid)
								, 0, STSEMVTerminal.getPreferredNameBytes(aid).length));

				if (ix+1 < candidateList.size())
					sb.append(";");
			}

			rsp.setParameter(sb.toString());
		}
		break;
		case 57:	// "Is first PIN try and PIN tries left"
		{
			if (emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
				throw new STSMessageException("Cannot retrieve the PIN tries remaining information unless in local mode.");

			if (cmd.getParameterCount() < 1)
				throw new STSMessageException("Invalid number of parameters passed with command 57. Cannot set the retrieve the PIN tries remaining information unless at least 1 parameter is passed.");

			int i = -1;

			try {
				i = Integer.parseInt(cmd.getParameter(1));
			} catch (Exception e) {
				throw new STSMessageException("Invalid parameter value for parameter #1. Parameter should be in range [0-1]");
			}
			switch (i)
			{
			case 0:	// 0 = Return is first PIN try
    			rsp.setParameter(emvelinkServer.isFirstPinTry());
				break;
			case 1: // 1 = Return PIN tries left
    			rsp.setParameter(emvelinkServer.getPinTriesLeft());
				break;
			default:
				throw new STSMessageException("Unrecognised instruction in command 57 parameter #1.");
			}
		}
		break;
		case 58:	// Get PIN result
			if (emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
				throw new STSMessageException("Cannot retrieve the PIN result unless in local mode.");

			rsp.setParameter(emvelinkServer.getPinResult());
			break;
		case 60:	// Set issuer action
			emvelinkServer.setIssuerAction(cmd.getParameterAsInt(1));
			break;
		case 61:	// Set authorization code
			emvelinkServer.setAuthCode(cmd.getParameter(1));
			break;
		case 62:	// Set authorization response code
			emvelinkServer.setAuthRespCode(cmd.getParameter(1));
			break;
		case 63:	// Set Apacs ICC Authorisation Request Response Field
			emvelinkServer.setApacsIccAuthResponseData001(cmd.getParameter(1));
		break;
		case 64:	// Set issuer script, authentication data, authorization code and action
			switch(cmd.getParameterCount())	// process parameters
			{
			default:
				if (cmd.getParameter(5).length() != 0)
				{
					String script = cmd.getParameter(5);
					// Character 1 of the script, its second character, picks pre or post handling;
					// a script of one character throws StringIndexOutOfBoundsException, which
					// doCommand does not catch.
					if (script.charAt(1) == '1')
						emvelinkServer.setIssuerScriptPre(script);
					else
						emvelinkServer.setIssuerScriptPost(script);
				}
			case 4:
				if (cmd.getParameter(4).length() != 0)
					emvelinkServer.setIssuerAuthenticationData(cmd.getParameter(4));

			// Unlike the optional parameters above, parameters 3, 2 and 1 are applied even when
			// blank.
			case 3:
				emvelinkServer.setAuthRespCode(cmd.getParameter(3));

			case 2:
				emvelinkServer.setAuthCode(cmd.getParameter(2));

			case 1:
				emvelinkServer.setIssuerAction(cmd.getParameterAsInt(1));

			case 0:
			}
			break;
		case 65:	// Get Apacs ICC Authorisation Request Data
			STSEMVAPACSDataAccess1 apacsHelper =
				new STSEMVAPACSDataAccess1(emvelinkServer.getIccData()
					, emvelinkServer.getIssuerData(), emvelinkServer.getTerminalData());
			try
			{
				rsp.setParameter(new String(apacsHelper.getApacsIccAuthRequestData001()));
			}
			catch(STSBusinessLogicException be)
			{
				throw new STSMessageException("Command id=65 problem with getApacsIccAuthRequestData001(): "+be.toString());
			}
		break;
		case 66:	// Get Apacs ICC Settlement Record Data
			apacsHelper = new STSEMVAPACSDataAccess1(emvelinkServer.getIccData()
				, emvelinkServer.getIssuerData(), emvelinkServer.getTerminalData());
			try
			{
				rsp.setParameter(new String(apacsHelper.getApacsIccSettleRecordData001()));
			}
			catch(STSBusinessLogicException be)
			{
				throw new STSMessageException("Command id=65 problem with getApacsIccAuthRequestData001(): "+be.toString());
			}
		break;
		case 69:	// Set the attendant action
			emvelinkServer.setAttendantAction(cmd.getParameterAsInt(1));
			break;
		case 70:	// Set the ATR
			emvelinkServer.setATR(cmd.getParameter(1));
			break;
		case 71:	// Set the APDU Response
			emvelinkServer.setAPDUResponse(cmd.getParameter(1));
			break;
		case 72:	// Set the PIN action
			emvelinkServer.setPINAction(cmd.getParameterAsInt(1));
			break;
		case 75:
			// Get the APDU Command
			rsp.setParameter(emvelinkServer.getAPDUCommand());
			break;
		case 80:	// Set device enabled
			emvelinkServer.setDeviceEnabled(cmd.isParameter(1));
			break;
		case 81:	// Get device enabled
			rsp.setParameter(emvelinkServer.getDeviceEnabled());
			break;
		case 82:	// Insert a card
			rsp.setParameter(emvelinkServer.insertCard(cmd.isParameter(1)));
			break;
		case 83:	// Eject a card
			rsp.setParameter(emvelinkServer.ejectCard());
			break;
		case 84:	// Retain a card
			rsp.setParameter(emvelinkServer.retainCard());
			break;
		case 85:	// Is card in
			rsp.setParameter(emvelinkServer.isCardIn());
			break;
		case 86:	// Is card out
			rsp.setParameter(emvelinkServer.isCardOut());
			break;
		case 87:	// Get card status
			rsp.setParameter(emvelinkServer.getCardStatus());
			break;
		case 88:	// Get ATR
			rsp.setParameter(emvelinkServer.getATR());
			break;
		case 89:	// Get track2 data
			rsp.setParameter(emvelinkServer.getTrack2Data());
			break;
		case 90:	// Turn card on
			rsp.setParameter(emvelinkServer.cardOn());
			break;
		case 91:	// Turn card off
			rsp.setParameter(emvelinkServer.cardOff());
			break;
		case 92:	// Transport layer
		{
			String data = null;
			EMVELINK emvelinkPointer=emvelinkServer.getEmvelink();
			// The default timeout of 3000 is used when there is no EMVELINK instance; otherwise
			// the card reader's own timeout is used. Parameter 2, if not blank, overrides both.
			int timeout = (emvelinkPointer == null) ? 3000 : emvelinkPointer.terminal.smartCardReader.getTimeout();

			switch(cmd.getParameterCount())	// process parameters
			{
			default:

				if (cmd.getParameter(2).length() != 0)
					timeout = cmd.getParameterAsInt(2);

			case 1:

				data = cmd.getParameter(1);

			case 0:
			}

			rsp.setParameter(emvelinkServer.transportLayer(data, timeout));
		}
		break;
		case 93:	// ExchangeAPDU
		{
			String data = null;
			EMVELINK emvelinkPointer=emvelinkServer.getEmvelink();
			int timeout = (emvelinkPointer == null) ? 3000 : emvelinkPointer.terminal.smartCardReader.getTimeout();

			switch(cmd.getParameterCount())	// process parameters
			{
			default:

				if (cmd.getParameter(2).length() != 0)
					timeout = cmd.getParameterAsInt(2);

			case 1:

				data = cmd.getParameter(1);

			case 0:
			}

			rsp.setParameter(emvelinkServer.exchangeAPDU(data, timeout));
		}
		break;
		case 94:	// Display text
		{
			int column = 0;
			int row = 0;
			String text = "";
			boolean clear = false;

			switch(cmd.getParameterCount())	// process parameters
			{
			default:

				if (cmd.getParameter(4).length() != 0)
					clear = cmd.isParameter(4);

			case 3:

				if (cmd.getParameter(3).length() != 0)
					text = cmd.getParameter(3);

			case 2:

				if (cmd.getParameter(2).length() != 0)
					row = cmd.getParameterAsInt(2);

			case 1:

				if (cmd.getParameter(1).length() != 0)
					column = cmd.getParameterAsInt(1);

			case 0:
			}

			rsp.setParameter(emvelinkServer.displayText(column, row, text, clear));
		}
		break;
		case 95:	// Display language string
		{
			int column = 0;
			int row = 0;
			String language = null;
			String key = null;
			boolean clear = false;

			switch(cmd.getParameterCount())	// process parameters
			{
			default:

				if (cmd.getParameter(5).length() != 0)
					clear = cmd.isParameter(5);

			case 4:

				key = cmd.getParameter(4);

			case 3:

				language = cmd.getParameter(3);

			case 2:

				if (cmd.getParameter(2).length() != 0)
					row = cmd.getParameterAsInt(2);

			case 1:

				if (cmd.getParameter(1).length() != 0)
					column = cmd.getParameterAsInt(1);

			case 0:
			}

			rsp.setParameter(emvelinkServer.displayLangString(column, row, language, key, clear));
		}
		break;
		case 96:	// Display message type
			emvelinkServer.displayMessage(cmd.getParameterAsInt(1));
			break;
		case 97:	// Power card reader and/or display on/off
			if (emvelinkServerState != EMVELINKSERVER_ON_LOCAL)
				throw new STSMessageException("Cannot set card reader power status until local mode session has been started");

			final int validParamCount = 2;

			if (cmd.getParameterCount() != validParamCount)
				throw new STSMessageException("Invalid number of parameters passed with command 97. Cannot set card reader power status unless "+validParamCount+" parameter(s) are passed.");

			int param1 = -1;

			try {
				param1 = Integer.parseInt(cmd.getParameter(1));
			} catch (Exception e) {
				throw new STSMessageException("Invalid parameter value for parameter #1 for command 97. Parameter should be in range [0-1]");
			}
			switch (param1)
			{
			case 0: //	0 = Card reader
				if (cmd.isParameter(2))
					emvelinkServer.getEmvelink().powerOn();
				else
					emvelinkServer.getEmvelink().powerOff();

				break;
			case 1: //	1 = Display
				// The null check only covers the timeout. The displayOn and displayOff calls below
				// still dereference getEmvelink().
				int timeout = (emvelinkServer.getEmvelink() == null) ? 3000 : emvelinkServer.getEmvelink().terminal.smartCardReader.getTimeout();

				if (cmd.isParameter(2))
					emvelinkServer.getEmvelink().displayOn(timeout);
				else
					emvelinkServer.getEmvelink().displayOff(timeout);

				break;
			default:
				throw new STSMessageException("Parameter #1 invalid for command 97.");
			}

			break;
		default:
			throw new STSMessageException("illegal command: '"+cmd.getCommandID()+"'");
		}

		// Every successful command reports the server's result and status. The error fields are
		// copied only when either one equals 50.
		rsp.setTransactionResult(emvelinkServer.getTransactionResult());
		rsp.setStatus(emvelinkServer.getStatus());

		if (emvelinkServer.getTransactionResult() == 50
		|| emvelinkServer.getStatus() == 50)
		{
			rsp.setErrorCode(emvelinkServer.getErrorCode());
			rsp.setErrorType(emvelinkServer.getErrorType());
			rsp.setErrorSeverity(emvelinkServer.getErrorSeverity());
			rsp.setErrorTimeStamp(emvelinkServer.getErrorTimeStamp());
			rsp.setErrorMessage(emvelinkServer.getErrorMessage());
		}

		// Commands 45, 46 and 89 return card number, tag or track data in the response parameter,
		// so only the result and status are logged for them instead of the full response text.
		if (cmdId == 45 || cmdId == 46 || cmdId == 89)	// response parameter carries cardholder data
			parent.debugTime("[STSmartNSCommand-doNonCancelCommand] Exit with: transaction result="
				+emvelinkServer.getTransactionResult()+" status="+emvelinkServer.getStatus()+"\n");
		else
			parent.debugTime("[STSmartNSCommand-doNonCancelCommand] Exit with: "+rsp.toString()+"\n");
		return rsp.getMessage();
	}

	/**
	* Method to shutdown the emvelink session.
	*/
	public void shutDown()
	{
		// Called with true, unlike the default of false used by command 19 when parameter 1 is
		// missing or blank.
		emvelinkServer.free(true);
	}

	 /**
	  * StatusUpdateListener: forwards status update events to the message server.
	  */

	 class MsgServerStatusUpdateListener implements StatusUpdateListener
     {
    	 public void statusUpdateOccurred(StatusUpdateEvent event)
		 {
		   	try {
		   		STSEventMessage rsp = new STSEventMessage();				// create the event
				rsp.setSourceId(sourceId);
				rsp.setEventId("S");
				rsp.setEventStatus(event.getStatus());
				rsp.setTransactionResult(emvelinkServer.getTransactionResult());
				rsp.setStatus(emvelinkServer.getStatus());
				parent.sendEvent(rsp.getMessage());

				parent.debugTime("Status update event occurred value="+event.getStatus()+"\n");
		   	}
		   	catch (STSMessageException e) {}
		 }
     }
}
