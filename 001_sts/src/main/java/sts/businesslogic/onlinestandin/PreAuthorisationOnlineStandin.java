package sts.businesslogic.onlinestandin;

import java.util.Hashtable;

import sts.applicationlogic.util.TransactionDataQuery;
import sts.common.ImmutableByteArray;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.logging.STSLogging;

public class PreAuthorisationOnlineStandin {

  private final STSLogging logging;
  private final TransactionDataQuery query;
  private final boolean isStandingIn;
  private final ImmutableByteArray arc;
  private final int result;
  
  public PreAuthorisationOnlineStandin(
      final STSLogging logging, 
      final Hashtable iccData, 
      final Hashtable issuerData, 
      final Hashtable terminalData) {

    this.logging = logging;
    this.query = new TransactionDataQuery(iccData, issuerData, terminalData);

    final STSBerTlv standinActionCodes = query.getTerminalTag("DF50");
    
    // Only a value of exactly three bytes is accepted. For example, bytes 01 30 30 give result 1
    // and ARC 30 30. A value of any other length is logged as invalid and treated like an absent
    // tag.
    if (standinActionCodes != null && standinActionCodes.getLength() == 3) {
      isStandingIn = true;
      // Masking with 0xff keeps the result in the range 0 to 255 instead of a negative byte value.
      result = standinActionCodes.getValue()[0] & 0xff;
      arc = ImmutableByteArray.getInstance(standinActionCodes.getValue(), 1, 2);
      
      logging.log(
          this, 
          0, 
          2, 
          "Evaluated pre-authorisation stand-in action codes: result="
          + Integer.toString(result, 16)
          +" ARC=" 
          + arc);
    } else {
      
      if (standinActionCodes == null) {
        logging.log(
            this, 
            0, 
            2, 
            "No pre-authorisation stand-in action codes");
      } else {
        logging.log(
            this, 
            0, 
            0, 
            "Invalid pre-authorisation stand-in action codes: " , 
            standinActionCodes.getValue());
      }
      
      isStandingIn = false;
      arc = null;
      result = -1;
    }
  }
  
  public boolean isStandingIn() {
    return isStandingIn;
  }

  public void execute() {
    if (isStandingIn()) {
      try {
        logging.log(
            this, 
            0, 
            1, 
            "Pre-authorisation stand-in action codes: result="
                + Integer.toString(result, 16)
                +" ARC=" 
                + arc);
        // A failure to write tag 8A is logged and swallowed, so execute never throws it.
        query.setIssuerTag("8A", arc.getArray());
      } catch (STSBerTlvException e) {
        logging.log(
            this, 
            0, 
            0, 
            "Failed to replace ARC: " + e.toString());
      }
    }
  }

  public int getAuthorisationResult() {
    return result;
  }
}
