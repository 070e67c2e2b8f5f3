/*
 * Parses one ten-byte post-transaction rule and tests it against a TVR. Byte 0 selects the rule
 * type, the five bytes from offset 1 are a bit mask, byte 6 is an end transaction state, bytes 7
 * and 8 are an ARC, and byte 9 holds action flags. The nested classes turn these values into
 * registered constants or flag tests. matches decides whether the rule applies, and the getters
 * hand the caller the state, ARC and action to apply.
 */
package sts.businesslogic.postprocessing;

import java.util.Hashtable;

import sts.common.ImmutableByteArray;

public class PostTransactionActionCode {

  static public final int EXPECTED_LENGTH = 10;
  
  static public class RuleType {
    /**
     * The map is declared before the constants below so that it already exists when each
     * constant's constructor registers itself in it. Reordering these fields would make the
     * constructors fail on a null map.
     */
    static private final Hashtable ALL_RULES_BY_VALUE = new Hashtable();
    static public RuleType forValue(int value) throws PostTransactionRuleException {
      RuleType result = (RuleType) ALL_RULES_BY_VALUE.get(new Integer(value));

      // An unknown rule type byte does not throw; it maps to MATCHES_NEVER. For example, a type
      // byte of 0x42 gives a rule that never matches. A one-byte value can never equal 0x100, so
      // MATCHES_NEVER is reached only through this fallback.
      if (result == null) {
        result = MATCHES_NEVER;
      }
      return result;
    }
    
    public static final RuleType MATCHES_SET_BITS_IN_TVR = new RuleType(0x01, "If TVR matches");
    public static final RuleType MATCHES_UNSET_BITS_IN_TVR = new RuleType(0x00, "If ~TVR matches");
    public static final RuleType MATCHES_ALWAYS = new RuleType(0x80, "Always");
    public static final RuleType MATCHES_NEVER = new RuleType(0x100, "Invalid");
    
    private final String description;
    private final int value;
    
    private RuleType(int value, String description) {
      this.description = description;
      this.value = value;
      
      ALL_RULES_BY_VALUE.put(new Integer(value), this);
    }
    
    @Override
    public String toString() {
      return description;
    }
  }
  
  static public class EndTransactionState {
    static private final Hashtable ALL_STATES_BY_VALUE = new Hashtable();
    static public EndTransactionState forValue(final int value) 
        throws PostTransactionRuleException {

      final EndTransactionState result = 
          (EndTransactionState) ALL_STATES_BY_VALUE.get(new Integer(value));

      // Unlike rule types, an unknown end state is an error that rejects the whole rule. For
      // example, byte 0x03 throws "No such end transaction state 3".
      if (result == null) {
        throw new PostTransactionRuleException(
            "No such end transaction state "
            + Integer.toString(value, 16));
      }
      return result;
    }
    
    public static final EndTransactionState APPROVED_ONLINE = new EndTransactionState(0x01, "Approve online");
    public static final EndTransactionState APPROVED_OFFLINE = new EndTransactionState(0x02, "Approve offline");
    public static final EndTransactionState DECLINED_ONLINE = new EndTransactionState(0x04, "Decline online");
    public static final EndTransactionState DECLINED_OFFLINE = new EndTransactionState(0x05, "Decline offline");
    
    private final int value;
    private final String description;
    
    private EndTransactionState(int value, String description) {    
      this.value = value;
      this.description = description;
      
      ALL_STATES_BY_VALUE.put(new Integer(value), this);
    }
    
    @Override
    public String toString() {
      return description;
    }
  }

  static public class Action {
    private static final int GEN_AC1_CRYPTOGRAM               = 0x01;
    private static final int SPECIFIED_ARC                    = 0x02;
    private static final int PREFER_NON_AAC_CRYPTOGRAM        = 0x04;
    
    private final int value;
    private Action(final int value) {
      this.value = value;
    }
    
    /**
     * Flags are not validated; each rule gets its own instance, and bits other than the three
     * tested ones are ignored. For example, 0x05 means use the first cryptogram and prefer
     * non-AAC, and prints as "UseAC1 PreferNonAAC".
     */
    private static Action forValue(final int value) {
      return new Action(value);
    }
    
    public boolean useGenAC1Cryptogram() {
      return (value & GEN_AC1_CRYPTOGRAM) != 0;
    }
    public boolean useSpecifiedARC() {
      return (value & SPECIFIED_ARC) != 0;
    }
    public boolean preferNonAACCryptogram() {
      return (value & PREFER_NON_AAC_CRYPTOGRAM) != 0;
    }
    
    @Override
    public String toString() {
      StringBuffer result = new StringBuffer();
      
      if (useGenAC1Cryptogram()) { append(result, "UseAC1"); }
      if (useSpecifiedARC()) { append(result, "UseARC"); }
      if (preferNonAACCryptogram()) { append(result, "PreferNonAAC"); }
      
      return result.toString();
    }
    
    private void append(StringBuffer buffer, String part) {
      if (buffer.length() > 0) {
        buffer.append(' ');
      }
      
      buffer.append(part);
    }
  }

  private final RuleType ruleType;
  private final ImmutableByteArray arc;
  private final ImmutableByteArray bitMask;
  private final EndTransactionState endTransactionState;
  private final Action action;
    
  public PostTransactionActionCode(final ImmutableByteArray rule) 
      throws PostTransactionRuleException {

    // The length is checked before any region is read, so every offset used below lies inside the
    // rule.
    if (rule.length() != EXPECTED_LENGTH) {
      throw new PostTransactionRuleException(
          "Not a valid post-transaction rule - rule is "
          +  rule.length()
          + " bytes long");
    }

    ruleType = RuleType.forValue(rule.region(0, 1).intValue());
    bitMask = rule.region(1, 5);
    endTransactionState = EndTransactionState.forValue(rule.region(6, 1).intValue());
    arc = rule.region(7, 2);
    action = Action.forValue(rule.region(9, 1).intValue());
  }

  /**
   * The ALWAYS and NEVER types ignore the TVR. The two mask types delegate to logicalAnd with the
   * bit mask. The unset-bits type applies it to the bitwise inverse of the TVR, so the test is
   * made against the bits that are clear in the TVR.
   */
  public boolean matches(final ImmutableByteArray tvr) {
    if (ruleType == RuleType.MATCHES_ALWAYS) {
      return true;
    } else if (ruleType == RuleType.MATCHES_NEVER) {
      return false;
    } else if (ruleType == RuleType.MATCHES_UNSET_BITS_IN_TVR) {
      return tvr.not().logicalAnd(bitMask);
    } else {
      return tvr.logicalAnd(bitMask);
    }
  }
  
  public Action getAction() {
    return action;
  }
  
  public ImmutableByteArray getARC() {
    return arc;
  }
  
  public EndTransactionState getEndTransactionState() {
    return endTransactionState;
  }

  /**
   * Produces type, mask, end state, ARC and action in one line, which is what gets logged when a
   * rule matches.
   */
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();
    
    result.append(ruleType).append(" (").append(bitMask).append(") ")
        .append(endTransactionState)
        .append(' ').append(arc)
        .append(' ').append(action);
    
    return result.toString();
  }
}
