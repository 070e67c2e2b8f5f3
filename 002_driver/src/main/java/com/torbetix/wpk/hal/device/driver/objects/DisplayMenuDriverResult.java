/*
 * Subclasses DisplayMenuCommonResult without adding any fields or methods.
 */
package com.torbetix.wpk.hal.device.driver.objects;

import com.torbetix.wpk.common.objects.DisplayMenuCommonResult;

public class DisplayMenuDriverResult extends DisplayMenuCommonResult {
}
