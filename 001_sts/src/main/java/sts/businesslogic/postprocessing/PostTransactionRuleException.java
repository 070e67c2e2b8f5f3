/*
 * A checked exception, extending STSException, raised when post-transaction rule bytes cannot be
 * parsed, for example a wrong rule length or an unknown end state.
 */
package sts.businesslogic.postprocessing;

import sts.common.STSException;

public class PostTransactionRuleException
extends STSException {

  public PostTransactionRuleException(String message, Throwable cause) {
    super(message, cause);
  }

  public PostTransactionRuleException(String message) {
    super(message);
  }

  public PostTransactionRuleException(Throwable cause) {
    super(cause);
  }

  public PostTransactionRuleException() {
    super();
  }
}
