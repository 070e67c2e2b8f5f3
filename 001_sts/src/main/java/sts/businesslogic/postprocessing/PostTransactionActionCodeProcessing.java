/*
 * Applies terminal tag DF49 as post-transaction rules once the transaction is in state 6, 7, 8 or
 * 11 and a TVR is available. The first matching rule overrides the transaction result. It can also
 * copy ICC tag DF20 over 9F26 and replace issuer tag 8A. The transaction state is then moved
 * according to the new result and the shared SignatureChecker, which setSignatureChecked feeds.
 * Invalid rule data is logged before any result is changed.
 */
package sts.businesslogic.postprocessing;

import sts.applicationlogic.STSEMVTransaction;
import sts.applicationlogic.util.CVMResult;
import sts.applicationlogic.util.InvalidDataFormatException;
import sts.applicationlogic.util.TransactionDataQuery;
import sts.businesslogic.STSEMVTerminal;
import sts.common.ImmutableByteArray;
import sts.common.STSBerTlv;
import sts.common.STSBerTlvException;
import sts.common.STSEMVRegistry;

public class PostTransactionActionCodeProcessing {

  private final STSEMVTransaction transaction;
  private final STSEMVTerminal terminal;
  private final SignatureChecker signatureChecker;

  public PostTransactionActionCodeProcessing(final STSEMVTransaction transaction) {
    this.transaction = transaction;
    this.terminal = transaction.terminal;
    // One checker lives as long as this object, so a signature-checked mark set earlier is still
    // seen when the state is switched.
    this.signatureChecker = new SignatureChecker();
  }

  public void adjustTransactionResult() {
    customTransactionStateAdjustment();
  }
  
  public void setSignatureChecked() {
    signatureChecker.setSignatureChecked();
  }
  
  private void customTransactionStateAdjustment() {
    // Only these four states trigger rule processing; any other state leaves the result and the
    // state as they are.
    switch (transaction.getTransactionState()) {
      case 6:
      case 7:
      case 8:
      case 11:
        postTransactionActionCodeProcessing();
        break;
      default:
        break;
    }
  }
  
  private ImmutableByteArray getPostTransactionActionCodes() {
    final TransactionDataQuery query = 
        new TransactionDataQuery(
            terminal.getIccData(),
            terminal.getIssuerData(),
            terminal.getTerminalData());
    STSBerTlv postTransactionActionCodes = query.getTerminalTag("DF49");
    
    if (postTransactionActionCodes == null) {
      return null;
    } else {
      // A null return, when DF49 is absent, makes postTransactionActionCodeProcessing skip
      // everything.
      return ImmutableByteArray.getInstance(postTransactionActionCodes.getValue());
    }
  }
  
  private void postTransactionActionCodeProcessing() {
    final ImmutableByteArray postTransactionActionCodes = getPostTransactionActionCodes();
    final ImmutableByteArray tvr = transaction.getTVRAsImmutableByteArray();
    
    // If either the rules or the TVR is missing, nothing is logged or changed.
    if (postTransactionActionCodes != null && tvr != null) {

      try {
        final PostTransactionRuleSet rules = 
            new PostTransactionRuleSet(postTransactionActionCodes);

        if (rules.matches(tvr)) {
          final PostTransactionActionCode rule = rules.getAction(tvr);

          terminal.getLogging().log(this, 
              0, 
              1,
              "Matched Post-Transaction Action Code: " + rule);

          // Each end state maps to the result code with the same numeric value: 0x01 to 1, 0x02 to
          // 2, 0x04 to 4 and 0x05 to 5.
          if (rule.getEndTransactionState() ==
                  PostTransactionActionCode.EndTransactionState.APPROVED_ONLINE) {

            transaction.setTransactionResult(1);
          } else if (rule.getEndTransactionState() ==
                      PostTransactionActionCode.EndTransactionState.APPROVED_OFFLINE) {

            transaction.setTransactionResult(2);
          } else if (rule.getEndTransactionState() ==
              PostTransactionActionCode.EndTransactionState.DECLINED_ONLINE) {

            transaction.setTransactionResult(4);
          } else if (rule.getEndTransactionState() ==
                      PostTransactionActionCode.EndTransactionState.DECLINED_OFFLINE) {

            transaction.setTransactionResult(5);
          }

          // The three flags are applied independently, in this order. When both cryptogram flags
          // are set, DF20 has already been copied unconditionally before the non-AAC check runs.
          if (rule.getAction().useGenAC1Cryptogram()) {
            restoreGenAC1Cryptogram();
          }
          
          if (rule.getAction().preferNonAACCryptogram()) {
            restoreGenAC1CryptogramIfNonAAC();
          }

          if (rule.getAction().useSpecifiedARC()) {
            setARC(rule.getARC());
          }
          // Runs only after a match and after the result has been overwritten, so the switch is
          // based on the rule's result.
          switchTransactionStateIfRequired();
        }
      } catch (PostTransactionRuleException ex) {
        terminal.getLogging().log(this, 
            0, 
            0,
            "Invalid Post-Transaction Action Codes: " + ex);
      }
    }
  }
  
