/*
 * Point-of-sale callbacks: report a version and prompt for smart card removal.
 */
package sts.businesslogic;

public interface STSPos
{
   public String getVersion();

   public void promptRemoveSmartCard();
}
