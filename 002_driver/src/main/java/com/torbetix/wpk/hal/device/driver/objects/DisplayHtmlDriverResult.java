/*
 * Subclasses DisplayHtmlCommonResult without adding any fields or methods.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.DisplayHtmlCommonResult;

public class DisplayHtmlDriverResult extends DisplayHtmlCommonResult {
}
