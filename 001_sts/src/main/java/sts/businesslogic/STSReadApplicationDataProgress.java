package sts.businesslogic;

/**
 Callbacks for the progress of the READ APPLICATION DATA function.
*/
public interface STSReadApplicationDataProgress
{
   /**This is "STS Read Application Data Progress Interface 1.00 23/05/2006".*/
   public static final String VERSION = "STS Read Application Data Progress Interface 1.00 23/05/2006";

   /**
    @param parent The parent to set.
    */
   void setParent(final sts.businesslogic.STSTerminal parent);
   
   /**
    @throws STSBusinessLogicException
    @see sts.businesslogic.STSTerminal#open()
    */
   void open() throws STSBusinessLogicException;
   /**
    @throws STSBusinessLogicException
    @see sts.businesslogic.STSTerminal#close()
    */
   void close() throws STSBusinessLogicException;
   /**
    @return The current state
    @see sts.businesslogic.STSTerminal#getState()
    */
   boolean getState();
   
   /**
    * Called when the READ APPLICATION DATA function is complete.
    * @param doDataAuthentication whether data authentication will be done
    */
   public void readApplicationDataComplete(boolean doDataAuthentication);
}
