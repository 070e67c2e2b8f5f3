package sts.businesslogic.postprocessing;

import java.util.Vector;

import sts.common.ImmutableByteArray;

/**
 * Contains a group of Action Code Matching Rules, and contains logic that determines which rule is applicable
 * to a particular Terminal Verification Result (TVR).
 *
 */
public class PostTransactionRuleSet {

    /** Contains a list of PostTransactionActionCode objects. */
    private final Vector rules = new Vector();

    /**
     * Instantiated via supplying an ImmutableByteArray containing multiple contiguous rules,
     * each 10 bytes in length, in the format documented in the PostTransactionActionCode class.
     *
     * @param ruleSet Contains one or more PostTransactionActionCode objects'
     *                data contiguously.
     *
     * @throws PostTransactionRuleException If the length of <code>ruleSet</code> is
     * not a whole number of PostTransactionActionCode objects in length.
     *
     * @see PostTransactionActionCode
     */
    public PostTransactionRuleSet(ImmutableByteArray ruleSet)
            throws PostTransactionRuleException {

        // Extract each rule from the supplied data and construct an object for it:
        if ((ruleSet.length() % 10) != 0) {
            // The check runs before any rule is built, so a bad length never leaves a partly
            // filled set.
            throw new PostTransactionRuleException
                    ("Rule set is not a whole number of rules in length");
        }
        // Each rule is taken as its own 10-byte region, so a 30-byte set yields three rules at
        // offsets 0, 10 and 20; an empty set is accepted and yields no rules.
        for (int i = 0; i < ruleSet.length(); i += 10) {
            ImmutableByteArray currentRule = ruleSet.region(i, 10);
            rules.addElement(new PostTransactionActionCode(currentRule));
        }
    }



    /**
     * Returns true if there exists a rule within this rule set that applies to
     * the supplied 5-byte Terminal Verification Result.
     * @param tvr The Terminal Verification Result of the EMV transaction.
     * @return True if the rule set is appropriate for the supplied
     * Terminal Verification Result, False otherwise.
     */
    public boolean matches(ImmutableByteArray tvr) {
        // Rules are tried in the order they appeared in the supplied data, so an earlier rule
        // shadows any later one that matches the same TVR.
        for (int i = 0; i < rules.size(); i++) {
            if (((PostTransactionActionCode)(rules.elementAt(i))).matches(tvr))
                return true;
        }
        return false;
    }

  /**
   * Returns the index of the first rule in this rule set that matches the TVR.
   * @param tvr The Terminal Verification Result of the EMV transaction.
   * @return Returns -1 if no match or the index into rules[] if a match was found.
   */
  public int matchIndex(ImmutableByteArray tvr) {
    // Index order is the same as the order in the constructor's data, so the result can be used to
    // find the rule's 10-byte block at offset index times 10.
    for (int i = 0; i < rules.size(); i++) {
      if (((PostTransactionActionCode)(rules.elementAt(i))).matches(tvr))
        return i;
    }
    return -1;
  }

    /**
     * Returns the PostTransactionActionCode in this rule set that applies to
     * the supplied 5-byte Terminal Verification Result.
     * @param tvr The Terminal Verification Result of the EMV transaction
     * @return PostTransactionActionCode containing the matching logic and
     * actions for this rule, or null if no rule matches.
     */
    public PostTransactionActionCode getAction(ImmutableByteArray tvr) {
        // Returns the first matching rule, the same one whose position matchIndex reports.
        for (int i = 0; i < rules.size(); i++) {
            PostTransactionActionCode rule =
                    (PostTransactionActionCode)(rules.elementAt(i));
            if (rule.matches(tvr))
                return rule;
        }
        return null;
    }

    /**
     * Returns a String representation of this PostTransactionRuleSet object,
     * suitable for debugging.
     * @return the rules of this set, comma separated, within "RuleSet[...]"
     */
    public String toString() {
        StringBuffer result = new StringBuffer("RuleSet[");

        for (int i = 0; i < rules.size(); i++) {
            // A comma goes before every rule but the first, so an empty set prints as "RuleSet[]".
            if (i != 0)
                result.append(',');
            result.append(rules.elementAt(i));
        }

        result.append(']');
        return result.toString();
    }
}
