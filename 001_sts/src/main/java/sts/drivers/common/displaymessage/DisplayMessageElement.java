/*
 * Empty base type for the text and prompt pieces containers collect.
 */
package sts.drivers.common.displaymessage;

public abstract class DisplayMessageElement
{
}
