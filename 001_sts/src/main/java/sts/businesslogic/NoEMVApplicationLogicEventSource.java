/*
 * Event source that does nothing: adding or removing a listener has no effect, so no listener is
 * ever kept.
 */
package sts.businesslogic;

import sts.applicationlogic.EMVApplicationLogicStateListener;

public class NoEMVApplicationLogicEventSource implements EMVApplicationLogicEventSource
{

  /**
   * The listener is dropped, and a null argument raises no error.
   */
  public void addApplicationLogicEventListener(EMVApplicationLogicStateListener emvApplicationLogicStateListener)
  {
  }

  public void removeApplicationLogicEventListener(EMVApplicationLogicStateListener emvApplicationLogicStateListener)
  {
  }

}
