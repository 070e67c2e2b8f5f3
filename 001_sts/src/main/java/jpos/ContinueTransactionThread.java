/*
 * Continues one referenced transaction on a background thread; after it returns, the terminal
 * dataset is refreshed and an output-complete event fires, while an STSTransactionException
 * becomes an error event instead.
 */
package jpos;

import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;

import sts.applicationlogic.STSTransactionException;

class ContinueTransactionThread extends Thread{
	private final EMVELINK emvelink;
	private final String transactionReference;
	
	ContinueTransactionThread(EMVELINK emvelink_,String transactionReference_,String theName) {
		super(theName);
		this.emvelink = emvelink_;
		this.transactionReference = transactionReference_;
	}
 
	public void run() {
  	    try {
  	    	emvelink.terminal.transaction.continueTransaction(transactionReference);
  	    	
  	  		emvelink.getTerminalDataset();
  	  
  	   		emvelink.callbacks.fireOutputCompleteEvent(new OutputCompleteEvent(this, 0));
			
  		} catch (STSTransactionException e) {
  			// The error text joins the exception's toString with whatever addTransactionSeverity
  			// returns for that same text; all four numeric event arguments are zero.
  			emvelink.callbacks.fireErrorEvent(new ErrorEvent(new JposException(JposConst.JPOS_E_FAILURE, "transaction failure: "+e.toString() + emvelink.addTransactionSeverity(e.toString())), 0, 0, 0, 0));
		} finally {
			emvelink.state = JposConst.JPOS_S_IDLE;
  		}
	}

}
