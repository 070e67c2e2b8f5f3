/*
 * Wrapper-layer result type that adds no members of its own to DisplayMenuCommonResult.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.DisplayMenuCommonResult;

public class DisplayMenuWrapperResult extends DisplayMenuCommonResult {
}
