/*
 * Fans out Read Application Data completion notices to registered progress listeners through one
 * inner proxy, returned by getReadApplicationDataProgressProxy for whoever raises the event.
 * Listeners live in a Hashtable keyed by themselves, so a repeat add is kept once and the proxy
 * cannot be added to itself.
 */
package sts.businesslogic;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 Maintains the registered STSReadApplicationDataProgress instances and
 forwards Read Application Data progress notifications to them.
*/
public class STSReadApplicationDataEventSource
implements ReadApplicationDataEventSource
{
   private final STSReadApplicationDataProgressImpl progressImpl;

   public STSReadApplicationDataEventSource()
   {
      progressImpl = new STSReadApplicationDataProgressImpl();
   }

   public void addReadApplicationDataProgress(final STSReadApplicationDataProgress progress)
   {
      progressImpl.addReadApplicationDataProgress(progress);

   }

   public void removeReadApplicationDataProgress(final STSReadApplicationDataProgress progress)
   {
      progressImpl.removeReadApplicationDataProgress(progress);
   }

   public STSReadApplicationDataProgress getReadApplicationDataProgressProxy()
   {
      return progressImpl;
   }

   public void clearReadApplicationDataListeners()
   {
      progressImpl.clearReadApplicationDataListeners();
   }

   private static class STSReadApplicationDataProgressImpl
   implements STSReadApplicationDataProgress
   {
      private final Hashtable progresses;
      /**
       * Tracks only open and close calls; readApplicationDataComplete forwards whether or not the
       * proxy is open.
       */
      private boolean open = false;

      public STSReadApplicationDataProgressImpl()
      {
         progresses = new Hashtable();
      }

      public void addReadApplicationDataProgress(final STSReadApplicationDataProgress progress)
      {
         if(progress == this)
            throw new IllegalArgumentException("Cannot add a ReadApplicationDataEventSource's progress class to itself");
         progresses.put(progress, progress);
      }

      public void removeReadApplicationDataProgress(final STSReadApplicationDataProgress progress)
      {
         progresses.remove(progress);
      }

      public void clearReadApplicationDataListeners()
      {
         progresses.clear();
      }

      public void setParent(final sts.businesslogic.STSTerminal parent) {}

      public void open() throws STSBusinessLogicException
      {
         this.open = true;
      }

      /**
       * Closing also drops every registered listener, so they must be added again after a reopen.
       */
      public void close() throws STSBusinessLogicException
      {
         this.open = false;
         this.progresses.clear();
      }

      public boolean getState()
      {
         return this.open;
      }

      public void readApplicationDataComplete(final boolean doDataAuthentication)
      {
         // Notification order follows Hashtable enumeration, not the order of registration.
         final Enumeration e = progresses.keys();
         while(e.hasMoreElements())
         {
            final STSReadApplicationDataProgress progress =
            (STSReadApplicationDataProgress) e.nextElement();
            progress.readApplicationDataComplete(doDataAuthentication);
         }
      }
   }
}
