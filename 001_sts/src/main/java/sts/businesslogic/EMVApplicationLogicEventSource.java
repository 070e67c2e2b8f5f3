/*
 * Contract for registering and unregistering EMVApplicationLogicStateListener objects with a
 * source of application logic events.
 */
package sts.businesslogic;

import sts.applicationlogic.EMVApplicationLogicStateListener;

public interface EMVApplicationLogicEventSource
{
  void addApplicationLogicEventListener(EMVApplicationLogicStateListener emvApplicationLogicStateListener);
  void removeApplicationLogicEventListener(EMVApplicationLogicStateListener emvApplicationLogicStateListener);
}
