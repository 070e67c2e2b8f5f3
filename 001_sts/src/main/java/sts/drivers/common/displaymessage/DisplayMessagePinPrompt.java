/*
 * Marker type for PIN prompt containers; adds nothing beyond the element container.
 */
package sts.drivers.common.displaymessage;

public interface DisplayMessagePinPrompt extends DisplayMessageElementContainer
{
}
