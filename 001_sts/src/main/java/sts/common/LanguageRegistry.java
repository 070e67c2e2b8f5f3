package sts.common;

/**
 * Expresses the set of all registry entries pertaining to text to be defined for moving the interface through any different languages.
 *
 */
public interface LanguageRegistry {
  public int getLangCodeTableIndex(String sttsLangId);
  /**
   * The fallback is the text to use when the given language ID has none.
   */
  public String getLangString(String sttsLangId,String fallback);
  public boolean isCardHolderDisplaySupportCodeTables();
}
