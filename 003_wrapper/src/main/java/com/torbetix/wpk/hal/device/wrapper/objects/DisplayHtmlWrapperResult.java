/*
 * Adds nothing to DisplayHtmlCommonResult; it gives the wrapper layer its own result type.
 */
package com.torbetix.wpk.hal.device.wrapper.objects;

import com.torbetix.wpk.common.objects.DisplayHtmlCommonResult;

public class DisplayHtmlWrapperResult extends DisplayHtmlCommonResult {
}