  private void switchTransactionStateIfRequired() {

    /**
     * Confirm whether the decline/approve result was given on a CV pass or fail
     * in the CVM list - this information will tell us whether we need to 
     * check for a signature should we have a transaction result of 
     * Approve or Approve Offline
     */
    readCVMResult();
    
    // Results 1, 2 and 3 count as approvals. In state 11 with a signature check required, the
    // state goes back to 6; otherwise it is left unchanged. Any other result forces state 11.
    switch (transaction.getTransactionResult()) {
      case 1:
      case 2:
      case 3:
        if ((transaction.getTransactionState() == 11) 
            && signatureChecker.isSignatureCheckRequired()) {
          
          terminal.getLogging().log(this, 
              0, 
              1,
              "Exiting for signature check");
          transaction.setTransactionState((byte) 6);
        } else {
          terminal.getLogging().log(this, 
              0, 
              1,
              "Allowing transaction to complete");
        }
        break;
      default:
        terminal.getLogging().log(this, 
            0, 
            1,
            "Declined - skipping any referral or signature checks");
        transaction.setTransactionState((byte) 11);
    }
  }

  private void restoreGenAC1Cryptogram() {
    final STSBerTlv ac1AC = 
        STSEMVRegistry.getBerTlv(terminal.getIccData(), "DF20");
    
    if (ac1AC != null) {
      terminal.getIccData().put("9F26", ac1AC);
    }
  }
  
  private void restoreGenAC1CryptogramIfNonAAC() {
    final STSBerTlv ac1AC = 
        STSEMVRegistry.getBerTlv(terminal.getIccData(), "DF20");
    
    if (ac1AC != null && ac1AC.getValue() != null && ac1AC.getValue().length > 0) {
      final byte b = ac1AC.getValue()[0];
      // The DF20 cryptogram counts as AAC when the top two bits of its first byte are clear. For
      // example, a first byte of 0x40 or 0x80 is copied, while 0x00 or 0x3F is not.
      final boolean isAAC = (b & 0xC0) == 0;
      
      if (!isAAC) {
        terminal.getIccData().put("9F26", ac1AC);
      }
    }
  }
  
  private void setARC(ImmutableByteArray newArc) {
    try {
      final TransactionDataQuery query = 
          new TransactionDataQuery(
              terminal.getIccData(),
              terminal.getIssuerData(),
              terminal.getTerminalData());
      
      // A failed write is only logged; the result already set by the matched rule stays in place.
      query.setIssuerTag("8A", newArc.getArray());
    } catch (STSBerTlvException e) {
      terminal.getLogging().log(this, 
          0, 
          0,
          "Could not set ARC: " + e.getMessage());
    }
  }
  
  private void readCVMResult() {
    try {
      final TransactionDataQuery query = 
          new TransactionDataQuery(
              terminal.getIccData(), 
              terminal.getIssuerData(), 
              terminal.getTerminalData());

      final STSBerTlv tlv = query.getTerminalTag("9F34");
      
      // Without tag 9F34, the checker keeps any CVM result it already had. A malformed value is
      // logged and likewise leaves the checker unchanged.
      if (tlv != null) {
        signatureChecker.setCVMResult(new CVMResult(tlv.getValue()));
      }
    } catch (InvalidDataFormatException e) {
      terminal.getLogging().log(this, 
          0, 
          0,
          "Could not interpret CVM results: " + e.getMessage());
    }
  }
  
}
