/*
 * PIN prompt container that takes its element storage, clear flags, beeps, pause and dependencies
 * unchanged from the container base.
 */
package sts.drivers.common.displaymessage;

public class DisplayMessagePinPromptImpl extends DisplayMessageElementContainerImpl implements DisplayMessagePinPrompt
{
  //~ Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a new DisplayMessagePinPromptImpl object.
   * 
   */
  public DisplayMessagePinPromptImpl(  )
  { }
}
