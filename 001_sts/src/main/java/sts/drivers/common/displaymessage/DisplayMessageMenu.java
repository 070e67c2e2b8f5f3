/*
 * Marker type: a menu is an element container with no added methods.
 */
package sts.drivers.common.displaymessage;

public interface DisplayMessageMenu extends DisplayMessageElementContainer
{
}
