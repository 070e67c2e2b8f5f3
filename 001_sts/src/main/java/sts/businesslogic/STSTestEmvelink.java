/*
 * Console harness that runs chip-card sales through an EMVELINK device, with a person at the
 * keyboard answering each prompt. main builds the object, then calls startUpEmvelink, which opens,
 * claims and enables the device, and then doTransactions, which loops until the user quits. For
 * each sale, doStartTransaction copies the entered values into fields, pushes them to the device
 * and calls authorizeSales. It then hands each result code to doContinueTransaction, which answers
 * waiting states with authorizeCompletion until a final state comes back. The transaction fields
 * outlive each sale and serve as the defaults offered by the next prompts. Card insert and remove
 * events arrive separately through the inner listener.
 */
package sts.businesslogic;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

import jpos.EMVELINK;
import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSPacking;
import sts.common.STSUser;

public class STSTestEmvelink 
	implements STSConstants, STSEMVConstants  
{
	private static final String version = "STS Test Emvelink 1.20 19/06/2002";
	public static String getVersion() { return version; }
    
	/**
	 * Assigned only in startUpEmvelink, so that method must run before any transaction method
	 * touches the device.
	 */
	protected EMVELINK emvelink;
	protected STSUser user = new STSUser();
	protected EMVELINKStatusUpdateListener statusUpdateListener = new EMVELINKStatusUpdateListener();
    
	/**
	 * These fields persist across transactions: each prompt shows the current value and returns it
	 * unchanged when the user just presses return.
	 */
	protected String transactionReference = "";
	protected long amount = 0L;
	protected long amountOther = 0L;
	protected int transactionType = 0;
	protected boolean merchantSuspicious = false;
    
	
	public static void main(String argv[]) 
	{
		// A separate STSUser is used for the error prompt because obj may not exist if
		// construction failed.
		STSUser exit = new STSUser();
		try
		{
			STSTestEmvelink obj = new STSTestEmvelink();
            
			obj.startUpEmvelink();
			obj.doTransactions();
            
			System.exit(0);
		}
		catch(Throwable t)
		{
			t.printStackTrace(); 
			exit.readString("Press return to exit");
			// Any Throwable ends the program with status 1, after waiting for return so the stack
			// trace can be read; a normal quit exits with 0.
			System.exit(1);
		}
	}
    
    
	protected void startUpEmvelink() throws Exception
	{
		user.writeln("Example Card Systems Ltd 2002");  
        
		// list the ports
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		// Only serial ports are printed, with their current owner. This is purely informational
		// and does not choose the port the device uses.
		while(portList.hasMoreElements())
		{
			CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
			if(portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				user.writeln("Port: "+portId.getName()+" owned by: "+portId.getCurrentOwner());
			}
		}
        
		// check default thread prorities
		Thread t = Thread.currentThread();
		int sysMin = Thread.MIN_PRIORITY;
		int sysMax = Thread.MAX_PRIORITY;
		int sysNorm = t.getPriority();
        
		user.writeln("Thread priorities: this: "+t.getPriority()+" min: "+sysMin+" max: "+sysMax);
        
		// create an emvelink instance
		emvelink = new EMVELINK();
		if(emvelink==null)
		{
			throw new Exception("Emvelink could not be instantiated");
		}
        
		// add eventHandler to emvelink
		emvelink.addStatusUpdateListener(statusUpdateListener);
        
		// open, claim and enable chipcard device
		String commonProperties = user.readString("Enter full path to common properties (properties/terminal.properties):\n");
		// The order open, claim(5000), setDeviceEnabled(true) follows the JavaPOS rule that a
		// control must be open before it is claimed and claimed before it is enabled.
		emvelink.open(commonProperties);
		emvelink.claim(5000);
		emvelink.setDeviceEnabled(true);

		// print the build header, which the control reports only once it is open
		String buildReport = emvelink.getEMVBuildReport();
		// Keeps the text up to the second newline, i.e. the first line plus its newline and the
		// second line; for "A\nB\nC" the indexes are 1 then 3, giving "A\nB". With fewer than two
		// newlines ix becomes -1, substring throws, and main reports it.
		int ix = buildReport.indexOf(0x0A);
		ix = buildReport.indexOf(0x0A, ix+1);
		buildReport = buildReport.substring(0, ix);
		user.writeln(buildReport);
		user.writeln("");
	}
    
	protected void doTransactions() throws Exception
	{
		// loop running transactions until the user quits
		while(true)
		{
			String action = user.readString("Press return to START TRANSACTION or 'Q' followed by return to quit\n");
			// Any input containing Q or q quits, so "quit" counts as well as "Q".
			if(action.toUpperCase().indexOf('Q')>=0)
			{
				return;
			}

			doStartTransaction();
		}
	}
    
	protected void doStartTransaction() throws Exception
	{
		transactionReference = getTransactionReference();
		transactionType = getTransactionType(transactionType);
		amount = getAmount(amount);
		// 9 = cashback
		if(transactionType==9)
		{
			amountOther = getAmountOther(amountOther);
		}
		else
		{
			// Clearing this for non-cashback types stops a cashback amount from an earlier sale
			// being sent with this one.
			amountOther = 0L;
		}
		merchantSuspicious = getMerchantSuspicious();
        
		// set up transaction for chip
		emvelink.setTransactionType(transactionType);
		emvelink.setAmount(amount);
		emvelink.setAmountOther(amountOther);
		emvelink.setMerchantSuspicious(merchantSuspicious);
		// The first element of ISO_CHIP is sent as the entry mode, marking the card data as coming
		// from the chip.
		emvelink.setChipStripeOrKeyed(STSConstants.ISO_CHIP[0]);
        
		// initiate sales
		try
		{
			// The empty loop that follows passes each new result to doContinueTransaction. A true
			// return means a waiting state was answered with authorizeCompletion and the result
			// must be read again; a false return means the result is final.
			emvelink.authorizeSales(transactionReference, 5*1000);
			while(doContinueTransaction(transactionReference, emvelink.getTransactionResult()));
            
			// print result code
			byte[] bArray = emvelink.getTransactStatusInformation();
			// TSI and TVR are read only after the loop ends, so they reflect the final state of
			// the transaction.
			String tsi = STSPacking.fromPackedByteSpaced(bArray, 0, bArray.length);
			bArray = emvelink.getTerminalVerificationResults();
			String tvr = STSPacking.fromPackedByteSpaced(bArray, 0, bArray.length);
            
			user.writeln(transactionReference+" "+translateResultCode(emvelink.getTransactionResult())+" TVR="+tvr+"TSI="+tsi+"\n");
		}
		catch(JposException e)
		{
			user.writeln(e.toString());
			user.writeln("");
		}
	}
    
	/**
	 * Returns true only after calling authorizeCompletion for a waiting state (6, 7, 8, 10, 11,
	 * 12). Codes 2, 5 and 9, and any code not listed, such as 1, 3 or 4, fall through to false.
	 */
	protected boolean doContinueTransaction(String transactionReference, int transactionResult) throws JposException
	{
		switch(transactionResult)
		{
			case 2: // approved offline
			{
				// no further user operations required
				break;
			}
			case 5: // declined offline
			{
				// no further user operations required
				break;
			}
			case 10: // waiting for amount entry
			{
				// amount or amountother could be zero at this point
				amount = getAmount(amount);
				if(transactionType==9)
				{
					amountOther = getAmountOther(amountOther);
				}
				else
				{
					amountOther = 0L;
				}
				emvelink.setAmount(amount);
				emvelink.setAmountOther(amountOther);
				emvelink.authorizeCompletion(transactionReference, 1*1000);
				return true;
			}
			case 12: // waiting for cashback decision
			{
				user.writeln("Ask if cardholder wants CASHBACK...");
				transactionType = getTransactionType(transactionType);
				// A zero amount means nothing was entered yet, so both amounts are asked for.
				// Otherwise, choosing cashback adds it into the total: amount 1000 with cashback
				// 500 sends amount 1500 and amountOther 500.
				if(amount==0L)
				{
					amount = getAmount(amount);
					if(transactionType==9)
					{
						amountOther = getAmountOther(amountOther);
					}
					else
					{
						amountOther = 0L;
					}
				}
				else
				{
					if(transactionType==9)
					{
						amountOther = getAmountOther(amountOther);
						amount += amountOther;
					}
				}
				emvelink.setTransactionType(transactionType);
				emvelink.setAmount(amount);
				emvelink.setAmountOther(amountOther);
				emvelink.authorizeCompletion(transactionReference, 1*1000);
				return true;
			}
			case 8: // waiting for signature check
			{
				user.writeln("Ask cardholder to sign voucher and check signature...");
				String action = user.readString("Press return to ACCEPT SIGNATURE or 'N' followed by return to reject: ");
				if(action.toUpperCase().indexOf('N')>=0)
				{
					// Attendant action 0 rejects and 2 accepts, matching the prompt; case 11 also
					// uses 1 to force the transaction online.
					emvelink.setAttendantAction(0);
				}
				else
				{
					emvelink.setAttendantAction(2);
				}
				emvelink.authorizeCompletion(transactionReference, 1*1000);
				return true;
			}
			case 7: // waiting for manual authorisation
			{
				user.writeln("Call your bank...");
				user.writeln("Card no: "+emvelink.getApplPAN());
				user.writeln("Amount: "+longToAmount(emvelink.getAmount()));
				// Repeats until the input contains N, in either case, or setAuthCode accepts the
				// trimmed code. A code the device refuses prints its JposException and prompts
				// again.
				while(true)
				{
					String action = user.readString("Enter AUTH CODE or 'N' to reject followed by return: ");
					if(action.toUpperCase().indexOf('N')>=0)
					{
						emvelink.setAttendantAction(0);
						break;
					}
					try
					{
						emvelink.setAuthCode(action.trim());
						emvelink.setAttendantAction(2);
						break;
					}
					catch(JposException e)
					{
						user.writeln(e.toString());
					}
				}
				emvelink.authorizeCompletion(transactionReference, 1*1000);
				return true;
			}
			case 6: // waiting for manual authorisation and signature check
			{
				user.writeln("Call your bank...");
				user.writeln("Card no: "+emvelink.getApplPAN());
				user.writeln("Amount: "+longToAmount(emvelink.getAmount()));
				// The decision is held locally so that a single setAttendantAction call covers
				// both the authorisation and the signature outcome.
				int attendantAction;
				while(true)
				{
					String action = user.readString("Enter AUTH CODE or 'N' to reject followed by return: ");
					if(action.toUpperCase().indexOf('N')>=0)
					{
						attendantAction = 0;
						break;
					}
					try
					{
						emvelink.setAuthCode(action.trim());
						attendantAction = 2;
						break;
					}
					catch(JposException e)
					{
						user.writeln(e.toString());
					}
				}
				// an accepted authorisation still needs the signature checked
				if(attendantAction==2)
				{
					user.writeln("Ask cardholder to sign voucher and check signature...");
					String action = user.readString("Press return to ACCEPT SIGNATURE or 'N' followed by return to reject: ");
					if(action.toUpperCase().indexOf('N')>=0)
					{
						attendantAction = 0;
					}
				}
				emvelink.setAttendantAction(attendantAction);
				emvelink.authorizeCompletion(transactionReference, 1*1000);
				return true;
			}
			case 11: // waiting for manual authorisation, may be forced online
			{
				user.writeln("Call your bank...");
				user.writeln("Card no: "+emvelink.getApplPAN());
				user.writeln("Amount: "+longToAmount(emvelink.getAmount()));
				while(true)
				{
					String action = user.readString("Enter AUTH CODE, 'F' to Force on-line or 'N' to reject followed by return: ");
					// N is tested before F, so input containing both letters rejects.
					if(action.toUpperCase().indexOf('N')>=0)
					{
						emvelink.setAttendantAction(0);
						break;
					}
					if(action.toUpperCase().indexOf('F')>=0)
					{
						emvelink.setAttendantAction(1);
						break;
					}
					try
					{
						emvelink.setAuthCode(action.trim());
						emvelink.setAttendantAction(2);
						break;
					}
					catch(JposException e)
					{
						user.writeln(e.toString());
					}
				}
				emvelink.authorizeCompletion(transactionReference, 1*1000);
				return true;
			}
			case 9: // cancelled
			{
				break;
			}
		}
		return false;
	}
    
	/**
	 * A blank entry keeps the current type. Otherwise only the first non-blank letter counts,
	 * mapping G to 0, C to 1, B to 9 and R to 20; anything else throws, is printed and prompts
	 * again. A current type outside these shows an empty label.
	 */
	protected int getTransactionType(int transactionType)
	{
		while(true)
		{
			try
			{
				String tTypeStr;
				switch(transactionType)
				{
					case 0:
						tTypeStr = "Goods";
						break;
					case 1:
						tTypeStr = "Cash only";
						break;
					case 9:
						tTypeStr = "CashBack";
						break;
					case 20:
						tTypeStr = "Refund";
						break;
					default:
						tTypeStr = "";
				}
				String userInputString = user.readString("Enter transaction TYPE: [G]oods,[C]ash only,Cash[B]ack,[R]efund ("+tTypeStr+"): ");
				userInputString = userInputString.trim().toUpperCase();
				if(userInputString.length()==0)
				{
					return transactionType;
				}
				else if(userInputString.charAt(0)=='G')
				{
					return 0;
				}
				else if(userInputString.charAt(0)=='C')
				{
					return 1;
				}
				else if(userInputString.charAt(0)=='B')
				{
					return 9;
				}
				else if(userInputString.charAt(0)=='R')
				{
					return 20;
				}
				else
				{
					throw new Exception("Invalid selection");
				}
			}
			catch(Exception e)
			{
				user.writeln(e.toString());
			}
		}
	}
    
	/**
	 * Re-prompts until the input contains a non-blank character; the value is returned untrimmed.
	 */
	protected String getTransactionReference()
	{
		while(true)
		{
			try
			{
				String userInputString = user.readString("Enter transaction REFERENCE: ");
				if(userInputString.trim().length()==0)
				{
					throw new Exception("missing value");
				}
				return userInputString;
			}
			catch(Exception e)
			{
				user.writeln(e.toString());
			}
		}
	}
    
	/**
	 * A blank entry keeps the current amount. A NumberFormatException from amountToLong prints and
	 * prompts again; because the input is not trimmed, surrounding spaces also cause a re-prompt.
	 */
	protected long getAmount(long amount)
	{
		while(true)
		{
			try
			{
				String userInputString = user.readString("Enter transaction AMOUNT ("+longToAmount(amount)+"): ");
				if(userInputString.trim().length()==0)
				{
					return amount;
				}
				return amountToLong(userInputString);
			}
			catch(NumberFormatException e)
			{
				user.writeln(e.toString());
			}
		}
	}
    
	/**
	 * Works the same way as getAmount, with the cashback prompt.
	 */
	protected long getAmountOther(long amount)
	{
		while(true)
		{
			try
			{
				String userInputString = user.readString("Enter CASHBACK amount ("+longToAmount(amount)+"): ");
				if(userInputString.trim().length()==0)
				{
					return amount;
				}
				return amountToLong(userInputString);
			}
			catch(NumberFormatException e)
			{
				user.writeln(e.toString());
			}
		}
	}
    
	protected boolean getMerchantSuspicious()
	{
		// Any input containing Y or y counts as suspicious; blank or anything else gives false.
		String userInputString = user.readString("Enter MERCHANT SUSPICIOUS as [Y]es: ");
		if(userInputString.toUpperCase().indexOf('Y')>=0)
		{
			return true;
		}
		return false;
	}
    
	/**
	 * Codes 7 and 11 share the same label, although doContinueTransaction offers the force-online
	 * choice only for 11.
	 */
	protected String translateResultCode(int transactionResult)
	{
		switch(transactionResult)
		{
			case 1:
				return "APPROVED (ONLINE)";
			case 2:
				return "APPROVED (OFFLINE)";
			case 3:
				return "APPROVED (MANUAL)";
			case 4:
				return "DECLINED (ONLINE)";
			case 5:
				return "DECLINED (OFFLINE)";
			case 6:
				return "WAITING (Manual Authorisation and Signature Check)";
			case 7:
				return "WAITING (Manual Authorisation)";
			case 8:
				return "WAITING (Signature Check)";
			case 11:
				return "WAITING (Manual Authorisation)";
			case 12:
				return "WAITING (Cashback decision)";
			case 10:
				return "WAITING (Amount Entry)";
			case 9:
				return "CANCELLED";
			default:
				return "UNKNOWN RESULT CODE="+transactionResult;
		}
	}
    
    
	/**
	 * Converts minor units to a decimal string by writing digits right to left into the "0.00"
	 * template, skipping the point, then prepending the rest. For 5 this gives "0.05". For 12345,
	 * the digits 5, 4 and 3 fill the template as "3.45", then 2 and 1 are prepended to give
	 * "123.45".
	 */
	String longToAmount(long amount)
	{
		int ix, iy;
		// get result string in place
		StringBuffer sbResult = new StringBuffer("0.00");
		// right-justify the result
		String sAmount = Long.toString(amount);
		ix = sAmount.length()-1;
		iy = sbResult.length()-1;
		for(; ix>=0; ix--)
		{
			//if we run out of room insert a digit into the string
			if(iy<0)
			{
				sbResult.insert(0, sAmount.charAt(ix));
			}
			else
			{
				if(sbResult.charAt(iy)=='.')iy--; //skip over the decimal point
				sbResult.setCharAt(iy, sAmount.charAt(ix));
				iy--;
			}
		}
		//return the converted amount in a string
		return sbResult.toString();
	}
    
	long amountToLong(String amount)
	{
		// get last two digits as fraction
		long result;
		// The value is treated as decimal only when the third character from the end is a point.
		// "12.34" gives 12*100+34 = 1234, while "12" gives 1200.
		int decimalPoint = amount.length()-3;
		if(decimalPoint>=0 && amount.charAt(decimalPoint)=='.')
		{
			result = 100 * (new Long(amount.substring(0, decimalPoint))).longValue();
			result += (new Long(amount.substring(decimalPoint+1, decimalPoint+3))).longValue();
		}
		else
		{
			// Inputs like "12.3" or "1,00" reach this line and throw NumberFormatException, which
			// the amount prompts catch before asking again.
			result = 100 * (new Long(amount)).longValue();
		}
		return result;
	}

    
	/**
	 * Inner class so it can write through the outer user. Status 1 is reported as an insertion and
	 * any other status as a removal.
	 */
	class EMVELINKStatusUpdateListener implements StatusUpdateListener
	{
		public void statusUpdateOccurred(StatusUpdateEvent e)
		{
			// status 1 = smart card inserted
			if(e.getStatus()==1)
			{
				user.writeln("<EVENT> smart card inserted");
			}
			else
			{
				user.writeln("<EVENT> smart card removed");
			}
		}
	}
}
