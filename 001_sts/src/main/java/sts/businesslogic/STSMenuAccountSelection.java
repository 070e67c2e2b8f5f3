package sts.businesslogic;

import sts.applicationlogic.STSAccountSelectionException;
import sts.common.STSPacking;
import sts.drivers.common.STSSerialPortConstants;

/**
 Allow the cardholder to select the account to be used by choosing from a list.
 We use STSCardHolderKeyPad.getMenuOption to present the cardholder with a menu
 of options from which the account to be used can be selected.
 
 The menu prompt is the language string "20" for the chosen language.
 */
public class STSMenuAccountSelection
extends STSAbstractAccountSelection
{
   public static final String VERSION = "STS Menu Account Selection 1.00 19/10/2007";
   private STSTerminal terminal;

   /**
    Get the version number of this object.
    @return The version number.
    */
   public String getVersion()
   {
      return VERSION;
   }
   
   /**
    Set the parent terminal.
    */
   public void setParent(final STSTerminal parent)
   {
      super.setParent(parent);
      this.terminal = parent;
   }
   
   /**
    Choose from a list
    @param list Array of elements to display.
    @param language Language code
    @param codetable Code table (for International Support) 
    @param timeout Time to allow before timeout.
    @return "0" indexed position of account selected or NO_SELECTION if
    cancelled; STSAccountSelectionException is thrown on time out or error.
    */
   protected int chooseFromList(final String[] list, final String language,
      final int codetable, final int timeout) throws STSAccountSelectionException
   {
      // Every menu entry is shown with the same code table.
      final int[] codetables = new int[list.length];
      for(int i = 0; i < codetables.length; i++)
      {
         codetables[i] = codetable;
      }
      final byte[] response = terminal.getCardHolderKeyPad().
         getMenuOption(terminal.registry.getLangString(language, "20"),
            codetable, list, codetables, timeout);
      // The last two bytes are the status; an OK reply needs at least one byte before them, taken
      // as the 0-based index from 0 to 255.
      if(response.length > 2 && response[response.length - 2] ==
         STSSerialPortConstants.RESP_OK[0] && response[response.length - 1] == STSSerialPortConstants.RESP_OK[1])
      {
         final int index = (response[0] & 0xff);
         return index;
      }
      else if(response.length >= 2 && response[response.length - 2] ==
         STSSerialPortConstants.CANCELLED_BY_USER[0] && response[response.length - 1] ==
            STSSerialPortConstants.CANCELLED_BY_USER[1])
      {
         return NO_SELECTION;
      }
      else if(response.length >= 2 && response[response.length - 2] ==
         STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[0] && response[response.length - 1] ==
            STSSerialPortConstants.TIMEOUT_HAS_EXPIRED[1])
      {
         throw new STSAccountSelectionException(
            "Timeout expired while waiting for account selection");
      }
      else
      {
         // Any other status, including a short reply, is an error and the whole reply is logged in
         // packed form.
         throw new STSAccountSelectionException("Error from card reader while "
            + "waiting for account selection " + STSPacking.
               fromPackedByteSpaced(response, 0, response.length));
      }
   }
}
