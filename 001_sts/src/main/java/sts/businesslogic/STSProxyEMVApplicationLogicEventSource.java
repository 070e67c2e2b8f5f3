/*
 * Fans out application logic state events to registered listeners through one inner proxy
 * listener. Callers add and remove listeners on the outer object and hand the listener from
 * getProxyApplicationLogicStateListener to the event producer; each event is then forwarded to
 * every listener held in a Hashtable. Listeners are keyed by themselves, so registering one twice
 * keeps a single entry, and the proxy itself is rejected so it never forwards to itself.
 */
package sts.businesslogic;

import java.util.Enumeration;
import java.util.Hashtable;

import sts.applicationlogic.EMVApplicationLogicState;
import sts.applicationlogic.EMVApplicationLogicStateListener;
import sts.applicationlogic.TransactionCancelledException;

/**
 Maintains a repository of EMVApplicationLogicStateListeners and forwards
 application logic state events to each of them through a single proxy listener.
 */
public class STSProxyEMVApplicationLogicEventSource
implements EMVApplicationLogicEventSource
{
   private final ListenerImpl listenerImpl = new ListenerImpl();

   public STSProxyEMVApplicationLogicEventSource()
   {
   }

   public void addApplicationLogicEventListener(final EMVApplicationLogicStateListener listener)
   {
      if(listener == listenerImpl)
         throw new IllegalArgumentException("Cannot register STSEMVApplicationLogicEventSource own proxy with itself");
      listenerImpl.addApplicationLogicEventListener(listener);
   }

   public void removeApplicationLogicEventListener(final EMVApplicationLogicStateListener listener)
   {
      listenerImpl.removeApplicationLogicEventListener(listener);
   }

   public EMVApplicationLogicStateListener getProxyApplicationLogicStateListener()
   {
      return listenerImpl;
   }

   private class ListenerImpl
   implements EMVApplicationLogicStateListener
   {
      /**
       * Key and value are the same listener; Hashtable enumeration gives no defined call order.
       */
      private final Hashtable listeners;

      public ListenerImpl()
      {
         listeners = new Hashtable();
      }

      public void addApplicationLogicEventListener(final EMVApplicationLogicStateListener listener)
      {
         if(listener == listenerImpl)
            throw new IllegalArgumentException("Cannot register STSEMVApplicationLogicEventSource own proxy with itself");
         listeners.put(listener, listener);
      }

      public void removeApplicationLogicEventListener(final EMVApplicationLogicStateListener listener)
      {
         listeners.remove(listener);
      }
      
      /**
       * Called at the start of an Application Logic State function.
       */
      public void functionStarting(final EMVApplicationLogicState f,
      final java.util.Hashtable iccData, final java.util.Hashtable issuerData,
      final java.util.Hashtable terminalData) throws TransactionCancelledException
      {
         // A TransactionCancelledException from any listener ends the loop, so later listeners
         // miss the event and the exception reaches the producer.
         final Enumeration e = listeners.keys();
         while(e.hasMoreElements())
         {
            final EMVApplicationLogicStateListener listener =
            (EMVApplicationLogicStateListener) e.nextElement();
            listener.functionStarting(f, iccData, issuerData, terminalData);
         }
      }
      
      /**
       * Called at the completion of an Application Logic State function.
       */
      public void functionComplete(final EMVApplicationLogicState f,
      final java.util.Hashtable iccData, final java.util.Hashtable issuerData,
      final java.util.Hashtable terminalData) throws TransactionCancelledException
      {
         // Same forwarding as functionStarting: the first listener to throw stops delivery to the
         // rest.
         final Enumeration e = listeners.keys();
         while(e.hasMoreElements())
         {
            final EMVApplicationLogicStateListener listener =
            (EMVApplicationLogicStateListener) e.nextElement();
            listener.functionComplete(f, iccData, issuerData, terminalData);
         }
      }
      
      /**
       * Called at the end of Application Logic.
       */
      public void finished(final java.util.Hashtable iccData, final java.util.Hashtable issuerData,
      final java.util.Hashtable terminalData)
      {
         // finished declares no checked exception, so only a runtime exception can stop this loop.
         final Enumeration e = listeners.keys();
         while(e.hasMoreElements())
         {
            final EMVApplicationLogicStateListener listener =
            (EMVApplicationLogicStateListener) e.nextElement();
            listener.finished(iccData, issuerData, terminalData);
         }
      }
   }
}
