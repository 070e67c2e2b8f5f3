package sts.businesslogic;

import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSConstants;
import sts.common.STSEMVConstants;
import sts.common.STSEMVRegistry;

/**
 * <code>STSCVMProcessing</code>is a basic implementation to execute the CVM Processing
 * function as described in the 'EMV 4.1 Book 3 Application Specification'.<p>
 * 
 * This implementation only decides whether a signature CVM has to be forced.
 * 
 */
public class STSCVMProcessing implements STSEMVConstants, STSConstants{

    /**
     * version constant
     */
    private static final String version = "STS CVM Processing  1.20 15/06/2009";
    

    private STSEMVTerminal terminal;
    
    /**
     * Constructor
     */
    public STSCVMProcessing() {
    }
	
    /** 
     * Parent object setter 
     * @param terminal STSEMVTerminal object, the parent terminal of this business logic class 
     */ 
    public void setParent(STSEMVTerminal terminal) { 
        this.terminal = terminal;
    } 	
 

    /**
     * Performs the CVM Processing of 'EMV 4.1, book 3, section 10.5'.
     * <p>
     * In this implementation this only checks whether any CVM was successful 
     * and if not forces a signature CVM. The decision is stored in tag 'DF28'.
     * @return boolean, returning true if some CVM has to be performed
     * @throws STSBusinessLogicException 
     */
    public boolean isCVMRequired() throws STSBusinessLogicException{
    	if(terminal == null){
		     throw new STSBusinessLogicException("CVM Processing not initiated");
		   }
   	if(terminal.selectedAid == null){
   	    throw new STSBusinessLogicException("No application selected");
   	}

    	// 0: no CVM required, 1: signature required
    	int cvmProcessingDecision = 0;
    	// The decision code written to DF28 and the return value are set together. Both stay
    	// "none" unless the selected AID requires CVM.
    	boolean result = false;
   	
   	if(terminal.selectedAid.isCVMRequired()){
   	    // Evaluated first, so a successful "No CVM required" result is logged in preference to the
   	    // card-capability reason.
   	    if(isNoCVMSuccessful()){
       		terminal.logging.log(this, 0, 
       				3, "CVM result: No CVM successful; " +
       				"forcing signature CVM");
       		cvmProcessingDecision = 1;
       		result = true;
   	    }
       			    
   	    else if(isCVNotSupportedByCard()){
       		terminal.logging.log(this, 0, 
       					3, "Cardholder Verification not " +
       							"supported by card; forcing signature CVM");
       		cvmProcessingDecision = 1;
       		result = true;
   	    }
   	}
   
   	// set CVM Decision
   	try{
   		STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminal.getTerminalData(), "DF28");
            
   		// DF28 is created on first use and reused afterwards. The same TLV is updated in place on
   		// later calls.
   		if ( tlv == null ){
   			tlv = new STSBerTlv("DF28", 1, 
   					new byte[1]);
   			terminal.getTerminalData().put("DF28", tlv);
   		}

   		// The TLV is opened for writing only around the single-byte update and left read-only
   		// afterwards.
   		tlv.setReadWrite();
   		tlv.getValue()[0] = (byte) cvmProcessingDecision;
   		tlv.setReadOnly();
   
   	} catch (STSBerTlvException ex) {
   		// A TLV failure is only logged. The return value still reflects the decision even if DF28
   		// was not written.
   		terminal.logging.log(this, 0, 
   				0, "TLV exception while writing " +
   						"CVM_DECISION: " + ex.getMessage());
   	}

   	return result;
    }

    /**
     * Checks whether the CVM Results (tag '9F34') report
     * 'No CVM required' as performed and successful
     * @return boolean, true if 'No CVM required' was successful
     */
    private boolean isNoCVMSuccessful(){

    	STSBerTlv tlv = STSEMVRegistry.getBerTlv(terminal.getTerminalData(), "9F34");
    	// Fewer than 3 bytes of CVM Results counts as "not successful" rather than raising an
    	// error.
    	if(tlv != null && tlv.getLength()>=3){

    		// The low six bits of byte 0 are compared with 0x1F, and byte 2 must equal 2. The
    		// method name reads these as "No CVM required" performed and successful.
    		return
    			(tlv.getValue()[0] & 0x3F) == 0x1F && 
    			(tlv.getValue()[2] & 0xFF) == 2;
    		

    	} else{
    		return false;
    	}
    }
     
    /**
     * Checks whether the card supports Cardholder Verification by checking
     * the Application Interchange Profile (tag '82') of the chip.
     * @return boolean, false if cardholder verification is supported by the card
     */
    private boolean isCVNotSupportedByCard(){

    	STSBerTlv aipTlv = STSEMVRegistry.getBerTlv(terminal.getIccData(), "82");
    	    	
    	if(aipTlv != null && aipTlv.getLength()>=2){
    		// Bit 0x10 of the first AIP byte is tested. A missing or short AIP counts as
    		// supported, so no signature is forced.
    		return (aipTlv.getValue()[0] & 0x10)!=0x10;
    	} else{
    		return false;
    	}
    }

}
